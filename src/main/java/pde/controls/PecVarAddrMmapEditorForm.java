/*
 * Edits memory-mapped registers through the device proxy, reading and writing each one at its
 * absolute address, with a combo box that narrows the table to a single port. initializeForm runs
 * the base setup and then fills the combo with "All ports" followed by each distinct port among
 * the walker's registers. Choosing an entry sets shownPort, which isPortShown tests, and then
 * redraws the registers. The port number and port address columns get their own renderers, and the
 * other columns follow the base editor.
 */
package pde.controls;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;

import javax.swing.JComboBox;
import javax.swing.table.TableCellRenderer;

import pde.controls.model.PecVarAddrMmapEditorTableModel;
import pde.controls.renderer.PortAddressTableCellRenderer;
import pde.controls.renderer.PortNumberTableCellRenderer;
import pde.controls.renderer.ReadWriteButtonTableCellRenderer;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeMMapRegisterWalkerUnFiltered;
import pde.manager.DeviceOperations;
import pde.utilities.PdeRegisterAccessException;

/************************************************************************************
 ** File:    
 **    PecVarAddrMmapEditorForm.java
 **
 ** Description:
 **     The memory-mapped register editor: the registers of every port of the
 **   device at the port's address, filtered by port
 **
 **************************************************************************************/
public class PecVarAddrMmapEditorForm extends PecDeviceEditorForm
{
	private static final long serialVersionUID = 4456010837025214906L;

	/**
	 * This combo entry means no filter and maps to shownPort -1.
	 */
	private static final String ALL_PORTS = "All ports";

	private JComboBox portFilterCombo = new JComboBox();
	/**
	 * -1 shows every port; any other value shows only the register rows of that port number.
	 */
	private int shownPort = -1;

	public PecVarAddrMmapEditorForm()
	{
		super(new PecVarAddrMmapEditorTableModel(), DeviceOperations.RegistersMemoryMapped);
		headerPanel.add(portFilterCombo, java.awt.BorderLayout.EAST);
	}

	@Override
	protected TableCellRenderer readButtonRenderer()
	{
		return new ReadWriteButtonTableCellRenderer();
	}

	@Override
	protected TableCellRenderer writeButtonRenderer()
	{
		return new ReadWriteButtonTableCellRenderer();
	}

	@Override
	protected TableCellRenderer otherColumnRenderer(int column)
	{
		switch (column)
		{
		case PecVarAddrMmapEditorTableModel.PORT_NUMBER_COLUMN:
			return new PortNumberTableCellRenderer();
		case PecVarAddrMmapEditorTableModel.PORT_ADDRESS_COLUMN:
			return new PortAddressTableCellRenderer();
		default:
			return super.otherColumnRenderer(column);
		}
	}

	@Override
	public void initializeForm(PdeDeviceProxy proxy, ArrayList<PdeDevRegister> savedRegisters)
			throws PdeRegisterAccessException, DeviceProxyException, RemoteException
	{
		super.initializeForm(proxy, savedRegisters);
		// "All ports" comes first, and ports follow in the order their first register appears; for
		// example, registers on ports 0, 0 and 4 give "All ports", "0", "4".
		portFilterCombo.addItem(ALL_PORTS);
		for (PdeDevRegister register : regWalker.getPdeDevRegisterList())
		{
			String port = Integer.toString(register.getPort());
			// Ports are stored as strings, so the lookup checks the text form and skips a port
			// that is already listed.
			if (((javax.swing.DefaultComboBoxModel) portFilterCombo.getModel()).getIndexOf(port) < 0)
			{
				portFilterCombo.addItem(port);
			}
		}
		// The listener is attached only after the items are added, so filling the list does not
		// call filterByPort.
		portFilterCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				filterByPort((String) portFilterCombo.getSelectedItem());
			}
		});
	}

	@Override
	protected PdeDevRegisterWalker createWalker()
	{
		return new PdeMMapRegisterWalkerUnFiltered();
	}

	@Override
	protected long readRegister(PdeDevRegister register) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		return deviceProxy.readMmapRegisterDirect(register.getAbsoluteAddress());
	}

	@Override
	protected void writeRegister(PdeDevRegister register) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		deviceProxy.writeMmapRegister(register.getAbsoluteAddress(), register.getValue());
	}

	/**
	 * Shows the registers of one port, or of all ports.
	 */
	@Override
	public void filterByPort(String port)
	{
		// "All ports" gives -1, and any other entry must parse as an integer; for example, "4"
		// gives 4.
		shownPort = ALL_PORTS.equals(port) ? -1 : Integer.parseInt(port);
		showRegisters();
	}

	@Override
	protected boolean isPortShown(int port)
	{
		// With shownPort 4, port 4 passes and port 0 does not; with -1, every port passes.
		return shownPort == -1 || port == shownPort;
	}
}
