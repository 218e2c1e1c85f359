/*
 * Draws a ScatterPlot's entries as dots placed by x and y, colored green by occurance and blue by
 * z, optionally joined by lines, with a red line at the plot's threshold. calculateBounds finds
 * each value's minimum and maximum, both at construction and on every change event from the plot,
 * and paintComponent maps entries through those bounds. Both hold synchronizeLock, so a paint
 * never reads half-updated bounds, and the mouse handler reads the same bounds to label the
 * cursor.
 */
package com.t4l.math;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

class ScatterPlotPanel extends JPanel {
	Dimension defaultSize = new Dimension(500, 400);
	ScatterPlot sp;
	ChangeListener changeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			calculateBounds();
		}
	};
	Object synchronizeLock = new Object();
	/**
	 * Data ranges that map entries to pixels and colors; they hold 0..1 (occurance 1..1) until
	 * calculateBounds fills them.
	 */
	double minX = 0, maxX = 1, minZ = 0, maxZ = 1, minY = 0, maxY = 1;
	int minOccurance = 1, maxOccurance = 1;
	MouseInputAdapter mouseAdapter = new MouseMotionHandler(this);
	
	/**
	 * Truncates the specified number to the given number
	 * of decimal digits (as a float).
	 */
	public float round(double d, int decimalDigits) {
		// Scales up, truncates toward zero with the int cast, then scales back: round(2.71828, 3)
		// goes 2718.28, 2718, about 2.718; values beyond the int range saturate.
		for (int j = 0; j < decimalDigits; j++)
			d *= 10;
		int i = (int) d;
		
		float f = (float) i;
		for (int j = 0; j < decimalDigits; j++)
			f = f / 10;
		
		return f;
	}
			
			
	// The point indicator text
	JLabel indicatorText = new JLabel();
	
	protected void setIndicatorText(String s) {
		indicatorText.setText(s);
	}
	
	boolean connectPoints;
	
	public ScatterPlotPanel(ScatterPlot sp, boolean connectPoints) {
		this.connectPoints = connectPoints;
		setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.NORTHWEST;
        add(indicatorText, c);
		this.sp = sp;
		setPreferredSize(defaultSize);
		sp.addChangeListener(changeListener);
		calculateBounds();
		addMouseMotionListener(mouseAdapter);
	}
	
	protected void calculateBounds() {
		synchronized (synchronizeLock) {
			double oldMinX = minX;
			double oldMinY = minY;
			double oldMinZ = minZ;
			
			double oldMaxX = maxX;
			double oldMaxY = maxY;
			double oldMaxZ = maxZ;
			
			int oldminOccurance = minOccurance;
			int oldmaxOccurance = maxOccurance;
			
			if (sp.getEntryCount() != 0) {
				ScatterEntry s = sp.getEntry(0);
				maxX = minX = s.x;
				maxY = minY = s.y;
				maxZ = minZ = s.z;
				
				maxOccurance = minOccurance = s.occurance;
				
				for (int i = 1; i < sp.getEntryCount(); i++) {
					s = sp.getEntry(i);
					minX = Math.min(minX, s.x);
					minY = Math.min(minY, s.y);
					minZ = Math.min(minZ, s.z);
					
					maxX = Math.max(maxX, s.x);
					maxY = Math.max(maxY, s.y);
					maxZ = Math.max(maxZ, s.z);
					
					minOccurance = Math.min(minOccurance, s.occurance);
					maxOccurance = Math.max(maxOccurance, s.occurance);
				}
			} else {
				minX = minY = minZ = 0;
				maxX = maxY = maxZ = 1;
				minOccurance = 1;
			}
			
			// Repaints only when a bound moved.
			if (minX != oldMinX || maxX != oldMaxX ||
				minY != oldMinY || maxY != oldMaxY ||
				minZ != oldMinZ || maxZ != oldMaxZ || 
				minOccurance != oldminOccurance || maxOccurance != oldmaxOccurance) {
				repaint();
			}
		}
	}
	
	double dotWidth = 3;
	public void paintComponent(Graphics graphics) {
		synchronized (synchronizeLock) {
			Graphics2D g = (Graphics2D) graphics;
			super.paintComponent(g);
			Ellipse2D.Double oval = new Ellipse2D.Double(0, 0, dotWidth, dotWidth);
			
			// Reserves dotWidth plus one pixel so a dot at the maximum still fits inside the
			// panel.
			int w = (int) ((getWidth() - (dotWidth + 1)));
			int h = (int) ((getHeight() - (dotWidth + 1)));
	
			ScatterEntry lastEntry = null;
			double lastX = 0, lastY = 0;
			
			for (int i = 0; i < sp.getEntryCount(); i++) {
				ScatterEntry s = sp.getEntry(i);
				
				// A zero-width range puts every dot at the left edge (or the bottom for y); y is
				// flipped because screen y grows downward.
				oval.x = (maxX == minX ? 0 : ((s.x - minX) / (maxX - minX)) * w);
				oval.y = (h - (maxY == minY ? 0 : ((s.y - minY) / (maxY - minY)) * h));
				
				if (lastEntry != null && connectPoints)
					g.draw(new Line2D.Double(
						oval.x + dotWidth / 2, 
						oval.y + dotWidth / 2,
						lastX + dotWidth / 2, 
						lastY + dotWidth / 2));
				
				// Occurance maps linearly onto 0–255, then is clamped; if all entries share one
				// occurance, the float 0/0 is NaN and the int cast turns it into 0.
				float f = ((float) s.occurance - minOccurance) / (maxOccurance - minOccurance) * 255;
				int green = (int) f;
				green = Math.max(0, green);
				green = Math.min(255, green);
				
				// Blue spans 0–255 from minZ to maxZ; equal bounds give NaN, which casts to 0.
				// Out-of-range components make the Color constructor throw, which is caught below,
				// and the dot is filled in the last color set.
				int blue = (int) (255.0 * (s.z - minZ) / (maxZ - minZ));
				
				try {
					g.setColor(new Color(0, green, blue));
				} catch (Exception e) {
					System.out.println("blue: " + blue + " " + s.z + " " + minZ + " " + maxZ);
				}
				g.fill(oval);
								
				lastEntry = s;
				lastX = oval.x;
				lastY = oval.y;
			}
			
			// NaN means no threshold; otherwise it is drawn across the plot with the same y
			// mapping as the dots.
			double threshold = sp.getThreshold();
			if (!Double.isNaN(threshold)) {
				g.setColor(Color.red);
				double y = (h - (((threshold - minY) / (maxY - minY)) * h));
				g.draw(new Line2D.Double(0, y, w, y));
			}
		}
	}
}
