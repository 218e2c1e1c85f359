package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.Flippable;
import com.t4l.awt.HasBufferedImage;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.image.SuperGifImageToolkit;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.job.Job;
import com.t4l.job.JobManager;
import com.t4l.job.RenderJob;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.xml.XMLShell;
import com.t4l.xml.XMLTag;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;

/**
 * A member that shows a BufferedImage.  The image can be cached to a file and loaded again
 * when needed, and a resampled preview of the image at its current size can be kept as well.
 */
public class VisualImage extends VisualMember implements Flippable, HasBufferedImage, Serializable
{
	/** If true, then VisualImages resize themselves when the user is selecting
	 * subcomponents in them.
	 */
	public static boolean RESIZE_IMAGES_FOR_SELECTION = false;

    /** If true, then VisualImages can create a resampled image representing their current size.
    * Otherwise, resampleCachedPreview does nothing.
    */
    public static boolean ENABLE_RESAMPLING = true;

	/**
	 * Returns the value of {@link #RESIZE_IMAGES_FOR_SELECTION}.
	 * @see #RESIZE_IMAGES_FOR_SELECTION
	 */
	public boolean isResizingForSelection()
	{
		return RESIZE_IMAGES_FOR_SELECTION;
	}

	/**
	* Paints the given members together with this object into this image.
	* @param m VisualMember[] that specifies what the image should merge the image data of.
    * @param dontChangeOpacityAndShadow If set to true, then the object's visibility, shadow, and opacity characteristics aren't changed.
	*/
	public void merge(VisualMember [] m, boolean dontChangeOpacityAndShadow)
	{
        merge(m, dontChangeOpacityAndShadow, false);
	}

    public void merge(VisualMember [] m, boolean dontChangeOpacityAndShadow, boolean cropToImage)
	{
		boolean wasCached = isCached();
		VisualMember [] m2 = new VisualMember[m.length+1];
		System.arraycopy(m, 0, m2, 1, m.length);
		m2[0] = this;
		float originalAlpha = getAlpha();
		boolean wasShadowActive = isShadowActive();
		boolean wasVisible = isVisible();
		if(dontChangeOpacityAndShadow)
		{
			setAlpha(1);
			setVisible(true);
			setShadowActive(false);
		}
		Rectangle2D r = MiscAWT.getBounds(m2);
		Rectangle2D r2 = getBounds();
		Rectangle2D union = r2.createUnion(r);
        BufferedImage bi;
        boolean newImage = false;
		// The existing image can be drawn into directly only when the merged area lies inside it,
		// or cropping was asked for, and no transform is applied. Otherwise a new image covering
		// the union of all members is needed.
		if ((cropToImage || union.equals(r2)) && getTransform().isIdentity())
		{
			 bi = getInternalBufferedImage();
			 // Without this member in the list it is not painted over its own pixels a second
			 // time.
			 m2 = m;
            if (OSTricks.usingTiger)
				ImageUtilities.prepImageForTiger(bi);

        } else {
            newImage = true;
			bi = ImageUtilities.createBufferedImage((int)(r.getWidth()+.5),
				(int)(r.getHeight()+.5), BufferedImage.TYPE_INT_ARGB, true);
			imageOnlyUsedInternally = true;
		}
		Graphics2D g =  bi.createGraphics();
		if (newImage)
            g.translate(- (r.getX() ), - (r.getY() ));
        else
            g.translate(- (r2.getX() ), - (r2.getY() ));

		// When the image is reused, this member's paint call takes an extra flag, which keeps it
		// from drawing onto its own buffer in the same way as the other members.
		for(int i = 0; i < m2.length; i++)
			if (m2[i] == this && !newImage)
				m2[i].paint(g,false, false);
			else
				m2[i].paint(g,false);
		g.dispose();

		// A new image starts at the merged area's corner and already contains the transform and
		// clipping, so both are reset to avoid applying them twice.
		if (newImage)
		{
            ImageUtilities.coerceImage(bi);
			setBounds(new Rectangle2D.Double(r.getX(),
					r.getY(), bi.getWidth(), bi.getHeight()));
			setTransform(new AffineTransform());
			setClipping(null);
        }
		setInternalBufferedImage(bi);

		if(dontChangeOpacityAndShadow)
		{
			setShadowActive(wasShadowActive);
			setAlpha(originalAlpha);
			setVisible(wasVisible);
		}
		else
		{
			setVisible(true);
			setShadowActive(false);
			setAlpha(1);
		}
		setTransform(new AffineTransform());
		// The merge loads the image into memory; if it was cached before, it is written out and
		// released again.
		if (wasCached)
			cache();
	}

	/**
	* Grows this image so that it also covers the areas defined by the rectangles passed in as the argument.
	* @param r Rectangle2D [] that specifies the areas the image should cover.
	*/
	public void merge(Rectangle2D [] r)
	{
		if (r.length==0) return;
		Rectangle2D r2 = (Rectangle2D)r[0].clone();
		for(int i = 1; i < r.length; i++)
			r2.add(r[i]);
		// If the current bounds already contain every rectangle, nothing changes; the old image is
		// kept and no new one is checked out.
		if(getBounds().contains(r2))return;

		//Compute union of rectangles
		r2.add(getBounds(false));
		Rectangle r3 = MiscAWT.round(r2, true);

		BufferedImage bi = ImageUtilities.checkoutImage(r3.width, r3.height, BufferedImage.TYPE_INT_ARGB, true);
		Graphics2D g =  bi.createGraphics();
		BufferedImage bi2 = getInternalBufferedImage();
		g.translate(-r3.x, - r3.y);
		// The old image is drawn with its transform, but the new bounds are set without changing
		// the transform, so the merged pixels fit the layout only when the transform is the
		// identity.
		g.transform(getTransform());
		drawImage(g, bi2, getBounds(false), null);
		g.dispose();
		ImageUtilities.coerceImage(bi);
		imageOnlyUsedInternally = true;
		setInternalBufferedImage(bi);
		setBounds(r3);
	}

	public void clear()
	{
		BufferedImage bi = getInternalBufferedImage();
		Graphics2D g =  bi.createGraphics();
		g.setComposite(AlphaComposite.Clear);
		g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
		g.dispose();
		setInternalBufferedImage(bi);
	}

	/**  This property determines the maximum dimensions to which a VisualImage will be scaled when created.
	 * Defaults to null, so images are not scaled.
	 */
	public static Dimension MAX_DIMENSION = null;

