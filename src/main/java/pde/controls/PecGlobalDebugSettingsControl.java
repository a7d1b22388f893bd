/*
 * Swing panel that shows and edits a device's global probe output settings. It holds two enable
 * flags and, for each of outputs A and B, an output select, a module select and signal and port
 * select fields. initializeForm stores the setup map and the device, fills the output combo boxes
 * and, when online, reads the registers into the controls and into two four-row summary tables.
 * Item listeners pass changes down the chain: a new output select rebuilds the module combo, and a
 * new module rescales and reloads the spinners. applySettings writes the controls back to
 * registers at the selected station base address, or to the update registers when
 * isUpdateRegisters is set. saveSettings, saveSettingsAsTxt and fillForm move the same values to
 * and from maps and text.
 */
package pde.controls;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.table.TableModel;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.PdeProbeBaseObj;
import pde.manager.PdeProbeModuleObj;
import pde.manager.PdeProbeOutputObj;
import pde.manager.PdeProbeStationObj;
import pde.manager.PdeProbeValueObj;
import pde.utilities.BitAddressRange;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeNameValuePair;
import pde.utilities.PdeRegisterAccessException;

/**
 * User control for the global debug settings.
 */
public class PecGlobalDebugSettingsControl extends PecUserControlBase
{
	/**
	 * Creates a new instance of PecGlobalDebugSettingsControl.
	 * 
	 * @param parent
	 *            Parent form
	 */
	public PecGlobalDebugSettingsControl(PecProbeModeSettings parent)
	{
		// parentForm is stored before anything else because the station listener and every
		// register address depend on it. Components are configured and nested into their subpanels
		// before layoutComponents places those subpanels. Listeners are attached last, so the
		// setup steps fire no handlers.
		parentForm = parent;
		initComponents();
		layoutComponents();
		addListeners();

		// Each of the four rows of both tables gets a tab-prefixed label in column 0 and an empty
		// value in column 1. getDefaults(true) later fills column 1 in the same row order:
		// station, module, port, signal.
		for (int i = 0; i < outLabels.length; i++)
		{
			modelA.setValueAt("\t" + outLabels[i], i, 0);
			modelA.setValueAt("", i, 1);
			modelB.setValueAt("\t" + outLabels[i], i, 0);
			modelB.setValueAt("", i, 1);
		}

		// Clearing the selection keeps any row from showing as highlighted when the panel first
		// appears.
		outputASelectsTable.clearSelection();
		outputBSelectsTable.clearSelection();
	}

