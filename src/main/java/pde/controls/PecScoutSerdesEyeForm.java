package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessStatus;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessType;
import pde.device.lib.PdeCygnusRemDevice;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeEyeDiagramWriter;
import pde.device.lib.PdeLaneStatusObj;
import pde.device.lib.PdePortInfo;
import pde.device.lib.PecQueryLaneStatusFactory;
import pde.manager.PdeMgrFactory;
import pde.manager.PdePortConfigObj;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;
import pde.utilities.PdeUnknownPortConfigException;
import pde.utilities.PdeUnsupportedException;

/**
 * PecScoutSerdesEyeForm implements the user interface and device-specific logic to render the eye-diagrams
 * for ports of PLX devices based on the configuration parameter values set by the user.
 * The eye of a lane is measured by sweeping the eye delay and the comparator offset and counting
 * the errors at each point; the result is shown as a scatter or a gradient chart.
 */
public class PecScoutSerdesEyeForm  extends PecUserFormControl
{


 private static final long serialVersionUID = 1L;

public enum AHB_BANKS
{
   /**
    * Ordinal order matters. ahbRead and ahbWrite send the ordinal as the bank number from bit 17,
    * and lanes are picked by index, so reordering changes which bank is addressed.
    */
   CMU0, LANE0, LANE1, LANE2, LANE3, COMMLANE, CMU1, BROADCAST_ALL, BROADCAST_LN0_LN1, BROADCAST_LN2_LN3;
};

private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
private JPanel topPanel = new JPanel();
private JPanel bottomPanel = new JPanel();
private JScrollPane topScrollPane = new JScrollPane();

private JPanel warningPanel = new JPanel();
private JLabel warningMessage = new JLabel("<html><font color=Red>Warning!</font>&nbsp&nbsp&nbsp" +
		"<font color='#CD5C5C'>Performing this test can sometimes lead to system instability after its " +
		"completion; hence we recommend that you re-boot the system once done.</font></html>");

private JPanel parametersPanel = new JPanel();
private JLabel portLabel = new JLabel("Select a Port");
private JComboBox portComboBox = new JComboBox();
private JLabel serDesLabel = new JLabel("SerDes Select");
private JSpinner serDesSpinner = new JSpinner();
private SpinnerNumberModel serDesSpinnerModel;
private JCheckBox checkLaneReversedCheckBox = new JCheckBox("Check if lane is reversed");
private JLabel delayCyclesLabel = new JLabel("Delay (cycles)");
private JTextField delayCyclesField = new JTextField();
private JLabel voltageLabel = new JLabel("Voltage Increment");
private JSpinner voltageSpinner = new JSpinner();
private SpinnerNumberModel voltageSpinnerModel;

private JPanel slaveConfigPanel = new JPanel();
private JLabel infoLabel = new JLabel("<html>Read the <Font Color=Blue>User Manual</Font> for details on the setup.</html>");
private JCheckBox backplaneCheckBox = new JCheckBox("Backplane Slave Loopback");
private ButtonGroup backplaneOptionGroup = new ButtonGroup();
private JRadioButton commonClockRadioButton = new JRadioButton("Common Clocking FEP");
private JRadioButton retransmitRadioButton = new JRadioButton("Retransmit with CDR Recovered Clock FEP");
private JCheckBox utpModeCheckBox = new JCheckBox("Using UTP in Gen3 Mode");
private JButton selectEepromButton = new JButton("Select EEPROM");

// Auto calibrate panel
private JLabel autoCalibrateTipLabel = new JLabel("NOTE: This will save the file in <Device>_<Port>_<Lane>.eye format at the location");
private JLabel locationLabel = new JLabel("");
private JCheckBox autoCalibRunAllLanesCheckBox = new JCheckBox("Check to run test on all active lanes");
private JCheckBox autoCalibRunAllPortsCheckBox = new JCheckBox("Check to run test on all ports");

// Buttons and run status
private JButton drawButton = new JButton("Click to Draw Eye");
private JButton cancelButton = new JButton("Cancel");
private JPanel buttonPanel = new JPanel();
private JLabel iterationStatusLabel = new JLabel("Iteration for ");
private JLabel iterationStatusValueLabel = new JLabel("        ");
private JLabel runStatusLabel = new JLabel("    Run Status - ");
private JLabel runStatusValueLabel = new JLabel("           ");
private JPanel statusPanel = new JPanel()
{
	@Override
	public Insets getInsets()
	{
		// Negative top and bottom insets pull the status labels 5 pixels closer to the panel
		// edges.
		return new Insets(-5, 0, -5, 0);
	}
};
private DracoChartPanel serdesEyePanel = new DracoChartPanel(this);

private JPanel autoCalibratePanel = new JPanel();
private PecScoutSerdesSlaveOptions slaveOptionsPopup = null;
private Font font = UIConstants.SERDES_EYE_FONT_2;

/**
 * The constructor initializes the UI elements that afford user control
 * and attaches their listeners.
 */
public PecScoutSerdesEyeForm()
{
	super();
    setAccessType(PdeDeviceAccessType.EYE_DIAGRAM);
	initComponents();
	addActionListeners();
}

/**
 * The constructor initializes the form and the UI components with the input device.
 * In offline mode the given data is kept and drawing is disabled.
 * 
 * @param Key the device the form works on
 * @param devMode the access mode of the device
 * @param data the saved eye data used in offline mode
 */
public PecScoutSerdesEyeForm(PdeDeviceKey Key, PdeDeviceAccessMode devMode, ArrayList<Object> data) 
		throws DeviceProxyException, PdeUnsupportedException, PdeUnknownPortConfigException, PdeUnknownDeviceException, RemoteException, PdeRegisterAccessException
{
	this();
	deviceMode = devMode;
	deviceKey = Key;
	// Only online forms load the device, the port list and the per-port lane counts. Offline forms
	// keep portInfoMap and stPortsLinkWidthMap null.
	if(devMode != PdeDeviceAccessMode.OFFLINE)
	{
		setDevice(PdeMgrFactory.getInstance().getDeviceManager().getDevice(Key, devMode));
		//if the device is in base mode or active mgmt port is enabled, populate the port info from the device in remote mode,
		//otherwise leave the port info map empty
		if(!((PdeCygnusRemDevice)deviceProxy).isActiveMgmtPortEnabled() && !((PdeCygnusRemDevice)deviceProxy).isBaseMode())
			portInfoMap = new TreeMap<Integer, PdePortInfo>();
		else
		{
			// Ports always come from the device opened in REMOTE mode. With the active management
			// port enabled, the ports from getNonVSPortConfigMap are added, replacing entries with
			// the same number.
			portInfoMap = new TreeMap<Integer, PdePortInfo>(PdeMgrFactory.getInstance().getDeviceManager().getDevice(deviceKey, PdeDeviceAccessMode.REMOTE).getPortInfoMap());
			
			if(((PdeCygnusRemDevice)deviceProxy).isActiveMgmtPortEnabled())
			{
				HashMap<Integer, PdePortInfo> nonMgmtPorts = ((PdeCygnusRemDevice)deviceProxy).getNonVSPortConfigMap();
				for(int port : nonMgmtPorts.keySet().toArray(new Integer[0]))
					portInfoMap.put(port, nonMgmtPorts.get(port));
			}
		}
		// Must follow the filling of portInfoMap, since the combo box is built from its keys.
		initializeForm();
		stPortsLinkWidthMap = new HashMap<Integer, Integer>();
		factory = PecQueryLaneStatusFactory.getFactory(Key);
        ArrayList list = factory.getLaneStatusFields(Key);
        for(int i = 0; i < list.size(); i++)
        {
            PdeLaneStatusObj field = (PdeLaneStatusObj)list.get(i);
            // Width counts lanes up plus unused lanes, the same sum the port listener uses for the
            // lane range.
            stPortsLinkWidthMap.put(field.getPortNum(), field.getNumLanesUp() + field.getNumUnused());
        }
	} 
	this.data = data;
	if(devMode == PdeDeviceAccessMode.OFFLINE)
	{
		if(data != null)
		{
			// Expects at least one element whenever data is non-null.
			Constants.LOGGER.info("Offline data size= " + data.size() + " offlineData[0]" + data.get(0).toString());
		}
		// Offline forms only show saved data through openEyeDiagram, so drawing and cancel stay
		// off.
		drawButton.setEnabled(false);
		cancelButton.setEnabled(false);
		serdesEyePanel.saveButtonEnabled(false);
	}
	// validateAndReadData falls back to DEFAULT_SLEEP_INTERVAL when this field is emptied.
	delayCyclesField.setText( DEFAULT_SLEEP_INTERVAL + "");
}

/**
 * The method fills the port list of the form from the device's ports.
 */
private void initializeForm()
{
	if(deviceProxy != null)
	{
		
		//populate the base addresses for the stat regs based on device type
		StationBaseAddresses = deviceKey.getDeviceFamily().getStationBaseAddresses();
		
		// With no ports the controls are disabled and no listeners are attached.
		if(portInfoMap.size() == 0)
		{
			enableDisableControls(false);
		}
		else
		{
			//add all the port numbers to port combo box
			for(Integer i : portInfoMap.keySet())
			{
				portComboBox.addItem(i);
			}
			// The listener should be added only after the Combo box is initialized since the serdes spinner
			// will need the initialized states
			portComboBox.addItemListener(portComboListener);
			// Setting to -1 first will make sure that in any event (0 or more) the listener will get called once
			portComboBox.setSelectedIndex(-1);
			if(portComboBox.getItemCount() > 0)
				portComboBox.setSelectedIndex(0);
				
			// Attached after the first selection, so the -1 set for a first port without lanes is
			// kept instead of being moved to 0.
			serDesSpinner.addChangeListener(serdesSpinnerListener);
		}
	}
}

/**
 * The method initializes component properties like font, color and spinner models
 * and lays out the panels of the form.
 */
private void initComponents()
{
	portLabel.setFont(font);
	portComboBox.setFont(font);
	serDesLabel.setFont(font);
	serDesSpinner.setFont(font);
	checkLaneReversedCheckBox.setFont(font);
	delayCyclesLabel.setFont(font);
	delayCyclesField.setFont(font);
	voltageLabel.setFont(font);
	voltageSpinner.setFont(font);
	infoLabel.setFont(font);
	backplaneCheckBox.setFont(font);
	commonClockRadioButton.setFont(font);
	retransmitRadioButton.setFont(font);
	utpModeCheckBox.setFont(font);
	locationLabel.setFont(UIConstants.SERDES_EYE_PLOT_ANNOTATION_FONT);
	autoCalibrateTipLabel.setFont(UIConstants.SERDES_EYE_PLOT_ANNOTATION_FONT);
	autoCalibRunAllLanesCheckBox.setFont(UIConstants.SERDES_EYE_PLOT_ANNOTATION_FONT);
	autoCalibRunAllPortsCheckBox.setFont(UIConstants.SERDES_EYE_PLOT_ANNOTATION_FONT);
	
	portLabel.setForeground(UIConstants.DIM_GRAY);
	locationLabel.setForeground(UIConstants.DIM_GRAY);
	serDesLabel.setForeground(UIConstants.DIM_GRAY);
	checkLaneReversedCheckBox.setForeground(UIConstants.DIM_GRAY);
	delayCyclesLabel.setForeground(UIConstants.DIM_GRAY);
	voltageLabel.setForeground(UIConstants.DIM_GRAY);
	voltageSpinner.setForeground(UIConstants.DIM_GRAY);
	infoLabel.setForeground(UIConstants.DIM_GRAY);
	backplaneCheckBox.setForeground(UIConstants.DIM_GRAY);
	commonClockRadioButton.setForeground(UIConstants.DIM_GRAY);
	retransmitRadioButton.setForeground(UIConstants.DIM_GRAY);
	utpModeCheckBox.setForeground(UIConstants.DIM_GRAY);
	autoCalibrateTipLabel.setForeground(UIConstants.ROYAL_BLUE);
	
	// The voltage step range is 1..10, and the serdes spinner range of 0..15 is set in
	// initParametersPanel.
	voltageSpinnerModel = new SpinnerNumberModel(1, 1, 10, 1);
	voltageSpinner.setModel(voltageSpinnerModel);
	
	portComboBox.setPrototypeDisplayValue("xxxxxx");
	((JSpinner.DefaultEditor)voltageSpinner.getEditor()).getTextField().setColumns(6);
		
	initTopPanel();
	initParametersPanel();
	initButtonPanel();
	initStatusPanel();
	initBottomPanel();
	
	topPanel.setBackground(Color.WHITE);
	GridBagLayout gridbag1 = new GridBagLayout();
	GridBagConstraints gbc1 = new GridBagConstraints();
	topPanel.setLayout(gridbag1);
	gbc1.fill = GridBagConstraints.BOTH;
	gbc1.insets = new Insets(2,4,2,4);
	gbc1.weightx = 0.0;
	gbc1.gridwidth = 1;
	gbc1.gridy = 1;
	gridbag1.setConstraints(warningPanel, gbc1);
	topPanel.add(warningPanel);
	gbc1.gridy = 3;
	gridbag1.setConstraints(parametersPanel, gbc1);
	topPanel.add(parametersPanel);
	gbc1.gridy = 4;
	gridbag1.setConstraints(buttonPanel, gbc1);
	topPanel.add(buttonPanel);
	
	gbc1.gridy = 1;
	gbc1.gridx = 2;
	gbc1.gridheight = 4;
	gbc1.weightx = 1.0;
	gbc1.fill = GridBagConstraints.BOTH;
	
	JPanel panel = new JPanel();
	panel.setBackground(Color.WHITE);
	gridbag1.setConstraints(panel, gbc1);
	topPanel.add(panel);
	
	topScrollPane.setViewportView(topPanel);
	
	splitPane.setTopComponent(topScrollPane);
	splitPane.setBottomComponent(bottomPanel);
	splitPane.setDividerLocation(210);
	
	setLayout(new BorderLayout());
	add(splitPane, BorderLayout.CENTER);
	
	((JSpinner.NumberEditor) serDesSpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
}
/**
 * The method builds the warning panel shown at the top of the form.
 *
 */
private void initTopPanel()
{
	warningPanel.setBackground(Color.WHITE);
	warningMessage.setForeground(UIConstants.INDIAN_RED);
	warningMessage.setBackground(Color.WHITE);
	
	BoxLayout warningLayout = new BoxLayout(warningPanel, BoxLayout.LINE_AXIS);
	warningPanel.setLayout(warningLayout);
	warningPanel.add(Box.createRigidArea(new Dimension(5,0)));
	warningPanel.add(warningMessage);
}
/**
 * The method manages the display of the UI control components of the SerDes form as sub panels.
 *
 */
private void initParametersPanel()
{
	serDesSpinnerModel = new SpinnerNumberModel(0,0,15,1);
	serDesSpinner.setModel(serDesSpinnerModel);
	
	Border lineBorder = BorderFactory.createLineBorder(Color.GRAY);
	parametersPanel.setBorder(BorderFactory.createTitledBorder(lineBorder, "Serdes Eye Default Run Parameters", 0, 0, font));
	parametersPanel.setBackground(UIConstants.WHITE_SMOKE);
	
	checkLaneReversedCheckBox.setBackground(UIConstants.WHITE_SMOKE);
	
	JPanel panel = new JPanel();
	panel.setBackground(UIConstants.WHITE_SMOKE);
	//Controls own layout
	GridBagLayout gridbag = new GridBagLayout();
	GridBagConstraints constraints = new GridBagConstraints();
	panel.setLayout(gridbag);
	constraints.insets = new Insets(4,4,2,4);	
	
	constraints.anchor = GridBagConstraints.LINE_START;
	constraints.fill = GridBagConstraints.BOTH;
	gridbag.setConstraints(portLabel, constraints);
	panel.add(portLabel);
	gridbag.setConstraints(portComboBox, constraints);
	panel.add(portComboBox);
	constraints.insets = new Insets(4,4,2,4);
	constraints.gridwidth = 1;
	constraints.gridheight = 1;
	constraints.gridx  = 0;
	constraints.gridy = 1;
	gridbag.setConstraints(serDesLabel, constraints);
	panel.add(serDesLabel);
	constraints.gridx = 1;
	gridbag.setConstraints(serDesSpinner, constraints);
	panel.add(serDesSpinner);
	constraints.gridwidth = 2;
	constraints.gridx = 3;
	constraints.gridy = 0;
	constraints.insets = new Insets(0,80,0,0);
	gridbag.setConstraints(checkLaneReversedCheckBox, constraints);
	panel.add(checkLaneReversedCheckBox);
	constraints.gridwidth = 1;
	constraints.fill = GridBagConstraints.HORIZONTAL;
	constraints.gridx = 3;
	constraints.gridy = 1;
	gridbag.setConstraints(voltageLabel, constraints);
	panel.add(voltageLabel);
	constraints.gridx = 4;
	constraints.insets = new Insets(0,10,0,0);
	gridbag.setConstraints(voltageSpinner, constraints);
	panel.add(voltageSpinner);
	
	lineBorder = BorderFactory.createLineBorder(Color.GRAY);
	autoCalibratePanel.setBorder(BorderFactory.createTitledBorder(lineBorder, "Auto-Calibrate Options", 0, 0, font));
	autoCalibratePanel.setBackground(UIConstants.WHITE_SMOKE);
	
	gridbag = new GridBagLayout();
	constraints = new GridBagConstraints();
	autoCalibratePanel.setLayout(gridbag);
	
	constraints.gridx = 0;
	constraints.gridy = 0;
	constraints.weightx = 1;
	constraints.anchor = GridBagConstraints.LINE_START;
	gridbag.setConstraints(autoCalibrateTipLabel, constraints);
	autoCalibratePanel.add(autoCalibrateTipLabel);
	
	constraints.gridy = 1;
	locationLabel.setText("  ");
	gridbag.setConstraints(locationLabel, constraints);
	autoCalibratePanel.add(locationLabel);
	
	//checkboxes
	JPanel checkBoxPanel = new JPanel();
	checkBoxPanel.setBackground(UIConstants.WHITE_SMOKE);
	checkBoxPanel.setLayout(new BoxLayout(checkBoxPanel, BoxLayout.LINE_AXIS));
	autoCalibRunAllLanesCheckBox.setBackground(UIConstants.WHITE_SMOKE);
	autoCalibRunAllPortsCheckBox.setBackground(UIConstants.WHITE_SMOKE);
	checkBoxPanel.add(autoCalibRunAllLanesCheckBox);
	checkBoxPanel.add(Box.createRigidArea(new Dimension(15,0)));
	checkBoxPanel.add(autoCalibRunAllPortsCheckBox);
	constraints.gridy = 2;
	gridbag.setConstraints(checkBoxPanel, constraints);
	autoCalibratePanel.add(checkBoxPanel);
	gridbag = new GridBagLayout();
	constraints = new GridBagConstraints();
	parametersPanel.setLayout(gridbag);
	constraints.insets = new Insets(4,4,2,4);
	
	constraints.gridx = 0;
	constraints.gridy = 0;
	constraints.anchor = GridBagConstraints.NORTHWEST;
	constraints.fill = GridBagConstraints.RELATIVE;
	gridbag.setConstraints(panel, constraints);
	parametersPanel.add(panel);
	constraints.weightx = 1;
	constraints.gridx = 0;
	constraints.gridy = 1;
	constraints.gridwidth = 2;
	constraints.fill = GridBagConstraints.BOTH;
	gridbag.setConstraints(autoCalibratePanel, constraints);
	parametersPanel.add(autoCalibratePanel);
}

/**
 * The method styles the command buttons and adds them to the button panel.
 *
 */
private void initButtonPanel()
{
	drawButton.setFont(font);
	cancelButton.setFont(font);
	buttonPanel.setBackground(Color.WHITE);
	drawButton.setBackground(UIConstants.AZURE);
	cancelButton.setBackground(UIConstants.AZURE);
	buttonPanel.add(drawButton);
	buttonPanel.add(cancelButton);
}

/**
 * The method renders the status messages and displays them as a panel in the bottom panel.
 *
 */
private void initStatusPanel()
{
	Font font = UIConstants.SERDES_EYE_FONT_1;
	iterationStatusLabel.setForeground(UIConstants.ROYAL_BLUE);
	iterationStatusValueLabel.setForeground(Color.RED);
	runStatusLabel.setForeground(UIConstants.ROYAL_BLUE);
	runStatusValueLabel.setForeground(Color.RED);
	iterationStatusLabel.setFont(font);
	iterationStatusValueLabel.setFont(font);
	runStatusLabel.setFont(font);
	runStatusValueLabel.setFont(font);
	
	JPanel iterationStatusPanel = new JPanel();
	iterationStatusPanel.setBackground(UIConstants.LIGHT_GRAY);
	
	iterationStatusPanel.add(iterationStatusLabel);
	iterationStatusPanel.add(iterationStatusValueLabel);
	JPanel spacerPanel = new JPanel();
	spacerPanel.setBackground(UIConstants.LIGHT_GRAY);
	JPanel runStatusPanel = new JPanel();
	runStatusPanel.setBackground(UIConstants.LIGHT_GRAY);
	runStatusPanel.add(runStatusLabel);
	runStatusPanel.add(runStatusValueLabel);
	statusPanel.setBackground(UIConstants.LIGHT_GRAY);
	statusPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
	statusPanel.add(iterationStatusPanel);
	statusPanel.add(spacerPanel);
	statusPanel.add(runStatusPanel);
}
/**
 *  The method adds the status panel and the chart to the bottom panel.
 */
private void initBottomPanel()
{
	bottomPanel.setLayout(new BorderLayout());
	bottomPanel.add(statusPanel, BorderLayout.NORTH);
	bottomPanel.add(serdesEyePanel, BorderLayout.CENTER);
}

 /**
 * Attaches the listeners to the check boxes, spinners and buttons of the form.
 *
 */
private void addActionListeners()
{
	// if "auto calibrate run on all ports" is checked, enforce that run on all lanes also needs to be checked 
	autoCalibRunAllPortsCheckBox.addItemListener(new ItemListener(){
		public void itemStateChanged(ItemEvent itemEvent)
		{
			try
			{
				// All ports implies all lanes. The listener below enforces the reverse by clearing
				// all ports when all lanes is cleared.
				int state = itemEvent.getStateChange();
				if(state == ItemEvent.SELECTED)
					autoCalibRunAllLanesCheckBox.setSelected(true);
			}
			catch(Exception e)
			{
				Constants.LOGGER.log(Level.SEVERE, "Error", e);
			}
		}
	});	
	// if "auto calibrate run on all lanes" is unselected, enforce that run on all ports should be unselected as well
	autoCalibRunAllLanesCheckBox.addItemListener(new ItemListener(){
		public void itemStateChanged(ItemEvent itemEvent)
		{
			try
			{
				int state = itemEvent.getStateChange();
				if(state != ItemEvent.SELECTED)
					autoCalibRunAllPortsCheckBox.setSelected(false);	
			}
			catch(Exception e)
			{
				Constants.LOGGER.log(Level.SEVERE, "Error", e);
			}
		}
	});	
	
	checkLaneReversedCheckBox.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent event)
		{
			islaneReversed = checkLaneReversedCheckBox.isSelected();
		}
	});
	
	backplaneCheckBox.addChangeListener(new ChangeListener(){
		public void stateChanged(ChangeEvent event)
		{
			// Backplane and UTP are kept opposite. Checking one clears and disables the other, and
			// UTP also clears and disables both clocking buttons. setSelected or setEnabled with
			// an unchanged value fires no change, so the two listeners stop calling each other.
			utpModeCheckBox.setSelected(!backplaneCheckBox.isSelected());
			utpModeCheckBox.setEnabled(!backplaneCheckBox.isSelected());
		}
	});
		
	utpModeCheckBox.addChangeListener(new ChangeListener(){
		public void stateChanged(ChangeEvent e){
			backplaneCheckBox.setSelected(!utpModeCheckBox.isSelected());
			backplaneCheckBox.setEnabled(!utpModeCheckBox.isSelected());
			commonClockRadioButton.setSelected(!utpModeCheckBox.isSelected());
			commonClockRadioButton.setEnabled(!utpModeCheckBox.isSelected());
			retransmitRadioButton.setSelected(!utpModeCheckBox.isSelected());
			retransmitRadioButton.setEnabled(!utpModeCheckBox.isSelected());
		}
	});
	
	voltageSpinner.addChangeListener(new ChangeListener() {
		public void stateChanged(ChangeEvent event)
		{
			// yIncrement is the row step of the sweep.
			yIncrement = (Integer) voltageSpinner.getValue();
		}
	});
	
	cancelButton.addMouseListener(new MouseAdapter(){
	 	public void mouseExited(MouseEvent event) {
	 		// While a draw runs the form shows the wait cursor. The default cursor is shown over
	 		// Cancel, and leaving Cancel brings the wait cursor back.
	 		if(draweyeClicked)
	 		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));		
	 	        }
	 	public void mouseEntered(MouseEvent event) {
	 		setCursor(Cursor.getDefaultCursor());
	         }
	 	public void mouseClicked(MouseEvent event) {
	 		// The flag lets the sweep loops and the DONE listener tell that the user cancelled.
	 		// cancel(true) also interrupts the worker and makes isCancelled() true for the sweep.
	 		operationCancelled = true;
	        if(backgroundWorker != null)
	        	backgroundWorker.cancel(true);
	             }
	 });
	drawButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
			boolean autoCalibRunAllLanes = autoCalibRunAllLanesCheckBox.isSelected();
			boolean autoCalibRunAllPorts = autoCalibRunAllPortsCheckBox.isSelected();
			
			// Only multi-lane runs ask for confirmation, and the all-ports box is always checked
			// together with all lanes.
			if(autoCalibRunAllLanes || autoCalibRunAllPorts)
			{
				String warnText = "<html>You are about to auto-calibrate eye for all lanes. This may take a while to complete." +
				"<br>Do you wish to proceed?</html>";
				int result = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(), 
						warnText, "Confirm to proceed", JOptionPane.YES_NO_OPTION);
				if(result == JOptionPane.YES_OPTION )
					autoCalibrateEye(autoCalibRunAllLanes, autoCalibRunAllPorts);
			}
			else
			{
				simpleEyeCalibrate();
			}
			}
		});
	
	// validates the selected loopback mode and opens the slave options popup
	selectEepromButton.addActionListener(new ActionListener()
	{
		public void actionPerformed(ActionEvent event)
		{
			boolean backPlaneChecked = false;
			boolean commonClockChecked = false;
			if(!backplaneCheckBox.isSelected() && !utpModeCheckBox.isSelected())
			{
				PdeLogHandler.log(Level.WARNING, LoggerMode.UI, "Please select one loopback mode.");
				return;
			}
			else
			{
				if(backplaneCheckBox.isSelected())
				{
					if(!commonClockRadioButton.isSelected() && !retransmitRadioButton.isSelected())
					{
						PdeLogHandler.log(Level.WARNING, LoggerMode.UI, "Please select one of the options available in backplane slave loopback mode");
						return;
					}
					else
					{
						backPlaneChecked = true;
						if(commonClockRadioButton.isSelected())
						{
							commonClockChecked = true;
						}
						else if(retransmitRadioButton.isSelected())
						{
							commonClockChecked = false;
						}
					}
				}
				else
				{
					backPlaneChecked = false;
				}
			}
			
			// The popup is created on the first click only. Later clicks show it again with the
			// loopback flags and link speed captured at that first click.
			if(slaveOptionsPopup == null)
				slaveOptionsPopup = new PecScoutSerdesSlaveOptions(parametersPanel, deviceProxy, linkSpeed, backPlaneChecked, commonClockChecked);
		
			slaveOptionsPopup.setVisible(true);
		}
	});
}
/**
 * The listener responds to port selection events.
 * It sets the serdes spinner range and the link speed from the lane status of the selected port
 * and enables the buttons only if the port has lanes.
 *
 */
