/*
 * Opens the Serdes Eye Width form through the form manager, as the explorer does, and runs its eye
 * scans against the simulated server. It checks the plotted openings, the saved eye files, and the
 * dialogs and log messages of failing runs. Helpers drive Swing components on the event thread,
 * wait while dismissing dialogs, and answer modal file choosers; draw pairs the Draw button with
 * waitClosingDialogs so each run has ended before the assertions. A logging handler, added once,
 * collects logger messages into a shared list that is emptied before each test, and closeForms
 * closes every form afterwards. Tests that change server registers restore them in finally blocks.
 */
package pde.controls;

import static org.junit.jupiter.api.Assertions.*;
import static pde.EditorFixture.onEdt;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pde.Constants;
import pde.EditorFixture;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeEyeDiagramReader;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemLib;

/**
 * Serdes Eye Width, opened the way the explorer opens it, on the simulated 8796 (Capella) and
 * 8619 (Sirius) switches. The eyes come from stubs/devsim/devices.txt: an opening of a width in
 * delay steps, where 80 steps span one unit interval (200 ps at Gen2, 125 ps at Gen3).
 */
public class PecSerdesEyeTest {

    /**
     * Fixture server, used directly to read and write registers and memory beneath the editor.
     */
    private static PdeRemLib server;
    /**
     * Messages logged through Constants.LOGGER; both the handler and the tests go through the
     * list's own lock.
     */
    private static final List<String> log = new ArrayList<String>();

    @BeforeAll
    static void start() throws Exception {
        EditorFixture.start();
        server = EditorFixture.server();
        // Added once for the whole class; clearLog empties the list before each test, so log
        // assertions see only that test's messages.
        Constants.LOGGER.addHandler(new Handler() {
            public void publish(LogRecord record) {
                synchronized (log) {
                    log.add(record.getMessage());
                }
            }

            public void flush() {
            }

            public void close() {
            }
        });
    }

    @BeforeEach
    void clearLog() {
        synchronized (log) {
            log.clear();
        }
    }

    @AfterEach
    void closeForms() throws Exception {
        EditorFixture.closingDialogs(() -> {
            // Closes the selected form until none is selected; the loop ends only if each close
            // changes the selection.
            while (PecFormManager.getMgr().getSelectedForm() != null) {
                PecFormManager.getMgr().closeSelectedForm();
            }
            return null;
        });
    }

    private static PdeDeviceKey key(String deviceId) {
        for (PdeDeviceKey key : PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys()) {
            // Compares four uppercase hex digits, so 0x8796 gives "8796"; the first key with that
            // device id is returned.
            if (String.format("%04X", key.getPciDeviceId()).equals(deviceId)) {
                return key;
            }
        }
        throw new AssertionError("no device " + deviceId);
    }

    private static PecUserFormControl open(String deviceId) throws Exception {
        return onEdt(() -> {
            // Opens the eye form in remote access mode, titled "Serdes Eye Width" followed by the
            // id, and takes it from the manager's selection.
            PecFormManager.getMgr().deviceOperationSelected(key(deviceId), DeviceOperations.SerdesEyeWidth, "Serdes Eye Width " + deviceId,
                    PdeDevice.PdeDeviceAccessMode.REMOTE, null);
            return PecFormManager.getMgr().getSelectedForm();
        });
    }

    /** Picks port, lane and voltage step on the eye form. */
    private static PecScoutSerdesEyeForm openLane(int port, int lane, int voltageStep) throws Exception {
        PecScoutSerdesEyeForm form = (PecScoutSerdesEyeForm) open("8796");
        onEdt(() -> {
            // The first combo box holds the port, the first spinner the lane and the second
            // spinner the voltage step, in component order.
            EditorFixture.find(form, JComboBox.class).get(0).setSelectedItem(port);
            List<JSpinner> spinners = EditorFixture.find(form, JSpinner.class);
            spinners.get(0).setValue(lane);
            spinners.get(1).setValue(voltageStep);
            return null;
        });
        return form;
    }

