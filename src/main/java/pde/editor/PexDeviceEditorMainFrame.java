/*
 * Builds the editor's main window: a menu bar, a toolbar on top, a progress panel at the bottom,
 * and a MyDoggy tool window manager in the center. The manager holds two left-docked tool windows
 * (found devices and offline device selector) and a tabbed area of forms. The constructor runs in
 * a fixed order: the tool windows and the public static explorer and selector panels must exist
 * before pdeInitialize hands them to the form manager singleton and opens a tree-view form.
 * Content listeners keep the shared toolbar actions in step with the selected or removed tab.
 * Window listeners restore the tool window layout from workspace.xml when the window opens and
 * save it when it closes.
 */
package pde.editor;

import info.clearthought.layout.TableLayout;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.logging.Level;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import org.noos.xing.mydoggy.ContentManager;
import org.noos.xing.mydoggy.ContentManagerListener;
import org.noos.xing.mydoggy.ContentManagerUIListener;
import org.noos.xing.mydoggy.DockedTypeDescriptor;
import org.noos.xing.mydoggy.FloatingTypeDescriptor;
import org.noos.xing.mydoggy.SlidingTypeDescriptor;
import org.noos.xing.mydoggy.TabbedContentManagerUI;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.ToolWindowAnchor;
import org.noos.xing.mydoggy.ToolWindowManager;
import org.noos.xing.mydoggy.ToolWindowType;
import org.noos.xing.mydoggy.event.ContentManagerEvent;
import org.noos.xing.mydoggy.event.ContentManagerUIEvent;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindowManager;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecActionManager;
import pde.controls.PecDeviceExplorer;
import pde.controls.PecDeviceSelector;
import pde.controls.PecFormManager;
import pde.controls.PecProgressForm;
import pde.controls.PecUserFormControl;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeLogHandler;

/**
 * Defines the main frame of PDE. This frame contains the tool buttons
 * (at top), status panel (at bottom) and a layered pane (at center) which
 * holds the MyDoggy tool window manager.
 */
public class PexDeviceEditorMainFrame extends JFrame implements ComponentListener {

	/**
	 * Tools panel (on north) will contain tool buttons/actions and menus for
	 * all functions
	 */
	private ToolBar toolsPanel = new ToolBar(); 

	/** MyDoggy ToolWindowManager (used here as layered window manager) */
	private ToolWindowManager toolWindowManager;

	/** Tool to hold the list of devices found */
	private ToolWindow devicesFoundTool;

	/** Tool to hold the available devices for offline device programming */
	private ToolWindow offlineModeTool;

	/** Status panel for progress bar/messages */
	private PecProgressForm statusPanel; 

	/** Panel to hold the available devices for offline device programming */
	public static PecDeviceSelector deviceSelectorOffline;

	/** Panel to hold the list of devices found */
	public static PecDeviceExplorer deviceExplorer; 

	/** Panel holding the layered tool window manager */
	private JPanel contentPanel = new JPanel() {
		// Adds 10 px above and 5 px below the panel's own insets and leaves left and right
		// unchanged, so the tool window manager sits slightly apart from the toolbar and the
		// status panel.
		public Insets getInsets() {
			/* top left bottom right */
			return new Insets(super.getInsets().top + 10, super.getInsets().left + 0, super
					.getInsets().bottom + 5, super.getInsets().right + 0);
		}
	};

