/*
 * Turns a QuickTime VR object into a sequence of movie frames by turning its pan angle over time.
 * A modal dialog, made once by doDialog and then reused, collects frame rate, starting angle,
 * minutes per loop, loop count and direction. On OK it writes these into this adjuster's fields
 * and saves most of them to roaming preferences; Cancel makes show throw UserCancelledException.
 * getInterestingTimes runs that dialog and then lists frame times from the settings, and
 * adjustMovie maps each tick position to a pan angle. Until OK is pressed, the field defaults are
 * used.
 */
package com.obberex.qt;

import com.t4l.UserCancelledException;
import com.t4l.prefs.PreferenceManager;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextArea;

import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.vr.QTVRInstance;

/** An animation adjuster that can manipulate QTVRInstance objects within Java.
 */
public class QTVRAdjuster implements QTMovieAdjuster {
    QTVRInstance qtvr;
    /**
     * Direction sign that multiplies the sweep in adjustMovie: -1 when Right is chosen, 1 for
     * Left.
     */
    int multiplier = 1;
    /**
     * Created lazily by doDialog and kept, so a later call shows the same dialog with its last
     * values.
     */
    VRDialog dialog = null;
    /**
     * Pan angle in degrees at tick 0, taken from the 0 to 360 angle slider.
     */
    float startingAngle = 0;
    int loopCount = 1;
    /**
     * Frame rate chosen in the dialog; the fps parameter of getInterestingTimes shadows this
     * field, so that method uses this.fps for it.
     */
    int fps = 24;
    /**
     * Seconds per loop: OK stores 60 times the minutes slider, so 1 to 10 minutes give 60 to 600.
     */
    float period = 60;
    
    public QTVRAdjuster(QTVRInstance qtvr) {
        this.qtvr = qtvr;
    }
    
    public List getInterestingTimes(int fps, int totalTicks) {
    	// Blocks on the modal dialog; if the user cancels, UserCancelledException propagates and
    	// no list is built.
    	doDialog(null);
    	
    	Vector v = new Vector();
    	// Frame count is this.fps × loops × period; e.g. 24 fps, 2 loops, 60 s gives 2880 frames.
    	for(int a = 0; a<(this.fps * loopCount * period); a++) {
    		float b = a;
    		// Rescales index a from the dialog rate to the caller's fps and rounds half up with
    		// +.5 before the int cast; e.g. caller fps 30, dialog fps 24, a=5 gives
    		// 150/24+.5=6.75, so 6.
    		float c = (float)b * (float)fps / (float)this.fps+.5f;
    		int d = (int)c;
    		
    		// Neighbouring indices can give the same value when the caller's fps is below the
    		// dialog's; e.g. 12 against 24 maps both a=1 and a=2 to 1.
    		v.add(new Integer(d));
    	}
    	
    	return v;
    }
    
    /** @see com.obberex.qt.QTMovieAdjuster#adjustMovie(quicktime.std.movies.MovieController, quicktime.std.movies.Movie, int, int, int) */
    public void adjustMovie(MovieController controller, Movie m, int ticks, int totalTicks, int fps) throws Exception {
        float progress = (float)ticks / (float)totalTicks;
        
        // Each loop is a full 360 degrees; e.g. tick 50 of 100 with 2 loops and Right (-1) gives
        // theta -360.
        float theta = (float)(progress * 360 * loopCount * multiplier);
        // With a starting angle of 90, that example sets -270; the sum is not wrapped into 0 to
        // 360 here.
        qtvr.setPanAngle(startingAngle + theta);
        m.update();
    }
    
    /**
     * Disposes the dialog's window when this adjuster is garbage-collected, if a dialog was ever
     * made.
     */
    protected void finalize() {
        if(dialog!=null) {
            dialog.dispose();
        }
    }
    
    /**
     * The frame is used only when the dialog is first created, as its owner; later calls ignore
     * it.
     */
    public void doDialog(JFrame frame) {
        if(dialog==null) dialog = new VRDialog(this, frame);
        dialog.show();
    }

	/** @see com.obberex.qt.QTMovieAdjuster#getMinimumAlpha() */
	public int getMinimumAlpha() {
		// 0xff is the largest 8-bit alpha value.
		return 0xff;
	}
    