    private static AbstractButton button(java.awt.Container form, String text) {
        for (AbstractButton b : EditorFixture.find(form, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static void click(java.awt.Container form, String text) throws Exception {
        onEdt(() -> {
            button(form, text).doClick();
            return null;
        });
    }

    /** Waits for a condition while closing the dialogs that show; returns their titles. */
    private static List<String> waitClosingDialogs(Callable<Boolean> condition) throws Exception {
        List<String> titles = new ArrayList<String>();
        // Up to 1200 passes 100 ms apart, about two minutes.
        for (int i = 0; i < 1200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing()) {
                    titles.add(((Dialog) w).getTitle());
                    // The title is recorded now; disposal is queued on the event thread.
                    SwingUtilities.invokeLater(w::dispose);
                }
            }
            // Returns only when the condition holds and no dialog is showing, both checked in one
            // event-thread call, so a dialog that opens as the run ends is still caught.
            if (onEdt(() -> condition.call() && !dialogShowing())) {
                return titles;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in time");
    }

    private static boolean dialogShowing() {
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing()) {
                return true;
            }
        }
        return false;
    }

    /** Starts an action on the Swing thread and handles the modal dialog it opens. */
    private static void answering(Runnable action, Consumer<Dialog> handler) throws Exception {
        // Queued rather than run directly, because a modal dialog would block the caller until it
        // closed.
        SwingUtilities.invokeLater(action);
        // Takes the first showing dialog found within about 10 seconds and hands it to the handler
        // on the event thread.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing()) {
                    onEdt(() -> {
                        handler.accept((Dialog) w);
                        return null;
                    });
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog");
    }

    private static void saveAs(File file) throws Exception {
        // The action is empty because the callers have already queued the click that opens the
        // file chooser.
        answering(() -> {
        }, d -> {
            // Selects the file and approves it, as a user pressing Save would.
            JFileChooser chooser = EditorFixture.find(d, JFileChooser.class).get(0);
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }

    /** File > Save As of a form opened from a file, then File > Open of the new file. */
    @SuppressWarnings("unchecked")
    private static <T extends PecUserFormControl> T saveAsAndOpen(T offline, File file) throws Exception {
        return onEdt(() -> {
            // Saves the form as eye-diagram data, then opens the new file, which becomes the
            // selected form.
            PecActionManager.getInstance().saveFile(offline, file, IDeviceAccess.PdeDeviceAccessType.EYE_DIAGRAM);
            PecActionManager.getInstance().openFile(file);
            return (T) PecFormManager.getMgr().getSelectedForm();
        });
    }

    /** Draws with Click to Draw Eye and waits for the run to end. */
    private static List<String> draw(PecScoutSerdesEyeForm form) throws Exception {
        click(form, "Click to Draw Eye");
        // The run is over once the worker is done and the button is enabled again.
        return waitClosingDialogs(() -> form.backgroundWorker.isDone() && button(form, "Click to Draw Eye").isEnabled());
    }

    private static XYPlot plot(java.awt.Container form) {
        return EditorFixture.find(form, ChartPanel.class).get(0).getChart().getXYPlot();
    }

    /** The widest row of points without errors, in picoseconds. */
    private static double widestOpening(XYSeries noErrors) {
        // Points are grouped by y; each row's range runs from its lowest x to its highest, and the
        // result is the longest range. For points at y 0 with x 10, 40 and 25, the row spans 10 to
        // 40, a length of 30. A series with no points makes getAsDouble throw.
        Map<Double, Range> rows = new TreeMap<Double, Range>();
        for (int i = 0; i < noErrors.getItemCount(); i++) {
            double x = noErrors.getX(i).doubleValue();
            rows.merge(noErrors.getY(i).doubleValue(), new Range(x, x), Range::combine);
        }
        return rows.values().stream().mapToDouble(Range::getLength).max().getAsDouble();
    }

    /** Reads a register of a station's SerDes through its AHB mailbox, as the server serves it. */
    private static long ahbRead(long station, int quad, int bank, int register) throws Exception {
        // Puts quad, bank and register into fields of the mailbox word at station offset 0xBFC,
        // then reads back the low byte. For quad 1, bank 4 and register 0x2D the word is 0x200000
        // | 0x80000 | 0x2D00 = 0x282D00.
        server.memWrite(0, station + 0xBFC, (quad << 21) | (bank << 17) | (register << 8));
        return server.memRead(0, station + 0xBFC) & 0xFF;
    }

    // ------------------------------------------------------------------ jobs

    @Test
    void drawsTheEyeOfALaneAndTogglesToItsGradient() throws Exception {
        PecScoutSerdesEyeForm form = openLane(2, 1, 10);
        assertEquals(new ArrayList<String>(), draw(form));
        XYSeriesCollection scatter = (XYSeriesCollection) plot(form).getDataset();
        // Port 2 (Gen2) uses SerDes 8-11; its lane 1 is SerDes 9, 48 steps wide.
        assertEquals(48 * 200.0 / 80, widestOpening(scatter.getSeries(0)), 1e-9);

        // Toggling swaps in a different, gradient dataset that covers the same x range as the
        // scatter points.
        click(form, "Toggle Plot Type");
        assertTrue(form.isGradientPlot);
        XYDataset gradient = plot(form).getDataset();
        assertNotSame(scatter, gradient);
        // false takes the bounds from the x values alone, without intervals.
        Range scatterX = DatasetUtilities.findDomainBounds(scatter, false);
        Range gradientX = DatasetUtilities.findDomainBounds(gradient);
        assertEquals(scatterX.getLowerBound(), gradientX.getLowerBound(), 1e-9);
        assertEquals(scatterX.getUpperBound(), gradientX.getUpperBound(), 1e-9);

        // A second toggle returns to the scatter plot.
        click(form, "Toggle Plot Type");
        assertFalse(form.isGradientPlot);
    }

    @Test
    void cancelStopsTheRun() throws Exception {
        PecScoutSerdesEyeForm form = openLane(1, 0, 1);
        click(form, "Click to Draw Eye");
        // Cancel is pressed only after points start to arrive, so the run is stopped in the middle
        // of the scan.
        EditorFixture.waitFor(() -> form.dataList.size() > 0);
        onEdt(() -> {
            JButton cancel = (JButton) button(form, "Cancel");
            // doClick would fire only action events; dispatching MOUSE_CLICKED reaches the
            // button's mouse listeners.
            cancel.dispatchEvent(new MouseEvent(cancel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false));
            return null;
        });
        int size;
        // Samples the point count once a second until it stops changing; a stopped run leaves
        // fewer than 120 × 256 = 30720 points.
        do {
            size = form.dataList.size();
            Thread.sleep(1000);
        } while (size != form.dataList.size());
        // Port 1 runs at Gen3: 120 delays of 256 offsets when it is not stopped.
        assertTrue(size < 120 * 256);
        // A stopped run plots nothing, and the Draw button is enabled again.
        assertNull(plot(form).getDataset());
        assertTrue(onEdt(() -> button(form, "Click to Draw Eye").isEnabled()));
    }

    @Test
    void autoCalibrateSavesOneEyeFilePerLaneOfThePort() throws Exception {
        // Deletes eye files of port 2 left by an earlier run, so the files checked below come from
        // this run.
        File dir = new File(Constants.PDE_PATH + "8796_Serdes");
        for (int lane = 0; lane < 4; lane++) {
            new File(dir, "8796_2_" + lane + ".eye").delete();
        }
        PecScoutSerdesEyeForm form = openLane(2, 0, 10);
        onEdt(() -> {
            ((JCheckBox) button(form, "Check to run test on all active lanes")).setSelected(true);
            return null;
        });
        // The all-lanes run asks for confirmation in a modal dialog, which is answered Yes.
        answering(() -> button(form, "Click to Draw Eye").doClick(), d -> button(d, "Yes").doClick());
        // The run is over once the worker is done and auto calibration has ended.
        waitClosingDialogs(() -> form.backgroundWorker.isDone() && !form.isAutoCalibrating);

        try {
            for (int lane = 0; lane < 4; lane++) {
                // Item 1 of the read data is compared with the port, item 2 with the lane, and
                // item 9 is read as the list of points.
                ArrayList<Object> data = new PdeEyeDiagramReader(new File(dir, "8796_2_" + lane + ".eye").getPath()).getData();
                assertEquals("2", data.get(1));
                assertEquals(Integer.toString(lane), data.get(2));
                @SuppressWarnings("unchecked")
                List<SerdesPointPair> points = (List<SerdesPointPair>) data.get(9);
                // Counts the error-free points in the row at y 125.
                long open = points.stream().filter(p -> p.error == 0 && p.y == 125).count();
                // SerDes 9 (lane 1) is 48 steps wide, the others 56: one point more than steps.
                assertEquals(lane == 1 ? 49 : 57, open);
            }
        } finally {
            for (int lane = 0; lane < 4; lane++) {
                new File(dir, "8796_2_" + lane + ".eye").delete();
            }
            // Removed last, after its files, because File.delete fails on a directory that is not
            // empty.
            dir.delete();
        }
    }

    @Test
    void savedWaveformOpensOfflineWithTheSameEye() throws Exception {
        PecScoutSerdesEyeForm form = openLane(2, 1, 10);
        draw(form);
        // Saving to "lane1" writes "lane1.eye", which is awaited below.
        File file = new File(Files.createTempDirectory("eye").toFile(), "lane1");
        // Queued so the modal file chooser does not block the test thread; saveAs then answers it.
        SwingUtilities.invokeLater(() -> button(form, "Save waveform").doClick());
        saveAs(file);
        File saved = new File(file.getPath() + ".eye");
        // The file is written after the chooser closes, so its size is polled.
        EditorFixture.waitFor(() -> saved.length() > 0);

        PecScoutSerdesEyeForm offline = onEdt(() -> {
            PecActionManager.getInstance().openFile(saved);
            return (PecScoutSerdesEyeForm) PecFormManager.getMgr().getSelectedForm();
        });
        // A form opened from a file is offline and cannot draw.
        assertEquals(PdeDevice.PdeDeviceAccessMode.OFFLINE, offline.getDeviceAccessMode());
        assertFalse(button(offline, "Click to Draw Eye").isEnabled());
        // Saving the offline form and opening the copy must give a new form with the same data.
        PecScoutSerdesEyeForm reopened = saveAsAndOpen(offline, new File(saved.getParentFile(), "again.eye"));
        assertNotSame(offline, reopened);
        XYSeriesCollection online = (XYSeriesCollection) plot(form).getDataset();
        // Both offline forms restore the port and lane, and plot the same points as the live form,
        // series by series.
        for (PecScoutSerdesEyeForm shownForm : Arrays.asList(offline, reopened)) {
            assertEquals("2", EditorFixture.find(shownForm, JComboBox.class).get(0).getSelectedItem());
            assertEquals(1, EditorFixture.find(shownForm, JSpinner.class).get(0).getValue());
            XYSeriesCollection shown = (XYSeriesCollection) plot(shownForm).getDataset();
            for (int s = 0; s < online.getSeriesCount(); s++) {
                assertEquals(online.getSeries(s).getItems(), shown.getSeries(s).getItems());
            }
        }
    }

    @Test
    void otherFamilyRunsTheEyeTestPicksALaneAndSavesIt() throws Exception {
        PecSerDesEyePatternControl form = (PecSerDesEyePatternControl) open("8619");
        // The 8619 gets a different eye control class from the 8796.
        assertTrue(form instanceof PecSiriusSerDesEyePatternControl);
        onEdt(() -> {
            // Selects port 1 and runs the eye test on it.
            EditorFixture.find(form, JComboBox.class).get(0).setSelectedItem(1);
            button(form, "Run Eye Test").doClick();
            return null;
        });
        SerdesEyeResultsPanel results = EditorFixture.find(form, SerdesEyeResultsPanel.class).get(0);
        // Four result rows, one for each lane of port 1.
        waitClosingDialogs(() -> results.getLaneResultTableModel().getRowCount() == 4);
        // Port 1 (Gen2) uses SerDes 4-7, 52 steps wide but SerDes 5 (lane 1), 44.
        assertEquals("130.0", results.getLaneResultTableModel().getValueAt(0, 1));
        // 52 × 200 / 80 = 130 ps for lane 0, and 44 × 200 / 80 = 110 ps for lane 1.
        assertEquals("110.0", results.getLaneResultTableModel().getValueAt(1, 1));

        onEdt(() -> {
            // Selecting lane 1's row loads its points into dataList, which is also the series the
            // chart plots.
            results.setSelectedRow(1);
            return null;
        });
        assertEquals(55.0, form.dataList.getX(2).doubleValue(), 1e-9);
        assertSame(form.dataList, ((XYSeriesCollection) plot(form).getDataset()).getSeries(0));

        File file = new File(Files.createTempDirectory("eye").toFile(), "sirius.eye");
        // The same queued click and chooser answer as for the 8796 form.
        SwingUtilities.invokeLater(() -> button(form, "Save waveform").doClick());
        saveAs(file);
        EditorFixture.waitFor(() -> file.length() > 0);
        PecSerDesEyePatternControl offline = onEdt(() -> {
            PecActionManager.getInstance().openFile(file);
            return (PecSerDesEyePatternControl) PecFormManager.getMgr().getSelectedForm();
        });
        assertEquals(PdeDevice.PdeDeviceAccessMode.OFFLINE, offline.getDeviceAccessMode());
        // The offline form reads back the same points that the live run produced.
        assertEquals(form.dataList.getItems(), offline.dataList.getItems());
        PecSerDesEyePatternControl reopened = saveAsAndOpen(offline, new File(file.getParentFile(), "again.eye"));
        assertNotSame(offline, reopened);
        assertEquals(form.dataList.getItems(), reopened.dataList.getItems());
        // The lane result table is restored from the file as well.
        assertEquals("110.0", EditorFixture.find(reopened, SerdesEyeResultsPanel.class).get(0)
                .getLaneResultTableModel().getValueAt(1, 1));
    }

    // ------------------------------------------------------------------ rules and errors

    @Test
    void lanesThatAreNotLinkedGiveTheCodesMessage() throws Exception {
        // Port 3 of the 8796 has its link down: its lanes can be picked, but have no eye.
        PecScoutSerdesEyeForm form = openLane(3, 2, 10);
        // Drawing port 3 shows the Serdes Eye dialog, and the log holds the hint about the link.
        assertTrue(draw(form).contains("PDE : Serdes Eye"));
        synchronized (log) {
            assertTrue(log.contains("Failed to fit the eye into the delay chain range, make sure the lane is linked."));
        }

        // Port 2 of the 8619 trained two of its four lanes.
        PecSerDesEyePatternControl sirius = (PecSerDesEyePatternControl) open("8619");
        SerdesEyeResultsPanel results = EditorFixture.find(sirius, SerdesEyeResultsPanel.class).get(0);
        onEdt(() -> {
            EditorFixture.find(sirius, JComboBox.class).get(0).setSelectedItem(2);
            button(sirius, "Run Eye Test").doClick();
            return null;
        });
        // Waits for all four rows and for the Run button to be enabled again, which marks the end
        // of the run.
        List<String> dialogs = waitClosingDialogs(() -> results.getLaneResultTableModel().getRowCount() == 4
                && button(sirius, "Run Eye Test").isEnabled());
        assertTrue(dialogs.contains("PDE : Serdes Eye"));
        // Lane 3 reads 0.0, while lane 1 measures 100.0, that is 40 steps at 200 / 80 ps each.
        assertEquals("0.0", results.getLaneResultTableModel().getValueAt(3, 1));
        assertEquals("100.0", results.getLaneResultTableModel().getValueAt(1, 1));
    }

    @Test
    void aPortWithoutLanesCannotBeDrawn() throws Exception {
        // Clears the bits of mask 0x3F0 in port 3's config dword at 0x74, after which the form
        // disables both Draw and Cancel for that port; the saved value is written back in finally.
        long capabilities = server.configRead(3, 0x74);
        server.configWrite(3, 0x74, capabilities & ~0x3F0L);
        try {
            PecScoutSerdesEyeForm form = (PecScoutSerdesEyeForm) open("8796");
            onEdt(() -> {
                EditorFixture.find(form, JComboBox.class).get(0).setSelectedItem(3);
                return null;
            });
            assertFalse(button(form, "Click to Draw Eye").isEnabled());
            assertFalse(button(form, "Cancel").isEnabled());
        } finally {
            server.configWrite(3, 0x74, capabilities);
        }
    }

    @Test
    void aRateTheEyeCannotBeRenderedForEndsTheRun() throws Exception {
        // Port 2's config dword at 0x78 is saved so it can be restored.
        long status = server.configRead(2, 0x78);
        PdeMgrFactory.getInstance().getDeviceManager().getDevice(key("8796"), PdeDevice.PdeDeviceAccessMode.REMOTE);
        // Clearing the bits of mask 0xF0000 leaves a rate the eye cannot be drawn for, which the
        // log names gen0.
        server.configWrite(2, 0x78, status & ~0xF0000L);
        try {
            // The port info is rebuilt after the write, and again in finally after the restore, so
            // the form built next sees the register's current state.
            PdeMgrFactory.getInstance().getDeviceManager().getDevice(key("8796"), PdeDevice.PdeDeviceAccessMode.REMOTE).buildPortInfo(true);
            PecScoutSerdesEyeForm form = openLane(2, 1, 10);
            assertTrue(draw(form).contains("PDE : Serdes Eye"));
            // No points are gathered before the run ends.
            assertEquals(0, form.dataList.size());
            synchronized (log) {
                assertTrue(log.contains("Cannot render eye for rate gen0, exiting\n\n"));
            }
        } finally {
            server.configWrite(2, 0x78, status);
            PdeMgrFactory.getInstance().getDeviceManager().getDevice(key("8796"), PdeDevice.PdeDeviceAccessMode.REMOTE).buildPortInfo(true);
        }
    }

    @Test
    void aReversedStationDrawsTheLastLaneAndTheLaneRegistersAreRestored() throws Exception {
        // Station 3 (port 12, SerDes 0-7) has its lanes reversed: lane 0 is SerDes 7, 64 steps
        // wide at Gen3, where the others are 56.
        PecScoutSerdesEyeForm form = openLane(12, 0, 10);
        // Writes 0x11 in the low byte with bit 0x800000 set, using ahbRead's field layout for quad
        // 1, bank 4, register 0x2D of station 0xC000: 0x800000 | 0x282D00 | 0x11 = 0xA82D11.
        // Reading 0x11 after the run shows the run put this value back.
        server.memWrite(0, 0xC000 + 0xBFC, 0x800000 | (1 << 21) | (4 << 17) | (0x2D << 8) | 0x11);
        draw(form);
        // 64 steps times 125 ps over 80 steps is 100 ps.
        assertEquals(64 * 125.0 / 80, widestOpening(((XYSeriesCollection) plot(form).getDataset()).getSeries(0)), 1e-9);
        // SerDes 7 is lane 3 (bank 4) of quad 1; the run leaves its registers as it found them.
        assertEquals(0x11, ahbRead(0xC000, 1, 4, 0x2D));
        // The other lane registers read 0 after the run, as they did before it.
        assertEquals(0, ahbRead(0xC000, 1, 4, 0x2E));
        assertEquals(0, ahbRead(0xC000, 1, 4, 0x30));
        assertEquals(0, ahbRead(0xC000, 1, 5, 0x8E));
    }
}
