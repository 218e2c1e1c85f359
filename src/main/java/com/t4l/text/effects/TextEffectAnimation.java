package com.t4l.text.effects;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.awt.Paintable;
import com.t4l.image.BufferedImagePaintable;
import com.t4l.visual.VisualTextBox;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Animation that paints a text effect on an image.
 * @see TextEffectManager
 */
public class TextEffectAnimation implements Animation  {
	
	int fps = 24;
	float duration;
	VisualTextBox textBox;
	Paintable background;
	Paintable foreground;
	String effectName;
	String effectOption;
	
	public TextEffectAnimation(BufferedImage background,
								  VisualTextBox textBox,
								  String effectName,
								  String effectOption,
								  float duration) {
		// There is no foreground.
		this(background, null, textBox, effectName, effectOption, duration);
	}
	public TextEffectAnimation(BufferedImage background,
							   BufferedImage foreground,
							   VisualTextBox textBox,
							   String effectName,
							   String effectOption,
							   float duration) {
		
		if (background != null) {
			setBackground(new BufferedImagePaintable(background));
		}
		
		if (foreground != null) {
			setForeground(new BufferedImagePaintable(foreground));
		}
		
		if (textBox == null) {
			throw new NullPointerException();
		}
		
		// The canvas is required because the frame size comes from it.
		if (textBox.getCanvas() == null) {
			throw new NullPointerException();
		}
		
		this.textBox = textBox;
		this.effectName = effectName;
		this.effectOption = effectOption;
		this.duration = duration;
	}
	
	/**
	 * Sets the background graphic for the animation.
	 */
	public void setBackground(Paintable paintable) {
		this.background = paintable;
	}
	
	/**
	 * Sets the foreground graphic for the animation.
	 */
	public void setForeground(Paintable paintable) {
		this.foreground = paintable;
	}
	
	/**
	 * When true, the frame rate can be adjusted.
	 */
	public boolean canAdjustFps() {
		return true;
	}
	
	/**
	 * Returns the audio track with index i.
	 */
	public AudioTrack getAudioTrack(int i) {
		return null;
	}
	
	/**
	 * Returns the number of audio tracks in the animation.
	 */
	public int getAudioTrackCount() {
		return 0;
	}
	
	/**
	 * Returns the number of frames in the animation.
	 */
	public int getFrameCount() {
		// Rounds duration times fps to a whole frame count: 1.0 s at 24 fps gives 24.
		int frames = (int)(duration*fps+.5f);
		// This compares frames*fps with duration, not frames with duration*fps, so it is false for
		// most values and one frame is added.
		if (frames*fps == duration) return frames;
		else return frames+1;
	}
	
	/**
	 * Returns the length of the frame in timescale units.
	 *
	 * @param frameIn
	 * @param timescale
	 * @return the length of the frame, truncated to a whole number.
	 *         If the length of the frame is less than zero, the length of the
	 *         frame is set to one.
	 */
	public int getFrameLength(int frameIn, int timescale) {
		// At the native frame rate each frame is exactly one unit long.
		if (timescale == fps) return 1;
		
		double sum=0;
		double incr = 1/(double)fps;
		int intSum = 0;
		// Recursive with no memo, so frame n costs on the order of 2^n calls.
		for (int i=0;i<frameIn;i++) {
			sum+=incr;
			intSum += getFrameLength(i,timescale);
		}
		// The frame's ideal end time minus the whole units already used, so rounding errors are
		// carried into this frame.
		double len = sum+incr-((double)intSum/(double)timescale);
		int count = (int)(len*timescale);
		// A negative length is clamped to 1; a zero length is returned as 0.
		if (count < 0) return 1;
		else return count;
	}
	
	/**
	 * Returns the height of the animation frame.
	 */
	public int getHeight() {
		if (textBox.getCanvas() == null) return 1;
		return (int)(.5 + textBox.getCanvas().getHeight() * transform.getScaleY());
	}
	
	public double getLength() {
		return duration;
	}
	
	String name = "Untitled";
	public String getName() {
		return name;
	}
	
	public int getPreferredTimeScale() {
		return fps;
	}
	
	/**
	 * Returns the width of the animation frame.
	 */
	public int getWidth() {
		if (textBox.getCanvas() == null) return 1;
		return (int)(.5+textBox.getCanvas().getWidth() * transform.getScaleX());
	}
	
	/**
	 * Returns true if the frame has alpha.
	 */
	public boolean isFrameAlphaEnabled(int frame) {
		return true;
	}
	
	public boolean isRenameable() {
		return false;
	}
	
	/**
	 * Applied to the text effect only; background and foreground are painted without it.
	 */
	AffineTransform transform = new AffineTransform();
	
	public void setTransform(AffineTransform newTransform) {
		// Copies the values, so later changes to the argument do not affect this animation.
		transform.setTransform(newTransform);
	}
	
	/**
	 * Paints the specified frame in the animation
	 *
	 * @param g
	 * @param frame
	 * @return an array of the rectangles that have been modified in the frame being painted.
	 */
	public Rectangle[] paint(Graphics2D g, int frame) {
		
		paintBackground(g, frame);
		
		// Maps the first frame to 0 and the last to 1; a one-frame animation divides by zero and
		// gives NaN or infinity.
		float time = frame/(float)(getFrameCount()-1);
		
		AffineTransform oldT = g.getTransform();
		g.transform(transform);
		TextEffectManager.paintTextEffect(g, textBox, effectName, effectOption, time);
		g.setTransform(oldT);
		
		paintForeground(g, frame);
		
		// The whole frame is reported as changed every time.
		return new Rectangle[] { new Rectangle(0,0,getWidth(), getHeight()) };
	}
	
	/**
	 * Sets the frames per second.
	 */
	public void setFps(int fps) {
		this.fps = fps;
	}
	
	/**
	 * Sets the animation name.  Returns true if the name changed.
	 */
	public boolean setName(String newName) {
		// A null name throws here.
		if (name.equals(newName)) return false;
		name = newName;
		return true;
	}
	
	public void paintBackground(Graphics2D g, int frame) {
		if (background != null) {
			background.paint(g, true);
		}
	}
	
	public void paintForeground(Graphics2D g, int frame) {
		if (foreground != null) {
			foreground.paint(g, true);
		}
	}
}
