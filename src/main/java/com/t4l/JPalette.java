package com.t4l;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.SoftBevelBorder;

/**
 * This class makes a JComponent appear as if it is a palette (as those seen in
 * graphics software such as Photoshop or CorelDraw) which the user can drag
 * around and which is always on top of any other GUI component.
 *
 * <br><br>This is excellent for things like color pickers or font pickers for
 * drawing programs.
 */
public class JPalette extends JPanel implements MouseListener, MouseMotionListener {

    /** The component contained by the palette */
    JComponent def;

    /** Boolean indicating whether the palette can be dragged */
    boolean dragging = true;
    
    /** Boolean indicating whether to close the palette when the mouse
     * button is released
     */
    boolean closeOnMouseRelease = false;

    /** Boolean indicating whether to close the palette when the mouse exits
     * one of its constituent components
     */
    boolean closeOnMouseExit = false;
    
    /** Boolean indicating whether the palette is kept inside its container */
    boolean alwaysStayVisible = true;
    
    /** The container which will hold the palette
     *
     */
    Container container;

    /** The layered pane to add the palette to*/
    JLayeredPane layeredPane;

    /** Vector of all the components associated with the palette, the location
     * of *any* of these will cause the palette to remain open
     */
    public Vector members = new Vector();
    
    /** Grid bag constraints, used by the gridBagLayout of the palette
     * to position itself correctly.
     */
    GridBagConstraints c = new GridBagConstraints();

    /**
     * Creates a custom popup palette, which will appear using the
     * specified container as the parent.
     *
     * <br><br>The palette's size will be set to the component's preferred size.
     *
     * @param trigger the component which spawned the palette (usually
     * the component which had the mouse pressed on it)
     * @param def The JComponent to be displayed in the palette (The definition
     * of what the palette does)
     * @param where The location on the container to display the palette
     **/
    public JPalette(Container trigger, JComponent def, Point where)
    {
       this(trigger, def, where, 3);
    }
    
    /**
     * Creates a custom popup palette with the given margin around its component.
     *
     * @param margin The inset in pixels on every side of the component
     */
    public JPalette(Container trigger, JComponent def, Point where, int margin)
    {
        // Each component sits in the single grid cell with BOTH fill and full weight, so it
        // stretches to the palette's size minus the margin on every side.
        super(new GridBagLayout());
        
        c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx=1;
        c.weighty=1;
        c.insets=new Insets(margin,margin,margin,margin);
        
        // This must run before setLocation, because the lookup also records the outermost
        // container visited, which the clamping there measures against.
        layeredPane = getLayeredPane(trigger);
        // The palette registers itself first so that its own area counts as inside, and moving
        // over it never hides it.
        addMember(this);
        addMember(trigger);
        this.def = def;
        updatePanel(def);
        
        // PALETTE_LAYER keeps the panel above components in the default layer of the same pane.
        layeredPane.add(this, JLayeredPane.PALETTE_LAYER);

        // The size is set before positioning, so the clamp there measures the whole palette.
        setSize(getPreferredSize());

        if(where != null)
            setLocation(where);

        this.setBorder(new CompoundBorder
            (
                LineBorder.createGrayLineBorder(),
                new SoftBevelBorder(SoftBevelBorder.RAISED)
            )
        );
    }
    
    /**
     * Sets the location of the palette on the container it belongs to.
     * If <code> alwaysStayVisible </code> is true (which it is by default)
     * then the palette will be moved to the closest location that insures it will
     * be within the container.
     *
     * @param p The point indicating the new location for the palette
     */
    public void setLocation(Point p)
    {
        // Clamping applies the lower bound first and the upper bound last, so a palette wider than
        // its container ends up at a negative x. With width 100 and palette 120, x becomes -20.
        if(alwaysStayVisible == true)
        {
            p.x = Math.max(p.x, 0);
            p.x = Math.min(container.getWidth()-this.getWidth(), p.x);
            p.y = Math.max(p.y, 0);
            p.y = Math.min(container.getHeight()-this.getHeight(), p.y);
        }
        // The given Point is modified in place when clamping is on, so the caller sees the
        // adjusted coordinates.
        super.setLocation(p);
    }
    
