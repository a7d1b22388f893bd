/*
 * Paints the lane status grid headers; font and colours are set once, and each call changes only
 * the text.
 */
package pde.controls.renderer;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import pde.UIConstants;

/**
 * Column headers of the lane status grid.
 */
public class LaneStatusTableHeaderRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 6602155190328861209L;

	public LaneStatusTableHeaderRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
		setFont(UIConstants.LANE_STATUS_GRID_HEADER_FONT);
		setBackground(UIConstants.LANE_STATUS_GRID_HEADER_BACKGROUND_COLOR);
		setForeground(UIConstants.LANE_STATUS_GRID_HEADER_FOREGROUND_COLOR);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// A null header value shows as empty text.
		setText(value != null ? value.toString() : "");
		return this;
	}
}
