/*
 * Tests the RMI server two ways. One server runs in this JVM on a free port and is shared by the
 * device and error tests through lib. Others are started as child processes of the server's main
 * class in temp directories on the fixed port 10025, with command-line arguments. Each child is
 * kept in children and killed after its test. waitForBinding polls the registry until a child's
 * server is bound, and log reads the child's server_logs/server.log.0 from its working directory.
 */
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
    /**
     * JUnit makes a new instance for each test by default, so this list holds only the current
     * test's children.
     */
    private final List<Process> children = new ArrayList<Process>();

    @AfterEach
    void stopChildren() throws Exception {
        for (Process p : children) {
            // Waiting for each child to end keeps port 10025 from still being held when the next
            // test starts a server.
            p.destroyForcibly().waitFor();
        }
    }

    @BeforeAll
    static void startInProcess() throws Exception {
        int port;
        // Port 0 lets the system pick a free port, which is read and then released for the server.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        PdeRemServer server = new PdeRemServer("PdeRemServer", port);
        server.initRegistry();
        server.startServer();
        // The server is looked up under the same name it was constructed with.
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
        // Up to 100 lookups 100 ms apart, about 10 s, before the test fails.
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
        // The p option carries the policy file name, which the log must show resolved against the
        // working directory.
        Process first = server(dir, "-pmy.policy");
        PdeRemLib remote = waitForBinding();
        assertTrue(remote.isAlive());
        assertEquals(10, remote.getNumberOfDevices());
        assertTrue(log(dir).contains("Policy file = " + new File(dir, "my.policy").getAbsolutePath()));

        // A second process given "stop" ends the first one and exits with code 0; the first must
        // then log "STOPING REM SERVER", spelled as the server writes it.
        Process stop = server(dir, "stop");
        assertTrue(stop.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, stop.exitValue());
        assertTrue(first.waitFor(30, TimeUnit.SECONDS));
        assertFalse(first.isAlive());
        assertTrue(log(dir).contains("STOPING REM SERVER"));
    }

    @Test
    void startsWhenItsLogFolderCannotBeMade() throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        // A plain file named server_logs blocks the log folder, yet the server must still bind.
        assertTrue(new File(dir, "server_logs").createNewFile());
        server(dir);
        assertTrue(waitForBinding().isAlive());
    }

    @Test
    void endsWhenItCannotBind() throws Exception {
        // another program holds port 10025 and closes every connection
        try (ServerSocket other = new ServerSocket(10025)) {
            // Accepts and closes every connection until the socket closes at the end of the try
            // block, which ends the loop with an exception.
            new Thread(() -> {
                try {
                    while (true) {
                        other.accept().close();
                    }
                } catch (Exception e) {
                    // closed at the end of the test
                }
            }).start();
            File dir = Files.createTempDirectory("server").toFile();
            Process p = server(dir);
            assertTrue(p.waitFor(30, TimeUnit.SECONDS));
            // The server that cannot bind is expected to exit with code 1 and log "PdeRemServer
            // error".
            assertEquals(1, p.exitValue());
            assertTrue(log(dir).contains("PdeRemServer error"));
        }
    }

    @Test
    void restartTakesThePlaceOfTheRunningServer() throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        Process first = server(dir);
        // Marks the first server, so the empty channel name read later shows that the binding now
        // belongs to the second one.
        waitForBinding().setChannelName("first");
        Process second = server(dir, "restart");
        assertTrue(first.waitFor(30, TimeUnit.SECONDS));
        Thread.sleep(500);
        PdeRemLib remote = waitForBinding();
        assertEquals("", remote.getChannelName());
        assertTrue(second.isAlive());
        // Shutdown over RMI must end the second process.
        remote.shutdown();
        assertTrue(second.waitFor(30, TimeUnit.SECONDS));
    }

    @Test
    void endsByItselfWhenNoClientKeepsItAlive() throws Exception {
        File dir = Files.createTempDirectory("server").toFile();
        // The t option sets a one-second timeout; with no client calling keepAlive, the process
        // ends by itself.
        Process p = server(dir, "-t1");
        waitForBinding();
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        assertTrue(log(dir).contains("STOPING REM SERVER"));
    }

    // ------------------------------------------------------------------ serving devices

    @Test
    void readsAndWritesDeviceRegisters() throws Exception {
        PLX_DEVICE_KEY key = lib.getDeviceInfo(5);
        // Dword 0 packs the device ID above the vendor ID; for example, device 0x1234 and vendor
        // 0xABCD read as 0x1234ABCD.
        assertEquals(((long) key.DeviceId << 16) | key.getVendorId(), lib.configRead(5, 0));
        lib.configWrite(5, 0x40, 0x12345678L);
        assertEquals(0x12345678L, lib.configRead(5, 0x40));
    }

    // ------------------------------------------------------------------ error paths

    @Test
    void failuresComeBackWithTheirReturnCode() throws Exception {
        // Device index 99 has no device, so the failure carries PLX_DEVICE_NOT_FOUND.
        PdeAPIErrorReturnedException e = assertThrows(PdeAPIErrorReturnedException.class, () -> lib.getDeviceInfo(99));
        assertTrue(e.getMessage().contains(RETURN_CODE.PLX_DEVICE_NOT_FOUND.toString()));
        assertEquals(PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_NOT_PRESENT, lib.eepromPresent(5));
        e = assertThrows(PdeAPIErrorReturnedException.class, () -> lib.eepromRead(5, 0));
        assertTrue(e.getMessage().contains(RETURN_CODE.PLX_EEPROM_NOT_PRESENT.toString()));
        // Offset 0x1000 is the first byte past the 4 KB configuration space.
        e = assertThrows(PdeAPIErrorReturnedException.class, () -> lib.configRead(5, 0x1000));
        assertTrue(e.getMessage().contains(RETURN_CODE.PLX_INVALID_ADDRESS.toString()));
    }

    @Test
    void timeoutEndsIsAliveUnlessKeptAlive() throws Exception {
        // Timeline with a 3 s timeout: keepAlive at 2 s restarts it, at 4 s the server is still
        // alive with one client, and at 7.5 s it is not; a timeout of 0 brings isAlive back,
        // leaving lib usable by the other tests.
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
