package pde.device.lib;

import java.util.ArrayList;
import java.util.List;

import pde.utilities.BitAddressRange;

/**
 * A 32-bit register: its definition (offset in a port's space, name, default and bit fields) and,
 * for a register of a device, its address, port and current value.
 */
public class PdeDevRegister extends PdeDevObject implements Cloneable {

    private static final long serialVersionUID = 1L;

    private final long offset;
    private final long defaultValue;
    private long absoluteAddress;
    private int port;
    private String portName = "Port:0";
    private boolean stationRegister;
    private long value;
    private ArrayList<PdeDevBitField> bitFieldList = new ArrayList<PdeDevBitField>();

    public PdeDevRegister(long offset, long defaultValue, String name) {
        super(name, new PdeAddressRange(31, 0), PdeDevObjectType.Register);
        this.offset = offset;
        this.defaultValue = defaultValue;
        this.absoluteAddress = offset;
        this.value = defaultValue;
    }

    public void addBitField(PdeDevBitField bitField) {
        bitField.setRegister(this);
        bitFieldList.add(bitField);
    }

    /**
     * A copy with its own value and bit fields.
     */
    @Override
    public Object clone() {
        try {
            PdeDevRegister copy = (PdeDevRegister) super.clone();
            copy.bitFieldList = new ArrayList<PdeDevBitField>();
            for (PdeDevBitField bitField : bitFieldList) {
                BitAddressRange range = bitField.getAddress();
                copy.addBitField(new PdeDevBitField(bitField.getName(), range.High, range.Low, bitField.isReadOnly()));
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The offset of the register in a port's space.
     */
    public long getOffset() {
        return offset;
    }

    public long getDefaultValue() {
        return defaultValue;
    }

    public long getAbsoluteAddress() {
        return absoluteAddress;
    }

    public void setAbsoluteAddress(long value) {
        absoluteAddress = value;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int value) {
        port = value;
    }

    /**
     * "Port:" and the port's name.
     */
    public String getPortName() {
        return portName;
    }

    public void setPortName(String value) {
        portName = value;
    }

    public boolean isStationRegister() {
        return stationRegister;
    }

    public void setStationRegister(boolean value) {
        stationRegister = value;
    }

    /**
     * Nothing reads whether a register is an EEPROM record.
     */
    public void setIsInEeprom(boolean value) {
    }

    /**
     * Registers here are never shadows of another register.
     */
    public boolean isShadowRegister() {
        return false;
    }

    public long getValue() {
        return value;
    }

    public void setValue(long value) {
        this.value = value & 0xFFFFFFFFL;
    }

    /**
     * The value shown for the register.
     */
    public long getSharedRegister() {
        return value;
    }

    public List<PdeDevBitField> getBitFieldList() {
        return bitFieldList;
    }
}
