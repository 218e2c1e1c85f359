/*
 * Builds a modal About dialog once, in the constructor, and shows it on request. The image panel
 * carries the explanation text at bottom left and a link at bottom right that opens the session
 * log file; an optional component sits below the image. A click on the image, or Space or Enter,
 * hides the dialog. A two-press mouse sequence near the image's left edge hides it and asks for a
 * debugger password instead.
 */
package com.t4l.about;

import com.t4l.OSTricks;
import com.t4l.awt.SimpleTextBox;
import com.t4l.debug.Debugger;
import com.t4l.io.SessionManager;
import com.t4l.swing.ImagePanel;
import com.t4l.swing.JLink;
import com.t4l.swing.SimpleTextBoxComponent;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
* A simple (package-private) About Dialog Handler implementation.
*/
class SimpleAboutDialogHandler implements AboutDialogHandler
{
	JDialog dialog;
	JFrame host;

	static class ImageMouseListener extends MouseAdapter
	{
		/**
		 * 0 means idle; 1 means an Alt-press within 16 px of the left edge was seen.
		 */
		int stage;

		final SimpleAboutDialogHandler outer;

		ImageMouseListener(SimpleAboutDialogHandler outer)
		{
			super();
			this.outer = outer;
			stage = 0;
		}

		public void mousePressed(MouseEvent evt)
		{
			//Do not interfere if the Debugger is already running
			
			if (Debugger.isDebugging())
			return;
			
			// Example: Alt-press at x=5 sets stage 1; a following Ctrl-press at x=10 hides the
			// dialog, resets to 0 and asks for the password; any other press resets to 0.
			if ((stage == 0) && ((evt).isAltDown()) &&
				((evt).getX() < 16))
			{ stage = 1; }
			else if ((stage == 1) && (evt.isControlDown()) &&
					   (evt.getX() < 16))
			{ outer.dialog.hide(); stage = 0; Debugger.askPassword(outer.host); }
			else
			{ stage = 0; }
		}

		public void mouseClicked(MouseEvent evt)
		{
			// The click that follows the first press of the sequence sees stage 1, so the dialog
			// stays open for the second press.
			if (stage == 0)
			{ outer.dialog.hide(); }
		}
	}

	public SimpleAboutDialogHandler(final JFrame host, BufferedImage bi, JComponent lower, String windowName, String explanation)
	{
		// Modal, so show blocks until the dialog is hidden; aboutDialogRequested therefore shows
		// it on its own thread.
		dialog = new JDialog(host, windowName, true);

		JLink link =
		new JLink(AboutDialogManager.strings.get("AboutDialogManager.OpenSessionLog"), null);
	
		link.addActionListener(new ActionListener()
								   			{
								   				public void actionPerformed(ActionEvent evt)
								   				{
									   				boolean b =
									   				OSTricks.openFile(SessionManager.getFile());
									
													// A false result only prints the log path to
													// standard output.
													if (!b)
													System.out.println("OSTricks could not open " + "\"" +
																	   SessionManager.getFile().getAbsolutePath() + "\"");
												}
									   });

		this.host = host;
		
		JPanel p = new JPanel(new GridBagLayout());
		
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1.0;
		gc.weighty = 1.0;
		gc.fill = GridBagConstraints.NONE;
		
		ImagePanel imagePanel = new ImagePanel(bi)
								{
									// Lets the panel take focus so its key listener receives Space
									// and Enter.
									public boolean isFocusTraversable()
									{ return (true); }
								};

		imagePanel.addKeyListener(new KeyAdapter()
		   						  {
		   							public void keyPressed(KeyEvent evt)
		   							{
			   							if ((evt).getKeyChar() == ' ' ||
											(evt).getKeyCode() == KeyEvent.VK_ENTER)
										dialog.hide();
									}
			   					  });
	
		p.add(imagePanel, gc);
		
		if (lower != null)
		{
			gc.insets = new Insets(4, 4, 4, 4);
			gc.gridy++;
			p.add(lower, gc);
		}
		
		// gc is reused, so gridy carries over from the outer grid; only the relative order of
		// cells matters inside the image panel.
		imagePanel.setLayout(new GridBagLayout());
		
		SimpleTextBox stb = new SimpleTextBox(UIManager.getFont("Panel.font"), explanation, Color.black, true);
		stb.setHorizontalAlignment(0.0F);
		// The text wraps to the image width less 10 px, so bi must not be null.
		SimpleTextBoxComponent stbc = new SimpleTextBoxComponent(stb, bi.getWidth() - 10);
		gc.insets = new Insets(6, 6, 6, 6);
		gc.anchor = GridBagConstraints.SOUTHWEST;
		gc.gridy++;
		imagePanel.add(stbc, gc);

		gc.gridx++;
		gc.anchor = GridBagConstraints.SOUTHEAST;
		imagePanel.add(link, gc);

		dialog.getContentPane().add(p);
		
		dialog.pack();

		dialog.setResizable(false);

		dialog.setLocationRelativeTo(host);

		imagePanel.addMouseListener(new ImageMouseListener(this));
	}

	public void aboutDialogRequested()
	{
		// Starting a thread only when hidden keeps repeated requests from stacking show calls.
		if (!dialog.isVisible())
		{
			Thread t = new Thread("Show About Dialog")
					   {
						   public void run()
						   { dialog.show(); }
					   };

			t.start();
		}
	}
}
