/*
 * Builds a Swing control that plays, stops and seeks a QuickTime movie, with a play/stop button in
 * the left column and a Timeline spanning the right. Clicking the button switches the movie's rate
 * between 0 and 1, and dragging the timeline stops the movie and seeks it. A Runnable handed to
 * ActionManager copies the movie's position back onto the timeline and keeps the button label in
 * step with the rate. The shared adjustingTimeline counter keeps the updater's own timeline
 * changes from being treated as user seeks. Once the panel has been shown and is then hidden, the
 * updater disposes it.
 */
package com.t4l.audio;

import com.obberex.Timeline;
import com.t4l.action.ActionManager;
import com.t4l.prefs.PreferenceManager;

import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import quicktime.QTSession;
import quicktime.app.time.TaskAllMovies;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;

/**
 * A panel with a play/stop button and a timeline that controls a QuickTime movie.
 */
public class QTControllerTimeline extends JPanel {

    /**
     * Test entry point: a modal file dialog picks a movie, which is opened after QTSession.open()
     * and shown in a frame. Any failure is printed, and the frame is still packed and shown,
     * without the panel.
     */
    public static void main(String[] args) {
        PreferenceManager.initialize("Test.prefs", null);
        JFrame frame = new JFrame();
        FileDialog fileDialog = new FileDialog(frame);
        fileDialog.show();
        try {
            QTSession.open();

            QTFile qtFile = new QTFile(fileDialog.getDirectory() + File.separator + fileDialog.getFile());
            System.out.println(qtFile + " " + qtFile.exists());
            OpenMovieFile openMovieFile = OpenMovieFile.asRead(qtFile);
            Movie movie = Movie.fromFile(openMovieFile);
            QTControllerTimeline qtl = new QTControllerTimeline(movie);
            frame.getContentPane().add(qtl);
        } catch (Exception e) {
            e.printStackTrace();
        }

        frame.pack();
        frame.setVisible(true);
    }

    Movie movie;

    JButton play = new JButton(AudioUtilities.strings.get("QTControllerTimeline.StartButton"));

    Timeline timeline;

    JLabel label = new JLabel();

    public void dispose() {
        ActionManager.stopRunnable(updater);
        movie = null;
    }

    public QTControllerTimeline(Movie movie) {
        this.movie = movie;
        timeline = new Timeline(1, 100, 5, 25, 25);
        // Keeps the timeline's own preferred height but fixes its preferred width at 200 pixels.
        timeline.setPreferredSize(new Dimension(200, timeline.getPreferredSize().height));
        setLayout(new GridBagLayout());
        // The button spans two rows in column 0 with no horizontal weight, so column 1, the
        // timeline, takes all the extra width.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 0;
        c.weighty = 1;
        c.gridheight = 2;
        add(play, c);
        play.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {

                    Movie movie = QTControllerTimeline.this.movie;
                    if (movie.getRate() == 0) {
                        // A stopped movie that sits at its end is rewound to 0 first, so Play
                        // starts it again rather than leaving it at the end with nothing to play.
                        if (movie.getTime() == movie.getDuration()) {
                            movie.setTimeValue(0);
                        }
                        movie.setRate(1f);
                        play.setText(AudioUtilities.strings.get("QTControllerTimeline.StopButton"));
                        play.setToolTipText(AudioUtilities.strings.get("QTControllerTimeline.StopButtonTip"));
                    } else {
                        movie.setRate(0);
                        play.setText(AudioUtilities.strings.get("QTControllerTimeline.PlayButton"));
                        play.setToolTipText(AudioUtilities.strings.get("QTControllerTimeline.PlayButtonTip"));
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });

        c.gridx++;
        c.weightx = 1;
        c.weighty = 1;
        c.gridheight = 1;
        add(timeline, c);

        c.gridy++;
        c.anchor = GridBagConstraints.EAST;
        c.weightx = 0;
        timeline.setTimeIndicator(label);

        timeline.addChangeListener(new ChangeListener() {

            public void stateChanged(ChangeEvent e) {
                // Ignored while the updater is moving the timeline; otherwise each refresh would
                // stop the movie and seek it to the rounded index.
                if (adjustingTimeline > 0) return;
                try {
                    Movie movie = QTControllerTimeline.this.movie;
                    movie.stop();
                    // Maps the tick index to movie time. Index 50 of 100 ticks gives p = 0.5, and
                    // a duration of 6000 gives a time value of 3000. The movie is stopped before
                    // the seek.
                    float p = (float) timeline.getIndex() / (float) timeline.getTotalTicks();
                    movie.setTimeValue((int) (movie.getDuration() * p));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });

        timeline.setSelectable(false);
        // Field initializers run before this constructor body, so updater and adjustingTimeline
        // already exist when the updater is scheduled here.
        TaskAllMovies.addMovieAndStart();
        ActionManager.scheduleTimedRunnable(updater, 100);
    }

    boolean hasShown = false;

    Runnable updater = new Runnable() {

        public void run() {
            // hasShown keeps the panel alive until it has first appeared; after that, being hidden
            // ends the updater through dispose.
            if (!isShowing() && hasShown) {
                dispose();
                return;
            }
            if (isShowing()) hasShown = true;
            adjustingTimeline++;
            try {/*So the listeners don't respond to the slider*/
                Movie movie = QTControllerTimeline.this.movie;
                float p = (float) movie.getTime() / (float) movie.getDuration();
                // The reverse of the seek mapping: time 3000 of 6000 gives p = 0.5, which becomes
                // index 50 on a 100-tick timeline. The index is left alone while the user is
                // dragging.
                int i = (int) (p * timeline.getTotalTicks());
                if (!timeline.isValueAdjusting()) {
                    timeline.setIndex(i);
                }

                // A movie that has reached its end with a nonzero rate is set to rate 0, so the
                // button below shows Play.
                if (movie.getTime() == movie.getDuration() && movie.getRate() != 0) {
                    movie.setRate(0f);
                }

                float rate = movie.getRate();

                if (rate == 0) {
                    play.setText(AudioUtilities.strings.get("QTControllerTimeline.PlayButton"));
                    play.setToolTipText(AudioUtilities.strings.get("QTControllerTimeline.PlayButtonTip"));
                } else {
                    play.setText(AudioUtilities.strings.get("QTControllerTimeline.StopButton"));
                    play.setToolTipText(AudioUtilities.strings.get("QTControllerTimeline.StopButtonTip"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Decremented in finally, so an exception cannot leave the counter raised and the
                // change listener muted for good.
                adjustingTimeline--;
            }
        }

    };

    /**
     * Counts updater runs that are currently changing the timeline; the change listener only seeks
     * when it is 0.
     */
    private int adjustingTimeline = 0;
}
