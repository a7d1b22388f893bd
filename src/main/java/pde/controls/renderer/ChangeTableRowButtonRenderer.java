/*
 * Renders a table cell as a black-bordered white button showing an up or down arrow icon, with the
 * direction fixed when the renderer is built.
 */
package pde.controls.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

public class ChangeTableRowButtonRenderer extends JButton implements TableCellRenderer
{

	private static final long serialVersionUID = 6629043623239251804L;
	/**
	 * The icon is chosen only in the constructor, so changing this public field later does not
	 * swap the arrow.
	 */
	public boolean upwardDirection = true;
	
	/**
	 * @param moveUp - true for an upward arrow, false for a downward arrow
	 */
	public ChangeTableRowButtonRenderer(boolean moveUp) {
		setHorizontalTextPosition(SwingConstants.CENTER);
		setBackground(Color.WHITE);
		upwardDirection = moveUp;
		if(upwardDirection)
			setIcon(new ImageIcon(ClassLoader.getSystemResource("IconList/Actions/up.png")));
		else
			setIcon(new ImageIcon(ClassLoader.getSystemResource("IconList/Actions/down.png")));
		setBorder(BorderFactory.createLineBorder(Color.BLACK));
	} 

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		if (value == null)
			return null;
		
		// The background is reset to white on every call, so selection never changes the button's
		// look; the same instance is returned for each non-null cell.
		setBackground(Color.WHITE);
		return this;
	}

}
