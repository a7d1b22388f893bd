/*
 * Drives the EEPROM editor of the simulated 0x8796 switch through its Swing components and table
 * models, and checks what it shows against bytes put into and read back from the switch's EEPROM
 * over the remote server. Static helpers build an image from (address, value) pairs, burn it dword
 * by dword and read the EEPROM back through its CRC, so a test can set the EEPROM before it opens
 * an editor and compare bytes after the editor writes. The server and device key found once in
 * start are shared by every test, and each test burns its own image before opening an editor.
 * Editors left open are removed after each test, and some tests call that removal themselves
 * between steps. Swing work goes through onEdt, and code that opens a modal dialog goes through
 * answering.
 */
package pde.controls;

import static org.junit.jupiter.api.Assertions.*;
import static pde.EditorFixture.onEdt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.noos.xing.mydoggy.Content;

import pde.EditorFixture;
import pde.controls.model.PecEepromEditorTableModel;
import pde.controls.model.PecRegSelectorTableModel;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.editor.PexDeviceEditorMainFrame;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemLib;

/**
 * The EEPROM editor of the simulated switch, opened the way the explorer opens it: its records,
 * the register selector beside them, writing them back, and its .bin images.
 */
public class PecEepromEditorTest {

    /**
     * Column indexes of the editor table model used with click; other columns are named where they
     * are used.
     */
    private static final int EXPAND = PecEepromEditorTableModel.EXPAND_BUTTON_COLUMN;
    private static final int VALUE = PecEepromEditorTableModel.VALUE_COLUMN;

    /**
     * Set in start and set again in the offline test after the server is replaced, so tests read
     * the field at run time.
     */
    private static PdeRemLib server;
    /**
     * The last remote device key whose PCI device ID is 0x8796, since the loop does not stop at
     * the first match; stays null if no such key is listed.
     */
    private static PdeDeviceKey key;

    @BeforeAll
    static void start() throws Exception {
        EditorFixture.start();
        server = EditorFixture.server();
        for (PdeDeviceKey k : PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys()) {
            if (k.getPciDeviceId() == 0x8796) {
                key = k;
            }
        }
    }

    @AfterEach
    void closeEditors() throws Exception {
        // Runs on the Swing thread and removes only contents holding an EEPROM editor, so other
        // open forms stay; tests also call it before opening the editor a second time.
        onEdt(() -> {
            for (Content c : PecFormManager.getMgr().getContentManager().getContents()) {
                if (c.getComponent() instanceof PecEepromEditorForm) {
                    PecFormManager.getMgr().getContentManager().removeContent(c);
                }
            }
            return null;
        });
    }

    /** An EEPROM image: the header with a format byte, then (address, value) records. */
    static byte[] image(int format, long... records) {
        // records holds pairs, so each record takes 2 address bytes plus 4 value bytes, 3 bytes
        // per array element, after the 4 header bytes; image(0, 0x0010, 0x0L, 0x0004, 0x00100007L)
        // is 4 + 12 = 16 bytes.
        byte[] b = new byte[4 + 3 * records.length];
        b[0] = 0x5A;
        b[1] = (byte) format;
        // Bytes 2 and 3 hold the record byte count, low byte first: 12 in the example above gives
        // 0C 00.
        b[2] = (byte) (3 * records.length);
        b[3] = (byte) (3 * records.length >> 8);
        // i steps over the address of each pair, so record n starts at byte 4 + 6n.
        for (int i = 0; i < records.length; i += 2) {
            int at = 4 + 3 * i;
            // The address is stored as a dword index, low byte first: 0x0004 becomes 01 00.
            b[at] = (byte) (records[i] / 4);
            b[at + 1] = (byte) (records[i] / 4 >> 8);
            for (int j = 0; j < 4; j++) {
                // The value follows low byte first: 0x00100007 becomes 07 00 10 00.
                b[at + 2 + j] = (byte) (records[i + 1] >>> (8 * j));
            }
        }
        return b;
    }

