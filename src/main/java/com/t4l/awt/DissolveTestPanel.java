/*
 * Shows a DissolveComposite live. Each paint redraws a 500 by 500 offscreen image with a
 * red-to-yellow vertical gradient, then paints a green-to-blue horizontal gradient over it through
 * the composite, and copies the image to the screen. Progress and dot size come from setProgress
 * and setSize, each of which repaints.
 */
package com.t4l.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;

class DissolveTestPanel extends JPanel {
    BufferedImage bi;

    float progress;

    int size;

    GradientPaint paint1;

    GradientPaint paint2;

    public DissolveTestPanel() {


        bi = new BufferedImage(500, 500, BufferedImage.TYPE_INT_ARGB);
        progress = .5F;
        size = 4;
        paint1 = new GradientPaint(0, 0, Color.red, 0, 500, Color.yellow);
        paint2 = new GradientPaint(0, 0, Color.green, 500, 0, Color.blue);

        setPreferredSize(new Dimension(bi.getWidth(), bi.getHeight()));

        // Repainting every 250 ms makes the flicker visible, since each paint builds a composite
        // with randomSeed true and so gets a new dot pattern.
        Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                repaint();
            }
        }, 250, 250);
    }

    public void setProgress(float progress) {
        this.progress = progress;
        repaint();
    }

    public void setSize(int size) {
        this.size = size;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        Graphics2D g2 = bi.createGraphics();
        g2.setPaint(paint1);
        g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());

        g2.setPaint(paint2);
        g2.setComposite(new DissolveComposite(progress, size, true));
        g2.fillRect(0, 0, bi.getWidth(), bi.getHeight());

        g2.dispose();
        g.drawImage(bi, 0, 0, null);
    }
}
