package pde.controls;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import javax.swing.SwingUtilities;

import pde.Constants;
import pde.device.lib.DeviceProxyException;
import pde.device.lib.PdeDevice;
import pde.device.lib.PdeDeviceKey;
import pde.device.lib.PdeDeviceProxy;
import pde.device.lib.PdeDeviceUtil;
import pde.manager.PdeApplicationSettingMgr;
import pde.manager.PdeDeviceManager;
import pde.manager.PdeMgrFactory;
import pde.utilities.PdeCommons;
import pde.utilities.PdeLogHandler;
import pde.utilities.PdeRegisterAccessException;

/************************************************************************************
 ** File:    
 **    GlobalErrorMonitorThread.java
 **
 ** Description:
 **     Reads the error registers of every device on the server, keeps the latest
 **   results for the Global Error Monitor and drives the status bar's error
 **   indicator; it can poll in the background, started and stopped any number of
 **   times
 **
 **************************************************************************************/
public class GlobalErrorMonitorThread implements Runnable
{
	/**
	 * The error offsets PecGlobalErrorsForm lists, read on every port of a PLX device and in the
	 * configuration space of any other device.
	 */
	private static final long[] DEFAULT_ERROR_OFFSETS = {0x04L, 0x1CL, 0x70L, 0xFB8L, 0xFC4L, 0x10L, 0x8L, 0x1E8L, 0x1ECL};

	/**
	 * The error bits of the standard registers among them, by port-relative offset: the PCI
	 * status and secondary status error bits, the four error-detected bits of the PCI Express
	 * device status, none in the revision/class and BAR 0 registers. Every bit of any other
	 * register (the AER status registers, the TLP/DLLP error counters, user registers) is an
	 * error bit.
	 */
	private static final Map<Long, Long> ERROR_BITS = new HashMap<Long, Long>();
	static
	{
		ERROR_BITS.put(0x04L, 0xF9000000L);
		ERROR_BITS.put(0x1CL, 0xF9000000L);
		ERROR_BITS.put(0x70L, 0x000F0000L);
		ERROR_BITS.put(0x08L, 0L);
		ERROR_BITS.put(0x10L, 0L);
	}

	private static final long TLP_ERROR_REGISTER = 0x1E8L;
	private static final long DLLP_ERROR_REGISTER = 0x1ECL;
	private static final long NO_REGISTER = -1L;

	private static GlobalErrorMonitorThread instance;

	/**********************************************************************************
	 **  Name:      GlobalErrorData
	 **
	 **  Implementation:    : One error register read: its memory-mapped address, the
	 **                       value and whether it holds error bits, new ones since the
	 **                       scan before
	 ************************************************************************************/
	public static class GlobalErrorData
	{
		private final long errorRegister;
		private final long errorData;
		private final boolean criticalError;
		private final boolean newCriticalError;

		GlobalErrorData(long errorRegister, long errorData, GlobalErrorData previous)
		{
			this.errorRegister = errorRegister;
			this.errorData = errorData;
			long bits = errorBits(errorRegister, errorData);
			long previousBits = (previous != null) ? errorBits(errorRegister, previous.errorData) : 0;
			criticalError = (bits != 0);
			newCriticalError = ((bits & ~previousBits) != 0);
		}

		public long getErrorRegister()
		{
			return errorRegister;
		}

		public long getErrorData()
		{
			return errorData;
		}

		public boolean isCriticalError()
		{
			return criticalError;
		}

		public boolean isNewCriticalError()
		{
			return newCriticalError;
		}
	}

	/**
	 * The error bits set in a value read from a register.
	 */
	public static long errorBits(long register, long value)
	{
		Long mask = ERROR_BITS.get(register & 0xFFFL);
		return value & ((mask != null) ? mask : 0xFFFFFFFFL);
	}

	// The latest results, swapped in whole by each scan; writingData is set while they change
	volatile boolean writingData = false;
	private volatile TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>> latestPlxErrors = new TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>>();
	private volatile TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>> latestNonPlxErrors = new TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>>();
	private volatile String latestRunTime = "";

	// Full user name of a device to the memory-mapped offsets the user added to watch
	private HashMap<String, Long[]> userSpecifiedOffsets = new HashMap<String, Long[]>();

	private volatile boolean hasNewFatalErrors = false;
	private volatile boolean errorViewed = true;
	private volatile boolean anyErrors = false;
	private volatile boolean disablePopup = false;
	private volatile int pollInterval = 10;

	private final Object pollLock = new Object();
	private boolean autoPoll = false;
	private Thread worker;

	@SuppressWarnings("unchecked")
	private GlobalErrorMonitorThread()
	{
		Object saved = PdeMgrFactory.getInstance().getAppSettingManager()
				.getObjectByKey(PdeApplicationSettingMgr.ApplicationSettingType.UserSpecifiedErrors.toString());
		if (saved instanceof HashMap)
		{
			userSpecifiedOffsets = (HashMap<String, Long[]>) saved;
		}
	}

