/*
 * Paints string cells of a diff table, highlighting rows the diff model reports as different and
 * giving the first three columns of such rows black, red and blue text.
 */
package pde.controls.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import pde.UIConstants;
import pde.controls.model.PecAltairEepromDiffTableModel;

public class DiffStringCellRenderer extends DefaultTableCellRenderer
{ 

	private static final long serialVersionUID = -6429157937248736721L;

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus,int row, int column)
	{
		TableModel model = table.getModel();
		// With any other model no colours are set, so the ones left by the previous cell stay,
		// because this one renderer instance is reused across cells.
		if(model instanceof PecAltairEepromDiffTableModel)
		{
			PecAltairEepromDiffTableModel diffModel = (PecAltairEepromDiffTableModel)model;
			if(diffModel.isRowDifferent(row))
			{
				setBackground(UIConstants.LIGHT_GOLDENROD_YELLOW);
				if(column == 0)
					setForeground(Color.BLACK);
				else if(column == 1)
					setForeground(Color.RED.brighter());
				else if(column ==2)
					setForeground(Color.BLUE.brighter());
			}
			else 
			{
				setBackground(UIConstants.WHITE_SMOKE);
				setForeground(Color.BLACK);
			}
		}
		
		// The value must be a String or null; any other type fails this cast.
		String registerValue = (String)value;
		setText(""+registerValue);
		return this;
	}

}
