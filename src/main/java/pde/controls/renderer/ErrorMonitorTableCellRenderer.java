/*
 * Renders columns 0 to 8 of an error monitor table: column 0 as a plus or minus expand marker,
 * column 1 as a checkbox on a panel, columns 2 to 6 and 8 as text styled by the row's error
 * severity, and column 7 as an Add/Remove button look on PLX rows. Row styling queries the model
 * only when it is an ErrorMonitorTableModel. The same label and panel are reused for every cell,
 * so each branch sets the properties it depends on, and anything a branch leaves untouched carries
 * over from the cell drawn before.
 */
package pde.controls.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.table.DefaultTableCellRenderer;

import pde.UIConstants;
import pde.controls.PecUserFormControl;
import pde.controls.model.ErrorMonitorTableModel;

public class ErrorMonitorTableCellRenderer extends DefaultTableCellRenderer
{

	//----------------------------------------------------------------------------------------
	
	public ErrorMonitorTableCellRenderer()
	{
		// The field initializers at the bottom of the class run before this body, so checkBox and
		// checkBoxPanel already exist here; the panel is built once and returned for every column
		// 1 cell.
		checkBoxPanel.add(checkBox);
		checkBoxPanel.setBackground(Color.WHITE);
		checkBoxPanel.setBorder(BorderFactory.createLineBorder(cellBorderColor));
	}
	
	//----------------------------------------------------------------------------------------
	
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
	{
		// Any column index outside 0 to 8 returns null.
		switch(column)
		{
			case 0 : return getExpandButton(table, value, isSelected, hasFocus, row, column);
			case 1 : return getSelectButton(table, value, isSelected, hasFocus, row, column);
			case 2 :
			case 3 : 
			case 4 : 
			case 5 : 
			case 6 : return getStringLabel (table, value, isSelected, hasFocus, row, column);
			case 7 : return getAddRemoveButton(table, value, isSelected, hasFocus, row, column);
			case 8 : return getStringLabel (table, value, isSelected, hasFocus, row, column);
			default: return null;
		}
	}
	
	//----------------------------------------------------------------------------------------
	
