package pde.controls;

import javax.swing.JPanel;

/************************************************************************************
 ** File:    
 **    PecUserControlBase.java
 **
 ** Description:
 **     Base panel of every PDE control and form: it can load its properties from
 **   the settings store and knows the form it belongs to
 **
 **************************************************************************************/
public class PecUserControlBase extends JPanel
{
	private static final long serialVersionUID = -2713541806634512090L;

	private PecUserFormControl parentUserForm;

	/***********************************************************************************
	 **      initControlPropertiesFromDb () function
	 **
	 **      Initializes the properties of the control from the settings store; nothing
	 **      to load by default
	 **
	 ************************************************************************************/
	public void initControlPropertiesFromDb()
	{
		return;
	}

	public void setParentUserForm(PecUserFormControl value)
	{
		parentUserForm = value;
	}
}
