package com.t4l.image;

import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.image.editors.QTTiffImageToolkitEditor;
import com.t4l.io.FileManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.QTImage;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JFrame;

import quicktime.QTSession;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTConstants4;
import quicktime.std.image.GraphicsExporter;

/**
 *  This ImageToolkit writes a Paintable as a .tif image using QuickTime.
 *  It cannot read images.
 */
public class QTTiffImageToolkit implements ImageToolkit,StdQTConstants,StdQTConstants4 
{
	/**
	 * Writes TIFF only. Every createImage returns null and getReadableFileTypes is empty.
	 */
	public static final String[] readable={};
	public static final String[] writeable={"tif"};
	ImageToolkitEditor editor=null;
	
	/**
	 *  NOT IMPLEMENTED. Always returns null.
	 *
	 * @param  filename
	 * @param  expectedFileType
	 * @return null
	 * @exception  Exception
	 */
	public Image createImage(String filename, String expectedFileType)throws Exception 
	{
		return null;
	}


	/**
	 *  NOT IMPLEMENTED. Always returns null.
	 *
	 * @param  f
	 * @param  expectedFileType
	 * @return null
	 * @exception  Exception
	 */
	public Image createImage(File f, String expectedFileType)throws Exception 
	{
		return null;
	}


	/**
	 *  NOT IMPLEMENTED. Always returns null.
	 *
	 * @param  array
	 * @param  offset
	 * @param  length
	 * @param  expectedFileType
	 * @return null
	 * @exception  Exception
	 */
	public Image createImage(byte[] array, int offset, int length, String expectedFileType)throws Exception 
	{
		return null;
	}


	/**
	 *  NOT IMPLEMENTED. Always returns null.
	 *
	 * @param  array
	 * @param  expectedFileType
	 * @return null
	 * @exception  Exception
	 */
	public Image createImage(byte[] array, String expectedFileType)throws Exception 
	{
		return null;
	}


	/**
	 *  Returns a String array of associated file types as human readable text.
	 *
	 * @return    An empty array
	 */
	public String[] getReadableFileTypes() 
	{
		return readable;
	}


	/**
	 *  Returns a String array of associated writable file types as human readable
	 *  text.
	 *
	 * @return    An array with one string: "tif"
	 */
	public String[] getWriteableFileTypes() 
	{
		return writeable;
	}
	public boolean isEditable(String type)
	{
		return false;
	}
	public void editFileType(String type,String settings,JFrame host)
	{
	}
	
	/**
	 *  Writes the paintable as a TIFF image to the stream, using the stored
	 *  size and resolution preferences.
	 *
	 * @param  paintable
	 * @param  os
	 * @param  type
	 * @param  settings
	 * @return an error message, or null
	 */
	public String writeImage(Paintable paintable, OutputStream os, String type,Object settings) 
	{
		System.out.println("Using QTTiffImageToolkit to write file");
		// When the preview preference is true, nothing is written and null is returned, which
		// reads as success.
		boolean preview=PreferenceManager.roaming.getBoolean(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_PREVIEW).toString(),false);
		
