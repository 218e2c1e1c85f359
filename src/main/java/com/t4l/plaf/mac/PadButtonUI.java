/*
 * Paints a button as a padded border with its text drawn twice, once in a white highlight and once
 * in black one pixel higher, centered at the button's preferred size. installUI attaches a single
 * set of shared static listeners to each button: most just repaint, while the mouse and key
 * listeners keep the selected flag in step with a press and call doClick. Borders are cached by
 * background color, both here and in getPaddedBorder. One SimpleTextBox per UI instance is reset
 * with the button's font and text on every size query and paint, so the two share that state.
 */
package com.t4l.plaf.mac;

import com.t4l.Misc;
import com.t4l.awt.SimpleTextBox;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JToggleButton;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.ButtonUI;

/**
 * A button UI that paints the button's text over a padded border.
 */
public class PadButtonUI extends ButtonUI {

    /**
     * Shared by every button using this UI; any model change repaints the source button.
     */
    private static ChangeListener changeListener = new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
		repaint(e.getSource());
	    }
	};

    /**
     * Space selects on press, then deselects and fires doClick on release. Toggle buttons only get
     * doClick. Disabled buttons ignore it.
     */
    private static KeyListener keyListener = new KeyAdapter() {
	    public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_SPACE) {
		    Object obj = e.getSource();
		    if (obj instanceof AbstractButton
			&& ((AbstractButton)obj).isEnabled()
			&& ! (obj instanceof JToggleButton)) {
			((AbstractButton)obj).setSelected(true);
		    }
		}
	    }
	    
	    public void keyReleased(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_SPACE) {
		    Object obj = e.getSource();
		    if (obj instanceof AbstractButton
			&& ((AbstractButton)obj).isEnabled()) {
			if (! (obj instanceof JToggleButton)) {
			    ((AbstractButton)obj).setSelected(false);
			}
			((AbstractButton)obj).doClick();
		    }
		}
	    }
	};

    private static PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
	    public void propertyChange(PropertyChangeEvent e) {
		repaint(e.getSource());
	    }
	};

    private static ItemListener itemListener = new ItemListener() {
	    public void itemStateChanged(ItemEvent e) {
		repaint(e.getSource());
	    }
	};

    private static MouseInputListener mouseListener = new MouseInputAdapter() {
	    // These fields live in one listener instance shared by all buttons, so a press on one
	    // button and a release on another share the same flags.
	    boolean mouseDown = false;
	    boolean mouseDragged = false;
	    // Time of the last click fired from mouseReleased, used by mouseClicked to avoid firing a
	    // second click.
	    long releaseClicked;

	    public void mousePressed(MouseEvent e) {
		Object obj = e.getSource();
		if (obj instanceof AbstractButton
		    && ((AbstractButton)obj).isEnabled()) {
		    if (! (obj instanceof JToggleButton)) {
			((AbstractButton)obj).setSelected(true);
		    }
		    ((AbstractButton)obj).grabFocus();
		    // Only presses on enabled buttons set this flag, so drag and release logic ignores
		    // presses that began on disabled buttons.
		    mouseDown = true;
		}
	    }
	    
	    public void mouseDragged(MouseEvent e) {
		Object obj = e.getSource();
		if (obj instanceof AbstractButton
		    && ((AbstractButton)obj).isEnabled()) {
		    mouseDragged = true;
		}
	    }
	    
	    public void mouseClicked(MouseEvent e) {
		Object obj = e.getSource();
		// Skips the click when mouseReleased already fired one within 300 ms. Example: a
		// drag-release clicks at t and a click event follows at t+5; 5 is not over 300, so doClick
		// is not repeated.
		if (obj instanceof AbstractButton
		    && ((AbstractButton)obj).isEnabled()
			&& System.currentTimeMillis()-releaseClicked > 300) {
		    ((AbstractButton)obj).doClick();
		}
	    }

	    public void mouseReleased(MouseEvent e) {
		Object obj = e.getSource();
		if (obj instanceof AbstractButton && ((AbstractButton)obj).isEnabled()) {
		    AbstractButton b = (AbstractButton)obj;
		    if (! (b instanceof JToggleButton)) {
			b.setSelected(false);
		    }
		    // A plain click leaves mouseDragged false and is handled by mouseClicked; a press
		    // dragged and released inside the button fires here instead, since the click event may
		    // not arrive after movement.
		    if (mouseDown && mouseDragged && b.contains(e.getPoint())) {
			b.doClick();
			releaseClicked = System.currentTimeMillis();
		    }
		}

		// Both flags are cleared on every release, even for disabled buttons, so stale state
		// cannot carry into the next press.
		mouseDragged = false;
		mouseDown = false;
	    }
	    
	    public void mouseEntered(MouseEvent e) {
		// While the button is held, moving back inside shows the pressed look again and moving out
		// clears it, for non-toggle buttons only.
		if (mouseDown) {
		    Object obj = e.getSource();
		    if (obj instanceof AbstractButton
			&& ((AbstractButton)obj).isEnabled()
			&& ! (obj instanceof JToggleButton)) {
			((AbstractButton)obj).setSelected(true);
		    }
		}
	    }
	    
	    public void mouseExited(MouseEvent e) {
		if (mouseDown) {
		    Object obj = e.getSource();
		    if (obj instanceof AbstractButton && ((AbstractButton)obj).isEnabled()
			&& ! (obj instanceof JToggleButton)) {
			((AbstractButton)obj).setSelected(false);
		    }
		}
	    }
	};

    private static FocusListener focusListener = new FocusListener() {
	    public void focusGained(FocusEvent e) {
		repaint(e.getSource());
	    }
	    public void focusLost(FocusEvent e) {
		repaint(e.getSource());
	    }
	};

    /**
     * Ignores event sources that are not AWT components.
     */
    private static void repaint(Object obj) {
	if (obj instanceof Component) {
	    ((Component)obj).repaint();
	}
    }

    /**
     * Border caches keyed by background color. The selected table is also keyed by the plain
     * background, but it stores the border built from its darker() shade.
     */
    private static Hashtable paddedButtonTable = new Hashtable();
    private static Hashtable selectedPaddedButtonTable = new Hashtable();
    private FontRenderContext fontRenderContext;
    /**
     * Static, yet reassigned by every constructor; each build makes the same hints for the current
     * OS.
     */
    private static RenderingHints renderingHints;

    /**
     * Case-insensitive check for MAC anywhere in the OS name; it turns on antialiasing and
     * fractional metrics.
     */
    public static boolean usingMac = System.getProperty("os.name").toUpperCase().indexOf("MAC") != -1;

    Font defaultFont = new Font("Sans Serif", Font.PLAIN, 11);
    public static final float version = Misc.getJavaVersion();
    SimpleTextBox textBox =
	new SimpleTextBox("Sans Serif", 11, "Untitled", Color.black, true);


	public PadButtonUI() {
	    textBox.setFont(defaultFont);
	    textBox.setVerticalAlignment(0.5f);

	    // Text is measured with fontRenderContext and painted with these hints, so both are set
	    // from the same usingMac choice and measured widths match drawn text.
	    renderingHints = new RenderingHints
	    (RenderingHints.KEY_RENDERING,
	     RenderingHints.VALUE_RENDER_QUALITY);
	    if (usingMac) {
		renderingHints.put
		(RenderingHints.KEY_ANTIALIASING,
		 RenderingHints.VALUE_ANTIALIAS_ON);
		renderingHints.put
		(RenderingHints.KEY_FRACTIONALMETRICS,
		 RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		fontRenderContext = new FontRenderContext
		(new AffineTransform(), true, true);
	    } else {
		renderingHints.put
		(RenderingHints.KEY_ANTIALIASING,
		 RenderingHints.VALUE_ANTIALIAS_OFF);
		renderingHints.put
		(RenderingHints.KEY_FRACTIONALMETRICS,
		 RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		fontRenderContext = new FontRenderContext
		(new AffineTransform(), false, false);
	    }
	}

    /**
     * Our maximum size is the same as our preferred size
     */
    public Dimension getMaximumSize(JComponent c) {
	return getPreferredSize(c);
    }

    /**
     * Our minimum size is the same as our preferred size
     */
	public Dimension getMinimumSize(JComponent c) {
	    return getPreferredSize(c);
	}

	/**
	 * Compute and return the preferred size of the specified 
	 * component.
	 *
	 * @param c The button whose preferred size is to be computed.
	 */
	public Dimension getPreferredSize(JComponent c) {
	    if (c instanceof AbstractButton) {
		AbstractButton b = (AbstractButton) c;
		textBox.setFont(c.getFont());
		String s = b.getText();
		textBox.setText(s);
		// An empty label gets a fixed 20x20 square; otherwise the text box size is rounded to
		// whole pixels and padded 26 wide and 7 tall, e.g. text 40x13 gives 66x20.
		if (s.length() == 0) {
		    return new Dimension(20,20);
		} else {
		    int width = (int)(textBox.getWidth(fontRenderContext)+0.5f);
		    int height = (int)(textBox.getHeight(fontRenderContext)+0.5f);
		    return new Dimension(width+26, height+7);
		}
	    }
	    // Non-button components fall back to their own preferred size.
	    return c.getPreferredSize();
	}

	/**
	 * Paint the specified component appropriately based on it's current
	 * state.
	 *
	 * @param graphics The graphics context to use for painting.
	 * @param c The button to paint.  
	 */
	public void paint(Graphics graphics, JComponent c) {
	    Graphics2D g2d = (Graphics2D)graphics;
	    Composite oldComposite = g2d.getComposite();
	    // Disabled buttons are drawn at half opacity over what is below.
	    if (!c.isEnabled())
		g2d.setComposite(AlphaComposite.getInstance
				 (AlphaComposite.SRC_OVER, .5f));
	    RenderingHints oldHints = g2d.getRenderingHints();
	    int w = c.getWidth();
	    int h = c.getHeight();
	    Dimension d = getPreferredSize(c);
	    // Centers a box of the preferred size inside the component; e.g. width 100 with preferred
	    // 66 gives x = 17, and anything outside the box is left unpainted.
	    int x = (w - d.width)/2;
	    int y = (h - d.height)/2;
	    w = d.width;
	    h = d.height;

	    Color background = c.getBackground();
	    if (background == null)
		background = UIManager.getColor("Panel.background");
	    g2d.setColor(background);
	    g2d.fillRect(x, y, w, h);
	    // First looks up the cached normal border for this background and builds and stores it on
	    // a miss.
	    Border myBorder = (Border)paddedButtonTable.get(background);
	    if (myBorder == null) {
		myBorder = getPaddedBorder(background);
		paddedButtonTable.put(background, myBorder);
	    }
	    
	    if (c instanceof AbstractButton) {
		textBox.setText(((AbstractButton)c).getText());
		if (((AbstractButton)c).isSelected()) {
		    // A selected button swaps in the darker border, again cached per background color.
		    myBorder = (Border)selectedPaddedButtonTable.get(background);
		    if (myBorder == null) {
			myBorder = getPaddedBorder(background.darker());
			selectedPaddedButtonTable.put(background, myBorder);
		    }
		}
	    }

	    // Replaces the hints only for the border and text; the caller's hints and composite are
	    // put back at the end.
	    g2d.setRenderingHints(renderingHints);
	    myBorder.paintBorder(c, g2d, x, y, w, h);

	    textBox.setFont(c.getFont());
	    //white highlight first, then the black text one pixel above it
	    textBox.setColor(Color.white);
	    textBox.bounds.setFrame(x, y, w, h);
	    textBox.draw(g2d,false,false);
	    textBox.setColor(Color.black);
	    textBox.bounds.setFrame(x, y-1, w, h);
	    textBox.draw(g2d,false,false);

	    g2d.setRenderingHints(oldHints);
	    g2d.setComposite(oldComposite);
	}
	
	/**
	 * Configures the passed in component for this UI: clears its border,
	 * sets the default font and adds the listeners.
	 *
	 * @param c JComponent to install this UI on
	 */
	public void installUI(JComponent c) {
	    c.setBorder(null);
	    c.setFont(defaultFont);
	    if (c instanceof AbstractButton) {
		AbstractButton b = (AbstractButton) c;

		// Installs the same static listener objects on every button; the mouse listener is also
		// added as a motion listener so drags reach mouseDragged.
		b.addChangeListener(changeListener);
		b.addPropertyChangeListener(propertyChangeListener);
		b.addItemListener(itemListener);
		b.addMouseListener(mouseListener);
		b.addMouseMotionListener(mouseListener);
		b.addKeyListener(keyListener);
	    }
	    
	    c.addFocusListener(focusListener);
	}

	/**
	 * Removes the listeners that were added during
	 * {@link #installUI}.
	 *
	 * @param c JComponent from which to uninstall the UI
	 */
	public void uninstallUI(JComponent c) {
	    if (c instanceof AbstractButton) {
		AbstractButton b = (AbstractButton) c;

		// Removes exactly the listeners installUI added; the border and font installUI set are not
		// restored.
		b.removeChangeListener(changeListener);
		b.removePropertyChangeListener(propertyChangeListener);
		b.removeItemListener(itemListener);
		b.removeMouseListener(mouseListener);
		b.removeMouseMotionListener(mouseListener);
		b.removeKeyListener(keyListener);
	    }
	    
	    c.removeFocusListener(focusListener);
	}

	private static Hashtable borders = new Hashtable();

	/**
	 * Returns one shared PaddedBorder per color, creating it on first request and reusing it
	 * afterward.
	 */
	public static Border getPaddedBorder(Color themeColor) {
	    Border b = (Border)borders.get(themeColor);
	    if (b != null) {
		return b;
	    } else {
		b = new PaddedBorder(themeColor);
		borders.put(themeColor, b);
		return b;
	    }
	}
}