	/** This is the switch that determines if a VisualImage should be constrained to MAX_DIMENSION.
	 * When false, an image loaded from a file that had to be scaled is loaded again at full size if
	 * the scaled version does not encode smaller than the file.  Defaults to true.
	 */
	public static boolean MAX_DIMENSION_ENFORCED = true;
	 private transient int imageWidth, imageHeight;
	 private transient boolean imageOnlyUsedInternally = false;

	private static final String LAST_RESAMPLE_REQUESTED = "LAST RESAMPLE REQUESTED";
	private transient int lastResampledHeight = -1, lastResampledWidth = -1;
	long originalFileModificationTime;

	class ResampleJob implements RenderJob
	{
		long myStamp;
		com.t4l.awt.Repaintable repaintable;

		public ResampleJob(com.t4l.awt.Repaintable r)
		{
			repaintable = r;
			myStamp = System.currentTimeMillis();
			setTransientValue(LAST_RESAMPLE_REQUESTED, new Long(myStamp));
		}

		public void run()
		{
			Long requested = (Long) getTransientValue(LAST_RESAMPLE_REQUESTED);
			if (requested == null)
				requested = new Long(0);

			// Only the most recently requested resampling is carried out.
			long requestedStamp = requested.longValue();
			// Every new ResampleJob overwrites the stored stamp, so only the most recent request
			// runs; earlier jobs still queued return here without doing any work.
			if (requestedStamp != myStamp)
			{
				// Another resampling has been requested, prevent resampling from happening for this.
				return;
			}

			Rectangle2D r = getBounds(false);
			AffineTransform t = getTransform();
			Point2D p1 = new Point2D.Double(r.getX(), r.getY());
			Point2D p2 = new Point2D.Double(r.getX() + r.getWidth(), r.getY());
			Point2D p3 = new Point2D.Double(r.getX(), r.getY() + r.getHeight());
			t.transform(p1, p1);
			t.transform(p2, p2);
			t.transform(p3, p3);
			float width = (float)p1.distance(p2);
			float height = (float) p1.distance(p3);

			// Adding 1 before truncating rounds up, so a transformed width of 99.2 gives a 100
			// pixel preview and a size of 0 still gives a 1 pixel image.
			int w = (int)(width+1);
			int h = (int)(height+1);

			// Ignore this resampling if a resampled image of this size already exists.
			if (getTransientValue(RESAMPLED_CACHE_IMAGE_PATH)!=null &&
				w==lastResampledWidth && h==lastResampledHeight)
				return;

			boolean wasOriginalCached = isOriginalCached();
			boolean wasResampledCached = isResampledCached();
			BufferedImage bi = getInternalBufferedImage();

			// A preview that would be at least as large as the image gains nothing, so the
			// resampled copy is dropped and painting falls back to the full image.
			if (w >= bi.getWidth() && h >= bi.getHeight())
			{
				// resampled image is going to be larger than original, so resample = actual
				cacheResampled();
				setTransientValue(RESAMPLED_CACHE_IMAGE_PATH, null, true);
				lastResampledWidth = -1;
				lastResampledHeight = -1;
			} else {
				BufferedImage bi2 = ImageUtilities.checkoutImage(w, h, bi.getType(), true);
				Graphics2D g = bi2.createGraphics();
				AffineTransform scale = new AffineTransform();
				// The scale factors are floats, so an image 400 pixels wide shown at a width of
				// 100 gives 0.25 and is drawn into the 101 pixel wide checkout image.
				scale.scale(width / bi.getWidth(), height / bi.getHeight());
				g.setTransform(scale);
				g.drawImage(bi, 0, 0, null);
				g.dispose();
				resampledImage = bi2;
				lastResampledWidth = resampledImage.getWidth();
				lastResampledHeight = resampledImage.getHeight();
			}
			// The resample step may load the image from its cache file; this puts back the cached
			// state that was found before the job ran.
			if (wasOriginalCached) cacheOriginal();
			if (wasOriginalCached && wasResampledCached) cacheResampled();
			if (repaintable != null)
				repaintable.repaint(VisualImage.this);
		}

		public int getPriority()
		{
			return 50;
		}
	}


	public void resampleCachedPreview(boolean blocking)
	{
        if (ENABLE_RESAMPLING)
        {
            com.t4l.awt.Repaintable r = getRepaintable();
            Job resampleJob = new ResampleJob(r);

            if (blocking || r == null)
            {
                resampleJob.run();
                return;
            }
            JobManager.background.addJob(resampleJob);
        }
	}

	/**
	 * save() runs first so the cached image path written below points to a file holding the
	 * current pixels; the image itself is transient and is not serialized.
	 */
	private void writeObject (ObjectOutputStream out) throws IOException
	{save();
		super.writeObjectData (out);
		out.writeObject (getValue ("cached image path"));
		out.writeInt(imageWidth);
		out.writeInt(imageHeight);
}

	/**
	 * Fields must be read in the same order writeObject writes them: member data, cached path,
	 * width, height.
	 */
	private void readObject (ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		super.readObjectData (in);
		setValue ("cached image path", (String) in.readObject(), true);
		imageWidth = in.readInt();
		imageHeight = in.readInt();
	}

	protected void finalize()
	{
		if (image != null)
			image.flush();
		if (resampledImage != null)
			resampledImage.flush();
		image = null;
		resampledImage = null;
	}

	/** Returns the original file.  Its modification time is recorded when it is set, so it can
	 * later be checked that the file has not been modified.
	 */
	public File getOriginalFile()
	{
		int m = getMode();
		setMode(MOUSE_NULL);
		File f = (File) getTransientValue(IMAGE_ORIGINAL_FILE);
		setMode(m);
		return f;
	}
	public void setOriginalFile(File f)
	{
		int m = getMode();
		setMode(MOUSE_NULL);
		if (f != null)
			originalFileModificationTime = f.lastModified();
		setTransientValue(IMAGE_ORIGINAL_FILE, f, true);
		setMode(m);
	}

	/**
	* Stores the original file name when the image is created.  This is used when a file is exported so
	* that it can keep the original file names.
	*/
	public void setOriginalFileName(File f)
	{
		int m = getMode();
		setMode(MOUSE_NULL);
		if (f!=null)
			setValue(IMAGE_ORIGINAL_FILENAME, f.getName());
		else
			setValue(IMAGE_ORIGINAL_FILENAME, null);
		setMode(m);
	}

