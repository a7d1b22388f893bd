/*
 * Serves each remote call by looking up the device number in the bus's function list and calling
 * the matching chip. Lookup failures become PLX_DEVICE_NOT_FOUND, and IllegalArgumentExceptions
 * from the chip become PLX_INVALID_ADDRESS. Some queries, among them fetchRID, the EEPROM presence
 * and CRC calls and pciBarMap, log a failed lookup and return a fallback value instead of
 * throwing. All clients share the state kept here: the current device that the port-level config
 * calls use (so setDeviceType must come first), the BAR mappings handed out by pciBarMap, the
 * channel name, and the keepAlive timestamps and shutdown flag that isAlive and getClientCount
 * read.
 */
package pde.remote.lib;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import devsim.SimBus;
import devsim.SimBus.SimFunction;
import devsim.SimChip;
import devsim.SimLicense;
import pde.ServerConstants;
import pde.remote.lib.PdeRemDefines.PDE_EEPROM_STATUS;
import pde.remote.lib.PdeRemDefines.RETURN_CODE;
import pde.utilities.PdeAPIErrorReturnedException;
import pde.utilities.PdeUnsupportedException;

/**
 * The server side of PdeRemLib: the exported object that PdeRemServer binds. Every call is
 * turned into calls on the device-access layer, here the device stand-in in stubs/ (devsim),
 * which lists the functions of the PCI Express bus and, after an I2C scan, those reached over
 * I2C. A device number is the index of a function in that list. Failures come back as
 * PdeAPIErrorReturnedException carrying the RETURN_CODE.
 */
public class PdeRemCmnApi extends UnicastRemoteObject implements PdeRemLib {

    private static final long serialVersionUID = 1L;

    /** Version of the I2C access interface of this library. */
    public static final int I2C_VERSION_MAJOR = 1;
    public static final int I2C_VERSION_MINOR = 0;

    /**
     * Compared with each chip's vendor id in buildKey to choose between PLX_PEX_DEVICE and
     * NON_PLX_PEX_DEVICE.
     */
    private static final int PLX_VENDOR_ID = 0x10B5;

    private final SimBus bus;
    /**
     * Empty until a client calls setChannelName.
     */
    private String channelName = "";
    private volatile boolean shutdownRequested = false;
    private volatile long lastKeepAlive = System.currentTimeMillis();
    /**
     * Zero or less means no timeout, so isAlive stays true until shutdown.
     */
    private long timeoutInSeconds = 0;
    /**
     * A single value for all clients, starting at device 0, so port calls made before any
     * setDeviceType reach the chip of device 0.
     */
    private int currentDevice = 0;
    /**
     * Last keepAlive time in milliseconds per client name; entries are never removed, and
     * getClientCount skips the stale ones.
     */
    private final Map<String, Long> clients = new HashMap<String, Long>();
    /**
     * Address returned by pciBarMap mapped to the device it was handed out for, checked by
     * pciBarUnMap.
     */
    private final Map<Long, Integer> mappedBars = new HashMap<Long, Integer>();

    public PdeRemCmnApi() throws RemoteException {
        super();
        try {
            bus = SimBus.getInstance();
        } catch (IOException e) {
            // The failure is rethrown, so the object is never constructed and there is nothing to
            // export.
            throw new RemoteException("Unable to open the device access library", e);
        }
        ServerConstants.SERVER_LOGGER.info("Device access library opened, " + bus.functions().size() + " devices found");
    }

    // ***************************************************
    // Device lookup
    // ***************************************************

    private SimFunction function(int deviceNum) throws PdeAPIErrorReturnedException {
        List<SimFunction> functions = bus.functions();
        // The device number is simply an index into the bus's function list, so valid numbers run
        // from 0 to getNumberOfDevices minus one.
        if (deviceNum < 0 || deviceNum >= functions.size()) {
            throw new PdeAPIErrorReturnedException(RETURN_CODE.PLX_DEVICE_NOT_FOUND, "Device number " + deviceNum + " does not exist");
        }
        return functions.get(deviceNum);
    }

