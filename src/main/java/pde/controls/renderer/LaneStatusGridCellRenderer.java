/*
 * Paints the lane status grid cells centred in one font, each column with its own colours. Every
 * call restyles the single shared label.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import pde.UIConstants;

/**
 * Cells of the lane status grid, coloured by column: port, type, speed, active, inactive.
 */
public class LaneStatusGridCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = -1523406012457338761L;

	public LaneStatusGridCellRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// The super call sets the text and the selection colours, but the background set next
		// replaces the selection background every time.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setFont(UIConstants.LANE_STATUS_GRID_FONT);
		setBackground(UIConstants.LANE_STATUS_GRID_CELL_COLOR);
		// The model index is used so each colour stays with its column after the user reorders
		// columns.
		switch (table.convertColumnIndexToModel(column)) {
		case 0:
			setBackground(UIConstants.LANE_STATUS_GRID_PORT_COLUMN_BACKGROUND_COLOR);
			setForeground(UIConstants.LANE_STATUS_GRID_PORT_COLUMN_FOREGROUND_COLOR);
			break;
		case 2:
			setForeground(UIConstants.LANE_STATUS_GRID_LINK_SPEED_COLUMN_FOREGROUND_COLOR);
			break;
		case 3:
			setForeground(UIConstants.LANE_STATUS_GRID_ACTIVE_COLUMN_FOREGROUND_COLOR);
			break;
		case 4:
			setForeground(UIConstants.LANE_STATUS_GRID_INACTIVE_COLUMN_FOREGROUND_COLOR);
			break;
		// Column 1, the port type, and any other column use the plain table foreground.
		default:
			setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
			break;
		}
		return this;
	}
}
