/*
 * A status bar panel in four cells laid out by TableLayout: an error-monitor icon, a state label,
 * a message label and a progress bar. The label and progress setters queue their work with
 * SwingUtilities.invokeLater and repaint at once, so the Swing changes run on the event dispatch
 * thread whatever thread calls them. changeStatusIndicator, markAsViewed and showStatusIndicator
 * change the labels directly on the caller's thread. The globalErrorDetected flag is set by
 * changeStatusIndicator and decides whether markAsViewed swaps the icon. Clicking the icon marks
 * it viewed and asks the form manager to open the global error monitor operation.
 */
package pde.controls;

import info.clearthought.layout.TableLayout;

import java.awt.Color;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.manager.DeviceOperations;
import pde.utilities.PdeLogHandler;

/**
 * Progress panel that contains a progress bar and a label to show message
 * during operations.
 **/
public class PecProgressForm extends JPanel {
	// Instance variables
	private JLabel errMonLabel = new JLabel("");
	private JLabel stateLabel = new JLabel("Ready");
	private JLabel messageLabel = new JLabel("");
	private JProgressBar progressBar = new JProgressBar();
	/**
	 * True after a Red or Orange indicator, false after Green; markAsViewed reads it.
	 */
	boolean globalErrorDetected = false;
	
	// Constructor
	public PecProgressForm() {
		super();

		initComponents();
		addActionListeners();

		// Initialize GUI
		double border = 1;
		double spacer = 5;

		// Outer Layout Definition
		double[][] size = { { /* 0 */border, /* 1 */0.02, /* 2 */spacer, /* 3 */
				0.18, /* 4 */spacer, /* 5 */TableLayout.FILL,
						/* 6 */spacer, /* 7 */0.15, /* 8 */border },
						{ /* 0 */0.0,
						/* 1 */TableLayout.FILL, /* 2 */0.0 } };

		setLayout(new TableLayout(size));

		add(errMonLabel, "1, 1");
		add(new JSeparator(JSeparator.VERTICAL), "2, 1");
		add(stateLabel, "3, 1");
		add(new JSeparator(JSeparator.VERTICAL), "4, 1");
		add(messageLabel, "5, 1");
		add(new JSeparator(JSeparator.VERTICAL), "6, 1");
		add(progressBar, "7, 1");
	}

