/*
 * Implements an undoable edit that changes one stroke property (width, dash, paint, join, stroke
 * kind, cap, calligraphy angle, opacity, active flag, wave amplitude or wave length) on every
 * HasStroke in the editor's current selection. A constructor records the property type and its new
 * value, and doWork dispatches on that type to the static setters, which rebuild an immutable
 * Stroke or Color and set it back on the object. Before the first change doWork captures one
 * original value per object into a shared list that undoWork replays index by index. Consecutive
 * actions with the same event key and type can share that list, so one undo reverts the whole
 * series.
 */
package com.t4l.awt.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.CalligraphyStroke;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.HasStroke;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.Assignable;
import com.t4l.doc.DocumentEditor;
import com.t4l.error.ErrorManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;
import java.io.File;
import java.io.Serializable;
import java.util.Vector;

public class SetStrokeAction extends Action
{
    /** Type: Width */
    public static final int TYPE_CHANGE_WIDTH  = 0x00;

    /** Type: Dash pattern */
    public static final int TYPE_CHANGE_DASH   = 0x01;

    /** Type: Paint */
    public static final int TYPE_CHANGE_PAINT  = 0x02;

    /** Type: Join Style */
    public static final int TYPE_CHANGE_JOIN   = 0x03;

    /** Type: Stroke type */
    public static final int TYPE_CHANGE_STROKE = 0x04;

    /** Type: Line Cap type */
    public static final int TYPE_CHANGE_CAP    = 0x05;

    /** Type: Calligraphy angle */
    public static final int TYPE_CHANGE_CALLIGRAPHY_ANGLE = 0x06;

    /** Type: opacity */
    public static final int TYPE_CHANGE_OPACITY = 0x07;

    /** Type: active/inactive */
    public static final int TYPE_CHANGE_ACTIVE = 0x08;

    /** Type: wave amplitude */
    public static final int TYPE_CHANGE_WAVE_AMPLITUDE = 0x09;

    /** Type: wave length */
    public static final int TYPE_CHANGE_WAVE_LENGTH = 0x0A;

    /** A typical dashed stroke */
    public static final int STROKE_TYPE_DASHED = 0x00;

    /** The calligraphy stroke */
    public static final int STROKE_TYPE_CALLIGRAPHY = 0x01;

    /** Typical wave stroke */
    public static final int STROKE_TYPE_WAVE = 0x02;

    /** Typical solid basic stroke */
    public static final int STROKE_TYPE_PLAIN = 0x03;

    /**
     * Groups consecutive actions for concatenateAfter; null means this action never merges.
     */
    Object eventKey;
    int type;
    /**
     * Only the value field matching the type is read: floatValue for width, calligraphy angle,
     * wave amplitude and wave length; intValue for join, stroke kind, cap and opacity; dash, paint
     * and active for their own types.
     */
    float floatValue;
    float[] dash;
    Paint paint;
    int intValue;
    boolean active;
    /**
     * One entry per changed object, in the same order, holding a Stroke, Paint, Boolean,
     * Assignable clone, or whatever writeObject returned for it; stays null until the first doWork
     * or a merge.
     */
    Vector originals;

    protected SetStrokeAction(DocumentEditor docEditor, Object eventKey, int type)
    throws LockedException
    {
        // Only the HasStroke elements of the selection are handed to the superclass as the objects
        // this action changes.
        super(docEditor,
            isolateHasStrokes(docEditor.getSelectionModel().getSelection()));
        this.eventKey = eventKey;
        this.type = type;
    }

    /**
        Creates a SetStrokeAction object that when performed on the
            HasStroke objects sets the paint,
            using docEditor.getSelectionModel().getSelection().
        @param docEditor The DocumentEditor object that has the Document that
            contains the elements on which to change the strokes.
    */
    public SetStrokeAction(DocumentEditor docEditor, Paint paint, Object eventKey)
    throws LockedException
    {
        this(docEditor, eventKey, TYPE_CHANGE_PAINT);
        this.paint = paint;
    }

    /**
        @param setType Should be one of the types listed above.
    */
    public SetStrokeAction(DocumentEditor docEditor, float[] dash, int setType, Object eventKey)
    throws LockedException
    {
        this(docEditor, eventKey, setType);
        // The caller's array is copied, so later edits to it cannot alter what this action
        // applies; a null dash fails here on dash.length.
        this.dash = new float[dash.length];
        System.arraycopy(dash, 0, this.dash, 0, dash.length);
    }

