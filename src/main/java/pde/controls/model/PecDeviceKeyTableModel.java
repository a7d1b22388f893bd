/*
 * Shows one device key row per table row in six columns, Device through Chip, taking each cell
 * from the matching getter of the row. setRows takes the caller's list itself and tells the table
 * that all data changed.
 */
package pde.controls.model;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import pde.controls.PecDeviceKeyTableRow;

/************************************************************************************
 ** File:    
 **    PecDeviceKeyTableModel.java
 **
 ** Description:
 **     Table model of the device key table: one row a device
 **
 **************************************************************************************/
public class PecDeviceKeyTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = -6190618573011735327L;

	public static final String[] COLUMN_NAMES = { "Device", "Vendor", "Rev", "Location", "Bus", "Chip" };

	private ArrayList<PecDeviceKeyTableRow> rows = new ArrayList<PecDeviceKeyTableRow>();

	public PecDeviceKeyTableRow getRow(int row)
	{
		// An index outside the list makes ArrayList.get throw IndexOutOfBoundsException.
		return rows.get(row);
	}

	public void setRows(ArrayList<PecDeviceKeyTableRow> value)
	{
		// The list is kept rather than copied, so later changes the caller makes to it change what
		// this model reports.
		rows = value;
		fireTableDataChanged();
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
		PecDeviceKeyTableRow row = rows.get(rowIndex);
		switch (columnIndex)
		{
		case 0:
			return row.getDevice();
		case 1:
			return row.getVendor();
		case 2:
			return row.getRevision();
		case 3:
			return row.getLocation();
		case 4:
			return row.getBusType();
		// Column 5, Chip, and any higher index read the chip type.
		default:
			return row.getChipType();
		}
	}
}
