package pde.utilities;

import java.util.Map;
import java.util.logging.Level;

import javax.swing.Icon;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;

import pde.Constants;
import pde.controls.PecFormManager;

/**
 * Class that implements error reporting to Dialogs and Logger.
 *
 */
public class PdeDialogLogger {

    /**
     * Depending upon the error level returns a respective icon.
     * @param errorLevel
     * @return
     */
    public static Icon getIcon(Level errorLevel) {
        // A null level throws NullPointerException; any level other than SEVERE or WARNING gets
        // the information icon.
        if (errorLevel.equals(Level.SEVERE)) {
            return (UIManager.getIcon("OptionPane.errorIcon"));
        }
        else if (errorLevel.equals(Level.WARNING)) {
            return (UIManager.getIcon("OptionPane.warningIcon"));
        }
        else {
            return (UIManager.getIcon("OptionPane.informationIcon"));
        }
    }

    /**
     * Generic API to display error messages on a Dialog Box.
     * @param title
     * @param basicErrorMessage
     * @param detailedErrorMessage
     * @param category
     * @param errorException
     * @param errorLevel
     * @param state
     */
    public static void showErrorMessage(String title, String basicErrorMessage, String detailedErrorMessage,
            String category, Throwable errorException, Level errorLevel, Map<String, String> state) {
        // Every overload ends here; null detail, category, cause and state are passed through as
        // they are.
        ErrorInfo info = new ErrorInfo(title, basicErrorMessage, detailedErrorMessage, category, errorException,
                errorLevel, state);
        JXErrorPane errorPane = new JXErrorPane();
        errorPane.setIcon(getIcon(errorLevel));
        errorPane.setErrorInfo(info);
        try {
            PecFormManager.getMgr().showStatusMessageBox(false);
            JXErrorPane.showDialog(PecFormManager.getMgr().getActiveWindow(), errorPane);
        } catch (Exception e) {
            // Used when the form manager or its active window throws: the dialog then has no
            // parent, and the failure is logged.
            JXErrorPane.showDialog(null, errorPane);
            Constants.LOGGER.log(Level.SEVERE, "Unexpected error in PDE." , e);
        }
    }

    /**
     * Wrapper API to display just a string message to dialog box
     * as a severe error.
     * @param msg
     */
    public static void showErrorMessage(String msg) {
        showErrorMessage("PDE Error", msg);
    }

    /**
     * Separate API to display title and message to the dialog box
     * respectively.
     * @param title
     * @param msg
     */
    public static void showErrorMessage(String title, String msg) {
        showErrorMessage(title, msg, null, null, null, Level.SEVERE, null);
    }

    /**
     * Wrapper to display a exception's message as a severe error
     * @param e
     */
    public static void showErrorMessage(Exception e) {
        showErrorMessage("PDE Error", e);
    }

    /**
     * Wrapper to display an exception's message along with a title as severe
     * error in the Dialog Box.
     * @param title
     * @param e
     */
    public static void showErrorMessage(String title, Exception e) {
        // e must not be null. Its message, which may be null, becomes the basic message, and e is
        // attached as the cause.
        showErrorMessage(title, e.getMessage(), null, null, e, Level.SEVERE, null);
    }

    public static void showErrorMessage(String title, String msg, Exception e) {
        showErrorMessage(title, msg, null, null, e, Level.SEVERE, null);
    }

    /**
     * Parameter order is message then title, the reverse of showErrorMessage(title, msg).
     */
    public static void showWarning(String msg, String title) {
        showErrorMessage(title, msg, null, null, null, Level.WARNING, null);
    }

    public static void showWarning(String msg) {
        showWarning(msg, "PDE Warning");
    }

    /**
     * Same message-then-title order as showWarning.
     */
    public static void showInfo(String msg, String title) {
        showErrorMessage(title, msg, null, null, null, Level.INFO, null);
    }
    
    public static void showInfo(String msg) {
        showInfo(msg, "PDE Info");
    }
}
