package pde.controls;

import java.io.Serializable;

/************************************************************************************
 ** File:    
 **    SerdesPointPair.java
 **
 ** Description:
 **     One sample of a lane's eye: its x (eye delay column), its y (plotted
 **   comparator row) and the errors counted there; saved in .eye files
 **
 **************************************************************************************/
public class SerdesPointPair implements Serializable
{
	private static final long serialVersionUID = 5377465521196738211L;

	long x;
	long y;
	long error;

	public SerdesPointPair(long x, long y, long error)
	{
		this.x = x;
		this.y = y;
		this.error = error;
	}
}
