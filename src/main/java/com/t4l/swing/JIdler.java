/*
 * Draws a spinning busy indicator made of two opposing triangles and two arcs, turned around the
 * centre of a 16 by 16 figure. Each instance counts nested start and stop calls. One shared Swing
 * timer repaints every running instance each 100 ms, and each paint advances the angle; the timer
 * stops on a tick that finds none running.
 */
package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
	JIdler is a panel with a rotating circle and 2 rotation triangles inside it.
	The idler has both scaling and non-scaling modes and will spin if the method {@link #start()} has been called
	more often than {@link #stop()}
*/
public class JIdler extends JPanel {
	/**
	 * Every constructed idler is added here for the shared timer to scan.
	 */
	private static Vector idlers = new Vector();
	private static Timer timer = new Timer(100, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			boolean repainted = false;
			for (int a=0; a<idlers.size(); a++) {
				JIdler idler = (JIdler) idlers.get(a);
				if (idler.isRunning()) {
					repainted = true;
					idler.repaint();
				}
			}
			if (!repainted) {
				timer.stop();
			}
		}
	});
	private boolean scaling = false;
	private int running = 0;
	
	public boolean isRunning() {
		if (running > 0) {
			return true;
		}
		return false;
	}
	public void start() {
		running++;
		if (!timer.isRunning()) {
			timer.start();
		}
	}
	public void stop() {
		// Extra stop calls are ignored, so the count never goes negative. When the count reaches
		// zero, a repaint clears the figure.
		if (running == 0) {
			return;
		}
		running--;
		if (running == 0) {
			repaint();
		}
	}
	public void stopAll() {
		running = 0;
		repaint();
	}
	public JIdler() {
		setOpaque(false);
		setForeground(Color.black);
		Dimension d = new Dimension(16, 16);
		setMinimumSize(d);
		setPreferredSize(d);
		idlers.add(this);
	}
	/**
		we default to false on all platforms
	*/
	public boolean isScaling() {
		return scaling;
	}
	/**
		we default to false on all platforms
	*/
	public void setScaling(boolean b) {
		scaling = b;
	}
	float angle = 0.0f;
	float[] src = new float[] {
		8.0f, 0.0f,
		8.0f, 6.0f,
		11.0f, 3.0f
	};
	int[] x = new int[src.length/2];
	int[] y = new int[src.length/2];
	float[] dst = new float[src.length];
	AffineTransform transform = new AffineTransform();
	public void paintComponent(Graphics g0) {
		super.paintComponent(g0);
		if (running > 0) {
			Graphics2D g = (Graphics2D) g0;
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			angle += 0.1;
			final float c = 8.0f;	// center x,y of the mark points
			g.setColor(getForeground());
			AffineTransform old = g.getTransform();
			transform.setTransform(old);
			// Without scaling, the figure is centred at full size, so a 32 by 20 panel shifts it
			// by (8, 2). Scaling is forced when either side is under 16, so a 10 by 12 panel uses
			// min 10, shifts by (0, 1) and scales by 0.625.
			int min = 16;
			boolean scaling =
				this.scaling ||
				getWidth() < 16 ||
				getHeight() < 16;
			if (scaling) {
				min = Math.min(getWidth(), getHeight());
			}
			transform.translate((getWidth()-min)/2, (getHeight()-min)/2);
			if (scaling) {
				transform.scale((float) min/(float) 16, (float) min/(float) 16);
			}
			g.setTransform(transform);
			// The transform is reset and reused to rotate the triangle points; the Graphics keeps
			// the centring transform set above.
			transform.setToIdentity();
			// This triangle is rotated half a turn beyond the second one, so the two sit on
			// opposite sides.
			transform.concatenate(AffineTransform.getRotateInstance(angle+Math.PI, c, c));
			transform.transform(src, 0, dst, 0, src.length/2);
			for (int a=0; a<(dst.length/2); a++) {
				// The points stay within 0..16, so adding 0.5 before the cast rounds to the
				// nearest pixel.
				x[a] = (int) (dst[2*a]+0.5f);
				y[a] = (int) (dst[2*a+1]+0.5f);
			}
			g.fillPolygon(x, y, x.length);
			// The arc start follows the angle in degrees and is negated because drawArc counts
			// counterclockwise while the rotation turns clockwise on screen. The second arc is
			// offset by 180 degrees.
			int a = (int) (110+angle*180/Math.PI+0.5);
			g.drawArc(3,3,10,10,360-a, 140);
			transform.setToIdentity();
			transform.concatenate(AffineTransform.getRotateInstance(angle, c, c));
			transform.transform(src, 0, dst, 0, src.length/2);
			for (int i=0; i<(dst.length/2); i++) {
				x[i] = (int) (dst[2*i]+0.5f);
				y[i] = (int) (dst[2*i+1]+0.5f);
			}
			g.fillPolygon(x, y, x.length);
			a = (int) (290+angle*180/Math.PI+0.5);
			g.drawArc(3,3,10,10,360-a, 140);
			g.setTransform(old);
			// Wrapping by a full turn keeps the angle near the range -PI..PI.
			if (angle > Math.PI) {
				angle -= 2*Math.PI;
			}
		}
	}
}
