package pde.device.lib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeMap;

import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeCommons;

/**
 * A device known to PDE: its key, the definitions of its registers (read from
 * registers/<name>.txt), and the enumerations that describe device types, families and access
 * modes.
 */
public class PdeDevice implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Device types, each with the device id that its properties and port configurations are
     * kept under.
     */
    public enum PdeDeviceTypes {
        PexGeneric(0x0), PexPciType0(0x0), PexPciType1(0x1), Pex8114(0x8114), Pex8796(0x8796), Pex8619(0x8619);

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

        public int getPortsPerStation() {
            return portsPerStation;
        }

        /**
         * Memory-mapped offset of each station: the space of its first port.
         */
        public long[] getStationBaseAddresses() {
            long[] bases = new long[PdeRemLib.MAX_PORTS / portsPerStation];
            for (int i = 0; i < bases.length; i++) {
                bases[i] = (long) i * portsPerStation * PdeCommons.PORT_WIDTH;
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
    private final ArrayList<PdeDevRegister> registerList;
    private final PdeEepromAddressMap addressMap = new PdeEepromAddressMap();

    public PdeDevice(PdeDeviceKey key) {
        this.key = key;
        String file = getRegisterFileName(key);
        ArrayList<PdeDevRegister> registers = (file != null) ? getRegisterDefinitions(file) : null;
        registerList = (registers != null) ? registers : new ArrayList<PdeDevRegister>();
    }

    /**
     * The register definitions of registers/<file>.txt by offset, null when there is no such file.
     */
    public static ArrayList<PdeDevRegister> getRegisterDefinitions(String file) {
        if (PdeDevice.class.getResource("/registers/" + file + ".txt") == null) {
            return null;
        }
        TreeMap<Long, PdeDevRegister> registers = new TreeMap<Long, PdeDevRegister>();
        try {
            loadRegisters(file, registers);
        } catch (IOException e) {
            throw new IllegalStateException("Unable to read the registers of " + file, e);
        }
        return new ArrayList<PdeDevRegister>(registers.values());
    }

    /**
     * The register definition file of a device: its PLX device id, or the PCI header type.
     */
    private static String getRegisterFileName(PdeDeviceKey key) {
        switch (key.getDeviceFamily()) {
        case GenericDeviceFamily:
            return null;
        case PciType0DeviceFamily:
            return "pci_type0";
        case PciType1DeviceFamily:
            return "pci_type1";
        default:
            return Integer.toHexString(key.getPdeDevType().getDeviceId());
        }
    }

    /**
     * Reads "<offset> <default> <name>" register lines, each followed by indented
     * "<high>:<low> <RW|RO> <name>" bit field lines; "include <file>" reads another file first.
     */
    private static void loadRegisters(String file, TreeMap<Long, PdeDevRegister> registers) throws IOException {
        InputStream in = PdeDevice.class.getResourceAsStream("/registers/" + file + ".txt");
        if (in == null) {
            throw new IOException("registers/" + file + ".txt not found");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            PdeDevRegister register = null;
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.trim().split("\\s+", 3);
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                } else if (fields[0].equals("include")) {
                    loadRegisters(fields[1], registers);
                } else if (Character.isWhitespace(line.charAt(0))) {
                    String[] bits = fields[0].split(":");
                    register.addBitField(new PdeDevBitField(fields[2], Integer.parseInt(bits[0]), Integer.parseInt(bits[1]),
                            fields[1].equals("RO")));
                } else {
                    register = new PdeDevRegister(Long.parseLong(fields[0], 16), Long.parseLong(fields[1], 16), fields[2]);
                    registers.put(register.getOffset(), register);
                }
            }
        } finally {
            reader.close();
        }
    }

    public PdeDeviceKey getKey() {
        return key;
    }

    /**
     * The register definitions of one port's space, by offset.
     */
    public ArrayList<PdeDevRegister> getRegisterList() {
        return registerList;
    }

    /**
     * The definition of the register at an address of any port's space, null when there is none.
     */
    public PdeDevRegister getRegister(long address) {
        for (PdeDevRegister register : registerList) {
            if (register.getOffset() == address % PdeCommons.PORT_WIDTH) {
                return register;
            }
        }
        return null;
    }

    /**
     * The port of the switch that is its NT virtual port, -1 when there is none.
     */
    public int getNTVirtualPort() {
        return getNTPort(PdeNtPortType.NT_Port_Virtual);
    }

    /**
     * The port of the switch that is its NT link port, -1 when there is none.
     */
    public int getNTLinkPort() {
        return getNTPort(PdeNtPortType.NT_Port_Link);
    }

    private int getNTPort(PdeNtPortType type) {
        if (key.getNTPortType() == type) {
            return key.getPortNumber();
        }
        for (PdeDeviceKey subKey : key.getSubordinateKeys()) {
            if (subKey.getNTPortType() == type) {
                return subKey.getPortNumber();
            }
        }
        return -1;
    }

    /**
     * The EEPROM image loaded for the device, to be written to its EEPROM or to a file.
     */
    public PdeEepromAddressMap getAddressMap() {
        return addressMap;
    }

    /**
     * The registers of the image's records, by the byte address of their record.
     */
    public void setCsrAddrToEepromAddrMap(TreeMap<Long, PdeDevRegister> map) {
        addressMap.setCsrAddrToEepromAddrMap(map);
    }

    /**
     * The signature and format byte of the image.
     */
    public void setEepromHeader(byte[] header) {
        addressMap.setEepromHeader(header);
    }

    /**
     * True for a DMA function.
     */
    public boolean isDmaDevice() {
        return key.getPciFunction() >= PdeCommons.PLX_FUNCTIONS.DMA.ordinal();
    }
}
