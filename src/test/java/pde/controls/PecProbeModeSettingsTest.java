/*
 * Opens Configure Probe Mode for the 8796 switch through deviceOperationSelected in remote mode,
 * with the trace file setting pointed into the test's temporary folder. Each test first writes
 * probe registers on device 0 of the server, then checks what the form reads. It then drives
 * Apply, Refresh, Run, Read RAM, Reset RAM, Cancel, Save As and Open by button text or component
 * name, and checks the registers, the RAM table and the trace file. Forms are closed after each
 * test so that the next open() finds its own form selected.
 */
package pde.controls;

import static org.junit.jupiter.api.Assertions.*;
import static pde.EditorFixture.onEdt;
import static pde.EditorFixture.waitFor;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pde.EditorFixture;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.manager.PdeApplicationSettingMgr;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemLib;

/**
 * Configure Probe Mode on the simulated 8796 switch, opened the way the explorer opens it:
 * output selects, trigger and internal probe fields, probe RAM capture, Save As and Open.
 */
public class PecProbeModeSettingsTest {

    private static PdeRemLib server;

    /**
     * A new folder for each test, so each run's trace and saved files start empty.
     */
    @TempDir
    File dir;

    /**
     * Set by open(), and replaced by the offline form when the save test reopens the saved file.
     */
    private PecProbeModeSettings form;

    @BeforeAll
    static void start() throws Exception {
        EditorFixture.start();
        server = EditorFixture.server();
    }

    @AfterEach
    void close() throws Exception {
        onEdt(() -> {
            // Keeps closing until no form is selected, so forms opened by earlier steps also go.
            while (PecFormManager.getMgr().getSelectedForm() != null) {
                PecFormManager.getMgr().closeSelectedForm();
            }
            return null;
        });
    }

    /** Sets the probe registers of station 0 of the switch (device 0 of the server). */
    private static void registers(long... offsetValues) throws Exception {
        // Reads the arguments as offset, value pairs; registers(0x5A8, 0x300) writes 0x300 at
        // 0x5A8. An odd count fails on the last index.
        for (int i = 0; i < offsetValues.length; i += 2) {
            server.memWrite(0, offsetValues[i], offsetValues[i + 1]);
        }
    }

    /**
     * Takes the first remote key with device id 0x8796, and fails if there is none.
     */
    private static PdeDeviceKey key() {
        for (PdeDeviceKey key : PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys()) {
            if (key.getPciDeviceId() == 0x8796) {
                return key;
            }
        }
        throw new AssertionError("no 8796");
    }

    /** Opens the form with its trace file in the test's folder. */
    private PecProbeModeSettings open() throws Exception {
        // Set before opening, so the form writes its trace to dir/trace.txt, which the run tests
        // then read.
        PdeMgrFactory.getInstance().getAppSettingManager().insertObjectAtKey(
                PdeApplicationSettingMgr.ApplicationSettingType.ProbeTraceFile, new File(dir, "trace.txt").getAbsolutePath());
        form = onEdt(() -> {
            PecFormManager.getMgr().deviceOperationSelected(key(), DeviceOperations.ConfigureProbeMode, "Configure Probe Mode {8796}",
                    PdeDevice.PdeDeviceAccessMode.REMOTE, null);
            return (PecProbeModeSettings) PecFormManager.getMgr().getSelectedForm();
        });
        return form;
    }

    @SuppressWarnings("unchecked")
    private static <T extends JComponent> T named(Container root, Class<T> type, String name) {
        // Returns the first component with both that name and that type.
        for (JComponent c : EditorFixture.find(root, JComponent.class)) {
            if (name.equals(c.getName()) && type.isInstance(c)) {
                return (T) c;
            }
        }
        throw new AssertionError("no " + name);
    }

