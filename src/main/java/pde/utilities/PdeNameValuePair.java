package pde.utilities;

/**
 * A name with a value, e.g. a register offset in hex with the value to write there.
 */
public class PdeNameValuePair {

    private final String name;
    private final Object value;

    public PdeNameValuePair(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
