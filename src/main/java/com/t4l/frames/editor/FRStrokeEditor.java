/*
 * Provides the stroke controls for the frame window's editor: an inline panel with an on/off
 * checkbox, a color well and a width slider, plus a Stroke submenu and an extract item for the
 * object menu. Every control reads and writes through the inherited stroke accessors. Changes from
 * the inline panel carry eventKey, a timestamp captured on mouse press, while the menu dialogs
 * pass null. The constructor listens to the document manager so the submenu is rebuilt after each
 * SetStrokeAction. updatePanel refreshes the inline panel and enables extraction only for an
 * active stroke whose leading selection does not have multiple strokes.
 */
package com.t4l.frames.editor;

import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.action.SetStrokeAction;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.editor.StrokeEditor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.job.JobManager;
import com.t4l.swing.ColorWell;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.SimpleColorChooserPanel;
import com.t4l.util.Strings;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

public class FRStrokeEditor extends StrokeEditor
{	
    Strings strings = Frames.editorStrings;
    /**
     * Holds the time of the last mouse press on the color well or slider as a Long. Every width or
     * color change until the next press is sent with this same key.
     */
    Object eventKey;

    MouseListener eventKeyMouseListener = new MouseAdapter ()
    {	
	public void mousePressed (MouseEvent e)
	{
	    eventKey = new Long (e.getWhen ());
	}
    };

    /**
     * Appended to the object menu after the stroke submenu; its enabled state is set in
     * updatePanel.
     */
    JMenuItem extractStroke = new JMenuItem (strings.get ("STROKE_EXTRACT_MENU"));

    ActionListener menuItemListener = new ActionListener ()
    {
	public void actionPerformed (ActionEvent e)
	{
	    Object src = e.getSource ();
	    if (src == extractStroke)
	    {
		extractStroke ();
	    }
	}
    };

    /**
     * Dialog body for the width menu item: the width field sits between two labels, and an empty
     * panel in the last column takes all spare width so the row stays left-aligned.
     */
    static class WidthPanel extends SaveablePanel
    {
	//*** State ***
	//**************
	FloatPanel widthField;
	JLabel strokeLabel;
	JLabel pixelsLabel;

	final FRStrokeEditor editor;

	public WidthPanel (FRStrokeEditor editor)
	{
	    this.editor = editor;
	    widthField = new FloatPanel (6, 0.2f, 40f, 5f, 0.5f);
	    strokeLabel = new JLabel (editor.strings.get ("STROKE_LABEL_TEXT"));
	    pixelsLabel = new JLabel (editor.strings.get("STROKE_PIXELS_TEXT"));
	    setLayout (new GridBagLayout ());
	    GridBagConstraints c = new GridBagConstraints ();
	    c.gridx = 0; c.gridy = 0;
	    c.weightx = 0.0; c.weighty = 1.0;
	    c.insets = new Insets (3, 3, 3, 3);
	    add (strokeLabel, c);
	    c.gridx++;
	    add (widthField, c);
	    c.gridx++;
	    add (pixelsLabel, c);
	    c.gridx++;
	    c.weightx = 1.0;
	    add (new JPanel (), c);
	}

	protected String getRevertText () { return null; }

	public void load () {;
	    widthField.setFloat (editor.getStrokeWidth ());
	}
	/**
	 * Dirty when the field's value differs at all from the editor's current width, compared by
	 * exact float equality.
	 */
	public boolean isDirty ()
	{
	    if (widthField.getFloat () != editor.getStrokeWidth ())
		return true;
	    return false;
	}
	public boolean save ()
	{
	    // Saved with a null key, unlike the inline panel's eventKey.
	    editor.setStrokeWidth (widthField.getFloat (), null);
	    return true;
	}
    }

    //*** State ***
    //**************
    JMenu strokeMenu;
    /**
     * Created once in updateObjectMenu and reused on every later call; only which of them sit in
     * strokeMenu changes.
     */
    JMenuItem onItem, offItem, colorItem, widthItem;

