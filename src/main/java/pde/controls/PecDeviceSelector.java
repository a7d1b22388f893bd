package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import pde.UIConstants;
import pde.device.lib.PdeDeviceKey;
import pde.editor.PexDeviceEditorMainFrame;
import pde.manager.PdeApplicationSettingMgr;
import pde.manager.PdeMgrFactory;

/************************************************************************************
 ** File:    
 **    PecDeviceSelector.java
 **
 ** Description:
 **     The "Offline Mode" tool: the device types that can be worked on offline; the
 **   choice is kept in the settings store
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

		for (PdeDeviceKey key : PdeMgrFactory.getInstance().getDeviceManager().getDefaultDeviceKeys())
		{
			deviceListModel.addElement(key.getPdeDevType());
		}
		deviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		deviceList.setFont(UIConstants.PEC_DEVICE_SELECTOR_COMBO_FONT);
		deviceList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e)
			{
				if (!e.getValueIsAdjusting() && deviceList.getSelectedValue() != null)
				{
					PdeMgrFactory.getInstance().getAppSettingManager().insertObjectAtKey(
							PdeApplicationSettingMgr.ApplicationSettingType.OfflineDeviceType, deviceList.getSelectedValue().toString());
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
		for (int i = 0; i < deviceListModel.size(); i++)
		{
			if (deviceListModel.get(i).toString().equals(saved))
			{
				deviceList.setSelectedIndex(i);
			}
		}
	}

	/**
	 * The key of the device type chosen, null when none is.
	 */
	public PdeDeviceKey getSelectedDeviceKey()
	{
		int index = deviceList.getSelectedIndex();
		return (index >= 0) ? PdeMgrFactory.getInstance().getDeviceManager().getDefaultDeviceKeys()[index] : null;
	}
}
