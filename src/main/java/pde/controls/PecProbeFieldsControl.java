/*
 * Builds one tab of the probe mode form from the configuration fields whose tab matches this one,
 * giving each a label with its address and bit range and either a check box for a one-bit field or
 * a spinner for a wider one. Values move between the controls and the registers at the parent's
 * station base address plus each field's address: refreshTab reads and extracts each field,
 * applySettings read-modify-writes only the field's bits and then refreshes. deviceValues
 * remembers what the device held, and markChanges highlights each label whose control differs from
 * it. saveSettings, saveSettingsAsTxt and fillForm copy control values to and from saved settings
 * without touching the device.
 */
package pde.controls;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import pde.UIConstants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.PdeProbeModeCfgControlObj;
import pde.utilities.PdeRegisterAccessException;

/************************************************************************************
 ** File:    
 **    PecProbeFieldsControl.java
 **
 ** Description:
 **     A tab of the probe mode form that shows the register fields of one group of
 **   the probe mode configuration (a check box for a one-bit field, a spinner for a
 **   wider one), reads them from the selected station of the device and writes
 **   them back. The Trigger Setup and Internal Probe Config tabs are two of them
 **
 **************************************************************************************/
class PecProbeFieldsControl extends PecUserControlBase
{
	private static final long serialVersionUID = 4471939815563212840L;

	/**
	 * Supplies the station base address added to each field address on every read and write.
	 */
	private PecProbeModeSettings parentForm;
	private PdeProbeModeCfgControlObj.ProbeCfgTab tab;
	private String title;

	/**
	 * Null until initializeForm; refreshTab and applySettings return at once while it is null.
	 */
	private PdeDeviceProxy device;
	private ArrayList<PdeProbeModeCfgControlObj> fields = new ArrayList<PdeProbeModeCfgControlObj>();
	/**
	 * Control and label of each field, keyed by field name, filled by initializeForm and looked up
	 * by getValue, setValue and markChanges.
	 */
	private HashMap<String, JComponent> controls = new HashMap<String, JComponent>();
	private HashMap<String, JLabel> labels = new HashMap<String, JLabel>();
	// The values last read from or written to the device, by field name
	private HashMap<String, Long> deviceValues = new HashMap<String, Long>();

	private JPanel fieldsPanel = new JPanel();
	private JLabel hintLabel = new JLabel("Apply Tab Settings writes these fields to the selected station, Refresh reads them back. Changed fields are marked.");
	private Font labelFont = UIConstants.PROBE_COMBOBOX_FONT_1;

	PecProbeFieldsControl(PecProbeModeSettings parent, PdeProbeModeCfgControlObj.ProbeCfgTab tab, String title)
	{
		this.parentForm = parent;
		this.tab = tab;
		this.title = title;

		setBackground(Color.WHITE);
		fieldsPanel.setBackground(Color.WHITE);
		hintLabel.setFont(UIConstants.PROBE_USAGE_HINT_FONT);
		hintLabel.setForeground(UIConstants.DIM_GRAY);
		fieldsPanel.setBorder(BorderFactory.createTitledBorder(new LineBorder(Color.LIGHT_GRAY, 1, true), title,
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, UIConstants.TABLE_HEADER_FONT, UIConstants.ROYAL_BLUE));
		fieldsPanel.setLayout(new GridBagLayout());

		// The outer layout stacks the hint, the field panel and a filler in one column; REMAINDER
		// ends each row.
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		setLayout(gridbag);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.insets = new Insets(10, 10, 5, 10);
		gridbag.setConstraints(hintLabel, constraints);
		add(hintLabel);
		gridbag.setConstraints(fieldsPanel, constraints);
		add(fieldsPanel);

		// takes the spare space so that the fields stay at the top
		JPanel dummyPanel = new JPanel();
		dummyPanel.setBackground(Color.WHITE);
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(dummyPanel, constraints);
		add(dummyPanel);
	}

