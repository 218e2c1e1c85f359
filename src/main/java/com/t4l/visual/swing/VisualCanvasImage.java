package com.t4l.visual.swing;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualPackageImageToolkit;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;

/** A canvas that shows an image loaded from a file. The image is loaded
by uncache() and released by cache(). Audio stored in the file is
copied to this canvas. */

class VisualCanvasImage extends VisualCanvas
{
	File file;
	BufferedImage bi;
	
	public VisualCanvasImage( File file )
	{
		// 800x600 is the size reported while the image is not loaded.
		super( Color.black, 800, 600 );
		this.file = file;
	}
	
	public void cache()
	{
		// Calling it again after the image was released does nothing.
		if ( bi == null ) return;
		bi.flush();
		ImageUtilities.checkinImage( bi );
		bi = null;
	}
	
	public int getWidth()
	{
		if ( bi != null ) return bi.getWidth();
		else return 800;
	}
	
	public int getHeight()
	{
		if ( bi != null ) return bi.getHeight();
		else return 600;
	}
	
	public void paint( Graphics g, boolean topleft, boolean paintChildren )
	{
		g.drawImage( bi, 0, 0, null );
	}
	
	public void paint( Graphics g, boolean topleft )
	{
		paint ( g, topleft, true );
	}
	
	public void uncache()
	{
		// Does nothing if the image is already loaded; a failed load throws NullPointerException.
		if ( bi != null ) return;
		if ( ImageUtilities.accepts( file ) ) 
		{
			bi = ImageUtilities.createBufferedImage( file );
		}
		else 
		{
			// Open the file through the visual package toolkit
			VisualPackageImageToolkit toolkit = new VisualPackageImageToolkit();
			bi = ImageUtilities.createBufferedImage( toolkit.createImage( file, MiscIO.getFileType( file, true ) ) );
			// Was there audio?
			Object root = toolkit.getLastDocumentRoot();
			if ( root instanceof VisualComponent )
			{
				Object ae = ((VisualComponent)root).getValue( AudioUtilities.KEY_AUDIO );
				if ( ae != null ) 
				{
					// Assign audio entry to this component
					AudioEntry entry = (AudioEntry)ae;
					setValue( AudioUtilities.KEY_AUDIO, entry, true );
				}
			}
		}
		if ( bi == null ) throw new NullPointerException();
	}
}
