/*
 * Builds two sets of shadow controls for the editor: a compact panel with an on/off checkbox and
 * an edit button, and a detailed panel with on/off radio buttons, opacity, blur, gray color and
 * angle/displacement controls. User edits flow from the listeners into the inherited setShadow
 * methods. updatePanel runs the other way: it records the leading selection's shadow and pushes
 * the getters' values back into both panels. Each panel guards its listeners with an adjusting
 * marker, so loading the controls does not write back. A mouse or key press on a detailed control
 * stamps eventKey with the event time, and every detailed change passes that key along, so changes
 * from one gesture carry the same key.
 */
package com.t4l.twist.editor;

import com.t4l.awt.HasDropShadow;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.ShadowEditor;
import com.t4l.plaf.mac.PadButtonUI;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.BetterSlider;
import com.t4l.swing.ColorStrip;
import com.t4l.swing.DisplaysPanels;
import com.t4l.swing.SaveablePanel;
import com.t4l.twist.Twist;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A thin layer over the ShadowEditor that supplies the editor's strings and panels.
 */

public class TwistShadowEditor extends ShadowEditor{
    /**
     * Declared before the panel fields because instance fields initialize in textual order, and
     * both panel constructors read strings.
     */
    Strings strings = Twist.editorStrings;
    /**
     * Time stamp, as a Long, of the latest mouse or key press on a detailed control; it is null
     * until the first press. The change listener passes it to each setter, so all changes from one
     * drag share one value.
     */
    Object eventKey;
    MouseListener eventKeyMouseListener = new MouseAdapter(){
	public void mousePressed(MouseEvent e){
	    super.mousePressed(e);
	    eventKey = new Long(e.getWhen());
	}
    };
    /**
     * Stamps the key the same way as the mouse listener, so each key press on a slider starts a
     * new key.
     */
    KeyListener eventKeyKeyListener = new KeyAdapter(){
	public void keyPressed(KeyEvent e){
	    super.keyPressed(e);
	    eventKey = new Long(e.getWhen());
	}
    };


    /**
     * Compact panel returned by getPanel: a shadow checkbox on the left, and on the right an edit
     * button that opens the detailed panel through the displayer.
     */
    static class SimplePanel extends JPanel {
	JCheckBox shadowButton;
	JButton editButton;

	/**
	 * True only while load sets the checkbox, so the item listener skips the setShadowActive call
	 * that setSelected would otherwise trigger.
	 */
	boolean adjustingControls;

	ItemListener itemListener;
	ActionListener actionListener;

	final TwistShadowEditor shadowEditor;
	public void load(){
	    adjustingControls = true;
	    shadowButton.setSelected(shadowEditor.isShadowActive());
	    adjustingControls = false;
	}

	public SimplePanel(TwistShadowEditor editor){
	    super(new GridBagLayout());
	    shadowEditor = editor;
	    adjustingControls = false;
	    itemListener = new ItemListener(){
		public void itemStateChanged(ItemEvent e){
		    if(adjustingControls) return;
		    shadowEditor.setShadowActive(shadowButton.isSelected());
		}
	    };
	    actionListener = new ActionListener(){
		public void actionPerformed(ActionEvent e){
		    // Reads displayer and detailedPanel at click time. Both are still null while this
		    // constructor runs from the editor's field initializers, so they cannot be captured
		    // earlier.
		    shadowEditor.displayer.showPanel(shadowEditor.detailedPanel, "shadow", shadowEditor.strings.get("SHADOW_DISPLAY_NAME"));
		}
	    };

	    editButton = new JButton(editor.strings.get("SHADOW_EDIT_BUTTON"));
	    editButton.setFont(preferedFont);
	    if(usingMac){
		editButton.setUI(new PadButtonUI());
		editButton.setBorder(null);
	    }

	    editButton.setText(editor.strings.get("SHADOW_EDIT_BUTTON"));


	    GridBagConstraints c;
	    c = new GridBagConstraints();

	    c.fill = GridBagConstraints.NONE;
	    c.gridx = 0;
	    c.gridy = 0;
	    // Both cells get weight 1, so the spare width is split between them, and the anchors push
	    // the checkbox to the west edge and the button to the east edge.
	    c.weightx = 1;
	    c.weighty = 1;
	    c.anchor = GridBagConstraints.WEST;
	    c.insets = normalInsets;
	    
	    shadowButton = new JCheckBox(editor.strings.get("SHADOW_BUTTON"));
	    add(shadowButton, c);
	    
	    c.gridx++;
	    c.anchor = GridBagConstraints.EAST;
	    c.fill = GridBagConstraints.NONE;
	    add(editButton, c);
	    
	    shadowButton.addItemListener(itemListener);
	    editButton.addActionListener(actionListener);
	}
    }
    