    /**
     * Keeps the chip's own message, so the client sees why the offset or address was refused.
     */
    private static PdeAPIErrorReturnedException invalidAddress(IllegalArgumentException e) {
        return new PdeAPIErrorReturnedException(RETURN_CODE.PLX_INVALID_ADDRESS, e.getMessage());
    }

    private PLX_DEVICE_KEY buildKey(int deviceNum, SimFunction f) {
        SimChip chip = f.chip;
        PLX_DEVICE_KEY key = new PLX_DEVICE_KEY();
        key.bus = chip.portBus(f.port);
        key.slot = chip.portSlot(f.port);
        key.function = chip.function;
        key.setVendorId(chip.vendorId);
        key.DeviceId = chip.deviceId;
        // Only type 0 headers hold the subsystem ids at 0x2C, vendor in the low half and device in
        // the high half: 0x12345678 gives SubVendorId 0x5678 and SubDeviceId 0x1234. Other headers
        // leave both at their defaults.
        if (chip.headerType == 0) {
            long subsystem = chip.configRead(f.port, 0x2C);
            key.SubVendorId = (int) (subsystem & 0xFFFF);
            key.SubDeviceId = (int) (subsystem >>> 16);
        }
        key.Revision = chip.revision;
        key.DeviceNumber = deviceNum;
        key.setHeaderType(chip.headerType);
        key.isSubordinate = f.isSubordinate();
        key.isI2cDevice = f.i2c;
        // The I2C address is only meaningful for a function reached over I2C and is 0 for the
        // others.
        key.address = f.i2c ? chip.i2cAddress : 0;
        int type = (chip.vendorId == PLX_VENDOR_ID) ? PdeRemDefines.PCI_DEVICE_TYPE.PLX_PEX_DEVICE.ordinal()
                : PdeRemDefines.PCI_DEVICE_TYPE.NON_PLX_PEX_DEVICE.ordinal();
        // A switch is checked first, so a switch port with a type 1 header still reports
        // PCI_SWITCH_DEVICE; otherwise type 1 means bridge and anything else endpoint.
        PdeRemDefines.PDE_PCI_DEVICE_TYPE devType = chip.isSwitch() ? PdeRemDefines.PDE_PCI_DEVICE_TYPE.PCI_SWITCH_DEVICE
                : (chip.headerType == 1 ? PdeRemDefines.PDE_PCI_DEVICE_TYPE.PCI_BRIDGE_DEVICE
                        : PdeRemDefines.PDE_PCI_DEVICE_TYPE.PCI_ENDPOINT_DEVICE);
        // The chip type uses chip.chipId, while DeviceId above uses chip.deviceId, and both types
        // are passed as enum ordinals.
        key.setChipType(chip.chipId, chip.vendorId, chip.revision, type, devType.ordinal());
        // The handle equals the device number.
        key.deviceHandle = deviceNum;
        key.ntPortNum = -1;
        key.plxFamily = chip.family;
        key.plxPort = f.port;
        key.setDeviceMode(chip.portType(f.port));
        return key;
    }

    // ***************************************************
    // Discovery
    // ***************************************************

    @Override
    public void scanI2cSlaveDevice(int i2cPort, int slaveAddr, int clockRate) throws RemoteException {
        // The count found is only logged, not returned to the caller.
        int found = bus.scanI2c(i2cPort, slaveAddr, clockRate);
        ServerConstants.SERVER_LOGGER.info("I2C scan of USB port " + i2cPort + ", address 0x" + Integer.toHexString(slaveAddr)
                + ", " + clockRate + " kHz found " + found + " device(s)");
    }

    @Override
    public int getNumberOfDevices() throws RemoteException {
        return bus.functions().size();
    }

    @Override
    public PLX_DEVICE_KEY getDeviceInfo(int deviceNum) throws PdeAPIErrorReturnedException, RemoteException {
        // A bad device number passes through as PLX_DEVICE_NOT_FOUND from function.
        return buildKey(deviceNum, function(deviceNum));
    }

