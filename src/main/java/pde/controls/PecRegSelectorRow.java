package pde.controls;

import java.util.ArrayList;

import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevRegister;
import pde.utilities.BitAddressRange;
import pde.utilities.MMapAddress;
import pde.utilities.PdeCommons;

/************************************************************************************
 ** File:    
 **    PecRegSelectorRow.java
 **
 ** Description:
 **     One line of the register selector of the EEPROM editor: a register of a
 **   port at its memory-mapped address, or one of its bit fields
 **
 **************************************************************************************/
public class PecRegSelectorRow
{
	private PdeDevRegister register;
	private PdeDevBitField bitField;
	private PecRegSelectorRow parentRegisterRow;
	private ArrayList<PecRegSelectorRow> bitFieldRowList = new ArrayList<PecRegSelectorRow>();
	private PecUserFormControl.RowExpansionState rowExpansionState = PecUserFormControl.RowExpansionState.DO_NOTHING;
	private boolean docEnabled;
	private long absoluteAddress;
	private String portName = "";
	private boolean stationRegister;

	/**
	 * A row for a register; createRegisterRow places it.
	 */
	public PecRegSelectorRow(PdeDevRegister reg, boolean isDocEnabled)
	{
		register = reg;
		docEnabled = isDocEnabled;
	}

	private PecRegSelectorRow(PdeDevBitField field, PecRegSelectorRow parent)
	{
		register = parent.register;
		bitField = field;
		parentRegisterRow = parent;
		docEnabled = parent.docEnabled;
		absoluteAddress = parent.absoluteAddress;
	}

	/**
	 * Places the register row at its memory-mapped address, with a row for each of its bit
	 * fields when it has more than one.
	 */
	public void createRegisterRow(long address)
	{
		absoluteAddress = address;
		bitFieldRowList.clear();
		if (register.getBitFieldList().size() > 1)
		{
			rowExpansionState = PecUserFormControl.RowExpansionState.COLLAPSED;
			for (PdeDevBitField field : register.getBitFieldList())
			{
				bitFieldRowList.add(new PecRegSelectorRow(field, this));
			}
		}
	}

	public boolean isRegisterRow()
	{
		return bitField == null;
	}

	/**
	 * The register of the row, also for a bit field row.
	 */
	public PdeDevRegister getRowRegister()
	{
		return register;
	}

	public PecRegSelectorRow getParentRegisterRow()
	{
		return parentRegisterRow;
	}

	public ArrayList<PecRegSelectorRow> getBitFieldRowList()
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

	public long getAbsoluteAddress()
	{
		return absoluteAddress;
	}

	public MMapAddress getMMapAddress()
	{
		return new MMapAddress(absoluteAddress, isRegisterRow());
	}

	/**
	 * The port whose space holds the register.
	 */
	public int getPort()
	{
		return (int) (absoluteAddress / PdeCommons.PORT_WIDTH);
	}

	public String getPortName()
	{
		return portName;
	}

	public void setPortName(String value)
	{
		portName = value;
	}

	/**
	 * "High:Low" of the bits the row takes.
	 */
	public String getRange()
	{
		if (isRegisterRow())
		{
			return register.getAddressRange().High + ":" + register.getAddressRange().Low;
		}
		BitAddressRange range = bitField.getAddress();
		return range.High + ":" + range.Low;
	}

	/**
	 * The name, underlined as a link when documentation exists.
	 */
	public String getDescription()
	{
		String name = isRegisterRow() ? register.getName() : bitField.getName();
		return docEnabled ? "<html><u>" + name + "</u></html>" : name;
	}

	/**
	 * True when the register is to be added as a station register (virtual switch mode).
	 */
	public boolean isStationRegister()
	{
		return stationRegister;
	}

	public void setStationRegister(boolean value)
	{
		stationRegister = value;
	}
}
