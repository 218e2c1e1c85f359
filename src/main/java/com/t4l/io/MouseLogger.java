package com.t4l.io;

import com.t4l.error.ErrorManager;
import com.t4l.swing.BetterCheckBoxMenuItem;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

import javax.swing.SwingUtilities;

/**
 The MouseLogger is a utility that logs mouse actions (moving,
 clicking, pressing, releasing and dragging) to a file, and
 can play back such a file as a script.
 The MouseLogger can be created through a check box menu item
 (see the static method here), which asks for a file to log to,
 or constructed directly with the file to log the actions to.
 <p>
 Each line of a mouse script has the following form:
 <br>
 action (x, y) at time
 <br>
 Here, the action takes place at the x,y location, which is
 relative to the window's location, and time is the number of
 milliseconds after logging started.
 <P>
 Sample log file:
 <code>
 <pre>
 pressed (176, 23) at 0
 dragged (176, 24) at 40
 dragged (289, 186) at 120
 released (289, 186) at 180
 </pre>
 </code>
 */
public class MouseLogger
{
	/**
	 *  Creates a BetterCheckBoxMenuItem that starts and stops logging the
	 *  actions of the mouse. When logging starts, the user picks the file
	 *  to log to; it gets the extension .msc for a mouse script.
	 *
	 *@param  host  window that functions as the host to the
	 *      file dialog that will appear.
	 *@return       the menu item
	 */
	public static BetterCheckBoxMenuItem createCheckBoxMenuItem(final Frame host) {
		final BetterCheckBoxMenuItem mouseLogItem =
			new BetterCheckBoxMenuItem("Log Mouse");
		mouseLogItem.addItemListener(new ItemListener() {
			// Shared across toggles. Null means not logging, so each state change either starts a
			// new logger or stops the current one, whatever the item's checked state.
			MouseLogger logger;

			public void itemStateChanged(ItemEvent e) {
				// The wait and the dialog run on a new thread, not on the thread delivering the
				// item event.
				final Thread t = new Thread() {
					public void run() {
						final long t = System.currentTimeMillis();
						// Busy-waits about 200 ms, yielding, before acting.
						while (System.currentTimeMillis() - t < 200) {Thread.yield();}
						if (logger == null)
						{
							final File dest = MiscIO.saveFileDialog(null, host, "Mouse Script", "msc");
							// Cancelling the dialog leaves logger null, so the next toggle asks
							// again.
							if (dest == null) {return;}
							try
							{
								logger = new MouseLogger(dest, true);
							}
							catch (final Exception e) {e.printStackTrace();}
						}
						else {
							logger.stop();
							logger = null;
						}
					}
				};
				t.start();
			}
		});
		return mouseLogItem;
	}

