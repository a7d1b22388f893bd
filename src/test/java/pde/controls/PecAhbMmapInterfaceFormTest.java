/*
 * Drives the AHB memory-mapped interface form against the simulated server. Each test opens the
 * form for a station, quad and bank through the form manager. It then checks the register table
 * against mailbox words written to or read from the server directly. The helpers share the server
 * proxy set once in start. ahbWrite builds the command word the form is expected to send, so a
 * value planted on the device shows up in the form, and a value written from the form shows up in
 * the mailbox.
 */
package pde.controls;

import static org.junit.jupiter.api.Assertions.*;
import static pde.EditorFixture.onEdt;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pde.EditorFixture;
import pde.controls.model.PecRegisterEditorTableModel;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemLib;

/**
 * The AHB memory-mapped interface of the simulated switch (device 0, Capella, stations of four
 * ports), opened behind the licence the way the explorer opens it.
 */
public class PecAhbMmapInterfaceFormTest {

    /** The mailbox of station 0 and of station 3 (port 12). */
    private static final long MAILBOX_0 = 0x0BFC;
    /**
     * The two mailboxes lie 0xC000 apart, that is 0x1000 for each of the 12 ports between port 0
     * and port 12.
     */
    private static final long MAILBOX_3 = 0xCBFC;
    /**
     * Bank numbers, used both as the index into the bank combo box and as the bank field of the
     * command word, so the combo's order must match the device's bank numbering.
     */
    private static final int LANE1 = 2;
    private static final int COMMLANE = 5;

    /**
     * Remote proxy of the fixture's server, set once before all tests; ahbWrite and the mailbox
     * reads go through it rather than through the form.
     */
    private static PdeRemLib server;

    @BeforeAll
    static void start() throws Exception {
        EditorFixture.start();
        server = EditorFixture.server();
    }

    /**
     * Opens the form as the explorer's operation button does, on the Swing thread, and returns the
     * form the manager then has selected. The device is the last key with PCI device id 0x8796; if
     * none matches, key stays null. The station combo is set by item because it holds station
     * numbers, not positions: on this switch it lists 0 and 3, so station 3 sits at index 1. Quad
     * and bank are set by index.
     */
    private static PecAhbMmapInterfaceForm open(int station, int quad, int bank) throws Exception {
        return onEdt(() -> {
            PdeDeviceKey key = null;
            for (PdeDeviceKey k : PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys()) {
                if (k.getPciDeviceId() == 0x8796) {
                    key = k;
                }
            }
            DeviceOperations op = DeviceOperations.AHBMemoryMappedInterface;
            PecFormManager.getMgr().deviceOperationSelected(key, op, op.getOperationDescription(), PdeDevice.PdeDeviceAccessMode.REMOTE, null);
            PecAhbMmapInterfaceForm form = (PecAhbMmapInterfaceForm) PecFormManager.getMgr().getSelectedForm();
            List<JComboBox> combos = EditorFixture.find(form, JComboBox.class);
            combos.get(0).setSelectedItem(station);
            combos.get(1).setSelectedIndex(quad);
            combos.get(2).setSelectedIndex(bank);
            return form;
        });
    }