    /**
     * Keys of the other ports of a switch, asked for by its upstream port; an empty array for
     * any other device.
     */
    @Override
    public PLX_DEVICE_KEY[] getSubordianteDeviceKeys(int deviceNum) throws PdeAPIErrorReturnedException, RemoteException {
        SimFunction f = function(deviceNum);
        List<PLX_DEVICE_KEY> keys = new ArrayList<PLX_DEVICE_KEY>();
        // Only a non-subordinate function collects keys, so asking by a subordinate port gives an
        // empty array.
        if (!f.isSubordinate()) {
            List<SimFunction> functions = bus.functions();
            // Stops at MaxSubordianteKeys keys, taking functions in list order.
            for (int i = 0; i < functions.size() && keys.size() < MaxSubordianteKeys; i++) {
                SimFunction other = functions.get(i);
                // The chip must be the same object and reached over the same link, so a chip
                // listed both over PCI Express and over I2C yields separate key sets. Each key
                // carries its own device number i.
                if (other.chip == f.chip && other.i2c == f.i2c && other.isSubordinate()) {
                    keys.add(buildKey(i, other));
                }
            }
        }
        return keys.toArray(new PLX_DEVICE_KEY[keys.size()]);
    }

    /**
     * Makes a device the current one, whose ports portConfigRead and portConfigWrite reach, and
     * returns its key.
     */
    @Override
    public synchronized PLX_DEVICE_KEY setDeviceType(int deviceNum) throws PdeAPIErrorReturnedException, RemoteException {
        // The lookup runs first, so a bad number throws and leaves the current device unchanged.
        PLX_DEVICE_KEY key = getDeviceInfo(deviceNum);
        // Changes the target for every client's portConfigRead and portConfigWrite, not just the
        // caller's.
        currentDevice = deviceNum;
        return key;
    }

    @Override
    public int[] getPorts(int deviceNum) throws PdeAPIErrorReturnedException, RemoteException {
        List<Integer> ports = function(deviceNum).chip.ports;
        // Ports beyond MAX_PORTS are dropped, keeping the first ones in the chip's list order.
        int[] result = new int[Math.min(ports.size(), MAX_PORTS)];
        for (int i = 0; i < result.length; i++) {
            result[i] = ports.get(i);
        }
        return result;
    }

    @Override
    public int getNumStations(int deviceNum) throws PdeAPIErrorReturnedException, RemoteException {
        return function(deviceNum).chip.stations;
    }

    /**
     * The revision id of the device, from its own configuration space, or with hasPort false
     * from its chip's upstream port. -1 when the device does not exist.
     */
    @Override
    public int fetchRID(int deviceNum, boolean hasPort) throws RemoteException {
        try {
            SimFunction f = function(deviceNum);
            // The revision id is the low byte of the dword at 0x08 of PCI configuration space,
            // hence the 0xFF mask.
            return (int) (f.chip.configRead(hasPort ? f.port : f.chip.upstreamPort(), 0x08) & 0xFF);
        } catch (PdeAPIErrorReturnedException e) {
            ServerConstants.SERVER_LOGGER.warning(e.getMessage());
            return -1;
        }
    }

    // ***************************************************
    // Configuration space
    // ***************************************************

    @Override
    public long configRead(int deviceNum, long offset) throws PdeAPIErrorReturnedException, RemoteException {
        SimFunction f = function(deviceNum);
        // Reaches the configuration space of this function's own port, not of the current device
        // chosen by setDeviceType.
        try {
            return f.chip.configRead(f.port, offset);
        } catch (IllegalArgumentException e) {
            throw invalidAddress(e);
        }
    }

    @Override
    public void configWrite(int deviceNum, long offset, long value) throws PdeAPIErrorReturnedException, RemoteException {
        SimFunction f = function(deviceNum);
        try {
            f.chip.configWrite(f.port, offset, value);
        } catch (IllegalArgumentException e) {
            throw invalidAddress(e);
        }
    }

    /**
     * Synchronized with setDeviceType, so currentDevice is read whole. It throws
     * PLX_DEVICE_NOT_FOUND when the current device number is out of range, and PLX_NO_SUCH_PORT
     * when its chip lacks the port.
     */
    private synchronized SimChip currentChip(int portNum) throws PdeAPIErrorReturnedException {
        SimChip chip = function(currentDevice).chip;
        if (!chip.hasPort(portNum)) {
            throw new PdeAPIErrorReturnedException(RETURN_CODE.PLX_NO_SUCH_PORT, "Port " + portNum + " does not exist");
        }
        return chip;
    }

