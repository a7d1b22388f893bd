package pde.manager;

/**
 * The value a choice of a probe select writes into its field. The optional value is the module
 * field of a half station, 0 where there is none.
 */
public class PdeProbeValueObj {

    private final int hexVal;
    private final int optionalHexVal;

    PdeProbeValueObj(int hexVal, int optionalHexVal) {
        this.hexVal = hexVal;
        this.optionalHexVal = optionalHexVal;
    }

    public int getHexVal() {
        return hexVal;
    }

    public int getOptionalHexVal() {
        return optionalHexVal;
    }
}
