package pde.controls.action;

import java.awt.AWTEvent;
import java.util.EventObject;

/************************************************************************************
 ** File:    
 **    DeviceKeySelectionEvent.java
 **
 ** Description:
 **     Tells that a device was selected in a device key table
 **
 **************************************************************************************/
public class DeviceKeySelectionEvent extends EventObject
{
	private static final long serialVersionUID = 1754208826516012377L;

	private AWTEvent causeEvent;

	public DeviceKeySelectionEvent(Object source)
	{
		super(source);
	}

	/**
	 * A selection made by an input event, e.g. a double-click.
	 */
	public DeviceKeySelectionEvent(Object source, AWTEvent causeEvent)
	{
		this(source);
		this.causeEvent = causeEvent;
	}

	/**
	 * The input event that made the selection, null for a change of the table's selection.
	 */
	public AWTEvent getCauseEvent()
	{
		return causeEvent;
	}
}