    /**
        @param setType Should be one of the types.
    */
    public SetStrokeAction(DocumentEditor docEditor, int intValue, int setType, Object eventKey)
    throws LockedException
    {
        this(docEditor, eventKey, setType);
        this.intValue = intValue;
    }

    /**
        @param setType Should be one of the types.
    */
    public SetStrokeAction(DocumentEditor docEditor, float floatValue, int setType, Object eventKey)
    throws LockedException
    {
        // Overload resolution picks this constructor only for a float argument; an int literal
        // such as 3 selects the int constructor instead and leaves floatValue at 0.
        this(docEditor, eventKey, setType);
        this.floatValue = floatValue;
    }

    /**
        Sets the strokes active or inactive.
    */
    public SetStrokeAction(DocumentEditor docEditor, boolean active)
    throws LockedException
    {
        // A null event key means this action is never merged with its neighbours.
        this(docEditor, null, TYPE_CHANGE_ACTIVE);
        this.active = active;
    }

    /**
        @return all input objects that are instanceof HasStroke.
    */
    public static HasStroke[] isolateHasStrokes(Object[] things)
    {
        // Two passes, counting then filling, size the result exactly; order is kept, null elements
        // fail instanceof and are skipped, and an empty input gives an empty array.
        int cnt=0;
        for(int i=0; i<things.length; i++)
            if (things[i] instanceof HasStroke)
                cnt++;

        HasStroke[] hasStrokes = new HasStroke[cnt];
        cnt=0;
        for(int i=0; i<things.length; i++)
            if (things[i] instanceof HasStroke)
                hasStrokes[cnt++] = (HasStroke)things[i];

        return hasStrokes;
    }

    public boolean concatenateAfter(Action previousAction)
    {
        // Adopting the earlier action's originals means undoing the merged action restores the
        // values from before the first action in the series, for example width 2 after a drag that
        // set 3, then 4, then 5 under one key.
        SetStrokeAction previous = (SetStrokeAction)previousAction;

        if ((previous.eventKey == null) || (eventKey == null))
            return false;

        if (!previous.eventKey.equals(eventKey))
            return false;

        if (previous.type != type)
            return false;

        originals = previous.originals;

        return true;
    }

