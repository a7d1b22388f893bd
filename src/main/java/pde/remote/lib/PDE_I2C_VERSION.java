package pde.remote.lib;

import java.io.Serializable;

/**
 * Version of the I2C access interface that reaches a device. Serializable because
 * getI2cVersion returns it over RMI.
 */
public class PDE_I2C_VERSION implements Serializable {

    private static final long serialVersionUID = 1L;
    public int Major; // Major version number
    public int Minor; // Minor version number
    public int Revision; // Revision number
}
