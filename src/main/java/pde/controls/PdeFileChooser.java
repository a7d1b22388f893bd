package pde.controls;

import java.io.File;

import javax.swing.JFileChooser;

/************************************************************************************
 ** File:    
 **    PdeFileChooser.java
 **
 ** Description:
 **     A file chooser that opens in the folder last chosen in any of them
 **
 **************************************************************************************/
public class PdeFileChooser extends JFileChooser
{
	private static final long serialVersionUID = -2247760021360262843L;

	private static File lastDirectory;

	public PdeFileChooser()
	{
		super(lastDirectory);
	}

	@Override
	public void approveSelection()
	{
		lastDirectory = getCurrentDirectory();
		super.approveSelection();
	}
}
