/*
 * A Swing form for writing a bin file to the EEPROM of a remote device. When the form is shown, it
 * refills the device list with keys whose PCI function is below the DMA ordinal and sets the
 * button states; the file field's document listener enables the program button only while the text
 * names an existing file. programEeprom runs a chain of checks and yes/no dialogs, opens the bin
 * reader against the device, then starts a writer. A SwingWorker writer drives the status messages
 * through its progress and state events; any other writer runs synchronously. Each early return
 * after the wait cursor is set ends in cleanUp, which restores the cursor, clears the file name
 * and closes the bin reader.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeDeviceUtil;
import pde.device.lib.PdeIDeviceAccessFactory;
import pde.editor.PexDeviceEditor;
import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemDefines;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;

public class PecProgramEeprom extends PecUserFormControl {

	// Instance variables
	private PecRemoteDeviceList remoteDeviceList;
	private JPanel deviceListPanel;
	private JPanel browsePanel;
	private JTextField fileNameField;
	private JButton browseButton;
	private JButton programButton;
	private JPanel programButtonPanel;
	private JPanel progressPanel;
	private JLabel progressLabel;

	/**
	 * Reader for the chosen bin file, created by programEeprom; cleanUp closes it whenever it has
	 * been set.
	 */
	private IDeviceAccess.IDeviceReader binReader;
	/**
	 * Writer for the selected device proxy; when it is a SwingWorker it runs in the background and
	 * reports through property change events.
	 */
	private IDeviceAccess.IDeviceWriter writer;

	// Constructor
	public PecProgramEeprom() {
		remoteDeviceList = new PecRemoteDeviceList();
		deviceListPanel = new JPanel();
		browsePanel = new JPanel();
		fileNameField = new JTextField();
		browseButton = new JButton("Browse...");
		programButton = new JButton("PROGRAM EEPROM");
		programButtonPanel = new JPanel();
		progressPanel = new JPanel();
		progressLabel = new JLabel();

		// The components are built in the field initialisers above, so layout and listener wiring
		// can only run after them.
		initComponents();
		addActionListeners();
	}

	// Private methods
	private void initComponents() {
		// Set look of main panel
		setBackground(Color.WHITE);

		// Set look of deviceListPanel
		deviceListPanel.setBorder(BorderFactory.createTitledBorder(
				BorderFactory.createLineBorder(Color.GRAY), "Remote Devices",
				TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION,
				UIConstants.LABEL_FONT, Color.BLUE));
		deviceListPanel.setBackground(Color.WHITE);
		// The 5000 width lets the panel stretch sideways in the page-axis BoxLayout, while the
		// height stays capped at 350.
		deviceListPanel.setMaximumSize(new Dimension(5000, 350));
		remoteDeviceList.setEnableDevSelector(false);

		// Add it to deviceListPanel
		deviceListPanel.setLayout(new BorderLayout());
		deviceListPanel.add(remoteDeviceList, BorderLayout.CENTER);

		// Set look of browsePanel
		browsePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createLineBorder(Color.GRAY), "Browse Bin File",
				TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION,
				UIConstants.LABEL_FONT, Color.BLUE));
		browsePanel.setBackground(Color.WHITE);
		browsePanel.setMaximumSize(new Dimension(5000, 42));

		// Add it to browse panel
		browsePanel.setLayout(new BoxLayout(browsePanel, BoxLayout.LINE_AXIS));
		browsePanel.add(fileNameField);
		browsePanel.add(Box.createRigidArea(new Dimension(5, 0)));
		browsePanel.add(browseButton);

		// Set look of program button panel
		programButtonPanel.setBorder(BorderFactory
				.createLineBorder(Color.BLACK));
		programButtonPanel.setBackground(Color.WHITE);
		programButtonPanel.setMaximumSize(new Dimension(5000, 42));

		// Add it to programButtonPanel
		programButtonPanel.add(programButton);

		// Set look of progress panel
		progressPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory
				.createLineBorder(Color.GRAY), "Programming Status Msg",
				TitledBorder.LEFT, TitledBorder.DEFAULT_POSITION,
				UIConstants.LABEL_FONT, Color.GRAY));
		progressPanel.setBackground(Color.WHITE);
		progressPanel.setMaximumSize(new Dimension(5000, 42));

		// Add it to progress panel
		progressPanel.add(progressLabel);

		// A single space keeps the label one text line tall before any status message arrives.
		progressLabel.setText(" ");

		// Add panels to fieldsPanel
		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setBackground(Color.WHITE);
		fieldsPanel.setLayout(new BoxLayout(fieldsPanel, BoxLayout.PAGE_AXIS));
		fieldsPanel.add(deviceListPanel);
		fieldsPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		fieldsPanel.add(browsePanel);
		fieldsPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		fieldsPanel.add(programButtonPanel);
		fieldsPanel.add(Box.createRigidArea(new Dimension(0, 5)));
		fieldsPanel.add(progressPanel);
		// Vertical glue takes the spare height, so the panels stay packed at the top.
		fieldsPanel.add(Box.createVerticalGlue());

		// Add fieldsPanel and glue to main panel
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		add(fieldsPanel);
		add(Box.createHorizontalGlue());
	}

	private void addActionListeners() {
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				browse();
			}
		});
		programButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Any exception out of programEeprom is logged to both the UI and the file, and
				// cleanUp restores the form.
				try {
					programEeprom();
				} catch (Exception e1) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, e1);
					cleanUp();
				}
			}
		});

		// Add document listener to fileNameField
		fileNameField.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				enableProgramButton();
			}

			public void removeUpdate(DocumentEvent e) {
				enableProgramButton();
			}

			public void changedUpdate(DocumentEvent e) {
				enableProgramButton();
			}
		});
		// Add component listener to reload the remote devices when this form
		// is shown
		addComponentListener(new ComponentListener() {
			// The device list is refreshed each time the form is shown; failures are logged to the
			// file only, so the user sees no dialog.
			public void componentShown(ComponentEvent e) {
				try {
					loadRemoteDevices();
				} catch (Exception e1) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.FILE, e1);
				}
			}

			public void componentResized(ComponentEvent e) {
			}

			public void componentMoved(ComponentEvent e) {
			}

			public void componentHidden(ComponentEvent e) {
			}
		});

	}

	/**
	 * Used as the title suffix, after "PDE : ", for every error and info message this form shows.
	 */
	private String ERROR_TITLE = "Program Eeprom Error";

	/**
	 * Builds the device list from the manager's remote keys, keeping only those whose PCI function
	 * ordinal is below DMA. With no keys, the browse button is disabled and both buttons are
	 * greyed out. The program button's enabled state still comes only from the file check at the
	 * end.
	 */
	private void loadRemoteDevices() throws Exception {
		PdeDeviceManager mgr = PdeMgrFactory.getInstance().getDeviceManager();
		PdeDeviceKey[] keys = mgr.getRemoteDeviceKeys();
		ArrayList<PdeDeviceKey> keysList = new ArrayList<PdeDeviceKey>();
		for (int i = 0; i < keys.length; i++) {
			if (keys[i].getPciFunction() < PdeCommons.PLX_FUNCTIONS.DMA.ordinal()) {
				keysList.add(keys[i]);
			}
		}
		remoteDeviceList.setDeviceKeyList(keysList
				.toArray(new PdeDeviceKey[keysList.size()]));
		remoteDeviceList
				.setSelectedDeviceType(PecRemoteDeviceList.SelectedPciDeviceType.AllPlxDevices);
		if (remoteDeviceList.getDeviceKeyList() == null
				|| remoteDeviceList.getDeviceKeyTable().getRowCount() == 0) {
			browseButton.setEnabled(false);
			browseButton.setBackground(UIConstants.GAINSBORO);
			programButton.setBackground(UIConstants.GAINSBORO);
		} else {
			browseButton.setEnabled(true);
			browseButton.setBackground(UIConstants.ALICE_BLUE);
			programButton.setBackground(UIConstants.ALICE_BLUE);
		}
		enableProgramButton();
	}

	/**
	 * Enables programming only when the field names an existing regular file; a directory path
	 * leaves the button disabled.
	 */
	private void enableProgramButton() {
		File file = new File(fileNameField.getText());
		programButton.setEnabled(file.exists() && file.isFile());
	}

	private void enableForm(boolean enabled) {
	}

	private void updateStatus(String message, int progressPercent) {
		setMessage(message, progressPercent);
	}

	/**
	 * Clearing the text fires the document listener, which re-evaluates the program button.
	 */
	private void cleanUp() {
		// Enable form and reset default cursor
		enableForm(true);
		setCursor(Cursor.getDefaultCursor());

		// Reset file name
		fileNameField.setText("");
		if (binReader != null) {
			binReader.closeDevice();
		}
	}

	/**
	 * A percent of -1 only sets the message. Any other value also updates the manager's progress,
	 * e.g. ("Writing", 30) shows "Writing  Percent Done: 30".
	 */
	private void setMessage(String message, int progressPercent) {
		PecFormManager.getMgr().setStatusMessage(message);
		// no progress value given, just set the status message
		if (progressPercent == -1)
			progressLabel.setText(message);
		// Set percent done label in the current message
		else {
			PecFormManager.getMgr().setProgressPercent(progressPercent);
			progressLabel.setText(message + "  Percent Done: "
					+ progressPercent);
		}
	}

	/**
	 * Offers .db and .bin filters with the all-files choice turned off. Only an approved selection
	 * replaces the field's text, and that change then re-checks the program button.
	 */
	private void browse() {
		PdeFileChooser dlg = new PdeFileChooser();
		dlg.setFileFilter(new FileNameExtensionFilter(
				"device database files (*.db)", "db"));
		dlg.setFileFilter(new FileNameExtensionFilter("Bin file (*.bin)", "bin"));
		dlg.setDialogTitle("Open file");
		dlg.setAcceptAllFileFilterUsed(false); // disable the "All files"
		// option.
		if (dlg.showOpenDialog(PexDeviceEditor.mainFrame) == JFileChooser.APPROVE_OPTION) {
			String filePath = dlg.getSelectedFile().getAbsolutePath();
			fileNameField.setText(filePath);
		}
	}

	@Override
	public String getStatus() {
		return "Program Eeprom.";
	}

	public void programEeprom() throws Exception {
		// A device must be selected before anything is loaded or any cursor change happens.
		if (remoteDeviceList.getSelectedDeviceKey() == null) {
			// error
			PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.UI, "PDE : "
					+ ERROR_TITLE, "Please select a device first.");
			return;
		}

		// The path is trimmed, so a field holding only spaces counts as empty.
		String fileName = fileNameField.getText().trim();
		if (fileName.isEmpty()) {
			PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.UI, "PDE : "
					+ ERROR_TITLE, "Please select a eeprom configuration file.");
			return;
		}

		enableForm(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		updateStatus("Loading device object", -1);
		PdeDeviceKey selectedKey = remoteDeviceList.getSelectedDeviceKey();
		// The selected device is loaded in REMOTE mode; its proxy supplies the EEPROM status, the
		// device object and the writer below.
		PdeDeviceProxy selectedDeviceProxy = PdeMgrFactory.getInstance()
				.getDeviceManager()
				.loadDeviceObject(selectedKey, PdeDevice.PdeDeviceAccessMode.REMOTE);

		// load the bin file as well, its device key is compared with the
		// selected target below
		PdeDeviceKey deviceKey = null;
		try {
			binReader = 
					PdeIDeviceAccessFactory.getBinDeviceReader(fileName, selectedKey, -1);
			// The key read from the bin image is compared with the selected key in the ID and
			// revision checks below.
			deviceKey = binReader.getDeviceKey();
		} catch (Exception ex) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : "
					+ ERROR_TITLE, "Error writing to EEPROM.", ex);
			cleanUp();
			return;
		}
		// reset status
		updateStatus("", -1);

		int dlgResult = -1;
		// Only an explicit No aborts at each warning here and for the ID and revision checks;
		// closing the dialog returns CLOSED_OPTION and the checks go on.
		if ((selectedDeviceProxy.isEepromPresent() == PdeRemDefines.PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_NOT_PRESENT) ||
				(selectedDeviceProxy.isEepromPresent() == PdeRemDefines.PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_INVALID)) {
			dlgResult = JOptionPane.showConfirmDialog(PecFormManager.getMgr()
					.getMainApplicationForm(),
					"The PLX Chip reports no EEPROM present or a blank one. Attempts to read or write to EEPROM when none is present may result in unstable system." + 
							Constants.NEWLINE + "Do you want to continue?",
					"WARNING!", JOptionPane.YES_NO_OPTION);
			if (dlgResult == JOptionPane.NO_OPTION) {
				cleanUp();
				return;
			}
		}

		if (!PdeDeviceUtil.CheckEepromMatchesTargetDeviceId(deviceKey,
				selectedKey)) {
			dlgResult = JOptionPane.showConfirmDialog(PecFormManager.getMgr()
					.getMainApplicationForm(),
							"Invalid operation! You are attempting to overwrite the EEPROM with image of a different device." + 
							Constants.NEWLINE + "Do you want to continue?",
							"WARNING!",
					JOptionPane.YES_NO_OPTION);
			if (dlgResult == JOptionPane.NO_OPTION) {
				cleanUp();
				return;
			}
		}

		if (!PdeDeviceUtil.CheckEepromMatchesTargetRevision(deviceKey,
				selectedKey)) {
			dlgResult = JOptionPane.showConfirmDialog(PecFormManager.getMgr()
					.getMainApplicationForm(),
					"The device revision on the EEPROM image does not match with the selected device." +
					Constants.NEWLINE +
					"Do you want to continue?",
					"Revision Mismatch", JOptionPane.YES_NO_OPTION);
			if (dlgResult == JOptionPane.NO_OPTION) {
				cleanUp();
				return;
			}
		}

		PdeDevice device = selectedDeviceProxy.getDevice();
		// Check size of bin file 
		File fInfo = new File(fileNameField.getText().trim());
		// Expected image size is one dword per address up to and including the checksum address,
		// computed in long. Example: checksum address 0x3F gives 64 dwords, 256 bytes.
		long binFileByteSize = (device.getAddressMap().getCheckSumAddress() + 1L) * 4L;
		// if eeprom does not have variable sized contents, then give size errors
		if (!PdeDeviceUtil.EepromForTargetHasVariableSize(selectedKey))
			if (fInfo.length() != binFileByteSize) {
				// allow a difference of exactly one dword for PEX8114
				if (selectedKey.getPdeDevType() == PdeDevice.PdeDeviceTypes.Pex8114) {
					// For a Pex8114 target the file may differ from the expected size by exactly 4
					// bytes. Example: with 256 expected, 252 or 260 bytes pass and 250 fails.
					if (Math.abs(binFileByteSize - fInfo.length()) != 4) {
						PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, "PDE : "
								+ ERROR_TITLE,
								"Error! The size of the chosen bin file is invalid.");
						cleanUp();
						return;
					}
				} else {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, "PDE : "
							+ ERROR_TITLE,
							"Error! The size of the chosen bin file is invalid.");
					cleanUp();
					return;
				}
			}
		// write eeprom
		// Ask the user if he is sure
		dlgResult = JOptionPane
				.showConfirmDialog(
						PecFormManager.getMgr().getMainApplicationForm(),
						"You are about to program the device "
								+ Integer.toHexString(selectedKey
										.getPciDeviceId()) + " "
								+ Integer.toHexString(selectedKey
										.getPciRevision())
								+ " with data from file " + fInfo.getName()
								+ ".\n"
								+ " Are you sure you want to proceed?",
						"Write Confirmation", JOptionPane.YES_NO_OPTION);
		// Unlike the warnings above, anything but Yes cancels here, including closing the dialog.
		if (dlgResult != JOptionPane.YES_OPTION) {
			cleanUp();
			return;
		}

		PecFormManager mgr = PecFormManager.getMgr();
		mgr.setStateMessage("Programming EEPROM...");

		// Progress
		updateStatus("Programming EEPROM...", 0);

		// Make progress panel visible in application form
		mgr.setProgressVisible(true);

		updateStatus("Opening bin file - DONE...", 10);
		updateStatus("Opening Device " + selectedKey.getPciDeviceId() + " "
				+ selectedKey.getPciRevision(), 15);

		try {
			// The reader is opened on the target device, and its CSR-to-EEPROM map and header are
			// set on that device before the writer for the same proxy is created.
			binReader.openDevice(device);
			// set CSR map and eeprom fields in target device
			device.setCsrAddrToEepromAddrMap(binReader.getCrsToEepromAddrMap());
			device.setEepromHeader(binReader.getEepromHeader());
		} catch (Exception ex) {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : "
					+ ERROR_TITLE, "Writing to EEPROM - FAILED");
			updateStatus("Writing to EEPROM - FAILED", 100);
			cleanUp();
			return;
		}

		// write bin file to EEPROM
		updateStatus("Opening Device -DONE    Percent Done: ", 30);
		updateStatus("Writing to EEPROM ...", 30);
		// The writer is created from the proxy, not from the reader, so it must come after the
		// device fields above are set.
		writer = PdeIDeviceAccessFactory
				.getEepromBinDeviceWriter(selectedDeviceProxy);

		// The listener is added before execute is called, so no progress or state event is missed.
		// SwingWorker delivers these events on the event dispatch thread. On the DONE state,
		// cleanUp runs only after the 3-second timer.
		if (writer instanceof SwingWorker) {
			((SwingWorker<?, ?>) writer).addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// Set progress bar
					if ("progress".equals(evt.getPropertyName())) {
						String message = "Programming EEPROM...";
						// SwingWorker's progress property always carries an Integer from 0 to 100.
						int progressPercent = (Integer) evt.getNewValue();
						updateStatus(message, progressPercent);
					}
					// check to see if the device write is complete
					if ("state".equals(evt.getPropertyName())
							&& (evt.getNewValue() == SwingWorker.StateValue.DONE)) {
						// disable progress bar and update message tags
						updateStatus("Writing to EEPROM - DONE", 100);
						// A 3 second timer keeps the DONE message visible before cleanUp() clears
						// the form, while the event dispatch thread goes on painting.
						PecFormManager.getMgr().resetProgress();

						javax.swing.Timer pause = new javax.swing.Timer(3000, new ActionListener() {
							public void actionPerformed(ActionEvent e) {
								cleanUp();
							}
						});
						pause.setRepeats(false);
						pause.start();
					}

				}
			});
			(((SwingWorker<?, ?>) writer)).execute();
		} else {
			// Without a SwingWorker, the write blocks the calling thread, which is the event
			// dispatch thread when started from the button. No progress events are shown, and
			// cleanUp runs right after the write returns.
			writer.writeDevice();
			cleanUp();
		}

	}

}
