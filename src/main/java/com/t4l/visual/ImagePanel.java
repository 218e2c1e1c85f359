/*
 * Swing panel that paints one BufferedImage at its top-left corner and asks for a preferred size
 * equal to the image's dimensions.
 */
package com.t4l.visual;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

class ImagePanel extends JPanel{
    BufferedImage bi;
    public ImagePanel(BufferedImage bi){
	super();
	setPreferredSize(new Dimension(bi.getWidth(),bi.getHeight()));
	this.bi = bi;
    }
    protected void paintComponent( Graphics g ){
	g.drawImage(bi,0,0,null);
    }
}
