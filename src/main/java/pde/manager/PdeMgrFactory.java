package pde.manager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import pde.Constants;
import pde.device.lib.PdeDevice;
import pde.remote.server.PdeRemServer;

/**
 * Holds the managers of the application: devices, the server connection and the settings.
 */
public class PdeMgrFactory {

    private static PdeMgrFactory instance;

    private final PdeDeviceManager deviceManager = new PdeDeviceManager();
    private final PdeApplicationSettingMgr appSettingManager = new PdeApplicationSettingMgr();
    private final PdePortCfgMgr portCfgMgr = new PdePortCfgMgr();
    private ServerMonitor serverMonitor;
    private PdeProbeModeCfgMgr probeModeCfgManager;

    public static synchronized PdeMgrFactory getInstance() {
        if (instance == null) {
            instance = new PdeMgrFactory();
        }
        return instance;
    }

    public PdeDeviceManager getDeviceManager() {
        return deviceManager;
    }

    public PdeApplicationSettingMgr getAppSettingManager() {
        return appSettingManager;
    }

    public PdePortCfgMgr getPortCfgMgr() {
        return portCfgMgr;
    }

    /**
     * The monitor of the server connection, started on first use.
     */
    public synchronized ServerMonitor getServerMonitor() {
        if (serverMonitor == null) {
            serverMonitor = new ServerMonitor(deviceManager);
            serverMonitor.start();
        }
        return serverMonitor;
    }

    /**
     * Starts the server program, from the class path the editor runs from, as a child process
     * in the working directory, unless a server answers on localhost already.
     */
    public void startLocalServer() throws IOException {
        deviceManager.resetConnection();
        try {
            if (deviceManager.getRemoteLib("localhost", deviceManager.getServerPort()).isAlive()) {
                return;
            }
        } catch (Exception e) {
            Constants.LOGGER.fine("No server answers on localhost: " + e);
        }
        List<String> command = Arrays.asList(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), PdeRemServer.class.getName());
        Constants.LOGGER.info("Starting the local server: " + command);
        new ProcessBuilder(command).inheritIO().start();
    }

    /**
     * Creates the probe mode configuration manager for a device family, which
     * getProbeModeCfgManager then hands out.
     */
    public synchronized void createProbeModeCfgManager(PdeDevice.PdeDeviceFamily family) {
        probeModeCfgManager = new PdeProbeModeCfgMgr(family);
    }

    public synchronized PdeProbeModeCfgMgr getProbeModeCfgManager() {
        return probeModeCfgManager;
    }

    /**
     * Control properties are kept in the settings store.
     */
    public boolean isPecUseDb() {
        return true;
    }

    /**
     * Stops watching the server and ends the program.
     */
    public void exitApplication() {
        if (serverMonitor != null) {
            serverMonitor.stop();
        }
        Constants.LOGGER.info("PDE exits");
        System.exit(0);
    }
}
