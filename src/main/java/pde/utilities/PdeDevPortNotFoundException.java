package pde.utilities;

/**
 * Thrown when a device and Port is not found.
 */
public class PdeDevPortNotFoundException extends PdeException {

    /**
     * Constructor for PdeDevPortNotFoundException.
     * @param devId
     * @param portNum
     */
    public PdeDevPortNotFoundException(int devId, int portNum) {
        // Device id as four hex digits, port as two decimal digits: 0x8624 and 5 give 8624 and 05.
        super("PDE: Device Port Not Found.", "Device Id: " + String.format("%04X",devId) + ", Port Num:" + String.format("%02d",portNum));
    }

}
