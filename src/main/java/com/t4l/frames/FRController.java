/*
 * Drives animation playback for the window's timeline through a row of five transport buttons.
 * start builds a LinearFunction from wall-clock milliseconds to timeline seconds and hands it to a
 * background thread running playingRunnable, which pushes the mapped time into the timeline until
 * it reaches the duration or playing turns false, with audio tracks started and stopped alongside.
 * Holding rewind or fast forward either swaps in a ±2 rate while playing or, when stopped, steps
 * one canvas and runs an AccelerateRunnable scrub thread. The flags, function and
 * adjustingTimeline are shared between the Swing thread and these workers.
 */
package com.t4l.frames;

import com.t4l.action.ActionManager;
import com.t4l.audio.AudioTrack;
import com.t4l.image.ImageUtilities;
import com.t4l.job.JobManager;
import com.t4l.math.LinearFunction;
import com.t4l.plaf.mac.CircleButtonUI;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.job.RenderThumbnailJob;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class FRController extends JPanel
{
    // Tool tips
    public static final String FASTFORWARD_TOOLTIP_STOPPED = FRWindow.strings.get("NEXT_TIP");
    public static final String FASTFORWARD_TOOLTIP_PLAYING = FRWindow.strings.get("NEXT_TIP_PLAYING");
    public static final String REWIND_TOOLTIP_STOPPED = FRWindow.strings.get("PREV_TIP");
    public static final String REWIND_TOOLTIP_PLAYING = FRWindow.strings.get("PREV_TIP_PLAYING");

    
    BufferedImage fastForwardImage;
    BufferedImage rewindImage;
    BufferedImage endImage;
    BufferedImage startImage;
    BufferedImage stopImage;
    BufferedImage playImage;
    ImageIcon stopIcon;
    ImageIcon playIcon;
    
    JButton startButton;
    JButton endButton;
    JButton rewindButton;
    JButton fastForwardButton;
    JButton playButton;
    
    /**
     * Set by start and cleared by stop; the playback thread loops while it stays true, so clearing
     * it ends that thread on its next pass.
     */
    boolean playing;
    FRWindow window;
    /**
     * Maps System.currentTimeMillis() to timeline seconds. start builds it through (st, time) and
     * (st+1000, time+1), one timeline second per real second; started at time 4.0, it gives 6.5
     * after 2500 ms. Holding a seek button while playing replaces it with a rate of +2 or -2.
     */
    LinearFunction function;
    
    /**
     * Raised around each setSelectedTime call made by the playback and scrub loops, so it is
     * nonzero while those loops, rather than the user, move the timeline.
     */
    int adjustingTimeline;
    
    Runnable  playingRunnable = new Runnable()
    {
        @Override
		public void run()
        {
            long systemTime = System.currentTimeMillis();
            // Audio starts at the mapped time of the same instant the loop begins from.
            playAudio(systemTime,function.evaluate(systemTime));
            
            // Thumb-time painting stays off for the whole of playback and is turned back on after
            // the loop.
            window.timeline.setPaintingThumbTime(false);
            double duration = window.timeline.getDuration();
            
            // prime the pump
            window.vcp.repaint();
            
            int idleCtr = 0;
            
            while (playing && function != null)
            {
                systemTime = System.currentTimeMillis();
                double time = function.evaluate(systemTime);
                
                // A negative rate, from rewind held while playing, can drive the time below zero;
                // it is held at zero and playback keeps going there until the function is
                // replaced.
                if (time < 0) time = 0;
                
                // Reaching the end pins the timeline exactly at duration and calls stop, which
                // clears playing and ends the loop.
                if (time >= duration)
                {
                    adjustingTimeline++;
                    window.timeline.setSelectedTime(duration);
                    adjustingTimeline--;  
                    stop();
                }
                else
                {
                    adjustingTimeline++;
                    window.timeline.setSelectedTime(time);
                    adjustingTimeline--;
                    
                    idleCtr = 0;
                        
                    // Waits for the canvas panel to repaint at or after this frame's system time,
                    // so frames are not set faster than they draw; after 30 tries of about 10 ms,
                    // roughly 300 ms, it moves on anyway.
                    while (window.vcp.lastRepaint < systemTime 
                            && idleCtr < 30 )
                    {
                        try { Thread.sleep(10); } catch (Exception e) { Thread.yield(); }
                        idleCtr++;
                    }
                    
                    
                }
               
            }
            
            // Reached once playing is cleared or function is null; stop runs again here so buttons
            // and audio are reset even when the loop was ended from elsewhere.
            window.timeline.setPaintingThumbTime(true);
            stop();
            window.syncSelectionToTimeline();
            window.vcp.setCanvas(window.vcp.getCanvas());
        }
        
    };
    
    
    /**
     * Handles clicks from start, end and play; rewind and fast forward go through changeListener
     * instead, since their behaviour depends on press and release.
     */
    ActionListener actionListener = new ActionListener()
    {
        @Override
		public void actionPerformed(ActionEvent e)
        {
            Object src = e.getSource();
            if (src == playButton)
            {
                togglePlay();
            }
            else if (src == endButton)
            {
                goToEnd();
            }
            else if (src == startButton)
            {
                goToStart();
            }
            
            
        }
        
    };
    
    /**
     * Starts true so that a scrub thread counts as playing in isPlaying only once its 500 ms hold
     * delay has passed.
     */
    private boolean conditionalPlayerIsWaiting = true;
    /**
     * True while an AccelerateRunnable scrub thread should keep running; the thread itself and the
     * button release both clear it.
     */
    private boolean conditionalPlaying = false;
    
    ChangeListener changeListener = new ChangeListener()
    {
        // System time of the press that started the latest scrub thread; the thread's 500 ms delay
        // and its ramp are measured from it.
        long firstClicked = 0;
        
        // A rate of two timeline seconds per real second, positive forward and negative backward.
        Runnable forwardRunnable = new AccelerateRunnable(2);
        
        Runnable rewindRunnable = new AccelerateRunnable(-2);
        // Pulsed by the release handler to make a scrub thread that is blocked in its repaint wait
        // give up.
        private boolean killSpecialThread = false;
            
        // Scrub loop for a held seek button while not playing. Nothing moves for the first 500 ms
        // after firstClicked; after that the ramp passes (firstClicked+500, time) and
        // (firstClicked+1500, time+rate), so with rate 2 and time 3.0 the timeline is at 4.0 after
        // 1000 ms of hold. It ends once the time leaves 0..duration or conditionalPlaying is
        // cleared.
        class AccelerateRunnable implements Runnable
        {
            int rate;
            public AccelerateRunnable(int rate) 
            {
                this.rate = rate;
            }

            @Override
			public void run()
            {
            
                double duration = window.timeline.getDuration();
                double time = window.timeline.getSelectedTime();
                conditionalPlayerIsWaiting = true;
                conditionalPlaying = true;
                
                LinearFunction ramp = new LinearFunction(firstClicked+500,
                        time,firstClicked+1500,time+rate);
                
                boolean setTimelinePaintThumb = false;
                
                while (conditionalPlaying)
                {
                    long systemTime = System.currentTimeMillis();
                    
                    if (systemTime - firstClicked > 500)
                    {
                        conditionalPlayerIsWaiting = false;
                        
                        // Thumb painting is turned off only once the hold passes 500 ms, so a
                        // short tap that just steps one canvas leaves it on.
                        if (! setTimelinePaintThumb)
                        {
                            setTimelinePaintThumb = true;
                            window.timeline.setPaintingThumbTime(false);
                        }
                        
                        time = ramp.evaluate(systemTime);
                        
                        // Past either end the loop stops without moving the timeline again, so the
                        // thumb stays at the last in-range time.
                        if (time > duration)
                        {
                            conditionalPlaying = false;
                        }
                        else if (time < 0)
                        {
                            conditionalPlaying = false;
                        }
                        else
                        {
                            adjustingTimeline++;
                            window.timeline.setSelectedTime(time);
                            adjustingTimeline--;
                        }
                        
                        // Same wait-for-repaint as playback but with no try limit; it leaves only
                        // on a repaint or when conditionalPlaying falls, which killSpecialThread
                        // can force.
                        while (window.vcp.lastRepaint < systemTime && conditionalPlaying)
                        {
                            if (killSpecialThread)
                                conditionalPlaying = false;
                            
                            try { Thread.sleep(10); } catch (Exception e) { Thread.yield(); }

                        }
                    }
                    else
                    {
                        try { Thread.sleep(10); } catch (Exception e) { Thread.yield(); }
                    }
                    
                    
                }

                // Runs whether the hold ended by release or by running off an end, restoring thumb
                // painting and syncing the selection to where the timeline stopped.
                window.timeline.setPaintingThumbTime(true);
                window.syncSelectionToTimeline();
            }
            
            
        }
        
        Thread specialThread = null; 
        
        // Both probes start as "false false", matching an untouched button, so the first real
        // press reads as a change.
        String rewindString = "false false";
        
        String forwardString = "false false";
        
        // Only react when the pressed/selected state actually changes
        @Override
        public void stateChanged(ChangeEvent e)
        {
            Object src = e.getSource();
            // Any source other than rewind is treated as fast forward; this listener is attached
            // only to those two buttons.
            if (src == rewindButton)
            {
                String probe = new StringBuffer(
                        rewindButton.getModel().isPressed()+" ")
                        .append(rewindButton.getModel().isSelected()).toString();
                if (! probe.equals(rewindString))
                {
                    rewindString = probe;
                    stateChanged(rewindButton,-2,rewindRunnable);
                }
            }
            else
            {
                String probe = new StringBuffer(fastForwardButton.getModel().isPressed()+" ")
                .append(fastForwardButton.getModel().isSelected()).toString();
                
                if (! probe.equals(forwardString))
                {
                
                    forwardString = probe;
                    stateChanged(fastForwardButton,2,forwardRunnable);
                }
            }
        }

        // Pressed while playing: audio stops and function is rebased at the current time with rate
        // ±2, so the playback thread keeps running at double speed either way. Pressed while
        // stopped: the selection steps one canvas at once, then a scrub thread starts. Released: a
        // running scrub thread is stopped and waited for, or, while playing, the 1x function and
        // audio are restored from the current time.
        private void stateChanged(JButton btn, int rate, Runnable runnable)
        {
            if (btn.isSelected() || btn.getModel().isPressed())
            {
                if (playing)
                {
                    stopAudio();
                    long systemTime = System.currentTimeMillis();
                    double time = window.timeline.getSelectedTime();
                    function = new LinearFunction(systemTime,time,systemTime+1000,time+rate);
                }
                else
                {
                    VisualCanvas vc = window.vcp.getCanvas();
                    if (vc != null)
                    {
                        if (rate > 0) vc = vc.getNextCanvas();
                        else vc = vc.getPreviousCanvas();
                        if (vc != null)
                            window.selectionModel.setSelection(new Object[] {vc});
                    }
                    firstClicked = System.currentTimeMillis();
                    specialThread = new Thread(runnable);
                    specialThread.start();
                    
                }
                
            }
            else
            {
                // Both flags are cleared before waiting so the scrub loop sees the stop;
                // killSpecialThread is pulsed every 20 ms in case the thread sits in its repaint
                // wait, and the handler returns only after the thread has ended.
                if (conditionalPlaying)
                {
                    conditionalPlaying = playing = false;
                    
                    while (specialThread != null && specialThread.isAlive())
                    {
                        killSpecialThread = true;
                        try { Thread.sleep(20); } catch (Exception e) { Thread.yield(); }
                        killSpecialThread = false;
                    }
                }
                else if (playing)
                {
                    // Audio is restarted without calling stopAudio, because the press already
                    // stopped it.
                    long systemTime = System.currentTimeMillis();
                    double time = window.timeline.getSelectedTime();
                    function = new LinearFunction(systemTime,time,systemTime+1000,time+1);
                    playAudio(systemTime,time);
                    
                }
            }
            
            
        }
    };
    
    
    Vector playbackActionListeners = new Vector();
    
    /**
     * True during normal playback, or while a scrub thread runs past its 500 ms wait; a hold
     * shorter than that only steps a canvas and reports false.
     */
    public boolean isPlaying()
    {
        if (! playing && (! conditionalPlaying || conditionalPlayerIsWaiting))
            return false;
        
        return true;
    }
    
    public void togglePlay()
    {
        if (playing) 
            stop();
        else
            start();
    }
    
    /**
     * Listeners hear "stop" before any state changes, so isPlaying still returns true inside their
     * callback.
     */
    public void stop()
    {
        firePlaybackActionListeners(new ActionEvent(this,0,"stop"));
        rewindButton.setToolTipText(REWIND_TOOLTIP_STOPPED);
        fastForwardButton.setToolTipText(FASTFORWARD_TOOLTIP_STOPPED);
        
        playing = false;
        playButton.setIcon(playIcon);
        stopAudio();
    }
    
    public void stopAudio()
    {
        try { Thread.sleep(2); } catch (Exception e) { Thread.yield(); }
        for (int i=0;i<window.animation.getAudioTrackCount();i++)
        {
            AudioTrack at = window.animation.getAudioTrack(i);
            at.stop();
        }
        
    }
    
    /**
     * Turns a timeline offset in seconds into the system time at which timeline zero would have
     * passed, the origin each track plays from; time 10000 ms with offset 2.5 gives 7500.
     */
    public void playAudio(long time, double offset)
    {
        time =(long)( time - 1000 * offset);
        
        for (int i=0;i<window.animation.getAudioTrackCount();i++)
        {
            AudioTrack at = window.animation.getAudioTrack(i);
            at.play(time);       
        }
    }
    
    
    /**
     * Duplicate registrations are ignored, so each listener is called once per event, in
     * registration order.
     */
    public void addPlaybackActionListener(ActionListener listener)
    {
        if (! playbackActionListeners.contains(listener))
            playbackActionListeners.add(listener);
    }
    
    private void firePlaybackActionListeners(ActionEvent e)
    {
        for (int i=0;i<playbackActionListeners.size();i++)
        {
            ActionListener listener = (ActionListener) playbackActionListeners.get(i);
            listener.actionPerformed(e);
        }
    }
       
    /**
     * As in stop, "play" is fired before the state changes. The new thread is not kept; it ends by
     * itself once playing goes false.
     */
    public void start()
    {
        firePlaybackActionListeners(new ActionEvent(this,0,"play"));
        playing = true;
        playButton.setIcon(stopIcon);
        rewindButton.setToolTipText(REWIND_TOOLTIP_PLAYING);
        fastForwardButton.setToolTipText(FASTFORWARD_TOOLTIP_PLAYING);
        
        long st = System.currentTimeMillis();
        double time = window.timeline.getSelectedTime();
        
        // If we started at the end of timeline, go back to beginning
        
        if (Math.abs(time - window.timeline.getDuration()) < 0.01)
            time = 0;
        
        function = new LinearFunction(st,time,st+1000,time+1);
        
        Thread play = new Thread(playingRunnable);
        
        play.start();
    }
    
    public void goToEnd()
    {
        double time = window.timeline.getDuration();
        goToTime(time);
    }
    
    /**
     * While playing, the function is rebased so that time maps to now, and audio restarts at that
     * position, letting the playback thread carry on from the new spot. Zero is special: the first
     * child of visualRoot is selected and its canvas shown before the timeline moves.
     */
    public void goToTime(double time)
    {
        if (playing)
        {

            long st = System.currentTimeMillis();
            stopAudio();
            function = new LinearFunction(st,time,st+1000,time+1);
            playAudio(st,function.evaluate(st));
        }
        if (time == 0)
        {
            window.selectionModel.setSelection(new Object[] 
                    {window.visualRoot.getChildAt(0)});
            window.vcp.setCanvas(window.visualRoot.getCanvas(0));
            window.timeline.setSelectedTime(0);
        }
        else
            window.timeline.setSelectedTime(time);
    }
    
    public void goToStart()
    {
        goToTime(0);
    }
    
    /**
     * Swing components must be changed on the event thread, so a call from any other thread
     * re-posts itself there with invokeLater and returns at once. On the event thread each child
     * component receives the flag.
     */
    @Override
	public void setEnabled(boolean enabled)
    {
        if (! SwingUtilities.isEventDispatchThread())
        {
            final boolean en = enabled;
            final Runnable update = new Runnable() 
            {
              @Override
			public void run() { setEnabled(en); }
            };
            
            SwingUtilities.invokeLater(update);
            
            return;
        }
        
        for (int i=0;i<getComponentCount();i++)
        {
            Component comp = getComponent(i);
            comp.setEnabled(enabled);
        }
    }
    
    /**
     * Shared by all instances; the constructor looks up FRController by name once and reuses the
     * result to load the button images.
     */
    static Class cachedClass;
    
    public FRController(FRWindow window)
    {
        Class ffClass = cachedClass,
		endClass,
		stopClass,
		playClass;

        if (ffClass == null)
        {
            try { ffClass = Class.forName("com.t4l.frames.FRController"); }
            catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
            cachedClass = ffClass;
        }
        fastForwardImage = 
            ImageUtilities.createBufferedImage(ffClass.getResource("resources/ff.png"));
        // Rewind and start icons are mirror images of fast forward and end, so only four image
        // files are loaded.
        rewindImage = ImageUtilities.flipHorizontal(fastForwardImage);
        
        endClass = cachedClass;
        if (endClass == null)
        {
            try { endClass = Class.forName("com.t4l.frames.FRController"); }
            catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
            cachedClass = endClass;
        }    
        endImage =
            ImageUtilities.createBufferedImage(endClass.getResource("resources/end.png"));
        startImage =
            ImageUtilities.flipHorizontal(endImage);

        stopClass = cachedClass;
        if (stopClass == null)
        {
            try { stopClass = Class.forName("com.t4l.frames.FRController"); }
            catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
            cachedClass = stopClass;
        }    
        stopImage = 
            ImageUtilities.createBufferedImage(stopClass.getResource("resources/stop.png"));

        playClass = cachedClass;
        if (playClass == null)
        {
            try { playClass = Class.forName("com.t4l.frames.FRController"); }
            catch (ClassNotFoundException ex) { throw new NoClassDefFoundError(ex.getMessage()); }
            cachedClass = playClass;
        }    
        playImage = 
            ImageUtilities.createBufferedImage(playClass.getResource("resources/play.png"));
        stopIcon = new ImageIcon(stopImage);
        playIcon = new ImageIcon(playImage);
        
        startButton = new JButton(new ImageIcon(startImage));
        endButton = new JButton(new ImageIcon(endImage));
        rewindButton = new JButton(new ImageIcon(rewindImage));
        fastForwardButton = new JButton(new ImageIcon(fastForwardImage));
        playButton = new JButton(playIcon);
        playing = false;
        adjustingTimeline = 0;
        
        // A single GridBagLayout row of start, rewind, play, fast forward and end; equal weights
        // spread them evenly and NORTH keeps them at the top of their cells.
        setLayout(new GridBagLayout());
        
        this.window = window;
        
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.NORTH;
     
        add(startButton,constraints);
        constraints.gridx++;
        add(rewindButton,constraints);
        constraints.gridx++;
        add(playButton,constraints);
        constraints.gridx++;
        add(fastForwardButton,constraints);
        constraints.gridx++;
        add(endButton,constraints);
        
        startButton.setToolTipText(FRWindow.strings.get("BEGINNING_TIP"));
        rewindButton.setToolTipText(REWIND_TOOLTIP_STOPPED);
        playButton.setToolTipText(FRWindow.strings.get("PLAY_TIP"));
        fastForwardButton.setToolTipText(FASTFORWARD_TOOLTIP_STOPPED);
        endButton.setToolTipText(FRWindow.strings.get("END_TIP"));
                
        // Sizes passed to CircleButtonUI grow toward the middle: 27 for the outer pair, 33 for the
        // seek pair and 37 for play.
        startButton.setUI(new CircleButtonUI(27));
        fastForwardButton.setUI(new CircleButtonUI(33));
        rewindButton.setUI(new CircleButtonUI(33));
        endButton.setUI(new CircleButtonUI(27));
        playButton.setUI(new CircleButtonUI(37));
            
        startButton.addActionListener(actionListener);
        // The seek buttons use a ChangeListener so that both press and release reach the handler.
        fastForwardButton.addChangeListener(changeListener);
        rewindButton.addChangeListener(changeListener);
        endButton.addActionListener(actionListener);
        playButton.addActionListener(actionListener);

        // Every background job change rechecks whether the controls may be enabled.
        JobManager.background.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) { updateEnabledState(); }
		});

    }
    
    /**
     * Enables the buttons only when RenderThumbnailJob reports the window finished and a canvas is
     * showing. While rendering is unfinished it schedules checkIfFinished with ActionManager at
     * 250, so the check repeats until finished, after which that runnable is stopped.
     */
    protected void updateEnabledState() 
    {
    	boolean finished = RenderThumbnailJob.isFinished(window);
		boolean enabled = finished && window.vcp.getCanvas() != null;
		setEnabled(enabled);
		if (finished) ActionManager.stopRunnable(checkIfFinished);
		else ActionManager.scheduleTimedRunnable(checkIfFinished, 250);
	}

    Runnable checkIfFinished = new Runnable() {
		@Override
		public void run() {
			updateEnabledState();
		}
    };
}
