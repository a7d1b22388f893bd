/*
 * Drives the Program EEPROM form end to end against the fixture's remote server. An image is
 * burned into a device, saved to a .bin through the EEPROM editor, and the device EEPROM is then
 * changed; the form is pointed at the file and run. The static fields are set once in start and
 * shared by every test, so all tests reuse the same open form and device. program runs the write
 * on the event thread and answers each modal dialog from a title/button list, then waits for the
 * form to clear its file field. Tests compare the device EEPROM before and after to show whether a
 * write happened.
 */
package pde.controls;

import static org.junit.jupiter.api.Assertions.*;
import static pde.EditorFixture.onEdt;
import static pde.controls.PecEepromEditorTest.burn;
import static pde.controls.PecEepromEditorTest.eeprom;
import static pde.controls.PecEepromEditorTest.image;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pde.EditorFixture;
import pde.controls.model.PecEepromEditorTableModel;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemLib;

/**
 * Tools > Program EEPROM: a .bin image made by the EEPROM editor written into the switch's
 * EEPROM, with the checks before the write.
 */
public class PecProgramEepromTest {

    /**
     * Remote server of the fixture, passed to burn and eeprom to set and read the device's EEPROM
     * directly.
     */
    private static PdeRemLib server;
    /**
     * Device whose PCI device id is 0x8796; if several match, the last one listed wins, and if
     * none match it stays null.
     */
    private static PdeDeviceKey key;
    /**
     * The single Program EEPROM form opened in start and reselected each time an editor opened by
     * a test is closed.
     */
    private static PecProgramEeprom form;
    /**
     * Temporary directory that holds every .bin file the tests write.
     */
    private static File dir;

    @BeforeAll
    static void start() throws Exception {
        EditorFixture.start();
        server = EditorFixture.server();
        for (PdeDeviceKey k : PdeMgrFactory.getInstance().getDeviceManager().getRemoteDeviceKeys()) {
            if (k.getPciDeviceId() == 0x8796) {
                key = k;
            }
        }
        // Opening the form through its action and reading it back as the selected form run
        // together on the event thread, since both touch Swing state.
        form = onEdt(() -> {
            PecActionManager.getInstance().getProgramEepromAction().actionPerformed(null);
            return (PecProgramEeprom) PecFormManager.getMgr().getSelectedForm();
        });
        // Waits until the device table has rows, because pick selects row 0.
        EditorFixture.waitFor(() -> EditorFixture.find(form, PecDeviceKeyTable.class).get(0).getRowCount() > 0);
        dir = Files.createTempDirectory("program").toFile();
    }

    /** A .bin saved by the EEPROM editor from the records of an image. */
    private static File saved(String name, byte[] records) throws Exception {
        // The records go onto the device first, so the editor opened next reads them from it and
        // saves them as the .bin.
        burn(server, key, records);
        File bin = new File(dir, name + ".bin");
        onEdt(() -> {
            // Opens an EEPROM editor on the device, saves it as BIN and closes it, then reselects
            // the Program EEPROM form so later lookups on form act on the tab in front.
            PecFormManager.getMgr().deviceOperationSelected(key, DeviceOperations.EepromEditor, name, PdeDevice.PdeDeviceAccessMode.REMOTE, null);
            PecUserFormControl editor = PecFormManager.getMgr().getSelectedForm();
            PecActionManager.getInstance().saveFile(editor, bin, IDeviceAccess.PdeDeviceAccessType.BIN);
            PecFormManager.getMgr().closeSelectedForm();
            PecFormManager.getMgr().getContentManager().getContent(form.getFormKey()).setSelected(true);
            return null;
        });
        return bin;
    }

