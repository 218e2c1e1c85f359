/*
 * Shows visual members as a grid of fixed-size cells, each member scaled to fit its cell, with a
 * single selection. Cell n sits at row n/columns, column n%columns. getCellForPoint and
 * getCellBounds convert between points and indices using that layout, and paintComponent and
 * revalidate use it too. ThumbnailMouseHandler writes mouseIndex and the selection model;
 * selectionListener copies the model into selectedIndex, repaints the changed cells and notifies
 * action listeners.
 */
package com.t4l.visual.swing;

import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.Vector;

import javax.swing.DefaultSingleSelectionModel;
import javax.swing.JPanel;
import javax.swing.SingleSelectionModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputListener;

/** A grid of thumbnails of visual members. */
public class VisualMemberThumbnails extends JPanel {
	
	private static final Color background = UIManager.getColor("Panel.background");
	
	int columns;
	
	int cellWidth, cellHeight;
	
	/**
	 * The Vector is created on the first add; each listener is kept once, in the order added.
	 */
	public void addActionListener(ActionListener l) {
		if (listeners==null) listeners = new Vector();
		if (listeners.contains(l)) return;
		listeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		if (listeners==null) return;
		listeners.remove(l);
	}

	/**
	 * Each listener gets its own ActionEvent with id 0 and an empty command. An exception from one
	 * listener is printed and the rest still run.
	 */
	protected void fireActionListeners() {
		if (listeners==null) return;
		for (int i=0; i < listeners.size(); i++) {
			try { 
				ActionListener l = (ActionListener) listeners.get(i);
				l.actionPerformed(new ActionEvent(this, 0, "")); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public VisualMember getSelectedMember() {
		int i = selectionModel.getSelectedIndex();
		if (i < 0) return null;
		// An index past the end, such as a selection kept after fewer members were set, gives
		// null.
		if (i < elements.length) return elements[i];
		
		return null;
	}
	
	public VisualMemberThumbnails(int columns, int cellWidth, int cellHeight) {
		this.columns = columns;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		
		setSelectionModel(new DefaultSingleSelectionModel());
		
		addMouseListener(mouseListener);
		addMouseMotionListener(mouseListener);
	}
	
	MouseInputListener mouseListener = new ThumbnailMouseHandler(this);
	
	public int getCellForPoint(java.awt.Point p) {
		// Cells are numbered row by row: with 3 columns and 50x60 cells, the point (120, 70) gives
		// row 1, column 2, index 5.
		int row = p.y / cellHeight;
		int column = p.x / cellWidth;
		return row * columns + column;
	}
	
	public void setVisualMembers(VisualMember[] elements) {
		// The array is copied, so later changes to the caller's array don't reach the grid.
		this.elements = new VisualMember[elements.length];
		System.arraycopy(elements, 0, this.elements, 0, elements.length);
		revalidate();
		repaint();
	}

	VisualMember[] elements = new VisualMember[0];
	int mouseIndex = -1;
	private static final Color borderColor = new Color(100, 100, 100);

	public void paintComponent(java.awt.Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHints(VisualComponent.qualityHints);
		int myWidth = getWidth();
		int x = 0, y = 0;
		AffineTransform transform = new AffineTransform(), oldTransform = g2.getTransform();
		int inset = 2;
		for (int i=0; i < elements.length; i++) {
			java.awt.geom.Rectangle2D memberBounds = elements[i].getBounds();
			java.awt.Rectangle screenBounds = getCellBounds(i);
			
			if (i==selectedIndex || i==mouseIndex) 
				g2.setColor(SystemColor.textHighlight);
			else
				g2.setColor(background);
			// Resets the scaled transform left by the previous member before filling this cell.
			g2.setTransform(oldTransform);
			g2.fill(screenBounds);
			if (i==selectedIndex || i==mouseIndex) {
				g2.setColor(borderColor);
				// The rectangle is shrunk by one pixel because draw covers width+1 by height+1
				// pixels; this keeps the border inside the cell.
				screenBounds.width--;
				screenBounds.height--;
				g2.draw(screenBounds);
			}
			float wRatio = (float) ((screenBounds.getWidth() - inset*2) / memberBounds.getWidth());
			float hRatio = (float) ((screenBounds.getHeight() - inset*2) / memberBounds.getHeight());
			// The smaller ratio keeps the aspect. A 100x80 cell and a 200x100 member give
			// 96/200=0.48 and 76/100=0.76, so 0.48 is used.
			float ratio = Math.min(wRatio, hRatio);
			transform.setTransform(oldTransform);
			transform.translate(screenBounds.getX() + inset, 
					screenBounds.getY() + inset);
			transform.scale(ratio, ratio);
			transform.translate(-memberBounds.getX(), -memberBounds.getY());
			g2.setTransform(transform);
			elements[i].paint(g, false);
			x += cellWidth;
			if (x >= myWidth) {
				x = 0;
				y += cellHeight;
			}
		}
		g2.setTransform(oldTransform);
	}
	
	public java.awt.Rectangle getCellBounds(int index) {
		return getCellBounds(index, null);
	}

	public javax.swing.SingleSelectionModel getSelectionModel() {
		return selectionModel;
	}
	
	public void setSelectionModel(javax.swing.SingleSelectionModel selectionModel) {
		if (this.selectionModel != null)
			this.selectionModel.removeChangeListener(selectionListener);
		this.selectionModel = selectionModel;
		if (selectionModel != null)
			this.selectionModel.addChangeListener(selectionListener);
	}
	
	int selectedIndex = -1;
	Vector listeners;
	SingleSelectionModel selectionModel;

	private ChangeListener selectionListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			int newIndex = selectionModel.getSelectedIndex();
			// Only a real change repaints the old and new cells and notifies action listeners.
			if (newIndex != selectedIndex) {
				int oldIndex = selectedIndex;
				selectedIndex = newIndex;
				java.awt.Rectangle r = getCellBounds(oldIndex);
				repaint(r);
				r = getCellBounds(newIndex);
				repaint(r);
				fireActionListeners();
			}
		}
	};
	
	
	
	private java.awt.Rectangle getCellBounds(int index, java.awt.Rectangle r) {
		if (r==null) r = new java.awt.Rectangle();
		// Index -1 gives row 0, column -1, a rectangle just left of the grid, so repainting it
		// after an index resets to -1 touches no cell.
		int row = index / columns;
		int column = index - (row * columns);
		r.setRect(column * cellWidth, row * cellHeight, cellWidth, cellHeight);
		return r;
	}

	public void revalidate() {
		// The null check covers calls made while the JPanel superclass is still being constructed,
		// before the elements initializer has run.
		if (elements!=null) {
			int count = elements.length;
			int rows = (int) ((double) count / columns);
			// The row count rounds up: 7 members in 3 columns give 2 from the division, and
			// because 2*3 is not 7 a third row is added.
			if (rows * columns != count) rows++;
			java.awt.Dimension d = new java.awt.Dimension(columns * cellWidth, rows * cellHeight);
			setPreferredSize(d);
			setMinimumSize(d);
		}
		super.revalidate();
	}
	
}
