/*
 * Holds the port, slave address and clock rate for an I2C connection.
 */
package pde.remote.lib;

public class PDECAM_I2C_MODE_PROPS {

    public short I2cPort;
    public short SlaveAddr;
    public int ClockRate;
}
