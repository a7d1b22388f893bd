/*
 * Exception whose message explains why a form's register search stopped; the Find dialog shows
 * that message as it is.
 */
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

	/**
	 * The two kinds of stop: the search reached its end, or no register has the given address.
	 */
	public enum ErrorCode
	{
		END_OF_FIND,
		ADDRESS_NOT_FOUND
	}

	public PecFindException(String msg)
	{
		super(msg);
	}

	public PecFindException(String msg, ErrorCode code)
	{
		super(msg);
	}
}
