/*
 * Exercises the device explorer of the running editor: selecting a row of Devices Found refills
 * the lane status grid and decides which operation buttons show. select, lanes and shownButtons
 * read that state through the component tree. offer and loadProperties set the operations the
 * explorer may show, so the buttons reflect both what is offered and what the device's EEPROM and
 * the server connection allow. Tests that change shared state restore it in finally blocks, so
 * later tests in the same JVM see the fixture unchanged. That state is the static
 * INTERNAL_MODE_ENABLED flag, the device list, EEPROM contents, link status and the server
 * binding.
 */
package pde.controls;

import static org.junit.jupiter.api.Assertions.*;
import static pde.EditorFixture.onEdt;

import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pde.EditorFixture;
import pde.controls.model.PecLaneStatusTableModel;
import pde.device.lib.PdeDeviceKey;
import pde.editor.PexDeviceEditorMainFrame;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PLX_DEVICE_KEY;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeCommons;

/**
 * Selecting a device in Devices Found: its lane status and its operation buttons, as the
 * licence, the EEPROM and the server connection allow.
 */
public class PecDeviceExplorerTest {

    /**
     * The explorer of the one main frame the fixture started; every test works on this same
     * instance.
     */
    private static PecDeviceExplorer explorer;

    @BeforeAll
    static void start() throws Exception {
        EditorFixture.start();
        explorer = PexDeviceEditorMainFrame.deviceExplorer;
    }

    /**
     * Selecting a device may open dialogs, so it runs under closingDialogs. The selection is
     * cleared first, so an id that matches no row leaves nothing selected; if several rows match,
     * the last one stays selected.
     */
    private static void select(String deviceId) throws Exception {
        EditorFixture.closingDialogs(() -> {
            PecDeviceKeyTable table = explorer.getRemoteDeviceList().getDeviceKeyTable();
            table.clearSelection();
            for (int row = 0; row < table.getRowCount(); row++) {
                if (table.getValueAt(row, 0).equals(deviceId)) {
                    table.setRowSelectionInterval(row, row);
                }
            }
            return null;
        });
    }

    /**
     * The first lane status grid below the explorer, looked up again on each call.
     */
    private static PecLaneStatusTableModel lanes() {
        return EditorFixture.find(explorer, PecLaneStatusGrid.class).get(0).getTableModel();
    }

    /** The labels of the operation buttons shown. */
    private static String shownButtons() throws Exception {
        // Only buttons that carry a JLabel count, and the label rather than the button text is
        // recorded, so a plain text button such as Refresh is never listed. isVisible checks the
        // button's own flag only. Labels are joined with a trailing semicolon in component tree
        // order, and no shown button gives the empty string.
        return onEdt(() -> {
            StringBuilder shown = new StringBuilder();
            for (JButton b : EditorFixture.find(explorer, JButton.class)) {
                List<JLabel> labels = EditorFixture.find(b, JLabel.class);
                if (b.isVisible() && !labels.isEmpty()) {
                    shown.append(labels.get(0).getText()).append(";");
                }
            }
            return shown.toString();
        });
    }

    /**
     * Offers operations by their descriptions, using the same strings for names and icons, then
     * sets their types; dialogs the explorer raises meanwhile are closed.
     */
    private static void offer(DeviceOperations... operations) throws Exception {
        String[] names = new String[operations.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = operations[i].getOperationDescription();
        }
        EditorFixture.closingDialogs(() -> {
            explorer.setSupportedDeviceOperations(names);
            explorer.setSupportedDeviceOperationsIcons(names);
            explorer.setSupportedDeviceOperationsTypes(operations);
            return null;
        });
    }