	/**
	 * Every select control gets a name because those names serve as keys. The setSelectedIndex
	 * overloads match on getName to choose a combo model, and saveSettings and fillForm use the
	 * names as map keys. Renaming a component changes the saved keys.
	 */
	private void initComponents()
	{
		// Name the components
		stationSelectComboBox.setName("stationSelectComboBox");
		enableProbeModeCheckBox.setName("enableProbeModeCheckBox");
		outputDisableCheckBox.setName("outputDisableCheckBox");
		updateRegCheckBox.setName("updateRegCheckBox");

		outSelAComboBox.setName("outSelAComboBox");
		modSelAComboBox.setName("modSelAComboBox");
		signalSelASpinner.setName("signalSelASpinner");
		portSelASpinner.setName("portSelASpinner");
		outSelBComboBox.setName("outSelBComboBox");
		modSelBComboBox.setName("modSelBComboBox");
		signalSelBSpinner.setName("signalSelBSpinner");
		portSelBSpinner.setName("portSelBSpinner");

		// Set the properties of the components
		setBackground(Color.WHITE);
		((JSpinner.NumberEditor) portSelASpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
		((JSpinner.NumberEditor) portSelBSpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
		((JSpinner.NumberEditor) signalSelASpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
		((JSpinner.NumberEditor) signalSelBSpinner.getEditor()).getTextField().setHorizontalAlignment(SwingConstants.LEFT);
		
		//Font
		stationSelectLabel.setFont(font1);
		stationSelectComboBox.setFont(font2);
		enableProbeModeCheckBox.setFont(font1);
		outputDisableCheckBox.setFont(font1);
		updateRegCheckBox.setFont(font1);

		outSelAComboBox.setFont(font2);
		outSelBComboBox.setFont(font2);
		modSelAComboBox.setFont(font2);
		modSelBComboBox.setFont(font2);
		
		
		portSelASpinner.setFont(font2);
		portSelBSpinner.setFont(font2);
		signalSelASpinner.setFont(font2);
		signalSelBSpinner.setFont(font2);
		
		//Color
		enableProbeModeCheckBox.setForeground(UIConstants.DIM_GRAY);
		outputDisableCheckBox.setForeground(UIConstants.DIM_GRAY);
		updateRegCheckBox.setForeground(UIConstants.DIM_GRAY);

		// Background
		stationSelectPanel.setBackground(Color.WHITE);
		checkBoxPanel.setBackground(Color.WHITE);
		enableProbeModeCheckBox.setBackground(Color.WHITE);
		outputDisableCheckBox.setBackground(Color.WHITE);
		updateRegCheckBox.setBackground(Color.WHITE);

		outputSelectsPanel.setBackground(Color.WHITE);
		outputSelectsAPanel.setBackground(Color.WHITE);
		outputSelectsBPanel.setBackground(Color.WHITE);
		currentOutputSelectsPanel.setBackground(Color.WHITE);

		// Border
		checkBoxPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 4), BorderFactory.createLineBorder(Color.LIGHT_GRAY)));
		// The outer 4-pixel white line spaces the update checkbox from its neighbours. The inner
		// matte border draws light gray only on the left (9 pixels) and bottom (10 pixels).
		updateRegCheckBox.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 4), BorderFactory.createMatteBorder(0, 9, 10, 0, Color.LIGHT_GRAY)));

		// The compound border draws a 1-pixel rounded light gray line outside and a 10-pixel white
		// line inside, which acts as padding around both select panels.
		LineBorder lineBorder = new LineBorder(Color.LIGHT_GRAY, 1, true);
		LineBorder lineBorderWhite = new LineBorder(Color.WHITE, 10, true);
		CompoundBorder compoundBorder = new CompoundBorder(lineBorder, lineBorderWhite);
		outputSelectsPanel.setBorder(compoundBorder);
		outputSelectsAPanel.setBorder(BorderFactory.createTitledBorder(lineBorder, "Output A Selects", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font1, UIConstants.ROYAL_BLUE));
		outputSelectsBPanel.setBorder(BorderFactory.createTitledBorder(lineBorder, "Output B Selects", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font1, UIConstants.ROYAL_BLUE));
		currentOutputSelectsPanel.setBorder(BorderFactory.createTitledBorder(lineBorder, "Current Output Selects", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, font1, UIConstants.ROYAL_BLUE));

		
		outputASelectsScrollPane.setViewportView(outputASelectsTable);
		outputBSelectsScrollPane.setViewportView(outputBSelectsTable);

		stationSelectPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		stationSelectPanel.add(stationSelectLabel);
		stationSelectPanel.add(stationSelectComboBox);

		checkBoxPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
		checkBoxPanel.add(enableProbeModeCheckBox);
		checkBoxPanel.add(outputDisableCheckBox);

		aTableLabel.setBackground(UIConstants.DIM_GRAY);
		bTableLabel.setBackground(UIConstants.DIM_GRAY);

		// A one-row, two-column GridLayout puts the A and B select panels side by side at equal
		// widths.
		outputSelectsPanel.setLayout(new GridLayout(1, 2));

		layoutOutputASelectsPanel();
		layoutOutputBSelectsPanel();

		outputSelectsPanel.add(outputSelectsAPanel);
		outputSelectsPanel.add(outputSelectsBPanel);
		
		outputASelectsTable.getTableHeader().setSize(new Dimension((int) outputASelectsTable.getTableHeader().getSize().getWidth(),25));
		outputBSelectsTable.getTableHeader().setSize(new Dimension((int) outputASelectsTable.getTableHeader().getSize().getWidth(),25));
        
		// Same side-by-side split for the two summary panels, with a 5-pixel horizontal gap
		// between them.
		currentOutputSelectsPanel.setLayout(new GridLayout(1, 2, 5, 0));
		currentOutputSelectsPanel.setBackground(Color.WHITE);
		currentOutputSelectsPanel.add(layoutCurrentOutputSelects(aTableLabel, outputASelectsTable, outputASelectsScrollPane));
		currentOutputSelectsPanel.add(layoutCurrentOutputSelects(bTableLabel, outputBSelectsTable, outputBSelectsScrollPane));
	}

	/**
	 * Layout output A selects panel
	 */
	private void layoutOutputASelectsPanel()
	{
		// Builds a four-row grid in which each row is a label followed by a control that closes
		// the row. The constraints object is reused, so fill BOTH and anchor LINE_START set once
		// stay in force for every cell. Labels get weightx 0 and keep their preferred width. Combo
		// boxes get weightx 0.90 and a right inset of 50. Spinners get weightx 0.50 and a right
		// inset of 150, so they stay narrower than the combos.
		GridBagLayout gridbagA = new GridBagLayout();
		GridBagConstraints gbcA = new GridBagConstraints();
		outputSelectsAPanel.setLayout(gridbagA);

		gbcA.fill = GridBagConstraints.BOTH;
		gbcA.anchor = GridBagConstraints.LINE_START;
		gbcA.insets = new Insets(0, 10, 5, 0);
		gbcA.weightx = 0;
		gridbagA.setConstraints(stationALabel, gbcA);
		outputSelectsAPanel.add(stationALabel);
		gbcA.weightx = .90;
		gbcA.insets = new Insets(0, 25, 5, 50);
		// REMAINDER makes the combo box the last cell of the first row, so the next component
		// starts a new row.
		gbcA.gridwidth = GridBagConstraints.REMAINDER;
		gridbagA.setConstraints(outSelAComboBox, gbcA);
		outputSelectsAPanel.add(outSelAComboBox);

		gbcA.weightx = 0;
		gbcA.insets = new Insets(0, 5, 5, 0);
		// RELATIVE makes each later label the next-to-last cell of its row, and the REMAINDER
		// control after it completes the row. The first label uses the default width of 1 and a
		// 10-pixel left inset instead of 5.
		gbcA.gridwidth = GridBagConstraints.RELATIVE;
		gridbagA.setConstraints(moduleALabel, gbcA);
		outputSelectsAPanel.add(moduleALabel);
		gbcA.weightx = .90;
		gbcA.insets = new Insets(0, 25, 5, 50);
		gbcA.gridwidth = GridBagConstraints.REMAINDER;
		gridbagA.setConstraints(modSelAComboBox, gbcA);
		outputSelectsAPanel.add(modSelAComboBox);

		gbcA.insets = new Insets(0, 5, 5, 0);
		gbcA.weightx = 0;
		gbcA.gridwidth = GridBagConstraints.RELATIVE;
		gridbagA.setConstraints(portALabel, gbcA);
		outputSelectsAPanel.add(portALabel);
		gbcA.weightx = .50;
		gbcA.insets = new Insets(0, 25, 5, 150);
		gbcA.gridwidth = GridBagConstraints.REMAINDER;
		gridbagA.setConstraints(portSelASpinner, gbcA);
		outputSelectsAPanel.add(portSelASpinner);

		gbcA.weightx = 0;
		gbcA.insets = new Insets(0, 5, 5, 0);
		gbcA.gridwidth = GridBagConstraints.RELATIVE;
		gridbagA.setConstraints(signalALabel, gbcA);
		outputSelectsAPanel.add(signalALabel);
		gbcA.weightx = .50;
		gbcA.insets = new Insets(0, 25, 5, 150);
		gbcA.gridwidth = GridBagConstraints.REMAINDER;
		gridbagA.setConstraints(signalSelASpinner, gbcA);
		outputSelectsAPanel.add(signalSelASpinner);

	}

	/**
	 * Layout output B selects panel
	 */
	private void layoutOutputBSelectsPanel()
	{
		// Same four-row grid as output A, built with its own layout and constraints for the B
		// controls.
		GridBagLayout gridbagB = new GridBagLayout();
		GridBagConstraints gbcB = new GridBagConstraints();
		outputSelectsBPanel.setLayout(gridbagB);

		gbcB.fill = GridBagConstraints.BOTH;
		gbcB.anchor = GridBagConstraints.LINE_START;
		gbcB.insets = new Insets(0, 10, 5, 0);
		gbcB.weightx = 0;
		gridbagB.setConstraints(stationBLabel, gbcB);
		outputSelectsBPanel.add(stationBLabel);
		gbcB.weightx = .90;
		gbcB.insets = new Insets(0, 25, 5, 50);
		gbcB.gridwidth = GridBagConstraints.REMAINDER;
		gridbagB.setConstraints(outSelBComboBox, gbcB);
		outputSelectsBPanel.add(outSelBComboBox);

		gbcB.weightx = 0;
		gbcB.insets = new Insets(0, 5, 5, 0);
		gbcB.gridwidth = GridBagConstraints.RELATIVE;
		gridbagB.setConstraints(moduleBLabel, gbcB);
		outputSelectsBPanel.add(moduleBLabel);
		gbcB.weightx = .90;
		gbcB.insets = new Insets(0, 25, 5, 50);
		gbcB.gridwidth = GridBagConstraints.REMAINDER;
		gridbagB.setConstraints(modSelBComboBox, gbcB);
		outputSelectsBPanel.add(modSelBComboBox);

		gbcB.insets = new Insets(0, 5, 5, 0);
		gbcB.weightx = 0;
		gbcB.gridwidth = GridBagConstraints.RELATIVE;
		gridbagB.setConstraints(portBLabel, gbcB);
		outputSelectsBPanel.add(portBLabel);
		gbcB.weightx = .50;
		gbcB.insets = new Insets(0, 25, 5, 150);
		gbcB.gridwidth = GridBagConstraints.REMAINDER;
		gridbagB.setConstraints(portSelBSpinner, gbcB);
		outputSelectsBPanel.add(portSelBSpinner);

		gbcB.weightx = 0;
		gbcB.insets = new Insets(0, 5, 5, 0);
		gbcB.gridwidth = GridBagConstraints.RELATIVE;
		gridbagB.setConstraints(signalBLabel, gbcB);
		outputSelectsBPanel.add(signalBLabel);
		gbcB.weightx = .50;
		gbcB.insets = new Insets(0, 25, 5, 150);
		gbcB.gridwidth = GridBagConstraints.REMAINDER;
		gridbagB.setConstraints(signalSelBSpinner, gbcB);
		outputSelectsBPanel.add(signalSelBSpinner);
	}

	/**
	 * Layout a current output selects panel
	 * 
	 * @param label
	 *            Label
	 * @param table
	 *            Table to display selects
	 * @param scrollPane
	 *            Scrollpane
	 * @return Panel holding the label and the table
	 */
	private JPanel layoutCurrentOutputSelects(JLabel label, JTable table, JScrollPane scrollPane)
	{
		// Stacks the label above the table in one column. Both use gridwidth REMAINDER, so each
		// takes its own row, and weightx 1.0 with fill BOTH stretches both to the panel's width.
		JPanel panel = new JPanel();
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		panel.setLayout(gridbag);

		// The matte border leaves out the top edge, so the table's outline joins the label above
		// it. The grid lines use the same blue.
		table.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, UIConstants.LIGHT_SKY_BLUE));
		table.setGridColor(UIConstants.LIGHT_SKY_BLUE);
        table.setRowHeight(22);
        
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.gridwidth = GridBagConstraints.REMAINDER;

		gridbag.setConstraints(label, constraints);
		panel.add(label);

		gridbag.setConstraints(table, constraints);
		panel.add(table);

		return panel;
	}

	/**
	 * Layout components
	 */
	private void layoutComponents()
	{
		// Every component uses gridwidth REMAINDER, so the panel is a single vertical column. Only
		// the insets change between groups: the first two rows have a 10-pixel top gap and the
		// next two have none.
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();

		setLayout(gridbag);

		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(10, 10, 5, 0);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		gridbag.setConstraints(stationSelectPanel, constraints);
		add(stationSelectPanel);

		gridbag.setConstraints(checkBoxPanel, constraints);
		add(checkBoxPanel);

		constraints.insets = new Insets(0, 10, 10, 0);
		gridbag.setConstraints(updateRegCheckBox, constraints);
		add(updateRegCheckBox);

		gridbag.setConstraints(outputSelectsPanel, constraints);
		add(outputSelectsPanel);

		// A 20-pixel top gap sets the current-selects summary apart from the editable selects
		// above it.
		constraints.insets = new Insets(20, 10, 10, 0);
		gridbag.setConstraints(currentOutputSelectsPanel, constraints);
		add(currentOutputSelectsPanel);

		// The filler panel is the only component with nonzero weighty, so it takes all extra
		// vertical space and keeps the real rows packed at the top. Its weightx of 1.0 also lets
		// the column stretch across the panel's width.
		JPanel dummyPanel = new JPanel();
		dummyPanel.setBackground(Color.WHITE);
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.fill = GridBagConstraints.BOTH;
		gridbag.setConstraints(dummyPanel, constraints);
		add(dummyPanel);
	}

	/**
	 * Initialize the form with the setup map and the device.
	 * 
	 * @throws PdeRegisterAccessException
	 * 
	 */
	public void initializeForm(HashMap<String, PdeProbeBaseObj> setupMap, PdeDeviceProxy device, PdeDevice.PdeDeviceAccessMode accessMode) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// The steps run in a fixed order. Device and mode are stored first, then the station combo
		// is filled, which sets the parent's base address, then the output combos are filled, and
		// only then are registers read.
		baseSetupMap = setupMap;
		this.device = device;
		// index is the device family's ordinal distance from DenebDeviceFamily. For example, if
		// Deneb's ordinal is 3 and the device's family ordinal is 5, index 2 picks the third entry
		// of InternalPrbOutCntReg. The family must be declared at or after Deneb and within that
		// table's length; otherwise the array access throws ArrayIndexOutOfBoundsException.
		int index = device.getKey().getDeviceFamily().ordinal() - PdeDevice.PdeDeviceFamily.DenebDeviceFamily.ordinal();
		INTERNAL_PRB_OUT_CNT_REG = PecProbeOutputControl.InternalPrbOutCntReg[index];
		this.accessMode = accessMode;
		// isOffline is only ever set to true, here, so an instance initialized offline stays
		// offline for later calls.
		if (accessMode == PdeDevice.PdeDeviceAccessMode.OFFLINE)
		{
			isOffline = true;
		}

		// This must precede refreshTab. On Capella families, setSelectedIndex(0) fires the station
		// listener, which pushes the base address into parentForm, and every register read below
		// adds that address. Other families hide the selector and keep the parent's existing base
		// address.
		showStationSelection();

		// The output combos must hold their items before setDefaults selects among them by
		// register value.
		populateOutSelects();
		refreshTab();

		// Update registers cannot be edited offline, since no device reads are possible. Online,
		// enableUpdateRegisters has already set the checkbox from the device.
		updateRegCheckBox.setEnabled(!isOffline && updateRegCheckBox.isEnabled());
	}

	/**
	 * Refresh all fields with the defaults read from the device
	 * 
	 * @throws PdeRegisterAccessException
	 * @throws DeviceProxyException
	 */
	public void refreshTab() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// With no device, or offline, no register can be read, so the controls keep their current
		// values.
		if (device == null || isOffline)
		{
			return;
		}

		// setDefaults sets the checkboxes and the output selects; those selections fire the
		// listeners that load the module combos and spinners. getDefaults then reads the same
		// registers again to fill the summary tables.
		setDefaults();

		// Get the default output selects
		getDefaults(true);
	}

	/**
	 * Get the defaults values of this form
	 * 
	 * @param doWrite True, write out values to the controls.
	 * @return List of support controls values.
	 * @throws RemoteException 
	 * @throws DeviceProxyException 
	 */
	public List<String> getDefaults(boolean doWrite) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// A
		List<String> list1 = getDefaults(OUT_SELECT_A);
		// Each call returns four strings in table row order: station, module, port, signal. When
		// doWrite is true, entry i goes into column 1 of row i of that output's table.
		List<String> list2 = getDefaults(OUT_SELECT_B);

		if (doWrite)
		{
			for (int i = 0; i < list1.size(); i++)
			{
				modelA.setValueAt(list1.get(i), i, 1);
			}
			for (int i = 0; i < list2.size(); i++)
			{
				modelB.setValueAt(list2.get(i), i, 1);
			}
		}

		// Appending B's entries after the tables are written gives eight strings: A's at indexes 0
		// to 3 and B's at 4 to 7. The returned list is the same object as list1.
		for (int i = 0; i < list2.size(); i++)
		{
			list1.add(list2.get(i));			
		}
		return list1;
	}

	/**
	 * Get defaults for the output select in the <code>outselect</code> key.
	 * @param outselect External PRB Output select Key. 
	 * @return							List of values.
	 * @throws PdeRegisterAccessException
	 * @throws RemoteException
	 * @throws DeviceProxyException
	 */
	public List<String> getDefaults(String outselect) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// Builds four display strings. The first is the name of the output select value that
		// matches the register. The second is the name of the module value within that station,
		// and the last two are the port and signal select fields in decimal. Each one that cannot
		// be resolved becomes "-", so the list always has exactly four entries.
		List<String> defaultValue = new ArrayList<String>();

		long addroffset = 0;
		// readStationDefaults shifts the field down to bit 0, so its result can be compared
		// directly with the hex values of the output's pairs.
		long ret = readStationDefaults(outselect);
		PdeProbeOutputObj obj = (PdeProbeOutputObj) this.baseSetupMap.get(outselect);
		PdeNameValuePair pair;
		PdeProbeModuleObj modobj;
		String stationselect = "";

		// The first pair whose hex value equals the field wins. For example, a field of 2 selects
		// the first pair with hexVal 2. If none matches, stationselect stays empty and "-" fills
		// index 0.
		for (int i = 0; i < obj.getValues().length; i++)
		{
			pair = obj.getValues()[i];
			
			
			if (((PdeProbeValueObj) pair.getValue()).getHexVal() == ret)
			{
				stationselect = obj.getValues()[i].getName();
				defaultValue.add(stationselect);
				break;
			}
		}
		if (stationselect.equals(""))
		{
			defaultValue.add("-");
		}

		String moduleselect = "";
		// If the matched name keys a station object, the station's own select register is decoded
		// to find the module. Otherwise the same name is looked up as a module object directly,
		// and the module column shows "-".
		if (this.baseSetupMap.get(stationselect) instanceof PdeProbeStationObj)
		{
			// obj is declared as PdeProbeOutputObj, so this assignment requires the station type
			// to be a subtype of it. That also lets readStationDefaults decode a station's
			// register.
			obj = (PdeProbeStationObj) this.baseSetupMap.get(stationselect);
			// The station's offset index is passed unscaled; readSigPortDefaults multiplies it by
			// PORT_WIDTH to find the module's registers for this station.
			addroffset = ((PdeProbeStationObj) obj).getOffsetIndex();
			
			boolean doSiriusCheck = false;
			long module = 0;
			// For the Sirius family one read yields two values: regs[0], the station field, and
			// regs[1], the half-station module field. Only when regs[0] is 0 to 3 does matching
			// also compare the module field. Otherwise only the hex value is compared, as for the
			// other families.
			if (device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily)
			{
				long[] regs = readStationDefaults_Sirius(stationselect);
				// Half stations have a value of 0 - 3
				if (regs[0] <= 3)
				{
					doSiriusCheck = true;
				}
				
				ret = regs[0];
				module = regs[1];
			}
			else
			{
				ret = readStationDefaults(stationselect);
			}

			// A pair matches when its hex value equals ret and, in the half-station case, its
			// optional hex value also equals module. For example, regs {1, 2} accepts only the
			// pair with hexVal 1 and optionalHexVal 2. A pair with hexVal 1 and optionalHexVal 0
			// is skipped, and the loop goes on.
			for (int i = 0; i < obj.getValues().length; i++)
			{
				boolean found = false;
				pair = obj.getValues()[i];
				if (((PdeProbeValueObj) pair.getValue()).getHexVal() == ret)
				{
					if (doSiriusCheck)
					{
						if (((PdeProbeValueObj) pair.getValue()).getOptionalHexVal() == module)
						{
							found = true;
						}
					}
					else
					{
						found = true;
					}
					
					if (found)
					{
						moduleselect = obj.getValues()[i].getName();
						defaultValue.add(moduleselect);
						break;
					}
				}
			}
			if (moduleselect.equals(""))
			{
				defaultValue.add("-");
			}

			// A module name that is not a key, including the empty name left when nothing matched,
			// gives a null modobj, and both port and signal then show "-".
			modobj = this.baseSetupMap.containsKey(moduleselect) ? (PdeProbeModuleObj) this.baseSetupMap.get(moduleselect) : null;

		}
		else
		{
			modobj = (PdeProbeModuleObj) this.baseSetupMap.get(stationselect);
			defaultValue.add("-");
		}

		// A port select address of zero marks a module with no port field; "-" is shown without
		// reading the device. The port entry comes before the signal entry, matching the Port and
		// Signal rows of outLabels.
		if ((modobj != null) && (modobj.getPortSelAddress() != 0))
		{
			ret = readSigPortDefaults(modobj.getName(), addroffset, false);
			defaultValue.add(Long.toString(ret));
		}
		else
		{
			defaultValue.add("-");
		}

		// The same zero-address rule applies to the signal field, which fills the fourth and last
		// entry.
		if ((modobj != null) && (modobj.getSignalSelAddress() != 0))
		{
			ret = readSigPortDefaults(modobj.getName(), addroffset, true);
			defaultValue.add(Long.toString(ret));
		}
		else
		{

			defaultValue.add("-");
		}

		return defaultValue;
	}

	/**
	 * Sets Enable Probe Mode and Enable External Probe
	 * 
	 * @throws DeviceProxyException
	 */
	private void setDefaults() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		long ret;

		// Each enable flag is decoded as (register & baseMask) >> low bit. For example, with mask
		// 0x10, low bit 4 and a register value of 0x35, the field is 0x10 >> 4 = 1, so the box is
		// ticked. These two reads use the object's address without adding the station base
		// address.
		PdeProbeOutputObj obj = (PdeProbeOutputObj) this.baseSetupMap.get(ENABLE_PROBE_MODE);
		ret = device.readMmapRegisterDirect(obj.getAddress());
		ret = (ret & obj.getBaseMask()) >> obj.getBitRange().Low;
		enableProbeModeCheckBox.setSelected(ret != 0);

		obj = (PdeProbeOutputObj) this.baseSetupMap.get(ENABLE_EXTERNAL_PROBE);
		ret = device.readMmapRegisterDirect(obj.getAddress());
		ret = (ret & obj.getBaseMask()) >> obj.getBitRange().Low;
		// The external probe field is inverted: the box is ticked whenever the field is anything
		// but 1, and applySettings writes 0 for a ticked box and 1 for a cleared one.
		outputDisableCheckBox.setSelected(ret != 1);

		// Enables or disables the update-register checkbox from the device. Its ticked state and
		// isUpdateRegisters are left unchanged.
		enableUpdateRegisters();

		// Read default for each output select
		outSelAComboBox.setSelectedIndex(-1);
		// A DefaultComboBoxModel built from an array starts with its first item selected. Clearing
		// both selections first means a matching register value always changes the selection, so
		// the item listeners fire and reload the module combo and spinners. With no match, the
		// combo stays empty.
		outSelBComboBox.setSelectedIndex(-1);

		// Output A
		ret = readStationDefaults(OUT_SELECT_A);
		// The register field is mapped to the pair with the same hex value, and the combo item
		// with that pair's name is selected.
		setSelectedIndex(this.outSelAComboBox.getName(), ret);

		ret = readStationDefaults(OUT_SELECT_B);
		setSelectedIndex(this.outSelBComboBox.getName(), ret);
	}

	/**
	 * Add listeners
	 */
	private void addListeners()
	{

		// Each change of station pushes the new base address to parentForm and refreshes it; every
		// register address in this class is an offset added to that base. Programmatic selection
		// also fires this listener, as in showStationSelection and fillForm.
		this.stationSelectComboBox.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				parentForm.setStationBaseAddress(getStationBaseAddress());
				parentForm.refreshForm();
			}
		});
		
		this.updateRegCheckBox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent itemEvent)
			{
				try
				{
					// isUpdateRegisters chooses the address set for every read and write in this
					// class, so after it flips, both output selects are read again from the other
					// register set.
					int state = itemEvent.getStateChange();
					isUpdateRegisters = (state == ItemEvent.SELECTED);

					// Check for the same index selected if also changed and manually call the index changed.
					int prevSelectedIndex = outSelAComboBox.getSelectedIndex();
					long reg = readStationDefaults(OUT_SELECT_A);
					setSelectedIndex(outSelAComboBox.getName(), reg);
					int newSelectedIndex  = outSelAComboBox.getSelectedIndex();
					if(prevSelectedIndex == newSelectedIndex)
					{
						// Same element selected, so index change event not raised. Do it manually.
						outSelAComboBox_SelectedIndexChanged();
					}
					
					prevSelectedIndex = outSelBComboBox.getSelectedIndex();
					reg = readStationDefaults(OUT_SELECT_B);
					setSelectedIndex(outSelBComboBox.getName(), reg);
					newSelectedIndex = outSelBComboBox.getSelectedIndex();
					if(prevSelectedIndex == newSelectedIndex)
					{
						// Same element selected, so index change event not raised. Do it manually.
						outSelBComboBox_SelectedIndexChanged();
					}
					// Once both outputs are reselected, the summary tables are refilled from the
					// newly chosen register set. An exception anywhere in this handler is logged
					// and not rethrown, so the controls can be left partly updated.
					getDefaults(true);
				}
				catch (Exception e)
				{
					Constants.LOGGER.log(Level.SEVERE, "Error", e);
				}

			}
		});

		// JComboBox sends an ItemEvent both for the deselected item and for the newly selected
		// one, so one change can run the handler more than once. The handler reads the combo's
		// current selection, not the event.
		outSelAComboBox.addItemListener(new ItemListener()
		{

			@Override
			public void itemStateChanged(ItemEvent arg0)
			{
				try
                {
                    outSelAComboBox_SelectedIndexChanged();
                }
                catch (Exception e)
                {
                    Constants.LOGGER.log(Level.SEVERE, "Error", e);
                }

			}
		});

		// Same wiring for output B: any item event reruns the B handler, and exceptions are
		// logged.
		this.outSelBComboBox.addItemListener(new ItemListener()
		{

			@Override
			public void itemStateChanged(ItemEvent arg0)
			{
				try
                {
                    outSelBComboBox_SelectedIndexChanged();
                }
                catch (Exception e)
                {
                    Constants.LOGGER.log(Level.SEVERE, "Error", e);
                }

			}
		});

		// A module change reloads the A spinners' ranges and values; failures are logged, not
		// thrown.
		this.modSelAComboBox.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent arg0)
			{
				try
				{
					modSelAComboBox_SelectedIndexChanged();
				}
				catch (Exception e)
				{
					Constants.LOGGER.log(Level.SEVERE, "Error", e);
				}

			}
		});

		// Same module-change wiring for output B.
		this.modSelBComboBox.addItemListener(new ItemListener()
		{

			@Override
			public void itemStateChanged(ItemEvent arg0)
			{
				try
				{
					modSelBComboBox_SelectedIndexChanged();
				}
				catch (Exception e)
				{
					Constants.LOGGER.log(Level.SEVERE, "Error", e);
				}

			}
		});

	}

	/**
	 * Populate Output A related elements with selectable probe module selects
	 * 
	 * @throws DeviceProxyException
	 */
	private void outSelAComboBox_SelectedIndexChanged() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// Disable related controls not part of pathway.

		JComboBox combobox = outSelAComboBox;

		// Index -1 occurs while setDefaults or fillForm clear the selection; the dependent
		// controls are then left as they were.
		if (combobox.getSelectedIndex() == -1)
		{
			return;
		}

		// The selected item's string form is used as the setup map key. If it is not a key, the
		// module combo and both spinners are disabled and nothing is read.
		boolean enable = this.baseSetupMap.containsKey(combobox.getSelectedItem() + "");
		modSelAComboBox.setEnabled(enable);
		signalSelASpinner.setEnabled(enable);
		portSelASpinner.setEnabled(enable);

		// if the selected mode A item corresponds to a module and not a station
		// no need to populate mode A combo or read existing register values.
		if (!enable)
		{
			return;
		}

		String stationselect = combobox.getSelectedItem() + "";

		long reg = 0;
		// Update the select combobox with the remaining modules and read the
		// register values
		// fill probe select modules
		if (this.baseSetupMap.get(stationselect) instanceof PdeProbeStationObj)
		{

			modSelAComboBox.removeAllItems();

			PdeProbeStationObj obj = (PdeProbeStationObj) this.baseSetupMap.get(stationselect);

			DefaultComboBoxModel modSelAComboModel = new DefaultComboBoxModel(obj.getValuesWithUniqueNames());
			modSelAComboBox.setModel(modSelAComboModel);
			// The new model starts with its first item selected. Clearing it makes the
			// register-based selection below an actual change, so the module listener fires and
			// loads the spinners.
			modSelAComboBox.setSelectedIndex(-1);

			// Offline there is nothing to read, so the module combo stays unselected.
			if (isOffline == false)
			{
				// For Sirius, a station whose name starts with "Half" is decoded with its
				// half-station module field, and the item must match both values. The
				// three-argument setSelectedIndex falls back to a hex-only match when the station
				// field is above 3.
				if ((device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily) && stationselect.startsWith("Half"))
				{
					long[] regs = readStationDefaults_Sirius(stationselect);
					setSelectedIndex(modSelAComboBox.getName(), regs[0], regs[1]);
				}
				else
				{
					reg = readStationDefaults(stationselect);
					setSelectedIndex(modSelAComboBox.getName(), reg);
				}
			}

			modSelAComboBox.setEnabled(true);
		}
		else
		{
			modSelAComboBox.setEnabled(false);
			modSelAComboBox.setSelectedIndex(-1);
			// Need to manually call the signlaSelect/portSelect update as no
			// index event will be raised from above.
			modSelAComboBox_SelectedIndexChanged();
		}
	}

	/**
	 * Populate Output B related elements with selectable probe module selects
	 * 
	 * @throws DeviceProxyException
	 */
	private void outSelBComboBox_SelectedIndexChanged() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// Disable related controls not part of pathway.

		JComboBox combobox = outSelBComboBox;

		// Mirror of the output A handler, operating on the B controls.
		if (combobox.getSelectedIndex() == -1)
		{
			return;
		}

		boolean enable = this.baseSetupMap.containsKey(combobox.getSelectedItem() + "");
		modSelBComboBox.setEnabled(enable);
		signalSelBSpinner.setEnabled(enable);
		portSelBSpinner.setEnabled(enable);

		// if the selected mode B item corresponds to a module and not a station
		// no need to populate mode B combo or read existing register values.
		if (!enable)
		{
			return;
		}

		// Same station-versus-module decision as for A, keyed by the selected B item's string
		// form.
		String stationselect = combobox.getSelectedItem().toString();

		long reg = 0;
		// Update the select combobox with the remaining modules and read the
		// register values
		// fill probe select modules
		if (this.baseSetupMap.get(stationselect) instanceof PdeProbeStationObj)
		{

			modSelBComboBox.removeAllItems();

			PdeProbeStationObj obj = (PdeProbeStationObj) this.baseSetupMap.get(stationselect);
			obj.print();
			DefaultComboBoxModel modSelBComboModel = new DefaultComboBoxModel(obj.getValuesWithUniqueNames());
			modSelBComboBox.setModel(modSelBComboModel);
			modSelBComboBox.setSelectedIndex(-1);

			// Offline the B module combo stays unselected, as for A.
			if (isOffline == false)
			{
				if ((device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily) && stationselect.startsWith("Half"))
				{
					long[] regs = readStationDefaults_Sirius(stationselect);
					setSelectedIndex(modSelBComboBox.getName(), regs[0], regs[1]);
				}
				else
				{
					reg = readStationDefaults(stationselect);
					setSelectedIndex(modSelBComboBox.getName(), reg);
				}
			}
			modSelBComboBox.setEnabled(true);
		}
		else
		{
			modSelBComboBox.setEnabled(false);
			modSelBComboBox.setSelectedIndex(-1);
			modSelBComboBox_SelectedIndexChanged();
		}

	}

	/**
	 * Update Mode Select related controls and read existing values in register
	 * mapped to the args: Mode_Select.
	 * 
	 * @throws DeviceProxyException
	 */
	private void modSelAComboBox_SelectedIndexChanged() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		PdeProbeModuleObj obj;
		long reg;
		long numvalues;

		JComboBox c = modSelAComboBox;

		long addroffset = 0;
		String selectedText = "";

		// With no module selected, the output select's text names the module and the offset stays
		// 0. This covers a module chosen directly at the output, and a cleared combo. Otherwise
		// the module's own name is used, with the offset index of the station chosen in the output
		// select.
		if (c.getSelectedIndex() == -1)
		{
			selectedText = this.outSelAComboBox.getSelectedItem().toString();
		}
		else
		{
			selectedText = c.getSelectedItem().toString();
			PdeProbeBaseObj probeObj = this.baseSetupMap.get(this.outSelAComboBox.getSelectedItem().toString());
			if (probeObj instanceof PdeProbeStationObj)
			{
				PdeProbeStationObj stationobj = (PdeProbeStationObj) probeObj;
				addroffset = stationobj.getOffsetIndex();
			}

		}

		// Only a PdeProbeModuleObj enables the spinners. Any other entry, or a name that is not a
		// key, disables both.
		if (this.baseSetupMap.containsKey(selectedText) && this.baseSetupMap.get(selectedText) instanceof PdeProbeModuleObj)
		{
			// Read the values from the register
			obj = (PdeProbeModuleObj) this.baseSetupMap.get(selectedText);

			signalSelASpinner.setEnabled(true);
			portSelASpinner.setEnabled(true);

			// The spinner range follows the field width: there are 2^(High − Low + 1) values, and
			// the maximum is that count minus 1. For example, High 5 and Low 2 give a width of 4,
			// so 16 values and a range of 0 to 15.
			numvalues = (long) Math.pow(2, (obj.getSignalSelBitRange().High - obj.getSignalSelBitRange().Low) + 1);
			this.signalSelASpinnerModel.setMaximum((int) numvalues - 1);
			this.signalSelASpinnerModel.setMinimum(0);

			reg = 0;
			// Offline the spinner is set to 0 instead of a register value.
			if (isOffline == false)
			{
				reg = readSigPortDefaults(obj.getName(), addroffset, true);
			}

			signalSelASpinner.setValue((int) reg);

			// The port spinner is enabled only when the module has a nonzero port select address.
			// When it is disabled, the port range and value are left as they were.
			portSelASpinner.setEnabled(obj.getPortSelAddress() == 0 ? false : true);
			if (portSelASpinner.isEnabled())
			{
				numvalues = (long) Math.pow(2, (obj.getPortSelBitRange().High - obj.getPortSelBitRange().Low) + 1);
				this.portSelASpinnerModel.setMaximum((int) numvalues - 1);
				this.portSelASpinnerModel.setMinimum(0);

				reg = 0;
				if (isOffline == false)
				{
					reg = readSigPortDefaults(obj.getName(), addroffset, false);
				}

				portSelASpinner.setValue((int) reg);

			}

		}
		else
		{
			signalSelASpinner.setEnabled(false);
			portSelASpinner.setEnabled(false);
		}

	}

	/**
	 * Modify the Signal Select values in accordance to the module select
	 * @throws DeviceProxyException 
	 */
	private void modSelBComboBox_SelectedIndexChanged() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		PdeProbeModuleObj obj;
		long reg;
		long numvalues;

		JComboBox c = modSelBComboBox;

		long addroffset = 0;
		String selectedText = "";

		// Mirror of the output A module handler, operating on the B controls.
		if (c.getSelectedIndex() == -1)
		{
			selectedText = this.outSelBComboBox.getSelectedItem().toString();
		}
		else
		{
			selectedText = c.getSelectedItem().toString();
			PdeProbeBaseObj probeObj = this.baseSetupMap.get(this.outSelBComboBox.getSelectedItem().toString());
			if (probeObj instanceof PdeProbeStationObj)
			{
				PdeProbeStationObj stationobj = (PdeProbeStationObj) probeObj;
				addroffset = stationobj.getOffsetIndex();
			}

		}

		if (this.baseSetupMap.containsKey(selectedText) && this.baseSetupMap.get(selectedText) instanceof PdeProbeModuleObj)
		{
			// Read the values from the register
			obj = (PdeProbeModuleObj) this.baseSetupMap.get(selectedText);

			signalSelBSpinner.setEnabled(true);
			portSelBSpinner.setEnabled(true);

			// For output B the signal spinner is also disabled when the module's signal select
			// address is 0. Its range and value are still set below.
			signalSelBSpinner.setEnabled(obj.getSignalSelAddress() == 0 ? false : true);
			numvalues = (long) Math.pow(2, (obj.getSignalSelBitRange().High - obj.getSignalSelBitRange().Low) + 1);
			this.signalSelBSpinnerModel.setMaximum((int) numvalues - 1);
			this.signalSelBSpinnerModel.setMinimum(0);

			reg = 0;
			if (isOffline == false)
			{
				reg = readSigPortDefaults(obj.getName(), addroffset, true);
			}

			signalSelBSpinner.setValue((int) reg);

			// As for A, the port spinner is enabled only for a nonzero port select address, and
			// its range and value change only then.
			portSelBSpinner.setEnabled(obj.getPortSelAddress() == 0 ? false : true);
			if (portSelBSpinner.isEnabled())
			{
				numvalues = (long) Math.pow(2, (obj.getPortSelBitRange().High - obj.getPortSelBitRange().Low) + 1);
				this.portSelBSpinnerModel.setMaximum((int) numvalues - 1);
				this.portSelBSpinnerModel.setMinimum(0);

				reg = 0;
				if (isOffline == false)
				{
					reg = readSigPortDefaults(obj.getName(), addroffset, false);
				}

				portSelBSpinner.setValue((int) reg);

			}

		}
		else
		{
			signalSelBSpinner.setEnabled(false);
			portSelBSpinner.setEnabled(false);
		}

	}

	/**
	 * Replaces both output combo models with new ones built from the two output objects' uniquely
	 * named values. Calling initializeForm again therefore rebuilds the lists. Each new model
	 * starts with its first item selected.
	 */
	private void populateOutSelects()
	{
		if (this.baseSetupMap == null)
		{
			PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.BOTH, "Base setup map is null.");
		}
		PdeProbeOutputObj obj;

		obj = (PdeProbeOutputObj) this.baseSetupMap.get(OUT_SELECT_A);
		DefaultComboBoxModel outSelAComboModel = new DefaultComboBoxModel(obj.getValuesWithUniqueNames());
		outSelAComboBox.setModel(outSelAComboModel);

		obj = (PdeProbeOutputObj) this.baseSetupMap.get(OUT_SELECT_B);
		DefaultComboBoxModel outSelBComboModel = new DefaultComboBoxModel(obj.getValuesWithUniqueNames());
		outSelBComboBox.setModel(outSelBComboModel);
	}

	/**
	 * Save settings values to the hashmap passed in.
	 * 
	 * @param saveSettingsMap
	 *            Settings map. This HashMap gets populated with settings values
	 */
	public void saveSettings(HashMap<String, Object> saveSettingsMap)
	{
		// Each value is stored as a string under its component's name, the same keys fillForm
		// reads. A null selection becomes the text "null" through the string concatenation.
		saveSettingsMap.put(enableProbeModeCheckBox.getName(), enableProbeModeCheckBox.isSelected() + "");
		saveSettingsMap.put(outputDisableCheckBox.getName(), outputDisableCheckBox.isSelected() + "");
		saveSettingsMap.put(updateRegCheckBox.getName(), updateRegCheckBox.isSelected() + "");
		saveSettingsMap.put(outSelAComboBox.getName(), outSelAComboBox.getSelectedItem() + "");
		saveSettingsMap.put(modSelAComboBox.getName(), modSelAComboBox.getSelectedItem() + "");
		saveSettingsMap.put(signalSelASpinner.getName(), signalSelASpinner.getValue() + "");
		saveSettingsMap.put(portSelASpinner.getName(), portSelASpinner.getValue() + "");
		saveSettingsMap.put(outSelBComboBox.getName(), outSelBComboBox.getSelectedItem() + "");
		saveSettingsMap.put(modSelBComboBox.getName(), modSelBComboBox.getSelectedItem() + "");
		saveSettingsMap.put(signalSelBSpinner.getName(), signalSelBSpinner.getValue() + "");
		saveSettingsMap.put(portSelBSpinner.getName(), portSelBSpinner.getValue() + "");
		saveSettingsMap.put(stationSelectComboBox.getName(), stationSelectComboBox.getSelectedItem() + "");
	}

	/**
	 * Write settings values as text lines
	 * 
	 * @param saveTxtLines Writes text to this list
	 */
	public void saveSettingsAsTxt(List<Object> saveTxtLines)
	{
		// Each line pads the label, left-aligned, to 90 characters, then adds " = ", then the
		// value right-aligned in 20 characters. For example, Port Select A with a value of 3 gives
		// the label and its padding, " = ", nineteen spaces and 3. Module selects use
		// concatenation, so an empty selection prints "null".
		saveTxtLines.add(String.format("%1$-90s", "Station selection") + " = " + String.format("%1$20s", stationSelectComboBox.getSelectedItem() + ""));	
		saveTxtLines.add(String.format("%1$-90s", "Enable software selects") + " = " + String.format("%1$20s", enableProbeModeCheckBox.isSelected()));
		saveTxtLines.add(String.format("%1$-90s", "Enable external probe output pins")  + " = " + String.format("%1$20s", outputDisableCheckBox.isSelected()));
		saveTxtLines.add(String.format("%1$-90s", "Update registers?")  + " = " + String.format("%1$20s", updateRegCheckBox.isSelected()));		
		saveTxtLines.add(String.format("%1$-90s", "Output Select A")  + " = " + String.format("%1$20s", outSelAComboBox.getSelectedItem().toString()));
		saveTxtLines.add(String.format("%1$-90s", "Module Select A")  + " = " + String.format("%1$20s", modSelAComboBox.getSelectedItem() + ""));
		saveTxtLines.add(String.format("%1$-90s", "Signal Select A")  + " = " + String.format("%1$20s", signalSelASpinner.getValue().toString()));
		saveTxtLines.add(String.format("%1$-90s", "Port Select A")  + " = " + String.format("%1$20s", portSelASpinner.getValue().toString()));
		saveTxtLines.add(String.format("%1$-90s", "Output Select B")  + " = " + String.format("%1$20s", outSelBComboBox.getSelectedItem().toString()));
		saveTxtLines.add(String.format("%1$-90s", "Module Select B")  + " = " + String.format("%1$20s", modSelBComboBox.getSelectedItem() + ""));
		saveTxtLines.add(String.format("%1$-90s", "Signal Select B")  + " = " + String.format("%1$20s", signalSelBSpinner.getValue().toString()));
		saveTxtLines.add(String.format("%1$-90s", "Port Select B")  + " = " + String.format("%1$20s", portSelBSpinner.getValue().toString()));
	}

	/**
	 * Fill the controls with the values in the setupMap argument
	 * 
	 * @param setupMap
	 *            HashMap holding settings values read from a file or
	 *            device.
	 */
	public void fillForm(HashMap<String, Object> setupMap)
	{
		// Station 0 is used when the saved value does not parse as an integer, such as the "null"
		// that saveSettings writes for an empty selection.
		Integer stationNum = 0;
		try
		{
			stationNum = Integer.parseInt(setupMap.get(stationSelectComboBox.getName()).toString());
		}
		catch (NumberFormatException nfe)
		{

		}
		
		// The number is added before it is selected, so it can be chosen even when the combo was
		// never filled, as offline or on non-Capella families. Selecting it fires the station
		// listener, which updates the parent's base address.
		stationSelectComboBox.addItem(stationNum);
		stationSelectComboBox.setSelectedItem(stationNum);
		
		// Boolean.parseBoolean yields false for null and for any text other than "true" in any
		// letter case.
		enableProbeModeCheckBox.setSelected(Boolean.parseBoolean((String) setupMap.get(enableProbeModeCheckBox.getName())));

		outputDisableCheckBox.setSelected(Boolean.parseBoolean((String) setupMap.get(outputDisableCheckBox.getName())));

		updateRegCheckBox.setSelected(Boolean.parseBoolean((String) setupMap.get(updateRegCheckBox.getName())));

		// Clearing first makes the selection by name an actual change. The listener then rebuilds
		// the module combo for that station before the module select is chosen, so the output
		// select must be set before the module select. Online, the listener also reads registers,
		// which the saved values below then overwrite.
		outSelAComboBox.setSelectedIndex(-1);
		setSelectedIndex(outSelAComboBox.getName(), (String) setupMap.get(outSelAComboBox.getName()));

		setSelectedIndex(modSelAComboBox.getName(), (String) setupMap.get(modSelAComboBox.getName()));

		// Integer.parseInt throws NumberFormatException for a missing or non-numeric value, and
		// nothing here catches it, so it reaches the caller.
		signalSelASpinner.setValue(Integer.parseInt((String) setupMap.get(signalSelASpinner.getName())));

		portSelASpinner.setValue(Integer.parseInt((String) setupMap.get(portSelASpinner.getName())));

		// Same order for output B: clear, select the output by name, then the module, then the
		// spinners.
		outSelBComboBox.setSelectedIndex(-1);
		setSelectedIndex(outSelBComboBox.getName(), (String) setupMap.get(outSelBComboBox.getName()));

		setSelectedIndex(modSelBComboBox.getName(), (String) setupMap.get(modSelBComboBox.getName()));

		signalSelBSpinner.setValue(Integer.parseInt((String) setupMap.get(signalSelBSpinner.getName())));

		portSelBSpinner.setValue(Integer.parseInt((String) setupMap.get(portSelBSpinner.getName())));
	}

	/**
	 * Write Global Settings fields to the appropriate registers with the
	 * correct values. Throws Exception
	 * 
	 * @throws DeviceProxyException
	 */
	public void applySettings() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// With no device there is nothing to write, so the controls are left as they are.
		if(this.device == null)
		{
			return;
		}
		
		// Check and make sure outSelA != outSelB
		if (outSelAComboBox.getSelectedItem().toString().equals(outSelBComboBox.getSelectedItem().toString()))
	    {
		    // The message is only logged to the UI, and the method returns before writing any
		    // register.
		    PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.UI, "Output Select A & Output SelectB cannot have the same value. Please change your selection.");
		    return;
	    }

		PdeProbeOutputObj outobj;
		PdeNameValuePair pair;
		PdeProbeModuleObj modObj;

		long reg;
		int temp;

		// Read-modify-write: the field's bits are cleared, and 1 or 0 is ORed in at the low bit.
		// For example, with mask 0x10, low bit 4 and a register value of 0x35, a cleared box gives
		// 0x25. This address does not include the station base address.
		outobj = (PdeProbeOutputObj) this.baseSetupMap.get(ENABLE_PROBE_MODE);
		reg = this.device.readMmapRegisterDirect(outobj.getAddress());
		temp = enableProbeModeCheckBox.isSelected() ? 1 : 0;
		reg = reg & ~outobj.getBaseMask();
		reg = reg | ((long) temp << outobj.getBitRange().Low);
		this.device.writeMmapRegister(outobj.getAddress(), reg);
		this.device.writeMmapRegister(outobj.getAddress(), reg);

		outobj = (PdeProbeOutputObj) this.baseSetupMap.get(ENABLE_EXTERNAL_PROBE);
		reg = this.device.readMmapRegisterDirect(outobj.getAddress());
		// Inverted mapping: a ticked box writes 0 and a cleared box writes 1, matching how
		// setDefaults reads it.
		temp = outputDisableCheckBox.isSelected() ? 0 : 1;
		reg = reg & ~outobj.getBaseMask();
		reg = reg | ((long) temp << outobj.getBitRange().Low);
		this.device.writeMmapRegister(outobj.getAddress(), reg);

		// Output A first
		outobj = (PdeProbeOutputObj) this.baseSetupMap.get(OUT_SELECT_A);
		// The selected pair's hex value goes into the output select field. That field sits at the
		// station base plus either the update address or the normal address.
		pair = (PdeNameValuePair) outSelAComboBox.getItemAt(outSelAComboBox.getSelectedIndex());

		long addr = isUpdateRegisters ? outobj.getUpdateRegAddress() : outobj.getAddress();
		addr = this.parentForm.getStationBaseAddress() + addr;
		writeValue(addr, outobj.getBitRange().Low, outobj.getBaseMask(), ((PdeProbeValueObj) pair.getValue()).getHexVal());

		// /MODULE SELECT/////////////////
		long addroffset = 0;
		// The output handler enables the module combo only when the output select names a station,
		// so this branch reads a station object.
		if (this.modSelAComboBox.isEnabled())
		{
			PdeProbeStationObj stationobj = (PdeProbeStationObj) this.baseSetupMap.get(this.outSelAComboBox.getSelectedItem().toString());

			// The offset here is already scaled by PORT_WIDTH; writeSigPort adds it to the
			// module's address as it is. For example, offset index 2 places the module's fields 2
			// × PORT_WIDTH above their base address.
			addroffset = (stationobj.getOffsetIndex() * PORT_WIDTH);
			
			pair = (PdeNameValuePair) modSelAComboBox.getItemAt(modSelAComboBox.getSelectedIndex());

			addr = isUpdateRegisters ? stationobj.getUpdateRegAddress() : stationobj.getAddress();
			addr = this.parentForm.getStationBaseAddress() + addr;
			// The module select value goes into the station's own select field, at the station's
			// update or normal address.
			writeValue(addr, stationobj.getBitRange().Low, stationobj.getBaseMask(), ((PdeProbeValueObj) pair.getValue()).getHexVal());
			
			// For a Sirius half station (hex value 0 to 3), a second write to the same register
			// puts the optional hex value into the half-station bit range. For example, hex value
			// 1 selects "5:4", so High is 5, Low is 4, and the optional value is shifted left 4
			// under that range's mask.
			if ((device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily) &&
				(((PdeProbeValueObj) pair.getValue()).getHexVal() <= 3))
			{
				String[] bits = halfStnBitRanges[((PdeProbeValueObj) pair.getValue()).getHexVal()].split(":");

				BitAddressRange tmpbitrange = new BitAddressRange();
				tmpbitrange.High = Byte.parseByte(bits[0]);
				tmpbitrange.Low = Byte.parseByte(bits[1]);
				writeValue(addr, tmpbitrange.Low, stationobj.getBaseMask(tmpbitrange), ((PdeProbeValueObj) pair.getValue()).getOptionalHexVal());
			}
			
			String moduleSelect = this.modSelAComboBox.getSelectedItem().toString();
			
			// A module name that is not a key leaves modObj null, and no signal or port write
			// follows.
			modObj = this.baseSetupMap.containsKey(moduleSelect) ? (PdeProbeModuleObj) this.baseSetupMap.get(this.modSelAComboBox.getSelectedItem().toString()) : null;
		   
		}
		else
		{
			addroffset = 0;
			// Without a module combo, the output select itself names the module, and no station
			// offset applies.
			modObj = (PdeProbeModuleObj) this.baseSetupMap.get(this.outSelAComboBox.getSelectedItem().toString());
		}

		if (modObj != null)
		{
			// The signal field is written whenever a module object exists, even if its spinner is
			// disabled. The port field is written only while the port spinner is enabled.
			writeSigPort(modObj, addroffset, ((Number) signalSelASpinner.getValue()).longValue(), true);

			if (portSelASpinner.isEnabled())
			{
				writeSigPort(modObj, addroffset, ((Number) portSelASpinner.getValue()).longValue(), false);
			}
		}
		
		// Now B
		outobj = (PdeProbeOutputObj) this.baseSetupMap.get(OUT_SELECT_B);
		// Output B follows the same steps with the B controls. addroffset and modObj are
		// reassigned in both branches, so nothing carries over from A.
		pair = (PdeNameValuePair) this.outSelBComboBox.getItemAt(this.outSelBComboBox.getSelectedIndex());
		addr = isUpdateRegisters ? outobj.getUpdateRegAddress() : outobj.getAddress();
		addr = this.parentForm.getStationBaseAddress() + addr;
		writeValue(addr, outobj.getBitRange().Low, outobj.getBaseMask(), ((PdeProbeValueObj) pair.getValue()).getHexVal());

		// /MODULE SELECT/////////////////

		if (this.modSelBComboBox.isEnabled())
		{
			PdeProbeStationObj stationobj = (PdeProbeStationObj) this.baseSetupMap.get(outSelBComboBox.getSelectedItem().toString());

			addroffset = (stationobj.getOffsetIndex() * PORT_WIDTH);
			
			pair = (PdeNameValuePair) this.modSelBComboBox.getItemAt(this.modSelBComboBox.getSelectedIndex());

			addr = isUpdateRegisters ? stationobj.getUpdateRegAddress() : stationobj.getAddress();
			addr = this.parentForm.getStationBaseAddress() + addr;
			writeValue(addr, stationobj.getBitRange().Low, stationobj.getBaseMask(), ((PdeProbeValueObj) pair.getValue()).getHexVal());
			
			if ((device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.SiriusDeviceFamily) &&
				(((PdeProbeValueObj) pair.getValue()).getHexVal() <= 3))
			{
				String[] bits = halfStnBitRanges[((PdeProbeValueObj) pair.getValue()).getHexVal()].split(":");

				BitAddressRange tmpbitrange = new BitAddressRange();
				tmpbitrange.High = Byte.parseByte(bits[0]);
				tmpbitrange.Low = Byte.parseByte(bits[1]);
				writeValue(addr, tmpbitrange.Low, stationobj.getBaseMask(tmpbitrange), ((PdeProbeValueObj) pair.getValue()).getOptionalHexVal());
			}
			
			String moduleSelect = this.modSelBComboBox.getSelectedItem().toString();
			modObj = this.baseSetupMap.containsKey(moduleSelect) ? (PdeProbeModuleObj) this.baseSetupMap.get(this.modSelBComboBox.getSelectedItem().toString()) : null;
		}
		else
		{
			addroffset = 0;
			modObj = (PdeProbeModuleObj) this.baseSetupMap.get(this.outSelBComboBox.getSelectedItem().toString());
		}

		if (modObj != null)
		{
			writeSigPort(modObj, addroffset, ((Number) signalSelBSpinner.getValue()).longValue(), true);

			if (portSelBSpinner.isEnabled())
			{
				writeSigPort(modObj, addroffset, ((Number) portSelBSpinner.getValue()).longValue(), false);
			}
		}
	}

	/**
	 * Update Register checkbox
	 * @throws DeviceProxyException 
	 */
	public void enableUpdateRegisters() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// Offline the checkbox is left as it is, since nothing can be read.
		if (this.isOffline)
		{
			return;
		}
		// The checkbox is enabled only when bit 0x20 of this register at the station base is set.
		// For example, a value of 0x2F enables it and 0x1F disables it.
		long reg = this.device.readMmapRegisterDirect(this.parentForm.getStationBaseAddress() + INTERNAL_PRB_OUT_CNT_REG);
		updateRegCheckBox.setEnabled(((reg & 0x20) == 0x20));
	}

	/**
	 * Write out the signal or port value specified to the appropriate address
	 * of the probe module object
	 * 
	 * @param obj
	 *            Probe module object
	 * @param addroffset
	 *            Address offset
	 * @param value
	 *            Value to write
	 * @param isSignalSelect
	 *            True, signal register is modified. False, port register is
	 *            modified.
	 * @throws DeviceProxyException 
	 */
	private void writeSigPort(PdeProbeModuleObj obj, long addroffset, long value, boolean isSignalSelect) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// The address, mask and shift all come from the same set, update or normal, chosen by
		// isUpdateRegisters. The final address is the station base plus the module field's address
		// plus the already scaled offset.
		long addr = 0, basemask = 0;
		byte shift = 0;
		if (isSignalSelect)
		{
			addr = isUpdateRegisters ? obj.getUpdateSignalSelAddress() : obj.getSignalSelAddress();
			basemask = isUpdateRegisters ? obj.getUpdateSignalSelBaseMask() : obj.getSignalSelBaseMask();
			shift = isUpdateRegisters ? obj.getUpdateSignalSelBitRange().Low : obj.getSignalSelBitRange().Low;
		}
		else
		{
			addr = isUpdateRegisters ? obj.getUpdatePortSelAddress() : obj.getPortSelAddress();
			basemask = isUpdateRegisters ? obj.getUpdatePortSelBaseMask() : obj.getPortSelBaseMask();
			shift = isUpdateRegisters ? obj.getUpdatePortSelBitRange().Low : obj.getPortSelBitRange().Low;
		}

		addr = this.parentForm.getStationBaseAddress() + addr;
		writeValue (addr + addroffset, shift, basemask, value);
	}

	/**
	 * Write out the value to the correct address and return the results as
	 * <code>long</code>
	 * 
	 * @param addr
	 *            Address of register to write value to
	 * @param shift
	 *            Number to bitshift value
	 * @param basemask
	 *            Bitmask used as a basis to modify the value
	 * @param value
	 *            Value to write into the location address
	 * @return Register value of specified address
	 * @throws DeviceProxyException 
	 */
	private long writeValue(long addr, byte shift, long basemask, long value) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// The value is shifted into position, the field's current bits are cleared, and the value
		// is ORed in. For example, with mask 0xF0, value 3 and shift 4: the shifted value is 0x30,
		// the cleared register 0xA5 becomes 0x05, and the result 0x35 is written and returned.
		// Bits of the shifted value outside the mask are not removed, so the caller must keep
		// value within the field's width.
		value <<= shift;

		long reg = this.device.readMmapRegisterDirect(addr);
		long mask = reg & basemask;
		reg = reg & ~mask;
		reg = reg | value;
		this.device.writeMmapRegister(addr, reg);
		return reg;
	}

	/**
	 * Set the selected index based on the register value passed in as a long
	 * from the combobox specified
	 * 
	 * @param comboName
	 *            Name of the ComboBox
	 * @param reg
	 *            Register value
	 */
	private void setSelectedIndex(String comboName, long reg)
	{
		// Works in two steps. First it finds the name of the first pair in the setup object whose
		// hex value equals reg. Then it selects the combo item with that name, because the combo
		// holds the uniquely named values, not the pairs themselves. For a module combo, the
		// station is the one currently chosen in the matching output combo. With no match, the
		// selection is left unchanged.
		DefaultComboBoxModel c = null;
		PdeNameValuePair[] nameValuePairs = null;
		String selectedName = "";

		if (comboName.equals(outSelAComboBox.getName()))
		{
			c = (DefaultComboBoxModel) outSelAComboBox.getModel();
			PdeProbeOutputObj obj = (PdeProbeOutputObj) this.baseSetupMap.get(OUT_SELECT_A);
			nameValuePairs = obj.getValues();

		}
		else if (comboName.equals(outSelBComboBox.getName()))
		{
			c = (DefaultComboBoxModel) outSelBComboBox.getModel();
			PdeProbeOutputObj obj = (PdeProbeOutputObj) this.baseSetupMap.get(OUT_SELECT_B);
			nameValuePairs = obj.getValues();
		}
		else if (comboName.equals(modSelAComboBox.getName()))
		{
			c = (DefaultComboBoxModel) modSelAComboBox.getModel();
			PdeProbeStationObj obj = (PdeProbeStationObj) this.baseSetupMap.get(outSelAComboBox.getSelectedItem() + "");
			nameValuePairs = obj.getValues();
		}
		else if (comboName.equals(modSelBComboBox.getName()))
		{
			c = (DefaultComboBoxModel) modSelBComboBox.getModel();
			PdeProbeStationObj obj = (PdeProbeStationObj) this.baseSetupMap.get(outSelBComboBox.getSelectedItem() + "");
			nameValuePairs = obj.getValues();
		}

		for (PdeNameValuePair nvp : nameValuePairs)
		{
			PdeProbeValueObj value = (PdeProbeValueObj) nvp.getValue();
			String key = nvp.getName();
			if (value.getHexVal() == reg)
			{
				selectedName = key;
				break;
			}
		}

		for (int i = 0; i < c.getSize(); i++)
		{
			PdeNameValuePair p = (PdeNameValuePair) c.getElementAt(i);
			if (p.getName().equals(selectedName))
			{
				// Selecting through the model still notifies the combo, so item listeners fire
				// just as they do for a user's choice.
				c.setSelectedItem(p);
				break;
			}
		}
	}
	
	/**
	 * A station value above 3 is not a half station, so the match uses the hex value alone.
	 * Otherwise both fields must match. For example, station 2 with module 1 selects only the pair
	 * with hexVal 2 and optionalHexVal 1.
	 */
	private void setSelectedIndex(String comboName, long station, long module)
	{
		if (station > 3)
		{
			setSelectedIndex(comboName, station);
			return;
		}
			
		DefaultComboBoxModel c = null;
		PdeNameValuePair[] nameValuePairs = null;
		String selectedName = "";

		if (comboName.equals(outSelAComboBox.getName()))
		{
			c = (DefaultComboBoxModel) outSelAComboBox.getModel();
			PdeProbeOutputObj obj = (PdeProbeOutputObj) this.baseSetupMap.get(OUT_SELECT_A);
			nameValuePairs = obj.getValues();

		}
		else if (comboName.equals(outSelBComboBox.getName()))
		{
			c = (DefaultComboBoxModel) outSelBComboBox.getModel();
			PdeProbeOutputObj obj = (PdeProbeOutputObj) this.baseSetupMap.get(OUT_SELECT_B);
			nameValuePairs = obj.getValues();
		}
		else if (comboName.equals(modSelAComboBox.getName()))
		{
			c = (DefaultComboBoxModel) modSelAComboBox.getModel();
			PdeProbeStationObj obj = (PdeProbeStationObj) this.baseSetupMap.get(outSelAComboBox.getSelectedItem() + "");
			nameValuePairs = obj.getValues();
		}
		else if (comboName.equals(modSelBComboBox.getName()))
		{
			c = (DefaultComboBoxModel) modSelBComboBox.getModel();
			PdeProbeStationObj obj = (PdeProbeStationObj) this.baseSetupMap.get(outSelBComboBox.getSelectedItem() + "");
			nameValuePairs = obj.getValues();
		}

		for (PdeNameValuePair nvp : nameValuePairs)
		{
			PdeProbeValueObj value = (PdeProbeValueObj) nvp.getValue();
			String key = nvp.getName();
			if ((value.getHexVal() == station) &&
				(value.getOptionalHexVal() == module))
		    {
				selectedName = key;
				break;
			}
		}

		for (int i = 0; i < c.getSize(); i++)
		{
			PdeNameValuePair p = (PdeNameValuePair) c.getElementAt(i);
			if (p.getName().equals(selectedName))
			{
				c.setSelectedItem(p);
				break;
			}
		}
	}

	/**
	 * Set the selected index based on the Name passed in as a String from the combobox specified
	 * 
	 * @param comboName Name of the ComboBox
	 * @param name passed in name from parsed file.
	 */
	private void setSelectedIndex(String comboName, String name)
	{
		// Selects the item whose name equals the saved text. fillForm uses this to restore
		// selections. A name that is absent, or a null one, leaves the selection unchanged.
		DefaultComboBoxModel c = null;

		if (comboName.equals(outSelAComboBox.getName()))
		{
			c = (DefaultComboBoxModel) outSelAComboBox.getModel();
		}
		else if (comboName.equals(outSelBComboBox.getName()))
		{
			c = (DefaultComboBoxModel) outSelBComboBox.getModel();
		}
		else if (comboName.equals(modSelAComboBox.getName()))
		{
			c = (DefaultComboBoxModel) modSelAComboBox.getModel();
		}
		else if (comboName.equals(modSelBComboBox.getName()))
		{
			c = (DefaultComboBoxModel) modSelBComboBox.getModel();
		}

		for (int i = 0; i < c.getSize(); i++)
		{
			PdeNameValuePair p = (PdeNameValuePair) c.getElementAt(i);
			if (p.getName().equals(name))
			{
				c.setSelectedItem(p);
				break;
			}
		}
	}

	/**
	 * Read the register signalSel or portSel fields of the selected station module. Each station module
	 * has an offset based on the <b>station</b> of the device.       
	 *   
	 * @param select   Selected station module.
	 * @param addroffset Offset of the <b>station</b> of the device.
	 * @param isSignalSelect  Set to True to read the signalSel register, otherwise read the portSel register.
	 * @return		Register value
	 * @throws DeviceProxyException 
	 */
	private long readSigPortDefaults(String select, long addroffset, boolean isSignalSelect) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// The address is the station base plus the module's field address plus the offset index
		// times PORT_WIDTH. For example, offset index 2 reads 2 × PORT_WIDTH above the module's
		// base address. The field is then masked and shifted down to bit 0.
		long addr = 0, basemask = 0;
		long reg;
		byte shift = 0;
		PdeProbeModuleObj obj = (PdeProbeModuleObj) this.baseSetupMap.get(select);

		if (isSignalSelect)
		{
			addr = isUpdateRegisters ? obj.getUpdateSignalSelAddress() : obj.getSignalSelAddress();
			basemask = isUpdateRegisters ? obj.getUpdateSignalSelBaseMask() : obj.getSignalSelBaseMask();
			shift = isUpdateRegisters ? obj.getUpdateSignalSelBitRange().Low : obj.getSignalSelBitRange().Low;
		}
		else
		{
			addr = isUpdateRegisters ? obj.getUpdatePortSelAddress() : obj.getPortSelAddress();
			basemask = isUpdateRegisters ? obj.getUpdatePortSelBaseMask() : obj.getPortSelBaseMask();
			shift = isUpdateRegisters ? obj.getUpdatePortSelBitRange().Low : obj.getPortSelBitRange().Low;
		}

		addr = this.parentForm.getStationBaseAddress() + addr;
		reg = this.device.readMmapRegisterDirect(addr + (addroffset * PORT_WIDTH));
		reg = (reg & basemask) >> shift;
		return reg;
	}

	/**
	 * Read the register values of the specified STATION selects (output selects A and B)
	 * @param select   Key in the base setup map specifying which register value to read for the station item.
	 * @return Return value of the register
	 * @throws DeviceProxyException 
	 */
	private long readStationDefaults(String select) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{

		// select must key a PdeProbeOutputObj or a subtype such as a station object. The returned
		// field starts at bit 0.
		long reg;
		PdeProbeOutputObj obj = (PdeProbeOutputObj) this.baseSetupMap.get(select);
		long addr = isUpdateRegisters ? obj.getUpdateRegAddress() : obj.getAddress();

		reg = this.device.readMmapRegisterDirect(this.parentForm.getStationBaseAddress() + addr);
		reg = (reg & obj.getBaseMask()) >> obj.getBitRange().Low;

		return reg;
	}
	
	/**
	 * Read the station select and, for half stations, the half station module field.
	 * @param select Key in the base setup map of the station item.
	 * @return Station value at index 0, half station module value at index 1.
	 */
	private long[] readStationDefaults_Sirius(String select) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// One register read supplies both values. For example, a station field of 3 picks "7:6",
		// so the module field is (register & mask for 7:6) >> 6. For a station field above 3,
		// regs[1] stays 0.
		long[] regs = new long[2];
		
		PdeProbeOutputObj obj = (PdeProbeOutputObj) this.baseSetupMap.get(select);
		long addr = isUpdateRegisters ? obj.getUpdateRegAddress() : obj.getAddress();
		long reg = this.device.readMmapRegisterDirect(this.parentForm.getStationBaseAddress() + addr);
		
		long tmpReg = (reg & obj.getBaseMask()) >> obj.getBitRange().Low;
		regs[0] = tmpReg;
		if (regs[0] <= 3)
		{
			String[] bits = halfStnBitRanges[(int) regs[0]].split(":");
			BitAddressRange range = new BitAddressRange();
			range.High = Byte.parseByte(bits[0]);
			range.Low = Byte.parseByte(bits[1]);
			tmpReg = (reg & obj.getBaseMask(range)) >> range.Low;
			regs[1] = tmpReg;
		}
		
		return regs;
	}

	/**
	 * Checks to see if thisItem is already in comboBox
	 * 
	 * @param thisItem Item to check
	 * @param comboBox Combo box
	 * @return True, Item is in combo box.
	 */
	public boolean isInComboBox(String thisItem, JComboBox comboBox)
	{
		// Each item is cast to String, so this works only on combos whose items are Strings; other
		// item types throw ClassCastException.
		for (int i = 0; i < comboBox.getItemCount(); i++)
		{
			String currentItem = (String) comboBox.getItemAt(i);
			if (currentItem.equals(thisItem))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Show station selection panel based on device family.
	 */
	public void showStationSelection()
	{
		// Only the Capella and Capella2 families show a station selector; other families hide the
		// whole panel and leave the combo empty. Offline, or when the device reports zero
		// stations, the combo stays empty too, and the zero case also logs an error.
		if ((device.getKey().getDeviceFamily().equals(PdeDevice.PdeDeviceFamily.CapellaDeviceFamily)) ||
			device.getKey().getDeviceFamily().equals(PdeDevice.PdeDeviceFamily.Capella2DeviceFamily))
		{
			if (isOffline)
			{
				return;
			}

			numStations = device.getNumStations();

			if (numStations == 0)
			{
				PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Unable to retrieve configuration info for this device. \nPlease make sure the device has a valid device id.");
			}
			else
			{

				for (int i = 0; i < numStations; i++)
				{
					stationSelectComboBox.addItem(i);
				}

				// Selecting station 0 fires the station listener, which sets parentForm's base
				// address before any register is read.
				stationSelectComboBox.setSelectedIndex(0);
			}
		}
		else
		{
			stationSelectComboBox.setVisible(false);
			stationSelectLabel.setVisible(false);
			stationSelectPanel.setVisible(false);
		}
			
	}
	
	/**
	 * @return Return selected station base address.
	 */
	public long getStationBaseAddress()
	{
		long[] stationBaseAddresses = this.device.getKey().getDeviceFamily().getStationBaseAddresses();
		// The selected Integer is unboxed and used as an index into the family's base address
		// table, so station i maps to entry i. With nothing selected, unboxing throws
		// NullPointerException.
		return stationBaseAddresses[(int) stationSelectComboBox.getSelectedItem()];
	}
	
	/* ************************************************ */
	/* ALL VARIABLES */
	/* ************************************************ */
	private JPanel stationSelectPanel			= new JPanel();
	private JLabel stationSelectLabel			= new JLabel("Select Station : ");
	private JComboBox stationSelectComboBox		= new JComboBox();
	
	private JPanel checkBoxPanel				= new JPanel();
	private JCheckBox enableProbeModeCheckBox	= new JCheckBox("Enable Software Selects");
	private JCheckBox outputDisableCheckBox		= new JCheckBox("Enable external probe output pins");
	private JCheckBox updateRegCheckBox			= new JCheckBox("Check to view and edit Update Registers");

	private JPanel outputSelectsPanel			= new JPanel();

	private JPanel outputSelectsAPanel	= new JPanel();
	private JLabel stationALabel			= new JLabel("Station / VCORE");
	private JComboBox outSelAComboBox		= new JComboBox();
	private JLabel moduleALabel			= new JLabel("Module Select A");
	private JComboBox modSelAComboBox		= new JComboBox();
	private JLabel portALabel				= new JLabel("Port Select A");
	/**
	 * Every spinner model starts at 0 to 100 in steps of 1. The module handlers replace the
	 * maximum with the width of the field they edit.
	 */
	private SpinnerNumberModel portSelASpinnerModel 	= new SpinnerNumberModel(0, 0, 100, 1);
	private JSpinner portSelASpinner		= new JSpinner(portSelASpinnerModel);
	private JLabel signalALabel			= new JLabel("Signal Select A");
	private SpinnerNumberModel signalSelASpinnerModel = new SpinnerNumberModel(0, 0, 100, 1);
    private JSpinner signalSelASpinner		= new JSpinner(signalSelASpinnerModel);

    private JPanel outputSelectsBPanel	= new JPanel();
	
    private JLabel stationBLabel			= new JLabel("Station / VCORE");
    private JComboBox outSelBComboBox		= new JComboBox();
    private JLabel moduleBLabel			= new JLabel("Module Select B");
    private JComboBox modSelBComboBox		= new JComboBox();
    private JLabel portBLabel				= new JLabel("Port Select B");
    private SpinnerNumberModel portSelBSpinnerModel = new SpinnerNumberModel(0, 0, 100, 1);
	private JSpinner portSelBSpinner		= new JSpinner(portSelBSpinnerModel);
	private JLabel signalBLabel			= new JLabel("Signal Select B");
	private SpinnerNumberModel signalSelBSpinnerModel = new SpinnerNumberModel(0, 0, 100, 1);
	private JSpinner signalSelBSpinner	= new JSpinner(signalSelBSpinnerModel);
	
	private JPanel currentOutputSelectsPanel	= new JPanel();

	private JLabel aTableLabel					= new JLabel("Output A Selects");
	/**
	 * Four rows and two columns: the row labels from outLabels, and the values that getDefaults
	 * writes.
	 */
	private JTable outputASelectsTable			= new JTable(4, 2);
	private JScrollPane outputASelectsScrollPane= new JScrollPane();

	private JLabel bTableLabel 					= new JLabel("Output B Selects");
	private JTable outputBSelectsTable			= new JTable(4, 2);
	private JScrollPane outputBSelectsScrollPane= new JScrollPane();

	/**
	 * These are the tables' own default models; the constructor and getDefaults(true) write them
	 * by row and column.
	 */
	private TableModel modelA					= outputASelectsTable.getModel();
	private TableModel modelB					= outputBSelectsTable.getModel();
	
	private Font font1 = UIConstants.TABLE_HEADER_FONT;
	private Font font2 = UIConstants.PROBE_COMBOBOX_FONT_1;
	
	/**
	 * Port width.
	 */
	long PORT_WIDTH = PdeCommons.PORT_WIDTH;
	/**
	 * Offset from the station base address of the register that enableUpdateRegisters tests.
	 * initializeForm replaces this starting value from the per-family table.
	 */
	private long INTERNAL_PRB_OUT_CNT_REG = 0x5E8;

	/**
	 * Update Regs checked, set to <code>true</code>, default is set to
	 * <code>false</code>.
	 */
	boolean isUpdateRegisters = false;

	/**
	 * Output settings verbiage.
	 */
	String[] outLabels = { "Station/ VCORE", "Module", "Port", "Signal" };
	
	/**
	 * Bit ranges ("high:low") of the half station selects, indexed by the half station value (0 - 3).
	 */
	String[] halfStnBitRanges = {"1:0","5:4","3:2","7:6"};
	
	/**
	 * Device is accessed offline
	 */
	boolean isOffline					= false;

	/**
	 * Key : Enable Probe Mode
	 */
	private String ENABLE_PROBE_MODE	= "Enable Probe Mode";
	/**
	 * Key : Enable External Probe
	 */
	private String ENABLE_EXTERNAL_PROBE= "Enable External Probe";

	/**
	 * Key : Output Select A
	 */
	private String OUT_SELECT_A			= "Output A Select";

	/**
	 * Key : Output Select B
	 */
	private String OUT_SELECT_B			= "Output B Select";

	/**
	 * Base setup. 
	 */
	HashMap<String, PdeProbeBaseObj> baseSetupMap;
	
	/**
	 * Number of stations
	 */
	private int numStations = 0;
	
	/**
	 * Device being edited/viewed.
	 */
	PdeDeviceProxy device;
	
	/**
	 * Access mode
	 */
	PdeDevice.PdeDeviceAccessMode accessMode;
	
	/**
	 * Supplies the station base address that every station-relative read and write adds, and is
	 * refreshed when the station changes.
	 */
	private PecProbeModeSettings parentForm	= null;

}