	/**
	 *  Runs a mouse script. No lock is acquired.
	 *
	 *@param  file           file containing the script.
	 *@param  w              window that the script is to be run in. Note
	 *      that a script is run based on the relative location of a window.
	 *@exception  IOException
	 *@exception  AWTException
	 */
	public static void runLog(File file, Window w)
		throws IOException, AWTException
	{
		// Script times are offsets from this call, and positions are offsets from the window
		// location read once here. Only the left button is pressed and released; "clicked" lines
		// cause no action. A missing file returns quietly.
		try
		{
			long startingTime = System.currentTimeMillis();
			Point p1 = w.getLocation();
			FileInputStream in = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));
			String s = br.readLine();
			Robot robot = new Robot();
			while (s != null)
			{
				StringTokenizer t = new StringTokenizer(s, " (),");
				String type = t.nextToken();
				String x = t.nextToken();
				String y = t.nextToken();
				// skip "at"
				t.nextToken();
				// An unparsable time leaves -1, and that step runs at once without waiting.
				long time = -1;
				try
				{
					time = Long.parseLong(t.nextToken());
				}
				catch (NumberFormatException e)
				{
					ErrorManager.println(e);
				}
				// For example, "at 120" waits until 120 ms after startingTime.
				if (time != -1)
					while (System.currentTimeMillis() - startingTime - time < 0)
						Thread.yield();
				if (type.equalsIgnoreCase("moved") ||
					type.equalsIgnoreCase("dragged"))
				{
					try
					{
						// Non-numeric coordinates skip the move without a message.
						robot.mouseMove(Integer.parseInt(x) + p1.x, Integer.parseInt(y) + p1.y);
					}
					catch (NumberFormatException e)
					{
					}
				}
				else if (type.equalsIgnoreCase("pressed"))
				{
					robot.mousePress(InputEvent.BUTTON1_MASK);
				}
				else if (type.equalsIgnoreCase("released"))
				{
					robot.mouseRelease(InputEvent.BUTTON1_MASK);
				}
				
				s = br.readLine();
			}
		}
		catch (FileNotFoundException e)
		{
		}
	}

	FileLogger logger;
	/**
	 * start() and stop() must be balanced. Logging is on whenever the count is nonzero, including
	 * negative values.
	 */
	private int ctr = 0;

	/**
	 *  Constructs the MouseLogger.
	 *
	 *@param  file            file to log all the mouse actions to.
	 *@param  startImmediately  if true, it starts immediately. Otherwise,
	 *      it does not start, and the user must call <code>start()</code>.
	 *@exception  IOException
	 */
	public MouseLogger(File file, boolean startImmediately) throws IOException
	{
		// Creates an empty file if none exists and keeps an existing one.
		file.createNewFile();
		logger = new FileLogger(file, true, 1);
		// The queue pushes itself onto the system queue when constructed. stop() never removes it;
		// it only stops recording.
		new LoggingEventQueue(this);
		if (startImmediately) {this.start();}
	}

	/**
	 *  Determines if this logger is logging. By default, it
	 *  is not logging.
	 *
	 *@return   The logging value
	 */
	public boolean isLogging()
	{
		if (ctr != 0)
			return true;
		return false;
	}

	/**
	 *  Stops logging.
	 */
	public void stop()
	{
		ctr--;
	}

	/**
	 *  Starts logging.
	 */
	public void start()
	{
		ctr++;
	}

	/**
	 * Pushed onto the system event queue, so events pass through recordEvent before reaching the
	 * previous dispatch.
	 */
	static class LoggingEventQueue extends EventQueue
	{
		long startTime;
		long lastTime;
		final MouseLogger owner;

		public LoggingEventQueue(MouseLogger owner)
		{
			super();
			this.owner = owner;
			// Logged times count from construction, not from start(), so a later start() gives
			// times that do not begin at 0.
			startTime = System.currentTimeMillis();
			lastTime = 0;
			Toolkit t = Toolkit.getDefaultToolkit();
			EventQueue e = t.getSystemEventQueue();
			e.push(this);
		}

		protected void recordEvent(AWTEvent e)
		{
			if (owner.ctr == 0) return;
			if (e instanceof MouseEvent)
			{
				Component c = (Component) e.getSource();
				// Points are made relative to the enclosing window so that runLog can add that
				// window's location back.
				Window w = SwingUtilities.getWindowAncestor(c);
				if (w == null && c instanceof Window)
					w = (Window) c;
				if (w == null) return;
				try
				{
					MouseEvent m = (MouseEvent) e;
					Point p = null;
					if (w == c) p = m.getPoint();
					else
						p = SwingUtilities.convertPoint(c, m.getPoint(), w);
					long time = m.getWhen() - startTime;
					// An event stamped earlier than the last recorded one is dropped, but lastTime
					// still moves back to its time.
					if (time < lastTime)
					{
						lastTime = time;
						return;
					}
					lastTime = time;
					String s = "(" + p.x + ", " + p.y + ") at " + time;
					// Any mouse ID other than these four, such as entered, exited or wheel events,
					// is written as "moved".
					if (m.getID() == MouseEvent.MOUSE_CLICKED)
						owner.logger.println("clicked " + s);
					else if (m.getID() == MouseEvent.MOUSE_DRAGGED)
						owner.logger.println("dragged " + s);
					else if (m.getID() == MouseEvent.MOUSE_PRESSED)
						owner.logger.println("pressed " + s);
					else if (m.getID() == MouseEvent.MOUSE_RELEASED)
						owner.logger.println("released " + s);
					else
						owner.logger.println("moved " + s);
				}

				catch (Throwable t)
				{
					System.out.println(c);
					System.out.println(w);
					ErrorManager.println(t);
				}
			}
		}

		protected void dispatchEvent(AWTEvent e)
		{
			// The event is recorded before it is delivered.
			recordEvent(e);
			super.dispatchEvent(e);
		}

		public AWTEvent getNextEvent() throws InterruptedException
		{
			return super.getNextEvent();
		}

		public AWTEvent peekEvent()
		{
			return super.peekEvent();
		}

		public AWTEvent peekEvent(int id)
		{
			return super.peekEvent(id);
		}

		public void postEvent(AWTEvent e)
		{
			recordEvent(e);
			super.postEvent(e);
		}

		public void push(EventQueue q)
		{
			super.push(q);
		}
	}
}
