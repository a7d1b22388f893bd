package pde.remote.server;

import java.io.File;
import java.rmi.AccessException;
import java.rmi.Naming;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.logging.Level;

import pde.ServerConstants;
import pde.remote.lib.PdeRemCmnApi;
import pde.remote.lib.PdeRemLib;

/**
 * Server is a utility class which can be used to start
 * a RMI registry and bind PdeRemCmnApi to it. The server 
 * will remain bound until the remote library reports that
 * it is no longer alive [or] can be forced to unbind by 
 * using the shutdown method.
 *
 */
public class PdeRemServer {

    private String serviceName = "PdeRemServer";
    private int port = 10025;
    private Registry rmiRegistry;
    private String policyFileName = "RemServer.policy";
    private PdeRemLib remLib;
    private long timeoutInSeconds = 0;

    public PdeRemServer(String name, int port) throws RemoteException {
        this(name);
        this.port = port;
    }

    public PdeRemServer(String name) throws RemoteException {
        this();
        this.serviceName = name;
    }

    public PdeRemServer() throws RemoteException {
        ServerConstants.SERVER_LOGGER
                .log(Level.INFO, 
                        "\n\n*************** PDE_Server.jar (Build: "
                                + ServerConstants.BUILD_DATE
                                + ") ***************");

        // Runs inside the no-argument constructor, before the other constructors assign name and
        // port, so it always logs the default values.
        ServerConstants.SERVER_LOGGER.info("Server Name = "+serviceName+"\nServer Port = "+port);
        
    }

    /**
     * A null file name is ignored and the previous policy file stays in effect.
     */
    public void setPolicyFileName(String file) {
        if (file != null) {
            policyFileName = file;
        }
    }

    /**
     * Binds a new instance of the PdeRemLib implementation
     * to the RMI registry on the port specified, unless
     * another instance is already bound.
     */
    public void startServer() throws RemoteException {
        ServerConstants.SERVER_LOGGER.info("*************** STARTING REM SERVER ***************");
        File policyFile = new File(this.policyFileName);
        ServerConstants.SERVER_LOGGER.info("Policy file = " + policyFile.getAbsolutePath());
        // Set before the remote object is created and bound. A relative name resolves against the
        // working directory, and the RMI timeout is in milliseconds, here 125 seconds.
        System.setProperty("java.security.policy", policyFile.getAbsolutePath());
        System.setProperty("sun.rmi.transport.connectionTimeout", "125000");

        // isServerAvailable must run first, because a successful lookup stores the bound stub in
        // remLib, which the null check then tests.
        if(isServerAvailable() && (remLib != null)) {
            ServerConstants.SERVER_LOGGER.warning("Another instance of "+serviceName+" is already running...");
            // Ends the whole JVM, not just this method.
            System.exit(0);
        }
        else {
            ServerConstants.SERVER_LOGGER.info("Trying to register new PdeRemLib instance...");
            try {
                remLib = new PdeRemCmnApi();
                remLib.setServerTimeoutInSeconds(timeoutInSeconds);
                // bind fails instead of replacing an existing binding. A failure ends the server,
                // which would otherwise run on unbound.
                Naming.bind("rmi://localhost:" + port + "/" + serviceName, remLib);
                ServerConstants.SERVER_LOGGER.info(serviceName + " bound in registry running on port " + port);
            }
            catch (Exception e) {
                ServerConstants.SERVER_LOGGER.severe("PdeRemServer error: " + e.getMessage());
                System.exit(1);
            }
        }
    }

    /**
     * Unbinds the server from the RMI Registry.
     */
    public void stopServer() {
        try {
            rmiRegistry.unbind(serviceName);
        }
        catch (RemoteException e) {
            ServerConstants.SERVER_LOGGER.log(Level.SEVERE, "Error in stopping server.", e);
        }
        catch (NotBoundException e) {
            ServerConstants.SERVER_LOGGER.log(Level.SEVERE, "Error in stopping server.", e);
        }
        // Exits whether or not the unbind succeeded.
        ServerConstants.SERVER_LOGGER.info("*************** STOPING REM SERVER ***************");
        System.exit(0);
    }