    /**
     * Builds the submenu and its shared listener on the first call only, then on every call
     * refreshes the items for the current stroke state and appends the submenu and the extract
     * item to the given menu.
     */
    public void updateObjectMenu (JMenu objectMenu)
    {
	if (strokeMenu == null)
	{
	    strokeMenu = new JMenu (strings.get ("STROKE_MENU_TITLE"));
	    onItem = new JMenuItem (strings.get ("STROKE_TURN_ON"));
	    offItem = new JMenuItem (strings.get ("STROKE_TURN_OFF"));
	    colorItem = new JMenuItem (strings.get ("STROKE_COLOR"));
	    widthItem = new JMenuItem (strings.get ("STROKE_WIDTH"));
	    ActionListener actionListener = new ActionListener ()
	    {
		// Both dialog panels are created on first use and kept by this listener, so reopening a
		// dialog reuses the same panel after load refreshes it.
		WidthPanel widthPanel;
		SimpleColorChooserPanel scc;

		public void actionPerformed (ActionEvent e)
		{
		    Object src = e.getSource ();
		    if (src == onItem)
		    {
			setStrokeActive (true);
		    }
		    else if (src == offItem)
		    {
			setStrokeActive (false);
		    }
		    else if (src == widthItem)
		    {
			if (widthPanel == null)
			    widthPanel = new WidthPanel (FRStrokeEditor.this);
			widthPanel.load ();
			widthPanel.showDialog (frw, strings.get ("STROKE_WIDTH_DIALOG_TITLE"));
		    }
		    else if (src == colorItem)
		    {
			if (scc == null)
			    scc =  new SimpleColorChooserPanel ();
			Paint p = getStrokePaint ();
			// Any paint that is not a plain Color starts the chooser at gray.
			Color c = Color.gray;
			if (p instanceof Color)
			    c = (Color)p;
			scc.setColor (c);
			scc.load ();
			// Only a showDialog result of 1 applies the chosen color; any other result leaves the
			// paint unchanged.
			if (scc.showDialog (frw, strings.get ("STROKE_COLOR_DIALOG_TITLE")) == 1)
			    setStrokePaint (scc.getColor (), null);
		    }
		}
	    };
	    onItem.addActionListener (actionListener);
	    offItem.addActionListener (actionListener);
	    colorItem.addActionListener (actionListener);
	    widthItem.addActionListener (actionListener);
	}
	updateStrokeMenu ();
	objectMenu.add (strokeMenu);
	objectMenu.add (extractStroke);
    }

    /**
     * Shows only the turn-on item when the stroke is off; when it is on, shows turn-off, a
     * separator, then color and width. It needs the items created by updateObjectMenu and also
     * runs after each SetStrokeAction.
     */
    private void updateStrokeMenu ()
    {
	strokeMenu.removeAll ();
	if (isStrokeActive ())
	{
	    strokeMenu.add (offItem);
	    strokeMenu.addSeparator ();
	    strokeMenu.add (colorItem);
	    strokeMenu.add (widthItem);
	}
	else
	    strokeMenu.add (onItem);
    }


    /**
     * Inline stroke panel: a checkbox spanning two columns, then an indented color row and an
     * indented width row, wired to the editor through one change listener and one action listener.
     */
    public static class SimplePanel extends JPanel
    {
			// properties
			// -------------
	FRStrokeEditor editor;

			// For suspending listeners while values are constructed
			// -----------------------------------------------------
	boolean adjustingControls;

	JCheckBox checkbox;
	JLabel colorLabel;
	JLabel sliderLabel;
	ColorWell colorWell;
	FloatSlider slider;

	ChangeListener changeListener;
	ActionListener actionListener;

	/**
	 * Copies the editor's stroke state into the controls while adjustingControls is set, so the
	 * listeners do not write those values back to the editor.
	 */
	public void load ()
	{
	    adjustingControls = true;
	    boolean active = editor.isStrokeActive ();
	    checkbox.setSelected (active);
	    MiscAWT.setEnabled (this, active, new Component [] { checkbox });
	    Paint p = editor.getStrokePaint ();
	    Dimension d = slider.getPreferredSize ();
	    d.width = 50;
	    slider.setPreferredSize (d);
	    // The color row appears only for a plain Color paint; any other paint hides the well and
	    // its label.
	    if (p instanceof Color)
	    {
		colorWell.setColor ((Color)p);
		colorWell.setVisible (true);
		colorLabel.setVisible (true);
	    }
	    else
	    {
		colorWell.setVisible (false);
		colorLabel.setVisible (false);
	    }
	    float width = editor.getStrokeWidth ();
	    // Widths below 0.2 are raised to 0.2 before display, so a width of 0 shows as 0.2,
	    // matching the first bound given to the slider.
	    slider.setFloatValueSafely (Math.max (.2f, width)); 
	    adjustingControls = false;
	}

