package pde.manager;

import java.util.Observable;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

import pde.Constants;
import pde.remote.lib.PdeRemLib;

/**
 * Watches the connection to the server: every two seconds it keeps the server alive and asks
 * whether it is, and tells its observers on the Swing thread when the connection comes or goes.
 */
public class ServerMonitor extends Observable implements Runnable {

    private static final long POLL_INTERVAL_MS = 2000;

    private final PdeDeviceManager deviceManager;
    private volatile boolean connected;
    private volatile boolean running;
    private final String clientName = "PDE@" + System.getProperty("user.name");

    ServerMonitor(PdeDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
        connected = check();
    }

    public boolean isConnectedToServer() {
        return connected;
    }

    /**
     * The address of the server watched, or null when not connected.
     */
    public String getRemoteLibAddress() {
        return connected ? deviceManager.getServerUrl() : null;
    }

    private boolean check() {
        try {
            PdeRemLib lib = deviceManager.getRemoteLib();
            lib.keepAlive(clientName);
            if (lib.isAlive()) {
                return true;
            }
        } catch (Exception e) {
            Constants.LOGGER.log(Level.FINE, "Server check failed", e);
        }
        // A server that is going away is looked up afresh next time.
        deviceManager.resetConnection();
        return false;
    }

    synchronized void start() {
        if (!running) {
            running = true;
            Thread thread = new Thread(this, "ServerMonitor");
            thread.setDaemon(true);
            thread.start();
        }
    }

    void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
            final boolean now = check();
            if (now != connected) {
                connected = now;
                Constants.LOGGER.log(Level.INFO, now ? "Connected to server " + deviceManager.getServerUrl()
                        : "Lost connection to server " + deviceManager.getServerUrl());
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        setChanged();
                        notifyObservers(now);
                    }
                });
            }
        }
    }
}
