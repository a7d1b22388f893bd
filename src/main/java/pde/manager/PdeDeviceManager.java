package pde.manager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import pde.Constants;
import pde.controls.PecDeviceExplorer;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeCygnusRemDevice;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeDeviceUtil;
import pde.remote.lib.PDE_I2C_VERSION;
import pde.remote.lib.PLX_DEVICE_KEY;
import pde.remote.lib.PdeRemDefines;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeCommons;
import pde.utilities.PdeException;
import pde.utilities.PdeI2CVersionMismatchException;

/**
 * Finds devices on the server and hands out their proxies. The server is looked up at
 * rmi://host:port/PdeRemServer, where host and port come from the system properties
 * pde.server.host and pde.server.port (default localhost and 10025).
 */
public class PdeDeviceManager {

    public static final String SERVICE_NAME = "PdeRemServer";
    /** Major version of the server's I2C access interface that the editor works with. */
    private static final int I2C_VERSION_MAJOR = 1;

    private final String serverHost = System.getProperty("pde.server.host", "localhost");
    private final int serverPort = Integer.getInteger("pde.server.port", 10025);
    private final Map<String, PdeRemLib> remoteLibs = new HashMap<String, PdeRemLib>();
    private final Map<String, PdeDeviceProxy> proxies = new HashMap<String, PdeDeviceProxy>();
    private PdeDeviceKey[] remoteKeys = new PdeDeviceKey[0];
    /** The devices the server listed last, which the error monitor shows; a search keeps them. */
    private PdeDeviceKey[] serverKeys = new PdeDeviceKey[0];
    private PdeDeviceKey[] devicesFound = new PdeDeviceKey[0];

    private static String url(String host, int port) {
        return "rmi://" + host + ":" + port + "/" + SERVICE_NAME;
    }

    public String getServerUrl() {
        return url(serverHost, serverPort);
    }

    public int getServerPort() {
        return serverPort;
    }

    public PdeRemLib getRemoteLib() throws RemoteException, NotBoundException, MalformedURLException {
        return getRemoteLib(serverHost, serverPort);
    }

    public synchronized PdeRemLib getRemoteLib(String host, int port) throws RemoteException, NotBoundException, MalformedURLException {
        String url = url(host, port);
        PdeRemLib lib = remoteLibs.get(url);
        if (lib == null) {
            lib = (PdeRemLib) Naming.lookup(url);
            remoteLibs.put(url, lib);
        }
        return lib;
    }

    /**
     * Forgets the server connections, so that the next call looks the servers up again.
     */
    synchronized void resetConnection() {
        remoteLibs.clear();
    }

    /**
     * The devices on the server, each with the keys of its subordinate ports; none when the
     * server cannot be reached.
     */
    public PdeDeviceKey[] getRemoteDeviceKeys() {
        List<PdeDeviceKey> keys = new ArrayList<PdeDeviceKey>();
        try {
            keys = listDevices(getRemoteLib(), serverHost, null);
        } catch (Exception e) {
            resetConnection();
            Constants.LOGGER.log(Level.WARNING, "Unable to list the devices of " + getServerUrl(), e);
        }
        remoteKeys = keys.toArray(new PdeDeviceKey[keys.size()]);
        serverKeys = remoteKeys;
        return remoteKeys;
    }

    /**
     * The devices a server lists, each with the keys of its subordinate ports: all of them, or
     * only those reached over I2C (i2c true) or over PCI Express (i2c false). The I2C interface of
     * each device reached over I2C must be of the editor's version.
     */
    private List<PdeDeviceKey> listDevices(PdeRemLib lib, String host, Boolean i2c)
            throws RemoteException, PdeI2CVersionMismatchException, PdeException {
        List<PdeDeviceKey> keys = new ArrayList<PdeDeviceKey>();
        int count = lib.getNumberOfDevices();
        for (int i = 0; i < count; i++) {
            PLX_DEVICE_KEY plxKey = lib.getDeviceInfo(i);
            if (plxKey.isSubordinate || (i2c != null && plxKey.isI2cDevice != i2c)) {
                continue;
            }
            if (Boolean.TRUE.equals(i2c)) {
                PDE_I2C_VERSION version = lib.getI2cVersion((short) i);
                if (version.Major != I2C_VERSION_MAJOR) {
                    throw new PdeI2CVersionMismatchException("The I2C interface of " + host + " is version "
                            + version.Major + "." + version.Minor + ", the editor needs version " + I2C_VERSION_MAJOR + ".x");
                }
            }
            PdeDeviceKey key = buildKey(lib, plxKey, host);
            List<PdeDeviceKey> subKeys = new ArrayList<PdeDeviceKey>();
            for (PLX_DEVICE_KEY subKey : lib.getSubordianteDeviceKeys(i)) {
                subKeys.add(buildKey(lib, subKey, host));
            }
            key.setSubordinateKeys(subKeys.toArray(new PdeDeviceKey[subKeys.size()]));
            keys.add(key);
        }
        return keys;
    }

