package pde.controls;

import pde.manager.PdeProbeModeCfgControlObj;

/************************************************************************************
 ** File:    
 **    PecInternalProbeConfigScreen.java
 **
 ** Description:
 **     The Internal Probe Config tab of the probe mode form: the internal probe
 **   fields of the probe mode configuration, read from and written to the selected
 **   station
 **
 **************************************************************************************/
public class PecInternalProbeConfigScreen extends PecProbeFieldsControl
{
	private static final long serialVersionUID = 5166338960817352873L;

	public PecInternalProbeConfigScreen(PecProbeModeSettings parent)
	{
		super(parent, PdeProbeModeCfgControlObj.ProbeCfgTab.INTERNAL, "Internal Probe Config");
	}
}