private ItemListener portComboListener = new ItemListener()
	{
	    public void itemStateChanged(ItemEvent e)
	    {
	    	// Each selection starts from 0..0. If the lane status query fails, numUp and numDown
	    	// stay 0 and the port is handled as having no lanes.
	    	serDesSpinnerModel.setMaximum(0);
	    	serDesSpinnerModel.setValue(0);
	    	// Null during the setSelectedIndex(-1) deselection and after removeAllItems.
	    	if(portComboBox.getSelectedItem() == null)
	    		return;
	    	int port = (Integer)portComboBox.getSelectedItem();
					
			ArrayList list = null;
			try
			{
				PecQueryLaneStatusFactory f = PecQueryLaneStatusFactory.getFactory(deviceProxy.getKey());
				list = f.getLaneStatusFields(deviceProxy.getKey());
			}
			catch(PdeUnsupportedException pue)
			{
			    Constants.LOGGER.log(Level.SEVERE, "Exception!", pue);
			}
			catch(PdeUnknownPortConfigException pupce)
			{
			    Constants.LOGGER.log(Level.SEVERE, "Exception!", pupce);
			}
			catch(PdeUnknownDeviceException pude)
			{
			    Constants.LOGGER.log(Level.SEVERE, "Exception!", pude);
			}
			catch(RemoteException re)
			{
			    Constants.LOGGER.log(Level.SEVERE, "Exception!", re);
			}
			catch(DeviceProxyException dpe)
			{
			    Constants.LOGGER.log(Level.SEVERE, "Exception!", dpe);
			}
			catch(PdeRegisterAccessException prae)
			{
			    Constants.LOGGER.log(Level.SEVERE, "Exception!", prae);
			}
			int numUp = 0;
			int numDown = 0;
			if(list != null)
			{
	            for(int i = 0; i < list.size(); i++)
	            {
	                PdeLaneStatusObj field = (PdeLaneStatusObj)list.get(i);
	                if(field.getPortNum() == port)
	                {
	                	numUp = field.getNumLanesUp();
	                	numDown = field.getNumUnused();
	                	break;
	                }
	            }
			}
			
			if(numUp == 0)
			{
				// With no lanes up, the port's maximum link speed is used instead of the current
				// one. linkSpeed is passed to the slave options popup and stored in saved files.
				linkSpeed = portInfoMap.get(port).getMaxLinkSpeed();
			}
			else
			{
				linkSpeed = portInfoMap.get(port).getLinkSpeed();
			}				
			// Example: 4 lanes up and 4 unused give lanes 0..7. For a port without lanes the range
			// becomes -1..-1.
			serDesSpinnerModel.setMaximum(numUp + numDown - 1);
			// if the port has no lanes, the spinner holds -1 and drawing is disabled
			if(numUp + numDown > 0)
			{
				serDesSpinnerModel.setMinimum(0);
				drawButton.setEnabled(true);
				cancelButton.setEnabled(true);
				serdesEyePanel.saveButtonEnabled(true);
			}
			else
			{
				serDesSpinnerModel.setMinimum(-1);
				serDesSpinnerModel.setValue(-1);
				drawButton.setEnabled(false);				
				cancelButton.setEnabled(false);
				serdesEyePanel.saveButtonEnabled(false);
			}	
			if((Integer)serDesSpinnerModel.getValue() == -1 )
				return;	    		
	    }
	};
	
	/**
	 * The listener moves the serdes spinner from -1 back to 0.
	 *
	 */ 
	private ChangeListener serdesSpinnerListener = new ChangeListener()
	{
	    public void stateChanged(ChangeEvent e)
	    {
	    	// -1 marks a port without lanes, and a change landing on -1 is moved to 0.
	    	if( (Integer)serDesSpinnerModel.getValue() == -1 )
	    	{
	    		serDesSpinnerModel.setValue(0);
	    		return;
	    	}	    		
	    }
	};