    private PdeDeviceKey buildKey(PdeRemLib lib, PLX_DEVICE_KEY plxKey, String host) throws RemoteException {
        PdeDeviceKey key = new PdeDeviceKey(plxKey, host, serverPort);
        try {
            key.setDisabled(lib.configRead(plxKey.DeviceNumber, 0) == 0xFFFFFFFFL);
        } catch (Exception e) {
            key.setDisabled(true);
        }
        return key;
    }

    /**
     * Searches the server on a host (at the port of the editor's server) for its PCI Express
     * devices, or with i2c for the devices that an I2C scan of a USB port finds at a slave
     * address (0 and port 0: any) and clock rate in kHz. Each device comes with the keys of its
     * subordinate ports, and the keys carry the host. The devices found are kept until
     * refreshRemoteDevicesFromDevicesFound makes them the remote devices.
     */
    public PdeDeviceKey[] findRemoteDevices(InetAddress host, int usbPort, int i2cAddress, int clockRate, boolean i2c)
            throws RemoteException, NotBoundException, MalformedURLException, PdeI2CVersionMismatchException, PdeException {
        String hostName = host.getHostAddress();
        synchronized (this) {
            // a search looks the server up afresh
            remoteLibs.remove(url(hostName, serverPort));
        }
        PdeRemLib lib = getRemoteLib(hostName, serverPort);
        if (i2c) {
            lib.scanI2cSlaveDevice(usbPort, i2cAddress, clockRate);
        }
        List<PdeDeviceKey> keys = listDevices(lib, hostName, i2c);
        devicesFound = keys.toArray(new PdeDeviceKey[keys.size()]);
        return devicesFound;
    }

    /**
     * Makes the devices of the last search the remote devices.
     */
    public void refreshRemoteDevicesFromDevicesFound() {
        remoteKeys = devicesFound;
    }

    /**
     * One key for each device type that can be worked on offline: the supported PLX devices,
     * with the PLX vendor id, and PCI type 0 and type 1 devices.
     */
    public PdeDeviceKey[] getDefaultDeviceKeys() {
        List<PdeDeviceKey> keys = new ArrayList<PdeDeviceKey>();
        for (PdeDevice.PdeDeviceTypes type : PdeDevice.PdeDeviceTypes.values()) {
            PdeDevice.PdeDeviceFamily family = PdeDeviceUtil.getDeviceFamily(type.getDeviceId());
            if (type == PdeDevice.PdeDeviceTypes.PexPciType0) {
                family = PdeDevice.PdeDeviceFamily.PciType0DeviceFamily;
            } else if (type == PdeDevice.PdeDeviceTypes.PexPciType1) {
                family = PdeDevice.PdeDeviceFamily.PciType1DeviceFamily;
            } else if (family == PdeDevice.PdeDeviceFamily.GenericDeviceFamily) {
                continue;
            }
            PdeDeviceKey key = new PdeDeviceKey(type.ordinal(), -1);
            key.setDeviceFamily(family);
            key.setPciDeviceId(type.getDeviceId());
            key.setPciVendorId(type == PdeDevice.PdeDeviceTypes.PexPciType0 || type == PdeDevice.PdeDeviceTypes.PexPciType1 ? 0 : PdeDeviceUtil.PLX_VENDOR_ID);
            keys.add(key);
        }
        return keys.toArray(new PdeDeviceKey[keys.size()]);
    }

    /**
     * The proxy of a device in the given mode; the same proxy on every call.
     */
    public synchronized PdeDeviceProxy getDevice(PdeDeviceKey key, PdeDevice.PdeDeviceAccessMode mode) throws DeviceProxyException {
        if (key == null) {
            throw new DeviceProxyException("No device selected");
        }
        String id = mode + ":" + key.getFullUserName() + "#" + key.getDeviceNumber();
        PdeDeviceProxy proxy = proxies.get(id);
        if (proxy == null) {
            switch (key.getDeviceFamily()) {
            case CygnusDeviceFamily:
            case DracoDeviceFamily:
            case Draco2DeviceFamily:
            case CapellaDeviceFamily:
            case Capella2DeviceFamily:
                proxy = new PdeCygnusRemDevice(key, new PdeDevice(key), mode, this);
                break;
            default:
                proxy = new PdeDeviceProxy(key, new PdeDevice(key), mode, this);
                break;
            }
            proxies.put(id, proxy);
        }
        return proxy;
    }

