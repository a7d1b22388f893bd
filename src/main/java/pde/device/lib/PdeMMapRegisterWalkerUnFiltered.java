/*
 * Builds the list of memory-mapped registers for every port of a device that passes the port mask.
 * Each port gets its own copy of every register the device defines, placed at that port's address.
 */
package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;

import pde.utilities.PdeCommons;
import pde.utilities.PdeRegisterAccessException;

/**
 * Walks the memory-mapped registers of every port of a device that the port mask takes: a
 * port's registers sit at port * PORT_WIDTH plus their offset.
 */
public class PdeMMapRegisterWalkerUnFiltered extends PdeDevRegisterWalker {

    @Override
    protected ArrayList<PdeDevRegister> buildRegisterList() throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        ArrayList<PdeDevRegister> registers = new ArrayList<PdeDevRegister>();
        // Offline, getPorts yields only the key's port, so only that port is walked.
        for (int port : device.getPorts()) {
            if (isPortInMask(port)) {
                addPortRegisters(registers, device, port, Integer.toString(port));
            }
        }
        return registers;
    }

    protected static void addPortRegisters(ArrayList<PdeDevRegister> registers, PdeDeviceProxy proxy, int port, String portName) {
        for (PdeDevRegister definition : proxy.getDevice().getRegisterList()) {
            // Cloning gives each port its own register object, so the address, port and name set
            // below leave the device's definition unchanged.
            PdeDevRegister register = (PdeDevRegister) definition.clone();
            // For example, port 3 with offset 0x60 lands at 3 * PORT_WIDTH + 0x60.
            register.setAbsoluteAddress((long) port * PdeCommons.PORT_WIDTH + definition.getOffset());
            register.setPort(port);
            register.setPortName("Port:" + portName);
            registers.add(register);
        }
    }
}
