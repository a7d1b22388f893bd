/*
 * Builds a fixed device-selector layout: a header label on top, and below it a panel stacking a
 * device-type combo box over a blank table of 10 rows and 8 columns. The table is added without a
 * scroll pane, so no column header is shown.
 */
package pde.controls;

import java.awt.BorderLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import pde.UIConstants;

public class PecOnlineDevicesTablePanel extends JPanel {
	private static final long serialVersionUID = 4538088095271200843L;
	
	private JLabel deviceSelectorLabel = new JLabel("DEVICE SELECTOR");
	
	private JPanel fieldsPanel = new JPanel();
	
	private String[] deviceTypes = { "All Plx Devices", "PLX (I2C) Devices", "Non-PLX Devices", "All PCI Devices" };
	private JComboBox deviceTypeCombo = new JComboBox(deviceTypes);
	
	private JTable devicesTable = new JTable(10,8);
	
	public PecOnlineDevicesTablePanel() {
		deviceSelectorLabel.setBackground(UIConstants.TOOL_WINDOW_HEADER_LABEL_BACKGROUND);
        // Labels are not opaque by default, and the background color paints only once this is set.
        deviceSelectorLabel.setOpaque(true);
        
        setLayout(new BorderLayout());
        
        add(deviceSelectorLabel,BorderLayout.NORTH);
        
        fieldsPanel.setLayout(new BorderLayout());        
        fieldsPanel.add(deviceTypeCombo,BorderLayout.NORTH);
        fieldsPanel.add(devicesTable,BorderLayout.CENTER);
        
		add(fieldsPanel,BorderLayout.CENTER);
	}
}
