package pde.device.lib;

import pde.utilities.BitAddressRange;
import pde.utilities.PdeFrozenDeviceAccessException;

/**
 * A bit field of a register; its value lives in the register's value.
 */
public class PdeDevBitField extends PdeDevObject {

    private static final long serialVersionUID = 1L;

    private final BitAddressRange address;
    private final boolean readOnly;
    private PdeDevRegister register;

    public PdeDevBitField(String name, int high, int low, boolean readOnly) {
        super(name, new PdeAddressRange(high - low, 0), PdeDevObjectType.BitFeild);
        this.address = new BitAddressRange(high, low);
        this.readOnly = readOnly;
    }

    /**
     * The bits the field takes in its register.
     */
    public BitAddressRange getAddress() {
        return address;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    void setRegister(PdeDevRegister register) {
        this.register = register;
    }

    private long mask() {
        return (address.High - address.Low >= 63) ? -1L : (1L << (address.High - address.Low + 1)) - 1;
    }

    /**
     * The field's value, taken from its register's value.
     */
    public long getValue() {
        return (register.getValue() >>> address.Low) & mask();
    }

    /**
     * Merges a field value into the register value given and stores the result in the register.
     * A read-only field, or a value that does not fit the field, is refused.
     */
    public void setValue(long fieldValue, long currentRegisterValue) throws PdeFrozenDeviceAccessException {
        if (readOnly) {
            throw new PdeFrozenDeviceAccessException(name + " is read-only");
        }
        if ((fieldValue & ~mask()) != 0) {
            throw new PdeFrozenDeviceAccessException(Long.toHexString(fieldValue) + " does not fit " + name);
        }
        long cleared = currentRegisterValue & ~(mask() << address.Low);
        register.setValue(cleared | (fieldValue << address.Low));
    }
}
