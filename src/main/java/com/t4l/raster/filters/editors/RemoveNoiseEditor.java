/*
 * Builds a Swing panel with one combo box that chooses which noise removal type a RemoveNoise
 * filter uses: mean, median, max value, min value or erode. Choosing an entry maps its label to a
 * RemoveNoise type constant, sets that type on the filter and fires the editor's change listener,
 * but only when the type actually changes. updatePanel maps the filter's type back to a label. It
 * sets the editor's adjustingControls flag while doing so, so the combo box's own action event is
 * ignored rather than written back.
 */
package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.RemoveNoise;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

public class RemoveNoiseEditor extends ImageFilterEditor {

	String TYPE_LABEL = "Type:";
	String MEAN = "Mean";
	String MEDIAN = "Median";
	String MAX = "Max Value";
	String MIN = "Min Value";
	String ERODE = "Erode";
	RemoveNoise filter;
	SimplePanel simplePanel;

	public RemoveNoiseEditor(final RemoveNoise filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
	}

	/**
	 * Guard flag: while it is true, the combo box listener returns at once.
	 */
	boolean adjustingControls = false;

	// simple control panel for the RemoveNoise ImageFilter
	static class SimplePanel extends JPanel {

		JComboBox typeBox;
		final RemoveNoiseEditor editor;

		/**
		 * A type that matches none of the five constants leaves the current selection unchanged.
		 */
		public void updatePanel() {
			editor.adjustingControls = true;
			int t = editor.filter.getType();
			if (t == RemoveNoise.TYPE_MEAN) {
				typeBox.setSelectedItem(editor.MEAN);
			}
			else if (t == RemoveNoise.TYPE_MEDIAN) {
				typeBox.setSelectedItem(editor.MEDIAN);
			}
			else if (t == RemoveNoise.TYPE_MAX) {
				typeBox.setSelectedItem(editor.MAX);
			}
			else if (t == RemoveNoise.TYPE_MIN) {
				typeBox.setSelectedItem(editor.MIN);
			}
			else if (t == RemoveNoise.TYPE_ERODE) {
				typeBox.setSelectedItem(editor.ERODE);
			}
			editor.adjustingControls = false;
		}

		public SimplePanel(final RemoveNoiseEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			// Array order is the combo order. Index 0, Mean, is shown until updatePanel runs. It
			// is selected before the listener is attached, so building the panel does not change
			// the filter.
			String[] list = {editor.MEAN, editor.MEDIAN, editor.MAX, editor.MIN, editor.ERODE};
			typeBox = new JComboBox(list);
			typeBox.setSelectedIndex(0);
			typeBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (editor.adjustingControls) {
						return;
					}
					editor.adjustingControls = true;

					String sel = (String) typeBox.getSelectedItem();
					// -1 marks a label that matched nothing, and the check below skips it. Labels
					// are compared with equals, so equal strings match even when they are distinct
					// objects.
					int t = -1;

					if (sel.equals(editor.MEAN)) {
						t = RemoveNoise.TYPE_MEAN;
					}
					else if (sel.equals(editor.MEDIAN)) {
						t = RemoveNoise.TYPE_MEDIAN;
					}
					else if (sel.equals(editor.MAX)) {
						t = RemoveNoise.TYPE_MAX;
					}
					else if (sel.equals(editor.MIN)) {
						t = RemoveNoise.TYPE_MIN;
					}
					else if (sel.equals(editor.ERODE)) {
						t = RemoveNoise.TYPE_ERODE;
					}
					// Example: the filter is on median and the user picks Erode. t becomes
					// TYPE_ERODE, which differs, so it is set and one event fires with the combo
					// box as source. Picking Median again right after changes the type back and
					// fires again, while reselecting Erode fires nothing.
					if (t > -1 && editor.filter.getType() != t) {
						editor.filter.setType(t);
						editor.fireChangeListener(new ChangeEvent(e.getSource()));
					}

					editor.adjustingControls = false;
				}
			});

			// place components on the panel
			GridBagConstraints constraints = new GridBagConstraints();
			// The label sits in column 0 and the combo box in column 1, which takes all the extra
			// width. A full-width spacer below takes the extra height.
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 0;
			constraints.weighty = 0;
			constraints.anchor = GridBagConstraints.EAST;
			constraints.fill = GridBagConstraints.NONE;
			constraints.insets = normalInsets;
			this.add(new JLabel(editor.TYPE_LABEL), constraints);
			constraints.gridx++;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 1;
			this.add(typeBox, constraints);

			// spacer
			constraints.gridy++;
			constraints.gridx = 0;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
			constraints.weighty = 1;
			this.add(new JPanel(), constraints);
		}
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}

	/**
	 * Swaps the edited filter without refreshing the combo box, so call updatePanel afterwards. A
	 * null argument throws NullPointerException from filter.getName().
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof RemoveNoise) {
			this.filter = (RemoveNoise) filter;
		}
		else {
			throw new IllegalArgumentException(new StringBuffer("Trying to set an unknown ImageFilter: ").append(
			filter.getName()).toString());
		}
	}
}
