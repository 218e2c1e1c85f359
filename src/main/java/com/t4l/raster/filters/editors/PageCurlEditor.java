/*
 * Builds a Swing panel that edits a PageCurl filter's amount, size, curl corner and background
 * color, and keeps the panel and filter in step. User edits go from the two sliders, the four
 * corner toggle buttons and the color combo box through two shared listeners into the filter's
 * setters. A change event goes out through fireChangeListener only when the new value differs from
 * the filter's current one. updatePanel runs the other way, copying the filter's values into the
 * controls. Both paths set the editor's adjustingControls flag first, so events raised during
 * either update are ignored instead of echoing back.
 */
package com.t4l.raster.filters.editors;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.PageCurl;
import com.t4l.swing.FloatSlider;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PageCurlEditor extends ImageFilterEditor {

	/**
	 * Display strings for labels and combo entries. simpleStringToColor compares by reference, so
	 * the combo box must hold these exact String objects.
	 */
	String AMOUNTLABEL = "Amount:";
	String SIZELABEL = "Size:";
	String CORNERLABEL = "Corner:";
	String BACKGROUND = "Background:";
	String TRANSPARENT = "Transparent";
	String WHITE = "White";
	String BLACK = "Black";
	String GRAY = "Gray";
	String LIGHTGRAY = "Light Gray";
	String DARKGRAY = "Dark Gray";
	String RED = "Red";
	String BLUE = "Blue";
	String GREEN = "Green";
	String YELLOW = "Yellow";
	String ORANGE = "Orange";
	String PINK = "Pink";
	String CYAN = "Cyan";
	String MAGENTA = "Magenta";
	/**
	 * Filter being edited. Every listener reads it through the editor when an event arrives, so
	 * they follow a replacement made by setImageFilter.
	 */
	PageCurl filter;
	SimplePanel simplePanel;

	public PageCurlEditor(PageCurl filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
	}

	/**
	 * Re-entrancy guard shared by updatePanel and both listeners. While it is true, listener
	 * callbacks return at once, so programmatic control updates are neither written back into the
	 * filter nor reported as user changes. For example, setSelectedItem on the combo box fires its
	 * action listener.
	 */
	boolean adjustingControls = false;

	// simple control panel for the PageCurl ImageFilter
	static class SimplePanel extends JPanel {

		FloatSlider effectAmount;
		FloatSlider effectsizeAmount;
		JComboBox optionsBox;
		JToggleButton ulButton;
		JToggleButton llButton;
		JToggleButton urButton;
		JToggleButton lrButton;

		ActionListener actionListener;
		ChangeListener changeListener;
		final PageCurlEditor editor;

		/**
		 * Copies filter state into the controls. The constructor reads nothing from the filter, so
		 * until this runs the panel shows its defaults: upper-left corner and Transparent.
		 */
		public void updatePanel() {
			editor.adjustingControls = true;
			effectAmount.setFloatValue(editor.filter.getAmount());
			effectsizeAmount.setFloatValue(editor.filter.getSize());
			int corner = editor.filter.getCorner();
			ulButton.setSelected(corner == PageCurl.UPPER_LEFT);
			urButton.setSelected(corner == PageCurl.UPPER_RIGHT);
			llButton.setSelected(corner == PageCurl.LOWER_LEFT);
			lrButton.setSelected(corner == PageCurl.LOWER_RIGHT);
			// The color goes through simpleColorToString, so a color that is not one of the listed
			// Color constants shows as Transparent.
			optionsBox.setSelectedItem(editor.simpleColorToString(editor.filter.getColor()));
			editor.adjustingControls = false;
		}

		public SimplePanel(final PageCurlEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			// Handles the corner buttons and the color combo box. Each branch records whether the
			// new value differs from the filter's current one and then sets it anyway, so clicking
			// the corner that is already chosen fires no event.
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (editor.adjustingControls) {
						return;
					}
					editor.adjustingControls = true;
					Object src = e.getSource();
					boolean fireChanges = false;
					if (src == ulButton) {
						if (editor.filter.getCorner() != PageCurl.UPPER_LEFT) {
							fireChanges = true;
						}
						editor.filter.setCorner(PageCurl.UPPER_LEFT);
					}
					else if (src == urButton) {
						if (editor.filter.getCorner() != PageCurl.UPPER_RIGHT) {
							fireChanges = true;
						}
						editor.filter.setCorner(PageCurl.UPPER_RIGHT);
					}
					else if (src == llButton) {
						if (editor.filter.getCorner() != PageCurl.LOWER_LEFT) {
							fireChanges = true;
						}
						editor.filter.setCorner(PageCurl.LOWER_LEFT);
					}
					else if (src == lrButton) {
						if (editor.filter.getCorner() != PageCurl.LOWER_RIGHT) {
							fireChanges = true;
						}
						editor.filter.setCorner(PageCurl.LOWER_RIGHT);
					}
					else if (src == optionsBox) {
						Color selColor = editor.simpleStringToColor((String) optionsBox.getSelectedItem());
						// Reference comparison of Color objects. It works because
						// simpleStringToColor returns the shared constants, or null for
						// Transparent. For example, choosing White twice yields the same
						// Color.white object both times, so no event fires.
						if (editor.filter.getColor() != selColor) {
							fireChanges = true;
						}
						editor.filter.setColor(selColor);
					}

					if (fireChanges) {
						// The event's source is this listener object, not the button or combo box
						// that was used.
						editor.fireChangeListener(new ChangeEvent(this));
					}

					editor.adjustingControls = false;
				}
			};

			// Slider counterpart of actionListener. It compares the moved slider's float value
			// with the filter's amount or size and forwards the original slider event only when
			// the two differ.
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (editor.adjustingControls) {
						return;
					}
					editor.adjustingControls = true;
					Object obj = e.getSource();
					boolean fireChanges = false;
					if (obj == effectAmount) {
						if (editor.filter.getAmount() != effectAmount.getFloatValue()) {
							fireChanges = true;
						}
						editor.filter.setAmount(effectAmount.getFloatValue());
					}
					else if (obj == effectsizeAmount) {
						if (editor.filter.getSize() != effectsizeAmount.getFloatValue()) {
							fireChanges = true;
						}
						editor.filter.setSize(effectsizeAmount.getFloatValue());
					}

					if (fireChanges) {
						editor.fireChangeListener(e);
					}

					editor.adjustingControls = false;
				}
			};

			JLabel label = new JLabel(editor.AMOUNTLABEL);
			label.setOpaque(false);
			JLabel sizelabel = new JLabel(editor.SIZELABEL);
			sizelabel.setOpaque(false);
			JLabel cornerlabel = new JLabel(editor.CORNERLABEL);
			cornerlabel.setOpaque(false);
			JLabel bglabel = new JLabel(editor.BACKGROUND);
			bglabel.setOpaque(false);

			// Array order is the combo order. Index 0, Transparent, maps to a null color.
			String[] bgList = {editor.TRANSPARENT, editor.WHITE, editor.BLACK, editor.GRAY, editor.LIGHTGRAY, editor.DARKGRAY,
			editor.RED, editor.BLUE, editor.GREEN, editor.YELLOW, editor.ORANGE, editor.PINK, editor.CYAN, editor.MAGENTA};
			optionsBox = new JComboBox(bgList);
			// The selection is made before the listener is attached, so building the panel does
			// not write Transparent into the filter.
			optionsBox.setSelectedIndex(0);
			optionsBox.addActionListener(actionListener);

			// Both sliders cover the range 0 to 1.
			effectAmount = new FloatSlider(0f, 1f);
			effectAmount.addChangeListener(changeListener);

			effectsizeAmount = new FloatSlider(0f, 1f);
			effectsizeAmount.addChangeListener(changeListener);

			// Zero rows and four columns put the corner buttons side by side in one row, in the
			// order they are added below.
			JPanel edgecontrols = new JPanel(new GridLayout(0, 4));
			ulButton = new JToggleButton(ImageUtilities.getIcon(PageCurl.class.getResource("resources/pagecurl_ul.png")));
			ulButton.addActionListener(actionListener);
			ulButton.setSelected(true);
			
			llButton = new JToggleButton(ImageUtilities.getIcon(PageCurl.class.getResource("resources/pagecurl_ll.png")));
			llButton.addActionListener(actionListener);
			llButton.setSelected(false);
			
			urButton = new JToggleButton(ImageUtilities.getIcon(PageCurl.class.getResource("resources/pagecurl_ur.png")));
			urButton.addActionListener(actionListener);
			urButton.setSelected(false);
			
			lrButton = new JToggleButton(ImageUtilities.getIcon(PageCurl.class.getResource("resources/pagecurl_lr.png")));
			lrButton.addActionListener(actionListener);
			lrButton.setSelected(false);

			// they are mutually exclusive
			ButtonGroup group = new ButtonGroup();
			group.add(ulButton);
			group.add(llButton);
			group.add(urButton);
			group.add(lrButton);

			edgecontrols.add(ulButton);
			edgecontrols.add(llButton);
			edgecontrols.add(urButton);
			edgecontrols.add(lrButton);

			// place components on the simplePanel
			GridBagConstraints constraints = new GridBagConstraints();
			// Column 0 holds right-aligned labels that never grow. Column 1, set up after the
			// labels, holds the controls, which take all the extra width. Rows run Amount, Size,
			// Background, Corner.
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = 0;
			constraints.weighty = 0;
			constraints.anchor = GridBagConstraints.EAST;
			constraints.fill = GridBagConstraints.NONE;
			constraints.insets = normalInsets;

			this.add(label, constraints);
			constraints.gridy++;
			this.add(sizelabel, constraints);
			constraints.gridy++;
			this.add(bglabel, constraints);
			constraints.gridy++;
			this.add(cornerlabel, constraints);
			constraints.gridy = 0;
			constraints.gridx++;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.BOTH;
			constraints.weightx = 1;
			this.add(effectAmount, constraints);
			constraints.gridy++;
			this.add(effectsizeAmount, constraints);
			constraints.gridy++;
			this.add(optionsBox, constraints);
			constraints.gridy++;
			// The corner buttons keep their preferred size instead of stretching across the
			// column.
			constraints.fill = GridBagConstraints.NONE;
			this.add(edgecontrols, constraints);

			// spacer
			constraints.gridy++;
			// The spacer spans both columns and takes all the extra height, which keeps the rows
			// packed at the top.
			constraints.gridx = 0;
			constraints.weightx = 1;
			constraints.weighty = 1;
			constraints.gridwidth = GridBagConstraints.REMAINDER;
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
	 * Swaps the edited filter without refreshing the controls, so call updatePanel afterwards. A
	 * filter that is not a PageCurl is rejected with its name in the message. A null argument
	 * reaches the same branch and throws NullPointerException from filter.getName().
	 */
	public void setImageFilter(ImageFilter filter) {
		if (filter instanceof PageCurl) {
			this.filter = (PageCurl) filter;
		}
		else {
			throw new IllegalArgumentException(new StringBuffer("Trying to set an unknown ImageFilter: ").append(
			filter.getName()).toString());
		}
	}

	/**
	 * Maps a combo entry back to a Color by reference identity. For example, the WHITE field gives
	 * Color.white. TRANSPARENT, and any string that is not one of these fields, gives null, so an
	 * equal but distinct String also yields null.
	 */
	final Color simpleStringToColor(String sel) {
		if (sel == TRANSPARENT) {
			return null;
		}
		else if (sel == WHITE) {
			return Color.white;
		}
		else if (sel == BLACK) {
			return Color.black;
		}
		else if (sel == GRAY) {
			return Color.gray;
		}
		else if (sel == LIGHTGRAY) {
			return Color.lightGray;
		}
		else if (sel == DARKGRAY) {
			return Color.darkGray;
		}
		else if (sel == RED) {
			return Color.red;
		}
		else if (sel == BLUE) {
			return Color.blue;
		}
		else if (sel == GREEN) {
			return Color.green;
		}
		else if (sel == YELLOW) {
			return Color.yellow;
		}
		else if (sel == ORANGE) {
			return Color.orange;
		}
		else if (sel == PINK) {
			return Color.pink;
		}
		else if (sel == CYAN) {
			return Color.cyan;
		}
		else if (sel == MAGENTA) {
			return Color.magenta;
		}
		else {
			return null;
		}
	}

	/**
	 * Inverse of simpleStringToColor, also by identity. Null maps to Transparent, and so does any
	 * Color that is not one of the listed constants, even one with the same RGB value as
	 * Color.red.
	 */
	private String simpleColorToString(Color sel) {
		if (sel == null) {
			return TRANSPARENT;
		}
		else if (sel == Color.white) {
			return WHITE;
		}
		else if (sel == Color.black) {
			return BLACK;
		}
		else if (sel == Color.gray) {
			return GRAY;
		}
		else if (sel == Color.lightGray) {
			return LIGHTGRAY;
		}
		else if (sel == Color.darkGray) {
			return DARKGRAY;
		}
		else if (sel == Color.red) {
			return RED;
		}
		else if (sel == Color.blue) {
			return BLUE;
		}
		else if (sel == Color.green) {
			return GREEN;
		}
		else if (sel == Color.yellow) {
			return YELLOW;
		}
		else if (sel == Color.orange) {
			return ORANGE;
		}
		else if (sel == Color.pink) {
			return PINK;
		}
		else if (sel == Color.cyan) {
			return CYAN;
		}
		else if (sel == Color.magenta) {
			return MAGENTA;
		}
		else {
			return TRANSPARENT;
		}
	}
}
