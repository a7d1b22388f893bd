/*
 * Radio button labelled by a name that also carries a port number.
 */
package pde.controls;

import javax.swing.JRadioButton;

public class PecPortRadioButton extends JRadioButton {
	int number = -1; 

	public PecPortRadioButton(int number,String name) {
		super(name);
		this.number = number; 
	}
}
