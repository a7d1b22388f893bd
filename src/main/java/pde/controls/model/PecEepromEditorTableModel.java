/*
 * Backs the EEPROM editor's JTable with one flat list in which register rows appear in order and,
 * while a register is expanded, its bit field rows sit directly after it. Cell edits arrive
 * through setValueAt and are turned into expand or collapse, selection, move up or down, value
 * parsing, or deferred calls into the owning PecEepromEditorForm. Each register's serial number is
 * its editor row index, which moveUp, moveDown, removeRow, updateRowOrder and updateSerialNumber
 * keep in step with the register's position. A TableRowSorter built in the constructor is
 * installed on the table only when sortColumns is called, and only the address and port columns
 * compare values.
 */
package pde.controls.model;

import de.muntjak.tinylookandfeel.table.SortableTableData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.DefaultRowSorter;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import pde.Constants;
import pde.UIConstants;
import pde.controls.PecEepromEditorForm;
import pde.controls.PecEepromEditorRow;
import pde.controls.PecUserFormControl;
import pde.utilities.MMapAddress;
import pde.utilities.PdeFrozenDeviceAccessException;
import pde.utilities.PdeLogHandler;

public class PecEepromEditorTableModel extends AbstractTableModel implements SortableTableData {

	public static final int EXPAND_BUTTON_COLUMN	= 0;
	public static final int REMOVE_BUTTON_COLUMN	= 1;
	public static final int SERIAL_NUMBER_COLUMN	= 2;
	public static final int UP_BUTTON_COLUMN		= 3;
	public static final int DOWN_BUTTON_COLUMN		= 4;
	public static final int M_MAP_ADDRESS_COLUMN	= 5;
	public static final int PORT_COLUMN	 			= 6;
	public static final int RANGE_COLUMN	 		= 7;
	public static final int VALUE_COLUMN			= 8;
	public static final int READ_BUTTON_COLUMN		= 9;
	public static final int DESCRIPTION_COLUMN		= 10;
	
	/**
	 * Receives the read and description clicks; setUserControl must be called before either button
	 * is used, or the deferred call meets a null reference.
	 */
	private PecEepromEditorForm	control					= null;
	
	/**
	 * Rows in model order; every structural change (expand, collapse, move, remove, reorder) edits
	 * this list directly and then fires a table event.
	 */
	private ArrayList<PecEepromEditorRow> displayRows	= new ArrayList<PecEepromEditorRow>();
	private TreeMap<ArrayList<PecEepromEditorRow>,Integer> changedIndexMap = new TreeMap<ArrayList<PecEepromEditorRow>,Integer>();
	/**
	 * Row sorter with one comparator per column; it is built once and attached to the table in
	 * sortColumns.
	 */
	private DefaultRowSorter<TableModel, Integer> sorter;
	/**
	 * Set only by selectAllRows; cleared when a row is deselected or rows are cleared or removed,
	 * and reported by areAllRowsSelected.
	 */
	private boolean allRowsSelected = false;
	/**
	 * Running register count; it is not updated by addRow, so callers advance it with
	 * getAndIncrementNumRegisters.
	 */
	int numRegisters;

	/**
	 * Every column gets a comparator, and only the address and port columns get comparators that
	 * actually order values.
	 */
	public PecEepromEditorTableModel() {
		sorter = new TableRowSorter<TableModel>(this);
		sorter.setComparator(EXPAND_BUTTON_COLUMN, nonSortableComparator);
		sorter.setComparator(REMOVE_BUTTON_COLUMN, nonSortableComparator);
		sorter.setComparator(SERIAL_NUMBER_COLUMN, nonSortableComparator);
		sorter.setComparator(UP_BUTTON_COLUMN, nonSortableComparator);
		sorter.setComparator(DOWN_BUTTON_COLUMN, nonSortableComparator);
		sorter.setComparator(M_MAP_ADDRESS_COLUMN, mMapAddressComparator);
		sorter.setComparator(PORT_COLUMN, portComparator);
		sorter.setComparator(RANGE_COLUMN, nonSortableComparator);
		sorter.setComparator(VALUE_COLUMN, nonSortableComparator);
		sorter.setComparator(READ_BUTTON_COLUMN, nonSortableComparator);
		sorter.setComparator(DESCRIPTION_COLUMN, nonSortableComparator);
	}

