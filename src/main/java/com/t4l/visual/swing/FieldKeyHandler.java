/*
 * Pressing Enter in the list's rename field saves the new name through saveName; Escape hides the
 * field through abortName without saving.
 */
package com.t4l.visual.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class FieldKeyHandler extends KeyAdapter
{
	final VisualList list;
	
	FieldKeyHandler(VisualList visualList)
	{
		list = visualList;
	}
	
	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode()==KeyEvent.VK_ENTER) {
			list.saveName();
		} else if (e.getKeyCode()==KeyEvent.VK_ESCAPE) {
			list.abortName();
		}
	}
}
