/*
 * Shows a file's title and size in a bevelled panel and, when download info is on, an estimated
 * download time at a rate picked from a popup of five check-box items. update and updateFileBytes
 * store the byte count and set the size label; if showInfo is set they also call updateSpeed and
 * reveal the speed button. Picking an item sets speed, unchecks the others and recomputes the
 * estimate from the stored bytes. startIdler and stopIdler show and run, or hide and stop, an
 * indicator beside the title.
 */
package com.t4l.io.export;

import com.t4l.swing.BetterCheckBoxMenuItem;
import com.t4l.swing.JIdler;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class FileInformationPanel extends JPanel
{
    String kpbs = ExportDialog.strings.getString("FileInformationPanel.KPSB");
    String rate = ExportDialog.strings.getString("FileInformationPanel.DownloadRate");

    JLabel title, size, info;
    Icon moreIcon;
    JButton speedButton;
    JPopupMenu popup = new JPopupMenu();
    boolean showInfo = false;
    /**
     * Rate in bits per second used by updateSpeed; each popup item sets one of its five values.
     */
    int speed = 28800;
    BetterCheckBoxMenuItem k14400, k28800, k56600, k256000, k1540000;
    JIdler idler;

    public FileInformationPanel()
    {
        moreIcon = new ImageIcon(FileInformationPanel.class.getResource("resources/small_round_button.png"));
        speedButton = new JButton(moreIcon);
        // Item labels join a rate prefix with the localized unit and rate strings, for example
        // "28.8 " + kpbs + " " + rate.
        k14400 = new BetterCheckBoxMenuItem(new StringBuffer().append("14.4 ").append(kpbs).append(" ").append(rate).toString());
        k28800 = new BetterCheckBoxMenuItem(new StringBuffer().append("28.8 ").append(kpbs).append(" ").append(rate).toString());
        k56600 = new BetterCheckBoxMenuItem(new StringBuffer().append("56 ").append(kpbs).append(" ").append(rate).toString());
        k256000 = new BetterCheckBoxMenuItem(new StringBuffer().append("DSL ").append(rate).toString());
        k1540000 = new BetterCheckBoxMenuItem(new StringBuffer().append("T1 ").append(rate).toString());

        popup.add(k14400);
        popup.add(k28800);
        popup.add(k56600);
        popup.add(k256000);
        popup.add(k1540000);
        // popupListener is declared further down, but as a field initializer it is already set
        // before this constructor body runs.
        k14400.addActionListener(popupListener);
        k28800.addActionListener(popupListener);
        k56600.addActionListener(popupListener);
        k256000.addActionListener(popupListener);
        k1540000.addActionListener(popupListener);

        speedButton.setBorderPainted(false);
        speedButton.setContentAreaFilled(false);
        speedButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if(popup.isVisible())
                {
                    popup.setVisible(false);
                }
                else
                {
                    Dimension d = popup.getPreferredSize();
                    // A negative y equal to the popup's preferred height opens it just above the
                    // button.
                    popup.show(speedButton, 0, 0-d.height);
                }
            }
        });

        // Stays hidden until showDownloadInfo(true), or an update while showInfo is set, reveals
        // it.
        speedButton.setVisible(false);
        speedButton.setToolTipText(ExportDialog.strings.getString("FileInformationPanel.DownloadSpeedPopupTip"));

        idler = new JIdler();
        JPanel idlerPanel = new JPanel();
        Dimension d = idler.getMinimumSize();
        // The 8-pixel padding gives the idler's panel a fixed size, so the layout keeps its space
        // while the idler is hidden.
        d.height += 8;
        d.width += 8;
        idlerPanel.setPreferredSize(d);
        idlerPanel.setMinimumSize(d);
        idlerPanel.add(idler);
        idler.setVisible(false);

        this.setBorder(BorderFactory.createLoweredBevelBorder());

        title = new JLabel(" ");
        size = new JLabel(" ");
        info = new JLabel(" ");
        this.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.NORTHWEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(3,3,3,3);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;
        add(title, gbc);
        gbc.gridx++;
        gbc.weightx = 0;
        // The idler spans the title and size rows in the second column.
        gbc.gridheight = 2;
        add(idlerPanel, gbc);
        gbc.gridx = 0;
        gbc.weightx = 1;
        gbc.gridheight = 1;
        gbc.gridy++;
        add(size, gbc);
         gbc.gridy++;
        // The info label takes the extra height; the speed button sits to its right in the same
        // row.
        gbc.weighty = 1;
        gbc.gridwidth = 1;
        add(info, gbc);
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridx++;
        add(speedButton, gbc);
        this.validate();
    }

    public FileInformationPanel(String s, File f)
    {
        this();
        update(s,f);
    }

    public void update(String s, File f)
    {
        title.setText(s);
        // A null or missing file changes only the title; the size and estimate keep their earlier
        // values.
        if(f == null) return;
        if(f.exists())
        {
            bytes = f.length();
            // Integer division truncates, so 1500 bytes shows as "1 k".
            int kbytes = (int) ((bytes) / 1024);
            size.setText(new StringBuffer().append(kbytes).append(" k").toString());
            if(showInfo)
            {
               updateSpeed();
               speedButton.setVisible(true);
            }
        }
    }

    private void updateSpeed()
    {

        // speed * 0.125 turns bits per second into bytes per second: 360000 bytes at 28800 gives
        // 360000 / 3600 = 100.0 seconds, shown with the rate as "28.8", while 256000 formats as
        // "256".
        float seconds = bytes / (speed * 0.125f);
        NumberFormat formatter = new DecimalFormat("#0.0");
        String secondsText = formatter.format(seconds);
        formatter = new DecimalFormat("#.#");
        String speeds = formatter.format(speed / 1000.0f);
        info.setText(new StringBuffer().append(secondsText).append(ExportDialog.strings.getString("FileInformationPanel.InfoSecondsAt")).append( " ").append( speeds).append( " ").append( kpbs).toString());
    }

    ActionListener popupListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            Object src = e.getSource();
            if(!(src instanceof BetterCheckBoxMenuItem))
            {
              return;
            }
            // Each item is checked in turn: the source sets speed and every other item is set
            // unchecked, leaving the source's own state as its click left it.
            if(src == k14400)
            {
               speed = 14400;
            }
            else
            {
               k14400.setState(false);
            }
             if(src == k28800)
            {
               speed = 28800;
            }
            else
            {
               k28800.setState(false);
            }
             if(src == k56600)
            {
               speed = 56600;
            }
            else
            {
               k56600.setState(false);
            }
             if(src == k256000)
            {
               speed = 256000;
            }
            else
            {
               k256000.setState(false);
            }
             if(src == k1540000)
            {
               speed = 1540000;
            }
            else
            {
               k1540000.setState(false);
            }
            updateSpeed();
        }
    };

    /**
     * Byte count shared by update, updateFileBytes and updateSpeed; like popupListener it is
     * initialised before the constructor body.
     */
    long bytes = 0;

    public void updateFileBytes(int b)
    {
       bytes = b;
       // Float division then truncation: 1536 bytes gives 1, and any count under 1024 gives 0.
       int kbytes = (int) (b/1024.0f);
       size.setText(new StringBuffer().append(kbytes).append( ExportDialog.strings.getString("FileInformationPanel.Kilobytes")).toString());
       if(showInfo)
       {
          updateSpeed();
          speedButton.setVisible(true);
       }
    }

    public void showDownloadInfo(boolean b)
    {
       // Only the flag and button change here; the estimate text is recomputed on the next size
       // update or speed choice.
       showInfo = b;
       speedButton.setVisible(b);
    }

    public void startIdler()
    {
       idler.setVisible(true);
       idler.start();
    }

    public void stopIdler()
    {
       idler.setVisible(false);
       idler.stop();
    }

}
