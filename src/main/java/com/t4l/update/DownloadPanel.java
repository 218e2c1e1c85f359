package com.t4l.update;

import com.t4l.io.MeasuredInputStream;
import com.t4l.io.MiscIO;
import com.t4l.swing.MessageDialog;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Panel that downloads one URL into a new file beside the working directory, showing progress; the
 * same button starts and cancels.
 */
class DownloadPanel extends JPanel {
   JTextField inputText;
   JComponent URLPanel;
   URL url;
   JProgressBar progressBar = new JProgressBar(0, 100);
   JButton button = new JButton("Download");

   // possible states: running, not running
   boolean running = false;

   // The thread of the current download; cleared on cancel so that thread stops copying.
   volatile Thread downloadThread;

   ActionListener buttonListener = new ActionListener() { 
      public void actionPerformed(ActionEvent e) {
         // The button toggles the state first, so calling actionPerformed(null) again on an error
         // flips it back to not running and restores the "Download" label.
         running = !running;
         
         if (running) {
            button.setText("Cancel");
         } else {
            button.setText("Download");
            downloadThread = null;
         }
         
         if (running) { // change to "cancel" state
            // A URL given to the constructor is kept; otherwise it is parsed from the text field
            // on every click.
            if (inputText != null) {
               try {
                  url = new URL(inputText.getText());
               } catch (MalformedURLException ee) {
                  ee.printStackTrace();
                  MessageDialog.showErrorDialog((Frame)SwingUtilities
                                                .getWindowAncestor(DownloadPanel.this), "The url \"" + inputText.getText() + "\" is not a valid URL.");                 
                  // Re-entering with a null event toggles running back to false; the return stops
                  // the download from starting.
                  actionPerformed(null); // return to "download" state
                  return;
               }
            } // test if url is null
            
            final URL source = url;
            // Connecting and reading run on their own thread so the event thread stays responsive.
            downloadThread = new Thread(new Runnable() {
               public void run() {
                  InputStream in = null;
                  URLConnection connection = null;
                  try {
                     connection = source.openConnection();
                     // getContentLength() is -1 when the server does not report a length, and that value
                     // becomes the progress bar maximum.
                     int contentLength = connection.getContentLength();
                     progressBar.setMaximum(contentLength);
                     
                     in = connection.getInputStream();

                     new DownloadRunnable(source.toString(), in, contentLength).run();
                  } catch (IOException ee) {
                     ee.printStackTrace();
                     // Puts the panel back into the "Download" state.
                     downloadEnded(Thread.currentThread(), "There was an error accessing the URL requested.");
                  }
               }
            });
            downloadThread.start();
         } // test if running            
            
      } // actionPerformed()
   }; // ActionListener();
   
   /**
    * Copies the stream to a uniquely named local file in 4 KB blocks, updating the progress bar
    * with the running byte total.
    */
   class DownloadRunnable implements Runnable {
      MeasuredInputStream in;
      File destination;
      
      public DownloadRunnable(String address, InputStream in, int contentLength) {
         this.in = new MeasuredInputStream(in);
         
         String name = address.substring(address.lastIndexOf('/') + 1);
         
         if (name.length() == 0) { // if there is no actual filename provided as part of the URL
            name = "download";
         }
         
         // getUniqueFile picks a name that does not clash with an existing file.
         destination = MiscIO.getUniqueFile(new File(name));
      }
      
      public void run() {
         byte[] buffer = new byte[1024 * 4];
      
         FileOutputStream out = null;
            
         try {
            destination.createNewFile();
            out = new FileOutputStream(destination);
            
            // This local flag marks end-of-stream; pressing "Cancel" clears downloadThread, which
            // ends this loop.
            boolean running = true;
            int readCount = 0;
            int totalRead = 0;
            
            while (running && downloadThread == Thread.currentThread()) {
               
               readCount = in.read(buffer);
               
               if (readCount == -1) {
                  running = false;
               } else {
                  totalRead += readCount;
                  out.write(buffer, 0, readCount);
                  // The value is the byte count, matching a maximum set to the content length.
                  progressBar.setValue(totalRead);
               }
            } // go until end-of-stream
            if (!running) {
               downloadEnded(Thread.currentThread(), null);
            }
         } catch (IOException e) {
            e.printStackTrace();
            if (out != null) {
               try { out.close(); } catch (IOException e2) { }
            }
            destination.delete();
            downloadEnded(Thread.currentThread(), "There was an error during the download.");
         } finally {
            if (out != null) {
               // Both streams are closed whether the copy ends normally or with an error; close
               // failures are ignored.
               try { out.close(); } catch (IOException e) { }
            }
            
            try { in.close(); } catch (IOException e) { }
         }
      } // run()
   } // class DownloadRunnable

   /**
    * Shows the message, if any, and returns the panel to the "Download" state, unless the given
    * download was cancelled or replaced meanwhile.
    */
   private void downloadEnded(final Thread t, final String message) {
      SwingUtilities.invokeLater(new Runnable() {
         public void run() {
            if (downloadThread != t) {
               return;
            }
            if (message != null) {
               MessageDialog.showErrorDialog((Frame)SwingUtilities
                                             .getWindowAncestor(DownloadPanel.this), message);
            }
            buttonListener.actionPerformed(null);
         }
      });
   }

   /**
    * Panel with an editable URL field; the URL is parsed when Download is pressed.
    */
   public DownloadPanel() {
      super(new GridBagLayout());
      
      URLPanel = new JPanel(new GridBagLayout());
      
      GridBagConstraints c = new GridBagConstraints();
      c.insets = new Insets(3, 3, 3, 3);
      
      c.gridx = 0; c.gridy = 0; c.weightx = 0; c.weighty = 1;
      URLPanel.add(new JLabel("URL:"), c);
      
      inputText = new JTextField(40);
      c.gridx++; c.weightx = 1;
      URLPanel.add(inputText, c);
      
      // set up the GUI
      initialize();
   }
   
   /**
    * Panel for a fixed URL shown as a label; the url field is set so no parsing is needed.
    */
   public DownloadPanel(URL url) {
      super(new GridBagLayout());
      
      URLPanel = new JLabel("URL: " + url.toString());
      this.url = url;
      
      // set up the GUI
      initialize();
   }
   
   /**
    * Lays out the URL row, the progress bar and the right-aligned button in one column.
    */
   private void initialize() {
      GridBagConstraints c = new GridBagConstraints();
      c.gridx = 0; c.gridy = 0;
      c.fill = GridBagConstraints.HORIZONTAL;
      c.insets = new Insets(3, 3, 3, 3);
      c.weightx = 1; c.weighty = 0;
      
      add(URLPanel, c);
      c.gridy++;

      add(progressBar, c);
      c.gridy++;
      
      c.fill = GridBagConstraints.NONE;
      c.anchor = GridBagConstraints.EAST;
      add(button, c);
      
      button.addActionListener(buttonListener);
   }
   
} // class DownloadPanel
