/*
 * Builds the Swing configuration panel for a Cool3D filter. Six toggle buttons pick the shape, and
 * eight push buttons turn the shape about three axes or move the camera. Shape clicks and the
 * repeated steps from a held control button all pass through one ActionListener. That listener
 * writes the new values straight into the shared filter and then fires the editor's change
 * listeners. A held mouse button starts a thread that replays the press every 110 ms until the
 * button is released. The adjustingControls flag is shared by the editor and its panel, and it
 * makes the listeners ignore events raised while an update is already running.
 */
package com.t4l.raster.filters.editors;

import com.t4l.image.ImageUtilities;
import com.t4l.raster.filters.Cool3D;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.swing.FloatSlider;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A Editor for a Cool3D ImageFilter.
 */

public class Cool3DEditor extends ImageFilterEditor {
	public static String EFFECTLABLE = "Cool3D";

	/**
	 * Shape names serve as the toggle buttons' tooltips and as the values passed to
	 * Cool3D.setShape. setupShapeButtons compares them by reference, so shape must hold one of
	 * these constants itself.
	 */
	static String CUBE = "Cube";
	static String SPHERE = "Sphere";
	static String CONE = "Cone";
	static String PYRAMID = "Pyramid";
	static String GEM = "Gem";
	static String CYLINDER = "Cylinder";

	/**
	 * The numbering follows rotationControls' 3x3 grid read row by row, whose centre cell (number
	 * 5) gets no button.
	 */
	private static String CONTROL_BUTTON1_TIP = "Spin Counter Clockwise";
	private static String CONTROL_BUTTON2_TIP = "Spin Up";
	private static String CONTROL_BUTTON3_TIP = "Spin Clockwise";
	private static String CONTROL_BUTTON4_TIP = "Spin Left";
	private static String CONTROL_BUTTON6_TIP = "Spin Right";
	private static String CONTROL_BUTTON7_TIP = "Zoom Out";
	private static String CONTROL_BUTTON8_TIP = "Spin Down";
	private static String CONTROL_BUTTON9_TIP = "Zoom In";

	 String GENERICTOOLTIP = "Need to add a tooltip here";

	 String SHAPELABEL = "Shape:";
	 String CONTROLSLABEL = "Controls:";

	 Cool3D filter;

	 /**
	  * Read only by setupShapeButtons, to choose which toggle starts selected. The action listener
	  * sends new shapes to the filter and leaves this field unchanged.
	  */
	 String shape = CUBE;
	 float xrot = 0.0f, yrot = 0.0f, zrot = 0.0f;
	 int camloc = 0;
	 /**
	  * Angle written to one rotation axis on each click or repeat. For example, holding the
	  * top-left button for about half a second runs five steps (at 0, 110, 220, 330 and 440 ms),
	  * each setting X_ROT to -0.15.
	  */
	 float rotspeed = 0.15f;

	int EFFECT_MIN = 0;
	int EFFECT_MAX = 100;
	int EFFECT_INIT = 50;

	 JToggleButton CUBE_BUTTON, SPHERE_BUTTON, CONE_BUTTON, PYRAMID_BUTTON, GEM_BUTTON, CYLINDER_BUTTON;

	 JButton CONTROL_BUTTON1, CONTROL_BUTTON2, CONTROL_BUTTON3, CONTROL_BUTTON4, CONTROL_BUTTON5, CONTROL_BUTTON6,
			CONTROL_BUTTON7, CONTROL_BUTTON8, CONTROL_BUTTON9;

	SimplePanel simplePanel;

	/**
	 * The panel is built here, so all buttons exist once the constructor returns. The panel reads
	 * editor.filter on every event instead of keeping its own copy.
	 */
	public Cool3DEditor(Cool3D filter) {
		super(filter);
		this.filter = filter;
		simplePanel = new SimplePanel(this);
	}

	/**
	 * Re-entry guard set by every listener and by updatePanel around their work. While it is true,
	 * further action or change events are dropped.
	 */
	boolean adjustingControls = false;

	/**
	 * Panel that owns the listeners and the press-and-hold repeater, and fills the editor's button
	 * fields while it is being constructed.
	 */
	static class SimplePanel extends JPanel {

		FloatSlider amountSlider;

		ActionListener actionListener;

