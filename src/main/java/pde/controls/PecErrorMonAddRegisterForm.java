/*
 * Modal dialog that manages the error registers watched on one device. setDeviceProperties names
 * the device and lists its offsets in uppercase hex; Add and Remove pass each change to the Global
 * Errors form. After every change the list is reloaded from the error monitor thread's per-device
 * offsets, so it shows what the monitor kept rather than what was typed. Close only hides the
 * dialog, so it can be reused.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import pde.UIConstants;
import pde.utilities.PdeLogHandler;

/************************************************************************************
 ** File:    
 **    PecErrorMonAddRegisterForm.java
 **
 ** Description:
 **     Modal dialog of the Global Error Monitor that lists the registers the user
 **   watches on a device, and adds (memory-mapped offset in hex) or removes them
 **
 **************************************************************************************/
@SuppressWarnings("serial")
public class PecErrorMonAddRegisterForm extends JDialog
{
	/**
	 * The form that applies each add and remove.
	 */
	private PecGlobalErrorsForm errorsForm;
	/**
	 * The key for the monitor's offset map; it is set by setDeviceProperties, which must run
	 * before Add or Remove is used.
	 */
	private String fullUserName;

	private JLabel deviceLabel = new JLabel();
	private DefaultListModel offsetListModel = new DefaultListModel();
	private JList offsetList = new JList(offsetListModel);
	private PecNumericTextField offsetField = new PecNumericTextField();
	private JButton addButton = new JButton("Add");
	private JButton removeButton = new JButton("Remove");
	private JButton closeButton = new JButton("Close");

	public PecErrorMonAddRegisterForm(PecGlobalErrorsForm form)
	{
		// Modal and owned by the main window, so showing the dialog blocks input to the rest of
		// the application until Close.
		super((Frame) PecFormManager.getMgr().getMainApplicationForm(), "Add/Remove Error Registers", true);
		errorsForm = form;
		initComponents();
		addActionListeners();
	}

	private void initComponents()
	{
		deviceLabel.setFont(UIConstants.TABLE_HEADER_FONT);
		deviceLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		offsetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		offsetList.setFont(UIConstants.TABLE_CLEAN_FONT);
		offsetField.setColumns(8);

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		buttonPanel.add(new JLabel("Offset (hex):"));
		buttonPanel.add(offsetField);
		buttonPanel.add(addButton);
		buttonPanel.add(removeButton);
		buttonPanel.add(closeButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(deviceLabel, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(offsetList), BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		setSize(480, 300);
		setLocationRelativeTo(getOwner());
	}

	private void addActionListeners()
	{
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				addRegister();
			}
		});
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				removeRegister();
			}
		});
		closeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
	}

	/**
	 * Shows the device and the offsets watched on it.
	 */
	public void setDeviceProperties(String fullUserName, Long[] currentOffsets)
	{
		this.fullUserName = fullUserName;
		deviceLabel.setText("Device: " + fullUserName);
		offsetField.setText("");
		showOffsets(currentOffsets);
	}

	private void showOffsets(Long[] offsets)
	{
		offsetListModel.clear();
		// A null array leaves the list empty.
		if (offsets != null)
		{
			for (Long offset : offsets)
			{
				// Each offset is shown as uppercase hex with no prefix, so 496 appears as "1F0".
				offsetListModel.addElement(Long.toHexString(offset).toUpperCase());
			}
		}
	}

	/**
	 * Hands the form every offset listed plus the new one; the form keeps those it can read.
	 */
	private void addRegister()
	{
		String offset = offsetField.getText().trim();
		// Blank or whitespace-only input does nothing.
		if (offset.length() == 0)
		{
			return;
		}
		// Builds the full set: every listed string plus the raw typed text. For example, a list of
		// "1F0" and "2A4" with "300" typed gives {"1F0", "2A4", "300"}.
		Object[] offsets = new Object[offsetListModel.size() + 1];
		offsetListModel.copyInto(offsets);
		offsets[offsets.length - 1] = offset;
		try
		{
			errorsForm.handleUserSpecifiedErrors(fullUserName, offsets);
		}
		catch (Exception e)
		{
			// A failure is logged, but the field is still cleared and the list reloaded below.
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Unable to add the register", e);
		}
		offsetField.setText("");
		showOffsets(GlobalErrorMonitorThread.getInstance().getUserSpecifiedOffsets().get(fullUserName));
	}

	private void removeRegister()
	{
		Object selected = offsetList.getSelectedValue();
		if (selected == null)
		{
			return;
		}
		// The selected entry is parsed back from hex, so "2A4" gives 676.
		errorsForm.removeUserSpecifiedRegister(fullUserName, Long.parseLong(selected.toString(), 16));
		showOffsets(GlobalErrorMonitorThread.getInstance().getUserSpecifiedOffsets().get(fullUserName));
	}
}