    SimplePanel simplePanel = new SimplePanel(this);
    
    /**
     * Detailed editor registered with the displayer under the "shadow" key. save always reports
     * success and isDirty always reports false; each control change is already sent to the editor
     * by the listeners.
     */
    static class DetailedPanel extends SaveablePanel{
	/**
	 * A counter rather than a flag: load increments and decrements it, and both listeners ignore
	 * events while it is above zero.
	 */
	int adjustingControls;

	JLabel onLabel;
	JRadioButton onButton, offButton;

	JLabel transparencyLabel;
	JSlider transparencySlider;

	JLabel diffusionLabel;
	JSlider diffusionSlider;
	
	JLabel colorLabel;
	ColorStrip graySlider;

	JLabel angleLabel;
	AnglePanel anglePanel;

	ItemListener itemListener;
	ChangeListener changeListener;

	final TwistShadowEditor shadowEditor;

	/**
	 * Collects the HasDropShadow items of the current selection in two passes. The first pass
	 * counts them to size the array exactly, and the second fills it in selection order. An empty
	 * selection, or one with no shadowed items, gives an empty array.
	 */
	private HasDropShadow[] getSelectedShadowedObjects(){
	    Object[] obj = shadowEditor.selectionModel.getSelection();
	    int ctr = 0;
	    for(int i=0;i<obj.length;i++)
		if(obj[i] instanceof HasDropShadow) ctr++;
	    HasDropShadow[] shadowed = new HasDropShadow[ctr];
	    ctr = 0;
	    for(int i=0;i<obj.length;i++)
		if(obj[i] instanceof HasDropShadow)
		    shadowed[ctr++] = (HasDropShadow) obj[i];
	    return shadowed;
	}

