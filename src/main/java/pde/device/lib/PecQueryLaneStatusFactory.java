package pde.device.lib;

import java.rmi.RemoteException;
import java.util.ArrayList;

import pde.manager.PdeMgrFactory;
import pde.utilities.PdeRegisterAccessException;
import pde.utilities.PdeUnknownDeviceException;
import pde.utilities.PdeUnknownPortConfigException;
import pde.utilities.PdeUnsupportedException;

/**
 * Reads the lane status of every port of a device from its port information, through the server.
 */
public class PecQueryLaneStatusFactory {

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
     * One PdeLaneStatusObj a port of the device, in a new list on every call: lanes up are the
     * negotiated link width that the server reads from the port's link status, unused lanes the
     * rest of its maximum link width.
     */
    public ArrayList<PdeLaneStatusObj> getLaneStatusFields(PdeDeviceKey key)
            throws PdeUnsupportedException, RemoteException, DeviceProxyException, PdeRegisterAccessException {
        PdeDeviceProxy proxy = PdeMgrFactory.getInstance().getDeviceManager().getDevice(key, PdeDevice.PdeDeviceAccessMode.REMOTE);
        proxy.buildPortInfo(true);
        ArrayList<PdeLaneStatusObj> list = new ArrayList<PdeLaneStatusObj>();
        for (PdePortInfo info : proxy.getPortInfoMap().values()) {
            list.add(new PdeLaneStatusObj(info.getPortNumber(), info.getLinkWidth(), info.getMaxLinkWidth() - info.getLinkWidth()));
        }
        return list;
    }
}
