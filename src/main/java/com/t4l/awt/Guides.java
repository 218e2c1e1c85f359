package com.t4l.awt;

import com.t4l.doc.Assignable;
import com.t4l.io.MiscIO;
import com.t4l.math.MiscMath;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

/**
 Use a guide object to know where to snap x and y.
 A guide differs from a grid in that guides are arbitrary, where grids are fixed.
 */
public class Guides implements Assignable, Serializable {
	
	protected boolean guideSnapOn = true;
	protected boolean gridSnapOn = false;
	
	/**
	 * The whole state is written as the single string produced by toString, so any field that
	 * toString leaves out is not serialized.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(toString());
	}
	
	/**
	 * Rebuilds the state through assign, which means a stream can only be read back if the string
	 * contains the keys that assign reads without a null check.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		String s = (String) in.readObject();
		assign(s);
	}
	
	/**
	 Sets whether we automatically snap to guides.
	 Fires property listeners with true or false.
	 */
	public void setGuideSnapOn(boolean b) {
		if (b != guideSnapOn) {
			guideSnapOn = b;
			// An event fires only on an actual change, so the old value is always !b.
			firePropertyListeners(GUIDE_SNAP_PROPERTY, new Boolean(!b), new Boolean(b));
		}
	}
	
	/**
	 Sets whether we automatically snap to grids.
	 Fires property listeners with true or false.
	 The default is false.
	 */
	public void setGridSnapOn(boolean b) {
		if (b != gridSnapOn) {
			gridSnapOn = b;
			firePropertyListeners(GRID_SNAP_PROPERTY, new Boolean(!b), new Boolean(b));
		}
	}
	
	public boolean isGuideSnapOn() {
		return guideSnapOn;
	}
	public boolean isGridSnapOn() {
		return gridSnapOn;
	}
	
	/**
	 * A value of -1 or any value of 0 or below means there is no grid on that axis.
	 */
	double gridX = -1, gridY = -1;
	
	public double getGridX() { return gridX; }
	
	public int getGuidesCount() {
		return hGuides.length + vGuides.length;
	}
	public double getGridY() { return gridY; }
	
	public void setGridX(double d) {
		gridX = d;
	}
	
	public void setGridY(double d) {
		gridY = d;
	}
	
	/**
	 Adjusts the point p to the guides within a tolerance.
	 Returns true if the point changed.
	 */
	public boolean adjustPoint(Point2D p, float tolerance) {
		if(!areVisible()) return false;
		float dx = getDX((float)p.getX(), 0, tolerance);
		float dy = getDY((float)p.getY(), 0, tolerance);
		p.setLocation(p.getX() + dx, p.getY() + dy);
		if(dx != 0 || dy != 0) return true;
		return false;
	}
	
	/**
	 * d is modified by setUnits before its width and height are read. A null d turns the grid off
	 * by setting both sizes to -1.
	 */
	public void setGrid(MeasuredDimension2D d, double resolution) {
		if(d == null){
			setGridX(-1);
			setGridY(-1);
			return;
		}
		d.setUnits(0, resolution);
		setGridX(d.getWidth());
		setGridY(d.getHeight());
	}
	
	/**
	 Calculates the change in x based on the guide lines and grids.
	 Returns the new change in dx.
	 */
	public float getDX(float x, float dx) {
		return getDX(x, dx, 6f);
	}
	
