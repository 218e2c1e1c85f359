/*
 * Provides the abstract main window for a document-editing application built on visual canvases.
 * It opens files on one background thread, parses them into node trees and passes each to the
 * subclass through loadDocument, while progress appears in a shared feedback dialog that worker
 * threads fill through invokeLater. Editing commands such as copy, cut, paste, duplicate, delete
 * and add first let the current VisualCanvasPanel handle them, then fall back to AddAction or
 * RemoveAction objects performed by the selected document editor's ActionManager. A
 * DocumentManagerListener keeps menus, title, canvas caching and the selection delegate in step
 * with the selected editor. Static timestamps let an idle timer queue a garbage-collection job,
 * and mouse drags over the canvas panel are recorded while events are coalesced.
 */
package com.t4l.doc.swing;

import com.t4l.Misc;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.action.Action;
import com.t4l.action.ActionHook;
import com.t4l.action.ActionManager;
import com.t4l.action.AddAction;
import com.t4l.action.LockedException;
import com.t4l.action.RemoveAction;
import com.t4l.audio.AudioEntry;
import com.t4l.awt.Repaintable;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.DocumentOpener;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.HasDocumentManager;
import com.t4l.doc.RecentDocumentMenu;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.SimpleDocumentManager;
import com.t4l.doc.VisualDocumentEditor;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.FontChooser;
import com.t4l.swing.MessageDialog;
import com.t4l.tree.SelectableTreeNode;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.util.PaintableVector;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualImage;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.swing.VisualCanvasPanel;
import com.t4l.window.WindowManager;
import com.t4l.xml.XMLParser;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;
import com.t4l.xml.XMLZipReader;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

public abstract class ApplicationFrame extends JFrame implements HasDocumentManager, DocumentOpener {
   
   private static final String BUNDLE_NAME = "com.t4l.doc.swing.resources.messages"; //$NON-NLS-1$
   /**
    * Shared lookup for localized text, loaded from the bundle named above; every user-visible
    * message in this class is fetched through it by key, such as ApplicationFrame.CancelButton.
    */
   public static final Strings strings = new Strings(BUNDLE_NAME);

   /**
    * Key under which each VisualCanvas, as a transient value, and each DocumentEditor store the
    * Repaintable that RepaintableDelegate forwards its calls to.
    */
   protected static final String KEY_REPAINTABLE = "Repaintable";
   
   /**
    * Created in initialize only when useDefaultObjectMenu returns true; otherwise it stays null
    * and getObjectMenu returns null.
    */
   JMenu objectMenu;
   
   /**
    * Client property on the VisualCanvasPanel holding a Vector of Point objects: the drag path
    * collected in coalesceEvents, shifted to panel coordinates and cleared on press, click or
    * release.
    */
   public static final String MOUSE_DRAGGED_LIST_KEY = "mouse dragged list";
   
   /**
    * Chosen once, while the field is initialized: an application name containing "Frames" gets a
    * FakeModalDialog, any other name a true modal JDialog. getApplicationName is abstract and runs
    * here before the subclass's own fields are set, so its result can't depend on them.
    */
   final JDialog feedbackDialog = getApplicationName().indexOf("Frames") != -1?new FakeModalDialog(this):new JDialog(this, true);
   /**
    * Holds one FeedbackMonitor per running operation, one per grid row. Its parent is null until
    * the first showFeedbackMonitor call builds the dialog around it, and the dialog hides when the
    * panel becomes empty.
    */
   JPanel progressBarPanel = new JPanel(new GridBagLayout());
   
   /**
    * Convenience form that starts the bar at zero progress.
    */
   public FeedbackMonitor showFeedbackMonitor(String initialText, String dialogTitle) {
      return showFeedbackMonitor(0.0f, initialText, dialogTitle);
   }
   
   /**
    * Must be called off the event thread. It queues creation of a new FeedbackMonitor on the event
    * thread, polls every 20 ms until that runnable has stored the monitor, and returns it. Showing
    * the modal dialog blocks the event-thread runnable, which is why the caller can't be the event
    * thread. initialProgress is a fraction: 0.25 becomes setProgress(25) on the 0 to 100 monitor.
    */
   public FeedbackMonitor showFeedbackMonitor(final float initialProgress, final String initialText, final String dialogTitle) {
      if (SwingUtilities.isEventDispatchThread())
         throw new RuntimeException("This method should not be called from the event dispatch thread, as it invokes a modal dialog.");
      // The dialog layout and listeners are built only once, the first time the panel has no
      // parent; later calls just add another monitor row.
      if (progressBarPanel.getParent() == null) {
         JButton cancel = new JButton(strings.get("ApplicationFrame.CancelButton"));
         cancel.addActionListener(new ActionListener() {
            @Override
			public void actionPerformed(ActionEvent e) {
               // Cancel applies to every monitor in the panel, walking backwards; each monitor's
               // change listener can then remove its own row.
               for (int i = progressBarPanel.getComponentCount() - 1; i >= 0; i--) {
                  Object obj = progressBarPanel.getComponent(i);
                  if (obj instanceof FeedbackMonitor) {
                     FeedbackMonitor m = (FeedbackMonitor) obj;
                     m.cancel();
                     feedbackDialog.pack();
                  }
               }
            }
         });
         // Keeps the dialog title in step with the number of rows and hides the dialog as soon as
         // the last monitor is removed.
         progressBarPanel.addContainerListener(new ContainerListener() {
            @Override
			public void componentAdded(ContainerEvent e) {
               adjustFeedbackDialogTitle();
            }
            @Override
			public void componentRemoved(ContainerEvent e) {
               if (progressBarPanel.getComponentCount() == 0)
                  feedbackDialog.setVisible(false);
               adjustFeedbackDialogTitle();
            }
         });
         
         feedbackDialog.getContentPane().setLayout(new GridBagLayout());
         feedbackDialog.addWindowListener(new WindowAdapter() {
            @Override
			public void windowClosing(WindowEvent e) {
               // Closing the window cancels and removes each monitor; removing the last one hides
               // the dialog through the container listener above.
               for (int i = progressBarPanel.getComponentCount() - 1; i >= 0; i--) {
                  Component c = progressBarPanel.getComponent(i);
                  if (c instanceof FeedbackMonitor) {
                     ((FeedbackMonitor) c).cancel();
                     progressBarPanel.remove(c);
                  }
               }
            }
         });
         // Layout: row 0 holds the monitor panel and takes all extra height, row 1 a 300x2 spacer
         // that sets the dialog's minimum width, and row 2 the cancel button, centered with 5 px
         // below it.
         GridBagConstraints c = new GridBagConstraints();
         c.gridx = 0;
         c.gridy = 0;
         c.weightx = 1.0;
         c.weighty = 1.0;
         c.fill = GridBagConstraints.HORIZONTAL;
         feedbackDialog.getContentPane().add(progressBarPanel, c);
         c.gridy++;
         c.weighty = 0.0;
         JPanel widthEnforcer = new JPanel();
         widthEnforcer.setPreferredSize(new Dimension(300, 2));
         feedbackDialog.getContentPane().add(widthEnforcer, c);
         c.gridy++;
         c.weighty = 0.0;
         c.fill = GridBagConstraints.NONE;
         c.insets = new Insets(0, 0, 5, 0);
         feedbackDialog.getContentPane().add(cancel, c);
         feedbackDialog.setResizable(false);
      }
      // One-element array so the event-thread runnable can hand the monitor back to the waiting
      // caller; the polling loop below ends once it is non-null.
      final FeedbackMonitor[] monitor = new FeedbackMonitor[1];
      Runnable runnable = new Runnable() {
         @Override
		public void run() {
            FeedbackMonitor pm = null;
            if (pm == null) {
               pm = new FeedbackMonitor(initialText, 0, 100);
               // On each progress change, removes a finished or cancelled monitor from the panel
               // on the event thread and repacks the dialog.
               pm.addChangeListener(new ChangeListener() { 
               	class UpdateProgressDialogRunnable implements Runnable {
               		Object obj;
               		public UpdateProgressDialogRunnable(Object obj) {
               			this.obj = obj;
               		}
               		@Override
					public void run() {
               			// The event source may be a child component of the monitor rather than the
               			// monitor itself, so it steps up one parent.
               			if (!(obj instanceof FeedbackMonitor)&& obj instanceof Component)
               				obj = ((Component) obj).getParent();
               			if (obj instanceof FeedbackMonitor) {
               				FeedbackMonitor m = (FeedbackMonitor) obj;
               				// isAncestorOf prevents a second removal when more change events
               				// arrive after the monitor has already been taken out.
               				if ((m.isDone() || m.isCancelled()) && progressBarPanel.isAncestorOf(m)) {
               					progressBarPanel.remove(m);
               					feedbackDialog.pack();
               				}
               				adjustFeedbackDialogTitle();
               			}
               		}
               	}
                  @Override
				public void stateChanged(ChangeEvent e) {
                     // Runs at once when already on the event thread, otherwise it is queued
                     // there, so the panel is only changed on that thread.
                     Runnable runnable = new UpdateProgressDialogRunnable(e.getSource());
                     if (SwingUtilities.isEventDispatchThread())
                        runnable.run();
                     else
                        SwingUtilities.invokeLater(runnable);
                  }
               });
            } else {
               pm.setMaximum(100);
               pm.setIndeterminate(false);
            }
            monitor[0] = pm;
            GridBagConstraints c = new GridBagConstraints();
            // New rows go below existing ones: gridy equals the current row count, so a third
            // concurrent operation lands in row 2.
            c.gridy = progressBarPanel.getComponentCount();
            c.insets = new Insets(5, 5, 5, 5);
            c.gridx = 0;
            c.weightx = 1.0;
            c.weighty = 1.0;
            c.fill = GridBagConstraints.HORIZONTAL;
            pm.clearStatus();
            pm.setNote(initialText);
            pm.setTitle(dialogTitle);
            pm.setProgress((int) (initialProgress * 100f));
            progressBarPanel.add(pm, c);
            progressBarPanel.revalidate();
            progressBarPanel.invalidate();
            progressBarPanel.validate();
            progressBarPanel.revalidate();
            progressBarPanel.invalidate();
            progressBarPanel.validate();
            // Repacks so the dialog grows to fit the new row before it is shown.
            feedbackDialog.pack();
            // The dialog is shown only once; later monitors join the visible dialog. With a modal
            // JDialog, setVisible blocks this runnable, but monitor[0] was already set above, so
            // the waiting caller is released anyway.
            if (!feedbackDialog.isVisible() && progressBarPanel.getComponentCount() > 0) {
               feedbackDialog.setLocationRelativeTo(null);
               try {
                  feedbackDialog.setVisible(true);
               } catch (Exception e) {
                  // A failure while showing is logged, not rethrown, so the caller still receives
                  // its monitor.
                  ErrorManager.println(e);
               }
            }
         }
      };
      SwingUtilities.invokeLater(runnable);
      // Busy-wait; an interrupted sleep just yields and keeps polling.
      while (monitor[0] == null) {
         try {
            Thread.sleep(20);
         } catch (Exception e) {
            Thread.yield();
         }
      }
      return monitor[0];
   }
   
