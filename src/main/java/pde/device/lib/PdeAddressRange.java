package pde.device.lib;

import java.io.Serializable;

/**
 * The bits High down to Low that a register or bit field takes.
 */
public class PdeAddressRange implements Serializable {

    private static final long serialVersionUID = 1L;

    public int High;
    public int Low;

    public PdeAddressRange(int high, int low) {
        High = high;
        Low = low;
    }

    /**
     * High - Low, e.g. 31 for a 32-bit register.
     */
    public int getRange() {
        return High - Low;
    }
}
