/*
 * Runs a modal dialog that records sound through a QuickTime SequenceGrabber into a temporary .mov
 * file, plays the take back, and either keeps the file for the caller or deletes it. One action
 * listener routes the three buttons: record toggles between startRecording and stopRecording
 * followed by showMovie, cancel stops and deletes, and save stops and hides. The inner recorder
 * owns the grabber, its sound channel and a thread that idles the grabber every 20 ms. Because a
 * Thread can be started only once, each stop releases the recorder and builds a fresh one. The
 * file field is shared: getQTFile creates it lazily, and both classes delete it before a new take.
 */
package com.t4l.audio;

import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.qt.MiscQT;
import com.t4l.swing.JIdler;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import quicktime.QTException;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.sg.SGDeviceList;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

class QTAudioCaptureDialog extends JDialog implements StdQTConstants{

    QTRecorder recorder;
    JButton recordButton,saveButton,cancelButton;
    ActionListener actionListener;
    JTextArea text;
    /**
     * True from startRecording until stopRecording; it decides whether the record button starts or
     * stops, and whether changeSettings opens the settings dialog.
     */
    boolean recordingMode=false;
    JPanel buttonPanel,centerPanel;
    JIdler spinner=new JIdler();
    File file;
    JLabel recordingLabel=new JLabel(AudioUtilities.strings.get("QTAudioToolkit.RecordingInProgressLabel"));
    GridBagConstraints saveConstraints;

    public QTAudioCaptureDialog(JFrame host) throws UnsupportedOperationException, QTException{
	super(host,AudioUtilities.strings.get("QTAudioToolkit.RecordDialogTitle"),true);
	// Closing the window goes through the cancel path, so an open recording is stopped and its
	// file deleted.
	addWindowListener(new WindowAdapter(){
	    public void windowClosing(WindowEvent e){
		cancelButton.doClick();
	    }
	    public void windowClosed(WindowEvent e){
		cancelButton.doClick();
	    }
	});
	setResizable(false);
	text=new JTextArea(3,3);
	text.setEditable(false);
	text.setOpaque(false);
	text.setLineWrap(true);
	text.setWrapStyleWord(true);
	text.setFont(new Font("Default",Font.PLAIN,14));
	JPanel panel=new JPanel(new GridBagLayout());
	GridBagConstraints c=new GridBagConstraints();
	c.gridx=0;c.gridy=0;
	c.fill=GridBagConstraints.BOTH;
	c.weightx=1;c.weighty=1;
	c.insets=new Insets(10,10,10,10);
	panel.add(text,c);c.gridy++;
	buttonPanel=new JPanel(new GridBagLayout());
	centerPanel=new JPanel(new GridBagLayout());
	panel.add(centerPanel,c);
	c.gridy++;
	panel.add(buttonPanel,c);
	c.gridx=0;c.gridy=0;
	c.fill=GridBagConstraints.NONE;
	c.insets=new Insets(2,10,10,10);
	recordButton=new JButton(AudioUtilities.strings.get("QTAudioToolkit.RecordButton"));
	cancelButton=new JButton(AudioUtilities.strings.get("QTAudioToolkit.CancelButton"));
	saveButton=new JButton(AudioUtilities.strings.get("QTAudioToolkit.OKButton"));
	buttonPanel.add(recordButton,c);
	c.gridx++;
	buttonPanel.add(cancelButton,c);
	c.gridx++;
	// Taken when gridx is 2, so the save button sits in the third cell after record and cancel.
	saveConstraints=(GridBagConstraints)c.clone();
	buttonPanel.add(saveButton,saveConstraints);
	// Save stays hidden until the first recording has been stopped.
	saveButton.setVisible(false);
	actionListener=new ActionListener(){
		public void actionPerformed(ActionEvent e){
		    try{
			if(e.getSource()==recordButton){
			    if(!recordingMode){
				// Each new take replaces the previous one rather than appending to it.
				if(file!=null && file.exists())
				    file.delete();
				startRecording();
			    }else{
				stopRecording();
				showMovie();
			    }
			}else if(e.getSource()==cancelButton){
			    hide();
			    stopRecording();
			    if(file!=null)
				file.delete();
			}
			else if(e.getSource()==saveButton){
			    stopRecording();
			    hide();
			}
		    }catch(Exception ex){
			// The action command defaults to the button text, so a failed record click reports
			// something like "record" in lowercase.
			System.err.println("The following error occurred while trying to "+e.getActionCommand().toLowerCase()+".");
			ErrorManager.println(ex);
			text.setText(AudioUtilities.strings.get("QTAudioToolkit.ActionError")+" "+e.getActionCommand().toLowerCase()+".");
		    }
		}
	    };
	recordButton.addActionListener(actionListener);
	cancelButton.addActionListener(actionListener);
	saveButton.addActionListener(actionListener);
	setContentPane(panel);
	text.setText(AudioUtilities.strings.get("QTAudioToolkit.InstructionalMessage"));
	pack();
	Dimension d=Toolkit.getDefaultToolkit().getScreenSize();
	// Centers the dialog on screen; for example, a 1920-pixel-wide screen and a 400-pixel dialog
	// give x = 960 - 200 = 760.
	setLocation((d.width/2)-(getWidth()/2),(d.height/2)-(getHeight()/2));
	try{
	    // With no usable input, the constructor throws, recorder stays null, and both record and
	    // save are disabled.
	    recorder=new QTRecorder();
	}catch(QTException e){
	    text.setText(AudioUtilities.strings.get("QTAudioToolkit.NoInputMessage"));
	    saveButton.setEnabled(false);
	    recordButton.setEnabled(false);
	}
    }

