/*
 * Renders a table cell as a fixed "Wr" button with the same font, border and background as the
 * read button. The render call returns the button when the Boolean cell value is true and null
 * when it is false. It changes nothing per cell, so every shown button looks the same.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;

public class WriteButtonTableCellRenderer extends JButton implements TableCellRenderer {

    public WriteButtonTableCellRenderer() {
        setText("Wr");
        setHorizontalTextPosition(SwingConstants.CENTER);
        setFont(UIConstants.TABLE_CLEAN_FONT);
        setBorder(new CompoundBorder(BorderFactory.createLineBorder(UIConstants.TABLE_READ_BUTTON_OUTER_BORDER_COLOR), BorderFactory.createLineBorder(UIConstants.TABLE_READ_BUTTON_INNER_BORDER_COLOR)));
        setBackground(UIConstants.TABLE_READ_BUTTON_BACKGROUND);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        boolean rowEnabled;

        rowEnabled = (boolean) value;

        if (rowEnabled) {
            return this;
        } else {
            return null;
        }
    }

}
