/*
 * Builds a four-tab Swing form for reading and writing a device's probe-mode configuration, and
 * routes each button and file action to the tab controls. The constructors pick the device and
 * create the probe-mode manager. initializeComponent builds the tabs, choosing a Mira-specific or
 * a general Output Selects tab, and initializeForm loads the manager's two setting maps and hands
 * them to the tab controls. Apply first sets a family-specific debug enable bit and then writes
 * only the selected tab, while Refresh, save, text dump and offline fill walk the tab controls in
 * turn. Offline mode disables both buttons.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecDeviceKeyTable.DeviceKeySelectionListener;
import pde.controls.action.DeviceKeySelectionEvent;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.IDeviceAccess.PdeDeviceAccessType;
import pde.device.lib.PdeDevice.PdeDeviceAccessMode;
import pde.device.lib.PdeDevice.PdeDeviceFamily;
import pde.device.lib.PdeDeviceKey;
import pde.manager.PdeMgrFactory;
import pde.manager.PdeProbeBaseObj;
import pde.manager.PdeProbeModeCfgControlObj;
import pde.manager.PdeProbeModeCfgMgr;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;
import pde.utilities.PdeRegisterAccessException;

/**
 * Form Control to configure the Probe Mode settings
 *
 */
public class PecProbeModeSettings extends PecUserFormControl
{
	/**
	 * Enumeration of all allowable tab panes on this form
	 */
	public enum PdeTabPages
	{
		/**
		 * The numbers are tab indices and must match the order in which initializeComponent adds
		 * the tabs, because the selected index of the tabbed pane is mapped back through
		 * getValue(int).
		 */
		GLOBAL(0),
		TRIGGER_SETUP(1),
		INTERNA_PROBE_CONFIG(2),
		OUTPUT(3);

		int page = 0;

		PdeTabPages(int page)
		{
			this.page = page;
		}

		int getValue()
		{
			return this.page;
		}

		/**
		 * Linear search over the four constants. An index outside 0..3, such as -1 when no tab is
		 * selected, throws instead of returning null, so callers catch Exception.
		 */
		public static PdeTabPages getValue(int page) throws Exception
		{
			for (PdeTabPages p : PdeTabPages.values())
			{
				if (p.getValue() == page)
				{
					return p;
				}
			}

			throw new Exception("Enum not found: " + page);
		}
	}

	private JTabbedPane tabbedPane = new JTabbedPane();
	// store settings from the various tabs
	private HashMap<String, PdeProbeModeCfgControlObj> settingsMap;
	/**
	 * Both maps come from the probe-mode manager in initializeForm: settingsMap goes to the
	 * trigger and internal-config tabs, and outSettingsMap to the Output Selects and Probe Output
	 * tabs. They stay null if initializeForm never runs, as with the no-argument constructor.
	 */
	private HashMap<String, PdeProbeBaseObj> outSettingsMap;
	private PdeDeviceKey deviceKey;
	private PdeProbeModeCfgMgr probeModeCfgMgr;
	/**
	 * Register offsets chosen in the Apply handler: CYG_DEBUG_CTRL_REG serves the Cygnus, Draco,
	 * Draco2, Capella and Capella2 families, and DEBUG_CTRL_REG serves every other family.
	 */
	private int DEBUG_CTRL_REG = 0x1dc;
	private int CYG_DEBUG_CTRL_REG = 0x350;
	/** Writes of the debug enable bit before a device that does not take it is reported. */
	private static final int DEBUG_ENABLE_TRIES = 10;
	/**
	 * Starts empty, so fillForm on an instance not built by the offline constructor passes an
	 * empty map to the tab controls.
	 */
	private HashMap<String, Object> offlineDataMap = new HashMap<String, Object>();
	private PecRemoteDeviceList remoteDeviceList;
	/**
	 * Written only by the device selection listener in initializeForm and not read in this class.
	 */
	private PdeDeviceFamily selectedDeviceFamily;
	private long stationBaseAddress = 0;

	/**
	 * initializeComponent creates exactly one of pecGlobalSettings and
	 * pecMiraGlobalSettingsControl, so the other is null and each use sits behind the same device
	 * family test.
	 */
	PecGlobalDebugSettingsControl pecGlobalSettings;

	PecMiraGlobalSettingsControl pecMiraGlobalSettingsControl;

	PecTriggerSetup pecTriggerSetup;