    class QTRecorder{
	private SGSoundChannel mAudio;
	SequenceGrabber mGrabber;
	private Thread t;

	public QTRecorder() throws QTException{
	    createSGObject();
	}

	/**
	 * Set to end the idle loop of the grabber thread.
	 */
	volatile boolean tStop=false;
	/**
	 * Drops any old file and clears the field, so getQTFile creates a new temporary file for the
	 * grabber's output.
	 */
	public void startRecording() throws QTException,IOException{
	    if(file!=null)file.delete();
	    file=null;
	    QTFile qtFile=getQTFile();
	    mGrabber.setDataOutput(qtFile, 521);
	    mGrabber.prepare(false, true);
	    mGrabber.startRecord();
	    // The idle thread can start only once, so a recorder supports a single take.
	    t.start();
	}

	/**
	 * Stops the recording.
	 */

	public void stopRecording() throws QTException{
	    // Setting tStop ends the idle loop, and it is waited for, so no call to idle() meets the
	    // released grabber.
	    tStop=true;
	    try{
		// If the thread was never started, as when cancel is pressed before recording, join
		// returns at once.
		t.join();
	    }catch(InterruptedException e){
		Thread.currentThread().interrupt();
	    }
	    if(mGrabber != null){
		if(mGrabber.isRecordMode())
		    mGrabber.stop();
		mGrabber.disposeChannel(mAudio);
		mAudio=null;
		mGrabber.release();
	    }
	    // A null grabber makes any later call skip the stop and release steps.
	    mGrabber=null;
	}

	/**
	 * creates the qt capture object
	 */

	void createSGObject() throws QTException{
	    mGrabber=new SequenceGrabber();
	    mAudio = new SGSoundChannel(mGrabber);
	    // The device name is read and discarded; any QTException here leaves the constructor, and
	    // the dialog treats that as having no input.
	    SGDeviceList dl = mAudio.getDeviceList(0);
	    dl.getDeviceName(0);
	    mAudio.setUsage(seqGrabRecord);
	    t=new Thread(){
		    public void run(){
			try{
			    // Polls the grabber until tStop is set; an exception ends the loop and is only
			    // printed.
			    do{
				mGrabber.idle();
				sleep(20);
			    }while(!tStop);
			}catch(Exception e){
			    e.printStackTrace();
			}
		    }
		};
	}


