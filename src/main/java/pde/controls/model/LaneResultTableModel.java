package pde.controls.model;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

/************************************************************************************
 ** File:    
 **    LaneResultTableModel.java
 **
 ** Description:
 **     Table model of the results of a Serdes eye run: one row a lane, with its
 **   eye width in picoseconds, its SerDes lane and its eye delays
 **
 **************************************************************************************/
public class LaneResultTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 2730906154931771853L;

	private static final String[] COLUMN_NAMES = { "Lane", "Eye Width (ps)", "Eye Delay 90/270", "SerDes" };

	private ArrayList<String[]> rows = new ArrayList<String[]>();

	public void clearRows()
	{
		rows.clear();
		fireTableDataChanged();
	}

	/**
	 * Adds a lane: its number, eye width, eye delays and SerDes lane.
	 */
	public void addRow(String[] row)
	{
		rows.add(row);
		fireTableRowsInserted(rows.size() - 1, rows.size() - 1);
	}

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