    /**
     * Create registry on the port specified or if one exists then
     * it reuses the existing registry.
     * 
     * @exception RemoteException
     *            Dud connection to the RMI registry.
     */
    public void initRegistry() throws RemoteException {
        try {
            ServerConstants.SERVER_LOGGER.info("# Attempting to start registry on port " + port);
            // Fails when the port is already in use, for example by another process's registry;
            // the fallback then reuses that registry.
            rmiRegistry = LocateRegistry.createRegistry(port);
            ServerConstants.SERVER_LOGGER.info("Created registry on port " + port);
        }
        catch (RemoteException re) {
            try {
                ServerConstants.SERVER_LOGGER.info("# Attempting to connect to registry on port " + port);
                rmiRegistry = LocateRegistry.getRegistry(port);
            }
            catch (RemoteException e1) {
                ServerConstants.SERVER_LOGGER.info("Unable to connect to rmiregistry on port " + port);
                throw (e1);
            }
        }
    }

    
    /**
     * Blocks, polling every 500 ms until the library reports not alive or a remote call fails.
     * Interrupts do not end the loop, so the result is always true.
     */
    private boolean checkForShutdown() {
        
        boolean shutdownFlag = false;
        while(!shutdownFlag) {
            try {
                shutdownFlag = !remLib.isAlive();
                Thread.sleep(500);
            } catch (RemoteException e) {
                shutdownFlag = true;
            } catch (InterruptedException e) {
                // unexpected interrupts are ignored
            }
        }
        return shutdownFlag;
    }
    
    /**
     * Waits until the instance in remLib no longer answers, then forgets it.
     */
    private void waitForExit() {
        try {
            while (remLib != null) {
                remLib.isAlive();
                Thread.sleep(200);
            }
        } catch (RemoteException e) {
            remLib = null;
        } catch (InterruptedException e) {
            // unexpected interrupts are ignored
        }
    }

    public static void main(String[] args) throws RemoteException {

        PdeRemServer server = new PdeRemServer();

        server.initRegistry();

        boolean shutdown = false;
        boolean restart = false;
        if (args.length > 0) {
            for (String s : args) {
                ServerConstants.SERVER_LOGGER.info("args :: " + s);
                if (s.startsWith("-t") || s.startsWith("-T")) {
                    try {
                        // -t is a prefix, so -t30 gives 30 seconds; a missing or non-numeric value
                        // falls back to 20.
                        server.timeoutInSeconds = Long.parseLong(s.substring(2));
                    } catch (NumberFormatException nfe) {
                        server.timeoutInSeconds = 20;
                    }
                }
                if (s.startsWith("-p") || s.startsWith("-P")) {
                    server.setPolicyFileName(s.substring(2));
                }
                if (s.equalsIgnoreCase("stop")) {
                    shutdown = true;
                }
                if (s.equalsIgnoreCase("restart")) {
                    restart = true;
                }
            }
        }
        
        
        // stop shuts down the bound instance and returns; restart does the same and then starts
        // this one.
        if(shutdown || restart) {
            if(server.isServerAvailable() && (server.remLib != null)) {
                server.remLib.shutdown();
            }
            if(!restart) {
                return;
            }
            // The old instance unbinds and exits on its next isAlive poll and takes its registry
            // with it, so wait for it to go and then start afresh.
            server.waitForExit();
            server.initRegistry();
        }
        
        server.startServer();

        if(server.checkForShutdown()) {
            server.stopServer();
        }
        
    }

    /**
     * Replaces remLib with the stub found on a successful lookup. Only an unbound name or refused
     * access gives false; a connection failure counts as available.
     */
    public boolean isServerAvailable() {
        try {
            remLib = (PdeRemLib) rmiRegistry.lookup(serviceName);
        }
        catch (NotBoundException e) {
            ServerConstants.SERVER_LOGGER.warning("# " + serviceName + " is not bound to registry on port " + port);
            return false;
        }
        catch (AccessException e) {
            ServerConstants.SERVER_LOGGER.warning("# Access denied by the registry on port " + port);
            return false;
        }
        catch (RemoteException e) {
            ServerConstants.SERVER_LOGGER.warning("# Unable to connect to the registry on port " + port);
            return true;
        }
        return true;
    }
}
