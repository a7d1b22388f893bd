/*
 * Lists the default device types that can be opened without a server, and stores the one the user
 * selects in the application settings so initControlPropertiesFromDb can select it again later. A
 * click on a type opens that type offline in each form its device operations name, with the
 * default register values. A form that cannot open offline is logged and skipped, and the user is
 * told when no form opened. The list order follows the device manager's default keys, and a
 * selected index is mapped back to a key through that same order.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.editor.PexDeviceEditorMainFrame;
import pde.manager.DeviceOperations;
import pde.manager.PdeApplicationSettingMgr;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeLogHandler;

/************************************************************************************
 ** File:    
 **    PecDeviceSelector.java
 **
 ** Description:
 **     The "Offline Mode" tool: the device types that can be worked on offline; the
 **   choice is kept in the settings store, and a click on a type opens it offline
 **
 **************************************************************************************/
public class PecDeviceSelector extends PecUserControlBase
{
	private static final long serialVersionUID = 8865201372690134409L;

	private JLabel headerLabel = new JLabel(" OFFLINE DEVICES");
	private DefaultListModel deviceListModel = new DefaultListModel();
	private JList deviceList = new JList(deviceListModel);

	public PecDeviceSelector(PexDeviceEditorMainFrame parent)
	{
		headerLabel.setFont(UIConstants.TOOL_WINDOW_HEADER_LABEL_FONT);
		headerLabel.setBackground(UIConstants.TOOL_WINDOW_HEADER_LABEL_BACKGROUND);
		headerLabel.setForeground(UIConstants.TOOL_WINDOW_HEADER_LABEL_FOREGROUND);
		headerLabel.setOpaque(true);

		// Entries are added in the order of the default keys, which getSelectedDeviceKey relies on
		// to turn an index back into a key.
		for (PdeDeviceKey key : PdeMgrFactory.getInstance().getDeviceManager().getDefaultDeviceKeys())
		{
			deviceListModel.addElement(key.getPdeDevType());
		}
		deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		deviceList.setFont(UIConstants.PEC_DEVICE_SELECTOR_COMBO_FONT);
		deviceList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e)
			{
				// Adjusting events are skipped, and so is a cleared selection, so only a settled
				// choice is written to the settings store.
				if (!e.getValueIsAdjusting() && deviceList.getSelectedValue() != null)
				{
					PdeMgrFactory.getInstance().getAppSettingManager().insertObjectAtKey(
							PdeApplicationSettingMgr.ApplicationSettingType.OfflineDeviceType, deviceList.getSelectedValue().toString());
				}
			}
		});

		deviceList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int index = deviceList.locationToIndex(e.getPoint());
				// locationToIndex gives the nearest entry even for a click in the empty space
				// below the list, so the cell bounds check keeps such clicks from opening a
				// device.
				if (index >= 0 && deviceList.getCellBounds(index, index).contains(e.getPoint()))
				{
					openSelectedDevice();
				}
			}
		});

		JScrollPane scrollPane = new JScrollPane(deviceList);
		scrollPane.getViewport().setBackground(Color.WHITE);
		setLayout(new BorderLayout());
		add(headerLabel, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
	}

	/***********************************************************************************
	 **      initControlPropertiesFromDb () function
	 **
	 **      Selects the device type chosen last time
	 **
	 ************************************************************************************/
	@Override
	public void initControlPropertiesFromDb()
	{
		Object saved = PdeMgrFactory.getInstance().getAppSettingManager().getObjectByKey(
				PdeApplicationSettingMgr.ApplicationSettingType.OfflineDeviceType.toString());
		// The loop does not stop at a match, so if two entries have the same text the last one
		// stays selected; selecting also rewrites the same value to the settings store through the
		// selection listener.
		for (int i = 0; i < deviceListModel.size(); i++)
		{
			if (deviceListModel.get(i).toString().equals(saved))
			{
				deviceList.setSelectedIndex(i);
			}
		}
	}

	/***********************************************************************************
	 **      openSelectedDevice () function
	 **
	 **      Opens the device type chosen offline, in each form that its device
	 **      properties list and that can show it offline, with the default values of
	 **      its registers
	 **
	 ************************************************************************************/
	private void openSelectedDevice()
	{
		PdeDeviceKey key = getSelectedDeviceKey();
		int opened = 0;
		try
		{
			// This outer try covers looking up the operations; a failure there is shown to the
			// user and nothing is opened.
			for (DeviceOperations operation : PdeMgrFactory.getInstance().getDeviceManager().getDeviceOperations(
					key.getPdeDevType().getDeviceId()))
			{
				// Each operation is tried on its own, so one form that cannot open offline does
				// not stop the others.
				try
				{
					PecFormManager.getMgr().deviceOperationSelected(key, operation,
							operation.getOperationDescription() + " {" + key.getPdeDevType() + "}",
							PdeDevice.PdeDeviceAccessMode.OFFLINE, null);
					opened++;
				}
				catch (Exception e)
				{
					Constants.LOGGER.log(Level.INFO, operation.getOperationDescription() + " of " + key.getPdeDevType()
							+ " cannot be opened offline", e);
				}
			}
		}
		catch (Exception e)
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Offline Mode", "Unable to open " + key.getPdeDevType(), e);
			return;
		}
		// No operation opened, either because there were none or because each one failed; the user
		// is told rather than left with nothing.
		if (opened == 0)
		{
			PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.UI, "PDE : Offline Mode",
					"No form can show " + key.getPdeDevType() + " offline.");
		}
	}

	/**
	 * The key of the device type chosen, null when none is.
	 */
	public PdeDeviceKey getSelectedDeviceKey()
	{
		int index = deviceList.getSelectedIndex();
		// The index maps to the key at the same position, because the list was filled from the
		// default keys in that order.
		return (index >= 0) ? PdeMgrFactory.getInstance().getDeviceManager().getDefaultDeviceKeys()[index] : null;
	}
}
