/*
 * Holds the values shown for one port in the lane status grid: its number, type, link speed and
 * the counts of active and inactive lanes, set and read through plain accessors.
 */
package pde.controls;

/************************************************************************************
 ** File:    
 **    PecLaneStatusRow.java
 **
 ** Description:
 **     A row of the lane status grid: one port
 **
 **************************************************************************************/
public class PecLaneStatusRow
{
	/**
	 * Text fields start empty rather than null, and numeric ones at zero, until a setter runs.
	 */
	private int portNumber;
	private String portType = "";
	private String linkSpeed = "";
	private int numberActive;
	private int numberInactive;

	public int getPortNumber()
	{
		return portNumber;
	}

	public void setPortNumber(int value)
	{
		portNumber = value;
	}

	public String getPortType()
	{
		return portType;
	}

	public void setPortType(String value)
	{
		portType = value;
	}

	public String getLinkSpeed()
	{
		return linkSpeed;
	}

	public void setLinkSpeed(String value)
	{
		linkSpeed = value;
	}

	public int getNumberActive()
	{
		return numberActive;
	}

	public void setNumberActive(int value)
	{
		numberActive = value;
	}

	public int getNumberInactive()
	{
		return numberInactive;
	}

	public void setNumberInactive(int value)
	{
		numberInactive = value;
	}
}
