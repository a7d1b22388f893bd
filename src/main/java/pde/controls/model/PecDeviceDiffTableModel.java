package pde.controls.model;

import javax.swing.table.AbstractTableModel;

/************************************************************************************
 ** File:    
 **    PecDeviceDiffTableModel.java
 **
 ** Description:
 **     The model of a table comparing the registers of two devices; nothing creates
 **   one yet, PecDeviceDiffCellRenderer only tests for its type
 **
 **************************************************************************************/
public abstract class PecDeviceDiffTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 4702215560196442983L;
}
