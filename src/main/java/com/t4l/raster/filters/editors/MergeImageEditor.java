/*
 * Builds a Swing panel that lets the user pick an image file for a MergeImage filter and,
 * optionally, set the filter's alpha with a slider. The browse button opens a file dialog, loads
 * the chosen file into a BufferedImage and hands it to the filter, and the slider writes alpha
 * straight into the filter. Both then announce the edit through the owner's fireChangeListener.
 * updatePanel copies alpha back into the slider, and the editor's adjustingControls flag stops
 * these code-driven updates from being handled as user input.
 */
package com.t4l.raster.filters.editors;

import com.t4l.Tech4Learning;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.MergeImage;
import com.t4l.raster.filters.editors.resources.Messages;
import com.t4l.swing.FloatSlider;
import com.t4l.wb.VisualMemberConverter;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Provides editing capabilities for <code>MergeImage</code>
 * 
 *  
 */
public class MergeImageEditor extends ImageFilterEditor {

	String TRANSPARENCY_LABEL = Messages
			.getString("MergeImageEditor.TransparencyLabel"); //$NON-NLS-1$
	String BROWSE_BUTTON = Messages
			.getString("MergeImageEditor.BrowseButton"); //$NON-NLS-1$
	String BROWSE_LABEL = Messages
			.getString("MergeImageEditor.ChooseFileLabel"); //$NON-NLS-1$

	MergeImage filter;
	SimplePanel simplePanel;

	/**
	 * Read only by SimplePanel's constructor, so it must be set before the panel is built;
	 * changing it later does not alter the layout.
	 */
	boolean showTransparency = false;

	/**
	 * Constructor for this class
	 *
	 * @param filter The filter to edit
	 */
	public MergeImageEditor(MergeImage filter) {
		this(filter, false);
	}

	/**
	 * Constructor for this class
	 *
	 * @param filter The filter to edit
	 * @param showTransparency Show the transparency controls? Default is false
	 */
	public MergeImageEditor(MergeImage filter, boolean showTransparency) {
		super(filter);
		this.filter = filter;
		this.showTransparency = showTransparency;
		simplePanel = new SimplePanel(this);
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
		if (filter instanceof MergeImage) {
			this.filter = (MergeImage) filter;
		} else {
			String EX = Messages
					.getString("MergeImageEditor.ImageFilterError"); //$NON-NLS-1$
			throw new IllegalArgumentException(EX + filter.getName());
		}
	}

	/**
	 * Set while a listener or updatePanel is running; every early return inside a listener must
	 * clear it, or all later events would be ignored.
	 */
	boolean adjustingControls = false;

	static class SimplePanel extends JPanel {
		FloatSlider slider;
		JButton browseButton;

		ActionListener actionListener;
		ChangeListener changeListener;

		final MergeImageEditor owner;

		public void updatePanel() {
			owner.adjustingControls = true;
			slider.setFloatValue(owner.filter.getAlpha());
			owner.adjustingControls = false;
		}

		public SimplePanel(MergeImageEditor editor) {
			super(new GridBagLayout());
			owner = editor;

			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					if (owner.adjustingControls)
						return;

					owner.adjustingControls = true;

					Object obj = e.getSource();

					if (obj == browseButton) {

						FilenameFilter fileFilter = new CombinedFilenameFilter(
								new FilenameFilter[] {
										Tech4Learning.GRAPHIC_FILEFILTER,
										ImageUtilities.getFilenameFilter() },
								Messages
										.getString("MergeImageEditor.SupportedImages")); //$NON-NLS-1$

						File file = MiscIO.openFileDialog(null,
								owner.filter.getFrame(), fileFilter,
								Messages
										.getString("MergeImageEditor.SupportedImages")); //$NON-NLS-1$
						// Cancelling the dialog returns here; the flag is cleared first because
						// the shared reset at the end is skipped.
						if (file == null) {
							owner.adjustingControls = false;
							return;
						}

						BufferedImage image = null;
						// Files whose type ImageUtilities reports it can read are loaded by it;
						// every other type is passed to VisualMemberConverter.
						String type = MiscIO.getFileType(file, true);
						if (ImageUtilities.supportsReadingFileType(type)) {
							image = ImageUtilities.getBufferedImage(file);
						} else {
							image = VisualMemberConverter
									.getBufferedImage(file);
						}

						// A file that yields no image leaves the filter unchanged and sends no
						// notification.
						if (image != null) {
							owner.filter.setImage(image);
							// A new ChangeEvent is built from the button because this listener
							// receives an ActionEvent, not a ChangeEvent.
							owner.fireChangeListener(new ChangeEvent(obj));
						}
					}

					owner.adjustingControls = false;
				}

			};

			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (owner.adjustingControls)
						return;

					owner.adjustingControls = true;

					Object obj = e.getSource();

					if (obj == slider) {
						owner.filter.setAlpha(slider.getFloatValue());
						// Notification is sent only when the source is the slider.
						owner.fireChangeListener(e);
					}
					owner.adjustingControls = false;
				}
			};

			browseButton = new JButton(editor.BROWSE_BUTTON);
			// The slider is created, wired and refreshed by updatePanel even when showTransparency
			// is false; it is then never added to the panel.
			slider = new FloatSlider(0f, 1f);

			browseButton.setToolTipText(Messages
					.getString("MergeImageEditor.BrowseButtonTooltip")); //$NON-NLS-1$
			slider.setToolTipText(Messages
					.getString("MergeImageEditor.TransparecySliderTooltip")); //$NON-NLS-1$

			browseButton.addActionListener(actionListener);
			slider.addChangeListener(changeListener);

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0.0;
			c.weighty = 0.0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(editor.BROWSE_LABEL), c);
			c.gridy++;
			if (editor.showTransparency)
				add(new JLabel(editor.TRANSPARENCY_LABEL), c);

			c.gridy = 0;
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			// NONE keeps the browse button at its preferred width even though its column
			// stretches.
			c.fill = GridBagConstraints.NONE;
			c.weightx = 1.0;
			add(browseButton, c);
			c.gridy++;
			c.fill = GridBagConstraints.BOTH;
			if (editor.showTransparency)
				add(slider, c);

			// eats up any extra space
			c.gridy++;
			// The filler sits in row 2 with weighty 1.0 and absorbs extra height, so the controls
			// stay at the top; when the transparency row is omitted, row 1 is left empty.
			c.gridx = 0;
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1.0;
			add(new JPanel(), c);
		}

	}

};