	public static synchronized GlobalErrorMonitorThread getInstance()
	{
		if (instance == null)
		{
			instance = new GlobalErrorMonitorThread();
		}
		return instance;
	}

	// ---------------------------------------------------------------------------------
	//        --------------  Scanning  ------------------- 
	// ---------------------------------------------------------------------------------

	/***********************************************************************************
	 **      scanSystemForErrors () function
	 **
	 **      Reads the error registers of every device on the server, keeps them as the
	 **      latest results and shows on the status bar whether errors were found
	 **
	 ************************************************************************************/
	public synchronized void scanSystemForErrors() throws RemoteException
	{
		PdeDeviceManager deviceManager = PdeMgrFactory.getInstance().getDeviceManager();
		TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>> plxErrors = new TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>>();
		TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>> nonPlxErrors = new TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>>();
		boolean newErrors = false;
		boolean errors = false;

		for (PdeDeviceKey key : deviceManager.getRemoteDeviceKeys())
		{
			TreeMap<Long, GlobalErrorData> deviceErrors = readErrors(deviceManager.getRemoteDevice(key.getFullUserName()));
			for (GlobalErrorData data : deviceErrors.values())
			{
				errors |= data.isCriticalError();
				newErrors |= data.isNewCriticalError();
			}
			(isPlxDevice(key) ? plxErrors : nonPlxErrors).put(key, deviceErrors);
		}

		writingData = true;
		latestPlxErrors = plxErrors;
		latestNonPlxErrors = nonPlxErrors;
		latestRunTime = Constants.errorMonitorDateFormat.format(new Date());
		writingData = false;

		anyErrors = errors;
		if (newErrors)
		{
			hasNewFatalErrors = true;
			errorViewed = false;
			if (!disablePopup)
			{
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						PdeLogHandler.log(Level.SEVERE, PdeLogHandler.LoggerMode.UI, "Global Error Monitor",
								"New critical error(s) found, see Tools > Global Error Monitor.");
					}
				});
			}
		}
		showStatusIndicator();
	}

	/***********************************************************************************
	 **      scanDevice () function
	 **
	 **      Reads the error registers of one device again into the latest results
	 **
	 ************************************************************************************/
	public synchronized void scanDevice(PdeDeviceProxy proxy) throws RemoteException
	{
		PdeDeviceKey key = proxy.getKey();
		boolean plx = isPlxDevice(key);
		TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>> errors = new TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>>(plx ? latestPlxErrors : latestNonPlxErrors);
		errors.put(key, readErrors(proxy));

		writingData = true;
		if (plx)
		{
			latestPlxErrors = errors;
		}
		else
		{
			latestNonPlxErrors = errors;
		}
		writingData = false;
	}

	/**
	 * The error registers of a device by address: for a PLX device the default offsets on each of
	 * its ports and the user's offsets, read memory-mapped; for any other device the default
	 * offsets of its configuration space. A register that cannot be read is left out.
	 */
	private TreeMap<Long, GlobalErrorData> readErrors(PdeDeviceProxy proxy) throws RemoteException
	{
		PdeDeviceKey key = proxy.getKey();
		TreeMap<Long, GlobalErrorData> previous = (isPlxDevice(key) ? latestPlxErrors : latestNonPlxErrors).get(key);
		TreeMap<Long, GlobalErrorData> errors = new TreeMap<Long, GlobalErrorData>();

		TreeMap<Long, Boolean> registers = new TreeMap<Long, Boolean>();
		if (isPlxDevice(key))
		{
			PdeDeviceKey[] subKeys = key.getSubordinateKeys();
			for (int i = -1; i < subKeys.length; i++)
			{
				long portBase = (long) ((i < 0) ? key : subKeys[i]).getPortNumber() * PdeCommons.PORT_WIDTH;
				for (long offset : DEFAULT_ERROR_OFFSETS)
				{
					registers.put(portBase + offset, Boolean.TRUE);
				}
			}
			Long[] userOffsets = userSpecifiedOffsets.get(key.getFullUserName());
			if (userOffsets != null)
			{
				for (Long offset : userOffsets)
				{
					registers.put(offset, Boolean.TRUE);
				}
			}
		}
		else
		{
			for (long offset : DEFAULT_ERROR_OFFSETS)
			{
				registers.put(offset, Boolean.FALSE);
			}
		}

		for (Map.Entry<Long, Boolean> register : registers.entrySet())
		{
			long address = register.getKey();
			try
			{
				long value = register.getValue() ? proxy.readMmapRegisterDirect(address) : proxy.readConfigRegister(address);
				errors.put(address, new GlobalErrorData(address, value, (previous != null) ? previous.get(address) : null));
			}
			catch (PdeRegisterAccessException e)
			{
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, "Unable to read register 0x" + Long.toHexString(address) + " of " + key, e);
			}
			catch (DeviceProxyException e)
			{
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, "Unable to read register 0x" + Long.toHexString(address) + " of " + key, e);
			}
		}
		return errors;
	}

	private static boolean isPlxDevice(PdeDeviceKey key)
	{
		return key.getPciVendorId() == PdeDeviceUtil.PLX_VENDOR_ID;
	}

	public TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>> getLatestPlxErrors()
	{
		return latestPlxErrors;
	}

	public TreeMap<PdeDeviceKey, TreeMap<Long, GlobalErrorData>> getLatestNonPlxErrors()
	{
		return latestNonPlxErrors;
	}

	public String getLatestRunTime()
	{
		return latestRunTime;
	}

	public HashMap<String, Long[]> getUserSpecifiedOffsets()
	{
		return userSpecifiedOffsets;
	}

	/**
	 * The port-relative offset of the TLP error counter of a switch family, which is cleared by
	 * writing 0; -1 for a family without one.
	 */
	public long getTlpErrReg(PdeDevice.PdeDeviceFamily family)
	{
		return isSwitchFamily(family) ? TLP_ERROR_REGISTER : NO_REGISTER;
	}

	/**
	 * The port-relative offset of the DLLP error counter of a switch family, which is cleared by
	 * writing 0; -1 for a family without one.
	 */
	public long getDllpErrReg(PdeDevice.PdeDeviceFamily family)
	{
		return isSwitchFamily(family) ? DLLP_ERROR_REGISTER : NO_REGISTER;
	}

	private static boolean isSwitchFamily(PdeDevice.PdeDeviceFamily family)
	{
		return family.ordinal() >= PdeDevice.PdeDeviceFamily.DenebDeviceFamily.ordinal();
	}

	// ---------------------------------------------------------------------------------
	//        --------------  Status bar indicator  ------------------- 
	// ---------------------------------------------------------------------------------

	public void setHasNewFatalErrors(boolean value)
	{
		hasNewFatalErrors = value;
	}

	/**
	 * Viewed errors turn the indicator from red to orange.
	 */
	public void setErrorViewed(boolean value)
	{
		errorViewed = value;
		if (value)
		{
			SwingUtilities.invokeLater(new Runnable() {
				public void run()
				{
					PecFormManager.getMgr().getStatusBar().markAsViewed();
				}
			});
		}
	}

	/**
	 * Red while new errors are not viewed, orange while errors remain, else green. Posted to the
	 * Swing thread in the order of the scans.
	 */
	private void showStatusIndicator()
	{
		final PecProgressForm.PDE_GLOBAL_ERR_STATUS_COLOR color = (hasNewFatalErrors && !errorViewed) ? PecProgressForm.PDE_GLOBAL_ERR_STATUS_COLOR.Red
				: (anyErrors ? PecProgressForm.PDE_GLOBAL_ERR_STATUS_COLOR.Orange : PecProgressForm.PDE_GLOBAL_ERR_STATUS_COLOR.Green);
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				PecFormManager.getMgr().getStatusBar().changeStatusIndicator(color);
			}
		});
	}

	// ---------------------------------------------------------------------------------
	//        --------------  Background polling  ------------------- 
	// ---------------------------------------------------------------------------------

	public void setPollInterval(int seconds)
	{
		pollInterval = seconds;
	}

	public void setDisablePopup(boolean value)
	{
		disablePopup = value;
	}

	public boolean isDisablePopup()
	{
		return disablePopup;
	}

	public boolean isAutoPoll()
	{
		synchronized (pollLock)
		{
			return autoPoll;
		}
	}

	/**
	 * Starts scanning every poll interval on a new worker thread, unless it runs already.
	 */
	public void start()
	{
		synchronized (pollLock)
		{
			if (autoPoll)
			{
				return;
			}
			autoPoll = true;
			worker = new Thread(this, "GlobalErrorMonitor");
			worker.setDaemon(true);
			worker.start();
		}
	}

	/**
	 * Ends the polling and waits for a scan under way to finish.
	 */
	public void stop()
	{
		Thread ending;
		synchronized (pollLock)
		{
			autoPoll = false;
			ending = worker;
			worker = null;
			pollLock.notifyAll();
		}
		if (ending != null && ending != Thread.currentThread())
		{
			try
			{
				ending.join();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	public void run()
	{
		while (isAutoPoll())
		{
			try
			{
				scanSystemForErrors();
			}
			catch (RemoteException e)
			{
				PdeLogHandler.log(Level.WARNING, PdeLogHandler.LoggerMode.FILE, "Error monitor scan failed", e);
			}
			synchronized (pollLock)
			{
				if (autoPoll)
				{
					try
					{
						pollLock.wait(pollInterval * 1000L);
					}
					catch (InterruptedException e)
					{
						return;
					}
				}
			}
		}
	}
}
