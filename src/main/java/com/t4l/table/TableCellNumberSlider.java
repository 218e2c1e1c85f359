/*
 * Maps Number cell values between a fixed minimum and maximum and integer slider positions, in
 * both directions, so one slider can edit a cell and a second slider can draw it. setSliderValue
 * turns a value into a fraction of the range and then into a slider position, and
 * getCellEditorValue does the reverse in the same Number class as the bounds.
 * getTableCellEditorComponent must run before the user moves the editing slider, because it
 * records the row and column that the slider's change listener writes into. The shared
 * adjustingValue flag keeps changes made by code from being written back to the table. A column
 * model listener keeps the rendering slider sized to its column.
 */
package com.t4l.table;

import com.t4l.swing.BetterSlider;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.EventObject;

import javax.swing.JSlider;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.MouseInputAdapter;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.plaf.basic.BasicSliderUI;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * When this is the editor for a column, it shows a slider for editing the cell's number.
 * When it is the renderer for a column, it displays a slider indicating
 * how the cell's value compares to the minimum and maximum.
 */
public class TableCellNumberSlider extends TableCellComponent {
    /**
     * Editing slider; each user-driven change is pushed straight into the table cell being edited.
     */
    public final JSlider slider;
    /**
     * Separate slider for rendering, so painting other cells never moves the editor's thumb.
     */
    JSlider renderSlider;
    public final Number minimum;
    public final Number maximum;
    /**
     * Exact class of minimum; setSliderValue rejects any other class, subclasses included, because
     * it compares with equals.
     */
    public final Class numberClass;
    JTable table;
    /**
     * True while code moves a slider, so the change listener skips writing that value back into
     * the table.
     */
    boolean adjustingValue = false;

    /**
     * Moves the editing slider to a value without writing it back into the table cell.
     */
    public void setEditingValue(Number editingValue) {
        adjustingValue = true;
        setSliderValue(editingValue, slider);
        adjustingValue = false;
    }

    /**
     * Set by getTableCellEditorComponent and used by the change listener to address the edited
     * cell.
     */
    int currentEditingColumn = -1;
    int currentEditingRow = -1;
    /**
     * Kept so that each new edit can attach the drag handler again after it removed itself.
     */
    MouseInputAdapter editMouseListener;

