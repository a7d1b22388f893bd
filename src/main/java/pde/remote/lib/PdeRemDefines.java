package pde.remote.lib;

/**
 * Enums shared by client and server. Several are looked up by ordinal, so constant order is part
 * of the mapping.
 */
public class PdeRemDefines {

    /**
     * PCI Header types supported by the PEX.
     */
    public enum PCI_HEADER_TYPE {
        HEADER_TYPE0, /* Endpoint */
        HEADER_TYPE1,
        HEADER_TYPE_INVALID;
        /**
         * Maps a header code by ordinal. Negative or too-large codes give HEADER_TYPE_INVALID, and
         * so does 2, which is that constant's own ordinal.
         */
        public static PCI_HEADER_TYPE getType(int header) {
            PCI_HEADER_TYPE type = HEADER_TYPE_INVALID;
            try {
                type = PCI_HEADER_TYPE.values()[header];
            } catch (ArrayIndexOutOfBoundsException aiobe) {
                type = HEADER_TYPE_INVALID;
            }
            return type;

        }
    }

    /**
     * PCI Device Types supported by the PEX.
     */
    public enum PCI_DEVICE_TYPE {
        PLX_PEX_DEVICE, /* PCI/PCI-X --> PCI Express bridge or NT function */
        PLX_PCI_DEVICE, /* PCI/PCI-X --> PCI/PCI-X bridge OR NT port */
        NON_PLX_PCI_DEVICE, /* Non-PLX PCI/PCI-X device */
        NON_PLX_PEX_DEVICE, /* Non-PLX PCI Express device */
        DEVICE_TYPE_INVALID;
        /**
         * Same ordinal lookup: 0 to 3 map to real types, while 4 and anything out of range give
         * DEVICE_TYPE_INVALID.
         */
        public static PCI_DEVICE_TYPE getType(int id){
            PCI_DEVICE_TYPE type = DEVICE_TYPE_INVALID;
            try {
                type = PCI_DEVICE_TYPE.values()[id];
            } catch (ArrayIndexOutOfBoundsException aiobe) {
                type = DEVICE_TYPE_INVALID;
            }
            return type;
        
        }
        

    }

    /**
     * PDE PCI types.
     */
    public enum PDE_PCI_DEVICE_TYPE {
        /* Devices */
        PCI_SWITCH_DEVICE, /*
                             * Generic PCI Express Gen V switch device. This
                             * device can be a PEX or NT device
                             */
        PCI_BRIDGE_DEVICE, /* PCI Bridge. */
        PCI_ENDPOINT_DEVICE, /* PCI Endpoint Devices. */
        PCI_INVALID_DEVICE; /* This device is not currently supported. */

        /**
         * Same ordinal lookup: 0 to 2 are real types, while 3 and anything out of range give
         * PCI_INVALID_DEVICE.
         */
        public static PDE_PCI_DEVICE_TYPE getType(int id){
            PDE_PCI_DEVICE_TYPE type = PCI_INVALID_DEVICE;
            try {
                type = PDE_PCI_DEVICE_TYPE.values()[id];
            } catch (ArrayIndexOutOfBoundsException aiobe) {
                type = PCI_INVALID_DEVICE;
            }
            return type;
        
        }    }

    /**
     * PDE supported PLX NT Port types.
     */
    public enum PDE_PLX_NT_PORT_TYPE {
        /**
         * Ordinals are the codes PLX_DEVICE_KEY.setNTPortType indexes by. There is no invalid
         * constant, so unknown codes throw there.
         */
        NT_PORT_NONE, /* Non-NT Port/Neither NT Port nor Link. */
        NT_PORT_VIRTUAL, /* NT virtual non transparent port */
        NT_PORT_LINK
        /* NT on a PLX PCI-Express device Upstream or Downstream port */
    }

    /**
     * Enumeration of Port types
     */
    public enum PORT_TYPE {
        /**
         * The numbers are port type codes, not ordinals. Codes 2 and 3 have no constant, and
         * PLX_ENDPOINT and PLX_NON_TRANS share 0.
         */
        PLX_PORT_UNKNOWN(-1),// Unknown port type
        PLX_ENDPOINT(0),// PCI Express endpoint
        PLX_NON_TRANS(0),// Non-Transparent port definitions -
        PLX_LEGACY_ENDPOINT(1), // Legacy endpoint
        PLX_ROOT_PORT(4), // Root port of a PCI Express root complex
        PLX_UPSTREAM(5), // PCI Express switch upstream port
        PLX_DOWNSTREAM(6), // PCI Express switch downstream port
        PLX_PCIE_TO_PCI_BRIDGE(7), // PCIe-to-PCI/PCI-X bridge
        PLX_PCI_TO_PCIE_BRIDGE(8), // PCI/PCI-X-to-PCIe bridge
        PLX_ROOT_ENDPOINT(9), // Root Complex Integrated Endpoint
        PLX_ROOT_EVENT_COLL(10);// Root Complex Event Collector
        int portType = 0;