		float ttwidth=PreferenceManager.roaming.getFloat(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_WIDTH).toString(),-1.0f);
		float ttheight=PreferenceManager.roaming.getFloat(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_HEIGHT).toString(),-1.0f);
		System.out.println(new StringBuffer("Thinking the stored dims are ").append(ttwidth).append("x").append(ttheight).toString());
		
		
		
		if(!preview)
		{
			// With no stored preferences, the print size is pixels / 72 at 72 dpi, so the output
			// keeps the paintable's pixel size. For example, 720 px wide gives 10 in * 72 = 720.
			float resolution=72;
			
			
			float printwidth=((float)paintable.getWidth())/resolution;
			float printheight=((float)paintable.getHeight())/resolution;
			String dimensionUnit=TiffImageToolkit.TIFF_UNIT_INCHES;
			String resolutionUnit=TiffImageToolkit.TIFF_UNIT_INCHES;
			try
			{
				String temp=PreferenceManager.roaming.getString(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_DIMENSION_UNIT).toString(),null);			
				if(temp!=null)dimensionUnit=temp;
						
				float twidth=PreferenceManager.roaming.getFloat(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_WIDTH).toString(),-1.0f);			
				if(twidth>0) printwidth=twidth;
				
				float theight=PreferenceManager.roaming.getFloat(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_HEIGHT).toString(),-1.0f);
				if(theight>0) printheight=theight;
				
				// 0.393700787 turns centimetres into inches (1/2.54). For example, a 10 cm width
				// becomes 3.937 in.
				if(dimensionUnit.equals(TiffImageToolkit.TIFF_UNIT_CM))
				{
					printwidth *=  (double)0.393700787; 
					printheight *=  (double)0.393700787;
				}
				
				float tres=PreferenceManager.roaming.getFloat(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_RESOLUTION).toString(),-1.0f);
				if(tres>0)
				{
					System.out.println(new StringBuffer("Changing resolution to ").append(tres).toString());
					resolution=tres;
					String tempres=PreferenceManager.roaming.getString(new StringBuffer("tiffimagetoolkit.").append(TiffImageToolkit.TIFF_RESOLUTION_UNIT).toString(),null);
					if(tempres!=null)resolutionUnit=tempres;
					
					// A per-centimetre resolution becomes per inch by multiplying by 2.54. For
					// example, 100 px/cm * 2.54 gives 254 here.
					if(resolutionUnit.equals(TiffImageToolkit.TIFF_UNIT_CM))
					{
						resolution *=  (double)2.54;
					}	    		
				}
			}
			catch(Exception e)
			{
			}
			
			System.out.println(new StringBuffer("Thinking the printwidth dims now are ").append(printwidth).append("x").append(printheight).append(" at resolution ").append(resolution).toString());
			// Output pixels are inches times dpi, truncated. For example, 8.5 in * 300 dpi = 2550.
			// Above 6600 on either side it throws instead of returning a message.
			int width= (int)(printwidth*resolution);
			int height=(int)(printheight*resolution);
			System.out.println(new StringBuffer("Thinking the real dims are ").append(width).append("x").append(height).toString());
			if(width>6600) throw new IllegalArgumentException(new StringBuffer(String.valueOf(ImageUtilities.strings.get("TiffImageToolkit.WidthError"))).append(width).toString());
			if(height>6600) throw new IllegalArgumentException(new StringBuffer(String.valueOf(ImageUtilities.strings.get("TiffImageToolkit.HeightError"))).append(height).toString());
			
			
			System.out.println("about to paint all");
			BufferedImage image=new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
			Graphics2D g=image.createGraphics();
			
			// Scales the paint from the paintable's own pixel size to the output size. A
			// zero-width or zero-height paintable gives an infinite scale.
			double scalex=((double)width)/((double)paintable.getWidth()); 
			double scaley=((double)height)/((double)paintable.getHeight()); 
			AffineTransform t=AffineTransform.getScaleInstance(scalex,scaley);
			g.setTransform(t);
			
			paintable.paint(g,true);
			g.dispose();
			System.out.println("Painted all");
			int fileType=1414088262; // 'TIFF'
			
			
			
			Exception error=null;
			File dest=null;
			try
			{
				System.out.println("entering qt land");
				QTSession.open();
									
				QDRect rect=new QDRect(image.getWidth(),image.getHeight());								
				QDGraphics gw=new QDGraphics(rect);
				try
				{
					dest=FileManager.createTempFile(null,"temp",null,true);				
				}
				catch(Exception e)
				{				
					dest=new File("temp.image");
					int ctr=2;
					while(dest.exists())
					{
						dest=new File((new StringBuffer("temp ").append(ctr++).append(".image")).toString());									
					}
					dest.createNewFile();
					dest.deleteOnExit();
				}
				GraphicsExporter grex = new GraphicsExporter(fileType);
				System.out.println(new StringBuffer("Setting the GraphicsExporter resolution: ").append((int)resolution).toString());
				// The dpi given to the exporter is truncated to an int, so 39.37 is written as 39.
				grex.setResolution((int)resolution,(int)resolution);
				
				QTImage.paintImageInGWorld(image,gw);	
				image.flush();		
				grex.setInputGWorld(gw);			
				dest.createNewFile();
				grex.setOutputFile(QTImageToolkit.getQTFile(dest,true));	
				grex.doExport();
				//copy the temp file to the output stream
				FileInputStream in=new FileInputStream(dest);
				int count=0;			
				byte[] scrap=new byte[1024];			
				while(count!=-1)
				{
					count=in.read(scrap);
					if(count!=-1)				
						os.write(scrap,0,count);
				}
				in.close();
				System.out.println(new StringBuffer("After export resolution: ").append(grex.getHorizontalResolution()).append(", ").append(grex.getVerticalResolution()).toString());
				gw.disposeQTObject();
				grex.disposeQTObject();
				
			}
			catch(Exception e)
			{
				error=e;
				ErrorManager.println(e);
			}	
			finally
			{
				QTSession.close();
			}
			
			
			
			image.flush();
			if(dest!=null)	
				dest.delete();
			if(error!=null)
				return (error.getLocalizedMessage());
			return null;
			
		} 
		
		return null;
		
	}


	/**
	 *  Writes the paintable as a TIFF image to the given file.
	 *
	 * @param  paintable
	 * @param  file
	 * @param  type
	 * @param  settings
	 * @return an error message, or null
	 */
	public String writeImage(Paintable paintable, File file, String type,Object settings) 
	{
		try 
		{
			FileOutputStream out = new FileOutputStream(file);
			String result=writeImage(paintable,out,type,settings);
			out.close();
			return result;	
		} 	
	
		catch (IOException e)
		{
			ErrorManager.println(e);
			return ImageUtilities.strings.get("TiffImageToolkit.IOError");
		}
		catch (Throwable t)
		{
			ErrorManager.println(t);
			return t.getLocalizedMessage();			
		}
	}
	public ImageToolkitEditor getEditor()
	{
		// Created on first use and reused afterwards.
		if(editor==null)
			editor=new QTTiffImageToolkitEditor(this);
		return editor;
	}
}
