/*
 * Renders Read/Write button cells, with extra gray styling when the table model is a
 * PecVarAddrMmapEditorTableModel. One button instance draws every cell, so reset restores the
 * default text, font, border and background before each cell is styled. The cell's string value
 * then replaces the button text. An empty string returns the shared DefaultTableCellRenderer
 * instead of a button.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import pde.UIConstants;
import pde.controls.model.PecVarAddrMmapEditorTableModel;

/**
 * ReadWriteButtonTableCellRenderer<br><br>
 *
 * <b>function:</b> <i>Table cell renderer for Read/Write buttons.</i>
 */
public class ReadWriteButtonTableCellRenderer extends JButton implements TableCellRenderer {

    /**
     * Default renderer
     */
    private DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();

    /**
     * c'tor
     */
    public ReadWriteButtonTableCellRenderer() {
        reset();
    }

    /**
     * get component from table cell renderer
     */
    @Override
    public Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // Without this reset, the gray background set for a disabled row would carry over to the
        // next cell drawn with the same instance.
        reset();

        if (table.getModel() instanceof PecVarAddrMmapEditorTableModel) {
            final PecVarAddrMmapEditorTableModel tableModel = (PecVarAddrMmapEditorTableModel) table.getModel();
            // The buttons of disabled rows get the gray colours.
            if (tableModel.getRow(row).isDisabled()) {
                setBackground(UIConstants.LIGHT_GRAY);
                setForeground(UIConstants.DIM_GRAY);
            }
        }

        // The value must be a String: for example "Wr" shows a "Wr" button in this cell, while ""
        // shows no button at all.
        if (!((String) value).equals("")) {
            setText((String) value);
            return this;
        }

        return defaultRenderer;
    }

    /**
     * reset
     */
    public void reset() {
        setText("Rd");
        setHorizontalTextPosition(SwingConstants.CENTER);
        setFont(UIConstants.TABLE_CLEAN_FONT);
        setBorder(new CompoundBorder(BorderFactory.createLineBorder(UIConstants.TABLE_READ_BUTTON_OUTER_BORDER_COLOR), BorderFactory.createLineBorder(UIConstants.TABLE_READ_BUTTON_INNER_BORDER_COLOR)));
        setBackground(UIConstants.TABLE_READ_BUTTON_BACKGROUND);
    }
}