	public DetailedPanel(TwistShadowEditor editor){
	    shadowEditor = editor;
	    adjustingControls = 0;
	    onLabel = new JLabel(editor.strings.get("SHADOW_LABEL"));
	    onButton = new JRadioButton(editor.strings.get("SHADOW_ON_BUTTON"));
	    offButton = new JRadioButton(editor.strings.get("SHADOW_OFF_BUTTON"));
	    
	    transparencyLabel = new JLabel(editor.strings.get("SHADOW_OPACITY_LABEL"));
	    transparencySlider = new BetterSlider(0,100);

	    diffusionLabel = new JLabel(editor.strings.get("SHADOW_BLUR_LABEL"));
	    diffusionSlider = new BetterSlider(0,100);

	    colorLabel = new JLabel(editor.strings.get("SHADOW_COLOR_LABEL"));
	    graySlider = new ColorStrip(0,100,Color.lightGray, Color.black);

	    angleLabel = new JLabel(editor.strings.get("SHADOW_DISPLACEMENT_LABEL"));
	    anglePanel = new AnglePanel(true);

	    itemListener = new ItemListener(){
		public void itemStateChanged(ItemEvent event){
		    // The enabling below follows onButton every time, even during load, because it runs
		    // before the adjusting check.
		    boolean enabled = onButton.isSelected();
		    transparencyLabel.setEnabled(enabled);
		    transparencySlider.setEnabled(enabled);
		    colorLabel.setEnabled(enabled);
		    graySlider.setEnabled(enabled);
		    diffusionLabel.setEnabled(enabled);
		    diffusionSlider.setEnabled(enabled);
		    anglePanel.setEnabled(enabled);
		    angleLabel.setEnabled(enabled);
	    
		    if(adjustingControls>0)return;
		    // A ButtonGroup switch fires events on both buttons. Reacting only to onButton sends
		    // one setShadowActive per switch: true when on was chosen and false when off was
		    // chosen.
		    if(event.getSource() == onButton) {
			shadowEditor.setShadowActive(enabled);
		    }
		}
	    };

	    changeListener = new ChangeListener(){
		public void stateChanged(ChangeEvent event){
		    if(adjustingControls > 0)
			return;
		    Object src = event.getSource();
		    if(src==diffusionSlider){
			// Maps the slider's 0-100 range onto blur 0-25: value 40 gives 25*40/100 = 10. load
			// applies the inverse, multiplying by 4.
			float d =25*(diffusionSlider.getValue()-diffusionSlider.getMinimum())/(float)(diffusionSlider.getMaximum()-diffusionSlider.getMinimum());
			shadowEditor.setShadowDiffusion(d, shadowEditor.eventKey);
		    }
		    else if(src == graySlider){
			Color c = graySlider.getColor();
			shadowEditor.setShadowColor(c, shadowEditor.eventKey);
		    }
		    else if (src == anglePanel) {
			float theta = anglePanel.getAngle();
			// Scales the displacement by 50 to get an offset; load divides by 50, so an offset of
			// 10 shows as displacement 0.2.
			float offset = 50*anglePanel.getDisplacement();
			shadowEditor.setShadowPosition(offset, theta, shadowEditor.eventKey);
		    }
		    else if (src == transparencySlider) {
			// Normalizes the slider to an alpha from 0 to 1: value 46 gives 0.46. load multiplies
			// by 100 and rounds.
			float t = transparencySlider.getValue()-transparencySlider.getMinimum();
			t /= (float)(transparencySlider.getMaximum()-transparencySlider.getMinimum());
			shadowEditor.setShadowAlpha(t, shadowEditor.eventKey);
		    }
		}
	    };
	    
	    BufferedImage grayGradient = new BufferedImage(200, 25, BufferedImage.TYPE_INT_RGB);
	    Graphics2D g = grayGradient.createGraphics();
	    g.setPaint( new GradientPaint(0.0f,0.0f,Color.lightGray,grayGradient.getWidth(),0.0f,Color.black));
	    g.fillRect(0,0,grayGradient.getWidth(),grayGradient.getHeight());

	    setLayout(new GridBagLayout());
	    GridBagConstraints c = new GridBagConstraints();
	    c.gridx = 0;
	    c.gridy = 0;
	    c.weightx = 1;
	    c.weighty = 1;
	    c.fill = GridBagConstraints.NONE;
	    c.insets = new Insets(1,3,1,3);	    

	    ButtonGroup group = new ButtonGroup();
	    group.add(onButton);
	    group.add(offButton);
	    
	    // Row 1 holds the label and both radio buttons at natural width, followed by an empty
	    // panel with weight 1 that takes the spare width and keeps them packed on the left.
	    JPanel row1 = new JPanel(new GridBagLayout());
	    c.weightx = 0;
	    row1.add(onLabel, c);
	    c.gridx++;
	    row1.add(onButton, c);
	    c.gridx++;
	    row1.add(offButton, c);
	    c.gridx++;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.weightx = 1;
	    row1.add(new JPanel(), c);
	    
	    c.gridx = 0;
	    c.fill = GridBagConstraints.NONE;

	    JPanel row2 = new JPanel(new GridBagLayout());
	    c.weightx = 0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    row2.add(transparencyLabel, c);
	    // Places the slider on the next grid row, under its label.
	    c.gridy++;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    // One preferred size, 100 wide at the slider's own height, is shared by the opacity, gray
	    // and blur controls so that they line up.
	    Dimension d = transparencySlider.getPreferredSize();
	    d.width = 100;
	    c.weightx = 1;
	    transparencySlider.setPreferredSize(d);
	    graySlider.setPreferredSize(d);
	    diffusionSlider.setPreferredSize(d);
	    row2.add(transparencySlider, c);
	    
	    c.gridx = 0;
	    c.fill = GridBagConstraints.NONE;
	    
	    JPanel row3 = new JPanel(new GridBagLayout());
	    c.weightx = 0;
	    row3.add(colorLabel, c);
	    c.gridx++;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.weightx = 1;
	    row3.add(new JPanel(), c);
	    
	    JPanel row4 = new JPanel(new GridBagLayout());
	    c.gridx = 0;
	    c.fill = GridBagConstraints.NONE;
	    c.gridwidth = 1;
	    c.gridx = 0;
	    c.gridy++;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    row4.add(graySlider, c);
	    graySlider.setColor(Color.blue);
	    c.gridx = 0;
	    c.fill = GridBagConstraints.NONE;
	    
	    // The angle and blur controls are added directly as rows, without wrapper panels.
	    JComponent row5 = angleLabel, row6 = anglePanel;
	    anglePanel.setPreferredSize(new Dimension(150,150));

	    JComponent row7 = diffusionLabel, row8 = diffusionSlider;

	    // Stacks the eight rows in one column, each filling the width; gridy restarts at 0 for
	    // this layout.
	    JPanel contents = this;
	    c.gridx = 0;
	    c.gridy = 0;
	    c.weightx = 1;
	    c.weighty = 1;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.insets = new Insets(3,3,3,3);
	    contents.add(row1, c);
	    c.gridy++;
	    contents.add(row2, c);
	    c.gridy++;
	    contents.add(row3, c);
	    c.gridy++;
	    contents.add(row4, c);
	    c.gridy++;
	    contents.add(row5, c);
	    c.gridy++;
	    contents.add(row6, c);
	    c.gridy++;
	    contents.add(row7, c);
	    c.gridy++;
	    contents.add(row8, c);
	    
	    // The stamping listeners are added before the change listeners, and the mouse one is placed
	    // ahead of any mouse listener already installed, so a gesture has its key before any change
	    // it causes is sent.
	    MiscAWT.addMouseListenerFirst(transparencySlider, shadowEditor.eventKeyMouseListener);
	    transparencySlider.addKeyListener(shadowEditor.eventKeyKeyListener);
	    MiscAWT.addMouseListenerFirst(diffusionSlider, shadowEditor.eventKeyMouseListener);
	    diffusionSlider.addKeyListener(shadowEditor.eventKeyKeyListener);
	    MiscAWT.addMouseListenerFirst(graySlider, shadowEditor.eventKeyMouseListener);
	    graySlider.addKeyListener(shadowEditor.eventKeyKeyListener);
	    MiscAWT.addMouseListenerFirst(anglePanel, shadowEditor.eventKeyMouseListener);
	    anglePanel.addKeyListener(shadowEditor.eventKeyKeyListener);

	    graySlider.addChangeListener(changeListener);
	    transparencySlider.addChangeListener(changeListener);
	    diffusionSlider.addChangeListener(changeListener);
	    anglePanel.addChangeListener(changeListener);
	    onButton.addItemListener(itemListener);
	    offButton.addItemListener(itemListener);
	}
	
