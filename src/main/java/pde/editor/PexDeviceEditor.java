package pde.editor;

import java.util.logging.Level;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import de.muntjak.tinylookandfeel.TinyLookAndFeel;

import pde.Constants;
import pde.utilities.PdeCommons;

/**
 * Starts the editor: installs the look and feel and opens the main frame. The argument
 * -internal enables the internal mode.
 */
public class PexDeviceEditor
{
    /** The main frame, owner of the editor's dialogs */
    public static PexDeviceEditorMainFrame mainFrame;

    public static void main(String[] args)
    {
        for (String arg : args)
        {
            if (arg.equalsIgnoreCase("-internal"))
            {
                PdeCommons.INTERNAL_MODE_ENABLED = true;
            }
        }
        Constants.LOGGER.info("PDE (Build: " + Constants.BUILD_DATE + ") starts, internal mode " + PdeCommons.INTERNAL_MODE_ENABLED);
        try
        {
            UIManager.setLookAndFeel(new TinyLookAndFeel());
        }
        catch (Exception e)
        {
            Constants.LOGGER.log(Level.WARNING, "Unable to install the look and feel", e);
        }
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                mainFrame = new PexDeviceEditorMainFrame();
            }
        });
    }
}
