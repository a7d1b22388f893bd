/*
 * A Swing panel that stacks three resizable areas: a remote device list, a scrollable column of
 * device-operation buttons, and a lane-status form. Selecting a device clears the highlighted
 * button, refreshes lane status, hides every button and, while connected to the server, asks the
 * device manager to load properties for that device with this panel passed along.
 * setSupportedDeviceOperationsTypes decides which buttons become visible, and it needs the name
 * and icon arrays set first because all three must be non-null and of equal length. Pressing a
 * button calls performOperation, which either starts an external program or hands the selected key
 * to the form manager. The panel also observes the server monitor and blanks itself when the
 * connection drops.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.Observable;
import java.util.Observer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXMultiSplitPane;
import org.jdesktop.swingx.MultiSplitLayout;

import pde.Constants;
import pde.UIConstants;
import pde.controls.action.DeviceKeySelectionEvent;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceUtil;
import pde.editor.PexDeviceEditorMainFrame;
import pde.manager.DeviceOperations;
import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.manager.ServerMonitor;
import pde.remote.lib.PdeRemDefines;
import pde.utilities.PdeCommons;
import pde.utilities.PdeException;
import pde.utilities.PdeLogHandler;

public class PecDeviceExplorer extends JPanel implements Observer
{

	private static final long serialVersionUID = -9218296105117381124L;
	private Logger logger = Constants.LOGGER;
	private JXMultiSplitPane splitPane = new JXMultiSplitPane();
	/**
	 * Preferred size fixes the initial height of the top split area at 400 pixels.
	 */
	private PecRemoteDeviceList remoteDeviceList = new PecRemoteDeviceList() {
		public Dimension getPreferredSize(){
			return new Dimension(350,400);
		}};
	/**
	 * Preferred size gives the middle operations area an initial height of 300 pixels.
	 */
	private JPanel operationsPanel = new JPanel(){
		public Dimension getPreferredSize(){
			return new Dimension(350,300);
		}};
	private JLabel deviceOperationsLabel = new JLabel(" DEVICE OPERATIONS");
	private JButton pciConfigButton;
	private JButton mMapButton;
	private JButton eepromEditorButton;
	private JButton serdesEyeButton;
	private JButton genMonButton;
	private JButton ahbButton;
	private JButton eqStatusButton;
	private JButton probeModeButton;
	/**
	 * The button that paintComponent fills with the selected gradient; null means none. Press
	 * handlers set it and device selection clears it, and because it is only read at paint time
	 * the previous holder must be repainted whenever it changes.
	 */
	private JButton selectedOperationButton = null;
	private PecLaneStatusForm laneStatusForm = new PecLaneStatusForm()
	{
		public Dimension getPreferredSize()
		{
			return new Dimension(350,400);
		}
	};
	/**
	 * Parallel arrays: updateSupportedDeviceOperations only checks that names and icons exist and
	 * match the length of the types; only the types decide which buttons are shown.
	 */
	private String[] supportedDeviceOperations;
	private DeviceOperations[] supportedDeviceOperationsTypes;
	private String[] supportedDeviceOperationsIcons;
	/**
	 * Order matters: initComponents creates the buttons, and getOperationsButtons and
	 * addActionListeners both use them, so neither may run first.
	 */
	public PecDeviceExplorer(PexDeviceEditorMainFrame parent)
	{
		this.setName("deviceExplorer");
		initComponents();
		operationsPanel.setLayout(new BorderLayout());
		operationsPanel.add(deviceOperationsLabel,BorderLayout.NORTH);
		operationsPanel.add(getOperationsButtons(),BorderLayout.CENTER);
		addActionListeners();
		//register with ServerMonitor
		PdeMgrFactory.getInstance().getServerMonitor().addObserver(this);
		
		setLayout(new BorderLayout());
		// Three vertical leaves with equal weights, so extra height is shared equally among the
		// list, the operations and the lane status.
		String layoutDef = "(COLUMN (LEAF name=top weight=0.33) (LEAF name=middle weight=0.33) (LEAF name=bottom weight=0.33))";
		MultiSplitLayout.Node modelRoot = MultiSplitLayout.parseModel(layoutDef);
		splitPane.getMultiSplitLayout().setModel(modelRoot);
		splitPane.add(remoteDeviceList, "top");
		splitPane.add(operationsPanel, "middle");
		splitPane.add(laneStatusForm, "bottom");
		
		((MultiSplitLayout)splitPane.getLayout()).setFloatingDividers(true);
		add(splitPane,BorderLayout.CENTER);
	}
	private void addActionListeners()
	{
		// A new device cancels the current operation highlight; the old button is repainted so its
		// selected gradient disappears before the new device's operations are computed.
		remoteDeviceList.getDeviceKeyTable().addDeviceKeySelectionListener(new PecDeviceKeyTable.DeviceKeySelectionListener() {
			@Override
			public void deviceKeySelected(DeviceKeySelectionEvent event)
			{
				JButton lastSelectedButton = selectedOperationButton;
				selectedOperationButton = null;
				if(lastSelectedButton != null)
				{
					lastSelectedButton.repaint();
				}
				
				PdeDeviceKey deviceKey = remoteDeviceList.getSelectedDeviceKey();
				setSelectedDevice(deviceKey);
			}
		});
		// Listens for mouse press rather than an action event, so the operation runs as soon as
		// the button goes down. The operation is dispatched first, then the highlight moves; the
		// pressed button repaints itself through its model change, so only the previous holder
		// needs an explicit repaint.
		eepromEditorButton.addMouseListener(new MouseAdapter() {

			public void mousePressed(java.awt.event.MouseEvent e) {
				performOperation(DeviceOperations.EepromEditor);
				JButton lastSelectedButton = selectedOperationButton;
				selectedOperationButton = eepromEditorButton;
				if(lastSelectedButton != null)
				{
					lastSelectedButton.repaint();
				}
			};
		});
		genMonButton.addMouseListener(new MouseAdapter() {

			public void mousePressed(java.awt.event.MouseEvent e) {
				performOperation(DeviceOperations.Exerciser);
				JButton lastSelectedButton = selectedOperationButton;
				selectedOperationButton = genMonButton;
				if(lastSelectedButton != null)
				{
					lastSelectedButton.repaint();
				}
			};
		});
		mMapButton.addMouseListener(new MouseAdapter() {

			public void mousePressed(java.awt.event.MouseEvent e) {
				performOperation(DeviceOperations.RegistersMemoryMapped);
				JButton lastSelectedButton = selectedOperationButton;
				selectedOperationButton = mMapButton;
				if(lastSelectedButton != null)
				{
					lastSelectedButton.repaint();
				}
			};
		});
		pciConfigButton.addMouseListener(new MouseAdapter() {

			public void mousePressed(java.awt.event.MouseEvent e) {
				performOperation(DeviceOperations.RegistersPciConfiguration);
				JButton lastSelectedButton = selectedOperationButton;
				selectedOperationButton = pciConfigButton;
				if(lastSelectedButton != null)
				{
					lastSelectedButton.repaint();
				}
			};
		});
		serdesEyeButton.addMouseListener(new MouseAdapter() {

			public void mousePressed(java.awt.event.MouseEvent e) {
				performOperation(DeviceOperations.SerdesEyeWidth);
				JButton lastSelectedButton = selectedOperationButton;
				selectedOperationButton = serdesEyeButton;
				if(lastSelectedButton != null)
				{
					lastSelectedButton.repaint();
				}
			};
		});
		ahbButton.addMouseListener(new MouseAdapter() {

			public void mousePressed(java.awt.event.MouseEvent e) {
				performOperation(DeviceOperations.AHBMemoryMappedInterface);
				JButton lastSelectedButton = selectedOperationButton;
				selectedOperationButton = ahbButton;
				if(lastSelectedButton != null)
				{
					lastSelectedButton.repaint();
				}
			};
		});
		eqStatusButton.addMouseListener(new MouseAdapter() {

			public void mousePressed(java.awt.event.MouseEvent e) {
				performOperation(DeviceOperations.EqStatus);
				JButton lastSelectedButton = selectedOperationButton;
				selectedOperationButton = eqStatusButton;
				if(lastSelectedButton != null)
				{
					lastSelectedButton.repaint();
				}
			};
		});
		probeModeButton.addMouseListener(new MouseAdapter() {
	
			public void mousePressed(java.awt.event.MouseEvent e) {
				performOperation(DeviceOperations.ConfigureProbeMode);
				JButton lastSelectedButton = selectedOperationButton;
				selectedOperationButton = probeModeButton;
				if(lastSelectedButton != null)
				{
					lastSelectedButton.repaint();
				}
			};
		});
	}

	/**
	 * Only EepromEditor sets probeEeprom, and only Exerciser returns early. All the other listed
	 * cases, and the unhandled default after its error is logged, go on to build a title and pass
	 * the selected key to the form manager.
	 */
	private void performOperation(DeviceOperations deviceOperation)
	{
		boolean probeEeprom = false;
		switch(deviceOperation)
		{
		case EepromEditor:
			probeEeprom = true;
			break;
		case Exerciser:
			{
				// Relative to the working directory: with SLASH as "/" this is "../../" followed
				// by the EXERCISER name.
				String exeLocation = ".." + PdeCommons.SLASH + ".." + PdeCommons.SLASH + PdeCommons.EXERCISER; 
				File exeFile = new File(exeLocation);
				try {
					if(exeFile.exists() == true)
					{
						ProcessBuilder pb = new ProcessBuilder(exeFile.getAbsolutePath());
						// The process is started and not waited on; its exit status and output are
						// not read here.
						pb.start();
					}else{
						String message = "Failed to find PLX GenMon in the default location. Please make sure your installation is okay";
						PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, message);
					}
				} catch (Exception ex) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
				}
				return;
			}
		case RegistersMemoryMapped:
		case AHBMemoryMappedInterface:
		case RegistersPciConfiguration:
		case EepromConfiguration:
		case EepromHexDump:
		case ConfigureProbeMode:
		case SerdesEyeWidth:
		case EqStatus:
			break;
		default:
			try
			{
				throw new Exception("Device operation is not implemented.");
			}
			catch(Exception e)
			{
				PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e);
				break;
			}
		}
		PdeDeviceKey deviceKey = remoteDeviceList.getSelectedDeviceKey();
		String deviceOperationText = "";
		// For PCI type 0 and type 1 families the title carries device id, vendor id and revision
		// in hex. For example, device 0x1234, vendor 0xabcd and revision 0xab give "<description>
		// {1234-abcd-AB}"; only the revision is upper-cased.
		if((remoteDeviceList.getSelectedDeviceKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.PciType0DeviceFamily) || (remoteDeviceList.getSelectedDeviceKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.PciType1DeviceFamily))
		{
			deviceOperationText = deviceOperation.getOperationDescription() + " {" + Integer.toHexString(remoteDeviceList.getSelectedDeviceKey().getPciDeviceId())+"-"+Integer.toHexString(remoteDeviceList.getSelectedDeviceKey().getPciVendorId()) + "-" + Integer.toHexString(remoteDeviceList.getSelectedDeviceKey().getPciRevision()).toUpperCase() + "}";
		}else{
			// Other families leave out the vendor id and add the direction only when it is not
			// Regular. For example, device 0x1234 and revision 0xab give "{1234-AB}", or
			// "{1234-AB-<direction>}" for a non-Regular direction.
			String direction = (deviceKey.getDirection() != PdeDevice.DeviceDirection.Regular ? ("-" + deviceKey.getDirection().toString()) : "");
			deviceOperationText = deviceOperation.getOperationDescription() + " {" + Integer.toHexString(remoteDeviceList.getSelectedDeviceKey().getPciDeviceId())+ "-" + Integer.toHexString(remoteDeviceList.getSelectedDeviceKey().getPciRevision()).toUpperCase() + direction + "}";
		}
		
		try
		{
			// A failed presence probe throws so that control reaches the EEPROM-specific message
			// below instead of opening the editor.
			if(probeEeprom && !PdeMgrFactory.getInstance().getDeviceManager().probeEepromPresence(deviceKey))
			{
				throw new PdeException();
			}
			PecFormManager.getMgr().deviceOperationSelected(deviceKey, deviceOperation, deviceOperationText, PdeDevice.PdeDeviceAccessMode.REMOTE, null);
		}
		catch (Exception oe)
		{
			// EEPROM editor failures are reported as a warning: the jumper/socket advice by
			// default, or a server-connection message when the cause is a RemoteException.
			if(deviceOperation == DeviceOperations.EepromEditor)
			{
				String message = "An EEPROM was detected, but is non-responsive.  Please check the RDK EEPROM jumper setting and insure the EEPROM is socketed correctly!";
				if(oe instanceof RemoteException)
				{
					message = "Unable to connect to server." + Constants.NEWLINE + oe.getMessage();
				}
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "PDE : EEPROM Access Failure", message);
			}
			else
			{
				// Every other operation reports the exception class and message under the
				// operation's description.
				String message = "Error opening " + deviceOperation.getOperationDescription() + "\n" + oe.getClass().getName() + " : " + oe.getMessage();
				PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", message, oe);
			}
		}
	}
	private void initComponents()
	{
		//get the device keys
		try {
			// If the default keys cannot be fetched, the failure is only logged and the list keeps
			// whatever it held before.
			remoteDeviceList.setDeviceKeyList(PdeMgrFactory.getInstance().getDeviceManager().getDefaultDeviceKeys());
		} catch (Exception e) {
			Constants.LOGGER.log(Level.WARNING, "Error", e);
		}
		// Deferred to the event thread after the constructor returns; setSelectedDevice hides the
		// operation buttons, which do not exist until the lines below have run.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				setSelectedDevice(remoteDeviceList.getSelectedDeviceKey());
			}
		});

		remoteDeviceList.setEnableDevSelector(true);
		remoteDeviceList.hideChipType();
		
		deviceOperationsLabel.setFont(UIConstants.TOOL_WINDOW_HEADER_LABEL_FONT);
		deviceOperationsLabel.setBackground(UIConstants.TOOL_WINDOW_HEADER_LABEL_BACKGROUND);
		deviceOperationsLabel.setForeground(UIConstants.TOOL_WINDOW_HEADER_LABEL_FOREGROUND);
		deviceOperationsLabel.setOpaque(true);
		// Icons come from the system class loader's resources; several buttons share the same
		// image file.
		pciConfigButton = getOperationButton("PCI/PCIe Config-Registers", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdePciCfg.png")));
		mMapButton = getOperationButton("MemoryMapped-Registers", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeMemMap.png")));
		eepromEditorButton = getOperationButton("EEPROM-Editor", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeEepromEdit.png")));
		serdesEyeButton = getOperationButton("Serdes Eye Width", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeSerdesEyeWidth.png")));
		genMonButton = getOperationButton("PLX GenMon", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeProbeMode.png")));
		ahbButton = getOperationButton("AHB MemoryMapped-Interface", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeProbeMode.png")));
		eqStatusButton = getOperationButton("Eq Status", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeMemMap.png")));
		probeModeButton = getOperationButton("Configure Probe Mode", new ImageIcon(ClassLoader.getSystemResource("IconList/DeviceExplorer/PdeProbeMode.png")));
		// Buttons stay hidden until a device is selected and its supported operation types are
		// set.
		hideAllOperationButtons();
		
	}
	/**
	 * A null key only hides the buttons. Lane status is refreshed from the list's current
	 * selection rather than from the argument.
	 */
	private void setSelectedDevice(PdeDeviceKey deviceKey)
	{
		PdeDeviceManager deviceManager = PdeMgrFactory.getInstance().getDeviceManager();
		try
		{
			if(deviceKey == null)
			{
				hideAllOperationButtons();
				return;
			}
			showLaneStatus(remoteDeviceList.getSelectedDeviceKey());
			hideAllOperationButtons();

			// A key counts as a supported PLX device if either form of the check accepts it.
			boolean isPlxDevice = PdeDeviceUtil.IsSupportedPlxDevice(deviceKey, false) || PdeDeviceUtil.IsSupportedPlxDevice(deviceKey, true);
			//device properties are only loaded while connected to the server
			if(PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer() == true)
			{
				if(isPlxDevice)
				{
					// The valid-devices list is matched against upper-case hex ids; for example,
					// PCI device id 0x1a2b is looked up as "1A2B". The PCI device id is tried
					// before the chip device id, and if neither is listed no properties are
					// loaded.
					if(deviceManager.getValidDevicesList().contains(Integer.toHexString(deviceKey.getPciDeviceId()).toUpperCase()))
					{
						deviceManager.loadProperties(deviceKey.getPciDeviceId(), this);
					}else if(deviceManager.getValidDevicesList().contains(Integer.toHexString(deviceKey.getChipDeviceId()).toUpperCase())){
						deviceManager.loadProperties(deviceKey.getChipDeviceId(), this);
					}
				}else{
					// Devices that are not PLX load properties by their device type's id, with no
					// valid-list check.
					deviceManager.loadProperties(deviceKey.getPdeDevType().getDeviceId(), this);
				}
				
			}
			
		}
		catch(Exception e)
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,"PDE Error", "Error while loading device properties",e);
		}
	}
	/**
	 * Builds a button whose whole area is painted over with a vertical gradient after the default
	 * painting. Its text and icon sit in a child JLabel, which Swing paints after paintComponent,
	 * so they stay on top of the fill.
	 */
	private JButton getOperationButton(String label, ImageIcon icon)
	{
		final Color gradientStartColor = UIConstants.SILVER;
		final Color gradientEndColor = Color.WHITE;
		final Color hoverGradientStartColor = UIConstants.LIGHT_STEEL_BLUE;
		final Color hoverGradientEndColor = UIConstants.GAINSBORO;
		final Color selectedGradientStartColor = UIConstants.LIGHT_GOLDENROD_YELLOW;
		final Color selectedGradientEndColor = Color.WHITE;
		
			JButton button = new JButton()
			{
				private static final long serialVersionUID = -3439262390999610448L;

				protected void paintComponent(Graphics g)
				{
					super.paintComponent(g);
					
					int buttonHeight = getHeight();
					int buttonWidth = getWidth();
					if( g instanceof Graphics2D )
					{
						Graphics2D graphics2D = (Graphics2D) g;
						// Selection picks the yellow gradient, but rollover is checked afterwards
						// and overrides it, so a hovered button always shows the hover colours.
						if(this.equals(selectedOperationButton))
						{
							GradientPaint gradientPaint = new GradientPaint( 0, 0, selectedGradientStartColor, 0, buttonHeight, selectedGradientEndColor);
							graphics2D.setPaint( gradientPaint );
						}
						else
						{
							GradientPaint gradientPaint = new GradientPaint( 0, 0, gradientStartColor, 0, buttonHeight, gradientEndColor);
							graphics2D.setPaint( gradientPaint );
						}
						if(getModel().isRollover())
						{
							GradientPaint gradientPaint = new GradientPaint( 0, 0, hoverGradientStartColor, 0, buttonHeight, hoverGradientEndColor );
							graphics2D.setPaint( gradientPaint );
						}
						graphics2D.fillRect( 0, 0, buttonWidth, buttonHeight );
					}
				}
			};
			JLabel textLabel = new JLabel(label);
			textLabel.setIcon(icon);
			textLabel.setFont(UIConstants.PEC_DEVICE_SELECTOR_BUTTON_FONT);
			button.add(textLabel);
			return button;
	}
	/**
	 * Each button gets its own full-width row because gridwidth is REMAINDER, and weightx 1 with
	 * horizontal fill stretches it across the panel.
	 */
	private JScrollPane getOperationsButtons()
	{
		JScrollPane scrollPane = new JScrollPane();
		JPanel panel = new JPanel();
		panel.setBackground(Color.WHITE);
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();
		panel.setLayout(gridbag);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.ipady = 5;
		// ipady is assigned twice; only the second value, 0, is in effect when the constraints are
		// copied.
		gbc.ipady = 0;
		gridbag.setConstraints(pciConfigButton,gbc);
		panel.add(pciConfigButton);
		gridbag.setConstraints(mMapButton,gbc);
		panel.add(mMapButton);
		gridbag.setConstraints(eepromEditorButton,gbc);
		panel.add(eepromEditorButton);
		gridbag.setConstraints(serdesEyeButton,gbc);
		panel.add(serdesEyeButton);
		gridbag.setConstraints(genMonButton,gbc);
		panel.add(genMonButton);
		gridbag.setConstraints(ahbButton,gbc);
		panel.add(ahbButton);
		gridbag.setConstraints(eqStatusButton,gbc);
		panel.add(eqStatusButton);
		gridbag.setConstraints(probeModeButton,gbc);
		panel.add(probeModeButton);
		// The trailing blank panel fills in both directions with weighty 1, so it takes all spare
		// height and keeps the buttons packed at the top.
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weighty = 1.0;
		JPanel blankPanel = new JPanel();
		blankPanel.setBackground(Color.WHITE);
		gridbag.setConstraints(blankPanel,gbc);
		panel.add(blankPanel);
		// Sums the preferred heights of the scroll pane's own visible children (viewport and
		// scroll bars) before the button panel becomes its view. The sum is tripled as the
		// preferred height, with a nominal width of 10 that the surrounding BorderLayout
		// overrides.
		Component[] scrollPaneComponents = scrollPane.getComponents();
		int height = 0;
		for(Component c : scrollPaneComponents)
		{
			if(c.isVisible())
			{
				height += c.getPreferredSize().height;
			}
		}
		scrollPane.setPreferredSize(new Dimension(10,height * 3));
		scrollPane.setViewportView(panel);
		return scrollPane;
	}
	public PdeDeviceKey[] getDeviceKeyList()
	{
		return remoteDeviceList.getDeviceKeyList();
	}
	public void setDeviceKeyList(PdeDeviceKey[] value) throws Exception
	{
		remoteDeviceList.setDeviceKeyList(value);
	}
	/**
	 * Recomputes button visibility for the selected device. It first decides whether EEPROM
	 * operations are allowed, then hides everything and re-shows each listed type that passes its
	 * rule. If the arrays are null or their lengths differ, it logs and returns, leaving the
	 * buttons as they were.
	 */
	private void updateSupportedDeviceOperations() throws DeviceProxyException, RemoteException
	{
		if(supportedDeviceOperationsIcons == null || supportedDeviceOperationsTypes == null || supportedDeviceOperations == null)
		{
			logger.log(Level.SEVERE,"Error", " One of them is null");
			return;
		}
		if(supportedDeviceOperationsIcons.length != supportedDeviceOperationsTypes.length || supportedDeviceOperationsIcons.length != supportedDeviceOperations.length || supportedDeviceOperationsTypes.length != supportedDeviceOperations.length)
		{
			logger.log(Level.SEVERE,"Error", " Length mismatch!!!");
			return;
		}
		boolean showEeprom = true;
		PdeDeviceKey deviceKey = remoteDeviceList.getSelectedDeviceKey();
		if(deviceKey != null)
		{
			// Functions at or above the DMA ordinal never get EEPROM operations and skip the
			// server status check.
			if (deviceKey.getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal())	{
				// no eeprom for DMA and higher functions
				showEeprom = false;
			}
			else 
			{
				// A patched, absent or invalid status all hide EEPROM operations; only a patched
				// status also warns the user to reboot.
				PdeRemDefines.PDE_EEPROM_STATUS eepStatus = PdeMgrFactory.getInstance().getDeviceManager().checkEepromPresent(deviceKey);
				switch(eepStatus)
				{
					case PDE_EEPROM_STATUS_PATCHED	:
						showInvalidEepromMessage("EEPROM Access Error", 
								"EEPROM was missing the Validation Signature. The signature has been written.  Please reboot to access EEPROM.", deviceKey);
						showEeprom = false;
						break;

					case PDE_EEPROM_STATUS_NOT_PRESENT	:
						showEeprom = false;
						break;

					case PDE_EEPROM_STATUS_INVALID :
						if (deviceKey.getPdeDevType() == PdeDevice.PdeDeviceTypes.PexPciType0 ||
								deviceKey.getPdeDevType() == PdeDevice.PdeDeviceTypes.PexPciType1) {
							// PCI-PCI bridges get no special handling
						}
						showEeprom = false;
						break;
					default:
						break;
				}
			}

			// Even with a good status, the EEPROM is probed for presence, and a failed probe hides
			// it and warns. With no selected device, showEeprom stays true and no probe is made.
			if(showEeprom){
				boolean probePresence = PdeMgrFactory.getInstance().getDeviceManager().probeEepromPresence(deviceKey);
				if(!probePresence){
					showEeprom = false;
					showInvalidEepromMessage("Cannot Probe EEPROM Presence!", "Please insure EEPROM is socketed correctly.", deviceKey);
				}
			}
		}
		// Everything is hidden before re-showing, so a type missing from the array leaves its
		// button hidden, and repeated types just set visibility twice.
		hideAllOperationButtons();
		for (int i = 0;i < supportedDeviceOperationsTypes.length;i++)	{
			boolean addEntry = false;
			switch (supportedDeviceOperationsTypes[i]) {
			case EepromEditor:
			case EepromConfiguration:
				addEntry  = showEeprom;
				break;
			case RegistersMemoryMapped:
			case RegistersPciConfiguration:
				addEntry = true;
				break;
			case AHBMemoryMappedInterface:
			case EqStatus:
				// AHB and Eq Status are hidden for DMA-and-higher functions or an NT port type
				// above 1. With no selected device they are shown.
				if((remoteDeviceList.getSelectedDeviceKey() != null) && ((remoteDeviceList.getSelectedDeviceKey().getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal()) || (remoteDeviceList.getSelectedDeviceKey().getNTPortType().getPortType() > 1)))
					addEntry = false;
				else
					addEntry = true;
				break;
			// Probe mode needs internal mode, the same function and port checks, and must not be a
			// Mira-family device in legacy endpoint mode.
			case ConfigureProbeMode:
				Constants.LOGGER.fine("Internal mode enabled : " + PdeCommons.INTERNAL_MODE_ENABLED);
				if(PdeCommons.INTERNAL_MODE_ENABLED == false)
				{
					addEntry = false;
				}else{
					if((remoteDeviceList.getSelectedDeviceKey() != null) && ((remoteDeviceList.getSelectedDeviceKey().getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal()) || (remoteDeviceList.getSelectedDeviceKey().getNTPortType().getPortType() > 1)))
					{
						addEntry = false;
					}else if((remoteDeviceList.getSelectedDeviceKey() != null) && (remoteDeviceList.getSelectedDeviceKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.MiraDeviceFamily) && (remoteDeviceList.getSelectedDeviceKey().getPlxKey().getDeviceMode() == PdeRemDefines.PORT_TYPE.PLX_LEGACY_ENDPOINT)){
						addEntry = false;
					}else{
						addEntry = true;
					}
				}
				break;
			case SerdesEyeWidth:
			case Exerciser:
				if((remoteDeviceList.getSelectedDeviceKey() != null) && ((remoteDeviceList.getSelectedDeviceKey().getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal()) || (remoteDeviceList.getSelectedDeviceKey().getNTPortType().getPortType() > 1)))
					addEntry = false;
				else
					addEntry = true;
				break;
			// EepromHexDump and other types not listed get no button; EepromConfiguration may pass
			// the first switch, but the second switch has no button for it.
			default:
				addEntry = false;
			}
			if(addEntry)
			{
			switch (supportedDeviceOperationsTypes[i]) {
			case EepromEditor:
				eepromEditorButton.setVisible(true);
				break;
			case RegistersMemoryMapped:
				mMapButton.setVisible(true);
				break;
			case AHBMemoryMappedInterface:
				ahbButton.setVisible(true);
				break;
			case RegistersPciConfiguration:
				pciConfigButton.setVisible(true);
				break;
			case Exerciser:
				// The GenMon button is shown only when the OS name contains "Windows" or
				// "windows".
				if (Constants.OS_NAME.contains("Windows") || Constants.OS_NAME.contains("windows"))
				{
					Constants.LOGGER.fine("Adding configure probe mode");
					genMonButton.setVisible(true);
				}
				break;
			case ConfigureProbeMode :
				probeModeButton.setVisible(true);
				break;
			case SerdesEyeWidth:
				serdesEyeButton.setVisible(true);
				break;
			case EqStatus:
				eqStatusButton.setVisible(true);
				break;
			default:
				break;
			}
			}
		}
		return;
	}
	
	/**
	 * The caller's text is joined directly after "following device." with no separator. Ids and
	 * location are zero-padded upper-case hex, so bus 3, slot 10 and function 1 read "Bus [03]
	 * Slot [0A] Fn[01]".
	 */
	protected void showInvalidEepromMessage(String title, String message, PdeDeviceKey deviceKey) {
		String patchMessage = String.format(
				"An invalid EEPROM was detected for the following device." + message +
				Constants.NEWLINE +
				"Device Id\t:  %04X"+
				"\t Vendor Id\t:  %04X"+	       	
				" \t Location\t:  Bus [%02X] Slot [%02X] Fn[%02X]"
				, deviceKey.getPciDeviceId(), deviceKey.getPciVendorId(), deviceKey.getPciBus(), deviceKey.getPciSlot(), deviceKey
				.getPciFunction());
		PdeLogHandler.log(Level.WARNING,PdeLogHandler.LoggerMode.BOTH, title, patchMessage);
	}
	public String[] getSupportedDeviceOperations()
	{
		return supportedDeviceOperations;
	}
	public void setSupportedDeviceOperations(String[] value)
	{
		supportedDeviceOperations = value;
	}
	public String[] getSupportedDeviceOperationsIcons()
	{
		return supportedDeviceOperationsIcons;
	}
	public void setSupportedDeviceOperationsIcons(String[] value)
	{
		supportedDeviceOperationsIcons = value;
	}
	public DeviceOperations[] getSupportedDeviceOperationsTypes()
	{
		return supportedDeviceOperationsTypes;
	}
	/**
	 * A non-null array triggers a visibility update in which RemoteException is only logged while
	 * DeviceProxyException propagates; a null array hides all buttons.
	 */
	public void setSupportedDeviceOperationsTypes(DeviceOperations[] value) throws DeviceProxyException
	{
		supportedDeviceOperationsTypes = value;
		if(supportedDeviceOperationsTypes != null)
		{
			try {
				updateSupportedDeviceOperations();
			} 
			catch (RemoteException re) {
				PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "<html>Unable to connect to the remote server. <br>Please try restarting the application to fix the issue.</html>", re);
			}
		}
		else{
			hideAllOperationButtons();
		}
	}
	private void hideAllOperationButtons()
	{
		pciConfigButton.setVisible(false);
		mMapButton.setVisible(false);
		eepromEditorButton.setVisible(false);
		serdesEyeButton.setVisible(false);
		genMonButton.setVisible(false);
		ahbButton.setVisible(false);
		eqStatusButton.setVisible(false);
		probeModeButton.setVisible(false);
	}
    /**
     * A disabled device gets the dead grid with no text; an enabled one gets the normal grid.
     * Failures are logged as warnings and do not propagate.
     */
    void showLaneStatus(PdeDeviceKey deviceKey) {
    	if(deviceKey == null)
    		return;
    	try {
			laneStatusForm.setDeviceKey(deviceKey);
			Constants.LOGGER.fine("REM DEVICE IS DISABLED?? " + remoteDeviceList.getSelectedDeviceDisabled());
			if(remoteDeviceList.getSelectedDeviceDisabled() == false)
				laneStatusForm.showGrid(false);
			else
				laneStatusForm.showDeadGrid(null);
		} catch (Exception e) {
			PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "PDE : Lane Status Error", e);
		}
    }

	public PecRemoteDeviceList getRemoteDeviceList() {
		return remoteDeviceList;
	}
	/**
	 * Only a disconnection is handled: buttons are hidden and the lane grid shows the
	 * not-connected text. Reconnecting restores nothing here until a device is selected again.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if(o instanceof ServerMonitor)
		{
			ServerMonitor monitor = (ServerMonitor)o;
			if(!monitor.isConnectedToServer())
			{
				hideAllOperationButtons();
				laneStatusForm.showDeadGrid("<html><br/>Not connected to<br/>server<br/><br/><br/><br/><br/><br/><br/></html>");
			}
		}
	}
}