   /**
    * No rows gives an empty title, one row uses that monitor's title, and two or more use a
    * generic multiple-operations title.
    */
   private void adjustFeedbackDialogTitle() {
      int count = progressBarPanel.getComponentCount();
      String title = "";
      if (count == 0)
         ;
      else if (count == 1) {
         title = ((FeedbackMonitor) progressBarPanel.getComponent(0)).getTitle();
      } else
         title = strings.get("ApplicationFrame.MultipleOperationsTitle");
      feedbackDialog.setTitle(title);
   }

   /**
    * One glass pane shared by every ApplicationFrame; block and unBlock act on it whichever frame
    * calls them.
    */
   private static final BlockingWindow blockingWindow = new BlockingWindow();
   public static String OSX_LAUNCH_FILELIST = System.getProperty("user.home") + "/.webblender_list.list";
   

   /**
    * Written by every frame's processEvent and read by idleTimeRunnable to measure inactivity.
    */
   static long lastEventTime = System.currentTimeMillis();
   /**
    * Stamps the time of each event this frame processes, then dispatches it normally.
    */
   protected void processEvent(AWTEvent e) {
      lastEventTime = System.currentTimeMillis();
      super.processEvent(e);
   }

   /**
    * The idle check measures quiet time from the later of the last event and the last window
    * activation. After more than 20000 ms it resets lastEventTime, so the next job needs another
    * full quiet period, and queues gcJob only if some visible frame agrees. Example: last event at
    * 0 s and activation at 15 s, checked at 30 s, gives 15 s of quiet, so nothing is queued.
    */
   static Runnable idleTimeRunnable = new Runnable() {
      @Override
	public void run() {
         long comparisonTime = lastEventTime;
         if (lastWindowActivated > lastEventTime)
            comparisonTime = lastWindowActivated;
         if (System.currentTimeMillis() - comparisonTime > 20000) {
            lastEventTime = System.currentTimeMillis();
            if (readyForGCJob())
               JobManager.background.addJob(gcJob);
         }
      }
   };

   /**
    * Set in windowActivated by each frame, so bringing a window forward counts as activity.
    */
   static long lastWindowActivated;
   /**
    * Background job that requests a garbage collection and then finalization, reporting priority 0
    * to the job manager.
    */
   private static Job gcJob = new Job() {
      @Override
	public void run() {
         System.gc();
         System.runFinalization();
      }
      @Override
	public int getPriority() {
         return 0;
      }
   };
   static {
      // Registers the idle check once, when the class is loaded, not once per frame.
      ActionManager.scheduleTimedRunnable(idleTimeRunnable, 10000);
   }
   
   /**
    * True as soon as any visible ApplicationFrame's shouldRunGCJob returns true; other frame types
    * are skipped, and with no visible frames the result is false.
    */
   private static boolean readyForGCJob() {
      Frame[] list = WindowManager.getVisibleFrames();
      for(int i = 0; i < list.length; i++)
         if (list[i] instanceof ApplicationFrame)
            if (((ApplicationFrame) list[i]).shouldRunGCJob())
               return true;
      return false;
   }
   
   /**
    * By default only the active frame allows the idle garbage collection; subclasses can override
    * this.
    */
   protected boolean shouldRunGCJob() {
      return isActive();
   }
   
   /**
    * Delegates to the static glass pane that initialize installs on the frame.
    */
   public void block() {
      blockingWindow.block();
   }
   
   public void block(Cursor cursor) {
      blockingWindow.block(cursor);
   }
   
   public void unBlock() {
      blockingWindow.unBlock();
   }

   /**
    * Client property keys on the VisualCanvasPanel: the panel's rectangle in window coordinates,
    * and a marker showing that its listeners are registered.
    */
   private static String VCP_BOUNDS = "VCP_BNDS";
   private static String REGISTERED_COALESCE = "r_c_v_l";
   /**
    * Clears the recorded drag path whenever the content panel sees a press or a release, so each
    * drag starts with an empty list.
    */
   class VCPCoalesceListener implements MouseListener {
      VisualCanvasPanel vcp;
      
      public VCPCoalesceListener(VisualCanvasPanel vcp) {
         this.vcp = vcp;
      }
      
      @Override
	public void mouseClicked(MouseEvent e) {}
      @Override
	public void mouseEntered(MouseEvent e) {}
      @Override
	public void mouseExited(MouseEvent e) {}
      @Override
	public void mousePressed(MouseEvent e) {
         Vector v = (Vector) vcp.getClientProperty(MOUSE_DRAGGED_LIST_KEY);
         if (v != null)
            v.clear();
      }
      @Override
	public void mouseReleased(MouseEvent e) {
         mousePressed(e);
      }
   }

   /**
    * Recomputes the panel's window-relative rectangle whenever the panel or an ancestor moves,
    * resizes or is shown, so coalesceEvents can test mouse points against it.
    */
   class VCPBoundsListener implements HierarchyBoundsListener, ComponentListener {
      VisualCanvasPanel vcp;
      
      public VCPBoundsListener(VisualCanvasPanel vcp) {
         this.vcp = vcp;
         // Computes the bounds at once so the property exists before the first listener event
         // arrives.
         updateBounds();
      }
      
      @Override
	public void ancestorMoved(HierarchyEvent e) {
         updateBounds();
      }
      
      @Override
	public void ancestorResized(HierarchyEvent e) {
         updateBounds();
      }
      
      @Override
	public void componentHidden(ComponentEvent e) {}
      
      @Override
	public void componentMoved(ComponentEvent e) {
         updateBounds();
      }
      
      @Override
	public void componentResized(ComponentEvent e) {
         updateBounds();
      }
      
      @Override
	public void componentShown(ComponentEvent e) {
         updateBounds();
      }
      
      /**
       * Adds each component's location up the parent chain and stops at the Window, whose own
       * screen location is left out. Example: a 400x300 panel at (10,20) inside a pane at (5,50)
       * gives Rectangle(15,70,400,300).
       */
      private void updateBounds() {
         Rectangle r = new Rectangle(0, 0, vcp.getWidth(), vcp.getHeight());
         Component c = vcp;
         Point p = new Point();
         while(c != null && !(c instanceof Window)) {
            p = c.getLocation(p);
            r.x += p.x;
            r.y += p.y;
            c = c.getParent();
         }
         vcp.putClientProperty(VCP_BOUNDS, r);
      }
   }

