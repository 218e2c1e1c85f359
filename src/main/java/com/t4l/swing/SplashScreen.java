/*
 * Shows an undecorated window, centered on screen, that paints an image and draws a line of status
 * text over the image's lower edge. The last one constructed becomes the target of the static
 * setDisplayText hook. Showing it sets JobManager.background inactive for a blocking show and
 * active otherwise, and hiding it always sets it active again.
 */
package com.t4l.swing;

import com.t4l.awt.SimpleTextBox;
import com.t4l.job.JobManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.UIManager;

public class SplashScreen extends JWindow {
     ImagePanel imagePanel;
     SimpleTextBox simpleTextBox;
     JIdler idler;

	/**
	 * Does nothing until a splash screen has been constructed, because only the constructor sets
	 * runtimeInstance.
	 */
	public static void setDisplayText(String t) {
		if (runtimeInstance != null)
			runtimeInstance.setText(t);
	}
	long startTime = System.currentTimeMillis();

	JFrame frame;
	private static SplashScreen runtimeInstance = null;

	long start=-1;
	public SplashScreen(Image image) {
		// The window is owned by a new hidden JFrame, which is kept in frame.
		super(new JFrame());
		runtimeInstance = this;
		frame = (JFrame)getParent();
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE );

		Font f = UIManager.getFont("Panel.font");
		simpleTextBox = new SimpleTextBox(f,"Loading...",Color.black,true);
		// The text starts 10 pixels in and 20 above the image's bottom, e.g. y=280 for a
		// 300-pixel-high image.
		simpleTextBox.bounds = new Rectangle(10,image.getHeight(null)-20,image.getWidth(null),image.getHeight(null));
		simpleTextBox.setHorizontalAlignment(0);

		Toolkit toolkit = Toolkit.getDefaultToolkit();


		imagePanel = new ImagePanel(image) {
			public Cursor getCursor() {
				return Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
			}

			public void paint(Graphics g) {
				super.paint(g);
				// Drawing after super.paint keeps the text on top of the image.
				simpleTextBox.draw((Graphics2D)g,false,false);
			}

		};

		JPanel jPanel = new JPanel();
		this.setContentPane(imagePanel);
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
			imagePanel.setBorderThickness(1);
			imagePanel.borderColor = Color.gray;
		}
		pack();
		Dimension d = toolkit.getScreenSize();
		// Centers the packed window, e.g. a 400-wide window on a 1920-wide screen gets x=760.
		setLocation((int)(d.getWidth()/2-this.getWidth()/2),(int)(d.getHeight()/2-this.getHeight()/2));
		start = System.currentTimeMillis();


	}

	public void show(boolean blocking) {
		JobManager.background.setActive(!blocking);
		if (blocking) {
			this.show();
			start = System.currentTimeMillis();
		}
		else {
			// A non-blocking show runs on a new thread so the caller returns at once.
			Thread showThread = new Thread() {
				public void run() {
					SplashScreen.this.show();
				}
			};
			showThread.start();
		}
	}

	public void setText(String s) {
		// Null or empty text is replaced by a single space.
		if (s==null || s.length() == 0)
			s = " ";
		simpleTextBox.setText(s);
		imagePanel.repaint();
		start = System.currentTimeMillis();
	}

	public void hide() {
		super.hide();

		JobManager.background.setActive(true);
	}

	public void setVisible(boolean b) {
		super.setVisible(b);
		if (!b)
			JobManager.background.setActive(true);
	}

}
