/*
 * Provides the opacity controls for the frame window's editor: an inline slider running from 0 to
 * 100 and an object-menu item that opens a percentage dialog. Both convert between whole
 * percentages and the fraction held by the inherited transparency accessors. Slider changes carry
 * eventKey, a timestamp refreshed on each mouse or key press on the slider, while the dialog saves
 * with a null key. updatePanel copies the leading selection's alpha into the slider with the
 * change listener suppressed.
 */
package com.t4l.frames.editor;

import com.t4l.awt.HasTransparency;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.editor.TransparencyEditor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRTransparencyEditor extends TransparencyEditor
{
	Strings strings = Frames.editorStrings;
	DocumentManager docManager;
	SelectionModel selectionModel;
	FRWindow frw;

	public FRTransparencyEditor (FRWindow f)
	{
		super (f.getSelectionModel (), f.getDocumentManager ());
		this.frw = f;
		this.docManager = f.getDocumentManager ();
		this.selectionModel = f.getSelectionModel ();
	}

	/**
	 * Each press, by mouse or key, replaces the key; all slider changes until the next press share
	 * it.
	 */
	Object eventKey;
	MouseListener eventKeyMouseListener = new MouseAdapter ()
	{
		public void mousePressed (MouseEvent e)
		{
			super.mousePressed (e);
			eventKey = new Long (e.getWhen ());
		}
	};
	KeyListener eventKeyKeyListener = new KeyAdapter ()
	{
		public void keyPressed (KeyEvent e)
		{
			super.keyPressed (e);
			eventKey = new Long (e.getWhen ());
		}
	};
	static class SimplePanel extends JPanel
	{
		//*** Structure ***
		//******************
		final FRTransparencyEditor editor;
		//*** State ***
		//**************
		boolean adjustingControls;
		JSlider slider;

		ChangeListener changeListener;

		public SimplePanel (FRTransparencyEditor editor)
		{
			super (new GridBagLayout ());
			this.editor = editor;

			adjustingControls = false;
			changeListener = new ChangeListener ()
			{
				public void stateChanged (ChangeEvent e)
				{
					if (adjustingControls)
						return;	
					if (e.getSource () == slider)
					{
						// Slider value 35 becomes alpha 0.35.
						float newAlpha = (float)slider.getValue () / 100f;
						editor.setTransparency (newAlpha, editor.eventKey);
					}
				}
			};

			GridBagConstraints c = new GridBagConstraints ();
			c.fill = GridBagConstraints.NONE;
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 1.0;
			c.insets = normalInsets;
			add (new JLabel (editor.strings.getString ("OPACITY_LABEL")), c);
			c.insets = new Insets (0, 5, 0, 0);
			c.gridx++;
			c.fill = GridBagConstraints.BOTH;
			slider = new BetterSlider (0, 100);
			MiscAWT.addMouseListenerFirst(slider, editor.eventKeyMouseListener);
			slider.addKeyListener (editor.eventKeyKeyListener);
			Dimension d = slider.getPreferredSize ();
			d.width = 40;
			slider.setPreferredSize (d);
			c.weightx = 1.0;
			add (slider, c);

			slider.addChangeListener (changeListener);
			Editor.setFont (this, preferedFont, null);

			slider.setToolTipText (editor.strings.get("OPACITY_TIP"));
		}

		public void updatePanel ()
		{
			// Suppression stops setValue from sending the alpha straight back to the editor.
			adjustingControls = true;
			Object leading = editor.selectionModel.getLeadingSelection ();
			// When the leading selection has no transparency, the slider keeps its previous value.
			if (leading != null && leading instanceof HasTransparency)
			{
				float alpha = ((HasTransparency)leading).getAlpha ();
				// Rounds to the nearest percent: alpha 0.347 gives 34.7 + 0.5 = 35.2, which
				// truncates to 35.
				slider.setValue ((int)(alpha * 100 + .5));
			}
			adjustingControls = false;
		}
	}

	public boolean shouldShow ()
	{
		if (frw.isCaptureMode ())
			return false;
		return super.shouldShow ();
	}

	//*** State ***
	//**************
	SimplePanel simplePanel = new SimplePanel (this);

	public JPanel getPanel ()
	{
		return simplePanel;
	}
	public void updatePanel ()
	{
		simplePanel.updatePanel ();
	}


	static class DialogPanel extends SaveablePanel
	{
		FloatPanel opacityField;
		JLabel opacityLabel;
		JLabel percentLabel;

		final FRTransparencyEditor editor;

		public DialogPanel (FRTransparencyEditor editor)
		{
			this.editor = editor;
			opacityField = new FloatPanel (3, 0f, 100f, 20f, 1f);
			opacityLabel = new JLabel (editor.strings.get ("TRANSPARENCY_LABEL"));
			percentLabel = new JLabel (editor.strings.get ("TRANSPARENCY_PERCENT_LABEL"));
			setLayout (new GridBagLayout ());
			GridBagConstraints c = new GridBagConstraints ();
			c.gridx = 0; c.gridy = 0;
			c.weightx = 0.0; c.weighty = 1.0;
			c.insets = new Insets (3, 3, 3, 3);
			add (opacityLabel, c);
			c.gridx++;
			add (opacityField, c);
			c.gridx++;
			add (percentLabel, c);
			c.gridx++;
			c.weightx = 1.0;
			add (new JPanel (), c);
		}

		protected String getRevertText () { return null; }

		public void load () {;
		// Rounds the fraction to a whole percent and clamps it to 0..100: a stored 1.004 gives
		// 100.9, which truncates to 100, and -0.02 gives -1.5, which truncates to -1 and is
		// clamped to 0.
		int i = (int)(editor.getTransparency () * 100 + 0.5);
		if (i < 0) i = 0;
		if (i > 100) i = 100;
		opacityField.setFloat (i);
		}
		/**
		 * Compares by exact float equality after dividing the field by 100.
		 */
		public boolean isDirty ()
		{
			// the field shows a percentage, the editor holds a fraction
			if (opacityField.getFloat () / 100f != editor.getTransparency ())
				return true;
			return false;
		}
		public boolean save ()
		{
			// Saved with a null key, unlike the slider's eventKey.
			editor.setTransparency (opacityField.getFloat () / 100f, null);
			return true;
		}
	}

	//*** State ***
	//**************
	JMenuItem menuItem;
	/**
	 * Adds a separator first only when the menu already holds items, then the transparency item.
	 * That item is created once, with a listener that builds its dialog panel on first use and
	 * reloads it before every showing.
	 */
	public void updateObjectMenu (JMenu objectMenu)
	{
		if (objectMenu.getItemCount () > 0)
			objectMenu.addSeparator ();
		if (menuItem == null)
		{
			menuItem = new JMenuItem (strings.get ("TRANSPARENCY_MENU_ITEM"));
			menuItem.addActionListener (new ActionListener ()
			{
				DialogPanel dp;
				public void actionPerformed (ActionEvent e)
				{
					if (dp == null)
						dp = new DialogPanel (FRTransparencyEditor.this);
					dp.load ();
					dp.showDialog (frw, strings.get ("TRANSPARENCY_DIALOG_TITLE"));
				}
			});
		}
		objectMenu.add (menuItem);
	}
}
