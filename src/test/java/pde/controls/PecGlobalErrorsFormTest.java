/*
 * Drives the Global Error Monitor through its own buttons, table cells and dialogs on the event
 * dispatch thread, while reading and writing the server's registers directly to raise error bits
 * and check what clearing did. The server handle and the monitor singleton are static and shared
 * by every test, so the monitor's polling, popup flag and user offsets carry over unless reset.
 * Each test calls open(), which fires the Tools action, ticks the popup-off box, picks the
 * PLX-only filter and refreshes. The helpers then find the switch row by its location in column 3,
 * expand it by editing column 0, and look up its error rows by register offset.
 */
package pde.controls;

import static org.junit.jupiter.api.Assertions.*;
import static pde.EditorFixture.onEdt;
import static pde.EditorFixture.waitFor;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSpinner;
import javax.swing.JTable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.noos.xing.mydoggy.Content;

import pde.EditorFixture;
import pde.controls.model.ErrorMonitorTableModel;
import pde.manager.PdeApplicationSettingMgr;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemLib;

/**
 * Tools > Global Error Monitor against the simulated switch (device 0, ports 0, 1, 2, 3, 12) and
 * endpoint (device 5): scan, expand, clear, watch more registers, background polling.
 */
public class PecGlobalErrorsFormTest {

    /**
     * Matched against column 3 of the table in switchRow and against the row key's device location
     * in errorRow.
     */
    private static final String SWITCH = "0000:02:00:0";
    /**
     * Register offsets on device 0; the trailing number is the port whose row shows the register,
     * as the "Port 1" check on DEVICE_STATUS_1 confirms.
     */
    private static final long DEVICE_STATUS_1 = 0x1070, AER_UNCORRECTABLE_2 = 0x2FB8, TLP_ERRORS_3 = 0x31E8;
    /**
     * Not one of the monitor's built-in registers; the add-register test writes 0x5A5A here and
     * adds it by hand, and the bad-offset test adds it as "1040".
     */
    private static final long AER_CORRECTABLE_12 = 0xCFC4, USER_REGISTER = 0x1040;

    private static PdeRemLib server;
    /**
     * Singleton, so the Run/Stop state and the popup flag set through one form are seen by every
     * later form and test.
     */
    private static GlobalErrorMonitorThread monitor;

    @BeforeAll
    static void start() throws Exception {
        EditorFixture.start();
        server = EditorFixture.server();
        monitor = GlobalErrorMonitorThread.getInstance();
        // Start with no user-specified offsets, so an expanded switch row lists only the built-in
        // registers that the sub-row count of 45 assumes.
        monitor.getUserSpecifiedOffsets().clear();
        // With popups off, scans that find errors open no message dialog that a later popup()
        // lookup could pick up.
        monitor.setDisablePopup(true);
    }

    @AfterEach
    void stopPolling() {
        // Stops background polling so that a scan cannot change the indicator or open a popup
        // during the next test. Popups are disabled again because the polling tests untick the
        // popup box, which turns them on.
        monitor.stop();
        monitor.setDisablePopup(true);
    }

    /** Closes the monitor and clears the errors raised, for the tests that follow. */
    @AfterAll
    static void closeMonitor() throws Exception {
        // Removes every monitor tab, so test classes that run later do not find this form
        // selected.
        onEdt(() -> {
            for (Content content : PecFormManager.getMgr().getContentManager().getContents()) {
                if (content.getComponent() instanceof PecGlobalErrorsForm) {
                    PecFormManager.getMgr().getContentManager().removeContent(content);
                }
            }
            return null;
        });
        // These three error registers are cleared by writing their current value back to them, the
        // same way the tests clear AER_CORRECTABLE_12 before raising a bit. TLP_ERRORS_3 and
        // USER_REGISTER were set with plain writes, so they are written to 0 instead.
        for (long register : new long[] { DEVICE_STATUS_1, AER_UNCORRECTABLE_2, AER_CORRECTABLE_12 }) {
            server.memWrite(0, register, server.memRead(0, register));
        }
        // The endpoint register raised in clearTouchesOnlySelectedPlxRows, cleared the same way.
        server.memWrite(5, 0x04, server.memRead(5, 0x04));
        server.memWrite(0, TLP_ERRORS_3, 0);
        server.memWrite(0, USER_REGISTER, 0);
    }

