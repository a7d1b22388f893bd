package pde.utilities;

/**
 * Thrown when the port configuration of a device is not one that PDE knows.
 */
public class PdeUnknownPortConfigException extends PdeException {

    private static final long serialVersionUID = 2871550301853218407L;

    /**
     * Unknown port configuration exception
     * @param msg
     */
    public PdeUnknownPortConfigException(String msg) {
        super("PDE: Unknown Port Configuration.", msg);
    }

}
