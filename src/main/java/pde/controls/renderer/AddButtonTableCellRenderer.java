package pde.controls.renderer;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;

/**
 * The "Add" button cell of the register selector: one shared button paints the cells whose value
 * is true; other cells get no component.
 */
public class AddButtonTableCellRenderer extends JButton implements TableCellRenderer {

	private static final long serialVersionUID = -4408126795930167342L;

	public AddButtonTableCellRenderer() {
		setText("Add");
		setHorizontalTextPosition(SwingConstants.CENTER);
		setFont(UIConstants.TABLE_CLEAN_FONT);
		setForeground(UIConstants.TABLE_ADD_BUTTON_FOREGROUND);
		setBorder(new CompoundBorder(BorderFactory.createLineBorder(UIConstants.TABLE_ADD_BUTTON_OUTER_BORDER_COLOR),
				BorderFactory.createLineBorder(UIConstants.TABLE_ADD_BUTTON_INNER_BORDER_COLOR)));
		setBackground(UIConstants.TABLE_ADD_BUTTON_BACKGROUND);
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		return Boolean.TRUE.equals(value) ? this : null;
	}
}
