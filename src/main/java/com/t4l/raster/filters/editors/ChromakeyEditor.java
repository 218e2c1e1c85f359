/*
 * Builds the Swing controls for editing a Chromakey filter and keeps them in step with it. The
 * SimplePanel controls read the filter state in updatePanel and write user edits back through two
 * listeners, then fire the editor's change listeners. Both directions share the editor's
 * adjustingControls flag, so refreshing the controls never writes back to the filter or fires
 * events. The controls are an on/off radio pair, an eyedropper button, a tolerance slider and an
 * apply-to-all checkbox.
 */
package com.t4l.raster.filters.editors;

import com.t4l.Tech4Learning;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.editors.resources.Messages;
import com.t4l.swing.FloatSlider;
import com.t4l.swing.ToolbarButton;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ChromakeyEditor extends ImageFilterEditor {

	/**
	 * The filter the controls read and write; setImageFilter can replace it.
	 */
	Chromakey filter;
	SimplePanel simplePanel;

	public ChromakeyEditor(Chromakey filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
	}

	/**
	 * adjustingControls is set to true when one of the controls is being moved and the changeEvents
	 * received from the senders should be ignored.
	 **/
	boolean adjustingControls = false;

	/**
	 * Holds a back reference to the editor so that it can share the editor's flag, filter and
	 * change listeners.
	 */
	static class SimplePanel extends JPanel {
		FloatSlider amountSlider;
		ToolbarButton eyedropperButton;
		JLabel chromaLabel;
		JRadioButton onButton;
		JRadioButton offButton;
		JLabel chromaColorLabel;
		JLabel chromaAmontLabel;
		JCheckBox chromaGlobalKey;
		ChangeListener changeListener;
		ActionListener actionListener;
		final ChromakeyEditor editor;

		public void updatePanel() {
			// The flag makes both listeners ignore the events raised by the setters below.
			editor.adjustingControls = true;

			onButton.setSelected(editor.filter.isChromaKeying());
			offButton.setSelected(!editor.filter.isChromaKeying());
			amountSlider.setFloatValue(editor.filter.getChromaRange());
			// The tolerance slider and the eyedropper are enabled only while keying is on.
			amountSlider.setEnabled(editor.filter.isChromaKeying());
			eyedropperButton.setEnabled(editor.filter.isChromaKeying());
			chromaGlobalKey.setSelected(editor.filter.isGlobalKey());

			editor.adjustingControls = false;
		}

		public SimplePanel(ChromakeyEditor _editor) {
			super(new GridBagLayout());
			editor = _editor;
			// The tolerance runs from -1 to 1, and the slider value goes straight to
			// setChromaRange.
			amountSlider = new FloatSlider(-1F, 1F);
			eyedropperButton = new ToolbarButton(Tech4Learning.getIcon("images/eyedropper.gif"), null, null);
			chromaLabel = new JLabel(Messages.getString("ChromakeyEditor.Label") + ":");
			onButton = new JRadioButton(Messages.getString("ChromakeyEditor.On"));
			offButton = new JRadioButton(Messages.getString("ChromakeyEditor.Off"));
			chromaColorLabel = new JLabel(Messages.getString("ChromakeyEditor.Choose") + ":");
			chromaAmontLabel = new JLabel(Messages.getString("ChromakeyEditor.ToleranceLabel") + ":");
			chromaGlobalKey = new JCheckBox(Messages.getString("ChromakeyEditor.ApplyToAllCheckbox"));
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent _ce) {
					// Skips events raised during updatePanel or inside another listener's
					// handling.
					if (editor.adjustingControls)
						return;
					editor.adjustingControls = true;
					editor.filter.setChromaRange(amountSlider.getFloatValue());
					editor.fireChangeListener(_ce);
					// The flag must be cleared before updatePanel, which sets and clears it again
					// around its own refresh.
					editor.adjustingControls = false;
					updatePanel();
				}
			};
			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (editor.adjustingControls)
						return;
					editor.adjustingControls = true;
					Object obj = e.getSource();
					boolean needtoupdate = false;
					ChangeEvent evt = null;
					// The eyedropper changes nothing in the filter; it only fires an event whose
					// source is the string "eyedropperButton", so listeners tell it apart by that
					// string.
					if (obj == eyedropperButton) {
						needtoupdate = true;
						evt = new ChangeEvent("eyedropperButton");
					} else if ((obj == onButton) || (obj == offButton)) {
						// Both radio buttons read onButton: the ButtonGroup keeps exactly one
						// selected, so clicking Off gives false.
						editor.filter.setChromaKeying(onButton.isSelected());
						needtoupdate = true;
						evt = new ChangeEvent(obj);
					} else if (obj == chromaGlobalKey) {
						// needtoupdate stays false here, so toggling the global key updates the
						// filter but fires no change event.
						editor.filter.setGlobalKey(chromaGlobalKey.isSelected());
					}
					if (needtoupdate)
						editor.fireChangeListener(evt);
					editor.adjustingControls = false;
					// Re-syncs every control, for example re-enabling the slider after On is
					// chosen.
					updatePanel();
				}
			};
			ButtonGroup group = new ButtonGroup();
			group.add(onButton);
			group.add(offButton);

			// The eyedropper sits in a fixed, borderless toolbar.
			JToolBar weeToolbar = new JToolBar();
			weeToolbar.setFloatable(false);
			weeToolbar.setBorder(new EmptyBorder(0, 0, 0, 0));
			weeToolbar.add(eyedropperButton);

			JPanel buttonPanel = new JPanel();
			buttonPanel.add(onButton);
			buttonPanel.add(offButton);
			amountSlider.addChangeListener(changeListener);
			onButton.addActionListener(actionListener);
			offButton.addActionListener(actionListener);
			eyedropperButton.addActionListener(actionListener);
			chromaGlobalKey.addActionListener(actionListener);

			GridBagConstraints c = new GridBagConstraints();

			// Rows, top to bottom: on/off, colour picker, tolerance, the checkbox spanning both
			// columns, then filler.
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(chromaLabel, c);

			c.gridx++;
			add(buttonPanel, c);

			c.gridy++;
			c.gridx = 0;
			add(chromaColorLabel, c);

			c.gridx++;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(weeToolbar, c);

			c.gridwidth = 1;
			c.gridy++;
			c.gridx = 0;
			add(chromaAmontLabel, c);

			c.gridx++;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(amountSlider, c);

			c.gridx = 0;
			c.gridy++;
			c.gridwidth = 2;
			add(chromaGlobalKey, c);

			c.gridy++;
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;
			// The filler takes all spare height (weighty 1), which keeps the controls at the top.
			add(new JPanel(), c);

		}
	}

	/* (non-Javadoc)
	 * @see com.t4l.raster.filters.editors.ImageFilterEditor#getPanel()
	 */
	public JPanel getPanel() {
		return simplePanel;
	}

	/* (non-Javadoc)
	 * @see com.t4l.raster.filters.editors.ImageFilterEditor#updatePanel()
	 */
	public void updatePanel() {
		simplePanel.updatePanel();
	}

	/* (non-Javadoc)
	 * @see com.t4l.raster.filters.editors.ImageFilterEditor#setImageFilter(com.t4l.raster.filters.ImageFilter)
	 */
	public void setImageFilter(ImageFilter filter) {
		// Swaps the filter without refreshing the controls; any filter that is not a Chromakey
		// raises IllegalArgumentException.
		if (filter instanceof Chromakey) {
			this.filter = (Chromakey) filter;
		} else {
			throw new IllegalArgumentException("Trying to set an unknown ImageFilter: " + //$NON-NLS-1$
					filter.getName());
		}
	}
}
