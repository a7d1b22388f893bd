/*
 * Serves the lane status grid to a JTable from a list of PecLaneStatusRow objects, five columns
 * wide. Rows are only ever appended one at a time or cleared all at once, and each change fires
 * the matching table event so the grid repaints.
 */
package pde.controls.model;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import pde.controls.PecLaneStatusRow;

/************************************************************************************
 ** File:    
 **    PecLaneStatusTableModel.java
 **
 ** Description:
 **     Table model of the lane status grid: port, port type, link speed, active and
 **   inactive lanes
 **
 **************************************************************************************/
public class PecLaneStatusTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 8126394521186325147L;

	private static final String[] COLUMN_NAMES = { "Port", "Type", "Speed", "Active", "Inactive" };
	/**
	 * The widths are in the same column order as COLUMN_NAMES, and getPreferredWidth indexes them
	 * by the same position, so both arrays must stay the same length.
	 */
	private static final int[] PREFERRED_WIDTHS = { 40, 90, 60, 50, 60 };

	private ArrayList<PecLaneStatusRow> rows = new ArrayList<PecLaneStatusRow>();

	public int getPreferredWidth(int column)
	{
		return PREFERRED_WIDTHS[column];
	}

	public void clearRows()
	{
		rows.clear();
		fireTableDataChanged();
	}

	public void addRow(PecLaneStatusRow row)
	{
		rows.add(row);
		// A new row always lands at the end, so the insert event covers that one index only; the
		// third row added, for example, fires rows 2 to 2.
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

	@Override
	public Class<?> getColumnClass(int column)
	{
		// Columns 0, 3 and 4 (port, active, inactive) are reported as Integer, and type and speed
		// as String.
		return (column == 1 || column == 2) ? String.class : Integer.class;
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		PecLaneStatusRow row = rows.get(rowIndex);
		switch (columnIndex)
		{
		case 0:
			return row.getPortNumber();
		case 1:
			return row.getPortType();
		case 2:
			return row.getLinkSpeed();
		case 3:
			return row.getNumberActive();
		// The default branch serves column 4, the inactive count, and any other index.
		default:
			return row.getNumberInactive();
		}
	}
}
