/*
 * Shows a String value in a borderless centred text field and picks colours by the table model.
 * EEPROM editor and register selector tables use the row-index background, device editor tables
 * use the memory-map colours, and var-address memory-map tables also gray out disabled, unselected
 * rows. With any other model the text and colours from the previous cell remain.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;
import pde.controls.model.PecDeviceEditorTableModel;
import pde.controls.model.PecEepromEditorTableModel;
import pde.controls.model.PecRegSelectorTableModel;
import pde.controls.model.PecVarAddrMmapEditorTableModel;

public class RangeValueTableCellRenderer extends JTextField implements TableCellRenderer
{

	private static final long serialVersionUID = -8480762042895175855L;
	public RangeValueTableCellRenderer()
	{
		setText("");
		setFont(UIConstants.TABLE_CLEAN_FONT);
		setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		// The row-index background is both the starting colour and the unselected colour for
		// EEPROM and register selector tables.
		setBackground(UIConstants.TABLE_ROW_INDEX_BACKGROUND);
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorder(null);
		setOpaque(true);
	}
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// These are independent ifs, so a model that matches none leaves the field exactly as the
		// previous cell set it.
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
			setBackground(UIConstants.TABLE_ROW_INDEX_BACKGROUND);
		// The value must be a String or null; other types fail the cast.
		String registerValue = (String)value;
		setText(""+registerValue);
	}
	
	/**
	 * The foreground is not set here, so device editor cells keep the one from the constructor or
	 * from the last cell drawn.
	 */
	private void setRendererForPecDeviceEditorTable(Object value, boolean isSelected)
	{
		if(isSelected)
			setBackground(UIConstants.MMAP_EDITOR_TABLE_SELECTION_BACKGROUND);
		else
			setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
		String registerValue = (String)value;
		setText(""+registerValue);
	}
	
	private void setRendererForVarAddrMmapEditorTable(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		if(isSelected)
		{
			setBackground(UIConstants.MMAP_EDITOR_TABLE_SELECTION_BACKGROUND);
		}
		else
		{
			setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
		}
		if(table.getModel() instanceof PecVarAddrMmapEditorTableModel)
		{
			PecVarAddrMmapEditorTableModel tableModel = (PecVarAddrMmapEditorTableModel)table.getModel();
			// Disabled, unselected rows replace the normal background just set with light gray;
			// selected rows keep the selection colour and the normal foreground.
			if(tableModel.getRow(row).isDisabled() && !isSelected) 
			{
				setBackground(UIConstants.LIGHT_GRAY);
				setForeground(UIConstants.DIM_GRAY);
			}
			else
			{
				setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
			}
		}
		else
		{
			setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		}
		String registerValue = (String)value;
		setText(""+registerValue);
	}
}
