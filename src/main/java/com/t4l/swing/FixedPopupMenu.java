/*
 * Extends a Swing popup menu whose constructors attach one shared listener that selects and arms
 * the first child on opening and clears the others. On Mac with an mrj.version starting with "3.",
 * setSelected also sets each menu item's armed and selected state by hand, so that only the chosen
 * item shows as selected.
 */
package com.t4l.swing;

import java.awt.Component;

import javax.swing.AbstractButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class FixedPopupMenu extends JPopupMenu {
    /**
     * Computed once from os.name containing "mac" in any case.
     */
    public static boolean usingMac =
	System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
	

    public FixedPopupMenu(){ 
			super();
			addPopupMenuListener( popupMenuListener);
		}
    public FixedPopupMenu(String label){ 
			super(label);
			addPopupMenuListener( popupMenuListener);
	}

		

    /**
     * The standard selection runs first; the manual loop then arms and selects the chosen item,
     * clears every other menu item and repaints.
     */
    public void setSelected (Component c) {
	super.setSelected(c);
		//on Mac with MRJ 3.x the armed and selected states are set by hand
		if (usingMac && System.getProperty("mrj.version", "").startsWith("3.")) {
			for (int i=0;i<getComponentCount();i++){
				Component c2=getComponent(i);

					//turn off selection
				if (c!=c2 && c2 instanceof JMenuItem) {
					((JMenuItem)c2).setArmed(false);
					((JMenuItem)c2).setSelected(false);
					}
				else {
				 	if (c==c2 && c2 instanceof JMenuItem) {
						((JMenuItem)c).setArmed(true);
						((JMenuItem)c2).setSelected(true);
						//turn on selection
					}
				}
			}
			repaint();
		}
	}



	//selects and arms the first item when the popup opens
	protected static PopupMenuListener popupMenuListener =
		new PopupMenuListener(){

			// The popup is taken from the event source, since one listener serves every instance.
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				JPopupMenu popup=(JPopupMenu)e.getSource();
				for (int i=0;i<popup.getComponentCount();i++){
					Component c=popup.getComponent(i);
					if (i==0){
						if (c instanceof AbstractButton) {
							((AbstractButton)c).setSelected(true);
						}
						if (c instanceof JMenuItem) {
							((JMenuItem)c).setArmed(true);
						}
					}
					else {
						if (c instanceof AbstractButton) {
							((AbstractButton)c).setSelected(false);
						}
						if (c instanceof JMenuItem) {
							((JMenuItem)c).setArmed(false);
						}
					}
				}
			}
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		};
}
