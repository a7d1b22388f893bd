/*
 * Identifies a device in one of two ways. It can be built from a device-type ordinal and a device
 * number, with the rest set later through setters, or from a server's PLX_DEVICE_KEY, which
 * supplies the PCI location, IDs, port and NT port type and from which the device type and family
 * are derived. Equality, ordering and hash code all compare getFullUserName. Two keys are
 * therefore equal when device id, revision, bus, slot, function, I2C flag and server host match,
 * whatever their device number or server port. Changing a setter on a key already held in a sorted
 * or hashed collection moves it to a different place in that collection.
 */
package pde.device.lib;

import java.io.Serializable;

import pde.remote.lib.PLX_DEVICE_KEY;
import pde.remote.lib.PdeRemDefines;

/**
 * Identifies a device for the editor. A device found on a server wraps the server's
 * PLX_DEVICE_KEY and remembers the server and the device number it answers to there.
 */
public class PdeDeviceKey implements Serializable, Comparable<PdeDeviceKey> {

    private static final long serialVersionUID = 1L;

    private PdeDevice.PdeDeviceTypes pdeDevType;
    private PdeDevice.PdeDeviceFamily deviceFamily = PdeDevice.PdeDeviceFamily.GenericDeviceFamily;
    private PdeDevice.DeviceDirection direction = PdeDevice.DeviceDirection.Regular;
    private PdeDevice.PdeNtPortType ntPortType = PdeDevice.PdeNtPortType.NT_Port_None;
    private int deviceNumber;
    private int pciDeviceId;
    private int pciVendorId;
    private int pciRevision;
    private int pciBus;
    private int pciSlot;
    private int pciFunction;
    private int chipDeviceId;
    private int chipRevisionId;
    private int portNumber;
    private boolean i2cDevice;
    private boolean disabled;
    private String serverHost;
    private int serverPort;
    private PLX_DEVICE_KEY plxKey;
    /**
     * Starts as an empty array, so getSubordinateKeys returns no keys rather than null until
     * setSubordinateKeys is called.
     */
    private PdeDeviceKey[] subordinateKeys = new PdeDeviceKey[0];

    /**
     * A key of the given device type (a PdeDeviceTypes ordinal) for a device number.
     */
    public PdeDeviceKey(int deviceType, int deviceNumber) {
        // An ordinal outside PdeDeviceTypes throws ArrayIndexOutOfBoundsException. The family
        // stays GenericDeviceFamily until setDeviceFamily is called.
        this.pdeDevType = PdeDevice.PdeDeviceTypes.values()[deviceType];
        this.deviceNumber = deviceNumber;
    }

    /**
     * The key of a device found on a server.
     */
    public PdeDeviceKey(PLX_DEVICE_KEY plxKey, String serverHost, int serverPort) {
        this.plxKey = plxKey;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        deviceNumber = plxKey.DeviceNumber;
        pciDeviceId = plxKey.DeviceId;
        pciVendorId = plxKey.getVendorId();
        pciRevision = plxKey.Revision;
        pciBus = plxKey.bus;
        pciSlot = plxKey.slot;
        pciFunction = plxKey.function;
        chipDeviceId = plxKey.chipType.deviceId;
        // Masking keeps only the low eight bits, so the chip revision stays between 0 and 255.
        chipRevisionId = plxKey.chipType.revisionId & 0xFF;
        portNumber = plxKey.plxPort;
        i2cDevice = plxKey.isI2cDevice;
        // Any NT port type other than virtual or link leaves ntPortType at NT_Port_None.
        if (plxKey.ntPortType == PdeRemDefines.PDE_PLX_NT_PORT_TYPE.NT_PORT_VIRTUAL) {
            ntPortType = PdeDevice.PdeNtPortType.NT_Port_Virtual;
        } else if (plxKey.ntPortType == PdeRemDefines.PDE_PLX_NT_PORT_TYPE.NT_PORT_LINK) {
            ntPortType = PdeDevice.PdeNtPortType.NT_Port_Link;
        }
        // Only a device with the PLX vendor id is matched against the PLX types. getPlxType
        // returns only types after PexPciType1, so the two generic types with id 0 never match.
        // The PCI device id is tried first and the chip device id second, for a device whose PCI
        // id is not a listed type. For example, a PCI id of 0x8796 gives Pex8796 at once.
        PdeDevice.PdeDeviceTypes plxType = null;
        if (pciVendorId == PdeDeviceUtil.PLX_VENDOR_ID) {
            plxType = PdeDevice.PdeDeviceTypes.getPlxType(pciDeviceId);
            if (plxType == null) {
                plxType = PdeDevice.PdeDeviceTypes.getPlxType(chipDeviceId);
            }
        }
        if (plxType != null) {
            pdeDevType = plxType;
            deviceFamily = PdeDeviceUtil.getDeviceFamily(plxType.getDeviceId());
        } else if (plxKey.headerType == PdeRemDefines.PCI_HEADER_TYPE.HEADER_TYPE1) {
            pdeDevType = PdeDevice.PdeDeviceTypes.PexPciType1;
            deviceFamily = PdeDevice.PdeDeviceFamily.PciType1DeviceFamily;
        } else {
            pdeDevType = PdeDevice.PdeDeviceTypes.PexPciType0;
            deviceFamily = PdeDevice.PdeDeviceFamily.PciType0DeviceFamily;
        }
    }

