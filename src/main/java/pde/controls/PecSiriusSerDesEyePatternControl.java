package pde.controls;

import java.util.ArrayList;

import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;

/************************************************************************************
 ** File:    
 **    PecSiriusSerDesEyePatternControl.java
 **
 ** Description:
 **     The Serdes eye width form of the Sirius family: its switches have eight
 **   ports a station and their lane select in CMU0 register 0xB, so the run is
 **   that of PecSerDesEyePatternControl
 **
 **************************************************************************************/
public class PecSiriusSerDesEyePatternControl extends PecSerDesEyePatternControl
{
	private static final long serialVersionUID = -1923061551387320671L;

	public PecSiriusSerDesEyePatternControl(PdeDeviceKey key, PdeDevice.PdeDeviceAccessMode mode, ArrayList<Object> data) throws Exception
	{
		super(key, mode, data);
	}
}