	/**
	 * PDE main frame
	 */
	public PexDeviceEditorMainFrame() {
		super("PLX PEX Device Editor");

		setIconImage(Constants.PDE_ICON);
		// The menus are built from PecActionManager actions, so that manager must be usable before
		// this frame is constructed.
		setJMenuBar(createMenuBar());
		add(toolsPanel, BorderLayout.NORTH);
		add(contentPanel, BorderLayout.CENTER);
		statusPanel = new PecProgressForm();
		add(statusPanel, BorderLayout.SOUTH);

		// Columns and rows are both {0, -1, 0}: two zero-size border cells around one cell that
		// fills the rest of the space. That middle cell is the "1,1" cell the tool window manager
		// is added to below.
		contentPanel.setLayout(new TableLayout(new double[][] { { 0, -1, 0 },
				{ 0, -1, 0 } }));

		// Only listeners are attached here. The restore runs on windowOpened, which comes after
		// setVisible at the end of the constructor, so toolWindowManager and deviceExplorer are
		// set by then even though they are assigned later.
		maintainWorkspace(Constants.SAVE_AND_RELOAD_WORKSPACE);

		// Start: Mydoggy tool(Layered pane) setup
		toolWindowManager = new MyDoggyToolWindowManager();

		// The explorer and selector are static fields, so each new frame overwrites the panels
		// that other classes reach through this class.
		deviceExplorer = new PecDeviceExplorer(this);
		toolWindowManager.registerToolWindow("Devices Found", "", null, deviceExplorer,
				ToolWindowAnchor.LEFT);
		// The lookup id must match the id the window was registered with just above.
		devicesFoundTool = toolWindowManager.getToolWindow("Devices Found");

		deviceSelectorOffline = new PecDeviceSelector(this);
		toolWindowManager.registerToolWindow("Offline Mode", "", null, deviceSelectorOffline,
				ToolWindowAnchor.LEFT);
		offlineModeTool = toolWindowManager.getToolWindow("Offline Mode");

		// Both tool windows get identical docked, sliding and floating settings.
		setupTool(devicesFoundTool);
		setupTool(offlineModeTool);

		devicesFoundTool.setAvailable(true);
		offlineModeTool.setAvailable(true);

		ContentManager contentManager = toolWindowManager.getContentManager();
		contentManager.addContentManagerListener(new ContentManagerListener() {
			/**
			 * Updates the status message and enables the actions that fit
			 * the selected tab.
			 */
			public void contentSelected(ContentManagerEvent cme) {
				// The cast requires every tab's component to be a PecUserFormControl; any other
				// component type would throw ClassCastException here.
				PecUserFormControl operationControl = (PecUserFormControl) cme.getContent()
						.getComponent();
				
				PecFormManager.getMgr().setProgressMessage("Ready",
						operationControl.getStatus());

				// Tabs for the tree view, global error monitor, remote device search and EEPROM
				// programming turn Save and Search off; all other tabs turn them on.
				if (cme.getContent().getTitle().equals(
						DeviceOperations.TreeView.getOperationDescription())
						|| cme.getContent().getTitle().equals(
								DeviceOperations.GlobalErrorMon
										.getOperationDescription())
						|| cme.getContent().getTitle().equals(
								DeviceOperations.SearchRemoteDevices
										.getOperationDescription())
						|| cme.getContent().getTitle().equals(
								DeviceOperations.ProgramEeprom
										.getOperationDescription())) {
					PecActionManager.getInstance().setSaveEnabled(false);
					PecActionManager.getInstance().setSearchEnabled(false);
					
				} else if (cme.getContent().getTitle().equals(
						DeviceOperations.SearchRemoteDevices
								.getOperationDescription())
						|| cme.getContent().getTitle().equals(
								DeviceOperations.ProgramEeprom
										.getOperationDescription())) {

					PecActionManager.getInstance().setSaveEnabled(false);
					PecActionManager.getInstance().setRefreshEnabled(false);
					PecActionManager.getInstance().setSearchEnabled(false);
				} else {
					PecActionManager.getInstance().setSaveEnabled(true);
					PecActionManager.getInstance().setSearchEnabled(true);
				}
				
				// Close and Refresh are enabled after the branches for every selected tab,
				// whichever branch ran.
				PecActionManager.getInstance().setCloseEnabled(true);
				PecActionManager.getInstance().setRefreshEnabled(true);
				// Re-lays out the toolbar so the changed action states show at once.
				toolsPanel.invalidate();
				toolsPanel.validate();
			}

			public void contentRemoved(ContentManagerEvent cme) {
				// The content id serves as the form key the form manager uses to track the open
				// document.
				String formKey = cme.getContent().getId();
				PecFormManager.getMgr().notifyDocumentClose(formKey);

				// Nothing changes while the form manager's content manager still has tabs. Once it
				// reports zero, Refresh and Save are disabled and Close follows this listener's
				// own content count.
				boolean setCloseEnabled = contentManager.getContentCount() > 0;
				if (PecFormManager.getMgr()
						.getContentManager().getContentCount() == 0) {
					PecActionManager.getInstance().setRefreshEnabled(false);
					PecActionManager.getInstance().setSaveEnabled(false);
					PecActionManager.getInstance().setCloseEnabled(setCloseEnabled);
				}

			}

			public void contentAdded(ContentManagerEvent contentManagerEvent) {
			}
		});

		// The cast assumes MyDoggy's default content UI is tabbed. setShowAlwaysTab keeps the tab
		// strip visible even when only one form is open.
		TabbedContentManagerUI contentManagerUI = (TabbedContentManagerUI) contentManager.getContentManagerUI();
		contentManagerUI.setShowAlwaysTab(true);

		contentManagerUI.addContentManagerUIListener(new ContentManagerUIListener() {

			public void contentUIDetached(ContentManagerUIEvent event) {
			}

			/**
			 * Asks the form whether it may be closed.
			 */
			public boolean contentUIRemoving(ContentManagerUIEvent event) {
				event.getContentUI().getContent().getId();
				// The form's formClosingAction result is returned to MyDoggy, which allows or
				// cancels the tab removal based on it; unsaved-work checks therefore live in each
				// form.
				PecUserFormControl control = (PecUserFormControl) event.getContentUI().getContent().getComponent();
				return control.formClosingAction();
			}
		});
		
		// The manager is cast to Component because the MyDoggy implementation is a Swing
		// component; it goes into the single fill cell of the TableLayout.
		contentPanel.add((Component) toolWindowManager, "1,1,");

		devicesFoundTool.setActive(true);

		// The screen-sized bounds serve as the normal size when the window leaves the maximized
		// state.
		this.setSize(UIConstants.screenDimension);
		this.setExtendedState(MAXIMIZED_BOTH);
		this.setResizable(true);
		// End: Mydoggy tool(Layered pane) setup

		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		// The default close action does nothing, so closing the window only takes effect through
		// exitApplication.
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Call exitApplication
				PdeMgrFactory.getInstance().exitApplication();
			}
		});
		// Must run after both panels and the tool window manager exist, because they are passed
		// into the form manager singleton.
		pdeInitialize();

		// Registers this frame's componentResized handler, which keeps the window at least 800 by
		// 600.
		addComponentListener(this);

		this.setVisible(true);
	}

	/** Initialize PDE */
	private void pdeInitialize() {
		// The singleton has to be created first: initControlPropertiesFromDb and the getMgr calls
		// below depend on it. "some.db" is passed through as given.
		PecFormManager.createSingleton(this, toolWindowManager.getContentManager(),
				toolWindowManager, "some.db", statusPanel, deviceSelectorOffline,
				deviceExplorer);

		deviceSelectorOffline.initControlPropertiesFromDb();

		try {
			// If fetching remote device keys fails, the error is logged and startup continues
			// without setting the explorer's list.
			deviceExplorer.setDeviceKeyList(PdeMgrFactory.getInstance().getDeviceManager()
					.getRemoteDeviceKeys());
		} catch (Exception e) {
			Constants.LOGGER.log(Level.SEVERE, "Error setting device list", e);
		}

		// The startup form is a tree view for a generic PEX key. It has a generic device family,
		// -1 for both the second key argument and the PCI device id, and remote access mode.
		DeviceOperations deviceOperation = DeviceOperations.TreeView;
		PdeDeviceKey deviceKey = new PdeDeviceKey(PdeDevice.PdeDeviceTypes.PexGeneric
				.ordinal(), -1);
		deviceKey.setPdeDevType(PdeDevice.PdeDeviceTypes.PexGeneric);
		deviceKey.setDeviceFamily(PdeDevice.PdeDeviceFamily.GenericDeviceFamily);
		deviceKey.setPciDeviceId(-1);
		try {
			PecFormManager.getMgr().deviceOperationSelected(deviceKey, deviceOperation,
				deviceOperation.getOperationDescription(), PdeDevice.PdeDeviceAccessMode.REMOTE,
				null);
		} catch (Exception ex) {
			// A failure opening this first form is logged and does not stop the frame from being
			// shown.
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error",
					"Error opening device file", ex);
		}
	}

	/**
	 * Configures the docked, sliding and floating descriptors of a MyDoggy
	 * tool window.
	 */
	private void setupTool(ToolWindow toolWindow) {
		DockedTypeDescriptor dockedTypeDescriptor = (DockedTypeDescriptor) toolWindow
				.getTypeDescriptor(ToolWindowType.DOCKED);
		// The docked width is 270 px. Hovering the anchor button shows a preview after 1500 ms at
		// a transparency ratio of 0.4.
		dockedTypeDescriptor.setDockLength(270);
		dockedTypeDescriptor.setPopupMenuEnabled(true);
		dockedTypeDescriptor.setAnimating(true);
		toolWindow.getRepresentativeAnchorDescriptor().setPreviewEnabled(true);
		toolWindow.getRepresentativeAnchorDescriptor().setPreviewDelay(1500);
		toolWindow.getRepresentativeAnchorDescriptor().setPreviewTransparentRatio(0.4f);

		SlidingTypeDescriptor slidingTypeDescriptor = (SlidingTypeDescriptor) toolWindow
				.getTypeDescriptor(ToolWindowType.SLIDING);
		// The sliding mode is disabled, but its transparency and animation settings are still
		// filled in in case it is enabled later.
		slidingTypeDescriptor.setEnabled(false);
		slidingTypeDescriptor.setTransparentMode(true);
		slidingTypeDescriptor.setTransparentRatio(0.8F);
		slidingTypeDescriptor.setTransparentDelay(0);
		slidingTypeDescriptor.setAnimating(true);

		FloatingTypeDescriptor floatingTypeDescriptor = (FloatingTypeDescriptor) toolWindow
				.getTypeDescriptor(ToolWindowType.FLOATING);
		// A floating window starts at (150, 200) with size 250 by 350 and is not modal. It turns
		// transparent (ratio 0.2) after 1000 ms.
		floatingTypeDescriptor.setEnabled(true);
		floatingTypeDescriptor.setLocation(150, 200);
		floatingTypeDescriptor.setSize(250, 350);
		floatingTypeDescriptor.setModal(false);
		floatingTypeDescriptor.setTransparentMode(true);
		floatingTypeDescriptor.setTransparentRatio(0.2F);
		floatingTypeDescriptor.setTransparentDelay(1000);
		floatingTypeDescriptor.setAnimating(true);
	}

	/**
	 * Maintain the dynamic tool window info in workspace file 
	 * @param maintainWorkspaceStatus, true - load/save the workspace file 
	 */
	private void maintainWorkspace(boolean maintainWorkspaceStatus) {
		// When the flag is false, no listener is added, so the layout is neither restored nor
		// saved.
		if (maintainWorkspaceStatus) {
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowOpened(WindowEvent e) {
					restoreWorkspace();
				}

				@Override
				public void windowClosing(WindowEvent e) {
					saveWorkspace();
				}
			});
		}
	}

	/**
	 * Restore workspace properties for the form - like dock width etc
	 */
	public void restoreWorkspace() {

		try {
			// The relative path resolves against the working directory. A missing file is skipped
			// without logging, so a first run uses the default layout.
			File workspaceFile = new File("workspace.xml");
			if (workspaceFile.exists()) {
				try (FileInputStream inputStream = new FileInputStream("workspace.xml")) {
					toolWindowManager.getPersistenceDelegate().apply(inputStream);
				}
			}
		} catch (Exception ex) {
			// Any read or apply error is logged and the method continues with the current layout.
			Constants.LOGGER.log(Level.SEVERE, "Error in restoring workspace configuration", ex);
		}
		// Makes Devices Found the active tool again after the restore whenever the explorer holds
		// at least one device key.
		if (deviceExplorer.getDeviceKeyList().length > 0) {
			devicesFoundTool.setActive(true);
		}
	}

	/**
	 * Save workspace properties
	 */
	public void saveWorkspace() {
		try {

			// Creates or overwrites workspace.xml in the working directory on each close; write
			// errors are only logged.
			try (FileOutputStream output = new FileOutputStream("workspace.xml")) {
				toolWindowManager.getPersistenceDelegate().save(output);
			}

		} catch (Exception ex) {
			Constants.LOGGER.log(Level.SEVERE, "Error in saving workspace configuration", ex);
		}
	}

	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	public void componentResized(ComponentEvent e) {
		// Each dimension is clamped separately. For a 700 by 500 resize, the width check sets 800
		// by 500. The height check then reads 500 and sets 800 by 600. The resize event that
		// follows passes both checks.
		if (this.getWidth() < 800) {
			this.setSize(800, this.getHeight());
			this.invalidate();
		}
		if (this.getHeight() < 600) {
			this.setSize(this.getWidth(), 600);
			this.invalidate();
		}
	}

	public void componentShown(ComponentEvent e) {
	}

	/** Creates menu bar for MainFrame */
	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		
		// The menus appear in the order File, Tools, Help.
		menuBar.add(createFileMenu());
		menuBar.add(createToolsMenu());
		menuBar.add(createHelpMenu());

		return menuBar;
	}

	/** Creates File menu */
	private JMenu createFileMenu() {
		JMenu fileMenu;
		JMenuItem menuItem;

		fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		fileMenu.setFont(UIConstants.MENU_FONT);

		// Menu items share PecActionManager's action instances. Enabling or disabling an action in
		// the content listeners therefore also greys out the matching menu entries.
		menuItem = new JMenuItem(PecActionManager.getInstance().getFileOpenAction());
		menuItem.setFont(UIConstants.MENU_FONT);
		fileMenu.add(menuItem);

		menuItem = new JMenuItem(PecActionManager.getInstance().getFileCloseAction());
		menuItem.setFont(UIConstants.MENU_FONT);
		fileMenu.add(menuItem);

		fileMenu.addSeparator();

		menuItem = new JMenuItem(PecActionManager.getInstance().getFileSaveAsAction());
		menuItem.setFont(UIConstants.MENU_FONT);
		fileMenu.add(menuItem);

		fileMenu.addSeparator();

		menuItem = new JMenuItem(PecActionManager.getInstance().getFileExitAction());
		menuItem.setFont(UIConstants.MENU_FONT);
		fileMenu.add(menuItem);

		return fileMenu;
	}

	/** Creates View menu */
	private JMenu createViewMenu() {
		JMenu viewMenu;
		JMenuItem menuItem;

		viewMenu = new JMenu("View");
		viewMenu.setMnemonic(KeyEvent.VK_V);
		viewMenu.setFont(UIConstants.MENU_FONT);

		// The View items carry only text, a mnemonic and an icon loaded through the system class
		// loader. A missing resource yields a null URL for ImageIcon.
		menuItem = new JMenuItem("Device Explorer Remote Mode", KeyEvent.VK_R);
		menuItem.setIcon(new ImageIcon(ClassLoader
				.getSystemResource("IconList/DeviceExplorer/PdeDeviceRemote.png")));
		menuItem.setFont(UIConstants.MENU_FONT);
		viewMenu.add(menuItem);

		menuItem = new JMenuItem("Device Explorer Offline Mode", KeyEvent.VK_O);
		menuItem.setIcon(new ImageIcon(ClassLoader
				.getSystemResource("IconList/DeviceExplorer/PdeDeviceOffline.png")));
		menuItem.setFont(UIConstants.MENU_FONT);
		viewMenu.add(menuItem);

		menuItem = new JMenuItem("Refresh", KeyEvent.VK_R);
		menuItem.setIcon(new ImageIcon(ClassLoader
				.getSystemResource("IconList/FileMenu/PdeRefresh.png")));
		menuItem.setFont(UIConstants.MENU_FONT);
		viewMenu.add(menuItem);

		menuItem = new JMenuItem("Properties", KeyEvent.VK_P);
		menuItem.setIcon(new ImageIcon(ClassLoader
				.getSystemResource("IconList/DeviceExplorer/PdeProperties.png")));
		menuItem.setFont(UIConstants.MENU_FONT);
		viewMenu.add(menuItem);

		return viewMenu;
	}

	/** Creates Tools menu */
	private JMenu createToolsMenu() {
		JMenu toolsMenu;
		JMenuItem menuItem;

		toolsMenu = new JMenu("Tools");
		toolsMenu.setMnemonic(KeyEvent.VK_T);
		toolsMenu.setFont(UIConstants.MENU_FONT);

		// The Tools entries reuse the same action objects as the toolbar, so their enabled state
		// follows the tab selection logic above.
		menuItem = new JMenuItem(PecActionManager.getInstance().getFindRemoteDevicesAction());
		menuItem.setFont(UIConstants.MENU_FONT);
		toolsMenu.add(menuItem);

		menuItem = new JMenuItem(PecActionManager.getInstance().getProgramEepromAction());
		menuItem.setFont(UIConstants.MENU_FONT);
		toolsMenu.add(menuItem);

		menuItem = new JMenuItem(PecActionManager.getInstance().getGlobalErrorMonitorAction());
		menuItem.setFont(UIConstants.MENU_FONT);
		toolsMenu.add(menuItem);

		toolsMenu.addSeparator();

		menuItem = new JMenuItem(PecActionManager.getInstance().getLicenseWizardAction());
		menuItem.setFont(UIConstants.MENU_FONT);
		toolsMenu.add(menuItem);

		return toolsMenu;
	}

	/** Creates Help menu */
	private JMenu createHelpMenu() {
		JMenu helpMenu;
		JMenuItem menuItem;

		helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);

		helpMenu.setFont(UIConstants.MENU_FONT);
		menuItem = new JMenuItem(PecActionManager.getInstance().getHelpAction());
		menuItem.setFont(UIConstants.MENU_FONT);
		helpMenu.add(menuItem);

		menuItem = new JMenuItem(PecActionManager.getInstance().getAboutAction());
		menuItem.setFont(UIConstants.MENU_FONT);
		helpMenu.add(menuItem);

		return helpMenu;
	}
}
