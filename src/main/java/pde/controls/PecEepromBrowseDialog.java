/*
 * Lets the user pick one device key from a PecRemoteDeviceList for EEPROM or bin-file work. The
 * caller sets options such as offline devices, access type and variable addressing, then calls
 * showEepromDailog. That method loads the key list, blocks in setVisible(true) because the dialog
 * is modal, and returns the result field. The listeners set that field just before they hide the
 * dialog. Typing in the Device ID field filters the table rows. A double-click, the Select button
 * or Enter closes with OK, and Cancel closes with Cancel. getSelectedDevice then reads the table's
 * selection.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import pde.Constants;
import pde.UIConstants;
import pde.controls.action.DeviceKeySelectionEvent;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDeviceKey;
import pde.editor.PexDeviceEditor;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeLogHandler;

public class PecEepromBrowseDialog extends JDialog {

	/**
	 * Only OK and Cancel are ever assigned in this class; the other values exist only for callers
	 * that compare against them.
	 */
	public enum DialogResult {
		None, OK, Cancel, Abort, Retry, Ignore, Yes, No
	}

	private static final long serialVersionUID = -6346471283619871085L;

	private JLabel					headerLabel = new JLabel("Please specify EEPROM!");
	private JLabel					deviceLabel = new JLabel("Filter by Device ID : ");
	private PecNumericTextField   deviceField = new PecNumericTextField();
	
	private JPanel                  buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
	private PecRemoteDeviceList     remoteDeviceList = new PecRemoteDeviceList();
	private JButton 				selectButton = new JButton("Select Device");
	private JButton 				cancelButton = new JButton("   Cancel   ");
	
	public PecEepromBrowseDialog() {
		super(PexDeviceEditor.mainFrame);


		// Setup main dialog frame
		//
		this.setTitle("Select Target EEPROM");

		initComponents();
		addActionListeners();
		// Being modal makes setVisible(true) in showEepromDailog block until a listener calls
		// setVisible(false).
		this.setModal(true);


		// Create button panel
		//
		this.buttonPanel.add(selectButton);
		this.buttonPanel.add(cancelButton);
		
		
		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.add(headerLabel, BorderLayout.CENTER);
		
		JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		filterPanel.add(deviceLabel);
		filterPanel.add(deviceField);
		northPanel.add(filterPanel, BorderLayout.SOUTH);
		
		
		// Create main panel and add table panel and selection panel
		//
		this.setLayout(new BorderLayout());
		this.add(northPanel, BorderLayout.NORTH);
        this.add(remoteDeviceList, BorderLayout.CENTER);
        this.add(buttonPanel, BorderLayout.SOUTH);
	
		
		// Size and location main frame
		//
		this.pack();
		// pack() must run first so the width and height are real; for example, on a
		// 1920-pixel-wide screen a 400-pixel dialog gets x = (1920 - 400) / 2 = 760.
		int width = this.getWidth();
		int height = this.getHeight();
		this.setLocation(((UIConstants.SCREEN_WIDTH - width) / 2), ((UIConstants.SCREEN_HEIGHT - height) / 2));
	}

	
	private void addActionListeners() {

		this.remoteDeviceList.getDeviceKeyTable().addDeviceKeySelectionListener(new PecDeviceKeyTable.DeviceKeySelectionListener() {
			@Override
			public void deviceKeySelected(DeviceKeySelectionEvent event) {
				// Only a double-click accepts the row directly; a single click just changes the
				// selection, which the Select button or Enter then confirms.
				if (event.getCauseEvent() != null && event.getCauseEvent() != null && ((MouseEvent) event.getCauseEvent()).getClickCount() == 2) {
					result = DialogResult.OK;
					setVisible(false);
				}
			}
		});
		
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				result = DialogResult.Cancel;
				setVisible(false);

			}
		});
		
		// Filtering runs on both insert and remove, so deleting characters widens the filter again
		// and an empty field passes the empty string.
		deviceField.getDocument().addDocumentListener(new DocumentListener() {

			@Override
			public void insertUpdate(DocumentEvent e) {
				remoteDeviceList.getDeviceKeyTable().filterRowsByDeviceId(deviceField.getText());
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				remoteDeviceList.getDeviceKeyTable().filterRowsByDeviceId(deviceField.getText());	
			}

			// Plain text fields fire no attribute changes that alter the text, so there is nothing
			// to refilter here.
			@Override
			public void changedUpdate(DocumentEvent e) {	
			}
			
		});

		selectButton.addActionListener(deviceSelectedAction);
		
        // WHEN_IN_FOCUSED_WINDOW lets Enter trigger the select action anywhere in the dialog, not
        // only while the filter field has focus.
        InputMap  inputMap  = deviceField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = deviceField.getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "select eeprom device"); //$NON-NLS-1$
        actionMap.put("select eeprom device", deviceSelectedAction); //$NON-NLS-1$
	}

	/**
	 * As a field initializer this runs before the constructor body, so it is already set when
	 * addActionListeners attaches it to the button and key map. With no selection it only logs a
	 * UI warning and leaves the dialog open with the result unchanged.
	 */
	private Action deviceSelectedAction = new AbstractAction() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (getSelectedDevice() == null) {
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.UI, "Please select a valid device first.");
				return;
			}
			result = DialogResult.OK;
			setVisible(false);	
		}
	};       

	private void initComponents() {
		this.headerLabel.setFont(UIConstants.PEC_EEPROM_BROWSER_HEADER_FONT);
		this.cancelButton.setFont(UIConstants.PEC_EEPROM_BROWSER_BUTTON_FONT);
		this.selectButton.setFont(UIConstants.PEC_EEPROM_BROWSER_BUTTON_FONT);

		
		this.headerLabel.setBackground(Color.BLACK);
		this.headerLabel.setOpaque(true);
		this.headerLabel.setForeground(Color.WHITE);

		this.buttonPanel.setBackground(Color.WHITE);
		
		this.selectButton.setBackground(Color.WHITE);
		this.selectButton.setForeground(UIConstants.PEC_EEPROM_BROWSER_SELECT_BUTTON_COLOR);
		this.selectButton.setBorder(BorderFactory.createCompoundBorder( //Make it an outlined button
				BorderFactory.createLineBorder(UIConstants.PEC_EEPROM_BROWSER_SELECT_BUTTON_COLOR),
				BorderFactory.createLineBorder(Color.WHITE, 10)));
		
		this.cancelButton.setBackground(Color.WHITE);
		this.cancelButton.setForeground(UIConstants.PEC_EEPROM_BROWSER_CANCEL_BUTTON_COLOR);
		this.cancelButton.setBorder(BorderFactory.createCompoundBorder( //Make it an outlined button
				BorderFactory.createLineBorder(UIConstants.PEC_EEPROM_BROWSER_CANCEL_BUTTON_COLOR),
				BorderFactory.createLineBorder(Color.WHITE, 10)));

		this.selectButton.setMargin(new Insets(1, 20, 1, 20));
		this.cancelButton.setMargin(new Insets(1, 20, 1, 20));
		
		
		// Configure the remote device table
		//
		this.deviceField.setColumns(8);
        this.remoteDeviceList.setAutoscrolls(true);
        // This default is overwritten on each showEepromDailog call, depending on
        // showOfflineDevices.
        this.remoteDeviceList.setCheckForEeprom(true);
        this.remoteDeviceList.setDisableForVariableAddressing(false);
        this.remoteDeviceList.setEnableDevSelector(false);
        this.remoteDeviceList.setName("remoteDeviceList"); //$NON-NLS-1$
        // A failure while loading the initial empty list is logged at INFO, and the dialog is
        // still built.
        try {
			// Load device list into selector
			//
        	this.remoteDeviceList.setDeviceKeyList(null);
        	this.remoteDeviceList.setSelectedDeviceType(PecRemoteDeviceList.SelectedPciDeviceType.AllPlxDevices);
        }
        catch (Exception e) {
        	Constants.LOGGER.log(Level.INFO, e.getMessage(), e);
        }
	}
	
    
	/**
	 * ShowOfflineDevices indicates if the default (offline) device keys should be listed instead of the remote ones
	 */
	protected boolean showOfflineDevices = false;
	public boolean isShowOfflineDevices() {
		return showOfflineDevices;
	}
	public void setShowOfflineDevices(boolean value) {
		showOfflineDevices = value;
	}
	
	
	/**
	 * HideEepromsWithVariableAddressing indicates whether EEPROMs with variable addressing
	 * are disabled in the device list.
	 */
	public boolean getHideEepromsWithVariableAddressing() {
		return this.remoteDeviceList.isDisableForVariableAddressing();		
	}
	public void setHideEepromsWithVariableAddressing(boolean value) {
		remoteDeviceList.setDisableForVariableAddressing(value);
	}

	protected IDeviceAccess.PdeDeviceAccessType devAccessType;
	public IDeviceAccess.PdeDeviceAccessType getDevAccessType() {
		return devAccessType;
	}
	/**
	 * The value is stored before the switch. Only EEPROM and BIN change the header text; any other
	 * type throws.
	 */
	public void setDevAccessType(IDeviceAccess.PdeDeviceAccessType value) throws Exception {
		this.devAccessType = value;

		switch (devAccessType) {
		case EEPROM:
			headerLabel.setText("Please specify EEPROM!");
			break;
		case BIN:
			headerLabel.setText("Please specify device for Bin File!");
			break;
		default:
			throw new Exception("Invalid Access Mode!");
		}
	}

	/**
	 * The <code>result</code> field holds the dialog result, OK or Cancel
	 */
	private DialogResult result;

	/**
	 * Show the dialog
	 * @return OK or Cancel
	 * @throws Exception
	 */
	public DialogResult showEepromDailog() throws Exception {
		// Starts as Cancel so that closing with the window's close box, which just hides a JDialog
		// by default, also reports Cancel.
		result = DialogResult.Cancel;

		// Offline mode lists the default device keys without the EEPROM check; otherwise the
		// remote keys are listed with the check on.
		if (this.showOfflineDevices) {
			this.remoteDeviceList.setCheckForEeprom(false);
			this.remoteDeviceList.setDeviceKeyList(PdeMgrFactory.getInstance().getDeviceManager().getDefaultDeviceKeys());
		}
		else {
			this.remoteDeviceList.setCheckForEeprom(true);
			this.remoteDeviceList.setDeviceKeyList(PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys());	
		}
		// Returns only after a listener or the close box hides the dialog.
		setVisible(true);
	
		return result;
	}

	/**
	 * @return the selectedDevice
	 */
	public PdeDeviceKey getSelectedDevice() {
		return this.remoteDeviceList.getSelectedDeviceKey();
	}
}
