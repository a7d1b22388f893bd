/*
 * Shows a switch's EEPROM records as editable table rows beside a register selector, and writes
 * them back to the EEPROM. initializeForm picks where the records come from: a device file, an
 * EEPROM image reader, or a live read through readEeprom. showRecords then turns each register
 * into a numbered row through addRegister. The cell editors call back into this form to reorder
 * rows, read a single register and open its documentation. deviceMode is set in initializeForm and
 * decides whether reading is allowed and which write path runs, so initializeForm must run before
 * any button is used.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableColumn;

import pde.UIConstants;
import pde.controls.editor.AddButtonTableCellEditor;
import pde.controls.editor.ExpandButtonTableCellEditor;
import pde.controls.editor.URLTableCellEditor;
import pde.controls.model.PecEepromEditorTableModel;
import pde.controls.renderer.ChangeTableRowButtonRenderer;
import pde.controls.renderer.ExpandButtonTableCellRenderer;
import pde.controls.renderer.MMapAddressTableCellRenderer;
import pde.controls.renderer.RangeValueTableCellRenderer;
import pde.controls.renderer.ReadButtonTableCellRenderer;
import pde.controls.renderer.RegisterValueTableCellRenderer;
import pde.controls.renderer.URLTableCellRenderer;
import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeBinDeviceFile;
import pde.device.lib.PdeDbDeviceFile;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevRegisterWalker;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeEepromAddressMap;
import pde.device.lib.PdeIDeviceAccessFactory;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeLogHandler;

/************************************************************************************
 ** File:    
 **    PecEepromEditorForm.java
 **
 ** Description:
 **     The EEPROM editor: the register records of a switch's EEPROM, with the
 **   header format byte, read from the device (or from an EEPROM image or device
 **   file), edited, arranged, completed from the register selector beside them,
 **   and written back to the EEPROM
 **
 **************************************************************************************/
public class PecEepromEditorForm extends PecUserFormControl
{
	private static final long serialVersionUID = 5480923675173082418L;

	/**
	 * The single model behind the table, linked back to this form in the constructor; it holds the
	 * rows in display order together with a running register count.
	 */
	private PecEepromEditorTableModel tableModel = new PecEepromEditorTableModel();
	private JTable eepromTable = new JTable(tableModel);
	/**
	 * Holds the header bytes: they are set from a read image and read back when storing the image
	 * or dumping the data.
	 */
	private PecEepromHeader eepromHeader = new PecEepromHeader();
	private PecRegSelectorList regSelectorList = new PecRegSelectorList();
	private JLabel headerLabel = new JLabel();
	private JButton readButton = new JButton("Read EEPROM");
	private JButton writeButton = new JButton("Write EEPROM");
	private JButton removeButton = new JButton("Remove Selected Rows");
	/**
	 * Whether register documentation is available; captured in initializeForm and passed to every
	 * row built after it.
	 */
	private boolean docEnabled;

	public PecEepromEditorForm()
	{
		deviceOp = DeviceOperations.EepromEditor;
		tableModel.setUserControl(this);
		initComponents();
		addActionListeners();

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.setBackground(Color.WHITE);
		buttonPanel.add(readButton);
		buttonPanel.add(writeButton);
		buttonPanel.add(removeButton);
		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.setBackground(Color.WHITE);
		northPanel.add(headerLabel, BorderLayout.NORTH);
		northPanel.add(eepromHeader, BorderLayout.CENTER);
		northPanel.add(buttonPanel, BorderLayout.EAST);

		JScrollPane scrollPane = new JScrollPane(eepromTable);
		scrollPane.getViewport().setBackground(Color.WHITE);
		// Records table on the left, register selector on the right; a resize weight of 0.6 gives
		// the table 60% of any extra width.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, scrollPane, regSelectorList);
		splitPane.setResizeWeight(0.6);

		setLayout(new BorderLayout());
		add(northPanel, BorderLayout.NORTH);
		add(splitPane, BorderLayout.CENTER);
	}

