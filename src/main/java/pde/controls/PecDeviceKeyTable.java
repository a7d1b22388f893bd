package pde.controls;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import pde.UIConstants;
import pde.controls.action.DeviceKeySelectionEvent;
import pde.controls.model.PecDeviceKeyTableModel;
import pde.controls.renderer.StringCellRenderer;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceUtil;

/************************************************************************************
 ** File:    
 **    PecDeviceKeyTable.java
 **
 ** Description:
 **     Table of device keys, one row a device, filtered by device type and by the
 **   device id typed by the user; tells its listeners which device is selected
 **
 **************************************************************************************/
public class PecDeviceKeyTable extends JTable
{
	private static final long serialVersionUID = 2301847658342051147L;

	/**
	 * Listens for the selection of a device in the table.
	 */
	public interface DeviceKeySelectionListener
	{
		void deviceKeySelected(DeviceKeySelectionEvent event);
	}

	private PecDeviceKeyTableModel tableModel = new PecDeviceKeyTableModel();
	private PdeDeviceKey[] deviceKeys = new PdeDeviceKey[0];
	private PecRemoteDeviceList.SelectedPciDeviceType deviceType = PecRemoteDeviceList.SelectedPciDeviceType.AllPciDevices;
	private String deviceIdFilter = "";

	public PecDeviceKeyTable()
	{
		setModel(tableModel);
		setDefaultRenderer(Object.class, new StringCellRenderer());
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		getTableHeader().setReorderingAllowed(false);
		getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
		setRowHeight(20);
	}

	public void addDeviceKeySelectionListener(final DeviceKeySelectionListener listener)
	{
		getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e)
			{
				if (!e.getValueIsAdjusting())
				{
					listener.deviceKeySelected(new DeviceKeySelectionEvent(PecDeviceKeyTable.this));
				}
			}
		});
		// A double-click on a device is told as well, with the click as its cause.
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2 && getSelectedDeviceKey() != null)
				{
					listener.deviceKeySelected(new DeviceKeySelectionEvent(PecDeviceKeyTable.this, e));
				}
			}
		});
	}

	/**
	 * The key of the selected row, null when no row is selected.
	 */
	public PdeDeviceKey getSelectedDeviceKey()
	{
		int row = getSelectedRow();
		return (row >= 0) ? tableModel.getRow(row).getDeviceKey() : null;
	}

	void setDeviceKeys(PdeDeviceKey[] value)
	{
		deviceKeys = (value != null) ? value : new PdeDeviceKey[0];
		refreshRows();
	}

	void setDeviceType(PecRemoteDeviceList.SelectedPciDeviceType value)
	{
		deviceType = value;
		refreshRows();
	}

	/**
	 * Shows only the devices whose device id, in hex, starts with the text typed.
	 */
	public void filterRowsByDeviceId(String hexText)
	{
		deviceIdFilter = (hexText != null) ? hexText.trim().toUpperCase() : "";
		refreshRows();
	}

	private void refreshRows()
	{
		ArrayList<PecDeviceKeyTableRow> rows = new ArrayList<PecDeviceKeyTableRow>();
		for (PdeDeviceKey key : deviceKeys)
		{
			boolean plx = key.getPciVendorId() == PdeDeviceUtil.PLX_VENDOR_ID;
			boolean shown;
			switch (deviceType)
			{
			case AllPlxDevices:
				shown = plx;
				break;
			case PlxI2cDevices:
				shown = plx && key.isI2cDevice();
				break;
			case NonPlxDevices:
				shown = !plx;
				break;
			default:
				shown = true;
				break;
			}
			PecDeviceKeyTableRow row = new PecDeviceKeyTableRow(key);
			if (shown && row.getDevice().startsWith(deviceIdFilter))
			{
				rows.add(row);
			}
		}
		tableModel.setRows(rows);
	}
}
