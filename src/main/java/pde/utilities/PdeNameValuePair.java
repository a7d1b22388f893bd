package pde.utilities;

/**
 * A name with a value. The name is what the pair shows as, for example in a combo box, and the
 * key it is looked up by.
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

    @Override
    public String toString() {
        return name;
    }
}
