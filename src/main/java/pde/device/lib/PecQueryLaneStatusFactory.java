package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;

import pde.manager.PdeMgrFactory;
import pde.utilities.PdeCommons;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;
import pde.utilities.PdeUnknownPortConfigException;
import pde.utilities.PdeUnsupportedException;

/**
 * Reads the lane status of every port of a device from the link registers of its PCI Express
 * capability, through the server.
 */
public class PecQueryLaneStatusFactory {

    private static final int PCI_EXPRESS_CAP_ID = PdeCommons.PCI_EXPRESS_CAP_ID.CAP_ID_PCI_EXPRESS.ordinal() + 1;

    /**
     * The lane status reader for a device; devices of the generic family are unknown.
     */
    public static PecQueryLaneStatusFactory getFactory(PdeDeviceKey key)
            throws PdeUnknownPortConfigException, PdeUnsupportedException, PdeUnknownDeviceException {
        if (key.getDeviceFamily() == PdeDevice.PdeDeviceFamily.GenericDeviceFamily) {
            throw new PdeUnknownDeviceException(String.format("Device %04X is not supported.", key.getPciDeviceId()));
        }
        return new PecQueryLaneStatusFactory();
    }

    /**
     * One PdeLaneStatusObj a port of the device, in a new list on every call.
     */
    public ArrayList<PdeLaneStatusObj> getLaneStatusFields(PdeDeviceKey key)
            throws PdeUnsupportedException, RemoteException, DeviceProxyException, PdeRegisterAccessException {
        ArrayList<PdeLaneStatusObj> list = new ArrayList<PdeLaneStatusObj>();
        list.add(readPort(key));
        for (PdeDeviceKey subKey : key.getSubordinateKeys()) {
            list.add(readPort(subKey));
        }
        return list;
    }

    /**
     * Lanes up are the negotiated link width of the link status register, unused lanes the rest
     * of the maximum width of the link capabilities register.
     */
    private PdeLaneStatusObj readPort(PdeDeviceKey portKey)
            throws PdeUnsupportedException, RemoteException, DeviceProxyException, PdeRegisterAccessException {
        PdeDeviceProxy proxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(portKey, PdeDevice.PdeDeviceAccessMode.REMOTE);
        long cap = findPciExpressCapability(proxy);
        int maxWidth = (int) (proxy.readConfigRegister(cap + 0x0C) >> 4) & 0x3F;
        int width = (int) (proxy.readConfigRegister(cap + 0x10) >> 20) & 0x3F;
        return new PdeLaneStatusObj(portKey.getPortNumber(), width, maxWidth - width);
    }

    private long findPciExpressCapability(PdeDeviceProxy proxy)
            throws PdeUnsupportedException, RemoteException, DeviceProxyException, PdeRegisterAccessException {
        long next = proxy.readConfigRegister(PdeCommons.PciCapabilitiesPointer) & 0xFC;
        for (int i = 0; next >= PdeCommons.PciConfigHeaderLimit && i < 48; i++) {
            long header = proxy.readConfigRegister(next);
            if ((header & 0xFF) == PCI_EXPRESS_CAP_ID) {
                return next;
            }
            next = (header & PdeCommons.PciConfigHeaderNextCapMask) >> PdeCommons.PciConfigHeaderNextShift;
        }
        throw new PdeUnsupportedException("The device " + proxy.getKey().getFullUserName() + " has no PCI Express capability.");
    }
}
