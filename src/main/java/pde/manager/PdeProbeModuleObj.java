package pde.manager;

import pde.utilities.BitAddressRange;

/**
 * A probe module: its signal select and port select fields, each with its copy in an update
 * register. An address of 0 means the module has no such field.
 */
public class PdeProbeModuleObj extends PdeProbeBaseObj {

    private final long[] addresses;
    private final BitAddressRange[] ranges;

    /**
     * Addresses and ranges in the order signal, update signal, port, update port.
     */
    PdeProbeModuleObj(String name, long[] addresses, BitAddressRange[] ranges) {
        super(name);
        this.addresses = addresses;
        this.ranges = ranges;
    }

    public long getSignalSelAddress() {
        return addresses[0];
    }

    public long getSignalSelBaseMask() {
        return mask(ranges[0]);
    }

    public BitAddressRange getSignalSelBitRange() {
        return ranges[0];
    }

    public long getUpdateSignalSelAddress() {
        return addresses[1];
    }

    public long getUpdateSignalSelBaseMask() {
        return mask(ranges[1]);
    }

    public BitAddressRange getUpdateSignalSelBitRange() {
        return ranges[1];
    }

    public long getPortSelAddress() {
        return addresses[2];
    }

    public long getPortSelBaseMask() {
        return mask(ranges[2]);
    }

    public BitAddressRange getPortSelBitRange() {
        return ranges[2];
    }

    public long getUpdatePortSelAddress() {
        return addresses[3];
    }

    public long getUpdatePortSelBaseMask() {
        return mask(ranges[3]);
    }

    public BitAddressRange getUpdatePortSelBitRange() {
        return ranges[3];
    }
}