		boolean mousePressed;

		ActionEvent mouseActionEvent;

		MouseAdapter mouseAdapter;

		/**
		 * A Thread object used only as the Runnable for each new repeater thread.
		 */
		Thread controlButtonPressed;

		/**
		 * Volatile so that an older repeater loop sees when a newer press has replaced it.
		 */
		volatile Thread repeater;

		ChangeListener changeListener;

		final Cool3DEditor editor;

		/**
		 * Raises the guard around filter.reset(), so listener events that the reset may trigger
		 * are ignored.
		 */
		public void updatePanel() {
			editor.adjustingControls = true;

			editor.filter.reset();

			editor.adjustingControls = false;

			// when change listener is implemented fire it too!
		}

		public SimplePanel(final Cool3DEditor editor) {
			super(new GridBagLayout());
			this.editor = editor;

			actionListener = new ActionListener() {
				public void actionPerformed(ActionEvent e) {

					// Dropping nested events keeps a change fired from inside this handler from
					// re-entering it.
					if (editor.adjustingControls)
						return;

					editor.adjustingControls=true;

					Object source = e.getSource();

					// Only shape toggles set nshape. Control-button events leave the filter's
					// shape as it is.
					String nshape = null;
					if (source == editor.CUBE_BUTTON)
						nshape = CUBE;

					if (source == editor.SPHERE_BUTTON)
						nshape = SPHERE;

					if (source == editor.CONE_BUTTON)
						nshape = CONE;

					if (source == editor.PYRAMID_BUTTON)
						nshape = PYRAMID;

					if (source == editor.GEM_BUTTON)
						nshape = GEM;

					if (source == editor.CYLINDER_BUTTON)
						nshape = CYLINDER;

					if (nshape != null)
						editor.filter.setShape(nshape);

					// The locals start at zero on every call. Each event therefore writes zero to
					// the axes its button does not touch, and a shape click writes zero to all
					// three.
					float xrot = 0.0f, yrot = 0.0f, zrot = 0.0f;
					// Read from the filter, so zoom steps add up. For example, three zoom-out
					// steps from 0 leave CAM_LOC at 30.
					int camloc = editor.filter.getCAM_LOC();

					if (source == editor.CONTROL_BUTTON1)
						xrot = -editor.rotspeed;
					if (source == editor.CONTROL_BUTTON2)
						zrot = editor.rotspeed;
					if (source == editor.CONTROL_BUTTON3)
						xrot = editor.rotspeed;
					if (source == editor.CONTROL_BUTTON4)
						yrot = editor.rotspeed;
					if (source == editor.CONTROL_BUTTON6)
						yrot = -editor.rotspeed;
					// Each step adds 10 for the bottom-left button and subtracts 10 for the
					// bottom-right one. No bound is applied here.
					if (source == editor.CONTROL_BUTTON7)
						camloc += 10;
					if (source == editor.CONTROL_BUTTON8)
						zrot = -editor.rotspeed;
					if (source == editor.CONTROL_BUTTON9)
						camloc -= 10;

					editor.filter.setX_ROT(xrot);
					editor.filter.setY_ROT(yrot);
					editor.filter.setZ_ROT(zrot);
					editor.filter.setCAM_LOC(camloc);

					// Fired while the guard is still true, so events this editor's own listeners
					// receive in response are ignored.
					editor.fireChangeListener(new ChangeEvent(this));
					
					editor.adjustingControls=false;
				}
			};

			mousePressed = false;
			mouseAdapter = new MouseAdapter() {
				// Wraps the press as an ActionEvent whose source is the pressed button, so
				// actionListener's identity checks select that button's case. Starting a fresh
				// repeater replaces the field, so any earlier loop stops at its next check.
				public void mousePressed(MouseEvent e) {
					mousePressed = true;
					mouseActionEvent = new ActionEvent(e.getSource(),
							e.getID(), e.paramString());
					repeater = new Thread(controlButtonPressed);
					repeater.start();
				}

				public void mouseReleased(MouseEvent e) {
					// Clearing the flag ends the loop after at most one more sleep.
					mousePressed = false;
				}
			};

			// repeats the pressed button's action while the mouse is held down
			controlButtonPressed = new Thread() {
				public void run() {
					// Runs on the repeater thread, not the event thread. The first step happens at
					// once, so a short click still yields one step.
					while (mousePressed && Thread.currentThread() == repeater) {
						actionListener.actionPerformed(mouseActionEvent);
						try {
							// If the sleep is interrupted, the exception is caught and the loop
							// goes on.
							Thread.sleep(110);
						} catch (Exception ex) {
							Thread.yield();
						}
					}

				}
			};

			changeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (editor.adjustingControls)
						return;
					
					editor.adjustingControls=true;
					editor.fireChangeListener(e);	
					editor.adjustingControls=false;
				}
			};

