package com.t4l.awt;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds timed points (x, y, timestamp) stored by a subclass. getPoints() interleaves x and y.
 */
public abstract class Vectorizer
{
	
	public Vectorizer (InputStream in)throws IOException, NumberFormatException
	{
		clear (in);
	}

	/** 
	 * Clears the current Vectorizer and populates this one with
	 * the points stated in the input String.
	 * @param s The string representing the points of this
	 * vectorizer to be.  Formatting examples follow.
	 * <br>
	 * Note: The Vector is <B>cleared</B> before
	 * the points are added.
	 * <p>
	 * The input String allows for a few different
	 * formatting types:
	 *
	 * <ul>
	 * <li> Points and time may be delimited by simple
	 * spaces.  Points themselves may be delimited by
	 * spaces, commas, and newline characters.<br>
	 * <i>ex.  x1,y1,t1 x2,y2,t2\nx3,y3,t3</i>
	 *
	 * <li> Points and time may be delmited by one comma
	 * with many tuplets possibly converted onto multiple
	 * lines.  All tuplets of spaces, commas, and newlines
	 * will be considered delimiters.
	 * <br><i>ex. x1,y1,t1
	 * <br>x2,y2,t2</i>
	 *
	 * <li> Any combination of the above.
	 * </ul>
	 */
	protected void clear (String s) throws NumberFormatException
	{
		clear();
		// Tokens are read three at a time, so a count that is not a multiple of three throws
		// NoSuchElementException. Tabs do not separate tokens.
		StringTokenizer t = new StringTokenizer (s.trim(), ", \n");
		while (t.hasMoreTokens())
		{
			addPoint (Float.parseFloat (t.nextToken().trim()), 
					Float.parseFloat(t.nextToken().trim()), 
					Long.parseLong (t.nextToken().trim()));
		}
	}
	/** 
	 * Clears the current Vectorizer and populates this one with
	 * the points stated in the input stream.  The input
	 * <b>must</b> be formatted as points separated by 3 comma
	 * delimited arguments of xVal, yVal, timestamp on separate
	 * lines.
	 */
	protected void clear (InputStream in) throws IOException, NumberFormatException
	{
		// Uses the platform default charset.
		BufferedReader br = new BufferedReader (new InputStreamReader (in));
		StringTokenizer t;
		String s = br.readLine();
		String masterString = "";
		while (s != null)
		{
			masterString += s + "\n";
			t = new StringTokenizer(s.trim(), ", ");
			// These points are discarded when clear(String) clears and reparses the joined text.
			// This pass still requires every line, including blank ones, to hold three values.
			addPoint (Float.parseFloat (t.nextToken()), 
					Float.parseFloat(t.nextToken()), 
					Long.parseLong (t.nextToken()));
			s = br.readLine();
		}
		clear (masterString.trim());
	}
	
	public void output (OutputStream out, String offset)
	{
		if (out instanceof PrintStream)
		{
			PrintStream p = (PrintStream) out;
			float[] f = getPoints();
			long[] t = getTimes();
			
			for (int a = 0; a < t.length; a++)
			{
				// Writes one "offset x,y,t" line per point. A whitespace offset still reads back
				// with clear(InputStream).
				p.println (offset + f[a*2] + "," + f[(a*2)+1] + "," + t[a]);
			}
		}
		else
		{
			output (new PrintStream(out), offset);
		}
		
	}
	
	public Vectorizer()
	{
	
	}
	
	public Vectorizer (Vectorizer v)
	{
		float[] f = v.getPoints();
		long[] t = v.getTimes();
		
		for (int a = 0; a < t.length; a++)
		{
			// Runs during superclass construction, so the subclass's addPoint() must work before
			// its own field initializers have run. The same holds for clear() in the stream
			// constructor.
			addPoint (f[(a*2)+0], f[(a*2)+1], t[a]);
		}
	}
    
    public abstract void setPoint (int i, float x, float y, long t);
	public Point2D getPoint(int i)
	{
		float[] p = getPoints();
		return new Point2D.Float (p[(i*2)], p[(i*2)+1]);
	}

	public abstract void translate (float dx, float  dy, boolean wrap); 
	
	public abstract int addPoint (float x, float y, long t);
	
	public int addPoint (float x, float y)
	{
		return addPoint (x, y, System.currentTimeMillis());
	}

	public abstract void removePoint ();
	
	public abstract Shape getShape();

	protected Vector listeners;
	public void addChangeListener (ChangeListener c)
	{
		if (listeners == null)
		{
			listeners = new Vector();
		}

		// Adding the same listener twice has no effect.
		if (listeners.contains(c) == false)
		{
			listeners.add(c);
		}
	}
	public void removeChangeListener (ChangeListener c)
	{
		if (listeners == null) return; 

		listeners.remove (c);
	}
	protected void fireChangeListeners()
	{
		if (listeners == null) return;

		ChangeListener c;
		// A failing listener is logged and does not stop the rest. Each listener gets its own
		// event.
		for (int a = 0; a < listeners.size(); a++)
		{
			c = (ChangeListener) listeners.get(a);
			try
			{
				c.stateChanged (new ChangeEvent (this));
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

    public synchronized float[] getPoints()
	{
        return getPoints (new float[2 * size()], 0);
    }

    
	public synchronized long[] getTimes()
	{
		return getTimes (new long[size()], 0);
	}

	public abstract long[] getTimes(long[] times, int offset);
	
	public abstract int size();
	public abstract float[] getPoints(float[] i, int offset);
	
	/**
	 * Returns a Polygon2D built directly from the points
	 * of this Vectorizer.
	 */
	
	public Polygon2D getUnvectorizedShape()
	{
		// Relies on the subclass returning a filled array when given a null buffer.
		float[] f = getPoints(null, 0);
		Polygon2D p = new Polygon2D.Float();
		for (int a = 0; a < f.length; a+=2)
		{
			p.addPoint(f[a], f[a+1]);
		}
		return p;
	}
	public abstract void clear();
}
