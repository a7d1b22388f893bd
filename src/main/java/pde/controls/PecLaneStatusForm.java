/*
 * Shows per-port lane status for one selected device, either as a table or as a message in place
 * of it. setDeviceKey stops any polling, resets the controls and asks PecQueryLaneStatusFactory
 * for a query object; when the factory throws one of the three caught exceptions, the device is
 * marked unknown and the exception text goes into the message label. showGrid picks one of three
 * views: a not-connected message, the message alone for an unknown device, or the table.
 * populateGrid fills the table by joining each lane status entry with the device proxy's port info
 * map by port number. The refresh button and the auto-poll checkbox both lead to
 * populateGrid(true). populateGrid needs setDeviceKey to have set both deviceKey and a query
 * object first.
 */
package pde.controls;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicButtonUI;

import pde.Constants;
import pde.UIConstants;
import pde.controls.model.PecLaneStatusTableModel;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeLaneStatusObj;
import pde.device.lib.PdePortInfo;
import pde.device.lib.PecQueryLaneStatusFactory;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeCommons;
import pde.utilities.PdeUnknownDeviceException;
import pde.utilities.PdeUnknownPortConfigException;
import pde.utilities.PdeUnsupportedException;

public class PecLaneStatusForm extends PecUserFormControl {
	private static final long serialVersionUID = 5981083749714000613L;

	private JLabel headerLabel = new JLabel(" LANE STATUS");