private void enableDisableControls(boolean isEnabled)
{
	enableTopPanel(isEnabled);
	drawButton.setEnabled(isEnabled);
	serdesEyePanel.saveButtonEnabled(isEnabled);
	serdesEyePanel.graphPanelEnabled(isEnabled);
	serdesEyePanel.plotTypeButtonEnabled(isEnabled);
}
/**
 * Returns the status line of the form.
 * @return String the device mode, location and PCI identifiers of the device,
 * or "Serdes Eye Width" if no device is set
 *
 */

public String getStatus() {
    	String status = "Serdes Eye Width";
    	// All ids are shown as upper-case hex without 0x. Example: PCI bus 10 shows as "Bus: A".
    	if(deviceKey != null)
    	{
	    	String busType = deviceKey.isI2cDevice()? "[I2C]" : "[PCI{e}] ";
	    	status = deviceMode.toString() + ": " + deviceKey.getDeviceLocation() + ", " + busType
			+ " Device Id: " + Integer.toHexString(deviceKey.getPciDeviceId()).toUpperCase()
			+ " Vendor Id: " +  Integer.toHexString(deviceKey.getPciVendorId()).toUpperCase()
			+ " Bus: " + Integer.toHexString(deviceKey.getPciBus()).toUpperCase()
			+ " Function: " + Integer.toHexString(deviceKey.getPciFunction()).toUpperCase()
			+ " Slot: " + Integer.toHexString(deviceKey.getPciSlot()).toUpperCase();
    	}
    	return status;
}

private boolean validateAndReadData(boolean isAutoCalibrate, String port, int serdes ) 
	throws PdeRegisterAccessException, RemoteException, DeviceProxyException
{
	if(PecFormManager.getMgr().getDeviceExplorer().getRemoteDeviceList() == null)
	{
		showErrorMessage("Error Drawing Eye", "There are no plx devices available on the system");
		Constants.LOGGER.log(Level.WARNING, "There are no plx devices available on the system");
		return false;
	}
	if(deviceProxy == null)
	{
		showErrorMessage("Error Opening Device File", "Please select a device first.");
		Constants.LOGGER.log(Level.WARNING, "Please select a device first.");
		return false;
	}
	
	String portText = (isAutoCalibrate ? port : portComboBox.getSelectedItem().toString());	
	// In auto-calibrate mode the port and lane come from the arguments; otherwise they come from
	// the combo box and spinner.
	serdesSel = isAutoCalibrate ? serdes : (Integer) serDesSpinner.getValue();
	if(portText == null || portText.equals(""))
	{
		showErrorMessage("Error","Please select a station.");
		Constants.LOGGER.log(Level.WARNING, "Please select a station.");
		cleanup();
		return false;
	}
	// The port listener puts -1 in the spinner when the selected port has no lanes.
	if(serdesSel == -1)
	{
		showErrorMessage("Error","Invalid serdes!");
		Constants.LOGGER.log(Level.WARNING, "Invalid serdes!");
		return false;
	}
	if(delayCyclesField.getText().equals(""))
	{
		sleepInterval = DEFAULT_SLEEP_INTERVAL;
	}
	else
	{
		// Non-numeric delay text throws NumberFormatException out of this method.
		sleepInterval = Integer.parseInt(delayCyclesField.getText());
	}

	portSel = Integer.parseInt(portText);
	//stat reg selection logic
	stationSel = portSel/8;
	// Capella families put four ports in a station instead of eight, so port 9 is in station 1
	// normally and in station 2 on Capella. stationSel indexes StationBaseAddresses, so a station
	// past its end throws ArrayIndexOutOfBoundsException on the next line.
	if(	(deviceKey.getDeviceFamily().equals(PdeDeviceFamily.CapellaDeviceFamily)) || (deviceKey.getDeviceFamily().equals(PdeDeviceFamily.Capella2DeviceFamily)) )
	{
		stationSel = portSel/4;
	}
	stationBaseAddr = StationBaseAddresses[stationSel];
	// find the actual serdes from the port/lane map
	actualSerdesSel = determineActualSerdes(serdesSel, stationSel, portSel); 		
	// The quad comes from the actual serdes modulo 16 divided by 4, and the lane bank from the
	// actual serdes modulo 4 plus 1 (LANE0..LANE3). Example: actual serdes 13 gives quad 3 and
	// index 2, i.e. LANE1. An actual serdes of -1 gives quad 0 and index 0, i.e. CMU0, because
	// Java's remainder keeps the sign.
	quadSel = (actualSerdesSel%16)/4;
	
	laneInQuad = AHB_BANKS.values()[(actualSerdesSel % 4) + 1];
	// The 3-bit reversed bank ordinal is the lane selector written with CMU0 register 0xb.
	// LANE0..LANE3 give 4, 2, 6 and 1.
	laneReversed = (int) reverseBits(laneInQuad.ordinal(), 3);

	updateStatusMsg("Reading parameters... DONE");	
	return true;
}