    private static JButton button(String text) {
        // Throws NoSuchElementException if no button has exactly this text.
        return EditorFixture.find(form, JButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
    }

    private static JTextField fileField() {
        // The file path field is taken to be the first text field found in the form.
        return EditorFixture.find(form, JTextField.class).get(0);
    }

    /** Picks the switch and the file, the file through Browse. */
    private static void pick(File bin) throws Exception {
        onEdt(() -> {
            // Selects the first device row; the first test checks that this row is the 8796
            // device.
            EditorFixture.find(form, PecDeviceKeyTable.class).get(0).setRowSelectionInterval(0, 0);
            return null;
        });
        // Browse opens a modal file chooser, so the click and the answer to the dialog go through
        // the shared answering helper.
        answering(() -> {
            button("Browse...").doClick();
            return null;
        }, dialog -> {
            JFileChooser chooser = EditorFixture.find(dialog, JFileChooser.class).get(0);
            chooser.setSelectedFile(bin);
            chooser.approveSelection();
        });
        // The chosen path must now show in the file field, which program later watches to detect
        // the end of a job.
        assertEquals(bin.getAbsolutePath(), fileField().getText());
    }

    private static void answering(Callable<?> code, java.util.function.Consumer<Dialog> answer) throws Exception {
        PecEepromEditorTest.answering(code, answer);
    }

    /** In place of a button: the dialog is closed. */
    private static final String CLOSE = "(close)";

    /**
     * Presses PROGRAM EEPROM and answers the dialogs it opens, in order: their titles, each
     * followed by the button pressed; returns when the form is clean again.
     */
    private static void program(String... titleAndButton) throws Exception {
        // Holds any exception thrown by programEeprom on the event thread, rethrown here once
        // every dialog has been answered.
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        // Posted without waiting, so this thread stays free to answer the modal dialogs
        // programEeprom opens.
        SwingUtilities.invokeLater(() -> {
            try {
                form.programEeprom();
            } catch (Exception e) {
                failure.set(e);
            }
        });
        // Entries are read in pairs: for ("Revision Mismatch", "Yes", "Write Confirmation",
        // CLOSE), i = 0 presses Yes on the first dialog and i = 2 closes the second.
        for (int i = 0; i < titleAndButton.length; i += 2) {
            String title = titleAndButton[i];
            AtomicReference<Dialog> shown = new AtomicReference<Dialog>();
            EditorFixture.waitFor(() -> {
                // Takes any showing modal dialog; if several show, the last one in
                // Window.getWindows is used.
                for (Window w : Window.getWindows()) {
                    if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal()) {
                        shown.set((Dialog) w);
                    }
                }
                return shown.get() != null;
            });
            assertEquals(title, shown.get().getTitle());
            String pressed = titleAndButton[i + 1];
            onEdt(() -> {
                if (pressed.equals(CLOSE)) {
                    // WINDOW_CLOSING mimics closing the dialog from its frame, without pressing
                    // any of its buttons.
                    shown.get().dispatchEvent(new WindowEvent(shown.get(), WindowEvent.WINDOW_CLOSING));
                } else {
                    EditorFixture.find(shown.get(), JButton.class).stream().filter(b -> pressed.equals(b.getText())).findFirst().get().doClick();
                }
                return null;
            });
            // Waits for the dialog to go away so the next pass does not pick it up again.
            EditorFixture.waitFor(() -> !shown.get().isShowing());
        }
        // Returns only after the form clears its file field, and only then rethrows a failure from
        // programEeprom.
        EditorFixture.waitFor(() -> fileField().getText().isEmpty());
        if (failure.get() != null) {
            throw failure.get();
        }
    }

    // ------------------------------------------------------------------ jobs