    @Override
    public long portConfigRead(int portNum, long offset) throws PdeAPIErrorReturnedException, RemoteException {
        try {
            // The port number is passed straight to the chip, so any port of the current chip can
            // be reached, not only one that has its own device number.
            return currentChip(portNum).configRead(portNum, offset);
        } catch (IllegalArgumentException e) {
            throw invalidAddress(e);
        }
    }

    @Override
    public void portConfigWrite(int portNum, long offset, long value) throws PdeAPIErrorReturnedException, RemoteException {
        try {
            currentChip(portNum).configWrite(portNum, offset, value);
        } catch (IllegalArgumentException e) {
            throw invalidAddress(e);
        }
    }

    // ***************************************************
    // Memory and I/O
    // ***************************************************

    @Override
    public long memRead(int deviceNum, long address) throws PdeAPIErrorReturnedException, RemoteException {
        SimFunction f = function(deviceNum);
        try {
            // Memory addresses are chip-wide, and the function's port plays no part.
            return f.chip.memRead(address);
        } catch (IllegalArgumentException e) {
            throw invalidAddress(e);
        }
    }

    @Override
    public long[] memBlockRead(int deviceNum, long address, int count) throws PdeAPIErrorReturnedException, RemoteException {
        // Reads dwords at a 4-byte stride: address 0x100 with count 3 reads 0x100, 0x104 and
        // 0x108. The first failing read throws and the values already read are lost, and a count
        // of 0 returns an empty array.
        long[] values = new long[count];
        for (int i = 0; i < count; i++) {
            values[i] = memRead(deviceNum, address + 4L * i);
        }
        return values;
    }

    @Override
    public void memWrite(int deviceNum, long address, long value) throws PdeAPIErrorReturnedException, RemoteException {
        SimFunction f = function(deviceNum);
        try {
            f.chip.memWrite(address, value);
        } catch (IllegalArgumentException e) {
            throw invalidAddress(e);
        }
    }

    /**
     * The simulated devices decode no I/O space, so I/O accesses are only logged, and a read
     * returns all ones, as a read that no device decodes does.
     */
    @Override
    public long ioRead(int deviceNum, long address) throws RemoteException {
        ServerConstants.SERVER_LOGGER.warning("I/O read of device " + deviceNum + " at 0x" + Long.toHexString(address) + ": no I/O space");
        // Only the low 32 bits are set.
        return 0xFFFFFFFFL;
    }

    @Override
    public void ioWrite(int deviceNum, long address, long data) throws RemoteException {
        ServerConstants.SERVER_LOGGER.warning("I/O write of device " + deviceNum + " at 0x" + Long.toHexString(address) + ": no I/O space");
    }

    // ***************************************************
    // EEPROM
    // ***************************************************

    @Override
    public PDE_EEPROM_STATUS eepromPresent(int deviceNum) throws RemoteException {
        try {
            SimChip chip = function(deviceNum).chip;
            if (!chip.hasEeprom()) {
                return PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_NOT_PRESENT;
            }
            // The chip's EEPROM signature decides between valid and invalid data; an unknown
            // device number gives PDE_EEPROM_STATUS_INVALID below.
            return chip.eepromSigned() ? PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_PRESENT_VALID
                    : PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_PRESENT_INVALID_DATA;
        } catch (PdeAPIErrorReturnedException e) {
            ServerConstants.SERVER_LOGGER.warning(e.getMessage());
            return PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_INVALID;
        }
    }

    /**
     * An EEPROM that does not answer reads all ones, so one whose first dword reads all ones
     * is not there for the probe.
     */
    @Override
    public boolean probeEepromPresence(int deviceNum) throws RemoteException {
        try {
            SimChip chip = function(deviceNum).chip;
            // Only the dword at EEPROM address 0 is read, and hasEeprom short-circuits the read
            // for chips without one.
            return chip.hasEeprom() && chip.eepromRead(0) != 0xFFFFFFFFL;
        } catch (PdeAPIErrorReturnedException e) {
            ServerConstants.SERVER_LOGGER.warning(e.getMessage());
            return false;
        }
    }

