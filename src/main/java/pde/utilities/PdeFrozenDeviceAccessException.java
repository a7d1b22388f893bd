package pde.utilities;

/**
 * Thrown when a read-only part of a device is written.
 */
public class PdeFrozenDeviceAccessException extends PdeException {

    private static final long serialVersionUID = -1927716331158260471L;

    public PdeFrozenDeviceAccessException(String msg) {
        super(msg);
    }
}
