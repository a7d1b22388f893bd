/*
 * Builds documentation pages for a device's registers on request. The constructor loads the
 * register definitions for the device id once, and getURL finds the definition whose offset
 * matches an address's port-relative offset, writes an HTML page for it into a temporary file and
 * returns that file's URL.
 */
package pde.controls;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import pde.Constants;
import pde.device.lib.PdeDevBitField;
import pde.device.lib.PdeDevRegister;
import pde.device.lib.PdeDevice;
import pde.utilities.BitAddressRange;
import pde.utilities.PdeCommons;

/************************************************************************************
 ** File:    
 **    PdeDocRetriever.java
 **
 ** Description:
 **     Finds the documentation of a device's registers: a page built from the
 **   register definitions of its documentation id, when there are any
 **
 **************************************************************************************/
public class PdeDocRetriever
{
	private String deviceId;
	private String revision;
	private ArrayList<PdeDevRegister> registers;

	public PdeDocRetriever(String deviceId, String revision, int ntPort, boolean dmaFunction)
	{
		this.deviceId = deviceId;
		this.revision = revision;
		// Null when no definitions exist for this id; isDocEnabled and getURL both test for that.
		registers = PdeDevice.getRegisterDefinitions(deviceId);
	}

	/**
	 * True when the device's registers are documented.
	 */
	public boolean isDocEnabled()
	{
		return registers != null;
	}

	/**
	 * The URL of the page that documents the register at an address, null when there is none.
	 */
	public String getURL(long absoluteAddress)
	{
		if (registers == null)
		{
			return null;
		}
		for (PdeDevRegister register : registers)
		{
			// The address is reduced modulo the port width, so the same register on any port maps
			// to one definition; the first match in list order wins.
			if (register.getOffset() == absoluteAddress % PdeCommons.PORT_WIDTH)
			{
				try
				{
					// A new temporary page is written on every call, even for a register already
					// shown.
					return writePage(register).toURI().toURL().toString();
				}
				catch (IOException e)
				{
					Constants.LOGGER.warning("Unable to write the register page: " + e.getMessage());
					return null;
				}
			}
		}
		return null;
	}

	private File writePage(PdeDevRegister register) throws IOException
	{
		File page = File.createTempFile("pde-register-", ".html");
		// Each page is removed only when the JVM exits.
		page.deleteOnExit();
		StringBuilder html = new StringBuilder();
		html.append("<html><body><h2>").append(register.getName()).append("</h2>");
		// Offset is printed as at least three hex digits and the default value as eight, e.g.
		// offset 0x70 becomes 070h.
		html.append(String.format("<p>Device %s revision %s, offset %03Xh, default %08Xh</p>", deviceId, revision,
				register.getOffset(), register.getDefaultValue()));
		html.append("<table border=\"1\"><tr><th>Bits</th><th>Access</th><th>Field</th></tr>");
		for (PdeDevBitField bitField : register.getBitFieldList())
		{
			BitAddressRange range = bitField.getAddress();
			html.append("<tr><td>").append(range.High).append(":").append(range.Low).append("</td><td>")
					.append(bitField.isReadOnly() ? "RO" : "RW").append("</td><td>").append(bitField.getName()).append("</td></tr>");
		}
		html.append("</table></body></html>");
		Writer writer = new OutputStreamWriter(new FileOutputStream(page), "UTF-8");
		writer.write(html.toString());
		writer.close();
		return page;
	}
}
