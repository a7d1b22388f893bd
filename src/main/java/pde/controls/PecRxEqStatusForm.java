/*
 * Shows the receive equalization values of the serdes lanes behind one device port, and optionally
 * the offsets of four comparators, read through memory-mapped register accesses; the table can be
 * saved as comma-separated text. initializeForm takes the device proxy and loads the station base
 * addresses, one pipe reversal flag per station and the port list. Selecting a port reads the
 * station's port configuration field and looks up the port's width and lane range. The Read button
 * maps each chosen lane to a serdes, quad and lane number, runs the register message sequences in
 * readRxEqData and readCmpOffsets, and adds an eight-row block per lane to the table model. The
 * port listener, Read and Save paths all use state that initializeForm sets, so it must run with a
 * non-null proxy before they are used.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import pde.Constants;
import pde.UIConstants;
import pde.controls.model.PecRxEqDataTableModel;
import pde.controls.model.XTableColumnModel;
import pde.controls.renderer.LaneStatusTableHeaderRenderer;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdePortInfo;
import pde.manager.PdeMgrFactory;
import pde.manager.PdePortConfigObj;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;

/**
 * Fields carry state between the listeners. The port listener sets portConfigInt, portConfigArr,
 * portWidth and the pipe reversal box. The Read button uses those together with displayCmpOffsets
 * and islaneReversed. All of this runs on the Swing event thread, so the register accesses block
 * it until they return.
 */
public class PecRxEqStatusForm extends PecUserControlBase {

	private static final long	serialVersionUID					= 1L;

	/**
	 * Per-station base addresses, indexed by station number, that are added to every register
	 * offset used here. initializeForm replaces these defaults with the device family's list,
	 * which must have an entry for each station the form touches.
	 */
	private long[] StationBaseAddresses =
	{ 0x0000, 0x008000, 0x010000 };
	private boolean displayCmpOffsets = false;
	/**
	 * Station count from the proxy; it sizes pipeReversalFlags and bounds the startup register
	 * loop.
	 */
	private int numStations = 0;
	/**
	 * Three-bit configuration field of the selected port's station, which the port listener takes
	 * from the port configuration register; it forms part of the key used to look up port
	 * configurations.
	 */
	private int portConfigInt = 0;

	/**
	 * Ports of the device, keyed by port number; the TreeMap keeps the keys ascending, so the
	 * combo box lists ports in numeric order.
	 */
	private TreeMap<Integer, PdePortInfo> portInfoMap;
	/**
	 * Configurations of every port on the selected station, replaced on each port change; it
	 * starts empty, so a lookup before any selection finds nothing.
	 */
	private PdePortConfigObj[] portConfigArr = new PdePortConfigObj[0];

	/**
	 * Row labels in the same order in which readRxEqData fills rxeqData. The Read button pairs
	 * labels and values by index and picks the DFE scaling by matching these names.
	 */
	private String[] rxeqStrings =
	{ "BOOST", "ATT", "DFE1", "DFE2", "DFE3", "DFE4", "DFE5" };
	/**
	 * Raw values of the last lane read, one per rxeqStrings entry; readRxEqData zero-fills it at
	 * the start of each call.
	 */
	private long[] rxeqData = new long[7];

	/**
	 * Comparator row labels; there are six of them against seven eq rows, so the last eq row of
	 * each lane gets no comparator cells.
	 */
	private String[] cmpStrings =
	{ "CMP Offset", "DFE1 Offset", "DFE2 Offset", "DFE3 Offset", "DFE4 Offset", "DFE5 Offset" };
	/**
	 * Results of readCmpOffsets for comparators 0 to 3, each six entries in cmpStrings order; a
	 * successful read replaces an array, and a read that throws leaves the previous array in
	 * place.
	 */
	private long[] cmpData0 = new long[6];
	private long[] cmpData1 = new long[6];
	private long[] cmpData2 = new long[6];
	private long[] cmpData3 = new long[6];

	private PdeDeviceProxy					deviceProxy;

	/**
	 * Writer for the file being saved; it is opened and closed within one Save click and is set to
	 * null if opening fails.
	 */
	private FileWriter						txtwriter	= null;
	private String							fileName	= "";

	/**
	 * First serdes number of the station's first non-empty port, or -1 until determineSerdesCount
	 * finds one; the port listener resets it to -1 so that it is found again for the new station.
	 */
	private int stationSerdesMin = -1;
	/**
	 * Width in lanes of the selected port; the lane spinner's maximum is this minus one. It keeps
	 * its previous value if the selected port has no configuration entry.
	 */
	private int portWidth = 0;
	private int serdesBase = 0;

	private JSplitPane						splitPane				= new JSplitPane(JSplitPane.VERTICAL_SPLIT);
	private JPanel							topPanel				= new JPanel();
	private JScrollPane						topScrollPane			= new JScrollPane();
	private JScrollPane						bottomScrollPane		= new JScrollPane();

	private JButton							readButton				= new JButton("   Read   ");
	private JButton							saveAsTxtButton			= new JButton("Save As Txt");
	private JPanel							buttonPanel				= new JPanel();

	private JLabel							portLabel				= new JLabel("Select a Port");
	private JComboBox						portComboBox			= new JComboBox();

	private JLabel							laneLabel				= new JLabel("Lane Select");
	private JSpinner						laneSpinner				= new JSpinner();
	private SpinnerNumberModel				laneSpinnerModel;

	private Font							font					= UIConstants.SERDES_EYE_FONT_2;
	private XTableColumnModel				columnModel				= new XTableColumnModel();
	private PecRxEqDataTableModel			tableModel				= new PecRxEqDataTableModel();

	private JCheckBox						pipeReversalCheckBox	= new JCheckBox("Pipe reversal enabled");
	// Defines table object
	private JTable							rxEqDataTable			= new JTable(tableModel)
																	{
																		// Each lane in the table is one header row from
																		// addRow followed by seven value rows, one per
																		// rxeqData entry, so header rows fall on indexes 0,
																		// 8, 16 and so on. Rows at a multiple of eight get
																		// the banding font and colors unless the cell is
																		// selected.
																		@Override
																		public Component prepareRenderer(
																			TableCellRenderer renderer, int rowIndex,
																			int vColIndex)
																		{
																			Component c = super.prepareRenderer(renderer,
																				rowIndex, vColIndex);
																			if (rowIndex % 8 == 0
																				&& !this
																					.isCellSelected(rowIndex, vColIndex))
																			{
																				// Use a different font
																				c.setFont(UIConstants.TABLE_MODIFIED_FONT);
																				// Table background for banding rows
																				c.setBackground(UIConstants.ALICE_BLUE);
																				c.setForeground(UIConstants.DARK_BLUE);
																			}
																			else
																			{
																				// Renderer components are reused across cells, so
																				// the colors set for a header row must be reset here
																				// or they would carry over onto the next cells
																				// painted.
																				c.setBackground(this.getBackground());
																				c
																					.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
																			}
																			return c;

																		}
																	};

	private JCheckBox						displayCmpCheckBox		= new JCheckBox("Display Comparator Offsets");
	private JCheckBox						readAllCheckBox			= new JCheckBox("Read all lanes");
	private boolean							isCapella				= false;
	/**
	 * Mirror of the pipe reversal check box, kept current by the box's change listener.
	 */
	private boolean							islaneReversed			= false;
	/**
	 * One pipe reversal flag per station, read from hardware at startup and updated when the check
	 * box changes; the port listener shows the selected station's flag in the box.
	 */
	private boolean[] pipeReversalFlags;

	
	/**
	 * Offset within a station's register block; bit 30 of this register gives that station's pipe
	 * reversal flag.
	 */
	final long PHYSICAL_LAYER_FUNCTION_CONTROL_ADDR = 0x220;

	
	/**
	 * Constructor
	 */
	public PecRxEqStatusForm()
	{
		// The port listener is registered after the components exist; it first fires when
		// initializeForm adds the ports.
		this.initializeComponent();
		this.addActionListeners();
		this.portComboBox.addItemListener(this.portComboListener);

	}//End PecRxEqStatusForm()