	public Component getExpandButton(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
    	// Null or any value that is not a RowExpansionState clears the text; the foreground is
    	// then left as the previous cell set it.
    	if(value == null || !(value instanceof PecUserFormControl.RowExpansionState))
    	{
    		setText("");
    	}
    	else
    	{
	    	PecUserFormControl.RowExpansionState state = (PecUserFormControl.RowExpansionState)value;
	    	switch (state)
			{
				case COLLAPSED:
					setText("+");
					setForeground(UIConstants.TABLE_ROW_EXPAND_BUTTON_FOREGROUND);
					break;
				case EXPANDED:
					setText("-");
					setForeground(UIConstants.TABLE_ROW_COLLAPSE_BUTTON_FOREGROUND);
					break;


				default:
					setText("");
					break;
			}
    	}
    	// These settings are applied for every state because the text and button branches change
    	// alignment, font, border and opacity on the same label.
    	setHorizontalAlignment(SwingConstants.CENTER);
    	setBackground(UIConstants.WHITE_SMOKE);
    	setOpaque(true);
    	setFont(UIConstants.TABLE_ROW_EXPAND_BUTTON_FONT);
    	setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, cellBorderColor));

    	return this;
	}
	
	//----------------------------------------------------------------------------------------
	
	public Component getSelectButton(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		
		// Non-PLX rows get a gainsboro panel background and PLX rows white; with another model
		// type the panel keeps its last colour.
		if(table.getModel() instanceof ErrorMonitorTableModel)
		{
			ErrorMonitorTableModel model = (ErrorMonitorTableModel)table.getModel();
			if(!model.isPlxRow(row))
			{
				checkBoxPanel.setBackground(UIConstants.GAINSBORO);
			}
			else
			{
				checkBoxPanel.setBackground(Color.WHITE);
			}
		}
		
		// A null or non-Boolean value shows the checkbox unchecked.
		if(value == null || !(value instanceof Boolean) )
    	{
    		checkBox.setSelected(false);
    	}
    	else
    	{
	    	checkBox.setSelected( (Boolean)value);
    	}
    	
    	return checkBoxPanel;
    	
	}
	
	//----------------------------------------------------------------------------------------
	
	private Component getStringLabel(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// Error rows become a centred opaque band whose colour ranks new critical errors first
		// (salmon), then critical errors (peach puff), then all others (white smoke).
		setText(""+value);
		if(table.getModel() instanceof ErrorMonitorTableModel)
		{
			ErrorMonitorTableModel model = (ErrorMonitorTableModel)table.getModel();
			if(model.isErrorRow(row))
			{
				if(model.isNewCriticalError(row))
					setBackground(UIConstants.SALMON);
				else if(model.isCriticalError(row))
					setBackground(UIConstants.PEACH_PUFF);
				else
					setBackground(UIConstants.WHITE_SMOKE);
				setOpaque(true);
				setHorizontalAlignment(SwingConstants.CENTER);
				// Columns 4, 5 and 6 drop their shared inner vertical edges so the three cells
				// draw as one boxed group; for example column 5 gets a matte border of 1 pixel top
				// and bottom and 0 left and right. Columns 2, 3 and 8 get a full box and white
				// smoke, which overrides the severity colour chosen above.
				switch(column)
				{
					case 4 : setBorder(BorderFactory.createMatteBorder(1, 1, 1, 0, cellBorderColor)); // top, left, bottom, right insets. 
							 break;
					case 5 : setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, cellBorderColor));
							 break;
					case 6 : setBorder(BorderFactory.createMatteBorder(1, 0, 1, 1, cellBorderColor));
							 break;
					default: setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, cellBorderColor)); 
							 setBackground(UIConstants.WHITE_SMOKE);
				}
			}
			else
			{
				// here we set the formatting for non-error rows
				setHorizontalAlignment(SwingConstants.LEADING);
				// Transparent, so the table's own background shows through non-error rows.
				setOpaque(false);
				setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, cellBorderColor));
			}
		}
		setFont(UIConstants.ERROR_TABLE_FONT);
		return this;
	}

	//----------------------------------------------------------------------------------------
	
	private Component getAddRemoveButton(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		// The button look appears only on PLX rows that are not error rows; every other
		// combination shows an empty cell with the plain cell border.
		if(table.getModel() instanceof ErrorMonitorTableModel)
		{
			ErrorMonitorTableModel model = (ErrorMonitorTableModel)table.getModel();
			if(model.isPlxRow(row))
			{
				if(!model.isErrorRow(row)) // do not show an Add Button on error rows in a PLX row
				{
					setText("Add/Remove");
					setOpaque(true);
					setHorizontalAlignment(SwingConstants.CENTER);
					setFont(UIConstants.ERROR_TABLE_FONT);
					// The outer matte border keeps the cell's grid line, and the nested pair of
					// line borders draws the button edge inside it.
					CompoundBorder buttonBorder = new CompoundBorder(BorderFactory.createLineBorder(UIConstants.TABLE_ADD_BUTTON_OUTER_BORDER_COLOR), 
							BorderFactory.createLineBorder(UIConstants.TABLE_ADD_BUTTON_INNER_BORDER_COLOR));
					CompoundBorder cellBorder = new CompoundBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, cellBorderColor), 
																   buttonBorder);
					setBorder(cellBorder);
					setBackground(UIConstants.TABLE_ADD_BUTTON_BACKGROUND);
				}
				else
				{
					setText("");
					setBackground(UIConstants.WHITE_SMOKE);
					setOpaque(true);
					setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, cellBorderColor));
				}
			}
			else
			{
				// not a PLX row, therefore no button
				setText("");
				// Error rows stay opaque white smoke to match the band the text columns paint on
				// those rows; other rows are transparent.
				if(!model.isErrorRow(row))
				{
					setOpaque(false);
					setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, cellBorderColor));
				}
				else
				{
					setBackground(UIConstants.WHITE_SMOKE);
					setOpaque(true);
					setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, cellBorderColor));
				}
			}
		}
		setFont(UIConstants.ERROR_TABLE_FONT);
		return this;
	}
	
	//----------------------------------------------------------------------------------------
	
    private Color cellBorderColor = UIConstants.PALE_TURQUOISE;
    private JCheckBox checkBox = new JCheckBox();
    
    /**
     * Overriding the insets with a top of -3 shifts the checkbox up 3 pixels inside its panel; a
     * new Insets object is returned on each call.
     */
    private JPanel checkBoxPanel = new JPanel()
    {
        @Override
        public Insets getInsets()
        {
            return new Insets(-3, 0, 0, 0); // top, left, bottom, right insets. 
        }
    };

}
