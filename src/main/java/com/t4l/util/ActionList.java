/*
 * Builds Swing actions and the controls that show them from one localized string table. makeAction
 * looks up the display name, icon and tooltip, attaches the shared listener and stores the
 * resource key under RESOURCE_NAME. Every other factory reads that key back and tries suffixed
 * keys such as "Button", "Menu", "Popup", "Tip", "Contextual" and "Shortcut", falling back when a
 * lookup gives null. Labels for commands that open a dialog get openDialogSuffix appended last.
 * The make methods and the menu-icon accessors all hold synchronizationLock.
 */
package com.t4l.util;

import com.t4l.Tech4Learning;
import com.t4l.awt.EmptyIcon;
import com.t4l.swing.FixedPopupMenu;
import com.t4l.swing.ToolbarButton;
import com.t4l.swing.ToolbarWidget;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicMenuItemUI;

public abstract class ActionList {
  /**
   * Platform modifier for menu shortcuts; makeMenuItem adds it to every accelerator it builds.
   */
  public static int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
  /**
   * Set once per class load by a case-insensitive substring match on the os.name property; when
   * true, makeAction tries "mac"-prefixed icon files first.
   */
  public static boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac") != -1;
  /**
   * When true, makeToolbarPopup repaints menu-item text its own way and makeMenuItem sets keyboard
   * mnemonics.
   */
  public static boolean usingWindows = System.getProperty("os.name").toLowerCase()
          .indexOf("windows") != -1;

  private static final String CONTEXTUAL_NAME = "contextual menu item name";
  /**
   * Key under which makeAction stores the resource key on each action; makeToolbarButton and
   * makeToolbarWidgetButton throw if an action lacks it.
   */
  public static final String RESOURCE_NAME = "resource name";

  protected final Object synchronizationLock = new Object(); // used to protect object state

  /**
   * These initializers call the abstract methods before any subclass field initializer or
   * constructor body has run, so the overrides must not rely on subclass state.
   */
  public final ImageIcon popupArrow = getPopupArrowIcon();
  public final Strings strings = new Strings(getResourceFilePath());

  /**
   * Appended after all other label choices to items that open a dialog.
   */
  public final String openDialogSuffix = strings.get("openDialogSuffix");

  boolean useMenuIcons = false;

  /**
   * Every DefaultAction made by makeAction, in creation order; nothing removes entries.
   */
  private Vector registeredActions = new Vector();

  public abstract ImageIcon getPopupArrowIcon();

  public abstract String getResourceFilePath();

  /**
   * Given to each action makeAction creates, so one listener receives every command.
   */
  final ActionListener actionListener;

  // pass-through constructor
  public ActionList(boolean useMenuIcons, ActionListener actionListener) {
    this.useMenuIcons = useMenuIcons;
    this.actionListener = actionListener;

    for (int i = 0; i < registeredActions.size(); i++) {
      ((DefaultAction) registeredActions.get(i)).setActionListener(actionListener);
    }
  }

  /**
   * The name comes from resourceKey, and the tooltip from resourceKey+"Tip" or else the name. Each
   * call creates and registers a new action, even for a key already used.
   */
  public AbstractAction makeAction(String resourceKey, String iconPath) {
    synchronized (synchronizationLock) {
      DefaultAction action = null;
      String name = strings.get(resourceKey);

      ImageIcon icon = null;

      if (iconPath == null) {
        icon = new EmptyIcon(32, 2);
      } else {
        String path = null;

        // On a Mac the file name gets a "mac" prefix: "icons/open.png" becomes
        // "icons/macopen.png", and "open.png" becomes "macopen.png".
        if (usingMac) {
          int lastSlashIndex = iconPath.lastIndexOf("/");

          if (lastSlashIndex == -1) {
            path = "mac" + iconPath;
          } else {
            path = iconPath.substring(0, lastSlashIndex + 1) + "mac"
                    + iconPath.substring(lastSlashIndex + 1);
          }
        }

        if (path != null) {
          // A NullPointerException from the lookup counts as "not found", leaving icon null so the
          // plain path is tried next.
          try {
            // prefer the Mac-specific icon
            icon = Tech4Learning.getIcon(path);
          } catch (NullPointerException e) {
          }
        }

        if (icon == null) {
          // check to see if we can get the button icon from where it is stored
          try {
            icon = Tech4Learning.getIcon(iconPath);
          } catch (NullPointerException e) {
          }
        }

        // Neither path loaded, so a blank placeholder stands in and the action still carries an
        // icon.
        if (icon == null) {
          System.err.println("The icon path \"" + iconPath
                  + "\" didn't link to a valid URL.");
          icon = new EmptyIcon(32, 2);
        }
      }

      if (icon != null) {
        icon.setDescription(name);
      }

      action = new DefaultAction(name, icon);
      action.setActionListener(actionListener);

      // keep track of the registered actions, so we can update the action listener easily later
      registeredActions.add(action);

      String shortDescription = strings.get(resourceKey + "Tip");

      if (shortDescription == null) {
        shortDescription = name;
      }

      action.putValue(Action.SHORT_DESCRIPTION, shortDescription);
      action.putValue(RESOURCE_NAME, resourceKey);

      return action;
    }
  }

