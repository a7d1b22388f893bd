/*
 * Owns one shared set of Swing actions that the menus and the tool bar bind to, so enabling one
 * action updates every control bound to it. The instance is created lazily and builds every action
 * in its constructor; each action runs its body through PecAction, which logs any exception
 * instead of letting it reach the event thread. Tool actions open device-independent forms through
 * PecFormManager with a generic device key. openFile and saveFile do the file work for Open and
 * Save As and are public, so other code can use them directly. The four set...Enabled methods are
 * the only way the frame turns actions on and off.
 */
package pde.controls;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import pde.Constants;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeIDeviceAccessFactory;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeLogHandler;

/************************************************************************************
 ** File:    
 **    PecActionManager.java
 **
 ** Description:
 **     Holds the actions shared by the menus and the tool bar; the frame enables
 **   Save, Search, Refresh and Close to fit the selected tab
 **
 **************************************************************************************/
public class PecActionManager
{
	private static PecActionManager instance;

	private Action fileOpenAction;
	private Action fileCloseAction;
	private Action fileSaveAsAction;
	private Action fileExitAction;
	private Action refreshAction;
	private Action searchAction;
	private Action findRemoteDevicesAction;
	private Action programEepromAction;
	private Action globalErrorMonitorAction;
	private Action licenseWizardAction;
	private Action helpAction;
	private Action aboutAction;
	private PecFindDialog findDialog;
	private PecLicenseWizard licenseWizard;

	/**
	 * Synchronized so two threads asking at once cannot each build a separate set of actions.
	 */
	public static synchronized PecActionManager getInstance()
	{
		if (instance == null)
		{
			instance = new PecActionManager();
		}
		return instance;
	}

	/**
	 * An action with its name, icon (IconList/...) and mnemonic, which runs the given code.
	 */
	private static abstract class PecAction extends AbstractAction
	{
		private static final long serialVersionUID = 2954432138771120435L;

