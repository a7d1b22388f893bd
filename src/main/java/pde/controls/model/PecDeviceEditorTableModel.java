/*
 * Maps each shown row of the register editor to seven columns. The column indexes are the public
 * constants, and they must match the order of the header names and widths passed to the base
 * model.
 */
package pde.controls.model;

import pde.controls.PecDeviceEditorRow;

/************************************************************************************
 ** File:    
 **    PecDeviceEditorTableModel.java
 **
 ** Description:
 **     Table model of the PCI/PCIe configuration register editor
 **
 **************************************************************************************/
public class PecDeviceEditorTableModel extends PecRegisterEditorTableModel
{
	private static final long serialVersionUID = 2716344050861373311L;

	public static final int EXPAND_BUTTON_COLUMN = 0;
	public static final int OFFSET_COLUMN = 1;
	public static final int RANGE_COLUMN = 2;
	public static final int VALUE_COLUMN = 3;
	public static final int READ_BUTTON_COLUMN = 4;
	public static final int WRITE_BUTTON_COLUMN = 5;
	public static final int DESCRIPTION_COLUMN = 6;

	public PecDeviceEditorTableModel()
	{
		super(new String[] { "", "Offset", "Range", "Value", "Rd", "Wr", "Description" }, new int[] { 20, 80, 50, 90, 30, 30, 400 });
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		PecDeviceEditorRow row = displayRows.get(rowIndex);
		switch (columnIndex)
		{
		case EXPAND_BUTTON_COLUMN:
			return row.getRowExpansionState();
		case OFFSET_COLUMN:
			// The offset column shows the row's memory-mapped address.
			return row.getMMapAddress();
		case RANGE_COLUMN:
			return row.getRange();
		case VALUE_COLUMN:
			return row.getValue();
		case READ_BUTTON_COLUMN:
		// Both button columns give the same Boolean, which says whether the row is a register row.
		case WRITE_BUTTON_COLUMN:
			return row.isRegisterRow();
		// Covers DESCRIPTION_COLUMN and any higher index.
		default:
			return row.getDescription();
		}
	}
}
