package pde.device.lib;

import java.util.TreeMap;

import pde.manager.DeviceOperations;
import pde.utilities.PdeUnsupportedException;

/**
 * Access to where the registers of a device are read from or written to: the device itself,
 * its EEPROM, or a file.
 */
public interface IDeviceAccess {

    /**
     * The kinds of access, each file kind with its file extension.
     */
    public enum PdeDeviceAccessType {
        DB("db"), TXT("txt"), EEPROM(null), BIN("bin"), CFG_PROBE_MODE("prb"), EYE_DIAGRAM("eye");

        private final String fileExtension;

        PdeDeviceAccessType(String fileExtension) {
            this.fileExtension = fileExtension;
        }

        public String getFileExtension() {
            return fileExtension;
        }

        /**
         * The access type of a file extension, null for an unknown one.
         */
        public static PdeDeviceAccessType getTypeByFileExtension(String extension) {
            for (PdeDeviceAccessType type : values()) {
                if (type.fileExtension != null && type.fileExtension.equalsIgnoreCase(extension)) {
                    return type;
                }
            }
            return null;
        }
    }

    public enum PdeDeviceAccessStatus {
        SUCESS, FAILURE
    }

    /**
     * Reads what a file holds of a device.
     */
    public interface IDeviceReader {

        /**
         * The device the file was saved from.
         */
        PdeDeviceKey getDeviceKey();

        /**
         * The operation whose form shows the file.
         */
        DeviceOperations getDeviceOperation();

        void closeDevice();

        /**
         * Loads the EEPROM image the file holds into registers of a target device.
         */
        default void openDevice(PdeDevice device) throws Exception {
            throw new PdeUnsupportedException(this + " holds no EEPROM image.");
        }

        /**
         * The registers of the EEPROM image's records by the byte address of their record, null
         * for a file without an image.
         */
        default TreeMap<Long, PdeDevRegister> getCrsToEepromAddrMap() {
            return null;
        }

        /**
         * The signature and format byte of the EEPROM image, null for a file without an image.
         */
        default byte[] getEepromHeader() {
            return null;
        }
    }

    /**
     * Writes what a form holds of a device to a file or to the device.
     */
    public interface IDeviceWriter {

        void writeDevice() throws Exception;
    }
}
