package pde.manager;

import pde.Constants;

/**
 * Holds the managers of the application: devices, the server connection and the settings.
 */
public class PdeMgrFactory {

    private static PdeMgrFactory instance;

    private final PdeDeviceManager deviceManager = new PdeDeviceManager();
    private final PdeApplicationSettingMgr appSettingManager = new PdeApplicationSettingMgr();
    private final PdePortCfgMgr portCfgMgr = new PdePortCfgMgr();
    private ServerMonitor serverMonitor;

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
