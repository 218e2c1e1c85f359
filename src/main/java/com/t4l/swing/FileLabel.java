package com.t4l.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

import com.t4l.image.ImageUtilities;
import com.t4l.net.ExtendedURL;
import com.t4l.util.Strings;

/**
 * A label for a file (or an image on the web): its name and an icon.
 * <P>The name may be localized by a <code>Strings</code> of the file's folder, which
 * maps file names to the names to show. The icon starts as the system's icon
 * for the file, and <code>updateIcon()</code> (which may be slow, so it is usually
 * called off the event thread) replaces it with the icon of <code>makeIcon()</code>:
 * a thumbnail of the image file itself, or of a folder's <code>INDEX_ICON</code> file.
 */
public class FileLabel extends JLabel {
	private static final long serialVersionUID = 1L;

	/** The name of the image file in a folder that is shown as the folder's icon. */
	public static final String INDEX_ICON = "index.png";

	File file;
	ExtendedURL url;
	int iconSize = 32;
	/** The name shown, and the tool tip. */
	protected String text, tip;
	/** Whether the label shows its name as well as its icon. */
	protected boolean showText = true;
	/** Whether <code>updateIcon()</code> has run. */
	protected boolean iconLoaded = false;
	boolean scalingIcon = true;
	/**
	 * The system icon set by initialize(), kept so that checkIn() can put it back after a
	 * thumbnail.
	 */
	Icon plainIcon;

	/** A label whose contents a subclass supplies with <code>initialize()</code>. */
	public FileLabel() {
	}

	public FileLabel(File file, Strings strings) {
		this(file, strings, true, 32);
	}

	/**
	 * @param file the file shown.
	 * @param strings the localized names of the files of its folder (may be null).
	 * @param showName whether the label shows the file's name as well as its icon.
	 * @param iconSize the width and height of the icon.
	 */
	public FileLabel(File file, Strings strings, boolean showName, int iconSize) {
		this.iconSize = iconSize;
		showText = showName;
		initialize(file, null);
		// A localized name, when the folder's Strings has one, replaces both the shown name and
		// the tool tip.
		if (strings != null && strings.get(file.getName()) != null) {
			text = tip = strings.get(file.getName());
			setText(showText ? text : null);
			setToolTipText(tip);
		}
	}

	public FileLabel(ExtendedURL url) {
		initialize(null, url);
	}

	/**
	 * Makes this a label of a file or a URL (either may be null): its name, tool tip
	 * and first icon.
	 */
	protected void initialize(File file, ExtendedURL url) {
		this.file = file;
		this.url = url;
		iconLoaded = false;
		if (file != null) {
			text = file.getName();
		} else if (url != null) {
			text = url.getName();
			// A URL without a name shows the last segment of its path: "/pics/a.png" gives
			// "a.png". A path with no '/' is used whole.
			if (text == null && url.getURL() != null) {
				text = url.getURL().getFile();
				text = text.substring(text.lastIndexOf('/') + 1);
			}
		} else {
			text = "";
		}
		tip = text;
		setText(showText ? text : null);
		setToolTipText(tip);
		// A label of neither a file nor a URL keeps whatever icon it had. A URL label gets the
		// plain file icon, because getDefaultIcon(null) is called for it.
		if (file != null || url != null)
			setIcon(plainIcon = getDefaultIcon(file));
	}

	/** The file shown, or null for a label of a URL. */
	public File getFile() {
		return file;
	}

	/** The URL shown, or null for a label of a file. */
	public URL getURL() {
		return url == null ? null : url.getURL();
	}

	public ExtendedURL getExtendedURL() {
		return url;
	}

	/** Whether <code>updateIcon()</code> has run. */
	public boolean isUpdated() {
		return iconLoaded;
	}

	/** Whether preview icons are scaled to fit the icon size, or drawn at their own size. */
	public void setScalingIcon(boolean b) {
		scalingIcon = b;
	}

	/** The image file whose thumbnail is this label's icon, or null. */
	protected File getThumbnailFile() {
		if (file == null)
			return null;
		if (file.isDirectory()) {
			File index = new File(file, INDEX_ICON);
			// A folder has a thumbnail only if it holds an INDEX_ICON file.
			return index.exists() ? index : null;
		}
		return ImageUtilities.accepts(file) ? file : null;
	}

