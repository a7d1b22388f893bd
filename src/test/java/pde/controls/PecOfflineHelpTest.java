/*
 * Tests Offline Mode, the License Wizard, Help and About by firing the same actions and list
 * clicks a user would, then checking the tabs, windows and settings that result. clickOfflineType
 * makes the Offline Mode tool window active and waits until its list is laid out. It then selects
 * the type, sends a click inside the type's cell, and returns the text of any dialogs it closed
 * along the way. The tab, row, showing and find helpers then look up the opened content by title,
 * register rows by name, and windows by class and dialog title.
 */
package pde.controls;

import static org.junit.jupiter.api.Assertions.*;
import static pde.EditorFixture.onEdt;

import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.noos.xing.mydoggy.Content;
import org.noos.xing.mydoggy.ContentManager;

import pde.Constants;
import pde.EditorFixture;
import pde.editor.PexDeviceEditorMainFrame;
import pde.controls.model.PecRegisterEditorTableModel;
import pde.device.lib.PdeDevice;
import pde.manager.PdeApplicationSettingMgr;
import pde.manager.PdeMgrFactory;

/**
 * Offline Mode, the License Wizard, Help and About, through the tool window and the actions as
 * the main frame wires them.
 */
public class PecOfflineHelpTest {

    @BeforeAll
    static void start() throws Exception {
        EditorFixture.start();
    }

    private static ContentManager contents() {
        return PecFormManager.getMgr().getContentManager();
    }

    private static JList offlineList() {
        // The first list inside the main frame's offline device selector.
        return EditorFixture.find(PexDeviceEditorMainFrame.deviceSelectorOffline, JList.class).get(0);
    }