	/**
	* Returns the original file name stored when the image was created.  This is used when a file is exported so
	* that it can keep the original file names.
	*/
	public String getOriginalFileName()
	{
		int m = getMode();
		setMode(MOUSE_NULL);
		String s = (String) getValue(IMAGE_ORIGINAL_FILENAME);
		setMode(m);
		return s;
	}

	/**
	 * Return null if no resampled image.
	 */
	public BufferedImage getResampledImage()
	{
		if (resampledImage == null)
		{
			if (getTransientValue(RESAMPLED_CACHE_IMAGE_PATH) != null)
				try {
					resampledImage = uncache(null, RESAMPLED_CACHE_IMAGE_PATH);
				}
				catch(Exception e){ErrorManager.println(e);}
		}
		return resampledImage;
	}

	public static final String IMAGE_BOUNDS_KEY = "bounds";
	public static final String RESAMPLED_CACHE_IMAGE_PATH = "RESAMPLED CACHED IMAGE PATH";
	public static final String IMAGE_ORIGINAL_FILE = "originalFile";
	public static final String IMAGE_ORIGINAL_FILE_MOD = "originalFileModificationTime";
	public static final String IMAGE_ORIGINAL_FILENAME = "originalFileName";

	/**
	 * Xml constructor...
	 *
	 */
	public VisualImage(XMLTag tag, Hashtable resources, Cancellable cancellable)
	{
		// Cancellation is checked before the slow load and again afterwards, so a cancelled job
		// ends with UserCancelledException and no half-built member is returned.
		if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
		loadKeys(tag, resources);
		// The lock is lifted while loading so that the image loads, even if locked.
        boolean wasLocked = isLocked();
        setLocked(false);
		URL url = (URL) getValue("image");
		// loadURL goes through setInternalBufferedImage, which invalidates the shadow; the shadow
		// path read from the XML is saved first and put back after the load.
		String s = (String) getTransientValue("shadow image path");
		loadURL(url);
		if (s != null)
			setTransientValue("shadow image path", s);
        setLocked(wasLocked);
        if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
	}

	public boolean canAcceptChild(javax.swing.tree.TreeNode n)
	{

		if (VisualMember.ALWAYS_ACCEPT_CHILDREN) return true;
		return (n instanceof ImageSelection);
	}

	public boolean getAllowsChildren()
	{
		return true;
	}

	public String getDefinedModes()
	{
		if (hashTables == null)
			return "There are no defined modes for this image.";
		String s = "Modes defined: ";
		Integer i = new Integer(1);
		if (hashTables.containsKey(i))
			s += " MOUSE_ROLLOVER ";
		i = new Integer(2);
		if (hashTables.containsKey(i))
			s += " MOUSE_PRESSED ";
		return s;
	}

    private void loadURL(URL url)
    {
		BufferedImage bi = ImageUtilities.getBufferedImage(url);
		if (bi == null)
		{
			System.err.println("URL: " + url.toString());
			throw new RuntimeException("I couldn't read an image file.  It's possible that the machine this file was written on supports file formats that this machine doesn't support.  See the help files for more details.");
		}
		imageOnlyUsedInternally = true;
		setInternalBufferedImage(bi);
		if(url.toString().startsWith("file:"))
		{
			File file = new File(url.getFile());
			setOriginalFile(file);
		}
		String path = url.getFile();
		path = MiscIO.replaceText(path, "/", File.separator);
		String tempdir = System.getProperty("java.io.tmpdir");
		// A file already in the temp directory is treated as this image's own cache file, so it is
		// reused as the cache and is not written out again.
		if (path.indexOf(tempdir) != -1)
		{
			setTransientValue ("cached image path", path, true);
			needsToCache = false;
		}
		else
		{
			System.out.println("\"" + path + "\" \"" + tempdir + "\"");
			save();
		}
    }

	public String getXMLObjectType ()
	{
		return "image";
	}

	public void assign (Object c)
	{
		assignMember((VisualMember) c, true);

		setBounds(getBounds(false));

		if (c instanceof VisualImage)
		{
			// isCached() is called only for its side effects on the source image before its cache
			// paths are copied.
			VisualImage i = (VisualImage)c;
			i.isCached();
			setTransientValue ("cached image path", i.getTransientValue ("cached image path"), true);
			setTransientValue(RESAMPLED_CACHE_IMAGE_PATH, i.getTransientValue(RESAMPLED_CACHE_IMAGE_PATH), true);
			image = i.image;
			resampledImage = i.resampledImage;
			imageHeight = i.imageHeight;
			imageWidth = i.imageWidth;
			setOriginalFile(i.getOriginalFile());
			originalFileModificationTime = i.originalFileModificationTime;
			// With no image in memory, the copy shares the source's cache file, so it also takes
			// over the source's need to write one.
			if(image == null)
				needsToCache = i.needsToCache;
			return;
		}
		throw new IllegalArgumentException ("Was expecting a VisualImage, instead received a " + c.getClass().getName ());
	}

	public void outputXML (PrintStream out, String offset, ResourceManager rm)
	{
		String resourceName  = null;
		resourceName = allocateResource(rm);
		out.println (offset + "<key>image</key>\n" + offset + "<resource>" + resourceName + "</resource>");

		setValue ("image", null, true);
		super.outputXML (out, offset, rm);
	}

