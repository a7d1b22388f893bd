/*
 * Holds one row of an EEPROM editor table, built from either a register or a bit field. The
 * constructor picks the row kind from the device object's type and fills the display strings: a
 * zero-padded hex value masked to the bit range, a "High:Low" range, a port, a description and an
 * address. A register row builds its bit-field child rows lazily in createBitFieldRows; the
 * children share its editor index and address, and selection changes pass down to them. refresh
 * rereads the value from the device object.
 */
package pde.controls;

import java.util.ArrayList;

import pde.device.lib.PdeAddressRange;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevObject;
import pde.device.lib.PdeDevRegister;
import pde.utilities.BitAddressRange;
import pde.utilities.MMapAddress;
import pde.utilities.PdeCommons;

public class PecEepromEditorRow {

	/**
	 * Exactly one bit field means DO_NOTHING; any other count, including zero, means COLLAPSED
	 * (see createRegisterRow).
	 */
	private PecUserFormControl.RowExpansionState rowExpansionState = PecUserFormControl.RowExpansionState.DO_NOTHING;
	public void setRowExpansionState(PecUserFormControl.RowExpansionState expandRow) {
		this.rowExpansionState = expandRow;
	}
	public PecUserFormControl.RowExpansionState getRowExpansionState() {
		return rowExpansionState;
	}

	private PecUserFormControl.AddToEditor removeRow = PecUserFormControl.AddToEditor.DO_NOTHING;
	public void setRemoveRow(PecUserFormControl.AddToEditor removeRow) {
		this.removeRow = removeRow;
	}
	public PecUserFormControl.AddToEditor getRemoveRow() {
		return removeRow;
	}

	private String description = null;
	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
	
	private String value;
	public void setValue(String value) {
		this.value = value;
	}
	public String getValue() {
		return value;
	}

	private String addrRange = null;
	public void setAddrRange(String addrRange) {
		this.addrRange = addrRange;
	}
	public String getAddrRange() {
		return addrRange;
	}

	private String portNumber;
	public void setPortNumber(String portNumber) {
		this.portNumber = portNumber;
	}
	/**
	 * Normalises numeric ports, so "07" becomes "7". Non-numeric text such as "Shadow" or "" is
	 * returned unchanged, and so is null, because parseInt(null) throws NumberFormatException.
	 */
	public String getPortNumber() {
		try {
			int port = Integer.parseInt(portNumber);
			return ""+port;
		} catch (NumberFormatException nfe) {
			return portNumber;
		}
	}

	private MMapAddress mMapAddress = null;
	public void setmMapAddress(MMapAddress mMapAddress) {
		this.mMapAddress = mMapAddress;
	}
	public MMapAddress getmMapAddress() {
		return mMapAddress;
	}

	/**
	 * Returns the address text only for register addresses; bit-field children get a non-register
	 * MMapAddress in createBitFieldRows, so they return "".
	 */
	public String getAbsoluteAddress() {
		String str = "";
		if (this.getmMapAddress().isRegisterAddress()) {
			str = this.getmMapAddress().getMMapAddressString();
		}
		return str;
	}

	public PecEepromEditorRow(PdeDevObject devObj, int rIndex, boolean isDocEnabled) throws Exception {
		super();
		
		// These fields are set before the switch because createRegisterRow and createBitFieldRow
		// read numHexCharacters and isDocEnabled. Field initializers run before this body, so
		// isDocEnabled's "= false" does not override the argument.
		this.editorRegRowIndex   = rIndex; 
		this.parentRegisterRow   = null;
		this.devObject			 = devObj;
		
		this.bitFieldRowList	 = null;
		// Integer division: a getRange() of 31 gives (31 + 4) / 4 = 8 hex digits, and 7 gives 2.
		this.numHexCharacters    = (devObj.getAddressRange().getRange() + 4)/4;
		this.dirty			     = false;
		this.modified		     = false;
		this.isDocEnabled        = isDocEnabled;
		
		switch (devObject.getDevType()) {
			case Register:
			case MiraSpecialRegister:
			case IllegalRegister:
				isRegisterRow = true;
				createRegisterRow();
				break;
			case BitFeild:
				isRegisterRow = false;
				createBitFieldRow();
				break;
			default:
				throw new Exception("Invalid Device object.");
		}

		return;
	}

	protected boolean dirty;
	public boolean isDirty() {
		return dirty;
	}
	public void setDirty(boolean value) {
		dirty = value;
	}

	protected boolean modified;
	public boolean isModified() {
		return modified;
	}
	public void setModified(boolean value) {
		modified = value;
	}
	