    @Test
    void programsTheSwitchFromAnImageOfTheEepromEditor() throws Exception {
        // The image is saved to the .bin while the device holds it; the device is burned with
        // image(0) before programming, so the later equality shows the bytes came from the file.
        File bin = saved("image", image(0x80, 0x1010, 0xE0000000L, 0xC300, 0x5L));
        // Row 0 must be 8796 and row 1 8619, the order pick relies on when it selects row 0.
        assertEquals(Arrays.asList("8796", "8619"), onEdt(() -> {
            PecDeviceKeyTable table = EditorFixture.find(form, PecDeviceKeyTable.class).get(0);
            return Arrays.asList(table.getValueAt(0, 0), table.getValueAt(1, 0));
        }));
        burn(server, key, image(0));
        pick(bin);
        program("Write Confirmation", "Yes");
        // The device EEPROM must now match the .bin byte for byte, and the status label must show
        // the finished write.
        assertArrayEquals(Files.readAllBytes(bin.toPath()), eeprom(server, key));
        assertTrue(EditorFixture.find(form, JLabel.class).stream().anyMatch(l -> "Writing to EEPROM - DONE  Percent Done: 100".equals(l.getText())));

        // Reopening an editor on the device checks the records read back: two records, the first
        // with value E0000000.
        PecEepromEditorForm editor = onEdt(() -> {
            PecFormManager.getMgr().deviceOperationSelected(key, DeviceOperations.EepromEditor, "programmed", PdeDevice.PdeDeviceAccessMode.REMOTE, null);
            return (PecEepromEditorForm) PecFormManager.getMgr().getSelectedForm();
        });
        assertEquals(2, EditorFixture.model(editor, PecEepromEditorTableModel.class).getEepromRecordCount());
        assertEquals("E0000000", EditorFixture.model(editor, PecEepromEditorTableModel.class).getRow(0).getValue());
        onEdt(() -> {
            PecFormManager.getMgr().closeSelectedForm();
            PecFormManager.getMgr().getContentManager().getContent(form.getFormKey()).setSelected(true);
            return null;
        });
    }

    @Test
    void anImageOfAnotherDeviceIdOrRevisionIsWrittenOnlyWhenConfirmed() throws Exception {
        // Saves two images differing from the device in id and in revision, then burns a third
        // whose read-back is the reference for "nothing written".
        File otherId = saved("otherId", image(0, 0x0, 0x872510B5L));
        File otherRevision = saved("otherRevision", image(0, 0x8, 0x060400BBL));
        byte[] before = image(0, 0x300, 0x1L);
        burn(server, key, before);
        // The reference is what the device reports, not the records passed to burn.
        byte[] unchanged = eeprom(server, key);

        pick(otherId);
        // Declining the WARNING dialog leaves the EEPROM as it was.
        program("WARNING!", "No");
        assertArrayEquals(unchanged, eeprom(server, key));

        pick(otherRevision);
        // Accepting the revision mismatch but closing the confirmation still writes nothing.
        program("Revision Mismatch", "Yes", "Write Confirmation", CLOSE);
        assertArrayEquals(unchanged, eeprom(server, key));

        pick(otherRevision);
        // Only Yes to both dialogs writes the file.
        program("Revision Mismatch", "Yes", "Write Confirmation", "Yes");
        assertArrayEquals(Files.readAllBytes(otherRevision.toPath()), eeprom(server, key));
    }

    @Test
    void aTruncatedImageIsRefusedAndAMissingFileCannotBeProgrammed() throws Exception {
        File bin = saved("whole", image(0, 0x300, 0x1L, 0x304, 0x2L));
        File truncated = new File(dir, "truncated.bin");
        // Keeps only the first 10 bytes of a valid image.
        Files.write(truncated.toPath(), Arrays.copyOf(Files.readAllBytes(bin.toPath()), 10));
        byte[] unchanged = eeprom(server, key);
        pick(truncated);
        // programEeprom is called directly and the titles of the dialogs it raised are collected,
        // one of which must be the error.
        List<String> dialogs = EditorFixture.closingDialogs(() -> {
            form.programEeprom();
            return null;
        });
        assertTrue(dialogs.contains("PDE : Program Eeprom Error"));
        assertArrayEquals(unchanged, eeprom(server, key));
        // After the refusal the file field is cleared just as after a completed job.
        assertEquals("", fileField().getText());

        onEdt(() -> {
            // A path to a file that does not exist disables PROGRAM EEPROM; an existing file
            // enables it again.
            fileField().setText(new File(dir, "missing.bin").getAbsolutePath());
            return null;
        });
        assertFalse(button("PROGRAM EEPROM").isEnabled());
        onEdt(() -> {
            fileField().setText(bin.getAbsolutePath());
            return null;
        });
        assertTrue(button("PROGRAM EEPROM").isEnabled());
    }
}
