/*
 * STAND-IN, not product code: a simulated PCI Express chip for the device stand-in (see
 * SimBus). The server's real back end is the switch maker's native device-access library,
 * driver and hardware; none of them exists here, so this class keeps a chip's state in memory:
 * a 4 KB configuration space per port, the memory-mapped space that holds those port spaces at
 * port * 0x1000, the EEPROM bytes, and on the Draco and Capella families the internal AHB
 * registers of each station behind its mailbox (SimSerdes). Reads return the state and writes change it.
 * The error bits of the status registers the error monitor reads (PCI status, secondary status
 * of a bridge, PCI Express device status, AER uncorrectable and correctable status) are set by
 * devices.txt (error=) or by a write of 1 to a clear bit, and a write of 1 to a set bit clears
 * it (write-1-to-clear), so writing back the value read clears every error it showed; 0 leaves
 * them as they are. The probe registers of a switch with probe logic also fill and read its
 * probe RAM (SimProbe). The station registers of stations whose first port the chip does not
 * have are kept by SimSerdes too. Every other register is plain storage.
 */
package devsim;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

public class SimChip {

    /** Size of one port's configuration space, also its stride in the memory-mapped space. */
    public static final int PORT_SPACE = 0x1000;
    /** Offset of the PCI Express capability in every configuration space. */
    public static final int PCIE_CAP = 0x68;

    public final int vendorId;
    public final int deviceId;
    public final int revision;
    public final int classCode;
    public final int headerType;
    public final int bus;
    public final int slot;
    public final int function;
    public final int chipId;
    public final int family;
    public final int stations;
    public final int i2cPort;
    public final int i2cAddress;
    /** Port numbers in the order the device file gives them; the first is the upstream port. */
    public final List<Integer> ports = new ArrayList<Integer>();
    private final int[][] space;
    private final byte[] eeprom;
    private SimProbe probe;
    final SimSerdes serdes;

    SimChip(int[] ids, int i2cPort, int i2cAddress, int[][] portFields, byte[] eeprom) {
        vendorId = ids[0];
        deviceId = ids[1];
        revision = ids[2];
        classCode = ids[3];
        headerType = ids[4];
        bus = ids[5];
        slot = ids[6];
        function = ids[7];
        chipId = ids[8];
        family = ids[9];
        stations = ids[10];
        this.i2cPort = i2cPort;
        this.i2cAddress = i2cAddress;
        this.eeprom = eeprom;
        serdes = new SimSerdes(family, stations);
        int highest = 0;
        for (int[] p : portFields) {
            highest = Math.max(highest, p[0]);
        }
        space = new int[highest + 1][];
        for (int[] p : portFields) {
            ports.add(p[0]);
            space[p[0]] = initialSpace(p);
        }
    }

    /** Builds a port's configuration space from its fields: number, type, width, speed, max width, max speed. */
    private int[] initialSpace(int[] p) {
        int[] s = new int[PORT_SPACE / 4];
        s[0x00 / 4] = (deviceId << 16) | vendorId;
        s[0x04 / 4] = 0x00100007; // capability list present; I/O, memory and bus master on
        s[0x08 / 4] = (classCode << 8) | revision;
        s[0x0C / 4] = headerType << 16;
        if (headerType == 1) {
            int secondary = bus + 1 + ports.indexOf(p[0]);
            s[0x18 / 4] = (0xFF << 16) | (secondary << 8) | bus;
        }
        s[0x34 / 4] = PCIE_CAP;
        s[PCIE_CAP / 4] = ((0x0002 | (p[1] << 4)) << 16) | 0x10;
        s[(PCIE_CAP + 0x04) / 4] = 0x00000002; // max payload 512 bytes supported
        s[(PCIE_CAP + 0x0C) / 4] = (p[0] << 24) | (p[4] << 4) | p[5];
        s[(PCIE_CAP + 0x10) / 4] = (p[2] > 0 ? 0x20000000 : 0) | (p[2] << 20) | (p[3] << 16);
        return s;
    }

    public boolean hasPort(int port) {
        return port >= 0 && port < space.length && space[port] != null;
    }

    public int upstreamPort() {
        return ports.get(0);
    }

    public boolean isSwitch() {
        return ports.size() > 1;
    }

    /** Bus number of a port: the upstream port sits on the chip's bus, the others below it. */
    public int portBus(int port) {
        return port == upstreamPort() ? bus : bus + 1;
    }

    /** Slot number of a port: the upstream port has the chip's slot, the others their port number. */
    public int portSlot(int port) {
        return port == upstreamPort() ? slot : port;
    }

    public long configRead(int port, long offset) {
        checkSpace(port, offset);
        if (serdes.isMailbox((long) port * PORT_SPACE + offset)) {
            return serdes.mailboxRead((long) port * PORT_SPACE + offset);
        }
        return space[port][(int) (offset / 4)] & 0xFFFFFFFFL;
    }

