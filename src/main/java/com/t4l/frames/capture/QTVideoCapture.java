/*
 * Shows a modal dialog that takes live frames from a camera through a QuickTime sequence grabber.
 * It lets the user save a JPEG snapshot or record a movie into a temporary file, then hands that
 * file to a FileListener. initializeQT builds the offscreen graphics, grabber and its video and
 * sound channels, and a background thread idles the grabber and copies each new frame into the
 * image panel. setStartupMode, setRecordMode and setPreviewMode swap the buttons and cards, and
 * the grabber object is the lock the handlers, frame thread and cleanup share. handleError shows
 * failures and, with no grabber, starts a thread that retries initializeQT.
 */
package com.t4l.frames.capture;

import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileListener;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTImage;
import com.t4l.swing.ImagePanel;
import com.t4l.window.WindowManager;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.view.QTComponent;
import quicktime.app.view.QTFactory;
import quicktime.io.IOConstants;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.sg.SGDeviceList;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SGVideoChannel;
import quicktime.std.sg.SequenceGrabber;

public class QTVideoCapture extends JDialog implements StdQTConstants, IOConstants {

    public static boolean usingMac = System.getProperty("os.name").toLowerCase().indexOf("mac")!=-1;
    final int MODE_PREVIEW=1;
    final int MODE_RECORD=1;
    final int MODE_ERROR=1;
    final int MODE_STARTUP=1;
    FileListener fileListener;
    OpenMovieFile movieFile;
    /**
     * Read by dispose, which on Windows only logs instead of disposing the window.
     */
    public static boolean usingWindows = System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1;
    int mode;
    
	/**
	 * Test entry point: opens a QuickTime session, shows a 320 by 240 capture dialog with no file
	 * listener, then closes the session and exits. setVisible(true) on this modal dialog blocks
	 * until it is hidden.
	 */
	public static void main(String[] args) {
	    PreferenceManager.initialize("Test.prefs", null);
	    JFrame frame = new JFrame();
	    int width = 320;
	    int height = 240;
	    try {
			QTSession.open();
	        QTVideoCapture qtvc = new QTVideoCapture(frame, width, height, null);
	        qtvc.initializeQT();
	        // When initializeQT leaves no grabber and channels, an error dialog is shown and
	        // whatever QuickTime objects exist are released instead of showing the capture dialog.
	        if(qtvc.isInitialized()) {
	            qtvc.setVisible(true);
	        } else {
	            ErrorManager.showErrorDialog(	    		
	                        "A camera could not be found.  Please make sure your camera is on and connected to your computer and try again.", 
	                        false );
	            qtvc.disposeQT();
	        }
	    } catch(Exception e) {
	    	// The session is closed here because System.exit(1) skips the close after the try.
	    	QTSession.close();
	    	ErrorManager.showErrorDialog("QuickTime could not be initialized.", false);
	    	System.exit(1);
	    }
	    QTSession.close();
        System.exit(0);
	}
    
