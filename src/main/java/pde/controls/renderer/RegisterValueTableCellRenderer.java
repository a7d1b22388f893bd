/*
 * Draws register value cells as a centred numeric text field, shared by all the cells of EEPROM,
 * register selector, memory map and device editor tables. Each call maps the view row to a model
 * row and then picks a styling method by the type of the table model. That method sets the
 * selection background, then a font and foreground from the row's dirty or modified state, then a
 * length limit from the row's hex character count, and finally the value text. The model types are
 * tested in separate ifs, so a model matching none keeps the state left by the previous call.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import pde.UIConstants;
import pde.controls.PecNumericTextField;
import pde.controls.model.PecDeviceEditorTableModel;
import pde.controls.model.PecEepromEditorTableModel;
import pde.controls.model.PecRegSelectorTableModel;
import pde.controls.model.PecVarAddrMmapEditorTableModel;

/**
 * RegisterValueTableCellRenderer
 */
public class RegisterValueTableCellRenderer extends PecNumericTextField implements TableCellRenderer {

    private static final long serialVersionUID = 2472493205831576042L;

    /**
     * c'tor
     */
    public RegisterValueTableCellRenderer() {
        // basic settings
        setText("");
        setFont(UIConstants.TABLE_CLEAN_FONT);
        setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
        setBackground(UIConstants.TABLE_ROW_INDEX_BACKGROUND);
        setHorizontalAlignment(SwingConstants.CENTER);
        setBorder(null);
        setOpaque(true); // MUST do this for background to show up.
    }

    /**
     * get component from table cell renderer
     */
    @Override
    public Component getTableCellRendererComponent(final JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // view row to model row
        row = table.convertRowIndexToModel(row);

        // EEPROM editor table
        if (table.getModel() instanceof PecEepromEditorTableModel || table.getModel() instanceof PecRegSelectorTableModel) {
            // PecRegSelectorTableModel also takes this path, but it gets only the background and
            // the text, because the row lookups below are guarded by the EEPROM model type.
            setRendererForEepromEditorTable(table.getModel(), value, row, isSelected);
        }

        if (table.getModel() instanceof PecVarAddrMmapEditorTableModel) {
            setRendererForVarAddrMmapEditorTable(table.getModel(), value, row, isSelected);
        }

        if (table.getModel() instanceof PecDeviceEditorTableModel) {
            setRendererForPecDeviceEditorTable(table.getModel(), value, row, isSelected);
        }

        return this;
    }

    /**
     * set renderer for EEPROM editor table
     */
    private void setRendererForEepromEditorTable(final TableModel model, Object value, final int row, boolean isSelected) {
        // is row selected
        if (isSelected) {
            setBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
        } else {
            setBackground(UIConstants.TABLE_ROW_INDEX_BACKGROUND);
        }

        if (model instanceof PecEepromEditorTableModel) {
            final PecEepromEditorTableModel editorModel = (PecEepromEditorTableModel) model;

            // Dirty takes precedence over modified: a row that is both gets the dirty font and
            // colour.
            if (editorModel.getRow(row).isDirty()) {
                setFont(UIConstants.TABLE_DIRTY_FONT);
                setForeground(UIConstants.TABLE_DIRTY_FOREGROUND);
            } else if (editorModel.getRow(row).isModified()) {
                setFont(UIConstants.TABLE_MODIFIED_FONT);
                setForeground(UIConstants.TABLE_MODIFIED_FOREGROUND);
            } else {
                setFont(UIConstants.TABLE_CLEAN_FONT);
                setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
            }

            // Passes the row's hex character count to setMaxStringLength, so the field's length
            // limit follows each row's width.
            setMaxStringLength(editorModel.getRow(row).getNumHexCharacters());
        }

        final String registerValue = (String) value;

        // Concatenating with "" turns a null value into the text "null"; a non-String value
        // already fails the cast above.
        setText("" + registerValue);
    }

    /**
     * set renderer for "generic memory map" editor table
     */
    private void setRendererForVarAddrMmapEditorTable(final TableModel model, Object value, final int row, boolean isSelected) {
        // is row selected
        if (isSelected) {
            setBackground(UIConstants.MMAP_EDITOR_TABLE_SELECTION_BACKGROUND);
        } else {
            setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
        }

        if (model instanceof PecVarAddrMmapEditorTableModel) {
            final PecVarAddrMmapEditorTableModel editorModel = (PecVarAddrMmapEditorTableModel) model;

            // disabled row?
            if (editorModel instanceof PecVarAddrMmapEditorTableModel && editorModel.getRow(row).isDisabled() && !isSelected) {
                setBackground(UIConstants.LIGHT_GRAY);
                setForeground(UIConstants.DIM_GRAY);
            }

            // Every branch below sets the foreground again, so a disabled row ends up with the
            // gray background but with the dirty, modified or clean foreground instead of
            // DIM_GRAY.
            if (editorModel.getRow(row).isDirty()) {
                setFont(UIConstants.TABLE_DIRTY_FONT);
                setForeground(UIConstants.TABLE_DIRTY_FOREGROUND);
            } else if (editorModel.getRow(row).isModified()) {
                setFont(UIConstants.TABLE_MODIFIED_FONT);
                setForeground(UIConstants.TABLE_MODIFIED_FOREGROUND);
            } else {
                setFont(UIConstants.TABLE_CLEAN_FONT);
                setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
            }

            setMaxStringLength(editorModel.getRow(row).getNumHexCharacters());
        }

        final String registerValue = (String) value;

        // Unlike the EEPROM path, a null value here is passed straight to setText.
        setText(registerValue);
    }

    /**
     * set renderer for PEC device editor table
     */
    private void setRendererForPecDeviceEditorTable(final TableModel model, Object value, final int row, boolean isSelected) {
        // is row selected
        if (isSelected) {
            // The device table shares the memory map table's selection and normal colours but has
            // no disabled-row state.
            setBackground(UIConstants.MMAP_EDITOR_TABLE_SELECTION_BACKGROUND);
        } else {
            setBackground(UIConstants.MMAP_EDITOR_TABLE_NORMAL_BACKGROUND);
        }

        if (model instanceof PecDeviceEditorTableModel) {
            final PecDeviceEditorTableModel editorModel = (PecDeviceEditorTableModel) model;

            if (editorModel.getRow(row).isDirty()) {
                setFont(UIConstants.TABLE_DIRTY_FONT);
                setForeground(UIConstants.TABLE_DIRTY_FOREGROUND);
            } else if (editorModel.getRow(row).isModified()) {
                setFont(UIConstants.TABLE_MODIFIED_FONT);
                setForeground(UIConstants.TABLE_MODIFIED_FOREGROUND);
            } else {
                setFont(UIConstants.TABLE_CLEAN_FONT);
                setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
            }

            setMaxStringLength(editorModel.getRow(row).getNumHexCharacters());
        }

        final String registerValue = (String) value;

        setText(registerValue);
    }
}
