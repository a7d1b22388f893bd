/*
 * Keeps one application-wide manager that opens device operation forms as tabs of a MyDoggy
 * content manager, tracks them by a key, and drives the status bar and a floating busy message
 * window. createSingleton must run before getMgr returns anything but null; it also registers the
 * manager as an observer of the server monitor, so connection changes reach update and from there
 * the status bar. deviceOperationSelected builds a key from the operation, access mode, device
 * name and offline data, then either reuses an open tab with that key or asks createForm for a new
 * form and adds it. The busy box's window, label and auto-hide timer are changed through
 * runOnSwingThread, so callers on any thread reach them on the Swing event thread.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.noos.xing.mydoggy.Content;
import org.noos.xing.mydoggy.ContentManager;
import org.noos.xing.mydoggy.ToolWindowManager;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.PdeDbDeviceFile;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeProbeCfgFile;
import pde.device.lib.PdeEyeDiagramReader;
import pde.editor.PexDeviceEditorMainFrame;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.manager.ServerMonitor;
import pde.utilities.PdeUnsupportedException;

/************************************************************************************
 ** File:    
 **    PecFormManager.java
 **
 ** Description:
 **     Opens the forms of the device operations as tabs of the main frame, and
 **   drives the status bar and the busy message box
 **
 **************************************************************************************/
public class PecFormManager implements Observer
{
	/**
	 * Set by createSingleton; null until then, and a second call replaces it.
	 */
	private static PecFormManager mgr;

	private PexDeviceEditorMainFrame mainForm;
	private ContentManager contentManager;
	private PecProgressForm statusBar;
	private PecDeviceExplorer deviceExplorer;
	/**
	 * Open forms by their tab key; an entry is added when a tab opens and removed by
	 * notifyDocumentClose.
	 */
	private HashMap<String, PecUserFormControl> forms = new HashMap<String, PecUserFormControl>();

	/**
	 * Created on the first show and reused afterwards; it is only hidden here, never disposed.
	 */
	private JWindow statusMessageBox;
	private JLabel statusMessageLabel = new JLabel("", JLabel.CENTER);
	/**
	 * Pending one-shot auto-hide timer, or null; any later show or hide stops it first.
	 */
	private Timer statusMessageTimer;

	private PecFormManager(PexDeviceEditorMainFrame mainForm, ContentManager contentManager,
			PecProgressForm statusBar, PecDeviceExplorer deviceExplorer)
	{
		this.mainForm = mainForm;
		this.contentManager = contentManager;
		this.statusBar = statusBar;
		this.deviceExplorer = deviceExplorer;
	}

	/***********************************************************************************
	 **      createSingleton () function
	 **
	 **      Creates the form manager and opens the settings store dbName
	 **
	 ************************************************************************************/
	public static void createSingleton(PexDeviceEditorMainFrame mainForm, ContentManager contentManager,
			ToolWindowManager toolWindowManager, String dbName, PecProgressForm statusBar,
			PecDeviceSelector deviceSelector, PecDeviceExplorer deviceExplorer)
	{
		mgr = new PecFormManager(mainForm, contentManager, statusBar, deviceExplorer);
		// Opens the application settings store named dbName through the shared manager factory.
		PdeMgrFactory.getInstance().getAppSettingManager().open(dbName);
		ServerMonitor monitor = PdeMgrFactory.getInstance().getServerMonitor();
		// Registers for server connection changes, then calls update once so the status bar shows
		// the current state without waiting for a change.
		monitor.addObserver(mgr);
		mgr.update(monitor, null);
	}

	/**
	 * Returns null until createSingleton has run.
	 */
	public static PecFormManager getMgr()
	{
		return mgr;
	}

	/**
	 * Shows in the status bar whether the server is connected.
	 */
	public void update(Observable o, Object arg)
	{
		// The cast relies on the server monitor being the only observable this manager is
		// registered with, as createSingleton does.
		ServerMonitor monitor = (ServerMonitor) o;
		if (monitor.isConnectedToServer())
		{
			setProgressMessage("Ready", "Connected to " + monitor.getRemoteLibAddress());
		}
		else
		{
			setProgressMessage("Not connected", "Not connected to server " + PdeMgrFactory.getInstance().getDeviceManager().getServerUrl());
		}
	}