    /** Puts an image into the switch's EEPROM, with its CRC after it. */
    static void burn(PdeRemLib server, PdeDeviceKey key, byte[] image) throws Exception {
        // Rounds the length up to a multiple of 4 so the last partial dword goes out padded with
        // zero bytes; a one-record image of 10 bytes becomes 12.
        byte[] padded = Arrays.copyOf(image, (image.length + 3) & ~3);
        for (int i = 0; i < padded.length; i += 4) {
            // Each write takes a byte offset and the dword at it packed low byte first by dword.
            server.eepromWrite(key.getDeviceNumber(), i, dword(padded, i));
        }
        // Called once, after the last dword is in place.
        server.eepromCrcUpdate(key.getDeviceNumber(), true);
    }

    static long dword(byte[] b, int at) {
        long value = 0;
        // Builds the value from the highest byte down, so bytes 5A 00 0C 00 give 0x000C005A; the &
        // 0xFF keeps negative bytes from sign-extending.
        for (int j = 3; j >= 0; j--) {
            value = (value << 8) | (b[at + j] & 0xFF);
        }
        return value;
    }

    /** The bytes of the switch's EEPROM up to and with its CRC. */
    static byte[] eeprom(PdeRemLib server, PdeDeviceKey key) throws Exception {
        // The first dword is the header; its upper 16 bits are the record byte count written into
        // bytes 2 and 3 by image.
        long header = server.eepromRead(key.getDeviceNumber(), 0);
        // Header plus records rounded up to whole dwords, plus one dword for the CRC: a count of
        // 12 gives (4 + 12 + 3) & ~3 = 16, then 20.
        int length = (int) ((4 + (header >>> 16) + 3) & ~3) + 4;
        byte[] b = new byte[length];
        for (int i = 0; i < length; i += 4) {
            long value = server.eepromRead(key.getDeviceNumber(), i);
            // Unpacks each dword low byte first, the reverse of dword.
            for (int j = 0; j < 4; j++) {
                b[i + j] = (byte) (value >>> (8 * j));
            }
        }
        return b;
    }

    private static PecEepromEditorForm open() throws Exception {
        // Opens the editor through the same operation the explorer uses, in remote mode, and takes
        // the selected form as the new editor; the cast fails if another kind of form is selected.
        return onEdt(() -> {
            PecFormManager.getMgr().deviceOperationSelected(key, DeviceOperations.EepromEditor, "EEPROM-Editor {8796-AA}",
                    PdeDevice.PdeDeviceAccessMode.REMOTE, null);
            return (PecEepromEditorForm) PecFormManager.getMgr().getSelectedForm();
        });
    }

    /** The register selector's table, once its rows are there. */
    private static JTable selector(PecEepromEditorForm form) throws Exception {
        // Takes the first register selector in the form and the first table inside it; its rows
        // can arrive after the form shows, hence the wait.
        JTable table = EditorFixture.find(EditorFixture.find(form, PecRegSelectorList.class).get(0), JTable.class).get(0);
        EditorFixture.waitFor(() -> table.getRowCount() > 0);
        return table;
    }

    private static int selectorRow(JTable table, long address) {
        PecRegSelectorTableModel model = (PecRegSelectorTableModel) table.getModel();
        for (int i = 0; i < model.getRowCount(); i++) {
            // Only register rows are matched, as the selector model holds other rows too; the
            // first row at the address wins.
            if (model.getRow(i).isRegisterRow() && model.getRow(i).getAbsoluteAddress() == address) {
                return i;
            }
        }
        throw new AssertionError("no selector row " + Long.toHexString(address));
    }

    /** Address, value and name of each register row. */
    private static List<String> records(PecEepromEditorTableModel model) {
        List<String> records = new ArrayList<String>();
        // Display rows include bit-field rows of expanded records, which are skipped, so the list
        // holds one entry per record such as "1 0000C010 F0000000 Base Address 0".
        for (PecEepromEditorRow row : model.getDisplayRows()) {
            if (row.isRegisterRow()) {
                records.add(row.getEditorRowIndex() + " " + row.getmMapAddress().getMMapAddressString() + " " + row.getValue()
                        + " " + row.getRegister().getName());
            }
        }
        return records;
    }

    private static void click(PecEepromEditorTableModel model, PecEepromEditorRow row, int column, Object value) throws Exception {
        onEdt(() -> {
            // The row's index is looked up at click time, so a row object stays usable after moves
            // and expansions shift the indexes.
            model.setValueAt(value, model.getRowIndex(row), column);
            return null;
        });
    }

