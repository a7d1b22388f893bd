package pde.controls.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import pde.controls.PecUserFormControl;

/**
 * Editor of the "+"/"-" expander cells: a click ends the edit with the other expansion state,
 * which the table model then applies.
 */
public class ExpandButtonTableCellEditor extends AbstractCellEditor implements TableCellEditor {

	private static final long serialVersionUID = -5105871366237406442L;

	private JButton button = new JButton();
	private PecUserFormControl.RowExpansionState state;

	public ExpandButtonTableCellEditor() {
		button.setBorderPainted(false);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				fireEditingStopped();
			}
		});
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		state = (value == PecUserFormControl.RowExpansionState.EXPANDED) ? PecUserFormControl.RowExpansionState.COLLAPSED
				: PecUserFormControl.RowExpansionState.EXPANDED;
		button.setText(state == PecUserFormControl.RowExpansionState.EXPANDED ? "+" : "-");
		return button;
	}

	public Object getCellEditorValue() {
		return state;
	}
}
