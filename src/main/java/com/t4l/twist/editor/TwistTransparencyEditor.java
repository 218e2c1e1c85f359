/*
 * Shows an opacity slider for the current selection and pushes slider moves to the inherited
 * setTransparency. The mouse and key listeners stamp eventKey with the press time, and every
 * change event from that gesture passes the same key. updatePanel does the reverse, copying the
 * leading selection's alpha onto the slider. It sets adjustingControls around that copy, so the
 * change it causes is not sent back as an edit.
 */
package com.t4l.twist.editor;

import com.t4l.awt.HasTransparency;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.TransparencyEditor;
import com.t4l.swing.BetterSlider;
import com.t4l.twist.Twist;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TwistTransparencyEditor extends TransparencyEditor {

	Strings strings = Twist.editorStrings;
	
	DocumentManager docManager;
	SelectionModel selectionModel;
	
	/**
	 * Holds the time of the latest press on the slider, boxed as a Long, and stays null until the
	 * first press.
	 */
	Object eventKey;
	
	public TwistTransparencyEditor(SelectionModel sm, DocumentManager dm) {
		super(sm, dm);
		docManager = dm;
		selectionModel = sm;
	}
	
	MouseListener eventKeyMouseListener = new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
			super.mousePressed(e);
			eventKey = new Long(e.getWhen());
		}
	};
	KeyListener eventKeyKeyListener = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			super.keyPressed(e);
			eventKey = new Long(e.getWhen());
		}
	};
		
	
	/**
	 * This initializer runs after the listener fields above it, because field initializers run in
	 * source order. The SimplePanel constructor reads eventKeyMouseListener, eventKeyKeyListener
	 * and strings, so all three must be declared before this line.
	 */
	SimplePanel simplePanel = new SimplePanel(this);
	
	static class SimplePanel extends JPanel {
	
		/**
		 * While this is true, stateChanged ignores slider events, so updatePanel can set the
		 * slider without writing the value back to the selection.
		 */
		boolean adjustingControls;
		JSlider slider;
		ChangeListener changeListener;
		final TwistTransparencyEditor editor;
	
		public SimplePanel(final TwistTransparencyEditor ed) {
			super(new GridBagLayout());
			editor = ed;
			
			adjustingControls = false;
			
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (adjustingControls) return;
					if (e.getSource() == slider) {
						// The slider runs from 0 to 100, so a value of 35 becomes alpha 0.35.
						float newAlpha = slider.getValue() / 100.0f;
						editor.setTransparency(newAlpha, editor.eventKey);
					}
				}
			};
			
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 1.0;
			c.insets = normalInsets;
			add(new JLabel(ed.strings.getString("OPACITY_LABEL")), c);	
			
			c.insets = new Insets(0, 5, 0, 0);
			c.gridx++;
			c.fill = GridBagConstraints.BOTH;
			slider = new BetterSlider(0, 100);
			MiscAWT.addMouseListenerFirst(slider, ed.eventKeyMouseListener);
			slider.addKeyListener(ed.eventKeyKeyListener);
			Dimension d = slider.getPreferredSize();
			// Only the preferred width is cut to 40; weightx 1.0 below then stretches the slider
			// to whatever room the panel has.
			d.width = 40;
			slider.setPreferredSize(d);
			c.weightx = 1.0d;
			add(slider, c);
			slider.addChangeListener(changeListener);
		}
		
		public void updatePanel() {
			adjustingControls = true;
			Object leading = editor.selectionModel.getLeadingSelection();
			if (leading != null) {
				if (leading instanceof HasTransparency) {
					float alpha = ((HasTransparency)leading).getAlpha();
					// Rounds to the nearest slider step, so an alpha of 0.456 gives 45.6 + 0.5 =
					// 46.1, which truncates to 46. If the selection lacks HasTransparency, the
					// slider keeps its old value.
					slider.setValue((int)(alpha * 100 + 0.5));
				}
			}
			adjustingControls = false;
		}
		
		
	
	}
	
	public JPanel getPanel() {
		return simplePanel;
	}
	
	public void updatePanel() {
		simplePanel.updatePanel();
	}

}
