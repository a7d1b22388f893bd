package pde.controls;

import pde.utilities.PdeException;

/************************************************************************************
 ** File:    
 **    PecFindException.java
 **
 ** Description:
 **     Reports why a find in a form stopped
 **
 **************************************************************************************/
public class PecFindException extends PdeException
{
	private static final long serialVersionUID = 3190757245214734713L;

	public PecFindException(String msg)
	{
		super(msg);
	}
}
