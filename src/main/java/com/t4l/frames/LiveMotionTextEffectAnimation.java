/*
 * Animation that plays a text effect over a sequence of canvases at a fixed 24 frames per second.
 * The constructor copies the canvas array and sums the canvases' durations. paint maps a frame to
 * a progress from 0 to 1 and picks the canvas whose share of that total covers it. It paints that
 * canvas uncached, then paints its members in order, with the text box replaced by the effect at
 * that progress. The size comes from the text box's canvas scaled by the transform set with
 * setTransform.
 */
package com.t4l.frames;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.text.effects.TextEffectManager;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

class LiveMotionTextEffectAnimation implements Animation
{
	VisualCanvas[] canvases;
	String effectName;
	String effectOptions;
	float duration;
	VisualTextBox theTextBox;

	float totalCanvasDuration = 0f;

	public LiveMotionTextEffectAnimation(VisualCanvas[] src, VisualTextBox textBox, String effectName, String effectOptions, float duration)
	{
		this.canvases = new VisualCanvas[src.length];
		System.arraycopy(src,0,canvases,0,src.length);
		this.theTextBox = textBox;
		this.effectName = effectName;
		this.effectOptions = effectOptions;
		this.duration = duration;

		for (int a=0;a<canvases.length;a++)
			totalCanvasDuration+=canvases[a].getDuration();		
	}

	public boolean canAdjustFps()
	{
		return false;
	}

	public AudioTrack getAudioTrack(int index)
	{
		return null;
	}

	public int getAudioTrackCount()
	{
		return 0;
	}

	/**
	 * Duration in seconds times 24, truncated; for example, 2.5 s gives 60 frames.
	 */
	public int getFrameCount()
	{
		return (int)(duration*24);
	}

	/**
	 * Each frame lasts one unit at timescale 24; any other timescale is rejected.
	 */
	public int getFrameLength(int which, int timescale)
	{
		if (timescale==24) return 1;
		
		throw new IllegalArgumentException("This animation will only run at 24 fps.  Illegal time scale: " + timescale);
	}

	/**
	 * Height of the text box's canvas times the transform's y scale, rounded to the nearest pixel.
	 */
	public int getHeight()
	{
		return (int)(0.5 + theTextBox.getCanvas().getHeight()*transform.getScaleY());
	}

	public double getLength()
	{
		return duration;
	}

	String name = "Untitled";

	public String getName()
	{
		return name;
	}

	public int getPreferredTimeScale()
	{
		return 24;
	}

	public int getWidth()
	{
		return (int)(0.5+theTextBox.getCanvas().getWidth()*transform.getScaleX());
	}

	AffineTransform transform = new AffineTransform();
	public void setTransform(AffineTransform t)
	{
		// Copied so that later changes to the caller's transform do not move the painting.
		transform = new AffineTransform(t);
	}

	public boolean isFrameAlphaEnabled(int frame)
	{
		return true;
	}

	public boolean isRenameable()
	{
		return true;
	}

	public Rectangle[] paint(Graphics2D g, int frame)
	{
		// Frame 0 maps to progress 0 and the last frame maps to 1; for example, frame 59 of 60
		// gives 1.0.
		float time = frame/(getFrameCount()-1f);

		float canvasTime = 0f;
		int currentCanvas = canvases.length-1;
		// With durations 1 and 3, the shares end at 0.25 and 1.0, so progress 0.2 picks canvas 0
		// and progress 0.5 picks canvas 1. Progress 1.0 exceeds neither share, so it keeps the
		// default last canvas. Setting a past the end stops the loop at the first match.
		for (int a=0;a<canvases.length;a++)
		{
			canvasTime+=canvases[a].getDuration()/totalCanvasDuration;
			if (canvasTime>time)
			{
				currentCanvas=a;
				a=canvases.length;
			}
		}		

		VisualCanvas vc = canvases[currentCanvas];
		boolean wasCached = vc.isCached();
		// The canvas is painted uncached and is cached again afterwards only if it was cached
		// before.
		vc.uncache();

		// start with the clear background

		g.setTransform(transform);
		vc.paint(g,true,false);

		// now, the textbox

			boolean paintedTextEffect=false;
			for (int a=0;a<vc.getRealChildCount();a++)
			{
				VisualMember m = (VisualMember)vc.getChildAt(a);
				
				// A scroll pane is replaced by its first child, so a text box inside one is still
				// found.
				if (m instanceof VisualScrollPane) m = (VisualMember)((VisualScrollPane)m).getChildAt(0);

				if (m != theTextBox)
				{
					m.paint(g,false);
				}
				else
				{
					paintTextEffect(g,time);
					paintedTextEffect=true;
				}					
			}			
			
			// If the text box is not among the canvas members, the effect is painted last, on top
			// of them.
			if (!paintedTextEffect) paintTextEffect(g,time);
			if (wasCached) vc.cache();

			return new Rectangle[] {new Rectangle(0,0,getWidth(),getHeight())};
	}

	private void paintTextEffect(Graphics2D g, float progress)
	{
		TextEffectManager.paintTextEffect(g,theTextBox,effectName,effectOptions,progress);
	}

	public void setFps(int i)
	{
		// ALWAYS 24 FPS!!!
		throw new UnsupportedOperationException();
	}

	public boolean setName(String s)
	{
		// Returns false, with no change, when the name is the same.
		if (name.equals(s)) return false;

		name=s;
		return true;
	}
}