	/**
	 Calculates the change in x based on the guide lines and grids.
	 Returns the new change in dx.
	 */
	public float getDX(float x, float dx, float tolerance) {
		if(!areVisible()) return dx;
		// the loop works fine, but it doesn't snap to a guide if it crosses it.
		int minIndex = -1;
		float minError = 0;
		float x2 = x + dx;
		if(guideSnapOn) {
			for(int a = 0; a < vGuides.length; a++) {
				float error = (float)Math.abs(vGuides[a] - x2);
				if(error < tolerance && (minIndex == -1 || error < minError)) {
					minIndex = a;
					minError = error;
				}
			}
		}
		
		// Grid lines are the non-negative multiples of gridX starting at 0. A gridX of 0 or below,
		// such as the -1 "no grid" value, skips grid snapping.
		int minGrid = -1;
		float minGridError = 0;
		if(gridSnapOn && gridX > 0) {
			float x3 = 0;
			int ctr = 0;
			// Running one step past the target covers the grid line just above it. If the target
			// is at -gridX or below, no candidate is checked.
			while(x3 < (x2 + gridX)) {
				float error = Math.abs(x3 - x2);
				if(error < tolerance && (minGrid == -1 || error < minGridError)) {
					minGrid = ctr;
					minGridError = error;
				}
				x3 += gridX;
				ctr++;
			}
		}
		
		if(minIndex != -1 && minGrid != -1) {
			// When a guide and a grid line are equally close, the guide wins because this
			// comparison is strict.
			if(minGridError < minError) {
				x2 = (float)gridX * minGrid;
			} else {
				x2 = (float)vGuides[minIndex];
			}
			return x2 - x;
		} else if(minIndex != -1) {
			x2 = (float)vGuides[minIndex];
			return x2 - x;
		} else if(minGrid != -1) {
			x2 = (float)gridX * minGrid;
			return x2 - x;
		}
		// If nothing lies within tolerance, the requested move comes back unchanged.
		return dx;
	}
	
	/**
	 Calculates the change in y based on the guide lines and grids.
	 Returns the new change in dy.
	 */
	public float getDY(float y, float dy) {
		return getDY(y, dy, 6f);
	}
	
	/**
	 Calculates the change in y based on the guide lines and grids.
	 Returns the new change in dy.
	 */
	public float getDY(float y, float dy, float tolerance) {
		if(!areVisible()) return dy;
		int minIndex = -1;
		float minError = 0;
		float y2 = y + dy;
		if(guideSnapOn) {
			for(int a = 0; a < hGuides.length; a++) {
				float error = (float)Math.abs(hGuides[a] - y2);
				if(error < tolerance && (minIndex == -1 || error < minError)) {
					minIndex = a;
					minError = error;
				}
			}
		}
		
		int minGrid = -1;
		float minGridError = 0;
		if(gridSnapOn && gridY > 0) {
			float y3 = 0;
			int ctr = 0;
			while(y3 < (y2 + gridY)) {
				float error = Math.abs(y3 - y2);
				if(error < tolerance && (minGrid == -1 || error < minGridError)) {
					minGrid = ctr;
					minGridError = error;
				}
				y3 += gridY;
				ctr++;
			}
		}
		
		if(minIndex != -1 && minGrid != -1) {
			if(minGridError < minError) {
				y2 = (float)gridY * minGrid;
			} else {
				y2 = (float)hGuides[minIndex];
			}
			return y2 - y;
		} else if(minIndex != -1) {
			y2 = (float)hGuides[minIndex];
			return y2 - y;
		} else if(minGrid != -1) {
			y2 = (float)gridY * minGrid;
			return y2 - y;
		}
		return dy;
	}
	
	
	/**
	 Calculates the change in x based on the guide lines.
	 Returns the new change in dx.
	 @param r The rectangle.
	 @param dx The amount to move in the x direction.
	 */
	public float getDX(Rectangle2D r, float dx) {
		return getDX(r, dx, 5);
	}
	
	/**
	 Calculates the change in y based on the guide lines.
	 Returns the new change in dy.
	 @param r The rectangle.
	 @param dy The amount to move in the y direction.
	 */
	public float getDY(Rectangle2D r, float dy) {
		return getDY(r, dy, 5);
	}
	
	/**
	 Calculates the change in x based on the guide lines.
	 Returns the new change in dx.
	 @param dx The amount to move in the x direction.
	 @param r The rectangle.
	 @param tolerance The tolerance used to see if the line should be snapped.
	 */
	public float getDX(Rectangle2D r, float dx, float tolerance) {
		if(!areVisible()) return dx;
		float x1 = (float)r.getX();
		float x2 = (float)(r.getWidth()+r.getX());
		float dx1 = getDX(x1, dx, tolerance);
		float dx2 = getDX(x2, dx, tolerance);
		if(dx1 == dx) return dx2;
		if(dx2 == dx) return dx1;
		if(Math.abs(dx - dx1) < Math.abs(dx - dx2)) return dx1;
		return dx2;
	}
	