private void autoCalibrateEye(boolean autoCalibAllLanes, boolean autoCalibAllPorts)
{
	isAutoCalibrating = true;
 	 backgroundWorker  = new SwingWorker<Void, Void>(){
			/*
			 * Draws the eye of every active lane of the selected port, or of all ports,
			 * and saves each one to an .eye file.
			 */
	protected Void doInBackground() throws Exception
	{
		List<Integer> ports = new ArrayList<Integer>();
		if(autoCalibAllPorts)
		{
			// Ports are run in portInfoMap key order. A non-numeric selection ends the run with no
			// ports.
			ports.addAll(portInfoMap.keySet());
		}
		else
		{
			String port = portComboBox.getSelectedItem().toString();
			try{
			ports.add(Integer.parseInt(port));
			}
			catch(Exception e)
			{
				Constants.LOGGER.log(Level.SEVERE, "Error", e);
				return null;
			}
		}
		
		// Cleared here, so a cancel flag set before this point is dropped.
		operationCancelled = false;
		for(Integer port : ports)
		{
			if(operationCancelled)
				break;
			//get the number of active lanes
			ArrayList list = null;
			try
			{
				PecQueryLaneStatusFactory f = PecQueryLaneStatusFactory.getFactory(deviceProxy.getKey());
				f = PecQueryLaneStatusFactory.getFactory(deviceProxy.getKey());
				list = f.getLaneStatusFields(deviceProxy.getKey());
			}
			catch(PdeUnsupportedException pue)
			{
			    Constants.LOGGER.log(Level.SEVERE, "Exception!", pue);
			}
			catch(PdeUnknownPortConfigException pupce)
			{
			    Constants.LOGGER.log(Level.SEVERE, "Exception!", pupce);
			}
			catch(PdeUnknownDeviceException pude)
			{
			    Constants.LOGGER.log(Level.SEVERE, "Exception!", pude);
			}
			catch(RemoteException re)
			{
			    Constants.LOGGER.log(Level.SEVERE, "Exception!", re);
			}
			catch(DeviceProxyException dpe)
			{
			    Constants.LOGGER.log(Level.SEVERE, "Exception!", dpe);
			}
			catch(PdeRegisterAccessException prae)
			{
			    Constants.LOGGER.log(Level.SEVERE, "Exception!", prae);
			}
			int numUp = 0;
			int numDown = 0;
			if(list != null)
			{
				for(int i = 0; i < list.size(); i++)
	            {
	                PdeLaneStatusObj field = (PdeLaneStatusObj)list.get(i);
	                if(field.getPortNum() == port)
	                {
	                	numUp = field.getNumLanesUp();
	                	numDown = field.getNumUnused();	                	
	                	break;
	                }
	            }
				
				// Lanes 0..numUp + numDown - 1 are run in turn. The combo box and spinner are
				// moved to each lane so that dumpData records that port and lane in the file.
				if(numUp+numDown > 0)
				{
					// for each active lane
					for(int i = 0; i <= numUp + numDown - 1; i++)
					{
						portComboBox.setSelectedItem(port);
						serDesSpinner.setValue(i);
						try
						{
							if(validateAndReadData(true, port.toString(), i))
							{							
								serdesEyePanel.recreateChart();
								drawEye();
								// A cancel during the lane breaks out before this lane's file is
								// written.
								if(operationCancelled)
									break;
							}
						}
						catch (PdeRegisterAccessException prae)
						{
							PdeLogHandler.logError(LoggerMode.BOTH, prae);
						}
						catch (RemoteException re) 
						{
							PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Unable to connect to server.", re);
						}
						catch (DeviceProxyException dpe)
						{
							PdeLogHandler.logError(LoggerMode.BOTH, dpe);
						}
						
						//now generate eye file				  
						try 
						{
							
							// eye file : PDE_PATH + deviceid_Serdes/ + deviceid_ + portnum + _ + serdes + .eye
							
							String fileName = Constants.PDE_PATH + Integer.toHexString(deviceProxy.getKey().getPciDeviceId()) +"_Serdes" + File.separator+ Integer.toHexString(deviceProxy.getKey().getPciDeviceId()) + "_" + port + "_"+ i + ".eye";
							updateLocationTxt("\t"+fileName);
						    // Snapshots the form and stores references to the current result
						    // lists, which the next lane's run clears.
						    dumpData();
						    PdeEyeDiagramWriter eyewriter = new PdeEyeDiagramWriter(fileName);
						    if(eyewriter.openDevice(deviceProxy.getDevice(), data) == PdeDeviceAccessStatus.SUCESS)
						    	eyewriter.closeDevice();
						    
						} 
						catch (Exception e) 
						{
							Constants.LOGGER.log(Level.SEVERE, "Exception", e);
						}
					}
				}	         				    
			}
			
		}
		return null;
	}
	
	@Override
       	protected void done()
	{
		// a cancelled SwingWorker also ends in done()
		if(isCancelled())
		{   PecFormManager.getMgr().setStatusMessageBoxMessage("Operation stopped by the user!");
			PecFormManager.getMgr().showStatusMessageBox(true);
			PecFormManager.getMgr().showStatusMessageBox(true, 1000);
		}
		cleanup();
	}
	
	private void publish() 
	{
	}

	protected void process(List<Void> chunks) 
	{
		super.process(chunks);
	}
 
	};
 backgroundWorker.execute();
 // A SwingWorker delivers state changes on the event dispatch thread, and this method runs on it,
 // so a listener added after execute() still receives DONE.
 backgroundWorker.addPropertyChangeListener(new PropertyChangeListener()
	{
		
		public void propertyChange(final PropertyChangeEvent evt)
		{
		    if(evt.getPropertyName().equalsIgnoreCase("state")  && evt.getNewValue() == SwingWorker.StateValue.DONE )
		    {
		    	updateStatusMsg("Clearing registers...");
		    	if(!operationCancelled)
		    	{
		    		displayRunResults();
		    	}
		    	PecFormManager.getMgr().resetProgress();
		    	cleanup();
		    	if(operationCancelled)
				{
					updateStatusMsg("Operation cancelled by user.");
				}
				else
				{
					updateStatusMsg("Serdes test complete.");
				}	
		    }
		}		
	});
 }	

private void simpleEyeCalibrate()
{
	backgroundWorker = new SwingWorker<Void, Void>()
	{
	        /*
	         * Draws the eye of the lane selected in the form.
	         */
	    protected Void doInBackground()
	    {
	    	try
	    	{
		    	// The port and lane arguments are ignored in manual mode; the form's selection is
		    	// used.
		    	if(validateAndReadData(false, "0", 0))
		    	{
		    		operationCancelled = false;
					drawEye();
		    	}
	    	}
	    	catch (PdeRegisterAccessException prae)
			{
				PdeLogHandler.logError(LoggerMode.BOTH, prae);
			}
			catch (RemoteException re) 
			{
				PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Unable to connect to server.", re);
			}
			catch (DeviceProxyException dpe)
			{
				PdeLogHandler.logError(LoggerMode.BOTH, dpe);
			}
			catch (Exception e)
			{
				PdeLogHandler.logError(LoggerMode.BOTH, e);
			}
	    	return null;
	    }
	
	    @Override
	    protected void done()
	    {
	    	// a cancelled SwingWorker also ends in done()
	    	if(isCancelled())
			{   PecFormManager.getMgr().setStatusMessageBoxMessage("Operation stopped by the user!");
				PecFormManager.getMgr().showStatusMessageBox(true);
				PecFormManager.getMgr().showStatusMessageBox(true, 1000);
			}
	        cleanup();
	    }
	    				
	    private void publish() 
		{
		}
	
		protected void process(List<Void> chunks) 
		{
		    super.process(chunks);
		}
	 
	};
     backgroundWorker.execute();
     backgroundWorker.addPropertyChangeListener(new PropertyChangeListener()
     {
    	 
		public void propertyChange(final PropertyChangeEvent evt)
		{
		    if(evt.getPropertyName().equalsIgnoreCase("state") && evt.getNewValue() == SwingWorker.StateValue.DONE)
		    {
		    	updateStatusMsg("Clearing registers...");
		    	if(!operationCancelled)
		    	{
		    		displayRunResults();
		    	}
		    	PecFormManager.getMgr().resetProgress();
		    	cleanup();
		    	if(operationCancelled)
				{
					updateStatusMsg("Operation cancelled by user.");
				}
				else
				{
					updateStatusMsg("Serdes test complete.");
				}	
		    }
		}		
    });
}


/**
 * Measures the eye of the selected lane and draws it as a scatter chart.
 * The controls are disabled while the measurement runs.
 */
private void drawEye()
{
// draweyeClicked drives the Cancel cursor handling. It and the disabled controls are reset by
// cleanup when the worker finishes.
draweyeClicked = true;	
runOutList.clear();
serdesEyePanel.resetGraph();
//disable buttons till diagram is drawn
enableDisableControls(false);
setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
PecFormManager.getMgr().setProgressVisible(true);
int progressIncrementFactor = 5;
updateStatusMsg("Determining eye width");
PecFormManager.getMgr().setProgressPercent(progressIncrementFactor);

try
{
	updateIterationStatus("Port " + portSel + ", Lane " + serdesSel);
	updateStatusMsg("Determining eye width for lane " + serdesSel);
	RunOutObject obj = determineEyeWidth(0);
	
	if(!operationCancelled)
	{
			// The chart and runOutList are updated only when the run was not cancelled.
			// RunOutObject keeps 0 for everything but laneNum.
			serdesEyePanel.drawScoutGraph(dataList, "" );
		obj.laneNum = serdesSel;
		runOutList.add(obj);
	}
}
catch(Exception ex)
{
	PdeLogHandler.logError(LoggerMode.BOTH, "PDE : " + ERROR_TITLE, ex);
}

}

/**
 * Logs the lanes whose eye the last run drew.
 */
private void displayRunResults()
{
	for(RunOutObject result : runOutList)
	{
		PdeLogHandler.log(Level.INFO, LoggerMode.FILE, "Serdes eye drawn for port " + portSel + ", lane " + result.laneNum);
	}
}

/* Clean up after completion or interruption 
 */
private void cleanup()
{
	setCursor(Cursor.getDefaultCursor());
	isAutoCalibrating = false;
	draweyeClicked = false;
	enableDisableControls(true);
	PecFormManager.getMgr().showStatusMessageBox(false);				
}
      
/**
 * Determine the actual serdes sel by reading from the register that keeps track of the physical lane to port and logical lane mapping.
 */

