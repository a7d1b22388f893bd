package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.jfree.data.xy.XYSeries;

import pde.UIConstants;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeEyeDiagramWriter;
import pde.device.lib.PdeLaneStatusObj;
import pde.device.lib.PdePortInfo;
import pde.device.lib.PecQueryLaneStatusFactory;
import pde.manager.PdeMgrFactory;
import pde.manager.PdePortConfigObj;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeLogHandler.LoggerMode;

/************************************************************************************
 ** File:    
 **    PecSerDesEyePatternControl.java
 **
 ** Description:
 **     The Serdes eye width form of the switch families without the Scout eye
 **   diagram: a run measures the eye width of each lane of a port through the
 **   station's AHB mailbox, at the centre comparator offset, and shows the run
 **   parameters, the width of each lane and the eye of the lane picked in a
 **   SerdesEyeResultsPanel; Save waveform writes the run to an .eye file, which
 **   File > Open shows again offline
 **
 **************************************************************************************/
public class PecSerDesEyePatternControl extends PecUserFormControl
{
	private static final long serialVersionUID = 4418502335470284415L;

	/** Link speed of the port run, 1 to 3 for Gen1 to Gen3; 1 draws the GEN1 eye mask. */
	int linkSpeed;
	/** The eye of the lane picked in the results table, drawn in its order. */
	XYSeries dataList = new XYSeries("Eye", false);

	private static final long PHYSICAL_LAYER_FUNCTION_CONTROL = 0x220;
	private static final int CMU0 = PecScoutSerdesEyeForm.AHB_BANKS.CMU0.ordinal();
	private static final int COMMLANE = PecScoutSerdesEyeForm.AHB_BANKS.COMMLANE.ordinal();
	/** Test bus messages: phase bits, and the three parts of the eye scan error counter. */
	private static final int MSG_PHASES = 27;
	private static final int[] MSG_ERRORS = { 1, 0, 2 };
	private static final int MAX_DELAY = 256;
	/** The centre comparator offset, and the picoseconds of a unit interval at Gen1 to Gen3. */
	private static final int CENTRE_OFFSET = 128;
	private static final double[] UNIT_INTERVAL = { 0, 400, 200, 125 };

	private JLabel portLabel = new JLabel("Select a Port");
	private JComboBox portComboBox = new JComboBox();
	private JButton runButton = new JButton("Run Eye Test");
	private JLabel statusLabel = new JLabel(" ");
	private SerdesEyeResultsPanel resultsPanel = new SerdesEyeResultsPanel(this);

	private PdeDeviceKey deviceKey;
	private TreeMap<Integer, PdePortInfo> portInfoMap = new TreeMap<Integer, PdePortInfo>();
	private ArrayList<Object> data;
	private SwingWorker<Void, Void> worker;

