package pde.device.lib;

import pde.utilities.PdeException;

/**
 * Thrown when a device cannot be reached through its proxy.
 */
public class DeviceProxyException extends PdeException {

    private static final long serialVersionUID = -4618012291830367702L;

    public DeviceProxyException(String msg) {
        super(msg);
    }

    public DeviceProxyException(String msg, Exception e) {
        super(msg, e);
    }
}
