/*
 * Drives the Find Remote Devices form from the Tools menu against the editor's test server, and
 * checks the devices it lists, the dialogs it shows and the addresses it stores. Each test opens
 * the form through open, which sets the static internal-mode flag first, then fills fields with
 * typeI2c or typeIp and ticks boxes with check. It then calls find, which presses Find Device(s)
 * and polls until a done condition holds, recording and closing every dialog on the way.
 * Components are found by their text or by their position in the component order, so the helpers
 * depend on the form's layout. closeForm undoes the shared state after each test: the flag, the
 * form, the I2C scan result, the remembered addresses and the Devices Found list.
 */
package pde.controls;

import static org.junit.jupiter.api.Assertions.*;
import static pde.EditorFixture.onEdt;

import java.awt.Dialog;
import java.awt.Window;
import java.net.InetAddress;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.swingx.JXErrorPane;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pde.EditorFixture;
import pde.device.lib.PdeDeviceKey;
import pde.editor.PexDeviceEditorMainFrame;
import pde.manager.PdeApplicationSettingMgr;
import pde.manager.PdeApplicationSettingMgr.ApplicationSettingType;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PDE_I2C_VERSION;
import pde.remote.lib.PdeRemCmnApi;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeAPIErrorReturnedException;
import pde.utilities.PdeCommons;
import pde.utilities.PdeUnsupportedException;

/**
 * Tools > Find Remote Devices: the I2C search for the simulated switch (USB port 0, slave
 * address 0x38), and in internal mode the PCI Express search of localhost (starting the server
 * when none answers) and of an IP address, which is remembered.
 */
public class PecRemoteSearchFormTest {

    /**
     * Registry port returned by EditorFixture.start; tests rebind the server name on it and expect
     * it on the found device keys.
     */
    private static int port;
    /**
     * JUnit makes a new instance for each test, so this is null unless the current test opened a
     * form.
     */
    private PecRemoteSearchForm form;
    /** Titles and messages of the dialogs the last search showed. */
    private final List<String> dialogs = new ArrayList<String>();

    @BeforeAll
    static void start() throws Exception {
        // Starts the shared editor and server once for the class.
        port = EditorFixture.start();
    }

    @AfterEach
    void closeForm() throws Exception {
        // The flag is static, so it is cleared here rather than carried over from an internal-mode
        // test into the next one.
        PdeCommons.INTERNAL_MODE_ENABLED = false;
        // Null when the test failed before open returned.
        if (form != null) {
            onEdt(() -> PecFormManager.getMgr().getContentManager().removeContent(
                    PecFormManager.getMgr().getContentManager().getContent(form.getFormKey())));
        }
        // Back to the devices the editor starts with: no I2C scan result, all devices listed.
        EditorFixture.server().scanI2cSlaveDevice(0, 0x7F, 100);
        // Null clears the remembered IP addresses, so a stored address cannot prefill the form in
        // a later test.
        PdeMgrFactory.getInstance().getAppSettingManager().insertObjectAtKey(ApplicationSettingType.IPAddressList, null);
        // Puts every remote device key back into the explorer's Devices Found list under the
        // all-devices filter, undoing the shorter list a search leaves.
        onEdt(() -> {
            PecRemoteDeviceList found = PexDeviceEditorMainFrame.deviceExplorer.getRemoteDeviceList();
            found.setSelectedDeviceType(PecRemoteDeviceList.SelectedPciDeviceType.AllPciDevices);
            found.setDeviceKeyList(PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys());
            return null;
        });
    }

    /** Opens the form from the Tools menu, with or without the internal mode. */
    private PecRemoteSearchForm open(boolean internal) throws Exception {
        // Set before the menu action builds the form, because only in internal mode does the form
        // show the IP field; the localhost test checks that it is shown and the I2C test checks
        // that it is hidden.
        PdeCommons.INTERNAL_MODE_ENABLED = internal;
        // Opening must show no dialog; the result is compared with an empty list.
        assertEquals(new ArrayList<String>(), EditorFixture.closingDialogs(() -> {
            PecActionManager.getInstance().getFindRemoteDevicesAction().actionPerformed(null);
            return null;
        }));
        // The action leaves the new form selected, and that is how the test gets hold of it.
        form = onEdt(() -> (PecRemoteSearchForm) PecFormManager.getMgr().getSelectedForm());
        return form;
    }

