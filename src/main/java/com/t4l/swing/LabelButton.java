package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.KeyStroke;

/**
 * A LabelButton looks and works similar to a JButton but
 * is just a plain old label.  Mouse over the button to see how
 * it works well.  This is useful for making some kind of 
 * special panel where you don't want a button to draw itself,
 * such as one with a background.
 */
public class LabelButton extends JLabel
{
    Color indicatedColor;
    Color selectedColor;
    Color defaultColor;
    private Color currentColor;
    Color disabledColor = Color.gray;
    
    Vector listeners = new Vector();

    /* (non-Javadoc)
     * @see javax.swing.JLabel#setForeground(java.awt.Color)
     */
    public void setForeground (Color color)
    {
        // Remember the requested color even while disabled, so that setEnabled(true) can restore
        // it later.
        currentColor = color;
        if (isEnabled())
            super.setForeground(currentColor);
        else
            super.setForeground (disabledColor);
    }
    
    
    MouseListener mouseListener =
        new MouseListener() {
            public void mousePressed(MouseEvent e) {
                setForeground (selectedColor);
            }
            public void mouseReleased(MouseEvent e) {
                setForeground (defaultColor);
            }
            public void mouseEntered(MouseEvent e) {
                setForeground(indicatedColor);
            }
            public void mouseClicked(MouseEvent e) {
                // Only single clicks fire, so a double click fires once and not twice. A disabled
                // button never fires from the mouse.
                if (e.getClickCount()==1 && isEnabled())
                    fireActionEvent();
            }
            public void mouseExited(MouseEvent e) {
                setForeground (defaultColor);
            }
        };
    
    
    /* (non-Javadoc)
     * @see javax.swing.JLabel#setEnabled(boolean)
     */
    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        // Reapply the remembered color so the foreground switches between it and disabledColor as
        // the enabled state changes.
        setForeground (currentColor);
    }

    /* (non-Javadoc)
     * @see javax.swing.JLabel#setText(java.lang.String)
     */
    public void setText(String s)
    {
        // Null or empty text becomes a single space, so the label keeps a text height instead of
        // collapsing.
        if (s == null || s.length() == 0)
            s = " ";
        super.setText(s);
    }
    
/**
creates a new button with the specified phrase.
*/
    public LabelButton (String s)
    {
        super(s);
        
        // The colors come from the look-and-feel foreground at construction. Hover is one step
        // darker and pressed is two steps darker.
        defaultColor = getForeground();
        indicatedColor = defaultColor.darker();
        selectedColor = indicatedColor.darker();

        setOpaque (false);
        
        addMouseListener (mouseListener);
        
        InputMap inputMap = getInputMap();
        ActionMap actionMap = getActionMap();
        AbstractAction defaultAction =
            new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        fireActionEvent();
                    }
                };
        
        // If the button has focus when space, accept or enter is pressed, the button will fire
        actionMap.put (defaultAction, defaultAction);
        // Space, accept and enter all map to the same action in the map used while this component
        // has focus.
        inputMap.put (KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), defaultAction);
        inputMap.put (KeyStroke.getKeyStroke(KeyEvent.VK_ACCEPT, 0), defaultAction);
        inputMap.put (KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), defaultAction);
    }

/**
Sets the preferred size for the label button.
*/
    public void setPreferredSize (Dimension d)
    {
        super.setPreferredSize (d);
        // The minimum size follows the preferred size, so layouts cannot shrink the button below
        // it.
        super.setMinimumSize (d);
    }
    
/**
Adds a listener to this button.
*/
    public void addActionListener (ActionListener a)
    {
        listeners.add (a);
    }
    
/**
Removes a listener to this button.
*/
    public void removeActionListener (ActionListener a)
    {
        listeners.remove (a);
    }
    
/**
Notifies listeners to the fact that the button has been 
clicked.
*/
    protected void fireActionEvent()
    {
        // Each listener gets its own ActionEvent with id 0, whose command is the current text.
        for (int a=0; a< listeners.size(); ++a)
            ((ActionListener)(listeners.elementAt(a))).actionPerformed
            (new ActionEvent (this, 0, getText()));
    }
}
