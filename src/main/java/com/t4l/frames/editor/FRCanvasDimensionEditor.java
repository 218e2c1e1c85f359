/*
 * Builds a dialog for changing a canvas's width and height, with an option to keep their ratio and
 * a choice of nine anchor positions. The outer editor owns the width and height fields and two
 * checkboxes, and its nested panel lays them out, attaches listeners to them and fills them from
 * the canvas in load. The width and height listeners keep the two fields in ratio through a shared
 * proportion value, and a counter mutes the listeners while code sets field values itself.
 * showDialog reloads the panel from the current canvas before showing it, and save packs the
 * fields, units and chosen anchor into one setDimensions call made on a new thread.
 */
package com.t4l.frames.editor;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.editor.CanvasDimensionsEditor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.image.ImageUtilities;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatTextField;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRCanvasDimensionEditor extends CanvasDimensionsEditor {
	Strings strings = Frames.editorStrings;
	public static int MAX_SIZE = 2500;
	public static int MIN_SIZE = 32;
	/**
	 * Lays out the outer editor's shared fields and checkboxes together with its own nine anchor
	 * buttons, and moves values between those controls and the canvas in load and save.
	 */
	static class DetailedPanel extends SaveablePanel {
		JLabel widthLabel;
		JLabel heightLabel;
		JLabel anchorLabel;
		JButton crop;
		JPanel cardPanel;

		JToggleButton ANCHOR_BUTTON1;
		JToggleButton ANCHOR_BUTTON2;
		JToggleButton ANCHOR_BUTTON3;
		JToggleButton ANCHOR_BUTTON4;
		JToggleButton ANCHOR_BUTTON5;
		JToggleButton ANCHOR_BUTTON6;
		JToggleButton ANCHOR_BUTTON7;
		JToggleButton ANCHOR_BUTTON8;
		JToggleButton ANCHOR_BUTTON9;
		private String ANCHOR_BUTTON1_TIP;
		private String ANCHOR_BUTTON2_TIP;
		private String ANCHOR_BUTTON3_TIP;
		private String ANCHOR_BUTTON4_TIP;
		private String ANCHOR_BUTTON5_TIP;
		private String ANCHOR_BUTTON6_TIP;
		private String ANCHOR_BUTTON7_TIP;
		private String ANCHOR_BUTTON8_TIP;
		private String ANCHOR_BUTTON9_TIP;
		ChangeListener changeListener;
		ChangeListener constrainListener;
		ItemListener proportionalListener;
		/**
		 * Width divided by height. It is set from the canvas in the constructor and again on every
		 * load, and the constrain listener uses it to derive one field from the other.
		 */
		float proportion;
		/**
		 * While above zero, both change listeners return at once. Every increment is paired with a
		 * decrement, including on load's early return, or the listeners would stay muted.
		 */
		int adjustingControls;
		final FRCanvasDimensionEditor dimensionEditor;

		public DetailedPanel(FRCanvasDimensionEditor editor) {
			super();
			dimensionEditor = editor;
			widthLabel = new JLabel(
					editor.strings.get("DIMENSIONS_WIDTH_LABEL"));
			heightLabel = new JLabel(
					editor.strings.get("DIMENSIONS_HEIGHT_LABEL"));
			anchorLabel = new JLabel(
					editor.strings.get("DIMENSIONS_ANCHOR_LABEL"));
			crop = new JButton(
					editor.strings.get("DIMENSIONS_CROP_TO_SELECTION_BUTTON"));

			ANCHOR_BUTTON1_TIP = editor.strings
					.get("DIMENSIONS_ANCHOR_TOPLEFT");
			ANCHOR_BUTTON2_TIP = editor.strings.get("DIMENSIONS_ANCHOR_TOP");
			ANCHOR_BUTTON3_TIP = editor.strings
					.get("DIMENSIONS_ANCHOR_TOPRIGHT");
			ANCHOR_BUTTON4_TIP = editor.strings
					.get("DIMENSIONS_ANCHOR_CENTERLEFT");
			ANCHOR_BUTTON5_TIP = editor.strings.get("DIMENSIONS_ANCHOR_CENTER");
			ANCHOR_BUTTON6_TIP = editor.strings
					.get("DIMENSIONS_ANCHOR_CENTERRIGHT");
			ANCHOR_BUTTON7_TIP = editor.strings
					.get("DIMENSIONS_ANCHOR_BOTLEFT");
			ANCHOR_BUTTON8_TIP = editor.strings.get("DIMENSIONS_ANCHOR_BOT");
			ANCHOR_BUTTON9_TIP = editor.strings
					.get("DIMENSIONS_ANCHOR_BOTRIGHT");

			// Reacts only to the scale checkbox: the anchor grid and its label are shown while it
			// is checked and hidden while it is not.
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (adjustingControls > 0)
						return;
					Object src = e.getSource();
					if (src == dimensionEditor.scale) {
						dimensionEditor.detailedPanel
								.setAnchorControlsVisible(dimensionEditor.scale
										.isSelected());
					}

				}
			};
			// Keeps the fields in ratio while the proportional box is checked. With a 640 by 480
			// canvas the proportion is 1.333, so typing 800 into width sets height to 600, and
			// typing 300 into height sets width to 400.
			constrainListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (adjustingControls > 0)
						return;
					Object src = e.getSource();
					if (dimensionEditor.proportional.isSelected()) {
						if (src == dimensionEditor.widthField) {
							adjustingControls++;
							// The counter is raised around setFloat so the change event that
							// heightField fires returns early instead of recomputing width from
							// the new height.
							dimensionEditor.heightField
									.setFloat(dimensionEditor.widthField
											.getFloat()
											/ proportion);
							adjustingControls--;
						} else if (src == dimensionEditor.heightField) {
							adjustingControls++;
							// Same guard in the other direction: width is height times proportion,
							// and widthField's own event is ignored.
							dimensionEditor.widthField
									.setFloat(dimensionEditor.heightField
											.getFloat()
											* proportion);
							adjustingControls--;
						}
					}
				}
			};
			proportionalListener = new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					if (e.getSource() == dimensionEditor.proportional) {
						if (dimensionEditor.proportional.isSelected()) {
						}
					}
				}
			};
			adjustingControls = 0;

			// Without a canvas the ratio starts at 1.0, so the fields follow each other one to one
			// until load reads a real canvas.
			VisualCanvas vc = editor.getCanvas();
			if (vc == null)
				proportion = 1.0f;
			else
				proportion = (float) vc.getWidth() / (float) vc.getHeight();
			// These listeners are attached before load runs, which is why load raises the counter
			// before it writes the fields.
			editor.widthField.addChangeListener(constrainListener);
			editor.heightField.addChangeListener(constrainListener);
			setLayout(new GridBagLayout());
			// Selected before the item listener is added, so this first selection reaches no
			// listener.
			editor.proportional.setSelected(true);
			editor.proportional.addItemListener(proportionalListener);
			editor.scale.addChangeListener(changeListener);

			// The CardLayout switches between an empty card and the anchor grid; it sizes the cell
			// to the larger card, so hiding the grid does not shift the rest of the layout.
			cardPanel = new JPanel(new CardLayout(0, 0));

			cardPanel.add("blank", new JPanel());
			cardPanel.add("controls", anchorControls());

			GridBagConstraints constraints = new GridBagConstraints();

			// Row 0
			constraints.gridx = 0;
			// Width and height labels go in column 0, rows 0 and 1, right-aligned against the
			// fields in column 1.
			constraints.gridy = 0;
			constraints.weightx = 0;
			constraints.weighty = 1;

			constraints.insets = FRCanvasDimensionEditor.normalInsets;
			constraints.anchor = GridBagConstraints.EAST;
			add(widthLabel, constraints);
			constraints.gridy++;
			add(heightLabel, constraints);

			constraints.gridy++;

			constraints.gridx++;
			constraints.gridy = 0;
			add(editor.widthField, constraints);
			constraints.gridy++;
			add(editor.heightField, constraints);

			// gridy steps from 1 to 3, leaving row 2 empty. The checkboxes take rows 3 and 4
			// across three columns, the separator row 5, and the anchor label and card panel row
			// 6.
			constraints.gridy++;
			constraints.gridwidth = 1;
			constraints.gridy++;
			constraints.gridx = 0;
			constraints.gridwidth = 3;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.EAST;
			add(editor.proportional, constraints);
			constraints.gridy++;
			add(editor.scale, constraints);
			constraints.gridy++;
			constraints.weightx = 2;
			add(new JSeparator(SwingConstants.HORIZONTAL), constraints);
			constraints.weightx = 0;
			constraints.gridy++;
			constraints.gridwidth = 1;
			constraints.fill = GridBagConstraints.NONE;
			constraints.anchor = GridBagConstraints.NORTHEAST;
			add(anchorLabel, constraints);

			constraints.gridx++;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.gridwidth = 2;
			add(cardPanel, constraints);

			// Only a FloatTextField is configured to snap to its steps and show at most three
			// fraction digits; any other component is left as it is.
			JComponent jc = editor.widthField.getComponent();
			if (jc instanceof FloatTextField) {
				((FloatTextField) jc).setConstrainingSteps(true);
				((FloatTextField) jc).setMaximumFractionDigits(3);
			}
			jc = editor.heightField.getComponent();
			if (jc instanceof FloatTextField) {
				((FloatTextField) jc).setConstrainingSteps(true);
				((FloatTextField) jc).setMaximumFractionDigits(3);
			}
			// Called last, after every listener is attached and the anchor buttons exist, so the
			// fields start out showing the canvas's size.
			load();
		}

		public boolean isDirty() {
			return true;

		}

		public boolean save() throws Exception {
			// anchors are numbered 1-9 in reading order, 5 being the center
			int anchor = 5;
			// A plain chain rather than else-if, so a later selected button would override an
			// earlier one. The buttons share one ButtonGroup, so at most one is selected, and with
			// none selected the anchor stays 5.
			if (ANCHOR_BUTTON1.isSelected())
				anchor = 1;
			if (ANCHOR_BUTTON2.isSelected())
				anchor = 2;
			if (ANCHOR_BUTTON3.isSelected())
				anchor = 3;
			if (ANCHOR_BUTTON4.isSelected())
				anchor = 4;
			if (ANCHOR_BUTTON5.isSelected())
				anchor = 5;
			if (ANCHOR_BUTTON6.isSelected())
				anchor = 6;
			if (ANCHOR_BUTTON7.isSelected())
				anchor = 7;
			if (ANCHOR_BUTTON8.isSelected())
				anchor = 8;
			if (ANCHOR_BUTTON9.isSelected())
				anchor = 9;
			VisualCanvas vc = dimensionEditor.getCanvas();
			final MeasuredDimension2D d = new MeasuredDimension2D(
					dimensionEditor.widthField.getFloat(),
					dimensionEditor.heightField.getFloat(),
					dimensionEditor.getUnits());
			final boolean scale = !dimensionEditor.scale.isSelected();
			// The anchor is copied into a final local because the variable anchor is reassigned
			// above and so cannot be captured by the anonymous thread.
			final int a = anchor;
			// The second argument is the negation of the scale checkbox. Resolution is fixed at 72
			// here, whatever the canvas resolution is. The resize shows a progress dialog, which
			// must not be opened on the event thread.
			new Thread() { public void run() {
				dimensionEditor.setDimensions(d, scale, a, 72f, null);
			} }.start();
			return true;
		}

		public void load() {
			// Raised first so that the setFloat calls below do not trigger the constrain listener
			// with the old proportion.
			adjustingControls++;
			setAnchorControlsVisible(dimensionEditor.scale.isSelected());
			int units = dimensionEditor.getUnits();
			VisualCanvas vc = dimensionEditor.getCanvas();
			// With no canvas the fields keep their current values, and the counter is lowered
			// before returning to stay balanced.
			if (vc == null) {
				adjustingControls--;
				return;
			}
			// Units 1 step by 0.125, while units 0, 2 and 3 step by 1. Any other units value keeps
			// whatever step size the fields already had.
			if (units == 1) {
				dimensionEditor.widthField.setStepSize(0.125f);
				dimensionEditor.heightField.setStepSize(0.125f);
			} else if (units == 2) {
				dimensionEditor.widthField.setStepSize(1f);
				dimensionEditor.heightField.setStepSize(1f);
			} else if (units == 0) {
				dimensionEditor.widthField.setStepSize(1f);
				dimensionEditor.heightField.setStepSize(1f);
			} else if (units == 3) {
				dimensionEditor.widthField.setStepSize(1f);
				dimensionEditor.heightField.setStepSize(1f);
			}
			// The canvas dimension is converted to the editor's current units at the canvas's
			// resolution before it is shown.
			MeasuredDimension2D d = vc.getDimension2D();
			d.setUnits(dimensionEditor.getUnits(), vc.getResolution());
			if (dimensionEditor.getUnits() == 3) {

			} else if (dimensionEditor.getUnits() == 0) {

			}
			dimensionEditor.widthField.setFloat((float) d.getWidth());
			dimensionEditor.heightField.setFloat((float) d.getHeight());
			// Recomputed from the values the fields hold after setFloat. For example, 640 and 480
			// give 1.333, the ratio the constrain listener then keeps.
			proportion = dimensionEditor.widthField.getFloat()
					/ dimensionEditor.heightField.getFloat();
			float res = (float) vc.getResolution();
			int resI = (int) (res + 0.5);
			if (Math.abs(resI - res) < 0.001) {
				res = resI;
			}

			adjustingControls--;
		}

		/**
		 * Hides the label and shows the blank card when false, and shows both the label and the
		 * controls card when true.
		 */
		public void setAnchorControlsVisible(boolean visible) {
			anchorLabel.setVisible(visible);
			if (visible) {
				((CardLayout) cardPanel.getLayout()).show(cardPanel,
						visible ? "controls" : "blank");
			} else {
				((CardLayout) cardPanel.getLayout()).show(cardPanel,
						visible ? "controls" : "blank");
			}
		}

		/**
		 * @return the SwingConstants compass direction of the selected
		 *         anchor, or -1 if none is selected
		 */
		public int getAnchorConstant() {
			// Buttons are checked in reading order, and the first selected one decides the result.
			if (ANCHOR_BUTTON1.isSelected())
				return SwingConstants.NORTH_WEST;
			else if (ANCHOR_BUTTON2.isSelected())
				return SwingConstants.NORTH;
			else if (ANCHOR_BUTTON3.isSelected())
				return SwingConstants.NORTH_EAST;
			else if (ANCHOR_BUTTON4.isSelected())
				return SwingConstants.WEST;
			else if (ANCHOR_BUTTON5.isSelected())
				return SwingConstants.CENTER;
			else if (ANCHOR_BUTTON6.isSelected())
				return SwingConstants.EAST;
			else if (ANCHOR_BUTTON7.isSelected())
				return SwingConstants.SOUTH_WEST;
			else if (ANCHOR_BUTTON8.isSelected())
				return SwingConstants.SOUTH;
			else if (ANCHOR_BUTTON9.isSelected())
				return SwingConstants.SOUTH_EAST;
			else
				return -1;
		}

		/**
		 * Static, so it is shared by every panel; once filled, later panels skip the Class.forName
		 * lookup.
		 */
		private static Class framesClassCache = null;

		private JComponent anchorControls() {
			// Each button repeats the same pattern: read the cache and load the class only if the
			// cache is empty. Class.getResource resolves these relative names against the package
			// of the Frames class.
			Class framesClass = framesClassCache;
			if (framesClass == null) {
				try {
					framesClass = Class.forName("com.t4l.frames.Frames");
				} catch (ClassNotFoundException e) {
					// The checked ClassNotFoundException is rethrown as an Error, so this method
					// declares no exception.
					throw new NoClassDefFoundError(e.getMessage());
				}
				framesClassCache = framesClass;
			}
			ANCHOR_BUTTON1 = new JToggleButton(
					ImageUtilities.getIcon(framesClass
							.getResource("resources/canvas/anchor1.png")));
			framesClass = framesClassCache;
			if (framesClass == null) {
				try {
					framesClass = Class.forName("com.t4l.frames.Frames");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				framesClassCache = framesClass;
			}
			ANCHOR_BUTTON2 = new JToggleButton(
					ImageUtilities.getIcon(framesClass
							.getResource("resources/canvas/anchor2.png")));
			framesClass = framesClassCache;
			if (framesClass == null) {
				try {
					framesClass = Class.forName("com.t4l.frames.Frames");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				framesClassCache = framesClass;
			}
			ANCHOR_BUTTON3 = new JToggleButton(
					ImageUtilities.getIcon(framesClass
							.getResource("resources/canvas/anchor3.png")));
			framesClass = framesClassCache;
			if (framesClass == null) {
				try {
					framesClass = Class.forName("com.t4l.frames.Frames");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				framesClassCache = framesClass;
			}
			ANCHOR_BUTTON4 = new JToggleButton(
					ImageUtilities.getIcon(framesClass
							.getResource("resources/canvas/anchor4.png")));
			framesClass = framesClassCache;
			if (framesClass == null) {
				try {
					framesClass = Class.forName("com.t4l.frames.Frames");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				framesClassCache = framesClass;
			}
			ANCHOR_BUTTON5 = new JToggleButton(
					ImageUtilities.getIcon(framesClass
							.getResource("resources/canvas/anchor5.png")));
			framesClass = framesClassCache;
			if (framesClass == null) {
				try {
					framesClass = Class.forName("com.t4l.frames.Frames");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				framesClassCache = framesClass;
			}
			ANCHOR_BUTTON6 = new JToggleButton(
					ImageUtilities.getIcon(framesClass
							.getResource("resources/canvas/anchor6.png")));
			framesClass = framesClassCache;
			if (framesClass == null) {
				try {
					framesClass = Class.forName("com.t4l.frames.Frames");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				framesClassCache = framesClass;
			}
			ANCHOR_BUTTON7 = new JToggleButton(
					ImageUtilities.getIcon(framesClass
							.getResource("resources/canvas/anchor7.png")));
			framesClass = framesClassCache;
			if (framesClass == null) {
				try {
					framesClass = Class.forName("com.t4l.frames.Frames");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				framesClassCache = framesClass;
			}
			ANCHOR_BUTTON8 = new JToggleButton(
					ImageUtilities.getIcon(framesClass
							.getResource("resources/canvas/anchor8.png")));
			framesClass = framesClassCache;
			if (framesClass == null) {
				try {
					framesClass = Class.forName("com.t4l.frames.Frames");
				} catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				framesClassCache = framesClass;
			}
			ANCHOR_BUTTON9 = new JToggleButton(
					ImageUtilities.getIcon(framesClass
							.getResource("resources/canvas/anchor9.png")));
			ANCHOR_BUTTON1.setToolTipText(ANCHOR_BUTTON1_TIP);
			ANCHOR_BUTTON2.setToolTipText(ANCHOR_BUTTON2_TIP);
			ANCHOR_BUTTON3.setToolTipText(ANCHOR_BUTTON3_TIP);
			ANCHOR_BUTTON4.setToolTipText(ANCHOR_BUTTON4_TIP);
			ANCHOR_BUTTON5.setToolTipText(ANCHOR_BUTTON5_TIP);
			ANCHOR_BUTTON6.setToolTipText(ANCHOR_BUTTON6_TIP);
			ANCHOR_BUTTON7.setToolTipText(ANCHOR_BUTTON7_TIP);
			ANCHOR_BUTTON8.setToolTipText(ANCHOR_BUTTON8_TIP);
			ANCHOR_BUTTON9.setToolTipText(ANCHOR_BUTTON9_TIP);

			ANCHOR_BUTTON1.setOpaque(false);
			ANCHOR_BUTTON2.setOpaque(false);
			ANCHOR_BUTTON3.setOpaque(false);
			ANCHOR_BUTTON4.setOpaque(false);
			ANCHOR_BUTTON5.setOpaque(false);
			ANCHOR_BUTTON6.setOpaque(false);
			ANCHOR_BUTTON7.setOpaque(false);
			ANCHOR_BUTTON8.setOpaque(false);
			ANCHOR_BUTTON9.setOpaque(false);

			// Button 5 is selected before it joins the group. Because it is the first selected
			// button added, the group keeps that selection and makes all nine mutually exclusive.
			ANCHOR_BUTTON5.setSelected(true);
			ButtonGroup anchorButtonGroup = new ButtonGroup();
			anchorButtonGroup.add(ANCHOR_BUTTON1);
			anchorButtonGroup.add(ANCHOR_BUTTON2);
			anchorButtonGroup.add(ANCHOR_BUTTON3);
			anchorButtonGroup.add(ANCHOR_BUTTON4);
			anchorButtonGroup.add(ANCHOR_BUTTON5);
			anchorButtonGroup.add(ANCHOR_BUTTON6);
			anchorButtonGroup.add(ANCHOR_BUTTON7);
			anchorButtonGroup.add(ANCHOR_BUTTON8);
			anchorButtonGroup.add(ANCHOR_BUTTON9);

			// A non-floating toolbar holds a three by three grid filled in reading order, matching
			// the numbering used by save and getAnchorConstant.
			JToolBar anchorBox = new JToolBar();
			anchorBox.setFloatable(false);
			anchorBox.setLayout(new GridBagLayout());
			GridBagConstraints c = new GridBagConstraints();
			c.anchor = GridBagConstraints.CENTER;
			c.insets = FRCanvasDimensionEditor.normalInsets;
			c.gridwidth = 1;

			c.gridy = 0;
			c.gridx = 0;
			anchorBox.add(ANCHOR_BUTTON1, c);
			c.gridx = 1;
			anchorBox.add(ANCHOR_BUTTON2, c);
			c.gridx = 2;
			anchorBox.add(ANCHOR_BUTTON3, c);
			c.gridy++;
			c.gridx = 0;
			anchorBox.add(ANCHOR_BUTTON4, c);
			c.gridx = 1;
			anchorBox.add(ANCHOR_BUTTON5, c);
			c.gridx = 2;
			anchorBox.add(ANCHOR_BUTTON6, c);
			c.gridy++;
			c.gridx = 0;
			anchorBox.add(ANCHOR_BUTTON7, c);
			c.gridx = 1;
			anchorBox.add(ANCHOR_BUTTON8, c);
			c.gridx = 2;
			anchorBox.add(ANCHOR_BUTTON9, c);

			return anchorBox;
		}

	}

	public boolean shouldShow() {
		return true;
	}

	FRWindow appFrame;
	/**
	 * These fields are shared with DetailedPanel, which lays them out, listens to them and writes
	 * the canvas size into them.
	 */
	FloatPanel widthField = new FloatPanel(8, 16f, 1280f);
	FloatPanel heightField = new FloatPanel(8, 16f, 1280f);
	/**
	 * The initializer reads strings, so it depends on strings being declared and set above it.
	 */
	JCheckBox proportional = new JCheckBox(
			strings.get("DIMENSIONS_CONSTRAIN_PROPORTIONS"));
	JCheckBox scale = new JCheckBox(
			strings.get("DIMENSIONS_RESIZE_CANVAS_ONLY"));
	/**
	 * Built during field initialization, after the fields above it and after super(appFrame), but
	 * before the constructor body runs. appFrame is therefore still null while DetailedPanel's
	 * constructor calls getCanvas and load.
	 */
	DetailedPanel detailedPanel = new DetailedPanel(this);

	public FRCanvasDimensionEditor(FRWindow appFrame) {
		super(appFrame);
		this.appFrame = appFrame;
	}

	public VisualCanvas[] getCanvases() {
		// The canvas list comes from the window's visual root.
		return appFrame.visualRoot.getCanvases();
	}

	public boolean acceptsObject(Object obj) {
		return false;
	}

	public JPanel getPanel() {
		return null;
	}

	public void updatePanel() {
		// Refills the fields, step sizes and proportion from the current canvas.
		detailedPanel.load();
	}

	public boolean isPreservingSelection() {
		return true;
	}

	public void showDialog() {
		// The panel is reloaded first so the dialog opens on the canvas's current size rather than
		// on values left from an earlier edit.
		detailedPanel.load();
		detailedPanel.showDialog(appFrame,
				strings.get("DIMENSIONS_SIZE_LABEL"), true, false);
	}

}
