package com.t4l.swing;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;

import org.junit.Test;

public class FloatTextFieldTest {

	/** The down arrow with constrained steps goes to the next lower multiple, below zero too. */
	@Test
	public void downArrowStepsToTheLowerMultiples() {
		FloatTextField f = new FloatTextField(5, -10, 10);
		f.setStepSize(5);
		f.setConstrainingSteps(true);
		f.setFloat(7);
		KeyEvent down = new KeyEvent(f, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED);
		// With step 5 and constraining on, 7 goes to the multiple 5, not to 7 − 5 = 2; from a
		// multiple it drops a whole step, through 0 to −5.
		f.downArrow(down);
		assertEquals(5f, f.getFloat(), 0);
		f.downArrow(down);
		assertEquals(0f, f.getFloat(), 0);
		f.downArrow(down);
		assertEquals(-5f, f.getFloat(), 0);
	}
}
