package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;

import pde.utilities.PdeRegisterAccessException;

/**
 * Walks the memory-mapped registers of the ports, and those of the special device when one is
 * given, at its port.
 */
public class PdeMiraMMapRegisterWalkerUnFiltered extends PdeMMapRegisterWalkerUnFiltered {

    private PdeDeviceProxy specialDevice;

    public void setMiraSpecialDevice(PdeDeviceProxy value) {
        specialDevice = value;
    }

    @Override
    protected ArrayList<PdeDevRegister> buildRegisterList() throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        ArrayList<PdeDevRegister> registers = super.buildRegisterList();
        if (specialDevice != null && isPortInMask(specialDevice.getKey().getPortNumber())) {
            int port = specialDevice.getKey().getPortNumber();
            addPortRegisters(registers, specialDevice, port, Integer.toString(port));
        }
        return registers;
    }
}