private int determineActualSerdes(int tmpSerdesSel, int tmpStationSel, int tmpPortSel) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
{
	int actual = tmpSerdesSel;
	long portConfigInt = 0;
	boolean isPortReversed = false;
	
	// -1 is returned while stPortsLinkWidthMap is unset; only the non-offline constructor fills
	// it.
	if(stPortsLinkWidthMap == null)
		return -1;
	
	//read the port config map
	long value = deviceProxy.readMmapRegisterDirect(CYGNUS_PORT_CONFIG_REGISTER_ADDR);
	if(value != -1)
	{
		// Each station owns a 3-bit field at bit 3 * station. Example: value 0x1A at station 1
		// gives (0x1A & 0x38) >>> 3 = 3. Stations above 5 keep shift 0, and a read of -1 leaves
		// portConfigInt at 0.
		int mask = 7;// i.e 000...111 which is 3 bits
		byte shift = 0;
		switch(tmpStationSel)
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
		portConfigInt = value & (mask << shift);
		portConfigInt = portConfigInt >>> shift;
	}
	// port config key is <device id>:<port config>:<station num>
	String key = Integer.toHexString(deviceKey.getPdeDevType().getDeviceId()) + ":" + 
	Long.toHexString(portConfigInt)+ ":" +
	Integer.toString(tmpStationSel);
	
	// The key looks like "<device id hex>:<config hex>:<station>". If no entry matches tmpPortSel,
	// obj stays null and obj.getLanes() throws NullPointerException.
	PdePortConfigObj[] portConfigArr = (PdePortConfigObj[]) PdeMgrFactory.getInstance().getPortCfgMgr().getObjectByKey(key);
	//now search for the selected port
	PdePortConfigObj obj = null;
	for(int i = 0; i < portConfigArr.length; i ++)
	{
		if(portConfigArr[i].getPortNum() == tmpPortSel)
		{
			obj = portConfigArr[i];
			break;
		}
	}
	
	//determine if the port is reversed
	value = deviceProxy.readMmapRegisterDirect(stationBaseAddr + 0x220);
	Constants.LOGGER.log(Level.FINEST, "Checking for port reversal in Addr = " + Long.toHexString(stationBaseAddr + 0x220)+ ", value= " + Long.toHexString(value));	
	// Bit 30 of the station's 0x220 register marks the port as reversed.
	long portReversedInt = (value & 0x40000000) >>> 30;
	isPortReversed = portReversedInt == 1;
	Constants.LOGGER.log(Level.FINEST, "isPortReversed = " + isPortReversed);	
	
	// lanes of the port as "<first lane>-<last lane>"
	String lanes[] = obj.getLanes().split("-");
	//if the port spans a lane range, take lane or port reversal into account
	if(lanes.length == 2)
	{		
		// The lane-reversed check box takes precedence over the port reversal bit. Example for
		// lanes "4-7" and lane 1: lane reversed gives 7 - 1 = 6, port reversed also gives 6 after
		// the swap, and otherwise the result is 4 + 1 = 5.
		if(islaneReversed)
		{
			actual = Integer.parseInt(lanes[1]) - tmpSerdesSel;
		}
		else
		{
			if(isPortReversed)
			{
				String tmpStr = lanes[0];
				lanes[0] = lanes[1];
				lanes[1] = tmpStr;
				//reverse the lanes array for reading the actual low lane of the link
				actual = Integer.parseInt(lanes[0]) - tmpSerdesSel;
			}
			else
			{
				actual = tmpSerdesSel + Integer.parseInt(lanes[0]);
			}
		}
	}
	else
	{
		// A single-lane port maps every logical lane to that one lane.
		actual = Integer.parseInt(lanes[0]);
	}
	
	Constants.LOGGER.log(Level.FINEST, "tmpSerdesSel = " + tmpSerdesSel + ", actual serdes = " + actual );
	return actual;
}

/**
 * This method enables or disables the controls of the top panel based upon
 * input value
 * 
 * @param b - true if the components are to be enabled false otherwise
 *
 */
private void enableTopPanel(boolean b) 
{ 
		autoCalibRunAllLanesCheckBox.setEnabled(b);
		autoCalibRunAllPortsCheckBox.setEnabled(b);
		backplaneCheckBox.setEnabled(b);
		checkLaneReversedCheckBox.setEnabled(b);
		commonClockRadioButton.setEnabled(b);
		portComboBox.setEnabled(b);
		serDesSpinner.setEnabled(b);
		voltageSpinner.setEnabled(b);	
}

public void openEyeDiagram() 
{	
	if(data != null && data.size() > 0)
	{
		try {
		
			// Entries follow dumpData's order: 0 device key (not read), 1 port, 2 lane, 3 delay
			// text, 4 voltage, 5 gradient flag, 6 link speed, 7 eye_delay_90, 8 eye_delay_270, 9
			// scatter list and 10 gradient map. A missing entry or a wrong type is logged as an
			// error opening the diagram.
			int i = 1;
	    portComboBox.removeAllItems();
		portComboBox.addItem(data.get(i));
		portComboBox.setSelectedIndex(0);
		i ++;
	    int value = Integer.parseInt(data.get(i).toString());
		// Setting min, max and value to the saved lane, with step 0, pins the spinner to that
		// value.
		serDesSpinnerModel.setValue(value);
		serDesSpinnerModel.setMaximum(value);
		serDesSpinnerModel.setMinimum(value);
		serDesSpinnerModel.setStepSize(0);
		i++;			          
		delayCyclesField.setText(data.get(i).toString());
		i ++;

		value = Integer.parseInt(data.get(i).toString());
	    voltageSpinnerModel.setValue(value);
		voltageSpinnerModel.setMaximum(value);
		voltageSpinnerModel.setMinimum(value);
		voltageSpinnerModel.setStepSize(0);
	    
	    i ++;
	    isGradientPlot = (Boolean) data.get(i);
	    i ++;
	    linkSpeed = (Integer) data.get(i);
	    	    
	    i ++;
	    eye_delay_90 = (Long) data.get(i);
	    i ++;
	    eye_delay_270 = (Long) data.get(i);
	    
	    // The bounds are kept in ascending order whichever phase delay is larger.
	    LowerEyeDelayBound = eye_delay_90;
		UpperEyeDelayBound = eye_delay_270;
		if(eye_delay_270 < eye_delay_90)
		{
			LowerEyeDelayBound = eye_delay_270;
			UpperEyeDelayBound = eye_delay_90;						
		}
		i ++;
		dataList = (List<SerdesPointPair>) data.get(i);
		Constants.LOGGER.info("DATA SIZE =" + dataList.size());
		i ++;
		gradientDataList = (SortedMap<Integer, SortedMap<Integer, Integer>>) data.get(i);
		Constants.LOGGER.info("GRADIENT DATA SIZE =" + gradientDataList.size());
			if(isGradientPlot)
				serdesEyePanel.drawScoutGradientGraph(gradientDataList, "");
			else serdesEyePanel.drawScoutGraph(dataList, "" );
		
	}catch (Exception e) {
		PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Error opening eye diagram.", e);
	}
	}
}

/**
 * The method measures the eye of the selected lane by sweeping the eye delay (x)
 * and the comparator offset (y) and counting the errors at each point.
 * The points are collected in dataList and gradientDataList.
 * 
 * @return RunOutObject - the run result of the lane
 */

