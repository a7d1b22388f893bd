package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import pde.UIConstants;
import pde.controls.model.PecProbeRamOutputTableModel;

/************************************************************************************
 ** File:    
 **    PecProbeRamOutput.java
 **
 ** Description:
 **     The table of the samples read from the probe RAM, one row a sample, in the
 **   columns of PecProbeOutputControl.ProbeOutputColumnType
 **
 **************************************************************************************/
public class PecProbeRamOutput extends PecUserControlBase
{
	private static final long serialVersionUID = -6087336270834729551L;

	/**
	 * Headings and widths, in the order of PecProbeOutputControl.ProbeOutputColumnType without
	 * Invalid.
	 */
	private static final String[] HEADINGS = { "Sample#", "PrbA Data", "PrbA LTSSM State", "PrbA Rx State", "PrbA Pwr",
			"Sample#", "PrbB Data", "PrbB LTSSM State", "PrbB Rx State", "PrbB Pwr", "Cycle Count", "Unit" };
	private static final int[] WIDTHS = { 60, 80, 150, 110, 60, 60, 80, 150, 110, 60, 90, 50 };

	PecProbeRamOutputTableModel tableModel = new PecProbeRamOutputTableModel(HEADINGS);

	JTable table = new JTable(tableModel);

	public PecProbeRamOutput(PecProbeOutputControl parent)
	{
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setGridColor(UIConstants.LIGHT_SKY_BLUE);
		table.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		setDefaultTableView();

		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.getViewport().setBackground(Color.WHITE);
		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
	}

	/***********************************************************************************
	 **      setDefaultTableView () function
	 **
	 **      Puts the columns back in their order and widths
	 **
	 ************************************************************************************/
	public void setDefaultTableView()
	{
		table.createDefaultColumnsFromModel();
		for (int i = 0; i < WIDTHS.length; i++)
		{
			table.getColumnModel().getColumn(i).setPreferredWidth(WIDTHS[i]);
		}
		table.clearSelection();
	}
}
