/*
 * Describes one device found on a PCI Express bus and travels between processes through Java
 * serialization. The setters turn raw integer codes into the enums from PdeRemDefines, falling
 * back to an invalid or unknown constant wherever that lookup does so. updateRevision rewrites
 * Revision in place for one device id. compareTo orders by identity and location only, while
 * equals and hashCode use a larger set of fields, so two keys can compare as 0 yet not be equal.
 */
package pde.remote.lib;

import java.io.Serializable;
import java.util.logging.Level;

import pde.ServerConstants;
import pde.remote.lib.PdeRemDefines.PCI_DEVICE_TYPE;
import pde.remote.lib.PdeRemDefines.PCI_HEADER_TYPE;
import pde.remote.lib.PdeRemDefines.PDE_PCI_DEVICE_TYPE;
import pde.remote.lib.PdeRemDefines.PDE_PLX_NT_PORT_TYPE;
import pde.remote.lib.PdeRemDefines.PORT_TYPE;

/**
 * Class PLX_DEVICE_KEY -- This class is used for communicating the basic
 * information about devices visible on the PCI Express Bus(PEX).
 */
public class PLX_DEVICE_KEY implements Serializable, Comparable<PLX_DEVICE_KEY> {
    // ***************************************************
    // Instance Variables
    // ***************************************************

    private static final long serialVersionUID = 1L;
    public int bus;
    public int slot;
    public int function;
    /**
     * Private, unlike its neighbours, so reads and writes go through getVendorId and setVendorId.
     */
    private int VendorId;
    public int DeviceId;
    public int SubVendorId;
    public int SubDeviceId;
    public int Revision;
    public int DeviceNumber;
    /**
     * Stays invalid until setHeaderType maps a raw code onto it.
     */
    public PCI_HEADER_TYPE headerType = PCI_HEADER_TYPE.HEADER_TYPE_INVALID; // PCI header type
    public boolean isSubordinate;
    public int address;
    public boolean isI2cDevice;
    /**
     * Created along with the key so setChipType can fill its fields without a null check.
     */
    public PDE_PLX_CHIP_TYPE chipType = new PDE_PLX_CHIP_TYPE();
    public PDE_PLX_NT_PORT_TYPE ntPortType = PDE_PLX_NT_PORT_TYPE.NT_PORT_NONE;
    public int deviceHandle;
    public int ntPortNum;
    public int plxFamily;
    public int plxPort;
    /**
     * Has no initializer, so getDeviceMode returns null until one of the setDeviceMode overloads
     * runs.
     */
    public PORT_TYPE deviceMode;

    /**
     * Sets the PCI header type.
     * 
     * @param htype
     *            0x0 = HEADER_TYPE0, 0x01 = HEADER_TYPE1
     */
    public void setHeaderType(int htype) {
        // Reset first so the field stays invalid if the lookup below throws. getType already maps
        // out-of-range codes such as 2, 5 or -1 to HEADER_TYPE_INVALID.
        headerType = PCI_HEADER_TYPE.HEADER_TYPE_INVALID;
        try {
            headerType = PCI_HEADER_TYPE.getType(htype);
        } catch (Exception e) {
            ServerConstants.SERVER_LOGGER.log(Level.SEVERE, "Error setting header type", e);
        }
    }

    public void setChipType(int tdeviceId, int tvendorId, int trevisionId, int ttype, int tdev_type) {
        chipType.deviceId = tdeviceId;
        chipType.vendorId = tvendorId;
        // Only the low eight bits are kept and then cast to a signed byte: 0x1AB becomes 0xAB,
        // stored as -85.
        chipType.revisionId = (byte) (trevisionId & 0xFF);
        // Both lookups index the enum by ordinal and return its invalid constant for codes past
        // the end.
        chipType.type = PCI_DEVICE_TYPE.getType(ttype);
        chipType.dev_type = PDE_PCI_DEVICE_TYPE.getType(tdev_type);
        chipType.dev_type = PDE_PCI_DEVICE_TYPE.getType(tdev_type);
    }

    public void setNTPortType(int portType) {
        // Uses the code directly as an ordinal, so any value outside 0 to 2 throws
        // ArrayIndexOutOfBoundsException to the caller rather than mapping to a default.
        ntPortType = PDE_PLX_NT_PORT_TYPE.values()[portType];
    }

    public void setVendorId(int vendorId) {
        this.VendorId = vendorId;
    }

    public int getVendorId() {
        return this.VendorId;
    }

    public void setDeviceMode(int deviceMode) {
        // getPortType scans every constant and keeps the last match. So 0 yields PLX_NON_TRANS
        // rather than PLX_ENDPOINT, and an unmatched code such as 3 yields PLX_PORT_UNKNOWN.
        this.deviceMode = PORT_TYPE.getPortType(deviceMode);
    }

