package pde.device.lib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TreeMap;
import java.util.zip.CRC32;

import pde.manager.DeviceOperations;

/**
 * An EEPROM image (.bin): the bytes of a switch's EEPROM as PdeEepromAddressMap lays them out,
 * checksum included. It reads an image from a file or from the bytes read off a device, and
 * writes the image loaded for a device to a file. An image tells the device it is for only by
 * the records of its identification registers: Vendor and Device ID (0h) and Revision ID (8h).
 */
public class PdeBinDeviceFile implements IDeviceAccess.IDeviceReader, IDeviceAccess.IDeviceWriter {

    private final String fileName;
    private byte[] image;
    private PdeDeviceKey targetKey;
    private PdeEepromAddressMap addressMap;
    private TreeMap<Long, PdeDevRegister> records;

    /**
     * An image file to read for a target device, null while the user has not named one. Of
     * the file, size bytes are read, or all of it for -1.
     */
    public PdeBinDeviceFile(String fileName, PdeDeviceKey targetKey, int size) throws IOException {
        this.fileName = fileName;
        this.targetKey = targetKey;
        byte[] bytes = Files.readAllBytes(Paths.get(fileName));
        image = (size >= 0 && size < bytes.length) ? Arrays.copyOf(bytes, size) : bytes;
        checkImage();
    }

    /**
     * The image read off the EEPROM of a device.
     */
    public PdeBinDeviceFile(byte[] image, PdeDeviceKey key) throws IOException {
        this.fileName = key.getFullUserName();
        this.targetKey = key;
        this.image = image;
        checkImage();
    }

    /**
     * A file to write an image to.
     */
    public PdeBinDeviceFile(String fileName, PdeEepromAddressMap addressMap) {
        this.fileName = fileName;
        this.addressMap = addressMap;
    }

    private void checkImage() throws IOException {
        if (image.length < PdeEepromAddressMap.HEADER_SIZE || (image[0] & 0xFF) != PdeEepromAddressMap.SIGNATURE) {
            throw new IOException(fileName + " is not an EEPROM image: it does not start with the signature 5Ah.");
        }
        long end = PdeEepromAddressMap.HEADER_SIZE + PdeEepromAddressMap.getLittleEndian(image, 2, 2);
        if (image.length < end) {
            throw new IOException(fileName + " holds " + image.length + " bytes, fewer than the " + end + " its header counts.");
        }
    }

    /**
     * The target device with the device id and revision that the image's records give it; null
     * while the user has not named the target.
     */
    public PdeDeviceKey getDeviceKey() {
        if (targetKey == null) {
            return null;
        }
        PdeDeviceKey imageKey = new PdeDeviceKey(targetKey.getPdeDevType().ordinal(), -1);
        imageKey.setDeviceFamily(targetKey.getDeviceFamily());
        imageKey.setPciDeviceId(targetKey.getPciDeviceId());
        imageKey.setPciRevision(targetKey.getPciRevision());
        int end = PdeEepromAddressMap.HEADER_SIZE + (int) PdeEepromAddressMap.getLittleEndian(image, 2, 2);
        for (int at = PdeEepromAddressMap.HEADER_SIZE; at + PdeEepromAddressMap.RECORD_SIZE <= end; at += PdeEepromAddressMap.RECORD_SIZE) {
            long address = PdeEepromAddressMap.getLittleEndian(image, at, 2) * 4;
            long value = PdeEepromAddressMap.getLittleEndian(image, at + 2, 4);
            if (address == 0x0) {
                imageKey.setPciDeviceId((int) (value >>> 16));
            } else if (address == 0x8) {
                imageKey.setPciRevision((int) (value & 0xFF));
            }
        }
        return imageKey;
    }

    public DeviceOperations getDeviceOperation() {
        return DeviceOperations.EepromEditor;
    }

    /**
     * Loads the image's records into registers of the target device.
     */
    public void openDevice(PdeDevice device) {
        records = PdeEepromAddressMap.loadRecords(image, device);
    }

    /**
     * The registers of the records, by the byte address of their record; null before openDevice.
     */
    public TreeMap<Long, PdeDevRegister> getCrsToEepromAddrMap() {
        return records;
    }

    /**
     * The signature and format byte.
     */
    public byte[] getEepromHeader() {
        return new byte[] {image[0], image[1]};
    }

    public void closeDevice() {
    }

    /**
     * Writes the image with the CRC-32 of its bytes as checksum.
     */
    public void writeDevice() throws IOException {
        byte[] bytes = addressMap.getImage();
        CRC32 crc = new CRC32();
        crc.update(bytes);
        byte[] checksum = new byte[4];
        PdeEepromAddressMap.putLittleEndian(checksum, 0, crc.getValue(), 4);
        OutputStream out = new FileOutputStream(fileName);
        try {
            out.write(bytes);
            out.write(checksum);
        } finally {
            out.close();
        }
    }

    @Override
    public String toString() {
        return fileName;
    }
}