    public void configWrite(int port, long offset, long value) {
        checkSpace(port, offset);
        if (serdes.isMailbox((long) port * PORT_SPACE + offset)) {
            serdes.mailboxWrite((long) port * PORT_SPACE + offset, value);
            return;
        }
        int mask = errorBits(offset);
        int old = space[port][(int) (offset / 4)];
        space[port][(int) (offset / 4)] = ((int) value & ~mask) | ((old ^ (int) value) & mask);
    }

    /** The error bits of the status register at a dword offset, 0 for any other register. */
    private int errorBits(long offset) {
        long dword = offset & ~3L;
        if (dword == 0x04 || (dword == 0x1C && headerType == 1)) {
            return 0xF9000000;
        }
        if (dword == PCIE_CAP + 0x08) {
            return 0x000F0000;
        }
        return (dword == 0xFB8 || dword == 0xFC4) ? 0xFFFFFFFF : 0;
    }

    /** Sets bits of a register as the device file gives them. */
    void setBits(int port, long offset, long bits) {
        checkSpace(port, offset);
        space[port][(int) (offset / 4)] |= (int) bits;
    }

    private void checkSpace(int port, long offset) {
        if (!hasPort(port)) {
            throw new IllegalArgumentException("no port " + port);
        }
        if (offset < 0 || offset >= PORT_SPACE) {
            throw new IllegalArgumentException("offset 0x" + Long.toHexString(offset) + " is outside the configuration space");
        }
    }

    /** Size of the memory-mapped space: one port space for each possible port number. */
    public long memorySize() {
        return (long) space.length * PORT_SPACE;
    }

    public long memRead(long address) {
        if (probe != null && probe.handles(address)) {
            return probe.read(address);
        }
        if (serdes.isMailbox(address)) {
            return serdes.mailboxRead(address);
        }
        if (!hasPort((int) (address / PORT_SPACE)) && serdes.isStationSpace(address)) {
            return serdes.stationRead(address);
        }
        return configRead((int) (address / PORT_SPACE), address % PORT_SPACE);
    }

    public void memWrite(long address, long value) {
        serdes.observeWrite(address, value);
        if (probe != null && probe.handles(address)) {
            probe.write(address, value);
            return;
        }
        if (serdes.isMailbox(address)) {
            serdes.mailboxWrite(address, value);
            return;
        }
        if (!hasPort((int) (address / PORT_SPACE)) && serdes.isStationSpace(address)) {
            serdes.stationWrite(address, value);
            return;
        }
        configWrite((int) (address / PORT_SPACE), address % PORT_SPACE, value);
    }

    /** Gives the chip probe logic, for stations of the given number of ports (see SimProbe). */
    void setProbe(int portsPerStation) {
        probe = new SimProbe(this, portsPerStation, (int) (memorySize() / PORT_SPACE + portsPerStation - 1) / portsPerStation);
    }

    /** Link width and speed of a port, read from its link status, so that writes change them. */
    public int linkStatus(int port) {
        return (int) (configRead(port, PCIE_CAP + 0x10) >>> 16);
    }

    public int linkCapabilities(int port) {
        return (int) configRead(port, PCIE_CAP + 0x0C);
    }

    public int portType(int port) {
        return (int) (configRead(port, PCIE_CAP) >>> 20) & 0xF;
    }

    // ---------------------------------------------------------------- EEPROM

    public boolean hasEeprom() {
        return eeprom != null;
    }

    public int eepromSize() {
        return eeprom == null ? 0 : eeprom.length;
    }

    /** True when the EEPROM starts with the 0x5A signature. */
    public boolean eepromSigned() {
        return eeprom[0] == (byte) 0x5A;
    }

    /** Reads the little-endian dword at a byte address. */
    public long eepromRead(long address) {
        checkEeprom(address);
        long value = 0;
        for (int i = 3; i >= 0; i--) {
            value = (value << 8) | (eeprom[(int) address + i] & 0xFF);
        }
        return value;
    }

    /** Writes a little-endian dword at a byte address. */
    public void eepromWrite(long address, long value) {
        checkEeprom(address);
        for (int i = 0; i < 4; i++) {
            eeprom[(int) address + i] = (byte) (value >>> (8 * i));
        }
    }

    private void checkEeprom(long address) {
        if (address < 0 || address + 4 > eepromSize()) {
            throw new IllegalArgumentException("EEPROM address 0x" + Long.toHexString(address) + " is out of range");
        }
    }

    /**
     * Where the CRC is kept: after the data that the signed header counts (bytes 2-3), rounded
     * up to a dword; for an unsigned EEPROM, its last dword.
     */
    public int crcOffset() {
        if (eepromSigned()) {
            int count = (eeprom[2] & 0xFF) | ((eeprom[3] & 0xFF) << 8);
            return Math.min((4 + count + 3) & ~3, eeprom.length - 4);
        }
        return eeprom.length - 4;
    }

    /** CRC-32 of the bytes in front of the CRC location. */
    public long computeCrc() {
        CRC32 crc = new CRC32();
        crc.update(eeprom, 0, crcOffset());
        return crc.getValue();
    }
}
