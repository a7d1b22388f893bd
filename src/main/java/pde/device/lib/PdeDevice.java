package pde.device.lib;

import pde.remote.lib.PdeRemLib;

/**
 * A device known to PDE: its key, and the enumerations that describe device types, families and
 * access modes.
 */
public class PdeDevice {

    /**
     * Device types, each with the device id that its properties and port configurations are
     * kept under.
     */
    public enum PdeDeviceTypes {
        PexGeneric(0x0), PexPciType0(0x0), PexPciType1(0x1), Pex8114(0x8114), Pex8796(0x8796);

        private final int deviceId;

        PdeDeviceTypes(int deviceId) {
            this.deviceId = deviceId;
        }

        public int getDeviceId() {
            return deviceId;
        }

        /**
         * The PLX device type with this device id, or null.
         */
        public static PdeDeviceTypes getPlxType(int deviceId) {
            for (PdeDeviceTypes type : values()) {
                if (type.deviceId == deviceId && type.ordinal() > PexPciType1.ordinal()) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Device families. Families before CygnusDeviceFamily are the older NT port families, and
     * the probe tables are indexed from DenebDeviceFamily in declaration order.
     */
    public enum PdeDeviceFamily {
        GenericDeviceFamily(8), PciType0DeviceFamily(8), PciType1DeviceFamily(8), SlcBridgeDeviceFamily(8),
        DenebDeviceFamily(8), SiriusDeviceFamily(8), CygnusDeviceFamily(8), DracoDeviceFamily(8),
        Draco2DeviceFamily(8), MiraDeviceFamily(8), CapellaDeviceFamily(4), Capella2DeviceFamily(4);

        private final int portsPerStation;

        PdeDeviceFamily(int portsPerStation) {
            this.portsPerStation = portsPerStation;
        }

        /**
         * Memory-mapped offset of each station: the space of its first port.
         */
        public long[] getStationBaseAddresses() {
            long[] bases = new long[PdeRemLib.MAX_PORTS / portsPerStation];
            for (int i = 0; i < bases.length; i++) {
                bases[i] = (long) i * portsPerStation * pde.utilities.PdeCommons.PORT_WIDTH;
            }
            return bases;
        }
    }

    public enum PdeDeviceAccessMode {
        REMOTE, OFFLINE
    }

    public enum PdeRegisterAccessMode {
        READ_WRITE, READ_ONLY
    }

    public enum DeviceDirection {
        Regular
    }

    /**
     * NT port types; getPortType gives the code, above 1 for an NT link port.
     */
    public enum PdeNtPortType {
        NT_Port_None(0), NT_Port_Virtual(1), NT_Port_Primary(1), NT_Port_Link(2);

        private final int portType;

        PdeNtPortType(int portType) {
            this.portType = portType;
        }

        public int getPortType() {
            return portType;
        }
    }

    private final PdeDeviceKey key;

    public PdeDevice(PdeDeviceKey key) {
        this.key = key;
    }

    public PdeDeviceKey getKey() {
        return key;
    }
}