  public String getShortDescription(String resourceKey) {
    return strings.get(resourceKey);
  }

  /**
   * Maps each menu item made by makeMenuItem to its action's SMALL_ICON; only items whose action
   * has one are entered, and setUsingMenuIcons touches only these.
   */
  public Hashtable menuItemTable = new Hashtable();

  /**
   * Turning icons on restores each stored icon; turning them off clears the icon of every stored
   * item. Items made later follow useMenuIcons through makeMenuItem.
   */
  public void setUsingMenuIcons(boolean b) {
    synchronized (synchronizationLock) {
      useMenuIcons = b;

      if (useMenuIcons) {
        for (Enumeration e = menuItemTable.keys(); e.hasMoreElements();) {
          JMenuItem item = (JMenuItem) e.nextElement();
          ImageIcon icon = (ImageIcon) menuItemTable.get(item);
          item.setIcon(icon);
        }
      } else {
        for (Enumeration e = menuItemTable.keys(); e.hasMoreElements();) {
          JMenuItem item = (JMenuItem) e.nextElement();
          item.setIcon(null);
        }
      }
    }
  }

  public boolean isUsingMenuIcons() {
    synchronized (synchronizationLock) {
      return useMenuIcons;
    }
  }

  /**
   * items and opensDialog are parallel arrays: opensDialog[i] marks items[i], so opensDialog must
   * be at least as long as items. Each entry's text is resourceKey+"Popup" if present, otherwise
   * the action name, and then the dialog suffix.
   */
  public ToolbarButton makeToolbarPopup(AbstractAction button, AbstractAction[] items,
          boolean[] opensDialog, boolean small) {
    synchronized (synchronizationLock) {
      ToolbarButton main = makeToolbarButton(button, small, false);
      JPopupMenu popupMenu = new FixedPopupMenu(main.getName());
      JMenuItem[] menuItems = new JMenuItem[items.length];

      for (int i = 0; i < menuItems.length; i++) {
        menuItems[i] = new JMenuItem(items[i]);

        if (usingWindows) {
          // On Windows each item paints its text with antialiasing and fractional metrics turned
          // off, and uses the look-and-feel menu font.
          menuItems[i].setUI(new BasicMenuItemUI() {
            protected void paintText(Graphics g, JMenuItem menuItem, Rectangle textRect,
                    String text) {
              ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                      RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
              ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                      RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
              super.paintText(g, menuItem, textRect, text);
            }
          });

          menuItems[i].setFont(UIManager.getFont("Menu.font"));
        }

        String resourceKey = (String) items[i].getValue(ActionList.RESOURCE_NAME);

        if (resourceKey != null) {
          String popup = strings.get(resourceKey + "Popup");

          if (popup != null) {
            menuItems[i].setText(popup);
          }
        }

        // The tooltip prefers resourceKey+"Tip", then the short description that makeAction stored
        // on the action.
        String toolTipText = strings.get(resourceKey + "Tip");

        if (toolTipText == null) {
          toolTipText = (String) items[i].getValue(AbstractAction.SHORT_DESCRIPTION);
        }

        menuItems[i].setToolTipText(toolTipText);

        if (opensDialog[i]) {
          String labelText = menuItems[i].getText();
          labelText += openDialogSuffix;
          menuItems[i].setText(labelText);
        }

        popupMenu.add(menuItems[i]);
      }

      main.setPopupMenu(popupMenu);

      return main;
    }
  }

