/*
 * Offers one on/off switch, as a checkbox in a panel and as a menu item, for the shape controls
 * object that the selected document editor stores under the "visual shape controls" key. Both
 * widgets share one action listener, which sets that object's active state, repaints the selection
 * and resyncs both widgets through updatePanel. updatePanel also hides the panel unless the
 * selection holds a VisualShape.
 */
package com.t4l.twist.editor;

import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.twist.Twist;
import com.t4l.util.Strings;
import com.t4l.visual.VisualShape;
import com.t4l.visual.controls.VisualShapeControls;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class TwistShapeControlsEditor extends Editor{
    Strings strings = Twist.editorStrings;
    Repaintable repaintable;
    JCheckBox active = new JCheckBox(strings.get("SHAPE_CONTROLS_BUTTON"));
    DocumentManager docManager;
    SelectionModel selectionModel;

    JPanel panel = new JPanel(new GridBagLayout());
    JCheckBoxMenuItem menuItem = new BetterCheckBoxMenuItem(strings.get("SHAPE_CONTROLS_MENU"));

    public JMenuItem getMenuItem(){
	return menuItem;
    }
    
    ActionListener actionListener = new ActionListener(){
	public void actionPerformed(ActionEvent e){
	    // Shared by the checkbox and the menu item; the source's own selected state becomes the
	    // new value, and hidden or disabled sources are ignored.
	    AbstractButton b = (AbstractButton) e.getSource();
	    if(!b.isVisible()||!b.isEnabled()) return;
	    // Nothing to toggle while no document editor is open; getVisualShapeControls() returns null then.
	    VisualShapeControls vsc = getVisualShapeControls();
	    if(vsc==null) return;
	    vsc.setActive(b.isSelected());
	    repaintable.repaint(selectionModel.getSelection());
	    // Resyncs so that the other widget mirrors the one just clicked.
	    updatePanel();
	}
    };

    public TwistShapeControlsEditor(SelectionModel s, DocumentManager docManager, Repaintable repaintable){
	super(s);
	selectionModel = s;
	this.repaintable = repaintable;
	// docManager must be set before the updatePanel call below, which looks up the shape controls
	// through it.
	this.docManager = docManager;

	GridBagConstraints c = new GridBagConstraints();
	c.gridx = 0;
	c.gridy = 0;
	c.weightx = 1;
	c.weighty = 1;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.anchor = GridBagConstraints.WEST;
	c.insets = normalInsets;

	panel.add(active, c);


	active.addActionListener(actionListener);
	menuItem.addActionListener(actionListener);
	updatePanel();
    }

    public VisualShapeControls getVisualShapeControls(){
	DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
	if(docEditor!=null){
	    // The cast throws ClassCastException if the stored value is of another type.
	    return (VisualShapeControls)
	    docEditor.get("visual shape controls", null);
	}
	return null;
    }

    public boolean shouldShow(){
	// Checks only the leading selection, whereas updatePanel shows the panel if any selected item
	// is a VisualShape.
	Object obj = getLeadingSelection();
	return acceptsObject(obj);
    }

    public boolean acceptsObject(Object obj){
	if(obj instanceof VisualShape)
	    return true;
	return false;
    }

    public JPanel getPanel(){ return panel; }
    public void updatePanel(){
	Object[] s = selectionModel.getSelection();
	boolean shouldShow = false;
	for (int i=0;i<s.length;i++){
	    if(s[i] instanceof VisualShape)
		shouldShow = true;
	}
	// Visibility is set before the null check, so it still tracks the selection when no document
	// editor is open; the check states then keep their last values.
	panel.setVisible(shouldShow);
	VisualShapeControls vsc = getVisualShapeControls();
	if(vsc==null)return;
	active.setSelected(vsc.isActive());
	menuItem.setEnabled(shouldShow);
	// The menu item is checked only when the selection holds a shape and the controls are active.
	menuItem.setSelected(shouldShow&&vsc.isActive());

    }
}
