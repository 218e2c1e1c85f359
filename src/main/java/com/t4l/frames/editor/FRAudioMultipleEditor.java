/*
 * Editor shown when more than one audio entry is selected. Instead of per-entry controls, it
 * offers a fixed message panel built once in the constructor, which leaves updatePanel and
 * stopPlaying with nothing to do.
 */
package com.t4l.frames.editor;

import com.t4l.awt.SimpleTextBox;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.editor.AudioEntryEditor;
import com.t4l.frames.Frames;
import com.t4l.swing.SimpleTextBoxComponent;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class FRAudioMultipleEditor extends AudioEntryEditor {
	Strings strings = Frames.editorStrings;
	JPanel textPanel;

	public FRAudioMultipleEditor(ApplicationFrame f) {
		super(f);
		textPanel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1.0f;
		c.weighty = 1.0f;
		// With full weights and BOTH fill, the message takes the whole panel. It is drawn in black
		// in the preferred font with horizontal alignment 0.0.
		c.fill = GridBagConstraints.BOTH;
		String text = strings.get("AUDIO_MULTIPLE_SELECTED");
		SimpleTextBox stb = new SimpleTextBox(preferedFont, text, Color.black,
				true);
		stb.setHorizontalAlignment(0.0f);
		SimpleTextBoxComponent stbc = new SimpleTextBoxComponent(stb);
		textPanel.add(stbc, c);
	}

	@Override
	public boolean shouldShow() {
		// Both the inherited check and a count of at least two entries are required; a single
		// selected entry returns false.
		if (super.shouldShow() && getAudioEntries().length > 1)
			return true;
		return false;
	}

	@Override
	public void updatePanel() {
	}

	@Override
	public void stopPlaying() {
	}

	@Override
	public JPanel getPanel() {
		return textPanel;
	}
}
