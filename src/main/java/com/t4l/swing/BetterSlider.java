package com.t4l.swing;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * A JSlider whose thumb jumps straight to where the user presses on the track,
 * rather than moving one block toward it.
 */
public class BetterSlider extends JSlider {
	private static final long serialVersionUID = 1L;

	public BetterSlider(int min, int max) {
		// Starts in the middle. Example: 0 to 100 starts at 50.
		this(HORIZONTAL, min, max, (min + max) / 2);
	}

	public BetterSlider(int min, int max, int value) {
		this(HORIZONTAL, min, max, value);
	}

	public BetterSlider(int orientation, int min, int max, int value) {
		super(orientation, min, max, value);
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				// Only a BasicSliderUI maps a position to a value. Other UIs keep their own
				// behaviour.
				if (!isEnabled() || !(getUI() instanceof BasicSliderUI))
					return;
				BasicSliderUI ui = (BasicSliderUI) getUI();
				// Example: on a 0 to 100 slider, a press within 5 of the current value is left to
				// the thumb.
				int v = getOrientation() == HORIZONTAL ? ui.valueForXPosition(e.getX()) : ui.valueForYPosition(e.getY());
				// a press near the current value is on the thumb, which the UI drags
				if (Math.abs(v - getValue()) * 20 > getMaximum() - getMinimum())
					setValue(v);
			}
		});
	}
}
