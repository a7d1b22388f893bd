package pde.remote.lib;

import java.io.Serializable;

/**
 * Serializable because getPortInfo returns it over RMI. All fields are raw values, and the byte
 * fields are signed.
 */
public class PLX_PORT_INFO implements Serializable{

    public byte PortType; // Type of port (see enum PLX_PORT_TYPE)
    public byte PortNumber; // Port number (numerical value on switch)
    public byte LinkWidth; // Negotiated PCIe link width
    public byte MaxLinkWidth; // Maximum PCIe link width

    public byte LinkSpeed; // Negotiated PCIe link speed
    public byte MaxLinkSpeed; // Maximum PCIe link speed
    public int Bus; // PCI bus number
    public int Function; // PCI function number
    public int Slot; // PCI slot number
    public int MaxPayloadSize; // Max payload size
}
