/*
 * A Swing form that searches a remote or local system for devices, over PCIe or I2C, and passes
 * the device keys it finds to the form manager and the device explorer. The constructor builds the
 * panels and wires the listeners. It then seeds the IP field from the saved address list in
 * internal mode, or from localhost otherwise. The Find button or the Enter key runs findAction in
 * a SwingWorker, which reads the address and calls the device manager's findRemoteDevices. It
 * shows the keys on the event thread through showDeviceKeys, then runs refreshList there, which
 * also saves the address. The nested IPAddressField and IPAddressDocument give four-octet entry
 * with each octet kept to 0..255.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecRemoteDeviceList.SelectedPciDeviceType;
import pde.device.lib.PdeDeviceKey;
import pde.manager.PdeApplicationSettingMgr.ApplicationSettingType;
import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeCommons;
import pde.utilities.PdeI2CVersionMismatchException;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;

public class PecRemoteSearchForm extends PecUserFormControl {

    private static final long serialVersionUID = -2134389010852984055L;
    /**
     * Shared background colour for the search panels, their labels and their checkboxes.
     */
    private Color lightGray = UIConstants.WHITE_SMOKE;
    /**
     * Written into the IP field by setIpAddressString whenever localhost is chosen, and split on
     * dots into four octets.
     */
    private String localhostIp = "127.0.0.1";
    private JPanel remoteSearchPanel = new JPanel();
    private JLabel inputAddrLabel = new JLabel("IP Address of Remote System");
    private IPAddressField ipAddrField = new IPAddressField();
    private JCheckBox chkLocalhost = new JCheckBox("Use localhost");
    private InetAddress oldAddress; // temporarily stores old ipAddrField value if chkLocalhost is checked.
    private JCheckBox searchForI2cCheck = new JCheckBox("Search for I2C device on remote system");
    private JPanel i2cSearchPanel = new JPanel();
    private JCheckBox autoProbeI2cCheck = new JCheckBox("Auto Probe I2C Devices");

    private JLabel usbPortLabel = new JLabel("USB Port: ");
    private JTextField usbPortField = new JTextField();
    private JLabel i2cAddrLabel = new JLabel("I2C Addr (HEX): ");
    private PecNumericTextField i2cAddrField = new PecNumericTextField();
    private JLabel clockRateLabel = new JLabel("Clock Rate in KHz (optional): ");
    /**
     * Clock rates in kHz, listed in combo order; index 10 holds 100, the default the constructor
     * selects.
     */
    private Integer[] clockRateValues =
            {1, 2, 3, 4, 5, 10, 20, 30, 40, 50, 100, 150, 200, 250, 300, 350, 400};
    private JComboBox clockRateCombo = new JComboBox(clockRateValues);
    private JPanel findButtonPanel = new JPanel();
    private JButton findButton = new JButton("Find Device(s)");

    /**
     * This instance is replaced by initRemoteDeviceList during initComponents, before it is added
     * to the layout.
     */
    private PecRemoteDeviceList remoteDeviceList = new PecRemoteDeviceList();

    public PecRemoteSearchForm() {
        super();

        // Components and listeners come first, so the setSelected calls below fire the localhost
        // item listener, which saves the shown address and disables the IP field.
        initComponents();
        addActionListeners();
        setBackground(Color.WHITE);
        this.enableIpControls = false;

        PdeMgrFactory factory = PdeMgrFactory.getInstance();
        ArrayList<InetAddress> addrList = null;

        if (factory != null) {
            // Saved addresses are used only in internal mode; otherwise the form always starts on
            // localhost.
            if (PdeCommons.INTERNAL_MODE_ENABLED) {
                addrList =
                        (ArrayList<InetAddress>) factory.getAppSettingManager().getObjectByKey(
                                ApplicationSettingType.IPAddressList.toString());

                Constants.LOGGER.fine("Updating remote dev list...");
                Constants.LOGGER.finer("addrList.size = " + addrList);

                // The first saved address is shown, and the localhost box is checked when that
                // address is loopback. Checking it stores the address in oldAddress, so unchecking
                // later brings it back.
                if (addrList != null && addrList.size() > 0) {
                    ipAddrField.setInetAddress(addrList.get(0));
                    chkLocalhost.setSelected(addrList.get(0).isLoopbackAddress());
                }

                else { // default to localhost
                    ipAddrField.setIpAddressString(localhostIp);
                    chkLocalhost.setSelected(true);
                }

                // a known remote library address selects localhost
                if (factory.getServerMonitor() != null) {
                    // A non-null remote library address from the server monitor forces the
                    // localhost box on, whatever the saved list held.
                    if (factory.getServerMonitor().getRemoteLibAddress() != null) {
                        chkLocalhost.setSelected(true);
                    }
                }
            }

            // localhost only
            else {
                ipAddrField.setIpAddressString(localhostIp);
                chkLocalhost.setSelected(true);
            }

            // Throws NullPointerException when the factory has no device manager, so the form
            // cannot be built without one.
            checkDeviceManager(factory.getDeviceManager());
        }

        try {
            // Overrides the AllPlxDevices type set in initRemoteDeviceList.
            remoteDeviceList.setSelectedDeviceType(SelectedPciDeviceType.AllPciDevices);
        } catch (Exception e) {
            PdeLogHandler.logError(LoggerMode.FILE, e);
        }
        // Runs after the device type is set; its I2C handling sets the type to AllPciDevices
        // again.
        updateControls();
        remoteDeviceList.hideChipType();
        configureIpAddressControls();

        // default to 100KHz
        clockRateCombo.setSelectedIndex(10);
    }


    /**
     * Listener wiring: the localhost toggle, the I2C and auto-probe toggles, and the find action
     * bound to both the button and the Enter key.
     */
    private void addActionListeners() {
        chkLocalhost.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                if (chkLocalhost.isSelected()) {
                    try {
                        // Throws UnknownHostException when any octet is blank, for example
                        // "10..1.5".
                        oldAddress = ipAddrField.getInetAddress();
                    } catch (UnknownHostException e1) {
                        // no valid address to bring back when the box is unchecked
                        oldAddress = null;
                        e1.printStackTrace();
                    }
                    // Locking the field stops edits while localhost is checked;
                    // setFindControlsEnabled keeps it locked after a search as well.
                    ipAddrField.setIpAddressString(localhostIp);
                    ipAddrField.setEnabled(false);
                }

                else {
                    ipAddrField.setEnabled(true);
                    // oldAddress is null if localhost was never checked, or the field held no
                    // valid address when it was. In that case the field keeps 127.0.0.1.
                    if (oldAddress != null) {
                        ipAddrField.setInetAddress(oldAddress);
                    }
                }
            }
        });

        // A change listener fires on any button model change, such as rollover, so the I2C
        // controls are re-applied more often than the box actually toggles.
        searchForI2cCheck.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                try {
                    // Enables or greys the USB port, address, auto-probe and clock rate controls
                    // together.
                    enableDisableI2CControls(searchForI2cCheck.isSelected());
                } catch (Exception e1) {
                    PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e1);
                }
            }
        });

        autoProbeI2cCheck.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // With auto-probe on, the hex address field is disabled, because the search then
                // sends address 0 and port 0 whatever is typed.
                i2cAddrField.setEnabled(!autoProbeI2cCheck.isSelected());

                // if auto-probe is selected, change color of field
                if (autoProbeI2cCheck.isSelected()) {
                    i2cAddrLabel.setForeground(Color.LIGHT_GRAY);
                    i2cAddrField.setBackground(UIConstants.I2C_ADDRESS_FIELD_DISABLED_BACKGROUND);
                }
                else {
                    i2cAddrLabel.setForeground(Color.BLUE.darker());
                    i2cAddrField.setBackground(UIConstants.I2C_ADDRESS_FIELD_ENABLED_BACKGROUND);
                }
            }
        });

        // The same Action object serves the button and the key binding below.
        findButton.addActionListener(findAction);

        // WHEN_IN_FOCUSED_WINDOW makes Enter start a search anywhere in the window, not only while
        // the IP field has focus.
        InputMap inputMap = ipAddrField.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = ipAddrField.getActionMap();

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "find remote devices");
        actionMap.put("find remote devices", findAction);
    }

    /**
     * Each invocation starts a new SwingWorker, so the network search and the fixed wait for the
     * local server run off the event thread.
     */
    private Action findAction = new AbstractAction() {

        public void actionPerformed(ActionEvent e) {
            // doInBackground runs on a worker thread; each UI change goes back to the event thread
            // through invokeAndWait, which would throw if it were called on the event thread.
            new SwingWorker<Void, Void>() {

                @Override
                protected Void doInBackground() throws Exception {
                    // disable UI
                    setFindControlsEnabled(false);
                    InetAddress addr = null;
                    try {
                        // A blank octet makes this throw; the user is shown an error, the controls
                        // come back, and no search runs.
                        addr = ipAddrField.getInetAddress();
                    } catch (UnknownHostException uhe) {
                        PdeLogHandler
                                .logError(LoggerMode.UI,
                                        "PDE : Find Error", "Invalid or unknown host address. Please specify a valid IPv4 address.");

                        // re-enable UI
                        setFindControlsEnabled(true);
                        return null;
                    }

                    // user spec'd localhost
                    if (addr.isLoopbackAddress()) {
                        // A loopback target needs the local server started first; the fixed
                        // five-second sleep gives it time to come up before findRemoteDevices.
                        PdeMgrFactory.getInstance().startLocalServer();
                        Thread.sleep(5000); // wait for the local server to be established
                    }

                    // Taken from the factory at run time, so this is the manager current when the
                    // search starts.
                    PdeDeviceManager mgr = PdeMgrFactory.getInstance().getDeviceManager();

                    // clear previous devices
                    try {
                        showDeviceKeys(null);
                    } catch (Exception e) {
                        PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
                    }

                    // Set true only for an empty PCIe result or an unexpected exception; an empty
                    // I2C result gets its own message instead.
                    boolean noDevicesFound = false;

                    try {
                        // The PCIe search runs only in internal mode with I2C unchecked. In other
                        // cases the I2C branch runs, and updateControls leaves the I2C box checked
                        // at start.
                        if (!searchForI2cCheck.isSelected() && PdeCommons.INTERNAL_MODE_ENABLED) {
                            // no ports or addr required on PCIe probe
                            showDeviceKeys(mgr.findRemoteDevices(addr, 0, 0, 0, false));
                            // Counts the keys after showDeviceKeys has put them into the list,
                            // since invokeAndWait has finished by then.
                            noDevicesFound = remoteDeviceList.getDeviceKeyList().length == 0;
                        }

                        else {
                            // set default of 100KHz if invalid
                            if (clockRateCombo.getSelectedIndex() == -1) {
                                clockRateCombo.getSelectedItem().toString();
                                int index = clockRateCombo.getSelectedIndex();
                                if (index != -1) {
                                    clockRateCombo.setSelectedIndex(10); // 100KHz
                                }
                            }
                            // Auto-probe sends address 0 and port 0 to findRemoteDevices, whatever
                            // the fields hold.
                            if (autoProbeI2cCheck.isSelected()) {
                                i2cAddress = 0;
                                usbPort = 0;
                            }
                            else {
                                if (i2cAddrField.getText() != null
                                        && !i2cAddrField.getText().equals("")) {
                                    // The address is read as hex: "50" gives 80, and "0x50" throws
                                    // NumberFormatException, which the catch below logs as no
                                    // devices found.
                                    i2cAddress = Integer.parseInt(i2cAddrField.getText().trim(), 16);
                                }
                                else {
                                    i2cAddress = 0;
                                }

                                if (usbPortField.getText() != null
                                        && !usbPortField.getText().equals("")) {
                                    // The USB port is read as decimal; a blank field gives 0, the
                                    // same value auto-probe sends.
                                    usbPort = Integer.parseInt(usbPortField.getText().trim());
                                }
                                else {
                                    usbPort = 0;
                                }
                            }

                            // The combo holds Integer values, so the selected index 10 gives "100"
                            // and then 100 kHz.
                            int clockRate = Integer.parseInt(clockRateCombo.getSelectedItem().toString());
                            PdeDeviceKey[] i2cDevKey = null;
                            // The final true selects an I2C search, unlike the PCIe call above,
                            // which passes false with zero port, address and clock.
                            i2cDevKey = mgr.findRemoteDevices(addr, usbPort, i2cAddress, clockRate, true);

                            // Keys are shown only when some were found; the list was already
                            // cleared above, so an empty result leaves it empty.
                            if (i2cDevKey != null && i2cDevKey.length > 0) {
                                showDeviceKeys(i2cDevKey);
                            }
                            else {
                                String message = "";
                                // An address of 0 comes from either auto-probe or a blank address
                                // field, and both report the auto-probe message.
                                if (i2cAddress == 0) {
                                    message = "I2C auto probe device failed. ";
                                }
                                else {
                                    message =
                                            "I2C Device scan failed, , I2C Slave Address: "
                                                    + Integer.toHexString(i2cAddress);
                                }
                                PdeLogHandler.log(Level.INFO, LoggerMode.BOTH, "PDE : No I2C Device Found", message);
                            }
                        }
                    } catch (PdeI2CVersionMismatchException ex) {
                        // A version mismatch is reported to the user and the worker ends here. The
                        // finally block still re-enables the controls, but refreshList does not
                        // run.
                        PdeLogHandler.log(Level.INFO, LoggerMode.BOTH, "PDE : I2C Error", ex);

                        return null;
                    } catch (Exception ex) {
                        PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, ex);
                        // Any other failure, including a bad number in the port or address field,
                        // is logged to file and reported as no devices found.
                        noDevicesFound = true;
                    } finally {
                        // This runs on every exit from the try, including the early return above.
                        setFindControlsEnabled(true);
                    }

                    // The message also goes to the UI, since BOTH mode is used, and is shown after
                    // the controls are re-enabled.
                    if (noDevicesFound) {
                        PdeLogHandler.log(Level.INFO, LoggerMode.BOTH, "No devices found, try different machines.\nAlso insure PdeRemServer is configured and running on remote system.");
                    }

                    // update device explorer
                    SwingUtilities.invokeAndWait(new Runnable() {
                        public void run() {
                            // Runs on the event thread after the search; refreshList returns at
                            // once when no keys are listed.
                            refreshList();
                        }
                    });
                    return null;
                }
            }.execute();
        }
    };

    /**
     * Disables the search controls while a search runs, or enables them again, on the event
     * thread. The IP field stays disabled while localhost is checked, matching the checkbox
     * handler.
     */
    private void setFindControlsEnabled(final boolean enabled) throws Exception {
        // Must be called from a non-event thread, as it is in findAction, because invokeAndWait
        // blocks until the event thread runs the update.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                findButton.setEnabled(enabled);
                // Even when enabling, the IP field stays locked while localhost is checked.
                ipAddrField.setEnabled(enabled && !chkLocalhost.isSelected());
                chkLocalhost.setEnabled(enabled);
            }
        });
    }

    /**
     * Shows the keys a search found (null clears the list) on the event thread, and waits for it.
     */
    private void showDeviceKeys(final PdeDeviceKey[] keys) throws Exception {
        // FutureTask catches what setDeviceKeyList throws. task.get() then rethrows it as an
        // ExecutionException to the worker, which a bare Runnable passed to invokeAndWait would
        // report differently.
        FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
            public Void call() throws Exception {
                remoteDeviceList.setDeviceKeyList(keys);
                return null;
            }
        });
        SwingUtilities.invokeAndWait(task);
        // The task has already run by this point, so get() returns at once or throws its stored
        // exception.
        task.get();
    }

    /**
     * Last I2C slave address the worker searched with; it is set on each I2C search and used in
     * the not-found message.
     */
    private int i2cAddress;
    /**
     * Last USB port the worker searched with, set in the same step as i2cAddress.
     */
    private int usbPort;
    private boolean enableIpControls;

    /**
     * Builds the form top-down: the remote panel, the I2C panel and the find button in a vertical
     * stack at the top, with the device list filling the centre.
     */
    private void initComponents() {
        this.setBackground(Color.WHITE);
        initRemoteSearchPanel();
        this.initI2cSearchPanel();

        findButtonPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
        findButtonPanel.setBackground(UIConstants.I2C_ADDRESS_FIELD_ENABLED_BACKGROUND);
        findButtonPanel.add(findButton);

        try {
            // A failure here is logged and the layout continues, using whatever instance
            // remoteDeviceList holds by then.
            this.initRemoteDeviceList();
        } catch (Exception e) {
            PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
        }

        JPanel topPanel = new JPanel();
        topPanel.setBackground(Color.WHITE);

        // BoxLayout on the Y axis stacks the three panels, with 5-pixel rigid gaps between them.
        BoxLayout boxLayout = new BoxLayout(topPanel, BoxLayout.Y_AXIS);
        topPanel.setLayout(boxLayout);
        topPanel.add(remoteSearchPanel);
        topPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        topPanel.add(i2cSearchPanel);
        topPanel.add(Box.createRigidArea(new Dimension(0, 5)));
        topPanel.add(findButtonPanel);
        topPanel.add(Box.createRigidArea(new Dimension(0, 5)));


        this.setLayout(new BorderLayout());
        add(topPanel, BorderLayout.NORTH);
        // CENTER lets the device list take all the space left below the top panel.
        add(remoteDeviceList, BorderLayout.CENTER);
    }



    /**
     * Lays out the I2C panel: the auto-probe checkbox on one row and the port, address and clock
     * rate fields on the row below.
     */
    private void initI2cSearchPanel() {
        i2cSearchPanel.setBorder(BorderFactory.createTitledBorder("I2C Search Parameters"));
        i2cSearchPanel.setBackground(lightGray);
        i2cAddrLabel.setBackground(lightGray);
        usbPortLabel.setBackground(lightGray);
        clockRateLabel.setBackground(lightGray);
        autoProbeI2cCheck.setBackground(lightGray);

        GridLayout gridLayout = new GridLayout(1, 8);
        gridLayout.setHgap(4);
        JPanel fieldsPanel = new JPanel(gridLayout);
        fieldsPanel.setBackground(lightGray);
        // This BoxLayout replaces the grid layout set by the constructor call, so the fields sit
        // in one horizontal row.
        fieldsPanel.setLayout(new BoxLayout(fieldsPanel, BoxLayout.X_AXIS));
        fieldsPanel.add(usbPortLabel);
        usbPortField.setColumns(15);
        fieldsPanel.add(usbPortField);
        // Equal minimum, preferred and maximum sizes stop BoxLayout from stretching the field; the
        // filler panel at the end takes the spare width.
        usbPortField.setMinimumSize(new Dimension(100, 20));
        usbPortField.setPreferredSize(new Dimension(100, 20));
        usbPortField.setMaximumSize(new Dimension(100, 20));

        fieldsPanel.add(Box.createRigidArea(new Dimension(20, 5)));
        fieldsPanel.add(i2cAddrLabel);
        i2cAddrField.setColumns(15);
        i2cAddrField.setMinimumSize(new Dimension(100, 20));
        i2cAddrField.setPreferredSize(new Dimension(100, 20));
        i2cAddrField.setMaximumSize(new Dimension(100, 20));
        fieldsPanel.add(i2cAddrField);

        fieldsPanel.add(Box.createRigidArea(new Dimension(20, 5)));
        fieldsPanel.add(clockRateLabel);
        fieldsPanel.add(clockRateCombo);
        clockRateCombo.setMinimumSize(new Dimension(100, 20));
        clockRateCombo.setPreferredSize(new Dimension(100, 20));
        clockRateCombo.setMaximumSize(new Dimension(100, 20));

        fieldsPanel.add(Box.createRigidArea(new Dimension(20, 5)));
        JPanel fillerPanel = new JPanel();
        fillerPanel.setBackground(lightGray);
        fieldsPanel.add(fillerPanel);

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        i2cSearchPanel.setLayout(gridbag);
        // HORIZONTAL fill with weightx 1.0 stretches each row across the panel.
        gbc.fill = GridBagConstraints.HORIZONTAL;

        gbc.weightx = 1.0;
        // REMAINDER ends the row after each component, so the checkbox and the fields panel stack
        // vertically.
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        // ipady adds 10 pixels to each row's height.
        gbc.ipady = 10;

        gridbag.setConstraints(autoProbeI2cCheck, gbc);
        i2cSearchPanel.add(autoProbeI2cCheck);

        gridbag.setConstraints(fieldsPanel, gbc);
        i2cSearchPanel.add(fieldsPanel);
    }

    private void initRemoteDeviceList() throws Exception {
        // A fresh list with EEPROM checks and the device selector off, starting empty because its
        // key list is set to null.
        remoteDeviceList = new PecRemoteDeviceList();
        remoteDeviceList.setCheckForEeprom(false);
        remoteDeviceList.setDeviceKeyList(null);
        remoteDeviceList.disableForVariableAddressing = false;
        remoteDeviceList.setEnableDevSelector(false);
        remoteDeviceList.setName("remoteDeviceList");
        remoteDeviceList.setSelectedDeviceType(SelectedPciDeviceType.AllPlxDevices);
    }

    /**
     * Two left-aligned rows stacked down the page: the address with the localhost box, then the
     * I2C search checkbox.
     */
    private void initRemoteSearchPanel() {
        remoteSearchPanel.setBorder(BorderFactory.createTitledBorder("Remote Search Parameters"));

        JPanel topRow = new JPanel();
        FlowLayout layout = new FlowLayout(FlowLayout.LEFT);
        layout.setHgap(5);
        topRow.setLayout(layout);
        topRow.add(inputAddrLabel);
        topRow.add(ipAddrField);
        topRow.add(Box.createHorizontalStrut(25));
        topRow.add(chkLocalhost);

        JPanel bottomRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        bottomRow.add(searchForI2cCheck);

        remoteSearchPanel.setLayout(new BoxLayout(remoteSearchPanel, BoxLayout.PAGE_AXIS));
        remoteSearchPanel.add(topRow);
        remoteSearchPanel.add(bottomRow);

        remoteSearchPanel.setBackground(lightGray);
        topRow.setBackground(lightGray);
        bottomRow.setBackground(lightGray);
        searchForI2cCheck.setBackground(lightGray);
        chkLocalhost.setBackground(lightGray);
    }


    /**
     * Document for one octet field: an insert is kept only if the whole text is still one to three
     * characters that parse to 0..255, otherwise the text is restored.
     */
    @SuppressWarnings("serial")
    class IPAddressDocument extends PlainDocument {

        @Override
        public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
            if (str == null) {
                return;
            }

            // Saved before the insert so a rejected edit can be undone.
            String originalString = super.getText(0, super.getLength());
            int intVal = 0;

            // an octet holds at most three digits
            if ((this.getLength() + str.length()) <= 3) {
                try {
                    // An insert that would pass three characters is dropped without any change,
                    // for example typing a fourth digit.
                    super.insertString(offset, str, attr);

                    // Parses the whole field after the insert, not just the new text; "25" plus
                    // "6" gives 256.
                    intVal = Integer.parseInt(this.getText(0, this.getLength()));
                } catch (NumberFormatException nfe) {
                    // Non-digits, such as "a" or a lone "-", fail to parse, so the text before the
                    // insert is restored.
                    super.remove(0, this.getLength());
                    super.insertString(0, originalString, attr);
                    return;
                }

                // Rejects values such as 256, or "-1" from a minus sign before "1", by restoring
                // the earlier text.
                if ((intVal < 0) || (intVal > 255)) {
                    // value was out of range
                    super.remove(0, this.getLength());
                    super.insertString(0, originalString, attr);
                }
            }
        }
    }

    /**
     * Entry of an IPv4 address: four octet fields, each kept to 0..255 by an IPAddressDocument.
     */
    @SuppressWarnings("serial")
    class IPAddressField extends JPanel {

        /**
         * Four fields, one per octet, each with its own IPAddressDocument.
         */
        private JTextField[] octetFields = new JTextField[4];

        IPAddressField() {
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setBorder(BorderFactory.createLineBorder(Color.GRAY));
            for (int i = 0; i < octetFields.length; i++) {
                if (i > 0) {
                    add(new JLabel("."));
                }
                // Three columns fit one octet of up to three digits.
                octetFields[i] = new JTextField(new IPAddressDocument(), "", 3);
                octetFields[i].setHorizontalAlignment(JTextField.CENTER);
                octetFields[i].setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
                add(octetFields[i]);
            }
        }

        /**
         * The address typed; UnknownHostException when an octet is empty.
         */
        public InetAddress getInetAddress() throws UnknownHostException {
            // Four bytes, so getByAddress returns an IPv4 address without a name lookup.
            byte[] address = new byte[octetFields.length];
            for (int i = 0; i < octetFields.length; i++) {
                String octet = octetFields[i].getText().trim();
                if (octet.length() == 0) {
                    throw new UnknownHostException("Incomplete IPv4 address");
                }
                // The byte cast wraps values above 127, so 200 is stored as -56, which is the same
                // bit pattern getByAddress expects.
                address[i] = (byte) Integer.parseInt(octet);
            }
            return InetAddress.getByAddress(address);
        }

        public void setInetAddress(InetAddress address) {
            // Throws NullPointerException on a null address. For a 16-byte IPv6 address, only the
            // first four bytes are shown.
            byte[] bytes = address.getAddress();
            for (int i = 0; i < octetFields.length; i++) {
                // Masking with 0xFF turns signed bytes back into 0..255, so -56 shows as 200.
                octetFields[i].setText(Integer.toString(bytes[i] & 0xFF));
            }
        }

        /**
         * Shows a dotted address such as "127.0.0.1".
         */
        public void setIpAddressString(String address) {
            String[] octets = address.split("\\.");
            for (int i = 0; i < octetFields.length; i++) {
                // Missing octets are left blank. Each setText passes through IPAddressDocument, so
                // an octet it rejects also ends blank.
                octetFields[i].setText(i < octets.length ? octets[i] : "");
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            // The panel's own flag is passed on to each octet field, since disabling a container
            // does not disable its children in Swing.
            super.setEnabled(enabled);
            for (JTextField octetField : octetFields) {
                octetField.setEnabled(enabled);
            }
        }
    }

    void configureIpAddressControls() {

    }

    /**
     * Enables or disables the four I2C inputs as a group and colours their labels to match. Both
     * branches set the device list to AllPciDevices.
     */
    void enableDisableI2CControls(boolean i2cchecked) {
        usbPortField.setEnabled(i2cchecked);
        i2cAddrField.setEnabled(i2cchecked);
        autoProbeI2cCheck.setEnabled(i2cchecked);
        clockRateCombo.setEnabled(i2cchecked);

        if (i2cchecked) {
            try {
                // A failure to change the device type is logged to file and does not stop the
                // label update.
                remoteDeviceList.setSelectedDeviceType(SelectedPciDeviceType.AllPciDevices);
            } catch (Exception e) {
                PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
            }
            usbPortLabel.setForeground(Color.BLUE.darker());
            i2cAddrLabel.setForeground(Color.BLUE.darker());
            clockRateLabel.setForeground(Color.BLUE.darker());
        }
        else {
            try {
                remoteDeviceList.setSelectedDeviceType(SelectedPciDeviceType.AllPciDevices);
            } catch (Exception e) {
                PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
            }
            usbPortLabel.setForeground(Color.LIGHT_GRAY);
            i2cAddrLabel.setForeground(Color.LIGHT_GRAY);
            clockRateLabel.setForeground(Color.LIGHT_GRAY);
        }
    }

    /**
     * Shows the remote search panel only in internal mode. In either mode the I2C search box ends
     * selected, so a fresh form starts in I2C mode.
     */
    private void updateControls() {
        // hide remote search panel
        if (!PdeCommons.INTERNAL_MODE_ENABLED) {
            remoteSearchPanel.setVisible(false);
        }

        // internal mode enabled, make panel visible again
        else {
            remoteSearchPanel.setVisible(true);
            searchForI2cCheck.setSelected(false);
        }

        searchForI2cCheck.setSelected(true);
        // Called directly because setSelected fires the change listener only when the state
        // actually changes.
        enableDisableI2CControls(searchForI2cCheck.isSelected());
    }

    /**
     * Rejects a null device manager with a NullPointerException; the constructor relies on this to
     * fail early.
     */
    void checkDeviceManager(PdeDeviceManager devMgr) {
        if (devMgr == null) {
            throw new NullPointerException("Device Manager not specified.");
        }
    }

    void refreshList() {
        // With no keys listed there is nothing to pass on, and the address is not saved.
        if (remoteDeviceList.getDeviceKeyList() == null
                || remoteDeviceList.getDeviceKeyList().length == 0) { return; // nothing to do
        }

        // PCIe searching
        if (!this.searchForI2cCheck.isSelected() && PdeCommons.INTERNAL_MODE_ENABLED) {
            try {
                remoteDeviceList.setSelectedDeviceType(SelectedPciDeviceType.AllPciDevices);
            } catch (Exception e) {
                PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
            }

            // The device manager rebuilds its remote devices from the search results before the
            // key list goes to the form manager.
            PdeMgrFactory.getInstance().getDeviceManager().refreshRemoteDevicesFromDevicesFound();

            // Gives the form manager the same key array the list shows.
            PecFormManager.getMgr().setRemoteDeviceList(remoteDeviceList.getDeviceKeyList());
        }

        else {
            try {
                remoteDeviceList.setSelectedDeviceType(SelectedPciDeviceType.AllPciDevices);
            } catch (Exception e) {
                PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
            }

            // The I2C path runs the same steps as the PCIe path above.
            PdeMgrFactory.getInstance().getDeviceManager().refreshRemoteDevicesFromDevicesFound();
            PecFormManager.getMgr().setRemoteDeviceList(remoteDeviceList.getDeviceKeyList());
        }

        // refresh the explorer's remote device list
        PecFormManager.getMgr().getDeviceExplorer().getRemoteDeviceList()
                .setSelectedDeviceType(SelectedPciDeviceType.AllPlxDevices);

        // commit or remove ip addresses
        if (PdeCommons.INTERNAL_MODE_ENABLED) {
            // A one-element list holding the current address, or an empty list if the field is
            // incomplete; the constructor reads it back under IPAddressList.
            ArrayList<InetAddress> addressList = new ArrayList<InetAddress>();
            try {
                addressList.add(ipAddrField.getInetAddress());
            } catch (UnknownHostException e) {
                PdeLogHandler.log(Level.WARNING, LoggerMode.FILE, e);
            }

            // Stored under the key whose string form the constructor uses when reading it back.
            PdeMgrFactory.getInstance().getAppSettingManager()
                    .insertObjectAtKey(ApplicationSettingType.IPAddressList, addressList);
        }
        else {
            // Outside internal mode the saved address list is replaced with null, and the
            // constructor then falls back to localhost.
            PdeMgrFactory.getInstance().getAppSettingManager()
                    .insertObjectAtKey(ApplicationSettingType.IPAddressList, null);
        }
    }
}
