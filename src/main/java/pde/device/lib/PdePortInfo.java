/*
 * Wraps the server's PLX_PORT_INFO for one port as read-only getters. Values pass through
 * unchanged, except that the port number is masked and the port type is mapped to the PORT_TYPE
 * enum.
 */
package pde.device.lib;

import pde.remote.lib.PLX_PORT_INFO;
import pde.remote.lib.PdeRemDefines;

/**
 * The port information of one port, as the server reports it.
 */
public class PdePortInfo {

    private final PLX_PORT_INFO info;

    public PdePortInfo(PLX_PORT_INFO info) {
        this.info = info;
    }

    public int getPortNumber() {
        // Keeps only the low eight bits, reading the port number as 0 to 255; a stored -128 reads
        // as 128.
        return info.PortNumber & 0xFF;
    }

    public PdeRemDefines.PORT_TYPE getPortType() {
        return PdeRemDefines.PORT_TYPE.getPortType(info.PortType);
    }

    public int getLinkWidth() {
        return info.LinkWidth;
    }

    public int getMaxLinkWidth() {
        return info.MaxLinkWidth;
    }

    /**
     * 1 to 3 for Gen1 to Gen3.
     */
    public int getLinkSpeed() {
        return info.LinkSpeed;
    }

    public int getMaxLinkSpeed() {
        return info.MaxLinkSpeed;
    }

    public int getBus() {
        return info.Bus;
    }

    public int getSlot() {
        return info.Slot;
    }

    public int getFunction() {
        return info.Function;
    }
}
