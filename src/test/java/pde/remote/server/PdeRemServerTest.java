package pde.remote.server;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.Naming;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import pde.remote.lib.PLX_DEVICE_KEY;
import pde.remote.lib.PLX_PORT_INFO;
import pde.remote.lib.PdeRemDefines.PDE_EEPROM_STATUS;
import pde.remote.lib.PdeRemDefines.RETURN_CODE;
import pde.remote.lib.PdeRemLib;
import pde.utilities.PdeAPIErrorReturnedException;

/**
 * The server program: started, stopped and restarted as its own process on port 10025, and
 * serving the simulated devices over RMI (in this JVM, on a free port).
 */
public class PdeRemServerTest {

    private static PdeRemLib lib;
    private final List<Process> children = new ArrayList<Process>();

    @AfterEach
    void stopChildren() {
        for (Process p : children) {
            p.destroyForcibly();
        }
    }

    @BeforeAll
    static void startInProcess() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PdeRemServer server = new PdeRemServer("PdeRemServer", port);
        server.initRegistry();
        server.startServer();
        lib = (PdeRemLib) Naming.lookup("rmi://localhost:" + port + "/PdeRemServer");
    }

    // ------------------------------------------------------------------ the program

    private Process server(File dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + "/bin/java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(PdeRemServer.class.getName());
        for (String a : args) {
            cmd.add(a);
        }
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true)
                .redirectOutput(new File(dir, "out.txt")).start();
        children.add(p);
        return p;
    }

    private static PdeRemLib waitForBinding() throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                return (PdeRemLib) Naming.lookup("rmi://localhost:10025/PdeRemServer");
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("PdeRemServer was not bound on port 10025");
    }

    private static String log(File dir) throws Exception {
        return new String(Files.readAllBytes(new File(dir, "server_logs/server.log.0").toPath()), "UTF-8");
    }

    @Test
    void startsLogsAndStops() throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        Process first = server(dir, "-pmy.policy");
        PdeRemLib remote = waitForBinding();
        assertTrue(remote.isAlive());
        assertEquals(10, remote.getNumberOfDevices());
        assertTrue(log(dir).contains("Policy file = " + new File(dir, "my.policy").getAbsolutePath()));

        Process stop = server(dir, "stop");
        assertTrue(stop.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, stop.exitValue());
        assertTrue(first.waitFor(30, TimeUnit.SECONDS));
        assertFalse(first.isAlive());
        assertTrue(log(dir).contains("STOPING REM SERVER"));
    }

    @Test
    void restartTakesThePlaceOfTheRunningServer() throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        Process first = server(dir);
        waitForBinding().setChannelName("first");
        Process second = server(dir, "restart");
        assertTrue(first.waitFor(30, TimeUnit.SECONDS));
        Thread.sleep(500);
        PdeRemLib remote = waitForBinding();
        assertEquals("", remote.getChannelName());
        assertTrue(second.isAlive());
        remote.shutdown();
        assertTrue(second.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    void endsByItselfWhenNoClientKeepsItAlive() throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        Process p = server(dir, "-t1");
        waitForBinding();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertTrue(log(dir).contains("STOPING REM SERVER"));
    }

    // ------------------------------------------------------------------ serving devices

    @Test
    void listsDevicesWithTheirPortsAndIds() throws Exception {
        PLX_DEVICE_KEY sw = lib.getDeviceInfo(0);
        assertFalse(sw.isSubordinate);
        PLX_DEVICE_KEY[] ports = lib.getSubordianteDeviceKeys(0);
        assertEquals(4, ports.length);
        assertTrue(ports[0].isSubordinate);
        assertArrayEquals(new int[] {0, 1, 2, 3, 12}, lib.getPorts(0));
        for (int i = 0; i < lib.getNumberOfDevices(); i++) {
            PLX_DEVICE_KEY key = lib.getDeviceInfo(i);
            assertEquals(((long) key.DeviceId << 16) | key.getVendorId(), lib.configRead(i, 0));
        }
        assertEquals(0, lib.getSubordianteDeviceKeys(5).length);
    }

    @Test
    void writesAndReadsRegistersAndPortSpaces() throws Exception {
        lib.configWrite(5, 0x40, 0x12345678L);
        assertEquals(0x12345678L, lib.configRead(5, 0x40));
        lib.memWrite(0, 2 * 0x1000 + 0x44, 0xCAFEL);
        assertEquals(0xCAFEL, lib.configRead(2, 0x44));
        assertEquals(lib.configRead(4, 0), lib.memRead(0, 12 * 0x1000));
        PLX_PORT_INFO info = lib.getPortInfo(2, false);
        assertEquals(2, info.PortNumber);
        assertEquals(4, info.LinkWidth);
        assertEquals(2, info.LinkSpeed);
        assertEquals(3, info.MaxLinkSpeed);
    }

    @Test
    void eepromWriteChangesTheCrc() throws Exception {
        assertEquals(PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_PRESENT_VALID, lib.eepromPresent(0));
        assertTrue(lib.probeEepromPresence(0));
        long before = lib.eepromCrcUpdate(0, true);
        assertEquals(before, lib.getEepromCrc(0));
        lib.eepromWrite(0, 0, 0x0004005AL);
        lib.eepromWrite(0, 4, 0x11223344L);
        assertEquals(0x11223344L, lib.eepromRead(0, 4));
        long after = lib.eepromCrcUpdate(0, true);
        assertNotEquals(before, after);
        assertEquals(after, lib.eepromRead(0, 8));
        lib.eepromWrite(0, 0, 0x5AL);
        lib.eepromCrcUpdate(0, true);
    }

    @Test
    void findsTheSwitchOnI2c() throws Exception {
        int pci = lib.getNumberOfDevices();
        lib.scanI2cSlaveDevice(0, 0x39, 100);
        assertEquals(pci, lib.getNumberOfDevices());
        lib.scanI2cSlaveDevice(0, 0x38, 100);
        assertEquals(pci + 5, lib.getNumberOfDevices());
        PLX_DEVICE_KEY key = lib.getDeviceInfo(pci);
        assertTrue(key.isI2cDevice);
        assertEquals(0x8796, key.DeviceId);
        assertEquals(1, lib.getI2cVersion((short) pci).Major);
        lib.scanI2cSlaveDevice(0, 0x38, 0);
        assertEquals(pci, lib.getNumberOfDevices());
    }

    // ------------------------------------------------------------------ error paths

    @Test
    void failuresComeBackWithTheirReturnCode() throws Exception {
        PdeAPIErrorReturnedException e = assertThrows(PdeAPIErrorReturnedException.class, () -> lib.getDeviceInfo(99));
        assertEquals(RETURN_CODE.PLX_DEVICE_NOT_FOUND, e.getReturnCode());
        assertEquals(PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_NOT_PRESENT, lib.eepromPresent(5));
        e = assertThrows(PdeAPIErrorReturnedException.class, () -> lib.eepromRead(5, 0));
        assertEquals(RETURN_CODE.PLX_EEPROM_NOT_PRESENT, e.getReturnCode());
        e = assertThrows(PdeAPIErrorReturnedException.class, () -> lib.configRead(5, 0x1000));
        assertEquals(RETURN_CODE.PLX_INVALID_ADDRESS, e.getReturnCode());
    }

    @Test
    void timeoutEndsIsAliveUnlessKeptAlive() throws Exception {
        lib.setServerTimeoutInSeconds(3);
        Thread.sleep(2000);
        lib.keepAlive("client");
        Thread.sleep(2000);
        assertTrue(lib.isAlive());
        assertEquals(1, lib.getClientCount());
        Thread.sleep(3500);
        assertFalse(lib.isAlive());
        lib.setServerTimeoutInSeconds(0);
        assertTrue(lib.isAlive());
    }
}