private RunOutObject determineEyeWidth(int progressIncrementFactor) throws RemoteException, PdeRegisterAccessException, DeviceProxyException
{
	long regValues[] = new long[StationBaseAddresses.length];
	RunOutObject obj = new RunOutObject(0,0,0,0);
 	
 	// Both result collections are emptied in place. An earlier dumpData result refers to these
 	// same objects.
 	gradientDataList.clear();
 	dataList.clear();
	try
	{
		saveRegisterData();
        ahbWrite(AHB_BANKS.CMU0, 0xb, 0x80 | laneReversed);														
				
	    // Check the active rate
		int rate = portInfoMap.get(portSel).getLinkSpeed();
		// gen3 is rate - 1 and widens the sweep by 10 delay steps per unit on each side. Rate 1
		// gives no widening and rate 2 gives 10 on each side. gen3 must be set before calibrateX,
		// which skips 9 * gen3 delays at each 128 boundary.
		gen3 = rate - 1;
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, 
				"Detected rate gen" + rate + " on lane " + laneInQuad);
		// Rates are 1 to 3 for Gen1 to Gen3. Any other rate (0 for an unknown speed) would give a
		// negative gen3, so the run ends here, before any lane register is changed.
		if(rate < 1 | rate > 3)
		{
			PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, 
			"Cannot render eye for rate gen" + rate + ", exiting\n\n");
			return obj;
		}
					
		// Set bit 8 of the station register at 0x350
		long reg =  deviceProxy.readMmapRegisterDirect(stationBaseAddr + 0x350);
		reg = reg | 0x100;
		deviceProxy.writeMmapRegister(stationBaseAddr + 0x350, reg);

		// Read before any latch write, so the per-row pulse and the per-column restore return
		// RXEQ_OVR_LATCH to this value.
		long orig_rxeq_ovr_latch = ahbRead(laneInQuad, RXEQ_OVR_LATCH);

		ahbWrite(AHB_BANKS.COMMLANE, 0x8e, 0x41); 
		// Capella families take the CMU0 0xb select without the lane bits and need the lane
		// selector written to CMU0 0x100. Other families OR it into 0xb. The same split recurs
		// before every counter read below.
		if(deviceKey.getDeviceFamily().equals(PdeDeviceFamily.CapellaDeviceFamily) || deviceKey.getDeviceFamily().equals(PdeDeviceFamily.Capella2DeviceFamily) )
		{
			ahbWrite(AHB_BANKS.CMU0, 0xb, 0xd8);	
			ahbWrite(AHB_BANKS.CMU0, 0x100, laneReversed);	
		}
		else
		{
			ahbWrite(AHB_BANKS.CMU0, 0xb, 0xd8 | laneReversed);
		}

		// Builds an eight-bit value from CMU0 0xff bits 0-1 (as bits 6-7) and 0xf0 bits 2-7 (as
		// bits 0-5), then subtracts 0x80 to centre it to -128..127. Example: 0xff = 0x2 and 0xf0 =
		// 0x40 give 0x90 - 0x80 = 0x10.
		long cmp1_offset = ((ahbRead(AHB_BANKS.CMU0, 0xff) & 0x3) << 6);
		cmp1_offset = cmp1_offset | ((ahbRead(AHB_BANKS.CMU0, 0xf0) & 0xfc) >>> 2);
		cmp1_offset = cmp1_offset - 0x80;							

		resetRegisters();

		updateStatusMsg("Initializing calibration parameters..");
		
		// save and clear the 0x220 register of every station on Draco; restored after the run
		if(deviceKey.getDeviceFamily().equals(PdeDeviceFamily.DracoDeviceFamily) )
		{
			// Draco only: each station's 0x220 value is saved and the register zeroed for the run.
			// A station whose read fails is left unwritten, and its slot in regValues stays 0,
			// which is the value the restore writes to it.
			for(int i=0; i<StationBaseAddresses.length; i++)
			{			
				try
				{
					regValues[i] =  deviceProxy.readMmapRegisterDirect(StationBaseAddresses[i] + 0x220);
				}
				catch(Exception e)
				{
					Constants.LOGGER.log(Level.SEVERE, "Exception!", e);
					continue;
				}

				deviceProxy.writeMmapRegister(StationBaseAddresses[i] + 0x220,0);
			}
		}
		
		initializeXCalibrationParams();
						
		updateStatusMsg("Calibrating eye delay for phases..");
		calibrateX(1);
						
		initializeYCalibrationParams();

		updateStatusMsg("Beginning serdes eye test");
						
		progressIncrementFactor = 1;
					
		Constants.LOGGER.info("EYE Delya 90 = " + eye_delay_90 + ", eye delay 270 =" + eye_delay_270);
		Constants.LOGGER.info("LowerEyeDelayBound = " + LowerEyeDelayBound + ", UpperEyeDelayBound =" + UpperEyeDelayBound);
		// The columns run from eye_delay_90 - 10*gen3 up to, but not including, eye_delay_270 +
		// 10*gen3. Example: 90 at 40, 270 at 120 and gen3 1 give columns 30..129, which is 100
		// columns.
		LowerEyeDelayBound = eye_delay_90 - (10*gen3);
		UpperEyeDelayBound = eye_delay_270 + (10*gen3);
					
		// sweep over x axis
		for(long col = eye_delay_90 - (10*gen3) ; col < eye_delay_270 + (10*gen3) ; col += 1)
		{
			updateStatusMsg("Iterating for eye delay " + col);
			// Cancellation is checked per column and per row. The row-level break only leaves the
			// inner loop, and the check here on the next column ends the sweep.
			if(backgroundWorker.isCancelled())
			{
				updateStatusMsg("Serdes Eye: Operation cancelled by user!");
				break;
			}
			if( (col % 2) == 0 )
				PecFormManager.getMgr().setProgressIncrement(2);
			// The delay goes out bit-reversed over 10 bits. The low byte goes into EYE_DLY0 and
			// bits 8-9 into bits 0-1 of EYE_DLY1, with the other bits kept. Example: col 3 becomes
			// 0x300, so 0x00 goes to DLY0 and 3 to DLY1.
			long eye_delay_val = reverseBits(col, 10);
			ahbWrite(laneInQuad, AHB_LN_EYE_DLY0, eye_delay_val & 0x00FF);
			long val = ahbRead(laneInQuad, AHB_LN_EYE_DLY1);
			val = updateRegisterValue((eye_delay_val & 0x0300) >>> 8, 3, val);												
			ahbWrite(laneInQuad, AHB_LN_EYE_DLY1, val);
						
			// Add the sample delay fixup
			ahbWrite(AHB_BANKS.COMMLANE, 0xba, orig_eyescanshift | 0x01);

			// One map per column, keyed by plotted y, holds that column's error counts for the
			// gradient chart. Rows run 0..255 in steps of yIncrement (1-10 from the voltage
			// spinner), so a step of 10 gives 26 rows: 0, 10, ..., 250.
			SortedMap<Integer, Integer> yMap = new TreeMap<Integer, Integer>();
			
			// sweep over y axis
			for(long row = 0; row < YUpperBound; row = row + yIncrement)
			{		
				if(backgroundWorker.isCancelled())
				{
					updateStatusMsg("Serdes Eye: Operation cancelled by user!");
					break;
				}
				// set the cmp_offset
				long cmp_offset = reverseBits(row,8);
				// The row is written bit-reversed as the comparator offset, so row 1 becomes 0x80
				// and row 0x80 becomes 1.
				cmp_offset = cmp_offset & 0x00FF;
						
				// After the offset is set, bit 2 of RXEQ_OVR_LATCH is pulsed to latch it. The eye
				// scan counters are then enabled with bit 7 and disabled again with bit 7 clear at
				// the end of the row.
				ahbWrite(AHB_BANKS.COMMLANE, 0xd0, cmp_offset);						

				// set RXEQ_OVR_LATCH
				ahbWrite(laneInQuad, RXEQ_OVR_LATCH, orig_rxeq_ovr_latch | 0x04);

				// Release latch
				ahbWrite(laneInQuad, RXEQ_OVR_LATCH, orig_rxeq_ovr_latch);

				//Enable Eye Scan Counters
				ahbWrite(AHB_BANKS.COMMLANE, QAHB_LN_EYE_SCAN_CTR_EN, orig_eye_scan_ctr_en | 0x80);

				if(deviceKey.getDeviceFamily().equals(PdeDeviceFamily.CapellaDeviceFamily) || deviceKey.getDeviceFamily().equals(PdeDeviceFamily.Capella2DeviceFamily) )
				{
					ahbWrite(AHB_BANKS.CMU0, 0xb, 0x80);	
					ahbWrite(AHB_BANKS.CMU0, 0x100, laneReversed);	
				}
				else
				{
					ahbWrite(AHB_BANKS.CMU0, 0xb, 0x80 | laneReversed);
				}
								
				// The error count is built from three read-outs into a 16-bit value. This first
				// read fills bits 0-5: 0xff bits 0-1 go to bits 4-5 and 0xf0 bits 4-7 to bits 0-3.
				// The positive-side select fills bits 6-11 and the negative-side select bits
				// 12-15. Example first read: 0xff = 0x2 and 0xf0 = 0x50 give 0x25.
				long tmperror = ahbRead(AHB_BANKS.CMU0, 0xff) ;
				tmperror = tmperror & 0x3 ;
				long error = tmperror << 4;
				tmperror = ahbRead(AHB_BANKS.CMU0, 0xf0) ;
				tmperror = (tmperror & 0xf0) >>> 4 ;
				error = error | tmperror;								
				
				val = 0;
				tmperror=0;
				//Count errors on the positive side.
				if(deviceKey.getDeviceFamily().equals(PdeDeviceFamily.CapellaDeviceFamily) || deviceKey.getDeviceFamily().equals(PdeDeviceFamily.Capella2DeviceFamily) )
				{
					ahbWrite(AHB_BANKS.CMU0, 0xb, 0x0);	
					ahbWrite(AHB_BANKS.CMU0, 0x100, laneReversed);	
				}
				else
					ahbWrite(AHB_BANKS.CMU0, 0xb, laneReversed);
								
				tmperror = ahbRead(AHB_BANKS.CMU0, 0xff) ;
				tmperror = tmperror & 0x3 ;
				error = error | (tmperror << 10);
				tmperror = ahbRead(AHB_BANKS.CMU0, 0xf0) ;
				tmperror = tmperror & 0xf0 ;
				error = error | (tmperror << 2);

				//Initiate Reading of Count errors on the negative side.
				if(deviceKey.getDeviceFamily().equals(PdeDeviceFamily.CapellaDeviceFamily) || deviceKey.getDeviceFamily().equals(PdeDeviceFamily.Capella2DeviceFamily) )
				{
					ahbWrite(AHB_BANKS.CMU0, 0xb, 0x40);	
					ahbWrite(AHB_BANKS.CMU0, 0x100, laneReversed);	
				}
				else
				{
					ahbWrite(AHB_BANKS.CMU0, 0xb, 0x40 | laneReversed);
				}
				
				val = 0;
				tmperror=0;						
				tmperror = ahbRead(AHB_BANKS.CMU0, 0xf0) ;
				tmperror = tmperror & 0xf0 ;
				error = error | (tmperror << 8);
								
				// x starts at 0 on the left bound, and y is 255 - row, so row 0 plots at the top.
				// Example: col 35 with left bound 30 and row 10 gives (5, 245).
				SerdesPointPair p = new SerdesPointPair((col - (eye_delay_90 - (10*gen3))), (255 - row), error);
				dataList.add(p);									
				yMap.put((int)(255 - row), (int) error);
								
				//Disable Eye Scan Counters
				ahbWrite(AHB_BANKS.COMMLANE, QAHB_LN_EYE_SCAN_CTR_EN, orig_eye_scan_ctr_en & 0x7f);
			} // end row loop
			// Gradient columns are keyed like the scatter x, from the left bound of the sweep.
			gradientDataList.put((int)(col - (eye_delay_90 - (10*gen3))), yMap);
			//Restore RXEQ_OVR_LATCH
			ahbWrite(laneInQuad, RXEQ_OVR_LATCH , orig_rxeq_ovr_latch);
			//Restore the eye scan shift register
			ahbWrite(AHB_BANKS.COMMLANE, 0xba, orig_eyescanshift);
			//Restore the eye scan counters
			ahbWrite(AHB_BANKS.COMMLANE, QAHB_LN_EYE_SCAN_CTR_EN, orig_eye_scan_ctr_en);
		}//end col loop	
		PecFormManager.getMgr().setProgressPercent(100);												
	}
	catch(Exception ex)
	{
		PdeLogHandler.logError(LoggerMode.BOTH, ex);
	}

	// Runs after the catch, so the delay, override and latch registers are reset even when the
	// sweep throws. An exception from resetRegisters itself propagates and skips the Draco restore
	// and restoreRegisterData.
	resetRegisters();				
	
	if(deviceKey.getDeviceFamily().equals(PdeDeviceFamily.DracoDeviceFamily) )
	{			
		for(int i=0; i<StationBaseAddresses.length; i++)
		{			
			try
			{
				deviceProxy.writeMmapRegister(StationBaseAddresses[i] + 0x220,regValues[i]);
			}
			catch(Exception e)
			{
				Constants.LOGGER.log(Level.SEVERE, "Exception!", e);
				continue;
			}
		}	
	}		
	
	//Restore registers
	restoreRegisterData();		 
	
	PecFormManager.getMgr().setProgressPercent(progressIncrementFactor);
	
	return obj;
}

private void resetRegisters() throws RemoteException, PdeRegisterAccessException, DeviceProxyException
{
	// Clear phase detector override and disable eye aligment
	// set cmp_offset_ovr back into safe state then return
	long val = ahbRead(AHB_BANKS.COMMLANE, QAHB_LN_CMP_OFFSET_OVR_EN);
	// Clears bit 7 of the comparator offset register, bit 2 of RXEQ_OVR_EN, all of EYE_DLY0 and
	// bits 0-1 of EYE_DLY1.
	val = updateRegisterValue(0, 128, val);
	ahbWrite(AHB_BANKS.COMMLANE, QAHB_LN_CMP_OFFSET_OVR_EN, val);							
	val = ahbRead(laneInQuad, AHB_LN_RXEQ_OVR_EN);
	val = updateRegisterValue(0, 4, val);
	ahbWrite(laneInQuad, AHB_LN_RXEQ_OVR_EN, val);
	val = ahbRead(laneInQuad, AHB_LN_EYE_DLY0);
	val = updateRegisterValue(0, 0, val);
	ahbWrite(laneInQuad, AHB_LN_EYE_DLY0, 0);
	val = ahbRead(laneInQuad, AHB_LN_EYE_DLY1);
	val = updateRegisterValue(0, 3, val);
	ahbWrite(laneInQuad, AHB_LN_EYE_DLY1, val);
}

/**
* Prepares the lane for the eye delay calibration: sets the phase detector
* override and enables eye alignment.
 * @throws RemoteException 
 * @throws DeviceProxyException 
 * @throws PdeRegisterAccessException 
*/
public void initializeXCalibrationParams() throws RemoteException, DeviceProxyException, PdeRegisterAccessException
{
	// Local value equal to the field computed in validateAndReadData.
	long laneReversed = reverseBits(laneInQuad.ordinal(), 3);
	
	if(deviceKey.getDeviceFamily().equals(PdeDeviceFamily.CapellaDeviceFamily) || deviceKey.getDeviceFamily().equals(PdeDeviceFamily.Capella2DeviceFamily) )
	{
		ahbWrite(AHB_BANKS.CMU0, 0xb, 0xd8);	
		ahbWrite(AHB_BANKS.CMU0, 0x100, laneReversed);	
	}
	else
	{
		ahbWrite(AHB_BANKS.CMU0, 0xb, 0xd8 | laneReversed);
	}

	// phase detector override
	long val = ahbRead(laneInQuad, AHB_LN_PHD_EN);
	orig_ahb_ln_phd_en = val;
	// Clears bits 6-7 of the phase detector register and sets bit 7. Example: 0x45 becomes 0x85.
	// The original value is kept in orig_ahb_ln_phd_en.
	val = updateRegisterValue(0x80, 0xc0, val);
	ahbWrite(laneInQuad, AHB_LN_PHD_EN, val);

	// enable eye alignment 
	val = ahbRead(laneInQuad, AHB_LN_EYE_EN);
	orig_ahb_eye_en = val;
	// AHB_LN_EYE_EN and AHB_LN_EYE_DLY1 are both 0x30. This bit 4 and the bit 2 pulse below
	// therefore land in the register that the delay code also writes.
	val = updateRegisterValue(0x10, 0x10, val);
	ahbWrite(laneInQuad, AHB_LN_EYE_EN, val);

	// pulse bit 2
	val = ahbRead(laneInQuad, AHB_LN_EYE_EN);
	// Bit 2 is set and then cleared, ending with bit 2 clear (val & 0xfb).
	val = updateRegisterValue(0x04, 0x04, val);
	ahbWrite(laneInQuad, AHB_LN_EYE_EN, val);

	val = ahbRead(laneInQuad, AHB_LN_EYE_EN);
	val = val & 0xfb;			
	ahbWrite(laneInQuad, AHB_LN_EYE_EN, val);
}

