/*
 * Reads images through QuickTime for Java and writes a Paintable as a PICT, PSD, BMP or TIFF image
 * through a GraphicsExporter. Each read or write opens a QTSession and closes it in a finally
 * block or before returning, so no call relies on another having opened the session. Reading tries
 * up to three routes in turn: a direct PICT decode for the pict/pct types, a GraphicsImporter
 * picture, and a GraphicsImporterDrawer image producer. Writing paints the Paintable into an ARGB
 * BufferedImage, copies it into a QDGraphics and exports it, either straight to the file or to a
 * temp file that is then copied into the stream. Write errors come back as message strings, while
 * read errors are thrown.
 */
package com.t4l.image;

import com.t4l.Closet;
import com.t4l.awt.Paintable;
import com.t4l.error.ErrorManager;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;
import com.t4l.qt.QTImage;
import com.t4l.qt.QTMiddleMan;
import com.t4l.window.WindowManager;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import javax.swing.JFrame;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.app.view.GraphicsImporterDrawer;
import quicktime.app.view.QTImageProducer;
import quicktime.io.QTFile;
import quicktime.qd.Pict;
import quicktime.qd.QDGraphics;
import quicktime.qd.QDRect;
import quicktime.std.StdQTConstants;
import quicktime.std.StdQTConstants4;
import quicktime.std.image.GraphicsExporter;
import quicktime.std.image.GraphicsImporter;
import quicktime.std.movies.media.DataRef;
import quicktime.util.QTHandle;