    /** An item of the menu that pops up, wherever it shows. */
    private static JMenuItem menuItem(String text) {
        // A popup menu can sit in a window of its own, so every window is searched, and only items
        // on screen count.
        for (Window w : Window.getWindows()) {
            for (JMenuItem item : EditorFixture.find(w, JMenuItem.class)) {
                if (item.isShowing() && text.equals(item.getText())) {
                    return item;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    private static <T extends Component> T component(Container root, Class<T> type, String text) {
        for (T c : EditorFixture.find(root, type)) {
            // Buttons are matched on their text, any other component on its name.
            if (text.equals(c instanceof AbstractButton ? ((AbstractButton) c).getText() : c.getName())) {
                return c;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " " + text);
    }

    /**
     * Runs code on the Swing thread that opens a modal dialog, and answers the dialog from this
     * thread once it shows.
     */
    static void answering(Callable<?> code, java.util.function.Consumer<Dialog> answer) throws Exception {
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        AtomicReference<Boolean> done = new AtomicReference<Boolean>(false);
        // invokeLater returns at once, leaving this thread free to find and answer the dialog
        // while the code waits in it; the modal dialog runs its own event loop, which lets the
        // onEdt call below run while it shows.
        SwingUtilities.invokeLater(() -> {
            try {
                code.call();
            } catch (Exception e) {
                failure.set(e);
            }
            // Set after failure, so once done is seen any failure is already recorded.
            done.set(true);
        });
        Dialog dialog = null;
        // Polls every 100 ms for up to 200 rounds, about 20 seconds; if several modal dialogs
        // show, the last one listed is taken.
        for (int i = 0; dialog == null && i < 200; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing()) {
                    dialog = (Dialog) w;
                }
            }
        }
        assertNotNull(dialog, "no dialog");
        Dialog shown = dialog;
        onEdt(() -> {
            answer.accept(shown);
            return null;
        });
        // The code returns once the answer has closed its dialog.
        EditorFixture.waitFor(done::get);
        if (failure.get() != null) {
            throw failure.get();
        }
    }

    // ------------------------------------------------------------------ jobs

    @Test
    void opensTheRecordsOfTheEeprom() throws Exception {
        // Format byte 0x80 with two records, at 0xC010 and 0x1004.
        burn(server, key, image(0x80, 0xC010, 0xF0000000L, 0x1004, 0x00100007L));
        PecEepromEditorForm form = open();
        PecEepromEditorTableModel model = EditorFixture.model(form, PecEepromEditorTableModel.class);
        assertEquals(Arrays.asList("1 0000C010 F0000000 Base Address 0", "2 00001004 00100007 Command and Status"), records(model));
        assertEquals("12", model.getValueAt(0, PecEepromEditorTableModel.PORT_COLUMN));
        assertEquals("1", model.getValueAt(1, PecEepromEditorTableModel.PORT_COLUMN));
        JCheckBox crc = EditorFixture.find(EditorFixture.find(form, PecEepromHeader.class).get(0), JCheckBox.class).get(0);
        assertTrue(crc.isSelected());
        assertEquals("Check to enable EEPROM CRC checking", crc.getText());
    }

    @Test
    void addsRegistersFromTheSelectorAndTheAhbPopup() throws Exception {
        // A header with no records, so every record seen comes from the steps below.
        burn(server, key, image(0));
        PecEepromEditorForm form = open();
        PecEepromEditorTableModel model = EditorFixture.model(form, PecEepromEditorTableModel.class);
        JTable selector = selector(form);
        onEdt(() -> {
            // Ticking column 2 of the selector's 0x1010 row adds that register as a record
            // straight away.
            selector.getModel().setValueAt(true, selectorRow(selector, 0x1010), 2);
            return null;
        });
        assertEquals(Arrays.asList("1 00001010 00000000 Base Address 0"), records(model));

        // Add Selected Rows, then two copies of them, from the popup menu.
        onEdt(() -> {
            selector.setRowSelectionInterval(selectorRow(selector, 0xC300), selectorRow(selector, 0xC300));
            // A press at (5, 5) with the popup-trigger flag set asks the selector for its context
            // menu; Add Selected Rows then acts on the row selected just before.
            selector.dispatchEvent(new MouseEvent(selector, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, true));
            return null;
        });
        onEdt(() -> {
            menuItem("Add Selected Rows").doClick();
            return null;
        });
        answering(() -> {
            // Pressed again inside answering because Add multiple copies asks for the count in a
            // modal dialog.
            selector.dispatchEvent(new MouseEvent(selector, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, true));
            menuItem("Add multiple copies").doClick();
            return null;
        }, dialog -> {
            EditorFixture.find(dialog, JTextField.class).get(0).setText("2");
            component(dialog, JButton.class, "OK").doClick();
        });
        // One ticked register, one added row and two copies make 4 records.
        assertEquals(4, model.getEepromRecordCount());
        assertEquals("4 0000C300 00000000 Port Configuration", records(model).get(3));

        // Two AHB offsets with their values become two records of the AHB register.
        onEdt(() -> {
            // The AHB popup is a window of its own, so it is found next among all windows.
            component(form, JButton.class, "Program AHB Registers").doClick();
            return null;
        });
        PecProgramAHBInterfacePopup popup = onEdt(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof PecProgramAHBInterfacePopup && w.isShowing()) {
                    return (PecProgramAHBInterfacePopup) w;
                }
            }
            return null;
        });
        onEdt(() -> {
            // After one Add Row, rows 0 and 1 both exist; each takes an AHB offset and a value in
            // hex.
            component(popup, JButton.class, "Add Row").doClick();
            JTable pairs = EditorFixture.find(popup, JTable.class).get(0);
            pairs.setValueAt("2C0", 0, 0);
            pairs.setValueAt("12345678", 0, 1);
            pairs.setValueAt("2C4", 1, 0);
            pairs.setValueAt("9ABC", 1, 1);
            component(popup, JButton.class, "Add to EEPROM").doClick();
            return null;
        });
        assertFalse(popup.isShowing());
        // Each pair becomes a record whose address is the offset; the short value 9ABC shows
        // padded to eight digits.
        assertEquals(Arrays.asList("5 000002C0 12345678 AHB Access Control", "6 000002C4 00009ABC AHB Access Control"),
                records(model).subList(4, 6));
    }