    @Test
    void endpointShowsItsLaneAndButtons() throws Exception {
        // Column 1 is the port type, 2 the link speed and 3 the lanes up; the endpoint has a
        // single row with one lane up.
        select("1041");
        assertEquals(1, lanes().getRowCount());
        assertEquals("Endpoint", lanes().getValueAt(0, 1));
        assertEquals("GEN-1", lanes().getValueAt(0, 2));
        assertEquals(1, lanes().getValueAt(0, 3));
        assertEquals(0, lanes().getValueAt(0, 4));
        assertEquals("PCI/PCIe Config-Registers;MemoryMapped-Registers;", shownButtons());
    }

    @Test
    void switchShowsItsPortsButNoOperationWithoutLicence() throws Exception {
        // Without licence properties loaded, the switch shows its five port rows but no operation
        // button.
        select("8796");
        assertEquals(5, lanes().getRowCount());
        assertEquals("Upstream", lanes().getValueAt(0, 1));
        assertEquals("Dnstream", lanes().getValueAt(1, 1));
        // Port 3 has its link down: no lane up, and the maximum speed is shown.
        assertEquals(3, lanes().getValueAt(3, 0));
        assertEquals("GEN-3", lanes().getValueAt(3, 2));
        assertEquals(0, lanes().getValueAt(3, 3));
        assertEquals(4, lanes().getValueAt(3, 4));
        assertEquals("", shownButtons());
    }

    @Test
    void switchOperationsBehindTheLicenceFollowEepromAndInternalMode() throws Exception {
        select("8796");
        EditorFixture.closingDialogs(() -> {
            // Loading the switch's properties is what unlocks the six operations behind the
            // licence.
            PdeMgrFactory.getInstance().getDeviceManager().loadProperties(0x8796, explorer);
            return null;
        });
        assertEquals("PCI/PCIe Config-Registers;MemoryMapped-Registers;EEPROM-Editor;Serdes Eye Width;"
                + "AHB MemoryMapped-Interface;Eq Status;", shownButtons());
        // The flag is static and shared by every test in the JVM, hence the finally that clears
        // it.
        PdeCommons.INTERNAL_MODE_ENABLED = true;
        try {
            EditorFixture.closingDialogs(() -> {
                PdeMgrFactory.getInstance().getDeviceManager().loadProperties(0x8796, explorer);
                return null;
            });
            assertTrue(shownButtons().endsWith("Eq Status;Configure Probe Mode;"));
        } finally {
            PdeCommons.INTERNAL_MODE_ENABLED = false;
        }
    }

    @Test
    void eepromEditorIsHiddenWhenTheEepromIsAbsentInvalidOrSilent() throws Exception {
        select("1041");
        // On 1041 the EEPROM editor is dropped from what is offered, while the configuration
        // button stays.
        offer(DeviceOperations.EepromEditor, DeviceOperations.RegistersPciConfiguration);
        assertEquals("PCI/PCIe Config-Registers;", shownButtons());

        // A device that is no longer on the server: its EEPROM status is invalid.
        PdeRemLib server = EditorFixture.server();
        PLX_DEVICE_KEY gone = server.getDeviceInfo(0);
        gone.DeviceNumber = 99;
        // The copied key keeps device 0's other fields but points at device number 99, which the
        // server does not have.
        PdeDeviceKey goneKey = new PdeDeviceKey(gone, "localhost", EditorFixture.start());
        try {
            EditorFixture.closingDialogs(() -> {
                // The stale key becomes the only row and is selected, so the offer below is
                // checked against it.
                explorer.getRemoteDeviceList().setDeviceKeyList(new PdeDeviceKey[] {goneKey});
                explorer.getRemoteDeviceList().getDeviceKeyTable().setRowSelectionInterval(0, 0);
                return null;
            });
            offer(DeviceOperations.EepromEditor, DeviceOperations.RegistersPciConfiguration);
            assertEquals("PCI/PCIe Config-Registers;", shownButtons());
        } finally {
            EditorFixture.onEdt(() -> {
                // Restores the real device list from the device manager whether or not the checks
                // passed.
                explorer.setDeviceKeyList(PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys());
                return null;
            });
        }

        // An EEPROM that reads all ones does not answer the probe: hidden, with a warning.
        long first = server.eepromRead(0, 0);
        // The first EEPROM dword is saved above and put back in finally, since the EEPROM is
        // shared with later tests.
        server.eepromWrite(0, 0, 0xFFFFFFFFL);
        try {
            select("8796");
            List<String> dialogs = EditorFixture.closingDialogs(() -> {
                explorer.setSupportedDeviceOperations(new String[] {"e"});
                explorer.setSupportedDeviceOperationsIcons(new String[] {"e"});
                explorer.setSupportedDeviceOperationsTypes(new DeviceOperations[] {DeviceOperations.EepromEditor});
                return null;
            });
            assertEquals("", shownButtons());
            assertTrue(dialogs.contains("Cannot Probe EEPROM Presence!"));
        } finally {
            server.eepromWrite(0, 0, first);
        }
    }