    static class VRDialog extends JDialog{
        JSlider fpsSlider;
        JSlider angleSlider;
        JSlider periodSlider;
        JComboBox loopCount;
        
        JRadioButton rightButton;
        JRadioButton leftButton;
        
        JButton okButton;
        JButton cancelButton;
        
        /**
         * Set only by Cancel and never reset, so after one cancel each later show of this dialog
         * throws too.
         */
        boolean cancelled;
        
        JLabel fpsLabel;
        JLabel angleLabel;
        JLabel periodLabel;
        
        final QTVRAdjuster adjuster;
        public VRDialog(QTVRAdjuster adj, JFrame frame) {
            // Modal, so show blocks until a button listener calls hide.
            super(frame, "QuickTime Object", true);
            adjuster = adj;
            
            // setValue is overridden to keep the value label in step. The labels are created
            // further down, so setValue must not be called before they exist; this is why
            // preference values are applied near the end of the constructor.
            fpsSlider = new JSlider(1, 30, 24) {
                public void setValue(int j) {
                    if(j==getValue()) return;
                    if(j==1) fpsLabel.setText("1 Frame Per Second");
                    else fpsLabel.setText(new Integer(j) + " Frames Per Second");
                    super.setValue(j);
                }
            };

            angleSlider = new JSlider(0, 360, 0) {
                public void setValue(int j) {
                    if(j==getValue()) return;
                    angleLabel.setText(new Integer(j) + " Degrees");
                    super.setValue(j);
                }
            };

            // Minutes per loop, 1 to 10, turned into seconds when stored.
            periodSlider = new JSlider(1, 10, 1) {
                public void setValue(int j) {
                    if(j==getValue()) return;
                    if(j==1) periodLabel.setText("1 Minute Per Loop");
                    else periodLabel.setText(new Integer(j) + " Minutes Per Loop");
                    super.setValue(j);
                }
            };
            
            loopCount = new JComboBox();
            
            rightButton = new JRadioButton("Right");
            leftButton = new JRadioButton("Left");
            
            okButton = new JButton("OK");
            cancelButton = new JButton("Cancel");
            cancelled = false;
            
            // Starting texts match the sliders' starting values, because the early return in
            // setValue leaves a label untouched when a preference equals that value.
            fpsLabel = new JLabel("24 Frames Per Second");
            angleLabel = new JLabel("0 Degrees");
            periodLabel = new JLabel("1 Minute Per Loop");
            
            JPanel content = new JPanel(new GridBagLayout());
            
            JTextArea ta = new JTextArea("The file you are importing is not actually a movie; it is a QuickTime object.  The following controls will import this object like a movie:", 2, 2);
            ta.setEditable(false);
            ta.setOpaque(false);
            ta.setLineWrap(true);
            ta.setWrapStyleWord(true);
            // The angle and period labels copy the fps label's font at 12 points, so all three
            // value labels match.
            fpsLabel.setFont(fpsLabel.getFont().deriveFont(12.0f));
            periodLabel.setFont(fpsLabel.getFont().deriveFont(12.0f));
            angleLabel.setFont(fpsLabel.getFont().deriveFont(12.0f));
            
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1;
            c.weighty = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(4, 4, 4, 4);
            c.anchor = GridBagConstraints.CENTER;
            c.gridwidth = 2;
            content.add(ta, c);
            
            c.anchor = GridBagConstraints.EAST;
            c.gridwidth = 1;
            c.weightx = 0;
            c.fill = GridBagConstraints.NONE;
            c.gridy++;
            JLabel label = new JLabel("Frames Per Second:");
            // The intro text takes the label font so it looks like the other labels.
            ta.setFont(label.getFont());
            content.add(label, c);
            // Rows 2, 4 and 6 stay empty in column 0, because column 1 puts each slider's value
            // label there, under its slider.
            c.gridy++;
            
            c.gridy++;
            content.add(new JLabel("Starting Angle:"), c);
            c.gridy++;

            c.gridy++;
            content.add(new JLabel("Loop Duration:"), c);
            c.gridy++;

            c.gridy++;
            content.add(new JLabel("Total Loops:"), c);
            c.gridy++;
            
            // No increment first, so Direction goes on row 8, right after Total Loops on row 7.
            content.add(new JLabel("Direction:"), c);

            // Column 1 is filled from row 1 down: slider then label for each setting, then the
            // combo box on row 7 and the direction buttons on row 8.
            c.gridx = 1;
            c.gridy = 1;
            c.anchor = GridBagConstraints.WEST;
            content.add(fpsSlider, c);
            c.gridy++;
            
            content.add(fpsLabel, c);
            c.gridy++;
            
            content.add(angleSlider, c);
            c.gridy++;
            
            content.add(angleLabel, c);
            c.gridy++;
            
            content.add(periodSlider, c);
            c.gridy++;

            content.add(periodLabel, c);
            c.gridy++;

            content.add(loopCount, c);
            c.gridy++;

            JPanel buttonPanel = new JPanel(new FlowLayout());
            buttonPanel.add(leftButton);
            buttonPanel.add(rightButton);
            content.add(buttonPanel, c);
            
            // OK and Cancel go on row 9, spanning both columns.
            c.gridx = 0;
            c.gridy++;
            c.gridwidth = 2;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            c.weighty = 0;
            buttonPanel = new JPanel(new FlowLayout());
            buttonPanel.add(okButton);
            buttonPanel.add(cancelButton);
            content.add(buttonPanel, c);
            
            Dimension d = new Dimension(100, 20);
            fpsSlider.setMinimumSize(d);
            angleSlider.setMinimumSize(d);
            periodSlider.setMinimumSize(d);

            fpsSlider.setPreferredSize(d);
            angleSlider.setPreferredSize(d);
            periodSlider.setPreferredSize(d);
            
            // Items are the strings "1" to "10"; OK parses the chosen one back into an int.
            for(int a = 0; a<10; a++) {
                loopCount.addItem(""+(a+1));
            }
            
            okButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        try {
                            // A failed parse is swallowed, leaving the previous loopCount in
                            // place.
                            adjuster.loopCount = new Integer(loopCount.getSelectedItem().toString()).intValue();
                        } catch (Exception e) {
                            
                        }
                        
                        adjuster.fps = fpsSlider.getValue();
                        adjuster.startingAngle = angleSlider.getValue();
                        // Minutes to seconds, e.g. slider 3 gives 180.
                        adjuster.period = 60 *  periodSlider.getValue();
                        
                        if(rightButton.isSelected()) {
                        	adjuster.multiplier = -1;
                        } else {
                        	adjuster.multiplier = 1;
                        }
                        
                        // Period is saved in seconds and divided by 60 when read back; the loop
                        // count is not saved.
                        PreferenceManager.roaming.setBoolean("com.qt.QTVRAdjuster.directionIsRight", rightButton.isSelected());
                        PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.periodValue", periodSlider.getValue()*60);
                        PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.angleValue", angleSlider.getValue());
                        PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.fpsValue", fpsSlider.getValue());

                        // Hiding ends the modal show call in progress.
                        VRDialog.this.hide();
                    }
                }
            );

            cancelButton.addActionListener(
                new ActionListener() {
                    public void actionPerformed(ActionEvent evt) {
                        // Set before hide so the check in show sees it once the modal call
                        // returns.
                        cancelled = true;
                        VRDialog.this.hide();
                    }
                }
            );
            
            ButtonGroup bg = new ButtonGroup();
            bg.add(rightButton);
            bg.add(leftButton);
            rightButton.setSelected(true);
            
            setContentPane(content);
            okButton.setDefaultCapable(true);
            getRootPane().setDefaultButton(okButton);
            
            setLocationRelativeTo(null);
            
            // With no saved values, the defaults give Right, 1 minute per loop, 0 degrees and 24
            // fps.
            rightButton.setSelected(PreferenceManager.roaming.getBoolean("com.qt.QTVRAdjuster.directionIsRight", true));
            periodSlider.setValue(PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.periodValue", 60) / 60);
            angleSlider.setValue(PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.angleValue", 0));
            fpsSlider.setValue(PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.fpsValue", 24));
            
            pack();
        }
        
        public void show() {
            super.show();
            // Turns a cancel into an exception for the caller of show, such as doDialog and so
            // getInterestingTimes.
            if(cancelled) throw new UserCancelledException();
        }
    }

}
