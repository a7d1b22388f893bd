package pde.utilities;

import java.io.Serializable;

/**
 * The bits High down to Low of a register that a bit field takes.
 */
public class BitAddressRange implements Serializable {

    private static final long serialVersionUID = 1L;

    public int High;
    public int Low;

    public BitAddressRange() {
    }

    public BitAddressRange(int high, int low) {
        High = high;
        Low = low;
    }
}
