package pde.device.lib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import pde.utilities.PdeLogHandler;

/**
 * Writes an eye diagram file (.eye): the list of objects that an eye form's dumpData() builds,
 * serialized. PdeEyeDiagramReader reads it back.
 */
public class PdeEyeDiagramWriter {

    private final String fileName;
    private ObjectOutputStream out;

    public PdeEyeDiagramWriter(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Writes the eye data to the file, creating its folder when it is missing. The device is
     * the one the data was measured on, null for data opened from a file; the data's first
     * element is its key.
     */
    public IDeviceAccess.PdeDeviceAccessStatus openDevice(PdeDevice device, ArrayList<Object> data) {
        try {
            File folder = new File(fileName).getAbsoluteFile().getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            out = new ObjectOutputStream(new FileOutputStream(fileName));
            out.writeObject(data);
            out.flush();
            return IDeviceAccess.PdeDeviceAccessStatus.SUCESS;
        } catch (IOException e) {
            closeDevice();
            PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Save Error", "Unable to write " + fileName, e);
            return IDeviceAccess.PdeDeviceAccessStatus.FAILURE;
        }
    }

    public void closeDevice() {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
                PdeLogHandler.logError(PdeLogHandler.LoggerMode.FILE, "Unable to close " + fileName, e);
            }
            out = null;
        }
    }
}
