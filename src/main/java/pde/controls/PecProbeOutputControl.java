/*
 * Swing panel that runs a two-channel probe capture on a device, then shows and saves what the
 * capture RAM holds. initializeForm supplies the device, the per-family register offsets, the RAM
 * depth, the decode maps and the trace file name that a run uses. refreshTab fills the A and B
 * select tables from eight strings and sets the PHY A flags that decide whether words are decoded
 * into state names. Run and Read both open the trace file and start a SwingWorker; each pass
 * resets the RAM, polls the control register until it reports full when Run was used, then reads
 * the A, B and count buffers. updateTable decodes every word on the event thread into the
 * on-screen table and the text file, and cleanup closes the file when the worker ends.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.border.Border;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.TableModel;

import pde.Constants;
import pde.UIConstants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.PdeApplicationSettingMgr;
import pde.manager.PdeMgrFactory;
import pde.manager.PdeProbeBaseObj;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;

public class PecProbeOutputControl extends PecUserControlBase
{
    /**
     * Names the output table's columns; the twelve values before Invalid match, in order, the
     * twelve cells that updateTable puts in each row.
     */
    static enum ProbeOutputColumnType
    {
        PrbARamAddr,
                PrbAOut,
                PrbALTSSMState,
                PrbARxState,
                PrbASerdesPwrState,
                PrbBRamAddr,
                PrbBOut,
                PrbBLTSSMState,
                PrbBRxState,
                PrbBSerdesPwrState,
                CycleCount,
                IncrementUnit,
                Invalid
    }
    	/**
    	 * Capture depth in words, used to size and read the three buffers; 168 holds only until
    	 * initializeForm replaces it from RamDepth.
    	 */
    	int RAM_DEPTH = 168;
    	
	/**
	 * Register offsets, each added to the parent's station base address before use; initializeForm
	 * also replaces these defaults from the per-family arrays below.
	 */
	long PRB_RAM_CTL_REG = 0x618;
	long PRB_A_BUF_RAM_REG = 0x61c;
	long PRB_B_BUF_RAM_REG = 0x620;
	long PRB_BUF_CNT_REG = 0x624;	
	long INTERNAL_PRB_OUT_CNT_REG = 0x5e8;	
	/**
	 * Four spaces written between fields of each trace line.
	 */
	String SPACER = "    ";
	
	
	/**
	 * Row labels that the constructor writes into column 0 of both select tables; setDefaults
	 * checks column 1 of rows 1 and 3 (Module and Signal).
	 */
	String[] outLabels =
	{
		"Station/ VCORE", "Module", "Port", "Signal" };
	
	/**
	 * Per-family tables with seven entries each, indexed by the family's ordinal minus the ordinal
	 * of DenebDeviceFamily; entry i of every array belongs to the same family. For example, the
	 * family two places after Deneb uses index 2, which gives a control register of 0x3f0 and a
	 * depth of 512.
	 */
	long[] PrbRamCtlRegs    = {0x618, 0x618, 0x3f0, 0x3f0, 0x3f0, 0x618, 0x3f0};
	long[] PrbABufRamReg    = {0x61c, 0x61c, 0x3f4, 0x3f4, 0x3f4, 0x61c, 0x3f4};
	long[] PrbBBufRamReg    = {0x620, 0x620, 0x3f8, 0x3f8, 0x3f8, 0x620, 0x3f8};
	long[] PrbBufCntReg     = {0x624, 0x624, 0x3fc, 0x3fc, 0x3fc, 0x624, 0x3fc};
	static long[] InternalPrbOutCntReg = {0x5e8, 0x5e8, 0x5a0, 0x5a0, 0x5a0, 0x5e8, 0x5a0};
	int[]  RamDepth = {168, 352, 512, 1024, 1024, 512, 1024};
	
	/**
	 * Raw words from the A buffer, the B buffer and the count buffer. readRam reallocates them at
	 * RAM_DEPTH length on each read, and updateTable then reads them on the event thread.
	 */
	long[] PrbA;
	long[] PrbB;
	long[] usCnt;
	/**
	 * Set by readRam from bit 8 of the control register to either "64ns" or "1us", and written
	 * into every row of that read.
	 */
	String cycleCountUnit;
	
		private JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		private JScrollPane topScrollPane = new JScrollPane();
    private JPanel topPanel = new JPanel();
    private JPanel outputPanel = new JPanel();
    private JLabel aTableLabel = new JLabel("Output A Selects");
    /**
     * Four rows by two columns: the label in column 0 and the current select value in column 1.
     */
    private JTable outputTableA = new JTable(4, 2);
    private JScrollPane outputASelectsScrollPane = new JScrollPane();
    private JLabel bTableLabel = new JLabel("Output B Selects");
    private JTable outputTableB = new JTable(4, 2);
    private JScrollPane outputBSelectsScrollPane = new JScrollPane();
    private TableModel outputTableAModel = outputTableA.getModel();
    private TableModel outputTableBModel = outputTableB.getModel();
    private JPanel runPanel = new JPanel();
    /**
     * Run count from 1 to 100 in steps of 1; the count is ignored while Loop forever is ticked.
     */
    private SpinnerNumberModel numRunsSpinnerModel = new SpinnerNumberModel(1, 1, 100, 1);
    private JSpinner numRunsSpinner = new JSpinner(numRunsSpinnerModel);
    private JLabel timesLabel = new JLabel("(times)");
    private JCheckBox loopCheckBox = new JCheckBox("Loop forever");
    private JButton runButton = new JButton(" Run ");
    private JButton cancelButton = new JButton("Cancel");
    private JButton resetButton = new JButton("Reset RAM");
    private JButton readButton = new JButton("Read RAM");
    private JPanel saveInfoPanel = new JPanel();
    private JLabel noteLabel = new JLabel("NOTE:This trace file can be opened using PDE." + " The file is saved at the following location: ");
    private JLabel fileNameLabel = new JLabel("filename");
    private JButton changeFileButton = new JButton("Change file name");
    private JPanel bottomPanel = new JPanel();
    private JPanel statusPanel = new JPanel();
    private JLabel iterationLabel = new JLabel("Iteration Count : ");
    private JLabel iterationCountValueLabel = new JLabel("        ");
    private JLabel statusLabel = new JLabel("    Status Msg : ");
    private JLabel statusValueLabel = new JLabel("           ");
    /**
     * Output table shown under the status line; its tableModel gets one row per RAM word.
     */
    private PecProbeRamOutput ramOutput = new PecProbeRamOutput(this);
    private Font font1 = UIConstants.TABLE_HEADER_FONT;
    private Font font2 = UIConstants.GRAPH_TITLE_FONT;
		/**
		 * Worker for the current run; every Run or Read replaces it, and the Cancel button cancels
		 * it.
		 */
		private SwingWorker<Void, Void> backgroundWorker;
    private PdeDeviceProxy device;
    private HashMap<String, PdeProbeBaseObj> baseSetupMap;
    private HashMap<String, String> SiriusSignalAndPortSelectMap;
	/**
	 * Decode maps built in initializeForm from the string tables and keyed by the parsed hex key,
	 * so "30D" becomes 781; updateTable looks up masked fields in them.
	 */
	private HashMap<Long, String> StateEncodingMap;
	private HashMap<Long, String> RxStateMap;
	private HashMap<Long, String> SerdesPwrStateMap;
	
	/**
	 * Absolute path of the trace file, taken from the saved ProbeTraceFile setting or built from
	 * the device key.
	 */
	String txtFileName;
	/**
	 * Writer for the current run, opened in DoRead and closed in cleanup; it is set to null when
	 * opening fails.
	 */
	PrintWriter txtwriter = null;
    /**
     * The buttons set these flags on the event thread and the worker reads them. runButtonClicked
     * true means the worker waits for the RAM to fill before reading; false means it reads at
     * once.
     */
    boolean running = false;
    int numIterations = 1;
    boolean loopForever = false;
    boolean runButtonClicked = false;
    /**
     * True when the A or B select shows a PHY A module with a signal starting with "0"; words are
     * decoded into state names only then.
     */
    boolean prbAPhyAEnabled = false;
    boolean prbBPhyAEnabled = false;

    /**
     * Set by Cancel and cleared at the start of each worker run; the state listener uses it to
     * pick the final status text.
     */
    boolean operationCancelled;

    private PecProbeModeSettings parentForm = null;  
    
    /**
     * Builds and lays out the widgets, wires the listeners, then fills column 0 of both select
     * tables with outLabels; device setup is left to initializeForm.
     */
    public PecProbeOutputControl(PecProbeModeSettings parent)
    {
			parentForm = parent;
			initComponents();
			layoutComponents();
			addListeners();
			for(int i=0; i<outLabels.length; i++)
			{
			    outputTableAModel.setValueAt(outLabels[i], i, 0);
			    outputTableBModel.setValueAt(outLabels[i], i, 0);
			}
    }

    public void initializeForm(HashMap<String, PdeProbeBaseObj> setupMap, PdeDeviceProxy deviceProxy, boolean visible)
    {
    	// A hidden form is only disabled; device, offsets, maps and file name keep their previous
    	// values.
    	if(!visible) {
    	    setEnabled(visible);	    
    	    return;
    	}
    	
			baseSetupMap = setupMap;
			device = deviceProxy;
		
		// Four families use the Draco encoding and RX tables, and every other family gets the
		// default ones; the SerDes power table is shared by all.
		String[][] tmp_phya_encoding, tmp_rx_state_name;
		if (device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.DracoDeviceFamily ||
		    device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Draco2DeviceFamily ||
		    device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.CapellaDeviceFamily ||
		    device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.Capella2DeviceFamily)
		{
				tmp_phya_encoding = draco_phya_encoding;
				tmp_rx_state_name = draco_rx_state_name;
		}
		else
		{
				tmp_phya_encoding = phya_encoding;
				tmp_rx_state_name = rx_state_name;
		}
		        
		// Rebuilt on each visible call; parseLong with radix 16 turns a key like "A08" into 0xA08
		// (2568), matching the masked field values in updateTable.
		StateEncodingMap = new HashMap<Long, String>();
		for (int i=0; i < tmp_phya_encoding.length; i++)
			StateEncodingMap.put (Long.parseLong (tmp_phya_encoding[i][0], 16), tmp_phya_encoding[i][1]);

		RxStateMap = new HashMap<Long, String>();
		for (int i=0; i < tmp_rx_state_name.length; i++)
			RxStateMap.put (Long.parseLong (tmp_rx_state_name[i][0], 16), tmp_rx_state_name[i][1]);

		SerdesPwrStateMap = new HashMap<Long, String>();
		for (int i=0; i < serdes_pwr_state_name.length; i++)
			SerdesPwrStateMap.put (Long.parseLong (serdes_pwr_state_name[i][0], 16), serdes_pwr_state_name[i][1]);

    // Position of this family relative to Deneb, used to pick the entry from each per-family
    // array; the arrays have seven entries, covering Deneb and the six families after it in the
    // enum.
    int index = device.getKey().getDeviceFamily().ordinal()-PdeDevice.PdeDeviceFamily.DenebDeviceFamily.ordinal();

    RAM_DEPTH = RamDepth[index];
    PRB_RAM_CTL_REG = PrbRamCtlRegs[index];
    PRB_A_BUF_RAM_REG = PrbABufRamReg[index];
    PRB_B_BUF_RAM_REG = PrbBBufRamReg[index];
    PRB_BUF_CNT_REG = PrbBufCntReg[index];
    INTERNAL_PRB_OUT_CNT_REG =  InternalPrbOutCntReg[index];
	
    // A saved ProbeTraceFile setting wins. Otherwise the name joins the chip id in hex with the
    // PCI bus and slot and is made absolute against the working directory; for example, id 0x1a2b
    // on bus 3, slot 0 gives probe_ram_data_1a2b_3_0.txt.
    Object setting = PdeMgrFactory.getInstance().getAppSettingManager().getObjectByKey(PdeApplicationSettingMgr.ApplicationSettingType.ProbeTraceFile.toString());

    if (setting == null){
    	txtFileName = "probe_ram_data_" + Integer.toHexString(device.getKey().getChipDeviceId()) + "_" + 
  			device.getKey().getPciBus() + "_" + device.getKey().getPciSlot() + ".txt";		
		File file = new File(txtFileName);
		txtFileName = file.getAbsolutePath();
    }
    else {
    	// The stored setting is cast to String, so it has to be a path string.
    	txtFileName = (String) setting;
    }
    fileNameLabel.setText(txtFileName);
    return;
    }

    /**
     * Styles the labels and panels and builds the select, run, save and status areas. It then
     * splits the form: the top area scrolls, and the bottom holds the status line and the output
     * table, with the divider starting at 270 pixels.
     */
    private void initComponents()
    {
        noteLabel.setFont(UIConstants.MESSAGEBOX_STATUS_FONT);
        fileNameLabel.setFont(UIConstants.TABLE_DIRTY_FONT);
        loopCheckBox.setForeground(UIConstants.DIM_GRAY);
        noteLabel.setForeground(UIConstants.INDIAN_RED);
        fileNameLabel.setForeground(UIConstants.DIM_GRAY);
        iterationLabel.setForeground(UIConstants.ROYAL_BLUE);
        iterationCountValueLabel.setForeground(Color.RED);
        statusLabel.setForeground(UIConstants.ROYAL_BLUE);
        statusValueLabel.setForeground(Color.RED);
        outputPanel.setBackground(Color.WHITE);
        runPanel.setBackground(Color.WHITE);
        loopCheckBox.setBackground(Color.WHITE);
        saveInfoPanel.setBackground(Color.WHITE);
        statusPanel.setBackground(Color.WHITE);

        // A light gray line with white padding of 5 top, 2 left, 20 bottom and 20 right, wrapped
        // by an outer 5-pixel white line around the two tables.
        Border insideBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY),
                                                                 BorderFactory.createMatteBorder(5, 2, 20, 20, Color.WHITE));
        outputPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Color.WHITE, 5), insideBorder));
        runPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY), "Run", 0, 0, font1,
                                                            UIConstants.ROYAL_BLUE));
        saveInfoPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(UIConstants.LIGHT_GRAY), "Save RAM Output As", 0,
                                                                 0, font1, UIConstants.ROYAL_BLUE));

        // table panels
        outputASelectsScrollPane.setViewportView(outputTableA);
        outputBSelectsScrollPane.setViewportView(outputTableB);

        // output A and B tables
        outputPanel.setLayout(new GridLayout(1, 2, 5, 0));

        // GridLayout(1, 2) puts the A and B select panels side by side at equal width with a
        // 5-pixel gap.
        outputPanel.add(layoutCurrentOutputSelects(aTableLabel, outputTableA, outputASelectsScrollPane));
        outputPanel.add(layoutCurrentOutputSelects(bTableLabel, outputTableB, outputBSelectsScrollPane));

        // run panel
        layoutRunPanel();

        // save info panel
        fileNameLabel.setHorizontalAlignment(SwingConstants.LEADING);

        layoutSaveInfoPanel();

        // bottom panel
        layoutBottomComponents();

    		topScrollPane.setViewportView(topPanel);
    	    splitPane.setTopComponent(topScrollPane);
    	    splitPane.setBottomComponent(bottomPanel);
            splitPane.setDividerLocation(270);
    	    setLayout(new BorderLayout());
    	    add(splitPane, BorderLayout.CENTER);
    }//initComponents()

    /**
     * Returns a panel with the label on a gray strip in row 0 and the table in row 1, both
     * stretched to the panel's width.
     */
    private JPanel layoutCurrentOutputSelects(JLabel label, JTable table, JScrollPane scrollPane)
    {
        JPanel panel = new JPanel();

        // Minimum and preferred size are both fixed at 300 by 90 pixels, so the A and B panels
        // match.
        panel.setMinimumSize(new Dimension(300, 90));
        panel.setPreferredSize(new Dimension(300, 90));

        // set up layout for this panel with relative sizes
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        panel.setLayout(gridbag);
        panel.setBackground(Color.WHITE);

        // initialize common table properties here
        table.setBorder(BorderFactory.createMatteBorder(0, 1, 1, 1, UIConstants.LIGHT_SKY_BLUE));
        table.setGridColor(UIConstants.LIGHT_SKY_BLUE);
        table.setRowHeight(22);
        table.setFont(UIConstants.TABLE_HEADER_FONT);
        table.setForeground(UIConstants.DIM_GRAY);

        // fill in both directions, anchored to the top left
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1;
        constraints.anchor = GridBagConstraints.NORTHWEST;

        JPanel labelPanel = new JPanel();

        labelPanel.setBackground(Color.LIGHT_GRAY);
        label.setForeground(Color.BLACK);
        label.setFont(UIConstants.TABLE_HEADER_FONT);
        label.setHorizontalTextPosition(SwingConstants.LEFT);
        labelPanel.add(label);

        // properties for top row label
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.WEST;
        constraints.gridy = 0;
        gridbag.setConstraints(labelPanel, constraints);
        panel.add(labelPanel);

        // properties for bottom row "table"
        constraints.gridy = 1;
        gridbag.setConstraints(table, constraints);
        panel.add(table);

        return panel;
    }

    /**
     * Lays out three rows. The spinner and the "(times)" label come first; REMAINDER on the label
     * ends that row, and the loop box reuses the same constraints, so it sits alone on the second
     * row. Run and Cancel share the third row.
     */
    private void layoutRunPanel()
    {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        runPanel.setLayout(gridbag);

        // top row panel
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.insets = new Insets(0, 5, 2, 5);
        gridbag.setConstraints(numRunsSpinner, constraints);

        runPanel.add(numRunsSpinner);

        constraints.insets = new Insets(0, 0, 2, 5);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(timesLabel, constraints);

        runPanel.add(timesLabel);

        gridbag.setConstraints(loopCheckBox, constraints);
        runPanel.add(loopCheckBox);
            
        // bottom row panel
        constraints.fill = GridBagConstraints.NONE;
        // RELATIVE makes Run the next-to-last cell, so Cancel, with REMAINDER, closes the row; the
        // wider insets set Cancel apart.
        constraints.gridwidth = GridBagConstraints.RELATIVE;
        gridbag.setConstraints(runButton, constraints);
        runPanel.add(runButton);

        constraints.insets = new Insets(0, 15, 0, 25);
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        gridbag.setConstraints(cancelButton, constraints);
        runPanel.add(cancelButton);

    }//layoutRunPanel()

    /**
     * Stacks the note, the current file name and the change button in rows 0, 1 and 2, anchored to
     * the top left.
     */
    private void layoutSaveInfoPanel()
    {
        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();

        saveInfoPanel.setLayout(gridbag);
        constraints.insets = new Insets(1, 1, 5, 1);
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.gridy = 0;
        constraints.weightx = 1;
        gridbag.setConstraints(noteLabel, constraints);
        saveInfoPanel.add(noteLabel);
        constraints.gridy = 1;
        constraints.weightx = 1;
        gridbag.setConstraints(fileNameLabel, constraints);
        saveInfoPanel.add(fileNameLabel);
        constraints.gridy = 2;
        gridbag.setConstraints(changeFileButton, constraints);
        saveInfoPanel.add(changeFileButton);
    }

    /**
     * Puts the status line (iteration count and status text, separated by a spacer label) at the
     * top of the bottom pane, with the RAM output table filling the rest.
     */
    private void layoutBottomComponents()
    {
    	statusPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
        statusPanel.add(iterationLabel);
        statusPanel.add(iterationCountValueLabel);
        statusPanel.add(new JLabel("                  "));
        statusPanel.add(statusLabel);
        statusPanel.add(statusValueLabel);
        bottomPanel.setLayout(new BorderLayout());
        bottomPanel.add(statusPanel, BorderLayout.NORTH);
        bottomPanel.add(ramOutput, BorderLayout.CENTER);
    }

    /**
     * Builds the top area grid. The select tables (4 rows high) and the run panel (3 rows high)
     * sit side by side, with a white filler taking the rest of the width on the right. The Reset
     * and Read buttons go under the run panel, and the save panel goes in the bottom row.
     */
    private void layoutComponents()
    {
				// set up layout for this panel with relative sizes
				GridBagLayout gridbag = new GridBagLayout();
				GridBagConstraints constraints = new GridBagConstraints();

				topPanel.setLayout(gridbag);

		    // top row panels
			// horizontal & vertical fill
	 		constraints.fill = GridBagConstraints.BOTH;
			constraints.gridheight = 4;
			constraints.weightx = .25;
			constraints.weighty = .25;
			gridbag.setConstraints(outputPanel, constraints);

			topPanel.add(outputPanel);
			constraints.gridheight = 3;
			gridbag.setConstraints(runPanel, constraints);
			topPanel.add(runPanel);
			
			// dummy panel taking up the remaining space on the right
			JPanel dummyPanel = new JPanel();
			dummyPanel.setBackground(Color.WHITE);
			
			constraints.weightx = 1;
			constraints.weighty = 1;
			constraints.gridheight = 5;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			gridbag.setConstraints(dummyPanel, constraints);
			topPanel.add(dummyPanel);

			// ResetRAM Read RAM buttons
			JPanel buttonPanel = new JPanel();
			buttonPanel.setBackground(Color.WHITE);
			buttonPanel.add(resetButton);
			buttonPanel.add(readButton);
			
			// Explicit gridx and gridy place the buttons at column 1, row 3, the cell the run
			// panel's height of 3 leaves free below it; the save panel then goes to column 0, row
			// 4.
			constraints.gridx = 1;
			constraints.gridy = 3;
			constraints.gridheight = 1;
			constraints.weightx = 0;
			constraints.gridwidth = GridBagConstraints.RELATIVE;			
			gridbag.setConstraints(buttonPanel, constraints);
			topPanel.add(buttonPanel);
			
			// save info panel in the bottom row
			constraints.gridx = 0;
			constraints.gridy = 4;
			gridbag.setConstraints(saveInfoPanel, constraints);
			topPanel.add(saveInfoPanel);

    } // layoutComponents()

    /**
     * Run and Read both go through DoRead but set the mode fields first; Reset acts on the device
     * directly, and Cancel stops the current worker.
     */
    private void addListeners()
    {
			runButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
			    // Run takes its settings from the spinner and the loop box; runButtonClicked makes
			    // the worker wait for the RAM to fill before each read.
			    loopForever = loopCheckBox.isSelected();  
					numIterations = (Integer)numRunsSpinner.getValue();
			    runButtonClicked = true;
					DoRead();											
				}
			});	
			readButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
			    // Read is a single pass with no wait: with runButtonClicked false, the worker
			    // treats the RAM as full and reads it at once.
			    loopForever = false;  
			    numIterations = 1;
			    runButtonClicked = false;
					DoRead();											
				}
			});				
			resetButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					// Runs on the event thread; register errors are only logged to file, and no
					// status is shown.
					try
					{
						resetRam();
					} 
					catch (PdeRegisterAccessException e1)
					{
						PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
					}
					catch (RemoteException e1)
					{
						PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
					}
					catch (DeviceProxyException e1)
					{
						PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, e1);
					}
				}
			});			
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					// cancel(true) also interrupts the worker thread, so a sleep in progress ends
					// early; the loops then see isCancelled at their next check and stop.
					operationCancelled = true;
				    if(backgroundWorker != null) {
				    	backgroundWorker.cancel(true);
				    }
				}
			});			
			// Over the Cancel button the default cursor is shown; leaving the button brings back
			// the wait cursor, but only while a run is active.
			cancelButton.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent e)
				{
					// back to default
			        setCursor(Cursor.getDefaultCursor());
				}
				public void mouseExited(MouseEvent e)
				{
				    if(running)
					setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				}
			});			
			loopCheckBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e)
				{
					// Looping ignores the count, so the spinner is disabled while the box is
					// ticked.
					numRunsSpinner.setEnabled(!loopCheckBox.isSelected());
				}
			});
			// Appends ".txt" to the chosen name when it is missing, makes the path absolute, shows
			// it, and saves it under the ProbeTraceFile setting, which initializeForm reads back
			// next time.
			changeFileButton.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
				    PdeFileChooser dlg = new PdeFileChooser();
				    dlg.setAcceptAllFileFilterUsed(false);
				    dlg.setDialogTitle("Save Trace");
				    dlg.setFileFilter(new FileNameExtensionFilter("Trace file name (*.txt)", "txt"));
					if(dlg.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
					  {
					    File file = dlg.getSelectedFile();
					    String fileName = file.getPath();
					    if(!fileName.endsWith(".txt"))
					      fileName = fileName + ".txt";
					    try
					      {
					    	  txtFileName = fileName;
							txtFileName = new File(fileName).getAbsolutePath();
							fileNameLabel.setText(txtFileName);
						    PdeMgrFactory.getInstance().getAppSettingManager().insertObjectAtKey(PdeApplicationSettingMgr.ApplicationSettingType.ProbeTraceFile, txtFileName);
							
					      }
					    catch (Exception ne)
					      {
						    PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "Unable to save file.", ne);
					      }
					  }
				}
			});

    }//addListeners()

	/**
	 * Also switches each input control, since a container's setEnabled does not reach its
	 * children.
	 */
	public void setEnabled(boolean enabled)
    {
		super.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
		changeFileButton.setEnabled(enabled);
		loopCheckBox.setEnabled(enabled);
		numRunsSpinner.setEnabled(enabled);
		readButton.setEnabled(enabled);
		resetButton.setEnabled(enabled);
		runButton.setEnabled(enabled);
    }

    /**
     * Shared path for Run and Read: checks the file name, asks before overwriting, opens the trace
     * file, writes its header, then starts a new worker. Nothing runs if the name is blank, the
     * user declines, or the file cannot be opened.
     */
    private void DoRead()
    {
    	if((txtFileName != null) && (!txtFileName.trim().equals("")))
	   {
			File txtFile = new File(txtFileName);
			// Only checked when the file exists; any answer but Yes, including closing the dialog,
			// stops the run.
			int overwriteFile = 1;
			
			if(txtFile.exists())
			{
			    overwriteFile = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(),"The file " + txtFileName + " already exists. Would you like to overwrite the file?", "PDE", JOptionPane.YES_NO_OPTION);
		
				if(overwriteFile != JOptionPane.YES_OPTION)
				    return;
			}

			try
			{
			    // Passing false truncates the file, so each run replaces the previous trace.
			    txtwriter = new PrintWriter(new FileWriter(txtFileName, false)); //true appends
			}
			catch (IOException ex)
			{
			    txtwriter = null;
			    PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "Unable to open " + txtFileName + ". Please ensure that the file is not in use by some other application.", ex);
			    return;
			}

			
			// The header's column line lists the fourteen fields in the order updateTable writes
			// them, including the raw 32-bit words that the on-screen table leaves out.
			txtwriter.write("***Probe Mode Trace***");	
			txtwriter.println();
			txtwriter.write("Device:" + Integer.toHexString(device.getKey().getPciDeviceId()).toUpperCase() + "-" + Integer.toHexString(device.getKey().getPciRevision()).toUpperCase());
			txtwriter.println();
			txtwriter.write("+++++++++++++++++++++++++++++++++++WARNING!!!++++++++++++++++++++++++++++++++++");	
			txtwriter.println();
			txtwriter.write("++++++++++++++++++++++DO NOT MODIFY THE FORMAT OF THIS FILE++++++++++++++++++++");
			txtwriter.println();
			txtwriter.write("------------------------------------------------------------------------------------------------------");
			txtwriter.println();
			// The string already ends in a newline, so the println after it leaves a blank line
			// before the dashes.
			txtwriter.write("Sample# PrbA_RAM_Reg_Values PrbA_Data PrbA_LTSSM_State PrbA_Rx_State_Name PrbA_Serdes_Pwr_State_Name Sample# PrbB_RAM_Reg_Values PrbB_Data PrbB_LTSSM_State PrbB_Rx_State_Name PrbB_Serdes_Pwr_State_Name Cycle_Count Increment_Unit\n");
			txtwriter.println();
			txtwriter.write("------------------------------------------------------------------------------------------------------");	
			txtwriter.println();
			// doInBackground runs the capture loop off the event thread. done runs on the event
			// thread afterwards, including after a cancel, and reports the outcome in the form
			// manager's status box before closing the file.
			backgroundWorker = new SwingWorker<Void, Void>() {

				@Override
				protected Void doInBackground() throws Exception {
					backgroundWorkerDoWork();
					return null;
				}
				
			    @Override
			    protected void done()
			    {
			    	String message = "";
			    	if (isCancelled()){
			    		message = "Operation stopped by the user!";
			    	} else {
			    		message = "Run Complete!";
			    	}
					PecFormManager.getMgr().setStatusMessageBoxMessage(message);
					PecFormManager.getMgr().showStatusMessageBox(true, 1000);			    	
			    	cleanup();
			    }

			};		
			
			// Runs on the event thread when the worker's state becomes DONE and sets the status
			// label from operationCancelled. cleanup runs here as well as in done, and closing an
			// already closed PrintWriter has no effect.
			backgroundWorker.addPropertyChangeListener(new PropertyChangeListener()
			{
	
				@Override
				public void propertyChange(PropertyChangeEvent evt)
				{
					if(evt.getPropertyName().equalsIgnoreCase("state") && evt.getNewValue() == SwingWorker.StateValue.DONE)
					{
						setStatus ("Clearing registers...");
						PecFormManager.getMgr ().resetProgress();
						cleanup();
						if(operationCancelled)
						{
							setStatus ("Operation cancelled by user.");
						}
						else
						{
							setStatus ("Run Complete!");
						}
					}
				}
	
		    });			
			
			// Clears the old rows and marks the run active before the worker starts.
			ramOutput.tableModel.clearRows();
			running = true;
			backgroundWorker.execute();
		}else
		{
			PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.BOTH, "Please set a filename for your .txt file");
		}
    }
    
    /**
     * Ends a run by clearing the run flags and closing the trace file; the field keeps the closed
     * writer until the next DoRead replaces it.
     */
    private void cleanup()
    {
	running = false;
	runButtonClicked = false;
	if (txtwriter != null)
	    txtwriter.close();
    }
    
    /**
     * Reloads the select tables only for a connected device; with no device, or an offline one,
     * the tables stay as they are.
     */
    public void refreshTab(java.util.List<String> values) 
    {
       if (device != null && 
    		device.getAccessMode() != PdeDevice.PdeDeviceAccessMode.OFFLINE)
		{
    	   setDefaults(values);
		}
    
    }
    
    /**
     * Needs exactly eight values: the first four fill column 1 of the A table and the next four
     * fill the B table, in outLabels row order. Any other count leaves both tables and both flags
     * unchanged.
     */
    private void setDefaults(java.util.List<String> values)
    {
		if (values.size() != 8)
		     return;

    		int i;

		for(i=0; i<4 && i < values.size(); i++)
		{
		    outputTableAModel.setValueAt(values.get(i), i, 1);
		}

		// i carries on from 4, so values 4 to 7 land in B rows 0 to 3.
		for(int j=0; j<4 && i < values.size(); j++, i++)
		{
		    outputTableB.setValueAt(values.get(i), j , 1);
		}

		// PHY A decoding is on for a channel when its Module cell contains "PHY A" and its Signal
		// cell starts with "0". For example, module "HS0 PHY A" with signal "0x1" turns it on,
		// while signal "1" turns it off.
		if (outputTableAModel.getValueAt(1,1).toString().contains ("PHY A") && outputTableAModel.getValueAt(3,1).toString().startsWith("0"))
		    prbAPhyAEnabled = true;
			else
		    prbAPhyAEnabled = false;

		if (outputTableBModel.getValueAt(1,1).toString().contains ("PHY A") && outputTableBModel.getValueAt(3,1).toString().startsWith("0"))
		    prbBPhyAEnabled = true;
			else
		    prbBPhyAEnabled = false;

		ramOutput.setDefaultTableView();
    }
    
    /**
     * Worker body. Each pass resets the RAM, writes an iteration header, waits for the RAM to fill
     * when Run was used, then reads and logs it. Any exception ends the loop and is logged, after
     * which the buttons are enabled again.
     */
    private void backgroundWorkerDoWork()
    {
	// Cleared here so that a Cancel from an earlier run does not mark this one as cancelled.
	operationCancelled = false;
	if (device == null)
	    return;
	
	runButton.setEnabled (false);
	readButton.setEnabled (false);
	resetButton.setEnabled (false);

	try
	{
	    int i = 1;
			boolean ramFull = false;
			int iteration = 1;
			
		    // In loop mode i is never advanced, so the loop runs until the worker is cancelled.
		    // Otherwise the count is the one the button set: the spinner's for Run, 1 for Read.
		    while (i <= numIterations)
		    {			
			// Checked once at the top of each pass, so a cancel during readRam takes effect only
			// when the next pass begins.
			if (backgroundWorker.isCancelled())
				{
			    	setStatus ("Operation cancelled by user!");
			    	break;
				}
				
			int j = 0;
			// resetRam runs at the start of every pass, before the trigger wait; its errors escape
			// to the outer catch and end the whole run.
			resetRam();
			ramFull = false;
		    txtwriter.println("\n-----------------------------------------------------------------------------------");
			txtwriter.println("Iteration - "+ iteration);
			txtwriter.println("-----------------------------------------------------------------------------------\n");
			setIterationLabel (Integer.toString (iteration));
				
		    // Polls the control register every 100 ms until bit 31 is set or the run is cancelled.
		    // There is no timeout, so without a trigger only Cancel ends the wait.
		    if(runButtonClicked) 
		    {
		    	setStatus ("Waiting for trigger...");
				while (true)
				{
				    if (backgroundWorker.isCancelled())
				    {
				    	setStatus ("Operation cancelled by user!");
				    	break;
				    }
		
				    long reg = 0;
				    try
				    {
						reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG);
				    }
				    catch (Exception e)
				    { 
				    	// A failed read counts as 0, and a read of 0xCCCCCCCC is also turned into
				    	// 0, so neither can report the RAM as full.
				    	reg = 0;}
				    if (reg == 0xccccccccL) reg = 0;
				    
				    // Bit 31 alone decides fullness; for example, 0x80000102 gives 1 after the
				    // shift, and 0x00000102 gives 0.
				    if (((reg & 0x80000000L) >> 31) == 1)
						ramFull = true;

				    if (ramFull == true)
				    {
				    	setStatus ("RAM full");
						break;
				    }
		
				    // 100ms delay
				    try 
				    {
				    	Thread.sleep(100);
				    }
				    catch (InterruptedException ie) 
				    {
				    	//Do Nothing
				    }
		
				    j++;
				}///while (true)
		    }
			else
			{
			    // Read mode skips the wait and treats the RAM as ready.
			    ramFull = true;
			}
		
		    // When the wait ended through a cancel, ramFull stays false and the pass reports no
		    // data; the check at the top of the next pass then stops the loop.
		    if (ramFull)
		    {
		    	// readRam logs its own errors, so a failed read still moves on to the next pass.
		    	setStatus ("Reading RAM...");
		    	
		    	readRam();
		    	setIterationLabel (Integer.toString (iteration));
		    }
		    else
		    {
				setStatus ("No Data in RAM...");
		    	
				// Outside loop mode the pass pauses one second before it is counted; in loop mode
				// the next pass starts at once.
				if(!loopForever)
		    	{
		    		try 
		    		{
		    			Thread.sleep(1000);
		    		}
		    		catch (InterruptedException ie) 
		    		{
			    		//Do Nothing
		    		}
				}
		    }
		
		    // Only counted passes advance i: Run with a count of 3 ends after iterations 1, 2 and
		    // 3. iteration keeps numbering every pass for the file and the label.
		    if (!loopForever)
		    {
		    	i++;
		    }
			iteration++;

		}///while (i <= numIterations)
	}///Try
	catch (Exception ex)
	    {
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, ex);
	    }


	// Done
	runButton.setEnabled (true);
	readButton.setEnabled (true);
	resetButton.setEnabled (true);
	
    }
	/**
	 * Reads probe A, probe B and the count buffer, RAM_DEPTH words each, then awaits the table
	 * update. Errors are logged here rather than thrown.
	 */
	private void readRam() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		// Words come from repeated reads of a single buffer register per channel, RAM_DEPTH reads
		// each, so the read order is the sample order.
		int ptr = 0;
		long reg = 0;
		
		PrbA = new long[RAM_DEPTH];
	    PrbB = new long[RAM_DEPTH];
	    usCnt = new long[RAM_DEPTH];
	    
	    try
	    {
			// bit 8 of the control register selects the cycle count unit
			reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG);
			// Bit 8 set selects "64ns" and clear selects "1us"; for example, a control value of
			// 0x104 gives 64ns.
			long value = reg & 0x100;
			if (value == 0x100)
			    cycleCountUnit = "64ns";
			else
			    cycleCountUnit = "1us";
	
			setStatus ("Resetting read pointer");		
			// Writing bit 2 into the control register is the step reported as resetting the read
			// pointer; the same read-modify-write is repeated before each of the three buffers.
			device.writeMmapRegister(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG, reg | 0x4);
			reg = 0;

		    long      reg_offset;

			reg_offset = PRB_A_BUF_RAM_REG;

			setStatus ("Reading RAM for Probe OutA");
			for(ptr=0; ptr<RAM_DEPTH; ptr++)
		    {
				reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + reg_offset);
				// Deneb words have their 16-bit halves swapped. As a long, 0x12345678 becomes
				// 0x123456781234; its low 32 bits, printed with the 0xffffffff mask, are
				// 0x56781234, and its 18-bit data field is 0x01234.
				if (device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.DenebDeviceFamily) {
				    PrbA[ptr] = ((reg << 16) | (reg >> 16));
				} else {
				    PrbA[ptr] = reg;
				}
		    }
	
			// Re-reads the control register so bit 2 is set on its current value before the B
			// buffer is read.
			reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG);
			device.writeMmapRegister(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG, reg | 0x4);
			reg = 0;
	
			reg_offset = PRB_B_BUF_RAM_REG;
	
			setStatus ("Reading RAM for Probe OutB");	
			for(ptr=0; ptr<RAM_DEPTH; ptr++)
		    {
				reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + reg_offset);
				if (device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.DenebDeviceFamily) {
				    PrbB[ptr] = ((reg << 16) | (reg >> 16));
				} else {
				    PrbB[ptr] = reg;
				}
		    }
	
			setStatus ("RAM Read ...Done");	
	    
			// updateTable keeps only the low 10 bits of each count word, so counts range from 0 to
			// 1023 in cycleCountUnit.
			reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG);
			device.writeMmapRegister(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG, reg | 0x4);
			reg = 0;
	
			reg_offset = PRB_BUF_CNT_REG;
	
			setStatus ("Reading RAM Count Register ");	
			for(ptr=0; ptr<RAM_DEPTH; ptr++)
		    {
				reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + reg_offset);
				if (device.getKey().getDeviceFamily() == PdeDevice.PdeDeviceFamily.DenebDeviceFamily) {
				    usCnt[ptr] = ((reg << 16) | (reg >> 16));
				} else {
				    usCnt[ptr] = reg;
				}
		    }
			
			setStatus ("Reading RAM Count Register... Done");	
			//This updates the table model with values read from RAM. 
			updateTable();
			
	    }
	    catch (Exception ex)
	    {
			Constants.LOGGER.log(java.util.logging.Level.SEVERE,"Error", ex);
	    }
	}
	
    /**
     * The worker thread calls this, so the text is posted to the event thread with invokeLater
     * rather than set on the label directly.
     */
    private void setStatus (final String msg)
    {
    	SwingUtilities.invokeLater(new Runnable()
    	{
    		public void run()
    		{
    			statusValueLabel.setText (msg);
    		}
    	});
    }

 /**
  * Posts the iteration text to the event thread for the same reason as setStatus.
  */
 private void setIterationLabel (final String msg)
    {
    	SwingUtilities.invokeLater(new Runnable()
    	{
    		public void run()
    		{
    			iterationCountValueLabel.setText (msg);
    		}
    	});

    }


    /**
     * Builds the rows from the arrays and the unit that the latest readRam set; all three arrays
     * hold RAM_DEPTH words.
     */
    private void updateTable() throws InterruptedException, InvocationTargetException
    {
    // The table model and the trace file are both written on the event thread, and the worker
    // waits for it before it writes the next pass's header and reads the RAM again. Errors here
    // are logged and end the rest of the rows.
    SwingUtilities.invokeAndWait(new Runnable()
    {
	public void run()
	{
	    try {
	    	int i;
	    	ramOutput.tableModel.clearRows();
	    	
	    	for(i=0; i<RAM_DEPTH; i++)
	    	{
	    		
	    		int j=0;
				
				String[] cells = new String[12];
				cells[j++] = Integer.toString(i);
				// The data field is the low 18 bits, printed as five hex digits; for example,
				// 0x21301 keeps all of it, and 0x7FFFF becomes 3FFFF.
				cells[j++] = String.format("%05X", (PrbA[i] & 0x3ffff));
				String encodingNameA = "-";
				String rxNameA = "-";
				String serdesPwrNameA = "-";

				// With PHY A decoding on, the 18 bits split into the state code (bits 0-11), the
				// RX state (bits 12-15) and the SerDes power state (bits 16-17). For example,
				// 0x21301 gives code 0x301 "L0_Active", RX 1 "RX_L0_ST" and power 2 "P1". A code
				// missing from its map, or decoding turned off, leaves "-".
				if (prbAPhyAEnabled)
				{
				    long value = PrbA[i] & 0x00fff;
				    if (StateEncodingMap.containsKey (value))
				    {
					encodingNameA = StateEncodingMap.get (value);
				    }
				    value = (PrbA[i] & 0x0f000) >> 12;
				    if (RxStateMap.containsKey (value))
				    {
					rxNameA = RxStateMap.get (value);
				    }
				    value = (PrbA[i] & 0x30000) >> 16;
				    if (SerdesPwrStateMap.containsKey (value))
				    {
					serdesPwrNameA = SerdesPwrStateMap.get (value);			
				    }
				}
				
				cells[j++] = encodingNameA;
				cells[j++] = rxNameA;
				cells[j++] = serdesPwrNameA;
				
				// The B half repeats the sample index, matching the two Sample# columns of the
				// file header.
				cells[j++] = Integer.toString(i);
				cells[j++] = String.format("%05X", (PrbB[i] & 0x3ffff));
				String encodingNameB = "-";
				String rxNameB = "-";
				String serdesPwrNameB = "-";

				// B uses the same field split and the same maps as A, gated by prbBPhyAEnabled.
				if (prbBPhyAEnabled)
				{
				    long value = PrbB[i] & 0x00fff;
				    if (StateEncodingMap.containsKey (value))
				    {
					encodingNameB = StateEncodingMap.get (value);
				    }
				    value = (PrbB[i] & 0x0f000) >> 12;
				    if (RxStateMap.containsKey (value))
				    {
					rxNameB = RxStateMap.get (value);
				    }
				    value = (PrbB[i] & 0x30000) >> 16;
				    if (SerdesPwrStateMap.containsKey (value))
				    {
					serdesPwrNameB = SerdesPwrStateMap.get (value);			
				    }
				}

				cells[j++] = encodingNameB;
				cells[j++] = rxNameB;
				cells[j++] = serdesPwrNameB;

				// The count field is the low 10 bits; for example, 0x5403 gives 3, and 0x07FF
				// gives 1023.
				cells[j++] = Long.toString(usCnt[i] & 0x3ff);
				cells[j++] = cycleCountUnit;
			    ramOutput.tableModel.addRow(cells);

			    // Each file line adds the full 32-bit word before each data field. State names are
			    // right-aligned to 20 characters, RX names to 15 and power names to 5, so columns
			    // line up for names within those widths.
			    txtwriter.println(
			              String.format("%1$4s", Integer.toString (i)) + SPACER +
			              String.format("%08X", (PrbA[i] & 0xffffffffl)) + SPACER +
			              String.format("%05X", (PrbA[i] & 0x3ffff)) + SPACER +
			              String.format("%1$20s", encodingNameA) +
			              String.format("%1$15s", rxNameA) + SPACER +
			              String.format("%1$5s", serdesPwrNameA) + SPACER +
			              String.format("%1$4s", Integer.toString (i)) + SPACER +
			              String.format("%08X", (PrbB[i] & 0xffffffffl)) + SPACER +
			              String.format("%05X", (PrbB[i] & 0x3ffff)) + SPACER +
				      String.format("%1$20s", encodingNameB) +
				      String.format("%1$15s", rxNameB) + SPACER +
				      String.format("%1$5s", serdesPwrNameB) + SPACER +
			              Long.toString (usCnt[i] & 0x3FF) + SPACER +
				      cycleCountUnit);
			    
	    	    }
	    		
	    	    // Drops any row selection left over after the rows are rebuilt.
	    	    ramOutput.table.clearSelection();
			}
			catch (Exception ex)
			{
			    Constants.LOGGER.log(java.util.logging.Level.SEVERE,"Error", ex);
			}
	    }
    });
    
    }
    
    /**
     * Sets bit 1 of the control register and bit 9 of the internal output count register, each by
     * read-modify-write so the other bits keep their values. Errors go to the caller: the Reset
     * button logs them, and the worker ends its run on them.
     */
    private void resetRam() throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		long reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG);
		
		reg |= 0x002;

		device.writeMmapRegister(parentForm.getStationBaseAddress() + PRB_RAM_CTL_REG, reg);

		reg = device.readMmapRegisterDirect(parentForm.getStationBaseAddress() + INTERNAL_PRB_OUT_CNT_REG);

		reg |= 0x200;

		device.writeMmapRegister(parentForm.getStationBaseAddress() + INTERNAL_PRB_OUT_CNT_REG, reg);
	}
    

    /**
     * Pairs each select label with the name of a control.
     */
    private String[][] sirius_signal_port_sels = 
    {
	{"HS0 PHY A Select", "hs0phySelANumericUpDown"},
	{"HS0 PHY B Select", "hs0phySelBNumericUpDown"},
	{"HS0 DLL A Select", "hs0dllSelANumericUpDown"},
	{"HS0 ACCM A Select", "hs0accmSelANumericUpDown"},
	{"HS1 PHY A Select", "hs1phySelANumericUpDown"},
	{"HS1 PHY B Select", "hs1phySelBNumericUpDown"},
	{"HS1 DLL B Select", "hs1dllSelANumericUpDown"},
	{"HS1 ACCM A Select", "hs1accmSelANumericUpDown"},
	{"SOPS A Select", "sopsSelANumericUpDown"},
	{"SOPS B Select", "sopsSelBNumericUpDown"},
	{"TIC A Select", "ticSelANumericUpDown"},
	{"TIC B Select", "ticSelBNumericUpDown"},
	{"TEC SCH A Select", "tecSchSelANumericUpDown"},
	{"TEC SCH B Select", "tecSchSelBNumericUpDown"},
	{"TEC RDR A Select", "tecRdrSelANumericUpDown"},
	{"TEC RDR B Select", "tecRdrSelBNumericUpDown"},
	{"INCH A Select", "inchSelANumericUpDown"},
	{"INCH B Select", "inchSelBNumericUpDown"},
	{"RCLK 0 Output A Select", "rclk0SelANumericUpDown"},
	{"RCLK 1 Output A Select", "rclk1SelANumericUpDown"},
	{"RCLK 2 Output A Select", "rclk2SelANumericUpDown"},
	{"RCLK 3 Output A Select", "rclk3SelANumericUpDown"},
	{"TEC SQM A Select", "tecSqmSelANumericUpDown"},
	{"TEC SQM B Select", "tecSqmSelBNumericUpDown"},
	{"TIC DMA A Select", "ticdmaSelANumericUpDown"},
	{"TIC DMA B Select", "ticdmaSelBNumericUpDown"},
	{"HS0 PHY A Port Select", "hs0phyPortSelANumericUpDown"},
	{"HS0 PHY B Port Select", "hs0phyPortSelBNumericUpDown"},
	{"HS0 DLL A Port Select", "hs0dllPortSelANumericUpDown"},
	{"HS0 ACCM A Port Select", "hs0accmPortSelANumericUpDown"},
	{"HS1 PHY A Port Select", "hs1phyPortSelANumericUpDown"},
	{"HS1 PHY B Port Select", "hs1phyPortSelBNumericUpDown"},
	{"HS1 DLL A Port Select", "hs1dllPortSelANumericUpDown"},
	{"HS1 ACCM A Port Select", "hs0accmPortSelANumericUpDown"},
	{"SOPS A Port Select", "sopsPortSelANumericUpDown"},
	{"SOPS B Port Select", "sopsPortSelBNumericUpDown"},
	{"TIC A Port Select", "ticPortSelANumericUpDown"},
	{"TIC B Port Select", "ticPortSelBNumericUpDown"},
	{"TEC SCH A Port Select", "tecSchPortSelANumericUpDown"},
	{"TEC SCH B Port Select", "tecSchPortSelANumericUpDown"},
	{"TEC RDR A Port Select", "tecRdrPortSelANumericUpDown"},
	{"TEC RDR B Port Select", "tecRdrPortSelBNumericUpDown"},
	{"INCH A Port Select", "inchPortSelANumericUpDown"},
	{"INCH B Port Select", "inchPortSelBNumericUpDown"},
	{"TEC SQM A Port Select", "tecSqmPortSelANumericUpDown"},
	{"TEC SQM B Port Select", "tecSqmPortSelBNumericUpDown"},
	{"CHIME Output A", "chimeSelANumericUpDown"},
	{"CHIME Output B", "chimeSelBNumericUpDown"},
	{"RESET Output A", "resetSelANumericUpDown"},
	{"RESET Output B", "resetSelBNumericUpDown"},
	{"EEPROM Output A", "eepSelANumericUpDown"},
	{"I2C Output A", "i2cSelANumericUpDown"},
	{"SHPC Output A", "shpcSelANumericUpDown"},
	{"SHPC Output B", "shpcSelBNumericUpDown"}
    };

    /**
     * Default LTSSM state names, keyed by three hex digits that match the 12-bit state field; used
     * for every family without its own table.
     */
    private String[][] phya_encoding = {
	{"000", "DET_Quiet"},
	{"001", "DET_Active"},
	{"002", "DET_Rate"},
	{"003", "DET_Wait12"},
	{"004", "DET_P1_Req"},
	{"005", "DET_Donest"},
	{"006", "DET_P0_Req"},
	{"007", "DET_RateOK"},
	{"100", "POL_Idle"},
	{"101", "POL_P0_Req"},
	{"103", "POL_Active"},
	{"106", "POL_Done"},
	{"107", "POL_Cfg"},
	{"10A", "POL_TxEIOS"},
	{"10B", "POL_Compl"},
	{"10E", "POL_Eidle"},
	{"10F", "POL_Speed"},
	{"200", "CFG_Idle"},
	{"201", "CFG_LW_Start_dn"},
	{"202", "CFG_LN_Wait_dn"},
	{"203", "CFG_LW_Accpt_dn"},
	{"204", "CFG_Tx_idle"},
	{"206", "CFG_LN_Accpt_dn"},
	{"207", "CFG_Complete_dn"},
	{"208", "CFG_LN_Wait_up"},
	{"20C", "CFG_LN_Accpt_up"},
	{"20E", "CFG_Done_st"},
	{"210", "CFG_LW_Start_up"},
	{"211", "CFG_XlnkArb_won_"},
	{"212", "CFG_TxEIEOS"},
	{"218", "CFG_LW_Accpt_up"},
	{"21C", "CFG_Complete_up"},
	{"300", "L0_Idle"},
	{"301", "L0_Active"},
	{"302", "L0_L0s"},
	{"303", "L0_TxEIOS"},
	{"307", "L0_L1"},
	{"309", "L0_Recovery"},
	{"30B", "L0_L2"},
	{"30D", "L0_ActRec"},
	{"400", "REC_Idle"},
	{"401", "REC_RcvrLock"},
	{"402", "REC_TxEIOS"},
	{"403", "REC_RcvrCfg"},
	{"407", "REC_Speed"},
	{"408", "REC_TxEIEOS"},
	{"409", "REC_Reset"},
	{"40A", "REC_Disable"},
	{"40B", "REC_TxIdle"},
	{"40C", "REC_ErrCfg"},
	{"40E", "REC_ErrDet"},
	{"500", "LB_Idle"},
	{"501", "LB_Entry"},
	{"502", "LB_SlvEntry"},
	{"504", "LB_MstEntry"},
	{"506", "LB_TxEIOS"},
	{"509", "LB_ActMst"},
	{"50A", "LB_ActSlv"},
	{"50B", "LB_Exit"},
	{"50C", "LB_Speed"},
	{"50F", "LB_Eidle"},
	{"600", "HR_Idle"},
	{"601", "HR_Dir"},
	{"602", "HR_Rcv"},
	{"603", "HR_Tx"},
	{"606", "HR_RcvWait"},
	{"700", "DIS_Idle"},
	{"701", "DIS_TxTS1"},
	{"703", "DIS_TxEIOS"},
	{"704", "DIS_Done"},
	{"706", "DIS_P1_Req"},
	{"707", "DIS_WaitEIOS"},
	{"800", "LP_Idle"},
	{"801", "LP_L0sEntry"},
	{"802", "LP_L0sIdle"},
	{"803", "LP_L0sTxFTS"},
	{"804", "LP_L0sTxSKP"},
	{"80A", "LP_L0sTxEIE"},
	{"905", "LP_L1RxEIOS"},
	{"906", "LP_L1Idle"},
	{"A07", "LP_L2RxEIOS"},
	{"A08", "LP_L2Idle"}
    };

    /**
     * Sixteen entries cover every value of the 4-bit RX field, 0 to F, so with decoding on this
     * field always gets a name, "N/A" for the unnamed values.
     */
    private String[][] rx_state_name = {
	{"0", "RX_Idle"},
	{"1", "RX_L0_ST"},
	{"2", "RX_L0s_fts"},
	{"3", "RX_L0s_idle"},
	{"4", "RX_L1_rec"},
	{"5", "RX_L1"},
	{"6", "N/A"},
	{"7", "N/A"},
	{"8", "RX_Poll_act"},
	{"9", "N/A"},
	{"A", "N/A"},
	{"B", "N/A"},
	{"C", "RX_Poll_Cfg"},
	{"D", "N/A"},
	{"E", "RX_Config"},
	{"F", "RX_Cfg_Cmpl"}
    };

    /**
     * Four entries cover every value of the 2-bit power field.
     */
    private String[][] serdes_pwr_state_name = {
	{"0", "P0"},
	{"1", "P0s"},
	{"2", "P1"},
	{"3", "P2"}
    };

    /**
     * Variant used by the Draco, Draco2, Capella and Capella2 families, with more codes than the
     * default table. Entry order does not matter, since all entries go into a map where a later
     * duplicate key would replace an earlier one.
     */
    private String[][] draco_phya_encoding = {
	{"000", "DET_Quiet"},
	{"001", "DET_Active"},
	{"002", "DET_Rate"},
	{"003", "DET_Wait12"},
	{"004", "DET_P1_Req"},
	{"005", "DET_Donest"},
	{"006", "DET_P0_Req"},
	{"007", "DET_RateOK"},
	{"009", "DET_SpcOp"},
	{"100", "POL_Idle"},
	{"101", "POL_P0_Req"},
	{"103", "POL_Active"},
	{"106", "POL_Done"},
	{"107", "POL_Cfg"},
	{"10A", "POL_TxEIOS"},
	{"10B", "POL_Compl"},
	{"10E", "POL_EIdle"},
	{"10F", "POL_Speed"},
	{"200", "CFG_Idle"},
	{"201", "CFG_LW_Start_dn"},
	{"202", "CFG_LN_Wait_dn"},
	{"203", "CFG_LW_Accpt_dn"},
	{"204", "CFG_TxIdle"},
	{"206", "CFG_LN_Accpt_dn"},
	{"207", "CFG_Complete_dn"},
	{"208", "CFG_LN_Wait_up"},
	{"20C", "CFG_LN_Accpt_up"},
	{"20E", "CFG_Done_st"},
	{"210", "CFG_LW_Start_up"},
	{"211", "CFG_XlnkArb_won"},
	{"218", "CFG_LW_Accpt_up"},
	{"21C", "CFG_Complete_up"},
	{"214", "CFG_TxSDSM"},
	{"300", "L0_Idle"},
	{"301", "L0_Active"},
	{"302", "L0_L0s"},
	{"303", "L0_TxEIOS"},
	{"307", "L0_L1"},
	{"309", "L0_Recovery"},
	{"30B", "L0_L2"},
	{"30D", "L0_ActRec"},
	{"305", "L0_LDWait"},
	{"304", "L0_LinkDown"},
	{"400", "REC_Idle"},
	{"401", "REC_RcvrLock"},
	{"402", "REC_TxEIOS"},
	{"403", "REC_RcvrCfg"},
	{"407", "REC_Speed"},
	{"408", "REC_TxEIEOS"},
	{"409", "REC_Reset"},
	{"40A", "REC_Disable"},
	{"40B", "REC_TxIdle"},
	{"40C", "REC_ErrCfg"},
	{"40E", "REC_ErrDet"},
	{"40D", "REC_TxSDSM"},
	{"40F", "REC_Lpback"},
	{"411", "REC_EqUpPh0"},
	{"418", "REC_EqUpPh2"},
	{"419", "REC_EqUpPh1"},
	{"410", "REC_EqUpPh3"},
	{"405", "REC_EqDnPh1"},
	{"415", "REC_EqDnPh2"},
	{"417", "REC_EqDnPh3"},
	{"41F", "REC_MyEqPh"},
	{"500", "LB_Idle"},
	{"501", "LB_Entry"},
	{"502", "LB_SlvEntry"},
	{"504", "LB_MstEntry"},
	{"506", "LB_TxEIOS"},
	{"509", "LB_ActMst"},
	{"50A", "LB_ActSlv"},
	{"50B", "LB_ExitSt"},
	{"50C", "LB_Speed"},
	{"50F", "LB_Eidle"},
	{"600", "HR_Idle"},
	{"601", "HR_Dir"},
	{"602", "HR_Rcv"},
	{"603", "HR_Tx"},
	{"605", "HR_TxEIEOS"},
	{"606", "HR_RcvWait"},
	{"700", "DIS_Idle"},
	{"701", "DIS_TxTS1"},
	{"703", "DIS_TxEIOS"},
	{"704", "DIS_Done"},
	{"706", "DIS_P1_Req"},
	{"707", "DIS_WaitEIOS"},
	{"709", "DIS_TxEIEOS"},
	{"70E", "DIS_RateOk"},
	{"70F", "DIS_Rate"},
	{"800", "LP_Idle"},
	{"801", "LP_L0sEntry"},
	{"802", "LP_L0sIdle"},
	{"803", "LP_L0sTxFTS"},
	{"804", "LP_L0sTxSKP"},
	{"80A", "LP_L0sTxEIE"},
	{"80C", "LP_L0sTxSDSM"},
	{"805", "LP_L1RxEIOS"},
	{"806", "LP_L1Idle"},
	{"808", "LP_L2RxEIOS"},
	{"809", "LP_L2Rate"},
	{"80D", "LP_L2RateOk"},
	{"80F", "LP_L2Idle"}

    };
    /**
     * RX names for the same four families; unlike the default table, values 6 and 7 carry names.
     */
    String[][] draco_rx_state_name = {
	{"0", "RX_Idle"},
	{"1", "RX_L0_ST"},
	{"2", "RX_L0s_fts"},
	{"3", "RX_L0s_idle"},
	{"4", "RX_L1_rec"},
	{"5", "RX_L1"},
	{"6", "RX_RecSpd"},
	{"7", "RX_WaitEidl"},
	{"8", "RX_Poll_act"},
	{"9", "N/A"},
	{"A", "N/A"},
	{"B", "N/A"},
	{"C", "RX_Poll_Cfg"},
	{"D", "N/A"},
	{"E", "RX_Config"},
	{"F", "RX_Cfg_Cmpl"}
    };
}