    private SimChip eepromChip(int deviceNum) throws PdeAPIErrorReturnedException {
        SimChip chip = function(deviceNum).chip;
        if (!chip.hasEeprom()) {
            // Every EEPROM read, write and CRC call goes through this check first, so a chip
            // without an EEPROM gives PLX_EEPROM_NOT_PRESENT, or 0 in the CRC calls.
            throw new PdeAPIErrorReturnedException(RETURN_CODE.PLX_EEPROM_NOT_PRESENT, "Device " + deviceNum + " has no EEPROM");
        }
        return chip;
    }

    @Override
    public long eepromRead(int deviceNum, long address) throws PdeAPIErrorReturnedException, RemoteException {
        SimChip chip = eepromChip(deviceNum);
        try {
            return chip.eepromRead(address);
        } catch (IllegalArgumentException e) {
            throw invalidAddress(e);
        }
    }

    @Override
    public void eepromWrite(int deviceNum, long address, long value) throws PdeAPIErrorReturnedException, RemoteException {
        SimChip chip = eepromChip(deviceNum);
        try {
            chip.eepromWrite(address, value);
        } catch (IllegalArgumentException e) {
            throw invalidAddress(e);
        }
    }

    @Override
    public long[] eepromBlockRead(int deviceNum, long address, int count) throws PdeAPIErrorReturnedException, RemoteException {
        // Same 4-byte stride as memBlockRead, and the EEPROM check is repeated for each dword.
        long[] values = new long[count];
        for (int i = 0; i < count; i++) {
            values[i] = eepromRead(deviceNum, address + 4L * i);
        }
        return values;
    }

    /**
     * Computes the CRC of the EEPROM contents and writes it to the CRC location. With validOnly
     * an EEPROM without the signature is left as it is. Returns the CRC, 0 without an EEPROM.
     */
    @Override
    public long eepromCrcUpdate(int deviceNum, boolean validOnly) throws RemoteException {
        try {
            SimChip chip = eepromChip(deviceNum);
            long crc = chip.computeCrc();
            // The CRC is computed in every case but written only when the EEPROM is signed or
            // validOnly is false; the value is returned whether or not it was written.
            if (chip.eepromSigned() || !validOnly) {
                chip.eepromWrite(chip.crcOffset(), crc);
            }
            return crc;
        } catch (PdeAPIErrorReturnedException e) {
            ServerConstants.SERVER_LOGGER.warning(e.getMessage());
            // A missing EEPROM or unknown device also returns 0, so callers cannot tell it from a
            // CRC that is 0.
            return 0;
        }
    }

    /**
     * The CRC stored at the EEPROM's CRC location, 0 without an EEPROM.
     */
    @Override
    public long getEepromCrc(int deviceNum) throws RemoteException {
        try {
            SimChip chip = eepromChip(deviceNum);
            return chip.eepromRead(chip.crcOffset());
        } catch (PdeAPIErrorReturnedException e) {
            ServerConstants.SERVER_LOGGER.warning(e.getMessage());
            return 0;
        }
    }

    // ***************************************************
    // Ports and BARs
    // ***************************************************

