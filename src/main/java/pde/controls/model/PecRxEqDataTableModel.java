package pde.controls.model;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/************************************************************************************
 ** File:    
 **    PecRxEqDataTableModel.java
 **
 ** Description:
 **     Table model of the Rx Eq status: per lane a header row, then one row a
 **   receiver equalisation value with, when shown, a comparator offset and its
 **   value for comparators 0 to 3
 **
 **************************************************************************************/
public class PecRxEqDataTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = -8419572203365140918L;

	private static final String[] COLUMN_NAMES = { "Rx Eq Data", " ", "Comparator", "Cmp0", "Cmp1", "Cmp2", "Cmp3" };
	private static final int[] PREFERRED_WIDTHS = { 150, 100, 150, 100, 100, 100, 100 };

	private ArrayList<String[]> rows = new ArrayList<String[]>();

	public int getPreferredWidth(int column)
	{
		return PREFERRED_WIDTHS[column];
	}

	public void clearRows()
	{
		rows.clear();
		fireTableDataChanged();
	}

	/**
	 * Adds a row; a row shorter than the columns leaves the others empty.
	 */
	public void addData(String[] row)
	{
		rows.add(row);
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	public int getRowCount()
	{
		return rows.size();
	}

	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return COLUMN_NAMES[column];
	}

	/**
	 * The cell, null where the row has none.
	 */
	public Object getValueAt(int rowIndex, int columnIndex)
	{
		String[] row = rows.get(rowIndex);
		return (columnIndex < row.length) ? row[columnIndex] : null;
	}
}
