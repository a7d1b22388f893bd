/*
 * Opens register editor forms through the form manager the same way the explorer does, against
 * devices of the fixture's remote server, and checks reading, writing, bit-field expansion, Find,
 * port filtering, Refresh and saving. open finds the device key by its four-digit uppercase hex
 * PCI id and returns the form that becomes selected; row finds a table row by exact name. Writes
 * made through a form are checked by reading the server directly with configRead or memRead, and
 * writes made on the server first show that Read and Refresh pick them up. Each test opens its own
 * form.
 */
package pde.controls;

import static org.junit.jupiter.api.Assertions.*;
import static pde.EditorFixture.onEdt;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pde.EditorFixture;
import pde.UIConstants;
import pde.controls.model.PecRegisterEditorTableModel;
import pde.controls.model.PecVarAddrMmapEditorTableModel;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemLib;

/**
 * The PCI configuration and memory-mapped register editors, opened the way the explorer opens
 * them, with Find, Refresh, Save As and Open.
 */
public class PecRegisterEditorsTest {

    /**
     * Remote server shared by all tests, used to read and write registers behind the editors'
     * backs.
     */
    private static PdeRemLib server;

    @BeforeAll
    static void start() throws Exception {
        EditorFixture.start();
        server = EditorFixture.server();
    }

    private static PdeDeviceKey key(String deviceId) {
        for (PdeDeviceKey key : PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys()) {
            // %04X gives four uppercase hex digits, so "1041" matches id 0x1041 and a lowercase id
            // never matches.
            if (String.format("%04X", key.getPciDeviceId()).equals(deviceId)) {
                return key;
            }
        }
        // Fails the test instead of returning null when no device has the id.
        throw new AssertionError("no device " + deviceId);
    }

    private static PecDeviceEditorForm open(String deviceId, DeviceOperations op) throws Exception {
        return onEdt(() -> {
            // The form title is the operation description followed by the device id.
            PecFormManager.getMgr().deviceOperationSelected(key(deviceId), op, op.getOperationDescription() + " " + deviceId,
                    PdeDevice.PdeDeviceAccessMode.REMOTE, null);
            return (PecDeviceEditorForm) PecFormManager.getMgr().getSelectedForm();
        });
    }