    @Test
    void arrangesExpandsAndRemovesRecords() throws Exception {
        // Records at 0x0004, 0x0010, 0x0300 and 0x1000, in that order.
        burn(server, key, image(0, 0x0004, 0x00100007L, 0x0010, 0x1L, 0x0300, 0x2L, 0x1000, 0x10B58796L));
        PecEepromEditorForm form = open();
        PecEepromEditorTableModel model = EditorFixture.model(form, PecEepromEditorTableModel.class);
        PecEepromEditorRow command = model.getRow(0);

        // Expanding inserts the record's bit-field rows right after it, so the display grows by
        // their count.
        click(model, command, EXPAND, PecUserFormControl.RowExpansionState.EXPANDED);
        assertEquals(4 + command.getBitFieldRowList().size(), model.getRowCount());
        assertEquals("I/O Space Enable", model.getRow(1).getBitFeild().getName());

        // Down moves the 0x0004 record below 0x0010; Up on display row 2 then lifts 0x0300 above
        // it, as the expected order shows, so no bit-field row sits at row 2 by then.
        click(model, command, PecEepromEditorTableModel.DOWN_BUTTON_COLUMN, true);
        click(model, model.getRow(2), PecEepromEditorTableModel.UP_BUTTON_COLUMN, true);
        assertEquals(Arrays.asList("1 00000010 00000001 Base Address 0", "2 00000300 00000002 Port Configuration",
                "3 00000004 00100007 Command and Status", "4 00001000 10B58796 Vendor and Device ID"), records(model));

        // A row number typed puts the record there and numbers the records again.
        PecEepromEditorRow ids = model.getRow(3);
        onEdt(() -> {
            JTable table = EditorFixture.find(form, JTable.class).get(0);
            // Edits the serial-number cell of display row 3, the 0x1000 record, through the
            // table's own cell editor.
            table.editCellAt(3, PecEepromEditorTableModel.SERIAL_NUMBER_COLUMN);
            ((JTextField) table.getEditorComponent()).setText("1");
            table.getCellEditor().stopCellEditing();
            return null;
        });
        // The typed 1 moves the record to the front and the others shift down in their old order.
        assertEquals(ids, model.getRow(0));
        assertEquals(Arrays.asList(1, 2, 3, 4), Arrays.asList(model.getValueAt(0, 2), model.getValueAt(1, 2), model.getValueAt(2, 2),
                model.getValueAt(3, 2)));

        // The remove column is set on 0x0010 and 0x0004; Remove Selected Rows then drops both.
        click(model, model.getRow(1), PecEepromEditorTableModel.REMOVE_BUTTON_COLUMN, true);
        click(model, model.getRow(3), PecEepromEditorTableModel.REMOVE_BUTTON_COLUMN, true);
        onEdt(() -> {
            component(form, JButton.class, "Remove Selected Rows").doClick();
            return null;
        });
        assertEquals(Arrays.asList("1 00001000 10B58796 Vendor and Device ID", "2 00000300 00000002 Port Configuration"), records(model));
    }

