/*
 * Draws a horizontal timeline of ticks split into stacked track rows, with a thumb marking the
 * current index and an optional selection range shaded across the tracks. Mouse events go first to
 * a track; if the track doesn't consume one, press, drag and release move the index and build the
 * selection through draggingListener. The same listener is fired by arrow-key bindings and by a
 * 200 ms timer during drags. calculateConstants turns width, tick count, preferred spacing and
 * scale into cachedTickSpacing and cachedOffset, which getTick and getTickPosition use to convert
 * between pixels and ticks. setIndex clamps the index, notifies ChangeListeners and refreshes an
 * optional label, and drag-and-drop events are passed to the track under the pointer in
 * track-local coordinates.
 */
package com.obberex;

import com.t4l.awt.MiscAWT;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Timeline extends JComponent implements SwingConstants {

	private static final long serialVersionUID = 144985126l;

	/**
	 * A value of -1 means no frames exist: isEnabled then returns false and the label reads "No
	 * frames exist." The index is clamped to the range 0 to totalTicks.
	 */
	private int totalTicks;
	public int index;
	/**
	 * -1 in either bound means no selection, and paint and the drag logic only treat a range as
	 * active when both bounds are set.
	 */
	public int selectionMax = -1;
	public int selectionMin = -1;
	protected Insets insets = new Insets(2, 5, 2, 5);
	public int majorTickInterval;
	public int minorTickInterval;
	private int preferredTickSpacing;
	/**
	 * calculateConstants uses this to blend the spacing that fits the width (0) toward
	 * preferredTickSpacing (1).
	 */
	private float scale = 0;// a value from 0-1 representing how much the scale
							// will be effected by reshaping

	private boolean selectable = true;
	/**
	 * Half of this width is added before tick 0, so a thumb centred on tick 0 still lies inside
	 * the left inset.
	 */
	public int thumbWidth;

	public Color frameColor = Color.gray;
	public Color highlightColor = new Color(170, 180, 180);
	public Color selectionColor = MiscAWT.getHighlightColor();
	public Color[] cursorColor = new Color[5];

	/**
	 * Slots may be null: paint draws defaultTrack for them, and getTrack(int) fills them on
	 * demand.
	 */
	TimelineTrack[] tracks;
	TimelineThumb thumb;
	
	protected TimelineTrack currentTrack = null;
	public TimelineTrack defaultTrack;
	
	/**
	 * Created on the first addChangeListener; while it is null, index changes notify no one.
	 */
	Vector changeListeners;
	/**
	 * Ticks per second, used by formatTicks and by every conversion between ticks and seconds.
	 */
	int fps = 15;

	/**
	 * Constants computed during construction still see thumbWidth 0; the next reshape recomputes
	 * them at the real size.
	 */
	public Timeline(int tracks, int ticks, int minorInterval, int majorInterval, int tickSpacing) {
		this.tracks = new TimelineTrack[tracks];
		setPreferredTickSpacing(tickSpacing);// this needs to be set before
												// calculateConstants() is ever
												// called
		minorTickInterval = minorInterval;
		majorTickInterval = majorInterval;

		// index is already 0 here, so the value doesn't change, no listener fires and no repaint
		// is requested.
		setIndex(0);

		if (!System.getProperty("os.name").toLowerCase().contains("mac")) {
			setDoubleBuffered(true);
		}

		// Registering even empty listeners enables mouse event delivery, so the overridden
		// processMouseEvent and processMouseMotionEvent are called.
		addMouseListener(new MouseAdapter() {
		});
		addMouseMotionListener(new MouseMotionAdapter() {
		});

		// Each arrow key sends "next" or "prev" to draggingListener; in the shifted bindings the
		// event carries SHIFT_MASK, which makes the listener extend the selection.
		registerKeyboardAction(draggingListener, "next", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), WHEN_FOCUSED);
		registerKeyboardAction(draggingListener, "prev", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), WHEN_FOCUSED);
		registerKeyboardAction(draggingListener, "next", KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);
		registerKeyboardAction(draggingListener, "prev", KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, KeyEvent.SHIFT_MASK), WHEN_FOCUSED);

		this.setTotalTicks(ticks);

		// Takes the thumb width from the look and feel's scroll bar width, and falls back to 12 px
		// when none is set.
		thumbWidth = UIManager.getDefaults().getInt("ScrollBar.width");
		if (thumbWidth <= 0)
			thumbWidth = 12;

		defaultTrack = TimelineTrack.createDefaultTrack();
		setThumb(TimelineThumb.createDefaultThumb());

		// Size is 20 px per track row.
		setPreferredSize(new Dimension(400, tracks * 20));
		setMinimumSize(new Dimension(300, tracks * 20));
		
		new DropTarget(this, new DropTargetListener() {
			public void dragEnter(DropTargetDragEvent e) {
			}
			public void dragExit(DropTargetEvent e) {
				for (int t = 0; t < Timeline.this.tracks.length; t++) {
					if (Timeline.this.tracks[t] == null)
						continue;
					Timeline.this.tracks[t].dragExit(e, Timeline.this);
				}
				Timeline.this.repaint();
			}
			public void dragOver(DropTargetDragEvent e) {
				// Accepts whatever drop action the drag source offers.
				e.acceptDrag(e.getDropAction());
				Point p = e.getLocation();
				SwingUtilities.convertPoint(SwingUtilities.getWindowAncestor(Timeline.this), p, Timeline.this);
				// Every non-null track gets the point shifted up by its own top, so coordinates
				// are track-local. Only the track under the pointer gets dragOver, and every other
				// track gets dragExit, so only one track shows drag feedback.
				int track = getTrack(p);
				for (int t = 0; t < Timeline.this.tracks.length; t++) {
					if (Timeline.this.tracks[t] != null) {
						Point localPoint = new Point(p);
						localPoint.translate(0, -getTrackY(t));
						if (t == track)
							Timeline.this.tracks[t].dragOver(e, localPoint, Timeline.this);
						else Timeline.this.tracks[t].dragExit(e, Timeline.this);
					}
				}
				Timeline.this.repaint();
			}
			public void drop(DropTargetDropEvent e) {
				e.acceptDrop(e.getDropAction());
				Point p = e.getLocation();
				SwingUtilities.convertPoint(SwingUtilities.getWindowAncestor(Timeline.this), p, Timeline.this);
				int track = getTrack(p);
				for (int t = 0; t < Timeline.this.tracks.length; t++) {
					if (Timeline.this.tracks[t] != null) {
						Point localPoint = new Point(p);
						localPoint.translate(0, -getTrackY(t));
						if (t == track)
							Timeline.this.tracks[t].drop(e, localPoint, Timeline.this);
					}
				}
				Timeline.this.repaint();
			}
			public void dropActionChanged(DropTargetDragEvent e) {
			}
		});
		addFocusListener(new FocusListener() {
			public void focusLost(FocusEvent e) {
				repaint();
			}
			public void focusGained(FocusEvent e) {
				repaint();
			}
		});
	}

	public void setSelectable(boolean s) {
		selectable = s;
	}

	/**
	 * For example, 150 ticks at 15 ticks per second gives 10.0 seconds.
	 */
	public double getTotalTime() {
		return (double) getTotalTicks() / getTicksPerSecond();
	}

	/**
	 * A tick count of -1 disables the component whatever its enabled flag says.
	 */
	public boolean isEnabled() {
		if (getTotalTicks() == -1)
			return false;
		return super.isEnabled();
	}

	public void removeChangeListener(ChangeListener listener) {
		if (changeListeners == null)
			return;
		changeListeners.remove(listener);
	}

	public void addChangeListener(ChangeListener listener) {
		if (changeListeners == null) {
			changeListeners = new Vector();
		}
		changeListeners.add(listener);
	}

	/**
	 * Every bounds change goes through here, so spacing and scroll offset are recomputed for the
	 * new width.
	 */
	public void reshape(int x, int y, int width, int height) {
		super.reshape(x, y, width, height);
		calculateConstants();
	}

	/**
	 * A repaint is requested only when the requested value differs from the current one.
	 */
	public void setIndex(int newIndex) {
		setIndex(newIndex, newIndex != index);
	}

	/**
	 * Clamps before comparing: with totalTicks 30, setIndex(45) stores 30. Listeners fire only
	 * when the stored value actually changes, and each gets a fresh ChangeEvent. The repaint flag
	 * separately controls the label refresh.
	 */
	protected void setIndex(int newIndex, boolean repaint) {
		int oldIndex = index;
		index = Math.max(0, Math.min(newIndex, totalTicks));
		if ((oldIndex != index) && (changeListeners != null)) {
			for (int i = 0; i < changeListeners.size(); i++) {
				((ChangeListener) changeListeners.elementAt(i)).stateChanged(new ChangeEvent(this));
			}
		}
		if (repaint) {
			if (timeIndicator != null) {
				if (totalTicks == -1)
					timeIndicator.setText("No frames exist.");
				else timeIndicator.setText(formatTicks(index) + " / " + formatTicks(totalTicks));
			}
			repaint();
		}
	}

	/**
	 * Converts ticks to "seconds:frames" below one minute and to "minutes:seconds:frames"
	 * otherwise. At 15 fps, 37 ticks gives "02:07", and 1000 ticks gives 66 seconds, which is 1
	 * minute 6 seconds with 10 frames left, so "1:06:10".
	 */
	public String formatTicks(int ticks) {
		int seconds = ticks / fps;
		String secondsString;
		if (seconds < 60) {
			secondsString = Integer.toString(seconds);
			while (secondsString.length() < 2)
				secondsString = "0" + secondsString;
		} else {
			int minutes = seconds / 60;
			secondsString = Integer.toString(seconds - 60 * minutes);
			while (secondsString.length() < 2)
				secondsString = "0" + secondsString;
			secondsString = Integer.toString(minutes) + ":" + secondsString;
		}
		int frameTicks = ticks - fps * seconds;
		String ticksString = Integer.toString(frameTicks);
		while (ticksString.length() < 2) {
			ticksString = "0" + ticksString;
		}
		return secondsString + ":" + ticksString;
	}

	private JLabel timeIndicator;

	public void setTimeIndicator(JLabel label) {
		timeIndicator = label;
		// Forces the label to show the current index at once, even though the index doesn't
		// change.
		setIndex(index, true);
	}

	public void processMouseMotionEvent(MouseEvent e) {
		// The shared handler gets motion events with forward false, so they aren't passed on to
		// the superclass.
		processMouseEvent(e, false);
	}

	public void processMouseEvent(MouseEvent e) {
		processMouseEvent(e, true);
	}

	/**
	 * The tick where a press began a new selection. -1 means the press landed inside an existing
	 * selection, or no press is active.
	 */
	private int pressedIndex = -1;
	private boolean mouseDown;
	/**
	 * The last pointer position seen during a drag; the timer re-evaluates the index from it.
	 */
	private Point lastPoint = null;
	/**
	 * Keyboard bindings supply an action command. Drag and release calls pass null, and timer
	 * events have no command, so both take the mouse branches.
	 */
	private ActionListener draggingListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			int i;
			if (lastPoint != null)
				i = getTick(lastPoint);
			else i = getIndex();
			// Mouse-driven index: from lastPoint if a drag has been seen, otherwise the current
			// index.
			i = Math.min(i, getTotalTicks());
			int index;
			if (e != null && e.getActionCommand() != null) {
				if (e.getActionCommand().equals("next")) { //User pressed RIGHT_ARROW key
					index = Math.min(getTotalTicks(), getIndex() + 1);
				} else if (e.getActionCommand().equals("prev")) { //User pressed LEFT_ARROW key
					index = Math.max(0, getIndex() - 1);
				} else {
					index = getIndex();
				}
				// While a selection exists, arrow keys keep the index inside it.
				if (selectable && selectionMin != -1 && selectionMax != -1) {
					index = Math.max(selectionMin, index);
					index = Math.min(selectionMax, index);
				}
				// Shift-arrow starts a selection at the new index if none exists, then widens the
				// minimum and maximum to include the new index.
				if ((e.getModifiers() & ActionEvent.SHIFT_MASK) > 0 && selectable) {
					if (selectionMin == -1)
						setSelectionMin(index);
					if (selectionMax == -1)
						setSelectionMax(index);
					setSelectionMin(Math.min(selectionMin, index));
					setSelectionMax(Math.max(selectionMax, index));
				}
			} else if (pressedIndex == -1 && selectable == true) {
				index = i;
				index = Math.max(selectionMin, index);
				index = Math.min(selectionMax, index);
			} else if (selectable == true) {
				index = i;
				if (index != pressedIndex) {
					setSelectionMin(Math.min(pressedIndex, index));
					setSelectionMax(Math.max(pressedIndex, index));
				} else {
					setSelectionMin(-1);
					setSelectionMax(-1);
				}
			} else {
				index = i;
			}
			setIndex(index);
		}
	};
	
	/**
	 * A counter, so nested true/false calls balance; the value reads as adjusting while any press
	 * is still open.
	 */
	public boolean isValueAdjusting() {
		if (adjusting > 0) return true;
		return false;
	}
	private int adjusting = 0;
	public void setValueIsAdjusting(boolean b) {
		if (b) adjusting++; else adjusting--;
	}
	
	/**
	 * getSelectionMax reports -1 when min equals max, so a one-tick range doesn't count as a
	 * selection; a non-selectable timeline never has one.
	 */
	public boolean hasSelection() {
		int i1 = getSelectionMin();
		int i2 = getSelectionMax();
		if ((i1 != -1 && i2 != -1) && i1 != -2) {
			return true;
		}
		return false;
	}
	
	/**
	 * While a drag is in progress, this re-runs draggingListener every 200 ms with lastPoint. A
	 * drag starts it, and any release stops it.
	 */
	private Timer draggingTimer = new Timer(200,draggingListener);

	int clickedTrack;
	public void processMouseEvent(MouseEvent e, boolean forward) {
		// getTrack can return rows outside the array for points above or below the tracks, so the
		// result is clamped.
		int trackIndex = getTrack(e.getPoint());
		trackIndex = Math.min(trackIndex, tracks.length-1);
		trackIndex = Math.max(0, trackIndex);
		if(e.getID() == MouseEvent.MOUSE_PRESSED)
			clickedTrack = trackIndex;
		// Events stay with the track pressed on, even after the pointer leaves it, unless that
		// track is null or reports no focus; then the track under the pointer receives them.
		currentTrack = tracks[clickedTrack];
		if(clickedTrack != trackIndex && (currentTrack == null || !currentTrack.hasFocus()))
			currentTrack = tracks[trackIndex];
		
		if(e.getID() == MouseEvent.MOUSE_PRESSED) {
			this.requestFocus();
		} else {
			if(e.getID() == MouseEvent.MOUSE_RELEASED)
				draggingTimer.stop();
		}
		
		// A track that returns true consumes the event, and the timeline's own index and selection
		// handling is skipped.
		if (currentTrack == null || !currentTrack.processMouseEvent(e, this)) {
			if(e.getID() == MouseEvent.MOUSE_DRAGGED) {
				lastPoint = e.getPoint();
				if(!draggingTimer.isRunning())
					draggingTimer.start();
				draggingListener.actionPerformed(null);
			} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				mouseDown = false;
				setValueIsAdjusting(false);
				draggingTimer.stop();
				lastPoint = e.getPoint();
				draggingListener.actionPerformed(null);
				pressedIndex = -1;
			} else if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				mouseDown = true;
				setValueIsAdjusting(true);
				// The index moves to the pressed tick first; the inside or outside test below uses
				// that new index.
				setIndex(getTick(e.getPoint()));
				if (selectionMin != -1 && selectionMax != -1 && selectable) {
					if (selectionMin <= index && index <= selectionMax) {
						pressedIndex = -1;
					} else {
						// A press outside the selection clears it and anchors a new one at the
						// pressed tick.
						setSelectionMin(-1);
						setSelectionMax(-1);
						pressedIndex = index;
					}
				} else {
					pressedIndex = index;
				}
			}
		}
		// Only plain mouse events go to super.processMouseEvent, which notifies registered
		// MouseListeners.
		if (forward)
			super.processMouseEvent(e);
		repaint();
	}

	private Point p1 = new Point();
	private Point p2 = new Point();
	private Rectangle r = new Rectangle();

	public void paint(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics;
		
		// The local count is forced to at least 1 so tick positions span a usable width; a
		// disabled timeline is also drawn at 60% opacity.
		int totalTicks = this.totalTicks;
		boolean enabled = isEnabled();
		if (enabled) {
			g.setComposite(AlphaComposite.SrcOver);
			if (totalTicks == 0)
				totalTicks = 1;
		} else {
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, .6f));
			totalTicks = 1;
		}

		Insets insets = getInsets();
		Dimension size = getSize();
		int top = insets.top;
		int bottom = size.height - 1 - insets.bottom;
		
		super.paint(g);
		
		int trackHeight = getTrackHeight();
		
		// Bottom edge of the track rows: a 3 px gap plus one row height per track.
		int bottomOfTracks = top + 3 + tracks.length*trackHeight;

		getTickPosition(0, p1);
		getTickPosition(totalTicks, p2);
		// r runs horizontally from tick 0 to the last tick; each loop pass sets its row's y and
		// height.
		r.setBounds(p1.x, top, p2.x - p1.x, bottom - top);

		for (int t = 0; t < tracks.length; t++) {
			//draw the track itself
			r.y = trackHeight*t+3+top;
			r.height = trackHeight;
			// A track that returns false from paint, and every null slot, is drawn by defaultTrack
			// instead.
			if(tracks[t] == null || !tracks[t].paint(g, this, r.x, r.y, r.width, r.height, t)) {
				defaultTrack.paint(g, this, r.x, r.y, r.width, r.height, t);
			}
		}
		

		g.setColor(frameColor);
		Color frameHighlight = frameColor.brighter().brighter();

		g.drawLine(p1.x, top, p1.x, top + 3);
		g.drawLine(p2.x, top, p2.x, top + 3);
		g.drawLine(p1.x, bottom - 1, p1.x, bottom - 4);
		g.drawLine(p2.x, bottom - 1, p2.x, bottom - 4);

		// Ticks 1 through totalTicks - 2 are marked. Major is tested first, so with major 15 and
		// minor 5, tick 15 gets a major mark and ticks 5 and 10 get minor ones. Both intervals
		// must be non-zero whenever more than two ticks exist.
		for (int tick = 1; tick < totalTicks - 1; tick++) {
			if (tick % majorTickInterval == 0) {
				getTickPosition(tick, p1);
				g.setColor(frameColor);
				g.drawLine(p1.x, top - 1, p1.x, top + 2);
				g.drawLine(p1.x, bottomOfTracks+1, p1.x, bottomOfTracks+4);
				g.setColor(frameHighlight);
				g.drawLine(p1.x + 1, top - 1, p1.x + 1, top + 2);
				g.drawLine(p1.x + 1, bottomOfTracks+1, p1.x + 1, bottomOfTracks+4);
				g.drawLine(p1.x - 1, top - 1, p1.x - 1, top + 2);
				g.drawLine(p1.x - 1, bottomOfTracks+1, p1.x - 1, bottomOfTracks+4);

			} else if (tick % minorTickInterval == 0) {
				getTickPosition(tick, p2);
				g.setColor(frameColor);
				g.drawLine(p2.x, top, p2.x, top + 2);
				g.drawLine(p2.x, bottomOfTracks + 1, p2.x, bottomOfTracks+3);
				g.setColor(frameHighlight);
				g.drawLine(p2.x + 1, top, p2.x + 1, top + 2);
				g.drawLine(p2.x + 1, bottomOfTracks + 1, p2.x + 1, bottomOfTracks+3);
				g.drawLine(p2.x - 1, top, p2.x - 1, top + 2);
				g.drawLine(p2.x - 1, bottomOfTracks + 1, p2.x - 1, bottomOfTracks+3);
			}
		}

		// Shades from the x of selectionMin to the x of selectionMax over the track rows only,
		// reading the raw fields rather than the getters.
		if ((selectionMin != -1) && (selectionMax != -1) && selectable) {
			getTickPosition(selectionMin, p1);
			getTickPosition(selectionMax, p2);
			r.x = p1.x;
			r.width = p2.x - p1.x;
			g.setColor(selectionColor);
			g.fillRect(r.x, top+3, r.width, bottomOfTracks - top - 3);
		}
	

		// Uses the real count, so no thumb is drawn for 0 or -1 ticks; the thumb is centred on the
		// index.
		if (this.totalTicks > 0) {
			getTickPosition(index, p1);
			thumb.paint(g, this, this.hasFocus(), mouseDown, p1.x - thumbWidth / 2, top + 1, thumbWidth, bottom - 3);
		}
	}

	public int getTrackHeight() {
		// Height left after the insets and the 3 px gaps above and below, shared among the tracks
		// with integer division.
		return (this.getSize().height - 1 - insets.bottom - insets.top - 3 - 3) / tracks.length;
	}

	Cursor defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	public Cursor getCursor() {
		// The cursor comes from the track that last received a mouse event, or the default cursor
		// when that track has none.
		if(currentTrack == null)
			return defaultCursor;
		Cursor c = currentTrack.getCursor();
		if (c == null)
			return defaultCursor;
		return c;
	}

	public boolean setSelectionMax(int max) {
		if (!selectable)
			return false;
		selectionMax = max;
		repaint();
		return true;
	}

	public boolean setSelectionMin(int min){
		if (!selectable)
			return false;
		selectionMin = min;
		repaint();
		return true;
	}

	public int getSelectionMax() {
		if (!selectable)
			return -1;
		// Equal bounds are reported as no selection.
		if (selectionMax == selectionMin)
			return -1;
		return selectionMax;
	}

	public int getSelectionMin() {
		if (!selectable)
			return -1;
		return selectionMin;
	}
	
	public void setTime(double time) {
		// Rounds to the nearest tick: 2.5 s at 15 fps is 37.5, plus 0.5, which gives 38.
		setIndex((int)(time*fps+.5));
	}
	
	public double getTime( ) {
		return ((double)index)/fps;
	}

	public int getIndex() {
		return index;
	}

	Dimension preferredBounds = new Dimension();
	float cachedTickSpacing = 1;
	int cachedOffset = 1;// this is the number of pixels that the track is
							// offset from the left side of the component.

	private void calculateConstants() {
		preferredBounds.width = preferredTickSpacing * (totalTicks - 1) + insets.left + thumbWidth + insets.right;
		preferredBounds.height = 20 + insets.top + insets.bottom;

		float width = getWidth() - 1f;
		if (totalTicks < 2)
			cachedTickSpacing = width - insets.left - thumbWidth - insets.right;
		else {
			float minTickSpacing = Math.min((width - insets.left - thumbWidth - insets.right) / (totalTicks - 1), preferredTickSpacing);
			float maxTickSpacing = preferredTickSpacing;
			float naturalSpacing = (maxTickSpacing - minTickSpacing) * scale + minTickSpacing;

			float fitScreenSpacing = (width - thumbWidth - insets.left - insets.right) / totalTicks;

			cachedTickSpacing = Math.max(naturalSpacing, fitScreenSpacing);
		}

		int totalTicks = this.totalTicks;
		if (totalTicks < 1)
			totalTicks = 1;
		// The offset scrolls the current index toward the centre, then is clamped between 0 and
		// the overflow past the width. In the example above, index 50 gives about -8, so 0.
		cachedOffset = (int)(cachedTickSpacing * index - width/2f + .5f);
		cachedOffset = Math.max(0, cachedOffset);

		int maxOffset = (int) (totalTicks * cachedTickSpacing + insets.left + thumbWidth + insets.right - width + .5f);

		cachedOffset = Math.min(maxOffset, cachedOffset);

		// Re-clamps the index to the new tick count, notifying listeners if it shrank, and
		// refreshes the label and the display.
		setIndex(index, true);
	}

	public Insets getInsets() {
		return insets;
	}

	public double[] getTimeSelectionInterval() {
		double[] interval = new double[2];
		// Uses the raw fields, so no selection yields -1/fps for both ends.
		interval[0] = ((double)selectionMin / (double)fps);
		interval[1] = ((double)selectionMax / (double)fps);
		return interval;
	}

	public void setInsets(Insets c) {
		// Copies into the existing Insets object, which getInsets returns directly.
		insets.left = c.left;
		insets.right = c.right;
		insets.top = c.top;
		insets.bottom = c.bottom;
		calculateConstants();
	}

	public int getTotalTicks() {
		return totalTicks;
	}

	public void setTotalTicks(int ticks) {
		// Does nothing when the count is unchanged. Otherwise the component accepts focus requests
		// only for a positive count.
		if (totalTicks == ticks)
			return;
		totalTicks = ticks;
		this.calculateConstants();

		this.setRequestFocusEnabled(ticks > 0);
	}
	
	public int getTrackY(int n) {
		// Top of row n: with height 86 and 4 tracks, row 2 starts at 2*80/4+3 = 43.
		return n*(this.getHeight()-6)/this.tracks.length+3;
	}
	
	public int getTrackCount() {
		return tracks.length;
	}

	public int getTrack(Point p) {
		// The inverse of getTrackY; points outside the rows give negative or too-large indexes.
		return (p.y-3)*tracks.length/(this.getHeight()-6);
	}
	
	public double getTime(Point p) {
		int index = this.getTick(p);
		return (((double)index)/this.fps);
	}
	
	/**
	 * Adds the scroll offset, removes the left inset and half the thumb, and rounds. With offset
	 * 0, inset 5, thumb 12 and spacing 20, x=52 gives (52-5-6)/20 = 2.05, so tick 2, clamped to
	 * the range 0 to totalTicks.
	 */
	public int getTick(Point p) {
		double x = p.x;
		float tickSpacing = this.cachedTickSpacing;
		x += (double)(this.cachedOffset);
		x = (x - (this.insets.left)-(this.thumbWidth/2))/tickSpacing;

		int i = (int) (x + .5);
		i = Math.max(0, i);
		i = Math.min(this.totalTicks, i);
		return i;
	}

	/**
	 * Reuses the caller's Point when one is given. y is 15 px of the preferred height scaled to
	 * the actual height, and x is clamped so the thumb stays inside the insets.
	 */
	public Point getTickPosition(int tick, Point p) {
		if (p == null)
			p = new Point();
		double y = 15;
		double x = insets.left + thumbWidth / 2 + cachedTickSpacing * tick - cachedOffset;
		y = y * this.getHeight() / preferredBounds.height;
		p.x = (int) (x + .5);// Tick mark should be between x and x+1
		p.y = (int)(y + .5);
		p.x = Math.max(insets.left, p.x);
		p.x = Math.min(this.getWidth() - insets.right - thumbWidth / 2, p.x);
		return p;
	}

	public float getTickSpacing() {
		return cachedTickSpacing;
	}

	public int getMajorTickSpacing() {
		return majorTickInterval;
	}
	
	public void setTicksPerSecond(int ticksPerSecond) {
		if(ticksPerSecond == fps)
			return;
		fps = ticksPerSecond;
		this.calculateConstants();
	}
	
	public int getTicksPerSecond() {
		return fps;
	}

	public int getPreferredTickSpacing() {
		return preferredTickSpacing;
	}
	
	public TimelineTrack getTrack(int trackIndex) {
		// Fills an empty slot with a default track and stores it, so the caller always gets a
		// track it can configure.
		if(tracks[trackIndex]==null)
			tracks[trackIndex] = TimelineTrack.createDefaultTrack();
		return tracks[trackIndex];
	}
	
	public int getTrackIndex(TimelineTrack track) {
		// Matches by identity; returns -1 when the track isn't installed.
		for(int i = 0; i<tracks.length; i++) {
			if(tracks[i] == track) return i;
		}
		return -1;
	}

	public void setPreferredTickSpacing(int spacing) {
		preferredTickSpacing = spacing;
		this.calculateConstants();
	}

	/**
	 * Returns a float between 0 and 1 representing how much frame width is
	 * effected by this component's width.
	 */

	public float getScale() {
		return scale;
	}
	
	public void setTrack(int index, TimelineTrack t) {
		tracks[index] = t;
		this.repaint();
	}

	public void setScale(float newScale) {
		// No range check is made; the value feeds straight into the spacing blend.
		scale = newScale;
		calculateConstants();
	}
	
	public TimelineThumb getThumb() {
		return thumb;
	}

	public void setThumb(TimelineThumb newThumb) {
		thumb = newThumb;
		this.repaint();
	}
}
