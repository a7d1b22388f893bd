package pde.device.lib;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import pde.utilities.PdeCommons;

/**
 * The layout of a switch's EEPROM image: a header dword (the 5Ah signature, the format byte and
 * the little-endian count of register bytes that follow), a 6-byte record for each register (its
 * memory-mapped address / 4 in two bytes, then its value in four, little-endian), then the
 * checksum dword. The records are kept by the byte address they take in the image; records may
 * load the same register more than once.
 */
public class PdeEepromAddressMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final int SIGNATURE = 0x5A;
    public static final int HEADER_SIZE = 4;
    public static final int RECORD_SIZE = 6;

    private TreeMap<Long, PdeDevRegister> csrAddrToEepromAddrMap = new TreeMap<Long, PdeDevRegister>();
    private byte[] eepromHeader = {SIGNATURE, 0};

    void setCsrAddrToEepromAddrMap(TreeMap<Long, PdeDevRegister> value) {
        csrAddrToEepromAddrMap = value;
    }

    void setEepromHeader(byte[] value) {
        eepromHeader = value;
    }

    /**
     * The dword index of the checksum, right after the records.
     */
    public long getCheckSumAddress() {
        return (dataEnd() + 3) / 4;
    }

    private long dataEnd() {
        return csrAddrToEepromAddrMap.isEmpty() ? HEADER_SIZE : csrAddrToEepromAddrMap.lastKey() + RECORD_SIZE;
    }

    /**
     * The image in front of the checksum: header, records, and zeros up to the checksum.
     */
    public byte[] getImage() {
        byte[] image = new byte[(int) getCheckSumAddress() * 4];
        image[0] = eepromHeader[0];
        image[1] = eepromHeader[1];
        putLittleEndian(image, 2, dataEnd() - HEADER_SIZE, 2);
        for (Map.Entry<Long, PdeDevRegister> record : csrAddrToEepromAddrMap.entrySet()) {
            int at = record.getKey().intValue();
            putLittleEndian(image, at, record.getValue().getAbsoluteAddress() / 4, 2);
            putLittleEndian(image, at + 2, record.getValue().getValue(), 4);
        }
        return image;
    }

    /**
     * Records for registers, one after the other from the first byte after the header.
     */
    public static TreeMap<Long, PdeDevRegister> layOut(List<PdeDevRegister> registers) {
        TreeMap<Long, PdeDevRegister> records = new TreeMap<Long, PdeDevRegister>();
        for (int i = 0; i < registers.size(); i++) {
            records.put((long) HEADER_SIZE + (long) RECORD_SIZE * i, registers.get(i));
        }
        return records;
    }

    /**
     * Loads the records of an image into registers of a device: each a copy of the device's
     * definition of its address, or an illegal register where the device defines none.
     */
    public static TreeMap<Long, PdeDevRegister> loadRecords(byte[] image, PdeDevice device) {
        TreeMap<Long, PdeDevRegister> records = new TreeMap<Long, PdeDevRegister>();
        int end = HEADER_SIZE + (int) getLittleEndian(image, 2, 2);
        for (int at = HEADER_SIZE; at + RECORD_SIZE <= end; at += RECORD_SIZE) {
            long address = getLittleEndian(image, at, 2) * 4;
            PdeDevRegister definition = device.getRegister(address);
            PdeDevRegister register;
            if (definition != null) {
                register = (PdeDevRegister) definition.clone();
            } else {
                register = new PdeDevRegister(address % PdeCommons.PORT_WIDTH, 0, "Undefined Register");
                register.devType = PdeDevObject.PdeDevObjectType.IllegalRegister;
            }
            int port = (int) (address / PdeCommons.PORT_WIDTH);
            register.setAbsoluteAddress(address);
            register.setPort(port);
            register.setPortName("Port:" + port);
            register.setValue(getLittleEndian(image, at + 2, 4));
            records.put((long) at, register);
        }
        return records;
    }

    public static long getLittleEndian(byte[] bytes, int at, int length) {
        long value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[at + i] & 0xFF);
        }
        return value;
    }

    public static void putLittleEndian(byte[] bytes, int at, long value, int length) {
        for (int i = 0; i < length; i++) {
            bytes[at + i] = (byte) (value >>> (8 * i));
        }
    }
}
