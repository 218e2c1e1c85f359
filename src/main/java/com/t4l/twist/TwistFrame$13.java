package com.t4l.twist;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class TwistFrame$13
extends AbstractAction
{
	final TwistFrame frame;

	TwistFrame$13(TwistFrame frame) {
		this.frame = frame;
	}

	public void actionPerformed(ActionEvent e)
	{
		// Deletes the selection; passes false, the same as the toolbar delete action.
		this.frame.delete(false); } 
	}