    /**
     * The proxy of a device with its register definitions loaded.
     */
    public PdeDeviceProxy loadDeviceObject(PdeDeviceKey key, PdeDevice.PdeDeviceAccessMode mode) throws DeviceProxyException {
        return getDevice(key, mode);
    }

    /**
     * The proxy of a device found on the server, or that it listed last, by its full user name;
     * null when there is none.
     */
    public PdeDeviceProxy getRemoteDevice(String fullUserName) {
        List<PdeDeviceKey> keys = new ArrayList<PdeDeviceKey>(Arrays.asList(remoteKeys));
        keys.addAll(Arrays.asList(serverKeys));
        for (PdeDeviceKey key : keys) {
            if (key.getFullUserName().equals(fullUserName)) {
                try {
                    return getDevice(key, PdeDevice.PdeDeviceAccessMode.REMOTE);
                } catch (DeviceProxyException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * The proxy of the DMA function of a switch: the key's own device when it is the DMA
     * function, else the DMA function found on the same bus and slot; null when there is none.
     */
    public PdeDeviceProxy getDmaDevice(PdeDeviceKey key) {
        int dma = PdeCommons.PLX_FUNCTIONS.DMA.ordinal();
        PdeDeviceKey dmaKey = (key.getPciFunction() == dma) ? key : null;
        List<PdeDeviceKey> keys = new ArrayList<PdeDeviceKey>();
        for (PdeDeviceKey remoteKey : remoteKeys) {
            keys.add(remoteKey);
            keys.addAll(Arrays.asList(remoteKey.getSubordinateKeys()));
        }
        for (int i = 0; dmaKey == null && i < keys.size(); i++) {
            PdeDeviceKey other = keys.get(i);
            if (other.getPciFunction() == dma && other.getPciBus() == key.getPciBus() && other.getPciSlot() == key.getPciSlot()) {
                dmaKey = other;
            }
        }
        try {
            return (dmaKey != null) ? getDevice(dmaKey, PdeDevice.PdeDeviceAccessMode.REMOTE) : null;
        } catch (DeviceProxyException e) {
            return null;
        }
    }

    public boolean probeEepromPresence(PdeDeviceKey key) throws DeviceProxyException, RemoteException {
        return getDevice(key, PdeDevice.PdeDeviceAccessMode.REMOTE).probeEepromPresence();
    }

    public PdeRemDefines.PDE_EEPROM_STATUS checkEepromPresent(PdeDeviceKey key) throws DeviceProxyException, RemoteException {
        return getDevice(key, PdeDevice.PdeDeviceAccessMode.REMOTE).isEepromPresent();
    }

    /**
     * The device ids the licence enables, upper-case hex.
     */
    public List<String> getValidDevicesList() {
        return Constants.getValidDevicesList();
    }

    /**
     * The operations that devices/operations.txt lists for a device id, in their order: the
     * DeviceOperations name and the icon of each.
     */
    private List<String[]> readOperations(int deviceId) throws DeviceProxyException {
        List<String[]> entries = new ArrayList<String[]>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    PdeDeviceManager.class.getResourceAsStream("/devices/operations.txt"), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length == 3 && !fields[0].startsWith("#") && Integer.parseInt(fields[0], 16) == deviceId) {
                    entries.add(new String[] {fields[1], fields[2]});
                }
            }
            reader.close();
        } catch (IOException e) {
            throw new DeviceProxyException("Unable to read the device operations", e);
        }
        return entries;
    }

    /**
     * Hands the explorer the operations that devices/operations.txt lists for a device id: their
     * names, their icons, then their types, which shows the buttons.
     */
    public void loadProperties(int deviceId, PecDeviceExplorer explorer) throws DeviceProxyException {
        List<String> names = new ArrayList<String>();
        List<String> icons = new ArrayList<String>();
        List<DeviceOperations> operations = new ArrayList<DeviceOperations>();
        for (String[] entry : readOperations(deviceId)) {
            DeviceOperations operation = DeviceOperations.valueOf(entry[0]);
            operations.add(operation);
            names.add(operation.getOperationDescription());
            icons.add(entry[1]);
        }
        explorer.setSupportedDeviceOperations(names.toArray(new String[names.size()]));
        explorer.setSupportedDeviceOperationsIcons(icons.toArray(new String[icons.size()]));
        explorer.setSupportedDeviceOperationsTypes(operations.toArray(new DeviceOperations[operations.size()]));
    }

    /**
     * The operations that devices/operations.txt lists for a device id, in their order.
     */
    public List<DeviceOperations> getDeviceOperations(int deviceId) throws DeviceProxyException {
        List<DeviceOperations> operations = new ArrayList<DeviceOperations>();
        for (String[] entry : readOperations(deviceId)) {
            operations.add(DeviceOperations.valueOf(entry[0]));
        }
        return operations;
    }
}