	protected int numHexCharacters;
	public int getNumHexCharacters() {
		return this.numHexCharacters;
	}
	
	private int    numOfBitsUsed = -1;
	protected ArrayList<PecEepromEditorRow> bitFieldRowList;    //Child nodes of a register row
	protected int  editorRegRowIndex;      		 // Index of register row in the editor
	private boolean isRegisterRow;
	protected PdeDevObject devObject;            //Eeprom Editor uses either Register object or BitField object
	protected PecEepromEditorRow parentRegisterRow; // If row is a bit field then this is not null.

	public void setNumOfBitsUsed(int numBits) {
		this.numOfBitsUsed = numBits;
	}
	public int getNumOfBitsUsed() {
		return this.numOfBitsUsed;
	}
	
	public ArrayList<PecEepromEditorRow> getBitFieldRowList() {
		return this.bitFieldRowList;
	}
	
	public int getEditorRowIndex() {
		return editorRegRowIndex;
	}
	public void setEditorRowIndex(int value) {
		editorRegRowIndex = value;
	}
	
	public boolean isRegisterRow() {
		return isRegisterRow;
	}

	public PdeDevRegister getRegister() {
		return (PdeDevRegister)devObject;
	}
	public void setRegister(PdeDevRegister value) {
		devObject = value;
	}

	public PdeDevBitField getBitFeild() {
		return (PdeDevBitField)devObject;
	}

	public PecEepromEditorRow getParentRegisterRow() {
		return parentRegisterRow;
	}
	public void setParentRegisterRow(PecEepromEditorRow value) {
		parentRegisterRow = value;
	}
	
	/**
	 * isDocEnabled indicates if documentation is enabled; if true, display register/bit field names underlined to show link.
	 */
	private boolean isDocEnabled=false;

	protected void createRegisterRow() throws Exception {
		PdeDevRegister devRegister = (PdeDevRegister)devObject;
		
		this.setRemoveRow(PecUserFormControl.AddToEditor.REMOVE);
		//Some devices add the port offset to the absolute address
		//We need to remove the port offset by extracting the lower 12 bits
		long address = devRegister.getAbsoluteAddress();
		// For example, with the lower 12 bits kept, 0x12345 becomes 0x345.
		if ( (devRegister.getAbsoluteAddress()/PdeCommons.PORT_WIDTH == PdeCommons.DMA_PORT) || (devRegister.getAbsoluteAddress()/PdeCommons.PORT_WIDTH == PdeCommons.NT_P2P_PORT) ) {
			address = devRegister.getAbsoluteAddress() & 0xFFF;
		} 
		this.setmMapAddress(new MMapAddress(address, true));

        if (!devRegister.isShadowRegister()) {
			// For a name like "Port: 3", the text after the colon is trimmed to "3"; a first part
			// of one character or less gives "0".
			String[] portVals = devRegister.getPortName().split(":");
			if (portVals[0].length() > 1) {
				setPortNumber(portVals[1].trim());
			} else {
				setPortNumber("0");
			}
        } else {
			setPortNumber("Shadow");
        }
        PdeAddressRange range = devRegister.getAddressRange();
        this.setAddrRange(range.High+":"+range.Low);
        
		this.setNumOfBitsUsed(range.High - range.Low + 1); //numOfBitsUsed should be the number of rightmost bits to be used to represent the value.
		// For a range of 15:8, numOfBitsUsed is 8 and the mask is 0xFF; the masked value is then
		// zero-padded to numHexCharacters digits.
		long mask = (long) (Math.pow(2, numOfBitsUsed)-1);
		this.setValue(String.format("%0"+(numHexCharacters)+"X", devRegister.getSharedRegister()& mask)); //$NON-NLS-1$ //$NON-NLS-2$

		if (isDocEnabled) {
			this.setDescription("<html><u>"+devRegister.getName()+"</u></html>");
		}
		else {
			this.setDescription(devRegister.getName());
		}

		// The size chosen here must agree with createBitFieldRows, which only creates children
		// when there is more than one bit field.
		int size = devRegister.getBitFieldList().size();
		if(size == 1) {
			this.setRowExpansionState(PecUserFormControl.RowExpansionState.DO_NOTHING);
		} else {
			this.setRowExpansionState(PecUserFormControl.RowExpansionState.COLLAPSED);
		}
		if (devRegister.getDevType().equals(PdeDevObject.PdeDevObjectType.IllegalRegister)){
			this.setIllegalRegister(true);
		}
		if (devRegister.isStationRegister()){
			this.setStationRegister(true);
		}
		
		return;
	}

