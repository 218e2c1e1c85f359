/*
 * Deletes the selected rows of a VectorTable when Delete or Backspace is pressed, but only while
 * the table's deletable flag is set.
 */
package com.t4l.swing;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class VectorTableKeyListener extends KeyAdapter {

	final VectorTable table;

	VectorTableKeyListener (VectorTable table) {
		this.table=table;
		}

	public void keyPressed (KeyEvent e) {
		if (table.deletable && ((e.getKeyCode ()==KeyEvent.VK_DELETE) || 
				(e.getKeyCode ()==KeyEvent.VK_BACK_SPACE))) {
			int [] i=table.getSelectedRows ();
			table.deleteKey (i);
			}
		}

	}
