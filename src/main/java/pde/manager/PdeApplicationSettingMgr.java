package pde.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.logging.Level;

import pde.Constants;

/**
 * Application settings, kept as a serialized map in one file in the working directory. A value
 * is stored under the setting type's name.
 */
public class PdeApplicationSettingMgr {

    public enum ApplicationSettingType {
        IPAddressList, UserSpecifiedErrors, ProbeTraceFile, OfflineDeviceType
    }

    private HashMap<String, Object> settings = new HashMap<String, Object>();
    private File file;

    /**
     * Reads the settings from a file, which later changes are saved to; a missing file gives
     * no settings.
     */
    @SuppressWarnings("unchecked")
    public synchronized void open(String fileName) {
        file = new File(fileName);
        if (file.exists()) {
            try {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
                settings = (HashMap<String, Object>) in.readObject();
                in.close();
            } catch (Exception e) {
                Constants.LOGGER.log(Level.WARNING, "Unable to read the settings from " + file.getAbsolutePath(), e);
            }
        }
    }

    public synchronized Object getObjectByKey(String key) {
        return settings.get(key);
    }

    public synchronized void insertObjectAtKey(ApplicationSettingType type, Object value) {
        settings.put(type.toString(), value);
        save();
    }

    private void save() {
        if (file == null) {
            return;
        }
        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(settings);
            out.close();
        } catch (Exception e) {
            Constants.LOGGER.log(Level.WARNING, "Unable to save the settings to " + file.getAbsolutePath(), e);
        }
    }
}
