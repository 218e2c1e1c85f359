/*
 * Shows one library item as a label that, when selected, overlays clickable buttons: an add or
 * open-folder button at the hotspot and a play/stop preview button at the playspot. Pressing
 * inside a spot arms a flag, and a single click still inside that armed spot sends an ActionEvent
 * to every registered listener, with the label text as the command or "play " plus the text. The
 * static paint methods draw the buttons and store the rectangle they used as that spot, so
 * hit-testing only matches after a paint has set it. Hovering swaps the tooltip for hint messages
 * and then restores a remembered base tooltip.
 */
package com.t4l.swing.library;

import com.t4l.audio.SimpleQTAudioPlayer;
import com.t4l.image.ImageUtilities;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTMiddleMan;
import com.t4l.swing.FileLabel;
import com.t4l.swing.resources.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicLabelUI;

public class LibraryFileLabel extends FileLabel
{
	Font nameFieldFont = new Font("Default", Font.PLAIN, 11);

	LibraryObject lo;
	LibraryFileLabelUI ui;
	/**
	 * Base tooltip restored after hints and on deselection; fixed from the first text accepted by
	 * setToolTipText and never replaced afterwards.
	 */
	String tooltip;
	/**
	 * Read once at construction; a negative count leaves the base tooltip without an item-count
	 * suffix.
	 */
	int child_count;

	public LibraryFileLabel(LibraryObject lo)
	{
		this.lo = lo;

		child_count = lo.getChildCount();

		setFont(nameFieldFont);

		ui = new LibraryFileLabelUI(this, this);
		setUI(ui);

		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				// Only the first click of a sequence counts, so the second click of a double-click
				// never fires a second action.
				if (e.getClickCount() == 1)
				{
					if (isPressed() && isHotspotClick(e.getPoint()))
					{
						// The pressed flag ensures the press and the click both landed in the
						// hotspot; the command is just the label text.
						ActionEvent a = new ActionEvent(LibraryFileLabel.this, ActionEvent.ACTION_PERFORMED, getText());
						fireActionListeners(a);

						// Disarm so that the next action needs a fresh press.
						setPressed(false);
					}
					else if (isPlayPressed() && isPlayspotClick(e.getPoint()))
					{
						ActionEvent a =
						    new ActionEvent(LibraryFileLabel.this, ActionEvent.ACTION_PERFORMED, "play " + getText());
						fireActionListeners(a);

						setPlayPressed(false);
					}
				}
			}

			public void mousePressed(MouseEvent e)
			{
				if (e.getClickCount() == 1)
				{
					if (isHotspotClick(e.getPoint()))
					{
						setPressed(true);
					}

					else if (isPlayspotClick(e.getPoint()))
					{
						setPlayPressed(true);
					}
				}
			}

