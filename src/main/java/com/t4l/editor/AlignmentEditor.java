/*
 * Adds an Align submenu to the object menu whose items line up the edges or centres of the
 * selected bounded objects, or spread them with equal gaps. Each menu item maps to a mode constant
 * and calls align, which works out a dx/dy offset for every selected object against the bounds of
 * the whole selection. Those offsets go, with a time-based key, into an AlignmentAction performed
 * through the selected document editor's action manager. shouldShow decides whether the submenu
 * appears at all, and updatePanel sets the items' enabled state, rerun whenever the document
 * manager reports a ChangeOrderAction.
 */
package com.t4l.editor;

import com.t4l.awt.HasBounds;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.tree.action.ChangeOrderAction;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.action.AlignmentAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class AlignmentEditor extends Editor  {
	JMenuItem alignLeft, alignRight, alignTop, alignBottom, alignHorizontal, alignVertical, alignCenterHorizontal, alignCenterVertical;
	DocumentManager docManager;
	SelectionModel selectionModel;
	
	/**
	 * Plain ints compared by value in align and HasBoundsComparator; each item's mode comes only
	 * from actionListener's identity checks.
	 */
	public static int RIGHT = 0;
	public static int LEFT = 1;
	public static int TOP = 2;
	public static int BOTTOM = 3;
	public static int HORIZONTAL = 4;
	public static int VERTICAL = 5;
	public static int CENTERH = 6;
	public static int CENTERV = 7;
		
	/**
	 * Reads the selection from selectionModel but performs the action on the document manager's
	 * selected editor; an empty selection returns before anything else.
	 */
	private void align(int mode) {
		DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
		Object[] objs = selectionModel.getSelection();
		
		if(objs.length<1)
			return;
		
		// Bounds of the whole selection as given by MiscAWT.getBounds; every edge and centre mode
		// moves objects onto the matching edge or centre of this rectangle.
		Rectangle2D rect = MiscAWT.getBounds(objs);
		Rectangle2D cumrect = null;
		double averagespacing = 0;
		double sumoffset = 0;
		
		// Distribute modes sort by centre x or y, then split the free space evenly. Example:
		// selection spans x 0 to 100, widths 10, 20 and 10 sum to 40, so the gap is (100-40)/2 =
		// 30.
		if(mode==HORIZONTAL || mode==VERTICAL) {
			HasBoundsComparator comparator = new HasBoundsComparator();
			comparator.setMode(mode);
			// Arrays.asList is backed by objs, so sorting the list reorders objs itself before
			// toArray copies it.
			List list = Arrays.asList(objs);
			Collections.sort(list, comparator);
			objs = list.toArray();
			cumrect = getCumBounds(objs);
			if(mode==HORIZONTAL) {
				averagespacing = (rect.getWidth() - cumrect.getWidth())/(objs.length-1.0);
				sumoffset = rect.getMinX();
			}
			else if(mode==VERTICAL) {
				averagespacing = (rect.getHeight() - cumrect.getHeight())/(objs.length-1.0);
				sumoffset = rect.getMinY();
			}
		}
		
		// Offsets line up with objs in its possibly sorted order; entries that are not HasBounds
		// keep zero offsets.
		double[] dxa = new double[objs.length];
		double[] dya = new double[objs.length];
		// The current time in milliseconds is passed to the action as its key.
		Long key = new Long(System.currentTimeMillis());
		
		for(int i=0; i<objs.length; i++) {
			double dx=0, dy=0;

			if(objs[i] instanceof HasBounds) {
				HasBounds obj = (HasBounds)objs[i];
				Rectangle2D r = obj.getBounds();
				if(mode==RIGHT) {
					dx = rect.getMaxX() - r.getMaxX();
				}
				else if(mode==LEFT) {
					dx = rect.getMinX() - r.getMinX();
				}
				else if(mode==BOTTOM) {
					dy = rect.getMaxY() - r.getMaxY();
				}
				else if(mode==TOP) {
					dy = rect.getMinY() - r.getMinY();
				}
				else if(mode==CENTERH) {
					dx = rect.getCenterX() - r.getCenterX();
				}
				else if(mode==CENTERV) {
					dy = rect.getCenterY() - r.getCenterY();
				}
				else if(mode==HORIZONTAL) {
					// The first sorted object stays put. Continuing the example, the second
					// object's left edge goes to 0+10+30 = 40 and the third to 40+20+30 = 90, so
					// it ends at 100.
					if(i>0) {
						Rectangle2D prect = ((HasBounds)objs[i-1]).getBounds();
						sumoffset += prect.getWidth() + averagespacing;
						dx = sumoffset - r.getMinX();
					}
				}
				else if(mode==VERTICAL) {
					if(i>0) {
						Rectangle2D prect = ((HasBounds)objs[i-1]).getBounds();
						sumoffset += prect.getHeight() + averagespacing;
						dy = sumoffset - r.getMinY();
					}
				}
			}
			
			dxa[i] = dx;
			dya[i] = dy;
		}
		
		// Any exception while building or performing the action is discarded without a message.
		try {
			AlignmentAction ta = new AlignmentAction(docEditor, objs, dxa, dya, key);
			docEditor.getActionManager().perform(ta);
		} catch(Exception e) {}
	}
	
	/**
	 * Adds up the components of each rectangle instead of taking their union; align uses only the
	 * summed width or height, e.g. widths 10, 20 and 10 give 40.
	 */
	private Rectangle2D getCumBounds(Object[] objs) {
		double x=0, y=0, w=0, h=0;
		for(int i=0; i<objs.length; i++) {
			if(objs[i] instanceof HasBounds) {
				Rectangle2D r = ((HasBounds)objs[i]).getBounds();
				x += r.getX();
				y += r.getY();
				w += r.getWidth();
				h += r.getHeight();
			}			
		}
		return new Rectangle2D.Double(x,y,w,h);
	}
	
	/**
	 * Menu items are matched by identity, so the shared listener works only for these eight item
	 * instances.
	 */
	ActionListener actionListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Object src = e.getSource();
			if(src==alignLeft) {
				align(LEFT);
			}
			else if(src==alignRight) {
				align(RIGHT);
			}
			else if(src==alignTop) {
				align(TOP);
			}
			else if(src==alignBottom) {
				align(BOTTOM);
			}
			else if(src==alignHorizontal) {
				align(HORIZONTAL);
			}
			else if(src==alignVertical) {
				align(VERTICAL);
			}
			else if(src==alignCenterHorizontal) {
				align(CENTERH);
			}
			else if(src==alignCenterVertical) {
				align(CENTERV);
			}
		}
	};
	
	
	public AlignmentEditor(SelectionModel selectionModel, DocumentManager docManager) {
		super(selectionModel);
		this.docManager = docManager;
		this.selectionModel = selectionModel;

		alignLeft = makeMenuItem(strings.getString("AlignmentEditor.Left"), null);
		alignRight = makeMenuItem(strings.getString("AlignmentEditor.Right"), null);
		alignTop = makeMenuItem(strings.getString("AlignmentEditor.Top"), null);
		alignBottom = makeMenuItem(strings.getString("AlignmentEditor.Bottom"), null);
		alignCenterVertical = makeMenuItem(strings.getString("AlignmentEditor.CenterH"), null);
		alignCenterHorizontal = makeMenuItem(strings.getString("AlignmentEditor.CenterV"), null);
		alignHorizontal = makeMenuItem(strings.getString("AlignmentEditor.DistributeH"), null);
		alignVertical = makeMenuItem(strings.getString("AlignmentEditor.DistributeV"), null);
		
		alignLeft.addActionListener(actionListener);
		alignRight.addActionListener(actionListener);
		alignTop.addActionListener(actionListener);
		alignBottom.addActionListener(actionListener);
		alignHorizontal.addActionListener(actionListener);
		alignVertical.addActionListener(actionListener);
		alignCenterHorizontal.addActionListener(actionListener);
		alignCenterVertical.addActionListener(actionListener);
	
		// A ChangeOrderAction from the document manager triggers a refresh of the items' enabled
		// state.
		docManager.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(e.getSource() instanceof ChangeOrderAction)
					updatePanel();
			}
		});
	}

	/**
	 * Hidden while the canvas panel is in marquee mode (checked only when the root frame is an
	 * ApplicationFrame), and shown only for two or more objects that all pass acceptsObject.
	 */
	public boolean shouldShow() {
		if(docManager.getRootFrame() instanceof ApplicationFrame) {
			VisualCanvasPanel vcp = ((ApplicationFrame)docManager.getRootFrame()).getVisualCanvasPanel();
			if(vcp != null) {
				int mode = vcp.getMode();
				if(mode == VisualCanvasPanel.MARQUEE_MODE)
					return false;
			}
		}

		Object[] selection = getSelection();
		if(selection.length<2)
			return false;

		for(int i=0; i<selection.length; i++) {
			if(!acceptsObject(selection[i]))
				return false;
		}
		return true;
	}

	/**
	 * The canvas is refused even if it has bounds; everything else qualifies only by implementing
	 * HasBounds.
	 */
	public boolean acceptsObject(Object obj) {
		if(obj instanceof VisualCanvas)
			return false;
		return (obj instanceof HasBounds);
	}
		
	public JPanel getPanel() {
		return null;
	}

	/**
	 * More than one selected object enables every item; it does not recheck acceptsObject.
	 */
	public void updatePanel() {
		Object[] obj = selectionModel.getSelection();
		boolean enable = obj.length>1;

		alignLeft.setEnabled(enable);
		alignRight.setEnabled(enable);
		alignTop.setEnabled(enable);
		alignBottom.setEnabled(enable);
		alignHorizontal.setEnabled(enable);
		alignVertical.setEnabled(enable);
		alignCenterHorizontal.setEnabled(enable);
		alignCenterVertical.setEnabled(enable);
	}
	
	/**
	 * A fresh submenu is built on each call while the same items are reused; Swing moves an item
	 * out of any earlier parent menu when it is added.
	 */
	public void updateObjectMenu(JMenu objectMenu) {
		if(!shouldShow())
			return;
		
		if(objectMenu.getItemCount()>0) {
			objectMenu.addSeparator();
		}
		
		JMenu amenu = new JMenu(strings.getString("AlignmentEditor.Align"));
		amenu.add(alignLeft);
		amenu.add(alignRight);
		amenu.add(alignTop);
		amenu.add(alignBottom);
		amenu.add(alignCenterHorizontal);
		amenu.add(alignCenterVertical);
		amenu.addSeparator();
		amenu.add(alignHorizontal);
		amenu.add(alignVertical);
		objectMenu.add(amenu);
		
	}
	
	
	/**
	 * Orders by centre x for HORIZONTAL and centre y for VERTICAL; any other mode, or a pair not
	 * both HasBounds, compares as equal.
	 */
	class HasBoundsComparator implements Comparator {
		private int cmode = HORIZONTAL;
		
		public void setMode(int cmode) {
			this.cmode = cmode;
		}
		
		public int compare(Object first, Object second) {
			if(first instanceof HasBounds && second instanceof HasBounds) {
				double ca = 0, cb = 0;
				if(cmode==HORIZONTAL) {
					ca = ((HasBounds)first).getCenter().getX();
					cb = ((HasBounds)second).getCenter().getX();
				}
				else if(cmode==VERTICAL) {
					ca = ((HasBounds)first).getCenter().getY();
					cb = ((HasBounds)second).getCenter().getY();
				}
				
				if(ca<cb)
					return -1;
				else if(ca>cb)
					return 1;
				else
					return 0;
			}
			return 0;
		}
	}	
}