    @Test
    void refreshAndPollingRereadTheLanes() throws Exception {
        select("1041");
        PdeRemLib server = EditorFixture.server();
        // The test takes server device 5 to be the 1041 endpoint just selected; the grid checks
        // below rely on that.
        int endpoint = 5;
        long linkStatus = server.configRead(endpoint, 0x78);
        try {
            // The link trains down to nothing.
            server.configWrite(endpoint, 0x78, linkStatus & ~(0x3FL << 20));
            // The refresh button is found by its own text, unlike the operation buttons, which
            // carry labels.
            JButton refresh = onEdt(() -> EditorFixture.find(explorer, JButton.class).stream()
                    .filter(b -> "Click to Refresh Lane Status".equals(b.getText())).findFirst().get());
            onEdt(() -> {
                refresh.doClick();
                return null;
            });
            assertEquals(0, lanes().getValueAt(0, 3));

            server.configWrite(endpoint, 0x78, linkStatus);
            // The first check box below the explorer is the polling switch.
            JCheckBox poll = EditorFixture.find(explorer, JCheckBox.class).get(0);
            onEdt(() -> {
                poll.setSelected(true);
                return null;
            });
            // Polling alone must bring the restored lane count back to 1 within the 20 s waitFor
            // allows, and the refresh button stays disabled while polling runs.
            EditorFixture.waitFor(() -> lanes().getRowCount() == 1 && Integer.valueOf(1).equals(lanes().getValueAt(0, 3)));
            assertFalse(refresh.isEnabled());

            // Another device stops the polling, and Refresh works again.
            select("1080");
            // Selecting 1080 turned polling off and enabled Refresh again.
            assertFalse(poll.isSelected());
            assertTrue(refresh.isEnabled());
        } finally {
            // Restoring the link and selecting 1080 also stops polling if an assertion failed
            // midway.
            server.configWrite(endpoint, 0x78, linkStatus);
            select("1080");
        }
    }

    @Test
    void losingTheServerHidesTheButtonsAndSaysSo() throws Exception {
        select("1041");
        assertFalse(shownButtons().isEmpty());
        // Shutting the server object down must make the monitor report the connection lost, hide
        // every operation button and show a Not connected to label, while the explorer stays
        // visible.
        EditorFixture.server().shutdown();
        try {
            EditorFixture.waitFor(() -> !PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer());
            EditorFixture.waitFor(() -> EditorFixture.find(explorer, JLabel.class).stream()
                    .anyMatch(l -> l.isVisible() && l.getText() != null && l.getText().contains("Not connected to")));
            assertEquals("", shownButtons());
            assertTrue(PexDeviceEditorMainFrame.deviceExplorer.isShowing());
        } finally {
            // A fresh server object is bound under the same name, and the test waits for the
            // monitor to reconnect so later tests have a server.
            EditorFixture.replaceServer();
            EditorFixture.waitFor(() -> PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer());
        }
    }
}