    /**
     * Sets the component being placed in the palette. Useful for setting
     * up things like color-pickers, font-pickers, and tool properties.
     * Make sure to check and readjust the size of the container as
     * well, to help subcomponents adjust their sizes (or not) accordingly.
     *
     * @param newGuy The new component of the palette.
     */
    public void updatePanel(JComponent newGuy)
    {
        // The palette always holds exactly one component, so the old one is removed before the new
        // one is added with the shared constraints.
        this.removeAll();
        this.def = newGuy;
        this.add(def,c);
    }

    /**
     * Finds the layered pane the palette is added to, walking up from the
     * given container. Also remembers the last container visited.
     *
     * @param c An arbitrary container which is a member of
     * your main layered pane.
     * @return The appropriate <code> JLayeredPane </code>, or null if none is found.
     */
    public JLayeredPane getLayeredPane(Container c)
    {
        for(Container currentContainer = c; currentContainer != null;
            currentContainer= currentContainer.getParent())
        {
            // Whatever the loop last visited stays in the field, so it is the pane, the top-level
            // window, or the root of the hierarchy when no pane is found.
            container = currentContainer;
            if(currentContainer instanceof JLayeredPane)
                return (JLayeredPane)currentContainer;
            else if(currentContainer instanceof JFrame)
                return ((JFrame)currentContainer).getLayeredPane();
            else if(currentContainer instanceof JWindow)
                return ((JWindow)currentContainer).getLayeredPane();
            else if(currentContainer instanceof JDialog)
                return ((JDialog)currentContainer).getLayeredPane();
        }
        // The constructor adds to the result without a null check, so a trigger that is not inside
        // a frame, window, dialog or layered pane makes construction fail.
        return null;
    }


    /**
     * Sets whether the pallete will be able to be dragged by
     * default the pallete is draggable.
     *
     * @param draggable the new status of draggability
     */
    public void setDragging(boolean draggable)
    {
        dragging = draggable;
    }

    /**
     * Sets whether or not to close the palette when a mouse exit event occurs.
     * Usually, this is desirable for components that are "palette-like" in
     * nature: ones that cannot be interacted with directly.
     *
     * @param b Whether or not to close the palette when a mouse exit event occurs
     */
    public void setCloseOnMouseExit(boolean b)
    {
      closeOnMouseExit = b;
    }
    
    /**
     * Sets whether or not to close the palette when a mouse release event occurs.
     * Usually, this is desirable for components that are "palette-like" in
     * nature: ones that cannot be interacted with directly.
     *
     * @param b Whether or not to close the palette when a mouse release event occurs
     */
    public void setCloseOnMouseRelease(boolean b)
    {
      closeOnMouseRelease = b;
    }
    
    /**
     * Adds a component to the list of members in the <code> JPalette </code>.
     * @param c The component to add
     */
    public void addMember(Component c)
    {
        members.add(c);
        // Listeners are added on every call, so adding the same component twice makes it deliver
        // each event twice.
        c.addMouseListener(this);
        c.addMouseMotionListener(this);
    }

    /** Returns the window which owns the component
     *  @param c A component which is a member of the window, or the window itself
     */
    static Window getWindow(Container c)
    {
        for (; c != null; c = c.getParent())
            if (c instanceof Window)
                return (Window) c;
        return null;
    }

    private Point oldLoc = null;

    /**
     * Remembers where the mouse button was pressed, as the starting point
     * for dragging.
     *
     * @param e The mouse event to process.
     */
    public void mousePressed(MouseEvent e)
    {
        // The press point is in the coordinates of the component that received it, and the drag
        // offsets are measured against it.
        oldLoc = e.getPoint();
        
    }

    /**
     * Hides the palette if it closes on mouse release, and ends dragging.
     *
     * @param e The mouse event to process.
     */
    public void mouseReleased(MouseEvent e)
    {
        if(closeOnMouseRelease == true)
        {
            this.setVisible(false);
        }
        // Clearing this makes the next drag start from its own first point instead of the last
        // press.
        oldLoc = null;
    }
    
