/*
 * Shows one documentation page, loaded from a URL, in a read-only scrollable window that is
 * centred on the main editor frame and does not block it. A missing URL, or a page that cannot be
 * loaded, is logged instead of opening the window.
 */
package pde.controls;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import pde.editor.PexDeviceEditor;
import pde.utilities.PdeLogHandler;

/************************************************************************************
 ** File:    
 **    PecBrowserForm.java
 **
 ** Description:
 **     A window that shows a documentation page
 **
 **************************************************************************************/
public class PecBrowserForm extends JDialog
{
	private static final long serialVersionUID = -3620716930112254116L;

	private JEditorPane page = new JEditorPane();

	/**
	 * Private, so a window is only made through displayDoc, which loads its page before showing
	 * it.
	 */
	private PecBrowserForm(String title)
	{
		// The last argument, false, makes the dialog non-modal, so the editor stays usable while
		// the page is open.
		super(PexDeviceEditor.mainFrame, title, false);
		page.setEditable(false);
		getContentPane().add(new JScrollPane(page), BorderLayout.CENTER);
		setSize(new Dimension(600, 500));
		setLocationRelativeTo(PexDeviceEditor.mainFrame);
	}

	/**
	 * Shows the page at a URL in a window of its own.
	 */
	public static void displayDoc(String title, String url)
	{
		if (url == null)
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.UI, title, "No documentation is available.");
			return;
		}
		PecBrowserForm form = new PecBrowserForm(title);
		try
		{
			form.page.setPage(url);
			form.setVisible(true);
		}
		catch (IOException e)
		{
			PdeLogHandler.logError(PdeLogHandler.LoggerMode.BOTH, title, "Unable to show " + url, e);
		}
	}
}
