/*
 * Replaces an image's content with a stored picture stretched to fit and drawn at a chosen opacity
 * over a cleared canvas. The picture is kept only as a file: cache writes a given image to a
 * temporary file, and filter, getImage and clone each read it back through MiscAWT.uncache. file
 * is the only state for the picture, and when it is null filter does nothing.
 */
package com.t4l.raster.filters;

import com.t4l.awt.MiscAWT;
import com.t4l.image.ImageUtilities;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.ImageFilterEditor;
import com.t4l.raster.filters.editors.MergeImageEditor;
import com.t4l.wb.VisualMemberConverter;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

public class MergeImage extends ImageFilter
{
	static float DEFAULT_ALPHA = 1f;
	
	File  file;
	float alpha;

	
   public MergeImage()                         {this(null, DEFAULT_ALPHA);}
   public MergeImage(BufferedImage src)        {this(src, DEFAULT_ALPHA);}
	public MergeImage(BufferedImage src, float alpha)
	{
		this.alpha= alpha;
		if (src != null)
			cache(src);
		else
			file = null; //default behaviour
	}
	
   /**
    * When set, this replaces the default name that getName returns; clone copies it over.
    */
   String name = null;
   public String getName() {if (name != null) return name; else return "fxMergeImage";}
   public void   setName(String name) {this.name = name;}

	
	transient MergeImageEditor editor;
	public ImageFilterEditor getEditor() 
	{
		if (editor == null)
			editor = new MergeImageEditor(this);
		
		return editor;
	}
	public void setEditor(ImageFilterEditor editor) 
	{	
		if (editor instanceof MergeImageEditor)
		{
			this.editor = (MergeImageEditor)editor;
			editor.setImageFilter(this);
		}
		else
			this.editor = new MergeImageEditor(this);
	}
	
	public float getAlpha() {return alpha;}
	public void setAlpha(float alpha) {this.alpha = alpha;}
	
	public File getFile() {return file;}
	/**
	 * A readable image type is taken only if it is an existing, readable file and is otherwise
	 * ignored without error. Other types are converted to an image and cached to a temporary file,
	 * and a failed conversion throws IllegalArgumentException.
	 */
	public void setFile(File file) 
	{
		String type = MiscIO.getFileType(file, true);
		if (ImageUtilities.supportsReadingFileType(type))
		{
			if (file.isFile() && file.canRead())
				this.file = file;
		}
		else
		{
			BufferedImage b = VisualMemberConverter.getBufferedImage(file);
			if (b == null)
				throw new IllegalArgumentException("Unknown file format");
			
			setImage(b);
		}
	}

	public void filter(BufferedImage bi) 
	{
		if (file == null)
			return;
		
		BufferedImage image = null;
		try
		{
			// Any failure while reading leaves image null, and then bi is not touched.
			image = MiscAWT.uncache(image, file, null);
		}
		catch(Exception e) {}
		
		if (image != null)
		{
			Graphics2D g = bi.createGraphics();
			
			// Clearing first means the result holds only the merged picture, and at opacity below
			// 1 the cleared pixels stay partly transparent.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
			
			g.setComposite(AlphaComposite.SrcOver);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING   , RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_RENDERING      , RenderingHints.VALUE_RENDER_QUALITY);
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
			// The picture is stretched to the full size of bi, whatever its own size.
			g.drawImage(image, 0, 0, bi.getWidth(), bi.getHeight(), null);
			g.dispose();
			
			image.flush();
		}
	}

	public Object clone() throws CloneNotSupportedException
	{
		BufferedImage image = null;
		if (file != null)
		{
			try
			{
				image = MiscAWT.uncache(image, file, null);
			}
			catch(IOException e) {}
		}
		
		// The picture is read again so that the clone's constructor writes its own temporary file
		// instead of sharing this one; name and frame are copied too.
		MergeImage clone = new MergeImage(image, alpha);
		clone.setName(this.name);
      clone.setFrame(frame);
		return clone;
	}
	
	
	//=======================================================================================//
	// utils
	//=======================================================================================//	
	private void cache(BufferedImage image)
	{
		try
		{
			// A new temporary file is made on each call, and any exception while creating or
			// writing it is caught and ignored.
			file = FileManager.createTempFile(null, "img", "img", true);
			MiscAWT.cache(image, file);
		}
		catch(Exception e) {}
	}
	
	public void setImage(BufferedImage image) 
	{
		cache(image);
	}
	
	public BufferedImage getImage() 
	{
		if (file == null)
			return null;
		
		BufferedImage image = null;
		try {return MiscAWT.uncache(image, file, null);}
		catch(IOException e) {return null;}
	}

	public String  toString()
	{
		return new StringBuffer() .
		append("name=").    append('\"').append(getName()).append('\"').append(' ').
		append("resource=").append('\"').append(getFile() == null ? "" : getFile().getAbsolutePath()).append('\"').append(' ').
		append("opacity=").append(getAlpha()).
		toString();
	}
   public void fromString(String string)
   {
      try
      {
         Hashtable hash = MiscIO.readTable(string);

         // Only opacity is read back from the table; name and resource are not.
         alpha = Float.parseFloat((String)hash.get("opacity"));
      }
      catch(NumberFormatException e) {}
   }	
}
