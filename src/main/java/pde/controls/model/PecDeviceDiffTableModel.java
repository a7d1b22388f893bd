package pde.controls.model;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.table.AbstractTableModel;

import pde.device.lib.PdeDevRegister;
import pde.utilities.MMapAddress;
import pde.utilities.PdeCommons;

/************************************************************************************
 ** File:    
 **    PecDeviceDiffTableModel.java
 **
 ** Description:
 **     Compares the registers of two devices: one row for each memory-mapped
 **   address whose value differs between them, or that only one of them has
 **
 **************************************************************************************/
public class PecDeviceDiffTableModel extends AbstractTableModel
{
	private static final long serialVersionUID = 4702215560196442983L;

	private static final String[] COLUMN_NAMES = { "Port", "Offset", "M-Map Addr", "Range", "Description", "Device 1", "Device 2" };

	private ArrayList<PdeDevRegister[]> rows = new ArrayList<PdeDevRegister[]>();

	public PecDeviceDiffTableModel(List<PdeDevRegister> first, List<PdeDevRegister> second)
	{
		TreeMap<Long, PdeDevRegister[]> pairs = new TreeMap<Long, PdeDevRegister[]>();
		for (PdeDevRegister register : first)
		{
			pairs.put(register.getAbsoluteAddress(), new PdeDevRegister[] { register, null });
		}
		for (PdeDevRegister register : second)
		{
			PdeDevRegister[] pair = pairs.get(register.getAbsoluteAddress());
			if (pair == null)
			{
				pairs.put(register.getAbsoluteAddress(), new PdeDevRegister[] { null, register });
			}
			else
			{
				pair[1] = register;
			}
		}
		for (PdeDevRegister[] pair : pairs.values())
		{
			if (pair[0] == null || pair[1] == null || pair[0].getValue() != pair[1].getValue())
			{
				rows.add(pair);
			}
		}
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

	public Object getValueAt(int row, int column)
	{
		PdeDevRegister[] pair = rows.get(row);
		PdeDevRegister register = (pair[0] != null) ? pair[0] : pair[1];
		switch (column)
		{
		case 0:
			return Long.toString(register.getAbsoluteAddress() / PdeCommons.PORT_WIDTH);
		case 1:
			return String.format("%03X", register.getAbsoluteAddress() % PdeCommons.PORT_WIDTH);
		case 2:
			return new MMapAddress(register.getAbsoluteAddress(), true);
		case 3:
			return register.getAddressRange().High + ":" + register.getAddressRange().Low;
		case 4:
			return register.getName();
		case 5:
			return (pair[0] != null) ? String.format("%08X", pair[0].getValue()) : "";
		default:
			return (pair[1] != null) ? String.format("%08X", pair[1].getValue()) : "";
		}
	}
}