   /**
    * AWT calls this when two queued events for this frame could be merged. The override always
    * returns the superclass result and only observes the events, recording drag points for the
    * canvas panel; off the event thread it adds nothing.
    */
   protected AWTEvent coalesceEvents(AWTEvent e1, AWTEvent e2) {
      if (!SwingUtilities.isEventDispatchThread())
         return super.coalesceEvents(e1,e2);
      
      if (e1 instanceof MouseEvent || e2 instanceof MouseEvent) {
         final VisualCanvasPanel vcp = getVisualCanvasPanel();
         if (vcp != null) {
            // On the first mouse event, listener registration is deferred; until it runs,
            // VCP_BOUNDS is null and no points are recorded.
            if (vcp.getClientProperty(REGISTERED_COALESCE) == null) {
               Runnable r = new Runnable() {
                  @Override
				public void run() {
                     // Checked again inside the runnable because several of these runnables can be
                     // queued before the first one sets the marker.
                     if (vcp.getClientProperty(REGISTERED_COALESCE) == null) {
                        VCPBoundsListener listener = new VCPBoundsListener(vcp);
                        vcp.addHierarchyBoundsListener(listener);
                        vcp.addComponentListener(listener);
                        vcp.getContentPanel().addMouseListener(new VCPCoalesceListener(vcp));
                        vcp.putClientProperty(REGISTERED_COALESCE, Boolean.TRUE);
                     }
                  }
               };
               // Run later: this is called while the event queue is locked, and adding listeners takes the tree lock.
               SwingUtilities.invokeLater(r);
            }
            
            // Null until the bounds listener has computed the rectangle once.
            Rectangle r = (Rectangle) vcp.getClientProperty(VCP_BOUNDS);
            if (r != null && e1 instanceof MouseEvent) {
               MouseEvent m1 = (MouseEvent) e1;
               Point p = m1.getPoint();
               // Only points inside the panel's rectangle are considered.
               if (r != null && r.contains(p.x,p.y)) {
                  int id = m1.getID();
                  // Any press, click or release ends the current drag, so its path is cleared.
                  if (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_CLICKED || id == MouseEvent.MOUSE_RELEASED) {
                     Vector list = (Vector) vcp.getClientProperty(MOUSE_DRAGGED_LIST_KEY);
                     if (list != null)
                        list.clear();
                  } else if (m1.getID() == MouseEvent.MOUSE_DRAGGED) {
                     // For drags the list is created lazily and stored on the panel, and the point
                     // is appended shifted into panel coordinates. Example: with the rectangle at
                     // (15,70), a drag at (115,170) is stored as (100,100).
                     Vector list = (Vector) vcp.getClientProperty(MOUSE_DRAGGED_LIST_KEY);
                     int size = 0;
                     if (list == null) {
                        list = new Vector();
                        vcp.putClientProperty(MOUSE_DRAGGED_LIST_KEY, list);
                     } else
                        size = list.size();
                     if (size > 0) {
                        Point p2 = (Point) list.get(size - 1);
                        if (p2.x != p.x || p2.y != p.y) {
                           p.x -= r.x;
                           p.y -= r.y;
                           list.add(p);
                        }
                     } else {
                        p.x -= r.x;
                        p.y -= r.y;
                        list.add(p);
                     }
                  }
               }
            }
            
            // The second event is handled the same way, so both events of a merged pair add to the
            // path.
            if (r != null && e2 instanceof MouseEvent) {
               MouseEvent m2 = (MouseEvent) e2;
               Point p = m2.getPoint();
               if (r != null && r.contains(p.x,p.y)) {
                  int id = m2.getID();
                  if (id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_CLICKED || id == MouseEvent.MOUSE_RELEASED) {
                     Vector list = (Vector) vcp.getClientProperty(MOUSE_DRAGGED_LIST_KEY);
                     if (list != null)
                        list.clear();
                  } else if (m2.getID() == MouseEvent.MOUSE_DRAGGED) {
                     Vector list = (Vector) vcp.getClientProperty(MOUSE_DRAGGED_LIST_KEY);
                     int size = 0;
                     if (list == null) {
                        list = new Vector();
                        vcp.putClientProperty(MOUSE_DRAGGED_LIST_KEY, list);
                     } else
                        size = list.size();
                     if (size > 0) {
                        Point p2 = (Point) list.get(size - 1);
                        if (p2.x != p.x || p2.y != p.y) {
                           p.x -= r.x;
                           p.y -= r.y;
                           list.add(p);
                        }
                     } else {
                        p.x -= r.x;
                        p.y -= r.y;
                        list.add(p);
                     }
                  }
               }
            }
         }
      }
      return super.coalesceEvents(e1,e2);
   }

   /**
    * Hook added to each AddAction built in add, so focus returns to the canvas content panel after
    * adding.
    */
   Runnable shiftFocusToContentPanel = new Runnable() {
      @Override
	public void run() {
         getVisualCanvasPanel().getContentPanel().requestFocus();
      }
   };

