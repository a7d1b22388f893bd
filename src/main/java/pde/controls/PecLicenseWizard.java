/*
 * A non-modal dialog owned by the main frame that lists the licensed devices, lets the user pick a
 * licence file by browsing or typing its path, and on Check License reads the file's bytes and
 * passes them to PdeRemCmnApi.checkLicense. The text that call returns is logged and shown in the
 * message label as the reason for refusal. Close only hides the dialog, so the same instance can
 * be shown again with its last path and message.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import pde.Constants;
import pde.editor.PexDeviceEditor;
import pde.remote.lib.PdeRemCmnApi;

/************************************************************************************
 ** File:    
 **    PecLicenseWizard.java
 **
 ** Description:
 **     Takes a licence file from the user and hands it to the licence check of the
 **   licensing service, then tells what the check said; the licence that enables
 **   switch operations is not changed here
 **
 **************************************************************************************/
public class PecLicenseWizard extends JDialog
{
	private static final long serialVersionUID = -6125584317003870256L;

	private JTextField fileField = new JTextField(30);
	private JButton browseButton = new JButton("Browse...");
	private JButton checkButton = new JButton("Check License");
	private JButton closeButton = new JButton("Close");
	private JLabel messageLabel = new JLabel(" ");

	public PecLicenseWizard()
	{
		// false makes the dialog non-modal, so the main frame stays usable while it is open.
		super(PexDeviceEditor.mainFrame, "License Wizard", false);
		JPanel filePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		filePanel.add(new JLabel("License file:"));
		filePanel.add(fileField);
		filePanel.add(browseButton);
		JPanel fieldsPanel = new JPanel(new GridLayout(3, 1));
		// Read once when the dialog is built; the label does not follow later changes to the list.
		fieldsPanel.add(new JLabel(" Devices licensed: "
				+ (Constants.getValidDevicesList().isEmpty() ? "none" : Constants.getValidDevicesList().toString())));
		fieldsPanel.add(filePanel);
		fieldsPanel.add(messageLabel);
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonsPanel.add(checkButton);
		buttonsPanel.add(closeButton);
		getContentPane().add(fieldsPanel, BorderLayout.CENTER);
		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				PdeFileChooser chooser = new PdeFileChooser();
				chooser.setDialogTitle("Select License File");
				if (chooser.showOpenDialog(PecLicenseWizard.this) == JFileChooser.APPROVE_OPTION)
				{
					fileField.setText(chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
		checkButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				check();
			}
		});
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		// Pressing Enter in the dialog triggers the check.
		getRootPane().setDefaultButton(checkButton);
		pack();
		setLocationRelativeTo(PexDeviceEditor.mainFrame);
	}

	/***********************************************************************************
	 **      check () function
	 **
	 **      Reads the licence file given and hands its contents to the licence check
	 **
	 ************************************************************************************/
	void check()
	{
		// Trimmed so a path of only blanks counts as empty and nothing is read.
		String name = fileField.getText().trim();
		if (name.length() == 0)
		{
			messageLabel.setText("Select a license file first.");
			return;
		}
		byte[] licence;
		try
		{
			// Reads the whole file into memory; a missing or unreadable path stops here with a
			// message.
			licence = Files.readAllBytes(new File(name).toPath());
		}
		catch (IOException e)
		{
			messageLabel.setText("Unable to read " + name + ".");
			return;
		}
		String refusal = PdeRemCmnApi.checkLicense(licence);
		Constants.LOGGER.info("License " + name + " refused: " + refusal);
		// HTML lets the label break onto two lines; pack then grows the dialog to fit.
		messageLabel.setText("<html>The license was refused: " + refusal + ".<br>Switch operations stay disabled.</html>");
		pack();
	}
}