  /**
   * Text falls back from resourceKey+"Button" to +"Menu" to the bare key; for key "save" it tries
   * "saveButton", "saveMenu", then "save". The button is built before the key check, so a missing
   * key throws IllegalArgumentException only after construction.
   */
  public ToolbarButton makeToolbarButton(AbstractAction action, boolean smallButton,
          boolean toggle) {
    synchronized (synchronizationLock) {
      String resourceKey = (String) action.getValue(ActionList.RESOURCE_NAME);
      ToolbarButton button = null;

      if (smallButton) {
        button = new ToolbarButton(action, 2, false, toggle);
      } else {
        button = new ToolbarButton(action, 5, false, toggle);
      }

      if (resourceKey == null) {
        throw new IllegalArgumentException(
                "Could not create a ToolbarButton with the AbstractAction provided: there was no resource key available.");
      } else {
        String buttonText = strings.get(resourceKey + "Button");

        if (buttonText == null) {
          buttonText = strings.get(resourceKey + "Menu");
        }

        if (buttonText == null) {
          buttonText = strings.get(resourceKey);
        }

        button.setText(buttonText);

        String toolTipText = strings.get(resourceKey + "Tip");

        if (toolTipText == null) {
          toolTipText = (String) action.getValue(AbstractAction.SHORT_DESCRIPTION);
        }

        button.setToolTipText(toolTipText);
      }

      return button;
    }
  }

  /**
   * Labels items the same way as makeToolbarPopup, but without the Windows painting change and
   * without setting item tooltips.
   */
  public ToolbarWidget makeToolbarWidgetPopup(AbstractAction button, AbstractAction[] items,
          boolean[] opensDialog) {
    synchronized (synchronizationLock) {
      ToolbarWidget main = makeToolbarWidgetButton(button, false);
      JPopupMenu popupMenu = new FixedPopupMenu(main.getName());
      JMenuItem[] menuItems = new JMenuItem[items.length];

      for (int i = 0; i < menuItems.length; i++) {
        menuItems[i] = new JMenuItem(items[i]);

        String resourceKey = (String) items[i].getValue(ActionList.RESOURCE_NAME);

        if (resourceKey != null) {
          String popup = strings.get(resourceKey + "Popup");

          if (popup != null) {
            menuItems[i].setText(popup);
          }
        }

        if (opensDialog[i]) {
          String labelText = menuItems[i].getText();
          labelText += openDialogSuffix;
          menuItems[i].setText(labelText);
        }

        popupMenu.add(menuItems[i]);
      }

      main.setPopupMenu(popupMenu);

      return main;
    }
  }

  /**
   * Always builds a 15 by 15 widget; the tooltip is only the action's short description, with no
   * "Tip" lookup.
   */
  public ToolbarWidget makeToolbarWidgetButton(AbstractAction action, boolean smallButton) {
    synchronized (synchronizationLock) {
      String resourceKey = (String) action.getValue(ActionList.RESOURCE_NAME);
      ToolbarWidget button = null;

      button = new ToolbarWidget(action, 15, 15);

      if (resourceKey == null) {
        throw new IllegalArgumentException(
                "Could not create a ToolbarButton with the AbstractAction provided: there was no resource key available.");
      } else {
        String buttonText = strings.get(resourceKey + "Button");

        if (buttonText == null) {
          buttonText = strings.get(resourceKey + "Menu");
        }

        if (buttonText == null) {
          buttonText = strings.get(resourceKey);
        }

        button.setText(buttonText);

        String toolTipText = (String) action.getValue(AbstractAction.SHORT_DESCRIPTION);

        button.setToolTipText(toolTipText);
      }

      return button;
    }
  }

