package com.t4l.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.spell.SpellCheck;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * <p>The SpellCheckEditor is an interface on top of SpellCheck.  It provides
 * a menu item / panel button that, when activated, will call SpellCheck.check
 * on the selected text boxes.  <p>The panel is only returned when the editor
 * was constructed with showPanel set; otherwise only the menu items are used.
 *
 * @see SpellCheck
 * @see com.t4l.visual.VisualTextBox
 * @see SelectionModel
 * @see DocumentManager
 */
public class SpellCheckEditor extends Editor {

	SelectionModel selectionModel;
	DocumentManager docManager;
	JMenuItem menuItem = new JMenuItem (strings.getString("SpellCheckEditor.SpellCheckMenu"));
	JMenuItem contextualMenuItem;

	SpellCheck spellCheck;

	boolean showPanel = false;
	boolean includeContextualSeparator = false;

	/**
	* Constructs a SpellCheckEditor, with no visible panel (just the menu item)
	 * and by default a contextual menu separator is included.
	 * @param selectionModel The model that dictates the objects that can be spell
	 * 				checked
	 * @param docManager the docManager passed on to the SpellCheck.
	*/
	public SpellCheckEditor (SelectionModel selectionModel, DocumentManager docManager){
		// Defaults: no panel, and a separator before the contextual item when the popup already
		// has items.
		this (selectionModel, docManager, false, true);
	}
	/**
	* Constructs a SpellCheckEditor
	 * @param selectionModel The model that dictates the objects that can be spell
	 * 				checked
	 * @param docManager the docManager passed on to the SpellCheck.
	 * @param showPanel If true, the panel returned from getPanel is JPanel that contains
	 * 			a "spell check" button.  If false, getPanel always returns null.
	 * @param includeContextualSeparator controls whether a separator is included
	 * 			in the updateContextualMenu method before the menu item is added.
	*/
	public SpellCheckEditor (SelectionModel selectionModel, DocumentManager docManager, boolean showPanel, boolean includeContextualSeparator){
		super (selectionModel);

		this.selectionModel = selectionModel;
		this.docManager = docManager;
		this.includeContextualSeparator = includeContextualSeparator;
		this.showPanel = showPanel;

		// The menu bar item runs on the current selection; the contextual item builds its own list
		// on first use instead.
		menuItem.addActionListener (new ActionListener (){
			public void actionPerformed (ActionEvent e){
				spellCheck ();
			}
		});
	}
				

	public boolean shouldShow (){
		Object obj = getLeadingSelection ();
		return acceptsObject (obj);
	}
	/**
	 * A scroll pane is unwrapped to its first child, so a text box inside a scroll pane counts as
	 * a text box.
	 */
	public boolean acceptsObject (Object obj){		
		
		if (obj instanceof VisualScrollPane)
			obj = ((VisualScrollPane)obj).getChildAt (0);

		return obj instanceof VisualTextBox;
	}

	/**
	* Returns a panel that contains a "spell check" button or null, keeping in line
	 * with the setting of showPanel.
	*/
	public JPanel getPanel (){
		// The panel is built with the editor either way; showPanel only decides whether it is
		// handed out.
		if (showPanel)
			return simplePanel;
		else return null;
	}
	SimplePanel simplePanel = new SimplePanel(this);
	
	static class SimplePanel extends JPanel {
		JButton checkSpelling;
		final SpellCheckEditor editor;
		public SimplePanel (SpellCheckEditor editor){
			super (new GridBagLayout());

			this.editor = editor;			
			checkSpelling = new JButton (strings.getString ("SpellCheckEditor.SpellCheckMenu"));

			if (usingMac){
				checkSpelling.setFont (preferedFont);
				checkSpelling.setUI (new PadButtonUI ());
			}

			GridBagConstraints c = new GridBagConstraints ();
			c.anchor = c.WEST;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 1.0;
			c.weighty = 1.0;
			c.gridwidth = 1;

			add (checkSpelling, c);

			checkSpelling.addActionListener (new ActionListener (){
				public void actionPerformed (ActionEvent e){
					editor.spellCheck ();
				}
			});

		}
	}

	/**
	* Either the button or the menu item calls this method - called directly
	 * if you really want to circumvent what's in the GUI
	*/
	public void spellCheck (){
		// The SpellCheck is made lazily on the first check and then reused for every later check.
		if (spellCheck == null)
			spellCheck = new SpellCheck (docManager);

		// The selection array is written over in place when scroll panes are unwrapped to their
		// child text boxes.
		Object selection[] =  selectionModel.getSelection();
		for (int i = 0; i < selection.length; i++){

			if (selection[i] instanceof VisualScrollPane)
				selection[i] = ((VisualScrollPane)selection[i]).getChildAt (0);

			if (selection[i] instanceof VisualTextBox){
				VisualTextBox t = (VisualTextBox)selection[i];
				spellCheck.check (t);
			}
		}
	}
	
	/**
	* The panel has no state to update.
	*/
	public void updatePanel (){}
	/**
	* Adds the spell check item, enabled only while spell checking is active.
	*/
	public void updateObjectMenu (JMenu menu){

		// The separator is added only when the menu already has items, so an empty menu never
		// starts with one.
		if (menu.getItemCount () > 0)
			menu.addSeparator ();

		// The item stays in the menu even while spell checking is inactive; it is just disabled.
		menuItem.setEnabled (SpellCheck.isActive ());
		menu.add (menuItem);
	}

	Object contextualArray[] = new Object[0];

	public void updateContextualMenu (JPopupMenu menu, Object clickedObject){
		
		if (! acceptsObject (clickedObject))
			return;

		// A click on an object outside the selection checks only that object; a click inside the
		// selection checks the whole selection.
		contextualArray = new Object[]{clickedObject};
		SelectionModel s = getSelectionModel ();
		if (s.contains (contextualArray))
			contextualArray = s.getSelection ();

		if (contextualMenuItem == null){
			contextualMenuItem = new JMenuItem (strings.getString("SpellCheckEditor.SpellCheckMenu"));

			contextualMenuItem.addActionListener (new ActionListener (){
				public void actionPerformed (ActionEvent e){
					// The contextual targets are selected before checking, because spellCheck
					// works on the selection model.
					select (contextualArray, true);
					spellCheck ();
				}
			});
		}

		boolean enabled = false;
		// The item is enabled if at least one target is an unlocked text box; locked boxes alone
		// leave it disabled.
		for (int index = 0; index < contextualArray.length; index++){
			if ( contextualArray[index] instanceof VisualScrollPane)
				contextualArray[index] = ((VisualScrollPane)contextualArray[index]).getChildAt (0);
			if (contextualArray[index] instanceof VisualTextBox && (! ((VisualTextBox)contextualArray[index]).isLocked())){
				enabled = true;
			}
		}

		// Unlike updateObjectMenu, this separator also depends on includeContextualSeparator.
		if (menu.getComponentCount () > 0 && this.includeContextualSeparator)
			menu.addSeparator ();

		contextualMenuItem.setEnabled (enabled && SpellCheck.isActive ());
		menu.add (contextualMenuItem);		
		
	}

}