/**
* Prepares the comparator offset override, the eye scan counters, the eye scan
* wait length and the eye scan shift for the sweep over the comparator offsets.
 * @throws RemoteException 
 * @throws DeviceProxyException 
 * @throws PdeRegisterAccessException 
*/
public void initializeYCalibrationParams() throws RemoteException, DeviceProxyException, PdeRegisterAccessException
{
	// Enable rx latch for cmp_offset_ovr
	long val = ahbRead(AHB_BANKS.COMMLANE, QAHB_LN_CMP_OFFSET_OVR_EN);
	// Bit 7 enables the comparator offset override. resetRegisters clears it again.
	val = updateRegisterValue(0x80, 0x80, val);
	ahbWrite(AHB_BANKS.COMMLANE, QAHB_LN_CMP_OFFSET_OVR_EN, val);

	// set range for this run
	val = ahbRead(laneInQuad, AHB_LN_EYE_DLY1);
	// CMP90 << 5 = 0x40 goes into bits 5-7 of EYE_DLY1, leaving the delay bits 0-2 alone.
	val = updateRegisterValue(CMP90<<5, 0xE0, val);
	ahbWrite(laneInQuad, AHB_LN_EYE_DLY1, val);

	// Enable eyealign in axis Y only
	val = ahbRead(laneInQuad, AHB_LN_RXEQ_OVR_EN);
	val = updateRegisterValue(0x04, 0x04, val);
	ahbWrite(laneInQuad, AHB_LN_RXEQ_OVR_EN, val);

	// eye scan counter control, with the delay cycles as mask
	val = ahbRead(AHB_BANKS.COMMLANE, QAHB_LN_EYE_SCAN_CTR_EN);
	// The delay cycles act as the clear mask: bits set in sleepInterval are cleared, then 0x40 is
	// set. With the default of 64 only bit 6 is affected. The low byte becomes
	// orig_eye_scan_ctr_en, which the sweep ORs with 0x80 to enable counting.
	val = updateRegisterValue(0x40, sleepInterval, val);
	ahbWrite(AHB_BANKS.COMMLANE, QAHB_LN_EYE_SCAN_CTR_EN, val);
	orig_eye_scan_ctr_en = val & 0xff;

	// reverseBits(0xf00, 16) = 0xf0. WAIT_LEN0 bits 4-7 therefore get (0xf0 << 4) & 0xff = 0, and
	// WAIT_LEN1 gets 0x0f.
	long reversedbits = reverseBits(0xf00, 16);

	//Set Eye Scan Wait Length
	val = ahbRead(AHB_BANKS.COMMLANE, QAHB_LN_EYE_SCAN_WAIT_LEN0);
	val = updateRegisterValue((reversedbits << 4)&0xff, 0xf0, val);
	ahbWrite(AHB_BANKS.COMMLANE, QAHB_LN_EYE_SCAN_WAIT_LEN0, val);

	val = ahbRead(AHB_BANKS.COMMLANE, QAHB_LN_EYE_SCAN_WAIT_LEN1);
	val = updateRegisterValue((reversedbits >>> 4)&0xff, 0xff, val);
	ahbWrite(AHB_BANKS.COMMLANE, QAHB_LN_EYE_SCAN_WAIT_LEN1, val);

	// write the eye scan mask into 0xbc, 0xbb and 0xba
	val = ahbRead(AHB_BANKS.COMMLANE, 0xbc);
	// EYE_SCAN_MASK 0x5FFFF is spread over three registers. Bits 15-18 (0xb) go to 0xbc bits 0-3,
	// bits 7-14 (0xff) to 0xbb, and bits 0-6 (0x7f) to 0xba bits 1-7 as 0xfe.
	val = updateRegisterValue(((EYE_SCAN_MASK & 0x78000) >>> 15)&0xff, 0xf, val);
	ahbWrite(AHB_BANKS.COMMLANE, 0xbc, val);

	val = ahbRead(AHB_BANKS.COMMLANE, 0xbb);
	val = updateRegisterValue(((EYE_SCAN_MASK & 0x7F80) >>> 7)&0xff, 0xff, val);
	ahbWrite(AHB_BANKS.COMMLANE, 0xbb, val);

	val = ahbRead(AHB_BANKS.COMMLANE, 0xba);
	val = updateRegisterValue(((EYE_SCAN_MASK & 0x7F) << 1)&0xff, 0xfe, val);
	ahbWrite(AHB_BANKS.COMMLANE, 0xba, val);
	// The sweep writes this value with bit 0 set for each column and writes it back unchanged
	// after the column.
	orig_eyescanshift = val & 0xff;
      
	return;
}


/**
* Sweeps the eye delay chain and records in eye_delay_90, eye_delay_180 and
* eye_delay_270 the delays at which the 90, 180 and 270 degree phase bits
* change from 0 to 1.
 * @throws DeviceProxyException 
 * @throws PdeRegisterAccessException 
 * @throws InterruptedException 
 * @throws RemoteException 
*/
public void calibrateX(int progressIncrementFactor) throws DeviceProxyException, PdeRegisterAccessException, InterruptedException, RemoteException
{	
	//previous values to find middle
	long[] last = { 1, 1, 1, 1};
	// last holds the phase bit of the last four delays, indexed by delay & 3. It starts as all 1s,
	// so a rising edge counts only after four 0s. Example: pcm90 0 at delays 36-39 and 1 at 40 set
	// eye_delay_90 to 40.
	long pcm90 = 0;
	long pcm180 = 0;
	long pcm270 = 0;
	int last4 = 0;
	eye_delay_90 = 0;
	eye_delay_180 = 0;
	eye_delay_270 = 0;
	// Delays run 1..510. At 128, 256 and 384 the phases found so far and the history are dropped,
	// and the loop skips 9 * gen3 further delays. Phases are sought in the order 90, 180, 270, and
	// finding 270 ends the loop.
	for(int delay = 1; delay < 511; delay++)
	{

		if( (delay % 128) == 0)
		{
			eye_delay_90 = 0;
			eye_delay_180 = 0;
			eye_delay_270 = 0;
				
			// fill array with invalid values
			Arrays.fill(last, 1);
				
			// move forward for the next phase
			delay = delay + (9 * gen3);
		}
		updateStatusMsg("Calibrating eye delay for phases... delay = " + delay);
		// Example: delay 3 reversed over 10 bits is 0x300, so 0x00 goes into EYE_DLY0 and 3 into
		// bits 0-1 of EYE_DLY1. Bit 2 of EYE_DLY1 is then set and cleared to apply the delay.
		int eye_delay_val = (int) reverseBits(delay, 10);

		long val = ahbRead(laneInQuad, AHB_LN_EYE_DLY0);
		val = updateRegisterValue(eye_delay_val & 0x00FF, 0xFF, val);
						
		ahbWrite(laneInQuad, AHB_LN_EYE_DLY0, val);

		val = ahbRead(laneInQuad, AHB_LN_EYE_DLY1);
		val = updateRegisterValue((eye_delay_val & 0x0300) >>> 8, 0x3, val);
								
		ahbWrite(laneInQuad, AHB_LN_EYE_DLY1, val);

		val = ahbRead(laneInQuad, AHB_LN_EYE_DLY1);
		val = updateRegisterValue( 0x4, 0x4, val);
						
		ahbWrite(laneInQuad, AHB_LN_EYE_DLY1, val);

		val = ahbRead(laneInQuad, AHB_LN_EYE_DLY1);
		val = updateRegisterValue( 0x0, 0x4, val);
								
		ahbWrite(laneInQuad, AHB_LN_EYE_DLY1, val);

		// CMU0 0xef bit 7 gives the 270 degree phase bit and bit 6 the 90 degree bit. CMU0 0xf0
		// bit 0 gives the 180 degree bit.
		long tbus =  0xff & ahbRead(AHB_BANKS.CMU0, 0xef);
		pcm270 = (tbus & 0x80) >> 7;
		pcm90 = (tbus & 0x40) >> 6;
				
		tbus =  0xff & ahbRead(AHB_BANKS.CMU0, 0xf0);
		pcm180 = tbus & 0x1;

		last4 = 0;
				
		for(int z = 0 ; z < 4 ; z++)
		{
			last4 += last[z];
		}
				
		if(eye_delay_90 == 0)
		{ // don't save until we find change
			if((last4 == 0) && (pcm90 == 1))
			{ // go from neg to pos
				eye_delay_90 = delay;
				last4 = 1;	
			}else
			{
				last[delay&3] = pcm90;
			}
		}else if(eye_delay_180 == 0)
		{ // don't save until we find change
			if((last4 == 0) && (pcm180 == 1))
			{ // go from neg to pos
				eye_delay_180 = delay;
				last4 = 1;	
			}else
			{
				last[delay&3] = pcm180;
			}
		}
		// In the iteration that finds 180 this check runs as well, but last4 is already 1, so no
		// 270 edge is taken on that delay.
		if(eye_delay_180 != 0)
		{ // don't save until we find change
			if((last4 == 0) && (pcm270 == 1))
			{ // go from neg to pos
				eye_delay_270 = delay;
				
				// all phases found
				break;
			}else
			{
				last[delay&3] = pcm270;
			}
		}
	}

	// Only logs. determineEyeWidth still sweeps with whatever delays were found.
	if((eye_delay_270 == 0) | (eye_delay_180 == 0))
	{
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, 
				"Failed to fit the eye into the delay chain range, make sure the lane is linked.");
		PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.FILE, 
				"eye_delay_90 = " + eye_delay_90  + ", " +
				" eye_delay_180 = " + eye_delay_180 + 
				", " + " eye_delay_270 = " + eye_delay_270 );
	}
}

/**
* Reads and rewrites the registers that are touched during the run.
 * @throws RemoteException 
 * @throws DeviceProxyException 
 * @throws PdeRegisterAccessException 
*/
private void saveRegisterData() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
{
	// Each register is read, kept for restoreRegisterData and written back as read, because
	// updateRegisterValue(0, 0, val) returns val unchanged. 0x2d is kept in orig_rxeq_ovr_latch.
	long val = ahbRead(laneInQuad, 0x2d);
	val = updateRegisterValue(0, 0, val);
	orig_rxeq_ovr_latch = val;
	ahbWrite(laneInQuad, 0x2d, val);
      
	val = ahbRead(laneInQuad, 0x2e);
	val = updateRegisterValue(0, 0, val);
	res_lane_2e = val;
	ahbWrite(laneInQuad, 0x2e, val);

	val = ahbRead(laneInQuad, 0x30);
	val = updateRegisterValue(0, 0, val);
	res_lane_30 = val;
	ahbWrite(laneInQuad, 0x30, val);

	val = ahbRead(AHB_BANKS.COMMLANE, 0x8e);
	val = updateRegisterValue(0, 0, val);
	res_com_8e = val;
	ahbWrite(AHB_BANKS.COMMLANE, 0x8e, val);
      
	val = ahbRead(AHB_BANKS.COMMLANE, 0xb9);
	val = updateRegisterValue(0, 0, val);
	res_com_b9 = val;
	ahbWrite(AHB_BANKS.COMMLANE, 0xb9, val);
      
	val = ahbRead(AHB_BANKS.COMMLANE, 0xba);
	val = updateRegisterValue(0, 0, val);
	res_com_ba = val;
	ahbWrite(AHB_BANKS.COMMLANE, 0xba, val);
      
	val = ahbRead(AHB_BANKS.COMMLANE, 0xcf);
	val = updateRegisterValue(0, 0, val);
	res_com_cf = val;
	ahbWrite(AHB_BANKS.COMMLANE, 0xcf, val);
}

private void restoreRegisterData() throws RemoteException, DeviceProxyException, PdeRegisterAccessException
{
	// With basemask 0xff all bits are cleared first, so each saved value replaces the current
	// register contents.
	long val = ahbRead(laneInQuad, 0x2d);
	val = updateRegisterValue(orig_rxeq_ovr_latch, 0xff, val);
	ahbWrite(laneInQuad, 0x2d, val);
      
	val = ahbRead(AHB_BANKS.COMMLANE, 0xb9);
	val = updateRegisterValue(res_com_b9, 0xff, val);
	ahbWrite(AHB_BANKS.COMMLANE, 0xb9, val);  
	
	val = ahbRead(AHB_BANKS.COMMLANE, 0xcf);
	val = updateRegisterValue(res_com_cf, 0xff, val);
	ahbWrite(AHB_BANKS.COMMLANE, 0xcf, val);
      
	val = ahbRead(AHB_BANKS.COMMLANE, 0xba);
	val = updateRegisterValue(res_com_ba, 0xff, val);
	ahbWrite(AHB_BANKS.COMMLANE, 0xba, val);
      
	val = ahbRead(AHB_BANKS.COMMLANE, 0x8e);
	val = updateRegisterValue(res_com_8e, 0xff, val);
	ahbWrite(AHB_BANKS.COMMLANE, 0x8e, val);

	val = ahbRead(laneInQuad, 0x30);
	val = updateRegisterValue(res_lane_30, 0xff, val);
	ahbWrite(laneInQuad, 0x30, val);
      
	val = ahbRead(laneInQuad, 0x2e);
	val = updateRegisterValue(res_lane_2e, 0xff, val);
	ahbWrite(laneInQuad, 0x2e, val);
}

