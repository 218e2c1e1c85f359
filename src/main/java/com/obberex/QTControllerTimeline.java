/*
 * Pairs a QuickTime MovieController with a Timeline and a play button, so the timeline follows the
 * movie and dragging it seeks. A repeating updater idles the controller, moves the timeline to the
 * playback position and keeps the button label in step, while the change listener maps a timeline
 * index back to a movie time. The counter adjustingTimeline is raised during the updater's own
 * setIndex so the listener does not seek in response. main is a small test that opens a chosen
 * movie file in a frame.
 */
package com.obberex;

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
import quicktime.io.OpenMovieFile;
import quicktime.io.QTFile;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieController;

public class QTControllerTimeline extends JPanel{
  private static final long serialVersionUID = 151985177L;

  MovieController mc;
  Timeline timeline;
  public static void main(String[] arg){
    PreferenceManager.initialize("Test.prefs", null);
    JFrame frame = new JFrame();
    FileDialog fd = new FileDialog(frame);
    fd.show();
    try{
      QTSession.open();
      QTFile qtf = new QTFile(fd.getDirectory() + File.separator + fd.getFile());
      System.out.println(qtf+" "+qtf.exists());
      OpenMovieFile omf = OpenMovieFile.asRead(qtf);
      Movie m = Movie.fromFile(omf);
      MovieController mc = new MovieController(m);
      QTControllerTimeline qtl = new QTControllerTimeline(mc);
      frame.getContentPane().add(qtl);
    }catch(Exception e){
      e.printStackTrace();
    }
    frame.pack();
    frame.setVisible(true);
  }
  
  public void dispose(){
    // Stops the repeating updater; the updater calls this itself once the panel has been shown and
    // then hidden.
    ActionManager.stopRunnable(updater);
    this.mc = null;
  }
  
  JButton play = new JButton("Start");
  JLabel label = new JLabel();
  public QTControllerTimeline(MovieController mc){
    this.mc = mc;
    
    timeline = new Timeline(1, 100, 5, 25, 25);
    timeline.setPreferredSize( new Dimension(200, timeline.getPreferredSize().height));
    setLayout( new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx=0;
    gbc.gridy=0;
    gbc.weightx=0;
    gbc.weighty=1;
    gbc.gridheight = 2;
    this.add(play, gbc);
    play.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e){
        try{
          Movie m = QTControllerTimeline.this.mc.getMovie();
          // A rate of 0 means stopped; a movie sitting at its end is rewound to time 0 before
          // playing again.
          if(m.getRate()==0){
            if(m.getTime()==m.getDuration()) m.setTimeValue( 0 );
            m.setRate(1);
            play.setText("Stop");
          }else{
            m.setRate(0);
            play.setText("Play");
          }
        }catch(Exception e2){
          e2.printStackTrace();
        }
      }
    });
    gbc.gridx++;
    gbc.weightx=1;
    gbc.weighty=1;
    gbc.gridheight = 1;
    this.add(timeline, gbc);
    gbc.gridy++;
    gbc.anchor = GridBagConstraints.EAST;
    gbc.weightx = 0;
    timeline.setTimeIndicator(label);
    timeline.addChangeListener(new ChangeListener(){
      public void stateChanged(ChangeEvent e){
        if(adjustingTimeline>0) return;
        try{
          QTControllerTimeline.this.mc.play(0);
          // Index over total ticks gives the fraction of the movie: index 50 of 100 ticks in a
          // 6000-unit movie seeks to time 3000.
          float p = (float)QTControllerTimeline.this.timeline.getIndex()/QTControllerTimeline.this.timeline.getTotalTicks();
          Movie m = QTControllerTimeline.this.mc.getMovie();
          int t = (int)(m.getDuration()*p);
          m.setTimeValue(t);
        }catch(Exception e2){
          e2.printStackTrace();
        }
      }
    });
    
    
    timeline.setSelectable(false);
    ActionManager.scheduleTimedRunnable(updater, 100);
  }
  
  boolean hasShown = false;
  Runnable updater = new Runnable(){
    public void run(){
      try{
        QTControllerTimeline.this.mc.idle();
      }catch(Exception e){
      }
      // hasShown keeps the updater from disposing a panel that simply has not appeared yet.
      if(!QTControllerTimeline.this.isShowing() && hasShown){
        QTControllerTimeline.this.dispose();
        return;
      }else if(QTControllerTimeline.this.isShowing()) hasShown = true;
      
      adjustingTimeline++;
      try{
        Movie m = mc.getMovie();
        float p = (float)m.getTime()/m.getDuration();
        // Time 1500 of 6000 with 100 ticks gives p 0.25 and index 25; the index is left alone
        // while the user drags the timeline.
        int newIndex = (int)(p*timeline.getTotalTicks());
        if(!timeline.isValueAdjusting()) timeline.setIndex(newIndex);
        // Playback that reaches the end is stopped so the play button reads Play.
        if(m.getTime()==m.getDuration() && m.getRate()!=0) m.setRate( 0 );
        float rate = m.getRate();
        if(rate==0) play.setText("Play");
        else play.setText("Stop");
      }catch(Exception e){
        e.printStackTrace();
      }finally{
        // Decremented in finally so a failure above cannot leave the listener muted.
        adjustingTimeline--;
      }
    }
  };
  private int adjustingTimeline = 0;
}
