/*
 * Shows the window's visual root as a vertically scrolling, wrapping grid of thumbnails with a
 * fixed number of columns. Cell sizes are recomputed from the viewport width and the root's
 * width-to-height ratio when the list is resized or shown, when the root's list data changes, or
 * when an action fires after the root's dimensions changed. Select All, cut, copy and paste on the
 * list are sent to the window's own actions. Popup menus and corner icons are handled by the
 * window's frame tree and selection model.
 */
package com.t4l.frames;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.ActionList;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.swing.VCGList;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class FRStoryboard extends JPanel
{
    StoryboardList list;
    JScrollPane scrollList;
    
    FRWindow window;
    
    /**
     * Only resizing and showing affect cell geometry, so the other two callbacks do nothing.
     */
    ComponentListener sizeListener = new ComponentListener()
        {
            public void componentHidden(ComponentEvent e)
            {
            }

            public void componentMoved(ComponentEvent e)
            {
            }

            public void componentResized(ComponentEvent e)
            {
                recalculateSizes();
            }

            public void componentShown(ComponentEvent e)
            {
                recalculateSizes();
            }
        };
        
    /**
     * Thumbnails per row; recalculateSizes divides by it, so it must stay above zero.
     */
    int columnCount = 2;
    
    public FRStoryboard(FRWindow w)
    {
        window = w;
        list = new StoryboardList(this, w, w.visualRoot);
        
        list.setLayoutOrientation(VCGList.HORIZONTAL_WRAP);
        setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = c.BOTH;
        c.weightx = 1.0;
        c.weighty = 1.0;
        // With the vertical bar always present, the viewport width does not change when the row
        // count grows past one screen, so the computed cell width stays valid.
        scrollList = new JScrollPane(list, 
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        list.setAutoscrolls(true);
        add(scrollList, c);
        
        list.addComponentListener(sizeListener);
        // Before layout the viewport may be zero wide, in which case this returns at the
        // narrow-cell check and the listeners size the cells later.
        recalculateSizes();
        
        // Adding or removing frames changes the row count, so every data event recomputes sizes
        // before repainting.
        w.visualRoot.addListDataListener(new ListDataListener()
        {
            public void contentsChanged(ListDataEvent e)
            {
                recalculateSizes();
                repaint();
            }
            public void intervalAdded(ListDataEvent e)
            {
                recalculateSizes();
                repaint();
            }

            public void intervalRemoved(ListDataEvent e)
            {
                recalculateSizes();
                repaint();
            }
        });
        
        // Any action may resize the root, but sizes are recomputed only when its width or height
        // differ from those last seen; the -1 starting values make the first event always
        // recompute.
        w.getActionManager().addActionListener(new ActionListener()
            {
                int lastWidth = -1;
                int lastHeight = -1;
                public void actionPerformed(ActionEvent e)
                {
                    int w = window.visualRoot.getWidth();
                    int h = window.visualRoot.getHeight();
                    if(w != lastWidth || h != lastHeight)
                    {
                        recalculateSizes();
                        repaint();
                        lastWidth = w;
                        lastHeight = h;
                    }
                }
            });
            
        // The Select All binding copies the accelerator of the window's menu item, so it waits by
        // re-queuing itself on the event thread until that item exists.
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    if(window.selectAllItem == null)
                    {
                        // try again later
                        SwingUtilities.invokeLater(this);
                        return;
                    }
                    
                    // Only the accelerator's key character is reused, paired with
                    // ActionList.shortcutKeyMask rather than the menu item's own modifiers.
                    char keyChar = window.selectAllItem.getAccelerator().getKeyChar();
                    list.getInputMap().put(
                        KeyStroke.getKeyStroke(new Character(keyChar), ActionList.shortcutKeyMask), 
                        "Select All");
                    list.getActionMap().put("Select All", new AbstractAction()
                        {
                            public void actionPerformed(ActionEvent e)
                            {
                                selectAll();
                            }
                        });
                }
            });
            
        // Replacing the TransferHandler's named cut, copy and paste actions in the list's action
        // map makes the standard keystrokes go to the window instead of the list's default
        // transfer behaviour.
        list.getActionMap().put(
            TransferHandler.getCutAction().getValue(Action.NAME),
            new ClipboardAction(this, window.actions.cut));
        list.getActionMap().put(
            TransferHandler.getCopyAction().getValue(Action.NAME),
            new ClipboardAction(this, window.actions.copy));
        list.getActionMap().put(
            TransferHandler.getPasteAction().getValue(Action.NAME),
            new ClipboardAction(this, window.actions.paste));
    }
    
    /**
     * Selects indices 0 to size-1; an empty model gives an empty selection.
     */
    public void selectAll()
    {
        int[] rows = new int[list.getModel().getSize()];
        
        for(int i=0; i<rows.length; i++)
        {
            rows[i] = i;
        }
        
        list.setSelectedIndices(rows);
    }
    
    /**
     * Forwards a keystroke to the window's shared action listener as if the wrapped action had
     * fired.
     */
    static class ClipboardAction extends AbstractAction
    {
        AbstractAction action;
        final FRStoryboard storyboard;
        
        public ClipboardAction(FRStoryboard storyboard, AbstractAction action)
        {
            this.storyboard = storyboard;
            this.action = action;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            // The wrapped action's NAME becomes the event's command string; a missing name is
            // passed on as a null command.
            Object name = action.getValue(Action.NAME);
            if(name != null)
            {
                name = name.toString();
            }
            storyboard.window.actionListener.actionPerformed(new ActionEvent(
                action, 0, (String)name));
        }
    }
        
    /**
     * Height reserved for the label under each thumbnail; the two padding-free sizes below are
     * overwritten on every successful recalculation.
     */
    int fontSize = 12;
    int cellWidthMinusPadding = 5;
    int cellHeightMinusPadding = 5;
    
    /**
     * Inner viewport size after subtracting its insets, or null when the list is not inside a
     * viewport.
     */
    private Dimension getViewportSize()
    {
        Container c = list.getParent();
        if(c instanceof JViewport)
        {
            JViewport jv = (JViewport)c;
            Insets insets = jv.getInsets();
            return new Dimension(
                jv.getWidth() - insets.left - insets.right,
                jv.getHeight() - insets.top - insets.bottom);
        }
        return null;
    }
    
    public Object[] getDraggingObjects()
    {
        return list.getDraggingObjects();
    }
    
    /**
     * Example: viewport 400 wide and 2 columns gives cells 200 wide; with insets of 5 on every
     * side the thumbnail is 190 wide; a 640x480 root gives 190/640*480+1 = 143.5, truncated to
     * 143; the cell is 143+5+5 = 153, plus 12+5 for the label = 170. Five frames need 3 rows.
     */
    private void recalculateSizes()
    {
        int totalW = list.getWidth();
        
        Dimension d = getViewportSize();
        if(d != null) totalW = d.width;
        
        int cellWidth = totalW / columnCount;
        // Widths under 5 pixels, as before layout, keep the previous cell sizes.
        if(cellWidth < 5) return;
        
        Insets pad = list.getThumbnailInsets();
        cellWidthMinusPadding = cellWidth - pad.left - pad.right;
        
        float movieWidth = window.visualRoot.getWidth();
        float widthProportion = ((float)cellWidthMinusPadding) / movieWidth;
        
        // Adding 1 before truncation keeps a fractional height from being cut below the
        // proportional value.
        cellHeightMinusPadding = (int)(widthProportion * window.visualRoot.getHeight() + 1);
        int height = cellHeightMinusPadding + pad.top + pad.bottom;
        
        // add space for label
        height += fontSize + pad.bottom;
        
        list.setFixedCellHeight(height);
        list.setFixedCellWidth(cellWidth);
        
        int rows;
        // Rounds size/columnCount up: 5 items start at 2, 2*2 < 5 so it becomes 3; 0 items gives 0
        // rows.
        for(rows = list.getModel().getSize() / columnCount; 
            rows * columnCount < list.getModel().getSize(); rows++);
        
        d = new Dimension(totalW, rows * height);
        list.setVisibleRowCount(rows);
    }
    
    /**
     * Erases the destination under the icon shifted one pixel in each direction, fills those
     * erased pixels with the halo colour via DstOver, then draws the icon normally on top, leaving
     * a one-pixel outline. The fill spans x-1 to x+iconWidth+1 so it covers every shifted copy.
     * Leaves the composite at SrcOver.
     */
    public static void paintIconWithHalo(Graphics2D g, int x, int y, 
        Component component, Icon icon, Color haloColor)
    {
        int iconWidth = icon.getIconWidth();
        int iconHeight = icon.getIconHeight();
        
        g.setComposite(AlphaComposite.DstOut);
        icon.paintIcon(component, g, x-1, y);
        icon.paintIcon(component, g, x+1, y);
        icon.paintIcon(component, g, x, y-1);
        icon.paintIcon(component, g, x, y+1);
        g.setComposite(AlphaComposite.DstOver);
        g.setColor(haloColor);
        g.fillRect(x-1, y-1, iconWidth+3, iconHeight+3);
        g.setComposite(AlphaComposite.SrcOver);
        
        icon.paintIcon(component, g, x, y);
    }
    
    static class StoryboardList extends VCGList
    {
        final FRStoryboard storyboard;
        
        public StoryboardList(FRStoryboard storyboard, ApplicationFrame f, VisualCanvasGroup theGroup)
        {
            super(f, theGroup);
            this.storyboard = storyboard;
        }
        
        /**
         * Places the frame tree's icon at the thumbnail's bottom-right corner, overhanging it by 4
         * pixels on both axes; the halo is drawn only on opaque components.
         */
        protected void paintDecorations(Graphics2D g, JComponent c, Object obj, 
            Rectangle thumbnailBounds, Rectangle2D textBounds)
        {
            Icon icon = storyboard.window.frameTree.getIcon((VectorSelectableNode)obj);
            
            int x = thumbnailBounds.x + thumbnailBounds.width - icon.getIconWidth() + 4;
            int y = thumbnailBounds.y + thumbnailBounds.height - icon.getIconHeight() + 4;
            
            if(c.isOpaque())
            {
                paintIconWithHalo(g, x, y, c, icon, Color.white);
            }
            else
            {
                icon.paintIcon(c, g, x, y);
            }
        }
        
        /**
         * Returns false for a null event or no row. Right-clicking an unselected frame makes it
         * the only selection and refreshes the menus first, so the frame tree's popup acts on it;
         * right-clicking inside the current selection keeps that selection.
         */
        public boolean showPopup(MouseEvent e, int index)
        {
            if(e == null || index == -1) return false;
            
            Object obj = getModel().getElementAt(index);
            
            Object[] array = { obj };
            if(!storyboard.window.getSelectionModel().contains(array))
            {
                storyboard.window.getSelectionModel().setSelection(array);
                storyboard.window.updateMenus();
            }
            storyboard.window.frameTree.showPopupMenu(e, false, false);
            return true;
        }
    }
}
