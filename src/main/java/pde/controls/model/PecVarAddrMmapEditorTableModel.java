/*
 * Defines the column layout and cell values of the memory-mapped register editor; editing,
 * expansion and the read, write and description clicks come from PecRegisterEditorTableModel. That
 * base class finds the value, read, write and description columns as the last four, so this layout
 * must keep them last.
 */
package pde.controls.model;

import pde.controls.PecDeviceEditorRow;

/************************************************************************************
 ** File:    
 **    PecVarAddrMmapEditorTableModel.java
 **
 ** Description:
 **     Table model of the memory-mapped register editor: the registers of every
 **   port, at the port's address
 **
 **************************************************************************************/
public class PecVarAddrMmapEditorTableModel extends PecRegisterEditorTableModel
{
	private static final long serialVersionUID = -3327706745190286312L;

	public static final int EXPAND_BUTTON_COLUMN = 0;
	public static final int PORT_NUMBER_COLUMN = 1;
	public static final int PORT_ADDRESS_COLUMN = 2;
	public static final int M_MAP_ADDRESS_COLUMN = 3;
	public static final int RANGE_COLUMN = 4;
	public static final int VALUE_COLUMN = 5;
	public static final int READ_BUTTON_COLUMN = 6;
	public static final int WRITE_BUTTON_COLUMN = 7;
	public static final int DESCRIPTION_COLUMN = 8;

	public PecVarAddrMmapEditorTableModel()
	{
		// With nine names, the base class gets value at 9 - 4 = 5, read at 6, write at 7 and
		// description at 8, matching the constants above.
		super(new String[] { "", "Port", "Port Addr", "M-Map Addr", "Range", "Value", "Rd", "Wr", "Description" }, new int[] { 20, 40, 70, 80, 50, 90, 30, 30, 400 });
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		PecDeviceEditorRow row = displayRows.get(rowIndex);
		switch (columnIndex)
		{
		case EXPAND_BUTTON_COLUMN:
			return row.getRowExpansionState();
		case PORT_NUMBER_COLUMN:
			return row.getPortNumber();
		case PORT_ADDRESS_COLUMN:
			return row.getPortAddress();
		case M_MAP_ADDRESS_COLUMN:
			return row.getMMapAddress();
		case RANGE_COLUMN:
			return row.getRange();
		case VALUE_COLUMN:
			return row.getValue();
		case READ_BUTTON_COLUMN:
			// Only register rows show button text; bit field rows show blank read and write cells.
			return row.isRegisterRow() ? "Rd" : "";
		case WRITE_BUTTON_COLUMN:
			return row.isRegisterRow() ? "Wr" : "";
		default:
			return row.getDescription();
		}
	}
}
