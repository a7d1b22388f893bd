package pde;

import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import pde.controls.PecFormManager;
import pde.editor.PexDeviceEditor;
import pde.remote.server.PdeRemServer;

/**
 * Starts, once for all tests of a JVM, a server with the simulated devices on a free port and
 * the editor pointed at it, the way the README starts them.
 */
public final class EditorFixture {

    private static int port;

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
            waitFor(() -> PexDeviceEditor.mainFrame != null && PecFormManager.getMgr() != null);
        }
        return port;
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