    public void doWork()
    {
        Object[] objects = getChangedObjects();

        // Originals are captured only once, so a redo keeps the first snapshot instead of
        // recording the values this action itself set.
        if (originals == null)
        {
            originals = new Vector();

            switch (type)
            {
                case TYPE_CHANGE_WIDTH:
                case TYPE_CHANGE_DASH:
                case TYPE_CHANGE_JOIN:
                case TYPE_CHANGE_STROKE:
                case TYPE_CHANGE_CAP:
                case TYPE_CHANGE_CALLIGRAPHY_ANGLE:
                case TYPE_CHANGE_WAVE_AMPLITUDE:
                case TYPE_CHANGE_WAVE_LENGTH:
                    // An object holding several strokes cannot be captured by a single Stroke, so
                    // the whole object is cloned and later restored through assign; each case adds
                    // exactly one entry per object, which keeps indexes aligned for undoWork.
                    for(int i=0; i<objects.length; i++)
                        if (objects[i] instanceof HasMultipleStrokes)
                            if (objects[i] instanceof Assignable)
                                originals.add(((Assignable)objects[i]).clone());
                            else
                                throw new RuntimeException("The class \""+objects[i].getClass().getName()+"\" implements HasMultipleStrokes, but not Assignable.  This makes it impossible clone a copy to undo this SetStrokeAction.");
                        else
                            originals.add(((HasStroke)objects[i]).getStroke());
                    break;

                // Opacity changes only the paint's alpha, so the paint is what must be restored.
                case TYPE_CHANGE_PAINT:
                case TYPE_CHANGE_OPACITY:
                    for(int i=0; i<objects.length; i++)
                        originals.add(((HasStroke)objects[i]).getStrokePaint());
                    break;

                case TYPE_CHANGE_ACTIVE:
                    for(int i=0; i<objects.length; i++)
                        originals.add(new Boolean(((HasStroke)objects[i]).isStrokeActive()));
                    break;
            }
        }

        // An unrecognized type matches no case here or above, leaving the objects unchanged and
        // originals empty.
        for(int i=0; i<objects.length; i++)
            switch (type)
            {
                case TYPE_CHANGE_WIDTH:
                    setStrokeWidth(floatValue, (HasStroke)objects[i]);
                    break;

                case TYPE_CHANGE_DASH:
                    setStrokeDash(dash, (HasStroke)objects[i]);
                    break;

                case TYPE_CHANGE_PAINT:
                    setStrokePaint(paint, (HasStroke)objects[i]);
                    break;

                case TYPE_CHANGE_JOIN:
                    setStrokeJoin(intValue, (HasStroke)objects[i]);
                    break;

                case TYPE_CHANGE_STROKE:
                    setStrokeType(intValue, (HasStroke)objects[i]);
                    break;

                case TYPE_CHANGE_CAP:
                    setStrokeCap(intValue, (HasStroke)objects[i]);
                    break;

                case TYPE_CHANGE_CALLIGRAPHY_ANGLE:
                    setStrokeAngle(floatValue, (HasStroke)objects[i]);
                    break;

                case TYPE_CHANGE_OPACITY:
                    setStrokeOpacity(intValue, (HasStroke)objects[i]);
                    break;

                case TYPE_CHANGE_ACTIVE:
                    ((HasStroke)objects[i]).setStrokeActive(active);
                    break;

                case TYPE_CHANGE_WAVE_AMPLITUDE:
                    setStrokeWaveAmplitude(floatValue, (HasStroke)objects[i]);
                    break;

                case TYPE_CHANGE_WAVE_LENGTH:
                    setStrokeWaveLength(floatValue, (HasStroke)objects[i]);
                    break;
            }

        // Serializable originals (other than Colors and Booleans) are
        //   written out with writeObject() and kept as files
        for(int i=0; i<originals.size(); i++)
        {
            // File entries are excluded so that on redo, when this loop runs again over an
            // existing snapshot, entries already written out are not written a second time; Color
            // and Boolean stay in memory.
            Object orig = originals.get(i);
            if ((orig instanceof Serializable) &&
                !(orig instanceof File) &&
                !(orig instanceof Color) &&
                !(orig instanceof Boolean))
            {
                orig = writeObject(orig);
                originals.setElementAt(orig, i);
            }
        }
    }

    public static void setStrokeDash(float[] dash, HasStroke hasStroke)
    {
        // Converting first guarantees the stroke is a dashed BasicStroke, so the cast below cannot
        // fail; a calligraphy stroke of width 5 becomes a BasicStroke of width 5 with square cap
        // and miter join before its dash is replaced.
        setStrokeType(STROKE_TYPE_DASHED, hasStroke);

        BasicStroke basicStroke = (BasicStroke)hasStroke.getStroke();
        // The dash phase is reset to 0 rather than kept from the old stroke.
        basicStroke = new BasicStroke(
            basicStroke.getLineWidth(),
            basicStroke.getEndCap(),
            basicStroke.getLineJoin(),
            basicStroke.getMiterLimit(),
            dash,
            0.0f);
        hasStroke.setStroke(basicStroke);
    }

    public static void setStrokeWidth(float width, HasStroke hasStroke)
    {
        Stroke stroke = hasStroke.getStroke();

        if (stroke instanceof BasicStroke)
        {
            BasicStroke basicStroke = (BasicStroke)stroke;
            // All other BasicStroke settings, including dash array and phase, are carried over
            // unchanged.
            basicStroke = new BasicStroke(
                width,
                basicStroke.getEndCap(),
                basicStroke.getLineJoin(),
                basicStroke.getMiterLimit(),
                basicStroke.getDashArray(),
                basicStroke.getDashPhase());
            hasStroke.setStroke(basicStroke);
        }
        else
        if (stroke instanceof WaveStroke)
        {
            WaveStroke waveStroke = (WaveStroke)stroke;
            // Wave length, amplitude, cap and join are kept; only the width changes.
            waveStroke = new WaveStroke(width, waveStroke.getWaveLength(),
                waveStroke.getWaveAmplitude(), waveStroke.getEndCap(),
                waveStroke.getLineJoin());
            hasStroke.setStroke(waveStroke);
        }
        else
        if (stroke instanceof CalligraphyStroke)
        {
            CalligraphyStroke calliStroke = (CalligraphyStroke)stroke;
            // The angle is read from the field directly and kept.
            calliStroke = new CalligraphyStroke(width, calliStroke.angle);
            hasStroke.setStroke(calliStroke);
        }
        else
            throw new IllegalArgumentException("The stroke \""+stroke.getClass().getName()+"\" does not support changing joins within this program at this time.");
    }

