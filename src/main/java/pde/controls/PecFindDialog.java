/*
 * Non-modal dialog that finds a register in whichever form the form manager has selected. Find and
 * Find Next both call find, which parses the text as a hex address or passes it on as a name to
 * the form's selectRegisterInGrid. For name searches, the form's previousSearchKey carries the
 * position from one call to the next. Failures arrive as exceptions and are shown in the message
 * label.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import pde.editor.PexDeviceEditor;

/************************************************************************************
 ** File:    
 **    PecFindDialog.java
 **
 ** Description:
 **     Finds a register of the selected form by its address (hex) or by its name;
 **   Find Next goes on from the register last found
 **
 **************************************************************************************/
public class PecFindDialog extends JDialog
{
	private static final long serialVersionUID = 5280449431617432015L;

	private JTextField findField = new JTextField(20);
	private JRadioButton byAddressButton = new JRadioButton("Address (hex)", true);
	private JRadioButton byNameButton = new JRadioButton("Name");
	private JButton findButton = new JButton("Find");
	private JButton findNextButton = new JButton("Find Next");
	private JButton closeButton = new JButton("Close");
	private JLabel messageLabel = new JLabel(" ");

	public PecFindDialog()
	{
		// Not modal, so the user can keep working in the forms between searches.
		super(PexDeviceEditor.mainFrame, "Find Register", false);
		ButtonGroup group = new ButtonGroup();
		group.add(byAddressButton);
		group.add(byNameButton);

		JPanel fieldsPanel = new JPanel(new GridLayout(3, 1));
		fieldsPanel.add(findField);
		JPanel optionsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		optionsPanel.add(byAddressButton);
		optionsPanel.add(byNameButton);
		fieldsPanel.add(optionsPanel);
		fieldsPanel.add(messageLabel);
		JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonsPanel.add(findButton);
		buttonsPanel.add(findNextButton);
		buttonsPanel.add(closeButton);
		getContentPane().add(fieldsPanel, BorderLayout.CENTER);
		getContentPane().add(buttonsPanel, BorderLayout.SOUTH);

		findButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				find(true);
			}
		});
		findNextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				find(false);
			}
		});
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		// Enter presses Find, which searches from the start.
		getRootPane().setDefaultButton(findButton);
		pack();
		setLocationRelativeTo(PexDeviceEditor.mainFrame);
	}

	/**
	 * Selects the register asked for in the selected form; from the first register when
	 * fromStart, else after the one last found.
	 */
	void find(boolean fromStart)
	{
		// The selected form is looked up on every search, so the dialog follows whichever form is
		// current.
		PecUserFormControl form = PecFormManager.getMgr().getSelectedForm();
		String text = findField.getText().trim();
		messageLabel.setText(" ");
		if (form == null || text.length() == 0)
		{
			return;
		}
		try
		{
			if (byAddressButton.isSelected())
			{
				// Address searches ignore fromStart; "1f0" gives 496, while "0x1F0" throws,
				// because parseLong does not accept the prefix.
				form.selectRegisterInGrid(Long.parseLong(text, 16));
			}
			else
			{
				if (fromStart)
				{
					// Resetting the key makes Find start over, whereas Find Next continues from
					// the last match.
					form.previousSearchKey = "";
				}
				form.selectRegisterInGrid(text);
			}
		}
		catch (NumberFormatException nfe)
		{
			messageLabel.setText(text + " is not a hex address.");
		}
		catch (PecFindException fe)
		{
			messageLabel.setText(fe.getMessage());
		}
	}
}
