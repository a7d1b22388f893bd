/*
 * Lists every configuration register of one device in a table, and reads or writes a single
 * register when the user clicks the Rd or Wr cell of its row. initializeForm must run first: it
 * sets the device, its access mode and the register walker, then reads all registers, and that
 * fills the table model with register rows and their bit-field rows. Values come from the device
 * only in REMOTE mode. Registers that fail to read are kept in a list, and their rows stay greyed
 * until a single read of them succeeds. Subclasses can swap the model, renderers, walker, read and
 * write calls, and the ports shown.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.logging.Level;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import pde.Constants;
import pde.UIConstants;
import pde.controls.editor.ExpandButtonTableCellEditor;
import pde.controls.editor.URLTableCellEditor;
import pde.controls.model.PecDeviceEditorTableModel;
import pde.controls.model.PecRegisterEditorTableModel;
import pde.controls.renderer.ExpandButtonTableCellRenderer;
import pde.controls.renderer.MMapAddressTableCellRenderer;
import pde.controls.renderer.RangeValueTableCellRenderer;
import pde.controls.renderer.ReadButtonTableCellRenderer;
import pde.controls.renderer.RegisterValueTableCellRenderer;
import pde.controls.renderer.URLTableCellRenderer;
import pde.controls.renderer.WriteButtonTableCellRenderer;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.DeviceOperations;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;

/************************************************************************************
 ** File:    
 **    PecDeviceEditorForm.java
 **
 ** Description:
 **     The PCI/PCIe configuration register editor: every configuration register of
 **   the device with its value, read (Rd) and written (Wr) through the server,
 **   each register expandable into its bit fields
 **
 **************************************************************************************/
public class PecDeviceEditorForm extends PecUserFormControl
{
	private static final long serialVersionUID = -1651937120226312585L;

	protected PecRegisterEditorTableModel tableModel;
	protected JTable registerTable;
	protected JPanel headerPanel = new JPanel(new BorderLayout());
	private JLabel headerLabel = new JLabel();
	/**
	 * Index into the flattened register and bit-field row list built by the name search; -1 means
	 * the next search starts from the top.
	 */
	private int lastFoundIndex = -1;
	/**
	 * Registers whose last bulk read failed; it is rebuilt on each readAllRegisters and used by
	 * showRegisters to grey their rows.
	 */
	private ArrayList<PdeDevRegister> unreadable = new ArrayList<PdeDevRegister>();

	public PecDeviceEditorForm()
	{
		this(new PecDeviceEditorTableModel(), DeviceOperations.RegistersPciConfiguration);
	}