	/***********************************************************************************
	 **      deviceOperationSelected () function
	 **
	 **      Opens the form of an operation on a device as a tab, or brings the tab
	 **      forward when it is open already (an open error monitor shows the latest
	 **      errors, as a new one does). offlineData is what an offline form
	 **      opens, null for a device on the server
	 **
	 ************************************************************************************/
	public void deviceOperationSelected(PdeDeviceKey deviceKey, DeviceOperations operation, String title,
			PdeDevice.PdeDeviceAccessMode accessMode, Object offlineData) throws Exception
	{
		// The key allows one tab per combination; e.g. an operation named TreeView, mode OFFLINE
		// and device name dev0 give TreeView:OFFLINE:dev0, and offline data appends its string
		// form, so two files of one device open separate tabs.
		String formKey = operation.name() + ":" + accessMode + ":" + deviceKey.getFullUserName()
				+ ((offlineData != null) ? ":" + offlineData : "");
		// The key is also the content id, so this lookup finds a tab opened earlier by this
		// method.
		Content content = contentManager.getContent(formKey);
		if (content != null)
		{
			content.setSelected(true);
			// Only the error monitor is refreshed on reuse; other forms keep their state.
			if (operation == DeviceOperations.GlobalErrorMon)
			{
				((PecUserFormControl) content.getComponent()).refreshForm();
			}
			return;
		}
		// If createForm throws, nothing is recorded in the map or added as a tab.
		PecUserFormControl form = createForm(deviceKey, operation, accessMode, offlineData);
		form.setFormKey(formKey);
		forms.put(formKey, form);
		// The form itself is the tab component, which getSelectedForm and closeSelectedForm cast
		// back.
		content = contentManager.addContent(formKey, title, null, form);
		content.setSelected(true);
	}

	/**
	 * Builds and initializes the form for an operation. Device-backed editors load the device
	 * object through the device manager; offline data is used only when it has the type the
	 * operation expects, otherwise the form is built as for a device without it. Operations not
	 * listed throw PdeUnsupportedException.
	 */
	private PecUserFormControl createForm(PdeDeviceKey deviceKey, DeviceOperations operation,
			PdeDevice.PdeDeviceAccessMode accessMode, Object offlineData) throws Exception
	{
		switch (operation)
		{
		case TreeView:
			{
				PecTreeViewForm form = new PecTreeViewForm();
				form.initializeForm();
				return form;
			}
		case RegistersPciConfiguration:
		case RegistersMemoryMapped:
			{
				// PCI configuration gets the plain editor, memory-mapped registers its subclass;
				// both are initialized the same way.
				PecDeviceEditorForm form = (operation == DeviceOperations.RegistersPciConfiguration) ? new PecDeviceEditorForm()
						: new PecVarAddrMmapEditorForm();
				// Registers saved in a device database file are passed when offlineData is one;
				// otherwise null.
				form.initializeForm(PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(deviceKey, accessMode),
						(offlineData instanceof PdeDbDeviceFile) ? ((PdeDbDeviceFile) offlineData).getRegisters() : null);
				return form;
			}
		case GlobalErrorMon:
			return new PecGlobalErrorsForm();
		case SearchRemoteDevices:
			return new PecRemoteSearchForm();
		case AHBMemoryMappedInterface:
			{
				PecAhbMmapInterfaceForm form = new PecAhbMmapInterfaceForm();
				form.initializeForm(PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(deviceKey, accessMode),
						(offlineData instanceof PdeDbDeviceFile) ? ((PdeDbDeviceFile) offlineData).getRegisters() : null);
				return form;
			}
		case ConfigureProbeMode:
			{
				// A probe configuration file fills the form from its saved settings; without one
				// the form is built for the device alone.
				if (offlineData instanceof PdeProbeCfgFile)
				{
					PecProbeModeSettings form = new PecProbeModeSettings(deviceKey, accessMode, ((PdeProbeCfgFile) offlineData).getSettings());
					form.fillForm();
					return form;
				}
				return new PecProbeModeSettings(deviceKey, accessMode);
			}
		case SerdesEyeWidth:
			{
				// Offline, the form shows the eye of an .eye file.
				ArrayList<Object> data = (offlineData instanceof PdeEyeDiagramReader) ? ((PdeEyeDiagramReader) offlineData).getData() : null;
				// The device family picks the eye form class; each form opens the diagram at once
				// only when offline eye data was read.
				switch (deviceKey.getDeviceFamily())
				{
				case DracoDeviceFamily:
				case Draco2DeviceFamily:
				case CapellaDeviceFamily:
				case Capella2DeviceFamily:
					{
						PecScoutSerdesEyeForm form = new PecScoutSerdesEyeForm(deviceKey, accessMode, data);
						if (data != null)
						{
							form.openEyeDiagram();
						}
						return form;
					}
				default:
					{
						// Sirius devices get their own subclass; any other family not listed above
						// gets the base control.
						PecSerDesEyePatternControl form = (deviceKey.getDeviceFamily() == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily)
								? new PecSiriusSerDesEyePatternControl(deviceKey, accessMode, data)
								: new PecSerDesEyePatternControl(deviceKey, accessMode, data);
						if (data != null)
						{
							form.openEyeDiagram();
						}
						return form;
					}
				}
			}
		case EqStatus:
			return new PecEqDataMainTab(deviceKey, accessMode);
		case EepromEditor:
			{
				PecEepromEditorForm form = new PecEepromEditorForm();
				// Unlike the register editors, the EEPROM editor receives offlineData as given,
				// whatever its type.
				form.initializeForm(PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(deviceKey, accessMode), offlineData);
				return form;
			}
		case ProgramEeprom:
			return new PecProgramEeprom();
		default:
			// Propagates to the caller of deviceOperationSelected, which declares throws
			// Exception.
			throw new PdeUnsupportedException(operation.getOperationDescription() + " is not available.");
		}
	}

