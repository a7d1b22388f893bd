package pde.manager;

import pde.utilities.BitAddressRange;

/**
 * An entry of the probe output setup: an output select, a station or a module, by name.
 */
public class PdeProbeBaseObj {

    private final String name;

    PdeProbeBaseObj(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The in-place mask of the bits a range takes.
     */
    static long mask(BitAddressRange range) {
        return ((1L << (range.High - range.Low + 1)) - 1) << range.Low;
    }
}
