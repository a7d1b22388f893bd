package pde.remote.lib;

import java.io.Serializable;

/**
 * Serializable because getBarProperties returns it over RMI. All fields are raw values.
 */
public class PLX_BAR_PROPERTIES implements Serializable {

    private static final long serialVersionUID = 1L;
    public long BarValue; // Value read from the BAR register
    public long Physical; // Physical address the BAR decodes
    public long Size; // Size of the BAR space in bytes
    public boolean bIoSpace; // I/O space (true) or memory space
    public boolean bPrefetchable; // Prefetchable memory
    public boolean b64bit; // 64-bit memory BAR
}
