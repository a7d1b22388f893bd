/*
 * Paints a header for the narrow register table columns; alignment, font and border are fixed
 * once, and each call sets only the text.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

import pde.UIConstants;

/**
 * Column headers of the narrow columns of the register tables: the name centred in the header
 * font.
 */
public class TableHeaderRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 4926387102538270461L;

	public TableHeaderRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setFont(UIConstants.TABLE_HEADER_FONT);
		// It borrows the look and feel's own header cell border so these headers match the default
		// ones, and the empty inner border adds no padding.
		setBorder(BorderFactory.createCompoundBorder(UIManager.getBorder("TableHeader.cellBorder"), BorderFactory.createEmptyBorder()));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// A null header value shows as empty text.
		setText(value != null ? value.toString() : "");
		return this;
	}
}