	/***********************************************************************************
	 **      PecSerDesEyePatternControl () constructor
	 **
	 **      A form on a device on the server, or with mode OFFLINE on the data of an
	 **      .eye file, which openEyeDiagram shows
	 **
	 ************************************************************************************/
	public PecSerDesEyePatternControl(PdeDeviceKey key, PdeDevice.PdeDeviceAccessMode mode, ArrayList<Object> data) throws Exception
	{
		setAccessType(IDeviceAccess.PdeDeviceAccessType.EYE_DIAGRAM);
		deviceKey = key;
		deviceMode = mode;
		this.data = data;
		initComponents();
		if (mode != PdeDevice.PdeDeviceAccessMode.OFFLINE)
		{
			setDevice(PdeMgrFactory.getInstance().getDeviceManager().getDevice(key, mode));
			portInfoMap.putAll(deviceProxy.getPortInfoMap());
			for (Integer port : portInfoMap.keySet())
			{
				portComboBox.addItem(port);
			}
			portComboBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e)
				{
					if (e.getStateChange() == ItemEvent.SELECTED)
					{
						runButton.setEnabled(laneCount((Integer) portComboBox.getSelectedItem()) > 0);
					}
				}
			});
			runButton.setEnabled(!portInfoMap.isEmpty() && laneCount((Integer) portComboBox.getSelectedItem()) > 0);
		}
		else
		{
			runButton.setEnabled(false);
			resultsPanel.saveButtonEnabled(false);
		}
	}

	private void initComponents()
	{
		portLabel.setFont(UIConstants.SERDES_EYE_FONT_2);
		portLabel.setForeground(UIConstants.DIM_GRAY);
		portComboBox.setFont(UIConstants.SERDES_EYE_FONT_2);
		portComboBox.setPrototypeDisplayValue("xxxxxx");
		runButton.setFont(UIConstants.SERDES_EYE_FONT_2);
		runButton.setBackground(UIConstants.AZURE);
		statusLabel.setFont(UIConstants.SERDES_EYE_FONT_1);
		statusLabel.setForeground(UIConstants.ROYAL_BLUE);

		JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 8));
		topPanel.setBackground(Color.WHITE);
		topPanel.add(portLabel);
		topPanel.add(portComboBox);
		topPanel.add(runButton);
		topPanel.add(statusLabel);

		setLayout(new BorderLayout());
		add(topPanel, BorderLayout.NORTH);
		add(resultsPanel, BorderLayout.CENTER);

		runButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				runEyeTest((Integer) portComboBox.getSelectedItem());
			}
		});
	}

	/**
	 * The lanes of a port: those up and those unused, from its lane status; 0 when it cannot be
	 * read.
	 */
	private int laneCount(int port)
	{
		try
		{
			for (PdeLaneStatusObj lanes : PecQueryLaneStatusFactory.getFactory(deviceKey).getLaneStatusFields(deviceKey))
			{
				if (lanes.getPortNum() == port)
				{
					return lanes.getNumLanesUp() + lanes.getNumUnused();
				}
			}
		}
		catch (Exception e)
		{
			PdeLogHandler.logError(LoggerMode.FILE, "Unable to read the lane status", e);
		}
		return 0;
	}

	/***********************************************************************************
	 **      runEyeTest () function
	 **
	 **      Measures the eye of each lane of a port in the background, then fills the
	 **      results tables and draws the first lane
	 **
	 ************************************************************************************/
	private void runEyeTest(final int port)
	{
		final int lanes = laneCount(port);
		final PdePortInfo info = portInfoMap.get(port);
		linkSpeed = (info.getLinkWidth() > 0) ? info.getLinkSpeed() : info.getMaxLinkSpeed();
		final List<String[]> results = new ArrayList<String[]>();
		final List<Integer> unlinked = new ArrayList<Integer>();
		final boolean[] reversed = new boolean[1];
		runButton.setEnabled(false);
		portComboBox.setEnabled(false);
		statusLabel.setText("Running the eye test on port " + port + "...");
		worker = new SwingWorker<Void, Void>() {
			protected Void doInBackground() throws Exception
			{
				int station = port / deviceKey.getDeviceFamily().getPortsPerStation();
				long base = deviceKey.getDeviceFamily().getStationBaseAddresses()[station];
				// Bit 8 of the station register 0x350 enables the test bus the run reads.
				deviceProxy.writeMmapRegister(base + 0x350, deviceProxy.readMmapRegisterDirect(base + 0x350) | 0x100);
				long config = (deviceProxy.readMmapRegisterDirect(PdeCommons.CYGNUS_PORT_CONFIG_REGISTER_ADDR) >> (3 * station)) & 0x7;
				String key = Integer.toHexString(deviceKey.getPdeDevType().getDeviceId()) + ":" + Long.toHexString(config) + ":" + station;
				PdePortConfigObj portConfig = null;
				for (PdePortConfigObj obj : (PdePortConfigObj[]) PdeMgrFactory.getInstance().getPortCfgMgr().getObjectByKey(key))
				{
					if (obj.getPortNum() == port)
					{
						portConfig = obj;
					}
				}
				if (portConfig == null)
				{
					throw new IllegalStateException("Port " + port + " has no lanes in port configuration " + key + ".");
				}
				reversed[0] = (deviceProxy.readMmapRegisterDirect(base + PHYSICAL_LAYER_FUNCTION_CONTROL) & 0x40000000) != 0;
				String[] range = portConfig.getLanes().split("-");
				for (int lane = 0; lane < lanes && !isCancelled(); lane++)
				{
					// A reversed port counts its lanes down from the last lane of its range.
					int serdes = Integer.parseInt(range[0].trim()) + lane;
					if (range.length == 2 && reversed[0])
					{
						serdes = Integer.parseInt(range[1].trim()) - lane;
					}
					int[] eye = measureLane(base, (serdes % 16) / 4, serdes % 4);
					double width = 0;
					if (eye == null)
					{
						unlinked.add(lane);
						PdeLogHandler.log(Level.INFO, LoggerMode.FILE, "Port " + port + ", lane " + lane
								+ ": failed to fit the eye into the delay chain range, make sure the lane is linked.");
					}
					else
					{
						width = eye[2] * UNIT_INTERVAL[linkSpeed] / (eye[1] - eye[0]);
					}
					results.add(new String[] { Integer.toString(lane), String.format(Locale.ROOT, "%.1f", width),
							(eye == null) ? "-" : eye[0] + " / " + eye[1], Integer.toString(serdes) });
				}
				return null;
			}

			@Override
			protected void done()
			{
				runButton.setEnabled(true);
				portComboBox.setEnabled(true);
				if (isCancelled())
				{
					return;
				}
				try
				{
					get();
					showRun(Integer.toString(port), results, reversed[0]);
					statusLabel.setText("Eye test of port " + port + " complete.");
					if (!unlinked.isEmpty())
					{
						PdeLogHandler.log(Level.WARNING, LoggerMode.UI, "PDE : Serdes Eye", "Failed to fit the eye of lane(s) " + unlinked
								+ " of port " + port + " into the delay chain range, make sure the lane is linked.");
					}
				}
				catch (Exception e)
				{
					statusLabel.setText("Eye test of port " + port + " failed.");
					PdeLogHandler.logError(LoggerMode.BOTH, "PDE : Draw Serdes Eye-width Error", e.getCause() != null ? e.getCause() : e);
				}
			}
		};
		worker.execute();
	}

	/**
	 * Fills the results tables with a run and selects its first lane, which draws its eye.
	 */
	private void showRun(String port, List<String[]> results, boolean reversed)
	{
		resultsPanel.getRunParamsTableModel().clearRows();
		resultsPanel.getRunParamsTableModel().addRow("Port", port);
		resultsPanel.getRunParamsTableModel().addRow("Link Speed", "GEN-" + linkSpeed);
		resultsPanel.getRunParamsTableModel().addRow("Lanes", Integer.toString(results.size()));
		resultsPanel.getRunParamsTableModel().addRow("Lane Reversal", reversed ? "Yes" : "No");
		resultsPanel.getRunParamsTableModel().addRow("Comparator Offset", Integer.toString(CENTRE_OFFSET));
		resultsPanel.getLaneResultTableModel().clearRows();
		resultsPanel.resetGraph();
		dataList.clear();
		for (String[] row : results)
		{
			resultsPanel.getLaneResultTableModel().addRow(row);
		}
		resultsPanel.setSelectedRow(0);
	}

	/***********************************************************************************
	 **      measureLane () function
	 **
	 **      Finds the delays where the 90 and 270 degree phase bits rise, then counts
	 **      the delays between them without errors at the centre comparator offset.
	 **      Returns the two delays and that count, or null for a lane that is not
	 **      linked; the lane's registers are put back as they were
	 **
	 ************************************************************************************/
	private int[] measureLane(long base, int quad, int lane) throws Exception
	{
		int laneBank = lane + 1;
		int select = (int) reverseBits(laneBank, 3);
		long delay0 = ahbRead(base, quad, laneBank, 0x2F);
		long delay1 = ahbRead(base, quad, laneBank, 0x30);
		long latch = ahbRead(base, quad, laneBank, 0x2D);
		long offset = ahbRead(base, quad, COMMLANE, 0xD0);
		long counters = ahbRead(base, quad, COMMLANE, 0xB9) & 0x7F;
		int[] eye = null;
		try
		{
			ahbWrite(base, quad, CMU0, 0xB, reverseBits(MSG_PHASES, 8) | select);
			int delay90 = risingEdge(base, quad, laneBank, 6, 1);
			int delay270 = (delay90 < 0) ? -1 : risingEdge(base, quad, laneBank, 7, delay90 + 1);
			if (delay270 > delay90 && delay90 >= 0)
			{
				ahbWrite(base, quad, COMMLANE, 0xD0, reverseBits(CENTRE_OFFSET, 8));
				ahbWrite(base, quad, laneBank, 0x2D, latch | 0x04);
				ahbWrite(base, quad, laneBank, 0x2D, latch);
				int open = 0;
				int widest = 0;
				for (int delay = delay90; delay <= delay270; delay++)
				{
					setDelay(base, quad, laneBank, delay, delay1);
					ahbWrite(base, quad, COMMLANE, 0xB9, counters | 0x80);
					long errors = 0;
					for (int part = 0; part < MSG_ERRORS.length; part++)
					{
						ahbWrite(base, quad, CMU0, 0xB, reverseBits(MSG_ERRORS[part], 8) | select);
						long bus = ahbRead(base, quad, CMU0, 0xF0) >> 4 | (ahbRead(base, quad, CMU0, 0xFF) & 0x3) << 4;
						errors |= bus << (6 * part);
					}
					ahbWrite(base, quad, COMMLANE, 0xB9, counters);
					open = (errors == 0) ? open + 1 : 0;
					widest = Math.max(widest, open);
				}
				// The run of delays without errors spans one delay step less than it has delays.
				eye = new int[] { delay90, delay270, Math.max(0, widest - 1) };
			}
		}
		finally
		{
			ahbWrite(base, quad, laneBank, 0x2F, delay0);
			ahbWrite(base, quad, laneBank, 0x30, delay1);
			ahbWrite(base, quad, laneBank, 0x2D, latch);
			ahbWrite(base, quad, COMMLANE, 0xD0, offset);
			ahbWrite(base, quad, COMMLANE, 0xB9, counters);
		}
		return eye;
	}

	/**
	 * The first delay from start on where a phase bit (bit of CMU0 0xEF) is 1 after being 0,
	 * -1 when there is none.
	 */
	private int risingEdge(long base, int quad, int laneBank, int bit, int start) throws Exception
	{
		long delay1 = ahbRead(base, quad, laneBank, 0x30);
		boolean low = false;
		for (int delay = start; delay < MAX_DELAY; delay++)
		{
			setDelay(base, quad, laneBank, delay, delay1);
			boolean high = ((ahbRead(base, quad, CMU0, 0xEF) >> bit) & 1) == 1;
			if (high && low)
			{
				return delay;
			}
			low = !high;
		}
		return -1;
	}

	/**
	 * Sets a lane's eye delay: bit-reversed over 10 bits, the low byte in EYE_DLY0 (0x2F) and
	 * bits 8-9 in bits 0-1 of EYE_DLY1 (0x30).
	 */
	private void setDelay(long base, int quad, int laneBank, int delay, long delay1) throws Exception
	{
		long value = reverseBits(delay, 10);
		ahbWrite(base, quad, laneBank, 0x2F, value & 0xFF);
		ahbWrite(base, quad, laneBank, 0x30, (delay1 & ~0x3L) | (value >> 8));
	}

	private long ahbRead(long base, int quad, int bank, int register) throws Exception
	{
		deviceProxy.writeMmapRegister(base + PdeCommons.AHB_ACCESS_CONTROL_REG, PecAhbMmapInterfaceForm.getCommandWord(false, quad, bank, register, 0));
		return deviceProxy.readMmapRegisterDirect(base + PdeCommons.AHB_ACCESS_CONTROL_REG) & 0xFF;
	}

	private void ahbWrite(long base, int quad, int bank, int register, long value) throws Exception
	{
		deviceProxy.writeMmapRegister(base + PdeCommons.AHB_ACCESS_CONTROL_REG, PecAhbMmapInterfaceForm.getCommandWord(true, quad, bank, register, value));
	}

	private static long reverseBits(long value, int bits)
	{
		long reversed = 0;
		for (int i = 0; i < bits; i++)
		{
			reversed |= ((value >> i) & 1) << (bits - 1 - i);
		}
		return reversed;
	}

	/***********************************************************************************
	 **      saveWaveForm () function
	 **
	 **      Saves the run with the lane picked to an .eye file the user chooses
	 **
	 ************************************************************************************/
	public void saveWaveForm()
	{
		if (dataList.getItemCount() == 0)
		{
			PdeLogHandler.logError(LoggerMode.BOTH, "PDE : Error saving waveform", "There is no data to be saved.");
			return;
		}
		if (deviceMode == PdeDevice.PdeDeviceAccessMode.OFFLINE)
		{
			PdeLogHandler.logError(LoggerMode.BOTH, "PDE : Cannot save file", "Please make sure this file is not in offline mode.");
			return;
		}
		PdeFileChooser dlg = new PdeFileChooser();
		dlg.setAcceptAllFileFilterUsed(false);
		dlg.setFileFilter(new FileNameExtensionFilter("Eye Diagram (*.eye)", "eye"));
		dlg.setDialogTitle("Save Waveform");
		if (dlg.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		File file = dlg.getSelectedFile();
		file = file.getPath().endsWith(".eye") ? file : new File(file.getPath() + ".eye");
		if (file.exists() && JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(), "File " + file.getAbsolutePath()
				+ " already exists.\nDo you wish to replace it?", "Save As", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
		{
			return;
		}
		fileName = file.getPath();
		PdeEyeDiagramWriter writer = new PdeEyeDiagramWriter(fileName);
		if (writer.openDevice(deviceProxy.getDevice(), dumpData()) == IDeviceAccess.PdeDeviceAccessStatus.SUCESS)
		{
			writer.closeDevice();
		}
	}

	/**
	 * The run as an .eye file holds it: device key, port, link speed, run parameter rows, lane
	 * result rows and the lane row picked.
	 */
	@Override
	public ArrayList<Object> dumpData()
	{
		data = new ArrayList<Object>();
		data.add(deviceKey);
		// The port of the run shown, which the combo may no longer show.
		List<String[]> runParams = resultsPanel.getRunParamsTableModel().getRows();
		data.add(runParams.isEmpty() ? String.valueOf(portComboBox.getSelectedItem()) : runParams.get(0)[1]);
		data.add(linkSpeed);
		data.add(new ArrayList<String[]>(resultsPanel.getRunParamsTableModel().getRows()));
		data.add(new ArrayList<String[]>(resultsPanel.getLaneResultTableModel().getRows()));
		data.add(resultsPanel.getLaneResultTable().getSelectedRow());
		return data;
	}

	/***********************************************************************************
	 **      openEyeDiagram () function
	 **
	 **      Shows the run of the .eye file the form was opened on
	 **
	 ************************************************************************************/
	@SuppressWarnings("unchecked")
	public void openEyeDiagram()
	{
		try
		{
			portComboBox.addItem(data.get(1));
			linkSpeed = (Integer) data.get(2);
			resultsPanel.getRunParamsTableModel().clearRows();
			for (String[] row : (List<String[]>) data.get(3))
			{
				resultsPanel.getRunParamsTableModel().addRow(row[0], row[1]);
			}
			resultsPanel.getLaneResultTableModel().clearRows();
			for (String[] row : (List<String[]>) data.get(4))
			{
				resultsPanel.getLaneResultTableModel().addRow(row);
			}
			resultsPanel.setSelectedRow((Integer) data.get(5));
		}
		catch (Exception e)
		{
			PdeLogHandler.logError(LoggerMode.BOTH, "PDE Error", "Error opening eye diagram.", e);
		}
	}

	@Override
	public String getStatus()
	{
		return deviceMode + ": " + deviceKey.getFullUserName() + " Serdes Eye Width";
	}

	@Override
	public boolean formClosingAction()
	{
		if (worker != null)
		{
			worker.cancel(true);
		}
		return true;
	}
}