	/**
	 * Drops a closed form.
	 */
	public void notifyDocumentClose(String formKey)
	{
		// Removes only the map entry; the tab in the content manager is not touched here.
		forms.remove(formKey);
	}

	/**
	 * The form of the selected tab, null when no tab is open.
	 */
	public PecUserFormControl getSelectedForm()
	{
		Content content = contentManager.getSelectedContent();
		// The cast relies on every tab holding a PecUserFormControl, as deviceOperationSelected
		// adds them.
		return (content != null) ? (PecUserFormControl) content.getComponent() : null;
	}

	/**
	 * Closes the selected tab, unless its form refuses.
	 */
	public void closeSelectedForm()
	{
		Content content = contentManager.getSelectedContent();
		// formClosingAction runs first and a false result keeps the tab; the forms map entry is
		// not dropped here.
		if ((content != null) && ((PecUserFormControl) content.getComponent()).formClosingAction())
		{
			contentManager.removeContent(content);
		}
	}

	public ContentManager getContentManager()
	{
		return contentManager;
	}

	public Component getMainApplicationForm()
	{
		return mainForm;
	}

	/**
	 * The window that parents dialogs: the active one, else the main frame.
	 */
	public Component getActiveWindow()
	{
		// Falls back to the main frame when the focus manager reports no active window, e.g. while
		// the application is in the background.
		Window window = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		return (window != null) ? window : mainForm;
	}

	public PecProgressForm getStatusBar()
	{
		return statusBar;
	}

	public PecDeviceExplorer getDeviceExplorer()
	{
		return deviceExplorer;
	}

