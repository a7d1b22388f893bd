package pde;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import pde.utilities.LoggingOutputStream;

/**
 * This class is defined as a placeholder for storing and providing access to
 * various application constants that are used across the application.
 *
 */
public class ServerConstants {

    public static String BUILD_DATE = "Tue, 4 Mar 2014 20:59:06";
    public static final int MAX_LOG_FILE_SIZE = 1048576; //1MB
    public static final int LOG_ROTATION_COUNT = 10; // keep upto 10 log files
    public static Handler SERVER_LOG_HANDLER;
    public static Logger SERVER_LOGGER;

    // date format used when writing errors into the error status monitor file
    public static SimpleDateFormat errorMonitorDateFormat;

    static {

        try {
            // The path is relative to the working directory, so a server started elsewhere gets
            // its own server_logs folder there.
            String logDirPath = "." + File.separator + "server_logs" + File.separator;
            File logDir = new File(logDirPath);
            if (!logDir.exists()) {
                logDir.mkdir();
            }
            // log is saved to ./server_logs/server.log
            SERVER_LOG_HANDLER = new FileHandler(logDirPath + "server.log", MAX_LOG_FILE_SIZE, LOG_ROTATION_COUNT, true);
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Without a log file the records go to the console, which is taken before stderr is
        // redirected below.
        if (SERVER_LOG_HANDLER == null) {
            SERVER_LOG_HANDLER = new ConsoleHandler();
        }

        SERVER_LOG_HANDLER.setFormatter(new SimpleFormatter());
        SERVER_LOG_HANDLER.setLevel(Level.ALL);
        SERVER_LOGGER = Logger.getLogger("remserver");
        SERVER_LOGGER.setLevel(Level.FINEST);
        SERVER_LOGGER.addHandler(SERVER_LOG_HANDLER);
        // This keeps server records out of the root logger's console output.
        SERVER_LOGGER.setUseParentHandlers(false);

        //redirect stdout
        Logger logger = Logger.getLogger("stdout");
        // Both stream loggers turn off parent handlers. The root ConsoleHandler writes to
        // System.err, which is redirected below, so forwarding would feed records back into it.
        logger.addHandler(SERVER_LOG_HANDLER);
        logger.setUseParentHandlers(false);
        LoggingOutputStream los = new LoggingOutputStream(logger, Level.INFO);
        // After this, anything printed to stdout is written to server.log as INFO records. The
        // stream autoflushes on println.
        System.setOut(new PrintStream(los, true));

        //redirect stderr
        logger = Logger.getLogger("stderr");
        logger.addHandler(SERVER_LOG_HANDLER);
        logger.setUseParentHandlers(false);
        los = new LoggingOutputStream(logger, Level.SEVERE);
        // After this, anything printed to stderr, including printStackTrace output, ends up in
        // server.log at SEVERE.
        System.setErr(new PrintStream(los, true));

        errorMonitorDateFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss a");
    }
}
