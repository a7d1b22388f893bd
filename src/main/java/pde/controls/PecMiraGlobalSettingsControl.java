/*
 * A Swing form that shows and edits the global probe settings of an instrument: two enable flags
 * and, for each of outputs A and B, a station select, an optional module select, and port and
 * signal selects. initializeForm stores a setup map of register descriptions and a device proxy,
 * fills the station combos, and then refreshTab reads the registers into the controls and into the
 * Current Output Selects tables. Item listeners chain updates from station to module to spinners,
 * and each step reads the register behind the new choice. applySettings writes the controls back
 * with read-modify-write. isUpdateRegisters switches station, module, port and signal access to
 * the update register addresses.
 */
package pde.controls;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.PdeProbeBaseObj;
import pde.manager.PdeProbeModuleObj;
import pde.manager.PdeProbeOutputObj;
import pde.manager.PdeProbeStationObj;
import pde.manager.PdeProbeValueObj;
import pde.utilities.PdeCommons;
import pde.utilities.PdeNameValuePair;
import pde.utilities.PdeRegisterAccessException;

/**
 * The PecMiraGlobalSettingsControl implements the form for the global probe settings of Mira instruments.
 * The interface contains general probe settings and module signal and port select settings.
 */
@SuppressWarnings(value = "serial")

public class PecMiraGlobalSettingsControl extends PecUserControlBase {
	//***************************************************
	// GUI actors
	//***************************************************
	private JPanel checkBoxPanel = new JPanel();
	/**
	 * Checked when the probe mode field reads as non-zero. When checked, applySettings clears the
	 * field and sets only its lowest bit; when unchecked, it leaves the field cleared.
	 */
	private JCheckBox enableProbeModeCheckBox = new JCheckBox("Enable Software Selects");
	/**
	 * Works inverted against the hardware: it is checked when the external probe field reads
	 * anything but 1. applySettings writes 0 when it is checked and 1 when it is unchecked.
	 */
	private JCheckBox outputDisableCheckBox = new JCheckBox("Enable external probe output pins");
	/**
	 * Toggles isUpdateRegisters. It sits in the main panel below checkBoxPanel, not inside it, and
	 * it is disabled when the form is initialized offline.
	 */
	private JCheckBox updateRegCheckBox = new JCheckBox("Check to view and edit Update Registers");
	
	private JPanel outputSelectsPanel = new JPanel();	//contains outputSelectsAPanel/BPanel
	
	private JPanel outputSelectsAPanel = new JPanel();
	private JLabel stationALabel = new JLabel("Station / VCORE");
	/**
	 * Station combo for output A. Its items are the PdeNameValuePair entries from the VCORE Output
	 * A Select object, and its selection drives the module combo and the A spinners.
	 */
	private JComboBox outSelAComboBox = new JComboBox();
	private JLabel moduleALabel = new JLabel("Module Select A");
	/**
	 * Filled only when the chosen station maps to a PdeProbeStationObj. It is disabled and left
	 * with no selection when the station entry is itself a module, or is neither kind.
	 */
	private JComboBox modSelAComboBox = new JComboBox();
	private JLabel portALabel = new JLabel("Port Select A");
	/**
	 * The 0..100 range holds only until a module is chosen. setSigPortSelectA then resets the
	 * maximum from the bit width of the port field.
	 */
	private SpinnerNumberModel portSelASpinnerModel = new SpinnerNumberModel(0, 0, 100, 1);  //initial, min, max, stepsize
	private JSpinner portSelASpinner = new JSpinner(portSelASpinnerModel);
	private JLabel signalALabel = new JLabel("Signal Select A");
	/**
	 * Also replaced per module, from the width of the signal field. For example, a 4-bit field
	 * gives a range of 0..15.
	 */
	private SpinnerNumberModel signalSelASpinnerModel = new SpinnerNumberModel(0, 0, 100, 1);  //initial, min, max, stepsize
	private JSpinner signalSelASpinner = new JSpinner(signalSelASpinnerModel);
	
	private JPanel outputSelectsBPanel = new JPanel();
	private JLabel stationBLabel = new JLabel("Station / VCORE");
	private JComboBox outSelBComboBox = new JComboBox();
	private JLabel moduleBLabel = new JLabel("Module Select B");
	private JComboBox modSelBComboBox = new JComboBox();
	private JLabel portBLabel = new JLabel("Port Select B");
	private SpinnerNumberModel portSelBSpinnerModel = new SpinnerNumberModel(0, 0, 100, 1);  //initial, min, max, stepsize
	private JSpinner portSelBSpinner = new JSpinner(portSelBSpinnerModel);
	private JLabel signalBLabel = new JLabel("Signal Select B");
	private SpinnerNumberModel signalSelBSpinnerModel = new SpinnerNumberModel(0, 0, 100, 1);  //initial, min, max, stepsize
	private JSpinner signalSelBSpinner = new JSpinner(signalSelBSpinnerModel);

	private JPanel currentOutputSelectsPanel = new JPanel();  //contains label, table, scroll
	private JLabel aTableLabel = new JLabel("Output A Selects");
	/**
	 * Four rows by two columns. Column 0 holds the outLabels captions, and column 1 holds the
	 * values from getDefaults, which always returns four entries per output.
	 */
	private JTable outputASelectsTable = new JTable(4, 2);
	private JScrollPane outputASelectsScrollPane = new JScrollPane();
	private JLabel bTableLabel = new JLabel("Output B Selects");
	private JTable outputBSelectsTable = new JTable(4, 2);
	private JScrollPane outputBSelectsScrollPane = new JScrollPane();
	
	/**
	 * Direct handles on the default table models. The constructor and getDefaults(true) use them
	 * to write cells.
	 */
	private TableModel modelA = outputASelectsTable.getModel();
	private TableModel modelB = outputBSelectsTable.getModel();
	
	private Font headerFont = UIConstants.TABLE_HEADER_FONT;
	private Font comboFont = UIConstants.PROBE_COMBOBOX_FONT_1;
	
	//***************************************************
	// Service objects
	//***************************************************
	HashMap<String, PdeProbeBaseObj> baseSetupMap; 	//hash map with configuration objects
	/**
	 * Null until initializeForm runs. While it is null, refreshTab and applySettings return
	 * without touching hardware.
	 */
	PdeDeviceProxy device;									//the instrument
	PdeDevice.PdeDeviceAccessMode accessMode;	//the device access mode
	/**
	 * Keys into baseSetupMap. Each of these four keys must map to a PdeProbeOutputObj, because
	 * every lookup with them casts to that type.
	 */
	private String ENABLE_PROBE_MODE = "Enable Probe Mode";   //key to baseSetupMap
	private String ENABLE_EXTERNAL_PROBE = "Enable External Probe";
	private String OUT_SELECT_A = "VCORE Output A Select";
	private String OUT_SELECT_B = "VCORE Output B Select";
	long PORT_WIDTH = PdeCommons.PORT_WIDTH;
	/**
	 * When true, station, module, port and signal reads and writes use the update register
	 * addresses instead of the normal ones. The probe mode and external probe enables always use
	 * their normal addresses.
	 */
	boolean isUpdateRegisters = false;
	/**
	 * Row captions for both readout tables, in the order that getDefaults(String) builds its list:
	 * station, module, port, signal.
	 */
	String[] outLabels = new String[]{"VCORE", "PCIe", "Port", "Signal"};
	/**
	 * Set by initializeForm for the OFFLINE access mode. While it is true, refreshTab does nothing
	 * and the spinners show 0 instead of register values.
	 */
	boolean isOffline = false;

	//***************************************************
	// constructors
	//***************************************************

	/**
	 * constructor, forms GUI, 
	 */
	public PecMiraGlobalSettingsControl () {
		super();
		// The UI is fully built before the listeners attach. No device access happens until
		// initializeForm supplies the map and the proxy.
		initComponents();
		layoutComponents();
		addListeners();
		
		// Fill the label column of the current output selects tables and clear the value column
		for (int i = 0; i < outLabels.length; i++) {
			// The leading tab indents the caption inside its cell. Column 1 stays empty until
			// getDefaults(true) fills it.
			modelA.setValueAt("\t" + outLabels[i], i, 0);
			modelA.setValueAt("", i, 1);
			modelB.setValueAt("\t" + outLabels[i], i, 0);
			modelB.setValueAt("", i, 1);
		}
		// Leaves both readout tables without a highlighted cell at start.
		outputASelectsTable.clearSelection();
		outputBSelectsTable.clearSelection();
	}

