/*
 * A dialog that collects hex AHB offsets with their values in an editable two-column table and
 * passes them to the owning PecRegSelectorList through saveAhBRegisters. Add Row and Remove Row
 * grow or shrink the table. Add to EEPROM commits any cell still being edited, checks each filled
 * row and hands the whole list over. Cancel only hides the dialog, so typed rows survive until the
 * next show. After a successful hand-over the table is reset to one empty row and the dialog
 * hides, so the same instance can be reused.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import pde.UIConstants;
import pde.device.lib.PdeDeviceProxy;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeNameValuePair;

/************************************************************************************
 ** File:    
 **    PecProgramAHBInterfacePopup.java
 **
 ** Description:
 **     Collects AHB offsets with the values to write there, both in hex, and hands
 **   them to the register selector, which adds an AHB register record to the
 **   EEPROM editor for each
 **
 **************************************************************************************/
public class PecProgramAHBInterfacePopup extends JDialog
{
	private static final long serialVersionUID = -3624987157023380542L;

	private PecRegSelectorList parent;
	/**
	 * The model starts with one empty row, so the user can type without pressing Add Row first.
	 */
	private DefaultTableModel pairsModel = new DefaultTableModel(new Object[] { "Offset (hex)", "Value (hex)" }, 1);
	private JTable pairsTable = new JTable(pairsModel);
	private JButton addRowButton = new JButton("Add Row");
	private JButton removeRowButton = new JButton("Remove Row");
	private JButton okButton = new JButton("Add to EEPROM");
	private JButton cancelButton = new JButton("Cancel");

	public PecProgramAHBInterfacePopup(PecRegSelectorList parent, PdeDeviceProxy proxy)
	{
		super(SwingUtilities.getWindowAncestor(parent), "Program AHB Registers : " + proxy.getKey().getFullUserName());
		this.parent = parent;

		JLabel headerLabel = new JLabel(" AHB offsets and the values to write there");
		headerLabel.setFont(UIConstants.PEC_VAR_EEPROM_HEADER_FONT);
		pairsTable.setFont(UIConstants.TABLE_CLEAN_FONT);
		// Commits the cell being edited when the table loses focus, for example when a button is
		// clicked, so the typed text reaches the model.
		pairsTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.add(addRowButton);
		buttonPanel.add(removeRowButton);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);

		setLayout(new BorderLayout());
		add(headerLabel, BorderLayout.NORTH);
		add(new JScrollPane(pairsTable), BorderLayout.CENTER);
		add(buttonPanel, BorderLayout.SOUTH);
		addActionListeners();
		setSize(460, 260);
		setLocationRelativeTo(parent);
	}

	private void addActionListeners()
	{
		addRowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				pairsModel.addRow(new Object[] { "", "" });
			}
		});
		removeRowButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				int row = pairsTable.getSelectedRow();
				if (row >= 0)
				{
					// Editing is stopped first so the open editor writes its value while its row
					// still exists; removing first would leave the editor on a shifted or missing
					// row.
					stopEditing();
					pairsModel.removeRow(row);
				}
			}
		});
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				saveRegisters();
			}
		});
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
	}

	private void stopEditing()
	{
		if (pairsTable.isEditing())
		{
			pairsTable.getCellEditor().stopCellEditing();
		}
	}

	/**
	 * Hands the filled rows to the selector; rows without an offset are left out. A number that
	 * is not hex keeps the popup open with a message.
	 */
	private void saveRegisters()
	{
		stopEditing();
		List<PdeNameValuePair> pairs = new ArrayList<PdeNameValuePair>();
		for (int row = 0; row < pairsModel.getRowCount(); row++)
		{
			// String.valueOf turns a null cell into "null", which the next check skips along with
			// an empty offset; a row from Add Row holds "" and is skipped.
			String offset = String.valueOf(pairsModel.getValueAt(row, 0)).trim();
			String value = String.valueOf(pairsModel.getValueAt(row, 1)).trim();
			if (offset.isEmpty() || offset.equals("null"))
			{
				continue;
			}
			try
			{
				// The offset is parsed only to check that it is hex and is kept as trimmed text,
				// while the value is stored as a long; offset "1f" with value "ff" gives the pair
				// ("1f", 255), and a valid offset with an empty value fails here.
				Long.parseLong(offset, 16);
				pairs.add(new PdeNameValuePair(offset, Long.parseLong(value, 16)));
			}
			catch (NumberFormatException nfe)
			{
				PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, "PDE : AHB Register Error",
						"Row " + (row + 1) + ": offset and value must be hex numbers.");
				// One bad row stops the whole save: nothing is passed on and the dialog stays open
				// with its rows.
				return;
			}
		}
		try
		{
			// An empty list is still passed on when no row has an offset.
			parent.saveAhBRegisters(pairs);
			pairsModel.setRowCount(0);
			pairsModel.addRow(new Object[] { "", "" });
			setVisible(false);
		}
		catch (Exception e)
		{
			// On failure the rows are kept and the dialog stays open.
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : AHB Register Error", "Unable to add the AHB registers", e);
		}
	}
}
