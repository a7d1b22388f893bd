package pde;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.net.ServerSocket;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

import org.noos.xing.mydoggy.Content;
import org.noos.xing.mydoggy.ToolWindow;
import org.noos.xing.mydoggy.plaf.MyDoggyToolWindowManager;

import pde.controls.PecFormManager;
import pde.editor.PexDeviceEditor;
import pde.remote.lib.PdeRemCmnApi;
import pde.remote.lib.PdeRemLib;
import pde.remote.server.PdeRemServer;

/**
 * Starts, once for all tests of a JVM, a server with the simulated devices on a free port and
 * the editor pointed at it, the way the README starts them.
 */
public final class EditorFixture {

    private static int port;

    /** The first tab the editor opened at its start. */
    public static Content startupTab;

    public static synchronized int start() throws Exception {
        if (port == 0) {
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            PdeRemServer server = new PdeRemServer("PdeRemServer", port);
            server.initRegistry();
            server.startServer();
            System.setProperty("pde.server.port", Integer.toString(port));
            PexDeviceEditor.main(new String[0]);
            waitFor(() -> PexDeviceEditor.mainFrame != null && PecFormManager.getMgr() != null
                    && PecFormManager.getMgr().getContentManager().getContentCount() > 0);
            startupTab = onEdt(() -> PecFormManager.getMgr().getContentManager().getContent(0));
        }
        return port;
    }

    /** The server the editor is connected to. */
    public static PdeRemLib server() throws Exception {
        return (PdeRemLib) Naming.lookup("rmi://localhost:" + start() + "/PdeRemServer");
    }

    /** Binds a fresh server object in place of one that was shut down. */
    public static void replaceServer() throws Exception {
        LocateRegistry.getRegistry(start()).rebind("PdeRemServer", new PdeRemCmnApi());
    }

    /**
     * Runs code on the Swing thread while closing the dialogs it opens; returns the titles of
     * the dialogs closed.
     */
    public static List<String> closingDialogs(Callable<?> code) throws Exception {
        List<String> titles = new ArrayList<String>();
        Set<Window> closed = Collections.newSetFromMap(new IdentityHashMap<Window, Boolean>());
        AtomicReference<Boolean> done = new AtomicReference<Boolean>(false);
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeLater(() -> {
            try {
                code.call();
            } catch (Exception e) {
                failure.set(e);
            }
            done.set(true);
        });
        while (!done.get()) {
            for (Window w : Window.getWindows()) {
                if (w instanceof Dialog && w.isShowing() && closed.add(w)) {
                    titles.add(((Dialog) w).getTitle());
                    SwingUtilities.invokeLater(w::dispose);
                }
            }
            Thread.sleep(100);
        }
        onEdt(() -> null);
        if (failure.get() != null) {
            throw failure.get();
        }
        return titles;
    }

    /** The components of a type below a container, in tree order. */
    public static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /** The model of a type of the first table below a container that has one. */
    public static <T extends TableModel> T model(Container root, Class<T> type) {
        for (JTable table : find(root, JTable.class)) {
            if (type.isInstance(table.getModel())) {
                return type.cast(table.getModel());
            }
        }
        throw new AssertionError("no table of " + type.getSimpleName());
    }

    /** A tool window of the main frame. */
    public static ToolWindow toolWindow(String id) {
        return find(PexDeviceEditor.mainFrame.getContentPane(), MyDoggyToolWindowManager.class).get(0).getToolWindow(id);
    }

    /** Runs code on the Swing thread and returns its result. */
    public static <T> T onEdt(Callable<T> code) throws Exception {
        AtomicReference<T> result = new AtomicReference<T>();
        AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(code.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Waits up to 20 s for a condition checked on the Swing thread. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (onEdt(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in time");
    }
}