    /** Opens the monitor from the Tools menu, popups off, and rescans. */
    private static PecGlobalErrorsForm open() throws Exception {
        // The action opens the monitor and selects it, so the selected form right after the call
        // is the one just opened.
        PecGlobalErrorsForm form = onEdt(() -> {
            PecActionManager.getInstance().getGlobalErrorMonitorAction().actionPerformed(new ActionEvent(PecGlobalErrorsFormTest.class, 0, ""));
            return (PecGlobalErrorsForm) PecFormManager.getMgr().getSelectedForm();
        });
        onEdt(() -> {
            // A ticked first box means no popups; popupsFollowTheOption sees a popup only after
            // unticking it. Index 0 of the filter lists only PLX devices (the row count equals
            // plxDevices()), and index 1 lists all devices.
            EditorFixture.find(form, JCheckBox.class).get(0).setSelected(true);
            EditorFixture.find(form, JComboBox.class).get(0).setSelectedIndex(0);
            return null;
        });
        // Rescan so the table shows the register values written before open() was called.
        click(form, "Refresh Table");
        return form;
    }

    /**
     * Clicks every button whose text matches. An unknown text clicks nothing and does not fail.
     */
    private static void click(PecGlobalErrorsForm form, String text) throws Exception {
        onEdt(() -> {
            for (JButton b : EditorFixture.find(form, JButton.class)) {
                if (b.getText().equals(text)) {
                    b.doClick();
                }
            }
            return null;
        });
    }

    private static JTable table(PecGlobalErrorsForm form) {
        return EditorFixture.find(form, JTable.class).get(0);
    }

    private static ErrorMonitorTableModel model(PecGlobalErrorsForm form) {
        return (ErrorMonitorTableModel) table(form).getModel();
    }

    /**
     * Returns -1 when no row has the switch's location, which makes the later getRow calls fail.
     */
    private static int switchRow(PecGlobalErrorsForm form) throws Exception {
        return onEdt(() -> {
            for (int i = 0; i < model(form).getRowCount(); i++) {
                if (SWITCH.equals(model(form).getValueAt(i, 3))) {
                    return i;
                }
            }
            return -1;
        });
    }

    /** Clicks the +/- cell of the switch row and returns its row. */
    private static int expandSwitch(PecGlobalErrorsForm form) throws Exception {
        // Editing column 0 toggles the +/- cell. The wait covers the expansion finishing after the
        // edit call returns.
        int row = switchRow(form);
        onEdt(() -> table(form).editCellAt(row, 0));
        waitFor(() -> model(form).getRow(row).getRowExpansionState() == PecUserFormControl.RowExpansionState.EXPANDED);
        return row;
    }

    /** The error row of a register below the switch row, null when it is not shown. */
    private static PecGlobalErrorRow errorRow(PecGlobalErrorsForm form, long register) throws Exception {
        // Only sub rows are error rows, so this finds something only after expandSwitch. The I2C
        // check skips any I2C key that shares the switch's location.
        return onEdt(() -> {
            for (int i = 0; i < model(form).getRowCount(); i++) {
                PecGlobalErrorRow row = model(form).getRow(i);
                if (row.isErrorRow() && row.getErrorOffset() == register && row.getRowDevKey().getDeviceLocation().equals(SWITCH)
                        && !row.getRowDevKey().isI2cDevice()) {
                    return row;
                }
            }
            return null;
        });
    }