    /**
        @param setType Should be one of the STROKE_TYPE_XXX types
    */
    public static void setStrokeType(int setType, HasStroke hasStroke)
    {
        Stroke stroke = hasStroke.getStroke();
        // getStrokeWidth returns -1 for unknown stroke classes, so such strokes, and any zero
        // width, become width 2.
        float width = getStrokeWidth(stroke);
        if (width <= 0.0f)
            width = 2.0f;
        // 10 matches the BasicStroke default miter limit.
        float miterLimit = 10f;

        switch (setType)
        {
            case STROKE_TYPE_PLAIN:
                // Already a plain BasicStroke, so nothing changes and its cap, join and miter
                // limit are preserved.
                if ((stroke instanceof BasicStroke) &&
                    (((BasicStroke)stroke).getDashArray() == null))
                    return;

                int endCap=BasicStroke.CAP_BUTT;
                int lineJoin=BasicStroke.JOIN_MITER;
                // A CalligraphyStroke has no cap or join, so the getters throw and the defaults
                // above are kept; the exception is deliberately ignored.
                try
                {
                    endCap = SetStrokeAction.getEndCap(stroke);
                    lineJoin = SetStrokeAction.getLineJoin(stroke);
                }
                catch(Exception ex)
                {}

                hasStroke.setStroke(new BasicStroke(width, endCap, lineJoin, miterLimit));
                break;

            case STROKE_TYPE_DASHED:
                // An existing dashed BasicStroke keeps its own pattern rather than being reset to
                // the default one.
                if ((stroke instanceof BasicStroke) &&
                    (((BasicStroke)stroke).getDashArray() != null))
                    return;

                endCap=BasicStroke.CAP_SQUARE;
                lineJoin=BasicStroke.JOIN_MITER;
                try
                {
                    endCap = SetStrokeAction.getEndCap(stroke);
                    lineJoin = SetStrokeAction.getLineJoin(stroke);
                }
                catch(Exception ex)
                {}

                // The default dash alternates 2 units drawn and 2 units skipped, starting at phase
                // 0.
                hasStroke.setStroke(
                    new BasicStroke(
                        width,
                        endCap,
                        lineJoin,
                        miterLimit,
                        new float[] {2.0f, 2.0f},
                        0f));
                break;

            case STROKE_TYPE_CALLIGRAPHY:
                // An existing CalligraphyStroke keeps its angle; any other stroke is replaced with
                // angle 0 and the same width.
                if (stroke instanceof CalligraphyStroke)
                    return;

                hasStroke.setStroke(new CalligraphyStroke(width, 0f));
                break;

            case STROKE_TYPE_WAVE:
                // There is no early return for this kind, so even an existing WaveStroke is
                // replaced by one built from width, cap and join alone.
                endCap=BasicStroke.CAP_SQUARE;
                lineJoin=BasicStroke.JOIN_MITER;
                try
                {
                    endCap = SetStrokeAction.getEndCap(stroke);
                    lineJoin = SetStrokeAction.getLineJoin(stroke);
                }
                catch(Exception ex)
                {
                    // Unlike the other kinds, a failed cap or join lookup here is logged, once per
                    // ErrorManager's rules, before falling back to the defaults.
                    ErrorManager.printOnce(ex);
                }

                hasStroke.setStroke(new WaveStroke(width, endCap, lineJoin));
                break;

            default:
                throw new IllegalArgumentException("Unrecognized stroke type.  The parameter to setStrokeType() should be STROKE_TYPE_PLAIN, STROKE_TYPE_DASHED, STROKE_TYPE_WAVE, or STROKE_TYPE_CALLIGRAPHY.");
        }
    }

