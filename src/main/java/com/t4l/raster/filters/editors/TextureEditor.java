package com.t4l.raster.filters.editors;

import com.t4l.raster.filters.ImageFilter;
import com.t4l.raster.filters.Texture;
import com.t4l.swing.AnglePanel;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * An editor for the Texture ImageFilter.
 * 
 * @see com.t4l.raster.filters.Texture
 */
public class TextureEditor extends ImageFilterEditor {
	
	/**
	 * The label used for amount parameter
	 */
	String AMOUNT_LABEL = "Height:";
	/**
	 * The label used for texture parameter
	 */
	String TEXTURE_LABEL = "Textures:";
	/**
	 * Chooser button  text
	 */
	String CHOOSERBUTTONTEXT = "Select...";
	/**
	 * The label used for the angle
	 */
	String ANGLE_LABEL = "Angle:";
	/**
	 * The label for the first bricks texture
	 */
	String BRICKS1 = "Bricks 1";
	/**
	 * The label for the second bricks texture
	 */
	String BRICKS2 = "Bricks 2";
	/**
	 * The label for the burlap texture
	 */
	String BURLAP = "Burlap";
	/**
	 * The label for the metal skid texture
	 */
	String METALSKID = "Metal Skid";
	/**
	 * The label for the stucco texture
	 */
	String STUCCO = "Stucco";
	/**
	 * The label for the woodgrain texture
	 */
	String WOODGRAIN = "Woodgrain";
	/**
	 * The Texture Filter
	 */
	Texture filter;
	/**
	 * The panel for simple editing
	 */
	SimplePanel simplePanel;

	/**
	 * Constructor. Creates a new TextureEditor for the Texture.
	 */
	public TextureEditor(Texture filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
	}
	
	/**
	 * True while the controls are being adjusted; change events are ignored then.
	 */
	boolean adjustingControls = false;
	
	/**
	 * The SimplePanel used for the Texture Filter.
	 *
	 */
	static class SimplePanel extends JPanel {
		
		JComboBox texturesBox;
		FloatSlider amountSlider;
		AnglePanel anglePanel;
		ChangeListener changeListener;
		final TextureEditor editor;
		
		/**
	 	 * Update panel displays
 	 	*/
		public void updatePanel() {
			editor.adjustingControls = true;
			amountSlider.setFloatValue(editor.filter.getAmount());
			anglePanel.setAngle(editor.filter.getAngle());
			editor.adjustingControls = false;
		}
		
		/**
   		 * Constructor. Creates a panel with controls for the
   		 * filter's texture, height and angle
   		 */
  		public SimplePanel(TextureEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;
			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					// Re-entry guard. It is shared with updatePanel and the texture box, so values
					// pushed into the controls by code are not treated as user edits.
					if (editor.adjustingControls) return;
					editor.adjustingControls = true;
					Object obj = e.getSource();
					if (obj == amountSlider)  // set the filter amount
						editor.filter.setAmount(amountSlider.getFloatValue());
					else if (obj == anglePanel) // set the filter angle
						editor.filter.setAngle(anglePanel.getAngle());
					// Slider and angle events notify listeners every time, even when the value is
					// unchanged. Only the texture box checks for a real change first.
					editor.fireChangeListener(e);
					editor.adjustingControls = false;
				}
			};
			
			// Create the list of available textures
			String [] textureList = new String [] {
				editor.BRICKS1,
				editor.BRICKS2,
				editor.BURLAP,
				editor.METALSKID,
				editor.STUCCO,
				editor.WOODGRAIN
			};
			texturesBox = new JComboBox(textureList);
			// The first entry is selected before the action listener is attached, so this initial
			// selection does not touch the filter or fire a change.
			texturesBox.setSelectedIndex(0);
			texturesBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
					// The texture box uses the same flag, so a selection made while controls are
					// being adjusted loads no texture.
					if (editor.adjustingControls) return;
					editor.adjustingControls = true;
					String sel = (String) texturesBox.getSelectedItem();
					URL url = null;
						// Each display name maps to a GIF resource stored relative to the Texture
						// class. getResource returns null when that resource cannot be found, and
						// the filter then keeps its current texture.
						if (sel.equals(editor.BRICKS1)) url = Texture.class.getResource("resources/textures/bricks1.gif");
						else if (sel.equals(editor.BRICKS2)) url = Texture.class.getResource("resources/textures/bricks2.gif");
						else if (sel.equals(editor.BURLAP)) url = Texture.class.getResource("resources/textures/burlap.gif");
						else if (sel.equals(editor.METALSKID)) url = Texture.class.getResource("resources/textures/metalskid.gif");
						else if (sel.equals(editor.STUCCO)) url = Texture.class.getResource("resources/textures/stucco.gif");
						else if (sel.equals(editor.WOODGRAIN)) url = Texture.class.getResource("resources/textures/woodgrain.gif");
					// A change fires only when a texture was found and differs from the current
					// one, so reselecting the same entry is silent. A new ChangeEvent is built
					// because change listeners take ChangeEvents, not ActionEvents.
					if (url != null && !url.equals(editor.filter.getTexture())) {
						editor.filter.setTexture(url); // Set the chosen texture
						editor.fireChangeListener(new ChangeEvent(e.getSource()));
					}
					editor.adjustingControls = false;
				}
			});
			// Create the rest of the controls
			amountSlider = new FloatSlider(0.0f, 1.0f);
			amountSlider.addChangeListener(changeListener);
			anglePanel = new AnglePanel(true);
			// The angle panel edits only a direction here: displacement editing and tick marks are
			// turned off.
			anglePanel.setEditingDisplacement(false);
			anglePanel.setPaintingTicks(false);
			anglePanel.addChangeListener(changeListener);
			
			// There are three rows, each with a right-aligned label in column 0 and a stretching
			// control in column 1. The constraints are reset at the start of each row because the
			// same object is reused.
			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.weightx = 0;
			c.weighty = 0;
			c.weightx = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			// add the labels for the filter
			add(new JLabel(editor.TEXTURE_LABEL),c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(texturesBox,c);
			c.gridy++;
			c.gridx = 0;
			c.weightx = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(editor.AMOUNT_LABEL),c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(amountSlider,c);
			c.gridy++;
			c.gridx = 0;
			c.weightx = 0;
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			c.insets = normalInsets;
			add(new JLabel(editor.ANGLE_LABEL),c);
			c.gridx++;
			c.anchor = GridBagConstraints.WEST;
			c.fill = GridBagConstraints.BOTH;
			c.weightx = 1;
			add(anglePanel,c);
			c.gridy++;
			c.gridx = 0;
			// This empty filler panel spans every column and takes all vertical weight, which
			// keeps the rows packed at the top.
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weighty = 1;
			add(new JPanel(),c);
		}
	}
	
	/**
	 * Returns the top-level (global) panel for the Texture
	 */
	public JPanel getPanel() {
		return simplePanel;
	}

	/**
	 * Update  panel displays
	 */
	public void updatePanel() {
		simplePanel.updatePanel();
	}

	/**
	 * Set the filter for the editor
	 */
	public void setImageFilter(ImageFilter filter) {
		// Only the filter reference is replaced. The controls show the old values until
		// updatePanel is called. Any other filter type is rejected with an exception naming it.
		if (filter instanceof Texture) 
			this.filter = (Texture) filter;
		else throw new IllegalArgumentException("Trying to set an unknown "+
		 	"ImageFilter: " + filter.getName());
	}
	
}