    @Test
    void editsReadsWritesAndReopens() throws Exception {
        // Records at 0x0010 with value 0 and at 0x0004 with value 0x00100007.
        burn(server, key, image(0, 0x0010, 0x0L, 0x0004, 0x00100007L));
        PecEepromEditorForm form = open();
        PecEepromEditorTableModel model = EditorFixture.model(form, PecEepromEditorTableModel.class);
        PecEepromEditorRow bar = model.getRow(0);
        PecEepromEditorRow command = model.getRow(1);
        click(model, bar, VALUE, "FEDC0000");
        click(model, command, EXPAND, PecUserFormControl.RowExpansionState.EXPANDED);
        // Bit field 1 of the command record; setting it to 0 turns 0x00100007 into 0x00100005.
        PecEepromEditorRow memory = command.getBitFieldRowList().get(1);
        click(model, memory, VALUE, "0");
        assertEquals("00100005", command.getValue());
        assertTrue(command.isModified());

        // Changes the device's register directly, so Read must fetch 0xABCD0000 over the typed
        // FEDC0000; the read finishes later, hence the wait.
        server.memWrite(key.getDeviceNumber(), 0x0010, 0xABCD0000L);
        click(model, model.getRow(0), PecEepromEditorTableModel.READ_BUTTON_COLUMN, true);
        EditorFixture.waitFor(() -> "ABCD0000".equals(bar.getValue()));

        onEdt(() -> {
            component(form, JButton.class, "Write EEPROM").doClick();
            return null;
        });
        byte[] written = eeprom(server, key);
        // 16 bytes are the header plus two records, built from the read value and the edited
        // command; the dword at 16 must be the CRC32 of those bytes.
        assertArrayEquals(image(0, 0x0010, 0xABCD0000L, 0x0004, 0x00100005L), Arrays.copyOf(written, 16));
        CRC32 crc = new CRC32();
        crc.update(written, 0, 16);
        assertEquals(crc.getValue(), server.getEepromCrc(key.getDeviceNumber()));
        assertEquals(crc.getValue(), dword(written, 16));

        // Closing first means the records checked are those read when the editor opens again.
        closeEditors();
        assertEquals(Arrays.asList("1 00000010 ABCD0000 Base Address 0", "2 00000004 00100005 Command and Status"), records(EditorFixture.model(open(), PecEepromEditorTableModel.class)));
    }

    @Test
    void savesABinImageAndOpensItForTheDevicePicked() throws Exception {
        // One record with format byte 0x80.
        burn(server, key, image(0x80, 0x2018, 0x00030201L));
        PecEepromEditorForm form = open();
        File dir = Files.createTempDirectory("bin").toFile();
        File bin = new File(dir, "switch.bin");
        onEdt(() -> {
            // The name is given without an extension and the editor writes switch.bin, which must
            // match the EEPROM byte for byte through its CRC.
            PecActionManager.getInstance().saveFile(form, new File(dir, "switch"), IDeviceAccess.PdeDeviceAccessType.BIN);
            return null;
        });
        assertArrayEquals(eeprom(server, key), Files.readAllBytes(bin.toPath()));

        closeEditors();
        // Empties the EEPROM so the record checked after opening can only come from the file.
        burn(server, key, image(0));
        answering(() -> {
            PecActionManager.getInstance().openFile(bin);
            return null;
        }, dialog -> {
            assertEquals("Select Target EEPROM", dialog.getTitle());
            PecNumericTextField filter = EditorFixture.find(dialog, PecNumericTextField.class).get(0);
            PecDeviceKeyTable devices = EditorFixture.find(dialog, PecDeviceKeyTable.class).get(0);
            // The filter narrows the device list: 1041 leaves no row, 879 leaves rows and the
            // first is picked.
            filter.setText("1041");
            assertEquals(0, devices.getRowCount());
            filter.setText("879");
            devices.setRowSelectionInterval(0, 0);
            component(dialog, JButton.class, "Select Device").doClick();
        });
        PecEepromEditorForm opened = (PecEepromEditorForm) onEdt(() -> PecFormManager.getMgr().getSelectedForm());
        assertEquals(Arrays.asList("1 00002018 00030201 Bus Numbers and Secondary Latency Timer"), records(EditorFixture.model(opened, PecEepromEditorTableModel.class)));
        assertEquals(PdeDevice.PdeDeviceAccessMode.REMOTE, opened.getDeviceAccessMode());
    }

