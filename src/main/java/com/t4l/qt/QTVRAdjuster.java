/*
 * Imports a QuickTime VR object as if it were a movie by panning it through a full circle over
 * time. getInterestingTimes opens a modal VRDialog, which writes frame rate, starting angle, loop
 * period, loop count and direction into this adjuster's fields when OK is pressed. From those
 * fields it builds one time per frame. adjustMovie is then called with the progress through the
 * movie and sets the pan angle in proportion to it. Until the dialog has been confirmed, the field
 * defaults apply: 24 fps, one loop, 0 degrees and a 60 s period.
 */
package com.t4l.qt;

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

public class QTVRAdjuster implements QTMovieAdjuster {
        QTVRInstance qtvr;
        /**
         * Direction of the pan: 1 when Left is chosen and -1 when Right is chosen, which reverses
         * the sign of the swept angle.
         */
        int multiplier=1;
        /**
         * Created on the first doDialog call and reused afterwards, so the controls keep their
         * last settings.
         */
        VRDialog dialog=null;
        /**
         * Pan angle in degrees at the start of the movie, taken from the 0 to 360 slider.
         */
        float startingAngle=0;
        // the number of times the movie must loop
        int loopCount=1;
        /**
         * Frames per second, from 1 to 30. It sets both how many times are listed and their
         * spacing.
         */
        int fps=24;
        // time to complete one repetition, in seconds
        float period= 1*60;

        /**
         * The settings fields start at their defaults and change only when the dialog's OK button
         * is pressed.
         */
        public QTVRAdjuster(QTVRInstance q) {
                qtvr=q;
        }

        /**
         * Opens the dialog first, then gives one time per frame; for example, 24 fps, 2 loops and
         * a 60 s period give 2880 times.
         */
        public List getInterestingTimes(int scale, int duration) {
                // ask user the parameters to the vr video draw
                doDialog(null);

                List v = new Vector();

                // The bound is a float product because period is a float, so the count is fps
                // times loopCount times period, rounded up when it is not whole.
                for (int a=0; a < fps*loopCount*period; a++) {
                        // Frame a is placed at a/fps seconds in the given time scale, rounded to
                        // the nearest unit. With scale 600 and 24 fps, frames fall 25 units apart,
                        // so frame 3 gives 75.
                        int p = (int) ((float) a*scale/fps+.5f);
                        v.add(new Integer(p));
                }

                return v;
        }

        public void adjustMovie(MovieController mc, Movie m, int ticks, int totalTicks, int timeScale) throws Exception {
                // pan in proportion to the progress through the movie
                float p = (float) ticks/totalTicks;
                // The angle sweeps 360 degrees per loop over the whole movie. With loopCount 2, a
                // 90 degree start and half the ticks done, Left gives 90 + 360 = 450 and Right
                // gives 90 - 360 = -270. ticks is cast to float before the division, so the result
                // is not truncated to 0.
                qtvr.setPanAngle(startingAngle+p*360*loopCount*multiplier);
                // Redraws the movie so the new pan angle is used in the frame that is captured for
                // these ticks.
                m.update();
        }

        protected void finalize() {
                if (dialog != null)
                        dialog.dispose();
        }

	/**
	 * The frame is used only when the dialog is first built; later calls reuse the existing
	 * dialog. Because the dialog is modal, this call blocks until OK or Cancel. After Cancel it
	 * ends with UserCancelledException, which getInterestingTimes passes on to its caller.
	 */
	public void doDialog(JFrame frame) {
                if (dialog == null) {
                        dialog = new VRDialog(this, frame);
                }
                dialog.show();
        }

        public int getMinimumAlpha() {
                return 255;
        }

        /**
         * Modal settings window. Its controls are copied into the owning adjuster only on OK, and
         * on OK the same values are also saved to roaming preferences for the next session.
         */
        static class VRDialog extends JDialog {
                JSlider fpsSlider, angleSlider, periodSlider;
                JComboBox loopCount;
                JRadioButton rightButton, leftButton;
                JButton okButton, cancelButton;
                boolean cancelled;
                JLabel fpsLabel, angleLabel, periodLabel;
                final QTVRAdjuster adjuster;