    /**
     * Port type, number, link and location of the device's port, read from its PCI Express
     * capability. Every simulated port answers, so tryAllPorts changes nothing.
     */
    @Override
    public PLX_PORT_INFO getPortInfo(int deviceNum, boolean tryAllPorts) throws PdeAPIErrorReturnedException, RemoteException {
        SimFunction f = function(deviceNum);
        SimChip chip = f.chip;
        int status = chip.linkStatus(f.port);
        int capabilities = chip.linkCapabilities(f.port);
        PLX_PORT_INFO info = new PLX_PORT_INFO();
        info.PortType = (byte) chip.portType(f.port);
        info.PortNumber = (byte) f.port;
        // Link status and link capabilities keep the width in bits 9:4 and the speed in bits 3:0,
        // as PCI Express defines: status 0x0043 gives width 4 and speed 3.
        info.LinkWidth = (byte) ((status >> 4) & 0x3F);
        info.LinkSpeed = (byte) (status & 0xF);
        info.MaxLinkWidth = (byte) ((capabilities >> 4) & 0x3F);
        info.MaxLinkSpeed = (byte) (capabilities & 0xF);
        info.Bus = chip.portBus(f.port);
        info.Slot = chip.portSlot(f.port);
        info.Function = chip.function;
        // Bits 2:0 of the device capabilities register at PCIE_CAP + 0x04 encode the maximum
        // payload as 128 shifted left by the code: 0 gives 128 bytes, 1 gives 256 and 2 gives 512.
        info.MaxPayloadSize = 128 << (chip.configRead(f.port, SimChip.PCIE_CAP + 0x04) & 0x7);
        return info;
    }

    /**
     * Reads a BAR register. BAR 0 decodes the device's memory-mapped space; the others decode
     * nothing.
     */
    @Override
    public PLX_BAR_PROPERTIES getBarProperties(int deviceNum, int bar) throws PdeAPIErrorReturnedException, RemoteException {
        SimFunction f = function(deviceNum);
        // Type 1 headers have 2 BARs and type 0 headers 6, so bar 2 of a bridge gives
        // PLX_BAD_PARAMETER.
        int bars = (f.chip.headerType == 1) ? 2 : 6;
        if (bar < 0 || bar >= bars) {
            throw new PdeAPIErrorReturnedException(RETURN_CODE.PLX_BAD_PARAMETER, "No BAR " + bar);
        }
        PLX_BAR_PROPERTIES props = new PLX_BAR_PROPERTIES();
        // BARs sit at 0x10 upward, one dword each, so bar 1 is at 0x14.
        props.BarValue = f.chip.configRead(f.port, 0x10 + 4 * bar);
        // Bit 0 marks I/O space, bits 2:1 equal to 2 mark a 64-bit memory BAR, and bit 3 marks
        // prefetchable memory. 0xFE00000C reads as 64-bit, prefetchable memory at physical address
        // 0xFE000000.
        props.bIoSpace = (props.BarValue & 0x1) != 0;
        props.b64bit = !props.bIoSpace && ((props.BarValue >> 1) & 0x3) == 0x2;
        props.bPrefetchable = !props.bIoSpace && (props.BarValue & 0x8) != 0;
        props.Physical = props.BarValue & (props.bIoSpace ? ~0x3L : ~0xFL);
        // Only BAR 0 reports a size, the chip's memory size; every other BAR reports 0.
        props.Size = (bar == 0) ? f.chip.memorySize() : 0;
        return props;
    }

    /**
     * Maps BAR 0 of a device and returns the address of the mapping, 0 when it cannot be mapped.
     */
    @Override
    public synchronized long pciBarMap(int deviceNum, int bar) throws RemoteException {
        try {
            function(deviceNum);
        } catch (PdeAPIErrorReturnedException e) {
            ServerConstants.SERVER_LOGGER.warning(e.getMessage());
            return 0;
        }
        // The lookup runs before this check, so a bad device number and a BAR other than 0 both
        // return 0, each with its own log line.
        if (bar != 0) {
            ServerConstants.SERVER_LOGGER.warning("BAR " + bar + " of device " + deviceNum + " is not assigned");
            return 0;
        }
        // Puts deviceNum + 1 in the upper 32 bits, so device 0 maps to 0x100000000 and device 2 to
        // 0x300000000. The address is never 0, so 0 can mean failure, and mapping the same device
        // twice returns the same address under one map entry.
        long address = ((long) deviceNum + 1) << 32;
        mappedBars.put(address, deviceNum);
        return address;
    }