	public void load(){
	    // Increments rather than sets the counter, so a nested load keeps the listeners muted
	    // until the outermost load finishes.
	    adjustingControls++;
	    boolean active = shadowEditor.isShadowActive();
	    onButton.setSelected(active);
	    offButton.setSelected(!active);
	    MiscAWT.setEnabled(this,active, new Component[] {onButton, offButton, onLabel});

	    Color c = shadowEditor.getShadowColor();
	    graySlider.setColor(c);
	    
	    // Blur 0-25 becomes slider 0-100 with rounding: blur 6.3 gives int(25.7) = 25, which the
	    // listener would turn back into 6.25.
	    diffusionSlider.setValue((int)(shadowEditor.getShadowDiffusion()*4+0.5f));
	    transparencySlider.setValue((int)(shadowEditor.getShadowAlpha()*100+0.5f));
	    anglePanel.setAngle(shadowEditor.getShadowTheta());
	    anglePanel.setDisplacement(shadowEditor.getShadowOffset()/50f);

	    adjustingControls--;
	}

	public boolean save(){ return true; }
	public boolean isDirty(){ return false; }
    };

    /**
     * Created after simplePanel and after the stamping listeners, which its constructor attaches
     * to its controls.
     */
    DetailedPanel detailedPanel = new DetailedPanel(this);

    DisplaysPanels displayer;
    SelectionModel selectionModel;
    /**
     * super runs first, then the panel field initializers, then this body. displayer and
     * selectionModel are therefore assigned only after both panels exist, which is why
     * registerPanel uses the parameter directly.
     */
    public TwistShadowEditor(SelectionModel s, DocumentManager docManager, DisplaysPanels displayer){
	super(s, docManager);
	displayer.registerPanel(detailedPanel, "shadow", strings.get("SHADOW_DISPLAY_NAME"));
	this.displayer = displayer;
	selectionModel=s;
    }

    /**
     * Records the leading selection's shadow, then reloads both panels from the inherited getters;
     * the order matters because load reads whatever recordShadow left.
     */
    public void updatePanel(){
	recordShadow(selectionModel.getLeadingSelection());
	detailedPanel.load();
	simplePanel.load();
    }
    public JPanel getPanel(){
	return simplePanel;
    }
}
