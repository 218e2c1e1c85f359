/*
 * Maps Delete, Backspace and Clear key presses on a VisualTree to deleteSelection. An
 * IllegalArgumentException is printed through ErrorManager instead of propagating.
 */
package com.t4l.visual.swing;

import com.t4l.error.ErrorManager;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

final class VisualTreeKeyAdapter extends KeyAdapter{
	final VisualTree tree;

	VisualTreeKeyAdapter(VisualTree tree){
		this.tree = tree;
	}
	
	public void keyPressed(KeyEvent e){
		int keyCode = e.getKeyCode();
		if((keyCode == KeyEvent.VK_DELETE) || (keyCode == KeyEvent.VK_BACK_SPACE) || (keyCode == KeyEvent.VK_CLEAR)){
			try{
				if(tree.deleteSelection()){
				}
				// Consumed whether or not the delete succeeded. It is not consumed if the
				// exception fires.
				e.consume();
			}catch(IllegalArgumentException iae){
				ErrorManager.println(iae);
			}
		}
	}
}
