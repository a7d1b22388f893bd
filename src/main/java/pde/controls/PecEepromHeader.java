package pde.controls;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import pde.UIConstants;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeEepromAddressMap;

/**
 * Panel for the two-byte EEPROM header: a fixed 0x5a byte followed by a format byte taken from the
 * check boxes.
 */
public class PecEepromHeader extends JPanel {

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 8971170210274282752L;

	private JCheckBox	configurationCheckBox = new JCheckBox("Enable Configuration Register");
	private JCheckBox	sharedMemoryCheckBox = new JCheckBox("Enable Shared Memory Load");
	private JPanel      fieldsPanel = new JPanel();

	PdeDevice.PdeDeviceFamily family;
	
	/**
	 * Default Constructor
	 */
	public PecEepromHeader() {
		initComponents();

		this.fieldsPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		this.fieldsPanel.setBackground(Color.WHITE);
		this.fieldsPanel.add(configurationCheckBox);
		this.fieldsPanel.add(sharedMemoryCheckBox);
		
		// One column, with as many rows as there are components.
		this.setLayout(new GridLayout(0, 1));
		this.setBackground(Color.WHITE);
		
		add(fieldsPanel);
	}

	/**
	 * Set CRC Check-Box
	 * @param isSelected
	 */
	public void setCrcCheckBox(boolean isSelected) {
		this.configurationCheckBox.setSelected(isSelected);
	}
	
	/**
	 * Initialize Components
	 */
	private void initComponents() {
		this.configurationCheckBox.setFont(UIConstants.PEC_DEVICE_SELECTOR_LABEL_FONT);
		this.configurationCheckBox.setBackground(Color.WHITE);
		this.configurationCheckBox.setForeground(UIConstants.DIM_GRAY);

		this.sharedMemoryCheckBox.setFont(UIConstants.PEC_DEVICE_SELECTOR_LABEL_FONT);
		this.sharedMemoryCheckBox.setBackground(Color.WHITE);
		this.sharedMemoryCheckBox.setForeground(UIConstants.DIM_GRAY);
	}

	/**
	 * Call this before reading or writing the format. While family is null, the bit-0
	 * configuration-register layout is used.
	 */
	public void setDeviceFamily(PdeDevice.PdeDeviceFamily value) {
		family = value;

		if ((family == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily) 
			|| (family == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily)
			|| (family == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily)) {
			this.configurationCheckBox.setText("Check to enable EEPROM CRC checking");
			this.sharedMemoryCheckBox.setVisible(false);
			this.sharedMemoryCheckBox.setEnabled(false);
		}
		else {
			this.configurationCheckBox.setText("Enable Configuration Register");
			this.sharedMemoryCheckBox.setVisible(true);
			this.sharedMemoryCheckBox.setEnabled(true);
		}
	}

	/**
	 * This flag determines if the format byte will be used when reading or writing files
	 */
	private boolean formatByteEnabled;

	public boolean isFormatByteEnabled() {
		return formatByteEnabled;
	}
	public void setFormatByteEnabled(boolean value) {
		formatByteEnabled = value;
	}


	/**
	 * @return the headerData
	 */
	public byte[] getHeaderData() {
		// Always returns exactly two bytes. The second byte is 0x00 unless the format byte is
		// enabled.
		byte[] headerData = null;
		
		if (formatByteEnabled) {
			headerData = new byte[] { PdeEepromAddressMap.SIGNATURE, getEepromFormat()};
		}
		else {
			
			// Without the format byte, always
			// write '0x5a, 0x00' header
			//
			headerData = new byte[] { PdeEepromAddressMap.SIGNATURE, 0x00};
		}
		
		return headerData;
	}

	/**
	 * @param data the headerData to set
	 */
	public void setHeaderData(int[] data) {
		// The check boxes change only when the format byte is enabled and exactly two entries are
		// given. data[0] is not checked.
		if ((formatByteEnabled) && (data != null)) {
			if (data.length == 2) {
				setEepromFormat(data[1]);
			}
		}
	}

	/**
	 * Get the format from check-boxes
	 * @return
	 */
	public byte getEepromFormat() {
		// Worked number: a CRC family with its box checked gives 0x80, which is stored in the
		// signed byte as -128. Configuration plus shared memory on other families gives 0x03.
		byte formatValue = 0;
		if (this.configurationCheckBox.isSelected()) {
			if ((family == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily) 
					|| (family == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily)
					|| (family == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily)) {
				formatValue |= 0x80; // Bit 7 = Enable CRC Checking for EEPROM
			}
			else {
				formatValue |= 0x01; // Bit 0 = Enable Configuration Register
			}
		}
		if (this.sharedMemoryCheckBox.isSelected()) {
			formatValue |= 0x02; // Bit 1 = Enable Shared Memory Load
		}
		
		return formatValue;
	}
	
	/**
	 * Set the check-boxes from format value
	 * @param format
	 */
	public void setEepromFormat(int format) {
		if ((family == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily) 
				|| (family == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily)
				|| (family == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily)) {
			// Only bit 7 is tested, so a sign-extended int such as -128 still reads as set.
			this.configurationCheckBox.setSelected((format & 0x80) != 0);
		}
		else {
			// Set "Enable Configuration Register" check box
			//
			if ((format & 0x01) != 0) {
				this.configurationCheckBox.setSelected(true);
			}
			else {
				this.configurationCheckBox.setSelected(false);
			}
		}

		// Set "Enable Shared Memory Load" check box
		//
		if ((format & 0x02) != 0) {
			this.sharedMemoryCheckBox.setSelected(true);
		}
		else {
			this.sharedMemoryCheckBox.setSelected(false);
		}
	}
}