    public static void setStrokeJoin(int join, HasStroke hasStroke)
    {
        Stroke stroke = hasStroke.getStroke();
        if (stroke instanceof BasicStroke)
        {
            BasicStroke basicStroke = (BasicStroke)stroke;
            basicStroke = new BasicStroke(
                basicStroke.getLineWidth(),
                basicStroke.getEndCap(),
                join,
                basicStroke.getMiterLimit(),
                basicStroke.getDashArray(),
                basicStroke.getDashPhase());
            hasStroke.setStroke(basicStroke);
        }
        else
        if (stroke instanceof WaveStroke)
        {
            WaveStroke waveStroke = (WaveStroke)stroke;
            waveStroke = new WaveStroke(waveStroke.getLineWidth(), waveStroke.getWaveLength(),
                waveStroke.getWaveAmplitude(), waveStroke.getEndCap(),
                join);
            hasStroke.setStroke(waveStroke);
        }
        else
            ErrorManager.printOnce(
                    "The stroke \""+stroke.getClass().getName()+
                    "\" does not support changing joins within this program.");
    }

    public static void setStrokeCap(int cap, HasStroke hasStroke)
    {
        Stroke stroke = hasStroke.getStroke();

        if (stroke instanceof BasicStroke)
        {
            BasicStroke basicStroke = (BasicStroke)stroke;
            basicStroke = new BasicStroke(
                basicStroke.getLineWidth(),
                cap,
                basicStroke.getLineJoin(),
                basicStroke.getMiterLimit(),
                basicStroke.getDashArray(),
                basicStroke.getDashPhase());
            hasStroke.setStroke(basicStroke);
        }
        else
        if (stroke instanceof WaveStroke)
        {
            WaveStroke waveStroke = (WaveStroke)stroke;
            waveStroke = new WaveStroke(waveStroke.getLineWidth(), waveStroke.getWaveLength(),
                waveStroke.getWaveAmplitude(), cap,
                waveStroke.getLineJoin());
            hasStroke.setStroke(waveStroke);
        }
        else
            ErrorManager.printOnce(
                    "The stroke \""+stroke.getClass().getName()+
                    "\" does not support changing end caps within this program.");
    }

    /**
        Sets the calligraphy angle, converting the stroke to a
            CalligraphyStroke first if needed.
    */
    public static void setStrokeAngle(float angle, HasStroke hasStroke)
    {
        Stroke stroke = hasStroke.getStroke();

        CalligraphyStroke calliStroke;
        if (!(stroke instanceof CalligraphyStroke))
        {
            // After this call the stroke is surely a CalligraphyStroke with angle 0, so the cast
            // is safe; only its width is reused below.
            setStrokeType(STROKE_TYPE_CALLIGRAPHY, hasStroke);
            calliStroke = (CalligraphyStroke)hasStroke.getStroke();
        }
        else
            calliStroke = (CalligraphyStroke)stroke;

        // The width is taken from the current stroke, so changing the angle never changes the
        // width.
        calliStroke = new CalligraphyStroke(calliStroke.getLineWidth(), angle);
        hasStroke.setStroke(calliStroke);
    }

    public static void setStrokeWaveAmplitude(float amplitude, HasStroke hasStroke)
    {
        Stroke stroke = hasStroke.getStroke();

        WaveStroke waveStroke;
        if (!(stroke instanceof WaveStroke))
        {
            // Converting first makes the cast below succeed; the new WaveStroke carries the old
            // width, cap and join.
            setStrokeType(STROKE_TYPE_WAVE, hasStroke);
            waveStroke = (WaveStroke)hasStroke.getStroke();
        }
        else
            waveStroke = (WaveStroke)stroke;

        // Length, width, cap and join are kept; only the amplitude changes.
        waveStroke = new WaveStroke(
            waveStroke.getLineWidth(),
            waveStroke.getWaveLength(),
            amplitude,
            waveStroke.getEndCap(),
            waveStroke.getLineJoin());
        hasStroke.setStroke(waveStroke);
    }

    public static void setStrokeWaveLength(float waveLength, HasStroke hasStroke)
    {
        Stroke stroke = hasStroke.getStroke();

        WaveStroke waveStroke;
        if (!(stroke instanceof WaveStroke))
        {
            setStrokeType(STROKE_TYPE_WAVE, hasStroke);
            waveStroke = (WaveStroke)hasStroke.getStroke();
        }
        else
            waveStroke = (WaveStroke)stroke;

        // Amplitude, width, cap and join are kept; only the wave length changes.
        waveStroke = new WaveStroke(
            waveStroke.getLineWidth(),
            waveLength,
            waveStroke.getWaveAmplitude(),
            waveStroke.getEndCap(),
            waveStroke.getLineJoin());
        hasStroke.setStroke(waveStroke);
    }

