package pde.device.lib;

import java.rmi.RemoteException;
import java.util.TreeMap;

import pde.manager.PdeDeviceManager;
import pde.remote.lib.PdeRemDefines;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeAPIErrorReturnedException;
import pde.utilities.PdeRegisterAccessException;

/**
 * The editor's handle on a device: reads and writes its registers through the server it was
 * found on.
 */
public class PdeDeviceProxy {

    private final PdeDeviceKey key;
    private final PdeDevice device;
    private final PdeDevice.PdeDeviceAccessMode accessMode;
    private final PdeDeviceManager deviceManager;
    private int ntPort = -1;
    private TreeMap<Integer, PdePortInfo> portInfoMap;

    public PdeDeviceProxy(PdeDeviceKey key, PdeDevice device, PdeDevice.PdeDeviceAccessMode accessMode, PdeDeviceManager deviceManager) {
        this.key = key;
        this.device = device;
        this.accessMode = accessMode;
        this.deviceManager = deviceManager;
    }

    public PdeDeviceKey getKey() {
        return key;
    }

    public PdeDevice getDevice() {
        return device;
    }

    public PdeDevice.PdeDeviceAccessMode getAccessMode() {
        return accessMode;
    }

    /**
     * The NT port number, -1 when the device is not an NT port.
     */
    public int getNTPort() {
        return ntPort;
    }

    public void setNTPort(int value) {
        ntPort = value;
    }

    /**
     * The server's library for this device.
     */
    protected PdeRemLib getRemoteLib() throws DeviceProxyException {
        if (accessMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
            throw new DeviceProxyException("The device " + key.getFullUserName() + " is open offline");
        }
        try {
            return deviceManager.getRemoteLib(key.getServerHost(), key.getServerPort());
        } catch (Exception e) {
            throw new DeviceProxyException("Unable to reach the server of " + key.getFullUserName(), e);
        }
    }

    /**
     * True while the server still answers for this device with its ids; a device open offline
     * is always valid.
     */
    public boolean validateDevice() throws DeviceProxyException, RemoteException {
        if (accessMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
            return true;
        }
        try {
            long ids = getRemoteLib().configRead(key.getDeviceNumber(), 0);
            return ids == (((long) key.getPciDeviceId() << 16) | key.getPciVendorId());
        } catch (PdeAPIErrorReturnedException e) {
            throw new DeviceProxyException(e.getMessage(), e);
        }
    }

    /**
     * The EEPROM status from the server; offline there is no EEPROM.
     */
    public PdeRemDefines.PDE_EEPROM_STATUS isEepromPresent() throws DeviceProxyException, RemoteException {
        if (accessMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
            return PdeRemDefines.PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_NOT_PRESENT;
        }
        return getRemoteLib().eepromPresent(key.getDeviceNumber());
    }

    public boolean probeEepromPresence() throws DeviceProxyException, RemoteException {
        return getRemoteLib().probeEepromPresence(key.getDeviceNumber());
    }