	PecInternalProbeConfigScreen pecInternalConfig;

	PecProbeOutputControl pecProbeOutputControl;

	JButton applySettingsButton = new JButton("Apply Tab Settings");

	JButton refreshButton = new JButton("Refresh");

	JPanel bottomPanel = new JPanel();

	/*
	 * General constructor
	 */
	public PecProbeModeSettings()
	{
		// With no device key the general Output Selects tab is built. initializeForm is not
		// called, so the setting maps stay null and no device list listener is registered.
		initializeComponent();
		addActionListeners();
	}

	public PecProbeModeSettings(PdeDeviceKey Key, PdeDeviceAccessMode devMode) throws DeviceProxyException,
			PdeRegisterAccessException, RemoteException
	{
		// Order matters. deviceKey must be set before initializeComponent, which chooses the Mira
		// or general tab from it. The manager and remote device list must exist before
		// initializeForm, which fetches the manager and registers a listener on the list.
		setAccessType(PdeDeviceAccessType.CFG_PROBE_MODE);
		this.deviceMode = devMode;
		this.deviceKey = Key;
		this.remoteDeviceList = PecFormManager.getMgr().getDeviceExplorer().getRemoteDeviceList();
		setDevice(PdeMgrFactory.getInstance().getDeviceManager().getDevice(Key, this.deviceMode));
		PdeMgrFactory.getInstance().createProbeModeCfgManager(this.deviceKey.getDeviceFamily());
		initializeComponent();
		initializeForm();
		addActionListeners();
	}

	/*
	 * Constructor for offline mode
	 */
	public PecProbeModeSettings(PdeDeviceKey Key, PdeDeviceAccessMode devMode, HashMap<String, Object> offlineData)
			throws DeviceProxyException, PdeRegisterAccessException, RemoteException
	{
		setAccessType(PdeDeviceAccessType.CFG_PROBE_MODE);
		this.deviceMode = devMode;
		this.deviceKey = Key;
		// The supplied map replaces the empty default and is what fillForm later hands to the tab
		// controls.
		this.offlineDataMap = offlineData;
		this.deviceProxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(Key, this.deviceMode);
		setDevice(deviceProxy);
		initializeComponent();
		PdeMgrFactory.getInstance().createProbeModeCfgManager(this.deviceKey.getDeviceFamily());
		this.remoteDeviceList = PecFormManager.getMgr().getDeviceExplorer().getRemoteDeviceList();
		initializeForm();
		addActionListeners();
	}

	/**
	 * Method to create the GUI component
	 */
	private void initializeComponent()
	{
		// A null key, as from the no-argument constructor, falls into the general branch.
		if (this.deviceKey != null && this.deviceKey.getDeviceFamily() == PdeDeviceFamily.MiraDeviceFamily)
		{
			pecMiraGlobalSettingsControl = new PecMiraGlobalSettingsControl();
			tabbedPane.addTab("Output Selects", pecMiraGlobalSettingsControl);
		}
		else
		{
			pecGlobalSettings = new PecGlobalDebugSettingsControl(this);
			tabbedPane.addTab("Output Selects", pecGlobalSettings);// first pane
		}
		// The trigger, internal config and output tabs are built for every family and receive this
		// form as their owner.
		pecTriggerSetup = new PecTriggerSetup(this);
		tabbedPane.addTab("Trigger Setup", pecTriggerSetup); // second pane
		pecInternalConfig = new PecInternalProbeConfigScreen(this);
		tabbedPane.addTab("Internal Probe Config", pecInternalConfig); // third pane
		pecProbeOutputControl = new PecProbeOutputControl(this); // fourth pane
		tabbedPane.addTab("Probe Output", pecProbeOutputControl);

		applySettingsButton.setBackground(Color.WHITE);
		refreshButton.setBackground(Color.WHITE);

		// layout components
		Border raisedBevel = BorderFactory.createRaisedBevelBorder();
		bottomPanel.setBackground(UIConstants.DIM_GRAY);
		bottomPanel.setBorder(raisedBevel);
		bottomPanel.add(applySettingsButton);
		bottomPanel.add(refreshButton);

		// The tabs fill the centre and the button panel sits along the bottom edge.
		setLayout(new BorderLayout());
		add(tabbedPane, BorderLayout.CENTER);
		add(bottomPanel, BorderLayout.SOUTH);
	}

