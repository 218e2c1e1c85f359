/*
 * Edits a DuoTone filter's foreground and background colors through two color wells. A shared
 * ActionListener copies a well's color into the filter only when it differs, then notifies change
 * listeners. updatePanel copies the filter's colors back into the wells with adjustingControls
 * set, so that refresh does not write back to the filter or fire.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.DuoTone;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.ColorWell;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

public class DuoToneEditor extends ImageFilterEditor {

	String FGCOLOR_LABEL = "Foreground Color";

	String BGCOLOR_LABEL = "Background Color";

	DuoTone filter;

	public DuoToneEditor(DuoTone filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
	}

	SimplePanel simplePanel;

	boolean adjustingControls = false;

	static class SimplePanel extends JPanel {

		ColorWell fgcolorwell;

		ColorWell bgcolorwell;

		ActionListener actionListener;

		final DuoToneEditor editor;

		/**
		 * Call after the filter's colors change elsewhere; the flag blocks any action events that
		 * setColor raises.
		 */
		public void updatePanel() {

			editor.adjustingControls = true;

			fgcolorwell.setColor(editor.filter.getFgcolor());
			bgcolorwell.setColor(editor.filter.getBgcolor());

			editor.adjustingControls = false;

		}

		public SimplePanel(DuoToneEditor editor) {
			super(new GridBagLayout());

			this.editor = editor;

			actionListener = new ActionListener() {

				public void actionPerformed(ActionEvent e) {

					// The guard also drops events raised while this handler is running.
					if (editor.adjustingControls) return;

					editor.adjustingControls = true;

					Object obj = e.getSource();
					boolean needtoupdate = false;

					if (obj == fgcolorwell) {
						// Comparing with equals means choosing the same color again fires nothing;
						// getFgcolor must not return null here.
						if (!editor.filter.getFgcolor().equals(fgcolorwell.getColor())) {
							editor.filter.setFgcolor(fgcolorwell.getColor());
							needtoupdate = true;
						}
					}
					else if (obj == bgcolorwell) {
						if (!editor.filter.getBgcolor().equals(bgcolorwell.getColor())) {
							editor.filter.setBgcolor(bgcolorwell.getColor());
							needtoupdate = true;
						}
					}

					// The well that raised the action becomes the ChangeEvent source.
					if (needtoupdate) editor.fireChangeListener(new ChangeEvent(e.getSource()));

					editor.adjustingControls = false;

				}
			};

			// Both wells start white; the constructor does not call updatePanel, so they show the
			// filter's colors only after it is called.
			fgcolorwell = new ColorWell(Color.white);
			bgcolorwell = new ColorWell(Color.white);

			fgcolorwell.addActionListener(actionListener);
			bgcolorwell.addActionListener(actionListener);

			// Two rows pair a right-aligned label with a stretching well; the last row, weighted
			// 1, takes the spare height and keeps them at the top.
			GridBagConstraints c = new GridBagConstraints();

			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(editor.FGCOLOR_LABEL), c);

			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(fgcolorwell, c);

			c.gridy++;
			c.gridx = 0;
			c.weighty = 0;
			c.weightx = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(editor.BGCOLOR_LABEL), c);

			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(bgcolorwell, c);

			c.gridy++;

			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;

			add(new JPanel(), c);

		}
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}

	/**
	 * Any non-DuoTone argument throws; null fails at getName with NullPointerException.
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof DuoTone) {
			this.filter = (DuoTone)filter;
			return;
		}
		throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + filter.getName());
	}

}
