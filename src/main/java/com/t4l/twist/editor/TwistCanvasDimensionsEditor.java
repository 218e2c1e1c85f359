/*
 * Edits the size and units of the current canvas through two Swing panels. getPanel supplies a
 * compact panel showing "width x height", a units combo and an Edit button, and that button opens
 * a detailed panel with width and height fields and two constraint checkboxes. User edits flow
 * into the inherited setWidth, setHeight and setUnits, and updatePanel pushes canvas state back
 * into both panels. Each panel keeps an adjustingControls counter so its own listeners ignore
 * those programmatic updates. A nested resolution panel maps three slider stops to dots per inch
 * and applies each change as an undoable action that can join the previous one when both carry the
 * same focus key.
 */
package com.t4l.twist.editor;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MeasuredDimension2D;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.CanvasDimensionsEditor;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatTextField;
import com.t4l.twist.Twist;
import com.t4l.util.Strings;
import com.t4l.visual.VisualCanvas;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*
 * Unit codes used below: 0 = pixels, 1 = inches, 2 = centimeters, 3 = points.
 */
public class TwistCanvasDimensionsEditor extends CanvasDimensionsEditor {
/******************************************************************************/
/* FIELDS *********************************************************************/
/******************************************************************************/

	DocumentManager docManager;
	SelectionModel selectionModel;
	/**
	 * Used by the simple panel's Edit button to show detailedPanel, which the constructor
	 * registers under the same id string.
	 */
	DisplaysPanels displayer;
	
	SimplePanel simplePanel = new SimplePanel(this);
	
	/**
	 * Field initializers run after the superclass constructor and before the constructor body, so
	 * this panel already exists when the constructor registers it with the displayer.
	 */
	DetailedPanel detailedPanel = new DetailedPanel(this);

	
	/**
	 * Document-editor key under which the detailed panel stores the display text of the chosen
	 * unit each time the user picks one.
	 */
	public final static String KEY_UNITS_NAME = "twist onscreen units name";

	public static final Strings strings = Twist.editorStrings;

	
	/**
	 * Holds the numeric width and height fields, the units combo and the proportion and scale
	 * checkboxes, and sends each field edit to the editor.
	 */
	static class DetailedPanel extends JPanel {
		final TwistCanvasDimensionsEditor editor;
		
		JLabel unitsLabel;
		JLabel widthLabel;
		JLabel heightLabel;
		FloatPanel widthField;
		FloatPanel heightField;
		JCheckBox proportional;
		JCheckBox scale;
		JButton crop;
		JComboBox units;
		/**
		 * Set to a timestamp whenever either size field gains focus, and passed with every width
		 * or height edit, so all edits made during one focus session carry the same key.
		 */
		Object eventKey;
		
		FocusListener focusListener;
		ChangeListener changeListener;
		