    /** Sets an error bit of a status register of the stand-in, unless it is set. */
    private static void raise(int device, long register, long bit) throws Exception {
        // Does nothing if the bit is already set, which keeps any other error bits. Otherwise
        // every error bit of the register is dropped before the one bit is set. For example, after
        // raise(0, DEVICE_STATUS_1, 0x40000), errorBits gives exactly 0x40000, as
        // devicesStartUnselectedSoClearChangesNothing checks.
        long value = server.memRead(device, register);
        if ((value & bit) == 0) {
            // errorBits with an all-ones value gives the register's whole error mask; its
            // complement keeps the non-error bits.
            server.memWrite(device, register, (value & ~GlobalErrorMonitorThread.errorBits(register, 0xFFFFFFFFL)) | bit);
        }
    }

    private static long errorBits(int device, long register) throws Exception {
        // Masks the live value down to the bits the monitor counts as errors.
        return GlobalErrorMonitorThread.errorBits(register, server.memRead(device, register));
    }

    /**
     * Counts the keys whose PCI vendor id is 0x10B5; this is the number of rows the PLX-only
     * filter should show.
     */
    private static long plxDevices() {
        long count = 0;
        for (pde.device.lib.PdeDeviceKey key : PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys()) {
            count += (key.getPciVendorId() == 0x10B5) ? 1 : 0;
        }
        return count;
    }

    @Test
    void openListsTheDevicesAndExpandsTheirErrorRegisters() throws Exception {
        // Raised before open so that the first scan already finds a critical error on port 1.
        raise(0, DEVICE_STATUS_1, 0x40000);
        PecGlobalErrorsForm form = open();
        int all = PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys().length;
        assertEquals(plxDevices(), (long) onEdt(() -> model(form).getRowCount()));

        onEdt(() -> {
            // Index 1 shows every remote device, not only the PLX ones.
            EditorFixture.find(form, JComboBox.class).get(0).setSelectedIndex(1);
            return null;
        });
        assertEquals(all, (int) onEdt(() -> model(form).getRowCount()));
        // The last row is not a PLX row, so the extra devices are listed after the PLX ones.
        assertFalse(onEdt(() -> model(form).isPlxRow(all - 1)));

        int row = expandSwitch(form);
        // Nine registers on each of the five ports.
        assertEquals(45, (int) onEdt(() -> model(form).getRow(row).getNumSubRows()));
        PecGlobalErrorRow status = errorRow(form, DEVICE_STATUS_1);
        // Column 6 holds the register value as eight lowercase hex digits, and column 4 holds the
        // port name.
        assertEquals(String.format("%08x", server.memRead(0, DEVICE_STATUS_1)), status.getCell(6));
        assertEquals("Port 1", status.getCell(4));
        assertTrue(status.isCriticalError());
        // 0x2010 has no raised bit and is not critical. Its row must exist, or the call would fail
        // on null.
        assertFalse(errorRow(form, 0x2010).isCriticalError());
    }

    @Test
    void clearErrorsClearsTheSelectedDevicesRegisters() throws Exception {
        raise(0, DEVICE_STATUS_1, 0x40000);
        raise(0, AER_UNCORRECTABLE_2, 0x10);
        // A plain write; clearing must bring this register back to 0.
        server.memWrite(0, TLP_ERRORS_3, 2);
        // Low 16 bits at 0x1004, kept so the test can check that clearing the switch leaves them
        // unchanged.
        long command = server.memRead(0, 0x1004) & 0xFFFF;
        PecGlobalErrorsForm form = open();
        // A search in between (as Find Remote Devices makes it) leaves the devices shown here.
        PdeMgrFactory.getInstance().getDeviceManager().findRemoteDevices(InetAddress.getByName("127.0.0.1"), 0, 0, 0, false);
        PdeMgrFactory.getInstance().getDeviceManager().refreshRemoteDevicesFromDevicesFound();

        // Rows start unselected, so Clear would do nothing without Select All.
        click(form, "Select All");
        click(form, "Clear Error(s)");

        assertEquals(0, errorBits(0, DEVICE_STATUS_1));
        assertEquals(0, errorBits(0, AER_UNCORRECTABLE_2));
        assertEquals(0, server.memRead(0, TLP_ERRORS_3));
        assertEquals(command, server.memRead(0, 0x1004) & 0xFFFF);
        int row = expandSwitch(form);
        // Sub rows follow their parent directly, so rows row+1 to row+numSubRows are the switch's
        // registers.
        for (int i = 1; i <= model(form).getRow(row).getNumSubRows(); i++) {
            final int r = row + i;
            assertFalse(onEdt(() -> model(form).isCriticalError(r)), "row " + r);
        }
    }

