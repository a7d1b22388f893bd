package pde.controls.model;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/************************************************************************************
 ** File:    
 **    RunParamsTableModel.java
 **
 ** Description:
 **     Table model of the parameters of a Serdes eye run: one row a parameter,
 **   with its name and its value
 **
 **************************************************************************************/
public class RunParamsTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = -6240398143771954212L;

	private static final String[] COLUMN_NAMES = { "Run Parameter", "Value" };

	private ArrayList<String[]> rows = new ArrayList<String[]>();

	public void clearRows()
	{
		rows.clear();
		fireTableDataChanged();
	}

	public void addRow(String name, String value)
	{
		rows.add(new String[] { name, value });
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

	/**
	 * The rows, each a name and a value.
	 */
	public ArrayList<String[]> getRows()
	{
		return rows;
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

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		return rows.get(rowIndex)[columnIndex];
	}
}