		public DetailedPanel(TwistCanvasDimensionsEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			
			unitsLabel = new JLabel(strings.getString("DIMENSIONS_UNITS_LABEL"));
			widthLabel = new JLabel(strings.getString("DIMENSIONS_WIDTH_LABEL"));
			heightLabel = new JLabel(strings.getString("DIMENSIONS_HEIGHT_LABEL"));
			// The 0 to 3000 range is only the starting range: when a canvas exists, the units
			// listener replaces it with the 32 to 2000 bounds converted to the chosen unit.
			widthField = new FloatPanel(8, 0.0f, 3000.0f);
			heightField = new FloatPanel(8, 0.0f, 3000.0f);
			proportional = new JCheckBox(strings.getString("DIMENSIONS_CONSTRAIN_PROPORTIONS_BUTTON"));
			scale = new JCheckBox(strings.getString("DIMENSIONS_SCALE_LABEL"));
			crop = new JButton(strings.getString("DIMENSIONS_CROP_TO_SELECTION_BUTTON"));
			units = new JComboBox();
			
			focusListener = new FocusListener() {
				public void focusGained(FocusEvent e) {
					eventKey = new Long( System.currentTimeMillis() );
				}
				
				public void focusLost(FocusEvent e) {}
			};
			
			changeListener = new ChangeListener() {
				// Returns early while adjustingControls is positive, so values that updatePanel or
				// the units listener set programmatically are not sent back to the editor as user
				// edits.
				public void stateChanged(ChangeEvent e) {
					if (adjustingControls > 0)
						return;

					float wField = widthField.getFloat();
					float hField = heightField.getFloat();
					
					// Only the field that fired is applied, in the editor's current unit and with
					// both checkbox states, so a width edit can change the height only through the
					// editor's proportional handling.
					if (e.getSource()==widthField)
						editor.setWidth(wField, editor.getUnits(), proportional.isSelected(), scale.isSelected(), eventKey);
					else if (e.getSource()==heightField)
						editor.setHeight(hField, editor.getUnits(), proportional.isSelected(), scale.isSelected(), eventKey);
				}
			};
			
			adjustingControls = 0;

			// Combo indexes are 0 inches, 1 centimeters and 2 pixels, and both units listeners and
			// both updatePanel methods translate these indexes to unit codes, so reordering the
			// items means changing all four.
			units.addItem( strings.getString("DIMENSIONS_ABBREVIATION_INCHES") );
			units.addItem( strings.getString("DIMENSIONS_ABBREVIATION_CENTIMETERS") );
			units.addItem( strings.getString("DIMENSIONS_ABBREVIATION_PIXELS") );
			
			GridBagConstraints constraints = new GridBagConstraints();
			JPanel upper = new JPanel(new GridBagLayout());
			constraints.gridx=0; constraints.gridy=0;
			constraints.weightx=1; constraints.weighty=0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.insets = new Insets(0,0,0,0);
			add(upper, constraints);
			{
				// The same constraints object is reused for the inner panel, so gridx and gridy
				// are reset because that panel has its own grid starting at zero.
				constraints.gridx=0; constraints.gridy=0; constraints.weightx=0; constraints.weighty=1;
				constraints.insets = CanvasDimensionsEditor.normalInsets;
				constraints.anchor = GridBagConstraints.WEST;
				upper.add(unitsLabel, constraints);
				constraints.gridy++;
				upper.add(widthLabel, constraints);
				constraints.gridy++;
				upper.add(heightLabel, constraints);

				constraints.gridx++;
				constraints.gridy = 0;
				// Fill NONE keeps the combo and the fields at their preferred widths in the second
				// column.
				constraints.fill = GridBagConstraints.NONE;
				upper.add(units, constraints);
				constraints.gridy++;
				upper.add(widthField, constraints);
				constraints.gridy++;
				upper.add(heightField, constraints);

				// The focus listener goes on the inner component because that component, not the
				// FloatPanel wrapper, receives keyboard focus.
				widthField.getComponent().addFocusListener(focusListener);
				heightField.getComponent().addFocusListener(focusListener);
			}

			JPanel lower = new JPanel(new GridBagLayout());
			// After the upper block gridy is 2, so this makes it 3 and places the lower panel
			// below the upper panel, which sits at row 0.
			constraints.gridy++;
			constraints.gridx = 0;
			constraints.gridwidth=GridBagConstraints.REMAINDER;
			constraints.insets = new Insets(0,0,0,0);
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.weightx = 1;
			constraints.weighty = 1;	
			add(lower, constraints);
			{
				constraints.gridx=0; constraints.gridy=0;
				constraints.gridwidth=GridBagConstraints.REMAINDER;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.insets = CanvasDimensionsEditor.normalInsets;
				lower.add(proportional, constraints);
				constraints.gridy++;
				lower.add(scale, constraints);
			}

			widthField.addChangeListener( changeListener );
			heightField.addChangeListener( changeListener );
			
			// keep arrow steps constrained and limit the displayed fraction digits
			JComponent component = widthField.getComponent();
			// The instanceof check is needed because getComponent returns a plain JComponent, and
			// only a FloatTextField has these settings.
			if (component instanceof FloatTextField) {
				((FloatTextField)component).setConstrainingSteps(true);
				((FloatTextField)component).setMaximumFractionDigits(3);
			}

			component = heightField.getComponent();
			if (component instanceof FloatTextField) {
				((FloatTextField)component).setConstrainingSteps(true);
				((FloatTextField)component).setMaximumFractionDigits(3);
			}
			
			units.addActionListener( new ActionListener() {
				// These two objects are reused across events and converted in place by setUnits
				// each time a unit is chosen.
				MeasuredDimension2D max = new MeasuredDimension2D( 2000.0f, 2000.0f );
				MeasuredDimension2D min = new MeasuredDimension2D( 32.0f, 32.0f );


				public void actionPerformed(ActionEvent e) {
					if (adjustingControls > 0)
						return;
					
					DocumentEditor docEditor = editor.getDocumentEditor();
					
					// The unit's display text is stored before the canvas check, so it is saved
					// even when no canvas is present.
					docEditor.set(KEY_UNITS_NAME, units.getSelectedItem().toString());
					
					int realUnits = 0;

					// Translates the combo index into a unit code, e.g. the third item, pixels,
					// gives code 0. An index of -1, which updatePanel selects for points, arrives
					// while adjustingControls is raised, so the early return above skips this
					// switch.
					switch( units.getSelectedIndex() ) {
						case 0:
							realUnits = 1; break; // inches
						case 1:
							realUnits = 2; break; // centimeters
						case 2:
							realUnits = 0; break; // pixels
						case 3:
							realUnits = 3; break; // points
						default:
							throw new RuntimeException("Unrecognized unit type.  Should be INCHES, CENTIMETERS, POINTS, or PIXELS.");
					}
					
					VisualCanvas canvas = editor.getCanvas();
					if (canvas==null) {
						return;
					}
					
					// The canvas resolution is needed to convert the bounds and the current size
					// into physical units.
					double dpi = canvas.getResolution();

					max.setUnits(realUnits, dpi);
					min.setUnits(realUnits, dpi);
					
					// The counter is raised so the setMaximum and setFloat calls below do not make
					// changeListener send the converted values back as user edits.
					adjustingControls++;
					
					widthField.setMaximum( (float)max.getWidth() );
					widthField.setMinimum( (float)min.getWidth() );
					// The height bounds take the width of max and min, and both objects are
					// constructed square.
					heightField.setMaximum( (float)max.getWidth() );
					heightField.setMinimum( (float)min.getWidth() );

					// The current canvas size is converted into the newly chosen unit so the
					// fields show it in that unit.
					MeasuredDimension2D dimension = canvas.getDimension2D();
					dimension.setUnits(realUnits, dpi);
					
					heightField.setFloat( (float)dimension.getHeight() );
					widthField.setFloat( (float)dimension.getWidth() );
					
					adjustingControls--;
					
					// When this runs nested inside another adjustment the counter is still
					// positive, and the editor's unit is left unchanged.
					if (adjustingControls > 0)
						return;
					
					editor.setUnits(realUnits, 72);
				}
			});
		}

