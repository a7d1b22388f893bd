package pde.manager;

import pde.utilities.BitAddressRange;

/**
 * A register field that the Trigger Setup or the Internal Probe Config tab shows and sets.
 */
public class PdeProbeModeCfgControlObj {

    /**
     * The tab a field belongs to.
     */
    public enum ProbeCfgTab {
        TRIGGER, INTERNAL
    }

    private final String name;
    private final ProbeCfgTab tab;
    private final long address;
    private final BitAddressRange bitRange;
    private final boolean readOnly;

    PdeProbeModeCfgControlObj(String name, ProbeCfgTab tab, long address, BitAddressRange bitRange, boolean readOnly) {
        this.name = name;
        this.tab = tab;
        this.address = address;
        this.bitRange = bitRange;
        this.readOnly = readOnly;
    }

    public String getName() {
        return name;
    }

    public ProbeCfgTab getTab() {
        return tab;
    }

    /**
     * The register offset within the station.
     */
    public long getAddress() {
        return address;
    }

    public BitAddressRange getBitRange() {
        return bitRange;
    }

    public long getBaseMask() {
        return PdeProbeBaseObj.mask(bitRange);
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
