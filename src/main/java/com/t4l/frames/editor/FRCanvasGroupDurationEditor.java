/*
 * Provides the duration editing UI for a group of canvases in the frames window, in the same two
 * forms as the single-canvas editor: an inline SimplePanel with field and slider, and an
 * object-menu item that opens a MenuPanel dialog. Reads and writes go through the inherited
 * getDuration and setDuration, and a LockedException from setDuration is printed while the old
 * value stays. Because the value covers a whole group, the field's maximum is rescaled to the
 * group's canvas count whenever the dialog loads or the panel refreshes. SimplePanel's adjusting
 * counter keeps programmatic widget updates from being treated as user edits. The editor is hidden
 * in capture mode.
 */
package com.t4l.frames.editor;

import com.t4l.action.LockedException;
import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.job.JobManager;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.SaveablePanel;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRCanvasGroupDurationEditor extends CanvasGroupDurationEditor 
{
    Strings strings = Frames.editorStrings;
    FRWindow f;
    
    /**
     * Created during field initialization, before the constructor assigns f; updatePanel reads
     * editor.f, so it is only usable once construction is complete.
     */
    SimplePanel simplePanel = new SimplePanel(this);

    JMenuItem durationItem;
    	
    public FRCanvasGroupDurationEditor(FRWindow f)
    {
    	super(f);

    	this.f = f;
    }
    	
    /**
     * Returns false in capture mode before the base class is consulted; the menu code depends on
     * this result as well.
     */
    public boolean shouldShow()
    {
        if( f.isCaptureMode() )
            return false;
        
        return super.shouldShow();
    }
    
    public JPanel getPanel()
    {
    	return simplePanel;
    }
    
    
    public void updatePanel()
    {
    	simplePanel.updatePanel();
    }


    /**
     * Adds a separator only when the menu already has entries, then adds the single lazily created
     * item, which is reused on later calls.
     */
    public void updateObjectMenu(JMenu objectMenu)
    {
        if( !shouldShow() )
            return;

    	if( objectMenu.getItemCount() > 0 )
    		objectMenu.addSeparator();
    	
    	if( durationItem == null )
    	{
	    	durationItem = new JMenuItem(strings.get("durationMenuItem"));
	
	    	durationItem.addActionListener(new ActionListener(){
				
	        	// A single MenuPanel is kept for this item; each activation reloads it so the
	        	// dialog opens on the group's current duration.
	        	MenuPanel mp = new MenuPanel(FRCanvasGroupDurationEditor.this);
	        	
				public void actionPerformed(ActionEvent e) 
				{
	        		mp.load();
	        		mp.showDialog(f, strings.get("durationDialogName"));
				}
	    	});
    	}

    	objectMenu.add(durationItem);
    }
 
    
    
    static class MenuPanel extends SaveablePanel
    {
    	FloatPanel durationField;
    	JLabel durationLabel;
    	JLabel secondLabel;
    	
    	final FRCanvasGroupDurationEditor editor;	// parent
    	
    	public MenuPanel(FRCanvasGroupDurationEditor editor)
    	{
    		this.editor = editor;

    		durationField = new FloatPanel(6, 0.1f, 999f, 5f, 0.1f);
        	durationLabel = new JLabel(editor.strings.get("DURATION_LABEL"));
        	secondLabel = new JLabel(editor.strings.get("DURATION_SECONDS_LABEL"));

        	setLayout(new GridBagLayout());
        	GridBagConstraints c = new GridBagConstraints();
    		c.gridx = 0;
    		c.gridy = 0;
    		c.weightx = 0f;
    		c.weighty = 0f;
    		c.fill = GridBagConstraints.NONE;
    		c.insets = new Insets(3,3,3,3);
        	add(durationLabel, c);

    		c.gridx++;
        	add(durationField, c);
    		
    		c.gridx++;
        	add(secondLabel, c);
        	
        	durationField.setToolTipText(editor.strings.get("GROUP_DURATION_FIELD_TIP"));
    	}
    	
    	protected String getRevertText()
    	{
    		return null;
    	}

    	
    	/**
    	 * The upper limit grows with the group, e.g. 3 canvases allow up to 3*999 = 2997 seconds.
    	 * Unlike updatePanel, this does not check for a missing group, so it expects one to be
    	 * present.
    	 */
    	public void load()
    	{
    		durationField.setMaximum(editor.getVisualCanvasGroup().getCanvasCount()*999);
        	durationField.setFloat(editor.getDuration());
    	}

    	/**
    	 * Exact float comparison: any change to the field, however small, marks the dialog as
    	 * having unsaved edits.
    	 */
    	public boolean isDirty()
    	{
    		if( durationField.getFloat() != editor.getDuration() )
    			return true;
    		
    		return false;
    	}
    	
    	/**
    	 * Always returns true; if the group is locked the value is discarded and the trace is
    	 * printed from a later event-thread task.
    	 */
    	public boolean save()
    	{
    		try {
				editor.setDuration(durationField.getFloat());
			} catch (final LockedException e) {
				SwingUtilities.invokeLater(new Runnable(){ public void run() { e.printStackTrace(); }});
			}

    		return true;
    	}
    }
    
    
    
    static class SimplePanel extends JPanel
    {
    	FloatSlider slider;
    	JLabel secondsLabel;
    	FloatPanel durationField;
    	JLabel durationLabel;

    	final FRCanvasGroupDurationEditor editor;
    	
    	/**
    	 * Counter guarding against feedback: while it is above zero, change events from the slider
    	 * or field are not applied to the model.
    	 */
    	int adjusting;

    	ChangeListener changeListener;
    	ChangeListener preListener;
    	
    	public SimplePanel(final FRCanvasGroupDurationEditor editor)
    	{
    		super (new GridBagLayout());

    		this.editor = editor;
    		
    		slider = new FloatSlider(JSlider.HORIZONTAL, 0, 10, 0f, 100);
    		secondsLabel = new JLabel(editor.strings.get("DURATION_SECONDS_LABEL"));
    		durationField = new FloatPanel(6, 0f, 999f);
        	durationLabel = new JLabel(editor.strings.get("DURATION_LABEL"));
        	
    		adjusting = 0;

        	changeListener = new ChangeListener(){
    			public void stateChanged(ChangeEvent e)
    			{
    				if( adjusting > 0 )
    					return;
    				// Edits are dropped when no group is present; this return comes before the
    				// counter is raised, so the counter stays balanced.
    				if( editor.getVisualCanvasGroup() == null )
    					return;

    				adjusting++;
    				
    				Object src = e.getSource();
    				
    				try {
    					if( src == slider )
    					{
    						float f = slider.getFloatValue();
    						// Snaps to tenths of a second, e.g. 7.96 becomes 79.6+0.5=80.1, cast
    						// to 80, so 8.0; anything that rounds to 0 is raised to 0.1 below.
    						f = (int)(f*10.0f+0.5f)/10f;
    						if( f < 0.1f )
    							f = 0.1f;
    						editor.setDuration(f);
        				}
    					else if( src == durationField )
    					{
    						float f = durationField.getFloat();
    						// The field bypasses the tenth-second snapping but is held to at least
    						// one thirtieth of a second.
    						if( f < 1f/30f )
    							f = 1f/30f;
    						editor.setDuration(f);
    					}
					} catch (LockedException ex) {
    						// Handled within the try, so the counter is still lowered and later
    						// events are processed.
    						ex.printStackTrace();
    				}

    				adjusting--;
    			}
        	};

        	GridBagConstraints c = new GridBagConstraints();
    		c.gridx = 0;
    		c.gridy = 0;
    		c.weightx = 0f;
    		c.weighty = 1f;
    		c.insets = normalInsets;
    		
    		add(durationLabel, c);
    		c.gridx++;
    		c.weightx = 0;
    		c.fill = GridBagConstraints.NONE;
    		c.anchor = GridBagConstraints.WEST;
    		add(durationField, c);
    	
    		c.fill = GridBagConstraints.HORIZONTAL;
    		c.weightx = 1;
    		c.gridx++;
    		c.insets = new Insets(normalInsets.top, normalInsets.left+5, normalInsets.bottom, normalInsets.right);
    		secondsLabel.setHorizontalAlignment(SwingConstants.LEFT);
        	add(secondsLabel, c);
        	
    		c.insets = normalInsets;
    		
    		c.anchor = GridBagConstraints.EAST;
    		
    		c.gridy++;
    		c.gridx = 0;
    		c.fill = GridBagConstraints.BOTH;
    		c.gridwidth = GridBagConstraints.REMAINDER;
        	add(slider, c);

        	slider.addChangeListener(changeListener);
        	durationField.addChangeListener(changeListener);

        	// Background jobs are paused during a slider drag and reactivated on release.
        	slider.addMouseListener(new MouseAdapter(){
        	
        		public void mousePressed(MouseEvent e)
        		{
            		JobManager.background.setActive(false, true);
        		}
        		
        		public void mouseReleased(MouseEvent e)
        		{
            		JobManager.background.setActive(true, true);
        		}
        	});
        	
        	Editor.setFont(this, preferedFont, null);

        	durationField.setToolTipText(editor.strings.get("GROUP_DURATION_FIELD_TIP"));
        	slider.setToolTipText(editor.strings.get("GROUP_DURATION_SLIDER_TIP"));
    	}
    	
    	
    	/**
    	 * Refreshes both widgets from the model under the adjusting guard. The field's maximum is
    	 * rescaled only when a group exists. The first call also registers a selection pre-change
    	 * listener that commits a focused field's typed value before the selection changes.
    	 */
    	public void updatePanel()
    	{
    		adjusting++;
    		
    		float v = editor.getDuration();

    		if( editor.getVisualCanvasGroup() != null )
    			durationField.setMaximum(editor.getVisualCanvasGroup().getCanvasCount()*999);
    		slider.setFloatValueSafely(v);
    		durationField.setFloat(v);

    		if( preListener == null )
    		{
    			preListener = new ChangeListener(){
        				
        			public void stateChanged(ChangeEvent e) 
    				{
        				if (FRCanvasGroupDurationEditor.hasFocus(durationField))
        					durationField.commit();
    				}
        		};
        		editor.f.getSelectionModel().addPreChangeListener(preListener);
    		}

    		adjusting--;
    	}
    }
}