public class QTImageToolkit implements ImageToolkit,StdQTConstants,StdQTConstants4
{
	/**
	 * Fails with a QTException when QTMiddleMan reports that QTJava is not working, so an instance
	 * only exists where QuickTime calls can be made.
	 */
	public QTImageToolkit() throws QTException
	{
		boolean working=QTMiddleMan.isQTJavaWorking();
		if(!working) throw new QTException("QTJava is not installed");
	}
	public Image createImage(String filename,String expectedFileType) throws Exception
	{
		// Off the Mac a pdf type yields null without touching QuickTime; each createImage overload
		// repeats this check.
		if( (!usingMac)&&(expectedFileType!=null)&&(expectedFileType.equalsIgnoreCase("pdf")) )
		{
			return null;
		}		
		return createImage(new File(filename),expectedFileType);
	}
	public boolean isEditable(String type)
	{
		return false;
	}
	public void editFileType(String type,String settings,JFrame host)
	{
	}
	/**
	 * Returns null on success or an error message. The suffix is matched by substring after
	 * lowercasing, with psd first, then bmp, then pict/pct (which keep the default), then tiff;
	 * for example "photo.tiff" selects TIFF, while "tif" contains none of these and gets the
	 * unsupported message.
	 */
	public String writeImage(Paintable paintable,OutputStream os,String suffix,Object settings)
	{
		Exception error=null;
		suffix=suffix.toLowerCase();
		int fileType=1346978644; // 'PICT'
		
		if(suffix.indexOf("psd")!=-1)
			fileType=943870035; // '8BPS'
		else if(suffix.indexOf("bmp")!=-1)
			fileType=1112363110; // 'BMPf'
		else if((suffix.indexOf("pict")==-1)&&(suffix.indexOf("pct")==-1))
		{
			if(suffix.indexOf("tiff")!=-1)
				fileType=1414088262; // 'TIFF'
			else
			{				
				return (new StringBuffer("The file format ").append(suffix).append(" is not supported by this image toolkit.").toString());
			}
			
		}		
		File dest=null;
		BufferedImage image=null;
		BufferedImage newImage=null;
		// A BufferedImagePaintable's own image is exported as is; otherwise a pooled image from
		// checkoutImage is painted, and only that one is tracked in newImage so it can be checked
		// back in afterwards.
		if(paintable instanceof BufferedImagePaintable)
		{
			image=((BufferedImagePaintable)paintable).image;
		}
		else
		{
			newImage=ImageUtilities.checkoutImage(paintable.getWidth(),paintable.getHeight(),BufferedImage.TYPE_INT_ARGB);
			image=newImage;
			Graphics2D g=image.createGraphics();
			g.setComposite(AlphaComposite.Clear);
			g.setColor(new Color(255,255,255,0));
			g.setComposite(AlphaComposite.SrcOver);
			paintable.paint(g,true);		
			g.dispose();
		}
		try
		{
			QTSession.open();									
			QDRect rect=new QDRect(image.getWidth(),image.getHeight());								
			QDGraphics gw=new QDGraphics(rect);
			try
			{
				// If FileManager cannot create a temp file, the fallback tries "temp.image" in the
				// working directory, then "temp 2.image", "temp 3.image" and so on until an unused
				// name is found.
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
			QTImage.paintImageInGWorld(image,gw);			
			grex.setInputGWorld(gw);			
			// The file must exist before getQTFile is called with shouldExist true, or that call
			// throws.
			dest.createNewFile();
			grex.setOutputFile(getQTFile(dest,true));	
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
		}
		catch(Exception e)
		{
			error=e;
		}	
		finally
		{
			// Runs even when export fails, pairing with the open above.
			QTSession.close();
		}
		// Cleanup happens after the session is closed and runs whether or not the export
		// succeeded, so the temp file never outlives the call.
		ImageUtilities.checkinImage(newImage);
		if(dest!=null)	
			dest.delete();
		if(error!=null)
			return (error.getLocalizedMessage());
		return null;
	}
	/**
	Turns the Paintable into an image, and then writes it to a file 
	(any information not conveyed with standard image transformations is lost)
	@param the paintable
	@param the destination file
	@param the file suffix
	@param any additional info required to write the image
	*/
	public String writeImage(Paintable paintable,File dest,String suffix,Object settings)
	{
		// Same type selection as the stream version, but the image is always a pooled one, cleared
		// to transparent by fillRect with the Clear composite before painting, and exported
		// straight to dest.
		Exception error=null;
		suffix=suffix.toLowerCase();
		int fileType=1346978644; // 'PICT'
		
		if(suffix.indexOf("psd")!=-1)
			fileType=943870035; // '8BPS'
		else if(suffix.indexOf("bmp")!=-1)
			fileType=1112363110; // 'BMPf'
		else if((suffix.indexOf("pict")==-1)&&(suffix.indexOf("pct")==-1))
		{
			if(suffix.indexOf("tiff")!=-1)
				fileType=1414088262; // 'TIFF'
			else
			{				
				return (new StringBuffer("The file format ").append(suffix).append(" is not supported by this image toolkit.").toString());
			}
			
		}
		BufferedImage fullImage=ImageUtilities.checkoutImage(paintable.getWidth(),paintable.getHeight(),BufferedImage.TYPE_INT_ARGB);
		Graphics2D g=fullImage.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.setColor(new Color(255,255,255,0));
		g.fillRect(0,0,fullImage.getWidth(),fullImage.getHeight());
		g.setComposite(AlphaComposite.SrcOver);
		paintable.paint(g,true);		
		g.dispose();
		try
		{
			QTSession.open();									
			QDRect rect=new QDRect(fullImage.getWidth(),fullImage.getHeight());								
			QDGraphics gw=new QDGraphics(rect);
			GraphicsExporter grex = new GraphicsExporter(fileType);
			QTImage.paintImageInGWorld(fullImage,gw);			
			grex.setInputGWorld(gw);			
			dest.createNewFile();
			grex.setOutputFile(getQTFile(dest,true));	
			grex.doExport();
		}
		catch(Exception e)
		{
			error=e;
		}	
		finally
		{
			QTSession.close();
		}
		ImageUtilities.checkinImage(fullImage);		
		if(error!=null)
			return (error.getLocalizedMessage());
		return null;
	}

	/**
	This method takes in a file and returns an Image object.
	@return An Image object.
	*/	
	public Image createImage(File file,String expectedFileType) throws Exception 
	{		
		if( (!usingMac)&&(expectedFileType!=null)&&(expectedFileType.equalsIgnoreCase("pdf")) )
		{
			return null;
		}
		if(expectedFileType!=null)
		{
			// Types this toolkit does not list as readable return null before any QuickTime
			// session is opened.
			if(!ImageUtilities.supportsReadingFileType(this,expectedFileType))
				return null;
		}
		Image image=null;
		Exception problem=null;
		try 
		{
			QTSession.open();
			if((expectedFileType!=null)&&(   (expectedFileType.equalsIgnoreCase("pict"))||(expectedFileType.equalsIgnoreCase("pct"))))
			{
				try
				{
					// The whole file is read into memory for createImageFromPict; any failure is
					// swallowed so the importer route below can still try.
					image=createImageFromPict(MiscIO.readInputStream(new FileInputStream(file),null,-1));
				}
				catch(Exception e)
				{
				}
			}
			if(image==null)
			{
				// A Throwable from the Pict conversion is logged and leaves image null, which
				// sends control to the drawer route; the Pict is disposed either way.
				GraphicsImporter myGraphicsImporter = new GraphicsImporter(new QTFile(file));
		    	Pict pict=myGraphicsImporter.getAsPicture();
		    	try
		    	{
					QDRect r = myGraphicsImporter.getBoundsRect();
					image = QTImage.getImageFromPict(pict,new Dimension(r.getWidth(),r.getHeight()));			    
				}
				catch(Throwable e)
				{
					ErrorManager.println(e);
				}
		    	pict.disposeQTObject();
			}
	    	if(image==null)
	    	{
				// Last resort: an AWT image of the producer, drawn into a BufferedImage here so its
				// pixels are pulled before QTSession.close() below.
				QTFile imageFile = getQTFile(file,true);
		    	GraphicsImporterDrawer myDrawer = new GraphicsImporterDrawer(imageFile);			
		    	QDRect r = myDrawer.getDisplayBounds();
		    	Dimension imageSize = new Dimension(r.getWidth(),r.getHeight());
		    	QTImageProducer qtProducer = new QTImageProducer(myDrawer,new Dimension(myDrawer.getOriginalSize().getWidth(),myDrawer.getOriginalSize().getHeight()));		    	
		    	image=ImageUtilities.createBufferedImage(Toolkit.getDefaultToolkit().createImage(qtProducer));		    	
			}
		} 
		catch (Exception e) 
		{		   	
		   	// The exception is kept and rethrown only after the session is closed in finally.
		   	problem=e;
		}
		finally
		{
			QTSession.close();
		}		
		if(problem!=null)
			throw problem;
		return image;
	}
	/**
	 * Built on the first call and cached; the Mac list additionally accepts pdf, 8bps and pic.
	 */
	String[] readableTypes=null;
	/**
	 * Copied from WindowManager when the class loads and decides whether pdf is readable.
	 */
	public static final boolean usingMac=WindowManager.usingMac;
	public String[] getReadableFileTypes()
	{		
		if(readableTypes==null)
		{
			if(usingMac)
				readableTypes=new String[]
				{
					"tiff",
					"pict",
					"psd",
					"gif",
					"jpg",
					"jpeg",
					"bmp",
					"tga",
					"GIFf",
					"PNGf",
					"pct",
					"tif",
					"pdf",
					"BMPf",
					"8bps",
					"pic"
				};
			else
				readableTypes=new String[]
				{
					"tiff",
					"pict",
					"psd",
					"gif",
					"jpg",
					"jpeg",
					"bmp",
					"tga",
					"GIFf",
					"PNGf",
					"pct",
					"tif",
					"BMPf"
				};
		
		}
		return readableTypes;
	}		
	/**
	 * These are the suffixes writeImage maps to an exporter type.
	 */
	String[] writeableTypes={"psd","bmp","pict","tiff"};
	public String[] getWriteableFileTypes()
	{     
		return writeableTypes;
	}
	/**
	This method takes in an array of bytes and returns an Image object.
	@return An Image object.
	*/	
	public Image createImage(byte[] array,String expectedFileType) throws Exception 
	{
		if( (!usingMac)&&(expectedFileType!=null)&&(expectedFileType.equalsIgnoreCase("pdf")) )
		{
			return null;
		}		
		return createImage(array,0,array.length,expectedFileType);			
	}	
	/**
	This method takes in an array of bytes and returns an Image object.
	@return An Image object.
	*/	
	public Image createImage(byte[] oldArray,int offset,int length,String expectedFileType) throws Exception 
	{
		if( (!usingMac)&&(expectedFileType!=null)&&(expectedFileType.equalsIgnoreCase("pdf")) )
		{
			return null;
		}
		if(expectedFileType!=null)
		{
			if(!ImageUtilities.supportsReadingFileType(this,expectedFileType))
				return null;
		}
		Image image=null;
		try 
		{
			// If the session cannot open, the exception propagates and nothing needs closing.
			QTSession.open();
		} 
		catch (Exception qte) 
		{
			throw qte;
		}
		// This PICT attempt sits outside the try/finally below, so a successful decode must close
		// the session itself before returning early.
		if((expectedFileType!=null)&&(   (expectedFileType.equalsIgnoreCase("pict"))||(expectedFileType.equalsIgnoreCase("pct"))))
		{
			try
			{
				image=createImageFromPict(MiscIO.readInputStream(new ByteArrayInputStream(oldArray,offset,length),null,-1));
				if(image!=null)
				{
					QTSession.close();
					return image;
				}
			}
			catch(Exception e)
			{
			}
		}
		byte[] array=null;
		// With a zero offset the caller's array is handed to QuickTime as is; otherwise the slice
		// is copied into a Closet array, which finally returns to the pool because it differs from
		// oldArray.
		if(offset==0)
		{
			array=oldArray;
		}
		else
		{
			array=Closet.getByteArray(length);
			System.arraycopy(oldArray,offset,array,0,length);
		}
		
		
		try 
		{
			DataRef ref=new DataRef(new QTHandle(array));
			GraphicsImporter myGraphicsImporter = new GraphicsImporter(ref);			
		    Pict pict=myGraphicsImporter.getAsPicture();
		    try
			{
				QDRect r = myGraphicsImporter.getBoundsRect();
				image = QTImage.getImageFromPict(pict,new Dimension(r.getWidth(),r.getHeight()));			    
			}
			catch(Throwable e)
			{
				ErrorManager.println(e);
			}
	    	pict.disposeQTObject();
	    	// The drawer reuses the importer, so the importer is disposed only when no producer
	    	// image refers to it.
	    	if(image==null)
	    	{				
				// The drawer fallback wraps the same importer rather than reopening the data.
				GraphicsImporterDrawer myDrawer = new GraphicsImporterDrawer(myGraphicsImporter);			
		    	Dimension imageSize = new Dimension(myDrawer.getOriginalSize().getWidth(),myDrawer.getOriginalSize().getHeight());
		    	QTImageProducer qtProducer = new QTImageProducer(myDrawer,imageSize);
			  	image=ImageUtilities.createBufferedImage(Toolkit.getDefaultToolkit().createImage(qtProducer));
			}
			else
		    	myGraphicsImporter.disposeQTObject();
			ref.disposeQTObject();
		} 
		catch (Exception e) 
		{
			ErrorManager.println(e);
			throw e;		
		}
		catch(Throwable t)
		{			
			ErrorManager.println(t);			
			throw new Exception(t.getMessage());
		}
		finally
		{
			QTSession.close();
			if(array!=oldArray)
				Closet.putByteArray(array);
		}
		return image;
	}
	/**
	This method takes in a byte[] and returns an Image object.
	@return An Image object.
	*/	
	public Image createImageFromPict(byte[] array) throws Exception 
	{		
		Image image=null;
		Exception problem=null;
		try 
		{
			QTSession.open();
		    Pict pict=new Pict(array);
		    // The height is read as a big-endian 16-bit value from bytes 6 and 7 and the width
		    // from bytes 8 and 9; for example, bytes 0x01 and 0x2C give 1*256+44 = 300. An array
		    // shorter than ten bytes throws, and that exception is rethrown after the session
		    // closes.
		    int h=(array[6]&0xff)*256+(array[7]&0xff);
		    int w=(array[8]&0xff)*256+(array[9]&0xff);
		    image = QTImage.getImageFromPict(pict,new Dimension(w,h));			    	
		} 		
		catch (Exception e) 
		{
		   	problem=e;
		}
		finally
		{
			QTSession.close();
		}
		if(problem!=null)
			throw problem;
		return image;
	}
	/**
	 * Tries the path as given, then the absolute path, then the file URL with its leading five
	 * characters removed; for example, "file:/tmp/a.tif" becomes "/tmp/a.tif". When shouldExist is
	 * true, a missing file moves on to the next attempt, and if all three fail a QTException
	 * naming the file is thrown.
	 */
	public static QTFile getQTFile(File f,boolean shouldExist) throws QTException
	{
		try
		{
			QTFile file= new QTFile(f);
			if(shouldExist)
			{
				if(!file.exists())
				{
					throw new QTException("File doesn't exist.");
				}
			}
			return file;
		}
		catch(QTException e)
		{
		}
		try
		{
			QTFile file= new QTFile(f.getAbsoluteFile());
			if(shouldExist)
			{
				if(!file.exists())
				{
					throw new QTException("File doesn't exist.");
				}
			}
			return file;
		}
		catch(QTException e)
		{
		}
		try
		{
			QTFile file= new QTFile(f.toURL().toString().substring(5));
			if(shouldExist)
			{
				if(!file.exists())
				{
					throw new QTException("File doesn't exist.");
				}
			}
			return file;
		}
		catch(Exception e)
		{
		}
		throw new QTException(new StringBuffer("File could not be found: ").append(f).toString());
	}
	public ImageToolkitEditor getEditor()
	{
		return null;
	}
}
