package pde.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import pde.utilities.BitAddressRange;
import pde.utilities.PdeNameValuePair;

/**
 * A probe select field: a register field, its copy in the update register, and the named
 * choices it takes, each a PdeNameValuePair whose value is a PdeProbeValueObj.
 */
public class PdeProbeOutputObj extends PdeProbeBaseObj {

    private final long address;
    private final long updateRegAddress;
    private final BitAddressRange bitRange;
    private final List<PdeNameValuePair> values = new ArrayList<PdeNameValuePair>();

    PdeProbeOutputObj(String name, long address, BitAddressRange bitRange, long updateRegAddress) {
        super(name);
        this.address = address;
        this.bitRange = bitRange;
        this.updateRegAddress = updateRegAddress;
    }

    void addValue(PdeNameValuePair value) {
        values.add(value);
    }

    public PdeNameValuePair[] getValues() {
        return values.toArray(new PdeNameValuePair[values.size()]);
    }

    /**
     * The choices with the first of each name only.
     */
    public PdeNameValuePair[] getValuesWithUniqueNames() {
        LinkedHashMap<String, PdeNameValuePair> unique = new LinkedHashMap<String, PdeNameValuePair>();
        for (PdeNameValuePair value : values) {
            if (!unique.containsKey(value.getName())) {
                unique.put(value.getName(), value);
            }
        }
        return unique.values().toArray(new PdeNameValuePair[unique.size()]);
    }

    public long getAddress() {
        return address;
    }

    public long getUpdateRegAddress() {
        return updateRegAddress;
    }

    public BitAddressRange getBitRange() {
        return bitRange;
    }

    public long getBaseMask() {
        return mask(bitRange);
    }

    /**
     * The mask of other bits of the same register.
     */
    public long getBaseMask(BitAddressRange range) {
        return mask(range);
    }
}
