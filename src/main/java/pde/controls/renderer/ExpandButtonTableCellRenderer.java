/*
 * Draws a centred plus or minus marker for expandable table rows from a RowExpansionState value,
 * on a configurable background colour. For disabled rows of a PecVarAddrMmapEditorTableModel the
 * background becomes light gray. The chosen colour is kept in a field, so each call can restore it
 * after a gray row has been drawn.
 */
package pde.controls.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;
import pde.controls.PecUserFormControl;
import pde.controls.model.PecVarAddrMmapEditorTableModel;

public class ExpandButtonTableCellRenderer extends JLabel implements TableCellRenderer
{
	
	private static final long serialVersionUID = -8932988958843239443L;
	
	public ExpandButtonTableCellRenderer()
    {
    	// Defaults to a white background.
    	this(Color.WHITE);
    }
	
	//----------------------------------------------------------------------------
	
	public ExpandButtonTableCellRenderer(Color backgroundColor)
	{
    	setFont(UIConstants.TABLE_ROW_EXPAND_BUTTON_FONT);
    	setHorizontalAlignment(SwingConstants.CENTER);
    	// The border uses the background colour, so it pads the marker without a visible line; a
    	// later call to setRendererBackgroundColor does not change it.
    	setBorder(BorderFactory.createLineBorder(backgroundColor));
    	setText("");
    	setRendererBackgroundColor(backgroundColor);
    	setOpaque(true);
	}
	
	@Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
    	// Null, values of another type and any state other than COLLAPSED or EXPANDED clear the
    	// text; the foreground stays as last set.
    	if(value == null || !(value instanceof PecUserFormControl.RowExpansionState))
    	{
    		setText("");
    	}
    	else
    	{
	    	state = (PecUserFormControl.RowExpansionState)value;
	    	switch (state)
			{
				case COLLAPSED:
					setExpandable();
					break;
				case EXPANDED:
					setCollapsable();
					break;


				default:
					setText("");
					break;
			}
    	}
    	
    	
    	// The background is chosen on every call because the label is shared; without the
    	// restoring branches, one gray disabled row would leave the rows drawn after it gray.
    	if(table.getModel() instanceof PecVarAddrMmapEditorTableModel)
    	{
    		PecVarAddrMmapEditorTableModel tableModel = (PecVarAddrMmapEditorTableModel)table.getModel();
    		if(tableModel.getRow(row).isDisabled() )
    		{
    			setBackground(UIConstants.LIGHT_GRAY);
    		}
    		else
    		{
    			setBackground(backGroundColor);
    		}
    	}
    	else
    	{
    		setBackground(backGroundColor);
    	}
    	
    	return this;
	}

	//----------------------------------------------------------------------------
	
	private void setExpandable()
	{
		setText("+");
		setForeground(UIConstants.TABLE_ROW_EXPAND_BUTTON_FOREGROUND);
	}
	
	//----------------------------------------------------------------------------
	
	private void setCollapsable()
	{
		setText("-");
		setForeground(UIConstants.TABLE_ROW_COLLAPSE_BUTTON_FOREGROUND);
	}
	
	//----------------------------------------------------------------------------
	
    public void setRendererBackgroundColor(Color bgColor)
    {
    	// Stores the colour for later cells and also applies it at once.
    	backGroundColor = bgColor;
    	setBackground(bgColor);
    }
    
    //----------------------------------------------------------------------------
    
    public Color getRendererBackgroundColor()
    {
    	return backGroundColor;
    }
    
    //----------------------------------------------------------------------------
    
    private Color backGroundColor = Color.WHITE;
    private PecUserFormControl.RowExpansionState state = PecUserFormControl.RowExpansionState.DO_NOTHING;
}
