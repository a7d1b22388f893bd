/*
 * Edits a description cell as a borderless, link-styled button whose editor value tells whether
 * the cell holds HTML. A click fires editing-stopped directly, and the table then reads
 * getCellEditorValue. That value is true for text that starts with "<html>" after trimming, in any
 * letter case, and false otherwise, including a null value shown as empty.
 */
package pde.controls.editor;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import pde.UIConstants;

/************************************************************************************
 ** File:    
 **    URLTableCellEditor.java
 **
 ** Description:
 **     The description cell: a click on a link ends the edit with the value true,
 **   which has the form open the description; plain text gives false
 **
 **************************************************************************************/
public class URLTableCellEditor extends AbstractCellEditor implements TableCellEditor
{
	private static final long serialVersionUID = 7390811263120046735L;

	private JButton link = new JButton();
	private boolean clicked;

	public URLTableCellEditor()
	{
		link.setBorderPainted(false);
		link.setContentAreaFilled(false);
		link.setHorizontalAlignment(JButton.LEFT);
		link.setFont(UIConstants.TABLE_URL_FONT);
		link.setForeground(UIConstants.TABLE_URL_FOREGROUND);
		link.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				fireEditingStopped();
			}
		});
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		String text = (value != null) ? value.toString() : "";
		// Set when the editor is prepared, before any click, so the value describes the cell's
		// text rather than whether a click happened.
		clicked = text.trim().toLowerCase().startsWith("<html>");
		link.setText(text);
		return link;
	}

	public Object getCellEditorValue()
	{
		return clicked;
	}
}
