/*
 * Wraps one JTable in a scroll pane and owns its table model, which the lane status form fills
 * through getTableModel. Columns are configured once in the constructor from the model's column
 * count and preferred widths. The header cannot be reordered, and clicking it sorts the rows.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import pde.UIConstants;
import pde.controls.model.PecLaneStatusTableModel;
import pde.controls.renderer.LaneStatusGridCellRenderer;
import pde.controls.renderer.LaneStatusTableHeaderRenderer;

public class PecLaneStatusGrid extends JPanel {
	private static final long serialVersionUID = -5979335814390904192L;

	private JScrollPane scrollPane = new JScrollPane();

	private PecLaneStatusTableModel tableModel = new PecLaneStatusTableModel();

	private JTable laneStatusTable = new JTable(tableModel);

	public PecLaneStatusGrid() {
		initComponents();
		scrollPane.setViewportView(laneStatusTable);        
		setLayout(new BorderLayout());
		add(scrollPane, BorderLayout.CENTER);
	}

	private void initComponents() {
		scrollPane.getViewport().setBackground(Color.WHITE);
		scrollPane.setViewportView(laneStatusTable);

		laneStatusTable.setRowSelectionAllowed(true);        
		laneStatusTable.getTableHeader().setReorderingAllowed(false);
		laneStatusTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		laneStatusTable.setRowHeight(22);

		// Control widths of columns and renderers
		TableColumn column = null;
		// Columns 0 to 4 each get the model's preferred width and a new cell renderer. Any further
		// column would get only the header renderer.
		for(int col = 0; col < tableModel.getColumnCount(); col++) {
			column = laneStatusTable.getColumnModel().getColumn(col);
			column.setHeaderRenderer(new LaneStatusTableHeaderRenderer());

			switch(col) {
			case 0:
				column.setPreferredWidth(tableModel.getPreferredWidth(col));
				column.setCellRenderer(new LaneStatusGridCellRenderer());
				break;
			case 1:
				column.setPreferredWidth(tableModel.getPreferredWidth(col));
				column.setCellRenderer(new LaneStatusGridCellRenderer());
				break;
			case 2:
				column.setPreferredWidth(tableModel.getPreferredWidth(col));
				column.setCellRenderer(new LaneStatusGridCellRenderer());
				break;
			case 3:
				column.setPreferredWidth(tableModel.getPreferredWidth(col));
				column.setCellRenderer(new LaneStatusGridCellRenderer());
				break;
			case 4:
				column.setPreferredWidth(tableModel.getPreferredWidth(col));
				column.setCellRenderer(new LaneStatusGridCellRenderer());
				break;
			}
		}        

		// With a row sorter, rows on screen may be in a different order from rows in the model.
		laneStatusTable.setAutoCreateRowSorter(true);
		laneStatusTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
		laneStatusTable.setFont(UIConstants.TABLE_CLEAN_FONT);
		laneStatusTable.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		laneStatusTable.setGridColor(UIConstants.LANE_STATUS_GRID_COLOR);

		scrollPane.setBorder(null);
	}

	public PecLaneStatusTableModel getTableModel() {
		return tableModel;
	}
}
