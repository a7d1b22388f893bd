package pde.device.lib;

import java.util.HashMap;

import pde.manager.PdeDeviceManager;

/**
 * The proxy of a switch of the Cygnus, Draco and Capella families on the server. The server's
 * device access reports no virtual switch configuration, so such a switch runs in base mode,
 * without an active management port.
 */
public class PdeCygnusRemDevice extends PdeDeviceProxy {

    public PdeCygnusRemDevice(PdeDeviceKey key, PdeDevice device, PdeDevice.PdeDeviceAccessMode accessMode, PdeDeviceManager deviceManager) {
        super(key, device, accessMode, deviceManager);
    }

    public boolean isBaseMode() {
        return true;
    }

    public boolean isActiveMgmtPortEnabled() {
        return false;
    }

    /**
     * The ports outside the virtual switch, by number: none, as there is no virtual switch
     * configuration.
     */
    public HashMap<Integer, PdePortInfo> getNonVSPortConfigMap() {
        return new HashMap<Integer, PdePortInfo>();
    }
}