	/********************************************************************************
	* initializeForm - this function is responsible for initializing the form gui settings.
	*
	* @param deviceProxy - the device proxy.
	* 
	*/
	public void initializeForm(PdeDeviceProxy deviceProxy)
	{
		// If the device proxy instance is not null, set the device proxy
		if (deviceProxy != null)
		{
			this.deviceProxy = deviceProxy;
			// Both Capella families choose the Capella message format in the register reads and
			// four ports per station instead of eight.
			this.isCapella = ((this.deviceProxy.getKey().getDeviceFamily().equals(
				PdeDevice.PdeDeviceFamily.CapellaDeviceFamily)) ? true : (this.deviceProxy.getKey().getDeviceFamily().equals(
				PdeDevice.PdeDeviceFamily.Capella2DeviceFamily)));
			this.numStations = this.deviceProxy.getNumStations();
			this.StationBaseAddresses = this.deviceProxy.getKey().getDeviceFamily().getStationBaseAddresses();
			// Must come after the two lines above, since it reads numStations and
			// StationBaseAddresses.
			setPipeReversalFlags();

			try
			{
				// Copies the device's port map into a TreeMap for ordered keys; if fetching the
				// map throws, the error is only logged.
				this.portInfoMap = new TreeMap<Integer, PdePortInfo>(
					PdeMgrFactory.getInstance().getDeviceManager()
						.getDevice(this.deviceProxy.getKey(), PdeDevice.PdeDeviceAccessMode.REMOTE).getPortInfoMap());
			}
			catch (DeviceProxyException e1)
			{
				Constants.LOGGER.log(Level.SEVERE, "RXEqForm Error", e1);
			}

			// Adding to the combo box can fire the port listener, which reads deviceProxy,
			// isCapella and pipeReversalFlags, so those are set above before any port is added.
			for (Integer i : this.portInfoMap.keySet())
			{
				this.portComboBox.addItem(i);
			}
			// Selects the lowest port number, so the port listener has loaded that port's width
			// and lane range before Read is clicked.
			this.portComboBox.setSelectedIndex(0);
		}

		this.rxEqDataTable.clearSelection();
	}//End initializeForm()

	private void setPipeReversalFlags() {
		// The array length equals numStations, so a device with no stations gets an empty array
		// and no register reads.
		this.pipeReversalFlags = new boolean[numStations];
		long reg = 0;
		for (int station = 0; station < numStations; station++) {
			reg = 0;
			try {
				// Reads straight from the device; on any of the three failures the error is logged
				// and the loop moves on to the next station.
				reg = deviceProxy.readMmapRegisterDirect(StationBaseAddresses[station] + PHYSICAL_LAYER_FUNCTION_CONTROL_ADDR);
			} catch (PdeRegisterAccessException e) {
				Constants.LOGGER.log(Level.SEVERE, "MMap read error", e);
			} catch (RemoteException e) {
				Constants.LOGGER.log(Level.SEVERE, "MMap read error", e);
			} catch (DeviceProxyException e) {
				Constants.LOGGER.log(Level.SEVERE, "MMap read error", e);
			}

			// Bit 30 of the register holds the pipe reversal flag. For example, 0x40000000 gives
			// true. If the read throws, reg is 0 and the flag false.
			int value = (int) ((reg & 0x40000000) >>> 30);
			this.pipeReversalFlags[station] = (value == 1);
		}
	}


	/********************************************************************************
	 * initializeComponent - this function is responsible for creating the 
	 * components and setting the default attributes.
	 * 
	 */
	private void initializeComponent()
	{
		// Set the fonts of the components
		this.portLabel.setFont(this.font);
		this.portComboBox.setFont(this.font);

		this.laneLabel.setFont(this.font);
		this.laneSpinner.setFont(this.font);
		this.readAllCheckBox.setFont(this.font);
		this.pipeReversalCheckBox.setFont(this.font);
		this.displayCmpCheckBox.setFont(this.font);

		// Set the component's foreground to DIM_GRAY
		this.portLabel.setForeground(UIConstants.DIM_GRAY);
		this.laneLabel.setForeground(UIConstants.DIM_GRAY);
		this.readAllCheckBox.setForeground(UIConstants.DIM_GRAY);
		this.pipeReversalCheckBox.setForeground(UIConstants.DIM_GRAY);
		this.displayCmpCheckBox.setForeground(UIConstants.DIM_GRAY);

		// Set the component's background to white
		this.readAllCheckBox.setBackground(Color.WHITE);
		this.pipeReversalCheckBox.setBackground(Color.WHITE);
		this.displayCmpCheckBox.setBackground(Color.WHITE);


		// Create a spinner model for the lane spinner
		this.laneSpinnerModel = new SpinnerNumberModel(0, 0, 15, 1);
		// The range of 0 to 15 only holds until a port is selected; the port listener then sets
		// the maximum to the port width minus one.
		this.laneSpinner.setModel(this.laneSpinnerModel);

		// The top panel
		this.topPanel.setBackground(Color.WHITE);

		// Set the border with title for the top panel
		Border lineBorder = BorderFactory.createLineBorder(Color.GRAY);
		// The title uses the form's font so that it matches the labels.
		this.topPanel.setBorder(BorderFactory.createTitledBorder(lineBorder, "Select Parameters",
			TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, this.font));

		// Create and initialize the button panel
		this.initButtonPanel();

		// Select panel: the port label and combo box on row 0, the lane label and spinner on row
		// 1, each filling its cell.
		JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		panel.setLayout(gridbag);

		constraints.insets = new Insets(4, 4, 2, 4);
		constraints.anchor = GridBagConstraints.LINE_START;
		constraints.fill = GridBagConstraints.BOTH;

		gridbag.setConstraints(this.portLabel, constraints);
		panel.add(this.portLabel);

		gridbag.setConstraints(this.portComboBox, constraints);
		constraints.gridx = 1;
		panel.add(this.portComboBox);

		constraints.insets = new Insets(2, 4, 2, 4);

		constraints.gridx = 0;
		constraints.gridy = 1;
		gridbag.setConstraints(this.laneLabel, constraints);
		panel.add(this.laneLabel);

		constraints.gridx = 1;
		gridbag.setConstraints(this.laneSpinner, constraints);
		this.laneSpinner.setPreferredSize(new Dimension(120, 25));
		panel.add(this.laneSpinner);


		// Check box panel: the comparator display box at the top left, with the read-all box below
		// it.
		JPanel checkBoxPanel = new JPanel();
		checkBoxPanel.setBackground(Color.WHITE);
		gridbag = new GridBagLayout();
		constraints = new GridBagConstraints();
		checkBoxPanel.setLayout(gridbag);

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(2, 4, 2, 4);
		constraints.anchor = GridBagConstraints.FIRST_LINE_START;
		gridbag.setConstraints(this.displayCmpCheckBox, constraints);
		checkBoxPanel.add(this.displayCmpCheckBox);

		constraints.gridy = 1;
		gridbag.setConstraints(this.readAllCheckBox, constraints);
		checkBoxPanel.add(this.readAllCheckBox);

		// The pipe reversal box sits beside read-all in row 1; the 25-pixel left inset spaces it
		// away from that box.
		constraints.gridx = 1;
		constraints.insets = new Insets(0, 25, 0, 0);
		gridbag.setConstraints(this.pipeReversalCheckBox, constraints);
		checkBoxPanel.add(this.pipeReversalCheckBox);


		/*********************************************************************************
		 * Add the select panel components to the Select Panel.
		 *********************************************************************************/
		// Create a grid bag layout for the main panel
		GridBagLayout gridbag1 = new GridBagLayout();
		// Top panel grid: the select panel, the check box panel and a filler on row 0, with the
		// button panel spanning all three columns on row 1.
		GridBagConstraints gbc1 = new GridBagConstraints();
		this.topPanel.setLayout(gridbag1);
		this.topPanel.setBackground(Color.WHITE);

		gbc1.fill = GridBagConstraints.BOTH;
		gbc1.insets = new Insets(2, 4, 2, 40);
		gbc1.anchor = GridBagConstraints.LINE_START;
		gbc1.weightx = 0;
		gbc1.weighty = 1.0;

		// 0, 0 - Add the select panel
		gridbag1.setConstraints(panel, gbc1);
		this.topPanel.add(panel);

		gbc1.insets = new Insets(2, 4, 2, 4);

		gbc1.gridx = 1;
		gbc1.weightx = 0;
		gridbag1.setConstraints(checkBoxPanel, gbc1);
		this.topPanel.add(checkBoxPanel);

		// Filler column with weightx 1; it takes all extra width, so the select and check box
		// panels stay packed at the left.
		JPanel dummyPanel = new JPanel();
		dummyPanel.setBackground(Color.WHITE);

		gbc1.insets = new Insets(2, 4, 2, 4);
		gbc1.gridx = 2;
		gbc1.weightx = 1;
		gridbag1.setConstraints(dummyPanel, gbc1);
		this.topPanel.add(dummyPanel);

		gbc1.insets = new Insets(2, 4, 2, 4);
		gbc1.gridx = 0;
		gbc1.gridy = 1;
		gbc1.weightx = 1;
		gbc1.gridwidth = 3;
		gridbag1.setConstraints(this.buttonPanel, gbc1);
		this.topPanel.add(this.buttonPanel);


		this.topScrollPane.setViewportView(this.topPanel);

		this.splitPane.setTopComponent(this.topScrollPane);


		// Create and initialize the table panel
		this.initTablePanel();

		this.splitPane.setBottomComponent(this.bottomScrollPane);

		// The top section starts 120 pixels tall and the rest goes to the table.
		this.splitPane.setDividerLocation(120);

		this.setLayout(new BorderLayout());
		this.add(this.splitPane, BorderLayout.CENTER);

		((JSpinner.NumberEditor) this.laneSpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);

	}//End initializeComponent()