	/**
	 * shows the dialog to the user to set the capture settings.
	 */
	public void changeSettings() throws QTException{
	    // mAudio is null after stopRecording, so this rebuilds the grabber and channel before
	    // showing settings.
	    if (mAudio == null){
		createSGObject();
	    }
	    if(!recordingMode)mAudio.settingsDialog();
	}
    }
    public File getFile(){
	return file;
    }


    protected QTFile getQTFile() throws QTException, java.io.IOException{
	// The temporary file is created only when the field is null; later calls reuse the same path.
	if(file==null)file=FileManager.createTempFile(null,"capture",".mov",true);
	return MiscQT.getQTFile(file, true);
    }

    protected void stopRecording() throws QTException,IOException{
	// Resets the controls to the idle state first, then tears down the recorder and replaces it.
	// The next take then gets an unstarted thread and a new grabber.
	recordButton.setText(AudioUtilities.strings.get("QTAudioToolkit.RecordButton"));
	recordingMode=false;
	saveButton.setEnabled(true);
	centerPanel.removeAll();
	spinner.stop();
	saveButton.setVisible(true);
	pack();
	recorder.stopRecording();
	// If no input is available anymore, this throws into the action listener's catch.
	recorder=new QTRecorder();
	QTUtils.reclaimMemory();
    }

    protected void startRecording() throws QTException,IOException{
	// The field is not cleared here; recorder.startRecording clears it and creates the new
	// temporary file.
	if(file!=null)file.delete();
	recordingMode=true;
	recorder.startRecording();
	recordButton.setText(AudioUtilities.strings.get("QTAudioToolkit.StopButton"));
	saveButton.setEnabled(false);
	GridBagConstraints c=new GridBagConstraints();
	c.gridx=0;c.gridy=0;
	c.weightx=1;c.weighty=1;
	c.anchor=GridBagConstraints.EAST;
	c.fill=GridBagConstraints.NONE;
	c.insets=new Insets(4,4,4,4);
	centerPanel.removeAll();
	spinner.start();
	centerPanel.add(spinner,c);
	// Second column: the label's weight of 10 against the spinner's 1 gives it most of the spare
	// width.
	c.weightx=10;
	c.fill=GridBagConstraints.VERTICAL;
	c.gridx++;
	c.anchor=GridBagConstraints.WEST;
	centerPanel.add(recordingLabel,c);
	text.setText(AudioUtilities.strings.get("QTAudioToolkit.MessageStop"));
	pack();
    }
    void showMovie() throws QTException,IOException{

	if(file!=null){
	    // Opens the recorded file for reading, loads a Movie from it, and closes the file handle.
	    OpenMovieFile movieFile=OpenMovieFile.asRead(getQTFile());
	    Movie movie=Movie.fromFile(movieFile);
	    movieFile.close();
	    centerPanel.removeAll();
	    GridBagConstraints c=new GridBagConstraints();
	    c.anchor=GridBagConstraints.CENTER;
	    c.gridx=0;
	    c.gridy=0;
	    c.fill=GridBagConstraints.HORIZONTAL;
	    c.weightx=1;c.weighty=1;
	    c.insets=new Insets(0,12,0,12);
	    QTControllerTimeline scrubber=new QTControllerTimeline(movie);
	    centerPanel.add(scrubber,c);
	    // The timeline is disposed when it stops being displayable, which covers the panel being
	    // cleared or the dialog being disposed.
	    scrubber.addHierarchyListener(new HierarchyListener(){
		    public void hierarchyChanged(HierarchyEvent e){
			QTControllerTimeline timeline=(QTControllerTimeline)e.getComponent();
			// Disposes the timeline only when its displayable state changes to false.
			if((e.getChangeFlags() & HierarchyEvent.DISPLAYABILITY_CHANGED)!=0 && !timeline.isDisplayable())
			    timeline.dispose();
		    }
		});
	    text.setText(AudioUtilities.strings.get("QTAudioToolkit.MessagePlayback"));
	    pack();
	}
    }
}
