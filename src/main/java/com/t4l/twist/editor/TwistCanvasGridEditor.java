/*
 * A grid panel that shows and edits a canvas's background grid: visibility, color, spacing,
 * showing it when exporting, and snapping. DetailedPanel holds the controls. updatePanel copies
 * the canvas state into them while adjustingControls is raised, so the listeners ignore those
 * changes. User edits go straight to the editor's setters, and color and spacing changes carry an
 * eventKey taken from the last focus or mouse press on those controls. The outer class builds one
 * DetailedPanel and serves it from getPanel and updatePanel.
 */
package com.t4l.twist.editor;

import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.CanvasGridEditor;
import com.t4l.math.UnitConversion;
import com.t4l.swing.ColorWell;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.FloatTextField;
import com.t4l.twist.Twist;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>
 * The CanvasGridEditor is a panel that controls a background grid in a
 * canvas. We override it to get strings from our bundle.
 * </p>
 * 
 * 
 */
public class TwistCanvasGridEditor extends CanvasGridEditor {
	public static final Strings strings = Twist.editorStrings;

	DetailedPanel detailedPanel;
	DisplaysPanels displayer;

	static class DetailedPanel extends JPanel {
		JCheckBox visibleCheckbox;
		JLabel colorLabel;
		JLabel spacingLabel;
		JCheckBox permanentCheckbox;
		JCheckBox snapCheckbox;
		ColorWell colorWell;
		FloatTextField spacingField;
		/**
		 * Above zero while updatePanel writes to the controls, so listener calls triggered by
		 * those writes return at once; a counter keeps nested updates guarded too.
		 */
		int adjustingControls;
		/**
		 * Stays null until the spacing field gains focus or the color well is pressed, and then
		 * holds that time; checkbox changes never pass it.
		 */
		Long eventKey;
		JLabel unitLabel;

		final TwistCanvasGridEditor editor;

		static class EventKeyListener extends MouseAdapter implements
				FocusListener {
			final DetailedPanel panel;

			EventKeyListener(final DetailedPanel panel) {
				super();
				this.panel = panel;
			}

			/**
			 * Focus has no event time here, so the clock is read; mouse presses use the event's
			 * own time.
			 */
			public void focusGained(FocusEvent e) {
				panel.eventKey = new Long(System.currentTimeMillis());
			}

			public void focusLost(FocusEvent e) {
			}

			public void mousePressed(MouseEvent e) {
				panel.eventKey = new Long(e.getWhen());
			}
		}

		EventKeyListener eventKeyListener;

		public DetailedPanel(final TwistCanvasGridEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			visibleCheckbox = new JCheckBox(strings.get("GRID_GRID_LABEL")); //$NON-NLS-1$
			colorLabel = new JLabel(strings.get("GRID_GRID_COLOR")); //$NON-NLS-1$
			spacingLabel = new JLabel(strings.get("GRID_SPACING_LABEL")); //$NON-NLS-1$
			permanentCheckbox = new JCheckBox(
					strings.get("GRID_SHOW_WHEN_EXPORTING")); //$NON-NLS-1$
			snapCheckbox = new JCheckBox(strings.get("GRID_SNAP")); //$NON-NLS-1$
			colorWell = new ColorWell(Color.black);
			spacingField = new FloatTextField(6, 0f, 1000f);
			adjustingControls = 0;
			eventKey = null;
			unitLabel = new JLabel(" "); //$NON-NLS-1$
			eventKeyListener = new EventKeyListener(this);
			// Layout: row 0 holds the visibility checkbox across the panel; rows 1 and 2 hold the
			// indented labels in column 0, with the color well and spacing field in column 1 and
			// the unit label in column 2; rows 3 and 4 hold the indented export and snap
			// checkboxes.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.weighty = 1;
			c.insets = normalInsets;
			c.gridwidth = GridBagConstraints.REMAINDER;
			add(visibleCheckbox, c);
			c.gridy++;
			c.gridwidth = 1;
			c.insets = indentInsets;
			c.weightx = 0;
			add(colorLabel, c);
			c.gridy++;
			add(spacingLabel, c);
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.gridx++;
			c.gridy = 1;
			c.weightx = 1;
			c.insets = normalInsets;
			add(colorWell, c);
			c.gridwidth = 1;
			c.gridy++;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			add(spacingField, c);
			c.gridx++;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1;
			c.insets = normalInsets;
			c.anchor = GridBagConstraints.WEST;
			add(unitLabel, c);
			c.insets = indentInsets;
			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			add(permanentCheckbox, c);
			c.gridy++;
			add(snapCheckbox, c);

			// Only the spacing field and the color well update eventKey.
			spacingField.addFocusListener(eventKeyListener);
			colorWell.addMouseListener(eventKeyListener);

			colorWell.addActionListener(colorListener);
			spacingField.addActionListener(spacingListener);
			visibleCheckbox.addActionListener(checkboxListener);
			permanentCheckbox.addActionListener(checkboxListener);
			snapCheckbox.addActionListener(checkboxListener);

			spacingField.setMaximumFractionDigits(3);
			spacingField.setConstrainingSteps(true);
		}