	@Override
	public String getStatus()
	{
		// Returned unchanged when no device key is set. Otherwise device id, vendor id and bus are
		// shown in hex while function and slot stay decimal, so a device id of 26 appears as 1A.
		String status = "Configure probe mode";

		if (this.deviceKey != null)
		{
			String busType = this.deviceKey.isI2cDevice() ? "[I2C]" : "[PCI{e}]";
			status =
					this.deviceMode.toString() + ": " + this.deviceKey.getDeviceLocation() + ", " + busType +
							" Device Id: " + String.format("%X", this.deviceKey.getPciDeviceId()) + " Vendor Id: " +
							String.format("%X", this.deviceKey.getPciVendorId()) + " Bus: " +
							String.format("%X", this.deviceKey.getPciBus()) + " Function: " +
							this.deviceKey.getPciFunction() + " Slot: " + this.deviceKey.getPciSlot();
		}

		return status;
	}

	@Override
	public PdeDeviceAccessType[] getAccessTypeList()
	{
		// The first entry is the access type set by the device constructors; the second always
		// adds the text export type.
		PdeDeviceAccessType[] accesstypes = new PdeDeviceAccessType[2];

		accesstypes[0] = this.accessType;
		accesstypes[1] = PdeDeviceAccessType.TXT;

		return accesstypes;
	}

	/**
	 * Method to initialize the Form components
	 */
	public void initializeForm() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// Requires createProbeModeCfgManager to have run, which both device constructors do before
		// calling this.
		probeModeCfgMgr = PdeMgrFactory.getInstance().getProbeModeCfgManager();
		// The manager loads its settings for the chip device id before the maps are read, so both
		// maps belong to that chip.
		probeModeCfgMgr.load(this.deviceProxy.getKey().getChipDeviceId());
		settingsMap = probeModeCfgMgr.getSetupMap();
		outSettingsMap = probeModeCfgMgr.getOutSetupMap();

		// Give the probe mode objects to respective control and initialize them
		if (this.deviceKey.getDeviceFamily() == PdeDeviceFamily.MiraDeviceFamily)
		{
			pecMiraGlobalSettingsControl.initializeForm(outSettingsMap, this.deviceProxy, this.deviceMode);
		}
		else
		{
			pecGlobalSettings.initializeForm(outSettingsMap, this.deviceProxy, this.deviceMode);
		}
		pecTriggerSetup.initializeForm(settingsMap, this.deviceProxy);
		pecInternalConfig.initializeForm(settingsMap, this.deviceProxy);
		// The Probe Output tab is told whether it may be edited, which is false only in offline
		// mode.
		boolean enable = (this.deviceMode != PdeDeviceAccessMode.OFFLINE);
		pecProbeOutputControl.initializeForm(outSettingsMap, this.deviceProxy, enable);

		// listener for tab changes
		ChangeListener changeListener = new ChangeListener()
											{
												public void stateChanged(ChangeEvent changeEvent)
												{
													JTabbedPane sourceTabbedPane =
															(JTabbedPane) changeEvent.getSource();
													int index = sourceTabbedPane.getSelectedIndex();

													try
													{
														// An index with no matching tab throws from getValue
														// and is logged, leaving the button state as it was.
														enableDisableWriteButton(PdeTabPages.getValue(index));
													}
													catch (Exception e)
													{
														Constants.LOGGER.log(Level.SEVERE, "Error", e);
													}
												}
											};
		tabbedPane.addChangeListener(changeListener);

		// react to device selections in the remote device list (offline mode only)
		remoteDeviceList.getDeviceKeyTable().addDeviceKeySelectionListener(new DeviceKeySelectionListener()
		{
			@Override
			public void deviceKeySelected(DeviceKeySelectionEvent event)
			{
				// Events are ignored unless the form is offline.
				if (PecProbeModeSettings.this.deviceMode != PdeDeviceAccessMode.OFFLINE)
				{
					return;
				}

				selectedDeviceFamily = PecProbeModeSettings.this.deviceKey.getDeviceFamily();
				enableDisableWriteButton(PdeTabPages.TRIGGER_SETUP);
			}
		});