    private static AbstractButton button(Container root, String text) {
        for (AbstractButton b : EditorFixture.find(root, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The text of the label that follows the label with the given text. */
    private static String labelAfter(Container root, String text) throws Exception {
        // Calls itself again on the EDT when used from the test thread, so it works both inside
        // waitFor and inside onEdt tasks.
        if (!SwingUtilities.isEventDispatchThread()) {
            return onEdt(() -> labelAfter(root, text));
        }
        {
            List<JLabel> labels = EditorFixture.find(root, JLabel.class);
            // Stops one label short so that i+1 is valid. A match on the last label falls through
            // to the assertion.
            for (int i = 0; i < labels.size() - 1; i++) {
                if (labels.get(i).getText().equals(text)) {
                    return labels.get(i + 1).getText();
                }
            }
            throw new AssertionError("no label " + text);
        }
    }

    private static String selected(Container root, String combo) throws Exception {
        // String.valueOf makes a null selection read as "null", which the save test compares
        // against.
        return onEdt(() -> String.valueOf(named(root, JComboBox.class, combo).getSelectedItem()));
    }

    private static void select(Container root, String combo, String item) throws Exception {
        onEdt(() -> {
            JComboBox<?> box = named(root, JComboBox.class, combo);
            for (int i = 0; i < box.getItemCount(); i++) {
                // Matches items by their toString text.
                if (box.getItemAt(i).toString().equals(item)) {
                    box.setSelectedIndex(i);
                    return null;
                }
            }
            throw new AssertionError("no item " + item);
        });
    }

    private static Object value(Container root, String spinner) throws Exception {
        return onEdt(() -> named(root, JSpinner.class, spinner).getValue());
    }

    private static void setValue(Container root, String spinner, int value) throws Exception {
        onEdt(() -> {
            named(root, JSpinner.class, spinner).setValue(value);
            return null;
        });
    }

    /**
     * Apply Tab Settings writes only the selected tab: 0 is output selects, 1 is trigger setup,
     * and 2 is the internal settings, as the tests use them.
     */
    private void showTab(int index) throws Exception {
        onEdt(() -> {
            EditorFixture.find(form, JTabbedPane.class).get(0).setSelectedIndex(index);
            return null;
        });
    }

    private void click(String text) throws Exception {
        onEdt(() -> {
            button(form, text).doClick();
            return null;
        });
    }

    private PecProbeRamOutput ram() {
        return EditorFixture.find(form, PecProbeRamOutput.class).get(0);
    }

    private String status() throws Exception {
        // The status text is the label that follows the "    Status Msg : " label, leading spaces
        // included.
        return labelAfter(form.pecProbeOutputControl, "    Status Msg : ");
    }

    /** Port 0 (link up) on output A and port 3 (link down) on output B, both PHY A signal 0. */
    private static void linkStatesOnBothOutputs() throws Exception {
        registers(0x5A8, 0x300, 0x5AC, 0, 0x5C0, 0, 0x35C0, 0, 0x3E0, 0, 0x3F0, 0, 0x5A0, 0);
    }

    @Test
    void outputSelectsAreReadAppliedAndRefreshed() throws Exception {
        // 0x102 at 0x5A8 reads as output A "Port 2" and output B "Port 1". 0x30A at 0x25C0 reads
        // as signal 10 and port 3.
        registers(0x5A8, 0x102, 0x5AC, 0, 0x25C0, 0x30A, 0x35CC, 0, 0x5A0, 0);
        open();
        PecGlobalDebugSettingsControl selects = form.pecGlobalSettings;
        // The update registers enable bit (0x20 of 0x5A0) is clear.
        assertFalse(onEdt(() -> named(selects, AbstractButton.class, "updateRegCheckBox").isEnabled()));
        assertEquals("Port 2", selected(selects, "outSelAComboBox"));
        assertEquals("PHY A", selected(selects, "modSelAComboBox"));
        assertEquals(10, value(selects, "signalSelASpinner"));
        assertEquals(3, value(selects, "portSelASpinner"));
        assertEquals("Port 1", selected(selects, "outSelBComboBox"));

        // Only output B's fields are changed, so the apply must keep A's select as it was.
        select(selects, "outSelBComboBox", "Port 3");
        select(selects, "modSelBComboBox", "TL");
        setValue(selects, "signalSelBSpinner", 0x42);
        click("Apply Tab Settings");
        // 0x302 under mask 0xF0F: B's new select 3 is in bits 8–11 and A's 2 is kept. TL is
        // written as 3 in bits 12–15 of 0x5AC, and the signal in the low byte of 0x35CC.
        assertEquals(0x302, server.memRead(0, 0x5A8) & 0xF0F);
        assertEquals(0x3, (server.memRead(0, 0x5AC) >> 12) & 0xF);
        assertEquals(0x42, server.memRead(0, 0x35CC) & 0xFF);
        // The second output table shows the applied module in row 1.
        assertEquals("TL", onEdt(() -> EditorFixture.find(form.pecProbeOutputControl, JTable.class).get(1).getValueAt(1, 1)));

        // Output A select 4 now reads as "Switch Core".
        registers(0x5A8, 0x304);
        click("Refresh");
        assertEquals("Switch Core", selected(selects, "outSelAComboBox"));

        // An output A select of no listed value shows "-" in each of its rows; B keeps its own.
        registers(0x5A8, 0x105);
        click("Refresh");
        JTable outputA = onEdt(() -> EditorFixture.find(form.pecProbeOutputControl, JTable.class).get(0));
        for (int row = 0; row < 4; row++) {
            final int r = row;
            assertEquals("-", onEdt(() -> outputA.getValueAt(r, 1)));
        }
        // Output B's table still shows "Port 1" from the 1 in bits 8–11 of 0x105.
        assertEquals("Port 1", onEdt(() -> EditorFixture.find(form.pecProbeOutputControl, JTable.class).get(1).getValueAt(0, 1)));
    }

    @Test
    void triggerAndInternalFieldsAreReadAppliedAndRefreshed() throws Exception {
        // Trigger pattern 0x301 at 0x3E4, and sample interval 3 from the low bits of 0x5A0.
        registers(0x3E4, 0x301, 0x3E8, 0xFFF, 0x5A0, 0x3);
        open();
        assertEquals(0x301, value(form.pecTriggerSetup, "Trigger Pattern"));
        assertEquals(3, value(form.pecInternalConfig, "Sample Interval"));

        setValue(form.pecTriggerSetup, "Trigger Mask", 0x3FFFF);
        showTab(1);
        click("Apply Tab Settings");
        assertEquals(0x3FFFF, server.memRead(0, 0x3E8));

        setValue(form.pecInternalConfig, "Sample Interval", 7);
        onEdt(() -> {
            named(form.pecInternalConfig, AbstractButton.class, "Update Registers Enable").doClick();
            return null;
        });
        showTab(2);
        click("Apply Tab Settings");
        // Interval 7 plus the enable bit 0x20 gives 0x27 under mask 0x2F.
        assertEquals(0x27, server.memRead(0, 0x5A0) & 0x2F);

        registers(0x3E4, 0x155);
        click("Refresh");
        assertEquals(0x155, value(form.pecTriggerSetup, "Trigger Pattern"));
    }

    @Test
    void runCapturesTheRamIntoTheTableAndTheTraceFile() throws Exception {
        linkStatesOnBothOutputs();
        open();
        File trace = new File(dir, "trace.txt");
        // The button text has a space on each side.
        click(" Run ");
        // Both are needed: the rows can fill before the status reads "Run Complete!".
        waitFor(() -> ram().tableModel.getRowCount() == 1024 && status().equals("Run Complete!"));

        assertEquals("L0_Active", ram().tableModel.getValueAt(0, 2));
        assertEquals("RX_L0_ST", ram().tableModel.getValueAt(0, 3));
        assertEquals("DET_Quiet", ram().tableModel.getValueAt(0, 7));
        assertEquals("P1", ram().tableModel.getValueAt(0, 9));
        assertEquals("1us", ram().tableModel.getValueAt(0, 11));
        List<String> lines = Files.readAllLines(trace.toPath());
        assertEquals("***Probe Mode Trace***", lines.get(0));
        assertEquals("Device:8796-AA", lines.get(1));
        assertTrue(lines.contains("Iteration - 1"));
        // The first data row is three lines below the iteration header.
        String first = lines.get(lines.indexOf("Iteration - 1") + 3);
        assertEquals("   0    00001301    01301    " + String.format("%20s%15s", "L0_Active", "RX_L0_ST") + "       P0    "
                + "   0    00020000    20000    " + String.format("%20s%15s", "DET_Quiet", "RX_Idle") + "       P1    0    1us", first);
    }

    @Test
    void aTwoPassRunWritesEachPassWholeUnderItsOwnHeader() throws Exception {
        linkStatesOnBothOutputs();
        open();
        onEdt(() -> {
            // The first spinner of the output control sets the number of passes; here it is 2.
            EditorFixture.find(form.pecProbeOutputControl, JSpinner.class).get(0).setValue(2);
            return null;
        });
        click(" Run ");
        waitFor(() -> ram().tableModel.getRowCount() == 1024 && status().equals("Run Complete!"));
        List<String> lines = Files.readAllLines(new File(dir, "trace.txt").toPath());
        // Each pass has a header, 2 lines, 1024 data rows and 2 more lines. So the second header
        // is 1029 lines after the first, and the file ends 1027 lines after it.
        int second = lines.indexOf("Iteration - 2");
        assertEquals(lines.indexOf("Iteration - 1") + 1029, second);
        assertEquals(second + 1027, lines.size());
        // Row i of the 2048 sits at second-1026+i, plus 5 lines for the second header block once i
        // reaches 1024. For example, i=1024 gives second+3. Output B's value alternates 0x20000
        // and 0x20001, shown as DET_Quiet and DET_Active.
        for (int i = 0; i < 2048; i++) {
            long b = 0x20000 | (i % 2);
            assertEquals(String.format("%4d    00001301    01301    %20s%15s       P0    %4d    %08X    %05X    %20s%15s       P1    %d    1us",
                    i % 1024, "L0_Active", "RX_L0_ST", i % 1024, b, b, i % 2 == 0 ? "DET_Quiet" : "DET_Active", "RX_Idle", i % 1024),
                    lines.get(second - 1026 + i + i / 1024 * 5));
        }
    }

    @Test
    void readRamReadsOnceResetRamRearmsAndCancelStopsALoop() throws Exception {
        linkStatesOnBothOutputs();
        open();
        File trace = new File(dir, "trace.txt");
        onEdt(() -> {
            // Three passes are set, yet Read RAM reads once, so no "Iteration - 2" appears.
            EditorFixture.find(form.pecProbeOutputControl, JSpinner.class).get(0).setValue(3);
            return null;
        });
        click("Read RAM");
        waitFor(() -> ram().tableModel.getRowCount() == 1024 && status().equals("Run Complete!"));
        String text = new String(Files.readAllBytes(trace.toPath()));
        assertTrue(text.contains("Iteration - 1"));
        assertFalse(text.contains("Iteration - 2"));

        // Bit 31 of 0x3F0 stays clear after these writes. Reset RAM must then set it.
        registers(0x3E0, 0x1, 0x3E4, 0x3FFFF, 0x3E8, 0x3FFFF, 0x3F0, 0x2);
        assertEquals(0, server.memRead(0, 0x3F0) & 0x80000000L);
        registers(0x3E0, 0);
        click("Reset RAM");
        assertEquals(0x80000000L, server.memRead(0, 0x3F0) & 0x80000000L);

        trace.delete();
        // Loop forever and Run keep iterating until Cancel; the count is read from the "Iteration
        // Count : " label.
        click("Loop forever");
        click(" Run ");
        waitFor(() -> iteration() >= 2);
        click("Cancel");
        waitFor(() -> button(form, " Run ").isEnabled() && status().startsWith("Operation cancelled by user"));
        int stopped = iteration();
        // No further iteration may start in 1.5 seconds after the cancel.
        Thread.sleep(1500);
        assertEquals(stopped, iteration());
    }

    private int iteration() throws Exception {
        String text = labelAfter(form.pecProbeOutputControl, "Iteration Count : ").trim();
        // A blank label counts as iteration 0.
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    @Test
    void changeFileNameIsKeptInTheSettings() throws Exception {
        open();
        // Queued with invokeLater, so the test thread can find the file chooser dialog, set the
        // file and approve it while it is up.
        SwingUtilities.invokeLater(() -> button(form, "Change file name").doClick());
        File chosen = new File(dir, "mytrace");
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && !EditorFixture.find((Container) w, JFileChooser.class).isEmpty()) {
                    JFileChooser chooser = EditorFixture.find((Container) w, JFileChooser.class).get(0);
                    chooser.setSelectedFile(chosen);
                    chooser.approveSelection();
                    return true;
                }
            }
            return false;
        });
        // A name chosen without an extension is stored with ".txt" added.
        String expected = chosen.getAbsolutePath() + ".txt";
        waitFor(() -> expected.equals(PdeMgrFactory.getInstance().getAppSettingManager()
                .getObjectByKey(PdeApplicationSettingMgr.ApplicationSettingType.ProbeTraceFile.toString())));
        assertEquals(expected, labelAfter(form.pecProbeOutputControl, "NOTE:This trace file can be opened using PDE. The file is saved at the following location: "));
    }

