package pde.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * Implements a JButton for the toolbar buttons. Provides visual
 * indicators for enter/exit events.
 */
public class ToolBarButton extends JButton
{

    /** Preferred dimensions for the button. */
    private static final Dimension DEFAULT_SIZE = new Dimension( 24,24 );

    /** Border size on each side. */
    private static final int BORDER = 4;

    /** Empty border. */
    private static final Border EMPTY_BORDER = BorderFactory
            .createEmptyBorder( BORDER, BORDER, BORDER, BORDER );

    /** Line border. */
    private static final Border LINE_BORDER = BorderFactory.createCompoundBorder(
            BorderFactory.createCompoundBorder( BorderFactory.createEmptyBorder(
            BORDER / 4, BORDER / 4, BORDER / 4, BORDER / 4 ), BorderFactory
            .createLineBorder( Color.gray ) ), BorderFactory
            .createEmptyBorder( BORDER / 4, BORDER / 4, BORDER / 4, BORDER / 4 ) );

    /**
     * Creates a new a ToolBarButton object.
     *
     * @param action the action for the new button.
     */
    public ToolBarButton( final Action action )
    {
        // The action supplies icon, tooltip and handler; its name text is cleared below so the
        // button shows only the icon.
        super( action );
        
        // Called from the constructor, so an override runs before the subclass's own field
        // initialisers.
        setDimensions();
        setText( "" );
        addMouseListener( new ClickListener() );
        setBorder( EMPTY_BORDER );
        // The background is not painted, so the tool bar shows through around the icon.
        setOpaque( false );
    }
    
    /**
     * Unlike the Action constructor, this one sets no fixed size, border or hover listener.
     */
    public ToolBarButton( final ImageIcon imageIcon, final String tipText)
    {        
        setIcon( imageIcon );
        setToolTipText( tipText );
    }

	/**
	 * Provides events for when a button is clicked and when the mouse
	 * enters the button area.
	 */
	private class ClickListener extends MouseAdapter
    {

        /** Corresponding action */
        Action action = getAction();

		/**
		 * Passes the click on to the default handling.
		 */
        public void mouseClicked( MouseEvent mouseEvent )
        {
            super.mouseClicked( mouseEvent );
        }

		/**
		 * Draws a line border around the JButton.
		 */
        public void mouseEntered( MouseEvent mouseEvent )
        {
            // The hover border is 1 px empty, 1 px grey line and 1 px empty (BORDER / 4 = 1),
            // which is 3 px per side against 4 px for the empty border.
            setBorder( LINE_BORDER );
        }

		/**
		 * Reverts the border back to empty.
		 */
        public void mouseExited( MouseEvent mouseEvent )
        {
            setBorder( EMPTY_BORDER );
        }

    }

    /**
     * Sets the dimensions for the button. Descendants may override
     * this method to provide their own dimensions.
     */
    protected void setDimensions()
    {
        // Preferred, maximum and minimum are all 24x24, so layouts can neither stretch nor shrink
        // the button.
        setPreferredSize( DEFAULT_SIZE );
        setMaximumSize( DEFAULT_SIZE );
        setMinimumSize( DEFAULT_SIZE );
    }

}
