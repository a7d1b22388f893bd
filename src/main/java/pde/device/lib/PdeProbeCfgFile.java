/*
 * Loads a saved probe mode configuration by deserializing a single map from a file, and rejects
 * any file whose "devicekey" entry is not a PdeDeviceKey. The loaded map then serves as a device
 * reader: its key, a fixed probe-mode operation and the raw settings.
 */
package pde.device.lib;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

import pde.manager.DeviceOperations;

/**
 * A saved probe mode configuration (.prb): the serialized map that
 * PecProbeModeSettings.SaveProbeConfig writes, with the device key under "devicekey".
 */
public class PdeProbeCfgFile implements IDeviceAccess.IDeviceReader {

    private final String fileName;
    private final HashMap<String, Object> settings;

    @SuppressWarnings("unchecked")
    public PdeProbeCfgFile(String fileName) throws IOException, ClassNotFoundException {
        this.fileName = fileName;
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName));
        try {
            settings = (HashMap<String, Object>) in.readObject();
        } finally {
            // Closes the stream even when readObject throws.
            in.close();
        }
        // A missing entry reads as null and fails instanceof too, so the constructor throws.
        if (!(settings.get("devicekey") instanceof PdeDeviceKey)) {
            throw new IOException(fileName + " holds no device key");
        }
    }

    public PdeDeviceKey getDeviceKey() {
        return (PdeDeviceKey) settings.get("devicekey");
    }

    public DeviceOperations getDeviceOperation() {
        return DeviceOperations.ConfigureProbeMode;
    }

    /**
     * The settings saved, by control name.
     */
    public HashMap<String, Object> getSettings() {
        // Returns the stored map itself, so caller changes also affect getDeviceKey.
        return settings;
    }

    /**
     * Nothing to release, since the constructor already closed the file.
     */
    public void closeDevice() {
    }

    @Override
    public String toString() {
        return fileName;
    }
}
