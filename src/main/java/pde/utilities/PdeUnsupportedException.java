package pde.utilities;

/**
 * Thrown when a device does not support the requested feature or access.
 */
public class PdeUnsupportedException extends PdeException {

    private static final long serialVersionUID = 4203166907723462201L;

    /**
     * Unsupported feature exception
     * @param msg
     */
    public PdeUnsupportedException(String msg) {
        super("PDE: Unsupported Feature.", msg);
    }

}
