package com.t4l.swing;

import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * The editor of a spinner of numbers that moves a number typed outside the
 * model's bounds to the nearest bound, where the plain editor would throw the
 * typed number away.
 */
public class BoundedSpinnerNumberEditor extends JSpinner.NumberEditor {
	private static final long serialVersionUID = 1L;

	public BoundedSpinnerNumberEditor(final JSpinner spinner) {
		super(spinner);
		NumberFormatter formatter = new NumberFormatter(getFormat()) {
			private static final long serialVersionUID = 1L;

			public Object stringToValue(String text) throws ParseException {
				// Text that does not parse still throws here, so it is rejected as before.
				Object obj = super.stringToValue(text);
				if (!(obj instanceof Number))
					return obj;
				double d = ((Number) obj).doubleValue();
				SpinnerNumberModel model = (SpinnerNumberModel) spinner.getModel();
				Number min = (Number) model.getMinimum();
				Number max = (Number) model.getMaximum();
				// Example: with bounds 0 to 10, typing 25 gives 10 and typing -3 gives 0.
				if (max != null && d > max.doubleValue())
					d = max.doubleValue();
				if (min != null && d < min.doubleValue())
					d = min.doubleValue();
				// Always a Double, as declared by setValueClass below.
				return new Double(d);
			}
		};
		formatter.setValueClass(Double.class);
		JFormattedTextField field = getTextField();
		field.setFormatterFactory(new DefaultFormatterFactory(formatter));
		// Shows the current value again through the new formatter.
		field.setValue(spinner.getValue());
	}
}
