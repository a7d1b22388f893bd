package pde.utilities;

/**
 *  Thrown when a device type not known to PDE is discovered.
 * 
 */
public class PdeUnknownDeviceException extends PdeException {

    private static final long serialVersionUID = -6840747815834462241L;

    /**
     * Unknown device exception
     * @param msg
     */
    public PdeUnknownDeviceException(String msg) {
        // The fixed header becomes the first line of the message and msg the second.
        super("PDE: Unknown Device Type.", msg);
    }

}
