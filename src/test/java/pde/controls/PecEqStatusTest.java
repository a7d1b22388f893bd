/*
 * Opens Eq Status for the simulated 0x8796 switch from the test thread and checks the equalization
 * values its table shows for chosen ports and lanes. read sets the port combo box, the lane
 * spinner and any named check boxes in one Swing task and presses Read; values and row then pick
 * cells out of the table by fixed offsets, each lane taking a block of 8 rows, a header row then 7
 * values. Saving goes through a modal file chooser, so saveAsTxt starts it with invokeLater and
 * showing polls for the dialog. Every form left open is closed after each test.
 */
package pde.controls;

import static org.junit.jupiter.api.Assertions.*;
import static pde.EditorFixture.onEdt;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pde.EditorFixture;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;

/**
 * Eq Status, opened the way the explorer opens it, on the simulated 8796 switch. The values
 * come from stubs/devsim/devices.txt: station 0 (ports 0-3, SerDes 4-7 for port 1) and station 3
 * (port 12, SerDes 0-7, reversed).
 */
public class PecEqStatusTest {

    @BeforeAll
    static void start() throws Exception {
        EditorFixture.start();
    }

    @AfterEach
    void closeForms() throws Exception {
        // Closes the selected form until none is left; closingDialogs deals with any dialog a
        // close raises.
        EditorFixture.closingDialogs(() -> {
            while (PecFormManager.getMgr().getSelectedForm() != null) {
                PecFormManager.getMgr().closeSelectedForm();
            }
            return null;
        });
    }

    private static PecEqDataMainTab open() throws Exception {
        return onEdt(() -> {
            // Opens the form for each remote key with PCI device ID 0x8796 and returns whichever
            // form is selected at the end.
            for (PdeDeviceKey key : PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys()) {
                if (key.getPciDeviceId() == 0x8796) {
                    PecFormManager.getMgr().deviceOperationSelected(key, DeviceOperations.EqStatus, "Eq Status", PdeDevice.PdeDeviceAccessMode.REMOTE, null);
                }
            }
            return (PecEqDataMainTab) PecFormManager.getMgr().getSelectedForm();
        });
    }