    /**
     * Reads a 32-bit register of the device's configuration space.
     */
    public long readConfigRegister(long offset) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        try {
            return getRemoteLib().configRead(key.getDeviceNumber(), offset);
        } catch (PdeAPIErrorReturnedException e) {
            throw new PdeRegisterAccessException(e.getMessage(), e);
        }
    }

    public void writeConfigRegister(long offset, long value) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        try {
            getRemoteLib().configWrite(key.getDeviceNumber(), offset, value);
        } catch (PdeAPIErrorReturnedException e) {
            throw new PdeRegisterAccessException(e.getMessage(), e);
        }
    }

    /**
     * The port numbers of the device; offline only the port of its key.
     */
    public int[] getPorts() throws DeviceProxyException, RemoteException {
        if (accessMode == PdeDevice.PdeDeviceAccessMode.OFFLINE) {
            return new int[] {key.getPortNumber()};
        }
        try {
            return getRemoteLib().getPorts(key.getDeviceNumber());
        } catch (PdeAPIErrorReturnedException e) {
            throw new DeviceProxyException(e.getMessage(), e);
        }
    }

    /**
     * Reads a 32-bit memory-mapped register straight from the device.
     */
    public long readMmapRegisterDirect(long offset) throws PdeRegisterAccessException, RemoteException, DeviceProxyException {
        try {
            return getRemoteLib().memRead(key.getDeviceNumber(), offset);
        } catch (PdeAPIErrorReturnedException e) {
            throw new PdeRegisterAccessException(e.getMessage(), e);
        }
    }

    public void writeMmapRegister(long offset, long value) throws DeviceProxyException, RemoteException {
        try {
            getRemoteLib().memWrite(key.getDeviceNumber(), offset, value);
        } catch (PdeAPIErrorReturnedException e) {
            throw new DeviceProxyException(e.getMessage(), e);
        }
    }

    /**
     * Reads the little-endian dword at a byte address of the device's EEPROM.
     */
    public long readEeprom(long address) throws DeviceProxyException, RemoteException {
        try {
            return getRemoteLib().eepromRead(key.getDeviceNumber(), address);
        } catch (PdeAPIErrorReturnedException e) {
            throw new DeviceProxyException(e.getMessage(), e);
        }
    }

    /**
     * Reads count dwords of the EEPROM from a byte address on.
     */
    public long[] readEepromBlock(long address, int count) throws DeviceProxyException, RemoteException {
        try {
            return getRemoteLib().eepromBlockRead(key.getDeviceNumber(), address, count);
        } catch (PdeAPIErrorReturnedException e) {
            throw new DeviceProxyException(e.getMessage(), e);
        }
    }

    /**
     * Writes a little-endian dword at a byte address of the device's EEPROM.
     */
    public void writeEeprom(long address, long value) throws DeviceProxyException, RemoteException {
        try {
            getRemoteLib().eepromWrite(key.getDeviceNumber(), address, value);
        } catch (PdeAPIErrorReturnedException e) {
            throw new DeviceProxyException(e.getMessage(), e);
        }
    }

    /**
     * Has the device compute the CRC of its EEPROM contents and store it after them.
     */
    public long updateEepromCrc() throws DeviceProxyException, RemoteException {
        return getRemoteLib().eepromCrcUpdate(key.getDeviceNumber(), true);
    }

    /**
     * The special device of a Mira switch; the server reports none.
     */
    public PdeDeviceProxy getSpecialDevice() {
        return null;
    }

    /**
     * The number of stations of the chip, 0 when unknown.
     */
    public int getNumStations() {
        try {
            return getRemoteLib().getNumStations(key.getDeviceNumber());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the port information of the device and of its subordinate ports, unless it was read
     * before and refresh is false.
     */
    public void buildPortInfo(boolean refresh) throws DeviceProxyException, RemoteException {
        if (portInfoMap != null && !refresh) {
            return;
        }
        TreeMap<Integer, PdePortInfo> map = new TreeMap<Integer, PdePortInfo>();
        PdeRemLib lib = getRemoteLib();
        try {
            PdePortInfo info = new PdePortInfo(lib.getPortInfo(key.getDeviceNumber(), false));
            map.put(info.getPortNumber(), info);
            for (PdeDeviceKey subKey : key.getSubordinateKeys()) {
                info = new PdePortInfo(lib.getPortInfo(subKey.getDeviceNumber(), false));
                map.put(info.getPortNumber(), info);
            }
        } catch (PdeAPIErrorReturnedException e) {
            throw new DeviceProxyException(e.getMessage(), e);
        }
        portInfoMap = map;
    }

    /**
     * Port number to port information, for every port of the device.
     */
    public TreeMap<Integer, PdePortInfo> getPortInfoMap() throws DeviceProxyException {
        if (portInfoMap == null) {
            try {
                buildPortInfo(false);
            } catch (RemoteException e) {
                throw new DeviceProxyException(e.getMessage(), e);
            }
        }
        return portInfoMap;
    }
}
