/*
 * Tests the device editor two ways: inside this JVM through EditorFixture, which is started once
 * before all tests, and as child java processes that get the same class path and the server port
 * as pde.server.port. In-process checks read Swing state and fire actions through onEdt, so they
 * run on the event thread. The child-process tests give the editor a "work" folder inside a temp
 * directory. They read its log from logs in that folder's parent. The exit test runs two editors
 * in turn in one folder, so the second start loads the workspace.xml the first one wrote.
 */
package pde.editor;

import static org.junit.jupiter.api.Assertions.*;
import static pde.EditorFixture.onEdt;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.noos.xing.mydoggy.ContentManager;

import pde.EditorFixture;
import pde.controls.PecActionManager;
import pde.controls.PecFormManager;
import pde.controls.PecTreeViewForm;
import pde.manager.DeviceOperations;

/**
 * The editor starts against a server, shows its devices and the Tree View tab, follows the
 * selected tab with its actions, and exits (as its own process).
 */
public class PexDeviceEditorTest {

    @BeforeAll
    static void start() throws Exception {
        // The in-process tests rely on the editor window, its tabs and the four devices this start
        // provides.
        EditorFixture.start();
    }

    private static ContentManager contents() {
        return PecFormManager.getMgr().getContentManager();
    }

    @Test
    void opensWithMenusDevicesAndTreeView() throws Exception {
        JMenuBar menus = onEdt(() -> PexDeviceEditor.mainFrame.getJMenuBar());
        assertEquals("File", menus.getMenu(0).getText());
        assertEquals("Tools", menus.getMenu(1).getText());
        assertEquals("Help", menus.getMenu(2).getText());
        // Four rows are expected, the same count the Tree View root shows below.
        assertEquals(4, onEdt(() -> PexDeviceEditorMainFrame.deviceExplorer.getRemoteDeviceList().getDeviceKeyTable().getRowCount()));
        assertNotNull(EditorFixture.toolWindow("Offline Mode"));
        PecTreeViewForm tree = (PecTreeViewForm) EditorFixture.startupTab.getComponent();
        assertEquals(DeviceOperations.TreeView.getOperationDescription(), EditorFixture.startupTab.getTitle());
        // The Tree View form's first child is a scroll pane whose viewport holds the JTree.
        JTree jtree = (JTree) ((javax.swing.JScrollPane) tree.getComponent(0)).getViewport().getView();
        assertEquals(4, jtree.getModel().getChildCount(jtree.getModel().getRoot()));
    }

    @Test
    void actionsFollowTheTabAndClosingTheLastTabDisablesThem() throws Exception {
        PecActionManager actions = PecActionManager.getInstance();
        onEdt(() -> {
            // Selecting content 0 before each close makes it the tab the close action acts on; the
            // loop ends once no content is left.
            while (contents().getContentCount() > 0) {
                contents().getContent(0).setSelected(true);
                actions.getFileCloseAction().actionPerformed(null);
            }
            return null;
        });
        assertFalse(actions.getRefreshAction().isEnabled());
        assertFalse(actions.getFileSaveAsAction().isEnabled());

        DeviceOperations op = DeviceOperations.TreeView;
        onEdt(() -> {
            // Opens one Tree View tab for device key (0, -1) in remote mode. The assertions that
            // follow expect refresh and close to be enabled for it, while save-as and search stay
            // disabled.
            PecFormManager.getMgr().deviceOperationSelected(new pde.device.lib.PdeDeviceKey(0, -1), op,
                    op.getOperationDescription(), pde.device.lib.PdeDevice.PdeDeviceAccessMode.REMOTE, null);
            return null;
        });
        assertEquals(1, contents().getContentCount());
        assertFalse(actions.getFileSaveAsAction().isEnabled());
        assertFalse(actions.getSearchAction().isEnabled());
        assertTrue(actions.getRefreshAction().isEnabled());
        assertTrue(actions.getFileCloseAction().isEnabled());
    }

    // ------------------------------------------------------------------ as its own process

    /** Starts the editor in a child process; the driver exits it once it is up. */
    private static Process editor(File dir, String mainClass, int port) throws Exception {
        // Runs the same java executable with this JVM's class path; output and errors go to
        // out.txt in the working directory, and the call returns without waiting.
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-Dpde.server.port=" + port);
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(mainClass);
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
    }

    @Test
    void exitSavesTheWorkspaceWhichTheNextStartRestores() throws Exception {
        int port = EditorFixture.start();
        File dir = Files.createTempDirectory("editor").toFile();
        File work = new File(dir, "work");
        work.mkdir();
        // ExitDriver would end with code 3 after 20 s, so an exit value of 0 within 60 s shows
        // that File > Exit ended the process.
        Process first = editor(work, ExitDriver.class.getName(), port);
        assertTrue(first.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, first.exitValue());
        // The exit must leave a non-empty workspace.xml in the working directory.
        assertTrue(new File(work, "workspace.xml").length() > 0);

        // No server on this port: the window opens all the same and the log tells why the
        // device list is empty.
        Process second = editor(work, PexDeviceEditor.class.getName(), 1);
        try {
            // After 8 s the editor pointed at port 1 must still be running, so a failed device
            // listing does not end it.
            Thread.sleep(8000);
            assertTrue(second.isAlive());
        } finally {
            // Nothing ends this editor by itself, so it is killed here.
            second.destroyForcibly();
        }
        String log = new String(Files.readAllBytes(new File(dir, "logs/pexed.log.0").toPath()), "UTF-8");
        assertTrue(log.contains("Unable to list the devices of rmi://localhost:1/PdeRemServer"));
        // The workspace written by the first run must restore without error.
        assertFalse(log.contains("Error in restoring workspace configuration"));
    }

    @Test
    void startsWhenItsLogFolderCannotBeMade() throws Exception {
        File dir = Files.createTempDirectory("editor").toFile();
        // A plain file named logs takes the place of the log folder, so the folder cannot be made;
        // the editor must still start and exit with code 0.
        assertTrue(new File(dir, "logs").createNewFile());
        File work = new File(dir, "work");
        work.mkdir();
        Process p = editor(work, ExitDriver.class.getName(), EditorFixture.start());
        assertTrue(p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    /** Starts the editor, then chooses File > Exit once its window is up. */
    public static class ExitDriver {
        public static void main(String[] args) throws Exception {
            PexDeviceEditor.main(args);
            // Polls until the main frame exists and is showing.
            EditorFixture.waitFor(() -> PexDeviceEditor.mainFrame != null && PexDeviceEditor.mainFrame.isShowing());
            SwingUtilities.invokeLater(() -> PecActionManager.getInstance().getFileExitAction().actionPerformed(null));
            Thread.sleep(20000);
            // Reached only if the exit action has not ended the process within 20 s; code 3 then
            // fails the exitValue check.
            System.exit(3);
        }
    }
}
