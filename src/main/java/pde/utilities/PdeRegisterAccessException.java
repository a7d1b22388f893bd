package pde.utilities;

/**
 * Thrown when a register of a device cannot be read or written.
 */
public class PdeRegisterAccessException extends PdeException {

    private static final long serialVersionUID = 7700953920391517114L;

    public PdeRegisterAccessException(String msg) {
        super(msg);
    }

    public PdeRegisterAccessException(String msg, Exception e) {
        super(msg, e);
    }
}