	/***********************************************************************************
	 **      initializeForm () function
	 **
	 **      Builds a control for each field of this tab's group, then reads them
	 **
	 ************************************************************************************/
	public void initializeForm(HashMap<String, PdeProbeModeCfgControlObj> setupMap, PdeDeviceProxy device)
			throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		this.device = device;
		// Clears earlier state so a repeated call rebuilds the tab; deviceValues is not cleared
		// and is overwritten on the next read.
		fields.clear();
		controls.clear();
		labels.clear();
		fieldsPanel.removeAll();

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(3, 10, 3, 10);
		// Fields of other tabs in the shared map are skipped; rows follow the map's iteration
		// order, not the register layout.
		for (PdeProbeModeCfgControlObj field : setupMap.values())
		{
			if (field.getTab() != tab)
			{
				continue;
			}
			fields.add(field);

			// E.g. a field named EN at address 0x1a4 with bits 3:0 gets the label EN  [0x1A4 3:0].
			JLabel label = new JLabel(field.getName() + "  [0x" + Long.toHexString(field.getAddress()).toUpperCase() + " "
					+ field.getBitRange().High + ":" + field.getBitRange().Low + "]");
			label.setFont(labelFont);
			label.setForeground(UIConstants.DIM_GRAY);

			JComponent control;
			// Width from the inclusive bit range, e.g. bits 7:4 give 4.
			int width = field.getBitRange().High - field.getBitRange().Low + 1;
			if (width == 1)
			{
				JCheckBox checkBox = new JCheckBox();
				checkBox.setBackground(Color.WHITE);
				checkBox.addItemListener(new ItemListener()
				{
					public void itemStateChanged(ItemEvent e)
					{
						markChanges();
					}
				});
				control = checkBox;
			}
			else
			{
				// The maximum is the largest value the field holds, e.g. 15 for four bits, capped
				// at Integer.MAX_VALUE for fields wider than 31 bits because the model takes an
				// int.
				JSpinner spinner = new JSpinner(new SpinnerNumberModel(0, 0, (int) Math.min((1L << width) - 1, Integer.MAX_VALUE), 1));
				// The # pattern shows plain digits without grouping separators.
				spinner.setEditor(new JSpinner.NumberEditor(spinner, "#"));
				spinner.setPreferredSize(new Dimension(120, spinner.getPreferredSize().height));
				spinner.addChangeListener(new ChangeListener()
				{
					public void stateChanged(ChangeEvent e)
					{
						markChanges();
					}
				});
				control = spinner;
			}
			control.setName(field.getName());
			// Read-only fields are shown but disabled; applySettings also skips them.
			control.setEnabled(!field.isReadOnly());

			// The label ends before the last cell and the control takes the rest, giving one label
			// and control pair per row.
			constraints.gridwidth = GridBagConstraints.RELATIVE;
			constraints.fill = GridBagConstraints.NONE;
			constraints.weightx = 0;
			fieldsPanel.add(label, constraints);
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.weightx = 1.0;
			fieldsPanel.add(control, constraints);

			controls.put(field.getName(), control);
			labels.put(field.getName(), label);
		}
		fieldsPanel.revalidate();