    JPanel panel = new JPanel(new GridBagLayout());
    /**
     * Switches the middle area among the error, starting and preview cards, named by the constants
     * below.
     */
    CardLayout centerLayout = new CardLayout();
    JButton 	backButton = new JButton("Back"),
                okButton = new JButton("OK"),
                insertButton = new JButton("Insert Snapshot"),
                setupVideoButton = new JButton("Video Settings"),
                setupAudioButton = new JButton("Audio Settings"),
                snapshotButton = new JButton("Record Snapshot"),
                movieButton = new JButton("Record Movie"),
                stopButton = new JButton("Stop"),
                cancelButton = new JButton("Close");
    JPanel buttonPanel;
    JLabel  setupLabel = new JLabel("Setup Options:"),
            instructionsLabel = new JLabel(" ");
    JPanel  lower,
            middle,
            upper,
            startingPanel,
            playbackPanel,
            errorPanel,
            previewPanel;
    JTextArea errorText = new JTextArea(10, 20);
    /**
     * Built over gworld; the frame thread and recordSnapshot take their images from it.
     */
    QTImage qtImage;
    /**
     * Body of the frame loop, built in the constructor and run on grabberThread by startThreads.
     */
    Runnable grabber;
    private Thread grabberThread = null;
    ImagePanel imagePanel;
    /**
     * Capture size in pixels from the constructor; it sizes gworld, the video channel bounds and
     * imagePanel.
     */
    Dimension bounds;
    QDRect qdBounds;
    SequenceGrabber mGrabber;
    SGVideoChannel mVideo;
    SGSoundChannel mSound;
    /**
     * Temporary capture file: a .jpg from recordSnapshot or a .mov from setRecordMode. Each new
     * capture deletes the previous one, and setPreviewMode picks its display by the file's ending.
     */
    QTFile dest;
    QDGraphics gworld;
	private Thread warmupThread;
    /** The cameras found, for the options dialog; its OK button switches to the chosen one. */
    JComboBox options = new JComboBox();
    /** Above zero while initializeQT sets up the grabber; the camera is not switched meanwhile. */
    int settingUp = 0;
    JButton optionsButton = new JButton("Camera...");
    OptionsDialog optionsDialog;
    