			public void mouseReleased(MouseEvent e)
			{
			}
		});

		addMouseMotionListener(new MouseMotionAdapter()
		{
			@Override
			public void mouseDragged(MouseEvent e)
			{
				// Dragging cancels an armed press, so releasing after a drag fires nothing.
				super.mouseDragged(e);
				setPressed(false);
				setPlayPressed(false);
			}

			@Override
			public void mouseMoved(MouseEvent e)
			{
				super.mouseMoved(e);
				setPressed(false);
				setPlayPressed(false);

				// Hints are shown only while selected, because the spots respond to nothing
				// otherwise.
				if (isSelected())
				{
					if (isHotspotClick(e.getPoint()))
					{
						if (getLibraryObject().isContainer())
						{
							setToolTipText(Messages.getString("LibraryFileLabel.ClickToOpenFolderTip"));
						}
						else
						{
							setToolTipText(Messages.getString("LibraryFileLabel.ClickToAddFileTip"));
						}
					}
					else if (isPlayspotClick(e.getPoint()))
					{
						if (isPreviewing)
						{
							setToolTipText(Messages.getString("LibraryFileLabel.ClickToStopPreviewTip"));
						}
						else
						{
							setToolTipText(Messages.getString("LibraryFileLabel.ClickToPreviewTip"));
						}
					}
					else if (!getToolTipText().equals(tooltip))
					{
						setToolTipText(tooltip);
					}
				}
				else
				{
					if (!getToolTipText().equals(tooltip))
					{
						setToolTipText(tooltip);
					}
				}
			}
		});
		
		// disable .m4p files.
		Object obj = lo.getObject();
		if (obj instanceof File)
		{
			File f = (File) obj;
			// Case-insensitive suffix test, so "Song.M4P" is caught as well.
			if (f.getAbsolutePath().toLowerCase().endsWith("m4p"))
			{
				String tip = "Resource is unavailable.";
				// Calls the superclass directly so this message is not captured as the base
				// tooltip; once the label is disabled, the override below ignores every later
				// tooltip change, so the message stays.
				super.setToolTipText(tip);
				this.setEnabled(false);					
			}
		}
	}

	/**
	 * Ignores changes while disabled, null text and text equal to the current tooltip. The first
	 * accepted text also becomes the base tooltip, with a suffix when child_count is not negative:
	 * "Music" with 3 children becomes "Music (3 " plus the plural item word and ")". A count of 1
	 * uses the singular word. The text displayed now has no suffix; the suffix appears when the
	 * base tooltip is restored.
	 */
	public void setToolTipText(String text)
	{
		if (! this.isEnabled())
			return;

		if (text == null)
			return;

		if (getToolTipText() != null)
		{
			if (getToolTipText().equals(text))
				return;
		}

		super.setToolTipText(text);

		if (tooltip == null)
		{
			if (child_count >= 0)
			{
				if (child_count == 1)
				{
					tooltip =
					    new StringBuffer(text).append(" ").append("(").append(child_count).append(" ").append(
					        Messages.getString("Library.DirectoryItem")).append(")").toString();
				}
				else
				{
					tooltip =
					    new StringBuffer(text).append(" ").append("(").append(child_count).append(" ").append(
					        Messages.getString("Library.DirectoryItems")).append(")").toString();
				}
			}
			else
			{
				tooltip = text;
			}
		}
	}

	/**
	 * Only hits while selected; the rectangle is whatever paintHotspot last stored, and the
	 * initial empty one contains no point.
	 */
	final boolean isHotspotClick(Point p)
	{
		if (!isSelected())
			return false;
		Rectangle h = getHotspot();
		return h.contains(p);
	}

	final boolean isPlayspotClick(Point p)
	{
		if (!isSelected())
			return false;
		Rectangle h = getPlayspot();
		return h.contains(p);
	}

	public LibraryObject getLibraryObject()
	{
		return lo;
	}

	public File getThumbnailFile()
	{
		return super.getThumbnailFile();
	}

	public URL getThumbnailURL()
	{
		return super.getThumbnailURL();
	}

	public static final Dimension iconModeDimension = new Dimension(64, 64);
	public static final Dimension listModeDimension = new Dimension(32, 32);

	/**
	 * The view mode is read from the roaming preferences on each call; a clone is returned so
	 * callers cannot alter the shared static size.
	 */
	protected Dimension getIconSize()
	{
		int viewMode = PreferenceManager.roaming.getInt(LibraryPanel.MODE_KEY, LibraryPanel.ICON_MODE);
		if (viewMode == LibraryPanel.ICON_MODE)
		{
			return (Dimension) iconModeDimension.clone();
		}
		return (Dimension) listModeDimension.clone();
	}

	boolean isSelected = false;

	/**
	 * Deselecting restores the base tooltip; setToolTipText drops the call if the base tooltip is
	 * null or already shown.
	 */
	public void setSelected(boolean isSelected)
	{
		this.isSelected = isSelected;

		if (!isSelected)
		{
			setToolTipText(tooltip);
		}
	}

	public boolean isSelected()
	{
		return isSelected;
	}

	boolean isPreviewing = false;

	public void setPreviewing(boolean isPreviewing)
	{
		this.isPreviewing = isPreviewing;
	}

	public boolean isPreviewing()
	{
		return isPreviewing;
	}

	boolean isPressed = false;

	public void setPressed(boolean isPressed)
	{
		this.isPressed = isPressed;
	}

	public boolean isPressed()
	{
		return isPressed;
	}

	Rectangle hotspot = new Rectangle(0, 0, 0, 0);

	/**
	 * Keeps the caller's object, and the int overload later mutates that same rectangle in place.
	 */
	public void setHotspot(Rectangle r)
	{
		hotspot = r;
	}

	public void setHotspot(int x, int y, int w, int h)
	{
		hotspot.setRect(x, y, w, h);
	}

	public Rectangle getHotspot()
	{
		return hotspot;
	}

	boolean isPlayPressed = false;

	public void setPlayPressed(boolean isPressed)
	{
		this.isPlayPressed = isPressed;
	}

	public boolean isPlayPressed()
	{
		return isPlayPressed;
	}

	Rectangle playspot = new Rectangle(0, 0, 0, 0);

	public void setPlayspot(Rectangle r)
	{
		playspot = r;
	}

	public void setPlayspot(int x, int y, int w, int h)
	{
		playspot.setRect(x, y, w, h);
	}

	public Rectangle getPlayspot()
	{
		return playspot;
	}

	// paint

	public static Color fillColor = Color.white;
	static BufferedImage addButton;
	static BufferedImage dirClosedButton;
	static BufferedImage dirOpenButton;
	static BufferedImage playButton;
	static BufferedImage stopButton;

	protected Color fillIconColor()
	{
		return fillColor;
	}

	protected void setFillIconColor(Color c)
	{
		fillColor = c;
	}

	/**
	 * When selected, draws the open-folder or add button in the bottom-right corner of bounds,
	 * shifted one pixel right and down while pressed, and records that rectangle as the hotspot.
	 * With bounds 0,0,95,28 and a 16x16 button it draws at (79,12). Unselected containers get the
	 * closed-folder button, and the hotspot is left unchanged. All three buttons are placed using
	 * the add button's size.
	 */
	public static void paintHotspot(Graphics g, LibraryFileLabel label, boolean isSelected, Rectangle bounds)
	{
		boolean isDirectory = label.getLibraryObject().isContainer();

		if (isSelected)
		{
			int bw = addButton.getWidth();
			int bh = addButton.getHeight();

			int x = bounds.x;
			int y = bounds.y;
			int w = bounds.width;
			int h = bounds.height;

			if (label.isPressed)
			{
				x++;
				y++;
			}

			if (isDirectory)
				g.drawImage(dirOpenButton, x + (w - bw), y + (h - bh), null);
			else
				g.drawImage(addButton, x + (w - bw), y + (h - bh), null);

			label.setHotspot(x + (w - bw), y + (h - bh), bw, bh);
		}

		else
		{
			if (isDirectory)
			{
				int bw = addButton.getWidth();
				int bh = addButton.getHeight();

				int x = bounds.x;
				int y = bounds.y;
				int w = bounds.width;
				int h = bounds.height;

				g.drawImage(dirClosedButton, x + (w - bw), y + (h - bh), null);
			}
		}
	}

	/**
	 * Draws only for selected non-container items whose object is a File, when QuickTime for Java
	 * reports working and the player supports the file; otherwise the playspot keeps its last
	 * value. List view places the icon one button-width plus 3 pixels left of the hotspot column:
	 * with w=95 and bw=16, x is 95-32-3=60. Icon view puts it at the left edge.
	 */
	public static void paintPlaybutton(Graphics g, LibraryFileLabel label, boolean isSelected, Rectangle bounds,
	    boolean listView)
	{
		boolean isDirectory = label.getLibraryObject().isContainer();

		if (isSelected && (!isDirectory))
		{
			// dont show the play button if QuickTimeforJava isn't working OR if
			// the audioFormat isn't supported.
			if (!QTMiddleMan.isQTJavaWorking())
				return;

			LibraryObject lo = label.getLibraryObject();
			Object obj = lo.getObject();
			if (! (obj instanceof File))
				return;
			File file = (File) obj;
			if (! SimpleQTAudioPlayer.supportsFile(file))
				return;

			BufferedImage icon = null;
			if (label.isPreviewing())
			{
				icon = stopButton;
			}
			else
			{
				icon = playButton;
			}

			int bw = icon.getWidth();
			int bh = icon.getHeight();

			int x = bounds.x;
			int y = bounds.y;
			int w = bounds.width;
			int h = bounds.height;

			if (label.isPlayPressed)
			{
				x++;
				y++;
			}

			if (listView)
			{
				g.drawImage(icon, x + (w - (bw * 2) - 3), y + (h - bh), null);
				label.setPlayspot(x + (w - (bw * 2) - 3), y + (h - bh), bw, bh);
			}
			else
			{
				g.drawImage(icon, x, y + (h - bh), null);
				label.setPlayspot(x, y + (h - bh), bw, bh);
			}
		}
	}

	/**
	 * Notified in registration order by fireActionListeners; duplicates are kept and notified once
	 * per entry.
	 */
	Vector listeners = new Vector();

	/**
	 * The nested UI class, resolved once by name and reused by each later image load; relative
	 * resource names resolve against its package.
	 */
	static Class cachedClass;

	static
	{
		Class addButtonClass = cachedClass;
		if (addButtonClass == null)
		{
			try
			{
				addButtonClass = Class.forName("com.t4l.swing.library.LibraryFileLabel$LibraryFileLabelUI");
			}
			catch (ClassNotFoundException e)
			{
				// Turns a missing class into an error that fails initialization of this class.
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedClass = addButtonClass;
		}

		addButton = ImageUtilities.getBufferedImage(addButtonClass.getResource("resources/buttonLibraryInsert.png"));

		Class dirClosedButtonClass = cachedClass;
		if (dirClosedButtonClass == null)
		{
			try
			{
				dirClosedButtonClass = Class.forName("com.t4l.swing.library.LibraryFileLabel$LibraryFileLabelUI");
			}
			catch (ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedClass = dirClosedButtonClass;
		}

		dirClosedButton = ImageUtilities.getBufferedImage(dirClosedButtonClass
		    .getResource("resources/buttonLibraryFolder.png"));

		Class dirOpenButtonClass = cachedClass;
		if (dirOpenButtonClass == null)
		{
			try
			{
				dirOpenButtonClass = Class.forName("com.t4l.swing.library.LibraryFileLabel$LibraryFileLabelUI");
			}
			catch (ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedClass = dirOpenButtonClass;
		}

		dirOpenButton = ImageUtilities.getBufferedImage(dirOpenButtonClass
		    .getResource("resources/buttonLibraryOFolder.png"));

		Class playButtonClass = cachedClass;
		if (playButtonClass == null)
		{
			try
			{
				playButtonClass = Class.forName("com.t4l.swing.library.LibraryFileLabel$LibraryFileLabelUI");
			}
			catch (ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedClass = playButtonClass;
		}

		playButton = ImageUtilities.getBufferedImage(playButtonClass.getResource("resources/buttonLibraryPlay.png"));

		Class stopButtonClass = cachedClass;
		if (stopButtonClass == null)
		{
			try
			{
				stopButtonClass = Class.forName("com.t4l.swing.library.LibraryFileLabel$LibraryFileLabelUI");
			}
			catch (ClassNotFoundException e)
			{
				throw new NoClassDefFoundError(e.getMessage());
			}
			cachedClass = stopButtonClass;
		}

		stopButton = ImageUtilities.getBufferedImage(stopButtonClass.getResource("resources/buttonLibraryStop.png"));
	}

	public void addActionListener(ActionListener actionListener)
	{
		listeners.add(actionListener);
	}

	/**
	 * Removes only the first matching registration.
	 */
	public void removeListener(ActionListener actionListener)
	{
		listeners.remove(actionListener);
	}

	public void fireActionListeners(ActionEvent e)
	{
		for (int i = 0; i < listeners.size(); i++)
		{
			ActionListener listener = (ActionListener) listeners.get(i);
			listener.actionPerformed(e);
		}
	}

	/**
	 * Paints the normal label first, then overlays the hotspot button using bounds recomputed on
	 * each paint.
	 */
	static class LibraryFileLabelUI extends BasicLabelUI
	{
		LibraryFileLabel label;
		final LibraryFileLabel owner;
		Rectangle drawBounds;

		public LibraryFileLabelUI(LibraryFileLabel owner, LibraryFileLabel label)
		{
			this.owner = owner;
			this.drawBounds = new Rectangle(0, 0, 0, 0);
			this.label = label;
		}

		public void paint(Graphics g, JComponent c)
		{
			super.paint(g, c);

			// center the hotspot button vertically on the label.
			double hb = LibraryFileLabel.addButton.getHeight() * .5;
			double hh = c.getHeight() * .5;

			// A height of half the label plus half the button makes the bottom-aligned button
			// centered: with a label 40 high and a 16-pixel button the height is 28, so the button
			// spans 12 to 28. The 5-pixel width reduction keeps it off the right edge.
			drawBounds.setRect(0, 0, label.getWidth() - 5, hh + hb);

			LibraryFileLabel.paintHotspot(g, label, label.isSelected(), drawBounds);
		}
	}
}