	/**
	 * Column roles come from the model's column indices, so one constructor serves any model a
	 * subclass passes in.
	 */
	protected PecDeviceEditorForm(PecRegisterEditorTableModel model, DeviceOperations operation)
	{
		deviceOp = operation;
		tableModel = model;
		tableModel.setUserControl(this);
		registerTable = new JTable(tableModel);
		registerTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		registerTable.getTableHeader().setReorderingAllowed(false);
		registerTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
		registerTable.setFont(UIConstants.TABLE_CLEAN_FONT);
		registerTable.setGridColor(UIConstants.MMAP_EDITOR_TABLE_GRID_COLOR);
		registerTable.setRowHeight(20);
		// Stops a cell edit when the table loses focus, so a typed value is not left half-entered
		// in an editor.
		registerTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		for (int col = 0; col < tableModel.getColumnCount(); col++)
		{
			TableColumn column = registerTable.getColumnModel().getColumn(col);
			column.setPreferredWidth(tableModel.getPreferredWidth(col));
			Object columnName = tableModel.getColumnName(col);
			if (col == tableModel.getExpandColumn())
			{
				column.setCellRenderer(new ExpandButtonTableCellRenderer());
				column.setCellEditor(new ExpandButtonTableCellEditor());
			}
			else if (col == tableModel.getValueColumn())
			{
				column.setCellRenderer(new RegisterValueTableCellRenderer());
			}
			else if (col == tableModel.getDescriptionColumn())
			{
				column.setCellRenderer(new URLTableCellRenderer());
				column.setCellEditor(new URLTableCellEditor());
			}
			else if (col == tableModel.getReadColumn())
			{
				column.setCellRenderer(readButtonRenderer());
			}
			else if (col == tableModel.getWriteColumn())
			{
				column.setCellRenderer(writeButtonRenderer());
			}
			else if ("Offset".equals(columnName) || "M-Map Addr".equals(columnName))
			{
				column.setCellRenderer(new MMapAddressTableCellRenderer());
			}
			else
			{
				column.setCellRenderer(otherColumnRenderer(col));
			}
		}
		// The Rd and Wr columns get renderers but no editors, so their clicks are caught here
		// rather than by a cell editor.
		registerTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				int row = registerTable.rowAtPoint(e.getPoint());
				int col = registerTable.columnAtPoint(e.getPoint());
				// rowAtPoint gives -1 for a click below the last row; bit-field rows have no Rd or
				// Wr action and are ignored.
				if (row >= 0 && tableModel.getRow(row).isRegisterRow())
				{
					if (col == tableModel.getReadColumn())
					{
						handleReadButtonClicked(tableModel.getRow(row));
					}
					else if (col == tableModel.getWriteColumn())
					{
						handleWriteButtonClicked(tableModel.getRow(row));
					}
				}
			}
		});

		headerLabel.setFont(UIConstants.PEC_VAR_EEPROM_HEADER_LABEL_FONT);
		headerLabel.setForeground(UIConstants.PEC_VAR_EEPROM_HEADER_LABEL_FOREGROUND);
		headerPanel.add(headerLabel, BorderLayout.WEST);
		JScrollPane scrollPane = new JScrollPane(registerTable);
		scrollPane.getViewport().setBackground(Color.WHITE);
		setLayout(new BorderLayout());
		add(headerPanel, BorderLayout.NORTH);
		add(scrollPane, BorderLayout.CENTER);
	}

	protected javax.swing.table.TableCellRenderer readButtonRenderer()
	{
		return new ReadButtonTableCellRenderer();
	}

	protected javax.swing.table.TableCellRenderer writeButtonRenderer()
	{
		return new WriteButtonTableCellRenderer();
	}

	protected javax.swing.table.TableCellRenderer otherColumnRenderer(int column)
	{
		return new RangeValueTableCellRenderer();
	}

	/***********************************************************************************
	 **      initializeForm () function
	 **
	 **      Shows the registers of a device: those saved in a device file when given,
	 **      else the registers defined for it, with their values read from the device
	 **      when it is on the server (defaults offline)
	 **
	 ************************************************************************************/
	public void initializeForm(PdeDeviceProxy proxy, ArrayList<PdeDevRegister> savedRegisters)
			throws PdeRegisterAccessException, DeviceProxyException, RemoteException
	{
		// The device must be set before its access mode is taken and before the walker is given
		// it.
		setDevice(proxy);
		deviceMode = proxy.getAccessMode();
		PdeDevRegisterWalker walker = createWalker();
		// Registers saved in a file replace the ones defined for the device, so the form shows the
		// saved values.
		if (savedRegisters != null)
		{
			walker.setPdeDevRegisterList(savedRegisters);
		}
		else
		{
			walker.setDevice(proxy);
		}
		setRegWalker(walker);
		headerLabel.setText(" " + deviceOp.getOperationDescription() + " : " + proxy.getKey().getFullUserName()
				+ (deviceMode == PdeDevice.PdeDeviceAccessMode.OFFLINE ? "  (offline)" : ""));
		readAllRegisters();
	}

	protected PdeDevRegisterWalker createWalker()
	{
		return new PdeDevRegisterWalker();
	}

	protected long readRegister(PdeDevRegister register) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		return deviceProxy.readConfigRegister(register.getAbsoluteAddress());
	}

	protected void writeRegister(PdeDevRegister register) throws PdeRegisterAccessException, RemoteException, DeviceProxyException
	{
		deviceProxy.writeConfigRegister(register.getAbsoluteAddress(), register.getValue());
	}

	/**
	 * Reads every register from the device (none offline) and shows them.
	 */
	protected void readAllRegisters()
	{
		ArrayList<PdeDevRegister> registers = regWalker.getPdeDevRegisterList();
		unreadable.clear();
		// Only a REMOTE device is read; in any other mode the registers keep the values they
		// already hold, such as the defaults offline.
		if (deviceMode == PdeDevice.PdeDeviceAccessMode.REMOTE)
		{
			regWalker_StatusChanged("Reading " + deviceOp.getOperationDescription());
			int count = 0;
			// Rewinds the walker so a refresh walks every register again from the first.
			regWalker.resetWalk();
			while (regWalker.moveNext())
			{
				PdeDevRegister register = regWalker.getCurrent();
				try
				{
					register.setValue(readRegister(register));
				}
				catch (Exception e)
				{
					unreadable.add(register);
					Constants.LOGGER.log(Level.FINE, "Unable to read " + register.getName(), e);
				}
				// The count is raised before the multiply, so the last register gives 100; e.g.
				// the 3rd of 64 gives 300 / 64 = 4 by integer division.
				regWalker_PercentChanged(100 * ++count / registers.size());
			}
			regWalker_StatusChanged("Read " + registers.size() + " registers" + (unreadable.isEmpty() ? "" : ", " + unreadable.size() + " unreadable"));
		}
		showRegisters();
	}

	/**
	 * Shows the registers walked on the ports shown, greying those that could not be read.
	 */
	protected void showRegisters()
	{
		ArrayList<PdeDevRegister> shown = new ArrayList<PdeDevRegister>();
		for (PdeDevRegister register : regWalker.getPdeDevRegisterList())
		{
			if (isPortShown(register.getPort()))
			{
				shown.add(register);
			}
		}
		// Description links are enabled only when a document retriever exists and has
		// documentation turned on.
		tableModel.setRegisters(shown, getDocRetriever() != null && getDocRetriever().isDocEnabled());
		for (PecDeviceEditorRow row : tableModel.getRegisterRows())
		{
			row.setDisabled(unreadable.contains(row.getRegister()));
		}
		// The rows were just rebuilt, so an index from an earlier search no longer points at the
		// same row.
		lastFoundIndex = -1;
	}

	/**
	 * Hook for subclasses that show only some ports; here every register's port is shown.
	 */
	protected boolean isPortShown(int port)
	{
		return true;
	}

	@Override
	public void refreshForm()
	{
		readAllRegisters();
	}

	/***********************************************************************************
	 **      Read / write of one register
	 **
	 ************************************************************************************/
	public void handleReadButtonClicked(PecDeviceEditorRow row)
	{
		if (!checkOnline())
		{
			return;
		}
		try
		{
			// A successful read clears the grey left by a failed bulk read and marks the row
			// clean; on failure the row is left unchanged.
			row.getRegister().setValue(readRegister(row.getRegister()));
			row.setDisabled(false);
			tableModel.setClean(row);
		}
		catch (Exception e)
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Read Error", "Unable to read " + row.getName(), e);
		}
	}

	public void handleWriteButtonClicked(PecDeviceEditorRow row)
	{
		if (!checkOnline())
		{
			return;
		}
		try
		{
			// Writes the value the register holds now, which is the one edited in the table.
			writeRegister(row.getRegister());
			tableModel.setClean(row);
		}
		catch (Exception e)
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Write Error", "Unable to write " + row.getName(), e);
		}
	}

	private boolean checkOnline()
	{
		if (deviceMode == PdeDevice.PdeDeviceAccessMode.OFFLINE)
		{
			PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.UI, "PDE : Offline",
					"The device is open offline; its values are kept in the form until it is saved.");
			return false;
		}
		return true;
	}

	public void handleDescriptionClick(PecDeviceEditorRow row)
	{
		// Only the low 12 bits name the register in the title, e.g. address 0x12345 gives
		// "Register 345h".
		long address = row.getRegister().getAbsoluteAddress();
		PecBrowserForm.displayDoc("Register " + Long.toHexString(address & 0xFFF) + "h", getDocRetriever().getURL(address));
	}

	/**
	 * Tells the user why a value typed was not taken.
	 */
	public void showRefusedValue(String reason)
	{
		PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.UI, "PDE : Value Refused", reason);
	}

	// -----------------------------------------------------------------------
	//                 Selecting Registers from the Find Dialog
	// -----------------------------------------------------------------------

	private void selectRow(PecDeviceEditorRow row)
	{
		int index = tableModel.getRowIndex(row);
		registerTable.getSelectionModel().setSelectionInterval(index, index);
		// Scrolls so the selected row's first cell is visible.
		registerTable.scrollRectToVisible(registerTable.getCellRect(index, 0, true));
	}

	@Override
	public void selectRegisterInGrid(long address) throws PecFindException
	{
		// Only register rows are compared, and the first one with that absolute address is
		// selected.
		for (PecDeviceEditorRow row : tableModel.getRegisterRows())
		{
			if (row.getRegister().getAbsoluteAddress() == address)
			{
				selectRow(row);
				return;
			}
		}
		// The address is shown as upper-case hex, e.g. 0x1a gives "1Ah".
		throw new PecFindException("Address " + Long.toHexString(address).toUpperCase() + "h not found.",
				PecFindException.ErrorCode.ADDRESS_NOT_FOUND);
	}

	/**
	 * Selects the next register or bit field whose name holds the text; the same text again
	 * goes on from the last one found.
	 */
	@Override
	public void selectRegisterInGrid(String description) throws PecFindException
	{
		// Each register is followed by all its bit fields, expanded or not, so an index means the
		// same row from one search to the next.
		ArrayList<PecDeviceEditorRow> rows = new ArrayList<PecDeviceEditorRow>();
		for (PecDeviceEditorRow row : tableModel.getRegisterRows())
		{
			rows.add(row);
			rows.addAll(row.getBitFieldRowList());
		}
		// Repeating the same text, in any case, goes on after the last hit, e.g. lastFoundIndex 4
		// gives start 5; new text starts at 0.
		int start = description.equalsIgnoreCase(previousSearchKey) ? lastFoundIndex + 1 : 0;
		previousSearchKey = description;
		for (int i = start; i < rows.size(); i++)
		{
			PecDeviceEditorRow row = rows.get(i);
			if (row.getName().toLowerCase().contains(description.toLowerCase()))
			{
				if (!row.isRegisterRow())
				{
					// The parent is expanded first so that the bit-field row is in the table when
					// selectRow looks up its index.
					tableModel.setExpanded(row.getParentRegisterRow(), true);
				}
				lastFoundIndex = i;
				selectRow(row);
				return;
			}
		}
		lastFoundIndex = -1;
		// A continued search that runs out reports the end of the find; a search from the top that
		// finds nothing reports "not found".
		if (start > 0)
		{
			throw new PecFindException("Reached end of find.", PecFindException.ErrorCode.END_OF_FIND);
		}
		throw new PecFindException("\"" + description + "\" not found.");
	}

	/***********************************************************************************
	 **      dumpData () function
	 **
	 **      The registers as lines of text: address, value and name, then the bit
	 **      fields of each
	 **
	 ************************************************************************************/
	@Override
	public ArrayList<Object> dumpData()
	{
		ArrayList<Object> lines = new ArrayList<Object>();
		lines.add(deviceOp.getOperationDescription() + " : " + deviceProxy.getKey().getFullUserName());
		// Header padded to ten characters per column, to line up with register lines such as
		// "00000010  ..." from %08X.
		lines.add(String.format("%-10s%-10s%s", "Address", "Value", "Name"));
		for (PecDeviceEditorRow row : tableModel.getRegisterRows())
		{
			lines.add(String.format("%08X  %s  %s", row.getRegister().getAbsoluteAddress(), row.getValue(), row.getName()));
			for (PecDeviceEditorRow field : row.getBitFieldRowList())
			{
				// Bit-field lines put their High:Low range right-aligned in ten characters under
				// the address column.
				lines.add(String.format("%10s  %-8s  %s", field.getRange(), field.getValue(), field.getName()));
			}
		}
		return lines;
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessType[] getAccessTypeList()
	{
		// The register editors save their registers as DB and TXT only.
		return new IDeviceAccess.PdeDeviceAccessType[] { IDeviceAccess.PdeDeviceAccessType.DB, IDeviceAccess.PdeDeviceAccessType.TXT };
	}

	public PecRegisterEditorTableModel getTableModel()
	{
		return tableModel;
	}
}
