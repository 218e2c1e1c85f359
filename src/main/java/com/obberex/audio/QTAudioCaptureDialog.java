/*
 * Records sound from an audio input through QuickTime's SequenceGrabber into a temporary .mov
 * file, inside a modal dialog, then lets the user play it back, record again, keep it or discard
 * it. The Record button toggles between startRecording and stopRecording, with recordingMode
 * telling the two apart. Each stop disposes the grabber and builds a fresh QTRecorder, since a
 * recorder's idle thread can be started only once. Cancel and closing the window delete the file,
 * while OK leaves it for getFile.
 */
package com.obberex.audio;

import com.obberex.qt.MiscQT;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
import com.t4l.swing.JIdler;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import quicktime.app.view.QTComponent;
import quicktime.app.view.QTFactory;
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;
import quicktime.std.sg.SGSoundChannel;
import quicktime.std.sg.SequenceGrabber;
import quicktime.util.QTUtils;

/**A dialog for recording sound.
 *
 */
class QTAudioCaptureDialog extends JDialog implements StdQTConstants {

	private static final long serialVersionUID = 4518095413460924321L;
	QTRecorder recorder;  //for recording audio
	JButton recordButton;
	JButton saveButton;
	JButton cancelButton;
	ActionListener actionListener;
	JTextArea text;
	
	/**
	 * Holds one SequenceGrabber with one sound channel, plus a worker thread that calls idle on
	 * the grabber every 20 ms until tStop is set; one instance serves a single recording.
	 */
	class QTRecorder {

		private SGSoundChannel mAudio;
		SequenceGrabber mGrabber;
		private Thread t;
		public QTRecorder() throws QTException {
			createSGObject();
		}

		/**
		 * This is set by stopRecording to end the idle loop. It is volatile, so the worker
		 * thread sees the change promptly.
		 */
		volatile boolean tStop=false;
		public void startRecording() throws QTException, IOException {
			// Deleting and clearing file makes getQTFile create a fresh temporary file for this
			// take.
			if(file!=null) file.delete();
			file=null;
			QTFile f=getQTFile();
			mGrabber.setDataOutput(f, 1);
			mGrabber.prepare(false, true);
			mGrabber.startRecord();
			// The idle thread starts only after startRecord; calling this a second time on the
			// same recorder would make Thread.start throw IllegalThreadStateException.
			t.start();
		}
		public void stopRecording() throws QTException {
			// Setting tStop and then joining makes sure the idle loop has finished before the
			// grabber is stopped and released, so idle is never called on a released grabber.
			tStop=true;
			try {
				t.join();
			} catch(InterruptedException e) {
				// The interrupt status is restored so callers can still see it.
				Thread.currentThread().interrupt();
			}
			if (mGrabber != null) {
				if (mGrabber.isRecordMode()) {
					mGrabber.stop();
				}
				mGrabber.disposeChannel(mAudio);
				mAudio=null;
				mGrabber.release();
			}
			// With the grabber gone, this recorder can't record again; the dialog replaces it
			// instead of reusing it.
			mGrabber=null;
		}