    @Test
    @SuppressWarnings("unchecked")
    void saveAsConfigurationAndTextThenOpenShowsTheSameSettingsOffline() throws Exception {
        // 0x104 at 0x5A8 gives A "Switch Core" and B "Port 1". 0x15 at 0x15C8 gives B signal 21,
        // and 0x22A at 0x5D0 gives A signal 42 and port 2.
        registers(0x5A8, 0x104, 0x5AC, 0x20, 0x15C8, 0x15, 0x5D0, 0x22A, 0x3E4, 0x301);
        open();
        File cfg = new File(dir, "probe");
        onEdt(() -> {
            // The same base file with two types writes probe.prb and probe.txt next to each other.
            PecActionManager.getInstance().saveFile(form, cfg, IDeviceAccess.PdeDeviceAccessType.CFG_PROBE_MODE);
            PecActionManager.getInstance().saveFile(form, cfg, IDeviceAccess.PdeDeviceAccessType.TXT);
            return null;
        });
        List<String> text = Files.readAllLines(new File(dir, "probe.txt").toPath());
        // Text lines pad the name to 90 characters and right-align the value in 20.
        assertTrue(text.contains(String.format("%-90s = %20s", "Output Select A", "Switch Core")));
        // With output A on Switch Core no module is selected, so "null" is written, both here and
        // in the saved map.
        assertTrue(text.contains(String.format("%-90s = %20s", "Module Select A", "null")));
        assertTrue(text.contains(String.format("%-90s = %20s", "Trigger Setup: Trigger Pattern", "0x301")));

        HashMap<String, Object> saved;
        // The .prb file holds one serialized HashMap.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, "probe.prb")))) {
            saved = (HashMap<String, Object>) in.readObject();
        }
        assertEquals(0x8796, ((PdeDeviceKey) saved.get("devicekey")).getChipDeviceId());
        // The trigger pattern is saved as a decimal string: 0x301 is 769.
        assertEquals("769", saved.get("Trigger Pattern"));
        assertEquals("null", saved.get("modSelAComboBox"));