    /**
        If the stroke paint is a Color object, this sets its alpha.

        @param alpha 0 to 255 (the range of Color opacity)
    */
    public static void setStrokeOpacity(int alpha, HasStroke hasStroke)
    {
        Paint paint = hasStroke.getStrokePaint();
        // Non-Color paints such as gradients are left untouched; the Color constructor rejects
        // alpha outside 0 to 255 with IllegalArgumentException, and for example opaque red with
        // alpha 128 becomes red at half opacity.
        if (paint instanceof Color)
        {
            Color color = (Color)paint;
            paint = new Color(color.getRed(), color.getGreen(),
                     color.getBlue(), alpha);
             hasStroke.setStrokePaint(paint);
        }
    }

    /**
        If the new paint is a Color object, and the old paint was
            a Color object, this retains the old alpha.
    */
    public static void setStrokePaint(Paint paint, HasStroke hasStroke)
    {
        Paint oldPaint = hasStroke.getStrokePaint();
        // For example, an old color with alpha 100 and a new opaque blue produce blue with alpha
        // 100; if either paint is not a Color, the new paint is set exactly as given.
        if ((oldPaint instanceof Color) && (paint instanceof Color))
        {
            int alpha = ((Color)oldPaint).getAlpha();
            Color color = (Color)paint;
            paint = new Color(color.getRed(), color.getGreen(),
                     color.getBlue(), alpha);
        }
        hasStroke.setStrokePaint(paint);
    }

    public void undoWork()
    {
        Object[] objects = getChangedObjects();
        // Entry i is restored onto changed object i, which relies on doWork having added exactly
        // one entry per object in order.
        for(int i=0; i<originals.size(); i++)
        {
            Object orig = originals.get(i);
            Object replace = null;
            if (orig instanceof File)
            {
                replace = orig;
                // Entries written out by doWork come back as Files and are read back into the
                // original value before being applied.
                orig = readObject((File)orig);
            }

            System.out.println(orig);

            // The clone is tested first and copied back into the live object as a whole; a null
            // entry, such as a missing paint, matches no branch and leaves that object as it is.
            if (orig instanceof HasMultipleStrokes)
               ((Assignable)objects[i]).assign(orig);
            else
            if (orig instanceof Paint)
                ((HasStroke)objects[i]).setStrokePaint((Paint)orig);
            else
            if (orig instanceof Boolean)
                ((HasStroke)objects[i]).setStrokeActive(((Boolean)orig).booleanValue());
            else
            if (orig instanceof Stroke)
                ((HasStroke)objects[i]).setStroke((Stroke)orig);

            // keep the file reference rather than the loaded object
            if (replace != null)
                originals.setElementAt(replace, i);
        }
    }

    /**
     * -1 marks a stroke class whose width cannot be read; callers treat any value of 0 or less as
     * unknown.
     */
    public static float getStrokeWidth(Stroke stroke)
    {
        if (stroke instanceof BasicStroke)
            return ((BasicStroke)stroke).getLineWidth();
        else
        if (stroke instanceof CalligraphyStroke)
            return ((CalligraphyStroke)stroke).getLineWidth();
        else
        if (stroke instanceof WaveStroke)
            return ((WaveStroke)stroke).getLineWidth();
        else
            return -1f;
    }

    /**
     * Throws for CalligraphyStroke and any other class without a cap; setStrokeType catches this
     * to fall back on its defaults.
     */
    public static int getEndCap(Stroke stroke)
    throws IllegalArgumentException
    {
        if (stroke instanceof BasicStroke)
            return ((BasicStroke)stroke).getEndCap();
        else
        if (stroke instanceof WaveStroke)
            return ((WaveStroke)stroke).getEndCap();
        else
            throw new IllegalArgumentException("The stroke type \""+stroke.getClass().getName()+"\" is not recognized as supporting an end cap style.");
    }

    /**
     * Behaves like getEndCap: strokes without a join style throw, and callers keep their default
     * join.
     */
    public static int getLineJoin(Stroke stroke)
    throws IllegalArgumentException
    {
        if (stroke instanceof BasicStroke)
            return ((BasicStroke)stroke).getLineJoin();
        else
        if (stroke instanceof WaveStroke)
            return ((WaveStroke)stroke).getLineJoin();
        else
            throw new IllegalArgumentException("The stroke type \""+stroke.getClass().getName()+"\" is not recognized as supporting a line join style.");
    }
}
