package pde.utilities;

import java.io.Serializable;

/**
 * The bits High down to Low of a register that a bit field takes.
 */
public class BitAddressRange implements Serializable {

    private static final long serialVersionUID = 1L;

    public byte High;
    public byte Low;

    public BitAddressRange() {
    }

    public BitAddressRange(int high, int low) {
        High = (byte) high;
        Low = (byte) low;
    }
}
