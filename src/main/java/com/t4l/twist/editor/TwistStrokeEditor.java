/*
 * Builds two Swing panels that edit the stroke of the current selection: a compact SimplePanel
 * returned by getPanel, and a DetailedPanel that is registered with the DisplaysPanels host and
 * opened by the compact panel's edit button. updatePanel pulls the editor's current stroke state
 * into both panels through their load methods. User changes flow back through listeners that call
 * the editor's setters at once. Each load raises an adjusting guard so that its own control
 * updates are not sent back as edits. A shared eventKey, replaced on every mouse press, goes with
 * each continuous change.
 */
package com.t4l.twist.editor;

import com.t4l.awt.CalligraphyStroke;
import com.t4l.awt.HasMultipleStrokes;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.WaveStroke;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.StrokeEditor;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.ColorWell;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.SaveablePanel;
import com.t4l.twist.Twist;
import com.t4l.util.Strings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Paint;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TwistStrokeEditor extends StrokeEditor
{
  /**
   * Field initializers run in declaration order. strings must stay above extractStroke and above
   * the panel fields further down, because each of them reads it while being built.
   */
  Strings strings = Twist.editorStrings;
  /**
   * Holds null until the first press. After that it holds the Long made on the latest press over a
   * tracked control, and that same object is passed with every slider, angle or colour change
   * until the next press, so all changes from one drag carry one key object.
   */
  Object eventKey;
  MouseListener eventKeyMouseListener = new MouseAdapter()
  {
    public void mousePressed(MouseEvent e)
    {
      // A new Long is made on every press, so keys from separate presses are distinct objects even
      // when their timestamps are equal.
      eventKey = new Long(e.getWhen());
    }
  };
  
  JMenuItem extractStroke = new JMenuItem(strings.get("STROKE_EXTRACT_MENU"));

  ActionListener menuItemListener = new ActionListener()
  {
    public void actionPerformed(ActionEvent e)
    { 
      Object src = e.getSource();
      // Only the extract item is routed through this listener; events from any other source do
      // nothing.
      if (src == extractStroke)
        extractStroke();
    }
  };
  
  /**
   * Adds the extract item to the host's object menu; updatePanel keeps its enabled state current.
   */
  public void updateObjectMenu(JMenu objectMenu)
  {
    objectMenu.add(extractStroke);
  }
  
  /**
   * Compact stroke controls: an on/off checkbox, a button that opens the detailed panel, a colour
   * well and a width slider.
   */
  public static class SimplePanel extends JPanel
  {
    /**
     * True only while load pushes editor values into the controls; both listeners test it so these
     * programmatic changes are not sent back to the editor.
     */
    boolean adjustingControls;
    
    JButton edit;
    JCheckBox checkbox;  
    JLabel colorLabel;
    JLabel sliderLabel;
    ColorWell colorWell;
    FloatSlider slider;

    ChangeListener changeListener;
    ActionListener actionListener;
    
    final TwistStrokeEditor editor;
    
    public void load()
    {
      // Set before any control is touched, so the listeners drop the events that the calls below
      // fire.
      adjustingControls = true;
      
      boolean active = editor.isStrokeActive();
      checkbox.setSelected(active);
      MiscAWT.setEnabled(this, active, new Component [] { edit, checkbox });

      Paint p = editor.getStrokePaint();
      // Each load sets the slider's preferred width to 50 and keeps its current preferred height,
      // replacing the 40 set at the end of the constructor.
      Dimension d = slider.getPreferredSize();
      d.width = 50;
      slider.setPreferredSize(d);
      // Only a plain Color can be shown in the well. For any other Paint the colour label and well
      // are hidden, and the well keeps its last colour.
      if (p instanceof Color)
      {
        colorWell.setColor((Color)p);
        colorWell.setVisible(true);
        colorLabel.setVisible(true);
      }
      else
      {
        colorWell.setVisible(false);
        colorLabel.setVisible(false);
      }
      
      float width = editor.getStrokeWidth();
      // Widths below 0.2 are shown at the slider's 0.2 minimum, e.g. 0.05 displays as 0.2; the
      // editor's width is not changed by this.
      slider.setFloatValue(Math.max(0.2f, width));
      
      adjustingControls = false;
    }
    
    public SimplePanel(TwistStrokeEditor editor)
    {
      super(new GridBagLayout());
      this.editor = editor;
      adjustingControls = false;
      edit = new JButton(editor.strings.get("STROKE_EDIT_BUTTON"));
      checkbox = new JCheckBox(editor.strings.get("STROKE_LABEL"));
      colorLabel = new JLabel(editor.strings.get("STROKE_COLOR_LABEL"));
      sliderLabel = new JLabel(editor.strings.get("STROKE_WIDTH_LABEL"));
      colorWell = new ColorWell(Color.black);
      // Width range 0.2 to 20, the same as the detailed panel's width slider.
      slider = new FloatSlider(0.2f, 20f);
      
      changeListener = new ChangeListener()
      {
        // Starts at -1 so the first slider event always passes the duplicate check.
        int lastValue = -1;
        
        public void stateChanged(ChangeEvent e)
        { 
          Object src = e.getSource();
         
          // ignore events that don't change the slider's value
          if (src == slider)
          {
            // The duplicate check runs before the adjustingControls test, so values set by load
            // are recorded as well; a later event at the same integer getValue is then dropped
            // even if it comes from the user.
            if (slider.getValue() == lastValue)
              return; 
             lastValue = slider.getValue();
          }

          if (adjustingControls) return;
          
          // The current eventKey goes with each width so all steps of one drag share a key.
          if (src == slider)
              editor.setStrokeWidth(slider.getFloatValue(), editor.eventKey);
        }
      };
      
      actionListener = new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (adjustingControls) return;
          
          Object src = e.getSource();
          // Checkbox toggles go to setStrokeActive without an event key, unlike colour and width
          // changes; the edit button opens detailedPanel through the displayer.
          if (src == checkbox)
            editor.setStrokeActive(checkbox.isSelected());
          else if (src == colorWell)
            editor.setStrokePaint(colorWell.getColor(), editor.eventKey);
          else if (src == edit)
            editor.displayer.showPanel(editor.detailedPanel, "stroke details",
              editor.strings.get("STROKE_DISPLAY_NAME"));
        }
      };

      edit.setFont(preferedFont);
      if (usingMac)
      {
        edit.setUI(new PadButtonUI());
        edit.setBorder(null);
      }
      
      // A press on the colour well or the slider refreshes eventKey. The slider's listener goes
      // through addMouseListenerFirst, the well's through a plain addMouseListener.
      colorWell.addMouseListener(editor.eventKeyMouseListener);
      MiscAWT.addMouseListenerFirst(slider, editor.eventKeyMouseListener);
      edit.addActionListener(actionListener);

      // Three-column grid: the checkbox spans columns 0–1 with edit at column 2 on the right. The
      // label rows below are indented and place their controls at column 1.
      GridBagConstraints c = new GridBagConstraints();
      c.anchor = GridBagConstraints.WEST;
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.insets = normalInsets;
      c.gridwidth = 2;

      add(checkbox, c);
      c.gridx += 2;
      c.gridwidth = 1;
      c.anchor = GridBagConstraints.EAST;
      add(edit, c);
      c.gridy++;
      c.gridx = 0;
      c.anchor = GridBagConstraints.WEST;
      c.insets = indentInsets;
      c.weightx = 0;
      add(colorLabel, c);
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      c.insets = normalInsets;
      add(colorWell, c);
      c.gridy++;
      c.gridx = 0;
      c.anchor = GridBagConstraints.WEST;
      c.insets = indentInsets;
      add(sliderLabel, c);
      c.gridx++;
      c.anchor = GridBagConstraints.WEST;
      // Only the slider fills horizontally and spans the last two columns, taking the spare width
      // of the row.
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridwidth = 2;
      c.insets = normalInsets;
      c.weightx = 1;
      add(slider, c);
      // Change and action listeners for the slider, well and checkbox are attached after layout,
      // once every component exists.
      slider.addChangeListener(changeListener);
      colorWell.addActionListener(actionListener);
      checkbox.addActionListener(actionListener);

      // The initial preferred width is 40; each later load resets it to 50.
      Dimension d = slider.getPreferredSize();
      d.width = 40;
      slider.setPreferredSize(d);
    }
  }
  
  /**
   * Created during field initialization, after strings and eventKeyMouseListener, which both panel
   * constructors read. displayer is still unassigned at this point, but SimplePanel reads it only
   * when edit is clicked.
   */
  DetailedPanel detailedPanel = new DetailedPanel(this);
  SimplePanel simplePanel = new SimplePanel(this);
  DocumentManager docManager;
  SelectionModel selectionModel;
  DisplaysPanels displayer;
  
  /**
   * Stores the collaborators, registers detailedPanel with the displayer under the key "stroke",
   * and wires the extract menu item.
   */
  public TwistStrokeEditor(SelectionModel selectionModel, DocumentManager docManager, DisplaysPanels displayer)
  {
    super(selectionModel, docManager, displayer);
    this.selectionModel = selectionModel;
    this.displayer = displayer;
    this.docManager = docManager;  
    displayer.registerPanel(detailedPanel, "stroke", strings.get("STROKE_DISPLAY_NAME"));
    extractStroke.addActionListener(menuItemListener);
  }

  /**
   * Reloads both panels from the editor. Extract is then enabled only when a stroke is active and
   * the leading selection is not a HasMultipleStrokes; an active stroke on such a group leaves it
   * disabled.
   */
  public void updatePanel()
  {
    simplePanel.load();
    detailedPanel.load();
    boolean isGroup = (selectionModel.getLeadingSelection() instanceof HasMultipleStrokes);    
    extractStroke.setEnabled(isStrokeActive() && !isGroup);
  }
 
  public JPanel getPanel() { return simplePanel; }

  /**
   * Full stroke controls grouped into sections (on/off, type, width, dash, wave, pen angle, cap
   * and join, paint). load shows only the sections that fit the current stroke's class.
   */
  static class DetailedPanel extends SaveablePanel
  {
    JRadioButton plainButton;
    JRadioButton dashedButton;
    JRadioButton stylusButton;
    JRadioButton waveButton;
    FloatSlider slider;
    JRadioButton roundButton;
    JRadioButton miterButton;
    JRadioButton bevelButton;
    JLabel capLabel;
    JRadioButton capButtButton;
    JRadioButton capSquareButton;
    JRadioButton capRoundButton;
    JRadioButton onButton;
    JRadioButton offButton;
    JSlider waveLengthSlider;
    JSlider waveAmplitudeSlider;
    JLabel dashLabel; 
    JSlider dashSlider;
    AnglePanel anglePanel;
    JLabel typeLabel;
    JLabel widthLabel;
    JLabel joinLabel;
    JLabel penLabel;
    JLabel lengthLabel;
    JLabel amplitudeLabel;
    JLabel colorLabel;
    JLabel transparencyLabel;
    JLabel onLabel;
    ColorWell colorWell;
    JSlider transparencySlider;

    ActionListener actionListener;
    ChangeListener changeListener;

    final TwistStrokeEditor editor;
       
    /**
     * Counter, not flag: load increments on entry and decrements on exit, and the listeners ignore
     * events while it is above zero, so a nested load cannot clear the guard early.
     */
    int adjustingControls;
    
    JPanel activateRow;
    JPanel typeBlock;
    JPanel widthBlock;
    JPanel dashedBlock;
    JPanel waveBlock;
    JPanel capAndJoinBlock;
    JPanel calligraphyRow;
    JPanel paintBlock;
    
    public DetailedPanel(TwistStrokeEditor editor)
    {
      this.editor = editor;
      
      plainButton = new JRadioButton(editor.strings.get("STROKE_SIMPLE_BUTTON"));
      dashedButton = new JRadioButton(editor.strings.get("STROKE_DOTTED_BUTTON"));
      stylusButton = new JRadioButton(editor.strings.get("STROKE_MODERN_BUTTON"));
      waveButton = new JRadioButton(editor.strings.get("STROKE_WAVE_BUTTON"));
      // Width range 0.2 to 20, the same as the compact panel.
      slider = new FloatSlider(0.2f, 20f);
      roundButton = new JRadioButton(editor.strings.get("STROKE_ROUND_BUTTON"));
      miterButton = new JRadioButton(editor.strings.get("STROKE_MITER_BUTTON"));
      bevelButton = new JRadioButton(editor.strings.get("STROKE_BEVEL_BUTTON"));
      capLabel = new JLabel(editor.strings.get("STROKE_CAP_BUTTON"));
      capButtButton = new JRadioButton(editor.strings.get("STROKE_NONE_BUTTON"));
      capSquareButton = new JRadioButton(editor.strings.get("STROKE_SQUARE_BUTTON"));
      capRoundButton =new JRadioButton(editor.strings.get("STROKE_ROUND_BUTTON"));
      onButton = new JRadioButton(editor.strings.get("STROKE_ON_BUTTON"));
      offButton = new JRadioButton(editor.strings.get("STROKE_OFF_BUTTON"));
      // Integer slider units: wave length is value / 2.5 (10..100 gives 4..40), amplitude is value
      // / 5 (1..100 gives 0.2..20), dash size is value / 10 (10..100 gives 1..10), and opacity
      // 0..255 matches a Color's alpha.
      waveLengthSlider = new BetterSlider(10, 100);
      waveAmplitudeSlider = new BetterSlider(1, 100);
      dashLabel = new JLabel(editor.strings.get("STROKE_DOT_LENGTH_LABEL"));
      dashSlider = new BetterSlider(10, 100);
      anglePanel = new AnglePanel(false, true, false);
      typeLabel = new JLabel(editor.strings.get("STROKE_TYPE_LABEL")); 
      widthLabel = new JLabel(editor.strings.get("STROKE_WIDTH_LABEL")); 
      joinLabel = new JLabel(editor.strings.get("STROKE_JOIN_LABEL")); 
      penLabel = new JLabel(editor.strings.get("STROKE_PEN_ANGLE_LABEL")); 
      lengthLabel = new JLabel(editor.strings.get("STROKE_WAVE_LENGTH_LABEL")); 
      amplitudeLabel = new JLabel(editor.strings.get("STROKE_WAVE_AMPLITUDE_LABEL")); 
      colorLabel = new JLabel(editor.strings.get("STROKE_COLOR_LABEL")); 
      transparencyLabel = new JLabel(editor.strings.get("STROKE_OPACITY_LABEL")); 
      onLabel = new JLabel(editor.strings.get("STROKE_LABEL")); 
      colorWell = new ColorWell(Color.black);
      transparencySlider = new BetterSlider(0, 255);

      actionListener = new ActionListener()
      {      
        public void actionPerformed(ActionEvent e)
        { 
          // Drops every event fired while load is filling the controls.
          if (adjustingControls > 0) return;
          
          Object src = e.getSource();
          // For on/off, onButton's selected state decides, whichever of the two buttons fired.
          // Each type, join and cap button acts only if it is selected when its event arrives;
          // plain sends type 3, dashed 0, stylus 1 and wave 2.
          if (src == onButton || src == offButton)
            editor.setStrokeActive(onButton.isSelected());
          else if (src == plainButton && plainButton.isSelected())
            editor.setStrokeType(3);
          else if (src == dashedButton && dashedButton.isSelected())
            editor.setStrokeType(0);
          else if (src == stylusButton && stylusButton.isSelected())
            editor.setStrokeType(1);
          else if (src == waveButton && waveButton.isSelected())
            editor.setStrokeType(2);
          else if (src == bevelButton && bevelButton.isSelected())
            editor.setJoinType(BasicStroke.JOIN_BEVEL);
          else if (src == miterButton && miterButton.isSelected())
            editor.setJoinType(BasicStroke.JOIN_MITER);
          else if (src == roundButton && roundButton.isSelected())
            editor.setJoinType(BasicStroke.JOIN_ROUND);
          else if (src == capButtButton && capButtButton.isSelected())
            editor.setCapType(BasicStroke.CAP_BUTT);
          else if (src == capRoundButton && capRoundButton.isSelected())
            editor.setCapType(BasicStroke.CAP_ROUND);
          else if (src == capSquareButton && capSquareButton.isSelected())
            editor.setCapType(BasicStroke.CAP_SQUARE);
          else if (src == colorWell)
            editor.setStrokePaint(colorWell.getColor(), editor.eventKey);
        }
      };
      
      changeListener = new ChangeListener()
      {
        // Last value seen for each JSlider source. A missing entry means the first event from that
        // slider always passes.
        Hashtable lastValues = new Hashtable();
        
        public void stateChanged(ChangeEvent e)
        { 
          Object src = e.getSource();
          // ignore events that don't change a slider's value
          if (src instanceof JSlider)
          {
            Integer i = (Integer)lastValues.get(src);
            // Sources that are not JSlider instances skip this filter and reach the dispatch below
            // on every event.
            if (i != null && i.intValue() == ((JSlider)src).getValue()) 
              return;
            lastValues.put(src, new Integer(((JSlider)src).getValue()));
          }
          // Values set during load are still recorded above before this guard returns, so
          // lastValues stays in step with what the panel displays.
          if (adjustingControls > 0) return;
          
          // Integer positions are scaled to stroke units here: dash 35 becomes 3.5, wave length 25
          // becomes 10.0, and amplitude 12 becomes 2.4. Opacity is passed as the raw 0..255 value,
          // and each change carries the current eventKey.
          if (src == slider)
              editor.setStrokeWidth(slider.getFloatValue(), editor.eventKey);
          else if (src == transparencySlider)
              editor.setStrokeOpacity(transparencySlider.getValue(), editor.eventKey);
          else if (src == dashSlider)
              editor.setDashSize(dashSlider.getValue() / 10.0f, editor.eventKey);
          else if (src == anglePanel)
              editor.setCalligraphyAngle(anglePanel.getAngle(), editor.eventKey);
          else if (src == waveLengthSlider)
              editor.setWaveLength(waveLengthSlider.getValue() / 2.5f, editor.eventKey);
          else if (src == waveAmplitudeSlider)
              editor.setWaveAmplitude((waveAmplitudeSlider.getValue()) / 5.0f, editor.eventKey);
        }
      };
      
      adjustingControls = 0;
      
      setLayout(new GridBagLayout());

      // Each continuous control refreshes eventKey on press, so its change events carry the key of
      // the current drag.
      MiscAWT.addMouseListenerFirst(slider, editor.eventKeyMouseListener);
      MiscAWT.addMouseListenerFirst(waveAmplitudeSlider, editor.eventKeyMouseListener);
      MiscAWT.addMouseListenerFirst(waveLengthSlider, editor.eventKeyMouseListener);
      MiscAWT.addMouseListenerFirst(dashSlider, editor.eventKeyMouseListener);
      MiscAWT.addMouseListenerFirst(anglePanel, editor.eventKeyMouseListener);
      colorWell.addMouseListener(editor.eventKeyMouseListener);
      MiscAWT.addMouseListenerFirst(transparencySlider, editor.eventKeyMouseListener);
      
      GridBagConstraints c = new GridBagConstraints();

      // Four button groups make type, join, cap and on/off each mutually exclusive.
      ButtonGroup group = new ButtonGroup();
      group.add(plainButton);
      group.add(dashedButton);
      group.add(stylusButton);
      group.add(waveButton);
      
      group = new ButtonGroup();
      group.add(roundButton);
      group.add(miterButton);
      group.add(bevelButton);
      
      group = new ButtonGroup();
      group.add(capRoundButton);
      group.add(capButtButton);
      group.add(capSquareButton);

      // Plain and round are preselected before any listener is attached, so these selections send
      // nothing to the editor.
      plainButton.setSelected(true);
      roundButton.setSelected(true);
      
      group = new ButtonGroup();
      group.add(onButton);
      group.add(offButton);
      
      // Each section is its own GridBagLayout panel so load can show or hide it with one
      // setVisible. The single constraints object is reused: every block resets most fields, but
      // fields a block leaves unset, such as fill and gridwidth, carry over from the block before.
      activateRow = new JPanel(new GridBagLayout());
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.insets = normalInsets;
      c.anchor = GridBagConstraints.WEST;
      activateRow.add(onLabel, c);
      c.gridx++;
      activateRow.add(onButton, c);
      c.gridx++;
      activateRow.add(offButton, c);
      
      typeBlock = new JPanel(new GridBagLayout());
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.insets = normalInsets;
      c.anchor = GridBagConstraints.WEST;
      c.gridwidth = 2;
      typeBlock.add(typeLabel, c);
      c.gridy++;
      c.gridwidth = 1;
      typeBlock.add(plainButton, c);
      c.gridx++;
      typeBlock.add(dashedButton, c);
      c.gridy++;
      c.gridx = 0;
      typeBlock.add(waveButton, c);
      c.gridx++;
      typeBlock.add(stylusButton, c);

      widthBlock = new JPanel(new GridBagLayout());
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.insets = normalInsets;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      widthBlock.add(widthLabel, c);
      c.gridy++;
      widthBlock.add(slider, c);

      dashedBlock = new JPanel(new GridBagLayout());
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.insets = normalInsets;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      dashedBlock.add(dashLabel, c);
      c.gridy++;
      dashedBlock.add(dashSlider, c);
      
      waveBlock = new JPanel(new GridBagLayout());
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.insets = normalInsets;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      waveBlock.add(lengthLabel, c);
      c.gridy++;
      waveBlock.add(waveLengthSlider, c);
      c.gridy++;
      waveBlock.add(amplitudeLabel, c);
      c.gridy++;
      waveBlock.add(waveAmplitudeSlider, c);
      
      capAndJoinBlock = new JPanel(new GridBagLayout());
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.insets = normalInsets;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      // REMAINDER lets the separator span every column of the three-column button rows below it.
      c.gridwidth = GridBagConstraints.REMAINDER;
      capAndJoinBlock.add(new JSeparator(SwingConstants.HORIZONTAL), c);
      c.gridy++;
      c.fill = GridBagConstraints.NONE;
      capAndJoinBlock.add(joinLabel, c);
      c.gridy++;
      c.gridwidth = 1;
      capAndJoinBlock.add(roundButton, c);
      c.gridx++;
      capAndJoinBlock.add(bevelButton, c);
      c.gridx++;
      capAndJoinBlock.add(miterButton, c);
      c.gridx = 0;
      c.gridy++;
      // The cap label spans all three button columns; the cap buttons then go back to one column
      // each.
      c.gridwidth = 3;
      capAndJoinBlock.add(capLabel, c);
      c.gridy++;
      c.gridwidth = 1;
      capAndJoinBlock.add(capRoundButton, c);
      c.gridx++;
      capAndJoinBlock.add(capSquareButton, c);
      c.gridx++;
      capAndJoinBlock.add(capButtButton, c);

      calligraphyRow = new JPanel(new GridBagLayout());
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.insets = normalInsets;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.NONE;
      c.gridwidth = 1;
      calligraphyRow.add(penLabel, c);
      c.gridx++;
      calligraphyRow.add(anglePanel, c);

      paintBlock = new JPanel(new GridBagLayout());
      c.gridx = 0;
      c.gridy = 0;
      c.weightx = 1;
      c.weighty = 1;
      c.insets = normalInsets;
      c.anchor = GridBagConstraints.WEST;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.gridwidth = GridBagConstraints.REMAINDER;
      // Same pattern as the cap-and-join block: a full-width separator, then colour label and well
      // side by side, then the opacity label and slider across the full width.
      paintBlock.add(new JSeparator(SwingConstants.HORIZONTAL), c);
      c.gridy++;
      c.gridwidth = 1;
      c.fill = GridBagConstraints.NONE;
      paintBlock.add(colorLabel, c);
      c.gridx++;
      paintBlock.add(colorWell, c);
      c.gridy++;
      c.gridx = 0;
      c.gridwidth = GridBagConstraints.REMAINDER;
      paintBlock.add(transparencyLabel, c);
      c.gridy++;
      paintBlock.add(transparencySlider, c);

      // Sections are stacked in one column, each spanning the full width. weightx, weighty and
      // anchor carry over from paintBlock as 1, 1 and WEST, and insets are zeroed because each
      // section already pads its own children.
      c.gridx = 0;
      c.gridy = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(0, 0, 0, 0);
      c.gridwidth = GridBagConstraints.REMAINDER;
      add(activateRow, c);
      c.gridy++;
      add(typeBlock, c);
      c.gridy++;
      add(widthBlock, c);
      c.gridy++;
      add(dashedBlock, c);
      c.gridy++;
      add(waveBlock, c);
      c.gridy++;
      add(calligraphyRow, c);
      c.gridy++;
      add(capAndJoinBlock, c);
      c.gridy++;
      add(paintBlock, c);
      
      // Listeners are attached only after every component and initial selection exists, so
      // building the panel fires no edits.
      plainButton.addActionListener(actionListener);
      dashedButton.addActionListener(actionListener);
      stylusButton.addActionListener(actionListener);
      waveButton.addActionListener(actionListener);
      bevelButton.addActionListener(actionListener);
      miterButton.addActionListener(actionListener);
      roundButton.addActionListener(actionListener);
      capSquareButton.addActionListener(actionListener);
      capRoundButton.addActionListener(actionListener);
      capButtButton.addActionListener(actionListener);

      slider.addChangeListener(changeListener);
      dashSlider.addChangeListener(changeListener);
      anglePanel.addChangeListener(changeListener);
      waveAmplitudeSlider.addChangeListener(changeListener);
      waveLengthSlider.addChangeListener(changeListener);
      onButton.addActionListener(actionListener);
      offButton.addActionListener(actionListener);
      transparencySlider.addChangeListener(changeListener);
      colorWell.addActionListener(actionListener);
    }
    
    /**
     * Raises the guard first and lowers it last, so nothing set here is sent to the editor. It
     * then fills the on/off, paint and stroke-specific controls from the editor's current values.
     */
    public void load()
    {
      adjustingControls++;
      boolean on = editor.isStrokeActive();
      if (on)
        onButton.setSelected(true);
      else
        offButton.setSelected(true);
      MiscAWT.setEnabled(this, on, 
        new Component [] { onButton, offButton, onLabel });
        
      Paint p = editor.getStrokePaint();

      // A Color fills the opacity slider from its alpha and sets the well. Any other Paint hides
      // the whole paint block, opacity included.
      if (p instanceof Color)
      {
        Color c = (Color)p;
        transparencySlider.setValue(c.getAlpha());
        colorWell.setColor(c);
        paintBlock.setVisible(true);
      }
      else
      {
        paintBlock.setVisible(false);
      }
      
      Stroke s = editor.getStroke();
      // Fallback width for a stroke that is none of the three handled classes. In that case the
      // section visibility and type selection stay as the previous load left them.
      float width = 2.0f;
      if (s instanceof BasicStroke)
      {
        capAndJoinBlock.setVisible(true);
        calligraphyRow.setVisible(false);
        waveBlock.setVisible(false);
        BasicStroke b = (BasicStroke)s;
        width = b.getLineWidth();
        // Join or cap values other than the three handled constants leave the previous radio
        // selection in place.
        int i = b.getLineJoin();
        if (i == BasicStroke.JOIN_BEVEL)
          bevelButton.setSelected(true);
        else if (i == BasicStroke.JOIN_MITER)
          miterButton.setSelected(true);
        else if (i == BasicStroke.JOIN_ROUND)
          roundButton.setSelected(true);
        i = b.getEndCap();
        if (i == BasicStroke.CAP_BUTT)
          capButtButton.setSelected(true);
        else if (i == BasicStroke.CAP_ROUND)
          capRoundButton.setSelected(true);
        else if (i == BasicStroke.CAP_SQUARE)
          capSquareButton.setSelected(true);
        // A null dash array means a solid line. Otherwise only the first dash length sets the
        // slider: 3.46 gives (int)(34.6 + 0.5) = 35, and the result is clamped to 10..100, so 0.5
        // shows as 10.
        float [] f = b.getDashArray();
        if (f == null)
        {
          plainButton.setSelected(true);
          dashedBlock.setVisible(false);
        }
        else
        {
          dashedBlock.setVisible(true);
          dashedButton.setSelected(true);
          dashSlider.setValue(Math.max(dashSlider.getMinimum(),
            Math.min(dashSlider.getMaximum(), (int)((f[0] * 10.0f) + 0.5f))));
        }
      }
      else if (s instanceof CalligraphyStroke)
      {
        dashedBlock.setVisible(false);
        capAndJoinBlock.setVisible(false);
        calligraphyRow.setVisible(true);
        waveBlock.setVisible(false);
        stylusButton.setSelected(true);
        CalligraphyStroke z = (CalligraphyStroke)s;
        // Width and angle are read straight from the stroke's fields.
        width = z.width;
        anglePanel.setAngle(z.angle);
      }
      else if (s instanceof WaveStroke)
      {
        dashedBlock.setVisible(false);
        // Wave strokes keep the cap and join controls visible next to the wave length and
        // amplitude sliders.
        capAndJoinBlock.setVisible(true);
        calligraphyRow.setVisible(false);
        waveBlock.setVisible(true);
        waveButton.setSelected(true);
        WaveStroke w = (WaveStroke)s;
        // Reverses the listener's scaling with rounding: a wave length of 8.0 gives (int)(20.0 +
        // 0.5) = 20, and an amplitude of 3.0 gives 15.
        waveLengthSlider.setValue((int)((w.getWaveLength() * 2.5) + 0.5));
        waveAmplitudeSlider.setValue((int)((w.getWaveAmplitude() *  5) + 0.5f));
        width = w.getLineWidth();
      }
      // Widths under the slider's float minimum are shown at that minimum; the stroke itself is
      // not changed.
      if (width < slider.getFloatMinimum())
        slider.setFloatValue(slider.getFloatMinimum());
      else
        slider.setFloatValue(width);
      
      adjustingControls--; 
    }
    
    /**
     * Nothing is pending here, because the listeners have already sent each control change to the
     * editor.
     */
    public boolean save()
    {
      return true;
    }
    
    public boolean isDirty()
    {
      return true;
    }
  }
}
