/*
 * Shows a device's memory-mapped registers in a Swing table and adds copies of chosen registers to
 * a parent EEPROM editor form. setRegWalker picks a memory-map walker for the device family and
 * marks the walker's register list as in EEPROM. It then starts a background SwingWorker that
 * walks the map, names each row's port, sorts the rows by port and then address, and hands them to
 * the table model. The right-click menu calls handleAddButtonClick. That method and
 * saveAhBRegisters both pass clones to editorForm.addRegister, so an editor form and walker must
 * be set before anything is added. The two search methods share previousSearchKey and
 * previousSearchRow, so repeating a search steps to the next match.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.RowFilter;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecFindException.ErrorCode;
import pde.controls.editor.AddButtonTableCellEditor;
import pde.controls.editor.ExpandButtonTableCellEditor;
import pde.controls.editor.URLTableCellEditor;
import pde.controls.model.PecRegSelectorTableModel;
import pde.controls.renderer.AddButtonTableCellRenderer;
import pde.controls.renderer.ExpandButtonTableCellRenderer;
import pde.controls.renderer.MMapAddressTableCellRenderer;
import pde.controls.renderer.RangeValueTableCellRenderer;
import pde.controls.renderer.TableHeaderRenderer;
import pde.controls.renderer.URLTableCellRenderer;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeCygnusRemDevice;
import pde.device.lib.PdeDenebMMapRegisterWalkerUnFiltered;
import pde.device.lib.PdeDevObject;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeMMapRegisterWalkerUnFiltered;
import pde.device.lib.PdeMiraMMapRegisterWalkerUnFiltered;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;
import pde.utilities.PdeNameValuePair;
import pde.utilities.PdeRegisterAccessException;

public class PecRegSelectorList extends PecUserFormControl {

	/**
	 * When ticked, the hidden station register column is put back into the view.
	 */
	private JCheckBox enableStationRegistersCheckBox = new JCheckBox("Add registers in Virtual Switch Mode");
	/**
	 * Opens the AHB programming popup, which initializeForm enables only for some device families.
	 */
	private JButton programAHBRegistersButton = new JButton("Program AHB Registers");
	/**
	 * Stays null until the first button click, then is kept, so later clicks show the same window.
	 */
	private PecProgramAHBInterfacePopup programAhbPopup = null;
	/**
	 * Holds the checkbox and the AHB button. initializeForm hides it for families it does not
	 * list.
	 */
	private JPanel optionsPanel = new JPanel();

	private JScrollPane deviceRegisterScrollPane = new JScrollPane();
	private PecRegSelectorTableModel tableModel = new PecRegSelectorTableModel();
	private JTable registerTable = new JTable(tableModel) {};
	/**
	 * Taken at field initialisation, this is the same live column model that initComponents and
	 * the checkbox listener add columns to and remove them from.
	 */
	private TableColumnModel deviceRegistersColumnModel = registerTable.getColumnModel();
	/**
	 * Kept after the column is removed from the view, so the checkbox can add the same column back
	 * with its renderer and width.
	 */
	private TableColumn stationRegisterColumn = null;

	/**
	 * Component setup runs before the listeners are attached. The options row goes across the top
	 * and the table's scroll pane fills the rest.
	 */
	public PecRegSelectorList() {
		initComponents();
		addActionListeners();
		initOptionsPanel();

		setLayout(new BorderLayout());

		add(optionsPanel, BorderLayout.NORTH);
		add(deviceRegisterScrollPane, BorderLayout.CENTER);
	}

	private void initOptionsPanel() {
		JPanel row1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		row1.add(enableStationRegistersCheckBox);
		row1.add(programAHBRegistersButton);
		row1.setBackground(Color.WHITE);

		// GridLayout with zero rows and one column stacks any number of option rows, one per line.
		optionsPanel.setLayout(new GridLayout(0, 1));
		optionsPanel.add(row1);
	}

	private void initComponents() {
		registerTable.setSelectionBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);

		deviceRegisterScrollPane.getViewport().setBackground(Color.WHITE);

		programAHBRegistersButton.setFont(UIConstants.BUTTON_FONT);
		enableStationRegistersCheckBox.setFont(UIConstants.PEC_DEVICE_SELECTOR_LABEL_FONT);
		enableStationRegistersCheckBox.setForeground(UIConstants.DIM_GRAY);
		enableStationRegistersCheckBox.setBackground(Color.WHITE);

		tableModel.setUserControl(this);

		deviceRegisterScrollPane.setViewportView(registerTable);
		registerTable.setRowSelectionAllowed(true);
		registerTable.setRowHeight(22);

		TableColumn column = null;
		// Renderers are set while every model column is still in the view, so view index equals
		// model index. After the removals below, the view indices shift.
		for (int col = 0; col < tableModel.getColumnCount(); col++) {
			column = registerTable.getColumnModel().getColumn(col);
			column.setPreferredWidth(tableModel.getPreferredWidth(col));

			switch (col) {
			case 0 : // Button Control
				column.setCellRenderer(new ExpandButtonTableCellRenderer());
				column.setCellEditor(new ExpandButtonTableCellEditor());
				column.setHeaderRenderer(new TableHeaderRenderer());
				break;
			case 1 : // Rigid Column
				column.setHeaderRenderer(new TableHeaderRenderer());
				// Capping the maximum at the preferred width keeps this column from growing when
				// the table widens.
				column.setMaxWidth(tableModel.getPreferredWidth(col));
				break;
			case 2 : // Button Control - Add
				column.setCellRenderer(new AddButtonTableCellRenderer());
				column.setCellEditor(new AddButtonTableCellEditor());
				break;
			case 3 : // Address Column
				column.setCellRenderer(new MMapAddressTableCellRenderer());
				break;
			case 4 : // Range/Value
				column.setCellRenderer(new RangeValueTableCellRenderer());
				break;
			case 5 : // URL
				column.setCellRenderer(new URLTableCellRenderer());
				column.setCellEditor(new URLTableCellEditor());
				break;
			}
		}

		// Columns are looked up by header text, which JTable takes from the model's column names.
		// If the text does not match, getColumnIndex throws IllegalArgumentException while the
		// panel is being built.
		int stationColIndex = deviceRegistersColumnModel.getColumnIndex("Station Register");
		stationRegisterColumn = deviceRegistersColumnModel.getColumn(stationColIndex);
		deviceRegistersColumnModel.removeColumn(stationRegisterColumn);

		int portColIndex = deviceRegistersColumnModel.getColumnIndex("Port");
		TableColumn portColumn = deviceRegistersColumnModel.getColumn(portColIndex);
		// The port column is removed without keeping a reference, so nothing in this class can
		// show it again.
		deviceRegistersColumnModel.removeColumn(portColumn);

		registerTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
		registerTable.setFont(UIConstants.TABLE_CLEAN_FONT);
		registerTable.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		registerTable.getTableHeader().setMinimumSize(new Dimension(5, 30));
		// Editing stops when focus leaves the table, so a cell edit does not stay open while the
		// user works elsewhere.
		registerTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		// Column dragging is off, so the positions the checkbox listener relies on stay as laid
		// out.
		registerTable.getTableHeader().setReorderingAllowed(false);

		createPopUpMenu();
	}

	/**
	 * Built once in createPopUpMenu and shown again each time a popup trigger occurs.
	 */
	private JPopupMenu regSelectorPopUp = new JPopupMenu();

	private void createPopUpMenu() {
		JMenuItem addSelectedItem = new JMenuItem("Add Selected Rows");
		JMenuItem addMultipleitem = new JMenuItem("Add multiple copies");
		regSelectorPopUp.add(addSelectedItem);
		regSelectorPopUp.add(addMultipleitem);

		addSelectedItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addSelectedRowsToEditor(1);
			}
		});
		addMultipleitem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel returns null, and parseInt(null) throws NumberFormatException, so
				// cancelling logs the same warning as bad text. Zero or a negative number parses
				// fine and adds nothing, because the copy loop then runs no times.
				String input = JOptionPane.showInputDialog(PecRegSelectorList.this, "How many copies do you want to add?");
				try {
					int count = Integer.parseInt(input);
					addSelectedRowsToEditor(count);
				} catch (NumberFormatException nfe) {
					PdeLogHandler.log(Level.WARNING, LoggerMode.BOTH, "Number of copies should be a valid integer greater than zero.");
				}
			}
		});

		// Both press and release are checked because platforms differ on which one is the popup
		// trigger. The menu only appears while at least one row is selected.
		registerTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				showPopup(e);
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				showPopup(e);
			}

			private void showPopup(MouseEvent e) {
				if (e.isPopupTrigger() && registerTable.getSelectedRowCount() > 0) {
					regSelectorPopUp.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
	}

	/**
	 * Copies form the outer loop. With rows A and B selected and two copies, the adds go A, B, A,
	 * B. View indices are converted to model indices because a row sorter may filter the view, and
	 * rows that are not register rows are skipped.
	 */
	private void addSelectedRowsToEditor(int numCopiesToAdd) {
		int[] selectedRowNums = registerTable.getSelectedRows();
		for (int count = 0; count < numCopiesToAdd; count++) {
			for (int rowNum : selectedRowNums) {
				PecRegSelectorRow regSelectorRow = tableModel.getDisplayRows().get(registerTable.convertRowIndexToModel(rowNum));
				if (regSelectorRow.isRegisterRow()) {
					handleAddButtonClick(regSelectorRow);
				}
			}
		}
	}

	private void addActionListeners() {
		enableStationRegistersCheckBox.addActionListener(new ActionListener(){
			@Override
            public void actionPerformed(ActionEvent e){
				// addColumn appends at the end, so the column is moved to view position 1, the
				// second column, right after the expand button.
				if(enableStationRegistersCheckBox.isSelected()){
					deviceRegistersColumnModel.addColumn(stationRegisterColumn);
					int currentIndex = deviceRegistersColumnModel.getColumnIndex("Station Register");
					deviceRegistersColumnModel.moveColumn(currentIndex, 1);
					registerTable.invalidate();
				}
				else{
					deviceRegistersColumnModel.removeColumn(stationRegisterColumn);
				}
			}
		});

		programAHBRegistersButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (programAhbPopup == null) {
					// The popup receives the deviceProxy current at the first click. Because it is
					// reused, later clicks show a popup bound to that same proxy.
					programAhbPopup = new PecProgramAHBInterfacePopup(PecRegSelectorList.this, deviceProxy);
				}
				programAhbPopup.setVisible(true);
			}
		});
	}

	/**
	 * The row the last search selected. A repeated search with the same key starts scanning after
	 * it.
	 */
	PecRegSelectorRow previousSearchRow = null;
	/**
	 * The device object
	 */
	private PdeDevice deviceHandle;
	/**
	 * The default walker, which setRegWalker replaces with one matching the device.
	 */
	protected PdeDevRegisterWalker mmapRegWalker = new PdeMMapRegisterWalkerUnFiltered();
	/**
	 * Filled from regWalker in setRegWalker, where every entry is flagged as in EEPROM.
	 */
	private ArrayList<PdeDevRegister> registerList;
	/**
	 * The editor form, which is the parent form
	 */
	private PecEepromEditorForm editorForm;
	
	public PdeDevRegisterWalker getMmapRegWalker() {
		return mmapRegWalker;
	}
	/**
	 * Gets or sets the port mask for filtering ports. 
	 */
	@Override
	public int getPortMask(){
		// Returns -1 when there is no walker.
		if(mmapRegWalker != null){
			return mmapRegWalker.getPortMask();
		}
		return -1;
	}
	@Override
	public void setPortMask(int value){
		if(mmapRegWalker != null){
			Constants.LOGGER.info("In reg selector list = " + mmapRegWalker.toString());
			// Uses the same lock as the background walk, so a mask change waits for a running
			// walk, and the refresh that follows walks with the new mask.
			synchronized (this) {
				mmapRegWalker.setPortMask(value);
			}
			refreshForm();
		}
	}
	@Override
	public PdeDevRegisterWalker getRegWalker() {
		return regWalker;
	}
	@Override
	public void setRegWalker(PdeDevRegisterWalker value) {
		// A null walker is ignored, leaving the current walker, device and table unchanged.
		if(value == null){
			return;
		}
		regWalker = value;
		// deviceHandle is set only here, so handleAddButtonClick, selectRegisterInGrid and
		// saveAhBRegisters depend on this having run.
		deviceHandle = regWalker.getDevice().getDevice();
		// A DMA device gets a Deneb walker built on the DMA proxy found by the device key.
		// Otherwise the Mira family gets a Mira walker given the special device, and every other
		// family gets a plain Deneb walker.
		if (deviceProxy.getDevice().isDmaDevice()){
			PdeDeviceProxy dmaProxy = PdeMgrFactory.getInstance().getDeviceManager().getDmaDevice(deviceHandle.getKey());
			mmapRegWalker = new PdeDenebMMapRegisterWalkerUnFiltered(dmaProxy);
		}
		else{
			switch(deviceProxy.getKey().getDeviceFamily()){
			case MiraDeviceFamily :
				mmapRegWalker = new PdeMiraMMapRegisterWalkerUnFiltered();
				((PdeMiraMMapRegisterWalkerUnFiltered)mmapRegWalker).setMiraSpecialDevice(regWalker.getDevice().getSpecialDevice());
				break;	
				default:
					mmapRegWalker = new PdeDenebMMapRegisterWalkerUnFiltered();
					break;
			}
		}
		
		// Attach failures are logged, with a remote failure also shown to the user. The method
		// still carries on and builds the table.
		try{
			mmapRegWalker.setDevice(regWalker.getDevice());
		} catch (PdeRegisterAccessException e) {
			PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
		} catch (DeviceProxyException e) {
			PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
		} catch (RemoteException re) {
			PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "<html>Unable to connect to the remote server. <br>Please try restarting the application to fix the issue.</html>", re);
		}
		// With a null list no table build starts, so the table keeps the rows it had.
		registerList = regWalker.getPdeDevRegisterList();
		if(registerList != null){
			for(PdeDevRegister reg : registerList){
				reg.setIsInEeprom(true);
			}
			try {
				// Returns as soon as the worker is started, so only errors raised while starting
				// it reach this catch.
				createRegisterListTable();
			} catch (Exception e) {
				PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
			}
		}
	}


	public PecEepromEditorForm getEditorForm() {
		return editorForm;
	}
	/**
	 * A null form is stored but leaves the walker and table as they are.
	 */
	public void setEditorForm(PecEepromEditorForm value) {
		editorForm = value;
		if(editorForm != null){
			setRegWalker(editorForm.getRegWalker());
		}
	}
	/**
	 * The device family decides which options are offered. For remote access, the checkbox follows
	 * whether the active management port is enabled, which relies on the proxy being a
	 * PdeCygnusRemDevice. Cygnus disables the AHB button, and the Draco and Capella families
	 * enable it.
	 */
	public void initializeForm(PdeDeviceProxy proxy) {
		setDevice(proxy);
		switch(proxy.getKey().getDeviceFamily()){
		case CygnusDeviceFamily : {
			boolean enableCheckBox = true;
			if(proxy.getAccessMode() == PdeDevice.PdeDeviceAccessMode.REMOTE){
				enableCheckBox = ((PdeCygnusRemDevice) proxy).isActiveMgmtPortEnabled();
			}
			enableStationRegistersCheckBox.setEnabled(enableCheckBox);
			programAHBRegistersButton.setEnabled(false);
			break;
		}
		case Draco2DeviceFamily :
		case DracoDeviceFamily :
		case CapellaDeviceFamily :
		case Capella2DeviceFamily :
			boolean enableCheckBox = true;
			if(proxy.getAccessMode() == PdeDevice.PdeDeviceAccessMode.REMOTE){
				enableCheckBox = ((PdeCygnusRemDevice) proxy).isActiveMgmtPortEnabled();
			}
			enableStationRegistersCheckBox.setEnabled(enableCheckBox);
			programAHBRegistersButton.setEnabled(true);
			break;
		default :
			// Nothing in this method shows the panel again, so once hidden it stays hidden on
			// later calls.
			optionsPanel.setVisible(false);
			break;
		}
	}

	public void createRegisterListTable() throws Exception {
		// doInBackground runs off the event thread and sets the model's rows there. done runs on
		// the event thread, and get rethrows any failure from the walk so it can be reported.
		new SwingWorker<Void, Void>() {
			@Override
            protected Void doInBackground() throws Exception {
				ArrayList<PecRegSelectorRow> data = new ArrayList<PecRegSelectorRow>();
				// One walk at a time: a refresh or port mask change waits for the walk before it.
				synchronized (PecRegSelectorList.this) {
					mmapRegWalker.resetWalk();
					PdeDevRegister reg = null;
					int count = 30;
			
					while (mmapRegWalker.moveNext()) {
						reg = mmapRegWalker.getCurrent();
						if (reg != null) {
							// The documentation flag is passed to each row as it is built.
							PecRegSelectorRow registerRow = new PecRegSelectorRow(reg, getDocRetriever().isDocEnabled());
							registerRow.createRegisterRow(mmapRegWalker.getCurrentAddress());
						
							// The default name is the port number in decimal. The special ports
							// are tested in order and the first match wins, so a port equal to the
							// NT virtual port is named NT-Virtual even if it also equals a later
							// constant.
							String portName = Integer.toString(registerRow.getPort());
							if (registerRow.getPort() == deviceProxy.getDevice().getNTVirtualPort()) {
								portName = "NT-Virtual";
							} else if (registerRow.getPort() == deviceProxy.getDevice().getNTLinkPort()) {
								portName = "Link";
							} else if (registerRow.getPort() == PdeCommons.CYG_NT_LINK_PORT_1) {
								portName = "Link1";
							} else if (registerRow.getPort() == PdeCommons.CYG_NT_VIRTUAL_PORT_1) {
								portName = "NT-Virtual1";
							} else if (registerRow.getPort() == PdeCommons.NT_P2P_PORT) {
								portName = "NTP2P";
							} else if (registerRow.getPort() == PdeCommons.DMA_PORT) {
								portName = "DMA";
							} else if (registerRow.getPort() == PdeCommons.DMA_FUNCTION0) {
								portName = "DMA0";
							} else if (registerRow.getPort() == PdeCommons.DMA_FUNCTION1) {
								portName = "DMA1";
							} else if (registerRow.getPort() == PdeCommons.DMA_FUNCTION2) {
								portName = "DMA2";
							} else if (registerRow.getPort() == PdeCommons.DMA_FUNCTION3) {
								portName = "DMA3";
							}
							registerRow.setPortName(portName);
						
							data.add(registerRow);
							count--;
						}
					}
				}

				// Rows are sorted by port and then by memory-map address. For ports 2 and 5 the
				// result is -3, so port 2 comes first. Rows on the same port fall through to
				// compareTo on their addresses.
				Collections.sort(data, new Comparator<PecRegSelectorRow>() {
					@Override
					public int compare(PecRegSelectorRow o1, PecRegSelectorRow o2) {
						if (o1.getPort() != o2.getPort()) {
							return o1.getPort() - o2.getPort();
						}
						return o1.getMMapAddress().compareTo(o2.getMMapAddress());
					}
				});

				// Replaces the model's entire row list with the freshly walked rows.
				tableModel.setDataRows(data);
				return null;
			}

			@Override
			protected void done() {
				// A walk that failed is reported; the table keeps the rows it had.
				try {
					get();
				} catch (Exception e) {
					PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Unable to read the register list.", e);
				}
			}
		}.execute();

		if (deviceHandle == null) {
			return;
		}
	}

	@Override
	public void refreshForm() {
		// Without a device proxy no walk is attempted, and the user sees an error.
		if(deviceProxy == null){
			PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Refresh operation is not permitted in this mode!");
			return;
		}
		try {
			createRegisterListTable();
		} catch (Exception e) {
			PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
		}
	}

	/**
	 * Checks run in order: a valid device, the station-register port, then the NT port prompt. Any
	 * failed check returns before the register is cloned, named and added to the editor.
	 */
	public void handleAddButtonClick(PecRegSelectorRow regRow) {
		// Check if the table has a device handle
		boolean validDevice = false;
		try {
			// A false result returns silently here. Only a remote failure is reported.
			validDevice = editorForm.validateDeviceHandle();
		} catch(RemoteException re){
			PdeLogHandler.logError(LoggerMode.BOTH, re);
			return;
		}

		if(!validDevice){
			return;
		}

		if (deviceHandle.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.CygnusDeviceFamily
				|| deviceHandle.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.DracoDeviceFamily
				|| deviceHandle.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily
				|| deviceHandle.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily
				|| deviceHandle.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily) {
			// In these families a station register may only be added from ports 0, 4, 8, 12, 16 or
			// 20. A row on port 6, for example, is rejected with an error.
			if(regRow.isStationRegister()){
				switch (regRow.getRowRegister().getPort()) {
				case 0:
				case 4:
				case 8:
				case 12:
				case 16:
				case 20:
					break;
				default :
					PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Register Add Error :: You cannot add this register in virtual switch mode.\nPort no : "+
											regRow.getRowRegister().getPort());
					return;
				}
			}
		}

		// SLC bridge devices never see the NT port prompt.
		if (deviceHandle.getKey().getDeviceFamily() != PdeDevice.PdeDeviceFamily.SlcBridgeDeviceFamily) {
			// The NT-port prompt appears only when the row is on the NT virtual port, the device
			// has no NT port yet (-1), and the family is declared before CygnusDeviceFamily in its
			// enum, so reordering that enum changes which families are asked. Cancel skips the
			// prompt and carries on, and blank or non-numeric text aborts the add.
			if( (regRow.getRowRegister().getPort() == deviceHandle.getNTVirtualPort()) &&
				(regWalker.getDevice().getNTPort() == -1) &&
				(regWalker.getDevice().getKey().getDeviceFamily().ordinal() < PdeDevice.PdeDeviceFamily.CygnusDeviceFamily.ordinal()))
			{
				String result = JOptionPane.showInputDialog(this, "Enter the port you are setting as the NT Virtual port");
				if (result != null) {
					String port = result.trim();
					// One to nine digits keeps parseInt within int range: the largest, 999999999,
					// is below 2147483647.
					if (port.matches("[0-9]{1,9}")) {
						regWalker.getDevice().setNTPort(Integer.parseInt(port));
					}
					else{
						PdeLogHandler.log(Level.WARNING, LoggerMode.BOTH,
								"PDE Error","Invalid port number! Your NT port has not been set properly.");
						return;
					}
				}
			}
		}

		// The register is cloned so that setting address, port and name on the editor's copy
		// leaves the row's register untouched.
		PdeDevRegister register = (PdeDevRegister) regRow.getRowRegister().clone();
		String portName = "Port:";
		// Registers other than Mira special registers take their address and port from the row.
		// The name uses the same port order as the table rows but is prefixed, giving for example
		// Port:7 or Port:DMA.
		if(register.getDevType() != PdeDevObject.PdeDevObjectType.MiraSpecialRegister){
			register.setAbsoluteAddress(regRow.getAbsoluteAddress());
			register.setPort(regRow.getPort());

			if (regRow.getPort() == deviceProxy.getDevice().getNTVirtualPort()) {
				portName += "NT-Virtual";
			} else if (regRow.getPort() == deviceProxy.getDevice().getNTLinkPort()) {
				portName += "Link";
			} else if (regRow.getPort() == PdeCommons.CYG_NT_LINK_PORT_1) {
				portName += "Link1";
			} else if (regRow.getPort() == PdeCommons.CYG_NT_VIRTUAL_PORT_1) {
				portName += "NT-Virtual1";
			} else if (regRow.getPort() == PdeCommons.NT_P2P_PORT) {
				portName += "NTP2P";
			} else if (regRow.getPort() == PdeCommons.DMA_PORT) {
				portName += "DMA";
			} else if (regRow.getPort() == PdeCommons.DMA_FUNCTION0) {
				portName += "DMA0";
			} else if (regRow.getPort() == PdeCommons.DMA_FUNCTION1) {
				portName += "DMA1";
			} else if (regRow.getPort() == PdeCommons.DMA_FUNCTION2) {
				portName += "DMA2";
			} else if (regRow.getPort() == PdeCommons.DMA_FUNCTION3) {
				portName += "DMA3";
			} else {
				portName += Integer.toString(regRow.getPort());
			}
		} else{
			// Mira special registers get a port from their address divided by PORT_WIDTH. An
			// address below PORT_WIDTH, or a quotient of 3, gives Port:3, and any other quotient,
			// such as 5, gives Port:4.
			if((register.getAbsoluteAddress() >= PdeCommons.PORT_WIDTH) && (register.getAbsoluteAddress()/PdeCommons.PORT_WIDTH != 3)){
				portName += "4";
			} else{
				portName += "3";
			}
		}
		register.setPortName(portName);
		register.setStationRegister(regRow.isStationRegister());
		
		try {
			// A failed add is only written to the log. The user is not shown it.
			editorForm.addRegister(register);
		} catch (Exception e) {
			Constants.LOGGER.log(Level.SEVERE,"Exception adding register",e);
		}
	}

	/**
	 * A register row marked Reserved shows a notice instead of documentation. A non-register row
	 * opens the documentation of its parent register row.
	 */
	public void handleDescriptionClick(PecRegSelectorRow row) {
		PdeDevRegister register = null;
		if (row.isRegisterRow()) {
			if(row.getDescription().contains("Reserved")){
				// Keeps the low 12 bits, so 0x12345ABC is shown as ABC.
				long relAddr = (row.getRowRegister().getAbsoluteAddress() & 0xFFF);
				PdeLogHandler.log(Level.INFO, LoggerMode.UI, "PDE : 0x" + Long.toHexString(relAddr), "Databook information for this register is unavailable.");
				return;
			}
			register = row.getRowRegister();
		} else {
			register = row.getParentRegisterRow().getRowRegister();
		}

		long relAddr = (register.getAbsoluteAddress() & 0xFFF);
		String url = getDocRetriever().getURL(register.getAbsoluteAddress());
		PecBrowserForm.displayDoc("Register " + Long.toHexString(relAddr) + "h", url);
	}

	public void setRowFilter(final RowFilter<PecRegSelectorTableModel, Integer> filter) {
		// This runnable runs after the method returns, once the new filter has been applied. It
		// then selects view row 0 and scrolls it into view.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Column -1 gives the row's height and position. x and width are then reset so the
				// rectangle spans the table inside its insets.
				Rectangle topRowRectangle = registerTable.getCellRect(0, -1, true);
				Insets i = registerTable.getInsets();
				topRowRectangle.x = i.left;
				topRowRectangle.width = registerTable.getWidth() - i.left - i.right;

				registerTable.setRowSelectionInterval(0, 0);
				registerTable.scrollRectToVisible(topRowRectangle);
			}
		});

		// The first filter installs a TableRowSorter on the table.
		TableRowSorter sorter = (TableRowSorter) registerTable.getRowSorter();
		if (sorter == null) {
			sorter = new TableRowSorter<PecRegSelectorTableModel>(tableModel);
			registerTable.setRowSorter(sorter);
		}
		sorter.setRowFilter(filter);
		// Tells listeners the whole model changed, so the sorter re-runs the new filter over every
		// row.
		tableModel.fireTableDataChanged();
	}

	public void resetReferenceRow() {
		// Clearing the key makes the next search a fresh one, starting from the first row.
		previousSearchKey = "";
	}

	/**
	 * The key is the address as eight uppercase hex digits, so 0x1A2B becomes 00001A2B. An address
	 * the device has no register for fails at once with ADDRESS_NOT_FOUND. A new key clears the
	 * selection and tests row 0. Repeating the same key continues after the previous found row, or
	 * else after the last selected row.
	 */
	@Override
	public void selectRegisterInGrid(long address) throws PecFindException {
		boolean rowFound = false;
		int findIndex = -1;
		boolean findNext = false;

		String searchString = String.format("%08X", address).toUpperCase();

		PdeDevRegister devReg = deviceHandle.getRegister(address);
		if(devReg != null){
			PecRegSelectorRow referenceRow  = tableModel.getRow(0);
			if (previousSearchKey.equals(searchString)) {
				int selectedRowIndices[] = registerTable.getSelectedRows();
				PecRegSelectorRow selectedRows[] = new PecRegSelectorRow[selectedRowIndices.length];
				for (int i = 0; i < selectedRowIndices.length; i++) {
					selectedRows[i] = tableModel.getRow(registerTable.convertRowIndexToModel(selectedRowIndices[i]));
				}
				if (previousSearchRow != null) {
					referenceRow = previousSearchRow;
				} else if (selectedRows.length > 0) {
					referenceRow = selectedRows[selectedRows.length - 1];
				}

				findNext = true;
			} else {
				registerTable.clearSelection();
				// Row 0 is tested on its own here because the scan below only accepts rows whose
				// model index is greater than the reference row's.
				if (referenceRow.getAbsoluteAddress() == address) {
					findIndex = tableModel.getRowIndex(referenceRow);
					rowFound = true;
				}

				findNext = false;
			}

			previousSearchKey = searchString;
			if (!rowFound) {
				PecRegSelectorRow rows[] = tableModel.getRows();
				// The scan runs in model order and takes the first register row after the
				// reference row whose absolute address matches.
				for (int i = 0; (rowFound == false && i < rows.length); i++) {
					PecRegSelectorRow row = rows[i];
					if ((row.isRegisterRow()) && (tableModel.getRowIndex(row) > tableModel.getRowIndex(referenceRow))) {
						if(row.getAbsoluteAddress() == address){
							findIndex = tableModel.getRowIndex(row);
							rowFound = true;
						}
					}
				}
			}

			if (rowFound) {
				registerTable.clearSelection();
				// The model index is converted to a view index before selecting, and the selected
				// row is recorded as the starting point for the next repeat.
				previousSearchRow = selectRow(registerTable.convertRowIndexToView(findIndex));
			} else if (findNext) {
				// A repeated search with no further match ends with END_OF_FIND. A new search with
				// no match ends with ADDRESS_NOT_FOUND.
				throw new PecFindException("Reached end of find.", ErrorCode.END_OF_FIND);
			} else {
				throw new PecFindException("Cannot find the address you are searching for.", ErrorCode.ADDRESS_NOT_FOUND);
			}
		}
		else{
			throw new PecFindException("Cannot find the address you are searching for.", ErrorCode.ADDRESS_NOT_FOUND);
		}

	}

	/**
	 * Selects the row in the table corresponding to the passed in rowIndex. This
	 * rowIndex is the index in the visible table. The visible table may differ 
	 * from the actual table because of sorting or filtering.
	 */
	public PecRegSelectorRow selectRow(int index) {
		Rectangle selectionRectangle  = null;
		Insets insets = null;

		if (index - 10 <= 0) {
			selectionRectangle = registerTable.getCellRect(index, -1, true);
			insets = registerTable.getInsets();
			// x and width are reset so the rectangle covers the full row width inside the insets,
			// and scrolling then only moves to bring the row into view.
			selectionRectangle.x = insets.left;
			selectionRectangle.width = registerTable.getWidth() - insets.left - insets.right;

			registerTable.setRowSelectionInterval(index, index);
			registerTable.scrollRectToVisible(selectionRectangle);
		} else {
			selectionRectangle = registerTable.getCellRect(index, -1, true);
			insets = registerTable.getInsets();
			selectionRectangle.x = insets.left;
			selectionRectangle.width = registerTable.getWidth() - insets.left - insets.right;

			registerTable.setRowSelectionInterval(index, index);
			registerTable.scrollRectToVisible(selectionRectangle);
		}

		// get the model's row
		index = registerTable.convertRowIndexToModel(index);
		return tableModel.getRow(index);
	}

	/**
	 * Matching is a case-insensitive substring test on trimmed descriptions, stepping forward the
	 * same way as the address search. Unlike the address search, the exceptions carry no error
	 * code. The key is stored in upper case, and on a repeat previousSearchRow is set to the
	 * starting row.
	 */
	@Override
	public void selectRegisterInGrid(String description) throws PecFindException {
		boolean rowFound = false;
		int findIndex = -1;
		boolean findNext = false;

		description = description.toUpperCase();
		PecRegSelectorRow referenceRow  = tableModel.getRow(0);
		// The stored key is already upper case, so a repeat is detected whatever case the caller
		// uses.
		if (previousSearchKey.equalsIgnoreCase(description)) {
			int selectedRowIndices[] = registerTable.getSelectedRows();
			PecRegSelectorRow selectedRows[] = new PecRegSelectorRow[selectedRowIndices.length];
			for (int i = 0; i < selectedRowIndices.length; i++) {
				selectedRows[i] = tableModel.getRow(registerTable.convertRowIndexToModel(selectedRowIndices[i]));
			}
			if (previousSearchRow != null) {
				referenceRow = previousSearchRow;
				previousSearchRow = referenceRow;
			} else if (selectedRows.length > 0) {
				referenceRow = selectedRows[selectedRows.length - 1];
				previousSearchRow = referenceRow;
			}

			findNext = true;
		} else {
			registerTable.clearSelection();
			String desc = referenceRow.getDescription().trim().toUpperCase();
			// Row 0 is tested on its own here because the scan below only accepts rows after the
			// reference row.
			if (desc.contains(description)) {
				findIndex = tableModel.getRowIndex(referenceRow);
				rowFound = true;
			}

			previousSearchKey = description;
			findNext = false;
		}

		if (!rowFound) {
			PecRegSelectorRow rows[] = tableModel.getRows();
			for (int i = 0; (rowFound == false && i < rows.length); i++) {
				PecRegSelectorRow row = rows[i];
				if ((row.isRegisterRow()) && (tableModel.getRowIndex(row) > tableModel.getRowIndex(referenceRow))) {
					String desc = row.getDescription().trim().toUpperCase();
					if(desc != null && desc.contains(description)){
						findIndex = tableModel.getRowIndex(row);
						rowFound = true;
					}
				}
			}
		}

		if (rowFound) {
			registerTable.clearSelection();
			previousSearchRow = selectRow(registerTable.convertRowIndexToView(findIndex));
		} else if (findNext) {
			throw new PecFindException("Reached end of find.");
		} else {
			throw new PecFindException("Cannot find the string you are searching for.");
		}
	}

	/**
	 * Adds one copy of the AHB register to the editor for each offset/value pair.
	 * @param offsetsList hex offsets with the values to write
	 */
	public void saveAhBRegisters(List<PdeNameValuePair> offsetsList) throws Exception{
		PdeDevRegister register = null;
		for(int i = 0; i < offsetsList.size(); i++){
			// Each pair gets its own copy, since the editor row keeps the register it is given.
			register = (PdeDevRegister) deviceHandle.getRegister(PdeCommons.AHB_ACCESS_CONTROL_REG).clone();
			PdeNameValuePair pair = offsetsList.get(i);
			// Names are parsed as base-16 text, so 1F0 becomes 496. Text that is not hex throws
			// NumberFormatException out of this method, and pairs added before it stay in the
			// editor. The value must be a Long for the cast to succeed.
			register.setAbsoluteAddress(Long.parseLong(pair.getName(), 16));
			register.setValue((Long)pair.getValue());
			editorForm.addRegister(register);
		}
	}
}
