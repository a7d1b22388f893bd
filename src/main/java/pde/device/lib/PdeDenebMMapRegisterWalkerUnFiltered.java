package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;

import pde.utilities.PdeCommons;
import pde.utilities.PdeRegisterAccessException;

/**
 * Walks the memory-mapped registers of the ports, and of the DMA function when one is given, at
 * the DMA port.
 */
public class PdeDenebMMapRegisterWalkerUnFiltered extends PdeMMapRegisterWalkerUnFiltered {

    private PdeDeviceProxy dmaProxy;

    public PdeDenebMMapRegisterWalkerUnFiltered() {
    }

    public PdeDenebMMapRegisterWalkerUnFiltered(PdeDeviceProxy dmaProxy) {
        this.dmaProxy = dmaProxy;
    }

    @Override
    protected ArrayList<PdeDevRegister> buildRegisterList() throws PdeRegisterAccessException, DeviceProxyException, RemoteException {
        ArrayList<PdeDevRegister> registers = super.buildRegisterList();
        if (dmaProxy != null && isPortInMask(PdeCommons.DMA_PORT)) {
            addPortRegisters(registers, dmaProxy, PdeCommons.DMA_PORT, "DMA");
        }
        return registers;
    }
}
