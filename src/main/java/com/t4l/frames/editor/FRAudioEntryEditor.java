/*
 * Edits a single audio entry of a document through a side panel and through object-menu items.
 * SimplePanel builds the Swing widgets, fills them from the current entry in updatePanel, and
 * passes user actions (duration, loop or stretch, trim, restore, preview) to the outer editor.
 * Preview playback runs as a Job on the static audioController, and playListener moves the mini
 * timeline's cursor through a LinearFunction that maps progress from 0 to 1 onto the played
 * interval. The two counters adjusting and adjustingTimeline mute listeners while the code changes
 * widgets itself. restore runs a chain of document actions and waits for each one to finish before
 * starting the next.
 */
package com.t4l.frames.editor;

import com.t4l.action.Action;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.action.ChangeAudioEntryAction;
import com.t4l.audio.action.ChangeFileAudioEntryAction;
import com.t4l.doc.DocumentEditor;
import com.t4l.editor.AudioEntryEditor;
import com.t4l.editor.Editor;
import com.t4l.event.ProgressEvent;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.image.ImageUtilities;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.math.LinearFunction;
import com.t4l.swing.FloatPanel;
import com.t4l.swing.JTimeline;
import com.t4l.swing.SaveablePanel;
import com.t4l.swing.timeline.SimpleTimelineTrack;
import com.t4l.util.Strings;
import com.t4l.util.WatchableVector;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Field order matters here: strings is declared before panel, so it is set before the SimplePanel
 * constructor reads editor.strings. frw is assigned only after both initializers have run, so the
 * panel constructor may use frw only inside listeners.
 */
public class FRAudioEntryEditor extends AudioEntryEditor {
    /**
     * Holds the widgets, listeners and preview state for the entry being shown; updatePanel
     * refreshes it, and playingEntry being non-null means a preview is running.
     */
    static class SimplePanel extends JPanel {
        WatchableVector timelineTracks;
        JTimeline timeline;
        JLabel fileLabel;
        JLabel origDurationLabel;
        FloatPanel duration;
        JButton playButton;
        JButton cutButton;
        JLabel startTimeLabel;
        JLabel startTime;
        JButton resetButton;
        SimpleTimelineTrack track;
        JRadioButton loopButton;
        JRadioButton stretchButton;
        final FRAudioEntryEditor editor;

        public SimplePanel(final FRAudioEntryEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;

            this.timelineTracks = new WatchableVector();
            this.fileLabel = new JLabel(editor.strings.get("AUDIO_FILENAME"));
            this.origDurationLabel = new JLabel();
            this.duration = new FloatPanel(6, 0.1f, 10000f);
            this.playButton = new JButton(editor.strings.get("AUDIO_PLAY"));
            this.cutButton = new JButton(editor.strings.get("AUDIO_TRIM"));
            this.startTimeLabel = new JLabel(editor.strings.get("AUDIO_START_TIME"));
            this.startTime = new JLabel("");
            this.resetButton = new JButton(editor.strings.get("AUDIO_RESTORE"));
            this.track = new SimpleTimelineTrack();
            // Loop starts selected, but updatePanel overwrites both radio buttons from the entry's
            // isLooping.
            this.loopButton = new JRadioButton(editor.strings.get("AUDIO_LOOP"), true);
            this.stretchButton = new JRadioButton(editor.strings.get("AUDIO_SHRINK_STRETCH"), false);

            // Stop the preview when the main window starts playing.
            this.playbackListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    String t = e.getActionCommand();
                    if(t.equals("play"))
                        editor.stopPlaying();
                }
            };

