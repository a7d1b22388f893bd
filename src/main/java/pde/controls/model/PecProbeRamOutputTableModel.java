/*
 * Holds probe RAM samples as rows of text cells under column names fixed at construction. Rows are
 * appended or all cleared, each change firing its table event.
 */
package pde.controls.model;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/************************************************************************************
 ** File:    
 **    PecProbeRamOutputTableModel.java
 **
 ** Description:
 **     Table model of the probe RAM samples: one row of text cells a sample
 **
 **************************************************************************************/
public class PecProbeRamOutputTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 2950385142251672401L;

	private String[] columnNames;

	private ArrayList<String[]> rows = new ArrayList<String[]>();

	public PecProbeRamOutputTableModel(String[] columnNames)
	{
		// The column count comes from this array, so each row added must have at least this many
		// cells.
		this.columnNames = columnNames;
	}

	public void clearRows()
	{
		rows.clear();
		fireTableDataChanged();
	}

	public void addRow(String[] cells)
	{
		rows.add(cells);
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	public int getRowCount()
	{
		return rows.size();
	}

	public int getColumnCount()
	{
		return columnNames.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return columnNames[column];
	}

	public Object getValueAt(int row, int column)
	{
		// A row with fewer cells than there are columns throws ArrayIndexOutOfBoundsException
		// here.
		return rows.get(row)[column];
	}
}