    private static AbstractButton button(java.awt.Container form, String text) {
        for (AbstractButton b : EditorFixture.find(form, AbstractButton.class)) {
            // Button text is trimmed before comparing, so padded labels still match.
            if (text.equals(b.getText().trim())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Picks a port and a lane and reads; returns the table. */
    private static JTable read(PecEqDataMainTab form, int port, int lane, String... boxes) throws Exception {
        return onEdt(() -> {
            // Only the first combo box and the first spinner are used, for port and lane.
            EditorFixture.find(form, JComboBox.class).get(0).setSelectedItem(port);
            EditorFixture.find(form, JSpinner.class).get(0).setValue(lane);
            for (String box : boxes) {
                ((JCheckBox) button(form, box)).setSelected(true);
            }
            button(form, "Read").doClick();
            return EditorFixture.find(form, JTable.class).get(0);
        });
    }

    /** The shown values of a lane's block: BOOST, ATT, DFE1..DFE5. */
    private static List<Object> values(JTable table, int lane) {
        Object[] values = new Object[7];
        for (int i = 0; i < 7; i++) {
            // Block n starts at row 8n with its header, and its values fill rows 8n+1 to 8n+7 of
            // column 1: block 1 reads rows 9 to 15.
            values[i] = table.getModel().getValueAt(8 * lane + 1 + i, 1);
        }
        return Arrays.asList(values);
    }

    // ------------------------------------------------------------------ jobs

    @Test
    void readShowsTheLanesValues() throws Exception {
        JTable table = read(open(), 1, 1);
        // One lane fills one block of 8 rows.
        assertEquals(8, table.getRowCount());
        assertEquals("Port: 1 Lane: 1", table.getModel().getValueAt(0, 0));
        assertEquals("    BOOST", table.getModel().getValueAt(1, 0));
        // Port 1's lane 1 is SerDes 5: BOOST 12, ATT 5, DFE1 80 (shown less 64), DFE2-5 45, 25,
        // 20, 38 (shown less 32).
        assertEquals(Arrays.asList("0000000C", "00000005", "16", "13", "-7", "-12", "6"), values(table, 0));
    }

    @Test
    void readAllLanesFillsABlockPerLane() throws Exception {
        JTable table = read(open(), 1, 0, "Read all lanes");
        // Read all lanes gives 4 blocks of 8; block 3's header at row 24 names lane 3.
        assertEquals(4 * 8, table.getRowCount());
        assertEquals("Port: 1 Lane: 3", table.getModel().getValueAt(24, 0));
        assertEquals(Arrays.asList("0000000A", "00000003", "6", "8", "-2", "3", "1"), values(table, 0));
        // Block 1 is lane 1, with the BOOST the single-lane read shows.
        assertEquals("0000000C", values(table, 1).get(0));
    }

    @Test
    void comparatorOffsetsAddTheirColumns() throws Exception {
        PecEqDataMainTab form = open();
        JTable table = read(form, 1, 0);
        // Without offsets the table has 2 columns; with them it gains 5, a label column and one
        // per comparator, Cmp0 to Cmp3.
        assertEquals(2, table.getColumnCount());
        table = read(form, 1, 1, "Display Comparator Offsets");
        assertEquals(7, table.getColumnCount());
        assertEquals("    CMP Offset", table.getModel().getValueAt(1, 2));
        // SerDes 5's comparator 2 has its own offsets; the other comparators have 128, 64, 32...
        assertEquals(Arrays.asList("00000080", "00000080", "0000008C", "00000080"), row(table, 1));
        // Row 6, the block's sixth value row, is the last that holds offsets; row 7, the block's
        // last, has none.
        assertEquals(Arrays.asList("00000020", "00000020", "00000014", "00000020"), row(table, 6));
        assertNull(table.getModel().getValueAt(7, 2));
    }

    private static List<Object> row(JTable table, int row) {
        // Columns 3 to 6 are the four comparators.
        return Arrays.asList(table.getModel().getValueAt(row, 3), table.getModel().getValueAt(row, 4),
                table.getModel().getValueAt(row, 5), table.getModel().getValueAt(row, 6));
    }

    @Test
    void aReversedStationMapsLanesInReverse() throws Exception {
        PecEqDataMainTab form = open();
        JTable table = read(form, 12, 0);
        // Reading port 12 ticks the reversal box itself.
        assertTrue(((JCheckBox) button(form, "Pipe reversal enabled")).isSelected());
        // Port 12's lane 0 is SerDes 7 of station 3.
        assertEquals(Arrays.asList("0000000E", "00000006", "26", "18", "-12", "12", "-6"), values(table, 0));
    }

    @Test
    void saveAsTxtWritesTheTable() throws Exception {
        PecEqDataMainTab form = open();
        read(form, 1, 1);
        File file = new File(Files.createTempDirectory("rxeq").toFile(), "rxeq");
        saveAsTxt(form, file);
        // The chooser's name gets .txt appended.
        File saved = new File(file.getPath() + ".txt");
        // The file can be written after saveAsTxt returns, so it is polled until it has content.
        EditorFixture.waitFor(() -> saved.length() > 0);
        List<String> lines = Files.readAllLines(saved.toPath());
        // A header line plus the table's 8 rows; each cell after the first is written after two
        // spaces, so an empty cell is two spaces.
        assertEquals(9, lines.size());
        assertEquals("Rx Eq Data, ,Comparator,Cmp0,Cmp1,Cmp2,Cmp3", lines.get(0));
        assertEquals("Port: 1 Lane: 1,  ,  ,  ,  ,  ,  ", lines.get(1));
        assertEquals("    BOOST,  0000000C,  ,  ,  ,  ,  ", lines.get(2));
        assertEquals("    DFE5,  6,  ,  ,  ,  ,  ", lines.get(8));
        // File > Save As TXT writes the same lines.
        File menuSaved = new File(file.getParentFile(), "menu.txt");
        onEdt(() -> {
            // The menu path is given the full name menu.txt.
            PecActionManager.getInstance().saveFile(form, menuSaved, IDeviceAccess.PdeDeviceAccessType.TXT);
            return null;
        });
        assertEquals(lines, Files.readAllLines(menuSaved.toPath()));

        // The same name again asks before it replaces rxeq.txt, and No keeps the file.
        Files.write(saved.toPath(), Arrays.asList("kept"));
        saveAsTxt(form, file);
        JOptionPane replace = showing(JOptionPane.class);
        onEdt(() -> {
            // Answering No closes the question and leaves rxeq.txt as it was.
            replace.setValue(JOptionPane.NO_OPTION);
            return null;
        });
        assertEquals(Arrays.asList("kept"), Files.readAllLines(saved.toPath()));
    }

    /** Presses Save As Txt and chooses the file in the dialog it opens. */
    private static void saveAsTxt(PecEqDataMainTab form, File file) throws Exception {
        // invokeLater, because the chooser is modal and the click does not return until it closes.
        SwingUtilities.invokeLater(() -> button(form, "Save As Txt").doClick());
        JFileChooser files = showing(JFileChooser.class);
        onEdt(() -> {
            files.setSelectedFile(file);
            files.approveSelection();
            return null;
        });
    }

    /** The component of the given type in the dialog that shows one, once a dialog does. */
    private static <T extends Component> T showing(Class<T> type) throws Exception {
        // Up to 100 rounds of 100 ms, about 10 seconds; the first showing dialog holding the type
        // wins.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && !EditorFixture.find(w, type).isEmpty()) {
                    return EditorFixture.find(w, type).get(0);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }

    // ------------------------------------------------------------------ rules

    @Test
    void pipeReversalFollowsTheStationOfThePort() throws Exception {
        PecEqDataMainTab form = open();
        read(form, 12, 0);
        // Reading port 1 after port 12 must clear the reversal box and map lane 1 the normal way.
        JTable table = read(form, 1, 1);
        assertFalse(((JCheckBox) button(form, "Pipe reversal enabled")).isSelected());
        assertEquals("0000000C", values(table, 0).get(0));
    }

    @Test
    void fieldsSplitOverTheMailboxReadsAreJoined() throws Exception {
        // The test bus is off until Read enables it on every station.
        EditorFixture.server().memWrite(0, 0x350, 0);
        // Port 2's lane 3 is SerDes 11, whose fields have all their bits set.
        JTable table = read(open(), 2, 3, "Display Comparator Offsets");
        // With every bit set, 0F means 4-bit BOOST and ATT fields, DFE1's 63 is 127 less 64, and
        // DFE2 to DFE5's 31 are 63 less 32.
        assertEquals(Arrays.asList("0000000F", "0000000F", "63", "31", "31", "31", "31"), values(table, 0));
        // Comparator offsets read 8 bits in value row 1, 7 bits in row 2 and 6 bits in rows 3 to
        // 6.
        assertEquals(Arrays.asList("000000FF", "000000FF", "000000FF", "000000FF"), row(table, 1));
        assertEquals(Arrays.asList("0000007F", "0000007F", "0000007F", "0000007F"), row(table, 2));
        for (int r = 3; r <= 6; r++) {
            assertEquals(Arrays.asList("0000003F", "0000003F", "0000003F", "0000003F"), row(table, r));
        }
    }
}