	/********************************************************************************
	 * private void initButtonPanel()
	 * 
	 * Purpose: This function is responsible for creating the panel holding the
	 *         read and save buttons.
	 *
	 * @param none
	 * 
	 * @return none
	 *********************************************************************************/
	private void initButtonPanel()
	{
		// Add components to the panel
		this.buttonPanel.setBackground(Color.WHITE);
		this.buttonPanel.setLayout(new FlowLayout());

		// Set the fonts of the buttons.
		this.readButton.setFont(this.font);
		this.saveAsTxtButton.setFont(this.font);

		this.buttonPanel.add(this.readButton);
		this.buttonPanel.add(this.saveAsTxtButton);
	}


	/********************************************************************************
	* initTablePanel - this function is responsible for creating the table panel.  
	* The table shows the rx equalization data and comparator offsets.
	*
	* @param none
	*
	* @return none
	******************************************************************************/
	private void initTablePanel()
	{
		this.bottomScrollPane.setViewportView(this.rxEqDataTable);
		this.rxEqDataTable.setSelectionBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
		this.bottomScrollPane.getViewport().setBackground(Color.WHITE);

		// Set the table attributes
		
		this.rxEqDataTable.setRowHeight(20);
		this.rxEqDataTable.setRowSelectionAllowed(true);


		// Set table column and header attributes
		this.rxEqDataTable.getTableHeader().setReorderingAllowed(false);
		this.rxEqDataTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
		this.rxEqDataTable.getTableHeader().setPreferredSize(
			new Dimension(this.rxEqDataTable.getTableHeader().getPreferredSize().width, 25));

		this.rxEqDataTable.setFont(UIConstants.TABLE_CLEAN_FONT);
		this.rxEqDataTable.setForeground(UIConstants.TABLE_CLEAN_FOREGROUND);
		this.rxEqDataTable.setGridColor(UIConstants.PALE_TURQUOISE);

		// The custom column model is installed before the columns are created, so
		// createDefaultColumnsFromModel fills it and later hide and show calls act on the table's
		// own columns.
		this.rxEqDataTable.setColumnModel(this.columnModel);

		// Creates default columns and columns styles using the table model
		this.rxEqDataTable.createDefaultColumnsFromModel();

		TableColumn column = null;
		for (int col = 0; col < this.tableModel.getColumnCount(); col++)
		{
			// Need to retrieve the column by model index so that when
			// columns are hidden, they aren't returned
			column = this.columnModel.getColumnByModelIndex(col);

			// Override the default header renderer
			column.setHeaderRenderer(new LaneStatusTableHeaderRenderer());

			// Set each column to the preferred width
			column.setPreferredWidth(this.tableModel.getPreferredWidth(col));

			// Hide the comparator offset columns by default
			switch (col)
			{
				// Columns 2 to 6 hold the comparator name and the Cmp0 to Cmp3 values that the
				// Read button writes into data[2] to data[6]; they start hidden to match the
				// unchecked comparator box.
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
					this.columnModel.setColumnVisible(column, false);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * <P>
	 * Item state listener for the port combo box.
	 * </P>
	 */
	private ItemListener	portComboListener	= new ItemListener()
												{
													// The body ignores whether the event is a selection
													// or a deselection, so one port change runs it
													// twice; both runs use the currently selected item
													// and reach the same state.
													@Override
													public void itemStateChanged(ItemEvent e)
													{

														// Set the default values
														PecRxEqStatusForm.this.laneSpinnerModel.setMaximum(0);
														PecRxEqStatusForm.this.laneSpinnerModel.setValue(0);


														int port = (Integer) PecRxEqStatusForm.this.portComboBox
															.getSelectedItem();
														// Eight ports per station, so port 13 is on station
														// 1; the Capella case below gives station 3 for the
														// same port.
														int station = port / 8;

														// Capella has four ports per station
														if (PecRxEqStatusForm.this.isCapella)
														{
															station = port / 4;
														}
														PecRxEqStatusForm.this.stationSerdesMin = -1;

														long value = 0;
														try
														{
															// If the read throws, value stays 0, passes the -1
															// check below and gives configuration 0.
															value = PecRxEqStatusForm.this.deviceProxy
																.readMmapRegisterDirect(PdeCommons.CYGNUS_PORT_CONFIG_REGISTER_ADDR);
														}
														catch (PdeRegisterAccessException e1)
														{
															Constants.LOGGER.log(Level.SEVERE, "RXEqForm Error", e1);
														}
														catch (RemoteException e1)
														{
															Constants.LOGGER.log(Level.SEVERE, "RXEqForm Error", e1);
														}
														catch (DeviceProxyException e1)
														{
															Constants.LOGGER.log(Level.SEVERE, "RXEqForm Error", e1);
														}
														// A value of -1 skips decoding and keeps the
														// previous portConfigInt.
														if (value != -1)
														{
															int mask = 0x07;
															byte shift = 0;
															// Each station owns three bits of the register,
															// starting at bit 3 times the station number; any
															// station above 5 keeps shift 0 and so reads station
															// 0's bits.
															switch (station)
															{

																case 0:
																	shift = 0;
																	break;
																case 1:
																	shift = 3;
																	break;
																case 2:
																	shift = 6;
																	break;
																case 3:
																	shift = 9;
																	break;
																case 4:
																	shift = 12;
																	break;
																case 5:
																	shift = 15;
																	break;
															}

															// Masks and then shifts down, giving a value from 0
															// to 7. For station 2 the shift is 6, so a register
															// value of 0x1C0 gives 7.
															PecRxEqStatusForm.this.portConfigInt = (int) (value & (mask << shift));
															PecRxEqStatusForm.this.portConfigInt = PecRxEqStatusForm.this.portConfigInt >>> shift;
														}

														// Get the port configuration objects
														String key = Integer.toHexString(PecRxEqStatusForm.this.deviceProxy
															.getKey().getPdeDevType().getDeviceId())
															+ ":"
															+ Long
																.toHexString(PecRxEqStatusForm.this.portConfigInt)
															+ ":" + Integer.toString(station);

														// Looks up the station's port configurations by a
														// key built from the device id and configuration in
														// lowercase hex and the station in decimal; for
														// example, id 0x1234, configuration 3 and station 1
														// give "1234:3:1".
														PecRxEqStatusForm.this.portConfigArr = (PdePortConfigObj[]) PdeMgrFactory
															.getInstance().getPortCfgMgr().getObjectByKey(key);


														// Takes the width of the selected port; if the port
														// is missing from the array, portWidth is left
														// unchanged.
														for (int portIndex = 0; portIndex < PecRxEqStatusForm.this.portConfigArr.length; portIndex++)
														{
															if (PecRxEqStatusForm.this.portConfigArr[portIndex]
																.getPortNum() == port)
															{
																PecRxEqStatusForm.this.portWidth = PecRxEqStatusForm.this.portConfigArr[portIndex]
																	.getWidth();
																break;
															}
														}



														// The check box shows the station's flag. Changing the
														// box fires the pipe reversal listener, which also sets
														// islaneReversed and writes the flag back.
														PecRxEqStatusForm.this.pipeReversalCheckBox
															.setSelected(PecRxEqStatusForm.this.pipeReversalFlags[station]);

														// Reset the spinner model maximum based on the port width
														PecRxEqStatusForm.this.laneSpinnerModel
															.setMaximum(PecRxEqStatusForm.this.portWidth - 1);
														PecRxEqStatusForm.this.laneSpinnerModel.setMinimum(0);
														PecRxEqStatusForm.this.laneSpinnerModel.setValue(0);

														// Clear out the table rows
														PecRxEqStatusForm.this.tableModel.clearRows();
														
													}//End itemStateChanged(ItemEvent e)
												};




	/********************************************************************************
	 * addActionListeners - this function registers the listeners of the check boxes
	 * and buttons.
	 * 
	 */
	private void addActionListeners()
	{
		// Read-all covers lanes 0 to the spinner maximum, so the lane spinner is disabled while
		// the box is checked.
		this.readAllCheckBox.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent arg0)
			{
				PecRxEqStatusForm.this.laneSpinner.setEnabled(!PecRxEqStatusForm.this.readAllCheckBox.isSelected());
			}
		});

		// Rows read with the box off have no comparator cells, so the table is cleared whenever
		// the setting changes and has to be read again.
		this.displayCmpCheckBox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent arg0)
			{
				PecRxEqStatusForm.this.tableModel.clearRows();

				PecRxEqStatusForm.this.displayCmpOffsets = PecRxEqStatusForm.this.displayCmpCheckBox.isSelected();

				// Show or hide columns that relate to comparator offsets
				TableColumn column = PecRxEqStatusForm.this.columnModel.getColumnByModelIndex(2);
				PecRxEqStatusForm.this.columnModel.setColumnVisible(column,
					PecRxEqStatusForm.this.displayCmpOffsets);

				column = PecRxEqStatusForm.this.columnModel.getColumnByModelIndex(3);
				PecRxEqStatusForm.this.columnModel.setColumnVisible(column,
					PecRxEqStatusForm.this.displayCmpOffsets);

				column = PecRxEqStatusForm.this.columnModel.getColumnByModelIndex(4);
				PecRxEqStatusForm.this.columnModel.setColumnVisible(column,
					PecRxEqStatusForm.this.displayCmpOffsets);

				column = PecRxEqStatusForm.this.columnModel.getColumnByModelIndex(5);
				PecRxEqStatusForm.this.columnModel.setColumnVisible(column,
					PecRxEqStatusForm.this.displayCmpOffsets);

				column = PecRxEqStatusForm.this.columnModel.getColumnByModelIndex(6);
				PecRxEqStatusForm.this.columnModel.setColumnVisible(column,
					PecRxEqStatusForm.this.displayCmpOffsets);
			}
		});

		// A ChangeListener fires on rollover and press changes as well as on selection, so this
		// may run several times per click; each run stores the same current selection.
		this.pipeReversalCheckBox.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent arg0)
			{
				PecRxEqStatusForm.this.islaneReversed = PecRxEqStatusForm.this.pipeReversalCheckBox.isSelected();

				int port = (Integer) PecRxEqStatusForm.this.portComboBox.getSelectedItem();
				// Same station rule as in the port listener: port / 8, or port / 4 on Capella.
				int stationSel = port / 8;

				// Capella has four ports per station
				if (PecRxEqStatusForm.this.isCapella)
				{
					stationSel = port / 4;
				}
				// Only the in-memory flag changes; no register is written here.
				PecRxEqStatusForm.this.pipeReversalFlags[stationSel] = 
					PecRxEqStatusForm.this.islaneReversed;
			}
		});


		// Reads each chosen lane of the selected port and rebuilds the table from scratch.
		this.readButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{

				// Clear out the table rows
				PecRxEqStatusForm.this.tableModel.clearRows();

				// Local variables for SERDES selection
				int minIndex = 0;
				int maxIndex = 0;
				int serdesSel = 0;


				// Determine the port selection
				int port = (Integer) PecRxEqStatusForm.this.portComboBox.getSelectedItem();

				// Determine the station selection
				int stationSel = port / 8;

				// Capella has four ports per station
				if (PecRxEqStatusForm.this.isCapella)
				{
					stationSel = port / 4;
				}




				// Indicates whether all lanes of the port are read
				boolean runAll = PecRxEqStatusForm.this.readAllCheckBox.isSelected();


				// If the read all check box is checked
				if (runAll)
				{
					minIndex = 0;
					// Read-all covers lanes 0 to portWidth - 1, the spinner maximum set by the
					// port listener; for a four-lane port that means lanes 0 to 3.
					maxIndex = (Integer) PecRxEqStatusForm.this.laneSpinnerModel.getMaximum();
				}
				else
				{
					// Single lane: the loop below runs once, for the spinner value.
					minIndex = (Integer) PecRxEqStatusForm.this.laneSpinnerModel.getValue();
					maxIndex = minIndex;
				}



				// Initialize registers
				PecEqDataMainTab.initializeRegisters(PecRxEqStatusForm.this.deviceProxy);



				// Get the rx eq data of each lane
				for (int lane = minIndex; lane <= maxIndex; lane++)
				{

					// Find the actual serdes selection using the specified
					// serdes selection and port selection
					serdesSel = PecRxEqStatusForm.this.determineActualSerdes(lane, port);

					// The serdes number from 0 to 15 splits into four quads of four lanes each;
					// serdes 13 gives quad 3, lane 1.
					int quadSel = (serdesSel / 4) % 4;
					int laneSel = serdesSel % 4;

					// A failed read is logged and the lane is still added to the table. rxeqData
					// then holds the values read before the failure and zeros after it, because
					// readRxEqData zero-fills it first.
					try
					{
						// Read the data
						PecRxEqStatusForm.this.readRxEqData(laneSel, quadSel, stationSel);

					}
					catch (java.rmi.RemoteException re)
					{
						PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Unable to connect to server.", re);
					}
					catch (PdeRegisterAccessException prae)
					{
						PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, prae);
					}
					catch (DeviceProxyException dpe)
					{
						PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, dpe);
					}

					// Determine the serdes number
					int serdesNum = serdesSel;

					// If the lane is reversed
					if (PecRxEqStatusForm.this.islaneReversed)
					{
						serdesNum = 15 - serdesSel;
					}

					// Add the row to the table
					PecRxEqStatusForm.this.addRow("Port: " + port + " Lane: " + lane, "", true);


					// j walks the seven eq values and k the comparator rows, so each pass adds one
					// table row; with the header that makes eight rows per lane, which keeps the
					// renderer's banding aligned.
					for (int j = 0, k = 0; j < PecRxEqStatusForm.this.rxeqData.length; j++)
					{
						String[] data = new String[PecRxEqStatusForm.this.tableModel.getColumnCount()];
						data[0] = "    " + PecRxEqStatusForm.this.rxeqStrings[j];

						// DFE1 is checked before the general DFE case, which would otherwise match
						// it too. DFE1 shows raw minus 64, so raw 70 shows 6. The other DFE values
						// show raw minus 32, so 20 shows -12. BOOST and ATT show as eight hex
						// digits, so 5 shows 00000005.
						if (data[0].trim().equals("DFE1"))
						{
							data[1] = (PecRxEqStatusForm.this.rxeqData[j] - 64) + "";
						}
						else
							if (data[0].contains("DFE"))
							{
								data[1] = (PecRxEqStatusForm.this.rxeqData[j] - 32) + "";
							}
							else
							{
								data[1] = String.format("%08X", PecRxEqStatusForm.this.rxeqData[j]);
							}

						// All four comparators are read again on each of the seven row passes, and
						// each row takes entry k of the latest results.
						if (PecRxEqStatusForm.this.displayCmpOffsets)
						{

							try
							{
								PecRxEqStatusForm.this.cmpData0 = PecRxEqStatusForm.this.readCmpOffsets(laneSel,
									quadSel, stationSel, 0);
								PecRxEqStatusForm.this.cmpData1 = PecRxEqStatusForm.this.readCmpOffsets(laneSel,
									quadSel, stationSel, 1);
								PecRxEqStatusForm.this.cmpData2 = PecRxEqStatusForm.this.readCmpOffsets(laneSel,
									quadSel, stationSel, 2);
								PecRxEqStatusForm.this.cmpData3 = PecRxEqStatusForm.this.readCmpOffsets(laneSel,
									quadSel, stationSel, 3);
							}
							catch (java.rmi.RemoteException re)
							{
								PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error",
									"Unable to connect to server.", re);
							}
							catch (PdeRegisterAccessException prae)
							{
								PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, prae);
							}
							catch (DeviceProxyException dpe)
							{
								PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, dpe);
							}
							// cmpStrings has six entries, so on the seventh row (k = 6, the DFE5
							// row) columns 2 to 6 stay null.
							if (k < PecRxEqStatusForm.this.cmpStrings.length)
							{
								data[2] = "    " + PecRxEqStatusForm.this.cmpStrings[k];
								data[3] = String.format("%08X", PecRxEqStatusForm.this.cmpData0[k]);
								data[4] = String.format("%08X", PecRxEqStatusForm.this.cmpData1[k]);
								data[5] = String.format("%08X", PecRxEqStatusForm.this.cmpData2[k]);
								data[6] = String.format("%08X", PecRxEqStatusForm.this.cmpData3[k]);
							}

						}

						// Cells that are never set stay null; writeTable writes nothing for them
						// but keeps their separators.
						PecRxEqStatusForm.this.tableModel.addData(data);
						k++;
					}

				}

				PecRxEqStatusForm.this.rxEqDataTable.clearSelection();
			}
		});


		// Asks for a file, overwrites it with the table text and closes it; nothing is written if
		// the dialog is cancelled or the overwrite is declined.
		this.saveAsTxtButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				PrintWriter out = null;

				// If the save file dialog was opened
				if (PecRxEqStatusForm.this.saveFileDialog())
				{
					// Try to open the new txt file
					try
					{
						// The fileName field variable is assigned in the saveFileDialog function call
						PecRxEqStatusForm.this.txtwriter = new FileWriter(PecRxEqStatusForm.this.fileName, false);
						// The FileWriter was opened with append set to false, so an existing file
						// is truncated. PrintWriter does not throw on write errors, so problems
						// during writeTable are not reported.
						out = new PrintWriter(PecRxEqStatusForm.this.txtwriter);
					}
					// If there was a problem saving the file
					catch (Exception ex)
					{
						PecRxEqStatusForm.this.txtwriter = null;
						PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Save Error", "Error while saving file.", ex);
						return;
					}

					PecRxEqStatusForm.this.writeTable(out);

					// When finished, while writing to the file, close out the file writers
					try
					{
						// Closing the PrintWriter also closes the FileWriter beneath it.
						out.close();
						PecRxEqStatusForm.this.txtwriter.close();
					}
					catch (IOException e1)
					{
						Constants.LOGGER.log(Level.SEVERE, "RXEqForm Error", e1);
					}

				}

			}// End actionPerformed(ActionEvent e)  	

		});

	}// End addActionListeners()

	/***********************************************************************************
	 **      writeTable () function
	 **
	 **      Writes the header and a line a row of the table, as the Save As Txt button and
	 **      File > Save As save it
	 **
	 ************************************************************************************/
	void writeTable(PrintWriter out)
	{
		// The fixed header names seven fields, matching columns 0 to 6 that the Read button fills,
		// whether or not the comparator columns are shown.
		out.write("Rx Eq Data, ,Comparator,Cmp0,Cmp1,Cmp2,Cmp3\n");
		// Write the data from the table to the txt file
		for (int i = 0; i < PecRxEqStatusForm.this.rxEqDataTable.getRowCount(); i++)
		{
			// Write the values for each column
			for (int j = 0; j < PecRxEqStatusForm.this.columnModel.getColumnCount(false); j++)
			{
				// Cells are read by model index j, and only while j is below the table's column
				// count; the remaining fields of the line get separators only.
				if (j < PecRxEqStatusForm.this.rxEqDataTable.getColumnCount())
				{
					try
					{
						// The contents of the cells should not matter, as long a value exists
						if (PecRxEqStatusForm.this.tableModel.getValueAt(i, j) != null)
						{
							out.write(PecRxEqStatusForm.this.tableModel.getValueAt(i, j).toString());
						}
					}
					catch (Exception ex)
					{
						Constants.LOGGER.log(Level.SEVERE, "Error", ex);
					}
				}
				// A separator follows every field except the last, so each line has as many fields
				// as getColumnCount(false) reports.
				if (j != PecRxEqStatusForm.this.columnModel.getColumnCount(false) - 1)
				{
					out.write(",  ");
				}
			}

			// Put a new line at the end of each row
			out.write("\n");

		}
	}

	/**
	 * Returns true only when a file was approved and either did not exist or the user agreed to
	 * replace it; fileName is set only in that case.
	 */
	boolean saveFileDialog()
	{
		PdeFileChooser dlg = new PdeFileChooser();

		// With the accept-all filter turned off, the txt filter set below is the only one, so the
		// cast to FileNameExtensionFilter holds and filterExtensions[0] is "txt".
		dlg.setAcceptAllFileFilterUsed(false);

		dlg.setFileFilter(new FileNameExtensionFilter("Txt File (*.txt)", "txt"));
		dlg.setDialogTitle("Save Rx Eq Data");

		// If the approve button was selected in the save file window
		if (dlg.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
		{
			File file = dlg.getSelectedFile();
			String[] filterExtensions = ((FileNameExtensionFilter) dlg.getFileFilter()).getExtensions();
			// The extension check is case-sensitive and only looks at the end of the name.
			// "report" and "mytxt" get ".txt", and "report.TXT" becomes "report.TXT.txt". The
			// existence check below runs on the name as it is saved.
			if (!file.getName().endsWith("." + filterExtensions[0])) // applies correct extension name
			{
				file = new File(file.getPath() + "." + filterExtensions[0]);
			}

			// If the file exists
			if (file.exists())
			{
				// Check if the user wants to replace the existing file
				int overwrite = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(),
					"File " + file.getAbsolutePath() + " already exists.\n" + "Do you wish to replace it?",
					"Save As", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

				// If they chose not to replace the file, or closed the prompt
				if (overwrite != JOptionPane.YES_OPTION)
				{
					return false;
				}
			}
			// The chosen path, with any added extension, reaches the Save button through this
			// field.
			this.fileName = file.getPath();
			return true;
		}// end if (dlg.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
		return false;
	}// End saveFileDialog()

	/**
	 * Adds a two-cell row. Each lane's header row comes through here, and the renderer bands it by
	 * its row index.
	 */
	private void addRow(String value0, String value1, boolean isBold)
	{

		String[] data = new String[2];
		data[0] = value0;
		data[1] = value1;


		this.tableModel.addData(data);
	}



	/**
	 * Sums the widths of all ports on a station and records the station's first serdes number. It
	 * builds the same key as the port listener from portConfigInt, so it depends on that field
	 * having been read for this station.
	 */
	private int determineSerdesCount(int station)
	{

		// Get the port configuration objects
		String key = Integer.toHexString(this.deviceProxy.getKey().getPdeDevType().getDeviceId()) + ":"
			+ Long.toHexString(this.portConfigInt) + ":" + Integer.toString(station);

		PdePortConfigObj[] portConfigArr = (PdePortConfigObj[]) PdeMgrFactory.getInstance().getPortCfgMgr()
			.getObjectByKey(key);

		// Local variables
		int totalWidth = 0;


		// Iterate through the port configuration objects
		for (int i = 0; i < portConfigArr.length; i++)
		{

			// For example, widths 4, 4, 0 and 8 give 16.
			totalWidth += portConfigArr[i].getWidth();

			// Only the first port with a nonzero width sets stationSerdesMin; a lane string such
			// as "4-7" gives 4. Later calls keep that value until the port listener resets it to
			// -1.
			if ((this.stationSerdesMin == -1) && (portConfigArr[i].getWidth() != 0))
			{
				String[] lanes = portConfigArr[i].getLanes().split("-");
				this.stationSerdesMin = Integer.parseInt(lanes[0].trim());
			}
		}


		// Return the totalWidth
		return totalWidth;
	}// End determineSerdesCount(int station)




	/**
	 * Maps a zero-based lane of a port to a serdes number from 0 to 15, using the port's lane
	 * string from portConfigArr, which the port listener must have loaded for the selected
	 * station.
	 */
	private int determineActualSerdes(int tmpSerdesSel, int tmpPortSel)
	{

		int actual = tmpSerdesSel;


		PdePortConfigObj obj = null;
		for (int i = 0; i < this.portConfigArr.length; i++)
		{
			// If we found the port number
			if (this.portConfigArr[i].getPortNum() == tmpPortSel)
			{
				obj = this.portConfigArr[i];
				break;
			}
		}

		// A lane string is "first-last" for a multi-lane port or a single number otherwise.
		String[] lanes = obj.getLanes().split("-");
		int serdesBase = Integer.parseInt(lanes[0]);

		// If we are in a port that consists of
		// multiple serdes lanes
		if (lanes.length == 2)
		{
			// If pipe-reversal the added value represents
			// the last lane in the pipe
			if (this.pipeReversalCheckBox.isSelected())
			{
				// With pipe reversal, lanes count down from the last serdes: for lanes "8-11",
				// lane 1 gives 10 instead of 9.
				actual = Integer.parseInt(lanes[1]) - tmpSerdesSel;
			}
			else
			{
				actual = tmpSerdesSel + serdesBase;
			}
		}
		else
		{
			// A single-lane port always maps to its one serdes, whatever lane is asked for.
			actual = serdesBase;
		}

		// Folds larger serdes numbers into the range 0 to 15: for lanes "16-19", lane 2 gives 18
		// and then 2.
		actual %= 16;
		return actual;
	}// End determineActualSerdes(int tmpSerdesSel, int tmpPortSel)

	/**
	 * Reads the seven eq values of one lane into rxeqData through a fixed register message
	 * sequence on the station's access control register. For each value, a message naming the lane
	 * and that value's selector is written, then one or two read commands are written and the
	 * register is read back, and the bits are joined into one value. The steps must keep this
	 * order, since each read follows the message for its own value.
	 */
	private void readRxEqData(int lane, int quad, int stn) throws java.rmi.RemoteException, DeviceProxyException,
		PdeRegisterAccessException
	{
		int index = 0;
		// The bank number is the ordinal of CMU0 in the other form's enum and goes at bit 17 of
		// every access control word, with quad at bit 21; reordering that enum changes the words
		// sent.
		int cmu = PecScoutSerdesEyeForm.AHB_BANKS.CMU0.ordinal();
		// Selector values placed in the message for each field; DFE5 uses two of them, with DFE5_2
		// supplying its upper bits.
		long BOOST = 17;
		long ATT = 26;
		long DFE1 = 19;
		long DFE2 = 18;
		long DFE3 = 18;
		long DFE4 = 18;
		long DFE5 = 17;
		long DFE5_2 = 16;
		long wr_val = 0;


		// Cleared first, so a read that throws partway through leaves zeros for the fields it did
		// not reach.
		Arrays.fill(this.rxeqData, 0);


		//reset CMU done latches
		wr_val = 0x0 | quad;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + 0x4D8, wr_val);

		// On Capella every message goes through the access control register; other families send
		// the message word through the register at offset 0x4DC instead.
		if (this.isCapella)
		{
			//HOST/msg0, CMU, msg1			
			wr_val = 0x00010000 | (cmu << 17) | (quad << 21) | 0x800000 | (reverseBits(lane + 1, 3));
			// On Capella the lane is sent once, as a three-bit reversed field: lane 0 sends 1,
			// which reverses to 4. Each selector then goes into the low eight bits, also reversed,
			// so BOOST 17 becomes 0x88.
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000B00 | (cmu << 17) | (quad << 21) | 0x800000 | (reverseBits(BOOST, 8));
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		}
		else
		{
			//HOST, CMU, msg1
			wr_val = 0x00000000 | ((lane + 1) << 5) | (BOOST << 0) | ((lane + 1) << 13) | (BOOST << 8)
				| ((lane + 1) << 21) | (BOOST << 16) | ((lane + 1) << 29) | (BOOST << 24);
			// Other families repeat a lane+1 and selector byte four times: lane 0 with BOOST gives
			// 0x20 | 17 = 0x31 per byte, or 0x31313131 in all.
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + 0x4DC, wr_val);
		}
		//HOST/msg0, CMU, msg1, wr 
		wr_val = 0x0000F000 | (cmu << 17) | (quad << 21) | 0x00000000;
		// The read command has the 0x800000 bit clear, unlike the message writes above, and the
		// data is then read back from the same register.
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		//read
		long reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		// BOOST is the low four bits of the word read.
		this.rxeqData[index++] = (reg & 0x0F);

		if (this.isCapella)
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000B00 | (cmu << 17) | (quad << 21) | 0x800000 | (reverseBits(ATT, 8));
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		}
		else
		{
			//HOST, CMU, msg1
			wr_val = 0x00000000 | ((lane + 1) << 5) | (ATT << 0) | ((lane + 1) << 13) | (ATT << 8)
				| ((lane + 1) << 21) | (ATT << 16) | ((lane + 1) << 29) | (ATT << 24);
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + 0x4DC, wr_val);
		}
		//HOST/msg0, CMU, msg1, wr 
		wr_val = 0x0000F000 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		//read
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		// ATT is bits 4 to 7.
		this.rxeqData[index++] = ((reg >>> 4) & 0x0F);

		if (this.isCapella)
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000B00 | (cmu << 17) | (quad << 21) | 0x800000 | (reverseBits(DFE1, 8));
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		}
		else
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000000 | ((lane + 1) << 5) | (DFE1 << 0) | ((lane + 1) << 13) | (DFE1 << 8)
				| ((lane + 1) << 21) | (DFE1 << 16) | ((lane + 1) << 29) | (DFE1 << 24);
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + 0x4DC, wr_val);
		}
		//HOST/msg0, CMU, msg1, wr 
		wr_val = 0x0000F000 | (cmu << 17) | (quad << 21) | 0x00000000;// wr
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		//read
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		// DFE1 is seven bits: five from bits 3 to 7 of this read and two more from the next one. A
		// first word of 0xF8 gives 31, and a second word of 1 adds 1 << 5 for 63, which displays
		// as -1.
		long dfe1_val = ((reg >>> 3) & 0x1F);
		//HOST/msg0, CMU, msg1, wr 
		wr_val = 0x0000FF00 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		//read
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		reg &= 0x03;
		this.rxeqData[index++] = (dfe1_val | (reg << 5));

		if (this.isCapella)
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000B00 | (cmu << 17) | (quad << 21) | 0x800000 | (reverseBits(DFE2, 8));
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		}
		else
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000000 | ((lane + 1) << 5) | (DFE2 << 0) | ((lane + 1) << 13) | (DFE2 << 8)
				| ((lane + 1) << 21) | (DFE2 << 16) | ((lane + 1) << 29) | (DFE2 << 24);
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + 0x4DC, wr_val);
		}
		//HOST/msg0, CMU, msg1, wr 
		wr_val = 0x0000EF00 | (cmu << 17) | (quad << 21) | 0x00000000; // wr
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		//read
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		// DFE2 is the low six bits of a single read.
		this.rxeqData[index++] = (reg & 0x3F);

		if (this.isCapella)
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000B00 | (cmu << 17) | (quad << 21) | 0x800000 | (reverseBits(DFE3, 8));
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		}
		else
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000000 | ((lane + 1) << 5) | (DFE3 << 0) | ((lane + 1) << 13) | (DFE3 << 8)
				| ((lane + 1) << 21) | (DFE3 << 16) | ((lane + 1) << 29) | (DFE3 << 24);
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + 0x4DC, wr_val);
		}
		//HOST/msg0, CMU, msg1, wr 
		wr_val = 0x0000EF00 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		//read
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		// DFE3 takes bits 6 and 7 of this read as its low two bits and four bits of the next read
		// above them.
		long dfe3_val = ((reg >>> 6) & 0x03);
		//HOST/msg0, CMU, msg1, wr 
		wr_val = 0x0000F000 | (cmu << 17) | (quad << 21) | 0x00000000; // wr
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		//read
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		reg &= 0x0F;
		this.rxeqData[index++] = (dfe3_val | (reg << 2));

		if (this.isCapella)
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000B00 | (cmu << 17) | (quad << 21) | 0x800000 | (reverseBits(DFE4, 8));
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		}
		else
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000000 | ((lane + 1) << 5) | (DFE4 << 0) | ((lane + 1) << 13) | (DFE4 << 8)
				| ((lane + 1) << 21) | (DFE4 << 16) | ((lane + 1) << 29) | (DFE4 << 24);
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + 0x4DC, wr_val);
		}
		//HOST/msg0, CMU, msg1, wr 
		wr_val = 0x0000F000 | (cmu << 17) | (quad << 21) | 0x00000000; // wr
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		//read
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		// DFE4 is bits 4 to 7 of this read, with two more bits from the next read placed at bits 4
		// and 5.
		long dfe4_val = ((reg >>> 4) & 0x0F);
		//HOST/msg0, CMU, msg1, wr 
		wr_val = 0x0000FF00 | (cmu << 17) | (quad << 21) | 0x00000000; // wr
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		//read
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		reg &= 0x03;
		this.rxeqData[index++] = (dfe4_val | (reg << 4));

		if (this.isCapella)
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000B00 | (cmu << 17) | (quad << 21) | 0x800000 | (reverseBits(DFE5, 8));
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		}
		else
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000000 | ((lane + 1) << 5) | (DFE5 << 0) | ((lane + 1) << 13) | (DFE5 << 8)
				| ((lane + 1) << 21) | (DFE5 << 16) | ((lane + 1) << 29) | (DFE5 << 24);
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + 0x4DC, wr_val);
		}
		//HOST/msg0, CMU, msg1, wr 
		wr_val = 0x0000FF00 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		//read
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		// DFE5 takes bit 1 of this read as its lowest bit; the DFE5_2 message below supplies five
		// more bits, shifted up by one.
		long dfe5_val = ((reg >>> 1) & 0x01);

		if (this.isCapella)
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000B00 | (cmu << 17) | (quad << 21) | 0x800000 | (reverseBits(DFE5_2, 8));
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		}
		else
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000000 | ((lane + 1) << 5) | (DFE5_2 << 0) | ((lane + 1) << 13) | (DFE5_2 << 8)
				| ((lane + 1) << 21) | (DFE5_2 << 16) | ((lane + 1) << 29) | (DFE5_2 << 24);
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + 0x4DC, wr_val);
		}
		//HOST/msg0, CMU, msg1, wr 
		wr_val = 0x0000EF00 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		//read
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		reg &= 0x1F;
		this.rxeqData[index++] = (dfe5_val | (reg << 1));

	}//End readRxEqData(int lane, int quad, int stn)


	/**
	 * Reads six offset values for one comparator of one lane and returns them in cmpStrings order.
	 * The comparator is chosen through a common lane register whose word is saved at the start and
	 * written back at the end; if any access throws, the method leaves before that write-back.
	 */
	private long[] readCmpOffsets(int lane, int quad, int stn, int cmp_no) throws java.rmi.RemoteException,
		DeviceProxyException, PdeRegisterAccessException
	{
		int index = 0;
		int cmu = PecScoutSerdesEyeForm.AHB_BANKS.CMU0.ordinal();
		int comlane = PecScoutSerdesEyeForm.AHB_BANKS.COMMLANE.ordinal();
		// cmp_no values 0, 1 and 2 give field values 4, 2 and 6, and any other number gives 1; the
		// value goes at bit 5 of the common lane write.
		int tbus_cmp = 0;
		long cmp_off = 27;
		long dfe1_off = 16;
		long dfe3_off = 15;
		long dfe4_off = 14;
		long dfe5_off = 13;
		long dfe2_off_val, dfe3_off_val, dfe4_off_val, dfe5_off_val, dfe1_off_val, cmp_off_val;
		long wr_val = 0;
		long reg;
		long[] cmpData = new long[6];

		// Holds the common lane word read before the comparator is selected, for the write-back at
		// the end.
		long commlane8E = 0;

		//determine tbus val for comparator sel
		if (cmp_no == 0)
		{
			tbus_cmp = 0x4;
		}
		else if (cmp_no == 1)
		{
			tbus_cmp = 0x2;
		}
		else if (cmp_no == 2)
		{
			tbus_cmp = 0x6;
		}
		else
		{
			tbus_cmp = 0x1;
		}



		// Read command for the common lane word, using the COMMLANE bank instead of CMU0.
		wr_val = 0x00008E00 | (comlane << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		//read 
		commlane8E = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);

		// Writes the comparator select at bit 5, with 0x800000 set as in the other message writes.
		wr_val = 0x00008E01 | (comlane << 17) | (quad << 21) | 0x800000 | (tbus_cmp << 5);
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);

		// Lane and selector message as in readRxEqData, here for the comparator offset.
		if (this.isCapella)
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00010000 | (cmu << 17) | (quad << 21) | 0x800000 | (reverseBits(lane + 1, 3));
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000B00 | (cmu << 17) | (quad << 21) | 0x800000 | (reverseBits(cmp_off, 8));
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		}
		else
		{
			//HOST, CMP msg1
			wr_val = 0x00000000 | ((lane + 1) << 5) | (cmp_off << 0) | ((lane + 1) << 13) | (cmp_off << 8)
				| ((lane + 1) << 21) | (cmp_off << 16) | ((lane + 1) << 29) | (cmp_off << 24);
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + 0x4DC, wr_val);
		}
		wr_val = 0x0000F000 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		// The comparator offset is eight bits: six from bits 2 to 7 here and two from the next
		// read, placed at bits 6 and 7.
		reg = (reg >>> 2) & 0x3F;
		cmp_off_val = reg;

		wr_val = 0x0000FF00 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		reg &= 0x03;
		cmpData[index++] = cmp_off_val | (reg << 6); //cmp_off_val

		if (this.isCapella)
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000B00 | (cmu << 17) | (quad << 21) | 0x800000 | (reverseBits(dfe1_off, 8));
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		}
		else
		{
			//HOST, DFE1 msg1
			wr_val = 0x00000000 | ((lane + 1) << 5) | (dfe1_off << 0) | ((lane + 1) << 13) | (dfe1_off << 8)
				| ((lane + 1) << 21) | (dfe1_off << 16) | ((lane + 1) << 29) | (dfe1_off << 24);
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + 0x4DC, wr_val);
		}
		wr_val = 0x0000EF00 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		// The DFE1 offset is seven bits: three from bits 5 to 7 and four from the next read placed
		// above them.
		reg = (reg >>> 5) & 0x07;
		dfe1_off_val = reg;

		wr_val = 0x0000F000 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		reg &= 0x0F;
		cmpData[index++] = dfe1_off_val | (reg << 3);

		// No new message is sent for the DFE2 offset; its two high bits come from this read and
		// its low four bits from bits 4 to 7 of the next read.
		wr_val = 0x0000FF00 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		reg &= 0x03;
		dfe2_off_val = reg << 4;

		wr_val = 0x0000F000 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		reg = (reg >>> 4) & 0x0F;
		cmpData[index++] = (dfe2_off_val | reg); // dfe2 comparator offset val

		if (this.isCapella)
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000B00 | (cmu << 17) | (quad << 21) | 0x800000 | (reverseBits(dfe3_off, 8));
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		}
		else
		{
			//HOST, DFE3 msg1
			wr_val = 0x00000000 | ((lane + 1) << 5) | (dfe3_off << 0) | ((lane + 1) << 13) | (dfe3_off << 8)
				| ((lane + 1) << 21) | (dfe3_off << 16) | ((lane + 1) << 29) | (dfe3_off << 24);
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + 0x4DC, wr_val);
		}//end else if(this.isCapella)
		wr_val = 0x0000FF00 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		reg &= 0x03;
		// The DFE3, DFE4 and DFE5 offsets share one layout: two bits from the 0xFF00 read at bits
		// 4 and 5, plus four low bits from bits 4 to 7 of the 0xF000 read.
		dfe3_off_val = reg << 4;

		//read dfe3 comparator off
		wr_val = 0x0000F000 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		reg = (reg >>> 4) & 0x0F;
		cmpData[index++] = (dfe3_off_val | reg); // dfe3 comparator offset val

		if (this.isCapella)
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000B00 | (cmu << 17) | (quad << 21) | 0x800000 | (reverseBits(dfe4_off, 8));
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		}
		else
		{
			//HOST, DFE4 msg1
			wr_val = 0x00000000 | ((lane + 1) << 5) | (dfe4_off << 0) | ((lane + 1) << 13) | (dfe4_off << 8)
				| ((lane + 1) << 21) | (dfe4_off << 16) | ((lane + 1) << 29) | (dfe4_off << 24);
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + 0x4DC, wr_val);
		}
		wr_val = 0x0000FF00 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		reg &= 0x03;
		dfe4_off_val = reg << 4;

		//read DFE4 comparator off
		wr_val = 0x0000F000 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		reg = (reg >>> 4) & 0x0F;
		cmpData[index++] = (dfe4_off_val | reg); // DFE4 comparator offset val

		if (this.isCapella)
		{
			//HOST/msg0, CMU, msg1
			wr_val = 0x00000B00 | (cmu << 17) | (quad << 21) | 0x800000 | (reverseBits(dfe5_off, 8));
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		}
		else
		{
			//HOST, DFE5 msg1
			wr_val = 0x00000000 | ((lane + 1) << 5) | (dfe5_off << 0) | ((lane + 1) << 13) | (dfe5_off << 8)
				| ((lane + 1) << 21) | (dfe5_off << 16) | ((lane + 1) << 29) | (dfe5_off << 24);
			deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + 0x4DC, wr_val);
		}
		wr_val = 0x0000FF00 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		reg &= 0x03;
		dfe5_off_val = reg << 4;

		//read dfe5 comparator off
		wr_val = 0x0000F000 | (cmu << 17) | (quad << 21) | 0x00000000;
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);
		reg = deviceProxy.readMmapRegisterDirect(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG);
		reg = (reg >>> 4) & 0x0F;
		cmpData[index++] = (dfe5_off_val | reg); // dfe5 comparator offset val

		//reset COMM LANE 0 Port selects
		wr_val = 0x00008E00 | (comlane << 17) | (quad << 21) | 0x00800000 | commlane8E;
		// Writes back the common lane word saved at the start, with 0x800000 set as in the other
		// writes.
		deviceProxy.writeMmapRegister(this.StationBaseAddresses[stn] + PdeCommons.AHB_ACCESS_CONTROL_REG, wr_val);

		return cmpData;
	}


	/**
	 * Returns the low width bits of val in reverse order and drops any higher bits. With width 3,
	 * 1 becomes 4 and 6 becomes 3; with width 8, 27 becomes 0xD8.
	 */
	private long reverseBits(long val, int width)
	{
		int i, j;
		long tmp_val = 0;
		long res = 0;

		j = width - 1;
		for (i = 0; i < width; i++, j--)
		{
			// Extracts bit i as 0 or 1, then places it at bit width-1-i of the result.
			tmp_val = (val & (1 << i));
			tmp_val >>>= i;
			res |= (tmp_val << j);
		}


		return res;
	}


}//End public class PecRxEqStatusForm extends PecUserControlBase
