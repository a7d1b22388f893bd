package pde.controls;

import pde.device.lib.PdeDeviceKey;

/************************************************************************************
 ** File:    
 **    PecDeviceKeyTableRow.java
 **
 ** Description:
 **     A row of the device key table: the texts shown for one device key
 **
 **************************************************************************************/
public class PecDeviceKeyTableRow
{
	private PdeDeviceKey deviceKey;

	public PecDeviceKeyTableRow(PdeDeviceKey deviceKey)
	{
		this.deviceKey = deviceKey;
	}

	public PdeDeviceKey getDeviceKey()
	{
		return deviceKey;
	}

	/**
	 * The row of the device this row belongs to; every row shows a whole device.
	 */
	public PecDeviceKeyTableRow getTopRow()
	{
		return this;
	}

	public boolean isDisabled()
	{
		return deviceKey.isDisabled();
	}

	public String getDevice()
	{
		return String.format("%04X", deviceKey.getPciDeviceId());
	}

	public String getVendor()
	{
		return String.format("%04X", deviceKey.getPciVendorId());
	}

	public String getRevision()
	{
		return String.format("%02X", deviceKey.getPciRevision());
	}

	public String getLocation()
	{
		return deviceKey.getDeviceLocation().toUpperCase();
	}

	public String getChipType()
	{
		return String.format("%04X", deviceKey.getChipDeviceId());
	}

	public String getBusType()
	{
		return deviceKey.isI2cDevice() ? "I2C" : "PCIe";
	}
}
