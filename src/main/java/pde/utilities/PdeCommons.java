/*
 * Gathers process-wide settings as static members: two mode flags, path and line separators,
 * switch port numbers, masks for walking PCI and PCI Express capability lists, and enums for
 * device families, modules and capability IDs. The only logic is the family check; the two flags,
 * NT_P2P_PORT and PortTypeArr are not final, so any class may change them and every reader sees
 * the change.
 */
package pde.utilities;

import java.io.File;

/**
 * Exposes certain flags and common definitions as shared attributes.
 */
public class PdeCommons {

    /**
     * Both flags start false and are read and written directly, with no synchronization.
     */
    public static boolean INTERNAL_MODE_ENABLED = false;
    public static boolean REMOTE_MODE_ENABLED = false;

    // Common Definitions
    public static final char SLASH = File.separatorChar;
    public static final String NEWLINE = System.getProperty("line.separator");
    public static final String EXERCISER = "PlxGenMon.exe";
    public static final String IMAGEDIR = "Images";
    public static final int PORT_WIDTH = 4096;

    // Special port numbers in the PCI Express switch.
    public static final int NT_VIRTUAL_PORT = 0x10;
    public static final int NT_LINK_PORT = 0x11;
    public static final int CYG_NT_VIRTUAL_PORT = 0x3e;
    public static final int CYG_NT_LINK_PORT = 0x3f;
    public static final int CYG_NT_VIRTUAL_PORT_1 = 0x3c;
    public static final int CYG_NT_LINK_PORT_1 = 0x3d;
    
    
    public static final int DMA_PORT = 0x41;
    /**
     * Unlike the other port numbers this one can be reassigned at run time.
     */
    public static int NT_P2P_PORT = 0x40;

    // Private port for the DMA IP in the Switch
    public static final int DMA_FUNCTION0 = 0x21;
    public static final int DMA_FUNCTION1 = 0x22;
    public static final int DMA_FUNCTION2 = 0x23;
    public static final int DMA_FUNCTION3 = 0x24;
    public static final int DMA_DESCRIPTOR = 0x20;
    public static final int AHB_ACCESS_CONTROL_REG = 0xbfc;

    public static final long CYGNUS_PORT_CONFIG_REGISTER_ADDR = 0x300;

    // To extract the PCI Config header capabilities
    public static final int PciConfigHeaderNextCapMask = 0xff00;
    public static final int PciConfigHeaderNextShift = 8;
    /**
     * Standard capabilities begin after the 64-byte header; 0x34 is where that header stores the
     * first capability offset.
     */
    public static final int PciConfigHeaderLimit = 0x40;

    // To extract the PCI Express Config space capabilities 
    public static final int PcieConfigNextCapMask = 0xfff00000;
    public static final int PcieConfigNextCapEndMask = 0x00000fff;
    public static final int PcieConfigNextCapShift = 20;
    /**
     * Below 0x100 is the PCI-compatible region; extended capabilities start at 0x100.
     */
    public static final int PciConfigSpaceLimit = 0x100;

    public static final int PciCapabilitiesPointer = 0x34;

    /**
     * Indexed by the PCI Express device/port type value, so 4 gives Root port and 6 Dnstream; 2
     * and 3 give empty strings and any index above 10 is out of bounds.
     */
    public static String [] PortTypeArr = {"Endpoint", "Legacy Endpt", "", "",
                                        "Root port","Upstream","Dnstream",
                                        "Pcie-Pci Brdg","Pci-Pcie Brdg","Root Endpoint",
                                        "Root event coll"};
    public enum DEVICES_FAMILY {VEGA, VEGA_LITE, PBRIDGE, ALTAIR, ALTAIRXL, DENEB, SIRIUS, CYGNUS, DRACO, DRACO2, CAPELLA, CAPELLA2, MIRA, MIRALEGACY, NONPLX, FAMILY_INVALID;

        /**
         * Scans every constant, so any non-null argument returns true whatever the receiver, and
         * null throws NullPointerException from compareTo.
         */
        public boolean IsValid (PdeCommons.DEVICES_FAMILY family)
        {
            boolean isValid = false;
            for (DEVICES_FAMILY f : PdeCommons.DEVICES_FAMILY.values())
            {
                if (f.compareTo(family) == 0)
                    isValid = true;
            }
            return isValid;
        }

    }

    public enum DENEB_MODULES {PHY, DLL, TIC, RDR, SCH, SOPS, INVALID}
    public enum DENEB_VCORE_MODULES {RESET, EEPROM, CHIME, I2C, INVALID}
    public enum DENEB_PROBE_SELECT {SEL_A, SEL_B, INVALID}

    public static enum PCI_EXPRESS_CAP_ID {CAP_ID_POWER_MAN, CAP_ID_AGP, CAP_ID_VPD, CAP_ID_SLOT_ID, CAP_ID_MSI, CAP_ID_HOT_SWAP,
            CAP_ID_PCIX, CAP_ID_HYPER_TRANSPORT, CAP_ID_VENDOR_SPECIFIC, CAP_ID_DEBUG_PORT, CAP_ID_RESOURCE_CTRL,
            CAP_ID_HOT_PLUG, CAP_ID_BRIDGE_SUB_ID, CAP_ID_AGP_8X, CAP_ID_SECURE_DEVICE, CAP_ID_PCI_EXPRESS, CAP_ID_MSI_X, CAP_ID_SATA}

    public static enum PCI_EXPRESS_EXT_CAP_ID {PCIE_CAP_ID_ADV_ERROR_REPORTING, PCIE_CAP_ID_VIRTUAL_CHANNEL,
            PCIE_CAP_ID_DEV_SERIAL_NUMBER, PCIE_CAP_ID_POWER_BUDGETING, PCIE_CAP_ID_RC_LINK_DECLARATION,
            PCIE_CAP_ID_RC_INT_LINK_CONTROL, PCIE_CAP_ID_RC_EVENT_COLLECTOR, PCIE_CAP_ID_MF_VIRTUAL_CHANNEL,
            PCIE_CAP_ID_VC_WITH_MULTI_FN, PCIE_CAP_ID_RC_REG_BLOCK, PCIE_CAP_ID_VENDOR_SPECIFIC, PCIE_CAP_ID_ACCESS_CTRL_SERVICES}

    public static enum PLX_FUNCTIONS {PCIEXPRESS, DMA, INVALID}
}
