/*
 * Saves a device's key, the operation whose form saved it and that form's register list as three
 * Java-serialized objects in one file, and reads them back. The four-argument constructor holds
 * the objects for writeDevice, and the one-argument constructor reads a file at once. The reading
 * constructor takes the objects in the order writeDevice writes them (key, operation, registers),
 * so the two orders must stay the same. closeDevice has nothing to do, because each read or write
 * opens and closes its own stream.
 */
package pde.device.lib;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import pde.manager.DeviceOperations;

/**
 * A device file (.db): the key of the device, the operation whose form saved it and the
 * registers of that form with their values, as serialized objects.
 */
public class PdeDbDeviceFile implements IDeviceAccess.IDeviceReader, IDeviceAccess.IDeviceWriter {

    private final String fileName;
    private PdeDeviceKey deviceKey;
    private DeviceOperations deviceOperation;
    private ArrayList<PdeDevRegister> registers;

    /**
     * A device file to write.
     */
    public PdeDbDeviceFile(String fileName, PdeDeviceKey deviceKey, DeviceOperations deviceOperation, ArrayList<PdeDevRegister> registers) {
        this.fileName = fileName;
        this.deviceKey = deviceKey;
        this.deviceOperation = deviceOperation;
        this.registers = registers;
    }

    /**
     * A device file read.
     */
    @SuppressWarnings("unchecked")
    public PdeDbDeviceFile(String fileName) throws IOException, ClassNotFoundException {
        this.fileName = fileName;
        // A file whose objects come in another order or are of other classes fails here with a
        // ClassCastException; a class that cannot be found gives ClassNotFoundException.
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(fileName));
        try {
            deviceKey = (PdeDeviceKey) in.readObject();
            deviceOperation = (DeviceOperations) in.readObject();
            // The cast to ArrayList is unchecked, so the element type is only checked when a
            // register is taken from the list.
            registers = (ArrayList<PdeDevRegister>) in.readObject();
        } finally {
            in.close();
        }
    }

    public void writeDevice() throws IOException {
        // FileOutputStream creates the file or empties an existing one before the three objects
        // are written.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(fileName));
        try {
            out.writeObject(deviceKey);
            out.writeObject(deviceOperation);
            out.writeObject(registers);
        } finally {
            out.close();
        }
    }

    public PdeDeviceKey getDeviceKey() {
        return deviceKey;
    }

    public DeviceOperations getDeviceOperation() {
        return deviceOperation;
    }

    /**
     * The registers saved, with their values.
     */
    public ArrayList<PdeDevRegister> getRegisters() {
        return registers;
    }

    public void closeDevice() {
    }

    @Override
    public String toString() {
        return fileName;
    }
}
