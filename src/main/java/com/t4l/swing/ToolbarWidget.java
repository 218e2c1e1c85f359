/*
 * Shows a fixed round image in place of the action's icon and, once setPopupMenu is called,
 * toggles that popup when clicked. The button is drawn without a content area, border or rollover
 * effect.
 */
package com.t4l.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A small round button that opens a popup menu to its right.
 */
public class ToolbarWidget extends JButton {

	Icon moreIcon;
	private JPopupMenu popupMenu;
	public ToolbarWidget(Action a,int w,int h){
		super(a);
		// The image is loaded relative to this class's package through resourceClass, which the
		// static block sets to this class.
		moreIcon = new ImageIcon(resourceClass.getResource("resources/small_round_button.png"));
		setIcon(moreIcon);
		setContentAreaFilled(false);
		setRolloverEnabled(false);
		setBorderPainted(false);
	}
	static Class resourceClass;
	static {
		if (resourceClass == null){
			try {
				resourceClass = Class.forName("com.t4l.swing.ToolbarWidget");
			}catch(ClassNotFoundException e){throw new NoClassDefFoundError(e.getMessage());}
		}
	}

	private WidgetPopupListener popupListener;
	public void setPopupMenu(JPopupMenu pop) {
		popupMenu = pop;
		// Each call replaces the listener added by the previous call.
		if (popupListener != null) super.removeActionListener(popupListener);
		popupListener = new WidgetPopupListener(pop);
		super.addActionListener(popupListener);
	}

	class WidgetPopupListener implements ActionListener {

		JPopupMenu popup;
		WidgetPopupListener(JPopupMenu popupMenu) {
			popup = popupMenu;
			// Popup events keep the button selected with rollover off while the menu is open, and
			// restore both when it closes or is cancelled.
			popup.addPopupMenuListener(new PopupMenuListener() {

				public void popupMenuCanceled(PopupMenuEvent e) {
					setRolloverEnabled(true);
					setSelected(false);
					setEnabled(true);
				}

				public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
					setRolloverEnabled(true);
					setSelected(false);
					setEnabled(true);
				}

				public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
					setSelected(true);
					setRolloverEnabled(false);
				}
			});
		}
		
	
		public void actionPerformed(ActionEvent e) {
			// A click while the popup is open hides it and clicks each selected entry; if no entry
			// is selected, the popup stays open.
			if(popup.isShowing()) {
				for(int i = 0;i<popup.getComponentCount();i++){
					// Only JMenuItem entries are considered; a separator or other component here
					// is skipped.
					if(!(popup.getComponent(i) instanceof JMenuItem)) continue;
					JMenuItem j = (JMenuItem)popup.getComponent(i);
					if(j.isSelected()) {
						popup.setVisible(false);
						j.doClick();
					}
				}
			}else {
				setSelected(true);
				// The popup always opens at the button's right edge, level with its top.
				popupMenu.show(((JButton)e.getSource()),((JButton)e.getSource()).getWidth(),0);
			}
		}
	}
}