        onEdt(() -> {
            // Reopening the saved file gives an offline form, in which Apply and Run are disabled.
            PecFormManager.getMgr().closeSelectedForm();
            PecActionManager.getInstance().openFile(new File(dir, "probe.prb"));
            form = (PecProbeModeSettings) PecFormManager.getMgr().getSelectedForm();
            return null;
        });
        assertEquals(PdeDevice.PdeDeviceAccessMode.OFFLINE, form.getDeviceAccessMode());
        PecGlobalDebugSettingsControl selects = form.pecGlobalSettings;
        assertEquals("Switch Core", selected(selects, "outSelAComboBox"));
        assertEquals(42, value(selects, "signalSelASpinner"));
        assertEquals(2, value(selects, "portSelASpinner"));
        assertEquals("Port 1", selected(selects, "outSelBComboBox"));
        assertEquals("DLL", selected(selects, "modSelBComboBox"));
        assertEquals(21, value(selects, "signalSelBSpinner"));
        assertEquals(0x301, value(form.pecTriggerSetup, "Trigger Pattern"));
        assertFalse(button(form, "Apply Tab Settings").isEnabled());
        assertFalse(button(form, " Run ").isEnabled());
    }

    @Test
    void applyWritesTheFamilyDebugBitAndRefusesEqualOutputs() throws Exception {
        // 0x00F00000 at 0x5A8 puts 0 in both A's and B's select fields, so the outputs are equal
        // and Apply shows a dialog. 0x350 is still written to 0x100, while 0x1DC and 0x5A8 stay as
        // they were.
        registers(0x350, 0, 0x1DC, 0, 0x5A8, 0x00F00000L, 0x5AC, 0);
        open();
        List<String> dialogs = EditorFixture.closingDialogs(() -> {
            button(form, "Apply Tab Settings").doClick();
            return null;
        });
        assertFalse(dialogs.isEmpty());
        assertEquals(0x100, server.memRead(0, 0x350));
        assertEquals(0, server.memRead(0, 0x1DC));
        assertEquals(0x00F00000L, server.memRead(0, 0x5A8));

        select(form.pecGlobalSettings, "outSelBComboBox", "Probe Off");
        click("Apply Tab Settings");
        // "Probe Off" on B writes 0xF into bits 8–11, giving 0x00F00F00.
        assertEquals(0x00F00F00L, server.memRead(0, 0x5A8));
    }

    @Test
    void runWaitsForTheRamFullBitAndStartsAtTheTrigger() throws Exception {
        linkStatesOnBothOutputs();
        // Trigger pattern and mask at 0x3FFFF set up a trigger the run waits on; the status reads
        // "Waiting for trigger...".
        registers(0x5A8, 0x400, 0x5D0, 0x133, 0x3E0, 0x3, 0x3E4, 0x3FFFF, 0x3E8, 0x3FFFF);
        open();
        click(" Run ");
        waitFor(() -> status().equals("Waiting for trigger..."));
        // After half a second of waiting, no rows are read and bit 31 of 0x3F0 is still clear.
        Thread.sleep(500);
        assertEquals(0, ram().tableModel.getRowCount());
        assertEquals(0, server.memRead(0, 0x3F0) & 0x80000000L);
        click("Cancel");
        // Cancelling the wait leaves the table empty.
        waitFor(() -> button(form, " Run ").isEnabled());
        assertEquals(0, ram().tableModel.getRowCount());

        new File(dir, "trace.txt").delete();
        // Pattern 5 under mask 0xF; this run completes and row 0 shows "21995" in column 6 and "5"
        // in column 10.
        registers(0x3E4, 0x5, 0x3E8, 0xF);
        click(" Run ");
        waitFor(() -> ram().tableModel.getRowCount() == 1024 && status().equals("Run Complete!"));
        assertEquals("21995", ram().tableModel.getValueAt(0, 6));
        assertEquals("5", ram().tableModel.getValueAt(0, 10));
    }
}