    /**
     * The bounds must have the same exact class or an IllegalArgumentException is thrown, since
     * every conversion works in that one class.
     */
    public TableCellNumberSlider(JTable table, Number minimum, Number maximum) {

        if (!minimum.getClass().equals(maximum.getClass()))
            throw new IllegalArgumentException("The minimum and maximum values for a TableCellNumberSlider must be of the same class.  minimum.getClass()=\"" + minimum.getClass().getName() + "\", maximum.getClass()=\"" + maximum.getClass() + "\".");

        this.table = table;
        slider = new BetterSlider(0, 100);
        renderSlider = new BetterSlider(0, 100);
        // Taken before the table is touched so the row height can be raised to fit a slider.
        final Dimension sliderSize = slider.getPreferredSize();

        MouseInputAdapter ml = new MouseInputAdapter() {
            public void mouseDragged(MouseEvent e) {
                // Maps the mouse x to a slider value through BasicSliderUI, so the slider's UI
                // must be a BasicSliderUI or a subclass, or the cast fails.
                int newValue = ((BasicSliderUI) slider.getUI()).valueForXPosition(e.getPoint().x);
                slider.setValue(newValue);
            }

            public void mouseReleased(MouseEvent e) {
                // The listener removes itself on the first release, so it only drives the gesture
                // that is already under way; it is attached again when editing starts.
                slider.removeMouseMotionListener(this);
                slider.removeMouseListener(this);
            }
        };
        slider.addMouseMotionListener(ml);
        slider.addMouseListener(ml);
        editMouseListener = ml;
        slider.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                if (adjustingValue)
                    return;

                // Push the slider's value into the edited cell as soon as it changes.
                Object currentEditorValue = getCellEditorValue();
                JTable table = TableCellNumberSlider.this.table;
                // Writing only when the value differs avoids extra setValueAt calls when a move
                // lands on the value the cell already holds.
                if (!currentEditorValue.equals(table.getValueAt(currentEditingRow, currentEditingColumn)))
                    table.setValueAt(currentEditorValue, currentEditingRow, currentEditingColumn);
            }
        });
        slider.setOpaque(true);
        renderSlider.setOpaque(true);

        this.numberClass = minimum.getClass();
        this.minimum = minimum;
        this.maximum = maximum;
        int rh = table.getRowHeight();
        // For example, a row height of 16 and a slider preferred height of 21 make every row 21
        // high. Rows are never made shorter.
        if (rh < sliderSize.height)
            table.setRowHeight(sliderSize.height);
        TableColumnModel cm = table.getColumnModel();
        // Any column change can alter widths, so every callback resizes the render slider.
        cm.addColumnModelListener(new TableColumnModelListener() {
            public void columnAdded(TableColumnModelEvent e) {
                fixSliderSizes();
            }

            public void columnMarginChanged(ChangeEvent e) {
                fixSliderSizes();
            }

            public void columnMoved(TableColumnModelEvent e) {
                fixSliderSizes();
            }

            public void columnRemoved(TableColumnModelEvent e) {
                fixSliderSizes();
            }

            public void columnSelectionChanged(ListSelectionEvent e) {
                fixSliderSizes();
            }
        });
    }

    /**
     * Worked example: minimum 10, maximum 30 and value 15 give a quotient of 0.25. On a 0 to 100
     * slider that is position 25. The int cast truncates, so a quotient of 0.333 gives 33.
     */
    public void setSliderValue(Number newValue, JSlider sliderToSet) {
        if (!newValue.getClass().equals(numberClass)) {
            throw new IllegalArgumentException("Was expecting an object of type \"" + numberClass.getName() + "\", but I was given an object of type \"" + newValue.getClass().getName() + "\".");
        }
        double quotient = (newValue.doubleValue() - minimum.doubleValue()) / (maximum.doubleValue() - minimum.doubleValue());
        // The adjusting flag is raised around setValue. The change listener here reads
        // adjustingValue, not this flag, so it stays quiet only when callers also set
        // adjustingValue.
        sliderToSet.setValueIsAdjusting(true);
        sliderToSet.setValue((int) (sliderToSet.getMinimum() + (sliderToSet.getMaximum() - sliderToSet.getMinimum()) * quotient));
        sliderToSet.setValueIsAdjusting(false);
    }

    /**
     * Class objects shared by every instance and loaded lazily on the first call to
     * getCellEditorValue.
     */
    static Class shortClassCache;
    static Class byteClassCache;
    static Class integerClassCache;
    static Class longClassCache;
    static Class floatClassCache;
    static Class doubleClassCache;
    static Class bigIntegerClassCache;
    static Class bigDecimalClassCache;

    /**
     * Reverses setSliderValue. Position 25 on a 0 to 100 slider gives a quotient of 0.25. For
     * Integer bounds 10 and 30 that is 0.25 × 20 + 10 = 15. Narrowing casts truncate, so Integer
     * bounds 0 and 7 at position 50 give 3.5, which becomes 3.
     */
    public Object getCellEditorValue() {
        double quotient = ((double) (slider.getValue() - slider.getMinimum())) / ((double) (slider.getMaximum() - slider.getMinimum()));
        Class compClass;

        // Each branch loads its class once, then compares it with numberClass. The first match
        // returns, so at most one conversion runs.
        compClass = shortClassCache;
        if (compClass == null)
            try {
                shortClassCache = compClass = Class.forName("java.lang.Short");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        if (numberClass.equals(compClass))
            return new Short((short) ((quotient * ((double) ((maximum.shortValue() - minimum.shortValue())))) + minimum.shortValue()));

        compClass = byteClassCache;
        if (compClass == null)
            try {
                byteClassCache = compClass = Class.forName("java.lang.Byte");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        if (numberClass.equals(compClass))
            return new Byte((byte) ((quotient * ((double) ((maximum.byteValue() - minimum.byteValue())))) + minimum.byteValue()));

        compClass = integerClassCache;
        if (compClass == null)
            try {
                integerClassCache = compClass = Class.forName("java.lang.Integer");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        if (numberClass.equals(compClass))
            return new Integer((int) ((quotient * ((double) ((maximum.intValue() - minimum.intValue())))) + minimum.intValue()));

        compClass = longClassCache;
        if (compClass == null)
            try {
                longClassCache = compClass = Class.forName("java.lang.Long");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        if (numberClass.equals(compClass))
            return new Long((long) ((quotient * ((double) ((maximum.longValue() - minimum.longValue())))) + minimum.longValue()));

        compClass = floatClassCache;
        if (compClass == null)
            try {
                floatClassCache = compClass = Class.forName("java.lang.Float");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        if (numberClass.equals(compClass))
            return new Float((float) ((quotient * ((double) ((maximum.floatValue() - minimum.floatValue())))) + minimum.floatValue()));

        compClass = doubleClassCache;
        if (compClass == null)
            try {
                doubleClassCache = compClass = Class.forName("java.lang.Double");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        if (numberClass.equals(compClass))
            return new Double(quotient * (maximum.doubleValue() - minimum.doubleValue()) + minimum.doubleValue());

        compClass = bigIntegerClassCache;
        if (compClass == null)
            try {
                bigIntegerClassCache = compClass = Class.forName("java.math.BigInteger");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        if (numberClass.equals(compClass))
        {
            // The bounds are widened to BigDecimal so the fractional quotient can scale them.
            // toBigInteger then drops any fraction.
            BigDecimal maxDecimal = new BigDecimal((BigInteger)maximum);
            BigDecimal minDecimal = new BigDecimal((BigInteger)minimum);
            BigDecimal diff = maxDecimal.subtract(minDecimal);
            BigDecimal quotientDecimal = new BigDecimal(quotient);
            BigDecimal scaledDiff = diff.multiply(quotientDecimal);
            BigDecimal plusMin = minDecimal.add(scaledDiff);
            return plusMin.toBigInteger();
        }

        compClass = bigDecimalClassCache;
        if (compClass == null)
            try {
                bigDecimalClassCache = compClass = Class.forName("java.math.BigDecimal");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
        if (numberClass.equals(compClass))
        {
            BigDecimal diff = ((BigDecimal)maximum).subtract(((BigDecimal)minimum));
            // new BigDecimal(double) keeps the exact binary expansion of the quotient, so the
            // result can carry many decimal places.
            BigDecimal quotientDecimal = new BigDecimal(quotient);
            BigDecimal scaledDiff = diff.multiply(quotientDecimal);
            return ((BigDecimal)minimum).add(scaledDiff);
        }

        // Reached for any Number class not listed, such as a custom subclass. The constructor
        // accepts such bounds, and the failure shows only when the value is read.
        throw new RuntimeException("The TableCellNumberSlider class needs to work with Floats, Bytes, Integer, Longs, Doubles, Shorts, BigIntegers, or BigDecimals.  Unrecognized number type: \"" + numberClass.getName() + "\".");
    }

    public boolean isCellEditable(EventObject anEvent) {
        // Returns true for any event, so editing begins on whatever event JTable passes in. The
        // focus grab is a side effect of the check.
        slider.grabFocus();
        return true;
    }

    public boolean shouldSelectCell(EventObject anEvent) {
        slider.grabFocus();
        return true;
    }

    public void cancelCellEditing() {
        // true marks a cancel; stopCellEditing passes false for a normal stop.
        fireCellEditorListeners(true, table);
    }

    public boolean stopCellEditing() {
        fireCellEditorListeners(false, table);
        // Editing is never refused, because no validation happens here.
        return true;
    }

    public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
        // The flag is raised while the cell's value is loaded, so the change listener does not
        // write that value straight back.
        adjustingValue = true;
        setSliderValue((Number) value, slider);
        slider.setEnabled(table.isEnabled());
        adjustingValue = false;
        currentEditingRow = row;
        currentEditingColumn = column;
        // Removing before adding leaves exactly one copy attached, whether or not the last release
        // removed it. Removing a listener that is absent does nothing.
        slider.removeMouseMotionListener(editMouseListener);
        slider.removeMouseListener(editMouseListener);
        slider.addMouseMotionListener(editMouseListener);
        slider.addMouseListener(editMouseListener);
        return slider;
    }

    /**
     * Only columns whose renderer is this instance are sized. They share one renderSlider, so when
     * their widths differ, the last mismatching column sets its size.
     */
    public void fixSliderSizes() {
        TableColumnModel cm = this.table.getColumnModel();
        for (int i = 0; i < cm.getColumnCount(); i++) {
            TableColumn jtc = cm.getColumn(i);
            if (jtc.getCellRenderer() == this) {
                TableColumn tc = table.getColumnModel().getColumn(i);
                int w = tc.getWidth();
                Dimension sliderSize = new Dimension(w, table.getRowHeight());

                if (!sliderSize.equals(this.renderSlider.getSize())) {
                    renderSlider.setBounds(0, 0, sliderSize.width, sliderSize.height);
                    // Flipping the setting twice leaves it unchanged but fires two property
                    // changes, so a UI listening for that property can lay the slider out again
                    // for the new bounds.
                    renderSlider.setPaintTrack(!renderSlider.getPaintTrack());
                    renderSlider.setPaintTrack(!renderSlider.getPaintTrack());
                    this.table.repaint();
                }
            }
        }
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        // One slider instance serves every cell and is repositioned on each call, so the returned
        // component is only valid until the next call.
        adjustingValue = true;
        setSliderValue((Number) value, renderSlider);
        renderSlider.setEnabled(table.isEnabled());
        adjustingValue = false;
        return renderSlider;
    }
}