   /**
    * After an action, calls uncache on each changed component that belongs to the current canvas
    * and cache on each belonging to any other canvas.
    */
   ActionHook cacheAndUncache = new ActionHook() {
      @Override
	public void run(Action action) {
         Object[] obj = action.getChangedObjects();
         VisualCanvas current = getCanvas();
         for(int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualComponent) {
               VisualComponent c = (VisualComponent) obj[i];
               if (c.getCanvas() == current)
                  c.uncache();
               else
                  c.cache();
            }
         }
      }
   };
   
   /**
    * After an action, each VisualImage in the resulting selection resamples its cached preview,
    * with true passed.
    */
   ActionHook resampleNewImages = new ActionHook() {
      @Override
	public void run(Action action) {
         Object[] obj = action.getSelectionAfterAction();
         for(int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualImage) {
               getVisualCanvasPanel();
               ((VisualImage) obj[i]).resampleCachedPreview(true);
            }
         }
      }
   };

   /**
    * Both constructors call initialize, so subclass implementations of getSimpleDocumentManager
    * run before the subclass's own fields are initialized.
    */
   public ApplicationFrame(String s) {
      super(s);
      initialize();
   }
   public ApplicationFrame() {
      initialize();
   }
   
   /**
    * Rather than fitting the content, restores the saved bounds. The default is 1024x768 clamped
    * to the screen and centered; on Windows the screen is first cut by 2.5% in width and 5% in
    * height. Example: a 1280x800 screen on Windows becomes 1248x760, so the default is 1024x760 at
    * (112,0).
    */
   public void pack() {
      Dimension s = WindowManager.getScreenSize();
      if (WindowManager.usingWindows) {
         s.width -= s.width * 0.025;
         s.height -= s.height * 0.05;
      }
      Dimension d = new Dimension(Math.min(1024, s.width), Math.min(768, s.height));
      int x = (int) ((s.width - d.width) * 0.5);
      int y = (int) ((s.height - d.height) * 0.5);
      Rectangle defaultRect = new Rectangle(x, y, d.width, d.height);
      // The preference key includes the concrete class name, so each subclass remembers its own
      // window.
      Rectangle framerect = PreferenceManager.roaming.getRectangle(getClass().getName() + ".frame.rect", defaultRect);
      setBounds(framerect);
      setLocation(framerect.x,framerect.y);
      if (!Misc.usingMac) {
         try {
            int state = PreferenceManager.roaming.getInt(getClass().getName() + ".frame.state", Frame.MAXIMIZED_BOTH);
            // Any other stored state, such as iconified, falls back to maximized.
            if (state != Frame.MAXIMIZED_BOTH && state != Frame.NORMAL)
               state = Frame.MAXIMIZED_BOTH;
            setExtendedState(state);
         } catch (RuntimeException e) {
            e.printStackTrace();
         }
      } else if (framerect.equals(defaultRect))
         WindowManager.centerWindow(this);
   }
   
   /**
    * False when there is no canvas panel.
    */
   public boolean areRulersVisible() {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      if (vcp != null)
         return getVisualCanvasPanel().areRulersVisible();
      else
         return false;
   }
   
   public abstract boolean supportsTabbedDocuments();
   
   /**
    * Applies the flag to both the panel and its canvas, each only when present.
    */
   public void setRulersVisible(boolean b) {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      if (vcp != null)
         getVisualCanvasPanel().setRulersVisible(b);
      VisualCanvas vc = getCanvas();
      if (vc != null)
         getCanvas().setRulersVisible(b);
   }
   
   public boolean useDefaultObjectMenu() {
      return true;
   }
   
   public String getObjectMenuName() {
      return strings.get("ApplicationFrame.ObjectMenuName");
   }

   /**
    * Wires the frame's listeners once: document manager action, list and change events go to one
    * DocumentManagerListener, selection changes rebuild the menus, and window and resize listeners
    * plus the shared blocking glass pane are installed.
    */
   protected void initialize() {
      if (useDefaultObjectMenu())
         objectMenu = new JMenu(getObjectMenuName());
      DocumentManagerListener documentManagerListener = new DocumentManagerListener();
      getDocumentManager().addActionListener(documentManagerListener);
      getSimpleDocumentManager().getList().addListDataListener(documentManagerListener);
      getDocumentManager().addChangeListener(documentManagerListener);
      getSelectionModelDelegate().addChangeListener(new ChangeListener() {
         @Override
		public void stateChanged(ChangeEvent e) {
            updateMenus();
         }
      });

      addWindowListener(new WindowAdapter() {
         @Override
		public void windowActivated(WindowEvent e) {
            // On that OS variant each menu's enabled state is flipped twice, so its final state is
            // unchanged.
            if (OSTricks.usingOSX102) {
               JMenuBar mb = getJMenuBar();
               for(int i = 0; i < mb.getMenuCount(); i++) {
                  JMenu m = mb.getMenu(i);
                  m.setEnabled(!m.isEnabled());
                  m.setEnabled(!m.isEnabled());
               }
            }
            // Feeds the idle check, which treats activation as activity.
            lastWindowActivated = System.currentTimeMillis();
         }
         
         @Override
		public void windowClosed(WindowEvent e) {
            // Closing any frame asks ActionManager to free memory.
            ActionManager.cleanMemory();
         }
      });
      addComponentListener(new ComponentAdapter() {
       // A width above 2000 px is logged and the frame is packed again, which restores the saved
       // or default bounds.
       public void componentResized(ComponentEvent e) {
          int w = getBounds().width;
          if (w > 2000) {
             System.err.println("Window width exceeds 2000 pixels: " + w);
             ErrorManager.printOnce(new IllegalArgumentException("Window width exceeds 2000 pixels: " + w));
             pack();
          }
       }
   });
      // The shared BlockingWindow becomes this frame's glass pane; a Swing component has one
      // parent, so it moves to whichever frame installed it last.
      setGlassPane(blockingWindow);
   }
   
   public JStatusBar getStatusBar() {
      return statusBar;
   }
   
   JStatusBar statusBar = new JStatusBar();
   JPanel contentPane = new JPanel();
   boolean showingStatusBar = false;
   /**
    * Acts only on a change, then packs, which in this class restores stored bounds rather than
    * fitting the content.
    */
   public void setShowingStatusBar(boolean b) {
      if (showingStatusBar != b) {
         showingStatusBar = b;
         statusBar.setVisible(b);
         pack();
         repaint();
      }
   }
   
   public boolean isShowingStatusBar() {
      return showingStatusBar;
   }

   /**
    * No-op on Mac. Elsewhere any resize below the minimum is answered by resizing back up: with a
    * 600x400 minimum, a drag to 500x450 becomes 600x450.
    */
   protected void lockInMinSize(int minW, int minH) {
      if (Misc.usingMac)
         return;
      final int minHeight = minH;
      final int minWidth = minW;
      addComponentListener(new ComponentAdapter() {

         @Override
		public void componentResized(ComponentEvent event) {
            setSize(
                  getWidth() < minWidth ? minWidth : getWidth(),
                  getHeight() < minHeight ? minHeight : getHeight());
         }
      });
   }
   
   public JMenu getObjectMenu() {
      return objectMenu;
   }
   
   /**
    * Null when there is no canvas panel or the panel has no canvas.
    */
   public VisualCanvas getCanvas() {
      if (getVisualCanvasPanel() == null)
         return null;
      return getVisualCanvasPanel().getCanvas();
   }
   
   public abstract VisualCanvasPanel getVisualCanvasPanel();
   public abstract SimpleDocumentManager getSimpleDocumentManager();

   public DocumentManager getDocumentManager() {
      return getSimpleDocumentManager();
   }

   public abstract void setSelectedCanvas(VisualCanvas canvas);
   public abstract JMenuItem[][] getRulerContextualMenuItems();

   /**
    * Copy, selectAll, unselect, duplicate, delete, paste and cut share one pattern: the canvas
    * panel may handle the command and return true, and only when it is absent or returns false
    * does the frame's object-level version run.
    */
   public void copy() {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      if (vcp == null || !vcp.copySelection())
         copySelection();
   }

   public void selectAll() {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      if (vcp == null || !vcp.selectAll())
         selectAllObjects();
   }
   
   /**
    * Selects every child of the canvas, preceded by the canvas itself when the panel treats the
    * canvas as an object; three children then give an array of four with the canvas at index 0.
    */
   protected void selectAllObjects() {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      VisualCanvas canvas = getCanvas();
      if (vcp == null)
         return;
      int ctr = 0;
      Object[] list;
      if (vcp.isTreatingCanvasAsObject()) {
         list = new Object[1 + canvas.getChildCount()];
         list[ctr++] = canvas;
      } else
         list = new Object[canvas.getChildCount()];
      for(int i = 0; i < canvas.getChildCount(); i++)
         list[ctr++] = canvas.getChildAt(i);
      getSelectionModel().setSelection(list);
      vcp.getContentPanel().requestFocus();
   }
   
   public SelectionModel getSelectionModel() {
      return getSelectionModelDelegate();
   }
   
   /**
    * Combines the editors' selection models; stateChanged adds the selected editor's model each
    * time the selection changes.
    */
   SelectionModelDelegate selectionModelDelegate = new SelectionModelDelegate(this);
   
   public SelectionModelDelegate getSelectionModelDelegate() {
      return selectionModelDelegate;
   }
   
   /**
    * Repaintable that finds the right per-canvas or per-editor Repaintable and forwards each call
    * to it. Arrays must belong to a single canvas; components from two canvases throw a
    * RuntimeException.
    */
   public class RepaintableDelegate implements Repaintable {
      RepaintableDelegate() {
         // nothing to do here
      }
      
      @Override
	public Rectangle getBounds(Object[] array) {
         // Empty input, or input without any VisualComponent, gives an empty rectangle.
         if (array == null || array.length == 0)
            return new Rectangle(0, 0, 0, 0);
         VisualCanvas parent = null;
         for(int i = 0; i < array.length; i++) {
            if (array[i] instanceof VisualComponent) {
               VisualComponent c = (VisualComponent) array[i];
               VisualCanvas vc = c.getCanvas();
               if (parent == null)
                  parent = vc;
               else if (parent != vc)
                  throw new RuntimeException(strings.get("ApplicationFrame.IllegalPaintError"));
            }
         }
         if (parent == null)
            return new Rectangle(0, 0, 0, 0);
         return ((Repaintable) parent.getTransientValue(KEY_REPAINTABLE)).getBounds(array);
      }

      @Override
	public void repaintAll() {
         // Uses the canvas panel's current canvas and returns silently when it has none.
         VisualCanvas parent = getVisualCanvasPanel().getCanvas();
         if (parent == null)
            return;
         ((Repaintable) parent.getTransientValue(KEY_REPAINTABLE)).repaintAll();
      }
      
      @Override
	public void repaint(Object obj) {
         if (obj == null)
            return;
         VisualCanvas parent = null;
         if (obj instanceof VisualComponent) {
            VisualComponent c = (VisualComponent) obj;
            // Walks up the parent chain until it reaches the VisualCanvas holding the component.
            while(!(c instanceof VisualCanvas))
               c = ((VisualComponent) c.getParent());
            parent = (VisualCanvas) c;
            if (parent == null)
               return;
            ((Repaintable) parent.getTransientValue(KEY_REPAINTABLE)).repaint(obj);
            return;
         }
         // Objects that are not components are repainted by the selected document editor's
         // Repaintable.
         DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
         ((Repaintable) docEditor.get(KEY_REPAINTABLE, null)).repaint(obj);
      }
      
      @Override
	public void repaint(Rectangle r) {
         DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
         ((Repaintable) docEditor.get(KEY_REPAINTABLE, null)).repaint(r);
      }

      @Override
	public void repaint(Object[] array) {
         // Same single-canvas rule as getBounds; empty input or input without components repaints
         // nothing.
         if (array == null || array.length == 0)
            return;
         VisualCanvas parent = null;
         for(int i = 0; i < array.length; i++) {
            if (array[i] instanceof VisualComponent) {
               VisualComponent c = (VisualComponent) array[i];
               VisualCanvas vc = c.getCanvas();
               if (parent == null)
                  parent = vc;
               else if (parent != vc)
                  throw new RuntimeException(strings.get("ApplicationFrame.IllegalPaintError"));
            }
         }
         if (parent == null)
            return;
         ((Repaintable) parent.getTransientValue(KEY_REPAINTABLE)).repaint(array);
      }
   }

   RepaintableDelegate repaintableDelegate = new RepaintableDelegate();
   
   public RepaintableDelegate getRepaintableDelegate() {
      return repaintableDelegate;
   }
   
   /**
    * Skips files whose name matches one of DocumentOpener's ignorable names, ignoring case, and
    * opens the rest.
    */
   public void openDocument(File file) {
      String n = file.getName();
      String[] ignore = DocumentOpener.ignorableNames;
      for(int i = 0; i < ignore.length; i++)
         if (ignore[i].equalsIgnoreCase(n))
            return;
      open(file);
   }

   /**
    * If any window already has an editor for this file, it is brought forward instead of loading
    * again; for a dirty file-backed editor the user is asked, and answer index 0 reverts it from
    * disk. Otherwise the file is queued for a background load.
    */
   public void open(File file) {
      DocumentEditor existingEditor = WindowManager.getDocumentEditor(file);
      if (existingEditor != null) {
         if (getDocumentManager().containsDocumentEditor(existingEditor))
            getDocumentManager().setSelectedDocumentEditor(existingEditor);
         // The dialog parent starts as this frame and switches to the frame that actually shows
         // the editor.
         Frame frame = this;
         if (existingEditor instanceof VisualDocumentEditor) {
            VisualCanvasPanel vcp = ((VisualDocumentEditor) existingEditor).getVisualCanvasPanel();
            Window w = SwingUtilities.getWindowAncestor(vcp);
            if (w != this)
               w.toFront();
            if (w instanceof Frame)
               frame = (Frame) w;
         }
         if (existingEditor.isDirty()) {
          if (existingEditor instanceof FileDocumentEditor) {
             int i = MessageDialog.showQuestionDialog(frame, strings.get("ApplicationFrame.FileAlreadyOpenError1") + file.getName() + strings.get("ApplicationFrame.FileAlreadyOpenError2"), MessageDialog.YES_NO_OPTIONS, strings.get("ApplicationFrame.FileAlreadyOpenErrorTitle"));
             if (i == 0)
                try {
                   ((FileDocumentEditor) existingEditor).revertFile();
                } catch (Exception e) {
                   e.printStackTrace();
                }
          }
         }
         return;
      }
      load(file, false);
   }
   
   public abstract void loadDocument(Object documentRoot, File file, boolean revert, String creator);
   
   /**
    * Name for the title bar: the saved file's name without suffix, else the editor's name; null
    * when no editor is selected.
    */
   public String getOpenDocumentName() {
      DocumentEditor documentEditor = getDocumentEditor();

      String docName = null;
      if (documentEditor instanceof FileDocumentEditor) {
         FileDocumentEditor docEditor = (FileDocumentEditor) documentEditor;
         File file = docEditor.getSavedFile();
         if (file != null) {
            docName = MiscIO.getFileNameWithoutSuffix(file);
         } else
            docName = docEditor.getName();
      } else if (documentEditor != null) {
         docName = documentEditor.getName();
      } else
         return null;

      return docName;
   }

   /**
    * Sets the title to "App - doc", or just the application name, and returns the document name,
    * which may be null.
    */
   public String updateFrameTitle() {
      String appName = getApplicationName();
      String docName = getOpenDocumentName();
      if (docName != null)
         setTitle(appName + " - " + docName);
      else
         setTitle(appName);
      return docName;
   }

   public abstract boolean isFileAddedToRecentDocuments(Object documentRoot, File file);

   /**
    * Queue of {File, Boolean revert} pairs, guarded by synchronizing on the vector; one worker
    * thread drains it in order.
    */
   Vector waitingDocuments = new Vector();
   private Thread openDocumentsThread = null;
   
   /**
    * Queues the file and starts a worker only when none is alive, so documents load one at a time
    * in request order. The worker waits until this frame is visible, stops when the system is
    * closing or the queue is empty, and for each file shows a monitor, parses, records recent
    * documents, calls loadDocument and then proofCreator.
    */
   public void load(final File f, final boolean isReverting) {
      if (f == null)
         throw new NullPointerException(strings.get("ApplicationFrame.NoFileError"));
      synchronized(waitingDocuments) {
         final Object[] obj = new Object[] {f, new Boolean(isReverting)};
         waitingDocuments.add(obj);
         if (openDocumentsThread == null || !openDocumentsThread.isAlive()) {
            openDocumentsThread = new Thread() {
               @Override
			public void run() {
                  while(true) {
                     ApplicationFrame frame = ApplicationFrame.this;
                     // Polls every 25 ms while the frame is hidden.
                     while(!frame.isVisible() && !WindowManager.systemClosing)
                        try {
                           Thread.sleep(25);
                        } catch (Exception e) {
                           Thread.yield();
                        }
                     if (WindowManager.systemClosing)
                        return;
                     File file = null;
                     boolean revert;
                     // Takes the next entry under the same lock used by load.
                     synchronized(waitingDocuments) {
                        if (waitingDocuments.size() <= 0)
                           return;
                        Object[] array = (Object[]) waitingDocuments.remove(0);
                        file = (File) array[0];
                        revert = ((Boolean) array[1]).booleanValue();
                     }
                     String creator = "unknown";
                     final boolean[] ready = new boolean[1];
                     ready[0] = false;
                     String title = strings.get("ApplicationFrame.OpeningDocumentTitle");
                     if (revert)
                        title = strings.get("ApplicationFrame.RevertingDocumentTitle");
                     // Called on the worker thread, which meets showFeedbackMonitor's rule against
                     // the event thread.
                     FeedbackMonitor pm = showFeedbackMonitor(0.0f, strings.get("ApplicationFrame.OpeningProgressMessageReading"), title);
                     try {
                        pm.setIndeterminate(true);
                        VectorSelectableNode documentRoot = parse(file, pm, revert);
                        // For MDI frames, the queued runnable occupies the event thread, sleeping
                        // in 15 ms steps until ready is set after loadDocument returns or an error
                        // is caught.
                        if (frame instanceof MDIApplicationFrame) {
                           // keeps the event thread busy until the document has been loaded
                           Runnable awtHog = new Runnable() {
                              @Override
							public void run() {
                                 while(!ready[0])
                                    try {
                                       Thread.sleep(15);
                                    } catch (Exception e) {
                                       Thread.yield();
                                    }
                              }
                           };
                           SwingUtilities.invokeLater(awtHog);
                        }
                        String fileName = MiscIO.getFileNameWithoutSuffix(file.getName());
                        documentRoot.setName(fileName);
                        if (isFileAddedToRecentDocuments(documentRoot, file))
                           RecentDocumentMenu.documentOpened(file, System.currentTimeMillis());
                        // parse stores the creator as a transient value; when it is missing,
                        // "unknown" is used.
                        creator = (String) documentRoot.getTransientValue("creator");
                        if (creator == null)
                           creator = "unknown";
                        // pm is cleared once finished, so the catch and finally blocks leave it
                        // alone if loadDocument fails.
                        pm.finish();
                        pm = null;
                        frame.loadDocument(documentRoot, file, revert, creator);
                     } catch (RuntimeException e) {
                        if (pm != null) {
                           pm.cancel();
                        }
                        ready[0] = true;
                        e.printStackTrace();
                     } catch (Exception e) {
                        if (pm != null)
                           pm.cancel();
                        ready[0] = true;
                        e.printStackTrace();
                     } finally {
                        if (pm != null) {
                           pm.setIndeterminate(true);
                           pm.setNote(strings.get("ApplicationFrame.OpeningProgressMessageCleaning"));
                        }
                        // A collection is requested after every file, whether the load worked or
                        // not.
                        System.gc();
                        System.runFinalization();
                        if (pm != null)
                           pm.finish();
                     }
                     ready[0] = true;
                     // Runs after every file, including failed ones, where creator stays
                     // "unknown".
                     frame.proofCreator(creator);
                  }
               }
            };
            openDocumentsThread.start();
         }
      }
   }

   protected MagnificationSlider magnificationSlider;
   
   public abstract float getApplicationVersion();
   
   /**
    * Expects creator text of the form name, space, version; quotes are stripped and it is split at
    * the last space. If the name matches this application, ignoring case, and the version parses
    * higher than getApplicationVersion, a warning is shown: Foo 2.5 opened in Foo 2.0 warns.
    * Versions that don't parse are ignored.
    */
   final void proofCreator(String s) {
      s = MiscIO.replaceText(s, "\"", "");
      float currentVersion = getApplicationVersion();
      int i = s.lastIndexOf(' ');
      if (i != -1) {
         String appName = s.substring(0,i);
         s = s.substring(i+1);
         if (appName.equalsIgnoreCase(getApplicationName())) {
            try {
               float fileVersion = Float.parseFloat(s);
               if (fileVersion > currentVersion) {
                  StringBuffer msg = new StringBuffer();
                  msg.append(strings.get("ApplicationFrame.WrongApplicationVersionError1")).append(" ").append(appName).append(strings.get("ApplicationFrame.WrongApplicationVersionError2"))
                  .append(" ").append(appName).append(" ").append(strings.get("ApplicationFrame.WrongApplicationVersionError3a")).append("\n\n").append(strings.get("ApplicationFrame.WrongApplicationVersionError3b")).append(" ").append(appName).append(" ").append(strings.get("ApplicationFrame.WrongApplicationVersionError4"));
                  MessageDialog.showWarningDialog(this, msg.toString(), "oldVersionWarning");
               }

            } catch (Exception e) {}
         }
      }
   }
   
   /**
    * Turns a file into a document tree. Files whose suffix is xml are parsed directly; anything
    * else is read as a zipped XML package, naming the two preview images. Files under 18432 bytes
    * (256*72) are read without progress feedback; larger ones report to pm and, if reading fails
    * other than by user cancel, keep whatever tree was read and report the damage afterwards.
    */
   public VectorSelectableNode parse(File file, FeedbackMonitor pm, boolean revert) throws Exception {
      if (file == null)
         throw new NullPointerException(strings.get("ApplicationFrame.NoFileError"));
      XMLTag tag = null;
      Exception latentException = null;
      try {
         Hashtable resources = null;
         // The suffix is compared case-sensitively with lowercase xml.
         if (MiscIO.getSuffix(file).equals("xml")) {
            tag = new XMLParser(file).getTags();
         } else {
            XMLZipReader reader;
            if (file.length() < 256 * 72) {
               reader = new XMLZipReader(file, null, new String[] {"large_preview.png", "preview.png"}, true, null);
               reader.read();
            } else {
               if (pm != null) {
                  pm.setNote(strings.get("ApplicationFrame.OpeningDocumentStep1"));
                  if (revert)
                     pm.setTitle(strings.get("ApplicationFrame.RevertingDocumentTitle"));
                  else
                     pm.setTitle(strings.get("ApplicationFrame.OpeningDocumentTitle"));
               }
               reader = new XMLZipReader(file, pm, new String[] {"large_preview.png", "preview.png"}, isResolvingFiles(), null);
               try {
                  reader.read();
               } catch (UserCancelledException e) {
                  throw e;
               } catch (Exception e) {
                  latentException = e;
                  System.err.println("The following error occurred while parsing \"" + file.getName()+ "\", but I continued as best I could.  Tree exists = " + (reader.getMainTag() != null));
                  ErrorManager.println(e);
               }
            }
            tag = reader.getMainTag();
            resources = reader.resourceMap;
         }
         if (tag == null)
            throw new RuntimeException(strings.get("ApplicationFrame.UnsupportedFileMessage") + file + "\"");
         // Expects an xml tag containing a document tag, which holds the type and creator entries.
         XMLTag xml = tag.getTag("xml");
         XMLTag document = xml.getTag("document");
         String creator = "Unknown";
         boolean hit = false;
         // The creator is the value of the tag that follows one whose value is exactly "creator";
         // with several such pairs the last one wins, and "Unknown" stays if none is found.
         for(int i = 0; i < document.getTagCount(); i++) {
            XMLTag t = document.getTag(i);
            String s = t.getValue();
            if (s != null && s.equals("creator"))
               hit = true;
            else if (hit) {
               hit = false;
               creator = s;
            }
         }
         XMLTag type = document.getTag("type");
         if (pm != null) {
            pm.setNote(strings.get("ApplicationFrame.OpeningDocumentStep2"));
            pm.setIndeterminate(false);
            // Switches the monitor to determinate, with one step per descendant of the document
            // tag.
            pm.setMaximum(document.getDescendantCount());
         }
         VectorSelectableNode documentRoot = null;
         // The type value picks the root class, ignoring case: movie, chapter, canvas, or any type
         // VisualMember supports; any other type throws.
         if (type.getValue().equalsIgnoreCase("movie")) {
            documentRoot = new VisualTreeAnimation(document, resources, pm);
         } else if (type.getValue().equalsIgnoreCase("chapter")) {
            // Chapter documents get 76x57 thumbnails.
            Dimension thumbnailSize = new Dimension(76, 57);
            documentRoot = new VisualCanvasGroup(document, resources, thumbnailSize, false, pm, null);
         } else if (type.getValue().equalsIgnoreCase("canvas")) {
            documentRoot = new VisualCanvas(document, resources, false, pm, null);
         } else if (VisualMember.supportsXMLType(type.getValue())) {
            documentRoot = VisualMember.createVisualMember(document, resources, pm);
         } else
            throw new RuntimeException(strings.get("ApplicationFrame.UnsupportedObjectMessage") + type.getValue() + "\"");
         documentRoot.setTransientValue("creator", creator);
         if (latentException != null) {
            final File theFile = file;
            Runnable showError = new Runnable() {
               @Override
				public void run() {
                  MessageDialog.showErrorDialog(ApplicationFrame.this, strings.get("ApplicationFrame.DamagedFileMessage1") + theFile.getName() + strings.get("ApplicationFrame.DamagedFileMessage2"));
               }
            };
            // After an incomplete read, the error dialog appears only while the monitor is still
            // running, and the monitor is cancelled first; with no monitor or a finished one, the
            // tree is returned without a dialog.
            if (pm == null || pm.isDone()) {
            } else {
               pm.cancel();
               showError.run();
            }
         } else if (pm != null)
            pm.finish();
         return documentRoot;
      } catch (Exception e) {
         if (pm != null)
            pm.finish();
         if (tag != null) {
            if (!(e instanceof UserCancelledException)) {
               System.err.println("An error occurred while parsing the following document structure:");
               XMLUtils.println(System.err, tag, "\t");
            }
         }
         throw e;
      }
   }
   
   /**
    * Passed to XMLZipReader for large files; small files always pass true.
    */
   public boolean isResolvingFiles() {
      return true;
   }
   
   /**
    * Zoom steps add or subtract 0.5: from 1.0, zoomIn gives 1.5 and zoomOut gives 0.5. Any limits
    * are left to the panel.
    */
   public void zoomIn() {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      if (vcp == null)
         throw new RuntimeException(strings.get("ApplicationFrame.ZoomInError"));
      vcp.setMagnification(vcp.getMagnification() + 0.5d);
   }
   
   public void zoomOut() {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      if (vcp == null)
         throw new RuntimeException(strings.get("ApplicationFrame.ZoomOutError"));
      vcp.setMagnification(vcp.getMagnification() - 0.5d);
   }

   public void zoomEverything() {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      if (vcp == null)
         throw new RuntimeException(strings.get("ApplicationFrame.ZoomError"));
      // The panel takes named presets as strings for these zoom modes.
      vcp.setMagnification("ZOOM TO EVERYTHING");
   }

   public void zoomToFit() {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      if (vcp == null)
         throw new RuntimeException(strings.get("ApplicationFrame.ZoomError"));
      vcp.setMagnification("ZOOM TO FIT");
   }

   public void zoom100() {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      if (vcp == null)
         throw new RuntimeException(strings.get("ApplicationFrame.ZoomError"));
      vcp.setMagnification("ZOOM TO 100");
   }

   public void unselect() {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      if (vcp == null || !vcp.unselect())
         unselectObjects();
   }
   
   /**
    * Clears by setting an empty selection, when a selection model exists.
    */
   protected void unselectObjects() {
      SelectionModel s = getSelectionModel();
      if (s != null)
         s.setSelection(new Object[0]);
   }

   /**
    * Every add overload ends in add(VisualMember[], Point2D, int, boolean, boolean); the
    * single-member forms that take a location center the member when loc is null.
    */
   public void add(VisualMember[] m, Point2D loc, int type) {
      add(m, loc, type, false, true);
   }
   
   public void add(VisualMember[] m, Point2D loc, int type, boolean resize) {
      add(m, loc, type, false, resize);
   }
   
   public void add(VisualMember[] m, int type, boolean center, boolean resize) {
      add(m, null, type, center, resize);
   }
   
   public void add(VisualMember m, Point2D loc, int type) {
      add(new VisualMember[] {m}, loc, type, loc == null, true);
   }
   
   public void add(VisualMember m, Point2D loc, int type, boolean resize) {
      add(new VisualMember[] {m}, loc, type, false, resize);
   }
   
   public void add(VisualMember m, Point2D loc) {
      add(new VisualMember[] {m}, loc, 0, loc == null, true);
   }
   
   public void add(VisualMember m, int type, boolean center, boolean resize) {
      add(new VisualMember[] {m}, type, center, resize);
   }
   
   public abstract DefaultTreeModel getTreeModel();

   /**
    * Parses the file with its own feedback monitor and adds the result to the current canvas; a
    * parsed canvas is first converted to a single member. Returns null on success, else the error
    * message. On the event thread, showFeedbackMonitor's exception is caught here and returned as
    * the error.
    */
   public String add(File file, boolean showErrorDialog) {
      try {
         Object obj = parse(
                 file,
                 showFeedbackMonitor(strings.get("ApplicationFrame.LoadingFileProgressMessage"), strings.get("ApplicationFrame.AddingFileTitle")),
                 false);
         if (obj instanceof VisualMember) {
            ((VisualMember) obj).setTransientValue("source", file);
            add((VisualMember) obj, null);
         } else if (obj instanceof VisualCanvas) {
            VisualMember m = ((VisualCanvas) obj).convertToVisualMember(true);
            if (m == null)
               throw new IllegalArgumentException(strings.get("ApplicationFrame.UnsupportedFileObjectCreationMessage", file.getName()));
            m.setTransientValue("source", file);
            add(m, null);
         } else
            throw new IllegalArgumentException(strings.get("ApplicationFrame.UnrecognizedObjectError") + obj.getClass().getName());
         return null;

      } catch (Exception e) {
         String error = e.getMessage();
         ErrorManager.println(e);
         if (showErrorDialog) {
            // IllegalArgumentException messages are already written for the user; other errors get
            // a generic message naming the file.
            if (!(e instanceof IllegalArgumentException))
               error = strings.get("ApplicationFrame.FileLoadErrorMessage") + file.getName() + "\".";
            MessageDialog.showErrorDialog(this, error);
         }
         return error;
      }
   }
   
   /**
    * Looks only at direct children of the canvas, unwrapping a scroll pane's first child.
    */
   public boolean isTextBoxInEditingMode() {
      VisualCanvas vc = getCanvas();
      if (vc == null)
        return false;
      for(int i = 0; i < vc.getChildCount(); i++) {
         Object obj = vc.getChildAt(i);
         if (obj instanceof VisualScrollPane)
            obj = ((VisualScrollPane) obj).getChildAt(0);
         if (obj instanceof VisualTextBox) {
            VisualTextBox t = (VisualTextBox) obj;
            if (t.isEditing())
               return true;
         }
      }
      return false;
   }
   
   /**
    * A stored font.default preference wins. Otherwise an exact, case-insensitive match for
    * defaultFontname (Arial when null) is chosen, else the last installed font starting with it,
    * and the choice is saved. The size comes from fontsize.default, 24 by default. On a canvas
    * whose active fill is a Color with HSB brightness below 0.5, the box fill becomes white.
    */
   public void formatDefaultTextbox(VisualTextBox m, String defaultFontname) {
      if (defaultFontname == null)
         defaultFontname = "Arial";
      String font = PreferenceManager.roaming.getString("font.default", null);
      if (font == null) {         
         String[] fonts = FontChooser.getAllFonts();
         boolean hit = false;
         for(int i = 0; i < fonts.length; i++) {
            String s = fonts[i];
            // The loop does not stop at a match, so the last matching name is kept.
            if (s.equalsIgnoreCase(defaultFontname)) {
               hit = true;
               font = s;
            }
         }
         if (!hit)
            for(int i = 0; i < fonts.length; i++) {
               String s = fonts[i];
               if (s.startsWith(defaultFontname)) {
                  hit = true;
                  font = s;
               }
            }
         PreferenceManager.roaming.setString("font.default", font);
      }
      float size = PreferenceManager.roaming.getFloat("fontsize.default", 24f);
      m.setFontName(font);
      m.setFontSize(size);
      VisualCanvas vc = getCanvas();
      if (vc != null) {
         Paint p = vc.getFill();
         if (!vc.isFillActive())
            p = null;
         if (p instanceof Color) {
            float[] f = new float[3];
            int r = ((Color) p).getRed();
            int g = ((Color) p).getGreen();
            int b = ((Color) p).getBlue();
            Color.RGBtoHSB(r, g, b, f);
            if (f[2] < 0.5)
               m.setFill(Color.white);
         }
      }
   }

   /**
    * With loc, each member's center is moved onto loc and centering is turned off; without loc,
    * centering is forced unless type is 1. With resize, members are shrunk to fit the canvas and,
    * when loc is given, re-centered on it and pushed back inside the canvas edges. An AddAction
    * with the three hooks is then performed; if the manager is locked, the add is dropped without
    * notice.
    */
   public void add(VisualMember[] member, Point2D loc, int type, boolean center, boolean resize) {
      VisualCanvas canvas = getCanvas();
      if (canvas == null)
         throw new NullPointerException(strings.get("ApplicationFrame.NoFrameError"));
      if (loc != null)
         for(int i = 0; i < member.length; i++) {
            VisualMember m = member[i];
            Rectangle2D r = m.getBounds(true);
            double cx = r.getCenterX();
            double cy = r.getCenterY();
            // Example: bounds centered at (50,40) with loc (200,100) translate by (150,60).
            m.translate(loc.getX() - cx, loc.getY() - cy);
            center = false;
         }
      else if (type != 1)
         center = true;
      if (resize) {
         for(int i = 0; i < member.length; i++) {
            VisualMember m = member[i];
            fitMemberOnCanvas(canvas, m);
            if (loc != null) {
               Rectangle2D r = m.getBounds(true);
               double cx = r.getCenterX();
               double cy = r.getCenterY();
               m.translate(loc.getX() - cx, loc.getY() - cy);
               center = false;
               r = m.getBounds(true);
               // Shifts inward: a left edge at -10 gives tx 10, and a right edge 30 px past the
               // canvas width gives tx -30; both corrections add up when the member is wider than
               // the canvas.
               double tx = 0;
               double ty = 0;
               if (r.getX() < 0)
                  tx -= r.getX();
               if (r.getY() < 0)
                  ty -= r.getY();
               if (r.getX() + r.getWidth() > canvas.getWidth())
                  tx += canvas.getWidth() - (r.getX() + r.getWidth());
               if (r.getY() + r.getHeight() > canvas.getHeight())
                  ty += canvas.getHeight() - (r.getY() + r.getHeight());
               if (tx != 0 || ty != 0)
                  m.translate(tx,ty);
            }
         }
      }
      try {
         DocumentEditor docEditor = getDocumentEditor();
         if (docEditor == null)
            throw new NullPointerException(strings.get("ApplicationFrame.NoDocumentError"));
         // addIndex gives the insertion position, by default after all real children.
         AddAction addAction = new AddAction(docEditor, canvas, member, addIndex(), center, type);
         addAction.addActionHook(shiftFocusToContentPanel);
         addAction.addActionHook(cacheAndUncache);
         addAction.addActionHook(resampleNewImages);
         docEditor.getActionManager().perform(addAction);
      } catch (LockedException e) {}
   }

   /**
    * Index equal to the canvas's real child count, so new members go after the existing real
    * children.
    */
   protected int addIndex() {
      VisualCanvas canvas = getCanvas();
      return canvas.getRealChildCount();
   }

   /**
    * Scales a member down so its larger side fits within the smaller side of the canvas minus a 20
    * px margin on each side, and never enlarges it. Example: an 800x600 canvas gives a 560 limit,
    * so a 1120x400 member is scaled by 0.5.
    */
   public void fitMemberOnCanvas(VisualCanvas c, VisualMember m) {
      Rectangle2D cbounds = c.getBounds();
      Rectangle2D mbounds = m.getBounds(true);
      double x = 20;
      double y = 20;
      double width = cbounds.getWidth() - x * 2;
      double height = cbounds.getHeight() - y * 2;
      double z = Math.min(width, height);
      double ratio = z / Math.max(mbounds.getWidth(), mbounds.getHeight());
      double tx = 0d;
      double ty = 0d;
      if (mbounds.getX() < x)
         tx = x - mbounds.getX();
      if (mbounds.getY() < y)
         ty = y - mbounds.getY();
      if (mbounds.getX() + mbounds.getWidth() > cbounds.getWidth())
         tx = (cbounds.getWidth() - (mbounds.getX() + mbounds.getWidth()));
      if (mbounds.getY() + mbounds.getHeight() > cbounds.getHeight())
         ty = (cbounds.getHeight() - (mbounds.getY() + mbounds.getHeight()));
      ratio = Math.min(ratio,1d);
      if (ratio < 1d || tx != 0 || ty != 0) {
         AffineTransform t = new AffineTransform();
         t.scale(ratio,ratio);
         m.transform(t);
      }
   }

   public void duplicate() {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      if (vcp == null || !vcp.duplicateSelection())
         duplicateSelection(true);
   }

   /**
    * Null when no document editor is selected.
    */
   public ActionManager getActionManager() {
      DocumentEditor docEditor = getDocumentEditor();
      if (docEditor != null)
         return docEditor.getActionManager();
      else
         return null;
   }

   public DocumentEditor getDocumentEditor() {
      return getDocumentManager().getSelectedDocumentEditor();
   }

   protected boolean duplicateSelection(boolean offset) {
      return duplicateSelection(getDocumentEditor(), offset);
   }

   public abstract boolean usesMagnificationSlider();
   public boolean includeZoomToEverything() {
      return true;
   }
   
   /**
    * Created on first use and reused; null when the subclass does not use a slider.
    */
   public MagnificationSlider getMagnificationSlider() {
      if (!usesMagnificationSlider())
         return null;
      if (magnificationSlider == null)
         magnificationSlider = new MagnificationSlider(this);
      return magnificationSlider;
   }

   /**
    * Clones the selected members of one canvas in canvas order, unlocks them, optionally offsets
    * each by (20,20), and adds them in one cloned-type AddAction. The leading item is tagged with
    * a time-based transient key so a hook can make its clone the lead once the action reports
    * state 1. Needs a non-empty selection whose first item is a VisualMember, and returns false
    * when no selected item is a VisualComponent.
    */
   public static boolean duplicateSelection(DocumentEditor docEditor, boolean offset) {
      SelectionModel m = docEditor.getSelectionModel();
      Object[] s = m.getSelection();
      Object currentLead = m.getLeadingSelection();
      if (!(s[0] instanceof VisualMember))
         throw new IllegalArgumentException("Cannot duplicate selection of type: " + s[0].getClass().getName());
      s = ((VisualCanvas) ((VisualMember) s[0]).getParent()).sortChildren(s);
      SelectableTreeNode[] newSelection = new SelectableTreeNode[s.length];
      VisualCanvas canvas = null;
      for(int i = 0; i < s.length; i++) {
         if (s[i] instanceof VisualComponent) {
            canvas = ((VisualComponent) s[i]).getCanvas();
            ((VisualComponent) s[i]).setIndicated(false);
         }
      }
      if (canvas == null)
         return false;
      int ctr = 0;
      final String leadingKey = "leading" + System.currentTimeMillis();
      for(int j = 0; j < s.length; j++) {
         // Only selected items found among the canvas's real children are cloned.
         for (int b = 0; b < canvas.getRealChildCount(); b++) {
            if (canvas.getChildAt(b).equals(s[j]) &&  s[j] instanceof VisualMember) {
               newSelection[ctr] = (SelectableTreeNode) ((VisualMember) s[j]).clone();
               ((VisualMember) newSelection[ctr]).setLocked(false);
               if (offset)
                  ((VisualMember) newSelection[ctr]).translate(20,20);
               if (s[j] == currentLead)
                  ((VisualMember) newSelection[ctr]).setTransientValue(leadingKey, Boolean.TRUE);
               ctr++;
            }
         }
      }
      try {
         AddAction addAction = new AddAction(docEditor, canvas, newSelection, false, AddAction.TYPE_CLONED);
         ActionHook runnable = new ActionHook() {
            @Override
			public void run(Action action) {
               if (action.getState() == 1) {
                  Object[] obj = action.getSelectionAfterAction();
                  for(int k = 0; k < obj.length; k++) {
                     // The clone carrying the tag becomes the leading selection in the editor's
                     // model.
                     if (((VectorSelectableNode) obj[k]).getTransientValue(leadingKey) != null)
                        docEditor.getSelectionModel().setLeadingSelection(obj[k]);
                  }
               }
            }
         };
         addAction.addActionHook(runnable);
         docEditor.getActionManager().perform(addAction);
      } catch (LockedException e1) {}
      return true;
   }

   public void delete(boolean fromKey) {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      if (vcp == null || !vcp.deleteSelection())
         deleteSelection(fromKey);
   }

   /**
    * Does nothing with no editor or an empty selection; a key-triggered delete with only the
    * canvas selected is ignored too, so the page itself is not removed by keyboard.
    */
   protected void deleteSelection(boolean fromKey) {
      DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
      if (docEditor == null)
         return;
      Object[] s = docEditor.getSelectionModel().getSelection();
      if (s.length == 0)
         return;
      if (s.length == 1)
         if (s[0] == getCanvas() && fromKey)
            return;
      try {
         RemoveAction r = new RemoveAction(docEditor, docEditor.getSelectionModel().getSelection());
         docEditor.getActionManager().perform(r);
      } catch (LockedException e) {}
   }
   
   private boolean savingWindowSize = true;
   
   /**
    * Turning saving off also erases the stored rectangle, so the next pack uses the default
    * bounds.
    */
   public void setSavingWindowSize(boolean b) {
      savingWindowSize = b;
      if (!b) 
         PreferenceManager.roaming.setRectangle(getClass().getName() + ".frame.rect", null);
   }
   
   /**
    * Saves the bounds and window state before disposing. Iconified is stored as normal, and a
    * maximized frame clears its stored rectangle.
    */
   public void dispose() {
      Rectangle r = getBounds();
      if (savingWindowSize)
         PreferenceManager.roaming.setRectangle(getClass().getName() + ".frame.rect",r);
      if (Misc.getJavaVersion() > 1.3)
         try {
            int state = getExtendedState();
            if (state == Frame.ICONIFIED)
                  state = Frame.NORMAL;
               PreferenceManager.roaming.setInt(getClass().getName() + ".frame.state",state);
               if (state == Frame.MAXIMIZED_BOTH)
                  PreferenceManager.roaming.setRectangle(getClass().getName() + ".frame.rect",null);
         } catch (RuntimeException e) {
            e.printStackTrace();
         }
      super.dispose();
   }

   public abstract EditingPanel getEditingPanel();

   /**
    * Clones each selected node, detached from its parent and in sorted order, and posts them as a
    * PaintableVector, or a plain Vector if that fails. A single text box, bare or inside a scroll
    * pane, is posted alone instead. Returns the cloned array.
    */
   public Object[] copySelection() {
      DocumentEditor docEditor = getDocumentManager().getSelectedDocumentEditor();
      if (docEditor == null)
         return new Object[0];
      Object[] selection = VectorSelectableNode.sort(docEditor.getSelectionModel().getSelection());
      Object lead = docEditor.getSelectionModel().getLeadingSelection();
      Object obj;
      for(int i = 0; i < selection.length; i++) {
         obj = selection[i];
         if (obj instanceof VectorSelectableNode) {
            obj = ((VectorSelectableNode) obj).clone();
            ((VectorSelectableNode) obj).setParent(null);
         }
         selection[i] = obj;
      }
      Vector vector;
      try {
         vector = new PaintableVector(selection,lead);
      } catch (Exception e) {
         vector = new Vector();
         for(int i = 0; i < selection.length; i++) 
            vector.add(selection[i]);
      }
      obj = vector;
      if (selection.length == 1) {
         boolean isTextBox = selection[0] instanceof VisualTextBox;
         isTextBox = isTextBox || (selection[0] instanceof VisualScrollPane && ((VisualScrollPane) selection[0]).getChildAt(0) instanceof VisualTextBox);
         if (isTextBox) {
            obj = selection[0];
         }
      }
      ClipboardManager.postClipboardContents(obj);
      return selection;
   }

   public void paste() {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      if (vcp == null || !vcp.pasteFromClipboard())
         pasteClipboard();
   }

   /**
    * Hook for subclasses; by default pasted audio is dropped, since pasteObjects nulls the entry
    * after calling this.
    */
   protected void pasteAudioEntry(AudioEntry e) {
      // nothing by default
   }
   
   /**
    * Components are unlocked; audio entries go to pasteAudioEntry and are dropped; other objects
    * are converted with VisualMember.createVisualMember and laid out. A canvas group, or a mix of
    * canvases and members, aborts with an error. Members outside the canvas rectangle are
    * centered. Canvases are only counted; this method adds members alone.
    */
   public void pasteObjects(Object[] obj) {
      String appName = getApplicationName();
      int canvasCtr = 0;
      int memberCtr = 0;
      VisualCanvas vc = getCanvas();
      if (vc == null)
         return;
      Rectangle r = new Rectangle(0,0,vc.getWidth(),vc.getHeight());
      for(int i = 0; i < obj.length; i++) {
         if (obj[i] instanceof VisualComponent) 
            ((VisualComponent) obj[i]).setLocked(false);
         else if (obj[i] instanceof AudioEntry) {
            pasteAudioEntry((AudioEntry) obj[i]);
            obj[i] = null;
         }
         if (obj[i] == null)
            continue;
         if (obj[i] instanceof VisualCanvasGroup) {
            MessageDialog.showErrorDialog(this, appName + strings.get("ApplicationFrame.PasteError"));
            return;
         } else if (obj[i] instanceof VisualCanvas) {
            canvasCtr++;
         } else if (obj[i] instanceof VisualMember) {
            memberCtr++;
            VisualMember m = (VisualMember) obj[i];
            Rectangle2D r2 = m.getBounds();
            if (!r.contains(r2)) 
               vc.center(m);
         } else if (obj[i] instanceof VisualMember[])
            memberCtr += ((VisualMember[]) obj[i]).length;
         else {
            Object oldObject = obj[i];
            obj[i] = null;
            try {
               VisualMember[] m = VisualMember.createVisualMember(oldObject,null);
               obj[i] = m;
               layoutPastedObjects(m);
               memberCtr += m.length;
            } catch (Exception e) {
               ErrorManager.println(e);
            }
         // When conversion fails, an error is shown and nothing at all is pasted.
         if (obj[i] == null) {
           System.err.println("Unsupported object class: " + oldObject.getClass().getName());
           MessageDialog.showErrorDialog(this,appName + strings.get("ApplicationFrame.ClipboardReadError"));
           return;
         }
      }

      }
      if (memberCtr == 0 && canvasCtr == 0)
         return;
      if (memberCtr != 0 && canvasCtr != 0) {
         System.err.println("Cannot paste both page objects and pages at the same time (what goes where?  I'm not sure.)\nmemberCtr = " + memberCtr + " canvasCtr = " + canvasCtr);
         MessageDialog.showErrorDialog(this,appName + strings.get("ApplicationFrame.ClipboardPasteError"));
         return;
      }
      // Flattens single members and converted arrays into one array and adds them with type 1, no
      // centering and no resize, at their current positions.
      if (memberCtr > 0) {
         VisualMember[] m = new VisualMember[memberCtr];
         memberCtr = 0;
         for(int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualMember)
               m[memberCtr++] = (VisualMember) obj[i];
            else if (obj[i] instanceof VisualMember[]) {
               VisualMember[] array = (VisualMember[]) obj[i];
               for(int b = 0; b < array.length; b++)
                  m[memberCtr++] = array[b];
            }
         }
         add(m, null, 1, false, false);
      }
   }
   
   /**
    * Shrinks each member to fit, then centers it on the current canvas.
    */
   public void layoutPastedObjects(VisualMember[] m) {
      VisualCanvas c = getCanvas();
      for(int i = 0; i < m.length; i++) {
         fitMemberOnCanvas(c,m[i]);
         c.center(m[i]);
      }
   }

   public String[] getPreferredClipboardTypes() {
      return null;  // we want everything -- no filtering by default
   }
   
   /**
    * Prefers the in-process Java clipboard object, otherwise the system clipboard filtered by the
    * preferred types, where null means all. Nodes are cloned again so pasting twice gives separate
    * copies.
    */
   protected void pasteClipboard() {
      Object obj = ClipboardManager.javaObjects;
      if (obj == null) 
         obj = ClipboardManager.getClipboardContents(getPreferredClipboardTypes());
      Object[] array;
      if (obj instanceof Vector)
         array = ((Vector) obj).toArray();
      else
         array = new Object[] {obj};
      for(int i = 0; i < array.length; i++)
         if (array[i] instanceof VectorSelectableNode)
            array[i] = ((VectorSelectableNode) array[i]).clone();
      pasteObjects(array);
   }
   
   public abstract void updateMenus();

   public abstract String getApplicationName();

   /**
    * The fallback copies, then deletes with fromKey false, so even a selection holding only the
    * canvas is removed.
    */
   public void cut() {
      VisualCanvasPanel vcp = getVisualCanvasPanel();
      if (vcp == null || !vcp.cutSelection()) {
         copySelection();
         delete(false);
      }
   }

   /**
    * Re-resolves component links against the tree under the current canvas's root, after adds and
    * removes.
    */
   protected void proofLinks() {
      DocumentEditor docEditor = getDocumentEditor();
      if (docEditor instanceof VisualDocumentEditor) {
         VisualCanvasPanel vcp = ((VisualDocumentEditor) docEditor).getVisualCanvasPanel();
         if (vcp == null)
            return;
         VisualCanvas vc = vcp.getCanvas();
         if (vc == null)
            return;
         TreeNode n = vc.getRoot();
         if (n instanceof VectorSelectableNode) {
            VectorSelectableNode root = (VectorSelectableNode) n;
            proofLinks(root,root);
         }
      }
   }
   
   /**
    * A link to a node becomes its ID number when no node with that ID exists, or the node now
    * holding that ID; a numeric link becomes the node once one with that ID exists. Recursion
    * covers only real children of VectorSelectableNodes.
    */
   private void proofLinks(TreeNode node, VectorSelectableNode root) {
      if (node instanceof VisualComponent) {
         VisualComponent c = (VisualComponent) node;
         Object l = c.getLink();
         if (l instanceof VectorSelectableNode) {
            VectorSelectableNode l2 = (VectorSelectableNode) l;
            Object child = root.getObjectID(l2.getID());
            if (child == null)
               c.setLink(new Long(l2.getID()));
            else if (child != l2)
               c.setLink(child);
         } else if (l instanceof Number) {
            long id = ((Number) l).longValue();
            Object child = root.getObjectID(id); 
            if (child != null)
               c.setLink(child);
         }
      }
      int i = node.getChildCount();
      if (node instanceof VectorSelectableNode)
         i = ((VectorSelectableNode) node).getRealChildCount();
      for(int j = 0; j < i; j++) 
         proofLinks(node.getChildAt(j), root);
   }
   
   public abstract String[] getMediaLibraryKeys();
   public abstract boolean getMediaLibraryDefaultState(String key);
   
   DocumentManagerListener docManagerListener = new DocumentManagerListener();
   
   /**
    * Reacts to the document manager: actions refresh menus and focus and re-check links, selection
    * changes rewire the selection delegate, caching, title and slider, and list changes refresh
    * menus.
    */
   class DocumentManagerListener implements ListDataListener, ChangeListener, ActionListener {
      @Override
	public void actionPerformed(ActionEvent e) {
         updateMenus();
         // While a text box is being edited, focus moves to the canvas content panel.
         if (e != null && isTextBoxInEditingMode()) {
            VisualCanvasPanel vcp = getVisualCanvasPanel();
            vcp.getContentPanel().requestFocus();
         }
         Object obj = e.getSource();
         if (obj instanceof AddAction || obj instanceof RemoveAction)
            proofLinks();
      }

      /**
       * Adds the selected editor's selection model to the delegate and takes its canvas name
       * without suffix, then passes the canvas to setSelectedCanvas and points the magnification
       * slider at the current panel.
       */
      @Override
	public void stateChanged(ChangeEvent e) {
         DocumentManager documentManager = getDocumentManager();
         String name = "";
         DocumentEditor docEditor = documentManager.getSelectedDocumentEditor();
         VisualCanvas newCanvas = null;
         if (docEditor != null) {
            SelectionModel sm = docEditor.getSelectionModel();
            selectionModelDelegate.addSelectionModel(sm);
            newCanvas = (VisualCanvas) docEditor.get("VisualCanvas",null);
            if (newCanvas != null) {
               name = newCanvas.getName();
               name = MiscIO.getFileNameWithoutSuffix(name);
               // The newly selected canvas is uncached, while the loop below caches every other
               // editor's canvas.
               newCanvas.uncache();
            }
         }
         for (int i = 0; i < documentManager.getDocumentEditorCount(); i++) {
            docEditor = documentManager.getDocumentEditor(i);
            VisualCanvas c = (VisualCanvas) docEditor.get("VisualCanvas",null);
            if (c != newCanvas)
               c.cache();
         }
         updateFrameTitle();
         VisualCanvas vc = getCanvas();
         if (vc != null) {
            setSelectedCanvas(vc);
            MagnificationSlider ms = getMagnificationSlider();
            if (ms != null)
               ms.setVisualCanvasPanel(getVisualCanvasPanel());
         }
         updateMenus();
         // Delegate listeners are told last, after the menus reflect the new editor.
         selectionModelDelegate.fireListeners();
      }

      @Override
	public void contentsChanged(ListDataEvent e) {
         updateMenus();
      }

      /**
       * Added and removed intervals are handled like any content change, by refreshing the menus.
       */
      @Override
	public void intervalAdded(ListDataEvent e) {
         contentsChanged(e);
      }

      @Override
	public void intervalRemoved(ListDataEvent e) {
         contentsChanged(e);
      }
   }

}