		refreshTab();
	}

	/***********************************************************************************
	 **      refreshTab () function
	 **
	 **      Reads the fields from the selected station; nothing to read offline
	 **
	 ************************************************************************************/
	public void refreshTab() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// Offline there is no register to read, so the controls keep whatever fillForm or the user
		// set.
		if (device == null || device.getAccessMode() == PdeDevice.PdeDeviceAccessMode.OFFLINE)
		{
			return;
		}
		for (PdeProbeModeCfgControlObj field : fields)
		{
			long reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + field.getAddress());
			// E.g. register 0x000000A5, mask 0xF0 and low bit 4 give 0xA0 >>> 4 = 0xA.
			long value = (reg & field.getBaseMask()) >>> field.getBitRange().Low;
			// Stored before the control is set, so the change event that setValue fires compares
			// this field against its fresh value.
			deviceValues.put(field.getName(), value);
			setValue(field.getName(), value);
		}
		// A final pass after all reads, since marks made by each setValue event may have compared
		// later fields with their older values.
		markChanges();
	}

	/***********************************************************************************
	 **      applySettings () function
	 **
	 **      Writes each field that is not read-only into its register, keeping the
	 **      other bits, then reads the fields back
	 **
	 ************************************************************************************/
	public void applySettings() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// Only a missing device stops the write; unlike refreshTab, the access mode is not checked
		// here.
		if (device == null)
		{
			return;
		}
		for (PdeProbeModeCfgControlObj field : fields)
		{
			if (field.isReadOnly())
			{
				continue;
			}
			long addr = parentForm.getStationBaseAddress() + field.getAddress();
			// Read-modify-write keeps the register's other bits as they are.
			long reg = device.readMmapRegisterDirect(addr);
			// E.g. register 0x000000A5, mask 0xF0, low bit 4 and value 3 give (0xA5 & ~0xF0) |
			// (0x30 & 0xF0) = 0x35; the mask also drops value bits above the field.
			reg = (reg & ~field.getBaseMask()) | ((getValue(field.getName()) << field.getBitRange().Low) & field.getBaseMask());
			device.writeMmapRegister(addr, reg);
		}
		// Reading back shows what the device now holds and clears the marks of fields whose write
		// took effect.
		refreshTab();
	}

	/***********************************************************************************
	 **      saveSettings () function
	 **
	 **      Puts each field's value, as a decimal string, under the field's name
	 **
	 ************************************************************************************/
	public void saveSettings(HashMap<String, Object> saveSettingsMap)
	{
		for (PdeProbeModeCfgControlObj field : fields)
		{
			// Decimal text, which fillForm parses back with Long.parseLong.
			saveSettingsMap.put(field.getName(), Long.toString(getValue(field.getName())));
		}
	}

	/***********************************************************************************
	 **      saveSettingsAsTxt () function
	 **
	 **      Adds a line "name = value" for each field
	 **
	 ************************************************************************************/
	public void saveSettingsAsTxt(List<Object> saveTxtLines)
	{
		for (PdeProbeModeCfgControlObj field : fields)
		{
			// Title and name padded to 90 columns and the hex value right-aligned in 20, e.g. 255
			// prints as 0xFF.
			saveTxtLines.add(String.format("%1$-90s", title + ": " + field.getName()) + " = "
					+ String.format("%1$20s", "0x" + Long.toHexString(getValue(field.getName())).toUpperCase()));
		}
	}

	/***********************************************************************************
	 **      fillForm () function
	 **
	 **      Sets the fields from saved settings; a missing or bad entry leaves a field
	 **      as it is
	 **
	 ************************************************************************************/
	public void fillForm(HashMap<String, Object> setupMap)
	{
		for (PdeProbeModeCfgControlObj field : fields)
		{
			Object saved = setupMap.get(field.getName());
			try
			{
				// A missing entry becomes the text null and fails to parse, so the field is kept
				// like any other unparsable entry.
				setValue(field.getName(), Long.parseLong(String.valueOf(saved)));
			}
			catch (NumberFormatException e)
			{
				continue;
			}
		}
	}

	/**
	 * A check box reads as 1 or 0, a spinner as its number.
	 */
	private long getValue(String name)
	{
		JComponent control = controls.get(name);
		if (control instanceof JCheckBox)
		{
			return ((JCheckBox) control).isSelected() ? 1 : 0;
		}
		return ((Number) ((JSpinner) control).getValue()).longValue();
	}

	private void setValue(String name, long value)
	{
		JComponent control = controls.get(name);
		// Any nonzero value checks a box; spinner values are cast to int because the model holds
		// ints.
		if (control instanceof JCheckBox)
		{
			((JCheckBox) control).setSelected(value != 0);
		}
		else
		{
			((JSpinner) control).setValue((int) value);
		}
	}

	/**
	 * Marks the labels of the fields whose value differs from the one on the device.
	 */
	private void markChanges()
	{
		for (PdeProbeModeCfgControlObj field : fields)
		{
			// A field not yet read has no device value and stays unmarked, e.g. offline or before
			// the first refresh.
			Long deviceValue = deviceValues.get(field.getName());
			boolean changed = (deviceValue != null) && (deviceValue.longValue() != getValue(field.getName()));
			JLabel label = labels.get(field.getName());
			label.setFont(changed ? UIConstants.PROBE_TRIGGER_CHANGE_FONT : labelFont);
			label.setForeground(changed ? UIConstants.INDIAN_RED : UIConstants.DIM_GRAY);
		}
	}
}