    @Test
    void addedRegisterIsShownAndKeptInTheSettingsUntilRemoved() throws Exception {
        server.memWrite(0, USER_REGISTER, 0x5A5A);
        PecGlobalErrorsForm form = open();
        int row = expandSwitch(form);
        // Column 7 of the switch row opens the add-register dialog, which appears after the edit
        // call returns.
        onEdt(() -> table(form).editCellAt(row, 7));
        waitFor(() -> dialog() != null);
        PecErrorMonAddRegisterForm dialog = dialog();

        onEdt(() -> {
            // The offset is typed as hex without a prefix; "1040" gives 0x1040, which is the
            // offset errorRow then finds.
            EditorFixture.find(dialog.getContentPane(), PecNumericTextField.class).get(0).setText("1040");
            button(dialog, "Add").doClick();
            return null;
        });
        PecGlobalErrorRow added = errorRow(form, USER_REGISTER);
        assertEquals("00005a5a", added.getCell(6));
        // The settings map each device's full user name to its array of added offsets.
        assertArrayEquals(new Long[] { USER_REGISTER }, savedOffsets().get(added.getRowDevKey().getFullUserName()));

        onEdt(() -> {
            EditorFixture.find(dialog.getContentPane(), JList.class).get(0).setSelectedIndex(0);
            button(dialog, "Remove").doClick();
            button(dialog, "Close").doClick();
            return null;
        });
        waitFor(() -> !dialog.isShowing());
        // After Remove the device keeps an empty array rather than losing its entry; a missing
        // entry would make get() return null and this line would fail.
        assertEquals(0, savedOffsets().get(added.getRowDevKey().getFullUserName()).length);
        // The switch row is expanded again to rebuild its sub rows, which must no longer include
        // the removed register.
        expandSwitch(form);
        assertNull(errorRow(form, USER_REGISTER));
    }