	//***************************************************
	// form init and layout
	//***************************************************

	/**
	 * set fonts, colors, layout manager.
	 */
	private void initComponents () {
		//--- general -----------------------------

		//assign a local name to each control
		enableProbeModeCheckBox.setName("enableProbeModeCheckBox");
		// These component names double as keys in saveSettings and fillForm. Renaming a component
		// stops fillForm from finding the values saved under the old name.
		outputDisableCheckBox.setName("outputDisableCheckBox");
		updateRegCheckBox.setName("updateRegCheckBox");
		outSelAComboBox.setName("outSelAComboBox");
		outSelBComboBox.setName("outSelBComboBox");
		modSelAComboBox.setName("modSelAComboBox");
		modSelBComboBox.setName("modSelBComboBox");
		signalSelASpinner.setName("signalSelASpinner");
		signalSelBSpinner.setName("signalSelBSpinner");
		portSelASpinner.setName("portSelASpinner");
		portSelBSpinner.setName("portSelBSpinner");

		setBackground(Color.WHITE);
		
		((JSpinner.NumberEditor) portSelASpinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.LEFT);
		((JSpinner.NumberEditor) portSelBSpinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.LEFT);
		((JSpinner.NumberEditor) signalSelASpinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.LEFT);
		((JSpinner.NumberEditor) signalSelBSpinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.LEFT);

		//--- customized ---------------------------
		enableProbeModeCheckBox.setFont(headerFont);
		outputDisableCheckBox.setFont(headerFont);
		updateRegCheckBox.setFont(headerFont);
		outSelAComboBox.setFont(comboFont);
		outSelBComboBox.setFont(comboFont);
		modSelAComboBox.setFont(comboFont);
		modSelBComboBox.setFont(comboFont);
		portSelASpinner.setFont(comboFont);
		portSelBSpinner.setFont(comboFont);
		signalSelASpinner.setFont(comboFont);
		signalSelBSpinner.setFont(comboFont);

		enableProbeModeCheckBox.setForeground(UIConstants.DIM_GRAY);
		outputDisableCheckBox.setForeground(UIConstants.DIM_GRAY);
		updateRegCheckBox.setForeground(UIConstants.DIM_GRAY);
		
		checkBoxPanel.setBackground(Color.WHITE);
		enableProbeModeCheckBox.setBackground(Color.WHITE);
		outputDisableCheckBox.setBackground(Color.WHITE);
		updateRegCheckBox.setBackground(Color.WHITE);		
		outputSelectsPanel.setBackground(Color.WHITE);
		outputSelectsAPanel.setBackground(Color.WHITE);
		outputSelectsBPanel.setBackground(Color.WHITE);
		currentOutputSelectsPanel.setBackground(Color.WHITE);
		
		// A white 4-pixel outer line acts as padding around a light gray outline.
		checkBoxPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 4), BorderFactory.createLineBorder(Color.LIGHT_GRAY)));
		// The matte border draws only a 9-pixel left edge and a 10-pixel bottom edge in light
		// gray, inside 4 pixels of white padding.
		updateRegCheckBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 4), 
				BorderFactory.createMatteBorder (0, 9, 10, 0, Color.LIGHT_GRAY)));
		
		LineBorder lineBorder = new LineBorder(Color.LIGHT_GRAY, 1, true);
		LineBorder lineBorderWhite = new LineBorder(Color.WHITE, 10, true);
		// A 1-pixel rounded gray line on the outside, with 10 pixels of white inside it, sets the
		// two select panels in from the frame.
		CompoundBorder compoundBorder = new CompoundBorder(lineBorder, lineBorderWhite);
		outputSelectsPanel.setBorder(compoundBorder);

		outputSelectsAPanel.setBorder(BorderFactory.createTitledBorder(lineBorder, "Output A Selects",
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, headerFont, UIConstants.ROYAL_BLUE));
		
		outputSelectsBPanel.setBorder(BorderFactory.createTitledBorder(lineBorder, "Output B Selects",
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, headerFont, UIConstants.ROYAL_BLUE));

		currentOutputSelectsPanel.setBorder(BorderFactory.createTitledBorder(lineBorder, "Current Output Selects",
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, headerFont, UIConstants.ROYAL_BLUE));

		outputASelectsScrollPane.setViewportView(outputASelectsTable);
		outputBSelectsScrollPane.setViewportView(outputBSelectsTable);
		
		//--- Check Panel ------------------------------
		checkBoxPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		checkBoxPanel.add(enableProbeModeCheckBox);
		checkBoxPanel.add(outputDisableCheckBox);
		
		//--- Labels ------------------------------
		aTableLabel.setBackground(UIConstants.DIM_GRAY);
		bTableLabel.setBackground(UIConstants.DIM_GRAY);
		
		//--- Output Selects Panels ---------------------------
		// Setup the grid layout for "Output A Selects" and "Output B Selects"
		outputSelectsPanel.setLayout(new GridLayout(1, 2));
		
		// Make Output A Selects
		layoutOutputASelectsPanel();
		
		// Make Output B selects
		layoutOutputBSelectsPanel();
		
		// Add the sub-panels
		outputSelectsPanel.add(outputSelectsAPanel);
		outputSelectsPanel.add(outputSelectsBPanel);

		// setup the table header height
		outputASelectsTable.getTableHeader().setSize(new Dimension((int) outputASelectsTable.getTableHeader().getSize().getWidth(), 25));
		outputBSelectsTable.getTableHeader().setSize(new Dimension((int) outputASelectsTable.getTableHeader().getSize().getWidth(), 25));
		
		// Layout and setup the Current Output Selects readout
		currentOutputSelectsPanel.setLayout(new GridLayout(1, 2, 5, 0));
		currentOutputSelectsPanel.setBackground(Color.WHITE);
		
		// Each half of the readout row is a caption label above its table, built by
		// layoutCurrentOutputSelects.
		currentOutputSelectsPanel.add(layoutCurrentOutputSelects(aTableLabel, outputASelectsTable, outputASelectsScrollPane));
		currentOutputSelectsPanel.add(layoutCurrentOutputSelects(bTableLabel, outputBSelectsTable, outputBSelectsScrollPane));
	}

	/**
	 * Builds label and control rows in a GridBagLayout. After the first label, each label ends
	 * with RELATIVE width and each control with REMAINDER, which closes its row. The combos get
	 * weightx 0.9 and the spinners 0.5. The spinners' 150-pixel right inset keeps them narrower
	 * than the combos.
	 */
	private void layoutOutputASelectsPanel() {
		//layout the output A select panel
		GridBagLayout gridbagA = new GridBagLayout();
		GridBagConstraints gbcA = new GridBagConstraints();
		outputSelectsAPanel.setLayout(gridbagA);
		gbcA.fill = GridBagConstraints.BOTH;
		gbcA.anchor = GridBagConstraints.LINE_START;
		gbcA.insets = new Insets (0, 10, 5, 0);
		gbcA.weightx = 0.0;
		gridbagA.setConstraints(stationALabel, gbcA);
		outputSelectsAPanel.add(stationALabel);

		gbcA.weightx = 0.9;
		gbcA.insets = new Insets (0, 25, 5, 50);
		gbcA.gridwidth = GridBagConstraints.REMAINDER;
		gridbagA.setConstraints(outSelAComboBox, gbcA);
		outputSelectsAPanel.add(outSelAComboBox);

		gbcA.weightx = 0.0;
		gbcA.insets = new Insets (0, 5, 5, 0);
		gbcA.gridwidth = GridBagConstraints.RELATIVE;
		gridbagA.setConstraints(moduleALabel, gbcA);
		outputSelectsAPanel.add(moduleALabel);

		gbcA.weightx = 0.9;
		gbcA.insets = new Insets (0, 25, 5, 50);
		gbcA.gridwidth = GridBagConstraints.REMAINDER;
		gridbagA.setConstraints(modSelAComboBox, gbcA);
		outputSelectsAPanel.add(modSelAComboBox);

		gbcA.insets = new Insets (0, 5, 5, 0);
		gbcA.weightx = 0.0;
		gbcA.gridwidth = GridBagConstraints.RELATIVE;
		gridbagA.setConstraints(portALabel, gbcA);
		outputSelectsAPanel.add(portALabel);

		gbcA.weightx = 0.5;
		gbcA.insets = new Insets (0, 25, 5, 150);
		gbcA.gridwidth = GridBagConstraints.REMAINDER;
		gridbagA.setConstraints(portSelASpinner, gbcA);
		outputSelectsAPanel.add(portSelASpinner);

		gbcA.weightx = 0.0;
		gbcA.insets = new Insets (0, 5, 5, 0);
		gbcA.gridwidth = GridBagConstraints.RELATIVE;
		gridbagA.setConstraints(signalALabel, gbcA);
		outputSelectsAPanel.add(signalALabel);

		gbcA.weightx = 0.5;
		gbcA.insets = new Insets (0, 25, 5, 150);
		gbcA.gridwidth = GridBagConstraints.REMAINDER;
		gridbagA.setConstraints(signalSelASpinner, gbcA);
		outputSelectsAPanel.add(signalSelASpinner);
	}

	/**
	 * Uses the same grid as layoutOutputASelectsPanel, applied to the output B controls. A change
	 * to one layout usually needs the same change in the other to keep the two halves aligned.
	 */
	private void layoutOutputBSelectsPanel() {
		//layout the output B select panel
		GridBagLayout gridbagB = new GridBagLayout();
		GridBagConstraints gbcB = new GridBagConstraints();
		outputSelectsBPanel.setLayout(gridbagB);
		gbcB.fill = GridBagConstraints.BOTH;
		gbcB.anchor = GridBagConstraints.LINE_START;
		gbcB.insets = new Insets (0, 10, 5, 0);
		gbcB.weightx = 0.0;
		gridbagB.setConstraints(stationBLabel, gbcB);
		outputSelectsBPanel.add(stationBLabel);

		gbcB.weightx = 0.9;
		gbcB.insets = new Insets (0, 25, 5, 50);
		gbcB.gridwidth = GridBagConstraints.REMAINDER;
		gridbagB.setConstraints(outSelBComboBox, gbcB);
		outputSelectsBPanel.add(outSelBComboBox);

		gbcB.weightx = 0.0;
		gbcB.insets = new Insets (0, 5, 5, 0);
		gbcB.gridwidth = GridBagConstraints.RELATIVE;
		gridbagB.setConstraints(moduleBLabel, gbcB);
		outputSelectsBPanel.add(moduleBLabel);

		gbcB.weightx = 0.9;
		gbcB.insets = new Insets (0, 25, 5, 50);
		gbcB.gridwidth = GridBagConstraints.REMAINDER;
		gridbagB.setConstraints(modSelBComboBox, gbcB);
		outputSelectsBPanel.add(modSelBComboBox);

		gbcB.insets = new Insets (0, 5, 5, 0);
		gbcB.weightx = 0.0;
		gbcB.gridwidth = GridBagConstraints.RELATIVE;
		gridbagB.setConstraints(portBLabel, gbcB);
		outputSelectsBPanel.add(portBLabel);

		gbcB.weightx = 0.5;
		gbcB.insets = new Insets (0, 25, 5, 150);
		gbcB.gridwidth = GridBagConstraints.REMAINDER;
		gridbagB.setConstraints(portSelBSpinner, gbcB);
		outputSelectsBPanel.add(portSelBSpinner);

		gbcB.weightx = 0.0;
		gbcB.insets = new Insets (0, 5, 5, 0);
		gbcB.gridwidth = GridBagConstraints.RELATIVE;
		gridbagB.setConstraints(signalBLabel, gbcB);
		outputSelectsBPanel.add(signalBLabel);

		gbcB.weightx = 0.5;
		gbcB.insets = new Insets (0, 25, 5, 150);
		gbcB.gridwidth = GridBagConstraints.REMAINDER;
		gridbagB.setConstraints(signalSelBSpinner, gbcB);
		outputSelectsBPanel.add(signalSelBSpinner);	
	}
	
	/**
	 * Returns a new panel with the label stacked above the table, both spanning the full width
	 * through REMAINDER. The table gets a light sky blue grid, a matte border without a top edge,
	 * and 22-pixel rows.
	 */
	private JPanel layoutCurrentOutputSelects(JLabel label, JTable table, JScrollPane scrollPane) {
		JPanel panel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		
		panel.setLayout(gridbag);
		
		table.setBorder(BorderFactory.createMatteBorder (0, 1, 1, 1, UIConstants.LIGHT_SKY_BLUE));
		table.setGridColor(UIConstants.LIGHT_SKY_BLUE);
		table.setRowHeight(22);
		
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		gbc.gridwidth = GridBagConstraints.REMAINDER;		
		gridbag.setConstraints(label, gbc);
		panel.add(label);
		
		gridbag.setConstraints(table, gbc);
		panel.add(table);
		
		return panel;
	}
	
	/**
	 * layout the panels.
	 */
	private void layoutComponents () {
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		//main panel layout
		setLayout(gridbag);
		gbc.fill = GridBagConstraints.BOTH;

		// Add the Checkboxes
		gbc.insets = new Insets (10, 10, 5, 0);
		// REMAINDER puts every component on its own row, so the form is a single column in the
		// order the components are added.
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(checkBoxPanel, gbc);
		add(checkBoxPanel);
		gbc.insets = new Insets (0, 10, 10, 0);
		gridbag.setConstraints(updateRegCheckBox, gbc);
		add(updateRegCheckBox);
		
		// Add the Output Selects Panel
		gridbag.setConstraints(outputSelectsPanel, gbc);
		add(outputSelectsPanel);	

		// Add the Current Output Selects Panel
		gbc.insets = new Insets (20, 10, 10, 0);	
		gridbag.setConstraints(currentOutputSelectsPanel, gbc);
		add(currentOutputSelectsPanel);
		
		// Add dummy panel at the end
		JPanel dummyPanel = new JPanel();
		dummyPanel.setBackground(Color.WHITE);
				
		// Only the trailing empty panel has weight in both directions. It takes up the spare
		// height, which keeps the rows above at the top. Its weightx widens the single column, so
		// the fill BOTH components above stretch across it.
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(dummyPanel, gbc);
		add(dummyPanel);
	}

	//***************************************************
	// form services
	//***************************************************

	/**
	 * initialize the form for a device.
	 * @param setupMap configuration map with all placeholders
	 * @param device the device proxy
	 * @param accessMode the current device access mode
     * @throws PdeRegisterAccessException 
	 * @throws RemoteException 
	 */
	public void initializeForm(HashMap<String, PdeProbeBaseObj> setupMap, PdeDeviceProxy device, PdeDevice.PdeDeviceAccessMode accessMode) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		// The order matters here. The map must be stored before populateOutSelects reads the
		// output objects, and the station combos must be filled before refreshTab matches register
		// values against their items.
		baseSetupMap = setupMap;
		this.device = device;
		this.accessMode = accessMode;
		if (accessMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
			isOffline = true;
		}
		
		populateOutSelects();
		refreshTab();
		
		// The update register checkbox listener reads hardware, so the checkbox is disabled
		// offline.
		updateRegCheckBox.setEnabled(!isOffline);
	}

	/**
	 * Refreshes the form from the current device registers.
	 * @throws PdeRegisterAccessException 
	 * @throws RemoteException 
	 */
	public void refreshTab () throws PdeRegisterAccessException, RemoteException, DeviceProxyException {

		// setDefaults loads the controls from hardware first, and then getDefaults(true) rereads
		// the same registers into the readout tables. Offline, or without a device, nothing
		// changes.
		if (device != null && !isOffline) {
			setDefaults();
			getDefaults(true);
		} else {
			return;
		}	
		
	}

	/**
	 * initialize the output combo boxes from map content.
	 */
	private void populateOutSelects () {
		// Both station combos take their items straight from the output objects' value lists.
		// Every combo item is therefore a PdeNameValuePair whose value is a PdeProbeValueObj, and
		// setSelectedIndex and applySettings rely on those casts.
		PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_A);
		DefaultComboBoxModel outSelAComboModel = new DefaultComboBoxModel(obj.getValues());		
		outSelAComboBox.setModel(outSelAComboModel);
		
		obj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_B);
		DefaultComboBoxModel outSelBComboModel = new DefaultComboBoxModel(obj.getValues());		
		outSelBComboBox.setModel(outSelBComboModel);
	}
	
	/**
	 * add listeners to all controls.
	 */
	private void addListeners () {

		updateRegCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent itemEvent) {
				try {
					int state = itemEvent.getStateChange();
					long reg;
					// The flag changes before any read below. The station, module and spinner
					// rereads therefore all come from the newly chosen register set, update or
					// normal.
					isUpdateRegisters = (state == ItemEvent.SELECTED);
					
					int prevSelectedIndex = outSelAComboBox.getSelectedIndex();
					// Reads the output A station field, with bit 28 folded in as bit 4, and
					// selects the matching item. If nothing matches, the current item stays
					// selected.
					reg = readStationDefaults(OUT_SELECT_A, "VCORE A");
					setSelectedIndex((DefaultComboBoxModel) outSelAComboBox.getModel(), reg);
					int newSelectedIndex = outSelAComboBox.getSelectedIndex();
					if (prevSelectedIndex == newSelectedIndex) {
						// If the selected indexes are the same, then we need to manually call the index changed event for Output A
						// to update the Module Select A, Signal Select A and Port Select A objects
						outSelAComboBox_SelectedIndexChanged();
					}
					
					prevSelectedIndex = outSelBComboBox.getSelectedIndex();
					reg = readStationDefaults(OUT_SELECT_B, "VCORE B");
					setSelectedIndex((DefaultComboBoxModel) outSelBComboBox.getModel(), reg);
					newSelectedIndex = outSelBComboBox.getSelectedIndex();
					if (prevSelectedIndex == newSelectedIndex) {
						// If the selected indexes are the same, then we need to manually call the index changed event for Output B
						// to update the Module Select B, Signal Select B and Port Select B objects
						outSelBComboBox_SelectedIndexChanged();
					}
					// Update Current Output Selects tables for the event change
					getDefaults(true);
				} catch (Exception e) {
					// Failures are logged at SEVERE and not rethrown. The checkbox keeps its new
					// state and isUpdateRegisters keeps its new value even if a reread fails.
					Constants.LOGGER.log(Level.SEVERE, "Error", e);
				}
			}
		});

		// Both the selection and the deselection events run the handler. The handler reads the
		// combo's current selection rather than the item in the event, and it returns early while
		// nothing is selected.
		outSelAComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				try {
					outSelAComboBox_SelectedIndexChanged();
				} catch (Exception e) {
					Constants.LOGGER.log(Level.SEVERE, "Error", e);
				}
			}
		});
		
		outSelBComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				try {
					outSelBComboBox_SelectedIndexChanged();
				} catch (Exception e) {
					Constants.LOGGER.log(Level.SEVERE, "Error", e);
				}
			}
		});
		
		// A module change reloads the signal and port spinners for output A. With no module
		// selected, the handler falls back to the station name.
		modSelAComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				try {
					modSelAComboBox_SelectedIndexChanged();
				} catch (Exception e) {
					Constants.LOGGER.log(Level.SEVERE, "Error", e);
				}
			}
		});
		
		modSelBComboBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				try {
					modSelBComboBox_SelectedIndexChanged();
				} catch (Exception e) {
					Constants.LOGGER.log(Level.SEVERE, "Error", e);
				}
			}
		});
		
	}

	/**
	 * a new output station has been selected for output A
	 * @throws PdeRegisterAccessException 
	 * @throws RemoteException 
	 */
	private void outSelAComboBox_SelectedIndexChanged () throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		JComboBox c = outSelAComboBox;
		String stationselect = "";
		if (c.getSelectedIndex() == -1) {
			return;
		}
		
		// The string form of the selected item is the lookup key. The sub-selects are enabled only
		// if that text equals a key in the setup map.
		boolean enable = (baseSetupMap.containsKey(c.getSelectedItem() + ""));
		modSelAComboBox.setEnabled(enable);
		signalSelASpinner.setEnabled(enable);
		portSelASpinner.setEnabled(enable);
		
		if (!enable) {
			return;
		}
		stationselect = c.getSelectedItem() + "";
		long reg = 0;		
		
		// Three cases follow. A station object fills the module combo from its value list. A
		// module object skips the module combo and drives the spinners directly. Anything else
		// disables the module combo and the port spinner.
		if (baseSetupMap.get(stationselect) instanceof PdeProbeStationObj) {
			modSelAComboBox.removeAllItems();
			PdeProbeStationObj obj = (PdeProbeStationObj) baseSetupMap.get(stationselect);

			DefaultComboBoxModel modSelAComboModel = new DefaultComboBoxModel(obj.getValues());		
			modSelAComboBox.setModel(modSelAComboModel);
			// Clearing the selection first makes a register match below count as a new selection.
			// modSelAComboBox's listener then goes on to load the signal and port spinners.
			modSelAComboBox.setSelectedIndex(-1);
			if (!isOffline) {
				// Reads the module field at the station object's address and adds bit 29 of that
				// register as bit 4. For example, a field of 2 with bit 29 set gives 0x12 to match
				// against the module items.
				reg = readStationDefaults(stationselect, "PCIE A");
				setSelectedIndex((DefaultComboBoxModel) modSelAComboBox.getModel(), reg);
			}
			modSelAComboBox.setEnabled(true);
		} else if (baseSetupMap.get(stationselect) instanceof PdeProbeModuleObj) {
			modSelAComboBox.setEnabled(false);
			modSelAComboBox.setSelectedIndex(-1);
			// When the station entry is itself a module, its name goes straight to
			// setSigPortSelectA.
			setSigPortSelectA(stationselect);
		} else {
			modSelAComboBox.setEnabled(false);
			modSelAComboBox.setSelectedIndex(-1);
			portSelASpinner.setEnabled(false);
		}
	}

	/**
	 * a new output station has been selected for output B
	 * @throws PdeRegisterAccessException 
	 * @throws RemoteException 
	 */
	private void outSelBComboBox_SelectedIndexChanged () throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		// Mirrors the output A handler, but uses PCIE B, so the module's extra bit comes from bit
		// 31.
		JComboBox c = outSelBComboBox;
		String stationselect = "";
		if (c.getSelectedIndex() == -1) {
			return;
		}
		
		boolean enable = (baseSetupMap.containsKey(c.getSelectedItem()+""));
		modSelBComboBox.setEnabled(enable);
		signalSelBSpinner.setEnabled(enable);
		portSelBSpinner.setEnabled(enable);
		
		if (!enable) {
			return;
		}
		stationselect = c.getSelectedItem().toString();
		long reg = 0;	

		if (baseSetupMap.get(stationselect) instanceof PdeProbeStationObj) {
			modSelBComboBox.removeAllItems();
			PdeProbeStationObj obj = (PdeProbeStationObj) baseSetupMap.get(stationselect);

			DefaultComboBoxModel modSelBComboModel = new DefaultComboBoxModel(obj.getValues());		
			modSelBComboBox.setModel(modSelBComboModel);
			modSelBComboBox.setSelectedIndex(-1);
			if (!isOffline) {
				reg = readStationDefaults(stationselect, "PCIE B");
				setSelectedIndex((DefaultComboBoxModel) modSelBComboBox.getModel(), reg);
			}
			modSelBComboBox.setEnabled(true);
		}  else if (baseSetupMap.get(stationselect) instanceof PdeProbeModuleObj) {
			modSelBComboBox.setEnabled(false);
			modSelBComboBox.setSelectedIndex(-1);
			setSigPortSelectB(stationselect);
		} else {
			modSelBComboBox.setEnabled(false);
			modSelBComboBox.setSelectedIndex(-1);
			portSelBSpinner.setEnabled(false);
		}
	}
	
	/**
	 * a new module has been selected for output A
	 * @throws PdeRegisterAccessException 
	 * @throws RemoteException 
	 */
	private void modSelAComboBox_SelectedIndexChanged() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		JComboBox c = modSelAComboBox;
		String selectedText = "";
				
		// With no module chosen, the station name is used instead. A station that is itself a
		// module then still drives the spinners. For a station object, setSigPortSelectA fails its
		// module check and leaves the spinners as they are.
		if (c.getSelectedIndex() == -1) {
			selectedText = outSelAComboBox.getSelectedItem().toString();
		} else { 
			selectedText = c.getSelectedItem().toString();
		}
		setSigPortSelectA(selectedText);
	}
	
	/**
	 * a new module has been selected for output B
	 * @throws PdeRegisterAccessException 
	 * @throws RemoteException 
	 */
	private void modSelBComboBox_SelectedIndexChanged() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		// Uses the same fallback to the station name as output A, but drives setSigPortSelectB.
		JComboBox c = modSelBComboBox;
		String selectedText = "";
				
		if (c.getSelectedIndex() == -1) {
			selectedText = outSelBComboBox.getSelectedItem().toString();
		} else { 
			selectedText = c.getSelectedItem().toString();
		}
		setSigPortSelectB(selectedText);
	}
	
	/**
	 * Set the Output A signal and port selects
	 * 
	 * @param selectedText the module select or the VCORE A station select name
	 * @throws PdeRegisterAccessException
	 * @throws RemoteException
	 */
	private void setSigPortSelectA(String selectedText) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		// A name that is not in the map disables both spinners. A name that is in the map but is
		// not a module returns and leaves the spinners untouched.
		if (!baseSetupMap.containsKey(selectedText)) {
			signalSelASpinner.setEnabled(false);
			portSelASpinner.setEnabled(false);
			return;
		}
		if (!(baseSetupMap.get(selectedText) instanceof PdeProbeModuleObj)) {
			return;
		}
		PdeProbeModuleObj obj = (PdeProbeModuleObj) baseSetupMap.get(selectedText);
		signalSelASpinner.setEnabled(true);
		portSelASpinner.setEnabled(true);
		// The spinner maximum is 2^(High-Low+1)-1, the largest value the field can hold. For
		// example, a field on bits 7..4 has 2^4 = 16 values, so the range is 0..15.
		long numvalues = (long) Math.pow(2, obj.getSignalSelBitRange().High - obj.getSignalSelBitRange().Low + 1) ;
		signalSelASpinnerModel.setMaximum((int) numvalues - 1);
		signalSelASpinnerModel.setMinimum(0);
		long reg = 0;
		// Offline, the spinner is reset to 0 instead of being read from the register.
		if (!isOffline)
			reg = readSigPortDefaults(obj.getName(), true);
		signalSelASpinner.setValue((int) reg);
		// A port select address of 0 marks a module without a port field. The port spinner is then
		// disabled and keeps its previous range and value.
		portSelASpinner.setEnabled(obj.getPortSelAddress() != 0);
		if (portSelASpinner.isEnabled()) {
			numvalues = (long) Math.pow(2, obj.getPortSelBitRange().High - obj.getPortSelBitRange().Low + 1) ;
			portSelASpinnerModel.setMaximum((int) numvalues - 1);
			portSelASpinnerModel.setMinimum(0);
			reg = 0;
			if (!isOffline)
				reg = readSigPortDefaults(obj.getName(), false);
			portSelASpinner.setValue((int) reg);
		}
	}

	/**
	 * Set the Output B signal and port selects
	 * 
	 * @param selectedText the module select or the VCORE B station select name
	 * @throws PdeRegisterAccessException
	 * @throws RemoteException
	 */
	private void setSigPortSelectB(String selectedText) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		if (!baseSetupMap.containsKey(selectedText)) {
			signalSelBSpinner.setEnabled(false);
			portSelBSpinner.setEnabled(false);
			return;
		}
		if (!(baseSetupMap.get(selectedText) instanceof PdeProbeModuleObj)) {
			return;
		}
		PdeProbeModuleObj obj = (PdeProbeModuleObj) baseSetupMap.get(selectedText);
		signalSelBSpinner.setEnabled(true);
		portSelBSpinner.setEnabled(true);
		// The signal spinner's enabled state follows the signal select address: an address of 0
		// disables it. Its range and value are still set below.
		signalSelBSpinner.setEnabled(obj.getSignalSelAddress() != 0);
		long numvalues = (long) Math.pow(2, obj.getSignalSelBitRange().High - obj.getSignalSelBitRange().Low + 1) ;
		signalSelBSpinnerModel.setMaximum((int) numvalues - 1);
		signalSelBSpinnerModel.setMinimum(0);
		long reg = 0;
		if (!isOffline)
			reg = readSigPortDefaults(obj.getName(), true);
		signalSelBSpinner.setValue((int) reg);
		portSelBSpinner.setEnabled(obj.getPortSelAddress() != 0);
		if (portSelBSpinner.isEnabled()) {
			numvalues = (long) Math.pow(2, obj.getPortSelBitRange().High - obj.getPortSelBitRange().Low + 1) ;
			portSelBSpinnerModel.setMaximum((int) numvalues - 1);
			portSelBSpinnerModel.setMinimum(0);
			reg = 0;
			if (!isOffline)
				reg = readSigPortDefaults(obj.getName(), false);
			portSelBSpinner.setValue((int) reg);
		}
	}

	/**
	 * get the current hardware settings for output A and output B
	 * @param doWrite true to write the tables
	 * @return a list with the output A values followed by the output B values
	 * @throws PdeRegisterAccessException 
	 * @throws RemoteException 
	 */
	public List<String> getDefaults(boolean doWrite) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		// Each per-output list has exactly four entries, one per table row. With doWrite, the A
		// list goes into column 1 of the A table and the B list into column 1 of the B table.
		List<String> list1 = getDefaults(OUT_SELECT_A);
		List<String> list2 = getDefaults(OUT_SELECT_B);
		if (doWrite) {
			for (int i=0; i < list1.size(); i++) {
				modelA.setValueAt(list1.get(i), i, 1);
			}
			for (int i=0; i < list2.size(); i++) {
				modelB.setValueAt(list2.get(i), i, 1);
			}
		}
		// The returned list is list1 extended in place: A's four entries followed by B's four,
		// eight in all.
		for (int i=0; i < list2.size(); i++) {
			list1.add(list2.get(i));
		}
		return list1;
	}

	/**
	 * Gets the *hardware settings*, not the currently selected user settings
	 * @param outselect the output select key
	 * @return a list with the *hardware* values
	 * @throws PdeRegisterAccessException
	 * @throws RemoteException
	 * @throws DeviceProxyException 
	 */
	public List<String> getDefaults(String outselect) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		List<String> defaultValue = new ArrayList<String>();
		String vcoreOutString = "";
		String pcieOutString = "";
		// Any key other than OUT_SELECT_A is treated as output B.
		if (outselect.equals(OUT_SELECT_A)) {
			vcoreOutString = "VCORE A";
			pcieOutString = "PCIE A";
		} else {
			vcoreOutString = "VCORE B";
			pcieOutString = "PCIE B";
		}

		// Reads the station field plus the extra bit. For output A, a field of 3 with bit 28 set
		// reads as 0x13, and the loop below looks for a station item with that hex value.
		long ret = readStationDefaults(outselect, vcoreOutString);

		PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(outselect);
		String stationselect = "";

		// When no station value matches the register, stationselect stays empty and "-" fills
		// the station and module rows.
		for (int i=0; i < obj.getValues().length; i++) {
			PdeNameValuePair pair = obj.getValues()[i];
			if (((PdeProbeValueObj) pair.getValue()).getHexVal() == ret) {
				stationselect = obj.getValues()[i].getName();
				defaultValue.add(stationselect);
				break;
			}
		}
		if (stationselect.equals("")) {
			defaultValue.add("-");
		}

		PdeProbeModuleObj modobj = null;
		String moduleselect ="";
		// A station object leads to a second lookup, for its module field. A station that is
		// itself a module is used as the module, and its module row shows "-".
		if (baseSetupMap.containsKey(stationselect)) {
			if (baseSetupMap.get(stationselect) instanceof PdeProbeStationObj) {
				// This assignment requires PdeProbeStationObj to be a PdeProbeOutputObj. The same
				// relationship lets readStationDefaults read a station's module field the way it
				// reads an output field.
				obj = (PdeProbeStationObj) baseSetupMap.get(stationselect);	
				ret = readStationDefaults(stationselect, pcieOutString);
				for (int i=0; i < obj.getValues().length; i++) {
					PdeNameValuePair pair = obj.getValues()[i];
					if (((PdeProbeValueObj) pair.getValue()).getHexVal() == ret) {
						moduleselect = obj.getValues()[i].getName();
						defaultValue.add(moduleselect);
						break;
					}
				}
				if (moduleselect.equals("")) {
					defaultValue.add("-");
				}
				// If the module name has no entry in the setup map, modobj stays null, and the
				// port and signal rows show "-".
				modobj = (baseSetupMap.containsKey(moduleselect) ?(PdeProbeModuleObj) baseSetupMap.get(moduleselect) : null);
			} else {
				modobj = (PdeProbeModuleObj) baseSetupMap.get(stationselect);

				defaultValue.add("-");
			}
		} else {
			defaultValue.add("-");
		}
		// Port first, then signal, both as lowercase hex without a prefix. For example, a port
		// field of 10 shows as "a", while the spinners show the same value in decimal. A zero
		// address gives "-".
		if (modobj != null && modobj.getPortSelAddress() != 0) {
			ret = readSigPortDefaults(modobj.getName(), false);
			defaultValue.add(Long.toHexString(ret));
		} else {
			defaultValue.add("-");
		}
		if (modobj != null && modobj.getSignalSelAddress() != 0) {
			ret = readSigPortDefaults(modobj.getName(), true);
			defaultValue.add(Long.toHexString(ret));		
		} else {
			defaultValue.add("-");
		}
		return defaultValue;
	}

	/**
	 * set the form with all read defaults from the current device.
	 * @throws PdeRegisterAccessException 
	 * @throws RemoteException 
	 */
	private void setDefaults () throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		// Needs a non-null device and a populated map. refreshTab checks the device, and
		// initializeForm supplies both. Any non-zero value in the probe mode field counts as
		// enabled.
		PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(ENABLE_PROBE_MODE);
		long ret = device.readMmapRegisterDirect(obj.getAddress()) ;
		ret = (ret & obj.getBaseMask()) >>> obj.getBitRange().Low;
		enableProbeModeCheckBox.setSelected(ret != 0);

		obj = (PdeProbeOutputObj) baseSetupMap.get(ENABLE_EXTERNAL_PROBE);
		ret = device.readMmapRegisterDirect(obj.getAddress()) ;
		ret = (ret & obj.getBaseMask()) >>> obj.getBitRange().Low;
		// Selected unless the field reads exactly 1. applySettings writes the same mapping back.
		outputDisableCheckBox.setSelected(ret != 1);
		
		// Clearing both station combos first makes the register match below count as a fresh
		// selection. The station listeners then rebuild the module combos and spinners, even when
		// the hardware value equals what was already shown.
		outSelAComboBox.setSelectedIndex(-1);
		outSelBComboBox.setSelectedIndex(-1);
		ret = readStationDefaults(OUT_SELECT_A, "VCORE A");
		setSelectedIndex((DefaultComboBoxModel) outSelAComboBox.getModel(), ret);
		
		ret = readStationDefaults(OUT_SELECT_B, "VCORE B");
		setSelectedIndex((DefaultComboBoxModel) outSelBComboBox.getModel(), ret);
	}

	/**
	 * save all user settings into the given map.
	 * @param saveSettingsMap the list with all key value pairs to be saved
	 */
	public void saveSettings(HashMap<String, Object> saveSettingsMap) {
		// Every value is stored as a string. A combo with no selection is stored as the text
		// "null", because string concatenation turns a null item into that text.
		saveSettingsMap.put( enableProbeModeCheckBox.getName(), enableProbeModeCheckBox.isSelected() + "");
		saveSettingsMap.put( outputDisableCheckBox.getName(), outputDisableCheckBox.isSelected() + "");
		saveSettingsMap.put( outSelAComboBox.getName(), outSelAComboBox.getSelectedItem() + "");
		saveSettingsMap.put( modSelAComboBox.getName(), modSelAComboBox.getSelectedItem() + "");
		saveSettingsMap.put( signalSelASpinner.getName(), signalSelASpinner.getValue() + "");
		saveSettingsMap.put( portSelASpinner.getName(), portSelASpinner.getValue() + "");
		saveSettingsMap.put( outSelBComboBox.getName(), outSelBComboBox.getSelectedItem() + "");
		saveSettingsMap.put( modSelBComboBox.getName(), modSelBComboBox.getSelectedItem() + "");
		saveSettingsMap.put( signalSelBSpinner.getName(), signalSelBSpinner.getValue() + "");
		saveSettingsMap.put( portSelBSpinner.getName(), portSelBSpinner.getValue() + "");
	}

	/**
	 * add all form settings as strings for text file.
	 */
	public void saveSettingsAsTxt(List<Object> saveTxtLines) {
		// Each line pads the caption to 90 left-aligned characters and the value to 20
		// right-aligned characters. Every combo needs a selection, because toString is called on
		// the selected item.
		saveTxtLines.add(String.format("%1$-90s", "Enable software selects") + " = " + String.format("%1$20s", enableProbeModeCheckBox.isSelected()));
		saveTxtLines.add(String.format("%1$-90s", "Enable external probe output pins") + " = " + String.format("%1$20s", outputDisableCheckBox.isSelected()));
		saveTxtLines.add(String.format("%1$-90s", "VCORE Output Select A") + " = " + String.format("%1$20s", outSelAComboBox.getSelectedItem().toString()));
		saveTxtLines.add(String.format("%1$-90s", "PCIe Select A") + " = " + String.format("%1$20s", modSelAComboBox.getSelectedItem().toString()));
		saveTxtLines.add(String.format("%1$-90s", "Signal Select A") + " = " + String.format("%1$20s", signalSelASpinner.getValue().toString()));
		saveTxtLines.add(String.format("%1$-90s", "Port Select A") + " = " + String.format("%1$20s", portSelASpinner.getValue().toString()));
		saveTxtLines.add(String.format("%1$-90s", "VCORE Output Select B") + " = " + String.format("%1$20s", outSelBComboBox.getSelectedItem().toString()));
		saveTxtLines.add(String.format("%1$-90s", "PCIe Select B") + " = " + String.format("%1$20s", modSelBComboBox.getSelectedItem().toString()));
		saveTxtLines.add(String.format("%1$-90s", "Signal Select B") + " = " + String.format("%1$20s", signalSelBSpinner.getValue().toString()));
		saveTxtLines.add(String.format("%1$-90s", "Port Select B") + " = " + String.format("%1$20s", portSelBSpinner.getValue().toString()));
	}

	/**
	 * fill the form from stored settings.
	 * @param setupMap the list with all key value pairs to be restored to the form
	 */
	public void fillForm(HashMap<String, Object> setupMap) {

		// Boolean.parseBoolean turns a missing key into false. For the spinners below,
		// Integer.parseInt throws NumberFormatException on a missing value.
		enableProbeModeCheckBox.setSelected(Boolean.parseBoolean((String) setupMap.get(enableProbeModeCheckBox.getName())));
		outputDisableCheckBox.setSelected(Boolean.parseBoolean((String) setupMap.get(outputDisableCheckBox.getName())));		
		// The order matters. Selecting a station fires its listener, which can rebuild the module
		// combo and reset the spinners from hardware. The module and spinner values are therefore
		// restored only after the station.
		setSelectedIndex((DefaultComboBoxModel) outSelAComboBox.getModel(), (String)setupMap.get(outSelAComboBox.getName()));
		setSelectedIndex((DefaultComboBoxModel) modSelAComboBox.getModel(), (String)setupMap.get(modSelAComboBox.getName()));
		signalSelASpinner.setValue(Integer.parseInt((String)setupMap.get(signalSelASpinner.getName())));
		portSelASpinner.setValue(Integer.parseInt((String)setupMap.get(portSelASpinner.getName())));
		setSelectedIndex((DefaultComboBoxModel) outSelBComboBox.getModel(), (String)setupMap.get(outSelBComboBox.getName()));
		setSelectedIndex((DefaultComboBoxModel) modSelBComboBox.getModel(), (String)setupMap.get(modSelBComboBox.getName()));
		signalSelBSpinner.setValue(Integer.parseInt((String)setupMap.get(signalSelBSpinner.getName())));
		portSelBSpinner.setValue(Integer.parseInt((String)setupMap.get(portSelBSpinner.getName())));
	}

	/**
	 * applies the user settings
	 * @throws PdeRegisterAccessException 
	 * @throws RemoteException 
	 */
	public void applySettings() throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		// Every write below is read-modify-write, so bits outside each field keep the values just
		// read. Only a null device stops the writes.
		if (device == null) {
			return;
		}
		long reg;
		// The probe mode and external probe enables always go to their normal addresses, whatever
		// isUpdateRegisters says.
		PdeProbeOutputObj outobj = (PdeProbeOutputObj) baseSetupMap.get(ENABLE_PROBE_MODE);
		reg = device.readMmapRegisterDirect(outobj.getAddress());
		// The field is cleared, and when checked only its lowest bit is set.
		reg &= (~outobj.getBaseMask());
		if (enableProbeModeCheckBox.isSelected()) {
			reg |= (1l << outobj.getBitRange().Low);
		} 
		device.writeMmapRegister(outobj.getAddress(), reg);
		device.writeMmapRegister(outobj.getAddress(), reg);
		
		outobj = (PdeProbeOutputObj) baseSetupMap.get(ENABLE_EXTERNAL_PROBE);
		reg = device.readMmapRegisterDirect(outobj.getAddress());
		// Writes 0 into the field when checked and 1 when unchecked, the inverse of what
		// setDefaults reads. For example, with Low 3, unchecked sets bit 3 after the field is
		// cleared.
		int temp = outputDisableCheckBox.isSelected() ? 0 : 1;
		reg &= (~outobj.getBaseMask());
		reg |= ((long) temp << outobj.getBitRange().Low);
		device.writeMmapRegister(outobj.getAddress(), reg);
		
		outobj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_A);
		// The station value comes from the combo item itself. writeValue moves that value's bit 4
		// into bit 28 of the same register.
		PdeNameValuePair pair = (PdeNameValuePair) outSelAComboBox.getItemAt(outSelAComboBox.getSelectedIndex());
		long addr = isUpdateRegisters ? outobj.getUpdateRegAddress() : outobj.getAddress();
		writeValue(addr, outobj.getBitRange().Low, outobj.getBaseMask(), ((PdeProbeValueObj) pair.getValue()).getHexVal(), "VCORE A");

		PdeProbeStationObj stationobj = null;
		PdeProbeModuleObj modObj = null;
		// A station object with a chosen module writes the module field, with its bit 4 going to
		// bit 29, and takes the module object by that name. A disabled module combo means the
		// station entry is the module itself. An enabled combo with no selection writes nothing
		// further.
		if (baseSetupMap.containsKey(outSelAComboBox.getSelectedItem().toString())) {
			if (modSelAComboBox.isEnabled() && modSelAComboBox.getSelectedIndex() != -1) {
				stationobj = (PdeProbeStationObj) baseSetupMap.get(outSelAComboBox.getSelectedItem().toString());
				pair = (PdeNameValuePair) modSelAComboBox.getItemAt(modSelAComboBox.getSelectedIndex());
				addr = isUpdateRegisters ? stationobj.getUpdateRegAddress() : stationobj.getAddress();
				writeValue(addr, stationobj.getBitRange().Low, stationobj.getBaseMask(), ((PdeProbeValueObj) pair.getValue()).getHexVal(), "PCIE A");
				
				String moduleSelect = modSelAComboBox.getSelectedItem().toString();
				modObj = baseSetupMap.containsKey(moduleSelect) ? (PdeProbeModuleObj) baseSetupMap.get(modSelAComboBox.getSelectedItem().toString()) : null;
			} else if (!modSelAComboBox.isEnabled()) {
				modObj = (PdeProbeModuleObj) baseSetupMap.get(outSelAComboBox.getSelectedItem().toString());
			}
		}
		// For a known module, the signal field is always written. The port field is written only
		// while its spinner is enabled.
		if (modObj != null) {
			writeSigPort(modObj, ((Number)signalSelASpinner.getValue()).longValue(), true);
			if (portSelASpinner.isEnabled()) {
				writeSigPort(modObj, ((Number)portSelASpinner.getValue()).longValue(), false);
			}
		}
		
		// Output B repeats the same steps, with the extra bits going to 30 for VCORE B and 31 for
		// PCIE B.
		outobj = (PdeProbeOutputObj) baseSetupMap.get(OUT_SELECT_B);
		pair = (PdeNameValuePair) outSelBComboBox.getItemAt(outSelBComboBox.getSelectedIndex());
		addr = isUpdateRegisters ? outobj.getUpdateRegAddress() : outobj.getAddress();
		writeValue(addr, outobj.getBitRange().Low, outobj.getBaseMask(), ((PdeProbeValueObj) pair.getValue()).getHexVal(), "VCORE B");
		
		modObj = null;
		if (baseSetupMap.containsKey(outSelBComboBox.getSelectedItem().toString())) {
			if (modSelBComboBox.isEnabled() && modSelBComboBox.getSelectedIndex() != -1) {
				stationobj = (PdeProbeStationObj) baseSetupMap.get(outSelBComboBox.getSelectedItem().toString());
				pair = (PdeNameValuePair) modSelBComboBox.getItemAt(modSelBComboBox.getSelectedIndex());
				addr = isUpdateRegisters ? stationobj.getUpdateRegAddress() : stationobj.getAddress();
				writeValue(addr, stationobj.getBitRange().Low, stationobj.getBaseMask(), ((PdeProbeValueObj) pair.getValue()).getHexVal(), "PCIE B");
				String moduleSelect = modSelBComboBox.getSelectedItem().toString();
				modObj = baseSetupMap.containsKey(moduleSelect) ? (PdeProbeModuleObj) baseSetupMap.get(modSelBComboBox.getSelectedItem().toString()) : null;
			} else if (!modSelBComboBox.isEnabled()) {
				modObj = (PdeProbeModuleObj) baseSetupMap.get(outSelBComboBox.getSelectedItem().toString());
			}
		}
		if (modObj != null) {
			writeSigPort(modObj, ((Number)signalSelBSpinner.getValue()).longValue(), true);
			if (portSelBSpinner.isEnabled()) {
				writeSigPort(modObj, ((Number)portSelBSpinner.getValue()).longValue(), false);
			}
		}	
	}
		
	/**
	 * Write signal or port value to device
	 * @param obj
	 * @param value
	 * @param isSignalSelect
	 * @throws PdeRegisterAccessException
	 * @throws RemoteException
	 */
	private void writeSigPort(PdeProbeModuleObj obj, long value, boolean isSignalSelect) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		// Chooses the normal or update address, mask and shift for the signal or port field.
		// Passing an empty outString keeps bit 4 of value inside the field write.
		long addr = 0;
		long basemask = 0;
		byte shift = 0;
		if (isSignalSelect) {
			addr =  isUpdateRegisters ? obj.getUpdateSignalSelAddress() : obj.getSignalSelAddress();
			basemask = isUpdateRegisters ? obj.getUpdateSignalSelBaseMask() : obj.getSignalSelBaseMask();
			shift = isUpdateRegisters ? obj.getUpdateSignalSelBitRange().Low : obj.getSignalSelBitRange().Low; 
		} else {
			addr =  isUpdateRegisters ? obj.getUpdatePortSelAddress() : obj.getPortSelAddress();
			basemask = isUpdateRegisters ? obj.getUpdatePortSelBaseMask() : obj.getPortSelBaseMask();
			shift = isUpdateRegisters ? obj.getUpdatePortSelBitRange().Low : obj.getPortSelBitRange().Low;
		}
		writeValue(addr, shift, basemask, value, "");
	}
	
	/**
	 * Write value to selected address
	 * @param addr the address
	 * @param shift the shift
	 * @param basemask the mask
	 * @param value the value to write
	 * @param outString flag for writing a vcore A, pcie A, vcore B, or pcie B select
	 * @return the written register value
	 * @throws PdeRegisterAccessException
	 * @throws RemoteException
	 */
	private long writeValue(long addr, byte shift, long basemask, long value, String outString) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		// Bit 4 of value is an extra select bit kept outside the field. After the field write it
		// is written into bit 28, 29, 30 or 31 of the same register, for "VCORE A", "PCIE A",
		// "VCORE B" or "PCIE B" in that order. Any other outString, including the empty one from
		// writeSigPort, adds no extra bit. readStationDefaults folds the same bit back into bit 4,
		// so both methods must map each name to the same bit.
		long msb = (value & 0x10) >> 4;				
		// Only a named select has bit 4 removed from the field value. A signal or port value keeps
		// all of its bits.
		if (!outString.equals("")) {
			value &= ~0x10L;
		}
		// The shifted value is ORed in without masking, so callers must pass a value that fits the
		// field. Example: value 0x13, shift 4, "VCORE A" gives msb 1; the value becomes 0x03 and
		// then 0x30, the field is cleared, 0x30 is set, and then bit 28 is set.
		value = value << shift;
		long reg = device.readMmapRegisterDirect(addr) ;
		// mask holds the field's current bits, so clearing them empties the field and leaves every
		// other bit of the register as read.
		long mask = reg & basemask;
		reg &= (~mask);	
		reg |= value;
		if (outString.equals("VCORE A")) {
			reg = (reg & ~(1L << 28)) | (msb << 28);
		} else if (outString.equals("PCIE A")) {
			reg = (reg & ~(1L << 29)) | (msb << 29);
		} else if (outString.equals("VCORE B")) {
			reg = (reg & ~(1L << 30)) | (msb << 30);
		} else if (outString.equals("PCIE B")) {
			reg = (reg & ~(1L << 31)) | (msb << 31);
		}
		device.writeMmapRegister(addr, reg);
		// Returns the full register value written, not just the field.
		return reg;
	}
	
	/**
	 * Sets the combo box based on the register reading.
	 * @param c
	 * @param reg
	 */
	private void setSelectedIndex(DefaultComboBoxModel c, long reg) {
		// Scans for the first item whose hex value equals reg. Station and module values include
		// the extra bit at bit 4, so 0x13 and 0x03 select different items. If nothing matches, the
		// selection stays unchanged.
		for (int i=0; i < c.getSize(); i++) {
			PdeNameValuePair p = (PdeNameValuePair) c.getElementAt(i);	
			PdeProbeValueObj value = (PdeProbeValueObj)p.getValue();
			if (value.getHexVal() == reg) {
				c.setSelectedItem(p);
				break;
			}
		}
	}

	/**
	 * Sets the combo box based on station and module selection.
	 * @param c
	 * @param station
	 * @param module
	 */
	private void setSelectedIndex(DefaultComboBoxModel c, long station, long module) {
		// Station values above 3 match on the hex value alone. For 0..3, an item must match both
		// its hex value and its optional hex value, for example station 2 with module 5.
		if (station > 3) {
			setSelectedIndex(c, station);
			return;
		}
		for (int i=0; i < c.getSize(); i++) {
			PdeNameValuePair p = (PdeNameValuePair) c.getElementAt(i);	
			PdeProbeValueObj value = (PdeProbeValueObj)p.getValue();
			if (value.getHexVal() == station) {
				if (value.getOptionalHexVal() == module) {
					c.setSelectedItem(p);			
					break;
				}				
			}
		}
	}
	
	/**
	 * Sets the combo box based on the user selection.
	 * @param c
	 * @param name
	 */
	private void setSelectedIndex(DefaultComboBoxModel c, String name) {
		// Matches by exact name, as stored by saveSettings. If no item has that name, the combo
		// stays as it is.
		for (int i=0; i < c.getSize(); i++) {
			PdeNameValuePair p = (PdeNameValuePair) c.getElementAt(i);
			if (p.getName().equals(name)) {
				c.setSelectedItem(p);
				break;
			}
		}
	}
	
	/**
	 * Read signal and port selects 
	 * @param select the module select
	 * @param isSignalSelect
	 * @return the signal or port select value
	 * @throws PdeRegisterAccessException
	 * @throws RemoteException
	 */
	private long readSigPortDefaults(String select, boolean isSignalSelect) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		long addr = 0;
		long basemask = 0;
		byte shift = 0;
		// Names that are not modules, including names missing from the map, return 0 without any
		// device read.
		if (! (baseSetupMap.get(select) instanceof PdeProbeModuleObj)) {
			return 0;
		}
		PdeProbeModuleObj obj = (PdeProbeModuleObj) baseSetupMap.get(select);
		if (isSignalSelect) {
			addr =  isUpdateRegisters ? obj.getUpdateSignalSelAddress() : obj.getSignalSelAddress();
			basemask = isUpdateRegisters ? obj.getUpdateSignalSelBaseMask() : obj.getSignalSelBaseMask();
			shift = isUpdateRegisters ? obj.getUpdateSignalSelBitRange().Low : obj.getSignalSelBitRange().Low;
		} else {
			addr =  isUpdateRegisters ? obj.getUpdatePortSelAddress() : obj.getPortSelAddress();
			basemask = isUpdateRegisters ? obj.getUpdatePortSelBaseMask() : obj.getPortSelBaseMask();
			shift = isUpdateRegisters ? obj.getUpdatePortSelBitRange().Low : obj.getPortSelBitRange().Low;
		}
		long reg = device.readMmapRegisterDirect(addr);
		// Masks out the field and shifts it down. For example, mask 0xF0 and shift 4 turn register
		// 0x5A into 5.
		reg = (reg & basemask) >>> shift;
		return reg;
	}
	
	/**
	 * Read the instrument station
	 * @param select
	 * @param outString extra bit
	 * @return the station select value including the extra bit
	 * @throws PdeRegisterAccessException
	 * @throws RemoteException
	 */
	private long readStationDefaults(String select, String outString) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
		PdeProbeOutputObj obj = (PdeProbeOutputObj) baseSetupMap.get(select);		
		// isUpdateRegisters picks the update or normal address, the same choice applySettings
		// makes when it writes these fields.
		long addr = isUpdateRegisters ? obj.getUpdateRegAddress() : obj.getAddress();
		long reg = device.readMmapRegisterDirect(addr) ;
		long value = (reg & obj.getBaseMask()) >>> obj.getBitRange().Low;
		if (outString.equals("VCORE A")) {
			// Folds the extra bit back into bit 4. For example, a field of 3 with bit 28 set
			// returns 0x13 for "VCORE A". Any other outString returns the field alone.
			value |= ((reg & 0x10000000) >>> 28) << 4;
		} else if (outString.equals("PCIE A")) {
			value |= ((reg & 0x20000000) >>> 29) << 4;
		} else if (outString.equals("VCORE B")) {
			value |= ((reg & 0x40000000) >>> 30) << 4;
		} else if (outString.equals("PCIE B")) {				
			value |= ((reg & 0x80000000) >>> 31) << 4;
		}
		return value;
	}
	
	/**
	 * Checks to see if the item is in the combobox
	 * @param thisItem
	 * @param comboBox
	 * @return true if the item is found
	 */
	public boolean isInComboBox(String thisItem, JComboBox comboBox) {
		// Expects String items. Each item is cast to String before the comparison, and the first
		// equal item returns true.
		for (int i = 0; i < comboBox.getItemCount(); i++) {
			String currentItem = (String) comboBox.getItemAt(i);
			if (currentItem.equals(thisItem)) {
				return true;
			}
		}
		return false;
	}
}