    @Test
    void withoutServerABinImageOpensOfflineForTheDeviceTypePicked() throws Exception {
        // Written before the server goes down; image adds no CRC to the file.
        File bin = File.createTempFile("offline", ".bin");
        Files.write(bin.toPath(), image(0x80, 0x2018, 0x00030201L));
        server.shutdown();
        try {
            // Opens the file only once the monitor reports the connection lost.
            EditorFixture.waitFor(() -> !PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer());
            answering(() -> {
                PecActionManager.getInstance().openFile(bin);
                return null;
            }, dialog -> {
                PecNumericTextField filter = EditorFixture.find(dialog, PecNumericTextField.class).get(0);
                PecDeviceKeyTable devices = EditorFixture.find(dialog, PecDeviceKeyTable.class).get(0);
                try {
                    // Offline the list holds more than one entry, and 879 narrows it to one.
                    assertTrue(devices.getRowCount() > 1);
                    filter.setText("879");
                    assertEquals(1, devices.getRowCount());
                    devices.setRowSelectionInterval(0, 0);
                    component(dialog, JButton.class, "Select Device").doClick();
                } finally {
                    // Disposed in finally so the modal dialog closes even when an assertion fails,
                    // letting the code in answering return.
                    dialog.dispose();
                }
            });
            PecEepromEditorForm opened = (PecEepromEditorForm) onEdt(() -> PecFormManager.getMgr().getSelectedForm());
            assertEquals(PdeDevice.PdeDeviceAccessMode.OFFLINE, opened.getDeviceAccessMode());
            assertEquals(Arrays.asList("1 00002018 00030201 Bus Numbers and Secondary Latency Timer"), records(EditorFixture.model(opened, PecEepromEditorTableModel.class)));
            assertTrue(EditorFixture.find(EditorFixture.find(opened, PecEepromHeader.class).get(0), JCheckBox.class).get(0).isSelected());
        } finally {
            // A new server takes the place of the shut one; server is read again so later tests
            // use it.
            EditorFixture.replaceServer();
            EditorFixture.waitFor(() -> PdeMgrFactory.getInstance().getServerMonitor().isConnectedToServer());
            server = EditorFixture.server();
        }
    }

    @Test
    void anEepromThatDoesNotAnswerOpensNoEditor() throws Exception {
        burn(server, key, image(0));
        PecDeviceExplorer explorer = PexDeviceEditorMainFrame.deviceExplorer;
        EditorFixture.closingDialogs(() -> {
            // Selects the 8796 row in the explorer and loads its properties, which brings up the
            // operation buttons searched next.
            PecDeviceKeyTable table = explorer.getRemoteDeviceList().getDeviceKeyTable();
            for (int row = 0; row < table.getRowCount(); row++) {
                if (table.getValueAt(row, 0).equals("8796")) {
                    table.setRowSelectionInterval(row, row);
                }
            }
            PdeMgrFactory.getInstance().getDeviceManager().loadProperties(0x8796, explorer);
            return null;
        });
        // The button is found by the text of a visible JLabel inside it, not by its own text.
        JButton editorButton = onEdt(() -> EditorFixture.find(explorer, JButton.class).stream()
                .filter(b -> b.isVisible() && EditorFixture.find(b, javax.swing.JLabel.class).stream()
                        .anyMatch(l -> "EEPROM-Editor".equals(l.getText())))
                .findFirst().get());
        Object before = onEdt(() -> PecFormManager.getMgr().getSelectedForm());
        // The all-ones first dword is written after the button is found, so only opening the
        // editor meets it.
        server.eepromWrite(key.getDeviceNumber(), 0, 0xFFFFFFFFL);
        try {
            List<String> dialogs = EditorFixture.closingDialogs(() -> {
                // A plain press, without the popup-trigger flag; closingDialogs closes the dialogs
                // it raises and returns their titles.
                editorButton.dispatchEvent(new MouseEvent(editorButton, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false));
                return null;
            });
            assertTrue(dialogs.contains("PDE : EEPROM Access Failure"));
            assertSame(before, onEdt(() -> PecFormManager.getMgr().getSelectedForm()));
        } finally {
            // Puts an empty image back even when the checks fail.
            burn(server, key, image(0));
        }
    }