	/**
	 * The background is chosen on each paint from the button model, and pressed wins over rollover
	 * because it is checked last.
	 */
	private JButton refreshButton = new JButton("Click to Refresh Lane Status") {
		private static final long serialVersionUID = -931149471404284455L;

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			if (getModel().isRollover()) {
				setBackground(UIConstants.LANE_STATUS_REFRESH_BUTTON_MOUSEOVER_BACKGROUND_COLOR);
			}
			else {
				setBackground(UIConstants.LANE_STATUS_REFRESH_BUTTON_BACKGROUND_COLOR);
			}

			if(getModel().isPressed()) {
				setBackground(UIConstants.LANE_STATUS_REFRESH_BUTTON_PRESSED_BACKGROUND_COLOR);			      
			}
		}
	};

	private JCheckBox autoPollCheckBox = new JCheckBox("Automatically poll for lane status");

	private PecLaneStatusGrid statusGrid = new PecLaneStatusGrid();

	private JLabel messageLabel = new JLabel();

	/**
	 * Set by setDeviceKey from the factory. It is null when the factory rejected the key, and
	 * after showDeadGrid.
	 */
	private PecQueryLaneStatusFactory laneStatusDeviceObject;

	/**
	 * Components are styled before listeners are attached and before they are laid out.
	 */
	public PecLaneStatusForm() {
		initComponents();
		addActionListeners();
		addComponents();
	}

	private void initComponents() {        
		// Header label
		headerLabel.setFont(UIConstants.TOOL_WINDOW_HEADER_LABEL_FONT);
		headerLabel.setBackground(UIConstants.TOOL_WINDOW_HEADER_LABEL_BACKGROUND);
		headerLabel.setForeground(UIConstants.TOOL_WINDOW_HEADER_LABEL_FOREGROUND);
		headerLabel.setOpaque(true);

		// Refresh button
		Dimension minSize = refreshButton.getMinimumSize();
		// The minimum size is read before the 2-pixel border is set and then fixed, so the thicker
		// border does not raise the button's minimum.
		refreshButton.setBorder(BorderFactory.createLineBorder(UIConstants.LANE_STATUS_REFRESH_BUTTON_BORDER_COLOR, 2));
		refreshButton.setMinimumSize(minSize);
		refreshButton.setFont(UIConstants.LANE_STATUS_REFRESH_BUTTON_FONT);

		// Paint the pressed state in the pressed background color.
		refreshButton.setUI(new BasicButtonUI() {
			@Override
			protected void paintButtonPressed(Graphics g, AbstractButton b) {
				// The rectangle covers the whole button, border area included, and BasicButtonUI
				// paints it before the icon and text.
				g.setColor(UIConstants.LANE_STATUS_REFRESH_BUTTON_PRESSED_BACKGROUND_COLOR);
				g.fillRect(0, 0, b.getSize().width, b.getSize().height);
			}        	
		});

		// Poll checkbox
		autoPollCheckBox.setBackground(UIConstants.LANE_STATUS_POLL_CHECKBOX_BACKGROUND_COLOR);
		autoPollCheckBox.setFont(UIConstants.LANE_STATUS_REFRESH_BUTTON_FONT);

		// Message label
		messageLabel.setFont(UIConstants.TABLE_HEADER_FONT);
		// Red marks messages from setDeviceKey. showDeadGrid switches the label to gray, and
		// showGrid switches it back.
		messageLabel.setForeground(Color.RED);
		messageLabel.setVerticalAlignment(JLabel.TOP);
	}

	private void addActionListeners() {		
		// Refresh button
		refreshButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				// Passing true makes the device proxy rebuild its port info before the table reads
				// it.
				showGrid(true);
			}			
		});

		// Poll checkbox, if checked, poll every 3 seconds.
		autoPollCheckBox.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				// Manual refresh is disabled while polling. The TimerTask runs on the timer's own
				// thread, so it only queues populateGrid with invokeLater, and the table model and
				// components are touched only on the Swing event thread.
				if(e.getStateChange() == ItemEvent.SELECTED) {
					refreshButton.setEnabled(false);	
					// Each selection starts a new Timer thread. Only the deselect branch below or
					// setDeviceKey cancels it.
					autoPollTimer = new Timer();
					autoPollTask = new TimerTask() {
						@Override
						public void run() {								
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									// Execute on the UI thread.
									populateGrid(true);
								}
							});								
						}							
					};
					// The first run comes after 10 ms, then every 3000 ms. At a fixed rate, late
					// runs are bunched to catch up rather than shifted.
					autoPollTimer.scheduleAtFixedRate(autoPollTask, 10, 3000);
				}
				else {				
					// setDeviceKey cancels and nulls the timer before it clears the checkbox, so
					// this branch is skipped then and the caller sets the button state itself.
					if(autoPollTimer != null) {
						autoPollTimer.cancel();
						autoPollTimer = null;
						autoPollTask = null;
						refreshButton.setEnabled(true);
					}
				}				
			}            
		});
	}

	private void addComponents() {
		// One constraints object is reused for every component. setConstraints stores a copy, so
		// later edits to gbc do not affect components already added. With gridwidth REMAINDER,
		// each component gets its own row.
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();	
		setLayout(gridbag);

		// Header label
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.ipady = 5;
		gridbag.setConstraints(headerLabel, gbc);
		add(headerLabel);		

		// Reset ipady
		gbc.ipady = 0;

		// Poll checkbox
		gridbag.setConstraints(autoPollCheckBox, gbc);
		add(autoPollCheckBox);		

		// Refresh button
		gridbag.setConstraints(refreshButton, gbc);
		add(refreshButton);

		// Grid - make it grow if the panel is resized
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;		
		gridbag.setConstraints(statusGrid, gbc);
		add(statusGrid);		

		// The "msg" label
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;		
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gridbag.setConstraints(messageLabel, gbc);
		add(messageLabel);
	}

	/**
	 * Both fields are non-null only while auto-polling is running.
	 */
	private TimerTask autoPollTask = null;
	private Timer autoPollTimer = null;

	/**
	 * Set by setDeviceKey when the factory rejects the key, and read by showGrid to show only the
	 * message.
	 */
	boolean unknownDevice;

	private PdeDeviceKey deviceKey;
	/**
	 * Passes in the user-selected device key from the user form.
	 * @param value
	 * @throws Exception
	 */
	public void setDeviceKey(PdeDeviceKey value) throws Exception {
		// The key is stored even when it is null, before the check below rejects it.
		deviceKey = value;

		if (deviceKey == null) {
			throw new Exception("The device key for the selection you have made is invalid. Some error must have occurred.");
		}
		else {
			try {
				// Polling for the previous key stops here, before the checkbox is cleared.
				if (autoPollTimer != null) {
					autoPollTimer.cancel();
					autoPollTimer = null;
					autoPollTask = null;
				}
				// Deselecting fires the item listener. The timer is already null by then, so the
				// refresh button is enabled here.
				autoPollCheckBox.setSelected(false);
				refreshButton.setEnabled(true);
				setEnabled(true);
				// Any exception from the factory other than the three caught below reaches the
				// caller with unknownDevice unchanged.
				laneStatusDeviceObject = PecQueryLaneStatusFactory.getFactory(deviceKey);
				unknownDevice = false;
			} catch (PdeUnknownPortConfigException upe) {				
				// Each caught case marks the device unknown and drops the query object, so
				// showGrid shows only this message.
				unknownDevice = true;
				laneStatusDeviceObject = null;
				showMessage(upe.getMessage());
			}
			catch(PdeUnsupportedException pue) {
				unknownDevice = true;
				laneStatusDeviceObject = null;
				showMessage(pue.getMessage());
			}
			catch(PdeUnknownDeviceException ude) {
				unknownDevice = true;
				laneStatusDeviceObject = null;
				showMessage(ude.getMessage());
			}
		}
	}

	/**
	 * Linear search for the first subordinate key with the same PCI bus, function and slot as the
	 * port. It returns null when none matches.
	 */
	private PdeDeviceKey determineSubKey(PdePortInfo info, PdeDeviceKey[] subKeys) {
		PdeDeviceKey matchedKey = null;
		for (int i=0;i < subKeys.length;i++) {
			PdeDeviceKey key = subKeys[i];
			if (info.getBus() == key.getPciBus() && info.getFunction() == key.getPciFunction() 
					&& info.getSlot() == key.getPciSlot()) {
				matchedKey = key;
				break;		
			}		
		}
		return matchedKey;
	}

	/**
	 * Draw the lane status grid
	 */
	public void populateGrid(boolean doRefresh)  {		
		// Display parameters in the table        
		try {         
			PecLaneStatusTableModel tableModel = statusGrid.getTableModel();
			// Rows are cleared and the table notified before the query, so a failed query leaves
			// an empty table rather than stale rows.
			tableModel.clearRows();
			tableModel.fireTableDataChanged();
			ArrayList<PdeLaneStatusObj> list = laneStatusDeviceObject.getLaneStatusFields(deviceKey);

			PdeDeviceProxy proxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(deviceKey,PdeDevice.PdeDeviceAccessMode.REMOTE);			
			// Without a refresh, the proxy's existing port info map is used.
			if (doRefresh) {
				proxy.buildPortInfo(doRefresh);
			}
			TreeMap<Integer,PdePortInfo> portInfoMap = proxy.getPortInfoMap();

			PdeDeviceKey[] subKeys = deviceKey.getSubordinateKeys();
			for(int i = 0; i < list.size(); i++) {
				PdeLaneStatusObj laneStatusObj = list.get(i);

				// A lane entry whose port number is not in the port info map adds no row.
				if (portInfoMap.containsKey(laneStatusObj.getPortNum())) {
					PdePortInfo tmpPortInfo = portInfoMap.get(laneStatusObj.getPortNum());
					// A port at the device's own PCI location uses deviceKey. Any other port uses
					// the subordinate key with the same location.
					PdeDeviceKey tmpKey;
					// Determine sub-key this port is associated to					   
					if (tmpPortInfo.getBus() == deviceKey.getPciBus() && tmpPortInfo.getFunction() == deviceKey.getPciFunction() 
							&& tmpPortInfo.getSlot() == deviceKey.getPciSlot()) {
						tmpKey = deviceKey;			
					}
					else {
						tmpKey = determineSubKey(tmpPortInfo,subKeys);					
					}

					PecLaneStatusRow row = new PecLaneStatusRow();
					row.setPortNumber(laneStatusObj.getPortNum());
					// test if its an NT port
					if (tmpKey.getNTPortType() == PdeDevice.PdeNtPortType.NT_Port_None) {
						// A non-NT port gets its label from PdeCommons.PortTypeArr, indexed by its
						// numeric port type.
						int portType = tmpPortInfo.getPortType().getPortType(); 
						row.setPortType(PdeCommons.PortTypeArr[portType]);							
					}
					else {
						// Primary and virtual NT ports both show "NT Virtual". Every other NT type
						// shows "NT Link".
						if (tmpKey.getNTPortType() == PdeDevice.PdeNtPortType.NT_Port_Virtual || tmpKey.getNTPortType() == PdeDevice.PdeNtPortType.NT_Port_Primary) {
							row.setPortType("NT Virtual");								
						}
						else {
							row.setPortType("NT Link");								
						}
					}						

					// Set link speed for lane status
					int linkSpeed = 1;
					// With no lanes up, the maximum speed is shown in place of the current one: 0
					// lanes up and a maximum of 2 gives "GEN-2".
					if (laneStatusObj.getNumLanesUp() == 0) {
						linkSpeed = portInfoMap.get(laneStatusObj.getPortNum()).getMaxLinkSpeed();
					}
					else {
						linkSpeed = portInfoMap.get(laneStatusObj.getPortNum()).getLinkSpeed();
					}				
					// Speeds other than 1, 2 or 3 leave the column empty.
					String strLinkSpeed = "";
					switch(linkSpeed) {
					case 1:
						strLinkSpeed = "GEN-1";
						break;
					case 2:
						strLinkSpeed = "GEN-2";
						break;
					case 3:
						strLinkSpeed = "GEN-3";
						break;
					}
					row.setLinkSpeed(strLinkSpeed);			        	      						

					int active = laneStatusObj.getNumLanesUp();
					int inactive = laneStatusObj.getNumUnused();
					// A negative unused count zeroes both counts: 4 up with -1 unused becomes 0
					// and 0.
					if (inactive < 0) {
						inactive = 0;
						active = 0;
					}
					row.setNumberActive(active);
					row.setNumberInactive(inactive);
					tableModel.addRow(row);
				}
			}
			statusGrid.invalidate();
			list.clear();
		}
		catch(PdeUnsupportedException pue) {
			// An unsupported device replaces the table with its message.
			showDeadGrid(pue.getMessage());
		}
		catch(Exception ex) {
			// Any other failure is only logged, and the table stays as far as it was filled.
			Constants.LOGGER.info(ex.getMessage());
		}
	}

	public void showGrid(boolean doRefresh) {
		// The server connection is checked before the device state, so a disconnected server
		// always gives the dead view.
		if(PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer()) {
			// The color is reset because showDeadGrid leaves the label gray.
			messageLabel.setForeground(Color.RED);

			// Hides the controls and shows the message text that setDeviceKey left in the label.
			if(unknownDevice) {
				autoPollCheckBox.setVisible(false);
				refreshButton.setVisible(false);
				statusGrid.setVisible(false);
				messageLabel.setVisible(true);        		
			}        
			else {
				autoPollCheckBox.setVisible(true);
				refreshButton.setVisible(true);

				messageLabel.setVisible(false);
				statusGrid.setVisible(true);
				populateGrid(doRefresh);
			}
		}
		else {
			showDeadGrid("<html><br/>Not connected to<br/>server<br/><br/><br/><br/><br/><br/><br/></html>");
		}
	}

	/**
	 * 
	 * Hide the grid and display a message instead.
	 * 
	 */
	public void showDeadGrid(String msg) {        
		// After this, the grid cannot load again until setDeviceKey supplies a new query object.
		laneStatusDeviceObject = null; 

		// Fall back to a default message
		if(msg == null) {
			msg = "<html><br/>Invalid Operation.<br/><br/><br/><br/><br/><br/><br/><br/></html>"; 
		} 

		messageLabel.setText(msg);
		// Polling stops with the grid: the listener cancels the timer.
		autoPollCheckBox.setSelected(false);
		autoPollCheckBox.setVisible(false);
		refreshButton.setVisible(false);
		statusGrid.setVisible(false);
		messageLabel.setVisible(true);
		
		// Gray marks this view apart from the red error messages.
		messageLabel.setForeground(UIConstants.DIM_GRAY);
		// Component.setEnabled does not reach child components, so this affects only the panel.
		// setDeviceKey enables it again.
		setEnabled(false);
	}

	private void showMessage(String msg) {
		// Each CR or LF character is its own break, so "a\r\nb" splits into "a", "" and "b", which
		// renders as a blank line between them.
		String[] msgLines = msg.split("[\\n\\r]");
		msg = "<html>";
		for (String s : msgLines) {
			msg += s + "<br/>";
		}
		msg += "</html>";
		messageLabel.setText(msg);        
	}
}