		/**
		 * Acts as a nesting counter: each programmatic update increments it on entry and
		 * decrements it on every exit, and listeners act only when it is zero.
		 */
		int adjustingControls;
		
		public void updatePanel() {
			// Incremented first so that selecting a combo item and setting field values below do
			// not fire the units or change listeners into the editor.
			adjustingControls++;
			
			int units = editor.getUnits();
			VisualCanvas canvas = editor.getCanvas();
			
			if (canvas==null) {
				// The early return must undo the increment, or every listener on this panel would
				// stay silent from then on.
				adjustingControls--;
				return;
			}
			
			// Inches step by one eighth, 0.125, per arrow press, while the other units step by 1.
			if (units == 1) { // inches
				this.units.setSelectedIndex(0);
				widthField.setStepSize(1.0f / 8.0f);
				heightField.setStepSize(1.0f / 8.0f);
			}
			else
			if (units == 2) { // centimeters
				this.units.setSelectedIndex(1);
				widthField.setStepSize(1);
				heightField.setStepSize(1);
			}
			else
			if (units == 0) { // pixels
				this.units.setSelectedIndex(2);
				widthField.setStepSize(1);
				heightField.setStepSize(1);
			}
			else
			if (units == 3) { // points
				// Points have no combo item, so index -1 clears the selection instead.
				this.units.setSelectedIndex(-1);
				widthField.setStepSize(1);
				heightField.setStepSize(1);
			}


			MeasuredDimension2D dimension = canvas.getDimension2D();

			dimension.setUnits( editor.getUnits(), canvas.getResolution() );

			// Three fraction digits for inches and centimeters matches the fields' limit of three
			// fraction digits, and pixels and points round to whole numbers.
			int roundingPrecision = 3;
			
			if ((editor.getUnits() == 3) ||
				(editor.getUnits() == 0)) {
				roundingPrecision = 0;
			}
			
			try {
				// getWidth(int) returns a rounded string, which is parsed back to a float. If
				// parsing fails, the catch block uses the unrounded values instead.
				widthField.setFloat( Float.parseFloat(dimension.getWidth(roundingPrecision)) );
				heightField.setFloat( Float.parseFloat(dimension.getHeight(roundingPrecision)) );
			}
			catch( NumberFormatException nfe ) {
				// fall back to the unrounded values
				widthField.setFloat( (float)dimension.getWidth() );
				heightField.setFloat( (float)dimension.getHeight() );
			}

			adjustingControls--;
		}
	}
	
