package pde.controls;

import pde.manager.PdeProbeModeCfgControlObj;

/************************************************************************************
 ** File:    
 **    PecTriggerSetup.java
 **
 ** Description:
 **     The Trigger Setup tab of the probe mode form: the trigger fields of the
 **   probe mode configuration, read from and written to the selected station
 **
 **************************************************************************************/
public class PecTriggerSetup extends PecProbeFieldsControl
{
	private static final long serialVersionUID = -1946102585813904561L;

	public PecTriggerSetup(PecProbeModeSettings parent)
	{
		super(parent, PdeProbeModeCfgControlObj.ProbeCfgTab.TRIGGER, "Trigger Setup");
	}
}