    /** Clicks a device type in the Offline Mode list, as the user does. */
    private static List<String> clickOfflineType(String type) throws Exception {
        onEdt(() -> {
            // Activating the tool window shows it, so the list gets a size; without one,
            // getCellBounds gives no usable rectangle.
            EditorFixture.toolWindow("Offline Mode").setActive(true);
            return null;
        });
        EditorFixture.waitFor(() -> offlineList().isShowing() && offlineList().getWidth() > 0);
        return EditorFixture.closingDialogs(() -> {
            JList list = offlineList();
            // Keeps the last matching index. An unknown type leaves -1, for which getCellBounds
            // returns null and the click line fails.
            int index = -1;
            for (int i = 0; i < list.getModel().getSize(); i++) {
                if (list.getModel().getElementAt(i).toString().equals(type)) {
                    index = i;
                }
            }
            list.setSelectedIndex(index);
            Rectangle cell = list.getCellBounds(index, index);
            // Sends a one-click event 2 pixels inside the cell, since setting the selection by
            // itself does not open the forms.
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                    cell.x + 2, cell.y + 2, 1, false));
            return null;
        });
    }

    /**
     * Returns null when no content has that title, which lets tests check that a form was not
     * opened.
     */
    private static Content tab(String title) throws Exception {
        return onEdt(() -> {
            for (Content content : contents().getContents()) {
                if (content.getTitle().equals(title)) {
                    return content;
                }
            }
            return null;
        });
    }

    private static int row(PecRegisterEditorTableModel model, String name) {
        for (int i = 0; i < model.getRowCount(); i++) {
            if (model.getRow(i).getName().equals(name)) {
                return i;
            }
        }
        // Fails loudly so that a renamed register shows up as a missing row, not as a wrong value.
        throw new AssertionError("no row " + name);
    }

    private static <T extends Window> T showing(Class<T> type, String title) throws Exception {
        EditorFixture.waitFor(() -> find(type, title) != null);
        // Waits on the test thread, then fetches again on the EDT to return the window.
        return onEdt(() -> find(type, title));
    }

    private static <T extends Window> T find(Class<T> type, String title) {
        for (Window w : Window.getWindows()) {
            // Non-dialog windows match on class alone; dialogs must also match the title.
            if (type.isInstance(w) && w.isShowing() && (!(w instanceof Dialog) || ((Dialog) w).getTitle().equals(title))) {
                return type.cast(w);
            }
        }
        return null;
    }

    @Test
    void offlineTypeOpensWithDefaults() throws Exception {
        // No dialog is shown while opening. Both editor tabs open in offline mode with default
        // register values.
        assertTrue(clickOfflineType("PexPciType0").isEmpty());
        assertNotNull(tab("MemoryMapped-Registers {PexPciType0}"));
        PecDeviceEditorForm form = (PecDeviceEditorForm) tab("PCI/PCIe Config-Registers {PexPciType0}").getComponent();
        assertEquals(PdeDevice.PdeDeviceAccessMode.OFFLINE, form.getDeviceAccessMode());
        PecRegisterEditorTableModel model = form.tableModel;
        assertEquals("FFFFFFFF", model.getRow(row(model, "Vendor and Device ID")).getValue());
        assertEquals("00100000", model.getRow(row(model, "Command and Status")).getValue());
    }

    @Test
    void offlineChoiceIsKeptAndRestoredWithoutOpeningForms() throws Exception {
        clickOfflineType("PexPciType1");
        assertNotNull(tab("PCI/PCIe Config-Registers {PexPciType1}"));
        // The chosen type is stored under OfflineDeviceType.
        assertEquals("PexPciType1", PdeMgrFactory.getInstance().getAppSettingManager().getObjectByKey(
                PdeApplicationSettingMgr.ApplicationSettingType.OfflineDeviceType.toString()));
        int open = onEdt(() -> {
            // Removes every tab and clears the selection, then reloads the selector from the
            // stored setting. The 0 returned means reloading restores the selection without
            // opening any form.
            while (contents().getContentCount() > 0) {
                contents().removeContent(0);
            }
            offlineList().clearSelection();
            PexDeviceEditorMainFrame.deviceSelectorOffline.initControlPropertiesFromDb();
            return contents().getContentCount();
        });
        assertEquals("PexPciType1", onEdt(() -> offlineList().getSelectedValue().toString()));
        assertEquals(0, open);
    }

    @Test
    void switchTypeOpensOnlyTheFormsThatCanShowItOffline() throws Exception {
        // Pex8796 opens its memory-mapped editor with the id value, but not the GenMon form.
        assertTrue(clickOfflineType("Pex8796").isEmpty());
        PecVarAddrMmapEditorForm mmap = (PecVarAddrMmapEditorForm) tab("MemoryMapped-Registers {Pex8796}").getComponent();
        PecRegisterEditorTableModel model = mmap.tableModel;
        assertEquals("879610B5", model.getRow(row(model, "Vendor and Device ID")).getValue());
        assertNull(tab("PLX GenMon {Pex8796}"));
    }

    /** Checks a licence file in the wizard, as the user does; returns what the wizard says. */
    private static String check(PecLicenseWizard wizard, String file) {
        // The path goes into the wizard's first text field. The result is read from its third
        // label, index 2.
        EditorFixture.find(wizard.getContentPane(), JTextField.class).get(0).setText(file);
        for (JButton b : EditorFixture.find(wizard.getContentPane(), JButton.class)) {
            if (b.getText().equals("Check License")) {
                b.doClick();
            }
        }
        return EditorFixture.find(wizard.getContentPane(), JLabel.class).get(2).getText();
    }

    @Test
    void licenseWizardRefusesTheLicense() throws Exception {
        // The current licence is kept so the test can check that a refused file leaves it
        // unchanged.
        String licence = Constants.getPdeLicense();
        File file = File.createTempFile("pde", ".lic");
        Files.write(file.toPath(), "8796|8747".getBytes("UTF-8"));
        onEdt(() -> {
            PecActionManager.getInstance().getLicenseWizardAction().actionPerformed(null);
            return null;
        });
        PecLicenseWizard wizard = showing(PecLicenseWizard.class, "License Wizard");
        String message = onEdt(() -> check(wizard, file.getAbsolutePath()));
        assertTrue(message.contains("The license was refused"), message);
        assertEquals(licence, Constants.getPdeLicense());

        // Appending "x" names a file that does not exist. The wizard is hidden in the same EDT
        // task so it does not stay open.
        assertEquals("Unable to read " + file.getAbsolutePath() + "x.", onEdt(() -> {
            String unread = check(wizard, file.getAbsolutePath() + "x");
            wizard.setVisible(false);
            return unread;
        }));
    }

    @Test
    void helpShowsTheHelpPageAndCloses() throws Exception {
        onEdt(() -> {
            PecActionManager.getInstance().getHelpAction().actionPerformed(null);
            return null;
        });
        PecBrowserForm help = showing(PecBrowserForm.class, "PDE Help");
        JEditorPane page = EditorFixture.find(help, JEditorPane.class).get(0);
        // The page text can arrive after the window shows, so the test polls until it contains the
        // expected words.
        EditorFixture.waitFor(() -> page.getDocument().getText(0, page.getDocument().getLength()).contains("License Wizard"));
        onEdt(() -> {
            help.dispose();
            return null;
        });
        assertNull(onEdt(() -> find(PecBrowserForm.class, "PDE Help")));
    }

    @Test
    void aboutShowsTheBuildDateAndIconAndCloses() throws Exception {
        // Queued with invokeLater rather than run through onEdt, so the test thread is not held
        // while the About dialog is up.
        SwingUtilities.invokeLater(() -> PecActionManager.getInstance().getAboutAction().actionPerformed(null));
        Dialog about = showing(Dialog.class, "About");
        JOptionPane pane = EditorFixture.find(about, JOptionPane.class).get(0);
        // The option pane's message must carry the build date constant, and the pane must have an
        // icon.
        assertTrue(pane.getMessage().toString().contains("Build date: " + Constants.BUILD_DATE));
        assertNotNull(pane.getIcon());
        onEdt(() -> {
            about.dispose();
            return null;
        });
        assertNull(onEdt(() -> find(Dialog.class, "About")));
    }
}