	/**
	 * Compact summary panel returned by getPanel. It shows the canvas size as text with a units
	 * combo and opens the detailed panel on Edit.
	 */
	static class SimplePanel extends JPanel {
		final TwistCanvasDimensionsEditor editor;
		
		JLabel dimensionsTextLabel;
		JLabel dimensionsLabel;
		JButton editButton;
		JComboBox units;

		public SimplePanel(final TwistCanvasDimensionsEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			
			dimensionsTextLabel = new JLabel(strings.getString("DIMENSIONS_DIMENSIONS_LABEL"));
			// Placeholder text until updatePanel writes the real size.
			dimensionsLabel = new JLabel("0 x 0");
			editButton = new JButton(strings.getString("DIMENSIONS_EDIT_BUTTON"));
			units = new JComboBox();
			
			adjustingControls = 0;

			// Same item order as in the detailed panel, so the same index-to-unit mapping applies.
			units.addItem( strings.getString("DIMENSIONS_ABBREVIATION_INCHES") );
			units.addItem( strings.getString("DIMENSIONS_ABBREVIATION_CENTIMETERS") );
			units.addItem( strings.getString("DIMENSIONS_ABBREVIATION_PIXELS") );

			GridBagConstraints constraints = new GridBagConstraints();
			JPanel dummy;
			
			{
				constraints.gridx=0; constraints.gridy=0;
				constraints.weightx=0; constraints.weighty=1;
				constraints.fill = GridBagConstraints.NONE;
				constraints.anchor = GridBagConstraints.WEST;
				constraints.gridwidth = GridBagConstraints.REMAINDER;
				constraints.insets = CanvasDimensionsEditor.normalInsets;
				add(dimensionsTextLabel, constraints);

				constraints.anchor = GridBagConstraints.EAST;
				constraints.gridx++;
				constraints.weightx=0;
				add(editButton, constraints);
			}

			// Second row, indented by indentInsets, holding the size text, the units combo and a
			// filler.
			JPanel secondRow = new JPanel(new GridBagLayout());
			{
				constraints.gridy++;
				constraints.gridwidth = GridBagConstraints.REMAINDER;
				constraints.weightx=1;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.insets = CanvasDimensionsEditor.indentInsets;
				add(secondRow, constraints);

				constraints.gridx=0; constraints.gridy=0;
				constraints.weightx=0; constraints.weighty=1;
				constraints.insets = new Insets(0,0,0,0);
				constraints.gridwidth = 1;
				constraints.anchor = GridBagConstraints.WEST;
				secondRow.add(dimensionsLabel, constraints);
				
				constraints.gridx++;
				constraints.weightx=0;
				constraints.insets = new Insets(0, CanvasDimensionsEditor.normalInsets.left, 0, 0);
				secondRow.add(units, constraints);
				
				// empty filler that takes up the remaining width
				constraints.gridx++;
				constraints.weightx=1;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				dummy = new JPanel();
				// A zero preferred size with weightx 1 lets the filler take all spare width,
				// keeping the label and combo packed to the left.
				dummy.setPreferredSize( new Dimension(0, 0) );
				secondRow.add(dummy, constraints);
			}

			// preferedFont and usingMac are inherited, as this file does not declare them.
			editButton.setFont( preferedFont );

			if (usingMac) {
				editButton.setUI(new PadButtonUI());
				editButton.setBorder(null);
			}

			
			editButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Uses the same id and title that the constructor registered, so the displayer
					// shows the detailed panel already registered.
					editor.displayer.showPanel(editor.detailedPanel, "twistCanvasEditor.detailedPanel", strings.getString("DIMENSIONS_DISPLAY_TITLE"));
				}
			});
			
			units.addActionListener( new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (adjustingControls > 0)
						return;
					
					// With no default branch, an index of -1 or any unlisted index changes
					// nothing.
					switch( units.getSelectedIndex() ) {
						case 0:
							editor.setUnits(1, 72); break; // inches
						case 1:
							editor.setUnits(2, 72); break; // centimeters
						case 2:
							editor.setUnits(0, 72); break; // pixels
						case 3:
							editor.setUnits(3, 72); break; // points
					}
				}
			});
		}
		
		int adjustingControls;
		
		/**
		 * Works like the detailed panel's updatePanel but writes text, using two fraction digits
		 * for inches and centimeters instead of three.
		 */
		public void updatePanel() {
			adjustingControls++;
			
			int units = editor.getUnits();
			VisualCanvas canvas = editor.getCanvas();

			if (canvas==null) {
				adjustingControls--;
				return;
			}
			
			if (units == 1) { // inches
				this.units.setSelectedIndex(0);
			}
			else
			if (units == 2) { // centimeters
				this.units.setSelectedIndex(1);
			}
			else
			if (units == 0) { // pixels
				this.units.setSelectedIndex(2);
			}
			else
			if (units == 3) { // points
				this.units.setSelectedIndex(-1);
			}

			MeasuredDimension2D dimension = canvas.getDimension2D();
			dimension.setUnits( editor.getUnits(), canvas.getResolution() );

			int roundingPrecision = 2;

			if ((editor.getUnits() == 3) ||
				(editor.getUnits() == 0)) {
				roundingPrecision = 0;
			}
			
			// The formatted width and height strings fill the DIMENSIONS_DIMENSIONS_FORMAT
			// pattern, and a trailing space is appended.
			dimensionsLabel.setText(
				strings.get("DIMENSIONS_DIMENSIONS_FORMAT",
					dimension.getWidth(roundingPrecision), 
					dimension.getHeight(roundingPrecision)) + " "
			);
			
			adjustingControls--;
		}
	}
	
	/**
	 * Three-stop resolution slider, from 0 to 2 and starting at 1, whose labels and resulting
	 * resolution depend on whether the editor's unit is centimeters.
	 */
	static class ResolutionPanel extends JPanel {
		final TwistCanvasDimensionsEditor editor;
		
		JLabel resolutionLabel;
		JSlider slider;
		/**
		 * Stays null until the slider first gains focus, and an action with a null key never joins
		 * an earlier one.
		 */
		Long eventKey;
		
		ChangeListener changeListener;
		FocusListener eventKeyListener;
		
		Hashtable dpcmTable;
		Hashtable dpiTable;
		
		public ResolutionPanel(TwistCanvasDimensionsEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			
			resolutionLabel = new JLabel(strings.getString("DIMENSIONS_RESOLUTION_LABEL"));
			slider = new JSlider(0, 2, 1);
			eventKey = null;
			
			changeListener = new ChangeListener() {
				// Starts at the slider's initial value, 1. Because change events can repeat while
				// the value stays the same, only a real change of stop creates an action.
				int oldIndex = slider.getValue();

				public void stateChanged(ChangeEvent e) {
					if (slider.getValue() == oldIndex)
						return;
					
					oldIndex = slider.getValue();
					
					double dpi = getDPI();
					
					DocumentEditor docEditor = editor.getDocumentEditor();
					
					try {
						// The action covers all of the editor's canvases. When LockedException is
						// thrown the change is dropped without any message.
						SetResolutionAction action = new SetResolutionAction(ResolutionPanel.this, docEditor, editor.getCanvases(), dpi, eventKey);
						docEditor.getActionManager().perform(action);
					}
					catch( LockedException le ) {}
				}
			};
			
			eventKeyListener = new FocusListener() {
				public void focusGained(FocusEvent e) {
					eventKey = new Long( System.currentTimeMillis() );
				}
				public void focusLost(FocusEvent e) {}
			};
			
			GridBagConstraints constraints = new GridBagConstraints();
			
			constraints.gridx = 0; constraints.gridy = 0;
			constraints.insets = normalInsets;
			constraints.weightx = 1;
			constraints.weighty = 1;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			add(resolutionLabel, constraints);
			
			constraints.gridy++;
			add(slider, constraints);
			
			slider.setPaintLabels(true);
			slider.setPaintTicks(true);
			slider.setMajorTickSpacing(1);
			
			// Called before the change listener is added, so the initial label table and
			// resolution create no undoable action.
			updatePanel();

			Dimension dimension = slider.getPreferredSize();
			dimension.width=50;
			// Keeps the preferred height and fixes the preferred width at 50.
			slider.setPreferredSize( dimension );
			
			slider.addChangeListener(changeListener);
			slider.addFocusListener(eventKeyListener);
		}
		
		/**
		 * Label tables are built on first use and cached. Centimeters show dots-per-centimeter
		 * labels, and every other unit shows dots-per-inch labels.
		 */
		public void updatePanel() {
			int units = editor.getUnits();
			
			if (units == 2) { // centimeters
				if (dpcmTable == null) {
					dpcmTable = new Hashtable();
					dpcmTable.put( new Integer(0), new JLabel("28") );
					dpcmTable.put( new Integer(1), new JLabel("60") );
					dpcmTable.put( new Integer(2), new JLabel("120") );
				}
				slider.setLabelTable(dpcmTable);
				resolutionLabel.setText(strings.getString("DIMENSIONS_RESOLUTION_DPCM"));
			}
			else {
				if (dpiTable == null) {
					dpiTable = new Hashtable();
					dpiTable.put( new Integer(0), new JLabel("72") );
					dpiTable.put( new Integer(1), new JLabel("150") );
					dpiTable.put( new Integer(2), new JLabel("300") );
				}
				slider.setLabelTable(dpiTable);
				resolutionLabel.setText(strings.getString("DIMENSIONS_RESOLUTION_DPI"));
			}
			// updateValue writes the current stop's resolution straight to the canvas, outside the
			// action manager, so this change is not undoable.
			updateValue();
		}
		
		/**
		 * Returns the resolution for the current stop. In centimeters the dots-per-centimeter
		 * value is multiplied by 2.54 centimeters per inch. Any stop outside 0 to 2
		 * throws.
		 */
		final double getDPI() {
			double dpi;
			int sliderValue = slider.getValue();
			
			int units = editor.getUnits();
			
			if (units == 2) { // centimeters
				double dpcm = 0;
				
				if (sliderValue == 0)
					dpcm = 28;
				else if (sliderValue == 1)
					dpcm = 60;
				else if (sliderValue == 2)
					dpcm = 120;
				else
					throw new RuntimeException("Unrecognized slider value: "+ sliderValue + ".  " +
						"Currently I only translate values 0 to 2.");

				// The result is always in dots per inch, e.g. stop 1 in centimeters gives 60 *
				// 2.54 = 152.4, and stop 0 gives 28 * 2.54 = 71.12.
				dpi = dpcm * 2.54;
			}
			else {
				if (sliderValue == 0)
					dpi = 72;
				else if (sliderValue == 1)
					dpi = 150;
				else if (sliderValue == 2)
					dpi = 300;
				else
					throw new RuntimeException("Unrecognized slider value: "+ sliderValue + ".  " +
						"Currently I only translate values 0 to 2.");
				
			}
			return dpi;
		}
		
		private void updateValue() {
			VisualCanvas canvas = editor.getCanvas();
			// With no canvas, nothing is written.
			if (canvas == null)
				return;
			
			double dpi = getDPI();
			canvas.setResolution( dpi );
		}
		
		/**
		 * Undoable resolution change for a set of canvases. Their earlier resolutions are
		 * remembered by canvas id so undo can restore each one.
		 */
		static class SetResolutionAction extends Action {
			final ResolutionPanel panel;

			double dpi;
			Object eventKey;
			Hashtable originals;
			
			public SetResolutionAction(
				ResolutionPanel panel,
				DocumentEditor docEditor, 
				com.t4l.visual.VisualCanvas[] canvases, 
				double dpi, 
				Object eventKey) throws LockedException 
			{
				super(docEditor, canvases);
				this.panel = panel;
				this.dpi = dpi;
				this.eventKey = eventKey;
			}

			public boolean concatenateAfter( Action o ) {
				// Expects the previous action to be a SetResolutionAction, and joins it only when
				// both keys are non-null and equal.
				SetResolutionAction prevAction = (SetResolutionAction)o;
				
				if (eventKey == null || prevAction.eventKey == null) {
					return false;
				}
				else
				if (!eventKey.equals( prevAction.eventKey )) {
					return false;
				}
				else {
					// Taking over the earlier originals makes undoing the joined action restore
					// the resolutions from before the first step, e.g. 72 then 150 then 300 under
					// one key undoes back to 72.
					originals = prevAction.originals;
					return true;
				}
			}
			
			public void doWork() {
				Object[] objects = getChangedObjects();
				
				// Originals are captured only on the first run, so a redo does not overwrite them
				// with resolutions this action already changed.
				if (originals == null) {
					originals = new Hashtable();
					
					for (int i=0; i < objects.length; i++) {
						VisualCanvas canvas = (VisualCanvas)objects[i];
						originals.put( new Long(canvas.getID()), new Double(canvas.getResolution()) );
					}
				}
				
				for (int i=0; i < objects.length; i++) {
					VisualCanvas canvas = (VisualCanvas)objects[i];
					canvas.setResolution(dpi);
				}
			}
			
			public void undoWork() {
				Object[] objects = getChangedObjects();
				
				for (int i=0; i < objects.length; i++) {
					VisualCanvas canvas = (VisualCanvas)objects[i];
					// Looks up each canvas's saved resolution by its id, and the Double is unboxed
					// when passed to setResolution.
					Double original = (Double)originals.get( new Long(canvas.getID()) );
					canvas.setResolution(original);
				}
			}
		}
	}

	public TwistCanvasDimensionsEditor(SelectionModel selectionModel, DocumentManager docManager, DisplaysPanels displayer) {
		super(selectionModel, docManager);
		
		this.docManager = docManager;
		this.selectionModel = selectionModel;
		this.displayer = displayer;

		// Registering here lets the simple panel's Edit button later show this panel by the same
		// id.
		displayer.registerPanel(detailedPanel, "twistCanvasEditor.detailedPanel", strings.getString("DIMENSIONS_DISPLAY_TITLE"));
	}

/******************************************************************************/
/* JAVAX.SWING.JCOMPONENT & COMPOUND METHODS **********************************/
/******************************************************************************/
	
	public JPanel getPanel() {
		// Only the simple panel is returned, and the detailed panel is reached through the
		// displayer.
		return simplePanel;
	}
	
/******************************************************************************/
/* PANEL OPERATIONS ***********************************************************/
/******************************************************************************/
	
	public void updatePanel() {
		// Both panels are refreshed so they show the same unit and size after any change.
		simplePanel.updatePanel();
		detailedPanel.updatePanel();
	}
}
