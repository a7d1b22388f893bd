package pde.controls.action;

import java.util.EventObject;

import pde.device.lib.PdeDeviceKey;

/**
 * Tells that a device was selected in a device key table.
 */
public class DeviceKeySelectionEvent extends EventObject
{
	private static final long serialVersionUID = 1754208826516012377L;

	private PdeDeviceKey deviceKey;

	public DeviceKeySelectionEvent(Object source, PdeDeviceKey deviceKey)
	{
		super(source);
		this.deviceKey = deviceKey;
	}

	/**
	 * The key selected, null when the selection was cleared.
	 */
	public PdeDeviceKey getDeviceKey()
	{
		return deviceKey;
	}
}