    @Test
    void pollingTurnsTheIndicatorRedAndTheIndicatorOpensTheMonitor() throws Exception {
        // Clear the correctable register first, so that the bit raised later is a new error found
        // by the poll.
        long correctable = server.memRead(0, AER_CORRECTABLE_12);
        server.memWrite(0, AER_CORRECTABLE_12, correctable);
        PecGlobalErrorsForm form = open();
        onEdt(() -> {
            // Unticking turns popups on. The spinner sets the poll interval to 1.
            EditorFixture.find(form, JCheckBox.class).get(0).setSelected(false);
            EditorFixture.find(form, JSpinner.class).get(0).setValue(1);
            return null;
        });
        click(form, "Run");
        assertTrue(monitor.isAutoPoll());

        // Raised only after polling is running, so the background scan, not the refresh in open(),
        // finds it.
        raise(0, AER_CORRECTABLE_12, 0x40);
        JLabel indicator = indicator();
        waitFor(() -> indicator.getIcon() != null && ((ImageIcon) indicator.getIcon()).getDescription().endsWith("red.png"));
        // With popups on, the poll also opens a message dialog, which must be disposed so it does
        // not stay showing into later tests.
        waitFor(() -> popup() != null);
        onEdt(() -> {
            popup().dispose();
            return null;
        });

        onEdt(() -> {
            // With the monitor closed, clicking the indicator must open a new monitor form.
            PecFormManager.getMgr().closeSelectedForm();
            indicator.dispatchEvent(new MouseEvent(indicator, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
            return null;
        });
        PecGlobalErrorsForm reopened = onEdt(() -> (PecGlobalErrorsForm) PecFormManager.getMgr().getSelectedForm());
        assertNotSame(form, reopened);
        // Stop on the new form stops the shared monitor that was started from the old one, and the
        // indicator then hides.
        click(reopened, "Stop");
        assertFalse(monitor.isAutoPoll());
        waitFor(() -> !indicator.isVisible());
    }

    @Test
    void indicatorClickWithTheMonitorOpenShowsTheNewErrorAndMarksItViewed() throws Exception {
        server.memWrite(0, AER_CORRECTABLE_12, server.memRead(0, AER_CORRECTABLE_12));
        PecGlobalErrorsForm form = open();
        // The popup box stays ticked here, so no dialog opens while polling.
        onEdt(() -> {
            EditorFixture.find(form, JSpinner.class).get(0).setValue(1);
            return null;
        });
        click(form, "Run");
        raise(0, AER_CORRECTABLE_12, 0x40);
        JLabel indicator = indicator();
        waitFor(() -> icon(indicator).endsWith("red.png"));

        onEdt(() -> {
            // With the monitor already open, the click selects the same form instead of opening
            // another.
            indicator.dispatchEvent(new MouseEvent(indicator, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
            return null;
        });
        assertSame(form, onEdt(() -> PecFormManager.getMgr().getSelectedForm()));
        expandSwitch(form);
        String shown = errorRow(form, AER_CORRECTABLE_12).getCell(6);
        // Taken right after the click, to check that viewing turns the red icon orange.
        String viewed = onEdt(() -> icon(indicator));
        // Each round keeps the current scan object and waits until the poller stores a different
        // one. After two new scans, the error that was already viewed must not turn the icon red
        // again.
        for (int poll = 0; poll < 2; poll++) {
            Object scan = monitor.getLatestPlxErrors();
            waitFor(() -> monitor.getLatestPlxErrors() != scan);
        }
        String polled = onEdt(() -> icon(indicator));
        // Stops polling before the assertions, so the register value compared below no longer
        // changes.
        click(form, "Stop");
        assertEquals(String.format("%08x", server.memRead(0, AER_CORRECTABLE_12)), shown);
        assertTrue(viewed.endsWith("orange.png"));
        assertTrue(polled.endsWith("orange.png"));
    }

    private static String icon(JLabel indicator) {
        // An empty string when there is no icon, so the endsWith checks fail rather than throw.
        return (indicator.getIcon() == null) ? "" : ((ImageIcon) indicator.getIcon()).getDescription();
    }

    @Test
    void devicesStartUnselectedSoClearChangesNothing() throws Exception {
        raise(0, DEVICE_STATUS_1, 0x40000);
        PecGlobalErrorsForm form = open();
        int row = switchRow(form);
        // Freshly scanned rows start unselected.
        assertEquals(Boolean.FALSE, onEdt(() -> model(form).getRow(row).isRowSelected()));
        click(form, "Clear Error(s)");
        // Still exactly 0x40000, because raise dropped the other bits and Clear touched nothing.
        assertEquals(0x40000, errorBits(0, DEVICE_STATUS_1));
    }

    @Test
    void clearTouchesOnlySelectedPlxRows() throws Exception {
        raise(0, DEVICE_STATUS_1, 0x40000);
        raise(0, AER_UNCORRECTABLE_2, 0x10);
        // Bit 0x20000000 of register 0x04 on device 5, the endpoint, so a non-PLX device also has
        // an error.
        raise(5, 0x04, 0x20000000);
        PecGlobalErrorsForm form = open();
        onEdt(() -> {
            EditorFixture.find(form, JComboBox.class).get(0).setSelectedIndex(1);
            return null;
        });
        expandSwitch(form);
        // The row two from the end, which the test takes as the endpoint's row; its selection cell
        // in column 1 cannot be edited.
        int endpoint = onEdt(() -> model(form).getRowCount() - 2);
        assertFalse(onEdt(() -> model(form).isCellEditable(endpoint, 1)));

        PecGlobalErrorRow status = errorRow(form, DEVICE_STATUS_1);
        onEdt(() -> {
            // Ticks column 1 of only the DEVICE_STATUS_1 sub row. getRowIndex looks up where that
            // row currently sits.
            table(form).setValueAt(true, model(form).getRowIndex(status), 1);
            return null;
        });
        click(form, "Clear Error(s)");
        assertEquals(0, errorBits(0, DEVICE_STATUS_1));
        // The unselected AER row of the same switch keeps its 0x10 bit.
        assertEquals(0x10, errorBits(0, AER_UNCORRECTABLE_2));
    }

    @Test
    void unreadableUserOffsetIsDroppedWithAWarning() throws Exception {
        PecGlobalErrorsForm form = open();
        int row = switchRow(form);
        String name = onEdt(() -> model(form).getRow(row).getRowDevKey().getFullUserName());
        List<String> shown = EditorFixture.closingDialogs(() -> {
            // "FFFFFF" cannot be read and raises a warning dialog, which closingDialogs closes and
            // reports. "1040" is kept.
            form.handleUserSpecifiedErrors(name, new Object[] { "FFFFFF", "1040" });
            return null;
        });
        assertFalse(shown.isEmpty());
        assertArrayEquals(new Long[] { USER_REGISTER }, monitor.getUserSpecifiedOffsets().get(name));
        onEdt(() -> {
            // Removed again so that later tests do not see the extra register.
            form.removeUserSpecifiedRegister(name, USER_REGISTER);
            return null;
        });
    }

    @Test
    void popupsFollowTheOption() throws Exception {
        // Write-back clears the register before the test.
        long correctable = server.memRead(0, AER_CORRECTABLE_12);
        server.memWrite(0, AER_CORRECTABLE_12, correctable);
        PecGlobalErrorsForm form = open();
        // Popups are still off from open(), so this new error must open no dialog.
        raise(0, AER_CORRECTABLE_12, 0x1);
        click(form, "Refresh Table");
        // An empty EDT task lets any queued popup show before the check.
        onEdt(() -> null);
        assertNull(popup());

        onEdt(() -> {
            EditorFixture.find(form, JCheckBox.class).get(0).setSelected(false);
            return null;
        });
        // A different bit from the first one; raise drops 0x1, so the scan sees a new error.
        raise(0, AER_CORRECTABLE_12, 0x2);
        click(form, "Refresh Table");
        waitFor(() -> popup() != null);
        onEdt(() -> {
            popup().dispose();
            return null;
        });
    }

    /**
     * Returns the first showing add-register dialog, or null.
     */
    private static PecErrorMonAddRegisterForm dialog() {
        for (Window w : Window.getWindows()) {
            if (w instanceof PecErrorMonAddRegisterForm && w.isShowing()) {
                return (PecErrorMonAddRegisterForm) w;
            }
        }
        return null;
    }

    /** A message dialog other than the add/remove dialog. */
    private static Dialog popup() {
        // Any showing dialog matches here, not only the monitor's own messages.
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing() && !(w instanceof PecErrorMonAddRegisterForm)) {
                return (Dialog) w;
            }
        }
        return null;
    }

    /**
     * Returns null when no button has that text, so a caller's doClick fails.
     */
    private static JButton button(PecErrorMonAddRegisterForm dialog, String text) {
        for (JButton b : EditorFixture.find(dialog.getContentPane(), JButton.class)) {
            if (b.getText().equals(text)) {
                return b;
            }
        }
        return null;
    }

    /** The status bar's error indicator: its first label. */
    private static JLabel indicator() {
        return EditorFixture.find(PecFormManager.getMgr().getStatusBar(), JLabel.class).get(0);
    }

    @SuppressWarnings("unchecked")
    private static HashMap<String, Long[]> savedOffsets() {
        // Reads the stored value back through a new settings manager opened on that name, rather
        // than through the monitor's own map.
        PdeApplicationSettingMgr settings = new PdeApplicationSettingMgr();
        settings.open("some.db");
        return (HashMap<String, Long[]>) settings.getObjectByKey(PdeApplicationSettingMgr.ApplicationSettingType.UserSpecifiedErrors.toString());
    }
}
