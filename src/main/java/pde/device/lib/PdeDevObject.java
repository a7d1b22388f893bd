package pde.device.lib;

import java.io.Serializable;

/**
 * What registers and bit fields have in common: a name, the bits they take and their type.
 */
public class PdeDevObject implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum PdeDevObjectType {
        Register, BitFeild, MiraSpecialRegister, IllegalRegister
    }

    protected String name;
    protected PdeAddressRange addressRange;
    protected PdeDevObjectType devType;

    public PdeDevObject(String name, PdeAddressRange addressRange, PdeDevObjectType devType) {
        this.name = name;
        this.addressRange = addressRange;
        this.devType = devType;
    }

    public String getName() {
        return name;
    }

    public PdeAddressRange getAddressRange() {
        return addressRange;
    }

    public PdeDevObjectType getDevType() {
        return devType;
    }
}