    private static int row(PecRegisterEditorTableModel model, String name) {
        // Linear scan; the first row whose name equals the text exactly is returned.
        for (int i = 0; i < model.getRowCount(); i++) {
            if (model.getRow(i).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    void configEditorReadsExpandsWritesAndRefusesReadOnlyValues() throws Exception {
        PecDeviceEditorForm form = open("1041", DeviceOperations.RegistersPciConfiguration);
        PecRegisterEditorTableModel model = form.tableModel;
        assertEquals("10411AF4", model.getRow(row(model, "Vendor and Device ID")).getValue());

        int command = row(model, "Command and Status");
        onEdt(() -> {
            // Expanding inserts the bit-field rows right after the register, so the first field
            // row sits at command + 1.
            model.setValueAt(PecUserFormControl.RowExpansionState.EXPANDED, command, model.getExpandColumn());
            return null;
        });
        assertEquals("I/O Space Enable", model.getRow(command + 1).getName());

        int bar = row(model, "Base Address 2");
        onEdt(() -> {
            // The value is set in the table and then written, which must land at config space 5,
            // offset 0x18 on the server.
            model.setValueAt("12345000", bar, model.getValueColumn());
            form.handleWriteButtonClicked(model.getRow(bar));
            return null;
        });
        assertEquals(0x12345000L, server.configRead(5, 0x18));
        // Writes on the server side and reads through the form to check the other direction.
        server.configWrite(5, 0x18, 0xABCD0000L);
        onEdt(() -> {
            form.handleReadButtonClicked(model.getRow(bar));
            return null;
        });
        assertEquals("ABCD0000", model.getRow(bar).getValue());

        int ids = row(model, "Vendor and Device ID");
        // Editing a read-only register raises a Value Refused dialog and keeps the old value.
        List<String> dialogs = EditorFixture.closingDialogs(() -> {
            model.setValueAt("00000000", ids, model.getValueColumn());
            return null;
        });
        assertEquals("10411AF4", model.getRow(ids).getValue());
        assertTrue(dialogs.contains("PDE : Value Refused"));
    }

    @Test
    void mmapEditorShowsEveryPortAndFiltersByPort() throws Exception {
        PecVarAddrMmapEditorForm form = (PecVarAddrMmapEditorForm) open("8796", DeviceOperations.RegistersMemoryMapped);
        PecRegisterEditorTableModel model = form.tableModel;
        // Register count of one port, from a fresh device; the unfiltered table holds five times
        // that many rows.
        int perPort = new PdeDevice(key("8796")).getRegisterList().size();
        assertEquals(5 * perPort, model.getRowCount());

        onEdt(() -> {
            // Filtering to port "12" leaves exactly one port's registers.
            form.filterByPort("12");
            return null;
        });
        assertEquals(perPort, model.getRowCount());
        int bar = row(model, "Base Address 0");
        // The last four characters of the row's address string are C010, and the write must reach
        // memory region 0 at 0xC010.
        assertEquals("C010", model.getRow(bar).getMMapAddress().getMMapAddressString().substring(4));
        onEdt(() -> {
            model.setValueAt("F0000000", bar, model.getValueColumn());
            form.handleWriteButtonClicked(model.getRow(bar));
            return null;
        });
        assertEquals(0xF0000000L, server.memRead(0, 0xC010));
        // The read button of a row that is not disabled keeps its colour.
        JTable table = EditorFixture.find(form, JTable.class).get(0);
        int read = PecVarAddrMmapEditorTableModel.READ_BUTTON_COLUMN;
        assertEquals(UIConstants.TABLE_READ_BUTTON_BACKGROUND,
                onEdt(() -> table.prepareRenderer(table.getCellRenderer(bar, read), bar, read).getBackground()));
        onEdt(() -> {
            form.filterByPort("All ports");
            return null;
        });
        assertEquals(5 * perPort, model.getRowCount());
    }

    @Test
    void findsByAddressAndByNameAndWalksOn() throws Exception {
        PecDeviceEditorForm form = open("1080", DeviceOperations.RegistersPciConfiguration);
        // The search action opens a PecFindDialog; it is picked out of all windows, or null if
        // none is showing.
        PecFindDialog dialog = onEdt(() -> {
            PecActionManager.getInstance().getSearchAction().actionPerformed(null);
            for (Window w : Window.getWindows()) {
                if (w instanceof PecFindDialog && w.isShowing()) {
                    return (PecFindDialog) w;
                }
            }
            return null;
        });
        JTextField field = EditorFixture.find(dialog.getContentPane(), JTextField.class).get(0);
        JLabel message = EditorFixture.find(dialog.getContentPane(), JLabel.class).get(0);
        String found = onEdt(() -> {
            field.setText("18");
            dialog.find(true);
            return message.getText();
        });
        // A successful find leaves a single space in the message and selects the register at
        // address 18h.
        assertEquals(" ", found);
        assertEquals("Bus Numbers and Secondary Latency Timer", form.tableModel.getRow(form.registerTable.getSelectedRow()).getName());
        // An address with no register gives a not-found message naming the address with an h
        // suffix.
        assertEquals("Address 9Ah not found.", onEdt(() -> {
            field.setText("9A");
            dialog.find(true);
            return message.getText();
        }));

        onEdt(() -> {
            // The second radio button is selected before searching for text, the test's name
            // search.
            EditorFixture.find(dialog.getContentPane(), JRadioButton.class).get(1).setSelected(true);
            field.setText("prefetchable");
            dialog.find(true);
            return null;
        });
        String first = form.tableModel.getRow(form.registerTable.getSelectedRow()).getName();
        String second = onEdt(() -> {
            // find(false) goes on from the current selection, so the next match must be a
            // different register.
            dialog.find(false);
            return form.tableModel.getRow(form.registerTable.getSelectedRow()).getName();
        });
        assertNotEquals(first, second);
        onEdt(() -> {
            // Hides the dialog so it is not left showing.
            dialog.setVisible(false);
            return null;
        });
    }

    @Test
    void refreshSaveAsAndOpenOffline() throws Exception {
        PecDeviceEditorForm form = open("1041", DeviceOperations.RegistersPciConfiguration);
        PecRegisterEditorTableModel model = form.tableModel;
        // The server value changes before Refresh, so the row can only show it if Refresh re-reads
        // the device.
        server.configWrite(5, 0x3C, 0x0000010BL);
        onEdt(() -> {
            PecActionManager.getInstance().getRefreshAction().actionPerformed(null);
            return null;
        });
        int interrupt = row(model, "Interrupt Line, Pin, Min_Gnt and Max_Lat");
        assertEquals("0000010B", model.getRow(interrupt).getValue());

        File dir = Files.createTempDirectory("save").toFile();
        // The DB save below is given "endpoint" without an extension, while the file later opened
        // is endpoint.db.
        File db = new File(dir, "endpoint.db");
        onEdt(() -> {
            PecActionManager.getInstance().saveFile(form, new File(dir, "endpoint"), IDeviceAccess.PdeDeviceAccessType.DB);
            PecActionManager.getInstance().saveFile(form, new File(dir, "endpoint.txt"), IDeviceAccess.PdeDeviceAccessType.TXT);
            return null;
        });
        String dump = new String(Files.readAllBytes(new File(dir, "endpoint.txt").toPath()), "UTF-8");
        // Each dump line holds the address and value as eight hex digits, then the register name.
        assertTrue(dump.contains("0000003C  0000010B  Interrupt Line, Pin, Min_Gnt and Max_Lat"));

        // Opening the .db gives an OFFLINE form carrying the saved values.
        PecDeviceEditorForm offline = onEdt(() -> {
            PecActionManager.getInstance().openFile(db);
            return (PecDeviceEditorForm) PecFormManager.getMgr().getSelectedForm();
        });
        assertEquals(PdeDevice.PdeDeviceAccessMode.OFFLINE, offline.getDeviceAccessMode());
        PecRegisterEditorTableModel offlineModel = offline.tableModel;
        assertEquals("0000010B", offlineModel.getRow(interrupt).getValue());
        onEdt(() -> {
            // The offline edit is saved to the .db and read back after reopening, while the server
            // still holds 0x10B, so offline edits never reach the device.
            offlineModel.setValueAt("0000010C", interrupt, offlineModel.getValueColumn());
            PecActionManager.getInstance().saveFile(offline, db, IDeviceAccess.PdeDeviceAccessType.DB);
            PecFormManager.getMgr().closeSelectedForm();
            PecActionManager.getInstance().openFile(db);
            return null;
        });
        PecDeviceEditorForm reopened = (PecDeviceEditorForm) onEdt(() -> PecFormManager.getMgr().getSelectedForm());
        assertEquals("0000010C", reopened.tableModel.getRow(interrupt).getValue());
        assertEquals(0x0000010BL, server.configRead(5, 0x3C));
    }

    @Test
    void saveAsSavesEveryTypeItOffers() throws Exception {
        PecDeviceEditorForm form = open("8796", DeviceOperations.RegistersMemoryMapped);
        File dir = Files.createTempDirectory("types").toFile();
        // Every access type the form offers must produce a non-empty file.
        for (IDeviceAccess.PdeDeviceAccessType type : onEdt(() -> form.getAccessTypeList())) {
            File file = new File(dir, "switch." + type.getFileExtension());
            onEdt(() -> {
                PecActionManager.getInstance().saveFile(form, file, type);
                return null;
            });
            assertTrue(file.length() > 0, type.toString());
        }
    }

    // ------------------------------------------------------------------ rules

    @Test
    void bitFieldEditsMergeIntoTheRegisterAndMarkTheRows() throws Exception {
        PecDeviceEditorForm form = open("1080", DeviceOperations.RegistersPciConfiguration);
        PecRegisterEditorTableModel model = form.tableModel;
        int buses = row(model, "Bus Numbers and Secondary Latency Timer");
        onEdt(() -> {
            model.setExpanded(model.getRow(buses), true);
            return null;
        });
        PecDeviceEditorRow register = model.getRow(buses);
        // After expansion, buses + 3 is the Subordinate Bus Number field row.
        PecDeviceEditorRow subordinate = model.getRow(buses + 3);
        assertEquals("Subordinate Bus Number", subordinate.getName());
        long before = register.getRegister().getValue();
        List<String> refused = EditorFixture.closingDialogs(() -> {
            // Values are hex: "42" fits the 8-bit field, "142" (0x142) does not, and a value for
            // the next field row is refused too, giving two dialogs.
            assertTrue(model.handleValueChange(subordinate, "42"));
            assertFalse(model.handleValueChange(subordinate, "142"));
            assertFalse(model.handleValueChange(model.getRow(buses + 4), "7"));
            return null;
        });
        assertEquals(2, refused.size());
        // The field spans bits 16 to 23: with before = 0x00010100 the result is (0x00010100 &
        // ~0xFF0000) | 0x420000 = 0x00420100.
        assertEquals((before & ~0xFF0000L) | 0x420000L, register.getRegister().getValue());
        // The field row is dirty, the register row is modified but not dirty, and writing the
        // register clears all three marks.
        assertTrue(subordinate.isDirty());
        assertTrue(register.isModified());
        assertFalse(register.isDirty());
        onEdt(() -> {
            form.handleWriteButtonClicked(register);
            return null;
        });
        assertFalse(subordinate.isDirty() || subordinate.isModified() || register.isModified());
    }

    @Test
    void findPastTheEndStartsOver() throws Exception {
        PecDeviceEditorForm form = open("1080", DeviceOperations.RegistersPciConfiguration);
        // The first find selects a match, the second reports the end of the search, and a third
        // starts over from the top.
        form.selectRegisterInGrid("Subordinate Bus");
        PecFindException end = assertThrows(PecFindException.class, () -> form.selectRegisterInGrid("Subordinate Bus"));
        assertTrue(end.getMessage().contains("Reached end of find."));
        form.selectRegisterInGrid("Subordinate Bus");
    }
}
