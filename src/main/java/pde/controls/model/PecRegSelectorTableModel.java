/*
 * Holds the rows of the register selector, where a register row can be expanded to show its bit
 * field rows directly below it. Clicks on the expand, station register, add and description cells
 * arrive through setValueAt; expansion is handled here, while add and description are passed to
 * the PecRegSelectorList set by setUserControl, which must be set before those clicks. New rows
 * are shown on the Swing thread.
 */
package pde.controls.model;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import pde.controls.PecRegSelectorList;
import pde.controls.PecRegSelectorRow;
import pde.controls.PecUserFormControl;
import pde.utilities.MMapAddress;

/************************************************************************************
 ** File:    
 **    PecRegSelectorTableModel.java
 **
 ** Description:
 **     Table model of the register selector of the EEPROM editor: the registers of
 **   every port, each expandable into its bit fields, with an Add button that hands
 **   the register to the editor
 **
 **************************************************************************************/
public class PecRegSelectorTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 6871407364417553064L;

	/**
	 * These indices must match the positions in COLUMN_NAMES and PREFERRED_WIDTHS.
	 */
	public static final int EXPAND_BUTTON_COLUMN = 0;
	public static final int STATION_REGISTER_COLUMN = 1;
	public static final int ADD_BUTTON_COLUMN = 2;
	public static final int M_MAP_ADDRESS_COLUMN = 3;
	public static final int RANGE_COLUMN = 4;
	public static final int DESCRIPTION_COLUMN = 5;
	public static final int PORT_COLUMN = 6;

	private static final String[] COLUMN_NAMES = { "", "Station Register", "", "M-Map Addr", "Range", "Description", "Port" };
	private static final int[] PREFERRED_WIDTHS = { 20, 60, 40, 80, 50, 250, 50 };

	/**
	 * The register rows plus, right after each expanded register, its bit field rows.
	 */
	private ArrayList<PecRegSelectorRow> displayRows = new ArrayList<PecRegSelectorRow>();
	private PecRegSelectorList control;

	public void setUserControl(PecRegSelectorList value)
	{
		control = value;
	}

	/**
	 * Shows new rows, their bit fields collapsed. The table hears of it on the Swing thread,
	 * whichever thread the rows come from.
	 */
	public void setDataRows(final ArrayList<PecRegSelectorRow> rows)
	{
		Runnable show = new Runnable() {
			public void run()
			{
				// Copying means later changes to the caller's list do not shift the shown rows;
				// the swap and the event happen together on the Swing thread.
				displayRows = new ArrayList<PecRegSelectorRow>(rows);
				fireTableDataChanged();
			}
		};
		if (SwingUtilities.isEventDispatchThread())
		{
			show.run();
		}
		else
		{
			SwingUtilities.invokeLater(show);
		}
	}

	public List<PecRegSelectorRow> getDisplayRows()
	{
		// Returns the live list, so changes made through it reach the table without any event.
		return displayRows;
	}

	/**
	 * The row at a model index, null for none.
	 */
	public PecRegSelectorRow getRow(int row)
	{
		return (row >= 0 && row < displayRows.size()) ? displayRows.get(row) : null;
	}

	public int getRowIndex(PecRegSelectorRow row)
	{
		return displayRows.indexOf(row);
	}

	public PecRegSelectorRow[] getRows()
	{
		return displayRows.toArray(new PecRegSelectorRow[displayRows.size()]);
	}

	public int getPreferredWidth(int column)
	{
		return PREFERRED_WIDTHS[column];
	}

	public int getColumnCount()
	{
		return COLUMN_NAMES.length;
	}

	@Override
	public String getColumnName(int column)
	{
		return COLUMN_NAMES[column];
	}

	public int getRowCount()
	{
		return displayRows.size();
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		switch (column)
		{
		case EXPAND_BUTTON_COLUMN:
			return PecUserFormControl.RowExpansionState.class;
		case STATION_REGISTER_COLUMN:
		case ADD_BUTTON_COLUMN:
			return Boolean.class;
		case M_MAP_ADDRESS_COLUMN:
			return MMapAddress.class;
		default:
			return String.class;
		}
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		PecRegSelectorRow row = displayRows.get(rowIndex);
		switch (columnIndex)
		{
		case EXPAND_BUTTON_COLUMN:
			return row.getRowExpansionState();
		case STATION_REGISTER_COLUMN:
			// Bit field rows return null, so they show no station register value.
			return row.isRegisterRow() ? row.isStationRegister() : null;
		case ADD_BUTTON_COLUMN:
			return row.isRegisterRow();
		case M_MAP_ADDRESS_COLUMN:
			return row.getMMapAddress();
		case RANGE_COLUMN:
			return row.getRange();
		case DESCRIPTION_COLUMN:
			return row.getDescription();
		default:
			return row.getPortName();
		}
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		PecRegSelectorRow row = displayRows.get(rowIndex);
		switch (columnIndex)
		{
		case EXPAND_BUTTON_COLUMN:
			// Rows in the DO_NOTHING state have no expand toggle.
			return row.getRowExpansionState() != PecUserFormControl.RowExpansionState.DO_NOTHING;
		case STATION_REGISTER_COLUMN:
		case ADD_BUTTON_COLUMN:
			return row.isRegisterRow();
		case DESCRIPTION_COLUMN:
			return true;
		default:
			return false;
		}
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		final PecRegSelectorRow row = displayRows.get(rowIndex);
		switch (columnIndex)
		{
		case EXPAND_BUTTON_COLUMN:
			// The value is compared by identity with EXPANDED; any other value collapses the row.
			setExpanded(row, value == PecUserFormControl.RowExpansionState.EXPANDED);
			break;
		case STATION_REGISTER_COLUMN:
			row.setStationRegister(Boolean.TRUE.equals(value));
			break;
		case ADD_BUTTON_COLUMN:
			// The value is ignored; any edit of this cell counts as a click on Add.
			control.handleAddButtonClick(row);
			break;
		case DESCRIPTION_COLUMN:
			// Only a value whose text reads as true counts as a click, and invokeLater lets the
			// edit finish before the handler runs.
			if (Boolean.valueOf(value.toString()))
			{
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						control.handleDescriptionClick(row);
					}
				});
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Shows or hides the bit field rows of a register row.
	 */
	public void setExpanded(PecRegSelectorRow registerRow, boolean expand)
	{
		// A register at index 4 with three bit fields, for example, gets them at indices 5 to 7.
		// The state checks make a repeated expand or collapse a no-op, though the event still
		// fires.
		int index = displayRows.indexOf(registerRow);
		if (expand && registerRow.getRowExpansionState() == PecUserFormControl.RowExpansionState.COLLAPSED)
		{
			displayRows.addAll(index + 1, registerRow.getBitFieldRowList());
			registerRow.setRowExpansionState(PecUserFormControl.RowExpansionState.EXPANDED);
		}
		else if (!expand && registerRow.getRowExpansionState() == PecUserFormControl.RowExpansionState.EXPANDED)
		{
			displayRows.removeAll(registerRow.getBitFieldRowList());
			registerRow.setRowExpansionState(PecUserFormControl.RowExpansionState.COLLAPSED);
		}
		fireTableDataChanged();
	}
}
