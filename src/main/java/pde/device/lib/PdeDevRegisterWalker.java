package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;

import pde.utilities.PdeRegisterAccessException;

/**
 * Walks the registers of a device: this walker the configuration registers of the device's own
 * function, its subclasses the memory-mapped registers of its ports. Each register walked is a
 * copy of its definition that holds the register's address and value.
 */
public class PdeDevRegisterWalker {

    protected PdeDeviceProxy device;
    protected int portMask = -1;
    protected ArrayList<PdeDevRegister> registerList = new ArrayList<PdeDevRegister>();
    private int current = -1;

    public PdeDeviceProxy getDevice() {
        return device;
    }

    /**
     * Walks the registers of a device, from their definitions.
     */
    public void setDevice(PdeDeviceProxy device) throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        this.device = device;
        registerList = buildRegisterList();
        resetWalk();
    }

    /**
     * Walks the registers given, e.g. those of a device file.
     */
    public void setPdeDevRegisterList(ArrayList<PdeDevRegister> registers) {
        registerList = registers;
        resetWalk();
    }

    protected ArrayList<PdeDevRegister> buildRegisterList() throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        ArrayList<PdeDevRegister> registers = new ArrayList<PdeDevRegister>();
        for (PdeDevRegister definition : device.getDevice().getRegisterList()) {
            PdeDevRegister register = (PdeDevRegister) definition.clone();
            register.setPort(device.getKey().getPortNumber());
            register.setPortName("Port:" + device.getKey().getPortNumber());
            registers.add(register);
        }
        return registers;
    }

    /**
     * The ports walked: bit n set for port n; -1 for all ports.
     */
    public int getPortMask() {
        return portMask;
    }

    public void setPortMask(int value) {
        portMask = value;
    }

    protected boolean isPortInMask(int port) {
        return portMask == -1 || (port < 32 && (portMask & (1 << port)) != 0);
    }

    public ArrayList<PdeDevRegister> getPdeDevRegisterList() {
        return registerList;
    }

    public void resetWalk() {
        current = -1;
    }

    public boolean moveNext() {
        return ++current < registerList.size();
    }

    public PdeDevRegister getCurrent() {
        return registerList.get(current);
    }

    public long getCurrentAddress() {
        return getCurrent().getAbsoluteAddress();
    }
}