    public PdeDevice.PdeDeviceTypes getPdeDevType() {
        return pdeDevType;
    }

    public void setPdeDevType(PdeDevice.PdeDeviceTypes value) {
        pdeDevType = value;
    }

    public PdeDevice.PdeDeviceFamily getDeviceFamily() {
        return deviceFamily;
    }

    public void setDeviceFamily(PdeDevice.PdeDeviceFamily value) {
        deviceFamily = value;
    }

    public int getPciDeviceId() {
        return pciDeviceId;
    }

    public void setPciDeviceId(int value) {
        pciDeviceId = value;
    }

    public int getPciVendorId() {
        return pciVendorId;
    }

    public void setPciVendorId(int value) {
        pciVendorId = value;
    }

    public int getPciRevision() {
        return pciRevision;
    }

    public void setPciRevision(int value) {
        pciRevision = value;
    }

    public int getPciBus() {
        return pciBus;
    }

    public int getPciSlot() {
        return pciSlot;
    }

    public int getPciFunction() {
        return pciFunction;
    }

    public int getChipDeviceId() {
        return chipDeviceId;
    }

    public int getChipRevisionId() {
        return chipRevisionId;
    }

    /**
     * The device number of the device on its server.
     */
    public int getDeviceNumber() {
        return deviceNumber;
    }

    /**
     * The switch port this key stands for.
     */
    public int getPortNumber() {
        return portNumber;
    }

    public PdeDevice.DeviceDirection getDirection() {
        return direction;
    }

    public PdeDevice.PdeNtPortType getNTPortType() {
        return ntPortType;
    }

    public PLX_DEVICE_KEY getPlxKey() {
        return plxKey;
    }

    public boolean isI2cDevice() {
        return i2cDevice;
    }

    /**
     * True when the server could not read the device.
     */
    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean value) {
        disabled = value;
    }

    public String getServerHost() {
        return serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * Keys of the other ports of the same switch; never null.
     */
    public PdeDeviceKey[] getSubordinateKeys() {
        return subordinateKeys;
    }

    public void setSubordinateKeys(PdeDeviceKey[] value) {
        subordinateKeys = value;
    }

    /**
     * Segment, bus, device (slot) and function, e.g. "0000:02:00:0".
     */
    public String getDeviceLocation() {
        // The segment is always written as 0000. For example, bus 2, slot 0 and function 0 give
        // "0000:02:00:0".
        return String.format("%04x:%02x:%02x:%x", 0, pciBus, pciSlot, pciFunction);
    }

    /**
     * A name that tells the device apart from every other one, e.g. "8796-AA 0000:02:00:0 @localhost".
     */
    public String getFullUserName() {
        // For example, device id 0x8796 and revision 0xAA give "8796-AA". An id wider than four
        // hex digits prints in full, and a key with no server host ends without the " @" part.
        return String.format("%04X-%02X %s%s%s", pciDeviceId, pciRevision, getDeviceLocation(),
                i2cDevice ? " I2C" : "", serverHost != null ? " @" + serverHost : "");
    }

    @Override
    public String toString() {
        return getFullUserName();
    }

    @Override
    public int compareTo(PdeDeviceKey o) {
        // Ordering compares the full user name as a string, so it agrees with equals. For example,
        // "8114-…" sorts before "8796-…".
        return getFullUserName().compareTo(o.getFullUserName());
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof PdeDeviceKey) && getFullUserName().equals(((PdeDeviceKey) obj).getFullUserName());
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, so equal keys always get the same hash
        // code.
        return getFullUserName().hashCode();
    }
}