		ActionListener colorListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjustingControls > 0)
					return;
				editor.setGridColor(colorWell.getColor(), eventKey);
			}
		};

		ActionListener spacingListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjustingControls > 0)
					return;
				// One value sets both width and height in the canvas units, so the grid stays
				// square: 0.5 with units 1 gives a 0.5 by 0.5 grid in units 1. Without a canvas
				// the edit is dropped.
				float spacing = spacingField.getFloat();
				VisualCanvas canvas = editor.getCanvas();
				if (canvas == null)
					return;
				int units = canvas.getUnits();
				MeasuredDimension2D size = null;
				size = new MeasuredDimension2D(spacing, spacing, units);
				editor.setGridSize(size, eventKey);
			}
		};

		ActionListener checkboxListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (adjustingControls > 0)
					return;
				// One listener serves all three checkboxes and picks the setter by event source.
				Object src = e.getSource();
				if (src == visibleCheckbox)
					editor.setGridVisible(visibleCheckbox.isSelected());
				else if (src == permanentCheckbox)
					editor.setGridPermanent(permanentCheckbox.isSelected());
				else if (src == snapCheckbox)
					editor.setAutoAlign(snapCheckbox.isSelected());
			}
		};

		public void updatePanel() {
			VisualCanvas canvas = editor.getCanvas();
			// Without a canvas the controls keep whatever they showed before.
			if (canvas == null)
				return;
			int units = canvas.getUnits();
			String unitName = null;
			adjustingControls++;
			colorWell.setColor(canvas.getGridColor());
			MeasuredDimension2D gridSize = canvas.getGridSize();
			// The size is converted to the canvas units at the canvas resolution before its width
			// is shown, so the number matches the unit label.
			gridSize.setUnits(units, canvas.getResolution());
			// The spacing is shown in the canvas units, so the label names them; units other than
			// pixels are abbreviated, as in the size's unit menu, to fit beside the field.
			unitName = units == 0 ? strings.get("GRID_PIXELS") //$NON-NLS-1$
					: UnitConversion.global.getAbbreviatedUnitsName(units);
			// step size and minimum spacing depend on the canvas units
			if (units == 0) {
				spacingField.setStepSize(5f);
				spacingField.setMinimum(20f);
			} else if (units == 1) {
				spacingField.setStepSize(0.125f);
				spacingField.setMinimum(0.125f);
			} else if (units == 2) {
				spacingField.setStepSize(0.1f);
				spacingField.setMinimum(0.1f);
			} else if (units == 3) {
				spacingField.setMinimum(5f);
				spacingField.setStepSize(5f);
			}
			// For a unit value outside 0 to 3 no branch runs, and the step and minimum keep
			// whatever the previous update set.
			unitLabel.setText(unitName);
			// Only the width is shown, matching the square grid that spacingListener sets.
			spacingField.setFloat((float) gridSize.width);
			visibleCheckbox.setSelected(canvas.isGridVisible());
			// The export box shows as checked only when the grid is also visible.
			permanentCheckbox.setSelected(canvas.isGridPermanent()
					&& canvas.isGridVisible());
			snapCheckbox.setSelected(editor.isAutoalignOn(canvas));
			// Every control except the visibility checkbox is enabled only while the grid is
			// visible.
			unitLabel.setEnabled(canvas.isGridVisible());
			colorLabel.setEnabled(canvas.isGridVisible());
			spacingLabel.setEnabled(canvas.isGridVisible());
			colorWell.setEnabled(canvas.isGridVisible());
			spacingField.setEnabled(canvas.isGridVisible());
			permanentCheckbox.setEnabled(canvas.isGridVisible());
			snapCheckbox.setEnabled(canvas.isGridVisible());
			// A disabled field is blanked so it shows no spacing for a hidden grid.
			if (spacingField.isEnabled() == false)
				spacingField.setText(""); //$NON-NLS-1$
			// Lowered only after all writes, so later user edits reach the listeners again.
			adjustingControls--;
		}
	}

	public TwistCanvasGridEditor(SelectionModel selectionModel,
			DocumentManager docManager, DisplaysPanels displayer) {
		super(selectionModel, docManager);
		detailedPanel = new DetailedPanel(this);
		this.displayer = displayer;
	}

	public JPanel getPanel() {
		return detailedPanel;
	}

	public void updatePanel() {
		detailedPanel.updatePanel();
	}

}