	private String allocateResource(final ResourceManager rm)
	{
		String resourceName = null;
		// The original file is copied as it is only while it still exists and has not been
		// modified since setOriginalFile() recorded its time; otherwise the image is encoded
		// again.
		if (getOriginalFile() != null && getOriginalFile().exists() &&
			getOriginalFile().lastModified() <= originalFileModificationTime)
		{
			final File theFile = getOriginalFile();
			resourceName = rm.addUniqueResource(theFile.getName(), new com.t4l.io.ResourceWriter()
			{
				public void outputResource(OutputStream out) throws IOException {
					MiscIO.writeFileToOutputStream(theFile, out);
				}
				public boolean isComparable()
				{
					return true;
				}
			});
		}
		if (resourceName == null)
		{
            String text = "png";
            boolean useJPEG = false;
            if (getTransientValue(ENCODE_AS_JPEG) != null)
            {
                useJPEG = ((Boolean)getTransientValue(ENCODE_AS_JPEG)).booleanValue();
                if(useJPEG)
                    text = "jpg";

            }
            if (getOriginalFileName() != null)
            {
                String name= getOriginalFileName();
                // An extension on the original file name takes priority over the JPEG flag when
                // choosing the encoding.
                if (name.indexOf(".") > -1)
                    text = name.substring(name.lastIndexOf('.') + 1);
            }
			final String ext = text;
			final int mousemode = getMode();

            resourceName = rm.addUniqueResource(getName() + "." + ext, new com.t4l.io.EncodedResourceWriter()
            {
                public boolean isCachingActive()
                {
                    return true;
                }

                public String getSuffix()
                {
                    return ext;
                }

                public String getName()
                {
                    return VisualImage.this.getName();
                }

                public void encodeResource(OutputStream out) throws IOException
                {
                    int oldMode = getMode();
                    // The writer may run later, once the mode has changed, so the mode in effect
                    // when the resource was added is restored while encoding.
                    setMode(mousemode);

                    boolean wasCached = isOriginalCached();
                    BufferedImage bi = getInternalBufferedImage();
                    ImageUtilities.writeImage(bi, out, ext, null);
                    if (wasCached)
                        cacheOriginal();

                    setMode(oldMode);
                }

                public void fileFinished(File file)
                {
                    VisualImage.this.setOriginalFile(file);
                }

                public boolean isComparable()
                {
                    return true;
                }
            });
		}
		return resourceName;
	}

	public boolean equals (Object object)
	{
		if (!(object instanceof VisualImage))
			return false;
		else if (object == this)
		{
			return true;
		}
		VisualImage vi = (VisualImage) object;

		// If images are cached, then can do easy test; otherwise, need to do hard test
		if ((vi.getValue("cached image path") != null && getValue("cached image path") != null &&
		   vi.getValue("cached image path").equals(getValue("cached image path")))
		   ||
		   (image != null && vi.image != null &&
			vi.image == image)
		   ||
		   (image != null && vi.image != null &&
			vi.image.equals(image)))
		{

			if (!super.equals (object))
				return false;
			return true;

		} else
		{
			return false;
		}
	}

	/** Creates an exact copy of the image.  Whether the copy has it's image cached or not is determined by
	 *  the parameter.
	 */
	public VisualImage clone (boolean pointToSameImage)
	{
		VisualImage vi = new VisualImage(this);
		// Caching a copy that shares the image writes that image to a cache file of its own, so
		// the two members stop sharing pixels; the copy is then reloaded if it was loaded before.
		if (!pointToSameImage)
		{
			boolean wasCached=vi.isCached();
			vi.cache();	// need to cache so as to create a unique copy of the image
			if (!wasCached) vi.uncache();
		}
		return vi;
	}
	public Object clone ()
	{
		// The copy points to the same image only if neither image is loaded in memory.
		return clone((isOriginalCached() && isResampledCached()));
	}
	public VisualImage (VisualImage vi)
	{
		super();
		assign (vi);
	}

	boolean imageScaledWhenConstructed = false;
	protected static final String ENCODE_AS_JPEG = "encodeImageAsJPEG";

	private static boolean isJPEG(File file)
	{
		String s = MiscIO.getFileType(file, true);

		if ( !(s.equals("jpg") || s.equals("jpeg")))
			return false;
		return true;
	}

	public VisualImage(File file, Cancellable cancellable)
	{
		this(ImageUtilities.getBufferedImage(file, false), isJPEG(file));
		imageOnlyUsedInternally = true;
		setOriginalFileName(file);
		setName(MiscIO.getFileNameWithoutSuffix(file));
		// A scaled-down image is kept only if its encoding is smaller than the file on disk;
		// otherwise the file is loaded again at full size.
		if(imageScaledWhenConstructed && !MAX_DIMENSION_ENFORCED)
		{
			String name = file.getName();
			// A file name with no dot gets an empty extension and is checked as PNG.
			String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "";
			try
			{
				//effectively reencode image so we can see if its smaller.
				if (ext.equals(".jpg") || ext.equals(".jpeg"))
				{
					ByteArrayOutputStream out2 = new ByteArrayOutputStream();
					ImageUtilities.writeImage(getInternalBufferedImage(), out2, "jpg", null);
					out2.close();
					byte [] b2 = out2.toByteArray();
					getOriginalFile();
					long originalLength = file.length();
					if (b2.length >= originalLength)
						imageScaledWhenConstructed = false;
				}
				else if (ext.equals(".gif"))
				{
					ByteArrayOutputStream out2 = new ByteArrayOutputStream();
					SuperGifImageToolkit.write(getInternalBufferedImage(), out2);
					out2.close();
					byte [] b2 = out2.toByteArray();
					long originalLength = file.length();
					if (b2.length >= originalLength)
						imageScaledWhenConstructed = false;
				}
				else
				{
					ByteArrayOutputStream out2 = new ByteArrayOutputStream();
					ImageUtilities.writeImage(getInternalBufferedImage(), out2, "png", null);
					out2.close();

					byte [] b2 = out2.toByteArray();
					long originalLength = file.length();
					if (b2.length >= originalLength)
					{
						imageScaledWhenConstructed = false;
					}
				}
			}
			catch(Exception e){}

			if (!imageScaledWhenConstructed)
			{
				BufferedImage bi = ImageUtilities.getBufferedImage(file, false);
				setInternalBufferedImage(bi);
				imageOnlyUsedInternally = true;
				save();
				setBounds(new Rectangle2D.Float(0, 0, bi.getWidth(), bi.getHeight()));
			}
		}
		// The scaled image no longer matches the file's pixels, so the file is recorded as the
		// original only when no scaling was kept.
		if (!imageScaledWhenConstructed)
			setOriginalFile(file);
		if (cancellable != null && cancellable.isCancelled()) throw new UserCancelledException();
	}

	public VisualImage(BufferedImage bi)
	{
		this(bi, false);
	}

	public VisualImage(BufferedImage bi, boolean encodeAsJPEG)
	{
		super();
		if (bi == null)
			throw new NullPointerException("The selected image could not be opened.");

		// A null MAX_DIMENSION turns off scaling; bigger images are reduced to fit it
		// proportionally.
		if(MAX_DIMENSION != null && (bi.getWidth() > MAX_DIMENSION.width || bi.getHeight() > MAX_DIMENSION.height))
		{
			imageScaledWhenConstructed = true;
			imageOnlyUsedInternally = true;
			bi = ImageUtilities.createScaledImage(bi, MAX_DIMENSION.width, MAX_DIMENSION.height,
				true, false);
		}
		setInternalBufferedImage(bi);
        setTransientValue(ENCODE_AS_JPEG, new Boolean(encodeAsJPEG));

		save();
		setBounds(new Rectangle2D.Float(0, 0, bi.getWidth(), bi.getHeight()));
	}