    /**
     * Does nothing.
     *
     * @param e The mouse event to process.
     */
    public void mouseClicked(MouseEvent e)
    {

    }

    /**
     * Does nothing.
     *
     * @param e The mouse event to process.
     */
    public void mouseEntered(MouseEvent e)
    {
    }

    /**
     * Performs mouse actions (namely hiding the palette when the mouse
     * exits the palette) when the mouse exits the palette.
     *
     * @param e The mouse event to process.
     */
    public void mouseExited(MouseEvent e)
    {
        // This takes care of the situation that if the mouse events in the
        // palette are triggered by panels which contain multiple components.
        if(closeOnMouseExit)
          checkStatus(e);
    }

    /**
     * Hides the palette when the mouse moves outside all of its members.
     *
     * @param e The mouse event to process.
     */
    public void mouseMoved(MouseEvent e)
    {
        // Every move is checked, not only exits, so the palette hides on the first motion event
        // outside its members whatever closeOnMouseExit is set to.
        checkStatus(e);
    }
    /**
     * Drags the palette around if dragging is enabled.
     *
     * @param e The mouse event to process.
     */
    public void mouseDragged(MouseEvent e)
    {
        // A drag that begins without a press seen here starts from its first event, so it moves by
        // zero rather than failing.
        if(oldLoc == null)
            oldLoc = e.getPoint();
        // The press point is kept when the palette or a component inside it gets the events,
        // because their coordinates move along with it. For any other member it follows the
        // mouse, so each event adds only the distance since the previous one.
        if(dragging == true)
        {
            translate(e.getPoint().x - oldLoc.x, e.getPoint().y - oldLoc.y);
            if(!SwingUtilities.isDescendingFrom((Component)e.getSource(), this))
                oldLoc = e.getPoint();
        }
    }

    /**
     * Hides the palette if the mouse position of the event is not inside
     * any of its members.
     *
     * @param e The mouse event to process.
     */
    public void checkStatus(MouseEvent e)
    {
        boolean found = false;
        
        Point pt = e.getPoint();
        // The event point is turned into screen coordinates so it can be tested against members
        // that lie in different parents.
        SwingUtilities.convertPointToScreen(pt,(Component)e.getSource());
        // We don't want to close the palette when we go from one
        // component of the palette to another, so use a vector membership test
        for(int i = 0; i < members.size(); i++)
        {
            // Each member gets a fresh copy, since convertPointFromScreen changes the point it is
            // given.
            Point tmp = new Point();
            tmp.x = pt.x;
            tmp.y = pt.y;
            SwingUtilities.convertPointFromScreen(tmp,(Component)members.elementAt(i));
            if(((Component)members.elementAt(i)).contains(tmp))
            {
               found = true;
            }
        }
        // The palette is only hidden, not disposed, so its listeners stay attached and it can be
        // shown again.
        if(found == false)
            this.setVisible(false);
    }
    
    /**
     * Removes the palette from the layered pane and stops all
     * mouse and mouse motion actions associated with it from occurring.
     */
    public void dispose()
    {
        setVisible(false);
        // Removing the panel leaves the layered pane unrepainted, so it still shows the palette's
        // last image until something repaints that area.
        layeredPane.remove(this);
        // Turn off that listening!
        for(int i = 0; i < members.size();i++)
        {
            ((Component)members.elementAt(i)).removeMouseListener(this);
            ((Component)members.elementAt(i)).removeMouseMotionListener(this);
        }
    }
    
    
    /** 
     * Moves the palette by the change in both axes. 
     *
     * @param x The displacement for the x-value of the current location
     * @param y The displacement for the y-value of the current location
     */
    public void translate(int x, int y)
    {
      Point at = getLocation();
      // This goes through the Point overload of setLocation, which applies the clamping, so
      // dragging is kept inside the container.
      setLocation(new Point(at.x+x,at.y+y));
    }

}
