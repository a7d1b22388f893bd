package pde.controls.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import pde.UIConstants;

/**
 * Editor of the button cells (Add, Rd, up and down): a click on the button ends the edit with the
 * value true, which the table model takes as the button's action.
 */
public class AddButtonTableCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = 3359245105837604521L;

	private JButton button = new JButton();

	public AddButtonTableCellEditor() {
		button.setFont(UIConstants.TABLE_CLEAN_FONT);
		button.setBackground(UIConstants.TABLE_ADD_BUTTON_PRESSED_COLOR);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireEditingStopped();
			}
		});
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return button;
	}

	public Object getCellEditorValue() {
		return Boolean.TRUE;
	}
}
