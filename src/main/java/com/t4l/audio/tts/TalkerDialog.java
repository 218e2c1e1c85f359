/*
 * A standalone Swing window for trying out a TalkerInterface, with a text area, a list of the
 * talker's voices and a Speak button stacked in one GridBagLayout column. A volume, rate or pitch
 * slider is added only when the talker's getter returns a non-negative value, since a negative
 * result such as -1 marks that setting as unsupported. Sliders run from 0 to 100 and map to the
 * talker's 0.0–1.0 range. Closing the window disposes the talker and ends the whole JVM.
 */
package com.t4l.audio.tts;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A simple app for talking.
 */
public class TalkerDialog extends JFrame {
  
  /**
   * Supplied by the caller; every control forwards to it, and closing the window disposes it.
   */
  TalkerInterface talker;
  JPanel contentPane;
  BorderLayout borderLayout1 = new BorderLayout();
  JPanel jPanel1 = new JPanel();
  JLabel textEntryLabel = new JLabel();
  JTextArea textEntryArea = new JTextArea();
  JButton speakButton = new JButton();
  JLabel voiceListLabel = new JLabel();
  JList voiceList = new JList();
  JScrollPane jScrollPane1 = new JScrollPane();

  //Construct the frame
  public TalkerDialog(TalkerInterface talker) {
    this.talker = talker;
    contentPane = (JPanel) this.getContentPane();
    this.setSize(new Dimension(360, 300));
    this.setTitle("T4L Talker");
    textEntryLabel.setRequestFocusEnabled(false);
    textEntryLabel.setText("Enter the text to synthesize and press the speak button.");
    textEntryArea.setText("");
    textEntryArea.setColumns(55);
    speakButton.setText("Speak");
    speakButton.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        speakButton_mouseClicked(e);
      }
    });
    voiceListLabel.setText("To change voice, select one from the list.");
    jPanel1.setLayout(null);
    voiceList.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        voiceList_mouseClicked(e);
      }
    });
    voiceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    jScrollPane1.setBounds(5, 142, 340, 64);
    jScrollPane1.getViewport().add(voiceList, null);
    // Voices are fetched once; the list does not refresh if the talker's voices change later.
    voiceList.setListData(talker.getVoices());
    String currentVoice = talker.getVoice();
    // Selects and scrolls to the current voice; if that name is not among the listed ones, nothing
    // is selected.
    voiceList.setSelectedValue(currentVoice,true);
    
    GridBagLayout gbl = new GridBagLayout();
    contentPane.setLayout(gbl);   // use a gridbag
    GridBagConstraints gbc = new GridBagConstraints();
    // gx stays 0, so every component sits in one column; gy is post-incremented for each row,
    // giving each component its own row in the order it is added.
    int gx=0,gy=0;
    // constants for gridbag
    gbc.anchor = GridBagConstraints.NORTH;
    gbc.fill = GridBagConstraints.BOTH;		// fill this completely
    gbc.gridheight = gbc.gridwidth = 1;		// unless we specify otherwise
    gbc.insets = new Insets(0,0,0,0);	// no insets
    gbc.ipadx = gbc.ipady=0;					// no extra pad space 
    gbc.weightx = 1.0;
    // weighty is 1 only for the text area and the voice list, so extra vertical space goes to
    // them; labels, sliders and the button keep their preferred heights.
    gbc.weighty = 0;
    gbc.gridx = gx; gbc.gridy = gy++;
    contentPane.add(textEntryLabel, gbc);
    gbc.gridx = gx; gbc.gridy = gy++;
    gbc.weighty =1;
    contentPane.add(textEntryArea, gbc);
    gbc.gridx = gx; gbc.gridy = gy++;
    gbc.weighty =0;
    contentPane.add(voiceListLabel, gbc);
    gbc.gridx = gx; gbc.gridy = gy++;
    gbc.weighty =1;
    contentPane.add(jScrollPane1, gbc);
    // volLabel, rateLabel and pitchLabel are declared below the constructor, but as field
    // initializers they are created before this body runs, so they are not null here.
    if(talker.getVolume()>=0) {
      // Example: a volume of 0.75 starts the slider at 75; the cast truncates, so 0.759 also gives
      // 75.
      volSlider = 
        new JSlider(JSlider.HORIZONTAL,0,100,(int)(talker.getVolume()*100));
      volSlider.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          slider_stateChanged(e);
        }
      });
      gbc.gridx = gx; gbc.gridy = gy++;
      gbc.weighty = 0;
      contentPane.add(volLabel,gbc);
      gbc.gridx = gx; gbc.gridy = gy++;
      contentPane.add(volSlider,gbc);
    }
    if(talker.getRate()>=0) {
      rateSlider= 
        new JSlider(JSlider.HORIZONTAL,0,100,(int)(talker.getRate()*100));
      rateSlider.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          slider_stateChanged(e);
        }
      });
      gbc.gridx = gx; gbc.gridy = gy++;
      gbc.weighty = 0;
      contentPane.add(rateLabel,gbc);
      gbc.gridx = gx; gbc.gridy = gy++;
      contentPane.add(rateSlider,gbc);
    }
    if(talker.getPitch()>=0) {
      pitchSlider= 
        new JSlider(JSlider.HORIZONTAL,0,100,(int)(talker.getPitch()*100));
      pitchSlider.addChangeListener(new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
          slider_stateChanged(e);
        }
      });
      gbc.gridx = gx; gbc.gridy = gy++;
      gbc.weighty = 0;
      contentPane.add(pitchLabel,gbc);
      gbc.gridx = gx; gbc.gridy = gy++;
      contentPane.add(pitchSlider,gbc);
    }
    gbc.gridx = gx; gbc.gridy = gy++;
    gbc.weighty = 0;
    contentPane.add(speakButton, gbc);
    validate();
  }
  JSlider volSlider; 
  JSlider rateSlider;
  JSlider pitchSlider; 
  JLabel volLabel = new JLabel("Volume");
  JLabel rateLabel = new JLabel("Rate");
  JLabel pitchLabel = new JLabel("Pitch");
  float volume = -1;
  float rate = -1;
  float pitch = -1;

  //Overriden so we can exit when window is closed
  protected void processWindowEvent(WindowEvent e) {
    super.processWindowEvent(e);
    if(e.getID() == WindowEvent.WINDOW_CLOSING) {
      // exit comes after dispose, so the talker's cleanup runs while the JVM is still alive.
      talker.dispose();
      System.exit(0);
    }
  }

  void speakButton_mouseClicked(MouseEvent e) {
    // Non-empty text is spoken as typed. With an empty area, the selected voice introduces itself:
    // a voice listed as X says "Hello! My name is X. What's yours?". With no voice selected,
    // nothing happens.
    if(textEntryArea.getText().length() > 0) {
      talker.setText(textEntryArea.getText());
      talker.start();
    } else {
      String voice = (String)voiceList.getSelectedValue();
      if(voice != null) {
        String sText = new StringBuffer(
                                        "Hello! My name is ").append(voice).append(". What's yours?").toString();
        
        talker.setText(sText);
        talker.start();
      }
    } 
  }

  /**
   * Only a mouse click changes the voice; moving the selection with the keyboard does not reach
   * setVoice.
   */
  void voiceList_mouseClicked(MouseEvent e) {
    String voice = (String)voiceList.getSelectedValue();
    if(voice != null) {
      talker.setVoice(voice);
    }
  }

  void slider_stateChanged(ChangeEvent e) {
    JSlider source = (JSlider)e.getSource();
    // Changes are sent only once the user releases the slider, not on every step of a drag.
    // Example: a final value of 40 is sent as 0.4.
    if (!source.getValueIsAdjusting()) {
      if(source == volSlider) {
        talker.setVolume(volSlider.getValue()*.01f);
      } else if(source == rateSlider) {
        talker.setRate(rateSlider.getValue()*.01f);
      } else if(source == pitchSlider) {
        talker.setPitch(pitchSlider.getValue()*.01f);
      }
    }
  }
}