/**
* Get the reverse bit order of the lowest numBits bits of
* 'value' - used to set registers
*/
private long reverseBits(long value, int numBits)
{
	// Bit i of value moves to bit numBits-1-i, and bits at or above numBits are dropped. Examples:
	// reverseBits(1, 3) = 4, reverseBits(1, 10) = 0x200, reverseBits(0xf00, 16) = 0xf0.
	long reversedBits = 0;
	int i;
	int j = (numBits-1);
	for(i = 0; i < numBits; i++)
	{
		long tmpBit = value & (1 << i);
		tmpBit = tmpBit >>> i;
		reversedBits = reversedBits | (tmpBit << (j));
		j--;//shift right by once less than the previous value
	}
	return reversedBits;
}

/**
* This method reads a register of the given bank through the AHB mailbox
* of the selected station.
* @return the low 8 bits of the mailbox after the read request
 * @throws PdeRegisterAccessException 
 * @throws DeviceProxyException 
 * @throws RemoteException 
*/
public long ahbRead(AHB_BANKS mod, long register) throws DeviceProxyException, PdeRegisterAccessException, RemoteException
{		
	// Uses the same word layout as ahbWrite, but bit 23 stays clear for a read request. The reply
	// is the low byte of the same mailbox register, read back right after the request.
	long ahbValue = 0;
	ahbValue |= (quadSel << 21) ;
	ahbValue |= (register << 8);
	ahbValue |= (mod.ordinal() << 17);
	long absoluteOffset = stationBaseAddr + PdeCommons.AHB_ACCESS_CONTROL_REG;
	deviceProxy.writeMmapRegister(absoluteOffset,ahbValue);
	
	long readReturn = deviceProxy.readMmapRegisterDirect(absoluteOffset);
	
	readReturn = readReturn & (0xFF);

	return readReturn;
}

/**
* This method writes a value to a register of the given bank through the
* AHB mailbox of the selected station.
 * @throws DeviceProxyException 
 * @throws RemoteException 
*/
public void ahbWrite(AHB_BANKS mod,long register,long value) throws DeviceProxyException, RemoteException
{
	// Builds one mailbox word. Bit 23 requests a write, bits 21-22 hold the quad and bits 17 and
	// up hold the bank ordinal. Bits 8-16 hold the register and bits 0-7 the data. Example: quad
	// 1, bank LANE1 (ordinal 2), register 0x2f and value 0xAB give 0x800000 | 0x200000 | 0x40000 |
	// 0x2f00 | 0xAB = 0xA42FAB.
	long ahbValue = 0x00000000;
	// Force 1 into bit 23 as the write request.
	ahbValue |= 0x00800000;
	//Insert the quad into bits 21:22
	ahbValue |= (quadSel << 21);
	// insert the address into bits 8:16.
	register = register&0x1ff;
	ahbValue |= (register << 8);
	// insert the bank from bit 17 up.
	ahbValue |= (mod.ordinal() << 17);
	// insert the data into bits 0:7.
	value = value & (0xFF);
	ahbValue |= value;
	long absoluteOffset = stationBaseAddr + PdeCommons.AHB_ACCESS_CONTROL_REG;
	// write to the mailbox
	deviceProxy.writeMmapRegister(absoluteOffset,ahbValue);
}

// clears the bits of reg that are set in basemask, then sets the bits of value
private long updateRegisterValue(long value, long basemask, long reg)
{
	// Clears the bits of reg that are set in basemask, then ORs value in; value itself is not
	// masked. Example: reg 0x45, basemask 0xc0 and value 0x80 give 0x85. With basemask 0 nothing
	// is cleared, so updateRegisterValue(0, 0, reg) returns reg unchanged.
	long mask = reg & basemask;
	reg &= ~mask;
	reg |=value;
	return reg;
}

 /**
 * Result of an eye run for one lane.
 *
 */
public class RunOutObject
{
	public int portNum, laneNum;
	public double eyeWidth;
	public long receiverEqu;
    
	public RunOutObject(int portNum, int laneNum, double eyeWidth, long receiverEqu)
	{
		this.portNum = portNum;
		this.laneNum = laneNum;
		this.eyeWidth = eyeWidth;
		this.receiverEqu = receiverEqu;
	}
}

private void showErrorMessage(final String title, final String errorMessage)
{
	SwingUtilities.invokeLater(new Runnable(){
		public void run() {
			PdeLogHandler.logError(LoggerMode.UI, errorMessage);
		}});
}
private void updateLocationTxt(final String msg)
{
	SwingUtilities.invokeLater(new Runnable(){
		public void run() {
			locationLabel.setText(msg);
		}});
}

private void updateStatusMsg(final String msg)
{
	// Called from the worker thread, so label updates are posted to the event dispatch thread.
	SwingUtilities.invokeLater(new Runnable(){
		public void run() {
			runStatusValueLabel.setText(msg);
		}});
}

private void updateIterationStatus(final String iterationText)
{
	SwingUtilities.invokeLater(new Runnable(){
		public void run() {
			iterationStatusValueLabel.setText(iterationText);
		}});
}

/**
 * Tells whether a waveform has been drawn, so that the save routine 
 * knows if it should be enabled.
 * @return true - if scatter or gradient data is present
 * @return false - if waveform is not drawn
 *
 */
public boolean isWaveDrawn()
{
	if (dataList.size() > 0 || gradientDataList.size() > 0)
		return true;
	else
		return false;
}


/**
 * Saves the drawn eye to an .eye file chosen by the user with the file chooser.
 *
 */

public void saveWaveForm()
{
	if((dataList == null || dataList.size() == 0) && 
			(gradientDataList == null || gradientDataList.size() == 0 ))
	{
		PdeLogHandler.logError(LoggerMode.BOTH, "PDE : Error saving waveform", "There is no data to be saved.");
		return;
	}
	
	if(deviceMode == PdeDeviceAccessMode.OFFLINE)
	{
		PdeLogHandler.logError(LoggerMode.BOTH, "PDE : Cannot save file", "Please make sure this file is not in offline mode.");
		return;
	}
	// Scatter data is required, so a result with only gradient data is rejected here.
	if(dataList.size() == 0)
	{
		PdeLogHandler.logError(LoggerMode.BOTH, "PDE : Save Error", "There is no waveform available to save.");
		return;
	}
	if(saveFileDialog())
	{			
		dumpData();
		PdeEyeDiagramWriter writer = new PdeEyeDiagramWriter(fileName);
        if(writer.openDevice(getDeviceProxy().getDevice(), data) == PdeDeviceAccessStatus.SUCESS)
        	writer.closeDevice();		
	}
}

boolean saveFileDialog()
{
	PdeFileChooser dlg = new PdeFileChooser();
	dlg.setAcceptAllFileFilterUsed(false);
	dlg.setFileFilter(new FileNameExtensionFilter("Eye Diagram (*.eye)", "eye"));
	dlg.setDialogTitle("Save Waveform");
	
	if (dlg.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
	{
		File file = dlg.getSelectedFile();
		String filterExtensions[] = ((FileNameExtensionFilter)dlg.getFileFilter()).getExtensions();
		// Example: "trace" becomes "trace.eye", while a name already ending in ".eye" is kept.
		// The existence check below runs on the name as it is saved.
		if (!file.getName().endsWith("." + filterExtensions[0]))
			file = new File(file.getPath() + "." + filterExtensions[0]);
		if (file.exists())
		{
			int overwrite = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(), "File " + file.getAbsolutePath()
					+ " already exists.\nDo you wish to replace it?", "Save As", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			
			// Only Yes replaces the file; No or closing the prompt cancels.
			if (overwrite != JOptionPane.YES_OPTION)
				return false;
		}
		PdeDeviceAccessType.getTypeByFileExtension(filterExtensions[0]);

		fileName = file.getPath();
		
		accessType = PdeDeviceAccessType.EYE_DIAGRAM;

		return true;
	}
	return false;
}


public ArrayList<Object> dumpData()
{
	// The order must match the reads in openEyeDiagram. Entries 1-4 are strings, and the lists are
	// added by reference, not copied.
	data = new ArrayList<Object>();
	data.add(deviceKey);
	data.add(portComboBox.getSelectedItem().toString());
	data.add(serDesSpinner.getValue().toString());					
	data.add(delayCyclesField.getText());
	data.add(voltageSpinner.getValue().toString());
	data.add(isGradientPlot);
	data.add(linkSpeed);
	data.add(eye_delay_90);
	data.add(eye_delay_270);
	data.add(dataList);
	data.add(gradientDataList);
	return data;
}


public boolean formClosingAction(){
	if(backgroundWorker != null)
	{
    	operationCancelled = true;
    	backgroundWorker.cancel(true);
    	PecFormManager.getMgr().resetProgress();		
	}
	// Always allows closing; a running worker is cancelled first.
	return true;
}

boolean isGradientPlot = false;
//added for run all ports and lanes
List<RunOutObject> runOutList = new ArrayList<RunOutObject>();
PecQueryLaneStatusFactory factory;
HashMap<Integer, Integer> stPortsLinkWidthMap;

boolean operationCancelled = false;
boolean draweyeClicked = false;
boolean islaneReversed = false;
long stationBaseAddr = 0;
long sleepInterval = 0;
int portSel = 0;
int stationSel = 0;
int serdesSel = 0;
int quadSel = 0;
int actualSerdesSel;

long eye_delay_90 = 0;
long eye_delay_180 = 0;
long eye_delay_270 = 0;

long orig_ahb_ln_phd_en = 0;
long orig_ahb_eye_en = 0;
long orig_eyescanshift = 0;
long orig_eye_scan_ctr_en = 0;

SwingWorker<Void, Void> backgroundWorker;
String ERROR_TITLE = "Draw Serdes Eye-width Error";

PdeDeviceKey deviceKey;
ArrayList<Object> data = new ArrayList<Object>();
List<SerdesPointPair> dataList = new ArrayList<SerdesPointPair>();
SortedMap<Integer, SortedMap<Integer,Integer>> gradientDataList= new TreeMap<Integer, SortedMap<Integer,Integer>>();
TreeMap<Integer,PdePortInfo> portInfoMap;
int linkSpeed;

/**
 * Default for the delay cycles field. It is also used as the clear mask for the eye scan counter
 * control.
 */
long DEFAULT_SLEEP_INTERVAL = 64;
final long CYGNUS_PORT_CONFIG_REGISTER_ADDR = 0x300;
/**
 * initializeForm replaces these with the device family's station base addresses, indexed by
 * stationSel.
 */
long[] StationBaseAddresses =  {0, 0x8000, 0x10000};
long[] RcvrEqualizationRegs = {0xba4, 0xba8};
List<Long> eyeDelay90List = new ArrayList<Long>();

// comparator offset range setting
long CMP90 = 0x02;

// Lane register addresses
long AHB_LN_PHD_EN = 0x2e;
long AHB_LN_EYE_EN = 0x30;
long AHB_LN_RXEQ_OVR_EN = 0x2c;
long AHB_LN_EYE_DLY0 = 0x2f;
long AHB_LN_EYE_DLY1 = 0x30;
long RXEQ_OVR_LATCH = 0x2d;

// Common lane register addresses
long QAHB_LN_CMP_OFFSET_OVR_EN = 0xcf;
long QAHB_LN_EYE_SCAN_CTR_EN = 0xb9;
long QAHB_LN_EYE_SCAN_WAIT_LEN0 = 0xbc;
long QAHB_LN_EYE_SCAN_WAIT_LEN1 = 0xbd;
long QAHB_LN_EYE_SCAN_WAIT_LEN2 = 0xbe;
double maxError = 0;
long XUpperBound = 128;
/**
 * The row sweep covers the 8-bit comparator offset range 0..255.
 */
long YUpperBound = 256;
long yIncrement = 1;
long LowerEyeDelayBound = 0;
long UpperEyeDelayBound = 0;
long EYE_SCAN_MASK = 0x5FFFF;
AHB_BANKS laneInQuad;
int laneReversed = 0; //not reversed

private long orig_rxeq_ovr_latch;
private long res_lane_2e;
private long res_lane_30;
private long res_com_8e;
private long res_com_b9;
private long res_com_ba;
private long res_com_cf;


int gen3;
boolean isAutoCalibrating = false;
}
