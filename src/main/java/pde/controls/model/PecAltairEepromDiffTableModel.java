package pde.controls.model;

import javax.swing.table.AbstractTableModel;

/************************************************************************************
 ** File:    
 **    PecAltairEepromDiffTableModel.java
 **
 ** Description:
 **     The model of a table comparing two EEPROM contents; nothing creates one yet,
 **   DiffStringCellRenderer only tests for its type and asks which rows differ
 **
 **************************************************************************************/
public abstract class PecAltairEepromDiffTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = -1838472957735624120L;

	/**
	 * True when the row's values differ between the two EEPROMs.
	 */
	public abstract boolean isRowDifferent(int row);
}
