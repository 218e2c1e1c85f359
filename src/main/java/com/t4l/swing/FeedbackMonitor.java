package com.t4l.swing;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import com.t4l.Cancellable;
import com.t4l.UserCancelledException;
import com.t4l.swing.resources.Messages;

/**
 * A panel that shows the progress of a long job: a note above a progress bar.
 * <P>The job reports through <code>setNote()</code> and <code>setProgress()</code>;
 * the user (or the job) ends it with <code>cancel()</code> or <code>finish()</code>.
 * Once the monitor is cancelled, every further <code>setProgress()</code> call throws
 * a <code>UserCancelledException</code>, so the job stops where it reports.
 * <P>Change listeners hear when the monitor is finished, cancelled, reset or retitled.
 * <P>The setters may be called from any thread.
 */
public class FeedbackMonitor extends JPanel implements Cancellable {
	private static final long serialVersionUID = 1L;

	JLabel noteLabel = new JLabel();
	JProgressBar progressBar = new JProgressBar();
	/** The cancel button of the dialog made by <code>createDialog()</code>. */
	public JButton cancel = new JButton(Messages.getString("FeedbackMonitor.CancelButton"));
	/**
	 * Holds the ChangeListeners; Vector is synchronized, so listeners may be added from any
	 * thread.
	 */
	Vector listeners = new Vector();

	/**
	 * These fields are volatile because any thread may set them, while updateComponents() reads
	 * them on the event thread.
	 */
	volatile String note;
	volatile String title = "";
	volatile int minimum, maximum, progress;
	volatile boolean indeterminate = false;
	volatile boolean cancelled = false;
	volatile boolean done = false;