	/**
	 Calculates the change in y based on the guide lines.
	 Returns the new change in dy.
	 @param r The rectangle.
	 @param dy The amount to move in the y direction.
	 @param tolerance The tolerance used to see if the line should be snapped.
	 */
	public float getDY(Rectangle2D r, float dy, float tolerance) {
		if(!areVisible()) return dy;
		float y1 = (float)r.getY();
		float y2 = (float)(r.getHeight() + r.getY());
		float dy1 = getDY(y1, dy, tolerance);
		float dy2 = getDY(y2, dy, tolerance);
		if(dy1 == dy) return dy2;
		if(dy2 == dy) return dy1;
		if(Math.abs(dy - dy1) < Math.abs(dy - dy2)) return dy1;
		return dy2;
	}
	
	/**
	 Returns a new instance of this class.
	 */
	public Object clone() {
		return new Guides(this);
	}
	
	/**
	 Sets the guides equal to the obj.
	 @param obj The object. An instance of this class.. or a string.
	 */
	public void assign(Object obj) throws IllegalArgumentException {
		if(obj instanceof String) {
			try {
				String s = (String) obj;
				Hashtable table = MiscIO.readTable(s);
				s = (String) table.get("visible");
				if(s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no")) {
					visible = false;
				} else {
					visible = true;
				}
				
				s = (String) table.get("locked");
				if(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes")) {
					locked = true;
				} else {
					locked = false;
				}
				
				s = (String) table.get("snap-on");
				if(s != null)
					guideSnapOn = s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
				s = (String) table.get("grid-snap-on");
				if(s != null)
					gridSnapOn = s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes");
				
				
				hGuides = MiscMath.parseDoubles((String) table.get("horizontal"));
				vGuides = MiscMath.parseDoubles((String) table.get("vertical"));
				if(table.containsKey("gridX")) {
					gridX = Double.parseDouble((String) table.get("gridX"));
				} else {
					gridX = -1;
				}
				if(table.containsKey("gridY")) {
					gridY = Double.parseDouble((String) table.get("gridY"));
				} else {
					gridY = -1;
				}
				return;
			} catch (RuntimeException e) {
				System.err.println("An error occurred while parsing \""+obj+"\"");
				throw e;
			}
		}
		if(!(obj instanceof Guides)) throw new IllegalArgumentException("Illegal argument of type \""+obj.getClass().getName()+"\".");
		Guides g = (Guides) obj;
		// Copying from another Guides goes through the setters, so the visible, locked and snap
		// changes fire events to this object's listeners. The guide setters fire no events.
		setHorizontalGuides(g.getHorizontalGuides());
		setVerticalGuides(g.getVerticalGuides());
		setVisible(g.areVisible());
		setLocked(g.areLocked());
		// getGrid returns null unless both grid sizes are positive. In that case this object's
		// grid resets to -1 on both axes.
		setGrid(g.getGrid(),72);
		setGridSnapOn(g.isGridSnapOn());
		setGuideSnapOn(g.isGuideSnapOn());
		
	}
	
	/**
	 Creates a new instance of Guides
	 */
	public Guides(Guides g) {
		assign(g);
	}
	
	/**
	 Creates a new instance of Guides
	 */
	public Guides(String s) {
		assign(s);
	}
	
	/**
	 Sets the horizontal guides to ones stored in h.
	 */
	public void setHorizontalGuides(double h[]) {
		setHorizontalGuides(h,true);
	}
	
	/**
	 Sets the vertical guides to ones stored in v.
	 */
	public void setVerticalGuides(double v[]) {
		setVerticalGuides(v,true);
	}
	
	private void setHorizontalGuides(double h[], boolean cloneArray) {
		if(cloneArray) {
			double[] t = new double[h.length];
			System.arraycopy(h,0,t,0,h.length);
			hGuides = t;
		} else {
			hGuides = h;
		}
	}
	
	private void setVerticalGuides(double v[], boolean cloneArray) {
		if(cloneArray) {
			double[] t = new double[v.length];
			System.arraycopy(v,0,t,0,v.length);
			vGuides = t;
		} else {
			vGuides = v;
		}
	}
	
	double hGuides[] = new double[0];
	double vGuides[] = new double[0];
	