	private void initComponents()
	{
		headerLabel.setFont(UIConstants.PEC_VAR_EEPROM_HEADER_LABEL_FONT);
		headerLabel.setForeground(UIConstants.PEC_VAR_EEPROM_HEADER_LABEL_FOREGROUND);
		readButton.setFont(UIConstants.BUTTON_FONT);
		writeButton.setFont(UIConstants.BUTTON_FONT);
		removeButton.setFont(UIConstants.BUTTON_FONT);

		eepromTable.setSelectionBackground(UIConstants.EEPROM_EDITOR_TABLE_SELECTION_BACKGROUND);
		// With reordering off, view column indexes stay equal to model indexes, which the setup
		// loop below relies on.
		eepromTable.getTableHeader().setReorderingAllowed(false);
		eepromTable.getTableHeader().setFont(UIConstants.TABLE_HEADER_FONT);
		eepromTable.setFont(UIConstants.TABLE_CLEAN_FONT);
		eepromTable.setRowHeight(22);
		// Standard Swing client property: editing stops when the table loses focus, so a typed
		// value is committed rather than left in an open editor when, for example, Write EEPROM is
		// pressed.
		eepromTable.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

		// Each model column gets its preferred width, plus the renderer and editor for its content
		// chosen by its constant; columns not listed keep the table defaults.
		for (int col = 0; col < tableModel.getColumnCount(); col++)
		{
			TableColumn column = eepromTable.getColumnModel().getColumn(col);
			column.setPreferredWidth(tableModel.getPreferredWidth(col));
			switch (col)
			{
			case PecEepromEditorTableModel.EXPAND_BUTTON_COLUMN:
				column.setCellRenderer(new ExpandButtonTableCellRenderer());
				column.setCellEditor(new ExpandButtonTableCellEditor());
				break;
			case PecEepromEditorTableModel.SERIAL_NUMBER_COLUMN:
				column.setCellEditor(rowNumberEditor());
				break;
			case PecEepromEditorTableModel.UP_BUTTON_COLUMN:
			case PecEepromEditorTableModel.DOWN_BUTTON_COLUMN:
				// One renderer class serves both arrow columns; the flag tells it whether it is
				// the up column.
				column.setCellRenderer(new ChangeTableRowButtonRenderer(col == PecEepromEditorTableModel.UP_BUTTON_COLUMN));
				column.setCellEditor(new AddButtonTableCellEditor());
				break;
			case PecEepromEditorTableModel.M_MAP_ADDRESS_COLUMN:
				column.setCellRenderer(new MMapAddressTableCellRenderer());
				break;
			case PecEepromEditorTableModel.PORT_COLUMN:
			case PecEepromEditorTableModel.RANGE_COLUMN:
				column.setCellRenderer(new RangeValueTableCellRenderer());
				break;
			case PecEepromEditorTableModel.VALUE_COLUMN:
				column.setCellRenderer(new RegisterValueTableCellRenderer());
				column.setCellEditor(new DefaultCellEditor(new PecNumericTextField()));
				break;
			case PecEepromEditorTableModel.READ_BUTTON_COLUMN:
				column.setCellRenderer(new ReadButtonTableCellRenderer());
				column.setCellEditor(new AddButtonTableCellEditor());
				break;
			case PecEepromEditorTableModel.DESCRIPTION_COLUMN:
				column.setCellRenderer(new URLTableCellRenderer());
				column.setCellEditor(new URLTableCellEditor());
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The editor of the "Edit Row#" cells: it takes whole numbers only, and the rows are put in
	 * the order asked for once the number is taken.
	 */
	private DefaultCellEditor rowNumberEditor()
	{
		DefaultCellEditor editor = new DefaultCellEditor(new JTextField()) {
			private static final long serialVersionUID = -2619398472071528371L;

			@Override
			public Object getCellEditorValue()
			{
				// Parses the trimmed text, so " 7 " gives 7; text that is not a whole number
				// throws NumberFormatException.
				return Integer.valueOf(super.getCellEditorValue().toString().trim());
			}

			@Override
			public boolean stopCellEditing()
			{
				try
				{
					// Parsing here rejects bad input: returning false keeps the editor open with
					// its text, so "abc" never reaches the model.
					getCellEditorValue();
				}
				catch (NumberFormatException nfe)
				{
					return false;
				}
				// On success the superclass fires editingStopped, which the listener below turns
				// into a reorder.
				return super.stopCellEditing();
			}
		};
		editor.addCellEditorListener(new CellEditorListener() {
			public void editingStopped(ChangeEvent e)
			{
				// Cell editor listeners are notified last-added first. The table registers itself
				// when editing starts, so it has already stored the typed number by the time this
				// reorder runs.
				updateRowOrder();
			}

			public void editingCanceled(ChangeEvent e)
			{
			}
		});
		return editor;
	}

	private void addActionListeners()
	{
		readButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				refreshForm();
			}
		});
		writeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				writeEeprom();
			}
		});
		removeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				tableModel.removeSelectedRows();
			}
		});
		// A click on the "Select All" header selects every row, or none when all are selected.
		eepromTable.getTableHeader().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// columnAtPoint gives a view index, which is converted to a model index; a click
				// past the last column gives -1, which stays -1 and matches nothing.
				int column = eepromTable.convertColumnIndexToModel(eepromTable.getTableHeader().columnAtPoint(e.getPoint()));
				if (column == PecEepromEditorTableModel.REMOVE_BUTTON_COLUMN)
				{
					// Acts as a toggle: when every row is already selected it clears them all,
					// otherwise it selects them all.
					tableModel.selectAllRows(!tableModel.areAllRowsSelected());
				}
			}
		});
	}

	/***********************************************************************************
	 **      initializeForm () function
	 **
	 **      Shows the EEPROM records of a device: those of an EEPROM image or device
	 **      file when given, else those read from the device's EEPROM; then fills the
	 **      register selector with the device's registers
	 **
	 ************************************************************************************/
	public void initializeForm(PdeDeviceProxy proxy, Object offlineData) throws Exception
	{
		// Device and mode come first because readEeprom and the read-button state below use them,
		// and docEnabled must be known before any row is built.
		setDevice(proxy);
		deviceMode = proxy.getAccessMode();
		// A missing documentation retriever counts as documentation disabled.
		docEnabled = (getDocRetriever() != null) && getDocRetriever().isDocEnabled();
		eepromHeader.setDeviceFamily(proxy.getKey().getDeviceFamily());
		eepromHeader.setFormatByteEnabled(true);
		regWalker = new PdeDevRegisterWalker();
		regWalker.setDevice(proxy);
		// When given, the offline source is appended in braces, using its toString text.
		headerLabel.setText(" " + deviceOp.getOperationDescription() + " : " + proxy.getKey().getFullUserName()
				+ ((offlineData != null) ? "  {" + offlineData + "}" : ""));

		if (offlineData instanceof PdeDbDeviceFile)
		{
			// A device file supplies registers only, so the header keeps the bytes it already
			// holds.
			showRecords(((PdeDbDeviceFile) offlineData).getRegisters(), null);
		}
		else if (offlineData instanceof IDeviceAccess.IDeviceReader)
		{
			IDeviceAccess.IDeviceReader reader = (IDeviceAccess.IDeviceReader) offlineData;
			// The reader is opened against the device before its address map and header are
			// requested.
			reader.openDevice(proxy.getDevice());
			// Rows follow the order of the map's values, copied into a new list.
			showRecords(new ArrayList<PdeDevRegister>(reader.getCrsToEepromAddrMap().values()), reader.getEepromHeader());
		}
		else if (deviceMode == PdeDevice.PdeDeviceAccessMode.REMOTE)
		{
			readEeprom();
		}
		else
		{
			// Offline without a file the EEPROM starts empty.
			tableModel.clearRows();
		}
		// Reading is possible only on a remote device; refreshForm also returns early when
		// offline.
		readButton.setEnabled(deviceMode == PdeDevice.PdeDeviceAccessMode.REMOTE);

		regSelectorList.initializeForm(proxy);
		regSelectorList.setEditorForm(this);
	}

	/**
	 * Finds a register in the register picker.
	 */
	@Override
	public void selectRegisterInGrid(long address) throws PecFindException
	{
		// Searches the register selector, not the records table; a PecFindException from it passes
		// to the caller, such as the Find dialog, which shows its message.
		regSelectorList.selectRegisterInGrid(address);
	}

	@Override
	public void selectRegisterInGrid(String description) throws PecFindException
	{
		regSelectorList.selectRegisterInGrid(description);
	}

	/**
	 * Reads the records of the device's EEPROM: the header dword, then as many bytes as it
	 * counts. An EEPROM without the signature holds no records.
	 */
	private void readEeprom() throws Exception
	{
		// Rows are cleared first, so an EEPROM without the signature leaves an empty table rather
		// than the previous read.
		tableModel.clearRows();
		long first = deviceProxy.readEeprom(0);
		// Only the low byte of the first dword is compared with the signature; on a mismatch the
		// header shows format 0.
		if ((first & 0xFF) != PdeEepromAddressMap.SIGNATURE)
		{
			eepromHeader.setEepromFormat(0);
			PecFormManager.getMgr().setStatusMessage("The EEPROM of " + deviceProxy.getKey().getFullUserName() + " holds no records.");
			return;
		}
		// The bits from 16 upward of the first dword give the byte count that follows the header;
		// adding 3 before dividing rounds up to whole dwords. For example, a header plus records
		// totalling 14 bytes gives (14 + 3) / 4 = 4 dwords, which is 16 bytes read.
		int dwords = (int) ((PdeEepromAddressMap.HEADER_SIZE + (first >>> 16) + 3) / 4);
		// The block starts at offset 0, so the header dword is read again together with the
		// records.
		long[] values = deviceProxy.readEepromBlock(0, dwords);
		byte[] image = new byte[4 * dwords];
		for (int i = 0; i < dwords; i++)
		{
			// Dword i fills the four bytes starting at offset 4 * i, which builds the EEPROM's
			// byte stream in read order.
			PdeEepromAddressMap.putLittleEndian(image, 4 * i, values[i], 4);
		}
		PdeBinDeviceFile eeprom = new PdeBinDeviceFile(image, deviceProxy.getKey());
		// The rebuilt image is then read through the same calls as an image reader in
		// initializeForm, so a live read and a file load decode records the same way.
		eeprom.openDevice(deviceProxy.getDevice());
		showRecords(new ArrayList<PdeDevRegister>(eeprom.getCrsToEepromAddrMap().values()), eeprom.getEepromHeader());
		PecFormManager.getMgr().setStatusMessage("Read " + tableModel.getEepromRecordCount() + " EEPROM records of "
				+ deviceProxy.getKey().getFullUserName());
	}

	private void showRecords(List<PdeDevRegister> registers, byte[] header) throws Exception
	{
		tableModel.clearRows();
		// Rows are appended in list order, so the list order becomes the record order.
		for (PdeDevRegister register : registers)
		{
			addRegister(register);
		}
		if (header != null)
		{
			// Only the first two header bytes are used, each masked to 0..255 so that a byte of -1
			// is shown as 255.
			eepromHeader.setHeaderData(new int[] { header[0] & 0xFF, header[1] & 0xFF });
		}
	}

	/**
	 * Adds a register as the last EEPROM record.
	 */
	public void addRegister(PdeDevRegister register) throws Exception
	{
		// The row number is the register count before it is incremented, plus one; for example, a
		// count of 3 numbers the row 4 and leaves the count at 4.
		tableModel.addRow(new PecEepromEditorRow(register, tableModel.getAndIncrementNumRegisters() + 1, docEnabled));
	}

	/**
	 * The registers of the records, in record order.
	 */
	private ArrayList<PdeDevRegister> getEepromRegisters()
	{
		ArrayList<PdeDevRegister> registers = new ArrayList<PdeDevRegister>();
		for (PecEepromEditorRow row : tableModel.getDisplayRows())
		{
			// Bit-field rows are skipped, so each register appears once, in display order.
			if (row.isRegisterRow())
			{
				registers.add(row.getRegister());
			}
		}
		return registers;
	}

	/**
	 * Walks the registers of the records.
	 */
	@Override
	public PdeDevRegisterWalker getRegWalker()
	{
		// The list is rebuilt on every call, so the walker follows the current row order and
		// edits.
		regWalker.setPdeDevRegisterList(getEepromRegisters());
		return regWalker;
	}

	/**
	 * Loads the records and the header into a device as its EEPROM image, to be written to its
	 * EEPROM or to a file.
	 */
	public void storeEepromImage(PdeDevice device)
	{
		// The EEPROM address map is laid out from the registers in record order, and the header
		// bytes are stored with it.
		device.setCsrAddrToEepromAddrMap(PdeEepromAddressMap.layOut(getEepromRegisters()));
		device.setEepromHeader(eepromHeader.getHeaderData());
	}

	/**
	 * Writes the records to the device's EEPROM; a form open offline asks for the device whose
	 * EEPROM to write.
	 */
	private void writeEeprom()
	{
		try
		{
			PdeDeviceProxy target = deviceProxy;
			IDeviceAccess.IDeviceWriter writer;
			// Offline, the target becomes a device chosen in a dialog and loaded for remote
			// access. The image is stored into that device before a writer is made from it.
			if (deviceMode == PdeDevice.PdeDeviceAccessMode.OFFLINE)
			{
				PecEepromBrowseDialog dialog = new PecEepromBrowseDialog();
				dialog.setDevAccessType(IDeviceAccess.PdeDeviceAccessType.EEPROM);
				// Any dialog result other than OK stops without writing.
				if (dialog.showEepromDailog() != PecEepromBrowseDialog.DialogResult.OK)
				{
					return;
				}
				target = PdeMgrFactory.getInstance().getDeviceManager().loadDeviceObject(dialog.getSelectedDevice(),
						PdeDevice.PdeDeviceAccessMode.REMOTE);
				storeEepromImage(target.getDevice());
				writer = PdeIDeviceAccessFactory.getEepromBinDeviceWriter(target);
			}
			else
			{
				// Online, the EEPROM writer is built with this form as its argument.
				writer = PdeIDeviceAccessFactory.getDeviceWriter(IDeviceAccess.PdeDeviceAccessType.EEPROM, null, this);
			}
			writer.writeDevice();
			// Row marks are cleared only after writeDevice returns; if it throws, the catch runs
			// instead and the rows keep their dirty and modified marks.
			for (PecEepromEditorRow row : tableModel.getDisplayRows())
			{
				row.setDirty(false);
				row.setModified(false);
			}
			tableModel.fireTableDataChanged();
			PecFormManager.getMgr().setStatusMessage("Wrote " + tableModel.getEepromRecordCount() + " records to the EEPROM of "
					+ target.getKey().getFullUserName());
		}
		catch (Exception e)
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : EEPROM Write Error", "Unable to write the EEPROM", e);
		}
	}

	/***********************************************************************************
	 **      Events of the table
	 **
	 ************************************************************************************/

	/**
	 * Reads the register of a record from the device; the record takes its value.
	 */
	public void handleReadButtonClicked(PecEepromEditorRow row)
	{
		// Offline there is no device to read, so only an informational message is shown.
		if (deviceMode == PdeDevice.PdeDeviceAccessMode.OFFLINE)
		{
			PdeLogHandler.log(Level.INFO, PdeLogHandler.LoggerMode.UI, "PDE : Offline",
					"The device is open offline; its registers cannot be read.");
			return;
		}
		try
		{
			PdeDevRegister register = row.getRegister();
			// The register's value is replaced by a direct read at its absolute address.
			register.setValue(deviceProxy.readMmapRegisterDirect(register.getAbsoluteAddress()));
			row.refresh();
			// The row is refreshed and marked modified, and so is each of its bit-field rows,
			// since they show parts of the same register value.
			row.setModified(true);
			if (row.getBitFieldRowList() != null)
			{
				for (PecEepromEditorRow bitFieldRow : row.getBitFieldRowList())
				{
					bitFieldRow.refresh();
					bitFieldRow.setModified(true);
				}
			}
			// A single whole-table event repaints the register row together with all its bit-field
			// rows.
			tableModel.fireTableDataChanged();
		}
		catch (Exception e)
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : Read Error", "Unable to read " + row.getRegister().getName(), e);
		}
	}

	public void handleDescriptionClick(PecEepromEditorRow row)
	{
		// A bit-field row uses its parent register row, so both link to the same page.
		PecEepromEditorRow registerRow = row.isRegisterRow() ? row : row.getParentRegisterRow();
		long address = registerRow.getRegister().getAbsoluteAddress();
		// The title shows only the low 12 bits of the address in lowercase hex, so 0x1A3C4 appears
		// as "Register 3c4h"; the URL is looked up by the full address.
		PecBrowserForm.displayDoc("Register " + Long.toHexString(address & 0xFFF) + "h", getDocRetriever().getURL(address));
	}

	/**
	 * Puts the records in the order of the row numbers typed, and numbers them 1 to n again.
	 */
	public void updateRowOrder()
	{
		tableModel.updateRowOrder();
	}

	/**
	 * Reads the EEPROM again.
	 */
	@Override
	public void refreshForm()
	{
		// Offline this is a no-op, so Read never reaches a device.
		if (deviceMode == PdeDevice.PdeDeviceAccessMode.OFFLINE)
		{
			return;
		}
		try
		{
			readEeprom();
		}
		catch (Exception e)
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, "PDE : EEPROM Read Error", "Unable to read the EEPROM", e);
		}
	}

	/***********************************************************************************
	 **      dumpData () function
	 **
	 **      The header and the records as lines of text
	 **
	 ************************************************************************************/
	@Override
	public ArrayList<Object> dumpData()
	{
		ArrayList<Object> lines = new ArrayList<Object>();
		byte[] header = eepromHeader.getHeaderData();
		lines.add(deviceOp.getOperationDescription() + " : " + deviceProxy.getKey().getFullUserName());
		// The two header bytes are printed as two-digit hex; for example, bytes -91 and 3 print as
		// "Header A5 03".
		lines.add(String.format("Header %02X %02X", header[0] & 0xFF, header[1] & 0xFF));
		// The columns are padded to widths 6, 10, 8 and 10, then the name; record lines use the
		// same widths, so row 3 prints as "3" followed by five spaces.
		lines.add(String.format("%-6s%-10s%-8s%-10s%s", "Row", "Address", "Port", "Value", "Name"));
		for (PecEepromEditorRow row : tableModel.getDisplayRows())
		{
			// Bit-field rows are left out, giving one line per register.
			if (row.isRegisterRow())
			{
				lines.add(String.format("%-6d%-10s%-8s%-10s%s", row.getEditorRowIndex(), row.getmMapAddress().getMMapAddressString(),
						row.getPortNumber(), row.getValue(), row.getRegister().getName()));
			}
		}
		return lines;
	}

	/**
	 * Returns the live model, so callers act on the same rows the table shows.
	 */
	public PecEepromEditorTableModel getTableModel()
	{
		return tableModel;
	}
}
