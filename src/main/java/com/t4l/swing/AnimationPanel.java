package com.t4l.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

import com.t4l.animation.Animation;

/**
 * A component that plays an animation, each frame for its own length.
 */
public class AnimationPanel extends JComponent {
	private static final long serialVersionUID = 1L;

	Animation animation;
	boolean looping;
	boolean scaling;
	int frame = 0;
	Timer timer;

	/**
	 * @param animation the animation to play (may be null).
	 * @param looping whether the animation starts again when it ends.
	 * @param scaling whether the animation is scaled down to fit this panel.
	 */
	public AnimationPanel(Animation animation, boolean looping, boolean scaling) {
		this.looping = looping;
		this.scaling = scaling;
		// A one-shot timer. schedule() sets a fresh delay for each frame, since frames have their
		// own lengths, and that delay replaces the 100 ms given here.
		timer = new Timer(100, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				nextFrame();
			}
		});
		timer.setRepeats(false);
		setAnimation(animation);
	}

	public Animation getAnimation() {
		return animation;
	}

	/** Shows the first frame of another animation; <code>start()</code> plays it. */
	public void setAnimation(Animation a) {
		stop();
		animation = a;
		frame = 0;
		revalidate();
		repaint();
	}

	/** Plays the animation from its first frame. */
	public void start() {
		stop();
		frame = 0;
		repaint();
		// With one frame or none, there is nothing to schedule.
		if (animation != null && animation.getFrameCount() > 1)
			schedule();
	}

	public void stop() {
		timer.stop();
	}

	public boolean isPlaying() {
		return timer.isRunning();
	}

	void schedule() {
		int scale = animation.getPreferredTimeScale();
		// Frame lengths are in units of 1/scale seconds. Example: 3 units at scale 30 gives 100
		// ms. The minimum of 1 ms means a zero-length frame still advances.
		timer.setInitialDelay(Math.max(1, animation.getFrameLength(frame, scale) * 1000 / scale));
		timer.restart();
	}

	void nextFrame() {
		if (animation == null)
			return;
		if (frame + 1 < animation.getFrameCount()) {
			frame++;
		} else if (looping) {
			frame = 0;
		} else {
			// Past the last frame without looping, the timer is not rescheduled and the last frame
			// stays shown.
			return;
		}
		repaint();
		schedule();
	}

	public Dimension getPreferredSize() {
		if (isPreferredSizeSet() || animation == null)
			return super.getPreferredSize();
		return new Dimension(animation.getWidth(), animation.getHeight());
	}

	protected void paintComponent(Graphics g0) {
		if (isOpaque()) {
			g0.setColor(getBackground());
			g0.fillRect(0, 0, getWidth(), getHeight());
		}
		if (animation == null || animation.getFrameCount() == 0)
			return;
		Graphics2D g = (Graphics2D) g0.create();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		int w = animation.getWidth(), h = animation.getHeight();
		double scale = 1;
		if (scaling && w > 0 && h > 0)
			scale = Math.min(1, Math.min((double) getWidth() / w, (double) getHeight() / h));
		// Centred. A larger unscaled animation gets a negative offset and is cropped evenly on
		// both sides.
		g.translate((getWidth() - w * scale) / 2, (getHeight() - h * scale) / 2);
		g.scale(scale, scale);
		g.clipRect(0, 0, w, h);
		// Clamped in case the frame count is now smaller than the current frame.
		animation.paint(g, Math.min(frame, animation.getFrameCount() - 1));
		g.dispose();
	}
}
