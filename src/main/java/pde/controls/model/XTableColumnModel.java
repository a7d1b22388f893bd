package pde.controls.model;

import java.util.ArrayList;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;

/************************************************************************************
 ** File:    
 **    XTableColumnModel.java
 **
 ** Description:
 **     A column model whose columns can be hidden and shown again; a hidden column
 **   keeps its place among all columns and is still found by its model index
 **
 **************************************************************************************/
public class XTableColumnModel extends DefaultTableColumnModel
{
	private static final long serialVersionUID = -3517651283915437046L;

	/** Every column, hidden or not, in model order. */
	private ArrayList<TableColumn> allColumns = new ArrayList<TableColumn>();

	/**
	 * Hides a column, or shows it again at its place among the visible columns.
	 */
	public void setColumnVisible(TableColumn column, boolean visible)
	{
		if (!visible)
		{
			super.removeColumn(column);
			return;
		}
		if (tableColumns.contains(column))
		{
			return;
		}
		int position = 0;
		for (TableColumn c : allColumns)
		{
			if (c == column)
			{
				break;
			}
			if (tableColumns.contains(c))
			{
				position++;
			}
		}
		super.addColumn(column);
		super.moveColumn(tableColumns.size() - 1, position);
	}

	/**
	 * The column of a model index, hidden or not; null when there is none.
	 */
	public TableColumn getColumnByModelIndex(int modelIndex)
	{
		for (TableColumn column : allColumns)
		{
			if (column.getModelIndex() == modelIndex)
			{
				return column;
			}
		}
		return null;
	}

	/**
	 * The number of visible columns, or with onlyVisible false of all columns.
	 */
	public int getColumnCount(boolean onlyVisible)
	{
		return onlyVisible ? tableColumns.size() : allColumns.size();
	}

	@Override
	public void addColumn(TableColumn column)
	{
		allColumns.add(column);
		super.addColumn(column);
	}

	@Override
	public void removeColumn(TableColumn column)
	{
		allColumns.remove(column);
		super.removeColumn(column);
	}
}