	protected VisualImage ()
	{
		// A 1 by 1 transparent image is a placeholder until assign or a loader supplies the real
		// one.
		this(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
	}

	public Shape getMemberOutline()
	{
		return getBounds(false);
	}

	public GeneralPath getMemberOutline (GeneralPath dest)
	{
		if (dest == null)
			dest = new GeneralPath();
		else
			dest.reset();
		Shape s = (Shape) getValue (IMAGE_BOUNDS_KEY);
		dest.append (s, true);
		return dest;
	}

	public void translateMember (double dx, double dy)
	{
        if (isLocked())
            return;
		//For getting the original rect, don't ever use the transform
		Rectangle2D r = getBounds(false);

		r = (Rectangle2D)MiscAWT.translate(r, dx, dy);
		setBounds(r);

		// Now translate the children
		translateChildrenMembers (dx, dy);
	}

	protected void translateChildrenMembers (double dx, double dy)
	{
		for(int i = 0; i < getRealChildCount(); i++)
		{
			VisualMember m = (VisualMember) getChildAt(i);
			m.translate(dx, dy);
		}
	}

	BufferedImage image, resampledImage;
	public boolean isCached()
	{

		if (!isResampledCached()) return false;
		if (!isOriginalCached()) return false;
		return true;
	}

	/**
	 * "Cached" here means nothing is held in memory; a member with no resampled preview counts as
	 * cached.
	 */
	public boolean isResampledCached()
	{
		if (resampledImage == null)
			return true;
		return false;
	}

	public boolean isOriginalCached()
	{
		if (image == null)
			return true;
		return false;
	}

	public void cache()
	{
		saveOriginal();
		cacheOriginal();
		saveResampled();
		cacheResampled();
		super.cache();
	}

	public void cacheOriginal()
	{
		saveOriginal();
		if (image != null)
		{
			image.flush();
			if (imageOnlyUsedInternally)
				ImageUtilities.checkinImage(image);
		}
		image = null;
	}

	public void cacheResampled()
	{
		saveResampled();
		if (resampledImage != null)
		{
			resampledImage.flush();
			resampledImage = null;
		}
	}

	public void uncache()
	{
		if (getResampledImage() == null)
			getInternalBufferedImage();
		super.uncache();
	}

	public void save()
	{
		saveOriginal();
		saveResampled();
	}


	private void saveOriginal()
	{
		if (image != null)
			cache(image, "cached image path");
	}

	private void saveResampled()
	{
		if (resampledImage != null)
			cache(resampledImage, RESAMPLED_CACHE_IMAGE_PATH);
	}

	protected Rectangle scale(Rectangle r, int totalWidth, int totalHeight,
		int resampledWidth, int resampledHeight)
	{
		float x = (float)resampledWidth / totalWidth;
		float y = (float)resampledHeight / totalHeight;
		Rectangle r2 = new Rectangle((int)(r.x*x + .5), (int)(r.y*y + .5),
			(int)(r.width*x + .5), (int)(r.height*y + .5));
		System.out.println("x = " + x + " y = " + y + " r = " + r2);
		return r2;
	}

	public void paintMember(Graphics2D g, boolean destOver)
	{
		boolean wasResampledCached = isResampledCached();
		boolean wasOriginalCached = isOriginalCached();
		BufferedImage bi = null;
		boolean useResampledImage = true;
		// Quality rendering draws the full image; otherwise the smaller preview is used when one
		// exists.
		if (g.getRenderingHint(KEY_RESOLUTION) != null
			&& g.getRenderingHint(KEY_RESOLUTION).equals(
			VALUE_RESOLUTION_QUALITY))
			useResampledImage = false;

		if (useResampledImage)
			bi = getResampledImage();
		if (bi == null)
			bi = getInternalBufferedImage();
		if (bi == null)
			bi = getInternalBufferedImage();
		if (bi == null)
		{
			System.err.println ("Error: Trying to paint a VisualImage that has no image.");
			return;
		}

        // Make sure the image data is alpha premultiplied before drawing.
		if (!bi.isAlphaPremultiplied()) bi.coerceData(true);

		Rectangle2D r = getBounds(false);
		drawImage(g, bi, r, null);

		// Painting loads images on demand; they are released again so painting does not leave them
		// in memory.
		if (wasResampledCached)
			cacheResampled();
		if (wasOriginalCached)
			cacheOriginal();
	}

	public void flipHorizontal(Rectangle2D r)
	{
        if (isLocked())
            return;

		boolean wasCached = isOriginalCached();
		getInternalBufferedImage();// make sure the image is loaded
		imageOnlyUsedInternally = true;
		setInternalBufferedImage(MiscAWT.flipHorizontal(image));
		// The flip loaded the image into memory; if it had been cached before, cache() writes the
		// flipped pixels out and releases them again.
		if (wasCached) cache();
	}

	public void flipVertical(Rectangle2D r)
	{
        if (isLocked())
            return;

		boolean wasCached = isOriginalCached();
		getInternalBufferedImage();// make sure the image is loaded
		imageOnlyUsedInternally = true;
		setInternalBufferedImage(MiscAWT.flipVertical(image));
		if (wasCached) cache();
	}

	public Rectangle2D getBounds(boolean applyTransform)
	{
		// Bounds stored as any other shape are replaced by their bounding rectangle, so later
		// reads get a Rectangle2D.
		Shape s = (Shape)getValue(IMAGE_BOUNDS_KEY);
		if (!(s instanceof Rectangle2D))
		{
			s = MiscAWT.getBounds(s, null, null);
			setValue(IMAGE_BOUNDS_KEY, s);
		}
		Rectangle2D r = (Rectangle2D)s;

		if (applyTransform)
			r = (getTransform().createTransformedShape(r).getBounds2D());
		// A copy is returned, so changing the result does not change the stored bounds.
		return (Rectangle2D)r.clone();
	}

	public void setBounds(Rectangle2D newBounds)
	{
        if (isLocked())
            return;

		// A clone is stored, so later changes to the caller's rectangle do not move this member.
		setValue(IMAGE_BOUNDS_KEY, newBounds.clone());
	}


	/** Returns the internal image.  Since this object may be cached, if the internal image is null,
	* this method will load it from the cache file.
	*/
	private BufferedImage getInternalBufferedImage()
	{
		if (image == null)
		{
			try {
				image = uncache(null, "cached image path");
				imageOnlyUsedInternally = true;
			}
			catch(Exception e){
				ErrorManager.println(e);
			}
		}
		return image;
	}

    /** Allows the internal buffered image to be changed.  If this image is locked, this method does nothing.
     */
    private void setInternalBufferedImage(BufferedImage bi)
    {
        if (isLocked())    return;

        if(OSTricks.usingOSX102)
        {
            if(bi.getType() == BufferedImage.TYPE_CUSTOM)
                bi = ImageUtilities.createBufferedImage((Image)bi);
        }

        // The same image is set again, so it is only marked as changed.
        if (this.image == bi)
        {
            changeInternalBufferedImage(bi);
            return;
        }
        // A new image makes the preview, the cache files and the original file out of date, so all
        // three are dropped.
        cacheResampled();
        setTransientValue(RESAMPLED_CACHE_IMAGE_PATH, null, true);
        setTransientValue(IMAGE_ORIGINAL_FILE, null, true);
		needsToCache = true;
        // The shadow depends on the image, so invalidate it.
        invalidateShadow();
        if (image != null)
            image.flush();

        image = bi;
            imageWidth = image.getWidth();
        imageHeight = image.getHeight();
        firePropertyChanged("image", bi, bi);
    }

    /**
      * Marks the image as changed after another object has modified it.  The resampled image,
      * the original file and the shadow are discarded.
      */
    public void changeBufferedImage(BufferedImage bi)
    {
		// The image may now be used outside of this object.
		imageOnlyUsedInternally = false;

		changeInternalBufferedImage(bi);
        setTransientValue(ENCODE_AS_JPEG, Boolean.FALSE);
	}

	public BufferedImage getBufferedImage()
	{
		// The image is handed out, so it may be used outside of this object.
		imageOnlyUsedInternally = false;
		return getInternalBufferedImage();
	}
	public void setBufferedImage(BufferedImage bi)
	{
		// The image comes from outside, so it may be used elsewhere as well.
		imageOnlyUsedInternally = false;
		setInternalBufferedImage(bi);
        setTransientValue(ENCODE_AS_JPEG, Boolean.FALSE);
    }

    public void scaleToFitInside(int w, int h)
	{
		scaleToFitInside(w, h, true, false);
	}
	public void scaleToFitInside(int w, int h, boolean proportional, boolean allowGrowing)
	{
		BufferedImage bi = getBufferedImage();
		if (!allowGrowing && bi.getWidth() <=w && bi.getHeight() <= h)
			return;
		boolean wasCached = isCached();
		BufferedImage bi2 = ImageUtilities.createScaledImage(bi, w, h, proportional, false);
		if (bi != bi2)
		{
			// Only an image never handed out is returned to the pool, since outside code may still
			// hold a shared one.
			if (imageOnlyUsedInternally)
				ImageUtilities.checkinImage(bi);
			bi = null;
			imageOnlyUsedInternally = true;
			setInternalBufferedImage(bi2);
		}
		if (wasCached)
			cache();
	}

    private void changeInternalBufferedImage(BufferedImage bi)
    {
        if (bi == null) throw new NullPointerException("The buffered image is null.");
        
        needsToCache = true;

        // The shadow depends on the image, so invalidate it.
        invalidateShadow();
 
        cacheResampled();
        setTransientValue(RESAMPLED_CACHE_IMAGE_PATH, null, true);
        setTransientValue(IMAGE_ORIGINAL_FILE, null, true);


        // A cached image must be written again, so it goes through setInternalBufferedImage; a
        // loaded one only fires a change event.
        if (isCached())
            setInternalBufferedImage(bi);
        else {
            firePropertyChanged("image changed", bi, bi);
        }
	}
	class ModeImageWriter extends com.t4l.io.EncodedResourceWriter
	{
		int shownMode;
		String innerName;
		Dimension d;

		public ModeImageWriter(int m, String name, Dimension d)
		{
			shownMode = m;
			innerName = name;
			this.d = new Dimension(d.width, d.height);
		}

		public void encodeResource(OutputStream out) throws IOException {
			boolean wasCached = isCached();
			int originalMode = getMode();
			// innerName comes from nameExtension and always has a dot, so the extension includes
			// the leading dot.
			String ext = innerName.substring(innerName.lastIndexOf('.')).toLowerCase();

			setMode(shownMode);
			ImageFilter [] f = getImageFilter();
			// The filter is removed while the image is taken out and applied again later by
			// filterMember after resampling, so the image is not filtered twice.
			setImageFilter(null);

			// Get the unfiltered image; a rotated or skewed image is painted with its transform.
			BufferedImage image = null;
			Rectangle2D b = null;
			setDirty(true);

			boolean ignoreFileLength = false;

			if (!AffineTransformUtils.isRotatedOrSkewed(getTransform()))
			{
				b = VisualImage.this.getBounds();
				image =  VisualImage.this.getInternalBufferedImage();
			} else
			{
				// A rotated or skewed image is painted again, so its bytes never match the
				// original file, and it needs a format that keeps transparency.
				ignoreFileLength = true;
				b = MiscAWT.getBounds(new Object[]{ VisualImage.this}, true);
				image = MiscAWT.paint(new Object [] { VisualImage.this}, null, false, false, true);

				if (!ext.equals(".gif") && !ext.equals(".png"))
					ext = ".png";
			}
			setImageFilter(f);

			VisualCanvas canvas = getCanvas();
			Rectangle2D c = canvas.getBounds();

			// The size scales by the export width over the canvas width: 200 pixels on an 800 wide
			// canvas exported at 400 gives 100.
			int nwidth = (int)(b.getWidth() * (d.width / c.getWidth()));
			int nheight = (int)(b.getHeight() * (d.height / c.getHeight()));

			// Resample the image to the exported size.
            BufferedImage resampled = ImageUtilities.checkoutImage(nwidth, nheight,
				BufferedImage.TYPE_INT_ARGB, true);
			Graphics2D g = resampled.createGraphics();
			g.setRenderingHints(VisualComponent.qualityHints);
			Rectangle2D oldRect = new Rectangle2D.Double(0,0,image.getWidth(), image.getHeight());
			Rectangle2D newRect = new Rectangle2D.Double(0,0,nwidth, nheight);
			AffineTransform t = AffineTransformUtils.createTransform(oldRect, newRect);
			g.setTransform(t);
			g.drawImage(image, 0, 0, null);
			g.dispose();
			BufferedImage t2 = resampled;
			resampled = filterMember(resampled);
			if (t2 != resampled)
				ImageUtilities.checkinImage(t2);
			if (ext.equals(".jpg") || ext.equals(".jpeg"))
			{
				ByteArrayOutputStream out2 = new ByteArrayOutputStream();
				ImageUtilities.writeImage(resampled, out2, "jpg", null);
				out2.close();

				byte [] b2 = out2.toByteArray();
				File originalFile = getOriginalFile();
				long originalLength = 0;
				if (originalFile != null)
					originalLength = originalFile.length();
				// The original file is copied only when no filter is set and the new encoding is
				// not smaller.
				if (ignoreFileLength || f != null ||  originalFile == null ||
					b2.length < originalLength)
					out.write(b2);
				else
				{
					FileInputStream in = new FileInputStream(originalFile);
					MiscIO.readInputStream(out, in, null, originalLength);
					in.close();
				}
			}
			else if (ext.equals(".gif"))
			{
				SuperGifImageToolkit.write(resampled, out);
			} else
			{
				ByteArrayOutputStream out2 = new ByteArrayOutputStream();
				ImageUtilities.writeImage(resampled, out2, "png", null);
				out2.close();

				byte [] b2 = out2.toByteArray();
				File originalFile = getOriginalFile();
				long originalLength = 0;
				if (originalFile != null)
					originalLength = originalFile.length();
				String fileType = "";
				if (originalFile != null)
					fileType = MiscIO.getFileType(originalFile, false);
				// For PNG the original is copied only if it is itself a PNG file.
				if (ignoreFileLength || (f != null || originalFile == null || !fileType.equals("png") ||
					b2.length < originalLength))
					out.write(b2);
				else
				{
					FileInputStream in = new FileInputStream(originalFile);
					MiscIO.readInputStream(out, in, null, originalLength);
					in.close();
				}
			}
			resampled.flush();
			setMode(originalMode);

			ImageUtilities.checkinImage(resampled);
			if (wasCached)
				cache();
		}

		public boolean isComparable()
		{
			return true;
		}
	}

	/**
	 * Writes this image as an absolutely positioned div.  If the rollover or pressed modes
	 * differ from the normal mode, images for those modes are written as well.
	 */
	public void exportHTML(final BufferedWriter writer,
                           String offset,
                           final ResourceManager rm,
                           final com.t4l.html.StyleSheetManager style,
                           Dimension d)
                           throws IOException
	{
		String lf = System.getProperty("line.separator");

		String MOUSE_NULL_Name = nameExtension("image");
		ModeImageWriter resourceWriter = new ModeImageWriter(MOUSE_NULL, MOUSE_NULL_Name, d);
		Rectangle2D r = this.getBounds();

		String sourceName = rm.addUniqueResource(MOUSE_NULL_Name, resourceWriter);
		// The first six characters of the resource name are dropped to form the alt text.
		String altTag = sourceName.substring(6);

		if (getValue(com.t4l.html.HTMLUtils.KEY_ALTTAG) != null)
			altTag = (String)getValue(com.t4l.html.HTMLUtils.KEY_ALTTAG);
		if (altTag.equals(sourceName))
			altTag = sourceName.substring(6);
		altTag = com.t4l.html.HTMLUtils.encode(altTag);
		boolean hasStates = false;
		boolean hasRollOver = false;
		boolean hasMouseDown = false;

		setMode(MOUSE_NULL);
        boolean normalModeHasFilter = getImageFilter() != null;
		String rollName = null;
		String pressedName = null;

		setMode(MOUSE_ROLLOVER);
		// A rollover image is needed when its filter differs from the normal mode, including when
		// only the normal mode has one.
		if (getImageFilter() != null
            || (normalModeHasFilter && getImageFilter()==null))
		{
			hasRollOver = true;
			hasStates = true;
			String MOUSE_ROLL_Name = nameExtension("image_r");
			ModeImageWriter rollWriter = new ModeImageWriter(MOUSE_ROLLOVER, MOUSE_ROLL_Name, d);
			rollName = rm.addUniqueResource(MOUSE_ROLL_Name, rollWriter);
		}

		setMode(MOUSE_PRESSED);
		if (getImageFilter() != null
            || (normalModeHasFilter && getImageFilter()==null)
            || hasRollOver)
		{
			hasStates = true;
			hasMouseDown= true;
			String MOUSE_PRESSED_Name = nameExtension("image_p");
			ModeImageWriter pressedWriter = new ModeImageWriter(MOUSE_PRESSED, MOUSE_PRESSED_Name, d);
			pressedName = rm.addUniqueResource(MOUSE_PRESSED_Name,
				pressedWriter);
		}
		setMode(MOUSE_NULL);

		VisualCanvas canvas = getCanvas();
		Rectangle2D c = canvas.getBounds();
		String ptop = com.t4l.html.HTMLUtils.formatDouble(100*(r.getY() / c.getHeight()));
		String pleft = com.t4l.html.HTMLUtils.formatDouble(100*(r.getX() / c.getWidth()));
		String pwidth = com.t4l.html.HTMLUtils.formatDouble(100*(r.getWidth() / c.getWidth()));
		String pheight = com.t4l.html.HTMLUtils.formatDouble(100*(r.getHeight() / c.getHeight()));

		// Simplest case of image, without rollover or pressed states.
		if(!hasStates)
		{
			writer.write(lf);
			writer.write(offset + "<div id=\"image." + getID() + "\" style=\"position:absolute; top:"+ptop+"%; left:"+pleft+"%; width:"+pwidth+"%; height:"+pheight+"%;\">"+lf);
			writer.write(offset+"\t");
			Object link = getLink();
			String linkType = getLinkType();
			if (link != null)
			{
				String anchor = com.t4l.html.HTMLUtils.formatLinking(link, linkType, rm);
				if (anchor != null)
					writer.write(anchor);
			}

			writer.write("<img id=\"" + getID() + "\" " + "name=\"" + sourceName + "\" " +
						 "src=\"" + sourceName + "\" " +
						 "alt=\"" + altTag + "\" " +
						 "width=\"100%\" height=\"100%\" border=\"0\">");
			if (link != null)
				writer.write("</a>");
			writer.write(lf);
			writer.write(offset + "</div>" + lf);
			writer.write(lf);
		} else {

			// Modes without their own image fall back to the previous one.

			if(!hasRollOver)
				rollName = sourceName;
			if(!hasMouseDown)
				pressedName = rollName;

			writer.write(lf);
			writer.write(offset + "<div id=\"image." + getID() + "\" style=\"position:absolute; top:"+ptop+"%; left:"+pleft+"%; width:"+pwidth+"%; height:"+pheight+"%;\" " +
				"onmouseout=swapImage('onmouseout','" + getID() + "','" + sourceName + "') " +
				"onmouseover=swapImage('onmouseover','" + getID() + "','" + rollName + "') " +
				"onmousedown=swapImage('onmousedown','" + getID() + "','" + pressedName + "') " +
				"onmouseup=swapImage('onmouseup','" + getID() + "','" + rollName + "') " +
				">"+lf);
			writer.write(offset+"\t");
			Object link = getLink();
			String linkType = getLinkType();
			if (link != null)
			{
				String anchor = com.t4l.html.HTMLUtils.formatLinking(link, linkType, rm);
				if (anchor != null)
					writer.write(anchor);
			}

			writer.write("<img id=\"" + getID()+ "\" " + "name=\"" + sourceName + "\" " +
						 "src=\"" + sourceName + "\" " +
						 "alt=\"" + altTag + "\" " +
						 "width=\"100%\" height=\"100%\" border=\"0\">");
			if (link != null)
				writer.write("</a>");
			writer.write(lf);
			writer.write(offset + "</div>" + lf);
			writer.write(lf);
		}
	}

	private boolean needToExportPNG()
	{
		boolean r = false;
		r = needToExportPNG(0);
		if (!r)
			r = needToExportPNG(1);
		if (!r)
			r = needToExportPNG(2);
		return r;
	}

	private boolean needToExportPNG(int mode)
	{
		int m = getMode();
		setMode(mode);
		boolean r = !hasRectangularBounds() || isShadowActive() ||
			(getValue("clipping shape") != null) || (getAlpha() < .99);
		if (r == false && getImageFilter() != null)
		{
			ImageFilter [] filters = getImageFilter();
			for(int i = 0; i < filters.length; i++)
			{
				// Filters that change the transparency need PNG
				if (filters[i].getName() == "fxOpacity" ||
					filters[i].getName() == "fxMergeImage")
				{
					r = true;
					break;
				}
			}
		}

		setMode(m);
		return r;
	}

	/**
	 *  Builds the file name used for export.  If there is an original file name,
	 *  that name and its extension are used where possible; otherwise the
	 *  image is exported as PNG.
	 */
	private String nameExtension(String name)
	{
		if (getOriginalFileName() != null)
			name = getOriginalFileName().toLowerCase();

		String ext = "png";
		if (name.lastIndexOf('.') >= 0)
			ext = MiscIO.getSuffix(name);

		if (needToExportPNG() ||
			getOriginalFileName() == null ||
			(!ext.equalsIgnoreCase("jpg") &&
				!ext.equalsIgnoreCase("png") &&
				!ext.equalsIgnoreCase("gif")))
			ext = "png";

		name =
			MiscIO.getFileNameWithoutSuffix(name);
		name = MiscIO.normalize(name);
		name = MiscIO.replaceText(name, ".", "", true);
		name = MiscIO.replaceText(name, " ", "", true);
		name += "." + ext;
		return name;
	}

	/**
	* Set the format of this image for the mode specified in mode. mode values should
	* be specified using MOUSE_* values from {@link com.t4l.visual.Visual} interface
	*/
	public void setMode(int mode)
	{
		if(this.mode == mode) return;

		boolean recache = false;

		// A cached path that differs between the old and new mode means each mode has its own
		// image, so the loaded image is written out before the mode changes and reloaded
		// afterwards only if it was in memory before.
		Object thispath = getValue("cached image path", this.mode);

		if(thispath != null && !thispath.equals(getValue("cached image path", mode)))
			recache = true;

		boolean wasCached = isCached();
		if(recache)
			cache(); // cache the image
		if(recache)
			cache();
		this.mode = mode;
		// Only when the image was in memory before the switch is the new mode's image loaded; an
		// image that was cached stays cached.
		if(!wasCached && recache)
			getInternalBufferedImage(); // load the image for the new mode
	}

	public Object getValue(String key)
	{
		return getValue(key, getMode());
	}

	public Object getValue(String key, int mode)
	{
		if (sacredProperties == null)
			sacredProperties = buildSacredProperties();
		// Mode 0 and the properties in sacredProperties always come from the base table; other
		// modes fall back to it key by key.
		if ((mode == MOUSE_NULL) || (sacredProperties.contains(key)))
		{
			return super.getValue(key);
		}
		if(hashTables == null)
			hashTables = new Hashtable();
		Integer i = new Integer(mode);

		if (hashTables.containsKey(i))
		{
			Object obj = hashTables.get(i);
			if (obj instanceof XMLShell)
				obj = ((XMLShell)obj).getTable();
			Hashtable t = (java.util.Hashtable)obj;

			Object o = t.get(key);
			if (o != null)
				return o;

			// Do not load originalFile or filter from the normal mode (causes problem when exporting one mode where another mode has an original file
			// or a filter).
			if (key == IMAGE_ORIGINAL_FILE || key == "filter")
				return null;
			else
				return super.getValue(key);
		}
		if (key == IMAGE_ORIGINAL_FILE || key == "filter")
			return null;
		else
			return super.getValue(key);
	}

	/** Get the image filter field for the current mode.  If there is none, the
	 *  root image filter is returned; otherwise chroma values are taken over from
	 *  the root image filter.
	 */
	public ImageFilter [] getImageFilter()
	{
		ImageFilter [] fs = super.getImageFilter();
		if (fs == null)
		{
			return getRootImageFilter();
		}
		// The chroma values of the mode's own filters are replaced with those from the root
		// filter.
		Chromakey.replaceChromaValues(getRootImageFilter(), fs);
		return fs;
	}
}