    public void setDeviceMode(PORT_TYPE deviceMode) {
        this.deviceMode = deviceMode;
    }

    public PORT_TYPE getDeviceMode() {
        return this.deviceMode;
    }

    @Override
    public String toString() {
        // Numbers print in hex without a prefix, so bus 0x1a shows as "1a".
        return "PLX_DEVICE_KEY :: " + Integer.toHexString(VendorId)
                + ":" + Integer.toHexString(DeviceId) + " | [B:F:S]="
                + Integer.toHexString(bus) + ":" + Integer.toHexString(slot)
                + ":" + Integer.toHexString(function) + " | plxPort="
                + Integer.toHexString(plxPort) + " | rev "
                + Integer.toHexString(Revision) + " | isSubordinate="
                + isSubordinate;

    }

    @Override
    public int compareTo(PLX_DEVICE_KEY o) {
        // Orders by vendor, device and revision, then bus, slot and function. Only the sign of
        // each difference matters to callers.
        if(VendorId != o.VendorId)
            return VendorId - o.VendorId;
        if(DeviceId != o.DeviceId)
            return DeviceId - o.DeviceId;
        if(Revision != o.Revision)
            return Revision - o.Revision;
        if(bus != o.bus)
            return bus - o.bus;
        if(slot != o.slot)
            return slot - o.slot;
        if(function != o.function)
            return function - o.function;
        return 0;
    }

    @Override
    /**
     * Override's equals to do a deep compare.
     */
    public boolean equals(Object obj) {
        // Every field except address, isSubordinate and isI2cDevice must match. A null argument
        // fails the instanceof test and yields false.
        if(obj instanceof PLX_DEVICE_KEY) {
            PLX_DEVICE_KEY key = (PLX_DEVICE_KEY) obj;
            if((key.bus == this.bus) && (key.slot == this.slot)
                    && (key.function == this.function)
                    && (key.VendorId == this.VendorId)
                    && (key.DeviceId == this.DeviceId)
                    && (key.SubVendorId == this.SubVendorId)
                    && (key.SubDeviceId == this.SubDeviceId)
                    && (key.Revision == this.Revision)
                    && (key.DeviceNumber == this.DeviceNumber)
                    && (key.headerType.equals(this.headerType))
                    && (key.chipType.equals(this.chipType))
                    && (key.ntPortType.equals(this.ntPortType))
                    && (key.deviceHandle == this.deviceHandle)
                    && (key.ntPortNum == this.ntPortNum)
                    && (key.plxFamily == this.plxFamily)
                    && (key.plxPort == this.plxPort)
                    && (key.deviceMode == this.deviceMode)) {
                return true;
            } else
                return false;
        }
        return false;
    }

    /**
     * Built from fields that equals compares, so equal keys hash alike.
     */
    @Override
    public int hashCode() {
        // Vendor id and bus both land in the upper half and XOR together. For example, vendor
        // 0x1234, device 0x5678, bus 1, slot 0, function 0 and port 0 give 0x12340000 ^ 0x10000 ^
        // 0x5678 = 0x12355678.
        return (VendorId << 16) ^ DeviceId ^ (bus << 16) ^ (slot << 8) ^ function ^ plxPort;
    }

    /***
     * Update Plx Key revision ID with some more info
     */
    public static PLX_DEVICE_KEY updateRevision(PLX_DEVICE_KEY plxKey) {
        // Only this device id is rewritten, and any other key comes back untouched. The object
        // passed in is mutated and returned.
        if(plxKey.DeviceId == 0x8111) {
            String strRev = "";
            int tmpRev = plxKey.Revision;
            // Integer division gives the high hex digit: 1 becomes the letter A, and any other
            // value becomes B.
            tmpRev = tmpRev / 16;
            if(tmpRev == 1) {
                strRev += "A";
            } else {
                strRev += "B";
            }

            // The low hex digit picks A, B or C for 0, 1 or 2. Any other value appends nothing,
            // leaving a single letter.
            tmpRev = plxKey.Revision - tmpRev * 16;
            switch(tmpRev) {
            case 00:
                strRev += "A";
                break;
            case 01:
                strRev += "B";
                break;
            case 02:
                strRev += "C";
                break;
            }

            // The letters are parsed as hex. Revision 0x21 gives "BB", stored as 0xBB (187), and
            // 0x13 gives "A", stored as 0xA.
            plxKey.Revision = Integer.parseInt(strRev, 16);
        }
        return plxKey;
    }

}
