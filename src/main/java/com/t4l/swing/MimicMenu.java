package com.t4l.swing;

import java.awt.Component;
import java.util.Stack;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * A menu that stands for another menu in a contextual menu: it holds
 * mimic items of that menu's items (see <code>MimicMenuItem</code>).
 * <P>Its mimic items are taken from the given stacks of unused mimic items when
 * they hold any, and are given back to them when the menu is assigned again.
 */
public class MimicMenu extends JMenu {
	private static final long serialVersionUID = 1L;

	JMenu source;

	public MimicMenu(JMenu source, Stack menuItems, Stack checkBoxItems) {
		assign(source, menuItems, checkBoxItems);
	}

	/**
	 * Makes this menu stand for another menu.
	 * @param menuItems unused <code>MimicMenuItems</code>.
	 * @param checkBoxItems unused <code>MimicCheckBoxMenuItems</code>.
	 */
	public void assign(JMenu source, Stack menuItems, Stack checkBoxItems) {
		this.source = source;
		// The old mimic items go back to the stacks before removeAll(), so the loop below can
		// reuse them; nested MimicMenus are not kept.
		for (int a = 0; a < getMenuComponentCount(); a++) {
			Component c = getMenuComponent(a);
			if (c instanceof MimicCheckBoxMenuItem)
				checkBoxItems.push(c);
			else if (c instanceof MimicMenuItem)
				menuItems.push(c);
		}
		removeAll();
		setText(source.getText());
		setIcon(source.getIcon());
		setEnabled(source.isEnabled());
		for (int a = 0; a < source.getMenuComponentCount(); a++) {
			Component c = source.getMenuComponent(a);
			// JMenu is tested before JMenuItem because a JMenu is also a JMenuItem, and a
			// JCheckBoxMenuItem too, which is why it comes second.
			if (c instanceof JMenu) {
				add(new MimicMenu((JMenu) c, menuItems, checkBoxItems));
			} else if (c instanceof JCheckBoxMenuItem) {
				MimicCheckBoxMenuItem i;
				if (checkBoxItems.size() == 0) {
					i = new MimicCheckBoxMenuItem((JCheckBoxMenuItem) c);
				} else {
					// A reused item is pointed at its new source, and assign() refreshes its text,
					// icon and state.
					i = (MimicCheckBoxMenuItem) checkBoxItems.pop();
					i.assign((JCheckBoxMenuItem) c);
				}
				add(i);
			} else if (c instanceof JMenuItem) {
				MimicMenuItem i;
				if (menuItems.size() == 0) {
					i = new MimicMenuItem((JMenuItem) c);
				} else {
					i = (MimicMenuItem) menuItems.pop();
					i.assign((JMenuItem) c);
				}
				add(i);
			} else {
				// Any other component, such as a JSeparator, becomes a plain separator.
				addSeparator();
			}
		}
	}
}
