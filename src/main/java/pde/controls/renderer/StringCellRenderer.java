/*
 * Centres cell text. For key tables backed by PecDeviceKeyTableModel, it grays the background of
 * rows whose vendor is "10B5" and whose top row is disabled, and of every row while the server
 * monitor reports no connection. The background captured at construction is restored in all other
 * cases, because the same renderer instance draws every cell.
 */
package pde.controls.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import pde.controls.PecDeviceKeyTableRow;
import pde.controls.model.PecDeviceKeyTableModel;
import pde.manager.PdeMgrFactory;

public class StringCellRenderer extends DefaultTableCellRenderer {

	private Color defaultBackground;

	/**
	 * c'tor
	 */
	public StringCellRenderer() {
		setHorizontalAlignment(SwingConstants.CENTER);
		defaultBackground = getBackground();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent
	 * (javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		if (table.getModel() instanceof PecDeviceKeyTableModel) {
			PecDeviceKeyTableModel keyTableModel = (PecDeviceKeyTableModel) table.getModel();
			PecDeviceKeyTableRow tableRow = keyTableModel.getRow(row);

			// gray out disabled "10B5" key values, or every cell when not connected to the server
			if ((tableRow.getVendor().equals("10B5") && tableRow.getTopRow().isDisabled())
					|| !PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer()) {
				setBackground(Color.LIGHT_GRAY);
			} else {
				setBackground(defaultBackground);
			}
		} else {
			setBackground(defaultBackground);
		}

		// The background is set before delegating because DefaultTableCellRenderer stores it as
		// the unselected background and applies it to unselected cells, while selected cells get
		// the table's selection colour.
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

		return this;
	}
}
