package pde.controls.editor;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import pde.UIConstants;
import pde.controls.PecUserFormControl;

/************************************************************************************
 ** File:    
 **    ExpandButtonTableCellEditor.java
 **
 ** Description:
 **     The "+"/"-" cell of an expandable row: a click ends the edit at once with the
 **   toggled RowExpansionState as the value, which the table model acts on
 **
 **************************************************************************************/
public class ExpandButtonTableCellEditor extends AbstractCellEditor implements TableCellEditor
{
	private static final long serialVersionUID = 4418915180376532473L;

	private JLabel label = new JLabel("", SwingConstants.CENTER);
	private Object value;

	public ExpandButtonTableCellEditor()
	{
		label.setFont(UIConstants.TABLE_ROW_EXPAND_BUTTON_FONT);
	}

	public Component getTableCellEditorComponent(JTable table, Object cellValue, boolean isSelected, int row, int column)
	{
		// Any other value (DO_NOTHING) is handed back unchanged
		value = cellValue;
		label.setText("");
		if (cellValue == PecUserFormControl.RowExpansionState.COLLAPSED)
		{
			value = PecUserFormControl.RowExpansionState.EXPANDED;
			label.setText("-");
		}
		else if (cellValue == PecUserFormControl.RowExpansionState.EXPANDED)
		{
			value = PecUserFormControl.RowExpansionState.COLLAPSED;
			label.setText("+");
		}

		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				stopCellEditing();
			}
		});
		return label;
	}

	public Object getCellEditorValue()
	{
		return value;
	}
}
