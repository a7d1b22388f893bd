/*
 * Renders a cell as a label inside a panel, coloured as a link when the string value begins with
 * an HTML tag and as plain text otherwise. The panel background follows the selection state.
 * Afterwards, unselected disabled rows of a PecVarAddrMmapEditorTableModel table are painted light
 * gray.
 */
package pde.controls.renderer;

import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import pde.UIConstants;
import pde.controls.model.PecVarAddrMmapEditorTableModel;

public class URLTableCellRenderer extends JPanel implements javax.swing.table.TableCellRenderer {

    private static final long serialVersionUID = 8597347701953077711L;
    private JLabel textLabel = new JLabel();

    /**
     * The cast in the constructor relies on JPanel's default FlowLayout, and LEFT alignment keeps
     * the label at the cell's left edge.
     */
    public URLTableCellRenderer() {
        ((FlowLayout) getLayout()).setAlignment(FlowLayout.LEFT);
        textLabel.setFont(UIConstants.TABLE_URL_FONT);
        add(textLabel);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        if (isSelected) {
            setBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
        } else {
            setBackground(Color.WHITE);
        }

        final String text = (String) value;

        // The value is trimmed and lowercased before the test, so " <HTML>..." also counts as a
        // link, while a null value takes the plain-text path and leaves the label empty.
        if (text != null && text.trim().toLowerCase().startsWith("<html>")) {
            showURL(text);
        } else {
            showPlainText(text);
        }

        // disabled row?
        if (table.getModel() instanceof PecVarAddrMmapEditorTableModel) {
            final PecVarAddrMmapEditorTableModel tableModel = (PecVarAddrMmapEditorTableModel) table.getModel();
            if (tableModel.getRow(row).isDisabled() && !isSelected) {
                setBackground(UIConstants.LIGHT_GRAY);
                setForeground(UIConstants.DIM_GRAY);
            }
        }

        return this;
    }

    private void showURL(String url) {
        textLabel.setText(url);
        textLabel.setForeground(UIConstants.TABLE_URL_FOREGROUND);
    }

    private void showPlainText(String text) {
        textLabel.setText(text);
        textLabel.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
    }
}
