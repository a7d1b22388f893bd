package pde.controls;

import java.awt.BorderLayout;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;

import pde.device.lib.IDeviceAccess;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.manager.DeviceOperations;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeLogHandler;

/************************************************************************************
 ** File:    
 **    PecEqDataMainTab.java
 **
 ** Description:
 **     The Eq Status form: hosts the Rx Eq status panel on a device, and prepares
 **   the stations of the device for its reads
 **
 **************************************************************************************/
public class PecEqDataMainTab extends PecUserFormControl
{
	private static final long serialVersionUID = 3060286140716945532L;

	/** Bit 8 of this station register enables the test bus that the CMU mailbox reads. */
	private static final long TEST_BUS_ENABLE_ADDR = 0x350;

	private PecRxEqStatusForm rxEqStatusForm = new PecRxEqStatusForm();

	public PecEqDataMainTab(PdeDeviceKey deviceKey, PdeDevice.PdeDeviceAccessMode accessMode) throws Exception
	{
		deviceOp = DeviceOperations.EqStatus;
		setDevice(PdeMgrFactory.getInstance().getDeviceManager().getDevice(deviceKey, accessMode));
		rxEqStatusForm.initializeForm(deviceProxy);
		setLayout(new BorderLayout());
		add(rxEqStatusForm, BorderLayout.CENTER);
	}

	@Override
	public IDeviceAccess.PdeDeviceAccessType[] getAccessTypeList()
	{
		// Saved as TXT only: the form does not open offline, so a DB file of it would not open.
		return new IDeviceAccess.PdeDeviceAccessType[] { IDeviceAccess.PdeDeviceAccessType.TXT };
	}

	/**
	 * The lines of the Rx Eq status table, as its Save As Txt button writes them.
	 */
	@Override
	public ArrayList<Object> dumpData()
	{
		StringWriter text = new StringWriter();
		rxEqStatusForm.writeTable(new PrintWriter(text));
		return new ArrayList<Object>(Arrays.asList(text.toString().split("\n")));
	}

	/***********************************************************************************
	 **      initializeRegisters () function
	 **
	 **      Enables the test bus of every station of the device, which the receiver
	 **      equalisation and comparator offsets are read from
	 **
	 ************************************************************************************/
	public static void initializeRegisters(PdeDeviceProxy deviceProxy)
	{
		long[] stations = deviceProxy.getKey().getDeviceFamily().getStationBaseAddresses();
		for (int station = 0; station < deviceProxy.getNumStations(); station++)
		{
			try
			{
				long value = deviceProxy.readMmapRegisterDirect(stations[station] + TEST_BUS_ENABLE_ADDR);
				deviceProxy.writeMmapRegister(stations[station] + TEST_BUS_ENABLE_ADDR, value | 0x100);
			}
			catch (Exception e)
			{
				PdeLogHandler.logError(PdeLogHandler.LoggerMode.FILE, "Unable to enable the test bus of station " + station, e);
			}
		}
	}
}