	/**
	 Converts this object to a string.
	 This String may be passed back into the assign method.
	 */
	public String toString() {
		String s = "visible="+visible+" locked="+locked+" horizontal="+MiscMath.toString(hGuides)+" vertical="+MiscMath.toString(vGuides);
		if(gridX > 0) s += " gridX=" + gridX;
		if(gridY > 0) s += " gridY=" + gridY;
		s += " snap-on=" + guideSnapOn;
		s += " grid-snap-on=" + gridSnapOn;
		
		return s;
	}
	
	/**
	 * The 0 passed here is the same units argument that setGrid uses.
	 */
	public MeasuredDimension2D getGrid() {
		if(gridX > 0 && gridY > 0) {
			return new MeasuredDimension2D(gridX, gridY, 0);
		}
		return null;
	}
	
	/**
	 Creates a new instance of Guides
	 */
	public Guides() {
	}
	
	/**
	 Adds a horizontal guide to this guides collection.
	 @param y The new guide.
	 @return Returns the index of the newly added guide.
	 */
	public int addHorizontalGuide(double y) {
		double[] d = new double[hGuides.length + 1];
		System.arraycopy(hGuides, 0, d, 0, hGuides.length);
		d[d.length - 1] = y;
		hGuides = d;
		return hGuides.length - 1;
	}
	
	/**
	 Adds a vertical guide to this guides collection.
	 @param x The new guide.
	 @return Returns the index of the newly added guide.
	 */
	public int addVerticalGuide(double x) {
		double[] d = new double[vGuides.length + 1];
		System.arraycopy(vGuides, 0, d, 0, vGuides.length);
		d[d.length - 1] = x;
		vGuides = d;
		return vGuides.length - 1;
	}
	
	/**
	 Remove the horizontal guide at the given index.
	 @param index The guide to remove.
	 */
	public void removeHorizontalGuide(int index) {
		double[] d = new double[hGuides.length - 1];
		System.arraycopy(hGuides, 0, d, 0, index);
		System.arraycopy(hGuides, index + 1, d, index, d.length - index);
		hGuides = d;
	}
	
	/**
	 Remove the vertical guide at the given index.
	 @param index The guide to remove.
	 */
	public void removeVerticalGuide(int index) {
		double[] d = new double[vGuides.length - 1];
		System.arraycopy(vGuides, 0, d, 0, index);
		System.arraycopy(vGuides, index + 1, d, index, d.length - index);
		vGuides = d;
	}
	
	/**
	 Returns an array containing each horizontal guide.
	 The array returned is a copy, and changes to the array have no affect on the horizontal guides.
	 */
	public double[] getHorizontalGuides() {
		double d[] = new double[hGuides.length];
		System.arraycopy(hGuides,0,d,0,d.length);
		return d;
	}
	
	/**
	 Returns the number of horizontal guides.
	 */
	public int getHorizontalGuideCount() {
		return hGuides.length;
	}
	
	/**
	 Returns the index of the first horizontal guide within tolerance of y.
	 If there is no guide within tolerance, returns -1.
	 */
	public int getHorizontalGuideCloseTo(double y, double tolerance) {
		for(int a = 0; a < hGuides.length; a++) {
			if(Math.abs(y - hGuides[a]) < tolerance) return a;
		}
		return -1;
	}
	
	/**
	 Returns the index of the first vertical guide within tolerance of x.
	 If there is no guide within tolerance, returns -1.
	 */
	public int getVerticalGuideCloseTo(double x, double tolerance) {
		for(int a = 0; a < vGuides.length; a++) {
			if(Math.abs(x - vGuides[a]) < tolerance) return a;
		}
		return -1;
	}
	
	boolean locked = false;
	
	boolean visible = true;
	
	public static final String VISIBLE_PROPERTY = "guides visible";
	public static final String GUIDE_SNAP_PROPERTY	= "guides snapped";
	public static final String GRID_SNAP_PROPERTY	= "grids snapped";
	public static final String LOCKED_PROPERTY = "guides locked";
	Vector listeners;
	
	/**
	 Returns true if the guides are locked; otherwise, returns false.
	 */
	public boolean areLocked() {
		return locked;
	}
	
	/**
	 Returns true if the guides are visible; otherwise, returns false.
	 */
	public boolean areVisible() {
		return visible;
	}
	
