package pde.controls.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import pde.controls.PecDeviceEditorForm;
import pde.controls.PecDeviceEditorRow;
import pde.controls.PecUserFormControl;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevRegister;
import pde.utilities.BitAddressRange;
import pde.utilities.PdeFrozenDeviceAccessException;

/************************************************************************************
 ** File:    
 **    PecRegisterEditorTableModel.java
 **
 ** Description:
 **     What the register editor tables have in common: register rows that expand
 **   into their bit fields, value edits merged into the register, and the read,
 **   write and description clicks handed to the form
 **
 **************************************************************************************/
public abstract class PecRegisterEditorTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = -4071520306218441806L;

	protected ArrayList<PecDeviceEditorRow> displayRows = new ArrayList<PecDeviceEditorRow>();
	protected PecDeviceEditorForm control;
	private final String[] columnNames;
	private final int[] preferredWidths;

	/**
	 * The expand button is the first column, the value, read and write buttons and the
	 * description the last four.
	 */
	protected PecRegisterEditorTableModel(String[] columnNames, int[] preferredWidths)
	{
		this.columnNames = columnNames;
		this.preferredWidths = preferredWidths;
	}

	public int getExpandColumn()
	{
		return 0;
	}

	public int getValueColumn()
	{
		return columnNames.length - 4;
	}

	public int getReadColumn()
	{
		return columnNames.length - 3;
	}

	public int getWriteColumn()
	{
		return columnNames.length - 2;
	}

	public int getDescriptionColumn()
	{
		return columnNames.length - 1;
	}

	public int getPreferredWidth(int column)
	{
		return preferredWidths[column];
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

	public void setUserControl(PecDeviceEditorForm value)
	{
		control = value;
	}

	/**
	 * Shows a row for each register, its bit fields collapsed.
	 */
	public void setRegisters(List<PdeDevRegister> registers, boolean docEnabled)
	{
		displayRows = new ArrayList<PecDeviceEditorRow>();
		for (PdeDevRegister register : registers)
		{
			displayRows.add(new PecDeviceEditorRow(register, docEnabled));
		}
		fireTableDataChanged();
	}

	public PecDeviceEditorRow getRow(int row)
	{
		return displayRows.get(row);
	}

	public int getRowIndex(PecDeviceEditorRow row)
	{
		return displayRows.indexOf(row);
	}

	/**
	 * The register rows, expanded or not.
	 */
	public ArrayList<PecDeviceEditorRow> getRegisterRows()
	{
		ArrayList<PecDeviceEditorRow> rows = new ArrayList<PecDeviceEditorRow>();
		for (PecDeviceEditorRow row : displayRows)
		{
			if (row.isRegisterRow())
			{
				rows.add(row);
			}
		}
		return rows;
	}

	public int getRowCount()
	{
		return displayRows.size();
	}

	@Override
	public boolean isCellEditable(int row, int column)
	{
		if (column == getExpandColumn())
		{
			return displayRows.get(row).getRowExpansionState() != PecUserFormControl.RowExpansionState.DO_NOTHING;
		}
		return column == getValueColumn() || column == getDescriptionColumn();
	}

	@Override
	public void setValueAt(Object value, int row, int column)
	{
		final PecDeviceEditorRow currentRow = displayRows.get(row);
		if (column == getExpandColumn())
		{
			setExpanded(currentRow, value == PecUserFormControl.RowExpansionState.EXPANDED);
		}
		else if (column == getValueColumn())
		{
			handleValueChange(currentRow, (String) value);
			fireTableDataChanged();
		}
		else if (column == getDescriptionColumn() && Boolean.valueOf(value.toString()))
		{
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					control.handleDescriptionClick(currentRow);
				}
			});
		}
	}

	/**
	 * Shows or hides the bit field rows of a register row.
	 */
	public void setExpanded(PecDeviceEditorRow registerRow, boolean expand)
	{
		int index = displayRows.indexOf(registerRow);
		if (expand && registerRow.getRowExpansionState() == PecUserFormControl.RowExpansionState.COLLAPSED)
		{
			displayRows.addAll(index + 1, registerRow.getBitFieldRowList());
			registerRow.setRowExpansionState(PecUserFormControl.RowExpansionState.EXPANDED);
		}
		else if (!expand && registerRow.getRowExpansionState() == PecUserFormControl.RowExpansionState.EXPANDED)
		{
			displayRows.removeAll(registerRow.getBitFieldRowList());
			registerRow.setRowExpansionState(PecUserFormControl.RowExpansionState.COLLAPSED);
		}
		fireTableDataChanged();
	}

	/**
	 * Takes a hex value typed into a row. A bit field value is merged into its register. A value
	 * that is not hex, does not fit, or changes read-only bits is refused and the row shows the
	 * old value again. An accepted edit makes the row dirty until it is written, and the rows of
	 * the same register modified. Returns whether the edit was accepted.
	 */
	public boolean handleValueChange(PecDeviceEditorRow targetRow, String newValue)
	{
		PecDeviceEditorRow registerRow = targetRow.isRegisterRow() ? targetRow : targetRow.getParentRegisterRow();
		PdeDevRegister register = registerRow.getRegister();
		try
		{
			long value = Long.parseLong(newValue.trim(), 16);
			if (targetRow.isRegisterRow())
			{
				if ((value & ~0xFFFFFFFFL) != 0)
				{
					throw new PdeFrozenDeviceAccessException(newValue + " does not fit the register");
				}
				for (PdeDevBitField bitField : register.getBitFieldList())
				{
					BitAddressRange range = bitField.getAddress();
					long mask = ((1L << (range.High - range.Low + 1)) - 1) << range.Low;
					if (bitField.isReadOnly() && ((value ^ register.getValue()) & mask) != 0)
					{
						throw new PdeFrozenDeviceAccessException(bitField.getName() + " is read-only");
					}
				}
				register.setValue(value);
			}
			else
			{
				targetRow.getBitField().setValue(value, register.getValue());
			}
		}
		catch (NumberFormatException nfe)
		{
			targetRow.refresh();
			return false;
		}
		catch (PdeFrozenDeviceAccessException fe)
		{
			targetRow.refresh();
			control.showRefusedValue(fe.getMessage());
			return false;
		}
		registerRow.refresh();
		registerRow.setModified(true);
		for (PecDeviceEditorRow bitFieldRow : registerRow.getBitFieldRowList())
		{
			bitFieldRow.refresh();
			bitFieldRow.setModified(true);
		}
		targetRow.setDirty(true);
		return true;
	}

	/**
	 * The register's rows show what the device holds now.
	 */
	public void setClean(PecDeviceEditorRow registerRow)
	{
		registerRow.refresh();
		registerRow.setDirty(false);
		registerRow.setModified(false);
		for (PecDeviceEditorRow bitFieldRow : registerRow.getBitFieldRowList())
		{
			bitFieldRow.refresh();
			bitFieldRow.setDirty(false);
			bitFieldRow.setModified(false);
		}
		fireTableDataChanged();
	}
}
