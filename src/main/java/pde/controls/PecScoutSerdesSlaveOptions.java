/*
 * A dialog that shows the loopback mode and link speed passed in by the eye form as fixed labels.
 * It also lets the user fill a text field with the path of a .bin slave EEPROM image picked in a
 * file chooser. Close only hides the dialog, so the path stays in the field if the same instance
 * is shown again.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

import pde.device.lib.PdeDeviceProxy;

/************************************************************************************
 ** File:    
 **    PecScoutSerdesSlaveOptions.java
 **
 ** Description:
 **     The slave options of a Serdes eye run in slave loopback: the loopback mode
 **   and link speed chosen on the eye form, and the EEPROM image of the link partner
 **
 **************************************************************************************/
public class PecScoutSerdesSlaveOptions extends JDialog
{
	private static final long serialVersionUID = -4712553808924614212L;

	private JTextField eepromField = new JTextField(30);
	private JButton browseButton = new JButton("Browse...");
	private JButton closeButton = new JButton("Close");

	public PecScoutSerdesSlaveOptions(Component parent, PdeDeviceProxy deviceProxy, int linkSpeed, boolean backplaneLoopback,
			boolean commonClock)
	{
		super(SwingUtilities.getWindowAncestor(parent), "Slave Options - " + deviceProxy.getKey().getFullUserName());
		// With backplane loopback, commonClock picks between the two FEP clocking texts; without
		// it, commonClock is ignored and the UTP Gen3 text is shown.
		String mode = backplaneLoopback ? "Backplane Slave Loopback, " + (commonClock ? "Common Clocking FEP" : "Retransmit with CDR Recovered Clock FEP")
				: "Using UTP in Gen3 Mode";

		JPanel fieldsPanel = new JPanel(new GridLayout(3, 1));
		fieldsPanel.add(new JLabel("Loopback mode: " + mode));
		// The number is printed as given, so linkSpeed 3 shows "GEN-3", with no range check.
		fieldsPanel.add(new JLabel("Link speed: GEN-" + linkSpeed));
		JPanel eepromPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		eepromPanel.add(new JLabel("Slave EEPROM image"));
		eepromPanel.add(eepromField);
		eepromPanel.add(browseButton);
		fieldsPanel.add(eepromPanel);
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonsPanel.add(closeButton);
		getContentPane().add(fieldsPanel, BorderLayout.CENTER);
		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				PdeFileChooser chooser = new PdeFileChooser();
				chooser.setDialogTitle("Select EEPROM");
				chooser.setFileFilter(new FileNameExtensionFilter("EEPROM image (*.bin)", "bin"));
				// Cancelling the chooser leaves the field unchanged.
				if (chooser.showOpenDialog(PecScoutSerdesSlaveOptions.this) == JFileChooser.APPROVE_OPTION)
				{
					eepromField.setText(chooser.getSelectedFile().getPath());
				}
			}
		});
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		// pack sizes the dialog to its contents before it is centred on the parent.
		pack();
		setLocationRelativeTo(parent);
	}
}
