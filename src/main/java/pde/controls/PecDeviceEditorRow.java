package pde.controls;

import java.util.ArrayList;

import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevObject;
import pde.device.lib.PdeDevRegister;
import pde.utilities.BitAddressRange;
import pde.utilities.MMapAddress;
import pde.utilities.PdeCommons;

/************************************************************************************
 ** File:    
 **    PecDeviceEditorRow.java
 **
 ** Description:
 **     One line of a register editor: a register, or one of its bit fields. A
 **   dirty row holds an edit not yet written to the device; a modified row
 **   changed with it
 **
 **************************************************************************************/
public class PecDeviceEditorRow
{
	private PdeDevObject devObject;
	private PecDeviceEditorRow parentRegisterRow;
	private ArrayList<PecDeviceEditorRow> bitFieldRowList;
	private PecUserFormControl.RowExpansionState rowExpansionState = PecUserFormControl.RowExpansionState.DO_NOTHING;
	private String value;
	private boolean dirty;
	private boolean modified;
	private boolean disabled;
	private boolean docEnabled;

	/**
	 * A row for a register, with a row for each of its bit fields when it has more than one.
	 */
	public PecDeviceEditorRow(PdeDevRegister register, boolean docEnabled)
	{
		this.devObject = register;
		this.docEnabled = docEnabled;
		bitFieldRowList = new ArrayList<PecDeviceEditorRow>();
		if (register.getBitFieldList().size() > 1)
		{
			rowExpansionState = PecUserFormControl.RowExpansionState.COLLAPSED;
			for (PdeDevBitField bitField : register.getBitFieldList())
			{
				bitFieldRowList.add(new PecDeviceEditorRow(bitField, this));
			}
		}
		refresh();
	}

	private PecDeviceEditorRow(PdeDevBitField bitField, PecDeviceEditorRow parent)
	{
		this.devObject = bitField;
		this.parentRegisterRow = parent;
		this.docEnabled = parent.docEnabled;
		refresh();
	}

	public boolean isRegisterRow()
	{
		return parentRegisterRow == null;
	}

	/**
	 * The register of the row, for a bit field row its parent's.
	 */
	public PdeDevRegister getRegister()
	{
		return isRegisterRow() ? (PdeDevRegister) devObject : parentRegisterRow.getRegister();
	}

	public PdeDevBitField getBitField()
	{
		return (PdeDevBitField) devObject;
	}

	public PecDeviceEditorRow getParentRegisterRow()
	{
		return parentRegisterRow;
	}

	public ArrayList<PecDeviceEditorRow> getBitFieldRowList()
	{
		return bitFieldRowList;
	}

	public PecUserFormControl.RowExpansionState getRowExpansionState()
	{
		return rowExpansionState;
	}

	public void setRowExpansionState(PecUserFormControl.RowExpansionState value)
	{
		rowExpansionState = value;
	}

	/**
	 * Hex digits the value takes, e.g. 8 for a 32-bit register.
	 */
	public int getNumHexCharacters()
	{
		return (devObject.getAddressRange().getRange() + 4) / 4;
	}

	/**
	 * The value as hex text.
	 */
	public String getValue()
	{
		return value;
	}

	/**
	 * Takes the value again from the register.
	 */
	public void refresh()
	{
		long number = isRegisterRow() ? getRegister().getValue() : getBitField().getValue();
		value = String.format("%0" + getNumHexCharacters() + "X", number);
	}

	public MMapAddress getMMapAddress()
	{
		return new MMapAddress(getRegister().getAbsoluteAddress(), isRegisterRow());
	}

	/**
	 * "High:Low" of the bits the row takes.
	 */
	public String getRange()
	{
		if (isRegisterRow())
		{
			return getRegister().getAddressRange().High + ":" + getRegister().getAddressRange().Low;
		}
		BitAddressRange range = getBitField().getAddress();
		return range.High + ":" + range.Low;
	}

	public String getPortNumber()
	{
		return isRegisterRow() ? Integer.toString(getRegister().getPort()) : "";
	}

	/**
	 * The offset of the port's space, in hex.
	 */
	public String getPortAddress()
	{
		return isRegisterRow() ? String.format("%X", (long) getRegister().getPort() * PdeCommons.PORT_WIDTH) : "";
	}

	public String getName()
	{
		return devObject.getName();
	}

	/**
	 * The name, underlined as a link when documentation exists.
	 */
	public String getDescription()
	{
		return docEnabled ? "<html><u>" + getName() + "</u></html>" : getName();
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty(boolean value)
	{
		dirty = value;
	}

	public boolean isModified()
	{
		return modified;
	}

	public void setModified(boolean value)
	{
		modified = value;
	}

	/**
	 * True when the register could not be read from the device.
	 */
	public boolean isDisabled()
	{
		return isRegisterRow() ? disabled : parentRegisterRow.isDisabled();
	}

	public void setDisabled(boolean value)
	{
		disabled = value;
	}
}