		void createSGObject() throws QTException {
			mGrabber = new SequenceGrabber();
			mAudio = new SGSoundChannel(mGrabber);
			mAudio.setUsage(seqGrabRecord);
			t=new Thread() {
				public void run() {
					try {
						// A do-while loop calls idle at least once, even if tStop was already set.
						do {
							mGrabber.idle();
							Thread.sleep(20);
						} while(!tStop);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			};
		}


		public void changeSettings() throws QTException {
			// After stopRecording has disposed the channel, a new grabber and channel are built
			// before the settings dialog can be shown.
			if (mAudio == null) {
				createSGObject();
			}
			// recordingMode belongs to the enclosing dialog, so settings can't be changed while a
			// recording is running.
			if(!recordingMode) {
				mAudio.settingsDialog();
			}
		}
	}
	
	
	
	boolean recordingMode=false;
	JPanel buttonPanel;
	JPanel centerPanel;
	JIdler spinner=new JIdler();
	File file;
	JLabel recordingLabel=new JLabel("Recording in progress...");
	GridBagConstraints saveConstraints;
	public QTAudioCaptureDialog(JFrame host) throws UnsupportedOperationException, QTException {
		super(host, "Record", true);
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Closing the window goes through the Cancel path, so recording stops and the file
				// is deleted.
				cancelButton.doClick();
			}
		});
		text=new JTextArea(2,2);
		text.setEditable(false);
		text.setOpaque(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setFont(new Font("Default",Font.PLAIN,14));
		JPanel panel=new JPanel(new GridBagLayout());
		GridBagConstraints c=new GridBagConstraints();
		c.gridx=0;
		c.gridy=0;
		c.fill=GridBagConstraints.BOTH;
		c.weightx=1;
		c.weighty=1;
		c.insets=new Insets(10,10,10,10);
		panel.add(text,c);
		c.gridy++;
		buttonPanel=new JPanel(new GridBagLayout());
		centerPanel=new JPanel(new GridBagLayout());
		panel.add(centerPanel,c);
		c.gridy++;
		panel.add(buttonPanel,c);
		c.gridx=0;
		c.gridy=0;
		c.fill=GridBagConstraints.NONE;
		c.insets=new Insets(2,10,10,10);
		recordButton=new JButton("Record");
		cancelButton=new JButton("Cancel");
		saveButton=new JButton("OK");
		buttonPanel.add(recordButton,c);
		c.gridx++;
		buttonPanel.add(cancelButton,c);
		c.gridx++;
		saveConstraints=(GridBagConstraints)c.clone();
		buttonPanel.add(saveButton,saveConstraints);
		saveButton.setVisible(false);
		actionListener=new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					if(e.getSource()==recordButton) {
						if(!recordingMode) {
							if(file!=null && file.exists()) file.delete();
							startRecording();
						} else {
							stopRecording();
							showMovie();
						}
					} else if(e.getSource()==cancelButton) {
						// stopRecording is safe to call when nothing was recorded: joining a
						// thread that was never started returns at once.
						stopRecording();
						hide();
						if(file!=null) file.delete();
					} else if(e.getSource()==saveButton) {
						stopRecording();
						hide();
					}
				} catch(Exception ex) {
					// The action command is the button text, so pressing "Stop" reports "stop".
					System.err.println("The following error occurred while trying to "+e.getActionCommand().toLowerCase()+".");
					ErrorManager.println(ex);
					text.setText("An error occurred while trying to "+e.getActionCommand().toLowerCase()+".");
				}
			}
		};
		recordButton.addActionListener(actionListener);
		cancelButton.addActionListener(actionListener);
		saveButton.addActionListener(actionListener);
		
		setContentPane(panel);
		text.setText("Press \"Record\" to begin recording a new sound.");
		pack();
		Dimension d=Toolkit.getDefaultToolkit().getScreenSize();
		setLocation(d.width/2-getWidth()/2,d.height/2-getHeight()/2);
		try {
			recorder=new QTRecorder();
		} catch(QTException e) {
			// recorder stays null here, which stopRecording checks for, and both buttons are
			// disabled so that startRecording is never reached.
			text.setText("Make sure you have connected an Input device or have a built in audio input device.");
			saveButton.setEnabled(false);
			recordButton.setEnabled(false);
		}
	}
	/**Returns the recorded file, or null if the user has not recorded
	 * anything yet.
	 */
	public File getFile() {
		return file;
	}
	protected QTFile getQTFile() throws QTException, IOException {
		// The temporary file is created lazily and then reused, so showMovie reads the same file
		// the grabber wrote.
		if(file==null) file=FileManager.createTempFile(null,"capture",".mov",true);
		return MiscQT.getQTFile(file,true);
	}
	protected void stopRecording() throws QTException, IOException {
		recordButton.setText("Record");
		recordingMode=false;
		saveButton.setEnabled(true);
		centerPanel.removeAll();
		spinner.stop();
		saveButton.setVisible(true);
		pack();
		if(recorder!=null) {
			recorder.stopRecording();
			// The stopped recorder is replaced so the next Record press gets a new grabber and an
			// unstarted thread.
			recorder=new QTRecorder();
		}
		// This runs after the grabber is released.
		QTUtils.reclaimMemory();
	}
	protected void startRecording() throws QTException, IOException {
		if(file!=null) file.delete();
		recordingMode=true;
		recorder.startRecording();
		recordButton.setText("Stop");
		saveButton.setEnabled(false);
		GridBagConstraints c=new GridBagConstraints();
		c.gridx=0;
		c.gridy=0;
		c.weightx=1;
		c.weighty=1;
		c.anchor=GridBagConstraints.EAST;
		c.fill=GridBagConstraints.NONE;
		c.insets=new Insets(4,4,4,4);
		centerPanel.removeAll();
		spinner.start();
		centerPanel.add(spinner,c);
		c.weightx=10;
		c.fill=GridBagConstraints.VERTICAL;
		c.gridx++;
		c.anchor=GridBagConstraints.WEST;
		centerPanel.add(recordingLabel,c);
		text.setText("Press \"Stop\" to stop recording.");
		pack();
	}
	void showMovie() throws QTException, IOException {
		if(file!=null) {
			// The file is opened read-only, and it can be closed once the Movie has been built
			// from it.
			OpenMovieFile movieFile=OpenMovieFile.asRead(getQTFile());
			MovieController mc=new MovieController(Movie.fromFile(movieFile));
			movieFile.close();
			QTComponent qtc=QTFactory.makeQTComponent(mc);
			centerPanel.removeAll();
			GridBagConstraints c=new GridBagConstraints();
			c.anchor=GridBagConstraints.CENTER;
			c.gridx=0;
			c.gridy=0;
			c.fill=GridBagConstraints.HORIZONTAL;
			c.weightx=1;
			c.weighty=1;
			c.insets=new Insets(0,12,0,12);
			// The playback controller replaces the spinner and label that startRecording placed in
			// centerPanel.
			centerPanel.add((Component)qtc,c);
			text.setText("You can play back your recorded sound using the controller below, or click \"Record\" to record again.");
			pack();
		}
	}
}
