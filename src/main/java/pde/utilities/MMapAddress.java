/*
 * Holds one memory-mapped address as a long, a flag marking it as a register, and an int bit
 * range. Instances sort by address alone and print as the address in at least eight uppercase hex
 * digits, with the range printed separately as high:low.
 */
package pde.utilities;

public class MMapAddress  implements Comparable<MMapAddress>{
    
    private long address;
    /**
     * Both range bounds stay 0 under the two-argument constructor until a setter or the
     * four-argument constructor sets them.
     */
    private int addressRangeLow;
    private int addressRangeHigh;
    private boolean isRegisterAddress;
    
    public MMapAddress(long addr, boolean isRegister){
        this.address = addr;
        this.isRegisterAddress = isRegister;
    }
    
    public MMapAddress(long addr, boolean isRegister, int rangeLow, int rangeHigh){
        this(addr, isRegister);
        this.addressRangeLow = rangeLow;
        this.addressRangeHigh = rangeHigh;
    }
    
    /**
     * @return the address
     */
    public long getAddress() {
        return address;
    }

    
    /**
     * @param addressRangeLow the addressRangeLow to set
     */
    public void setAddressRangeLow(int addressRangeLow) {
        this.addressRangeLow = addressRangeLow;
    }

    
    /**
     * @param addressRangeHigh the addressRangeHigh to set
     */
    public void setAddressRangeHigh(int addressRangeHigh) {
        this.addressRangeHigh = addressRangeHigh;
    }

    public String getMMapAddressString() {
        // Zero-pads to eight digits, so 0x3A0 gives 000003A0; wider values print in full and -1
        // gives sixteen F digits.
        return String.format("%08X",  address).toUpperCase();
    }
    
    public String getAddressRangeString() {
        return addressRangeHigh + ":" + addressRangeLow;
    }
    
    public boolean isRegisterAddress() {
        return isRegisterAddress;
    }

    @Override
    public int compareTo(MMapAddress o) {
        // Ordering ignores the register flag and the range, so two objects with the same address
        // compare as 0 whatever their bounds.
        if(this.address == o.address) {
            return 0;
        }
        return Long.compare(this.address, o.address);
    }

    @Override
    public String toString() {
        return this.getMMapAddressString();
    }
}