	public SimplePanel (FRStrokeEditor editor)
	{
	    super (new GridBagLayout ());
	    this.editor = editor;

	    adjustingControls = false;
	
	    checkbox = new JCheckBox (editor.strings.get("STROKE_LABEL"));
	    colorLabel = new JLabel (editor.strings.get ("STROKE_COLOR_LABEL"));
	    sliderLabel = new JLabel (editor.strings.get("STROKE_WIDTH_LABEL"));
	    colorWell = new ColorWell (Color.black);
	    slider = new FloatSlider (.2f, 20f);

	    changeListener = new ChangeListener ()
	    {
		// ignore slider events that don't change its value
		int lastValue = -1;
		public void stateChanged (ChangeEvent e)
		{
		    Object src = e.getSource ();
		    if (src == slider)
		    {
			// lastValue is updated before the adjustingControls check, so a value set by load is
			// recorded too, and a later user event landing on that same integer value is dropped.
			if (slider.getValue () == lastValue)
			    return;
			lastValue = slider.getValue ();
		    }
			
		    if (adjustingControls)
			return;	
		    if (src == slider)
		    {
			editor.setStrokeWidth (slider.getFloatValue (), editor.eventKey);
		    }
		}
	    };
	    actionListener = new ActionListener ()
	    {
		public void actionPerformed (ActionEvent e)
		{
		    if (adjustingControls)
			return;
		    Object src = e.getSource ();
		    if (src == checkbox)
		    {
			editor.setStrokeActive (checkbox.isSelected ());
		    }
		    else if (src == colorWell)
		    {
			editor.setStrokePaint (colorWell.getColor (), editor.eventKey);
		    }
		}
	    };
	    // Each press on the well or slider starts a new eventKey; on the slider the listener is
	    // added first so the key is in place before that press's value changes arrive.
	    colorWell.addMouseListener (editor.eventKeyMouseListener);
	    MiscAWT.addMouseListenerFirst(slider, editor.eventKeyMouseListener);

	    GridBagConstraints c = new GridBagConstraints ();
	    c.anchor = GridBagConstraints.WEST;
	    c.gridx = 0;
	    c.gridy = 0;
	    c.weightx = 1.0;
	    c.weighty = 1.0;
	    c.insets = normalInsets;
	    c.gridwidth = 2;
	    add (checkbox, c);

	    c.gridwidth = 1;
		
	    c.gridy++;
	    c.gridx = 0;
	    c.anchor = GridBagConstraints.WEST;
	    c.insets = indentInsets;
	    c.weightx = 0.0;
	    add (colorLabel, c);
	    c.gridx++;
	    c.anchor = GridBagConstraints.WEST;
	    c.insets = normalInsets;
	    add (colorWell, c);

	    c.gridy++;
	    c.gridx = 0;
	    c.anchor = GridBagConstraints.WEST;
	    c.insets = indentInsets;
	    add (sliderLabel, c);
	    c.gridx++;
	    c.anchor = GridBagConstraints.WEST;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.gridwidth = 2;
	    c.insets = normalInsets;
	    c.weightx = 1.0;
	    add (slider, c);

	    slider.addChangeListener (changeListener);
	    colorWell.addActionListener (actionListener);
	    checkbox.addActionListener (actionListener);
	    // During a drag the background jobs are deactivated once and reactivated on release; the
	    // counter keeps repeated drag events from calling setActive again.
	    MouseInputAdapter backgroundJobListener = new MouseInputAdapter ()
	    {
		int dragging = 0;
		public void mouseDragged (MouseEvent e)
		{
		    if (dragging > 0)
			return;
		    dragging++;
		    JobManager.background.setActive (false, true);
		}
		public void mouseReleased (MouseEvent e)
		{
		    if (dragging > 0)
		    {
			dragging = 0;
			JobManager.background.setActive (true, true);
		    }
		}
		
	    };
	    slider.addMouseListener (backgroundJobListener);
	    slider.addMouseMotionListener (backgroundJobListener);
	    // load later overrides this preferred width with 50.
	    Dimension d = slider.getPreferredSize ();
	    d.width = 40;
	    slider.setPreferredSize (d);
	
	    Editor.setFont (this, preferedFont, null);

	    checkbox.setToolTipText (editor.strings.get("STROKE_LABEL_TIP"));
	    colorWell.setToolTipText (editor.strings.get("STROKE_COLOR_TIP"));
	    slider.setToolTipText (editor.strings.get("STROKE_WIDTH_TIP"));
	}
    }

    /**
     * Built in a field initializer; strings and eventKeyMouseListener are declared earlier, so
     * they are already set when SimplePanel's constructor reads them.
     */
    SimplePanel simplePanel = new SimplePanel (this);
    DocumentManager docManager;
    SelectionModel selectionModel;
    DisplaysPanels displayer;
    FRWindow frw;

    public FRStrokeEditor (FRWindow f, DisplaysPanels displayer)
    {
	super (f.getSelectionModel (), f.getDocumentManager (), displayer);
	this.frw = f;
	this.selectionModel = f.getSelectionModel ();
	this.displayer = displayer;
	this.docManager = f.getDocumentManager ();
	extractStroke.addActionListener (menuItemListener);
	// Rebuilds the submenu whenever the document manager reports a SetStrokeAction, keeping the
	// on/off items in step with the stroke state.
	docManager.addActionListener (new ActionListener ()
	{
	    public void actionPerformed (ActionEvent e)
	    {
		Object src = e.getSource ();
		if (src instanceof SetStrokeAction)
		    updateStrokeMenu ();
	    }
	});
    }

    /**
     * Hidden while the window is in capture mode.
     */
    public boolean shouldShow ()
    {
	if (frw.isCaptureMode ())
	    return false;
	return super.shouldShow ();
    }

    /**
     * Rejects VisualMembers that carry a library member value, and VisualGroups, before deferring
     * to the inherited test.
     */
    public boolean acceptsObject (Object obj)
    {
	if (obj instanceof VisualMember)
	{
	    if ( ((VisualMember)obj).getValue ("library member") != null)
		return false;
	    if (obj instanceof VisualGroup)
		return false;
	}
	return super.acceptsObject (obj);
    }

    public void updatePanel ()
    {
	simplePanel.load ();
	boolean isGroup = selectionModel.getLeadingSelection () instanceof HasMultipleStrokes;
	// Extraction needs an active stroke and a leading selection that does not have multiple
	// strokes.
	extractStroke.setEnabled (isStrokeActive () && !isGroup);
    }
    public JPanel getPanel ()
    {
	return simplePanel;
    }

}