			JLabel shapeslabel = new JLabel(editor.SHAPELABEL);
			shapeslabel.setOpaque(false);
			JLabel controlslabel = new JLabel(editor.CONTROLSLABEL);
			controlslabel.setOpaque(false);

			// Shape buttons use an ActionListener, so each click applies once. Control buttons use
			// the mouse adapter so that they can repeat.
			editor.CUBE_BUTTON = new JToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
					"resources/cool3d/cool3d_cube_button.png")));
			editor.CUBE_BUTTON.addActionListener(actionListener);
			editor.CUBE_BUTTON.setToolTipText(CUBE);
			editor.CUBE_BUTTON.setOpaque(false);

			editor.SPHERE_BUTTON = new JToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
					"resources/cool3d/cool3d_sphere_button.png")));
			editor.SPHERE_BUTTON.addActionListener(actionListener);
			editor.SPHERE_BUTTON.setToolTipText(SPHERE);
			editor.SPHERE_BUTTON.setOpaque(false);

			editor.PYRAMID_BUTTON = new JToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
					"resources/cool3d/cool3d_pyramid_button.png")));
			editor.PYRAMID_BUTTON.addActionListener(actionListener);
			editor.PYRAMID_BUTTON.setToolTipText(PYRAMID);
			editor.PYRAMID_BUTTON.setOpaque(false);

			editor.CONE_BUTTON = new JToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
					"resources/cool3d/cool3d_cone_button.png")));
			editor.CONE_BUTTON.addActionListener(actionListener);
			editor.CONE_BUTTON.setToolTipText(CONE);
			editor.CONE_BUTTON.setOpaque(false);

			editor.GEM_BUTTON = new JToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
					"resources/cool3d/cool3d_gem_button.png")));
			editor.GEM_BUTTON.addActionListener(actionListener);
			editor.GEM_BUTTON.setToolTipText(GEM);
			editor.GEM_BUTTON.setOpaque(false);

			editor.CYLINDER_BUTTON = new JToggleButton(ImageUtilities.getIcon(Cool3D.class.getResource(
					"resources/cool3d/cool3d_cylinder_button.png")));
			editor.CYLINDER_BUTTON.addActionListener(actionListener);
			editor.CYLINDER_BUTTON.setToolTipText(CYLINDER);
			editor.CYLINDER_BUTTON.setOpaque(false);

			// The group keeps at most one shape toggle selected at a time.
			ButtonGroup group = new ButtonGroup();
			group.add(editor.CUBE_BUTTON);
			group.add(editor.SPHERE_BUTTON);
			group.add(editor.PYRAMID_BUTTON);
			group.add(editor.CONE_BUTTON);
			group.add(editor.GEM_BUTTON);
			group.add(editor.CYLINDER_BUTTON);
			// Called after the buttons are created and grouped, so the selection it sets follows
			// the group's rule.
			setupShapeButtons();

			// Control buttons get only a MouseListener, so their effect comes solely from press
			// and release through the repeater.
			editor.CONTROL_BUTTON1 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource(
					"resources/cool3d/cool3d_spin_left_button.png")));
			editor.CONTROL_BUTTON1.addMouseListener(mouseAdapter);
			editor.CONTROL_BUTTON1.setToolTipText(CONTROL_BUTTON1_TIP);
			editor.CONTROL_BUTTON1.setOpaque(false);

			editor.CONTROL_BUTTON2 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource(
					"resources/cool3d/cool3d_rot_up_button.png")));
			editor.CONTROL_BUTTON2.addMouseListener(mouseAdapter);
			editor.CONTROL_BUTTON2.setToolTipText(CONTROL_BUTTON2_TIP);
			editor.CONTROL_BUTTON2.setOpaque(false);

			editor.CONTROL_BUTTON3 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource(
					"resources/cool3d/cool3d_spin_right_button.png")));
			editor.CONTROL_BUTTON3.addMouseListener(mouseAdapter);
			editor.CONTROL_BUTTON3.setToolTipText(CONTROL_BUTTON3_TIP);
			editor.CONTROL_BUTTON3.setOpaque(false);

			editor.CONTROL_BUTTON4 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource(
					"resources/cool3d/cool3d_rot_left_button.png")));
			editor.CONTROL_BUTTON4.addMouseListener(mouseAdapter);
			editor.CONTROL_BUTTON4.setToolTipText(CONTROL_BUTTON4_TIP);
			editor.CONTROL_BUTTON4.setOpaque(false);

			editor.CONTROL_BUTTON6 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource(
					"resources/cool3d/cool3d_rot_right_button.png")));
			editor.CONTROL_BUTTON6.addMouseListener(mouseAdapter);
			editor.CONTROL_BUTTON6.setToolTipText(CONTROL_BUTTON6_TIP);
			editor.CONTROL_BUTTON6.setOpaque(false);

			editor.CONTROL_BUTTON7 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource(
					"resources/cool3d/cool3d_zoom_out_button.png")));
			editor.CONTROL_BUTTON7.addMouseListener(mouseAdapter);
			editor.CONTROL_BUTTON7.setToolTipText(CONTROL_BUTTON7_TIP);
			editor.CONTROL_BUTTON7.setOpaque(false);

			editor.CONTROL_BUTTON8 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource(
					"resources/cool3d/cool3d_rot_down_button.png")));
			editor.CONTROL_BUTTON8.addMouseListener(mouseAdapter);
			editor.CONTROL_BUTTON8.setToolTipText(CONTROL_BUTTON8_TIP);
			editor.CONTROL_BUTTON8.setOpaque(false);

			editor.CONTROL_BUTTON9 = new JButton(ImageUtilities.getIcon(Cool3D.class.getResource(
					"resources/cool3d/cool3d_zoom_in_button.png")));
			editor.CONTROL_BUTTON9.addMouseListener(mouseAdapter);
			editor.CONTROL_BUTTON9.setToolTipText(CONTROL_BUTTON9_TIP);
			editor.CONTROL_BUTTON9.setOpaque(false);

			// layout components
			GridBagConstraints gbc = new GridBagConstraints();
			// Row 0 holds the shape label and toolbar, and row 1 holds the controls label and
			// toolbar. Labels anchor north-east and toolbars north-west so that each pair meets at
			// the column edge.
			gbc.fill = GridBagConstraints.NONE;
			gbc.gridheight = 1;
			gbc.gridwidth = 1;

			gbc.gridx = 0;
			gbc.gridy = 0;
			gbc.insets = Cool3DEditor.normalInsets;
			gbc.ipadx = 0;
			gbc.ipady = 0;
			gbc.weightx = 0.0d;
			gbc.weighty = 0.0d;
			gbc.anchor = GridBagConstraints.NORTHEAST;
			add(shapeslabel, gbc);

			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridx++;
			add(shapeControls(), gbc);

			gbc.anchor = GridBagConstraints.NORTHEAST;
			gbc.gridx = 0;
			gbc.gridy++;
			add(controlslabel, gbc);

			gbc.anchor = GridBagConstraints.NORTHWEST;
			gbc.gridx++;
			add(rotationControls(), gbc);

			// The filler panel takes all extra space through its weights and REMAINDER spans. This
			// keeps the two rows above packed at the top left.
			gbc.weightx = 1.0d;
			gbc.weighty = 1.0d;
			gbc.gridx = 0;
			gbc.gridy++;
			gbc.fill = GridBagConstraints.BOTH;
			gbc.gridheight = GridBagConstraints.REMAINDER;
			gbc.gridwidth = GridBagConstraints.REMAINDER;

			add(new JPanel(), gbc);

			setOpaque(false);
		}

		/**
		 * Lays out the six toggles as two rows of three in a fixed toolbar.
		 */
		private JComponent shapeControls() {

			JToolBar b = new JToolBar();
			b.setFloatable(false);
			b.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets = Cool3DEditor.normalInsets;
			gbc.gridwidth = 1;

			gbc.gridy = 0;
			gbc.gridx = 0;
			b.add(editor.CUBE_BUTTON, gbc);
			gbc.gridx = 1;
			b.add(editor.SPHERE_BUTTON, gbc);
			gbc.gridx = 2;
			b.add(editor.PYRAMID_BUTTON, gbc);

			// Row 1 holds no components and so takes no height, which places this row directly
			// under the first.
			gbc.gridy = 2;
			gbc.gridx = 0;
			b.add(editor.CONE_BUTTON, gbc);
			gbc.gridx = 1;
			b.add(editor.GEM_BUTTON, gbc);
			gbc.gridx = 2;
			b.add(editor.CYLINDER_BUTTON, gbc);

			return b;
		}

		/**
		 * Lays out the control buttons in a 3x3 grid: rotate on the top row, rotate about another
		 * axis on the sides of the middle row, and zoom plus rotate on the bottom row.
		 */
		private JComponent rotationControls() {

			JToolBar b = new JToolBar();
			b.setFloatable(false);
			b.setLayout(new GridBagLayout());
			GridBagConstraints gbc = new GridBagConstraints();
			gbc.anchor = GridBagConstraints.CENTER;
			gbc.insets = Cool3DEditor.normalInsets;
			gbc.gridwidth = 1;

			// first row
			gbc.gridy = 0;
			gbc.gridx = 0;
			b.add(editor.CONTROL_BUTTON1, gbc);
			gbc.gridx = 1;
			b.add(editor.CONTROL_BUTTON2, gbc);
			gbc.gridx = 2;
			b.add(editor.CONTROL_BUTTON3, gbc);

			// second row
			gbc.gridy++;
			gbc.gridx = 0;
			b.add(editor.CONTROL_BUTTON4, gbc);
			gbc.gridx = 2;
			b.add(editor.CONTROL_BUTTON6, gbc);

			// third row
			gbc.gridy++;
			gbc.gridx = 0;
			b.add(editor.CONTROL_BUTTON7, gbc);
			gbc.gridx = 1;
			b.add(editor.CONTROL_BUTTON8, gbc);
			gbc.gridx = 2;
			b.add(editor.CONTROL_BUTTON9, gbc);

			return b;
		}

		/**
		 * Selects the toggle whose constant is the same object as editor.shape. If none matches,
		 * no toggle starts selected.
		 */
		private void setupShapeButtons() {
			if (editor.shape == CUBE)
				editor.CUBE_BUTTON.setSelected(true);
			if (editor.shape == SPHERE)
				editor.SPHERE_BUTTON.setSelected(true);
			if (editor.shape == CONE)
				editor.CONE_BUTTON.setSelected(true);
			if (editor.shape == PYRAMID)
				editor.PYRAMID_BUTTON.setSelected(true);
			if (editor.shape == GEM)
				editor.GEM_BUTTON.setSelected(true);
			if (editor.shape == CYLINDER)
				editor.CYLINDER_BUTTON.setSelected(true);
		}
	}

	/**
	 * Returns a JPanel for doing this filter's configuration. This panel
	 * should not be null (but it certainly can be a blank panel).
	 * 
	 * @return a JPanel appropriate for configuring this filter.
	 */
	public JPanel getPanel() {
		// The panel is built once in the constructor, so every call returns the same instance.
		return simplePanel;
	}

	/**
	 * This method is called whenever the underlying values change (probably
	 * because a new ImageFilter has been set.
	 */
	public void updatePanel() {
		simplePanel.updatePanel();
	}

	/**
	 * Connects the ImageFilter to this ImageFilterEditor
	 * 
	 * @param filter
	 *            a filter conforming to the class connected to this editor
	 */
	public void setImageFilter(ImageFilter filter) {
		// The panel reads editor.filter on each event, so after this swap later button actions go
		// to the new filter. A null argument fails the instanceof test and reaches
		// filter.getName(), which throws NullPointerException instead.
		if (filter instanceof Cool3D)
			this.filter = (Cool3D) filter;
		else
			throw new IllegalArgumentException(
					"Trying to set an unknown ImageFilter: " + filter.getName());

	}

}
