package pde.utilities;

import java.util.logging.Level;

import javax.swing.SwingUtilities;

import pde.Constants;

/**
 * Reports messages and errors to the log file (Constants.LOGGER), to the user through
 * PdeDialogLogger, or to both.
 */
public class PdeLogHandler {

    /**
     * FILE writes to the log only, UI shows a dialog only, BOTH does both.
     */
    public enum LoggerMode {
        UI, FILE, BOTH
    }

    public static void log(Level level, LoggerMode mode, String title, String msg, Throwable e) {
        if (mode != LoggerMode.UI) {
            Constants.LOGGER.log(level, (title != null ? title + ": " : "") + msg, e);
        }
        if (mode != LoggerMode.FILE) {
            showDialog(level, title, msg, e);
        }
    }

    /**
     * Dialogs are shown on the Swing thread; a caller on another thread does not wait for them.
     */
    private static void showDialog(final Level level, final String title, final String msg, final Throwable e) {
        Runnable dialog = new Runnable() {
            public void run() {
                PdeDialogLogger.showErrorMessage(title != null ? title : "PDE", msg, null, null, e, level, null);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            dialog.run();
        } else {
            SwingUtilities.invokeLater(dialog);
        }
    }

    public static void log(Level level, LoggerMode mode, String msg) {
        log(level, mode, null, msg, null);
    }

    public static void log(Level level, LoggerMode mode, Throwable e) {
        log(level, mode, null, e.getMessage(), e);
    }

    public static void log(Level level, LoggerMode mode, String title, String msg) {
        log(level, mode, title, msg, null);
    }

    public static void log(Level level, LoggerMode mode, String title, Throwable e) {
        log(level, mode, title, e.getMessage(), e);
    }

    public static void logError(LoggerMode mode, String msg) {
        log(Level.SEVERE, mode, null, msg, null);
    }

    public static void logError(LoggerMode mode, Throwable e) {
        log(Level.SEVERE, mode, null, e.getMessage(), e);
    }

    public static void logError(LoggerMode mode, String title, Throwable e) {
        log(Level.SEVERE, mode, title, e.getMessage(), e);
    }

    public static void logError(LoggerMode mode, String title, String msg) {
        log(Level.SEVERE, mode, title, msg, null);
    }

    public static void logError(LoggerMode mode, String title, String msg, Throwable e) {
        log(Level.SEVERE, mode, title, msg, e);
    }
}