            // Ignored while adjusting is above zero, so the setFloat calls inside updatePanel are
            // not written back to the entry as user edits.
            this.durationListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    if(adjusting > 0)
                        return;
                    editor.setDuration(duration.getFloat());
                }
            };

            // Follows the playback progress with the timeline's selected time.
            this.playListener = new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    // Every event is cast to ProgressEvent. When playback has not finished, the
                    // progress is mapped through function, so for a 2 to 6 second interval a
                    // progress of 0.5 puts the cursor at 4 seconds.
                    if(((ProgressEvent) e).isFinished()) {
                        editor.stopPlaying();
                    } else {
                        float progress = (float) ((ProgressEvent) e).getProgress();
                        // The counter tells timelineListener that this cursor move comes from
                        // playback, so it does not stop the preview it is following.
                        adjustingTimeline++;
                        timeline.setSelectedTime(function.evaluate(progress));
                        adjustingTimeline--;
                    }
                }
            };

            this.timelineListener = new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent e) {
                    // Only a selected-time change made while a preview runs, and not made by
                    // playListener, stops playback. Every property change still refreshes the Trim
                    // button's enabled state.
                    if(e.getPropertyName().equals("selected time") && (adjustingTimeline == 0) && (playingEntry != null)) {
                        if(editor.frw.controller.isPlaying()) {
                            editor.frw.controller.stop();
                            try {
                                // After stopping the main window's playback it pauses 20 ms, or
                                // yields if the sleep is interrupted, before stopping the preview.
                                Thread.sleep(20);
                            } catch(Exception ex) {
                                Thread.yield();
                            }
                        }
                        editor.stopPlaying();
                    }
                    updateButtons();
                }
            };

            // Shared by both radio buttons, and ignored while adjusting. Any running preview is
            // stopped, and the mode changes only when the clicked button ends up selected.
            this.loopListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if(adjusting > 0)
                        return;
                    Object src = e.getSource();
                    editor.stopPlaying();
                    if((src == loopButton) && loopButton.isSelected())
                        editor.setLooping(true);
                    else if((src == stretchButton) && stretchButton.isSelected())
                        editor.setLooping(false);
                }
            };

            // Setup the editor panel.

            timelineTracks.add(track);
            timeline = new JTimeline(timelineTracks, 0, 24, null, null);
            // Time selection lets the user drag a range that trim and the play button then use.
            timeline.setTimeSelectionEnabled(true);
            timeline.addKeyListener(new KeyListener() {
                public void keyPressed(KeyEvent e) {
                    // Delete or Backspace on the timeline trims the selected range, the same as
                    // the Trim button.
                    if((e.getKeyCode() == KeyEvent.VK_DELETE) || (e.getKeyCode() == KeyEvent.VK_BACK_SPACE))
                        trim();
                }

                public void keyReleased(KeyEvent e) {
                }

                public void keyTyped(KeyEvent e) {
                }
            });

            // The main panel is one GridBag grid; a gridwidth of 0 equals
            // GridBagConstraints.REMAINDER, so the header and the separators span the full row.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.insets = normalInsets;
            c.weightx = 1f;
            c.weighty = 0.0f;
            c.anchor = GridBagConstraints.CENTER;
            c.gridwidth = 0;

            JLabel header = new JLabel(editor.strings.get("AUDIO_OPTIONS"));
            header.setFont(header.getFont().deriveFont(15f));
            this.add(header, c);

            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            this.add(new JSeparator(), c);

            c.gridy++;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 0f;
            c.weighty = 1f;
            c.gridwidth = 0;
            this.add(fileLabel, c);

            c.gridy++;
            c.insets = indentInsets;

            c.gridwidth = 1;
            c.fill = GridBagConstraints.NONE;

            // gridy was already raised at 190, so one row index stays empty; GridBagLayout gives
            // an empty row no height.
            c.gridy++;
            // Label and value pairs: labels sit right-aligned in column 0 with indentInsets, and
            // values sit left-aligned in column 1, which takes the extra width.
            c.anchor = GridBagConstraints.EAST;
            c.weightx = 0f;
            c.gridx = 0;
            this.add(new JLabel(editor.strings.get("AUDIO_DURATION")), c);

            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 1f;
            c.insets = normalInsets;
            this.add(origDurationLabel, c);

            c.gridy++;
            c.anchor = GridBagConstraints.EAST;
            c.weightx = 0f;
            c.gridx = 0;
            c.insets = indentInsets;
            this.add(startTimeLabel, c);

            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 1f;
            c.insets = normalInsets;
            this.add(startTime, c);

            c.gridy++;
            c.anchor = GridBagConstraints.EAST;
            c.weightx = 0f;
            c.gridx = 0;
            c.insets = indentInsets;
            this.add(new JLabel(editor.strings.get("AUDIO_PLAYBACK")), c);

            c.gridx++;
            c.anchor = GridBagConstraints.WEST;
            c.weightx = 1f;
            c.insets = normalInsets;
            this.add(duration, c);


            c.gridy++;
            c.insets = normalInsets;
            c.gridx = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridwidth = GridBagConstraints.REMAINDER;
            // The loop and stretch radio buttons go into this nested panel, which spans both
            // columns.
            JPanel buttons = new JPanel(new GridBagLayout());
            this.add(buttons, c);

            c.gridy++;
            this.add(new JSeparator(), c);

            c.gridy++;
            this.add(this.timeline, c);

            c.gridy++;
            JPanel buttons2 = new JPanel(new GridBagLayout());
            this.add(buttons2, c);

            c.gridy++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1f;
            c.gridwidth = GridBagConstraints.REMAINDER;
            this.add(new JSeparator(), c);

            c.fill = GridBagConstraints.NONE;
            c.gridy++;
            this.add(this.resetButton, c);


            // The same constraints object is reused for the nested panels, so gridx and gridy are
            // reset because they address that inner grid.
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1f;
            c.weighty = 1f;
            c.anchor = GridBagConstraints.WEST;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(0, 0, 0, 6);
            c.gridwidth = 1;
            buttons.add(loopButton, c);

            c.gridx++;
            buttons.add(stretchButton, c);

            // The group keeps loop and stretch mutually exclusive.
            ButtonGroup bg = new ButtonGroup();
            bg.add(loopButton);
            bg.add(stretchButton);

            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1f;
            c.weighty = 1f;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(0, 0, 0, 5);

            buttons2.add(this.playButton, c);

            c.gridx++;
            buttons2.add(this.cutButton, c);


            cutButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    trim();
                }
            });

            resetButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    editor.restore();
                }
            });

            playButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    final AudioEntry entry = editor.getAudioEntry();

                    // The button toggles: a running preview is stopped, and otherwise a play
                    // interval, a start time and a rate are worked out from the timeline.
                    if(playingEntry != null) {
                        editor.stopPlaying();
                    } else {
                        // The main window's playback is stopped first so it does not play over the
                        // preview.
                        if(editor.frw.controller.isPlaying()) {
                            editor.frw.controller.stop();
                            try {
                                Thread.sleep(20);
                            } catch(Exception ex) {
                                Thread.yield();
                            }
                        }
                        playButton.setText(editor.strings.get("AUDIO_STOP"));
                        // playingEntry is set before the job is queued; the other listeners test
                        // it to see whether a preview is running.
                        playingEntry = entry;

                        float rate;
                        double intervalStart, intervalEnd, startTime;


                        // Looping plays at rate 1. A selection under 0.1 s counts as a single
                        // point and plays from the cursor to the natural end, and a cursor within
                        // 0.1 s of the end restarts at 0. For a 10 s clip with the cursor at 9.95,
                        // it plays 0 to 10.
                        if(entry.isLooping()) {
                            rate = 1f;
                            if(Math.abs(timeline.getSelectionEndTime() - timeline.getSelectionStartTime()) < 0.1) {
                                if(Math.abs(entry.getNaturalDuration() - timeline.getSelectedTime()) < 0.1) {
                                    intervalStart = 0d;
                                    startTime = 0d;
                                } else {
                                    intervalStart = timeline.getSelectedTime();
                                    startTime = timeline.getSelectedTime();
                                }
                                intervalEnd = entry.getNaturalDuration();
                            } else {
                                intervalStart = Math.min(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
                                intervalEnd = Math.max(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
                                startTime = timeline.getSelectedTime();
                            }
                        } else {
                            // Stretch mode plays at natural duration divided by duration, so a 10
                            // s clip stretched to 20 s plays at rate 0.5. The point rule is the
                            // same as for looping.
                            rate = (float) (entry.getNaturalDuration() / entry.getDuration());
                            if(Math.abs(timeline.getSelectionEndTime() - timeline.getSelectionStartTime()) < 0.1) {
                                if(Math.abs(entry.getNaturalDuration() - timeline.getSelectedTime()) < 0.1) {
                                    intervalStart = 0d;
                                    startTime = 0d;
                                } else {
                                    intervalStart = timeline.getSelectedTime();
                                    startTime = timeline.getSelectedTime();
                                }
                                intervalEnd = entry.getNaturalDuration();
                            } else {
                                double t1 = Math.min(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
                                double t2 = Math.max(timeline.getSelectionEndTime(), timeline.getSelectionStartTime());
                                // With a cursor at the range end, the whole range plays from its
                                // start. Otherwise, with range 2 to 6 and the cursor at 4, the
                                // interval is 4 to 6 and playback starts at 4.
                                if(Math.abs(timeline.getSelectedTime() - t2) < 0.001) {
                                    intervalStart = t1;
                                    intervalEnd = t2;
                                    startTime = t1;
                                } else {
                                    intervalStart = Math.max(timeline.getSelectedTime(), t1);
                                    intervalEnd = Math.max(timeline.getSelectedTime(), t2);
                                    startTime = timeline.getSelectedTime();
                                }
                            }
                        }

                        // The bounds are ordered again, and function maps progress 0 to realStart
                        // and 1 to realEnd; for 2 to 6, a progress of 0.25 maps to 3.
                        final float realStart = (float) Math.min(intervalStart, intervalEnd);
                        final float realEnd = (float) Math.max(intervalStart, intervalEnd);
                        function = new LinearFunction(0d, realStart, 1d, realEnd);
                        final double startTimeFinal = startTime;
                        final float rateFinal = rate;

                        // Playback is queued at priority 50 on the shared audioController so it
                        // runs outside the event handler; progress reports arrive at playListener.
                        Job job = new Job() {
                            public int getPriority() {
                                return 50;
                            }

                            public void run() {
                                // This reads editor.getAudioEntry() when the job runs, not the
                                // entry captured when the button was clicked.
                                AudioUtilities.playClip(editor.getAudioEntry(), startTimeFinal, realStart, realEnd, rateFinal, playListener);
                            }
                        };

                        audioController.addJob(job);
                    }
                }
            });

            loopButton.addActionListener(loopListener);
            stretchButton.addActionListener(loopListener);
            duration.addChangeListener(durationListener);
            timeline.addPropertyChangeListener(timelineListener);

            Editor.setFont(this, preferedFont, new Component[] {header});
            timeline.setToolTipText(editor.strings.get("AUDIO_TIMELINE_TIP"));
            duration.setToolTipText(editor.strings.get("AUDIO_DURATION_TIP"));
            playButton.setToolTipText(editor.strings.get("AUDIO_PLAY_TIP"));
            cutButton.setToolTipText(editor.strings.get("AUDIO_TRIM_TIP"));
            resetButton.setToolTipText(editor.strings.get("AUDIO_RESTORE_TIP"));
            loopButton.setToolTipText(editor.strings.get("AUDIO_LOOP_TIP"));
            stretchButton.setToolTipText(editor.strings.get("AUDIO_SHRINK_STRETCH_TIP"));
        }

        public void trim() {
            // The selection is ordered first, so a range dragged from 6 back to 2 is cut as 2 to
            // 6. A range under 0.001 s does nothing, and afterwards the selection collapses to the
            // cut point.
            double time1 = Math.min(this.timeline.getSelectionStartTime(), this.timeline.getSelectionEndTime());
            double time2 = Math.max(this.timeline.getSelectionStartTime(), this.timeline.getSelectionEndTime());

            if(Math.abs(time1 - time2) < 0.001)
                return;

            editor.stopPlaying();
            editor.cut(time1, time2);
            timeline.setSelectedTime(time1);
            timeline.setSelectionStartTime(time1);
            timeline.setSelectionEndTime(time1);
        }

        final void updateButtons() {
            double time1 = this.timeline.getSelectionStartTime();
            double time2 = this.timeline.getSelectionEndTime();
            // Trim is enabled only for selections over 0.1 s, while the key shortcut reaches trim,
            // which accepts anything from 0.001 s. A 0.05 s selection can therefore be trimmed
            // with Delete but not with the button.
            boolean b = Math.abs(time1 - time2) > 0.1;

            cutButton.setEnabled(b);
        }

        /**
         * restore uses this to lock play, trim and restore while its action chain runs.
         */
        private void setButtonEnabled(boolean b) {
            this.playButton.setEnabled(b);
            this.cutButton.setEnabled(b);
            this.resetButton.setEnabled(b);
        }

        public void updatePanel() {
            // playbackListener is registered with the main window's controller on each refresh in
            // which a controller exists.
            if(editor.frw.controller != null)
                editor.frw.controller.addPlaybackActionListener(playbackListener);

            AudioEntry e = editor.getAudioEntry();

            // If the shown entry changed during a preview, doClick takes the play button's stop
            // branch, because playingEntry is still non-null.
            if((e != playingEntry) && (playingEntry != null)) {
                playButton.doClick();
            }

            if(e == null) {
                // Clearing lastShownEntry makes the next entry shown get its cursor placed afresh.
                lastShownEntry = null;
                return;
            }
            // adjusting is raised for the widget writes below and lowered before the button state
            // is refreshed.
            adjusting++;

            fileLabel.setText(e.getName());
            BufferedImage b = ImageUtilities.getFileIconImage(e.getOriginalFile());

            // File icons larger than 24 pixels in either dimension are scaled to 24 by 24.
            if((b != null) && ((b.getHeight() > 24) || (b.getWidth() > 24)))
                b = ImageUtilities.createScaledImage(b, 24, 24, true, true);

            if(b != null)
                fileLabel.setIcon(new ImageIcon(b));
            else
                fileLabel.setIcon(null);

            this.startTime.setText(editor.strings.get("AUDIO_SECONDS_ABBREVIATION", round(e.getStartTime(), 1)));
            origDurationLabel.setText(editor.strings.get("AUDIO_SECONDS_ABBREVIATION", round(e.getNaturalDuration(), 1)));
            this.duration.setFloat(this.duration.getMinimum());
            // Both setFloat calls run while adjusting is raised, so neither one reaches
            // setDuration.
            this.duration.setFloat((float) e.getDuration());
            this.track.setDuration(e.getNaturalDuration());
            this.timeline.setZoom(1f);
            this.timeline.setZoom(0f);

            // Only for a newly shown entry, the cursor follows the main timeline relative to the
            // entry's start, and in stretch mode it is converted to natural time. Main time 15,
            // start 5, duration 20 and natural duration 10 give (15 - 5) / 20 * 10 = 5. Values
            // below 0 or beyond the timeline's duration become 0.
            if(e != lastShownEntry) {
                double startTime = editor.frw.timeline.getSelectedTime();

                startTime -= e.getStartTime();

                if(!e.isLooping()) {
                    startTime /= e.getDuration();
                    startTime *= e.getNaturalDuration();
                }

                if(startTime < 0)
                    startTime = 0;

                if(startTime > this.timeline.getDuration())
                    startTime = 0;

                this.timeline.setSelectedTime(startTime);
                this.timeline.setSelectionStartTime(startTime);
                this.timeline.setSelectionEndTime(startTime);

                lastShownEntry = e;
            }

            loopButton.setSelected(e.isLooping());
            stretchButton.setSelected(!e.isLooping());

            adjusting--;
            // Restore is enabled when the file reference differs from the original file, or when
            // the duration differs from the natural duration.
            resetButton.setEnabled(((e.getOriginalFile() != e.getFile()) || (e.getDuration() != e.getNaturalDuration())));
            updateButtons();
        }

        AudioEntry playingEntry = null;
        javax.swing.event.ChangeListener playListener;
        java.beans.PropertyChangeListener timelineListener;
        javax.swing.event.ChangeListener durationListener;
        java.awt.event.ActionListener loopListener;
        java.awt.event.ActionListener playbackListener;
        int adjustingTimeline = 0;
        LinearFunction function;
        int adjusting;
        AudioEntry lastShownEntry;
    }

    public void stopPlaying() {
        // Resets the button label and clears playingEntry, and it may be called when nothing is
        // playing.
        panel.playButton.setText(strings.get("AUDIO_PLAY"));

        // On the event thread the stop is queued as a job; the entry is captured first because
        // playingEntry is cleared right after. On any other thread it stops directly.
        if(SwingUtilities.isEventDispatchThread()) {
            final AudioEntry entry = panel.playingEntry;
            Job job = new Job() {

                public int getPriority() {
                    return 50;
                }

                public void run() {
                    AudioUtilities.stop(entry);
                }
            };
            audioController.addJob(job);
        } else {
            AudioUtilities.stop(panel.playingEntry);
        }

        panel.playingEntry = null;
    }

    public void restore() {
        // Blocks the calling thread while it runs up to three actions in turn: the file goes back
        // to the original if it differs, then the original volume, then the timing (same start
        // time, natural duration, same parent track).
        stopPlaying();

        DocumentEditor docEditor = frame.getDocumentEditor();
        AudioEntry e = getAudioEntry();

        try {
            this.panel.setButtonEnabled(false);

            boolean fileChanged = false;

            if(e.getFile() != e.getOriginalFile()) {
                final ChangeFileAudioEntryAction fileAction = new ChangeFileAudioEntryAction(docEditor, e);

                docEditor.getActionManager().perform(fileAction);
                fileChanged = true;

                // Polls every 10 ms until the file action reports STATE_FINISHED.
                while(fileAction.getState() != Action.STATE_FINISHED) {
                    try {
                        Thread.sleep(10);
                    } catch(Exception ex) {
                        Thread.yield();
                    }
                }
            }

            final ChangeAudioEntryAction volumeAction = new ChangeAudioEntryAction(docEditor, e, e.getOriginalVolume());

            // The volume action is marked transparent only when a file action ran before it.
            if(!fileChanged)
                fileChanged = true;
            else
                volumeAction.setTransparent(true);

            docEditor.getActionManager().perform(volumeAction);

            // The timing action captures the start time and parent track now, before the volume
            // action has finished.
            final ChangeAudioEntryAction timingAction = new ChangeAudioEntryAction(docEditor, e, e.getStartTime(), e.getNaturalDuration(), (AudioTrack) e.getParent());

            timingAction.setTransparent(true);

            while(volumeAction.getState() != Action.STATE_FINISHED) {
                try {
                     Thread.sleep(10);
                 } catch(Exception ex) {
                     Thread.yield();
                 }
            }

            // The hook on the last action re-enables the buttons; if an exception occurs, the
            // catch below re-enables them at once.
            timingAction.addActionHook(new Runnable() {
                public void run() {
                    panel.setButtonEnabled(true);
                }
            });

            docEditor.getActionManager().perform(timingAction);

        } catch(Exception e2) {
            panel.setButtonEnabled(true);
            e2.printStackTrace();
        }
    }

    Strings strings = Frames.editorStrings;
    SimplePanel panel = new SimplePanel(this);
    FRWindow frw;
    JMenuItem durationItem;
    JMenu loopingMenu;
    JMenuItem restoreItem;
    JRadioButtonMenuItem loopingItem;
    JRadioButtonMenuItem stretchItem;

    public FRAudioEntryEditor(FRWindow frame) {
        super(frame);
        this.frw = frame;
    }

    /**
     * Hidden in capture mode, and shown only when the superclass agrees and getAudioEntries
     * returns exactly one entry.
     */
    public boolean shouldShow() {
        if(frw.isCaptureMode())
            return false;

        if(super.shouldShow() && (getAudioEntries().length == 1))
            return true;

        return false;
    }

    public JPanel getPanel() {
        return this.panel;
    }

    public void updatePanel() {
        this.panel.updatePanel();
        updateMenuItems();
    }

    /**
     * Dialog content with the natural duration shown read-only and an editable playback duration;
     * load fills the fields from the editor, and save writes the playback value through
     * setDuration.
     */
    static class MenuPanel extends SaveablePanel {
        public MenuPanel(FRAudioEntryEditor editor) {
            this.editor = editor;

            this.playbackField = new FloatPanel(6, 0.01f, 9999.00f, 5f, 0.1f);
            this.duration = new JLabel();
            this.durationLabel = new JLabel(editor.strings.get("AUDIO_DURATION"));
            this.playbackLabel = new JLabel(editor.strings.get("AUDIO_PLAYBACK"));
            this.secondLabel1 = new JLabel(editor.strings.get("DURATION_SECONDS_LABEL"));
            this.secondLabel2 = new JLabel(editor.strings.get("DURATION_SECONDS_LABEL"));

            this.setLayout(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();

            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.fill = GridBagConstraints.NONE;
            c.insets = new Insets(3, 3, 3, 3);

            JPanel p1 = new JPanel(new GridBagLayout());
            p1.add(this.duration, c);
            c.gridx++;
            p1.add(this.secondLabel1, c);

            JPanel p2 = new JPanel(new GridBagLayout());
            c.gridx = 0;
            p2.add(this.playbackField, c);
            c.gridx++;
            p2.add(this.secondLabel2, c);

            c.gridx = 0;
            c.anchor = GridBagConstraints.WEST;
            this.add(this.durationLabel, c);
            c.gridx++;
            this.add(p1, c);

            c.gridx = 0;
            c.gridy++;
            this.add(this.playbackLabel, c);
            c.gridx++;
            this.add(p2, c);
        }

        protected String getRevertText() {
            return null;
        }

        public void load() {
            duration.setText(round(editor.getNaturalDuration(), 1));
            playbackField.setFloat(editor.getDuration());
        }

        public boolean isDirty() {
            // Compares the field's float exactly with the editor's duration, so any difference
            // counts as unsaved.
            if(playbackField.getFloat() != editor.getDuration())
                return true;

            return false;
        }

        /**
         * Always returns true; an exception from setDuration is printed later on the event thread
         * instead of failing the save.
         */
        public boolean save() {
            try {
                editor.setDuration(playbackField.getFloat());
            } catch(final Exception e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        e.printStackTrace();
                    }
                });
            }
            return true;
        }

        FloatPanel playbackField;
        JLabel duration;
        JLabel durationLabel;
        JLabel playbackLabel;
        JLabel secondLabel1;
        JLabel secondLabel2;
        final FRAudioEntryEditor editor;
    }

    /**
     * A single static job queue serves preview start and stop jobs for every instance of this
     * editor.
     */
    static JobManager audioController = new JobManager("Audio Controller");

    public void updateObjectMenu(JMenu objectMenu) {
        // A separator is added only when the menu already has items.
        if(objectMenu.getItemCount() > 0)
            objectMenu.addSeparator();

        // The menu items, their listeners and the action-manager listener are created only on the
        // first call; later calls reuse them.
        if(durationItem == null) {
            this.durationItem = new JMenuItem(strings.get("AUDIO_DURATION_MENU_ITEM"));
            this.loopingMenu = new JMenu(strings.get("AUDIO_LOOPING_MENU"));
            this.restoreItem = new JMenuItem(strings.get("AUDIO_RESTORE_MENU_ITEM"));
            this.loopingItem = new JRadioButtonMenuItem(strings.get("AUDIO_LOOPING_MENU_ITEM"));
            this.stretchItem = new JRadioButtonMenuItem(strings.get("AUDIO_STRETCH_MENU_ITEM"));

            this.loopingMenu.add(loopingItem);
            this.loopingMenu.add(stretchItem);

            this.durationItem.addActionListener(new ActionListener() {
                // One MenuPanel is made per duration item and reused, and load refreshes it before
                // each showing.
                MenuPanel mp = new MenuPanel(FRAudioEntryEditor.this);

                public void actionPerformed(ActionEvent e) {
                    mp.load();
                    mp.showDialog(frw, strings.get("durationDialogName"));
                }
            });

            stretchItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setLooping(false);
                }
            });

            loopingItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    setLooping(true);
                }
            });

            this.restoreItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    restore();
                }
            });

            // Any performed ChangeAudioEntryAction refreshes the loop, stretch and restore menu
            // states.
            frw.getActionManager().addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    Object src = e.getSource();

                    if(src instanceof ChangeAudioEntryAction)
                        updateMenuItems();
                }
            });
        }

        updateMenuItems();
        objectMenu.add(durationItem);
        objectMenu.add(loopingMenu);
        objectMenu.add(restoreItem);
    }

    private void updateMenuItems() {
        // Does nothing until updateObjectMenu has built the items.
        if(loopingItem == null)
            return;

        loopingItem.setSelected(isLooping());
        stretchItem.setSelected(!isLooping());
        AudioEntry e = getAudioEntry();
        if(e != null)
            restoreItem.setEnabled(((e.getFile() != e.getOriginalFile()) || (e.getDuration() != e.getNaturalDuration())));
    }
}
