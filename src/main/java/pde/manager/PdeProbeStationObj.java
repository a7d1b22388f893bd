package pde.manager;

import java.util.logging.Level;

import pde.Constants;
import pde.utilities.BitAddressRange;
import pde.utilities.PdeNameValuePair;

/**
 * A station of the probe outputs: its field selects one of its modules, and the registers of
 * those modules sit offset index times the port width above their own addresses.
 */
public class PdeProbeStationObj extends PdeProbeOutputObj {

    private final int offsetIndex;

    PdeProbeStationObj(String name, long address, BitAddressRange bitRange, long updateRegAddress, int offsetIndex) {
        super(name, address, bitRange, updateRegAddress);
        this.offsetIndex = offsetIndex;
    }

    public int getOffsetIndex() {
        return offsetIndex;
    }

    /**
     * Logs the station and its modules.
     */
    public void print() {
        StringBuilder text = new StringBuilder("Probe station " + getName() + " at 0x" + Long.toHexString(getAddress()) + " bits "
                + getBitRange().High + ":" + getBitRange().Low + ", offset index " + offsetIndex + ":");
        for (PdeNameValuePair value : getValues()) {
            text.append(" ").append(value.getName()).append("=").append(((PdeProbeValueObj) value.getValue()).getHexVal());
        }
        Constants.LOGGER.log(Level.FINE, text.toString());
    }
}