	/**
	 * Hands a new device list to Devices Found, on the Swing thread.
	 */
	public void setRemoteDeviceList(final PdeDeviceKey[] deviceKeys)
	{
		// Always deferred to the event queue, even when called on the Swing thread, and a failure
		// is only logged, so the caller never sees it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				try
				{
					deviceExplorer.setDeviceKeyList(deviceKeys);
				}
				catch (Exception e)
				{
					Constants.LOGGER.warning("Unable to list the devices found: " + e.getMessage());
				}
			}
		});
	}

	// ---------------------------------------------------------------------------------
	//        --------------  Status bar  ------------------- 
	// ---------------------------------------------------------------------------------

	public void setProgressMessage(String state, String message)
	{
		// State is the short label and message the longer text, e.g. Ready and Connected to ... as
		// update passes them.
		statusBar.setState(state);
		statusBar.setStatusMessage(message);
	}

	public void setStateMessage(String state)
	{
		statusBar.setState(state);
	}

	public void setStatusMessage(String message)
	{
		statusBar.setStatusMessage(message);
	}

	/**
	 * These status bar wrappers call the status bar directly on the calling thread, unlike the
	 * busy box methods below.
	 */
	public void setProgressVisible(boolean visible)
	{
		statusBar.setProgressVisible(visible);
	}

	public void setProgressPercent(int percent)
	{
		statusBar.setProgress(percent);
	}

	public void setProgressIncrement(int increment)
	{
		statusBar.setProgressIncrement(increment);
	}

	public void resetProgress()
	{
		statusBar.reset();
	}

	// ---------------------------------------------------------------------------------
	//        --------------  Busy message box  ------------------- 
	// ---------------------------------------------------------------------------------

	public void setStatusMessageBoxMessage(final String message)
	{
		// The label is shared by every show, so text set before the box exists appears when it is
		// first shown; pack resizes an existing box to the new text.
		runOnSwingThread(new Runnable() {
			public void run()
			{
				statusMessageLabel.setText(message);
				if (statusMessageBox != null)
				{
					statusMessageBox.pack();
				}
			}
		});
	}

	public void showStatusMessageBox(final boolean show)
	{
		runOnSwingThread(new Runnable() {
			public void run()
			{
				// Cancelling a pending auto-hide keeps an older timer from hiding a box shown
				// again later.
				if (statusMessageTimer != null)
				{
					statusMessageTimer.stop();
					statusMessageTimer = null;
				}
				if (show)
				{
					if (statusMessageBox == null)
					{
						// Owned by the main frame; built once with its font and padded border,
						// then reused.
						statusMessageBox = new JWindow(mainForm);
						statusMessageLabel.setFont(UIConstants.BUSY_MSG_FONT);
						statusMessageLabel.setBorder(BorderFactory.createCompoundBorder(
								BorderFactory.createLineBorder(Color.GRAY, 2), BorderFactory.createEmptyBorder(15, 30, 15, 30)));
						statusMessageBox.getContentPane().add(statusMessageLabel, BorderLayout.CENTER);
					}
					// Packed and recentred on each show, as the text may have changed since.
					statusMessageBox.pack();
					statusMessageBox.setLocationRelativeTo(mainForm);
					statusMessageBox.setVisible(true);
				}
				else if (statusMessageBox != null)
				{
					statusMessageBox.setVisible(false);
				}
			}
		});
	}

	/**
	 * Shows or hides the busy message box; shown, it hides itself after the given milliseconds.
	 */
	public void showStatusMessageBox(final boolean show, final int milliseconds)
	{
		// Shows first; the timer runnable runs or is queued after it, so it starts only after any
		// earlier timer was stopped. E.g. 3000 shows the box and hides it about three seconds
		// later unless another show or hide comes first.
		showStatusMessageBox(show);
		if (show)
		{
			runOnSwingThread(new Runnable() {
				public void run()
				{
					statusMessageTimer = new Timer(milliseconds, new ActionListener() {
						public void actionPerformed(ActionEvent e)
						{
							showStatusMessageBox(false);
						}
					});
					// One-shot, so the box is hidden once rather than on every interval.
					statusMessageTimer.setRepeats(false);
					statusMessageTimer.start();
				}
			});
		}
	}

	private static void runOnSwingThread(Runnable runnable)
	{
		// Runs at once on the event thread, keeping the caller's order with other work there; from
		// any other thread it is queued.
		if (SwingUtilities.isEventDispatchThread())
		{
			runnable.run();
		}
		else
		{
			SwingUtilities.invokeLater(runnable);
		}
	}
}
