/*
 * A panel listing device keys in a PecDeviceKeyTable under a header and a device type combo box,
 * which starts hidden with All PCI Devices picked. Choosing a type in the combo passes it to the
 * table's setDeviceType. setDeviceKeyList keeps the full array for getDeviceKeyList, but when the
 * EEPROM check is on it gives the table only the keys whose EEPROM status is other than not
 * present. setCheckForEeprom must therefore be called before setDeviceKeyList for the filter to
 * take effect.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableColumn;

import pde.UIConstants;
import pde.device.lib.PdeDeviceKey;
import pde.manager.PdeMgrFactory;
import pde.remote.lib.PdeRemDefines;

/************************************************************************************
 ** File:    
 **    PecRemoteDeviceList.java
 **
 ** Description:
 **     The list of devices found: a device type selector over the table of device keys
 **
 **************************************************************************************/
public class PecRemoteDeviceList extends JPanel
{
	private static final long serialVersionUID = -3815720384318874401L;

	/**
	 * The kinds of devices the list can be limited to; toString is the selector's text.
	 */
	public enum SelectedPciDeviceType
	{
		/**
		 * The declaration order is the order of the combo box entries, since the combo is built
		 * from values().
		 */
		AllPlxDevices("All Plx Devices"),
		PlxI2cDevices("PLX (I2C) Devices"),
		NonPlxDevices("Non-PLX Devices"),
		AllPciDevices("All PCI Devices");

		private String label;

		SelectedPciDeviceType(String label)
		{
			this.label = label;
		}

		@Override
		public String toString()
		{
			return label;
		}
	}

	private JLabel headerLabel = new JLabel(" DEVICES FOUND");
	private JComboBox deviceTypeCombo = new JComboBox(SelectedPciDeviceType.values());
	private PecDeviceKeyTable deviceKeyTable = new PecDeviceKeyTable();
	private PdeDeviceKey[] deviceKeyList;
	private boolean checkForEeprom = false;
	boolean disableForVariableAddressing = false;

	public PecRemoteDeviceList()
	{
		headerLabel.setFont(UIConstants.TOOL_WINDOW_HEADER_LABEL_FONT);
		headerLabel.setBackground(UIConstants.TOOL_WINDOW_HEADER_LABEL_BACKGROUND);
		headerLabel.setForeground(UIConstants.TOOL_WINDOW_HEADER_LABEL_FOREGROUND);
		headerLabel.setOpaque(true);

		// The item is selected before the listener is added, so this first choice is not passed to
		// the table.
		deviceTypeCombo.setSelectedItem(SelectedPciDeviceType.AllPciDevices);
		deviceTypeCombo.setVisible(false);
		deviceTypeCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				deviceKeyTable.setDeviceType((SelectedPciDeviceType) deviceTypeCombo.getSelectedItem());
			}
		});

		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.add(headerLabel, BorderLayout.NORTH);
		northPanel.add(deviceTypeCombo, BorderLayout.SOUTH);

		JScrollPane scrollPane = new JScrollPane(deviceKeyTable);
		scrollPane.getViewport().setBackground(Color.WHITE);

		setLayout(new BorderLayout());
		add(northPanel, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
	}

	public PecDeviceKeyTable getDeviceKeyTable()
	{
		return deviceKeyTable;
	}

	/**
	 * Lists the keys; null clears the list. With the EEPROM check on, only devices with an
	 * EEPROM are listed.
	 */
	public void setDeviceKeyList(PdeDeviceKey[] value) throws Exception
	{
		deviceKeyList = value;
		PdeDeviceKey[] shown = value;
		// The device manager is asked once per key, so n keys with the check on make n EEPROM
		// status queries; any status other than not present keeps the key. If a query throws, the
		// exception propagates before the table is updated, although deviceKeyList already holds
		// the new array.
		if (value != null && checkForEeprom)
		{
			ArrayList<PdeDeviceKey> withEeprom = new ArrayList<PdeDeviceKey>();
			for (PdeDeviceKey key : value)
			{
				if (PdeMgrFactory.getInstance().getDeviceManager().checkEepromPresent(key) != PdeRemDefines.PDE_EEPROM_STATUS.PDE_EEPROM_STATUS_NOT_PRESENT)
				{
					withEeprom.add(key);
				}
			}
			shown = withEeprom.toArray(new PdeDeviceKey[withEeprom.size()]);
		}
		deviceKeyTable.setDeviceKeys(shown);
	}

	/**
	 * The keys last set, null after setDeviceKeyList(null).
	 */
	public PdeDeviceKey[] getDeviceKeyList()
	{
		return deviceKeyList;
	}

	public void setSelectedDeviceType(SelectedPciDeviceType value)
	{
		// setSelectedItem also fires the combo's action listener, so the table gets the type once
		// from there and once directly.
		deviceTypeCombo.setSelectedItem(value);
		deviceKeyTable.setDeviceType(value);
	}

	public PdeDeviceKey getSelectedDeviceKey()
	{
		return deviceKeyTable.getSelectedDeviceKey();
	}

	/**
	 * True when the selected device could not be read.
	 */
	public boolean getSelectedDeviceDisabled()
	{
		PdeDeviceKey key = getSelectedDeviceKey();
		// A null key, meaning nothing is selected, counts as not disabled.
		return (key != null) && key.isDisabled();
	}

	public void setCheckForEeprom(boolean value)
	{
		checkForEeprom = value;
	}

	public void setDisableForVariableAddressing(boolean value)
	{
		disableForVariableAddressing = value;
	}

	public boolean isDisableForVariableAddressing()
	{
		return disableForVariableAddressing;
	}

	/**
	 * Shows the device type selector.
	 */
	public void setEnableDevSelector(boolean value)
	{
		deviceTypeCombo.setVisible(value);
	}

	/**
	 * Hides the chip column of the table.
	 */
	public void hideChipType()
	{
		// Removes whichever column is last in the view; it stays in the table model, and each
		// further call removes one more column from the view.
		TableColumn column = deviceKeyTable.getColumnModel().getColumn(deviceKeyTable.getColumnCount() - 1);
		deviceKeyTable.removeColumn(column);
	}
}
