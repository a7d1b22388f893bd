package pde.controls.model;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

import pde.controls.PecGlobalErrorRow;
import pde.controls.PecGlobalErrorsForm;
import pde.controls.PecUserFormControl;

/************************************************************************************
 ** File:    
 **    ErrorMonitorTableModel.java
 **
 ** Description:
 **     Table model of the Global Error Monitor: device rows, each followed by its
 **   error register rows while it is expanded
 **
 **************************************************************************************/
public class ErrorMonitorTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = -3171851622706440318L;

	private static final String[] COLUMN_NAMES = { "", "Select", "Device", "Location", "Port", "Register", "Value", "Watch", "Error Bits" };
	private static final int[] PREFERRED_WIDTHS = { 25, 50, 150, 150, 70, 70, 90, 90, 90 };

	private ArrayList<PecGlobalErrorRow> rows = new ArrayList<PecGlobalErrorRow>();
	private PecGlobalErrorsForm userControl;

	public void setUserControl(PecGlobalErrorsForm value)
	{
		userControl = value;
	}

	public int getPreferredWidth(int column)
	{
		return PREFERRED_WIDTHS[column];
	}

	public void clearRows()
	{
		rows.clear();
		fireTableDataChanged();
	}

	public void addRow(PecGlobalErrorRow row)
	{
		addRow(rows.size(), row);
	}

	public void addRow(int index, PecGlobalErrorRow row)
	{
		rows.add(index, row);
		fireTableRowsInserted(index, index);
	}

	public void removeRow(int index)
	{
		rows.remove(index);
		fireTableRowsDeleted(index, index);
	}

	/**
	 * The row at an index, null when there is none (a point outside the rows gives -1).
	 */
	public PecGlobalErrorRow getRow(int index)
	{
		return (index >= 0 && index < rows.size()) ? rows.get(index) : null;
	}

	public int getRowIndex(PecGlobalErrorRow row)
	{
		return rows.indexOf(row);
	}

	public boolean isPlxRow(int index)
	{
		return rows.get(index).isPlxDevice();
	}

	public boolean isErrorRow(int index)
	{
		return rows.get(index).isErrorRow();
	}

	public boolean isCriticalError(int index)
	{
		return rows.get(index).isCriticalError();
	}

	public boolean isNewCriticalError(int index)
	{
		return rows.get(index).isNewCriticalError();
	}

	public int getRowCount()
	{
		return rows.size();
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

	@Override
	public Class<?> getColumnClass(int column)
	{
		switch (column)
		{
		case 0:
			return PecUserFormControl.RowExpansionState.class;
		case 1:
			return Boolean.class;
		default:
			return String.class;
		}
	}

	public Object getValueAt(int rowIndex, int columnIndex)
	{
		PecGlobalErrorRow row = rows.get(rowIndex);
		switch (columnIndex)
		{
		case 0:
			return row.getRowExpansionState();
		case 1:
			return row.isRowSelected();
		default:
			return row.getCell(columnIndex);
		}
	}

	/**
	 * Device rows expand; PLX rows are selected; PLX device rows have the add/remove button.
	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		PecGlobalErrorRow row = rows.get(rowIndex);
		switch (columnIndex)
		{
		case 0:
			return !row.isErrorRow();
		case 1:
			return row.isPlxDevice();
		case 7:
			return row.isPlxDevice() && !row.isErrorRow();
		default:
			return false;
		}
	}

	/**
	 * Column 0 takes the new expansion state of a device row and shows or removes its error
	 * rows; column 1 selects a row, with the error rows of an expanded device; column 7 opens
	 * the add/remove register dialog of the device.
	 */
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex)
	{
		PecGlobalErrorRow row = rows.get(rowIndex);
		switch (columnIndex)
		{
		case 0:
			if (value == PecUserFormControl.RowExpansionState.EXPANDED && row.getRowExpansionState() == PecUserFormControl.RowExpansionState.COLLAPSED)
			{
				row.setRowExpansionState(PecUserFormControl.RowExpansionState.EXPANDED);
				userControl.showErrorRows(row);
			}
			else if (value == PecUserFormControl.RowExpansionState.COLLAPSED && row.getRowExpansionState() == PecUserFormControl.RowExpansionState.EXPANDED)
			{
				rows.subList(rowIndex + 1, rowIndex + 1 + row.getNumSubRows()).clear();
				row.setNumSubRows(0);
				row.setRowExpansionState(PecUserFormControl.RowExpansionState.COLLAPSED);
			}
			break;
		case 1:
			boolean selected = Boolean.TRUE.equals(value);
			row.setRowSelected(selected);
			if (row.getRowExpansionState() == PecUserFormControl.RowExpansionState.EXPANDED)
			{
				for (int i = 1; i <= row.getNumSubRows(); i++)
				{
					rows.get(rowIndex + i).setRowSelected(selected);
				}
			}
			break;
		case 7:
			userControl.handleAddRemoveRows(row);
			return;
		}
		fireTableDataChanged();
	}
}
