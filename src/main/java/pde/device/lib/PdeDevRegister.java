package pde.device.lib;

/**
 * A register of a device.
 */
public class PdeDevRegister {
}