	private void addActionListeners() {
		errMonLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// set indicator as 'viewed' or not requiring the user to look at it
				markAsViewed();
				DeviceOperations deviceOperation = DeviceOperations.GlobalErrorMon;
				// The generic PEX key, in the generic device family, is what the manager receives
				// for the error monitor operation in REMOTE mode.
				PdeDeviceKey deviceKey = new PdeDeviceKey((PdeDevice.PdeDeviceTypes.PexGeneric.ordinal()), -1);
				deviceKey.setPdeDevType(PdeDevice.PdeDeviceTypes.PexGeneric);
				deviceKey.setDeviceFamily(PdeDevice.PdeDeviceFamily.GenericDeviceFamily);
				deviceKey.setPciDeviceId(-1);
				try {
					PecFormManager.getMgr().deviceOperationSelected(deviceKey,
							deviceOperation, deviceOperation.getOperationDescription(),
							PdeDevice.PdeDeviceAccessMode.REMOTE, null);
				} catch (Exception ne) {
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH,"PDE : Error opening Device file",ne);
				}
			}
		});   
	}
	
	private void initComponents() {
		// Update fonts of labels
		stateLabel.setFont(UIConstants.STATUS_FONT);
		messageLabel.setFont(UIConstants.STATUS_FONT);
		
		// Set border
		setBorder(BorderFactory.createMatteBorder(2, 1, 0, 1, Color.GRAY));
	}
	
	/** Adds vertical padding to the inherited insets */
    public Insets getInsets() {
        // Adds 5 pixels above and below the border insets and nothing at the sides.
        return new Insets(super.getInsets().top + 5, super.getInsets().left + 0, 
        		super.getInsets().bottom + 5, super.getInsets().right + 0);
    }
	
	public void setProgressVisible(final boolean value)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { 
				progressBar.setVisible(value); 
				// paintImmediately redraws the bar in this same event instead of waiting for a
				// queued repaint.
				progressBar.paintImmediately(progressBar.getVisibleRect());
				// sleep
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e);
				}
			}
		});
	}
	
	public void setStatusMessage(final String value)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { 
				messageLabel.setText(value);
				messageLabel.paintImmediately(messageLabel.getVisibleRect());
			}
		});
	}
	
	public void setProgress(final int value)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { 
				progressBar.setValue(value);
				progressBar.paintImmediately(progressBar.getVisibleRect());
			}
		});
	}
	
	public void setProgressIncrement(final int increment)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { 
				// The read and the add both run on the event dispatch thread. The bar's model
				// clamps the result, e.g. 95 plus 10 with the default 0 to 100 range shows 100.
				progressBar.setValue(progressBar.getValue() + increment);
				progressBar.paintImmediately(progressBar.getVisibleRect());
			}
		});
	}
	
	public boolean getGlobalErrorDetected() {
		return globalErrorDetected;
	}
	
	public void setGlobalErrorDetected(final boolean value) {
		globalErrorDetected = value;
	}
	
	public void setState(final String value)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { 
				stateLabel.setText(value);
				stateLabel.paintImmediately(stateLabel.getVisibleRect());
			}
		});
	}
	
	/**
	 * Returns the bar to its idle look: value 0, bar hidden, state "Ready" and an empty message.
	 */
	public void reset()
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() { 
				progressBar.setValue(0);
				progressBar.setVisible(false);
				stateLabel.setText("Ready");
				messageLabel.setText("");
			} 
		});
	}
	
	public static enum PDE_GLOBAL_ERR_STATUS_COLOR {
		Green, Red, Orange
	}
	
	/**
	 * Red and Orange set the error flag, and any other color clears it. The icon and a state text
	 * stamped with the current time are then set, e.g. Red shows "Critical Error(s); Run@" plus
	 * the formatted date.
	 */
	public void changeStatusIndicator(final PDE_GLOBAL_ERR_STATUS_COLOR statusColor) {	
		String formatedDate = Constants.errorMonitorDateFormat.format(new Date());
		if (statusColor == PDE_GLOBAL_ERR_STATUS_COLOR.Red){
			globalErrorDetected = true;
			errMonLabel.setIcon(getErrorMonitorIcon(statusColor));
			stateLabel.setText("Critical Error(s); Run@" + formatedDate);
		} else if (statusColor == PDE_GLOBAL_ERR_STATUS_COLOR.Orange){
			globalErrorDetected = true;
			errMonLabel.setIcon(getErrorMonitorIcon(statusColor));
			stateLabel.setText("Error(s) Detected;  Run@" + formatedDate);
		} else {
			globalErrorDetected = false;
			errMonLabel.setIcon(getErrorMonitorIcon(statusColor));
			stateLabel.setText("No Errors Detected;  Run@" + formatedDate);
		}
	}
	
	/**
	 * Each call loads a fresh icon from the classpath through the system class loader.
	 */
	public ImageIcon getErrorMonitorIcon(PDE_GLOBAL_ERR_STATUS_COLOR color) {
		switch (color) {
		case Green :
			return new ImageIcon(ClassLoader.getSystemResource("IconList/green.png"));
		case Red :
			return new ImageIcon(ClassLoader.getSystemResource("IconList/red.png"));		
		case Orange :
			return new ImageIcon(ClassLoader.getSystemResource("IconList/orange.png"));				
		default:
			return null;
		}
	}
	
	/**
	 * A red indicator turns orange once viewed. The flag stays true, so a later markAsViewed keeps
	 * it orange.
	 */
	public void markAsViewed() {
		// if there are errors, change icon to orange to indicate that no action is required for now
		if (globalErrorDetected)
			errMonLabel.setIcon(getErrorMonitorIcon(PDE_GLOBAL_ERR_STATUS_COLOR.Orange));
	}
	
	/**
	 * Hiding the indicator resets its icon to green but leaves globalErrorDetected as it was. The
	 * state label goes back to "Ready" in both cases.
	 */
	public void  showStatusIndicator(boolean show) {
		if (!show) {
			errMonLabel.setIcon(getErrorMonitorIcon(PDE_GLOBAL_ERR_STATUS_COLOR.Green));
		}
		errMonLabel.setVisible(show);
		stateLabel.setText("Ready");
	}

}