	/**
	 * Returns the count before incrementing, so the first call on an empty model returns 0.
	 */
	public int getAndIncrementNumRegisters() {
		return numRegisters++;
	}
	
	public int getMaxSerialNumber() {
		return numRegisters;
	}
	
	public boolean isRegisterRow(int row){
		return displayRows.get(row).isRegisterRow();
	}
	
	@Override
	public int getColumnCount() {
		return 11;
	}

	@Override
	public int getRowCount() {
		return displayRows.size();
	}
	
	/**
	 * @return the number of register rows in EEPROM Editor
	 */
	public int getEepromRecordCount(){
		// Bit field rows present while registers are expanded are not counted.
		int count = 0;
		for(PecEepromEditorRow row : displayRows){
			if(row.isRegisterRow())
				++count;
		}
		return count;
	}

	@Override
	public Object getValueAt(int row, int col) {
		// For a bit field row, the serial number and up cases fall through to the down case, which
		// returns null, so all three cells are empty for bit fields.
		PecEepromEditorRow currentRow = displayRows.get(row);
		switch(col){
			case EXPAND_BUTTON_COLUMN	:		return currentRow.getRowExpansionState();
			case REMOVE_BUTTON_COLUMN	:		return currentRow.isRowSelected();
			case SERIAL_NUMBER_COLUMN 	:		if (currentRow.isRegisterRow()) { 	// Only show Reg Num if RegRow is displayed
													return currentRow.getEditorRowIndex();
												}
			case UP_BUTTON_COLUMN	 	:		if (currentRow.isRegisterRow()) {
													return true; }
			case DOWN_BUTTON_COLUMN    	: 		if (currentRow.isRegisterRow()) {
													return true; } else {return null;} // Buttons returns true
			case M_MAP_ADDRESS_COLUMN	:		return currentRow.getmMapAddress();
			case PORT_COLUMN	:		        return currentRow.getPortNumber();
			case RANGE_COLUMN	:		        return currentRow.getAddrRange();
			case VALUE_COLUMN	:		        return currentRow.getValue();
			case READ_BUTTON_COLUMN	:			if (currentRow.isRegisterRow()) {
													return true; } else {return false;}	// Only show READ button if RegRow is displayed
			case DESCRIPTION_COLUMN    	: 		return currentRow.getDescription();
			default						:		return null;
		}
	}
	
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
			case EXPAND_BUTTON_COLUMN :			return PecUserFormControl.RowExpansionState.class;
			case REMOVE_BUTTON_COLUMN :			return Boolean.class;
			case SERIAL_NUMBER_COLUMN :			return String.class;  // Register or Bitfield set String.class
			case UP_BUTTON_COLUMN     :			return Boolean.class; // return Boolean because it is a register
			case DOWN_BUTTON_COLUMN   :			return Boolean.class; // return Boolean because it is a register
			case M_MAP_ADDRESS_COLUMN :			return MMapAddress.class;
			case PORT_COLUMN 		  :			return Integer.class;
			case RANGE_COLUMN 		  :			return String.class;
			case VALUE_COLUMN 		  :			return String.class;
			case READ_BUTTON_COLUMN   :			return Boolean.class;
			case DESCRIPTION_COLUMN   :			return String.class;
			default                   :			return Object.class;
		}
	}
	
	@Override
	public String getColumnName(int column) {
		switch(column){
			case EXPAND_BUTTON_COLUMN	: 		return "";
			case REMOVE_BUTTON_COLUMN	: 		return "Select All";
			case SERIAL_NUMBER_COLUMN 	: 		return "Edit Row#";
			case UP_BUTTON_COLUMN		: 		return "";
			case DOWN_BUTTON_COLUMN		: 		return "";
			case M_MAP_ADDRESS_COLUMN	:		return "M-Map Addr";
			case PORT_COLUMN			:		return "Port";
			case RANGE_COLUMN			:		return "Range";
			case VALUE_COLUMN			:		return "Value";
			case READ_BUTTON_COLUMN		:		return "";
			case DESCRIPTION_COLUMN		:		return "Description";
			default						:		return "";
		}
	}
	
	public int getPreferredWidth(int column) {
		// Integer division comes first, so a 1280 pixel app width gives 12, and the description
		// column gets round(12 * 28.3) = 340 pixels.
		int appWidth = UIConstants.getAppWidth()/100;
		switch(column){
			case EXPAND_BUTTON_COLUMN	: 		return (int) Math.round(appWidth*2.80);
			case REMOVE_BUTTON_COLUMN	: 		return (int) Math.round(appWidth*5.95);
			case SERIAL_NUMBER_COLUMN 	: 		return (int) Math.round(appWidth*6.54);
			case UP_BUTTON_COLUMN		: 		return (int) Math.round(appWidth*1.8);
			case DOWN_BUTTON_COLUMN		: 		return (int) Math.round(appWidth*1.8);
			case M_MAP_ADDRESS_COLUMN	:		return (int) Math.round(appWidth*8.5);
			case PORT_COLUMN			:		return (int) Math.round(appWidth*4.39);
			case RANGE_COLUMN			:		return (int) Math.round(appWidth*4.59);
			case VALUE_COLUMN			:		return (int) Math.round(appWidth*9.2);
			case READ_BUTTON_COLUMN		:		return Math.round(appWidth*5);
			case DESCRIPTION_COLUMN		:		return (int) Math.round(appWidth*28.3);
			default						:		return (int) Math.round(appWidth*2.75);
		}
	}

	@Override
	public boolean isCellEditable(int row, int col) {
		// The expand, serial, move and read cells accept edits only on register rows, while
		// selection, value and description are editable on any row.
		switch(col){
			case EXPAND_BUTTON_COLUMN	:
			case SERIAL_NUMBER_COLUMN	:
			case UP_BUTTON_COLUMN		:
			case DOWN_BUTTON_COLUMN		:		
			case READ_BUTTON_COLUMN		:  		if (displayRows.get(row).isRegisterRow()) {
														return true;
												} else {
													return false; }

			case REMOVE_BUTTON_COLUMN	:
			case VALUE_COLUMN			:		
			case DESCRIPTION_COLUMN		:		return true;

			default 					: 		return false;
		}
	}

	@Override
	public void setValueAt(Object value, int row, int col) {
		final PecEepromEditorRow currentRow = displayRows.get(row);
		int currentIndex = currentRow.getEditorRowIndex();
		switch(col){
			
		case EXPAND_BUTTON_COLUMN	 : 
			// Expand and collapse rows
			handleExpansionEvent(value, row);
			break;
			
		case REMOVE_BUTTON_COLUMN	 : 
			// The new state is the inverse of the clicked row's state, and it is applied to the
			// owning register and all of its bit fields, so clicking a bit field toggles its whole
			// group.
			boolean selected = !currentRow.isRowSelected();
			PecEepromEditorRow parentRow = null;

			if (currentRow.isRegisterRow()) {
				parentRow = currentRow;
			} else {
				parentRow = currentRow.getParentRegisterRow();
			}

			parentRow.setRowSelected(selected);

			// select/deselect all bit rows
			if (parentRow.getBitFieldRowList() != null) {
				for ( PecEepromEditorRow bitfieldRow : parentRow.getBitFieldRowList() ) {
					bitfieldRow.setRowSelected(selected);
				}
			}
			
			// The clicked row is now either the parent or one of its bit fields, so this reads the
			// state just written.
			if (!currentRow.isRowSelected()) {
				allRowsSelected = false;
			}
			break;

		case SERIAL_NUMBER_COLUMN	 : 
			if (currentRow.isRegisterRow()) {
				// The value must be an Integer, because the cast throws otherwise.
				int newIndex = (Integer) value;
				currentRow.setEditorRowIndex(newIndex);
			}
			currentRow.setDirty(true);
			break;
			
		case UP_BUTTON_COLUMN	 : 
			if (currentRow.isRegisterRow() ) {
				// Index 1 is the first register, so only rows numbered 2 and higher can move up.
				if (currentIndex > 1) {
					moveUp(currentRow);
				} else
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, "PDE : Move Error", "You are already at the top of the list." ); //PDE won't allow row to move up
			}
			break;
			
		case DOWN_BUTTON_COLUMN	 : 
			if ( currentRow.isRegisterRow()) {
				// When the last visible row is a bit field, its parent register holds the highest
				// serial number.
				PecEepromEditorRow lastRow = displayRows.get(displayRows.size()-1); // get last row in the display row list
				int lastIndex = -1;

				if ( lastRow.isRegisterRow() ) // get index of last row as determined by lastRow
					lastIndex = lastRow.getEditorRowIndex();
				else
					lastIndex = lastRow.getParentRegisterRow().getEditorRowIndex();
				
				if (currentIndex < lastIndex) {
					moveDown(currentRow);
				} else
					PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, "PDE : Move Error", "You are already at the bottom of the list." ); // PDE won't allow row to move down
			}
			break;
			
		case VALUE_COLUMN	 : 
			String newValue = (String) value;
			handleValueChange(currentRow, newValue);
			break;

		case READ_BUTTON_COLUMN	 : 
	        // The form's handler runs later on the event thread, after this edit and its
	        // fireTableDataChanged have returned.
	        SwingUtilities.invokeLater(
                    new Runnable() {
                            public void run() {
                            	control.handleReadButtonClicked(currentRow);
                            }
                    });
            break;

		case DESCRIPTION_COLUMN	 : 
			// Jump to the description editor when the cell reports true
			if(Boolean.valueOf(value.toString())){
				SwingUtilities.invokeLater(
						new Runnable() {
							public void run() {
								control.handleDescriptionClick(currentRow);
							}
						});
			}

			break;

		default:
			break;
		}
		
		// Fired for every column, including ones that changed nothing.
		fireTableDataChanged();
	}
	
	public PecEepromEditorRow getRow(int row){
		// Returns null instead of throwing for a negative or out-of-range index.
		if(displayRows.size() > 0 && row > -1 && row < displayRows.size())
			return displayRows.get(row);
		else return null;
	}
	
	public PecEepromEditorRow[] getRows(){
		return displayRows.toArray(new PecEepromEditorRow[getRowCount()]);
	}
	
	public void setUserControl(PecEepromEditorForm userControl){
		control = userControl;
	}
	
	/**
	 * Returns true for any register row, even one with no bit field list, in which case its
	 * expansion state is left alone.
	 */
	public boolean collapseRow(PecEepromEditorRow row){
		if (row.isRegisterRow()) {
			if (row.getBitFieldRowList() != null) {
				for ( PecEepromEditorRow bitFieldRow : row.getBitFieldRowList() ) {
					displayRows.remove(bitFieldRow);
				}
				row.setRowExpansionState(PecUserFormControl.RowExpansionState.COLLAPSED);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Inserts the existing bit field rows directly after the register without creating them, so
	 * the register's bit field list must not be null here.
	 */
	public boolean expandRow(PecEepromEditorRow row){
		if (row.isRegisterRow()) {
			int insertIndex = displayRows.indexOf(row) + 1;

			for ( PecEepromEditorRow bitFieldRow : row.getBitFieldRowList() ) {
				displayRows.add(insertIndex++, bitFieldRow);
			}
			row.setRowExpansionState(PecUserFormControl.RowExpansionState.EXPANDED);
			return true;
		}
		return false;
	}
	
	public void moveUp(PecEepromEditorRow row){
		// The row must not be first in the list, because the previous view index would then be -1.
		int currentViewIndex = displayRows.indexOf(row);
		int previousViewIndex = currentViewIndex - 1;
		PecEepromEditorRow displacedRow = null;

		// The row just above may be the last bit field of the register above, in which case that
		// register is the one that swaps places.
		if (displayRows.get(previousViewIndex).isRegisterRow() ) {
			displacedRow = displayRows.get(previousViewIndex);
		} else {
			displacedRow = displayRows.get(previousViewIndex).getParentRegisterRow();
		}

		// Both registers are collapsed so the displaced register's view index is where this row
		// belongs. For example, with A(1) expanded to A, a1, a2, B(2), moving B up collapses A,
		// inserts B at index 0 and gives B, A with B=1 and A=2.
		if(row.getRowExpansionState() == PecUserFormControl.RowExpansionState.EXPANDED)
			collapseRow(row);
		
		if(displacedRow.getRowExpansionState() == PecUserFormControl.RowExpansionState.EXPANDED)
			collapseRow(displacedRow);
		
		int newViewIndex = displayRows.indexOf(displacedRow);
		displayRows.remove(row);
		displayRows.add(newViewIndex,row);
		row.setEditorRowIndex(row.getEditorRowIndex()-1);
		displacedRow.setEditorRowIndex(displacedRow.getEditorRowIndex()+1);
	}
	
	public void moveDown(PecEepromEditorRow row){
		// The row is collapsed first, so the row after it is the next register, not its own
		// first bit field.
		if(row.getRowExpansionState() == PecUserFormControl.RowExpansionState.EXPANDED)
			collapseRow(row);
		
		int currentViewIndex = displayRows.indexOf(row);
		int nextViewIndex = currentViewIndex + 1;
		PecEepromEditorRow displacedRow = null;

		// The row being moved is already collapsed, so the row that follows it is the next
		// register.
		if ( displayRows.get(nextViewIndex).isRegisterRow() ) {
			displacedRow = displayRows.get(nextViewIndex);
		} else {
			displacedRow = displayRows.get(nextViewIndex).getParentRegisterRow();
		}

		if(displacedRow.getRowExpansionState() == PecUserFormControl.RowExpansionState.EXPANDED)
			collapseRow(displacedRow);
		
		// The displaced register lies after this row, so collapsing it leaves this row's index
		// unchanged, and the displaced register is reinserted there, in front of this row.
		int newViewIndex = displayRows.indexOf(row);
		displayRows.remove(displacedRow);
		displayRows.add(newViewIndex, displacedRow);
		row.setEditorRowIndex(row.getEditorRowIndex()+1);
		displacedRow.setEditorRowIndex(displacedRow.getEditorRowIndex()-1);
	}

	/**
	 * Returns the live list, so changes made through it fire no table events and do not touch
	 * numRegisters.
	 */
	public ArrayList<PecEepromEditorRow> getDisplayRows() {
		return displayRows;
	}
	
	public void addRow(PecEepromEditorRow editorRow) {
		displayRows.add(editorRow);
		fireTableDataChanged();
	}
	
	public void clearRows() {
		displayRows.clear();
		allRowsSelected = false;
		fireTableDataChanged();
		// Listeners notified just above still see the old count from getMaxSerialNumber, because
		// the counter is reset after the event.
		numRegisters = 0;
	}
	
	/**
	 * @return <code>-1</code> if the row does not exist
	 */
	public int getRowIndex(PecEepromEditorRow selectedRow) {
		if(displayRows.contains(selectedRow))
			return displayRows.indexOf(selectedRow);
		else return -1;
	}

	/**
	 * Remove a single row in the EEPROM Editor table and
	 * reset the serial numbers for the following rows.
	 * @param editorRow -- the target row to be removed
	 * @param updateGui -- false if in batch mode, true if in single mode
	 */
	public void removeRow(PecEepromEditorRow editorRow, boolean updateGui) {
		@SuppressWarnings("unused")
		int id = editorRow.getEditorRowIndex();
		
		if (editorRow.isRegisterRow()) {
			// remove all associated bit field rows
			if(editorRow.getBitFieldRowList() != null){
				for(PecEepromEditorRow row : editorRow.getBitFieldRowList()){
					displayRows.remove(row);
				}
			}
		}

		// Looked up after the bit fields are gone, so this is the position of the first row that
		// follows the removed group.
		int removedRowId = displayRows.indexOf(editorRow);
		displayRows.remove(editorRow);

		//reset rows after removal
		for (int i = removedRowId; i < displayRows.size(); i++) {
			PecEepromEditorRow row = displayRows.get(i);
			row.setEditorRowIndex(row.getEditorRowIndex() - 1);
		}
		
		// Decremented once per call, whether the removed row is a register or a bit field.
		numRegisters--;
		
		// Batch callers pass false and fire a single event once all removals are done.
		if (updateGui) {
			fireTableDataChanged();
		}
	}
	
	public void removeRow(PecEepromEditorRow editorRow) {
		removeRow(editorRow, true);
	}
	
	private void handleExpansionEvent(Object value, int row){
		PecEepromEditorRow selectedRow = displayRows.get(row);
		// The new state is stored before the comparison, and a non-register row gets the state
		// with no other effect.
		PecUserFormControl.RowExpansionState originalExpansionState = selectedRow.getRowExpansionState();
		selectedRow.setRowExpansionState((PecUserFormControl.RowExpansionState) value);
		PecUserFormControl.RowExpansionState newExpansionState = selectedRow.getRowExpansionState();
		
		if(originalExpansionState == newExpansionState)
			return;
		
		if (selectedRow.isRegisterRow()) {
			switch (selectedRow.getRowExpansionState()) {
				case COLLAPSED:
					
					for ( PecEepromEditorRow bitFieldRow : selectedRow.getBitFieldRowList() ) {
						displayRows.remove(bitFieldRow);
					}

					break;
				case EXPANDED:

					// If creating the bit fields fails, the error is logged and the insertion
					// still runs over whatever list the row holds.
					try {
						selectedRow.createBitFieldRows();

					} 
					catch (Exception e) {
						Constants.LOGGER.log(Level.SEVERE, "Error creating bitfield row!", e);
					}

					int count = 1;
					for ( PecEepromEditorRow bitFieldRow : selectedRow.getBitFieldRowList() ) {
						// Bit field rows are inserted at view positions row+1, row+2, and so on,
						// right under the register.
						displayRows.add(row+count++, bitFieldRow);
					}

					break;
				default:
					break;
			}
		}
	}

	/**
	 * Re-insert the register rows in the order given by their editor row index.
	 * All bit field rows are collapsed first.
	 */
	public void updateRowOrder() {
		// Counts only registers whose requested index already matches their position, so a
		// register after a moved one may be numbered lower here before updateSerialNumber runs.
		int lastKnownIndex = 1;
		TreeMap<Integer,ArrayList<PecEepromEditorRow>> changedRows = new TreeMap<Integer,ArrayList<PecEepromEditorRow>>(); // sorted tree, key is requested row index
		ArrayList<Integer> removeRowIndices = new ArrayList<Integer>();
		
		// 1st pass
		for (int i = 0; i < displayRows.size(); i++) {			
			PecEepromEditorRow row = displayRows.get(i);

			if ( row.isRegisterRow() ) {
				// Collapsing each register as it is reached removes only rows after i, and it
				// makes i equal to the number of registers before this one, so i + 1 is its
				// current 1-based position.
				collapseRow(row); // remove all bitfield rows
				
				int origRowIndex = i + 1;
				int currentRowIndex = row.getEditorRowIndex();
				
				//If row is same as orig index, update the editor index, else store in treemap
				if (currentRowIndex == origRowIndex) { // list is correct, no need to update index
					row.setEditorRowIndex(lastKnownIndex);
					++lastKnownIndex;
				} else {
					// Registers that ask for the same index share a list under that key, and the
					// TreeMap keeps the keys in ascending order.
					if (changedRows.containsKey(currentRowIndex)) {
						changedRows.get(currentRowIndex).add(row);
					} else {
						ArrayList<PecEepromEditorRow> rowsList = new ArrayList<PecEepromEditorRow>();
						rowsList.add(row);
						changedRows.put(currentRowIndex, rowsList);
					}

					removeRowIndices.add(Integer.valueOf(i));
				}
			}
			
		}

		if (removeRowIndices.size()==0)
			return; // nothing changed

		// remove changed rows
		for (int i=0; i < removeRowIndices.size(); ++i) {
			// Indices were recorded in ascending order, and each earlier removal shifts later rows
			// down by one, hence subtracting i.
			displayRows.remove(removeRowIndices.get(i) - i);
		}
		
		// 2nd pass, re-insert the moved rows
		Iterator<Integer> iter = changedRows.keySet().iterator();
		while (iter.hasNext()) {// for each key in map
			Integer rowIndex = iter.next();
			
			ArrayList<PecEepromEditorRow> regList = changedRows.get(rowIndex);
			for (int i=0; i < regList.size(); ++i) {
				PecEepromEditorRow row = regList.get(i);
				
				try {
					// For example, with A1, B2, C3 and C's index set to 1, C is removed, inserted
					// at position 0 giving C, A, B, and then renumbered C1, A2, B3. A requested
					// index past the end appends instead, and rows sharing a key end up in reverse
					// order of their list.
					displayRows.add(rowIndex-1, row);
				} catch (IndexOutOfBoundsException ioobe) {
					displayRows.add(row);
				}
			}
		}
		
		if (changedRows.size() > 0)
			updateSerialNumber();
		
		fireTableDataChanged();
	}
	
	// renumber the register rows in display order
	private void updateSerialNumber() {
		// Only register rows receive numbers, which run from 1 in display order, and each row is
		// refreshed after it is renumbered.
		int serialNumber = 1;
		
		for (int i = 0; i < displayRows.size(); i++) {			
			PecEepromEditorRow row = displayRows.get(i);

			if ( row.isRegisterRow() ) {
				row.setEditorRowIndex(serialNumber++);
				row.refresh();
			}
		}
	}
	
	public void selectAllRows(boolean selected){
		// Only register flags change, so bit field rows keep their own selection.
		for(PecEepromEditorRow row : displayRows){
			if(row.isRegisterRow())
				row.setRowSelected(selected);
		}
		allRowsSelected = selected;
		fireTableDataChanged();
	}
	
	/**
	 * Unlike clearRows, this leaves allRowsSelected unchanged.
	 */
	public void removeAllRows(){
		displayRows.clear();
		numRegisters = 0;
		
		fireTableDataChanged();
	}
	
	public void handleValueChange(PecEepromEditorRow targetRow, String newValue) {
		boolean hasBitFields = false;
		boolean bitField = !targetRow.isRegisterRow();
		
		@SuppressWarnings("unused")
		PecUserFormControl.RowExpansionState	state = targetRow.getRowExpansionState();
		
		if(targetRow.getBitFieldRowList() != null)
			hasBitFields = true;
		
		try {
			// Input is hex, and text beyond the long range, such as FFFFFFFFFFFFFFFF, throws like
			// any other bad text and takes the revert path below.
			long value = Long.parseLong(newValue, 16); // get register value, hex format
			
			if(bitField){
				try {
					PecEepromEditorRow editorRegRow = targetRow.getParentRegisterRow();
					// The bit field value is merged into the parent's current value, which is read
					// back from the parent's displayed hex text.
					long currentValue = Long.parseLong(editorRegRow.getValue(), 16);
					targetRow.getBitFeild().setValue(value, currentValue);
					targetRow.setValue(newValue);
					targetRow.refresh();
				} 
				catch (PdeFrozenDeviceAccessException e) {
					e.printStackTrace();
				}
				
				targetRow.setDirty(true);
				
				PecEepromEditorRow editorRegRow = targetRow.getParentRegisterRow();
				// The register text is rebuilt as uppercase hex zero-padded to the row's width, so
				// 0x1A at width 4 shows as 001A.
				String newRegVal = String.format("%0"+editorRegRow.getNumHexCharacters()+"X", editorRegRow.getRegister().getValue());
				editorRegRow.setValue(newRegVal);
				editorRegRow.setModified(true);
			}
			else {
				targetRow.getRegister().setValue(value); 			// Set value in MMap
				targetRow.setValue(String.format("%0"+targetRow.getNumHexCharacters()+"X", targetRow.getRegister().getValue()));
				targetRow.setDirty(true);
				
				if(hasBitFields){
					// Only bit field rows whose displayed text differs from the recomputed value
					// are rewritten and marked modified.
					for(PecEepromEditorRow row : targetRow.getBitFieldRowList()){
						String strValue = String.format("%0"+row.getNumHexCharacters()+"X", row.getBitFeild().getValue());
						if(!row.getValue().equals(strValue)){
							row.setValue(strValue);
							row.setModified(true);
						}
					}
				}
			}
		}
		catch (NumberFormatException nfe) {
			// Empty text leaves the cell as typed, while any other unparsable text is replaced by
			// the current bit field or register value.
			if(newValue.equals(""))
				targetRow.setDirty(true);
			else if (bitField)
				targetRow.setValue(String.format("%0"+targetRow.getNumHexCharacters()+"X", targetRow.getBitFeild().getValue()));
			else
				targetRow.setValue(String.format("%0"+targetRow.getNumHexCharacters()+"X", targetRow.getRegister().getValue()));
		}
		
		// Whatever branch ran, the row and its bit fields end up not dirty and modified.
		targetRow.setDirty(false);
		targetRow.setModified(true);
		
		if(hasBitFields){
			for(PecEepromEditorRow row : targetRow.getBitFieldRowList()){
				row.setDirty(false);
				row.setModified(true);
			}
		}
	}
	
	@Override
	public boolean isColumnSortable(int col) {
		switch(col){
		case M_MAP_ADDRESS_COLUMN	: 
		case PORT_COLUMN	 : 	return true;
		default						:		return false;
		}
	}
	
	@Override
	public void sortColumns(int[] columns, int[] sortingDirections, JTable table) {
		// The column and direction arguments are ignored, because the sorter reads the header
		// state itself. Serial numbers are renumbered in model order, which the row sorter does
		// not change.
		table.setRowSorter(sorter);
		updateSerialNumber();
	}
	
	@Override
	public boolean supportsMultiColumnSort() {
		return false;
	}
	
	private Comparator<MMapAddress> mMapAddressComparator = new Comparator<MMapAddress>() {
		public int compare(MMapAddress o1, MMapAddress o2){
		return o1.compareTo(o2);
		}
	};
	
	private Comparator<String> stringComparator = new Comparator<String>() {
		public int compare(String o1, String o2){
			return o1.compareTo(o2);
		}
	};
	
	private Comparator<String> portComparator = new Comparator<String>() {
		// Numeric text compares as numbers, so 9 sorts before 10, and if either value is not
		// numeric the two are compared as strings.
		public int compare(String o1, String o2){
			try {
				int port1 = Integer.parseInt(o1);
				int port2 = Integer.parseInt(o2);
				return port1 - port2;
			}
			catch(NumberFormatException nfe){
				return o1.compareTo(o2);
			}
		}
	};
	
	/**
	 * Treats all values as equal, so clicking those headers produces no reordering.
	 */
	private Comparator<Object> nonSortableComparator = new Comparator<Object>() {
		public int compare(Object o1, Object o2) {
			return 0;
		};
	};
	
	
	public boolean areAllRowsSelected() {
		return allRowsSelected;
	}

	public void removeSelectedRows() {
		int numOfRowsToRemove = 0;
		for (PecEepromEditorRow row : displayRows) {
			if ( row.isRegisterRow() && row.isRowSelected() ) {
				++numOfRowsToRemove;
			}
		}
		
		
		// Removing at index i shifts the next row into i, which ++i then skips, so one scan can
		// miss a selected register that directly follows another. One scan per counted register is
		// enough to remove them all, since each scan removes at least one.
		for ( ; numOfRowsToRemove > 0; --numOfRowsToRemove ) {
			for (int i=0; i < displayRows.size(); ++i) {
				PecEepromEditorRow row = displayRows.get(i);
				if ( row.isRegisterRow() && row.isRowSelected() ) {
					removeRow(row, false);
				}
			}			
		}

		allRowsSelected = false;
		fireTableDataChanged();
	}
	

}
