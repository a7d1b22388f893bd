package pde.remote.lib;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import pde.utilities.PdeAPIErrorReturnedException;
import pde.utilities.PdeUnsupportedException;

/**
 * Defines the calls a client makes over Java RMI to reach PCI Express devices addressed by number.
 * These cover listing devices and their keys, configuration, memory, I/O and EEPROM access, BAR
 * mapping and port details. The remaining calls manage the server session: channel name, liveness
 * checks, client count, timeout and shutdown. Every method declares RemoteException, as RMI
 * requires. Results such as PLX_DEVICE_KEY and PLX_PORT_INFO cross the wire as serialized copies,
 * so changing them on the client leaves the server's objects untouched.
 */
public interface PdeRemLib extends Remote{
    /**
     * Interface constants are implicitly public static final and are shared with every
     * implementation and caller.
     */
    public static final int MaxSubordianteKeys = 80;
    public static final int MAX_PORTS = 36;
    /**
     * Returns nothing and declares no PdeAPIErrorReturnedException, so this signature reports no
     * outcome beyond a remote failure.
     */
    public void scanI2cSlaveDevice(int i2cPort, int slaveAddr, int clockRate) throws RemoteException;
    
    public int getNumberOfDevices() throws RemoteException;
    
    public PLX_DEVICE_KEY getDeviceInfo(
    int deviceNum) throws PdeAPIErrorReturnedException, RemoteException;
    
    public long configRead(
    int deviceNum, long offset) throws PdeAPIErrorReturnedException, RemoteException;
    public void configWrite(
    int deviceNum, long offset, long value) throws PdeAPIErrorReturnedException, RemoteException;
    /**
     * This pair addresses a port number rather than a device number.
     */
    public long portConfigRead(int portNum, long offset) throws PdeAPIErrorReturnedException, RemoteException;
    public void portConfigWrite(int portNum, long offset, long value) throws PdeAPIErrorReturnedException, RemoteException;
    public long memRead(
    int deviceNum, long address) throws PdeAPIErrorReturnedException, RemoteException;
    /**
     * count sets how many values are requested starting at address, and each value comes back as a
     * long.
     */
    public long[] memBlockRead(
    int deviceNum, long address, int count) throws PdeAPIErrorReturnedException, RemoteException;
    public void memWrite(
    int deviceNum, long address, long value) throws PdeAPIErrorReturnedException, RemoteException;
    /**
     * The I/O pair declares only RemoteException, so API errors cannot reach the caller as
     * PdeAPIErrorReturnedException.
     */
    public long ioRead(
    int deviceNum, long address) throws RemoteException;
    public void ioWrite(
    int deviceNum, long address, long data) throws RemoteException;
    public PdeRemDefines.PDE_EEPROM_STATUS eepromPresent(
    int deviceNum) throws RemoteException;
    public boolean probeEepromPresence(
    int deviceNum) throws RemoteException;
    public long eepromRead(
    int deviceNum, long address) throws PdeAPIErrorReturnedException, RemoteException;
    public void eepromWrite(
    int deviceNum, long address, long value) throws PdeAPIErrorReturnedException, RemoteException;
    public long eepromCrcUpdate(
    int deviceNum, boolean validOnly) throws RemoteException;
    public long getEepromCrc(
    int deviceNum) throws RemoteException;
    public long[] eepromBlockRead(
    int deviceNum, long address, int count) throws PdeAPIErrorReturnedException, RemoteException;
    public PLX_PORT_INFO getPortInfo(
    int deviceNum, boolean tryAllPorts) throws PdeAPIErrorReturnedException, RemoteException;
    public PLX_BAR_PROPERTIES getBarProperties(int deviceNum, int bar) throws PdeAPIErrorReturnedException, RemoteException;
    public long pciBarMap(
    int deviceNum, int bar) throws RemoteException;
    public void pciBarUnMap(
    int deviceNum, long address) throws PdeAPIErrorReturnedException, RemoteException;
    public int fetchRID(
    int deviceNum, boolean hasPort) throws RemoteException;
    public PLX_DEVICE_KEY setDeviceType(
    int deviceNum) throws PdeAPIErrorReturnedException, RemoteException;
    /**
     * Takes the device number as a short, unlike the int used elsewhere, and may also throw
     * PdeUnsupportedException.
     */
    public PDE_I2C_VERSION getI2cVersion(
    short deviceNum) throws PdeAPIErrorReturnedException, RemoteException, PdeUnsupportedException;
    public PLX_DEVICE_KEY[] getSubordianteDeviceKeys(
    int deviceNum) throws PdeAPIErrorReturnedException, RemoteException;
    public int[] getPorts(int deviceNum) throws PdeAPIErrorReturnedException, RemoteException;
    public int getNumStations(
    int deviceNum) throws PdeAPIErrorReturnedException, RemoteException;
    /**
     * Also throws the checked UnknownHostException, which callers must handle alongside
     * RemoteException.
     */
    public InetAddress getHostIpAddress() throws RemoteException, UnknownHostException;
    public String getChannelName() throws RemoteException;
    public void setChannelName(String channelName) throws RemoteException;
    public boolean isAlive() throws RemoteException;
    /**
     * Overloaded with and without a client name. shutdown below is overloaded the same way with a
     * reason string.
     */
    public void keepAlive() throws RemoteException;
    public void keepAlive(String clientName) throws RemoteException;
    public int getClientCount() throws RemoteException;
    public void shutdown() throws RemoteException;
    public void shutdown(String reason) throws RemoteException;
    public void setServerTimeoutInSeconds(long time) throws RemoteException;
}