    private AbstractButton button(String text) {
        // Matches the exact button text; findFirst().get() throws NoSuchElementException when no
        // button has that text.
        return EditorFixture.find(form, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private PecRemoteSearchForm.IPAddressField ipField() {
        return EditorFixture.find(form, PecRemoteSearchForm.IPAddressField.class).get(0);
    }

    /** Types an address into the four octet fields. */
    private void typeIp(String... octets) throws Exception {
        onEdt(() -> {
            // The octet fields are the first four text fields inside the IP field, in component
            // order; octets must hold at least four strings.
            List<JTextField> fields = EditorFixture.find(ipField(), JTextField.class);
            for (int i = 0; i < 4; i++) {
                fields.get(i).setText(octets[i]);
            }
            return null;
        });
    }

    /** Types the USB port and the I2C address (hex). */
    private void typeI2c(String usbPort, String i2cAddress) throws Exception {
        onEdt(() -> {
            List<JTextField> fields = EditorFixture.find(form, JTextField.class);
            // Removing the IP field's own text fields should leave the USB port and I2C address at
            // positions 0 and 1; the helper depends on those two coming first.
            fields.removeAll(EditorFixture.find(ipField(), JTextField.class));
            fields.get(0).setText(usbPort);
            fields.get(1).setText(i2cAddress);
            return null;
        });
    }

    private void check(String text, boolean selected) throws Exception {
        onEdt(() -> {
            // setSelected changes the state without firing the button's action, which doClick
            // would do.
            button(text).setSelected(selected);
            return null;
        });
    }

    private PecRemoteDeviceList formList() {
        return EditorFixture.find(form, PecRemoteDeviceList.class).get(0);
    }

    /**
     * Clears the form's list, presses Find Device(s) and waits until the search has done, closing
     * the dialogs it shows; returns their titles and messages.
     */
    private List<String> find(Callable<Boolean> done) throws Exception {
        dialogs.clear();
        onEdt(() -> {
            // A null list makes foundRows return -1, so a done condition such as foundRows() == 1
            // cannot be met by the rows of the previous search.
            formList().setDeviceKeyList(null);
            button("Find Device(s)").doClick();
            return null;
        });
        // At most 300 passes 100 ms apart, about 30 seconds, before the test fails with the
        // dialogs seen so far.
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing()) {
                    List<JXErrorPane> panes = EditorFixture.find(w, JXErrorPane.class);
                    // Records the title, ": " and the JXErrorPane's basic message, or nothing
                    // after the colon when there is no pane. For example, the failed scan gives
                    // "PDE : No I2C Device Found: I2C Device scan failed, , I2C Slave Address:
                    // 5a".
                    dialogs.add(((Dialog) w).getTitle() + ": " + (panes.isEmpty() ? "" : panes.get(0).getErrorInfo().getBasicErrorMessage()));
                    // Hiding at once stops the same dialog from being recorded again on the next
                    // pass; disposal is queued on the event thread.
                    w.setVisible(false);
                    SwingUtilities.invokeLater(w::dispose);
                }
            }
            // The condition runs on the event thread so that it reads the Swing components there.
            if (onEdt(done)) {
                // A copy, so clearing the field in a later find does not change what the caller
                // holds.
                return new ArrayList<String>(dialogs);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("search not done; dialogs " + dialogs);
    }

    private int foundRows() {
        // -1 while the list is still null, otherwise the table's row count, which can be 0.
        return formList().getDeviceKeyList() == null ? -1 : formList().getDeviceKeyTable().getRowCount();
    }

    @Test
    void i2cSearchFindsTheSwitchAtItsHexAddressAndByAutoProbe() throws Exception {
        open(false);
        assertFalse(onEdt(() -> ipField().isShowing()));
        typeI2c("0", "38");
        // The search changes the form's button and list on the event thread alone.
        List<Boolean> onEventThread = new CopyOnWriteArrayList<Boolean>();
        onEdt(() -> {
            // Each change to the button's enabled state and each change to the table model records
            // whether it happened on the event dispatch thread.
            button("Find Device(s)").addPropertyChangeListener("enabled", e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
            formList().getDeviceKeyTable().getModel().addTableModelListener(e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
            return null;
        });
        assertEquals(new ArrayList<String>(), find(() -> foundRows() == 1));
        // The button can be enabled again after the rows appear, so the test waits for it
        // separately.
        EditorFixture.waitFor(() -> button("Find Device(s)").isEnabled());
        // At least three events must have been seen, and none of them off the event thread.
        assertTrue(onEventThread.size() > 2 && !onEventThread.contains(false), onEventThread.toString());
        PdeDeviceKey key = formList().getDeviceKeyList()[0];
        assertEquals(0x8796, key.getPciDeviceId());
        assertTrue(key.isI2cDevice());
        assertEquals(4, key.getSubordinateKeys().length);
        // Column 4 of the device table holds "I2C" for a device found through the I2C search.
        assertEquals("I2C", onEdt(() -> formList().getDeviceKeyTable().getValueAt(0, 4)));

        PecRemoteDeviceList devicesFound = PexDeviceEditorMainFrame.deviceExplorer.getRemoteDeviceList();
        // The explorer's list changes later than the form's, so the test waits until it holds just
        // the one I2C device.
        EditorFixture.waitFor(() -> devicesFound.getDeviceKeyList() != null && devicesFound.getDeviceKeyList().length == 1
                && devicesFound.getDeviceKeyList()[0].isI2cDevice());
        // The device manager resolves the found key by its full user name.
        assertNotNull(PdeMgrFactory.getInstance().getDeviceManager().getRemoteDevice(key.getFullUserName()));
        // Outside the internal mode no address is remembered.
        assertNull(PdeMgrFactory.getInstance().getAppSettingManager().getObjectByKey("IPAddressList"));

        // Auto probe ignores the (wrong) address typed.
        typeI2c("0", "5A");
        // With auto probe ticked, the typed 0x5A, where no device answers, does not stop the
        // switch at 0x38 from being found.
        check("Auto Probe I2C Devices", true);
        assertEquals(new ArrayList<String>(), find(() -> foundRows() == 1));
        // The second search yields a key equal to the first.
        assertEquals(key, formList().getDeviceKeyList()[0]);
    }

    @Test
    void i2cAddressWithNoDeviceSaysTheScanFailed() throws Exception {
        open(false);
        typeI2c("0", "5A");
        // The slave address is echoed in lowercase hex.
        assertEquals(Arrays.asList("PDE : No I2C Device Found: I2C Device scan failed, , I2C Slave Address: 5a"),
                find(() -> !dialogs.isEmpty()));
        assertEquals(0, formList().getDeviceKeyTable().getRowCount());
    }

    @Test
    void i2cInterfaceOfAnotherVersionIsReported() throws Exception {
        // Wraps the server API so that each I2C version it reports has a Major number one higher,
        // and the editor sees a server with another interface version.
        PdeRemCmnApi newer = new PdeRemCmnApi() {
            private static final long serialVersionUID = 1L;

            @Override
            public PDE_I2C_VERSION getI2cVersion(short deviceNum)
                    throws PdeAPIErrorReturnedException, java.rmi.RemoteException, PdeUnsupportedException {
                PDE_I2C_VERSION version = super.getI2cVersion(deviceNum);
                version.Major++;
                return version;
            }
        };
        // Rebinding the server name on the fixture's registry port makes the editor talk to this
        // wrapper instead of the fixture server.
        LocateRegistry.getRegistry(port).rebind("PdeRemServer", newer);
        try {
            open(false);
            typeI2c("0", "38");
            List<String> shown = find(() -> !dialogs.isEmpty());
            assertEquals(1, shown.size());
            // Only the start of the message is fixed.
            assertTrue(shown.get(0).startsWith("PDE : I2C Error: PDE: I2C Version Mismatch."), shown.get(0));
            assertEquals(0, formList().getDeviceKeyTable().getRowCount());
        } finally {
            // The fixture server is restored before the wrapper is unexported; true forces the
            // unexport even while calls are still in progress.
            EditorFixture.replaceServer();
            UnicastRemoteObject.unexportObject(newer, true);
        }
    }

    @Test
    void localhostSearchStartsTheLocalServerWhenNoneAnswers() throws Exception {
        open(true);
        assertTrue(onEdt(() -> ipField().isShowing()));
        // Unticked so that the search runs over PCI Express and not over I2C.
        check("Search for I2C device on remote system", false);
        assertTrue(button("Use localhost").isSelected());
        // The server the form starts takes port 10025, which must be free (the server program's
        // tests use it too).
        boolean free = false;
        // Up to 60 lookups 500 ms apart, about 30 seconds, waiting for any server on 10025 to go
        // away; a failed lookup means the port is free.
        for (int i = 0; i < 60 && !free; i++) {
            try {
                Naming.lookup("rmi://localhost:10025/PdeRemServer");
                Thread.sleep(500);
            } catch (Exception e) {
                free = true;
            }
        }
        assertTrue(free, "another server answers on port 10025");
        // No server answers on localhost any more.
        EditorFixture.server().shutdown();
        // With the fixture server shut down and unbound, nothing answers the localhost search,
        // which is what makes the form start a server.
        LocateRegistry.getRegistry(port).unbind("PdeRemServer");
        // Declared outside the try so the finally block can stop whatever server the form started.
        PdeRemLib started = null;
        try {
            onEdt(() -> {
                button("Find Device(s)").doClick();
                return null;
            });
            // The server the form starts listens on port 10025; the editor here looks for its
            // server on the fixture's port, so the test binds the started server there too.
            for (int i = 0; i < 100 && started == null; i++) {
                // Up to 100 tries 100 ms apart, about 10 seconds, for the started server to bind.
                try {
                    started = (PdeRemLib) Naming.lookup("rmi://localhost:10025/PdeRemServer");
                } catch (Exception e) {
                    Thread.sleep(100);
                }
            }
            assertNotNull(started, "no server was started");
            LocateRegistry.getRegistry(port).rebind("PdeRemServer", started);
            // Four devices once the search reaches the rebound server.
            EditorFixture.waitFor(() -> foundRows() == 4);
            PecRemoteDeviceList devicesFound = PexDeviceEditorMainFrame.deviceExplorer.getRemoteDeviceList();
            // The explorer list must carry the same keys as the form's list before its filtered
            // row count is checked.
            EditorFixture.waitFor(() -> Arrays.equals(formList().getDeviceKeyList(), devicesFound.getDeviceKeyList()));
            // Devices Found lists the PLX devices of those found (the two switches).
            assertEquals(2, onEdt(() -> devicesFound.getDeviceKeyTable().getRowCount()));
        } finally {
            if (started == null) {
                // a server that bound too late for the test is stopped all the same
                try {
                    started = (PdeRemLib) Naming.lookup("rmi://localhost:10025/PdeRemServer");
                } catch (Exception e) {
                    started = null;
                }
            }
            // Stops the started server and waits up to about 10 seconds until its name no longer
            // resolves, so port 10025 is free again.
            if (started != null) {
                started.shutdown();
                for (int i = 0; i < 100; i++) {
                    try {
                        Naming.lookup("rmi://localhost:10025/PdeRemServer");
                        Thread.sleep(100);
                    } catch (Exception e) {
                        break;
                    }
                }
            }
            // The fixture server is put back, and the editor must reconnect before the next test
            // runs.
            EditorFixture.replaceServer();
            EditorFixture.waitFor(() -> PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer());
        }
    }

    @Test
    void ipSearchListsTheDevicesAndTheAddressIsShownAtTheNextStart() throws Exception {
        open(true);
        check("Search for I2C device on remote system", false);
        check("Use localhost", false);
        typeIp("127", "0", "0", "1");
        // Both the rows and the stored address list are awaited, since either may come last.
        assertEquals(new ArrayList<String>(), find(() -> foundRows() == 4
                && PdeMgrFactory.getInstance().getAppSettingManager().getObjectByKey("IPAddressList") != null));
        assertEquals("127.0.0.1", formList().getDeviceKeyList()[0].getServerHost());
        // Found keys carry the typed host and the registry port of the fixture server.
        assertEquals(port, formList().getDeviceKeyList()[0].getServerPort());
        List<InetAddress> remembered = Arrays.asList(InetAddress.getByName("127.0.0.1"));
        // A separate settings manager opened on the database file reads what was saved, showing
        // that the address list was written there.
        PdeApplicationSettingMgr stored = new PdeApplicationSettingMgr();
        stored.open("some.db");
        assertEquals(remembered, stored.getObjectByKey("IPAddressList"));

        // At the next start a remembered address comes back; localhost stays checked while the
        // editor is connected to its server, and unchecking it shows the address.
        onEdt(() -> PecFormManager.getMgr().getContentManager().removeContent(
                PecFormManager.getMgr().getContentManager().getContent(form.getFormKey())));
        // Stores a different remembered address to see what the reopened form offers.
        PdeMgrFactory.getInstance().getAppSettingManager().insertObjectAtKey(ApplicationSettingType.IPAddressList,
                new ArrayList<InetAddress>(Arrays.asList(InetAddress.getByName("10.1.2.3"))));
        open(true);
        assertTrue(button("Use localhost").isSelected());
        check("Use localhost", false);
        assertEquals(InetAddress.getByName("10.1.2.3"), ipField().getInetAddress());
    }

    @Test
    void noServerAtTheAddressOrNoAddressSaysSo() throws Exception {
        open(true);
        check("Search for I2C device on remote system", false);
        check("Use localhost", false);
        typeIp("255", "255", "255", "255");
        List<String> shown = find(() -> !dialogs.isEmpty());
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).startsWith("PDE: No devices found, try different machines."), shown.get(0));
        assertEquals(0, formList().getDeviceKeyTable().getRowCount());

        // An empty second octet makes the address invalid.
        typeIp("10", "", "0", "1");
        assertEquals(Arrays.asList("PDE : Find Error: Invalid or unknown host address. Please specify a valid IPv4 address."),
                find(() -> !dialogs.isEmpty()));
    }
}