  /**
   * Gives the same text that makeContextualMenuItem would, without building an item and without
   * taking the lock.
   */
  public String getContextualMenuItemName(Action action, boolean opensDialog) {
    String resourceKey = (String) action.getValue(ActionList.RESOURCE_NAME);
    String name = (String) action.getValue(Action.NAME);
    String tempName = strings.get(resourceKey + "Contextual");

    if (tempName != null) {
      name = tempName;
    }

    if (opensDialog) {
      name += openDialogSuffix;
    }

    return name;
  }

  /**
   * Context items drop the action's tooltip and icon; "Untitled" fills in a null text or name
   * before the "Contextual" override and the dialog suffix apply.
   */
  public JMenuItem makeContextualMenuItem(Action action, boolean opensDialog) {
    synchronized (synchronizationLock) {
      JMenuItem item = new JMenuItem(action);
      String resourceKey = (String) action.getValue(ActionList.RESOURCE_NAME);

      if (item.getText() == null) {
        item.setText("Untitled");
      }

      if (item.getName() == null) {
        item.setName("Untitled");
      }

      item.setToolTipText(null);
      item.setIcon(null);

      String contextualName = strings.get(resourceKey + "Contextual");

      if (contextualName != null) {
        item.setText(contextualName);
      }

      if (opensDialog) {
        String labelText = item.getText();
        labelText += openDialogSuffix;
        item.setText(labelText);
      }

      return item;
    }
  }

  /**
   * The item's icon is stashed in menuItemTable and kept only while useMenuIcons is true; the
   * accelerator comes from resourceKey+"Shortcut" and the text from resourceKey+"Menu" when
   * present.
   */
  public JMenuItem makeMenuItem(Action action, boolean opensDialog) {
    synchronized (synchronizationLock) {
      JMenuItem item = new JMenuItem(action);
      item.setToolTipText(null);

      String resourceKey = (String) action.getValue(ActionList.RESOURCE_NAME);

      if (item.getText() == null) {
        item.setText("Untitled");
      }

      if (item.getName() == null) {
        item.setName("Untitled");
      }

      // stash a copy of the icon, in case we use them...
      if (action.getValue(Action.SMALL_ICON) != null) {
        menuItemTable.put(item, action.getValue(Action.SMALL_ICON));
      }

      if (!useMenuIcons) {
        item.setIcon(null);
      }

      // The shortcut string must have a key character after any leading '*'; an empty string or a
      // lone "*" makes charAt throw StringIndexOutOfBoundsException.
      String shortcutString = strings.get(resourceKey + "Shortcut");

      if (shortcutString != null) {
        if (shortcutString != null) {
          int firstIndex = 0;

          // skip a leading '*'
          if (shortcutString.charAt(0) == '*') {
            firstIndex++;
          }

          // For "S" or "*S" the key is 'S' with no shift; for "Sx" or "*S+" the extra trailing
          // character adds SHIFT_MASK.
          char keyCharacter = shortcutString.charAt(firstIndex);
          // Parses the one-character string as a key name; it gives null for characters it does
          // not accept, and then no mnemonic is set.
          KeyStroke ks =
                  KeyStroke.getKeyStroke(new StringBuffer().append(keyCharacter).toString());

          if (usingWindows) {
            if (ks != null) {
              int keyCode = ks.getKeyCode();
              item.setMnemonic(keyCode);
            }
          }

          // any character after the key character adds the shift modifier
          int modifierKey = -1;

          if (shortcutString.length() > (firstIndex + 1)) {
            modifierKey = InputEvent.SHIFT_MASK;
          } else {
            modifierKey = 0;
          }

          // The char widens to int, so this is the key-code overload: the character's value is
          // read as a virtual key code, which matches for uppercase letters and digits ('S' is 83,
          // VK_S).
          item.setAccelerator(KeyStroke.getKeyStroke(keyCharacter, ActionList.shortcutKeyMask
                  + modifierKey));
        }
      }

      // try to find a specific name for the menu item
      String menuText = strings.get(resourceKey + "Menu");

      // Menu text overrides the action name, and only then is the dialog suffix added.
      if (menuText != null) {
        item.setText(menuText);
      }

      if (opensDialog) {
        String labelText = item.getText();
        labelText += openDialogSuffix;
        item.setText(labelText);
      }

      return item;
    }
  }
}
