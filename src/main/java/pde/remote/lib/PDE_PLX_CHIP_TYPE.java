package pde.remote.lib;

import java.io.Serializable;

import pde.remote.lib.PdeRemDefines.PCI_DEVICE_TYPE;
import pde.remote.lib.PdeRemDefines.PDE_PCI_DEVICE_TYPE;

/**
 * The chip identity held in a PLX_DEVICE_KEY. Serializable because the key crosses RMI, and
 * compared by value because keys arrive as copies.
 */
public class PDE_PLX_CHIP_TYPE implements Serializable {

    private static final long serialVersionUID = 1L;
    public int deviceId; // Chip device id
    public int vendorId; // Chip vendor id
    public byte revisionId; // Chip revision
    public PCI_DEVICE_TYPE type = PCI_DEVICE_TYPE.DEVICE_TYPE_INVALID;
    public PDE_PCI_DEVICE_TYPE dev_type = PDE_PCI_DEVICE_TYPE.PCI_INVALID_DEVICE;

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof PDE_PLX_CHIP_TYPE) {
            PDE_PLX_CHIP_TYPE chip = (PDE_PLX_CHIP_TYPE) obj;
            return (chip.deviceId == deviceId) && (chip.vendorId == vendorId)
                    && (chip.revisionId == revisionId) && (chip.type == type)
                    && (chip.dev_type == dev_type);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (deviceId << 16) ^ vendorId ^ revisionId;
    }
}
