package pde.controls;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import pde.controls.model.PecDeviceEditorTableModel;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.DeviceOperations;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;

/************************************************************************************
 ** File:    
 **    PecAhbMmapInterfaceForm.java
 **
 ** Description:
 **     The AHB memory-mapped interface: the internal AHB registers of a station's
 **   SerDes quad and bank, each read and written through the station's AHB
 **   access register (mailbox) with the command word the eye and Rx-eq forms use
 **
 **************************************************************************************/
public class PecAhbMmapInterfaceForm extends PecDeviceEditorForm
{
	private static final long serialVersionUID = -2399419606347150211L;

	/** Command word bit that asks for a write. */
	private static final long AHB_WRITE = 0x00800000L;

	private JComboBox stationCombo = new JComboBox();
	private JComboBox quadCombo = new JComboBox(new Integer[] { 0, 1, 2, 3 });
	/** The banks that hold registers (not the broadcast ones); the index is the bank number. */
	private JComboBox bankCombo = new JComboBox(Arrays.copyOf(PecScoutSerdesEyeForm.AHB_BANKS.values(), 7));

	public PecAhbMmapInterfaceForm()
	{
		super(new PecDeviceEditorTableModel(), DeviceOperations.AHBMemoryMappedInterface);
		JPanel selectPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		selectPanel.add(new JLabel("Station:"));
		selectPanel.add(stationCombo);
		selectPanel.add(new JLabel("Quad:"));
		selectPanel.add(quadCombo);
		selectPanel.add(new JLabel("Bank:"));
		selectPanel.add(bankCombo);
		headerPanel.add(selectPanel, java.awt.BorderLayout.EAST);
	}

	/***********************************************************************************
	 **      initializeForm () function
	 **
	 **      Offers the stations that hold the device's ports, then shows the
	 **      registers of the first station's quad 0, bank CMU0
	 **
	 ************************************************************************************/
	@Override
	public void initializeForm(PdeDeviceProxy proxy, ArrayList<PdeDevRegister> savedRegisters)
			throws PdeRegisterAccessException, DeviceProxyException, RemoteException
	{
		int portsPerStation = proxy.getKey().getDeviceFamily().getPortsPerStation();
		for (int port : proxy.getPorts())
		{
			if (((DefaultComboBoxModel) stationCombo.getModel()).getIndexOf(port / portsPerStation) < 0)
			{
				stationCombo.addItem(port / portsPerStation);
			}
		}
		super.initializeForm(proxy, savedRegisters);
		if (savedRegisters != null)
		{
			// A device file keeps the registers it was saved with, not where they came from.
			stationCombo.setEnabled(false);
			quadCombo.setEnabled(false);
			bankCombo.setEnabled(false);
			return;
		}
		ActionListener selectionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					regWalker.setDevice(deviceProxy);
					readAllRegisters();
				}
				catch (Exception ex)
				{
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE Error", "Unable to show the AHB registers", ex);
				}
			}
		};
		stationCombo.addActionListener(selectionListener);
		quadCombo.addActionListener(selectionListener);
		bankCombo.addActionListener(selectionListener);
	}

	/**
	 * The AHB registers have no documentation pages.
	 */
	@Override
	protected void setDevice(PdeDeviceProxy proxy)
	{
		super.setDevice(proxy);
		setDocRetriever(null);
	}

	/**
	 * Walks the registers defined for the kind of bank selected.
	 */
	@Override
	protected PdeDevRegisterWalker createWalker()
	{
		return new PdeDevRegisterWalker() {
			@Override
			protected ArrayList<PdeDevRegister> buildRegisterList()
			{
				String bank = bankCombo.getSelectedItem().toString();
				return PdeDevice.getRegisterDefinitions(bank.startsWith("LANE") ? "ahb_lane"
						: bank.equals("COMMLANE") ? "ahb_commlane" : "ahb_cmu");
			}
		};
	}

	/***********************************************************************************
	 **      getCommandWord () function
	 **
	 **      The word written to the AHB access register: bit 23 asks for a write,
	 **      bits 21-22 hold the quad, bits 17 and up the bank, bits 8-16 the register
	 **      and, for a write, bits 0-7 the data
	 **
	 ************************************************************************************/
	static long getCommandWord(boolean write, int quad, int bank, long register, long data)
	{
		long command = ((long) quad << 21) | ((long) bank << 17) | ((register & 0x1FF) << 8);
		return write ? command | AHB_WRITE | (data & 0xFF) : command;
	}

	private long getMailboxAddress()
	{
		int station = (Integer) stationCombo.getSelectedItem();
		return deviceProxy.getKey().getDeviceFamily().getStationBaseAddresses()[station] + PdeCommons.AHB_ACCESS_CONTROL_REG;
	}

	/**
	 * Asks the mailbox for the register and reads its value from the mailbox's low byte.
	 */
	@Override
	protected long readRegister(PdeDevRegister register) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		long mailbox = getMailboxAddress();
		deviceProxy.writeMmapRegister(mailbox,
				getCommandWord(false, quadCombo.getSelectedIndex(), bankCombo.getSelectedIndex(), register.getAbsoluteAddress(), 0));
		return deviceProxy.readMmapRegisterDirect(mailbox) & 0xFF;
	}

	@Override
	protected void writeRegister(PdeDevRegister register) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		deviceProxy.writeMmapRegister(getMailboxAddress(), getCommandWord(true, quadCombo.getSelectedIndex(),
				bankCombo.getSelectedIndex(), register.getAbsoluteAddress(), register.getValue()));
	}

	/**
	 * The dump of the editor, with the station, quad and bank the registers belong to.
	 */
	@Override
	public ArrayList<Object> dumpData()
	{
		ArrayList<Object> lines = super.dumpData();
		lines.add(1, "Station " + stationCombo.getSelectedItem() + ", Quad " + quadCombo.getSelectedItem() + ", Bank "
				+ bankCombo.getSelectedItem());
		return lines;
	}
}