		/**
		 * The icon path is resolved against the system class loader under IconList/, and the name
		 * doubles as the tooltip.
		 */
		PecAction(String name, String icon, int mnemonic)
		{
			super(name, new ImageIcon(ClassLoader.getSystemResource("IconList/" + icon)));
			putValue(Action.SHORT_DESCRIPTION, name);
			putValue(Action.MNEMONIC_KEY, mnemonic);
		}

		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// Every exception from an action body is caught here and logged to both the UI and
				// the file, so a failed action reports itself but never propagates out of
				// actionPerformed.
				perform();
			}
			catch (Exception ex)
			{
				PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", getValue(Action.NAME) + " failed", ex);
			}
		}

		abstract void perform() throws Exception;
	}

	/**
	 * An action that opens a tool form, which belongs to no device.
	 */
	private static class PecToolAction extends PecAction
	{
		private static final long serialVersionUID = -8302735511246218849L;

		private DeviceOperations operation;

		PecToolAction(DeviceOperations operation, String icon, int mnemonic)
		{
			super(operation.getOperationDescription(), icon, mnemonic);
			this.operation = operation;
		}

		void perform() throws Exception
		{
			// Tool forms belong to no device, so a generic PEX key is built with port -1 and
			// device id -1.
			PdeDeviceKey deviceKey = new PdeDeviceKey(PdeDevice.PdeDeviceTypes.PexGeneric.ordinal(), -1);
			deviceKey.setPdeDevType(PdeDevice.PdeDeviceTypes.PexGeneric);
			deviceKey.setDeviceFamily(PdeDevice.PdeDeviceFamily.GenericDeviceFamily);
			deviceKey.setPciDeviceId(-1);
			PecFormManager.getMgr().deviceOperationSelected(deviceKey, operation, operation.getOperationDescription(),
					PdeDevice.PdeDeviceAccessMode.REMOTE, null);
		}
	}

	private PecActionManager()
	{
		fileOpenAction = new PecAction("Open...", "FileMenu/PdeOpen.png", KeyEvent.VK_O) {
			private static final long serialVersionUID = 1L;

			void perform() throws Exception
			{
				PdeFileChooser chooser = new PdeFileChooser();
				chooser.setDialogTitle("Open Device File");
				chooser.addChoosableFileFilter(new FileNameExtensionFilter("Probe configurations (*.prb)", "prb"));
				chooser.addChoosableFileFilter(new FileNameExtensionFilter("Eye Diagram (*.eye)", "eye"));
				// Of the two setFileFilter calls the later one wins, so the dialog opens with the
				// PDE files filter selected.
				chooser.setFileFilter(new FileNameExtensionFilter("EEPROM image files (*.bin)", "bin"));
				chooser.setFileFilter(new FileNameExtensionFilter("PDE files (*.db)", "db"));
				if (chooser.showOpenDialog(PecFormManager.getMgr().getMainApplicationForm()) == JFileChooser.APPROVE_OPTION)
				{
					// Any exception from openFile ends up in PecAction's error log.
					openFile(chooser.getSelectedFile());
				}
			}
		};
		fileCloseAction = new PecAction("Close", "FileMenu/PdeClose.png", KeyEvent.VK_C) {
			private static final long serialVersionUID = 1L;

			void perform()
			{
				PecFormManager.getMgr().closeSelectedForm();
			}
		};
		fileSaveAsAction = new PecAction("Save As...", "FileMenu/PdeSaveAs.png", KeyEvent.VK_A) {
			private static final long serialVersionUID = 1L;

			void perform() throws Exception
			{
				PecUserFormControl form = PecFormManager.getMgr().getSelectedForm();
				// With no tab selected there is nothing to save, so the dialog is not shown.
				if (form == null)
				{
					return;
				}
				PdeFileChooser chooser = new PdeFileChooser();
				chooser.setDialogTitle("Save As");
				// With the accept-all filter off, the chosen filter is one of the
				// FileNameExtensionFilters added below, which the cast on approval relies on.
				chooser.setAcceptAllFileFilterUsed(false);
				for (IDeviceAccess.PdeDeviceAccessType type : form.getAccessTypeList())
				{
					// Access types without a file extension cannot be saved to a file and are left
					// out of the choices.
					if (type.getFileExtension() != null)
					{
						chooser.addChoosableFileFilter(new FileNameExtensionFilter(type + " (*." + type.getFileExtension() + ")", type.getFileExtension()));
					}
				}
				if (chooser.showSaveDialog(PecFormManager.getMgr().getMainApplicationForm()) == JFileChooser.APPROVE_OPTION)
				{
					// The chosen filter's single extension is mapped back to its access type, so
					// the filter decides the file format, not the typed file name.
					String extension = ((FileNameExtensionFilter) chooser.getFileFilter()).getExtensions()[0];
					saveFile(form, chooser.getSelectedFile(), IDeviceAccess.PdeDeviceAccessType.getTypeByFileExtension(extension));
				}
			}
		};
		fileExitAction = new PecAction("Exit", "FileMenu/PdeExit.png", KeyEvent.VK_X) {
			private static final long serialVersionUID = 1L;

			void perform()
			{
				// The frame saves its workspace and exits when it is told it is closing.
				Frame frame = (Frame) PecFormManager.getMgr().getMainApplicationForm();
				frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
			}
		};
		refreshAction = new PecAction("Refresh", "FileMenu/PdeRefresh.png", KeyEvent.VK_R) {
			private static final long serialVersionUID = 1L;

			void perform()
			{
				PecUserFormControl form = PecFormManager.getMgr().getSelectedForm();
				if (form != null)
				{
					form.refreshForm();
				}
			}
		};
		searchAction = new PecAction("Find Register...", "FileMenu/PdeSearch.png", KeyEvent.VK_F) {
			private static final long serialVersionUID = 1L;

			void perform()
			{
				// The find dialog is created on first use and reused afterwards, so it keeps its
				// state between openings.
				if (findDialog == null)
				{
					findDialog = new PecFindDialog();
				}
				findDialog.setVisible(true);
			}
		};
		findRemoteDevicesAction = new PecToolAction(DeviceOperations.SearchRemoteDevices, "ToolsMenu/PdeFindRemote.png", KeyEvent.VK_F);
		programEepromAction = new PecToolAction(DeviceOperations.ProgramEeprom, "ToolsMenu/PdeProgramEeprom.png", KeyEvent.VK_P);
		globalErrorMonitorAction = new PecToolAction(DeviceOperations.GlobalErrorMon, "ToolsMenu/PdeErrorMonitor.png", KeyEvent.VK_G);
		licenseWizardAction = new PecAction("License Wizard...", "ToolsMenu/PdeLicense.png", KeyEvent.VK_L) {
			private static final long serialVersionUID = 1L;

			void perform()
			{
				// Created once and reused, like the find dialog.
				if (licenseWizard == null)
				{
					licenseWizard = new PecLicenseWizard();
				}
				licenseWizard.setVisible(true);
			}
		};
		helpAction = new PecAction("Help", "HelpMenu/PdeHelp.png", KeyEvent.VK_H) {
			private static final long serialVersionUID = 1L;

			void perform()
			{
				URL page = ClassLoader.getSystemResource("help/PdeHelp.html");
				// When the help resource is missing from the class path, null is passed on as the
				// page.
				PecBrowserForm.displayDoc("PDE Help", (page != null) ? page.toString() : null);
			}
		};
		aboutAction = new PecAction("About", "HelpMenu/PdeAbout.png", KeyEvent.VK_A) {
			private static final long serialVersionUID = 1L;

			void perform()
			{
				JOptionPane.showMessageDialog(PecFormManager.getMgr().getMainApplicationForm(),
						"<html><b>PLX PEX Device Editor</b><br><br>Build date: " + Constants.BUILD_DATE + "</html>", "About",
						JOptionPane.PLAIN_MESSAGE, (Constants.PDE_ICON != null) ? new ImageIcon(Constants.PDE_ICON) : null);
			}
		};
		// Save, Search, Refresh and Close start disabled because no tab is selected yet; the frame
		// enables them to fit the selected tab.
		setSaveEnabled(false);
		setSearchEnabled(false);
		setRefreshEnabled(false);
		setCloseEnabled(false);
	}

	/**
	 * Opens a file offline in the form of the operation that saved it.
	 */
	public void openFile(File file) throws Exception
	{
		// The reader is picked from the file's path and tells which operation saved the file and,
		// if the file names one, which device it belongs to.
		IDeviceAccess.IDeviceReader reader = PdeIDeviceAccessFactory.getDeviceReader(file.getAbsolutePath());
		DeviceOperations operation = reader.getDeviceOperation();
		PdeDeviceKey deviceKey = reader.getDeviceKey();
		PdeDevice.PdeDeviceAccessMode mode = PdeDevice.PdeDeviceAccessMode.OFFLINE;
		// A null key means the file does not name its device, as with an EEPROM image.
		if (deviceKey == null)
		{
			// An EEPROM image does not name its device: the user picks the one it is for, on the
			// server, or a device type when there is no server.
			boolean connected = PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer();
			PecEepromBrowseDialog dialog = new PecEepromBrowseDialog();
			dialog.setDevAccessType(IDeviceAccess.PdeDeviceAccessType.BIN);
			dialog.setShowOfflineDevices(!connected);
			if (dialog.showEepromDailog() != PecEepromBrowseDialog.DialogResult.OK)
			{
				// Cancelling the device choice ends the open without showing a form.
				return;
			}
			deviceKey = dialog.getSelectedDevice();
			// With a server connection the chosen device is opened live (REMOTE), otherwise it is
			// edited OFFLINE like any other file.
			mode = connected ? PdeDevice.PdeDeviceAccessMode.REMOTE : PdeDevice.PdeDeviceAccessMode.OFFLINE;
		}
		// The tab title is the operation's description followed by the file name in braces, e.g. a
		// file dump.prb gives "<description> {dump.prb}".
		PecFormManager.getMgr().deviceOperationSelected(deviceKey, operation,
				operation.getOperationDescription() + " {" + file.getName() + "}", mode, reader);
	}

	/**
	 * Saves a form's device in a file of the given type; the type's extension is added when the
	 * name has none.
	 */
	public void saveFile(PecUserFormControl form, File file, IDeviceAccess.PdeDeviceAccessType type) throws Exception
	{
		String fileName = file.getAbsolutePath();
		// The check ignores case, so "dump.DB" for type db stays as is, while "dump" becomes
		// "dump.db" and "dump.txt" becomes "dump.txt.db".
		if (!fileName.toLowerCase().endsWith("." + type.getFileExtension()))
		{
			fileName += "." + type.getFileExtension();
		}
		// The writer receives the form itself, so it saves what the form currently holds.
		PdeIDeviceAccessFactory.getDeviceWriter(type, fileName, form).writeDevice();
		PecFormManager.getMgr().setStatusMessage("Saved " + fileName);
	}

	/**
	 * Called by the frame as tabs change; the same action object backs the menu item and the tool
	 * bar button, so both change together.
	 */
	public void setSaveEnabled(boolean enabled)
	{
		fileSaveAsAction.setEnabled(enabled);
	}

	public void setSearchEnabled(boolean enabled)
	{
		searchAction.setEnabled(enabled);
	}

	public void setRefreshEnabled(boolean enabled)
	{
		refreshAction.setEnabled(enabled);
	}

	public void setCloseEnabled(boolean enabled)
	{
		fileCloseAction.setEnabled(enabled);
	}

	/**
	 * Each getter returns the one action built in the constructor, never a copy, so every control
	 * bound to it shares its enabled state.
	 */
	public Action getFileOpenAction()
	{
		return fileOpenAction;
	}

	public Action getFileCloseAction()
	{
		return fileCloseAction;
	}

	public Action getFileSaveAsAction()
	{
		return fileSaveAsAction;
	}

	public Action getFileExitAction()
	{
		return fileExitAction;
	}

	public Action getRefreshAction()
	{
		return refreshAction;
	}

	public Action getSearchAction()
	{
		return searchAction;
	}

	public Action getFindRemoteDevicesAction()
	{
		return findRemoteDevicesAction;
	}

	public Action getProgramEepromAction()
	{
		return programEepromAction;
	}

	public Action getGlobalErrorMonitorAction()
	{
		return globalErrorMonitorAction;
	}

	public Action getLicenseWizardAction()
	{
		return licenseWizardAction;
	}

	public Action getHelpAction()
	{
		return helpAction;
	}

	public Action getAboutAction()
	{
		return aboutAction;
	}
}
