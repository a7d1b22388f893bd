package pde.device.lib;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;

import pde.manager.DeviceOperations;

/**
 * An eye diagram file (.eye) read: the list PdeEyeDiagramWriter wrote, whose first element is
 * the key of the device the eye was measured on.
 */
public class PdeEyeDiagramReader implements IDeviceAccess.IDeviceReader {

    private final String fileName;
    private final ArrayList<Object> data;

    @SuppressWarnings("unchecked")
    public PdeEyeDiagramReader(String fileName) throws IOException, ClassNotFoundException {
        this.fileName = fileName;
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName));
        try {
            data = (ArrayList<Object>) in.readObject();
        } finally {
            in.close();
        }
    }

    public PdeDeviceKey getDeviceKey() {
        return (PdeDeviceKey) data.get(0);
    }

    public DeviceOperations getDeviceOperation() {
        return DeviceOperations.SerdesEyeWidth;
    }

    /**
     * The eye data, in the order the form's dumpData() put it.
     */
    public ArrayList<Object> getData() {
        return data;
    }

    public void closeDevice() {
    }

    @Override
    public String toString() {
        return fileName;
    }
}