    @Override
    public synchronized void pciBarUnMap(int deviceNum, long address) throws PdeAPIErrorReturnedException, RemoteException {
        Integer mapped = mappedBars.get(address);
        // The address must have been handed out for this same device number; otherwise
        // PLX_ADDRESS_UNMAPPING_FAIL is thrown and the map is untouched.
        if (mapped == null || mapped != deviceNum) {
            throw new PdeAPIErrorReturnedException(RETURN_CODE.PLX_ADDRESS_UNMAPPING_FAIL,
                    "Address 0x" + Long.toHexString(address) + " is not mapped for device " + deviceNum);
        }
        mappedBars.remove(address);
    }

    // ***************************************************
    // I2C
    // ***************************************************

    @Override
    public PDE_I2C_VERSION getI2cVersion(short deviceNum) throws PdeAPIErrorReturnedException, RemoteException, PdeUnsupportedException {
        // Devices reached over PCI Express get PdeUnsupportedException, and for I2C devices the
        // version's Revision stays 0.
        if (!function(deviceNum).i2c) {
            throw new PdeUnsupportedException("Device " + deviceNum + " is not reached over I2C");
        }
        PDE_I2C_VERSION version = new PDE_I2C_VERSION();
        version.Major = I2C_VERSION_MAJOR;
        version.Minor = I2C_VERSION_MINOR;
        return version;
    }

    // ***************************************************
    // Licence
    // ***************************************************

    /**
     * Hands the contents of a licence file to the licensing service (the licence stand-in in
     * stubs/) and returns why the service refuses the licence.
     */
    public static String checkLicense(byte[] licence) {
        return SimLicense.check(licence);
    }

    // ***************************************************
    // Host and channel
    // ***************************************************

    @Override
    public InetAddress getHostIpAddress() throws RemoteException, UnknownHostException {
        // The local host of the server's JVM, not of the caller.
        return InetAddress.getLocalHost();
    }

    @Override
    public synchronized String getChannelName() throws RemoteException {
        return channelName;
    }

    @Override
    public synchronized void setChannelName(String channelName) throws RemoteException {
        // One name for all clients, so the last setter wins.
        this.channelName = channelName;
    }

    // ***************************************************
    // Lifecycle
    // ***************************************************

    /**
     * False after shutdown, or when the timeout has passed with no keepAlive (a timeout of 0
     * never passes).
     */
    @Override
    public synchronized boolean isAlive() throws RemoteException {
        if (shutdownRequested) {
            return false;
        }
        // With a timeout of 10 seconds the server stays alive while less than 10000 ms have passed
        // since the last keepAlive. After shutdown the flag stays set, so later keepAlive calls
        // cannot make the server alive again.
        return timeoutInSeconds <= 0 || System.currentTimeMillis() - lastKeepAlive < timeoutInSeconds * 1000;
    }

    @Override
    public synchronized void keepAlive() throws RemoteException {
        // Any keepAlive, named or not, restarts the timeout for the whole server.
        lastKeepAlive = System.currentTimeMillis();
    }

    @Override
    public synchronized void keepAlive(String clientName) throws RemoteException {
        keepAlive();
        // Uses the timestamp just set, and a repeated name overwrites its entry, so each name
        // counts once.
        clients.put(clientName, lastKeepAlive);
    }

    /**
     * The named clients that kept the server alive within the timeout (all of them when there
     * is no timeout).
     */
    @Override
    public synchronized int getClientCount() throws RemoteException {
        int count = 0;
        for (long seen : clients.values()) {
            // Uses the same window as isAlive, so a client counts only while its own last
            // keepAlive is younger than the timeout.
            if (timeoutInSeconds <= 0 || System.currentTimeMillis() - seen < timeoutInSeconds * 1000) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void shutdown() throws RemoteException {
        shutdown("requested by a client");
    }

    @Override
    public synchronized void shutdown(String reason) throws RemoteException {
        ServerConstants.SERVER_LOGGER.log(Level.INFO, "Shutdown " + reason);
        // Only logs and raises the flag that makes isAlive return false; nothing else stops here.
        shutdownRequested = true;
    }

    @Override
    public synchronized void setServerTimeoutInSeconds(long time) throws RemoteException {
        timeoutInSeconds = time;
        // Restarts the clock, so a new timeout counts from now and not from an older keepAlive
        // that would make the server look dead at once.
        lastKeepAlive = System.currentTimeMillis();
    }
}
