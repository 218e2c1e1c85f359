/*
 * Plays a named transition between two images as an animation whose frame count and frame lengths
 * come from an fps rate, a duration and an end delay. Subclasses supply the pair of images for
 * each frame. paint turns the frame number into a progress from 0 to 1 and hands drawing to
 * TransitionManager, wrapping every frame in its own prepareTransition and finishedTransition
 * calls. When endDelay is set, the first and last frames are held longer. main opens a demo window
 * for choosing a transition and an option on two gradient images.
 */
package com.t4l.transition;

import com.t4l.animation.Animation;
import com.t4l.audio.AudioTrack;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.AnimationPanel;
import com.t4l.visual.VisualComponent;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JComboBox;
import javax.swing.JFrame;

/**
* A <code>TransitionAnimation</code> is an {@link Animation Animation} that
* renders a named transition from one image to another.
*/
public abstract class TransitionAnimation implements Animation
{
	Dimension size;
	String transitionName;
	String transitionOption;
	float transitionDuration;
	
	public static void main(String[] args)
	{
		// The managers are initialized before anything below asks TransitionManager for names or
		// options.
		FileManager.initialize("Test");
		PreferenceManager.initialize("Test.pref", "Test2.pref");
		
		ImageUtilities.initialize(true);
		TransitionManager.initialize();
		
		final BufferedImage bi1 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		final BufferedImage bi2 = new BufferedImage(100, 100, BufferedImage.TYPE_INT_ARGB);
		
		Graphics2D g = bi1.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.red, 0, 100, Color.yellow));
		g.fillRect(0, 0, 100, 100);
		g.dispose();
		
		g = bi2.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.blue, 100, 0, Color.green));
		g.fillRect(0, 0, 100, 100);
		g.dispose();
		
		final JComboBox transitions = new JComboBox();
		final JComboBox options = new JComboBox();
		final AnimationPanel panel = new AnimationPanel(null, true, true);
		
		// Choosing a transition refills the option list and starts a new animation. That animation
		// uses the selected option, or an empty option when the transition offers none.
		transitions.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				String name = transitions.getSelectedItem().toString();
				String[] optionNames = TransitionManager.getOptions(name);
				options.removeAllItems();
				
				for (int i = 0; i < optionNames.length; i++)
				{
					options.addItem(optionNames[i]);
				}
			
				String option = (String)options.getSelectedItem();
				if (option == null)
				{
					option = "";
				}
				
				panel.setAnimation(new BasicTransitionAnimation(bi1, bi2, 
						transitions.getSelectedItem().toString(), 
						option, 
						5, 2));
				panel.start();
			}
		});
		
		options.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				String option = (String)options.getSelectedItem();
				if (option == null)
				{
					option = "";
				}
				panel.setAnimation(new BasicTransitionAnimation(bi1, bi2, 
						transitions.getSelectedItem().toString(), 
						option, 
						5, 2));
				panel.start();
			}
		});
		
		String[] names = TransitionManager.getNames(false);
		for (int i = 0; i < names.length; i++)
		{
			transitions.addItem(names[i]);
		}

		JFrame frame = new JFrame();

		frame.getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0; c.gridy = 0;
		c.weightx = 1; c.weighty = 0;
		frame.getContentPane().add(transitions, c);
		c.gridy++;
		frame.getContentPane().add(options, c);
		c.gridy++; 
		c.weighty = 1;
		frame.getContentPane().add(panel, c);
		
		frame.pack();
		frame.show();
	}
	
	String name = "Untitled";
	float endDelay;

	/**
	 * fps is read from preferences, with a default of 24, when the instance is created. setFps
	 * replaces it, and the frame count, frame lengths and preferred time scale all follow it.
	 */
	int fps = PreferenceManager.roaming.getInt("Frames.transitionRate", 24);

	public TransitionAnimation(Dimension size, String transitionName, String transitionOption, float transitionDuration, float endDelay)
	{
		// The size is cloned so later changes to the caller's Dimension do not resize this
		// animation.
		this.size = (Dimension)size.clone();
		this.transitionName = transitionName;
		this.transitionOption = transitionOption;
		this.transitionDuration = transitionDuration;
		this.endDelay = endDelay;
		
		// A null or empty option is left out of the display name.
		if (transitionOption == null || transitionOption.length() <= 0)
		{
			setName(transitionName + " " + TransitionManager.strings.get("TransitionAnimation.Transition"));
		}
		else
		{
			setName(transitionName + " " + transitionOption + " " + 
				TransitionManager.strings.get("TransitionAnimation.Transition"));
		}
	}

	/**
	* @see com.t4l.animation.Animation#canAdjustFps
	*/
	public boolean canAdjustFps()
	{
		return true;
	}

	/**
	* @see com.t4l.animation.Animation#getAudioTrack
	*/
	public AudioTrack getAudioTrack(int index)
	{
		return null;
	}
	
	/**
	* @see com.t4l.animation.Animation#getAudioTrackCount
	*/
	public int getAudioTrackCount()
	{
		return 0;
	}

	/**
	* @see com.t4l.animation.Animation#getFrameCount
	*/
	public int getFrameCount()
	{
		// Two extra frames are added only when endDelay is positive: fps 24, duration 2 and
		// endDelay 5 give 2 + 48 = 50 frames.
		int endFrames = endDelay > 0 ? 2 : 0;
		return (int)(endFrames + fps * transitionDuration);
	}
	
	/**
	* @see com.t4l.animation.Animation#getFrameLength
	*/
	public int getFrameLength(int frame, int scale)
	{
		// The first and last frames last endDelay times scale, rounded: endDelay 5 at scale 600
		// gives 3000.
		if (endDelay != 0 && (frame == 0 || frame == getFrameCount() - 1))
		{
			return (int)((endDelay * scale) + 0.5f);
		}
		else
		{
			// Other frames last scale / fps rounded up: scale 600 at 24 fps gives exactly 25,
			// while scale 1000 gives 41 with a remainder and so returns 42.
			int frameLength = scale / fps;
			if (frameLength * fps == scale)
			{
				return frameLength;
			}
			return frameLength + 1;
		}
	}

	/**
	* @see com.t4l.animation.Animation#getHeight
	*/
	public int getHeight()
	{
		return size.height;
	}
	
	/**
	* @see com.t4l.animation.Animation#getLength
	*/
	public double getLength()
	{
		// The end delay is counted once for each end, matching the two held frames.
		return transitionDuration + (2 * endDelay);
	}
	
	/**
	* @see com.t4l.animation.Animation#getName
	*/
	public String getName()
	{
		return name;
	}

	/**
	* @see com.t4l.animation.Animation#getPreferredTimeScale
	*/
	public int getPreferredTimeScale()
	{
		return fps;
	}

	/**
	* @see com.t4l.animation.Animation#getWidth
	*/
	public int getWidth()
	{
		return size.width;
	}

	/**
	* @see com.t4l.animation.Animation#isFrameAlphaEnabled
	*/
	public boolean isFrameAlphaEnabled(int frame)
	{
		return true;
	}

	/**
	* @see com.t4l.animation.Animation#isRenameable
	*/
	public boolean isRenameable()
	{
		return true;
	}

	/** 
	* Return the images to transition between at the given frame.
	*/
	public abstract BufferedImage getImage1(int frame);
	public abstract BufferedImage getImage2(int frame);
	
	/**
	* @see com.t4l.animation.Animation#paint
	*/
	public Rectangle[] paint(Graphics2D g, int frame)
	{
		// Progress runs from 0 at frame 0 to 1 at the last frame. With 50 frames, frame 25 maps to
		// 25 / 49, about 0.51, and the held end frames show progress 0 and 1.
		float progress = frame / (getFrameCount() - 1f);
		
		BufferedImage bi1 = getImage1(frame);
		BufferedImage bi2 = getImage2(frame);

		g.setRenderingHints(VisualComponent.qualityHints);

		if (bi1 != null && bi2 != null)
		{
			// The Clear composite wipes the target to transparent first. SrcOver is then restored
			// so the transition composites normally.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, bi1.getWidth(), bi1.getHeight());
			g.setComposite(AlphaComposite.SrcOver);
			
			// Each frame gets its own prepareTransition and finishedTransition pair and passes
			// redrawEntireImage as true, rather than relying on a preceding frame having been
			// painted.
			TransitionManager.prepareTransition(transitionName, transitionOption, size);
			TransitionManager.paintTransition(g, 
					bi1, 
					bi2, 
					transitionName, 
					transitionOption, 
					progress, 
					true);
			TransitionManager.finishedTransition(transitionName, transitionOption, size);
			
			return new Rectangle[] { new Rectangle(0, 0, size.width, size.height) };
		}
		else
		{
			// A missing image from a subclass is reported as a RuntimeException naming the frame.
			throw new RuntimeException("At least one image for frame " + frame + " was null.");
		}
	}

	/**
	* @see com.t4l.animation.Animation#setFps
	*/
	public void setFps(int fps)
	{
		this.fps = fps;
	}

	/**
	* @see com.t4l.animation.Animation#setName
	*/
	public boolean setName(String newName)
	{
		// When the new name equals the current one, this returns false and changes nothing. A null
		// newName is stored, since equals returns false for null.
		if (name.equals(newName))
		{
			return false;
		}
		name = newName;
		return true;
	}
}