        PORT_TYPE(int i) {
            portType = i;
        }

        public int getPortType() {
            return portType;

        }

        /**
         * Linear scan that keeps the last match, so 0 always resolves to PLX_NON_TRANS, never
         * PLX_ENDPOINT. Codes without a constant, such as 2, 3 or 11, give PLX_PORT_UNKNOWN.
         */
        public static PORT_TYPE getPortType(int i) {
            PORT_TYPE current = PLX_PORT_UNKNOWN;
            for (PORT_TYPE tmp : PORT_TYPE.values()) {
                if(tmp.getPortType() == i)
                    current = tmp;
            }
            return current;
        }
    }

    /**
     * EEPROM Status types
     */
    public enum PDE_EEPROM_STATUS {
        /**
         * No explicit codes are given, so any numeric mapping rests on declaration order.
         */
        PDE_EEPROM_STATUS_NOT_PRESENT, PDE_EEPROM_STATUS_PRESENT_VALID, PDE_EEPROM_STATUS_PRESENT_INVALID_DATA, PDE_EEPROM_STATUS_PATCHED, PDE_EEPROM_STATUS_INVALID
        // EEPROM invalid
    }

    /**
     * Enum structure to hold Plx Return codes
     */
    public enum RETURN_CODE {
        /**
         * The numbers in the comments equal each constant's ordinal. Keep this order if native
         * codes are mapped by ordinal.
         */
        PLX_SUCCESS(), // =0, 0x00, Operation completed successfully
        PLX_DEVICE_NOT_FOUND(), // =1, 0x01, Device is not present or cannot be
        // found
        PLX_BAD_PARAMETER(), // =2, 0x02, One or more input parameters are
        // invalid or out of range
        PLX_UNABLE_TO_OPEN_DRIVER(), // =3, 0x03, Unable to open driver
        PLX_DRIVER_COMM_ERROR(), // =4, 0x04, Error communicating with driver
        PLX_CRC_ERROR(), // =5, 0x05, CRC mismatch has occurred

        PLX_EEPROM_NOT_PRESENT(), // =6, 0x06, No EEPROM is present on the EEPROM
        // signature match

        PLX_UNSUPPORTED(), // =7, 0x07, Requested data or setting is not
        // supported
        PLX_CONFIG_ACCESS_FAIL(), // =8, 0x08, Unable to access/update a
        // configuration register
        PLX_INVALID_DEVICE_INFO(), // =9, 0x09, The Device Information structure
        // contains invalid data
        PLX_INVALID_POWER_STATE(), // =10, 0x0A, Port power state is invalid
        PLX_POWER_DOWN(), // =11, 0x0B, Port has been powered down
        PLX_DRIVER_INTERNAL_FAIL(), // =12, 0x0C, The driver reported an internal
        // error
        PLX_INVALID_REGISTER(), // =13, 0x0D, Register does not exist
        PLX_INVALID_SIZE(), // =14, 0x0E, Invalid access size
        PLX_NULL_POINTER(), // =15, 0x0F, Null Pointer Reference provided for
        // memory block

        PLX_ADDRESS_MAPPING_FAIL(), // =16, 0x10, Failed to map BAR to user mode
        PLX_ADDRESS_UNMAPPING_FAIL(), // =17, 0x11, Failed to unmap BAR from user
        // mode

        PLX_NO_SUCH_PORT(), // =18, 0x12, No PLX device was found on the
        // specified port (PEX 8500/8600 no-reset
        // mode)
        PLX_EEPROM_ERROR(), // =19, 0x13, Operation on EEPROM failed
        PLX_INSUFFICIENT_RESOURCES(), // =20, 0x14, Unable to obtain necessary
        // resource (memory block)
        PLX_INVALID_ADDRESS(), // =21, 0x15, The passed in address is invalid
        // or outside the proper range
        PLX_BAR_SETUP_FAIL(), // =22, 0x16, Failed to display BAR region
        PLX_BAR_NOT_ASSIGNED(), // =23, 0x17, Unable to accomodate BAR
        // requirements (no free space in system)

        PLX_EEPROM_INVALID_DATA(), // =24, 0x18, EEPROM signature match, but
        // data invalid
        PLX_NO_ACTIVE_DRIVER();// =25, 0x19, No driver is servicing the device.
    }

}
