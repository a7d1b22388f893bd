/*
 * Holds process-wide settings that its static initializer fills once, on first use of the class.
 * It opens a rotating log file under ../logs, relative to the working directory, for the "pde"
 * logger, and falls back to the console if that fails. It then reads the OS name and line
 * separator, works out the install directory from where the class was loaded, and loads the
 * application icon. The license string is stored by setPdeLicense and parsed by
 * getValidDevicesList, so that list stays empty until the setter has run with a non-blank value.
 */
package pde;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.imageio.ImageIO;

/**
 * This class is defined as a placeholder for storing and providing access to
 * various application constants that are used across the application.
 *
 */
public class Constants {

    /**
     * 1048576 bytes is 1024 × 1024; once a log file reaches this size the FileHandler moves on to
     * the next file in the rotation.
     */
    public static final int MAX_LOG_FILE_SIZE = 1048576; //1MB
    public static final int LOG_ROTATION_COUNT = 10; // keep upto 10 log files
    public static Handler LOG_HANDLER;
    public static Handler CONSOLE_HANDLER;

    public static String PDE_PATH;
    public static String BUILD_DATE = "Tue, 4 Mar 2014 20:59:06";
    private static String PDE_LICENSE; //contains devices for which access is enabled
    public static Logger LOGGER;
    public static final String OS_NAME;
    public static final String NEWLINE;
    public static final Image PDE_ICON;
    public static final boolean SAVE_AND_RELOAD_WORKSPACE = true;

    // date format used when writing errors into the error status monitor file
    public static SimpleDateFormat errorMonitorDateFormat;

    static {

        try {
            File f = new File("../logs/");
            if (!f.exists())
                f.mkdir();
            // With a count above one and no %g in the pattern, FileHandler names the files
            // pexed.log.0 to pexed.log.9, and append mode keeps earlier records. mkdir creates
            // only the last directory, so a missing parent makes this throw, and the console
            // fallback below then applies.
            LOG_HANDLER = new FileHandler("../logs/pexed.log", MAX_LOG_FILE_SIZE, LOG_ROTATION_COUNT, true);
            CONSOLE_HANDLER = new ConsoleHandler();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Without a log file the records go to the console.
        if (LOG_HANDLER == null) {
            LOG_HANDLER = new ConsoleHandler();
        }

        LOG_HANDLER.setFormatter(new SimpleFormatter());
        LOG_HANDLER.setLevel(Level.ALL);
        LOGGER = Logger.getLogger("pde");
        Logger.getLogger("pde").setLevel(Level.FINEST);
        Logger.getLogger("pde").addHandler(LOG_HANDLER);
        OS_NAME = System.getProperty("os.name").toLowerCase();
        NEWLINE = System.getProperty("line.separator");
        String path = "";
        try {
            path = URLDecoder.decode(Constants.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The code-source URL path is percent-encoded, hence the decode above. From an archive
        // such as /opt/app/pde.jar the parent /opt/app/ is kept; from a class folder the decoded
        // path is used as it is.
        if (path.endsWith("jar") || path.endsWith("exe")) {
            PDE_PATH = new File(path).getParentFile().getPath() + File.separator;
        } else {
            PDE_PATH = path;
        }
        Image img = null;
        // This is null when the resource is absent, which leaves PDE_ICON null.
        InputStream imgInput = ClassLoader.getSystemResourceAsStream("IconList/pde.png");
        if (imgInput != null) {
            try (InputStream in = imgInput) {
                img = ImageIO.read(in);
            } catch (IOException ioe) {
                LOGGER.log(Level.INFO, "ERROR :: unable to load image", ioe);
            }
        }
        PDE_ICON = img;
        errorMonitorDateFormat = new SimpleDateFormat("M/d/yyyy h:mm:ss a");
    }

    public static void setPdeLicense(String license) {
        PDE_LICENSE = license;
    }

    public static String getPdeLicense() {
        return PDE_LICENSE;
    }

    public static ArrayList<String> getValidDevicesList() {
        if (PDE_LICENSE == null || PDE_LICENSE.trim().equals("")) {
            return new ArrayList<String>();
        }
        // Splits the upper-cased license on a literal pipe, escaped because | is regex
        // alternation: "ab|cd" gives [AB, CD]. Entries are not trimmed, and trailing empty entries
        // are dropped.
        String[] deviceList = PDE_LICENSE.toUpperCase().split("\\|");
        return new ArrayList<String>(Arrays.asList(deviceList));
    }

}
