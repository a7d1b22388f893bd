package pde.utilities;

/**
 * Thrown when the I2C access interface on the server is of another version than the one the
 * editor works with.
 */
public class PdeI2CVersionMismatchException extends PdeException {

    private static final long serialVersionUID = -3380517745601457172L;

    public PdeI2CVersionMismatchException(String msg) {
        super("PDE: I2C Version Mismatch.", msg);
    }
}
