package pde.utilities;

/**
 * Generic exception class handling for PDE.
 *
 */
public class PdeException extends Exception {

    /**
     * Kept fixed so serialized instances stay compatible between builds.
     */
    private static final long serialVersionUID = -952444804722612532L;
    
    /**
     * Header that can be added to the top of a msg.
     */
    protected String exceptionHeader;

    /**
     * Simple default constructor for PdeException.
     */
    public PdeException() {
        // default constructor
    }
    
    /**
     * Constructs a new PdeException with the specified message.
     * @param msg
     */
    public PdeException(String msg) {
        super(msg);
    }

    /**
     * Constructs a new PdeException with the specified message and cause.
     * @param msg
     * @param e
     */
    public PdeException(String msg, Exception e) {
        super(msg, e);
    }
    /**
     * Construct a new PdeException with the specified header and detailed
     * message.
     * 
     * @param header
     *            the header of the exception
     * @param msg
     *            the message of the exception
     */
    public PdeException(String header, String msg) {
        // The header becomes its own first line, e.g. "PDE: Unknown Device Type." then the line
        // separator then msg; a null msg appears as the text null.
        super(header + System.getProperty("line.separator") + msg);
    }

    /**
     * gets the header of this exception.
     * 
     * @return the header of this exception.
     */
    public String getHeader() {
        // No constructor here assigns exceptionHeader, the header constructor included, so this is
        // null unless a subclass sets it.
        return exceptionHeader;
    }
}