    // ------------------------------------------------------------------ rules

    @Test
    void movesStopAtTheEnds() throws Exception {
        // Two records, so row 0 is the first and row 1 the last.
        burn(server, key, image(0, 0x0004, 0x7L, 0x0018, 0x30201L));
        PecEepromEditorForm form = open();
        PecEepromEditorTableModel model = EditorFixture.model(form, PecEepromEditorTableModel.class);
        PecEepromEditorRow first = model.getRow(0);
        PecEepromEditorRow last = model.getRow(1);
        assertTrue(EditorFixture.closingDialogs(() -> {
            // Each blocked move raises a dialog that closingDialogs closes and reports by title.
            model.setValueAt(true, 0, PecEepromEditorTableModel.UP_BUTTON_COLUMN);
            return null;
        }).contains("PDE : Move Error"));
        assertTrue(EditorFixture.closingDialogs(() -> {
            model.setValueAt(true, 1, PecEepromEditorTableModel.DOWN_BUTTON_COLUMN);
            return null;
        }).contains("PDE : Move Error"));
        assertEquals(Arrays.asList(first, last), Arrays.asList(model.getRow(0), model.getRow(1)));
    }

    @Test
    void theHeaderFormatByteFollowsTheFamily() throws Exception {
        // Headers are built on the Swing thread and checked with no device behind them.
        PecEepromHeader capella = onEdt(PecEepromHeader::new);
        capella.setDeviceFamily(PdeDevice.PdeDeviceFamily.CapellaDeviceFamily);
        capella.setFormatByteEnabled(true);
        capella.setHeaderData(new int[] {0x5A, 0x83});
        // For Capella the format byte 0x83 comes back as 0x82, its lowest bit cleared.
        assertArrayEquals(new byte[] {0x5A, (byte) 0x82}, capella.getHeaderData());

        PecEepromHeader deneb = onEdt(PecEepromHeader::new);
        deneb.setDeviceFamily(PdeDevice.PdeDeviceFamily.DenebDeviceFamily);
        deneb.setFormatByteEnabled(true);
        deneb.setHeaderData(new int[] {0x5A, 0x83});
        // For Deneb 0x83 comes back as 0x03, its top bit cleared; with the format byte disabled it
        // reads 0x00.
        assertArrayEquals(new byte[] {0x5A, 0x03}, deneb.getHeaderData());
        deneb.setFormatByteEnabled(false);
        assertArrayEquals(new byte[] {0x5A, 0x00}, deneb.getHeaderData());
    }

    @Test
    void anUnsignedEepromHoldsNoRecordsAndWritingSignsIt() throws Exception {
        // An all-ones first dword, with which the editor opens with no rows at all.
        server.eepromWrite(key.getDeviceNumber(), 0, 0xFFFFFFFFL);
        PecEepromEditorForm form = open();
        assertEquals(0, EditorFixture.model(form, PecEepromEditorTableModel.class).getRowCount());
        onEdt(() -> {
            // Adds a clone of the device's register at 0x300, then writes.
            form.addRegister((pde.device.lib.PdeDevRegister) new PdeDevice(key).getRegister(0x300).clone());
            component(form, JButton.class, "Write EEPROM").doClick();
            return null;
        });
        // The new header is 0x5A, format byte 0 and a record byte count of 6 for one record; the
        // next dword's low half is 0x00C0, the address 0x300 divided by 4.
        assertEquals(0x0006005AL, server.eepromRead(key.getDeviceNumber(), 0));
        assertEquals(0x00C0L, server.eepromRead(key.getDeviceNumber(), 4) & 0xFFFF);
    }
}
