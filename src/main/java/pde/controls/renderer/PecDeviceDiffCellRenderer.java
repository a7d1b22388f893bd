/*
 * Paints cells of a device diff table: selected cells get the selection colour, others are striped
 * by column parity, columns 5 and 6 are drawn red and blue, and column 2 shows an MMapAddress as
 * its address string while other columns show a String value.
 */
package pde.controls.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import pde.UIConstants;
import pde.controls.model.PecDeviceDiffTableModel;
import pde.utilities.MMapAddress;

public class PecDeviceDiffCellRenderer extends DefaultTableCellRenderer
{
	@Override
	public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row,
			int column)
	{
		
		TableModel model = table.getModel();
		// For any other model the label is returned as the previous cell left it.
		if(model instanceof PecDeviceDiffTableModel)
		{
			PecDeviceDiffTableModel diffModel = (PecDeviceDiffTableModel)model;
			// Odd columns (1, 3, 5, ...) get the memory-map normal background and even columns
			// white; for example column 4 is white and column 5 is tinted.
			if(isSelected)
				setBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
			else if(column % 2 !=0)
				setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
			else
				setBackground(Color.WHITE);
			if(column ==5)
			{
				setForeground(Color.red);
			}
			else if(column ==6)
			{
				setForeground(Color.BLUE);
			}
			else
			{
				setForeground(Color.BLACK);
			}
			
			// Column 2 must hold an MMapAddress or null, and every other column a String or null,
			// or the cast fails.
			if(column ==2)
			{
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
			
			else
			{
				String registerValue = (String)value;
				setText(""+registerValue);
			}
		}

		return this;
	}
}
