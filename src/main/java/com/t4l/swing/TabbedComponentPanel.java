package com.t4l.swing;

import com.t4l.OSTricks;
import com.t4l.swing.tabs.AquaTabbedComponentPanelUI;
import com.t4l.swing.tabs.JTab;
import com.t4l.swing.tabs.TabbedComponentPanelUI;
import com.t4l.swing.tabs.WinTabbedComponentPanelUI;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TabbedComponentPanel extends JPanel {

	protected boolean showOnlyOneTab = false;

    protected int fixedTabWidth = 110;

    protected boolean forceSelectedTabVisible = true;

    public void setForceSelectedTabVisible(boolean b) {
        forceSelectedTabVisible = b;
        layoutTabs();
    }

    public boolean isForceSelectedTabVisible() {
        return forceSelectedTabVisible;
    }

    public void setFixedTabWidth(int i) {
        fixedTabWidth = i;
        layoutTabs();
    }

    public int getFixedTabWidth() {
        return fixedTabWidth;
    }

    public void setShowOnlyOneTab(boolean b) {
        showOnlyOneTab = b;
        layoutTabs();
    }

    public boolean showsOnlyOneTab() {
        return showOnlyOneTab;
    }

    private static final String defaultPanelName = "DFSDFKJ H ALKJFHJD HG#*&RT @#$( GDF S";

    CardLayout cardLayout = new CardLayout();

    JPanel mainPanel = new JPanel(cardLayout);

    JPanel tabs = new JPanel(new GridBagLayout()) {

		@Override
		public void paint(Graphics g) {
            // The row paints only the UI background and its children, not a normal panel
            // background.
            getTabbedUI().paintTabRowBackground(g, TabbedComponentPanel.this, getBounds());
            super.paintChildren(g);
        }
    };

    JPopupMenu popup = new JPopupMenu();

    JButton moreButton = new JButton("More") {

		@Override
        public void paint(Graphics g) {
            getTabbedUI().paintMoreButton(g, TabbedComponentPanel.this, isSelected(), hasFocus(), getBounds());
        }
    };

    /*---------------------------------------------------------------------------------
     | Method Name:    getMoreButton
     | Method Args:    N/A
     | Return Values:  JButton
     | Purpose:        This returns the button that, when clicked, puts up the menu
     |                 allowing the user to select otherwise invisible tabs.
     ---------------------------------------------------------------------------------*/

    public JButton getMoreButton() {
        return moreButton;
    }

    JPanel emptyFluff = new JPanel();

    // this contains all of the tabs, along with their corresponding panes.
    Vector list = new Vector();

    /*
     * This contain the tabs that are shown. 
     */
    Vector visibleTabs = new Vector();

    /*
     * This contain the tabs that are not visible because the panel is not wide enough to display them, and
     * therefore are available in the popup menu.
     */
    Vector hiddenTabs = new Vector();

    GridBagConstraints mainPanelConstraints = new GridBagConstraints();

    GridBagLayout gridBagLayout = new GridBagLayout();

    JComponent defaultPanel;

    Vector listeners;

    /*---------------------------------------------------------------------------------
     | Constructor Name: TabbedComponentPanel
     | Constructor Args: JComponent
     | Purpose:          This is the only constructor.  This allows the developer to
     |                   supply a default, or "blank" panel, and to pick what happens
     |                   in that case (for example, showcase images of the application
     |                   in the absense of any selected tab)
     ---------------------------------------------------------------------------------*/

    public TabbedComponentPanel(JComponent defaultPanel) {

        // A null default panel is replaced with an empty JPanel, so there is always a card to show
        // when no tab is selected.
        if (defaultPanel == null) defaultPanel = new JPanel();

        this.defaultPanel = defaultPanel;

        setLayout(gridBagLayout);

        GridBagConstraints c = new GridBagConstraints();

        mainPanelConstraints.gridx = 0;
        mainPanelConstraints.gridy = 0;
        mainPanelConstraints.weightx = 1.0;
        mainPanelConstraints.weighty = 1.0;

        mainPanelConstraints.fill = GridBagConstraints.BOTH;

        mainPanelConstraints.anchor = GridBagConstraints.CENTER;
        mainPanelConstraints.insets = new Insets(3, 3, 3, 3);

        add(mainPanel, mainPanelConstraints);

        c.weighty = 0;
        c.gridy = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.EAST;
        add(tabs, c);

        // The UI is set before the listeners and layout code run, because those paths call ui
        // without a null check.
        if (OSTricks.usingMac) setTabbedUI(new AquaTabbedComponentPanelUI()); else setTabbedUI(new WinTabbedComponentPanelUI());

        addComponentListener(new ComponentAdapter() {

            public void componentResized(ComponentEvent e) {
                // Resizing changes how many tabs fit, so which tabs are visible and which are
                // hidden is worked out again.
                layoutTabs();
            }

            public void componentShown(ComponentEvent e) {
                componentResized(e);
            }
        });

       
        moreButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // A second click while the popup is open selects whichever item is armed, then
                // closes the popup.
                if (popup.isVisible()) {
                    for (int a = 0; a < popup.getComponentCount(); a++) {
                        JCheckBoxMenuItem i = (JCheckBoxMenuItem) popup.getComponent(a);
                        if (i.isArmed()) {
                            // TAB_KEY links each menu item back to its tab; the link is set in
                            // createJMenuItem.
                            JTab tab = (JTab) i.getClientProperty(TAB_KEY);
                            selectTab(tab);
                            // Stops the loop at the first armed item.
                            a = popup.getComponentCount();
                        }
                    }
                    popup.setVisible(false);
                } else showPopup();
            }
        });

        moreButton.addMouseListener(new MouseAdapter() {

            public void mousePressed() {
                moreButton.requestFocus();
            }
        });

        moreButton.addKeyListener(new KeyAdapter() {

            public void keyPressed(KeyEvent e) {

                if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
                    popup.setVisible(false);
                    // Left and Right close the popup and move focus out of the more button.
                    FocusManager.getCurrentManager().focusNextComponent((Component) e.getSource());
                } else if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                    popup.setVisible(false);
                    FocusManager.getCurrentManager().focusPreviousComponent((Component) e.getSource());
                } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                    // Up and Down open the popup if it is closed, otherwise they move the armed
                    // item.
                    if (!popup.isVisible()) showPopup(); else iteratePopup(-1);
                } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    if (!popup.isVisible()) showPopup(); else iteratePopup(1);
                } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    if (popup.isVisible()) {
                        for (int a = 0; a < popup.getComponentCount(); a++) {
                            Component c = popup.getComponent(a);
                            if (((JCheckBoxMenuItem) c).isArmed()) {
                                JTab tab = (JTab) ((JCheckBoxMenuItem) c).getClientProperty(TAB_KEY);
                                selectTab(tab);
                                popup.setVisible(false);
                            }
                        }
                    } else showPopup();
                }
            }
        });

        setBackground(null);
        mainPanel.setBackground(null);
        // The default panel is added under a fixed card name that no tab ID is expected to use.
        mainPanel.add(defaultPanelName, defaultPanel);
        cardLayout.addLayoutComponent(defaultPanel, defaultPanelName);
    }

    /*---------------------------------------------------------------------------------
     | Method Name:    setTabs
     | Method Args:    Array of JTabs, in the order the user wants them in
     | Return Values:  N/A
     | Purpose:        In addition to allowing the developer the ability to set all the
     |                 tabs, this method can be used to re-order the tabs.
     |
     |                 If this implementation finds a tab that it currently did not
     |                 have, it will immediately throw an IllegalArgumentException.
     ---------------------------------------------------------------------------------*/

    public void setTabs(final JTab[] tabs) {

        if (tabs == null) return;

        // Calls from other threads are moved onto the event dispatch thread and run later, so the
        // change is not yet applied when this returns.
        if (!SwingUtilities.isEventDispatchThread()) {
            Runnable runnable = new Runnable() {

                public void run() {
                    setTabs(tabs);
                }
            };
            SwingUtilities.invokeLater(runnable);
            return;
        }

        // The old selection and its index are recorded before list is rebuilt, so a successor can
        // be picked if that tab drops out.
        JTab selectedTab = getSelectedTab();
        int oldSelectedTabIndex = getIndexOfTab(selectedTab);

        // Maps each existing tab to its component, because the new order may only reuse tabs the
        // panel already holds.
        Hashtable map = new Hashtable();
        for (int a = 0; a < list.size(); a++) {
            Object[] obj = (Object[]) list.get(a);
            map.put(obj[0], obj[1]);
        }

        list.clear();

        for (int a = 0; a < tabs.length; a++) {

            // if the developer passes in a null value, skip that index.
            if (tabs[a] == null) continue;

            Object v = map.get(tabs[a]);
            // list was cleared above, so when this throws, the panel is left holding only the tabs
            // re-added before the bad index.
            if (v == null) throw new IllegalArgumentException("At least one of the tabs requested did not already exist in the set of tabs.  Tab index: " + a);
            list.add(new Object[] { tabs[a], v });
        }

        if (list.size() == 0) cardLayout.show(mainPanel, defaultPanelName); else if (containsTab(selectedTab)) {
            int newSelectedTabIndex = getIndexOfTab(selectedTab);
            // selectTab is called again only when the selected tab's position changed, so it can
            // re-run layout with forceSelectedTabVisible.
            if (newSelectedTabIndex != oldSelectedTabIndex) selectTab(selectedTab);
        } else {
            // worse case scenario.  the tab that was selected is now gone,
            // so we need to figure out who to pick
            JTab newTab = getTab(oldSelectedTabIndex);

            if (newTab == null) newTab = getTab(oldSelectedTabIndex - 1);

            if (newTab == null) newTab = getTab(0);

            if (newTab == null) throw new RuntimeException("\u00bfThere was no tab, although the size was not zero?");

            selectTab(newTab);
        }

        layoutTabs();
    }

    /*---------------------------------------------------------------------------------
     | Method Name:    getTab
     | Method Args:    int
     | Return Values:  JTab
     | Purpose:        This returns the tab that is at that index.  If the given index
     |                 is outside of the valid range, null is returned.
     ---------------------------------------------------------------------------------*/

    public JTab getTab(int i) {
        if (i < 0) return null;
        if (i >= list.size()) return null;

        Object[] obj = (Object[]) list.get(i);
        return (JTab) obj[0];
    }

    /*---------------------------------------------------------------------------------
     | Method Name:    getIndexOfTab
     | Method Args:    JTab
     | Return Values:  int
     | Purpose:        This returns the tab's index.  This method assumes that all of
     |                 the tabs you are giving it are valid; if the tab doesn't exist,
     |                 it will not throw an error, but it will return -1.  -1 is a
     |                 value that no valid tab will ever return, so generally, you
     |                 should check for that value if you are not absolutely positive
     |                 that the tab you are looking for exists.
     ---------------------------------------------------------------------------------*/

    public int getIndexOfTab(JTab t) {
        for (int a = 0; a < list.size(); a++) {
            Object[] obj = (Object[]) list.get(a);
            if (obj[0] == t) return a;
        }

        return -1;
    }

    public boolean containsTab(JTab t) {
        if (getIndexOfTab(t) != -1) return true;
        return false;
    }

    final void iteratePopup(int i) {

        int armedIndex = -1;

        for (int a = 0; a < popup.getComponentCount(); a++) {
            JCheckBoxMenuItem item = (JCheckBoxMenuItem) popup.getComponent(a);
            if (item.isArmed()) {
                armedIndex = a;
                a = popup.getComponentCount();
            }
        }

        // With nothing armed, the start point is chosen so that one step lands on the first item
        // (stepping down) or the last item (stepping up).
        if (armedIndex == -1 && i > 0) armedIndex = popup.getComponentCount() - 1; else if (armedIndex == -1) armedIndex = 0;

        // Adding the item count before the modulo keeps the index positive when stepping up from
        // 0; for example with 3 items, (0 - 1 + 3) % 3 = 2.
        armedIndex = (armedIndex + i + popup.getComponentCount()) % popup.getComponentCount();

        for (int a = 0; a < popup.getComponentCount(); a++) {
            JCheckBoxMenuItem item = (JCheckBoxMenuItem) popup.getComponent(a);
            item.setArmed(a == armedIndex);
        }
    }

    /*---------------------------------------------------------------------------------
     | Method Name:    removeTab
     | Method Args:    JTab
     | Return Values:  N/A
     | Purpose:        Removes a tab and its popup menu item.  If the tab was
     |                 selected, a neighbouring tab (or the default panel) is shown.
     ---------------------------------------------------------------------------------*/

    public void removeTab(JTab tab) {

        // The selection is read before the tab leaves list, because the successor choice below
        // depends on it.
        boolean thisTabWasSelected = tab.isSelected();

        int a = 0;
        while (a < list.size()) {
            JTab t2 = (JTab) ((Object[]) list.get(a))[0];

            if (t2 == tab) {
                Component removedComponent = (Component) ((Object[]) list.remove(a))[1];
                mainPanel.remove(removedComponent);
                tab.removeItemListener(tabItemListener);
                // Removing the last entry moves the selection to the new last tab; a becomes 0
                // only when the list is now empty.
                if (thisTabWasSelected && a == list.size()) {
                    if (a == 0) {
                        // show default panel
                        cardLayout.show(mainPanel, defaultPanelName);
                    } else {
                        t2 = (JTab) ((Object[]) list.get(a - 1))[0];
                        selectTab(t2);
                    }
                } else if (thisTabWasSelected) {
                    // Otherwise the tab that slid into the removed slot becomes selected.
                    t2 = (JTab) ((Object[]) list.get(a))[0];
                    selectTab(t2);
                }
                // a is not increased after a removal, so a tab in the list more than once is fully
                // removed.
                continue;
            }
            a++;
        }

        // The default panel is shown whether or not the removed tab was selected.
        if (list.size() == 0) cardLayout.show(mainPanel, defaultPanelName);

        layoutTabs();
    }

    /*---------------------------------------------------------------------------------
     | Method Name:    showPopup
     | Method Args:    N/A
     | Return Values:  N/A
     | Purpose:        This puts up the popup above the more button, with the first
     |                 item armed.
     ---------------------------------------------------------------------------------*/

    protected void showPopup() {

        for (int a = 0; a < popup.getComponentCount(); a++) {
            JCheckBoxMenuItem i = (JCheckBoxMenuItem) popup.getComponent(a);
            // The first item starts armed, so Enter or a click on the more button selects it.
            i.setArmed(a == 0);
        }

        // A negative y places the popup so that its bottom edge sits on the more button's top
        // edge.
        popup.show(moreButton, 0, 0 - popup.getPreferredSize().height);
    }

    /*---------------------------------------------------------------------------------
     | Method Name:    add
     | Method Args:    String, Component
     | Return Values:  Component
     | Purpose:        Convenience method for people who don't want to create
     |                 JTab objects.
     ---------------------------------------------------------------------------------*/

    public Component add(String name, Component component) {
        add(new JTab(this, name), component);
        return component;
    }

    /*---------------------------------------------------------------------------------
     | Method Name:    getTabs
     | Method Args:    N/A
     | Return Values:  Array of JTab objects
     | Purpose:        Returns an array of the current tabs.
     ---------------------------------------------------------------------------------*/

    public JTab[] getTabs() {

        JTab[] array = new JTab[list.size()];

        for (int a = 0; a < array.length; a++) {
            JTab tab = (JTab) ((Object[]) list.get(a))[0];
            array[a] = tab;
        }

        return array;
    }

    /*---------------------------------------------------------------------------------
     | Method Name:    selectTab
     | Method Args:    JTab
     | Return Values:  N/A
     | Purpose:        Makes sure that the proper tabs are selected, the proper
     |                 checkbox menu items is selected, the proper tab component is
     |                 is shown, etc.  Change listeners are notified if any tab's
     |                 selection changed.
     ---------------------------------------------------------------------------------*/

    public void selectTab(JTab tab) {

        boolean changed = false;

        for (int a = 0; a < list.size(); a++) {
            JTab t = (JTab) ((Object[]) list.get(a))[0];
            if (t != tab) {
                /* Unset this tab */
                if (t.setSelected(false)) changed = true;
            } else {
                if (t.setSelected(true)) changed = true;
            }
        }

        // Cards are named by the tab's ID, the same key add() used when registering the component.
        cardLayout.show(mainPanel, "" + tab.getID());
        updateMenuItems();

        // The row is laid out again so that a selected tab hidden in the popup is pulled back into
        // view.
        if (forceSelectedTabVisible) layoutTabs();

        // Listeners are notified only if some tab's selected state actually changed.
        if (changed) fireChangeListeners();
    }

    public void addChangeListener(ChangeListener l) {
        // The listener vector is created on first use; adding the same listener twice has no
        // effect.
        if (listeners == null) listeners = new Vector();

        if (!listeners.contains(l)) listeners.addElement(l);
    }

    public void removeChangeListener(ChangeListener l) {
        if (listeners == null) return;

        listeners.removeElement(l);
    }

    protected void fireChangeListeners() {

        if (listeners == null) return;

        for (int a = 0; a < listeners.size(); a++) {
            // Each listener runs inside its own try block, so one failing listener does not stop
            // the others.
            try {
                ((ChangeListener) listeners.elementAt(a)).stateChanged(new ChangeEvent(this));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*---------------------------------------------------------------------------------
     | Method Name:    updateMenuItems
     | Method Args:    N/A
     | Return Values:  N/A 
     | Purpose:        Synchronizes the menu items with the selected tab.
     ---------------------------------------------------------------------------------*/

    protected void updateMenuItems() {

        JTab tab = getSelectedTab();

        for (int a = 0; a < popup.getComponentCount(); a++) {
            JCheckBoxMenuItem i = (JCheckBoxMenuItem) popup.getComponent(a);
            // MENU_ITEM_KEY holds the menu item made for the tab most recently in the popup, so
            // only that item is checked.
            if (tab == null) i.setState(false); else i.setState(i == tab.getClientProperty(MENU_ITEM_KEY));
        }
    }

    /*---------------------------------------------------------------------------------
     | Method Name:    getSelectedTab
     | Method Args:    N/A
     | Return Values:  JTab
     | Purpose:        This returns the tab that is currently selected.
     ---------------------------------------------------------------------------------*/

    public JTab getSelectedTab() {
        for (int a = 0; a < list.size(); a++) {
            JTab tab = (JTab) ((Object[]) list.get(a))[0];
            if (tab.isSelected()) return tab;
        }
        return null;
    }

    ItemListener tabItemListener = new ItemListener() {

        public void itemStateChanged(ItemEvent e) {
            JTab tab = (JTab) e.getSource();
            // Only a tab that becomes selected triggers selectTab; the deselect events that
            // selectTab itself produces are ignored.
            if (tab.isSelected()) selectTab(tab);
        }
    };

    TabbedComponentPanelUI ui;

    /*---------------------------------------------------------------------------------
     | Method Name:    add
     | Method Args:    JTab, Component
     | Return Values:  N/A
     | Purpose:        This adds the tab together with the component it shows.  The
     |                 first tab added becomes selected.
     ---------------------------------------------------------------------------------*/

    public void add(JTab tab, Component component) {

        list.add(new Object[] { tab, component });

        mainPanel.add("" + tab.getID(), component);
        cardLayout.addLayoutComponent(component, "" + tab.getID());
        tab.addItemListener(tabItemListener);
        layoutTabs();
        // The first tab added becomes selected so its component replaces the default panel.
        if (list.size() == 1) selectTab(tab);
    }

    public TabbedComponentPanelUI getTabbedUI() {
        return ui;
    }

    public void setTabbedUI(TabbedComponentPanelUI ui) {
        this.ui = ui;
        // The main panel's insets come from the UI, so changing the UI also updates its
        // constraints.
        mainPanelConstraints.insets = ui.getMainPanelInsets(this);
        gridBagLayout.setConstraints(mainPanel, mainPanelConstraints);
        validate();
        repaint();
    }

    /*---------------------------------------------------------------------------------
     | Method Name:    paintComponent
     | Method Args:    Graphics
     | Return Values:  N/A
     | Purpose:        Paints the background of the JPanel area.
     ---------------------------------------------------------------------------------*/

    public void paintComponent(Graphics g) {
        ui.paintBackground(g, this);
        ui.paintMainBorder(g, mainPanel.getBounds(), this);
        super.paintChildren(g);
    }

    /*---------------------------------------------------------------------------------
     | Method Name:    adjustPopupMenu
     | Method Args:    N/A
     | Return Values:  N/A
     | Purpose:        Synchronizes that popup menu to have menu items representing
     |                 just the hidden tabs.
     ---------------------------------------------------------------------------------*/

    protected void adjustPopupMenu() {

        // Menu items are rebuilt each time, so any earlier armed or checked state is lost.
        popup.removeAll();

        for (int a = 0; a < hiddenTabs.size(); a++) {
            JTab tab = (JTab) hiddenTabs.get(a);

            JMenuItem i = createJMenuItem(tab);

            popup.add(i);
        }
    }

    protected JMenuItem createJMenuItem(JTab tab) {

        JCheckBoxMenuItem i = new JCheckBoxMenuItem(tab.getName(), tab.getIcon(), false);

        i.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                JCheckBoxMenuItem i = (JCheckBoxMenuItem) e.getSource();
                selectTab((JTab) i.getClientProperty(TAB_KEY));
            }
        });

        // Links each menu item to its tab in both directions; updateMenuItems and the key handlers
        // use these links.
        tab.putClientProperty(MENU_ITEM_KEY, i);
        i.putClientProperty(TAB_KEY, tab);

        return i;
    }

    private Insets leftInsets = new Insets(0, 0, 0, 0);

    private Insets rightInsets = new Insets(0, 0, 0, 0);

    private Insets emptyInsets = new Insets(0, 0, 0, 0);

    /*---------------------------------------------------------------------------------
     | Method Name:    layoutTabs
     | Method Args:    N/A
     | Return Values:  N/A
     | Purpose:        Repositions the tabs.  The tabs are laid out in a row, and
     |                 when there is no more space left, the rightmost tabs are
     |                 relegated to a popup menu behind the more button.  When the
     |                 selected tab doesn't fit, room is made for it so that it
     |                 stays visible.
     ---------------------------------------------------------------------------------*/

    protected void layoutTabs() {

        tabs.removeAll();

        // A single tab gets no tab row unless showOnlyOneTab is set; the row was already emptied
        // above, so nothing is shown.
        if (list.size() == 1 && !showOnlyOneTab) {
            validate();
            repaint();
            return;
        }

        GridBagConstraints c = new GridBagConstraints();

        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 1.0;
        c.fill = GridBagConstraints.NONE;

        Insets i = ui.getMainPanelInsets(this);

        leftInsets.left = i.left;
        rightInsets.right = i.right;

        // Width left for tabs after the main panel's side insets and the more button; for example
        // a 600 wide panel with insets of 3 and a 40 wide button leaves 554, which fits five tabs
        // of the default 110.
        int maxWidth = getWidth() - i.left - i.right;

        // Room for the more button is always reserved, even when every tab fits and the button is
        // never added.
        maxWidth -= getTabbedUI().getMoreButtonSize().getWidth();

        int width = 0;
        hiddenTabs.clear();
        visibleTabs.clear();

        boolean addedMoreButton = false;

        // make sure the preferred size of every button is set
        // to the fixed size, if applicable.
        for (int a = 0; a < list.size(); a++) {
            JTab tab = (JTab) ((Object[]) list.get(a))[0];
            Dimension d = tab.getPreferredSize();
            // -1 means no fixed width, and each tab then keeps its own preferred width.
            if (fixedTabWidth != -1) d.width = fixedTabWidth;
            // Setting the preferred, minimum and maximum size to the same value stops
            // GridBagLayout from stretching or shrinking the tabs.
            tab.setPreferredSize(d);
            tab.setMinimumSize(d);
            tab.setMaximumSize(d);
        }

        for (int a = 0; a < list.size(); a++) {

            c.gridx = a;

            // Only the outermost tabs get the UI's side insets, so the row lines up with the main
            // panel's edges.
            if (a == 0) c.insets = leftInsets; else if (a == list.size() - 1) c.insets = rightInsets; else c.insets = emptyInsets;

            JTab tab = (JTab) ((Object[]) list.get(a))[0];

            // The next tab does not fit, so this branch decides the overflow once: it places the
            // more button, possibly pulls the selected tab forward, and then ends the loop by
            // pushing a past the end.
            if (tab.getPreferredSize().width + width > maxWidth) {

                JTab currentTab = getSelectedTab();
                Dimension d = ui.getMoreButtonSize();

                int k = a;

                // Tabs are taken back off the right end until the more button's width also fits; k
                // never drops below 0, so on a very narrow panel the row may be left empty and
                // still overflow.
                while (d.width + width > maxWidth && k > 0) {
                    k--;
                    JTab extraTab = (JTab) ((Object[]) list.get(k))[0];
                    width -= extraTab.getPreferredSize().width;
                    tabs.remove(extraTab);
                    visibleTabs.remove(extraTab);
                }

                // The selected tab didn't fit in the row, so make room
                // for it in front of the more button.
                if (currentTab != null && forceSelectedTabVisible && !visibleTabs.contains(currentTab)) {
                    d = currentTab.getPreferredSize();
                    // Mirrors the first loop in layoutTabs, but only for a positive width; a
                    // fixedTabWidth of 0 keeps the preferred width here.
                    if (fixedTabWidth > 0) d.width = fixedTabWidth;
                    while (width + d.width > maxWidth && k > 0) {
                        k--;
                        JTab extraTab = (JTab) ((Object[]) list.get(k))[0];
                        width -= extraTab.getPreferredSize().width;
                        tabs.remove(extraTab);
                        visibleTabs.remove(extraTab);
                    }
                    c.gridx = k;
                    c.insets = emptyInsets;
                    tabs.add(currentTab, c);
                    visibleTabs.add(currentTab);
                    // The more button takes the column after the selected tab, so the two never
                    // share a grid cell.
                    k++;
                }

                c.gridx = k;
                c.anchor = GridBagConstraints.CENTER;
                c.weightx = 1.0;
                c.fill = GridBagConstraints.BOTH;

                addedMoreButton = true;
                // d holds the selected tab's size if that tab was pulled forward, otherwise the
                // UI's more button size.
                moreButton.setPreferredSize(d);
                c.insets = new Insets(0, 0, 0, 0);
                tabs.add(moreButton, c);
                // Forces the outer loop to end, so every tab after the overflow point stays out of
                // visibleTabs and ends up in hiddenTabs.
                a = list.size();
                continue;
            }

            visibleTabs.add(tab);

            tabs.add(tab, c);

            width += tab.getPreferredSize().width;
        }

        for (int a = 0; a < list.size(); a++) {
            JTab tab = (JTab) ((Object[]) list.get(a))[0];

            if (!visibleTabs.contains(tab)) hiddenTabs.add(tab);
        }

        // Without overflow, a zero sized filler with weightx 1.0 takes up the spare width and
        // keeps the tabs packed to the left.
        if (!addedMoreButton) {
            c.gridx++;
            c.weightx = 1.0;
            emptyFluff.setPreferredSize(new Dimension(0, 0));
            tabs.add(emptyFluff, c);
        }

        // The popup is rebuilt from hiddenTabs, so it must run after hiddenTabs has been filled.
        adjustPopupMenu();
        setMinimumSize(new Dimension(0, 0));
        validate();
        repaint();
        // Runs after adjustPopupMenu, because the popup items are new and would otherwise all show
        // as unchecked.
        updateMenuItems();
    }

    /*---------------------------------------------------------------------------------
     | Method Name:    getTabCount
     | Method Args:    N/A
     | Return Values:  int
     | Purpose:        Returns the number of tabs.
     ---------------------------------------------------------------------------------*/

    public int getTabCount() {
        return list.size();
    }

    public static void main(String[] args) {

        JFrame frame = new JFrame("Tab Test");

        TabbedComponentPanel tabs = new TabbedComponentPanel(null);

        JPanel p = createEmptyPanel("Panel 1");
        tabs.add("Tab ABC", p);

        p = createEmptyPanel("Panel 2");
        tabs.add("Tab XYZ", p);

        p = createEmptyPanel("Panel 3");
        tabs.add("Tab 123", p);

        p = createEmptyPanel("Panel 4");
        tabs.add("Tab HIJ", p);

        frame.getContentPane().add(tabs);

        frame.pack();
        frame.setVisible(true);
    }

    public static JPanel createEmptyPanel(final String name) {

        JPanel p = new JPanel() {

            public void paintComponent(Graphics g) {

                Graphics2D g2 = (Graphics2D) g;

                if (name.indexOf("1") != -1) g2.setPaint(new GradientPaint(0, 0, Color.blue, getWidth(), getHeight(), Color.green)); else if (name.indexOf("2") != -1) g2.setPaint(new GradientPaint(0, 0, Color.red, getWidth(), getHeight(), Color.yellow)); else if (name.indexOf("3") != -1) g2.setPaint(new GradientPaint(0, 0, Color.green, getWidth(), getHeight(), Color.yellow)); else g2.setPaint(new GradientPaint(0, 0, Color.white, getWidth(), getHeight(), Color.gray));

                g.fillRect(0, 0, getWidth(), getHeight());
            }
        };
        p.setPreferredSize(new Dimension(300, 300));
        p.setMinimumSize(new Dimension(200, 200));
        return p;
    }

    private static final String MENU_ITEM_KEY = "menu item";

    private static final String TAB_KEY = "tab";
}
