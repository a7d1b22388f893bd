/*
 * Shows an MMapAddress cell as its address string and picks colours by which editor model the
 * table uses. Three groups are recognised: EEPROM editor and register selector tables, var-address
 * memory-map editor tables, where disabled rows are also grayed, and device editor tables. A null
 * address or one that is not a register address renders as empty text. With any other model
 * nothing is updated, and the label shows what the previous cell left.
 */
package pde.controls.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;
import pde.controls.model.PecDeviceEditorTableModel;
import pde.controls.model.PecEepromEditorTableModel;
import pde.controls.model.PecRegSelectorTableModel;
import pde.controls.model.PecVarAddrMmapEditorTableModel;
import pde.utilities.MMapAddress;

/**
 * Table Cell Renderer for displaying an 
 * MMapAddress as hex String.
 */
public class MMapAddressTableCellRenderer extends JLabel implements TableCellRenderer
{

	public MMapAddressTableCellRenderer()
	{
		setText("");
		setFont(UIConstants.TABLE_CLEAN_FONT);	
		setHorizontalAlignment(SwingConstants.CENTER);
		// No border and opaque, so the background set for each cell fills the whole cell.
		setBorder(null);
		setOpaque(true);
	}
	
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// These are independent ifs rather than else-if; if a model matched more than one branch,
		// the later branch's settings would win.
		if(table.getModel() instanceof PecEepromEditorTableModel 
		|| table.getModel() instanceof PecRegSelectorTableModel)
		{
			setRendererForEepromEditorTable(value, isSelected);
		}
		if(table.getModel() instanceof PecVarAddrMmapEditorTableModel)
		{
			setRendererForVarAddrMmapEditorTable(table, value, isSelected, hasFocus, row, column);
		}
		if(table.getModel() instanceof PecDeviceEditorTableModel)
		{
			setRendererForPecDeviceEditorTable(value, isSelected);
		}
		return this;
	}

	private void setRendererForEepromEditorTable(Object value, boolean isSelected)
	{
		if(isSelected)
			setBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
		else
			setBackground(Color.WHITE);
		// The value must be an MMapAddress or null; any other type fails this cast.
		MMapAddress addr = (MMapAddress)value;
		if(addr != null && addr.isRegisterAddress())
		{
				setText(addr.getMMapAddressString());
		}
		else
		{
			setText("");
		}
	}
	
	private void setRendererForVarAddrMmapEditorTable(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		PecVarAddrMmapEditorTableModel tableModel = (PecVarAddrMmapEditorTableModel)table.getModel();
		// Selection wins over the disabled gray for the background, but the foreground below is
		// dimmed for disabled rows whether or not they are selected.
		if(isSelected)
			setBackground(UIConstants.MMAP_EDITOR_TABLE_SELECTION_BACKGROUND);
		else
			if(tableModel.getRow(row).isDisabled()) 
				setBackground(UIConstants.LIGHT_GRAY);
			else
				setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
		if(tableModel.getRow(row).isDisabled()) 
			setForeground(UIConstants.DIM_GRAY);
		else
			setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		MMapAddress addr = (MMapAddress)value;
		if(addr != null && addr.isRegisterAddress())
		{
				setText(addr.getMMapAddressString());
		}
		else
		{
			setText("");
		}
	}
	
	/**
	 * Unlike the var-address case, the foreground is not set here, so device editor cells keep
	 * whatever foreground was last applied.
	 */
	private void setRendererForPecDeviceEditorTable(Object value, boolean isSelected)
	{
		if(isSelected)
			setBackground(UIConstants.MMAP_EDITOR_TABLE_SELECTION_BACKGROUND);
		else
			setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
		MMapAddress addr = (MMapAddress)value;
		if(addr != null && addr.isRegisterAddress())
		{
				setText(addr.getMMapAddressString());
		}
		else
		{
			setText("");
		}
	}

}
