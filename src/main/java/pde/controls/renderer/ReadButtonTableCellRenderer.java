/*
 * Renders a table cell as a fixed "Rd" button, set up once with the shared clean font, a two-line
 * compound border and the read-button background. Each render call puts the background back and
 * returns the button only when the cell value is true; for false it returns null, so the button
 * appears only in enabled rows.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;

public class ReadButtonTableCellRenderer extends JButton implements TableCellRenderer {

    public ReadButtonTableCellRenderer() {
        setText("Rd");
        setHorizontalTextPosition(SwingConstants.CENTER);
        setFont(UIConstants.TABLE_CLEAN_FONT);
        setBorder(new CompoundBorder(BorderFactory.createLineBorder(UIConstants.TABLE_READ_BUTTON_OUTER_BORDER_COLOR), BorderFactory.createLineBorder(UIConstants.TABLE_READ_BUTTON_INNER_BORDER_COLOR)));
        setBackground(UIConstants.TABLE_READ_BUTTON_BACKGROUND);
    }

    /**
     * get component from table cell renderer
     */
    @Override
    public Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // The cell value must be a Boolean, because the cast unboxes it; it tells whether this
        // row's button is drawn.
        setBackground(UIConstants.TABLE_READ_BUTTON_BACKGROUND);

        boolean rowEnabled = (boolean) value;

        if (rowEnabled) {
            return this;
        } else {
            return null;
        }
    }
}
