/*
 * Shows a labeled slider from 0 to 1 for the editor's volume. Moving the slider pushes its float
 * value to setVolume, and updatePanel copies getVolume back into the slider.
 */
package com.t4l.frames.editor;

import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.VolumeEditor;
import com.t4l.frames.Frames;
import com.t4l.swing.FloatSlider;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRVolumeEditor extends VolumeEditor {

	/**
	 * Kept above simplePanel's declaration because the SimplePanel constructor reads it during
	 * field initialization.
	 */
	Strings strings = Frames.editorStrings;

	static class SimplePanel extends JPanel {
		/**
		 * A counter rather than a flag: while it is above zero, the slider listener skips
		 * setVolume, so refreshing from the model does not echo back as an edit.
		 */
		int adjusting;
		JLabel label;
		FloatSlider slider;
		ChangeListener sliderListener;
		final FRVolumeEditor editor;
		
		public SimplePanel(FRVolumeEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			label = new JLabel(editor.strings.get("AUDIO_VOLUME"));
			slider = new FloatSlider(0f, 1f);
			sliderListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if(adjusting > 0) return;
					float v = slider.getFloatValue();
					editor.setVolume(v);
				}
			};
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;				
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0.0;
			
			add(label, c);
			c.gridx++;
			c.weightx = 1.0;
			c.fill = GridBagConstraints.HORIZONTAL;
			add(slider, c);

			slider.addChangeListener(sliderListener);
			label.setFont(preferedFont);
			slider.setToolTipText(editor.strings.get("AUDIO_VOLUME_TIP"));
		}
		
		public void updatePanel() {
			adjusting++;
			try {
				slider.setFloatValueSafely(editor.getVolume());
			} finally {
				adjusting--;
			}
		}
	}
	
	SimplePanel simplePanel = new SimplePanel(this);

	public FRVolumeEditor(ApplicationFrame frame) {
		super(frame);
	}

	public JPanel getPanel() {
		return simplePanel;
	}

	public void updatePanel() {
		simplePanel.updatePanel();
	}
}