	/**
	 * @param note the text above the bar.
	 * @param min the value of an empty bar.
	 * @param max the value of a full bar.
	 */
	public FeedbackMonitor(String note, int min, int max) {
		super(new GridBagLayout());
		this.note = note;
		minimum = min;
		maximum = max;
		progress = min;
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(2, 2, 2, 2);
		add(noteLabel, c);
		c.gridy++;
		add(progressBar, c);
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancel();
			}
		});
		// Brings the label and bar in line with the values given to the constructor.
		updateComponents();
	}

	/**
	 * True while an update is queued on the event thread. Changes made from other threads before
	 * it runs do not queue another.
	 */
	volatile boolean updatePending = false;

	/** Brings the label and bar in line with the fields, on the event thread. */
	protected void updateComponents() {
		Runnable r = new Runnable() {
			public void run() {
				// This flag is cleared before the fields are read. A change made on another thread
				// while this runs then queues a fresh update instead of being lost.
				updatePending = false;
				String s = note;
				// an empty label would collapse the row
				noteLabel.setText(s == null || s.length() == 0 ? " " : s);
				progressBar.setMinimum(minimum);
				progressBar.setMaximum(maximum);
				progressBar.setValue(progress);
				progressBar.setIndeterminate(indeterminate);
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else if (!updatePending) {
			// one pending update brings in every change made before it runs
			updatePending = true;
			SwingUtilities.invokeLater(r);
		}
	}

	public void addChangeListener(ChangeListener l) {
		// A listener added twice is kept once, so it hears each change once.
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}

	protected void fireChangeListeners() {
		// Listeners are called from a copy, so they may add or remove listeners while being told.
		Object[] array = listeners.toArray();
		ChangeEvent e = new ChangeEvent(this);
		for (int a = 0; a < array.length; a++) {
			((ChangeListener) array[a]).stateChanged(e);
		}
	}

	public String getNote() {
		return note;
	}

	public void setNote(String s) {
		note = s;
		updateComponents();
	}

	public String getTitle() {
		return title;
	}

	/** The title is shown by the dialog that holds this monitor. */
	public void setTitle(String s) {
		// A null title is stored as "". getTitle() then never returns null, and the equals() check
		// below works.
		if (s == null)
			s = "";
		if (s.equals(title))
			return;
		title = s;
		fireChangeListeners();
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * @throws UserCancelledException if this monitor was cancelled.
	 */
	public void setProgress(int i) {
		// After cancel() the progress is not stored; the bar keeps its last value and the job's
		// thread gets the exception.
		if (cancelled)
			throw new UserCancelledException();
		progress = i;
		updateComponents();
	}

	public int getMaximum() {
		return maximum;
	}

	public void setMaximum(int i) {
		maximum = i;
		updateComponents();
	}

	public int getMinimum() {
		return minimum;
	}

	public boolean isIndeterminate() {
		return indeterminate;
	}

	public void setIndeterminate(boolean b) {
		indeterminate = b;
		updateComponents();
	}

	/** Whether the user (or the job) cancelled this monitor. */
	public boolean isCancelled() {
		return cancelled;
	}

	/** Whether this monitor is over: finished or cancelled. */
	public boolean isDone() {
		// A cancelled monitor counts as done, so the dialog hides on cancel as well as on finish.
		return done || cancelled;
	}

	/** Asks the job to stop; this never throws. */
	public void cancel() {
		// Repeated calls send no second event.
		if (cancelled)
			return;
		cancelled = true;
		fireChangeListeners();
	}

	/** Marks the job as complete. */
	public void finish() {
		if (done)
			return;
		done = true;
		// Finishing fills the bar whatever progress was last reported.
		progress = maximum;
		updateComponents();
		fireChangeListeners();
	}

	/** Makes this monitor ready for another job: not finished, not cancelled, and at its minimum. */
	public void clearStatus() {
		// Both flags are cleared, so setProgress() stops throwing and isDone() is false again.
		done = false;
		cancelled = false;
		progress = minimum;
		updateComponents();
		fireChangeListeners();
	}

	/** Shows or hides the cancel button of the dialog made by <code>createDialog()</code>. */
	public void setCancelButtonVisible(final boolean b) {
		Runnable r = new Runnable() {
			public void run() {
				cancel.setVisible(b);
			}
		};
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}

	/**
	 * Creates a dialog that holds this monitor and a cancel button.
	 * <P>When the dialog is shown it waits <code>delay</code> milliseconds before it
	 * appears, and does not appear if the monitor is done by then; it hides itself when the
	 * monitor is done. Closing it cancels the monitor.
	 * @param parent a component in the window that owns the dialog (may be null).
	 * @param title the dialog's title.
	 * @param delay how many milliseconds to wait before the dialog appears.
	 */
	public JDialog createDialog(Component parent, String title, long delay) {
		// The owner is the parent itself if it is a window, otherwise the window holding it. A
		// null parent gives a dialog with no owner.
		Window w = parent == null ? null
				: (parent instanceof Window) ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
		final JDialog dialog = new MonitorDialog(w, title, delay);
		// Closing does not hide the dialog directly: cancel() fires the change listeners, and the
		// listener added below hides it because isDone() is now true.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				cancel();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		JPanel content = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets(5, 5, 5, 5);
		content.add(this, c);
		c.gridy++;
		content.add(buttons, c);
		dialog.setContentPane(content);
		dialog.pack();
		// The dialog is widened to at least 300 pixels; the packed height is kept.
		if (dialog.getWidth() < 300)
			dialog.setSize(300, dialog.getHeight());
		dialog.setLocationRelativeTo(parent);
		addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (isDone()) {
					// Change events may come from the job's thread, so the dialog is hidden on the
					// event thread.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dialog.setVisible(false);
						}
					});
				}
			}
		});
		return dialog;
	}

	/** The dialog of <code>createDialog()</code>: it appears after a delay, unless the monitor is done by then. */
	class MonitorDialog extends JDialog {
		private static final long serialVersionUID = 1L;
		Timer timer;

		MonitorDialog(Window owner, String title, long delay) {
			super(owner, title);
			timer = new Timer((int) delay, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The timer fires on the event thread. If the monitor is done by then, the
					// dialog never appears.
					if (!isDone())
						MonitorDialog.super.show();
				}
			});
			timer.setRepeats(false);
		}

		/** @deprecated */
		public void show() {
			// setVisible(true) reaches this method. It only starts the delay, and calling it again
			// while waiting starts the delay over.
			if (!isVisible())
				timer.restart();
		}

		/** @deprecated */
		public void hide() {
			// Stopping the timer keeps a dialog hidden before its delay ran out from appearing
			// later.
			timer.stop();
			super.hide();
		}
	}
}