    /**
     * Routes the button clicks by event source. An exception from any branch is shown by
     * handleError, and the lower area is repainted after every click.
     */
    ActionListener buttonListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            try {
                 if(e.getSource()==setupVideoButton) {
	                stopGrabber();
	                try {
	                    mVideo.settingsDialog();
	                } catch (Throwable t) { } //just in case...
                    // Saves the chosen camera's name under the key initializeQT reads to reselect
                    // that device later. setStartupMode then restarts the preview that stopGrabber
                    // halted.
                    PreferenceManager.roaming.setString("qtvideo.videoName", mVideo.getDataSourceName().mName);
                    setStartupMode();
		            
                 } else if(e.getSource()==setupAudioButton) {
		            try {
		                mSound.settingsDialog();
		            } catch (Throwable t) { }
                 } else if(e.getSource()==backButton) {
            		setStartupMode();
                 } else if(e.getSource()==okButton||e.getSource()==insertButton) {
                        //make sure the file is in the list
                        fileListener.fileReady(dest, null);
                        // Only OK hides the dialog; Insert Snapshot hands the file on and leaves
                        // the dialog open.
                        if(e.getSource()==okButton) hide();
                 } else if(e.getSource()==snapshotButton) {
        	    	// The snapshot is written while the grabber is stopped, and setPreviewMode
        	    	// then shows the JPEG because dest ends with .jpg.
        	    	recordSnapshot();
                    stopGrabber();
                	setPreviewMode();
                 } else if(e.getSource()==movieButton) {
                    setRecordMode();
                 } else if(e.getSource()==cancelButton) {
                    stopGrabber();
                 	cancel();
                 } else if(e.getSource()==stopButton) {
                 	stopGrabber();
                 	setPreviewMode();
                 } 
             } catch(Exception ex) {
                 handleError(ex);
             }
             lower.repaint();
        }
    };

    /**
     * Stops only while the grabber is previewing or recording, and does nothing without a grabber.
     * Holding the grabber's lock keeps the stop from landing in the middle of the frame thread's
     * idle-and-paint step.
     */
    protected void stopGrabber() throws QTException {
    	if(mGrabber!=null) synchronized(mGrabber) {
    		if(mGrabber.isPreviewMode()||mGrabber.isRecordMode()) mGrabber.stop();
    	}
	}

	static final String STARTING_PANEL = "starting panel";
    static final String ERROR_PANEL = "error panel";
    static final String PREVIEW_PANEL = "preview panel";
    
    /**
     * Freezes the grabber, replaces dest with a fresh temporary .jpg and writes qtImage's current
     * image into it as JPEG.
     */
    public void recordSnapshot() throws Exception {
    	stopGrabber();
        //delete the old file if necessary
        if(dest!=null&&dest.exists()) dest.delete();
        dest = new QTFile(FileManager.createTempFile(null, "img", ".jpg", true));
        ImageUtilities.writeImage(
                qtImage.getImage(), //image, 
                dest, //destFile, 
                "jpg", //format, 
                null //previous
            );
    }
    
    /**
     * Deletes the temporary capture and clears dest so nothing is handed on, then hides and
     * disposes the dialog. A dest whose file no longer exists is left set.
     */
    public void cancel() throws Exception {
        if(dest!=null&&dest.exists()) {
            dest.delete();
            dest = null;
        }
        hide();
        dispose();
    }
    
    private Vector displayedErrors = new Vector();
    /**
     * Shows an exception in the error card and empties the button panel, so only Close and the
     * setup row stay on screen. When no grabber exists, it also starts a retry thread.
     */
    private void handleError(Exception e) {
        mode = MODE_ERROR;
        String stackTrace = ErrorManager.getStackTrace(e);
        String msg = e.toString();
        // Three QuickTime error codes are replaced by fixed sentences, with a separate camera
        // message on Windows. Every other exception keeps its toString text.
        if(e instanceof QTException) {
            
            //turn some common errors into whole sentences
            QTException qtException = (QTException)e;
            if(qtException.errorCode()==-9405) {
                if(System.getProperty("os.name").toLowerCase().indexOf("windows")!=-1) {
                    msg = "A camera could not be found.  Please close this dialog box and make sure your camera is on and connected to your computer.  Then try again.";
                } else {
                    msg = "Searching for a camera.  Please make sure your camera is on and connected to your computer.";
                }
            } else if(qtException.errorCode()==-9402) {
                msg = "Attempt to switch to an illegal mode.";
            } else if(qtException.errorCode()==-230) {
                msg = "Input error.  Please check to make sure your camera is still connected.";
            }
            
            //print it out
            Integer errorCode = new Integer(qtException.errorCode());
            // The full stack trace is printed only the first time a QuickTime error code appears;
            // repeats print just the message, so the retry loop does not flood the log.
            if(!displayedErrors.contains(errorCode)) {
                displayedErrors.add(errorCode);
                System.err.println(msg);
                System.err.println(stackTrace);
            } else {
                System.err.println(msg);
            }
        } else {
            System.err.println(msg);
            System.err.println(stackTrace);
        }
        // Skipping identical text avoids resetting the error area each time the retry loop reports
        // the same failure.
        if(!errorText.getText().equals(msg)) errorText.setText(msg);
        centerLayout.show(middle, ERROR_PANEL);
        
        buttonPanel.removeAll();
        // Only one retry thread runs. A failing initializeQT inside the loop calls handleError
        // again, but this check finds warmupThread alive and starts no new thread.
        if(mGrabber==null && (warmupThread==null||!warmupThread.isAlive())) {
            //this kicks off a thread to reset itself after the box appears,
            //but not on the error-generating thread.
        	warmupThread = new Thread() {
		        public void run() {
		        	//some of the buttons are enabled here so
		        	//you can still back out of the window if
		        	//it gets stuck here for some time
		        	backButton.setEnabled(true);
		        	okButton.setEnabled(true);
                    setupVideoButton.setEnabled(false);
                    setupAudioButton.setEnabled(false);
                    snapshotButton.setEnabled(false);
                    movieButton.setEnabled(false);
                    stopButton.setEnabled(true);
                    cancelButton.setEnabled(true);
		        	// Every 750 ms it calls initializeQT, which on failure disposes everything, so
		        	// mGrabber stays null. The loop ends once a grabber survives setup or the
		        	// dialog is no longer visible.
		        	while(mGrabber==null && isVisible()) {
		        		initializeQT();
		        		try {
							Thread.sleep(750);
						} catch (InterruptedException ex) {
							Thread.yield();
						}
		        	}
		        	// Restores the live-view buttons once the camera works, unless the loop ended
		        	// because the dialog closed.
		        	if(isVisible()) setStartupMode();
		        }
		    };
		    warmupThread.start();
        }
    }
    
    /**
     * Builds the modal dialog's layout and the frame loop's body but creates no QuickTime objects;
     * initializeQT, run from setVisible(true), does that.
     */
    public QTVideoCapture(Frame host, int width, int height, FileListener fileListener) throws Exception {
        super(host, "Video Capture", true);
        this.fileListener = fileListener;
        bounds = new Dimension(width, height);
        upper = new JPanel(new FlowLayout());
        middle = new JPanel(centerLayout);
        lower = new JPanel(new GridBagLayout());
        buttonPanel = new JPanel(new FlowLayout());
        previewPanel = new JPanel(new GridBagLayout());
        
        // One constraints object is reused for every panel below. Each block resets only the
        // fields it needs and inherits the rest, such as weights and insets.
        GridBagConstraints c = new GridBagConstraints();
        c.gridx=0;
        c.gridy=0;
        c.weightx=1;
        c.weighty=0;
        c.fill = c.HORIZONTAL;
        panel.add(upper, c);
        c.gridy++;
        c.fill = c.BOTH;
        c.weighty=1;
        panel.add(middle, c);
        c.gridy++;
        c.fill = c.HORIZONTAL;
        c.weighty=0;
        panel.add(lower, c);
        
        upper.add(setupLabel);
        upper.add(setupVideoButton);
        upper.add(setupAudioButton);
        upper.add(optionsButton);
        optionsDialog = new OptionsDialog(this);
        optionsButton.addActionListener(new OptionsShowListener(this));
        
        // The size is taken while middle and lower are still empty, padded by 50 by 30 and held to
        // at least 400 by 400. For example, a preferred size of 380 by 40 becomes 430 by 400.
        Dimension d = panel.getPreferredSize();
        d.width+=50;
        d.height+=30;
        d.width = Math.max(d.width, 400);
        d.height = Math.max(d.height, 400);
        panel.setMinimumSize(d);
        panel.setPreferredSize(d);
        setContentPane(panel);
        
        c.gridx=0;
        c.gridy=0;
        c.gridwidth=c.REMAINDER;
        c.fill = c.HORIZONTAL;
        c.weighty=0;
        c.weightx=1;
        c.insets = new Insets(5, 8, 5, 8);
        // A separator and the instructions label span the full width. Below them, Close sits at
        // the left and the swappable button panel at the right.
        lower.add(new JSeparator(), c);
        c.gridy++;
        c.anchor = c.CENTER;
        lower.add(instructionsLabel, c);
        c.gridy++;
        c.gridwidth=1;
        c.anchor = c.WEST;
        c.fill = c.NONE;
        lower.add(cancelButton, c);
        c.gridx++;
        c.anchor = c.EAST;
        lower.add(buttonPanel, c);
        
        errorPanel = new JPanel(new GridBagLayout());
        c.gridx=0;
        c.gridy=0;
        c.fill=c.BOTH;
        c.anchor = c.CENTER;
        c.insets = new Insets(15, 15, 15, 15);
        errorPanel.add(errorText, c);
        
        startingPanel = new JPanel(new GridBagLayout());
        c.gridx=0;
        c.gridy=0;
        c.weightx=1;
        c.weighty=1;
        c.insets = new Insets(10, 3, 10, 3);
        c.anchor = c.CENTER;
        c.fill = c.NONE;
        // The frame thread paints the live camera image here, so the starting card is the live
        // view and the preview card holds the recorded result.
        imagePanel = new ImagePanel(bounds);
        startingPanel.add(imagePanel, c);
        
        middle.add(errorPanel, ERROR_PANEL);
        middle.add(startingPanel, STARTING_PANEL);
        middle.add(previewPanel, PREVIEW_PANEL);
        
        errorText.setFont(new Font("Default", Font.PLAIN, 12));
        errorText.setLineWrap(true);
        errorText.setWrapStyleWord(true);
        errorText.setOpaque(false);
        errorText.setEditable(false);
        
        backButton.addActionListener(buttonListener);
        okButton.addActionListener(buttonListener);
        insertButton.addActionListener(buttonListener);
        setupVideoButton.addActionListener(buttonListener);
        setupAudioButton.addActionListener(buttonListener);
        snapshotButton.addActionListener(buttonListener);
        movieButton.addActionListener(buttonListener);
        stopButton.addActionListener(buttonListener);
        cancelButton.addActionListener(buttonListener);
        
        pack();
        WindowManager.centerWindow(this);
        
        // Under the grabber's lock, the loop lets the grabber idle when idleMore says it has work,
        // then copies qtImage's image into imagePanel only after such an idle. It waits 20 ms
        // while recording and 50 ms otherwise. It logs any Throwable and keeps going, and ends
        // once isVisible turns false.
        grabber = new Runnable() {
            public void run() {
            	boolean materialToPaint = false;
                while(isVisible()) {
                    try {
                    	if(mGrabber!=null) synchronized(mGrabber) {
	                        if(mGrabber.isPreviewMode()||mGrabber.isRecordMode()) {
			                if(mGrabber.idleMore() && (mode==MODE_RECORD||mode==MODE_PREVIEW)) {
			                    mGrabber.idle();
			                    materialToPaint = true;
			                }
	                        if((mGrabber.isRecordMode()||mGrabber.isPreviewMode()) && qtImage!=null && materialToPaint && (mode==MODE_RECORD||mode==MODE_PREVIEW)) {
			                    imagePanel.setImage(qtImage.getImage());
	                            materialToPaint = false;
	                        }
                		}
                        if(!mGrabber.isRecordMode()) Thread.sleep(50);
                        else Thread.sleep(20);
                    	} else {
                    		Thread.sleep(50);
                    	}
                    } catch (Throwable t) {
                    	ErrorManager.println(t);
                    }
                }
                System.err.println("QTVideoCaptureGrabber Closing.");
            }
        };
    }
    
    /**
     * Set while setVisible runs, so isVisible reports true before the window appears. Without it,
     * the frame thread started by startThreads would end on its first check.
     */
    private boolean showingNow = false;
    public boolean isVisible() {
	    if(super.isVisible()||showingNow) return true;
	    return false;
	}
    /**
     * Showing runs startThreads before the window appears; for this modal dialog,
     * super.setVisible(true) returns only after it is hidden. Hiding frees gworld and qtImage,
     * clears the preview card and releases the grabber and channels, so the next show builds them
     * again.
     */
    public void setVisible(boolean isVisible) {
        showingNow = true;
        if(isVisible) {
            startThreads();
        } else if(!isVisible) {
            try {
                if(gworld!=null) gworld.disposeQTObject();
            } catch (QTException e1) {
            }
            gworld = null;
            qtImage = null;
            previewPanel.removeAll();
            disposeQT();
        }
        super.setVisible(isVisible);
        showingNow = false;
    }
    
    /**
     * Frees the offscreen graphics but keeps the grabber. The field is cleared, so a later
     * initializeQT creates a new one.
     */
    public void hide() {
    	super.hide();
    	// The recorded-result component is dropped too; setPreviewMode adds a new one when needed.
    	previewPanel.removeAll();
        try {
            if(gworld!=null) gworld.disposeQTObject();
        } catch (QTException e2) {
        }
        gworld = null;
        qtImage = null;
    }
    
    /**
     * The guard keeps a second frame loop from starting if the dialog is shown again while the old
     * thread still runs.
     */
    public void startThreads() {
    	initializeQT();
        if(grabberThread==null || !grabberThread.isAlive()) {
	    	grabberThread = new Thread(grabber);
	    	grabberThread.start();
        }
    }
    
    /**
     * True only when the grabber and both channels exist, the state a successful initializeQT
     * leaves.
     */
    public boolean isInitialized() {
	    if(mGrabber!=null && mVideo!=null && mSound!=null) return true;
	    return false;
	}
    
    /**
     * Creates only objects that are still null, so repeated calls from the retry loop or
     * setVisible reuse what exists. The grabber is prepared, previewing is started and its output
     * goes to gworld, which qtImage reads. A failure releases the grabber and channels through
     * disposeQT before handleError reports it, so the next call starts over.
     */
    public void initializeQT() {
        settingUp++;
        try {
            qdBounds = new QDRect(bounds.width, bounds.height);
            QDRect qdRect = new QDRect(	0, 	0, 
            							bounds.width, bounds.height);
            // A 32-bit offscreen buffer the size of bounds. disposeQT leaves it alone; only hide
            // or setVisible(false) frees it.
            if(gworld==null) gworld = new QDGraphics(32, qdRect);
            if(qtImage==null) qtImage = new QTImage(bounds, gworld);
            if(mGrabber==null) mGrabber = new SequenceGrabber();
            synchronized(mGrabber) {
                if(mVideo==null) {
                    mVideo = new SGVideoChannel(mGrabber);
                    mVideo.setBounds(qdBounds);
                    mVideo.setUsage(7);
                    SGDeviceList list = mVideo.getDeviceList(0);
                    
                    //now apply the last name saved...
                    String preferredDevice = PreferenceManager.roaming.getString("qtvideo.videoName", null);
                    // The saved name is compared exactly with each device name. With no match, the
                    // channel keeps the device it started with.
                    if(preferredDevice!=null) {
                        for(int deviceIndex = 0; deviceIndex<list.getCount(); deviceIndex++) {
                            String name = list.getDeviceName(deviceIndex).getName();
                            if(name.equals(preferredDevice)) {
                                mVideo.setDevice(name);
                            }
                        }
                    } else {
                		// With no saved choice and more than one camera, the Video Settings
                		// handler runs at once, so the user picks one and its name is saved.
                		if(list.getCount()>1) setupVideoButton.doClick();
                    }
         		}
		
                if(mSound==null) {
                    mSound = new SGSoundChannel(mGrabber);
                    mSound.getDeviceList(0);
                    mSound.setVolume(1.0F);
                    mSound.setUsage(seqGrabRecord);
                }
                
                mGrabber.prepare(true, true);		//has to prepare before anything else
                if(!mGrabber.isPreviewMode()) mGrabber.startPreview();
		
                //after this point, the channels shouldn't be touched or updated at all.
                mGrabber.setGWorld(gworld, null);
            }
            
            //set the startup gui
            centerLayout.show(middle, PREVIEW_PANEL);
            setStartupMode();
        } catch (Exception e) {
            //this can prevent recovery from annoying errors 
            //e.g. qtErrorCantGetDevice (when another app already has the video camera)
            disposeQT();
            // disposeQT runs first, so handleError sees no grabber and starts its retry thread.
            handleError(e);
        } finally {
            settingUp--;
        }
    }
    
    /**
     * If a release step throws, the error is logged and the QuickTime objects are dropped, so this
     * call always returns.
     */
    public void disposeQT() {
        // A failed pass logs the error and nulls all three fields, so the next pass skips every
        // release step and ends the loop; at most two passes run.
        boolean allCleanedUp = false;
        while(!allCleanedUp) {
            allCleanedUp = false;
            try {
                if(mGrabber!=null) synchronized(mGrabber) {
                    // Checked again inside the lock because another thread may have cleared the
                    // field while this one waited.
                    if(mGrabber!=null) {
                        
                        if(mGrabber.isRecordMode()||mGrabber.isPreviewMode()) mGrabber.stop();
                            // Channels are detached from the grabber before it is released, and
                            // their own QuickTime objects are disposed after it.
                            if(mSound!=null) mGrabber.disposeChannel(mSound);
                            if(mVideo!=null) mGrabber.disposeChannel(mVideo);
                        mGrabber.release();
                        mGrabber.disposeQTObject();
                    }
                }
                
                if(mVideo!=null) mVideo.disposeQTObject();
                if(mSound!=null) mSound.disposeQTObject();
                mGrabber = null;
                mVideo = null;
                mSound = null;
                allCleanedUp = true;
            } catch(Throwable t) {				//errors and exceptions
                ErrorManager.println(t);
                mGrabber = null;
                mVideo = null;
                mSound = null;
            }
        }
    }
    
    /**
     * Returns to live view with the Snapshot and Movie buttons; without a grabber, only mode
     * changes. A QTException from the record-and-stop pair is ignored, while one from restarting
     * the preview goes to handleError. The preview restarts only when not already running, and its
     * output is pointed at gworld again.
     */
    public void setStartupMode() {
        mode = MODE_STARTUP;
        if(mGrabber==null) return;
        buttonPanel.removeAll();
        buttonPanel.add(snapshotButton);
        buttonPanel.add(movieButton);
        backButton.setEnabled(false);
        okButton.setEnabled(false);
        setupVideoButton.setEnabled(true);
        setupAudioButton.setEnabled(true);
        snapshotButton.setEnabled(true);
        movieButton.setEnabled(true);
        stopButton.setEnabled(false);
        cancelButton.setEnabled(true);
        
        //move the preview panel back into the middle area, just in case it was messed up
        previewPanel.removeAll();
        instructionsLabel.setForeground(Color.black);
        instructionsLabel.setText(" ");
        centerLayout.show(middle, STARTING_PANEL);
        try {
            synchronized(mGrabber) {
                mGrabber.startRecord();		//the startRecord() and stop() are going to halt all other operations I think
                mGrabber.stop();
            }
        } catch (QTException e) {
        }
        try {
            synchronized(mGrabber) {
	            if(!mGrabber.isPreviewMode()) {
	                mGrabber.startPreview();
	                mGrabber.setGWorld(gworld, null);
	            }
            }
        } catch (QTException e) {
            handleError(e);
        }
        panel.validate();
    }
    
    /**
     * Replaces dest with a new empty temporary .mov, leaves Stop as the only button in the panel
     * and starts the grabber writing into that file. An IOException from creating the file reaches
     * the caller before any button changes.
     */
    public void setRecordMode() throws IOException {
        mode = MODE_RECORD;
        if(dest!=null && dest.exists()) dest.delete();
        File file = FileManager.createTempFile(null, "tmpmov", ".mov", true);
        dest = new QTFile(file);
        dest.createNewFile();
        
        buttonPanel.removeAll();
        buttonPanel.add(stopButton);
        
        backButton.setEnabled(false);
        okButton.setEnabled(false);
        setupVideoButton.setEnabled(false);
        setupAudioButton.setEnabled(false);
        snapshotButton.setEnabled(false);
        movieButton.setEnabled(false);
        stopButton.setEnabled(true);
        cancelButton.setEnabled(true);
        instructionsLabel.setForeground(Color.red);
        instructionsLabel.setText("Recording now in progress...");
        centerLayout.show(middle, STARTING_PANEL); 
        
        try {
            synchronized(mGrabber) {
                // The preview is stopped before the output file is set and recording is started.
                if(mGrabber.isPreviewMode()) {
                	mGrabber.stop();
                }
                mGrabber.setDataOutput(dest, 1);
                
                if(!mGrabber.isRecordMode()) mGrabber.startRecord();
            }
        } catch(Exception e) {
            handleError(e);
        }
        panel.validate();
    }

    /**
     * On Windows this only logs and dumps the calling stack, so the dialog is not disposed there;
     * on other systems it disposes normally.
     */
    public void dispose() {
        if(usingWindows) {
            System.err.println("QTVideoCapture: Asked to dispose the video capture dialog box, but that will crash the JVM on windows.");        
        	Thread.dumpStack();
        } else {
            System.err.println("QTVideoCapture.dispose() called.  This is known to be cause Windows to crash; if VB crashes here we should disable this method.");
            super.dispose();
        }
    }
    
    /**
     * Shows the finished capture for review: a .mov gets Back and OK, anything else gets Back and
     * Insert Snapshot. dest must already be set by recordSnapshot or setRecordMode. An unknown
     * file ending, or a failure opening the movie or image, goes to handleError.
     */
    public void setPreviewMode() {
        mode = MODE_PREVIEW;
        buttonPanel.removeAll();
        
        if(dest.getName().endsWith("mov")) {
            buttonPanel.add(backButton);
            buttonPanel.add(okButton);
            instructionsLabel.setText("Click \"OK\" to continue, or \"Back\" to record again.");
        } else {
            buttonPanel.add(backButton);
            buttonPanel.add(insertButton);
            instructionsLabel.setText("Click \"Insert Snapshot\" to add this image.");
        }
        
        backButton.setEnabled(true);
        okButton.setEnabled(true);
        insertButton.setEnabled(true);
        setupVideoButton.setEnabled(false);
        setupAudioButton.setEnabled(false);
        snapshotButton.setEnabled(false);
        movieButton.setEnabled(false);
        stopButton.setEnabled(false);
        cancelButton.setEnabled(true);
        instructionsLabel.setForeground(Color.black);
        try {
	        Component component;
            // The movie component is built while the file is open for reading, and the file is
            // closed afterwards.
            if(dest.getName().endsWith(".mov")) {
                
                movieFile = OpenMovieFile.asRead(dest);  
                
                MovieController mc = new MovieController(Movie.fromFile(movieFile));
                QTComponent qtc = null;
                qtc = QTFactory.makeQTComponent(mc);
                component = qtc.asComponent();
                
                movieFile.close();
            } else if(dest.getName().endsWith(".jpg")) {
	            component = new ImagePanel(
                    ImageUtilities.getBufferedImage(dest)
                );
            } else {
                throw new Exception("Unrecognized file type in the temporary file: "+dest.getName()+".");
            }
            
            // Any earlier result is removed, so the card holds exactly one component.
            previewPanel.removeAll();
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = 0;
            c.gridx= 0;
            c.weightx = 1;
            c.weighty = 1;
            c.anchor = c.CENTER;
            c.insets = new Insets(5, 5, 5, 5);
            previewPanel.add(component, c);
            
            centerLayout.show(middle, PREVIEW_PANEL);
            
        } catch (Exception e) {
            handleError(e);
        }
        panel.validate();
    }

    /**
     * Lets the user pick the camera by name from the devices of the video channel.
     */
    static class OptionsDialog extends JDialog {
        final QTVideoCapture capture;

        /**
         * A modal child of the capture dialog that shows the capture's shared options combo box
         * beside a label, with Cancel and OK right-aligned below.
         */
        OptionsDialog(QTVideoCapture capture) {
            super(capture, "Camera Options", true);
            this.capture = capture;
            JPanel p = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.insets = new Insets(5, 5, 5, 5);
            p.add(new JLabel("Camera:"), c);
            c.gridx++;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.weightx = 1;
            p.add(capture.options, c);
            JPanel buttons = new JPanel(new FlowLayout());
            JButton ok = new JButton("OK");
            JButton cancel = new JButton("Cancel");
            ok.addActionListener(new OptionsOkListener(this));
            cancel.addActionListener(new OptionsCancelListener(this));
            buttons.add(cancel);
            buttons.add(ok);
            c.gridx = 0;
            c.gridy++;
            c.gridwidth = 2;
            c.fill = GridBagConstraints.NONE;
            c.anchor = GridBagConstraints.EAST;
            p.add(buttons, c);
            setContentPane(p);
        }

        /** Lists the cameras of the video channel, with the one in use selected. */
        public void updateControls() {
            // The list is cleared first, so it stays empty without a video channel. A failure
            // while filling is logged and leaves whatever names were already added.
            capture.options.removeAllItems();
            if (capture.mVideo == null) return;
            try {
                SGDeviceList list = capture.mVideo.getDeviceList(0);
                for (int i = 0; i < list.getCount(); i++)
                    capture.options.addItem(list.getDeviceName(i).getName());
                capture.options.setSelectedItem(capture.mVideo.getDataSourceName().mName);
            } catch (Exception e) {
                ErrorManager.println(e);
            }
        }
    }
}
