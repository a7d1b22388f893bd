/*
 * Shows a port number String in a borderless centred text field, white or in the selection colour,
 * with disabled, unselected rows of a PecVarAddrMmapEditorTableModel drawn as dim gray on light
 * gray.
 */
package pde.controls.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;
import pde.controls.model.PecVarAddrMmapEditorTableModel;

public class PortNumberTableCellRenderer extends JTextField implements TableCellRenderer
{
	private static final long serialVersionUID = -2546362583619869300L;

	public PortNumberTableCellRenderer()
	{
		setText("");
		setFont(UIConstants.TABLE_CLEAN_FONT);
		setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		setHorizontalAlignment(SwingConstants.CENTER);
		setBorder(null);
		setOpaque(true);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The value must be a String or null; other types fail the cast.
		setText((String)value);
		
		if(isSelected)
			setBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
		else
			setBackground(Color.WHITE);
		if(table.getModel() instanceof PecVarAddrMmapEditorTableModel)
		{
			PecVarAddrMmapEditorTableModel tableModel = (PecVarAddrMmapEditorTableModel)table.getModel();
			// The gray styling needs both a disabled row and no selection; a selected disabled row
			// keeps the selection background set above.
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
			// Resetting the foreground here undoes any dimming left by a previous disabled row,
			// since one field instance draws every cell.
			setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		}
		return this;
	}
	

}