                public VRDialog(QTVRAdjuster a, JFrame frame) {
                        super(frame, "QuickTime Object", true);
                        adjuster=a;

                        // Each slider overrides setValue so that its label is rewritten only when
                        // the value really changes. The labels are therefore created with text
                        // that already matches the constructor defaults.
                        fpsSlider = new JSlider(1,30,24) {
                                public void setValue(int i) {
                                        if (i!=getValue()) {
                                                if (i==1)
                                                        fpsLabel.setText("1 Frame Per Second");
                                                else
                                                        fpsLabel.setText(i+" Frames Per Second");

                                                super.setValue(i);
                                        }
                                }
                        };
                        angleSlider = new JSlider(0,360,0) {
                                public void setValue(int i) {
                                        if (i!=getValue()) {
                                                angleLabel.setText(i+" Degrees");

                                                super.setValue(i);
                                        }
                                }
                        };
                        periodSlider = new JSlider(1,10,1) {
                                public void setValue(int i) {
                                        if (i!=getValue()) {
                                                if (i==1)
                                                        periodLabel.setText("1 Minute Per Loop");
                                                else
                                                        periodLabel.setText(i+" Minutes Per Loop");

                                                super.setValue(i);
                                        }
                                }
                        };
                        loopCount = new JComboBox();
                        rightButton = new JRadioButton("Right");
                        leftButton = new JRadioButton("Left");
                        okButton = new JButton("OK");
                        cancelButton = new JButton("Cancel");
                        cancelled=false;

                        // This text must match the slider default of 24, because restoring a saved
                        // value of 24 leaves the label untouched.
                        fpsLabel = new JLabel("24 Frames Per Second");
                        angleLabel = new JLabel("0 Degrees");
                        periodLabel = new JLabel("1 Minute Per Loop");

                        JPanel p = new JPanel(new GridBagLayout());
                        JTextArea text = new JTextArea("The file you are importing is not actually a movie; it is a QuickTime object.  "+
                                "The following controls will import this object like a movie:",2,2);
                        text.setEditable(false);
                        text.setOpaque(false);
                        text.setLineWrap(true);
                        text.setWrapStyleWord(true);
                        fpsLabel.setFont(fpsLabel.getFont().deriveFont(12f));
                        // Both fonts are derived from fpsLabel's font, so all three value labels
                        // share one 12-point font.
                        periodLabel.setFont(fpsLabel.getFont().deriveFont(12f));
                        angleLabel.setFont(fpsLabel.getFont().deriveFont(12f));

                        GridBagConstraints gc0 = new GridBagConstraints();
                        gc0.gridx=0; gc0.gridy=0;
                        gc0.weightx=1;
                        gc0.weighty=0;
                        gc0.fill=GridBagConstraints.HORIZONTAL;
                        gc0.insets = new Insets(4,4,4,4);
                        gc0.anchor=GridBagConstraints.CENTER;
                        gc0.gridwidth=2;
                        p.add(text, gc0);
                        gc0.anchor=GridBagConstraints.EAST;
                        gc0.gridwidth=1;
                        gc0.weightx=0;
                        gc0.fill=GridBagConstraints.NONE;
                        gc0.gridy++;
                        JLabel lab = new JLabel("Frames Per Second:");
                        // The wrapped text area takes the plain label font, so the explanation
                        // looks like the rest of the dialog.
                        text.setFont(lab.getFont());
                        p.add(lab, gc0);
                        // Names in column 0 sit on rows 1, 3, 5, 7 and 8. The skipped rows leave
                        // room for the value labels that sit under the fps, angle and period
                        // sliders in column 1.
                        gc0.gridy++;
                        gc0.gridy++;
                        p.add(new JLabel("Starting Angle:"), gc0);
                        gc0.gridy++;
                        gc0.gridy++;
                        p.add(new JLabel("Loop Duration:"), gc0);
                        gc0.gridy++;
                        gc0.gridy++;
                        p.add(new JLabel("Total Loops:"), gc0);
                        gc0.gridy++;
                        p.add(new JLabel("Direction:"), gc0);

                        // Column 1 fills rows 1 to 8 in this order: fps slider, fps label, angle
                        // slider, angle label, period slider, period label, loop combo and
                        // direction buttons. The OK and Cancel row then spans both columns on row
                        // 9.
                        gc0.gridx=1; gc0.gridy=1;
                        gc0.anchor=GridBagConstraints.WEST;
                        p.add(fpsSlider, gc0);
                        gc0.gridy++;
                        p.add(fpsLabel, gc0);
                        gc0.gridy++;
                        p.add(angleSlider, gc0);
                        gc0.gridy++;
                        p.add(angleLabel, gc0);
                        gc0.gridy++;
                        p.add(periodSlider, gc0);
                        gc0.gridy++;
                        p.add(periodLabel, gc0);
                        gc0.gridy++;
                        p.add(loopCount, gc0);
                        gc0.gridy++;

                        JPanel p3 = new JPanel(new FlowLayout());
                        p3.add(leftButton);
                        p3.add(rightButton);
                        p.add(p3,gc0);

                        gc0.gridx=0;
                        gc0.gridy++;
                        gc0.gridwidth=2;
                        gc0.fill=GridBagConstraints.HORIZONTAL;
                        gc0.weightx=1;
                        gc0.weighty=0;
                        p3 = new JPanel(new FlowLayout());
                        p3.add(okButton);
                        p3.add(cancelButton);
                        p.add(p3, gc0);

                        Dimension size = new Dimension(100,20);
                        fpsSlider.setMinimumSize(size);
                        angleSlider.setMinimumSize(size);
                        periodSlider.setMinimumSize(size);
                        fpsSlider.setPreferredSize(size);
                        angleSlider.setPreferredSize(size);
                        periodSlider.setPreferredSize(size);

                        // Offers loop counts 1 to 10 as strings. The OK handler parses them back
                        // into numbers.
                        for (int i=0; i < 10; i++)
                                loopCount.addItem(""+(i+1));

                        okButton.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                        try {
                                                // If the selection cannot be parsed, the exception
                                                // is ignored and the adjuster keeps its previous
                                                // loop count.
                                                adjuster.loopCount=new Integer(VRDialog.this.loopCount.getSelectedItem().toString()).intValue();
                                        } catch (Exception e2) {}
                                        adjuster.fps=fpsSlider.getValue();
                                        adjuster.startingAngle=angleSlider.getValue();
                                        // The slider counts minutes and period holds seconds, so a
                                        // setting of 3 gives 180.
                                        adjuster.period=60*periodSlider.getValue();
                                        if (rightButton.isSelected())
                                                adjuster.multiplier=-1;
                                        else
                                                adjuster.multiplier=1;

                                        // save state for next time
                                        PreferenceManager.roaming.setBoolean("com.qt.QTVRAdjuster.directionIsRight", rightButton.isSelected());
                                        // The period is stored in seconds and divided by 60 when
                                        // it is restored. The loop count is not among the saved
                                        // values.
                                        PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.periodValue", 60*periodSlider.getValue());
                                        PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.angleValue", angleSlider.getValue());
                                        PreferenceManager.roaming.setInt("com.qt.QTVRAdjuster.fpsValue", fpsSlider.getValue());

                                        // Hiding the modal dialog lets the blocked show call
                                        // return to doDialog.
                                        hide();
                                }
                        });

                        cancelButton.addActionListener(new ActionListener() {
                                public void actionPerformed(ActionEvent e) {
                                        cancelled=true;
                                        hide();
                                }
                        });

                        ButtonGroup bg = new ButtonGroup();
                        bg.add(rightButton);
                        bg.add(leftButton);
                        // The group keeps the two direction buttons exclusive. Right is the
                        // default before any saved preference is applied.
                        rightButton.setSelected(true);

                        this.setContentPane(p);
                        okButton.setDefaultCapable(true);
                        this.getRootPane().setDefaultButton(okButton);
                        this.setLocationRelativeTo(null);

                        // restore user prefs
                        rightButton.setSelected(PreferenceManager.roaming.getBoolean("com.qt.QTVRAdjuster.directionIsRight", true));
                        // Restoring through setValue also updates the matching labels whenever the
                        // saved value differs from the default.
                        periodSlider.setValue(PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.periodValue", 1*60)/60);
                        angleSlider.setValue(PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.angleValue", 0));
                        fpsSlider.setValue(PreferenceManager.roaming.getInt("com.qt.QTVRAdjuster.fpsValue", 24));

                        // The dialog is packed after the saved values are applied, so its size
                        // fits the final label texts.
                        this.pack();
                }

                public void show() {
                        // For a modal dialog, super.show returns only after OK or Cancel hides it.
                        // The cancelled flag is checked only at that point.
                        super.show();
                        if (cancelled)
                                throw new UserCancelledException();
                }
        }
}
