/*
 * A vertical panel that edits a gradient of several color stops. The parallel arrays colors and
 * weights hold the stops, kept sorted by weight, and each stop has a Knob child that
 * verticalLayout places at that stop's weight. Methods that change the weights or the number of
 * stops call correctPositions, which re-sorts both arrays and then calls correctLayout so that
 * knob count and knob positions match. Painting draws a rounded border and fills it with a
 * top-to-bottom GradientPaintExt. Knobs report clicks through setSelectedIndex, and registered
 * ChangeListeners are notified by setSelectedIndex, setColor and setWeight.
 */
package com.t4l.swing;

import com.sun.glf.goodies.GradientPaintExt;
import com.t4l.Tech4Learning;
import com.t4l.awt.VerticalConstraint;
import com.t4l.awt.VerticalLayout;
import com.t4l.border.RoundedBorder;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class GradientColorChooser extends JPanel
{

	
	/**
	 * Two weights closer than this count as equal: setWeight rejects such a weight, and
	 * getIndexOfWeight never tries a looser tolerance.
	 */
	private static double MIN_TOLERANCE = .0001;
	
	/**
	 * Created on the first addChangeListener; removeChangeListener and fireChangeListeners treat
	 * null as having no listeners.
	 */
	protected Vector listeners;;
	public void addChangeListener(ChangeListener c)
	{
		if(listeners == null)
			listeners = new Vector();
		listeners.add(c);
	}
	public void removeChangeListener(ChangeListener c)
	{
		if(listeners == null)
			return;
		listeners.remove(c);
	}
	
	
	
    /**
     * Parallel to weights: colors[i] sits at weights[i], where 0 is the top of the strip and 1 the
     * bottom. After correctPositions the weights are ascending and knob i stands for stop i.
     */
    protected Color[] colors = {Color.red, Color.blue};
    protected float[] weights = {0f, 1f};
    
    /**
     * -1 means no stop is selected; any other value is an index into colors, weights and the child
     * knobs.
     */
    protected int selectedIndex = -1;
    
    public GradientColorChooser(Color color1, Color color2)
    {
    	this();
    	// this() has already sorted the default weights {0, 1}, so color1 becomes the weight-0
    	// (top) stop and color2 the weight-1 (bottom) stop.
    	colors[0] = color1;
    	colors[1] = color2;
    }
    
    
    /**
     * Each knob's VerticalConstraint is registered with this layout, and Knob.setWeight changes
     * that constraint's alignment.
     */
    VerticalLayout verticalLayout = new VerticalLayout(new Dimension(30, 200), 0.8f);
    public GradientColorChooser()
    {
    	setLayout(verticalLayout);
        // Creates one knob for each default stop.
        correctPositions();
    }
    
    RoundedBorder border = new RoundedBorder(new Color(243, 243, 243), null, new Color(117, 117, 117), 4
    );
    
    /**
     * Kept in the same order as the child components, so knobs.get(a), getComponent(a) and
     * weights[a] all refer to the same stop.
     */
    Vector knobs;

    
    
    public void paintComponent(Graphics g)
	{
    	super.paintComponent(g);
    	  if(true)
          {
          	Color c = this.getBackground();
          	if(c==null)
          		c = UIManager.getColor("Panel.background");
    		g.setColor(c);
    		g.fillRect(0,0,this.getWidth(), this.getHeight());
          }
    	
    	
    	
		// Uses the copies from the getters, because mutators replace the arrays rather than edit
		// them in place.
		Color[] colors = getColors();
		float[] weights = getWeights();
		// Drops the first weight, so weights {0, .5, 1} become intervals {.5, 1}, passed with all
		// three colors to a paint running from y 0 to the full height.
		float[] intervals = new float[weights.length - 1];
		System.arraycopy(weights, 1, intervals, 0, weights.length - 1);
		GradientPaintExt p = new GradientPaintExt(0, 0, 0, getHeight(), intervals, colors);
		Graphics2D g2 = (Graphics2D) g;
		
		
		float x = 0, y = 0, width = getWidth(), height = getHeight();
		
		// The fill is inset by the border insets and by 3 more pixels at top and bottom, so it
		// stays inside the border drawn at y 2 with height getHeight() - 4.
		Insets i = border.getBorderInsets(this);
		x += i.left;
		width -= (i.left + i.right);
		y += i.top;
        height -= (i.top + i.bottom);
        y += 3;
        height -= 6;
        
        // The border is drawn 30 pixels wide, which matches the 30-pixel width given to
        // verticalLayout.
        border.paintBorder(this, g, 0, 2, 30, getHeight() - 4);
        
		g2.setPaint(p);
        g2.fill(new Rectangle2D.Float(x + 2, y - 2, 26 - i.left - i.right, height));
	}
    
    public Color[] getColors()
    {
    	// Returns a copy, so a caller that edits the result does not change the chooser.
    	Color[] c = new Color[colors.length];
    	System.arraycopy(colors, 0, c, 0, colors.length);
    	return c;
    }

    public float[] getWeights()
    {
    	float[] f = new float[weights.length];
    	System.arraycopy(weights, 0, f, 0, weights.length);
    	return f;
    }

    
    /**
     * Sorts the weights ascending and moves the colors to match. For each sorted weight,
     * getIndexOfWeight finds its index in the still-unsorted array, and the color at that index
     * goes into the new slot. Example: weights {0, 1, .5} with {red, blue, green} become {0, .5,
     * 1} with {red, green, blue}. This needs distinct weights, which setWeight and addColor
     * enforce.
     */
    private void correctPositions()
    {

        Color[] c = new Color[colors.length];
        float[] t = new float[weights.length];
        System.arraycopy(weights, 0, t, 0, weights.length);
        Arrays.sort(t);
        for(int a = 0; a < t.length; a++)
            {
            float f = t[a];
            int i = getIndexOfWeight(t[a]);
            c[a] = colors[i];
            }
        // The arrays are assigned only after the loop, because getIndexOfWeight reads the old
        // weights.
        colors = c;
        weights = t;
        correctLayout();
    }
    
    private void correctLayout()
    {
        // Adds knobs until there is one per weight; a new knob starts at alignment 0 and gets its
        // real weight in the loop below.
        while(getComponentCount() < weights.length)
            {
            if(knobs == null)
                knobs = new Vector();
            VerticalConstraint c = new VerticalConstraint(0f);
    
            Knob knob = new Knob(this, c);
            verticalLayout.addLayoutComponent(knob, c);
            knobs.add(knob);
            
            add(knob, c);
            
            }
        // Removes surplus knobs from the end. Every remaining knob is repositioned below, so which
        // knob is removed does not matter.
        while(getComponentCount() > weights.length)
        {
        	knobs.remove(getComponent(getComponentCount() - 1));
        	remove(getComponent(getComponentCount() - 1));
        }
        for(int a = 0; a < weights.length; a++)
        	((Knob)knobs.get(a)).setWeight(weights[a]);
    	
    }
    
    /**
     * Tries an exact match first. Failing that, it tries tolerances starting at MIN_TOLERANCE
     * squared and growing tenfold while they stay below MIN_TOLERANCE, so the tightest matching
     * tolerance wins. Returns -1 if nothing is close enough.
     */
    private int getIndexOfWeight(float w)
    {
        for(int a = 0; a < weights.length; a++)
            if(weights[a] == w)
                return a;
        
        // no exact match: retry with progressively looser tolerances
        for(double accuracy = MIN_TOLERANCE * MIN_TOLERANCE; accuracy < MIN_TOLERANCE; accuracy *= 10)
	        for(int a = 0; a < weights.length; a++)
	            if(Math.abs(weights[a] - w) < accuracy)
	                return a;
        return -1;
    }
    
    public int getColorCount()
    {
        return colors.length;
    }
    /**
     * Notifies listeners only when the new color differs by equals. The weights do not change, so
     * nothing is re-sorted.
     */
    public void setColor(int i, Color c)
    {
        boolean changed = !colors[i].equals(c);
        colors[i] = c;
        if(changed)
        	fireChangeListeners();
    }
    public Color getColor(int i)
    {
        return colors[i];
    }
    public float getWeight(int i)
    {
        return weights[i];
    }
    /**
     * Throws before changing anything if w is within MIN_TOLERANCE of another stop, which keeps
     * the weights distinct. It then re-sorts and returns the stop's new index, which can differ
     * from i. Example: with weights {0, .5, 1}, setWeight(0, .7) gives {.5, .7, 1} and returns 1.
     */
    public int setWeight(int i, float w) throws IllegalArgumentException
    {
    	// Computed before weights[i] is overwritten.
    	boolean changed = Math.abs(weights[i] - w) > MIN_TOLERANCE;
        for(int a = 0; a < weights.length; a++)
            if(a!=i)
                if(Math.abs(w - weights[a]) < MIN_TOLERANCE)
                    throw new IllegalArgumentException("The color at index " + a + " of this color gradient already has a weight of " + weights[a] + ".  " +"You cannot make the color at index " + i + " have a weight of " + w);
        weights[i] = w;
        correctPositions();
        if(changed)
        	fireChangeListeners();
        return getIndexOfWeight(w);
    }
    /**
     * Removes stop i from both arrays, always leaving at least two stops. correctPositions then
     * drops the last knob and repositions the rest.
     */
    public void removeColor(int i)
    {
        if(getColorCount() <= 2)
            throw new IllegalStateException("There cannot be fewer than 2 colors in a gradient.");
        Color[] c = new Color[colors.length - 1];
        System.arraycopy(colors, 0, c, 0, i);
        System.arraycopy(colors, i + 1, c, i, colors.length - i - 1);
        colors = c;
        
        float[] f = new float[weights.length - 1];
        System.arraycopy(weights, 0, f, 0, i);
        System.arraycopy(weights, i + 1, f, i, weights.length - i - 1);
        weights = f;
        
        correctPositions();

    }
    /**
     * Appends the stop and then sorts, returning its sorted index. Example: adding green at .5 to
     * weights {0, 1} returns 1. Throws if getIndexOfWeight already matches newWeight within its
     * tolerance.
     */
    public int addColor(Color newColor, float newWeight) throws IllegalArgumentException
    {
        int i = getIndexOfWeight(newWeight);
        if(i != -1)
            throw new IllegalArgumentException("Illegal attempt to add a new entry to this color gradient: the color weight " + newWeight + " is already occupied by index " + i);
        
        Color[] c = new Color[colors.length + 1];
        System.arraycopy(colors, 0, c, 0, colors.length);
        colors = c;
        colors[colors.length - 1] = newColor;
        
        float[] f = new float[weights.length + 1];
        System.arraycopy(weights, 0, f, 0, weights.length);
        weights = f;
        weights[weights.length - 1] = newWeight;

        correctPositions();

        i = getIndexOfWeight(newWeight);
        if(i != -1)
            return i;
        else
            throw new RuntimeException("Could not retrieve the index of the new color.");
    }
    
    public void setSelectedIndex(int index)
    {
    	// Listeners are notified only on a real change; each knob's listener then repaints the
    	// knob if its selected state flipped.
    	boolean change = selectedIndex != index;
    	selectedIndex = index;
    	if(change)
    		fireChangeListeners();
    }

    /**
     * Each listener gets its own ChangeEvent with this chooser as its source, in the order the
     * listeners were added.
     */
    protected void fireChangeListeners()
    {
    	if(listeners == null)
    		return;
    	for(int a = 0; a < listeners.size(); a++)
    	{
    		((ChangeListener)listeners.get(a)).stateChanged(new ChangeEvent(this));
    	}
    }
    
    public int getSelectedIndex()
    {
    	return selectedIndex;
    }
    /**
     * A 12x12 marker for one stop. Its index among the chooser's children is its stop index; it
     * selects that stop on mouse press and paints fainter when selected or focused.
     */
    static class Knob extends JComponent
    {
    	VerticalConstraint c;
    	int knobWidth;
    	int knobHeight;
    	int id;
    	AffineTransform knobTransform;
    	/**
    	 * Used only to give each knob an id for toString; the image below is shared by all knobs.
    	 */
    	private static int knobCtr = 0;
        private static BufferedImage knobImage;
    	/**
    	 * The selected state at the last paint, which lets the change listener repaint only when
    	 * that state has changed.
    	 */
    	boolean wasSelected;
    	final GradientColorChooser chooser;
    	
    	public Knob(GradientColorChooser chooser, VerticalConstraint vc)
    	{
    		this.chooser = chooser;
    		knobWidth = 12;
    		knobHeight = 12;
    		wasSelected = false;
    		c = vc;
    		// Loads the shared image first, because the scale below is computed from its size.
    		getKnobImage();
    		
    		knobTransform = new AffineTransform();
    		// Scales the image to 12x12 whatever its pixel size.
    		knobTransform.scale((float)knobWidth / knobImage.getWidth(), (float)knobHeight / knobImage.getHeight());
    		
    		setMinimumSize(new Dimension(knobWidth, knobHeight));
            setPreferredSize(new Dimension(knobWidth, knobHeight));
            setMaximumSize(new Dimension(knobWidth, knobHeight));
    		id = knobCtr;
    		knobCtr++;
    		
    		setRequestFocusEnabled(true);
    		addFocusListener(new FocusListener()
    		{
    		   public void focusGained(FocusEvent e)
    		   {
    			   repaint();
    		   }
    		   public void focusLost(FocusEvent e)
    		   {
    			   repaint();
    		   }
    		});
    		addMouseListener(new MouseAdapter()
    		{
    			public void mousePressed(MouseEvent e)
    			{
    				requestFocus();
    				// Found by position among the chooser's children, which correctlayout keeps in
    				// sorted stop order.
    				int i = getIndexOfThisKnob();
    				chooser.setSelectedIndex(i);
    				repaint();
    			}
    		});
    		
    		chooser.addChangeListener(new ChangeListener()
    		{
				public void stateChanged(ChangeEvent e)
				{
					if(isSelected() != wasSelected)
						{
						repaint();
						}
				}
    		});

    	}
    
    	/**
    	 * Linear search of the chooser's children; returns -1 if this knob is not among them.
    	 */
    	final int getIndexOfThisKnob()
    	{
    		Container c = chooser;
    		for(int a = 0; a < c.getComponentCount(); a++)
    			if(c.getComponent(a)==this)
    				return a;
    		return -1;
    	}
    	public boolean isFocusTraversable()
    	{
    		return true;
    	}
    	public String toString()
    	{
    		return "[ Knob id " + id + " ]";
    	}
    	
    	public boolean isSelected()
    	{
    		if(getIndexOfThisKnob() == chooser.getSelectedIndex())
    			return true;
    		return false;
    	}
    	public void paintComponent(Graphics g)
    	{
            
            Graphics2D g2 = (Graphics2D)g;

            // Recorded so that the change listener can compare it later.
            wasSelected = isSelected();
            // After the knob is drawn, redrawing it with DST_OUT removes part of the alpha already
            // painted under the knob shape, making it fainter: .3 when selected and .1 when only
            // focused.
            if(wasSelected)
            {
                g2.drawImage(getKnobImage(), knobTransform, null);
                Composite old = g2.getComposite();
                AlphaComposite shadow = AlphaComposite.getInstance(AlphaComposite.DST_OUT, .3f);
                g2.setComposite(shadow);
                g2.drawImage(getKnobImage(), knobTransform, null);
                g2.setComposite(old);
    		}else
                if(hasFocus())
                {
                g2.drawImage(getKnobImage(), knobTransform, null);
                Composite old = g2.getComposite();
                AlphaComposite shadow = AlphaComposite.getInstance(AlphaComposite.DST_OUT, .1f);
                g2.setComposite(shadow);
                g2.drawImage(getKnobImage(), knobTransform, null);
                g2.setComposite(old);
    		}else
            {
                g2.drawImage(getKnobImage(), knobTransform, null);
            }


    	}
    	
        public BufferedImage getKnobImage()
        {
            // Loaded only once and shared by every knob.
            if(knobImage == null)
                knobImage = Tech4Learning.getImage("aquaknob.png");
            return knobImage;
        }

    	public void setWeight(float f)
    	{
    		// Stored in the constraint that verticalLayout uses to place this knob.
    		c.alignment = f;
    	}
    }
}