	/**
	 * Create the bit field child rows for a register row.
	 * 
	 * @throws Exception
	 */
	public void createBitFieldRows() throws Exception {
		// Runs once: the list becomes non-null even when it stays empty for a register with one or
		// no bit fields, so later calls do nothing.
		if (this.bitFieldRowList==null) {
			PdeDevRegister devRegister = (PdeDevRegister)devObject;
			
	        bitFieldRowList = new ArrayList<>(devRegister.getBitFieldList().size());
			
			//Create the deviceTableRow for the bit fields of this register 
			if(devRegister.getBitFieldList().size() > 1) { // Register has more than one BitField, so create its BitField children.
				for (PdeDevBitField bf: devRegister.getBitFieldList()) {
					// Each child passes through the constructor's bit-field path, which sets
					// mMapAddress to null; the next lines link it to this row and replace that
					// address.
					PecEepromEditorRow bfRow = new PecEepromEditorRow(bf, editorRegRowIndex, isDocEnabled);
					bfRow.setParentRegisterRow(this);
					
					//Bit field rows reference the register's memory mapped address
					bfRow.setmMapAddress(new MMapAddress(this.getmMapAddress().getAddress(), false));

					bitFieldRowList.add(bfRow);
				}
			}
		}
		return;
	}
	
	/**
	 * Bit-field rows cannot be removed or expanded and get an empty port; their address is
	 * attached afterwards by the parent register row.
	 */
	protected void createBitFieldRow() {
		PdeDevBitField bitField = (PdeDevBitField)devObject;
			
		this.setRowExpansionState(PecUserFormControl.RowExpansionState.DO_NOTHING);
		this.setRemoveRow(PecUserFormControl.AddToEditor.DO_NOTHING);
		this.setmMapAddress(null);
		this.setPortNumber(""); //$NON-NLS-1$
        BitAddressRange address = bitField.getAddress();
        this.setAddrRange(address.High+":"+address.Low);
        
		this.setNumOfBitsUsed(address.High - address.Low + 1); //numOfBitsUsed should be the number of rightmost bits to be used to represent the value.
		long mask = (long) (Math.pow(2, numOfBitsUsed)-1);
		this.setValue(String.format("%0"+(numHexCharacters)+"X", bitField.getValue()& mask)); //$NON-NLS-1$ //$NON-NLS-2$

		if (isDocEnabled) {
			this.setDescription("<html><u>" + bitField.getName() + "</u></html>");
		} else {
			this.setDescription(bitField.getName());
		}
		return;
	}

	/**
	 * Update the row value from the register's shared value or the bit field value.
	 */
	public void refresh() {
		// numOfBitsUsed is normally set by the constructor's create methods, so the first branch
		// masks to the row's bit range, as at creation.
		long mask = 1;
		if (numOfBitsUsed > 0) { 
			mask = (long) (Math.pow(2, numOfBitsUsed)-1);
		}
		else {
			// No bit count known, so mask by the number of hex characters
			mask = (long) (Math.pow(2, numHexCharacters)-1);
		}
		if (isRegisterRow) { 
			PdeDevRegister devRegister = (PdeDevRegister)devObject;
			this.setValue(String.format("%0"+(numHexCharacters)+"X", devRegister.getSharedRegister()& mask)); //$NON-NLS-1$ //$NON-NLS-2$
		}
		else {
			PdeDevBitField bitField = (PdeDevBitField)devObject;
			this.setValue(String.format("%0"+(numHexCharacters)+"X", bitField.getValue()& mask)); //$NON-NLS-1$ //$NON-NLS-2$			
		}
	}

	private boolean isRowSelected = false;
	/**
	 * Propagates to every child row recursively, so selecting a register also selects its bit
	 * fields; before createBitFieldRows runs, only this row changes.
	 */
	public void setRowSelected(boolean selected) {
		this.isRowSelected = selected;
		
		if (this.getBitFieldRowList() != null) {
			for (PecEepromEditorRow row: this.getBitFieldRowList()) {
				row.setRowSelected(selected);
			}
		}
	}
	public boolean isRowSelected() {
		return isRowSelected;
	}
	
	private boolean isIllegalRegister = false;
	public boolean isIllegalRegister(){
        return isIllegalRegister;
    }
	public void setIllegalRegister(boolean isIllegalRegister){
        this.isIllegalRegister = isIllegalRegister;
	}

	private boolean isStationRegister = false;
	public boolean isStationRegister(){
        return isStationRegister;
    }
	public void setStationRegister(boolean isStationRegister){
        this.isStationRegister = isStationRegister;
	}
}
