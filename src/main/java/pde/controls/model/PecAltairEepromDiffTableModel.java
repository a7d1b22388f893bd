package pde.controls.model;

import javax.swing.table.AbstractTableModel;

/************************************************************************************
 ** File:    
 **    PecAltairEepromDiffTableModel.java
 **
 ** Description:
 **     Compares two EEPROM contents dword by dword: one row a dword with its byte
 **   address and the two values, the rows whose values differ marked
 **
 **************************************************************************************/
public class PecAltairEepromDiffTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = -1838472957735624120L;

	private static final String[] COLUMN_NAMES = { "Address", "EEPROM 1", "EEPROM 2" };

	private long[] first;
	private long[] second;

	/**
	 * The dwords of the two EEPROMs, from byte address 0 on; the shorter one lacks the rest.
	 */
	public PecAltairEepromDiffTableModel(long[] first, long[] second)
	{
		this.first = first;
		this.second = second;
	}

	public int getRowCount()
	{
		return Math.max(first.length, second.length);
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

	public Object getValueAt(int row, int column)
	{
		switch (column)
		{
		case 0:
			return String.format("%04X", 4L * row);
		case 1:
			return (row < first.length) ? String.format("%08X", first[row]) : "";
		default:
			return (row < second.length) ? String.format("%08X", second[row]) : "";
		}
	}

	/**
	 * True when the dword differs, or only one EEPROM has it.
	 */
	public boolean isRowDifferent(int row)
	{
		return !getValueAt(row, 1).equals(getValueAt(row, 2));
	}
}
