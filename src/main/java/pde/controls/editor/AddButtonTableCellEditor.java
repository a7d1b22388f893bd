package pde.controls.editor;

import java.awt.Component;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import pde.UIConstants;

/************************************************************************************
 ** File:    
 **    AddButtonTableCellEditor.java
 **
 ** Description:
 **     The add button cell of a row: a click ends the edit at once, handing the cell
 **   value back, so that the table model's setValueAt does the adding
 **
 **************************************************************************************/
public class AddButtonTableCellEditor extends AbstractCellEditor implements TableCellEditor
{
	private static final long serialVersionUID = -2257328035813716547L;

	private JButton button = new JButton();
	private Object value;

	public AddButtonTableCellEditor()
	{
		button.setFont(UIConstants.ERROR_TABLE_FONT);
		button.setBackground(UIConstants.TABLE_ADD_BUTTON_PRESSED_COLOR);
	}

	public Component getTableCellEditorComponent(JTable table, Object cellValue, boolean isSelected, int row, int column)
	{
		value = cellValue;
		button.setText((cellValue != null) ? cellValue.toString() : "");

		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				stopCellEditing();
			}
		});
		return button;
	}

	public Object getCellEditorValue()
	{
		return value;
	}
}
