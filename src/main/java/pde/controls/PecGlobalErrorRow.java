package pde.controls;

import java.util.Arrays;

import pde.controls.GlobalErrorMonitorThread.GlobalErrorData;
import pde.device.lib.PdeDeviceKey;
import pde.utilities.PdeCommons;

/************************************************************************************
 ** File:    
 **    PecGlobalErrorRow.java
 **
 ** Description:
 **     A row of the Global Error Monitor table: a device, or one error register
 **   of the device above it
 **
 **************************************************************************************/
public class PecGlobalErrorRow
{
	public static final int COLUMN_COUNT = 9;

	private final boolean errorRow;
	private final boolean plxDevice;
	private PdeDeviceKey rowDevKey;
	private PecUserFormControl.RowExpansionState rowExpansionState;
	private int numSubRows = 0;
	private long errorOffset = -1;
	// Only PLX rows can be selected, and start unselected; null for the others
	private Boolean rowSelected;
	private boolean criticalError = false;
	private boolean newCriticalError = false;
	private String[] cells = new String[COLUMN_COUNT];

	public PecGlobalErrorRow(boolean isErrorRow, boolean isPlxDevice)
	{
		errorRow = isErrorRow;
		plxDevice = isPlxDevice;
		rowExpansionState = isErrorRow ? PecUserFormControl.RowExpansionState.DO_NOTHING : PecUserFormControl.RowExpansionState.COLLAPSED;
		rowSelected = isPlxDevice ? Boolean.FALSE : null;
		Arrays.fill(cells, "");
	}

	/**
	 * Device row cells: the ids and the location of the device.
	 */
	public void createDeviceCells()
	{
		cells[2] = String.format("%04X:%04X rev %02X", rowDevKey.getPciVendorId(), rowDevKey.getPciDeviceId(), rowDevKey.getPciRevision());
		cells[3] = rowDevKey.getDeviceLocation() + (rowDevKey.isI2cDevice() ? " I2C" : "");
		cells[7] = plxDevice ? "Add/Remove" : "";
	}

	/**
	 * Error row cells: port, register offset, value and error bits of the register read.
	 */
	public void createErrorCells(GlobalErrorData errData, boolean selected)
	{
		errorOffset = errData.getErrorRegister();
		criticalError = errData.isCriticalError();
		newCriticalError = errData.isNewCriticalError();
		if (plxDevice)
		{
			rowSelected = selected;
			cells[4] = "Port " + (errorOffset / PdeCommons.PORT_WIDTH);
		}
		cells[5] = String.format("%03Xh", errorOffset % PdeCommons.PORT_WIDTH);
		setErrorRegValue(String.format("%08x", errData.getErrorData()));
		cells[8] = String.format("%08x", GlobalErrorMonitorThread.errorBits(errorOffset, errData.getErrorData()));
	}

	public String getCell(int column)
	{
		return cells[column];
	}

	public void setErrorRegValue(String value)
	{
		cells[6] = value;
	}

	public boolean isErrorRow()
	{
		return errorRow;
	}

	public boolean isPlxDevice()
	{
		return plxDevice;
	}

	public PdeDeviceKey getRowDevKey()
	{
		return rowDevKey;
	}

	public void setRowDevKey(PdeDeviceKey value)
	{
		rowDevKey = value;
	}

	public PecUserFormControl.RowExpansionState getRowExpansionState()
	{
		return rowExpansionState;
	}

	public void setRowExpansionState(PecUserFormControl.RowExpansionState value)
	{
		rowExpansionState = value;
	}

	public int getNumSubRows()
	{
		return numSubRows;
	}

	public void setNumSubRows(int value)
	{
		numSubRows = value;
	}

	/**
	 * The memory-mapped address of the register of an error row.
	 */
	public long getErrorOffset()
	{
		return errorOffset;
	}

	public Boolean isRowSelected()
	{
		return rowSelected;
	}

	public void setRowSelected(boolean value)
	{
		if (plxDevice)
		{
			rowSelected = value;
		}
	}

	public boolean isCriticalError()
	{
		return criticalError;
	}

	public boolean isNewCriticalError()
	{
		return newCriticalError;
	}
}