	/** The image on the web whose thumbnail is this label's icon, or null. */
	protected URL getThumbnailURL() {
		return getURL();
	}

	protected Dimension getIconSize() {
		return new Dimension(iconSize, iconSize);
	}

	/** The color behind the thumbnail, or null for none. */
	protected Color fillIconColor() {
		return null;
	}

	protected void setFillIconColor(Color c) {
	}

	/** The full image this label shows, or null if it shows none. */
	public BufferedImage getLargePreview() {
		try {
			File f = getThumbnailFile();
			URL u = getThumbnailURL();
			// A file is used before a URL.
			if (f != null)
				return ImageUtilities.createBufferedImage(f);
			else if (u != null)
				return ImageUtilities.createBufferedImage(u);
		} catch (Exception e) {
		}
		return null;
	}

	/** The system's icon of a file (a folder icon for null), as an icon of the icon size. */
	protected Icon getDefaultIcon(File f) {
		return getPreviewIcon(getFileIconImage(f));
	}

	/** The system's icon of a file (a plain file icon for null), as an image. */
	protected BufferedImage getFileIconImage(File f) {
		Icon icon = f == null ? null : FileSystemView.getFileSystemView().getSystemIcon(f);
		if (icon == null)
			icon = UIManager.getIcon(f != null && f.isDirectory() ? "FileView.directoryIcon" : "FileView.fileIcon");
		return toImage(icon);
	}

	/** An image of a folder. */
	protected BufferedImage getDefaultDirectoryImage() {
		return toImage(UIManager.getIcon("FileView.directoryIcon"));
	}

	static BufferedImage toImage(Icon icon) {
		// A missing icon gives a blank 16 by 16 image. A zero-sized icon gives at least 1 pixel
		// each way, since a BufferedImage cannot be empty.
		int w = icon == null ? 16 : Math.max(1, icon.getIconWidth());
		int h = icon == null ? 16 : Math.max(1, icon.getIconHeight());
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		if (icon != null) {
			Graphics2D g = bi.createGraphics();
			icon.paintIcon(null, g, 0, 0);
			g.dispose();
		}
		return bi;
	}

	/**
	 * An icon of the icon size that shows the image centered: scaled down to fit, or
	 * (if this label does not scale icons) at its own size.
	 */
	protected Icon getPreviewIcon(BufferedImage image) {
		Dimension d = getIconSize();
		BufferedImage thumb = new BufferedImage(d.width, d.height, BufferedImage.TYPE_INT_ARGB);
		if (image == null)
			return new ImageIcon(thumb);
		double scale = 1;
		if (scalingIcon)
			scale = Math.min(1, Math.min((double) d.width / image.getWidth(), (double) d.height / image.getHeight()));
		// At least 1 pixel each way, for very thin images.
		int w = Math.max(1, (int) (image.getWidth() * scale));
		int h = Math.max(1, (int) (image.getHeight() * scale));
		Graphics2D g = thumb.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		Color fill = fillIconColor();
		if (fill != null) {
			g.setColor(fill);
			// The color fills only the area under the image, not the whole icon.
			g.fillRect((d.width - w) / 2, (d.height - h) / 2, w, h);
		}
		g.drawImage(image, (d.width - w) / 2, (d.height - h) / 2, w, h, null);
		g.dispose();
		return new ImageIcon(thumb);
	}

	/** The icon <code>updateIcon()</code> shows: a thumbnail of the image, or null to keep the first icon. */
	protected Icon makeIcon() {
		BufferedImage image = getLargePreview();
		return image == null ? null : getPreviewIcon(image);
	}

	/**
	 * Replaces the icon with the one of <code>makeIcon()</code>, if there is one,
	 * and tells the property listeners of "iconupdated".
	 */
	public void updateIcon() {
		// The label is marked as updated even when makeIcon() gives no icon.
		iconLoaded = true;
		Icon icon = makeIcon();
		if (icon == null)
			return;
		Icon old = getIcon();
		setIcon(icon);
		firePropertyChange("iconupdated", old, icon);
	}

	/** Lets go of the thumbnail, when this label leaves its list; <code>updateIcon()</code> makes it again. */
	public void checkIn() {
		// The system icon is restored only if a thumbnail may have replaced it. The flag is
		// cleared either way, so updateIcon() can run again.
		if (iconLoaded && plainIcon != null)
			setIcon(plainIcon);
		iconLoaded = false;
	}
}