	/**
	 Sets the visible status of the guides.
	 Fires a property changed event if the value is changed.
	 Returns true if the old value is different from the new value.
	 */
	public boolean setVisible(boolean b) {
		if(b == visible) return false;
		visible = b;
		firePropertyListeners(VISIBLE_PROPERTY, new Boolean(!b), new Boolean(b));
		return true;
	}
	
	/**
	 Removes all the guides
	 */
	public void clear() {
		hGuides = new double[0];
		vGuides = new double[0];
	}
	
	/**
	 Sets the locked status of the guides.
	 Returns true if the old value is different from the new value.
	 Fires a property changed event.
	 */
	public boolean setLocked(boolean b) {
		if(b == locked) return false;
		locked = b;
		firePropertyListeners(LOCKED_PROPERTY, new Boolean(!b), new Boolean(b));
		return true;
	}
	
	/**
	 Adds a new property change listener to this object.
	 */
	public void addPropertyListener(PropertyChangeListener l) {
		// The same listener is added only once.
		if(listeners == null) {
			listeners = new Vector();
		} else {
			if(listeners.contains(l)) return;
		}
		listeners.add(l);
	}
	
	
	/**
	 Removes a property change listener from this object.
	 */
	public void removePropertyListener(PropertyChangeListener l) {
		if(listeners == null) return;
		listeners.remove(l);
	}
	
	/**
	 Fires a new property changed event.
	 */
	protected void firePropertyListeners(String name, Object oldValue, Object newValue) {
		if(listeners == null) return;
		for(int a = 0; a < listeners.size(); a++) {
			PropertyChangeListener p = (PropertyChangeListener) listeners.get(a);
			try {
				p.propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 Returns the number of vertical guides.
	 */
	public int getVerticalGuideCount() {
		return vGuides.length;
	}
	
	
	/**
	 Returns the horizontal guide at the given index.
	 */
	public double getHorizontalGuide(int index) {
		return hGuides[index];
	}
	
	/**
	 Returns the smallest of the horizontal guides if there are any guides, otherwise, -1.
	 */
	public double getMinHorizontalGuide() {
		if(hGuides.length > 0)
			return min(hGuides);
		return -1;
	}
	/**
	 Returns the largest of the horizontal guides if there are any guides, otherwise, -1.
	 */
	public double getMaxHorizontalGuide() {
		if(hGuides.length > 0)
			return max(hGuides);
		return -1;
	}
	
	/**
	 Returns the smallest of the vertical guides if there are any guides, otherwise, -1.
	 */
	public double getMinVerticalGuide() {
		if(vGuides.length > 0)
			return min(vGuides);
		return -1;
	}
	
	/**
	 * array must hold at least one element.
	 */
	static protected double min(double[] array) {
		double min = array[0];
		for(int a = 1; a < array.length; a++) {
			if(array[a] < min) min = array[a];
		}
		return min;
	}
	
	static protected double max(double[] array) {
		double max = array[0];
		for(int a = 1; a < array.length; a++) {
			if(array[a] > max) max = array[a];
		}
		return max;
	}
	
	/**
	 Returns the largest of the vertical guides if there are any guides, otherwise, -1.
	 */
	public double getMaxVerticalGuide() {
		if(vGuides.length > 0)
			return max(vGuides);
		return -1;
	}
	
	/**
	 Returns the vertical guide at the given index.
	 */
	public double getVerticalGuide(int index) {
		return vGuides[index];
	}
	
	/**
	 Sets the horizontal guide at the given index to a new value.
	 Fires no property changed events.
	 returns true if the old value differs from the new value.
	 */
	public boolean setHorizontalGuide(int index, double value) {
		if(value == hGuides[index]) return false;
		hGuides[index] = value;
		return true;
	}
	
	/**
	 Sets the vertical guide at the given index to a new value.
	 Fires no property changed events.
	 returns true if the old value differs from the new value.
	 */
	public boolean setVerticalGuide(int index, double value) {
		if(value == vGuides[index]) return false;
		vGuides[index] = value;
		return true;
	}
	
	/**
	 Returns an array containing each vertical guide.
	 The array returned is a copy, and changes to the array have no affect on the vertical guides.
	 */
	public double[] getVerticalGuides() {
		double d[] = new double[vGuides.length];
		System.arraycopy(vGuides,0,d,0,d.length);
		return d;
	}
}