    /**
     * Finds a row by its register name; a missing name fails the test with an AssertionError
     * instead of returning -1.
     */
    private static int row(PecRegisterEditorTableModel model, String name) {
        for (int i = 0; i < model.getRowCount(); i++) {
            if (model.getRow(i).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Writes an AHB register straight through a mailbox, as another tool would. */
    private static void ahbWrite(long mailbox, int quad, int bank, int register, int data) throws Exception {
        // Example: quad 1, bank LANE1 (2), register 0x2F, data 0x5A gives 0x800000 | 0x200000 |
        // 0x40000 | 0x2F00 | 0x5A = 0xA42F5A, with bit 23 set as the write bit.
        server.memWrite(0, mailbox, 0x800000 | (quad << 21) | (bank << 17) | (register << 8) | data);
    }

    @Test
    void readsAStationsBankWritesOneAndReadsItBackWhileTheOtherStationKeepsItsOwn() throws Exception {
        // Plants the value before the form opens, so the 0x5A seen below can only come from the
        // form's read on opening.
        ahbWrite(MAILBOX_0, 1, LANE1, 0x2F, 0x5A);
        PecAhbMmapInterfaceForm form = open(0, 1, LANE1);
        assertEquals(2, (int) onEdt(() -> EditorFixture.find(form, JComboBox.class).get(0).getItemCount()));
        assertEquals(3, (int) onEdt(() -> EditorFixture.find(form, JComboBox.class).get(0).getItemAt(1)));
        PecRegisterEditorTableModel model = form.tableModel;
        assertEquals(5, model.getRowCount());
        int delay = row(model, "Eye Delay 0");
        assertEquals("0000005A", model.getRow(delay).getValue());

        // model is still the first form's table model; the assertions on it rely on reopening for
        // station 3 refilling that same model in place.
        open(3, 1, LANE1);
        assertEquals("00000000", model.getRow(delay).getValue());
        onEdt(() -> {
            model.setValueAt("000000C3", delay, model.getValueColumn());
            form.handleWriteButtonClicked(model.getRow(delay));
            // Clearing the cell before the read makes the later C3 prove that the value came back
            // from the device rather than from the table.
            model.setValueAt("00000000", delay, model.getValueColumn());
            form.handleReadButtonClicked(model.getRow(delay));
            return null;
        });
        assertEquals("000000C3", model.getRow(delay).getValue());
        // Station 0 still reads 5A, so the write for station 3 went only through its own mailbox.
        open(0, 1, LANE1);
        assertEquals("0000005A", model.getRow(delay).getValue());
    }

    @Test
    void refreshRereadsTheMailboxAndSaveAsWritesATextDump() throws Exception {
        PecAhbMmapInterfaceForm form = open(3, 2, COMMLANE);
        PecRegisterEditorTableModel model = form.tableModel;
        int offset = row(model, "Comparator Offset");
        // Written after the form opened, so only the refresh can bring 0x77 into the table.
        ahbWrite(MAILBOX_3, 2, COMMLANE, 0xD0, 0x77);
        onEdt(() -> {
            PecActionManager.getInstance().getRefreshAction().actionPerformed(null);
            return null;
        });
        assertEquals("00000077", model.getRow(offset).getValue());

        File dump = new File(Files.createTempDirectory("ahb").toFile(), "ahb");
        onEdt(() -> {
            PecActionManager.getInstance().saveFile(form, dump, IDeviceAccess.PdeDeviceAccessType.TXT);
            return null;
        });
        // saveFile was given the path ahb and wrote ahb.txt, so the TXT type adds the extension.
        String text = new String(Files.readAllBytes(new File(dump.getPath() + ".txt").toPath()), "UTF-8");
        assertTrue(text.contains("Station 3, Quad 2, Bank COMMLANE"), text);
        assertTrue(text.contains("000000D0  00000077  Comparator Offset"), text);
    }

    // ------------------------------------------------------------------ rules

    @Test
    void commandWordsCarryWriteBitQuadBankRegisterAndData() throws Exception {
        PecAhbMmapInterfaceForm form = open(3, 3, LANE1);
        PecRegisterEditorTableModel model = form.tableModel;
        int delay = row(model, "Eye Delay 0");
        onEdt(() -> {
            model.setValueAt("000000AB", delay, model.getValueColumn());
            form.handleWriteButtonClicked(model.getRow(delay));
            return null;
        });
        // Quad 3, bank 2, register 0x2F and data 0xAB: 0x800000 | 0x600000 | 0x40000 | 0x2F00 |
        // 0xAB = 0xE42FAB.
        assertEquals(0xE42FABL, server.memRead(0, MAILBOX_3));
        onEdt(() -> {
            form.handleReadButtonClicked(model.getRow(delay));
            return null;
        });
        // A read leaves the same word without bit 23: 0xE42FAB minus 0x800000 is 0x642FAB, and its
        // low byte is still 0xAB.
        assertEquals(0x642FABL, server.memRead(0, MAILBOX_3));

        PecAhbMmapInterfaceForm cmu = open(3, 0, 0);
        int select = row(cmu.tableModel, "Lane Select");
        onEdt(() -> {
            cmu.handleReadButtonClicked(cmu.tableModel.getRow(select));
            return null;
        });
        // With quad and bank both 0 and no write bit, masking off the data byte leaves only the
        // register field, so this checks which register Lane Select maps to.
        assertEquals(0x10000L, server.memRead(0, MAILBOX_3) & ~0xFFL);
    }

    @Test
    void aValueWiderThanTheEightBitRegisterIsRefused() throws Exception {
        PecAhbMmapInterfaceForm form = open(0, 0, COMMLANE);
        PecRegisterEditorTableModel model = form.tableModel;
        int shift = row(model, "Eye Scan Shift");
        // The refusal opens a dialog, so the edit runs under closingDialogs, which closes the
        // dialog and reports its title.
        List<String> dialogs = EditorFixture.closingDialogs(() -> {
            model.setValueAt("000001FF", shift, model.getValueColumn());
            return null;
        });
        assertTrue(dialogs.contains("PDE : Value Refused"));
        // 0x1FF needs nine bits, so the refused value leaves the cell at 00000000.
        assertEquals("00000000", model.getRow(shift).getValue());
    }
}