		// In offline mode neither button can be used, so this form writes no registers. Online,
		// the Probe Output tab is primed with the defaults from the Output Selects tab.
		if (this.deviceMode == PdeDeviceAccessMode.OFFLINE)
		{
			applySettingsButton.setEnabled(false);
			refreshButton.setEnabled(false);
		}
		else
		{
			List<String> values = null;
			// get defaults for the PLX bus numbers set in the "Global" tab
			if (this.deviceKey.getDeviceFamily() == PdeDeviceFamily.MiraDeviceFamily)
			{
				values = pecMiraGlobalSettingsControl.getDefaults(false);
			}
			else
			{
				values = pecGlobalSettings.getDefaults(false);
			}
			pecProbeOutputControl.refreshTab(values);
		}
	}

	/**
	 * Method to control enabling/disabling write button with tab change
	 *
	 * @param tab
	 */
	public void enableDisableWriteButton(PdeTabPages tab)
	{
		// Offline mode leaves both buttons disabled regardless of the tab.
		if (this.deviceMode == PdeDeviceAccessMode.OFFLINE)
		{
			return;
		}

		switch (tab)
		{
			// The Apply handler writes nothing for the Probe Output tab, so the button is disabled
			// there.
			case OUTPUT:
				applySettingsButton.setEnabled(false);
				break;
			// Errors from enableUpdateRegisters are logged, and the button stays enabled.
			case GLOBAL:
				applySettingsButton.setEnabled(true);

				try
				{
					// Only pecGlobalSettings is created for non-Mira devices; the Mira output
					// selects have no update register check.
					if (pecGlobalSettings != null)
					{
						pecGlobalSettings.enableUpdateRegisters();
					}
				}
				catch (PdeRegisterAccessException e)
				{
					Constants.LOGGER.log(Level.SEVERE, "Error", e);
				}
				catch (RemoteException e)
				{
					Constants.LOGGER.log(Level.SEVERE, "Error", e);
				}
				catch (DeviceProxyException e)
				{
					Constants.LOGGER.log(Level.SEVERE, "Error", e);
				}
				break;
			default:
				applySettingsButton.setEnabled(true);
				break;
		}
	}

	/**
	 * Method to support Save Btn control
	 */
	public void SaveProbeConfig(String file) throws IOException
	{
		// Each tab control adds its own entries to this map beside the device key; the Probe
		// Output tab is not saved.
		HashMap<String, Object> saveSettingsMap = new HashMap<String, Object>();
		// The key is taken from deviceProxy, not from the constructor's deviceKey.
		saveSettingsMap.put("devicekey", this.deviceProxy.getKey());
		if (this.deviceKey.getDeviceFamily() == PdeDeviceFamily.MiraDeviceFamily)
		{
			pecMiraGlobalSettingsControl.saveSettings(saveSettingsMap);
		}
		else
		{
			pecGlobalSettings.saveSettings(saveSettingsMap);
		}

		pecTriggerSetup.saveSettings(saveSettingsMap);
		pecInternalConfig.saveSettings(saveSettingsMap);
		try
		{
			// The stream is closed whether or not writeObject succeeds. A failure is logged and
			// reaches the caller, so the file is not reported as saved.
			ObjectOutputStream outputStream = new ObjectOutputStream(new FileOutputStream(file));
			try
			{
				outputStream.writeObject(saveSettingsMap);
			}
			finally
			{
				outputStream.close();
			}
		}
		catch (IOException ex)
		{
			Constants.LOGGER.log(Level.SEVERE, "Error", ex);
			throw ex;
		}
	}

	/**
	 * Method to support Save as TXT Btn control
	 *
	 * @return
	 */
	@Override
	@SuppressWarnings("nls")
	public ArrayList<Object> dumpData()
	{
		// Lines are built in order: a device header, then the Output Selects section, then the
		// trigger and internal config settings under one heading. The Probe Output tab is not
		// included.
		ArrayList<Object> saveTxtLines = new ArrayList<Object>();
		saveTxtLines.add("------------------------------------------------------------");
		saveTxtLines.add("Device ID " + Integer.toHexString(this.deviceProxy.getKey().getChipDeviceId()));
		saveTxtLines.add("Device Revision " + Integer.toHexString(this.deviceProxy.getKey().getChipRevisionId()));
		saveTxtLines.add("Device Details " + this.deviceProxy.getKey().getFullUserName());
		saveTxtLines.add("------------------------------------------------------------");
		saveTxtLines.add("");

		saveTxtLines.add("------------------------------------------------------------");
		saveTxtLines.add("Probe Mode Global Settings");
		saveTxtLines.add("------------------------------------------------------------");
		if (this.deviceKey.getDeviceFamily() == PdeDeviceFamily.MiraDeviceFamily)
		{
			pecMiraGlobalSettingsControl.saveSettingsAsTxt(saveTxtLines);
		}
		else
		{
			pecGlobalSettings.saveSettingsAsTxt(saveTxtLines);
		}

		saveTxtLines.add("\n");
		saveTxtLines.add("------------------------------------------------------------");
		saveTxtLines.add("Internal Probe Mode Settings");
		saveTxtLines.add("------------------------------------------------------------");
		pecTriggerSetup.saveSettingsAsTxt(saveTxtLines);
		pecInternalConfig.saveSettingsAsTxt(saveTxtLines);
		return saveTxtLines;
	}

	/**
	 * Method to add listeners to UI components
	 */
	private void addActionListeners()
	{
		applySettingsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// The guards run before any register access. No device list, no device, or a
					// selected device whose chip id differs from this form's device each log an
					// error and return without writing. A null selection skips the chip id
					// comparison.
					if (PecProbeModeSettings.this.remoteDeviceList == null)
					{
						PdeLogHandler.logError(LoggerMode.BOTH,
								"There are no PLX device available on the system.");
						return;
					}
					if (PecProbeModeSettings.this.deviceProxy == null)
					{
						PdeLogHandler.logError(LoggerMode.BOTH,
								"Please select the device to which you wish to apply settings.");
						return;
					}
					PdeDeviceKey selectedKey = PecProbeModeSettings.this.remoteDeviceList.getSelectedDeviceKey();
					if (selectedKey != null && PecProbeModeSettings.this.deviceProxy.getKey().getChipDeviceId() != selectedKey
							.getChipDeviceId())
					{
						PdeLogHandler.logError(LoggerMode.BOTH,
								"Cannot write configuration- conflicting device numbers.");
						return;
					}

					long addr = 0;
					long mask = 0;
					int shift = 0;
					// Each family gets its own register and bit: bit 8 of CYG_DEBUG_CTRL_REG for
					// the listed families, otherwise bit 7 of DEBUG_CTRL_REG.
					if (PecProbeModeSettings.this.deviceKey.getDeviceFamily() == PdeDeviceFamily.CygnusDeviceFamily
							|| PecProbeModeSettings.this.deviceKey.getDeviceFamily() == PdeDeviceFamily.DracoDeviceFamily
							|| PecProbeModeSettings.this.deviceKey.getDeviceFamily() == PdeDeviceFamily.Draco2DeviceFamily
							|| PecProbeModeSettings.this.deviceKey.getDeviceFamily() == PdeDeviceFamily.CapellaDeviceFamily
							|| PecProbeModeSettings.this.deviceKey.getDeviceFamily() == PdeDeviceFamily.Capella2DeviceFamily)
					{
						addr = CYG_DEBUG_CTRL_REG;
						mask = 0x100;
						shift = 8;
					}
					else
					{
						addr = DEBUG_CTRL_REG;
						mask = 0x0080;
						shift = 7;
					}

					// set the debug enable bit until the device reports it as set
					long reg = PecProbeModeSettings.this.deviceProxy.readMmapRegisterDirect(addr);
					// Shifting the masked bit down gives 0 or 1. For example, a read of 0x1C0 with
					// mask 0x100 and shift 8 gives (0x1C0 & 0x100) >> 8 = 1, so the loop below is
					// skipped.
					long value = (reg & mask) >> shift;
					// The loop ends when the read-back shows the debug enable bit as 1. Each pass
					// writes again and reads the register back directly; a device that has not
					// taken the bit after DEBUG_ENABLE_TRIES writes is reported, and nothing else
					// is written.
					int tries = 0;
					while (value != 0x1) {
						if (++tries > DEBUG_ENABLE_TRIES)
						{
							PdeLogHandler.logError(LoggerMode.BOTH,
									"The device does not take the debug enable bit; no settings were written.");
							return;
						}
						// OR-ing the mask into the last value read keeps the register's other bits
						// as the device reported them.
						reg |= mask;
						PecProbeModeSettings.this.deviceProxy.writeMmapRegister(addr, reg);
						reg = PecProbeModeSettings.this.deviceProxy.readMmapRegisterDirect(addr);
						value = (reg & mask) >> shift;
					}

					// write all the values for current tab pressed
					int index = tabbedPane.getSelectedIndex();

					switch (PdeTabPages.getValue(index))
					{
						// After the Output Selects write, the Probe Output tab is refreshed with
						// the defaults that the Output Selects control now returns.
						case GLOBAL:
							if (PecProbeModeSettings.this.deviceKey.getDeviceFamily() == PdeDeviceFamily.MiraDeviceFamily)
							{
								pecMiraGlobalSettingsControl.applySettings();
								List<String> defaultValues = pecMiraGlobalSettingsControl.getDefaults(true);
								pecProbeOutputControl.refreshTab(defaultValues);
							}
							else
							{
								pecGlobalSettings.applySettings();
								List<String> defaultValues = pecGlobalSettings.getDefaults(true);
								pecProbeOutputControl.refreshTab(defaultValues);
							}
							break;
						case TRIGGER_SETUP:
							pecTriggerSetup.applySettings();
							break;
						case INTERNA_PROBE_CONFIG:
							pecInternalConfig.applySettings();
							break;
						default:
							break;
					}

					// Reached only when no exception occurred. Any exception, including an unknown
					// tab index, is logged, and the completion message is not shown.
					PecFormManager.getMgr().setStatusMessageBoxMessage("Write Complete!");
					PecFormManager.getMgr().showStatusMessageBox(true, 800);
				}
				catch (Exception e2)
				{
					Constants.LOGGER.log(Level.SEVERE, "Error", e2);
				}
			}
		});

		refreshButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Reloads every tab before the message is shown. Failures inside refreshForm are
				// logged per tab and do not stop the message.
				refreshForm();
				PecFormManager.getMgr().setStatusMessageBoxMessage("Refresh Complete!");
				PecFormManager.getMgr().showStatusMessageBox(true, 800);
			}
		});
	}

	/**
	 * Method to refresh the form (based on what was returned from the init)
	 */
	@Override
	public void refreshForm()
	{
		// values() follows declaration order, so GLOBAL is refreshed before OUTPUT. The Probe
		// Output tab therefore reads its defaults from the already refreshed Output Selects
		// control.
		for (PdeTabPages tab : PdeTabPages.values())
		{
			// Each tab has its own try, so a failure in one tab is logged and the remaining tabs
			// are still refreshed.
			try
			{
				switch (tab)
				{
					case OUTPUT:
						List<String> values = null;
						// get defaults for the PLX bus numbers set in the "Global" tab
						if (this.deviceKey.getDeviceFamily() == PdeDeviceFamily.MiraDeviceFamily)
						{
							values = pecMiraGlobalSettingsControl.getDefaults(false);
						}
						else
						{
							values = pecGlobalSettings.getDefaults(false);
						}
						pecProbeOutputControl.refreshTab(values);
						break;
					case GLOBAL:
						if (this.deviceKey.getDeviceFamily() == PdeDeviceFamily.MiraDeviceFamily)
						{
							pecMiraGlobalSettingsControl.refreshTab();
						}
						else
						{
							pecGlobalSettings.refreshTab();
						}
						break;
					case TRIGGER_SETUP:
						pecTriggerSetup.refreshTab();
						break;
					case INTERNA_PROBE_CONFIG:
						pecInternalConfig.refreshTab();
						break;
					default:
						break;
				}
			}
			catch (Exception e2)
			{
				Constants.LOGGER.log(Level.SEVERE, "Error", e2);
			}
		}
	}

	public void fillForm()
	{
		try
		{
			// A Throwable from the Output Selects fill is logged so the trigger and internal
			// config tabs are still filled. Unchecked exceptions from those two reach the caller,
			// and the Probe Output tab is not filled.
			if (this.deviceKey.getDeviceFamily() == PdeDeviceFamily.MiraDeviceFamily)
			{
				pecMiraGlobalSettingsControl.fillForm(offlineDataMap);
			}
			else
			{
				pecGlobalSettings.fillForm(offlineDataMap);
			}
		}
		catch (Throwable t)
		{
			Constants.LOGGER.log(Level.SEVERE, "Error", t);
		}
		pecTriggerSetup.fillForm(offlineDataMap);
		pecInternalConfig.fillForm(offlineDataMap);
	}

	/**
	 * The value is only stored here; nothing in this class reads it except getStationBaseAddress.
	 */
	public void setStationBaseAddress(long addr)
	{
		this.stationBaseAddress = addr;
	}

	public long getStationBaseAddress()
	{
		return this.stationBaseAddress;
	}
}
