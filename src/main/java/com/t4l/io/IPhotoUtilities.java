/*
 * Reads the iPhoto library's AlbumData.xml from the user's Pictures folder and keeps a trimmed
 * copy of its property list in a static cache. From that cache it answers queries about albums,
 * images, captions, album icons and the archive path. Every public query first calls initialize,
 * which loads the file at most once until reset is called; the parse goes through PlistParser and
 * then cleanPlist, which keeps only the keys the queries read. When the library is absent or the
 * load fails, the cache stays null and queries fall back to empty results, null or a default path.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.image.ImageUtilities;
import com.t4l.util.CollectionFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.imageio.ImageIO;

import com.t4l.xml.PlistParser;

public class IPhotoUtilities {
    public static final String IPHOTONAME = "iPhoto";

    // General
    public static final String APPLICATIONVERSION = "Application Version";

    public static final String ARCHIVEPATH = "Archive Path";

    // Albums

    public static final String ALBUMS = "List of Albums";

    public static final String ALBUMNAME = "AlbumName";

    public static final String ALBUMTYPE = "Album Type";

    public static final String KEYLIST = "KeyList";

    // Images
    public static final String MASTERIMAGELIST = "Master Image List";

    public static final String CAPTION = "Caption";

    public static final String COMMENT = "Comment";

    public static final String IMAGEPATH = "ImagePath";

    public static final String THUMBPATH = "ThumbPath";

    /**
     * Returns false on Windows without touching the disk; elsewhere true only when AlbumData.xml
     * exists at the fixed path under the user's home and can be read.
     */
    public static boolean isIPhotoAvailable() {
        if (OSTricks.usingWindows) {
            return false;
        }
        String pathToXML = System.getProperty("user.home") + File.separator
                + "Pictures" + File.separator + "iPhoto Library"
                + File.separator + "AlbumData.xml";
        File f = new File(pathToXML);
        if (f.exists() && f.canRead()) {
            return true;
        }
        return false;
    }

    /**
     * Trimmed plist built by cleanPlist; null until a load succeeds and again after reset.
     */
    private static Map plist = null;

    /**
     * Set by loadIPhoto before it reads, so a missing file or failed parse is not retried until
     * reset clears it.
     */
    private static boolean inited = false;

    /**
     * Returns at once after the first load attempt; while the library is unavailable it returns
     * without setting inited, so availability is checked again on each later call. After loading
     * it prints the time taken and the key count from CollectionFactory.
     */
    public static void initialize() {
        if (inited) {
            return;
        }
        if (!isIPhotoAvailable()) {
            return;
        }
        long start = System.currentTimeMillis();
        loadIPhoto();
        System.out.println("iPhoto loaded: "
                + (System.currentTimeMillis() - start) + "ms");
        int count = CollectionFactory.countKeys(plist);
        System.out.println("  " + count + " values");
    }

    /**
     * Clears the cache so the next query reads the library file again.
     */
    public static void reset() {
        inited = false;
        plist = null;
    }

    /**
     * Any exception while opening or parsing is printed and leaves plist null.
     */
    private static void loadIPhoto() {
        long start = System.currentTimeMillis();
        if (inited) {
            return;
        }
        inited = true;
        try {
            String pathToXML = System.getProperty("user.home") + File.separator
                    + "Pictures" + File.separator + "iPhoto Library"
                    + File.separator + "AlbumData.xml";
            File file = new File(pathToXML);
            if (!file.exists() || !file.canRead()) {
                return;
            }
            FileInputStream fis = new FileInputStream(file);
            // The raw parse goes straight into cleanPlist, so only the trimmed copy is kept.
            plist = cleanPlist(PlistParser.plistFromData(fis));
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one name per album entry that is a Map, in list order, using Untitled when an album
     * has no name; duplicates are kept. Example: albums [{AlbumName: Trip}, {}] give [Trip,
     * Untitled].
     */
    public static String[] listAlbums() {
        initialize();
        if (plist == null) {
            return new String[0];
        }
        Object albumList = plist.get(ALBUMS);
        // cleanPlist stores the album list as an ArrayList, so this check passes after a normal
        // load.
        if (albumList != null && albumList instanceof ArrayList) {
            Vector ret = new Vector();
            ArrayList albums = (ArrayList) albumList;
            Iterator i = albums.iterator();
            while (i.hasNext()) {
                Object value = i.next();
                if (value instanceof Map) {
                    Map album = (Map) value;
                    String name = "Untitled";
                    if (album.get(ALBUMNAME) != null) {
                        name = (String) album.get(ALBUMNAME);
                    }
                    ret.add(name);
                }
            }
            return (String[]) ret.toArray(new String[ret.size()]);
        }
        return new String[0];
    }

    /**
     * Collects the KeyList entries of every album whose name matches albumName ignoring case; if
     * two albums match, their keys are appended one after the other. Albums without a name never
     * match, since equalsIgnoreCase returns false for null.
     */
    public static String[] listFiles(String albumName) {
        initialize();
        if (plist == null) {
            return new String[0];
        }
        Object albumList = plist.get(ALBUMS);
        if (albumList != null && albumList instanceof ArrayList) {
            Vector ret = new Vector();
            ArrayList albums = (ArrayList) albumList;
            Iterator i = albums.iterator();
            while (i.hasNext()) {
                Object value = i.next();
                if (value instanceof Map) {
                    Map album = (Map) value;
                    if (albumName.equalsIgnoreCase((String) album
                            .get(ALBUMNAME)) && album.get(KEYLIST) != null) {
                        ArrayList keys = (ArrayList) album.get(KEYLIST);
                        Iterator iter = keys.iterator();
                        while (iter.hasNext()) {
                            String key = (String) iter.next();
                            ret.add(key);
                        }
                    }
                }
            }
            return (String[]) ret.toArray(new String[ret.size()]);
        }
        return new String[0];
    }

    /**
     * Returns a new map from image id to image map, but the image maps are the cached objects
     * themselves, so changing them changes later query results. With nothing loaded the result is
     * an empty map, while a missing master list gives null.
     */
    public static Map listAllFiles() {
        initialize();
        if (plist == null) {
            return CollectionFactory.getHashMap();
        }
        Object imageListValue = plist.get(MASTERIMAGELIST);
        if (imageListValue != null && imageListValue instanceof Map) {
            Map images = (Map) imageListValue;
            Map ret = CollectionFactory.getHashMap();
            Set keys = images.keySet();
            Iterator i = keys.iterator();
            while (i.hasNext()) {
                Object key = i.next();
                Map image = (Map) images.get(key);
                if (image != null) {
                    ret.put(key, image);
                }
            }
            return ret;
        }
        return null;
    }

    /**
     * For a known id returns its caption, which is null when the image has none; an unknown id is
     * returned unchanged; null when nothing is loaded or the master list is missing.
     */
    public static String getCaption(String id) {
        initialize();
        if (plist == null) {
            return null;
        }
        Object imageListValue = plist.get(MASTERIMAGELIST);
        if (imageListValue != null && imageListValue instanceof Map) {
            Map images = (Map) imageListValue;
            if (images.get(id) != null) {
                Map image = (Map) images.get(id);
                return (String) image.get(CAPTION);
            }
            // The id may be the name !
            return id;
        }
        return null;
    }

    /**
     * Returns the cached image map for id, or null when there is none.
     */
    public static Map getPhoto(String id) {
        initialize();
        if (plist == null) {
            return null;
        }
        Object imageListValue = plist.get(MASTERIMAGELIST);
        if (imageListValue != null && imageListValue instanceof Map) {
            Map images = (Map) imageListValue;
            if (images.get(id) != null) {
                return (Map) images.get(id);
            }
            return null;
        }
        return null;
    }

    /**
     * Builds a smaller copy holding the version, the archive path, albums cut down to name, type
     * and key list, and images cut down to caption, comment, image path and thumbnail path; every
     * other key is dropped. The album list is cast to ArrayList, and the image list and each image
     * to Hashtable.
     */
    private static Map cleanPlist(Map plist) {
        Map newPlist = CollectionFactory.getHashMap(true);
        if (plist.containsKey(APPLICATIONVERSION)) {
            newPlist.put(APPLICATIONVERSION, plist.get(APPLICATIONVERSION));
        }
        if (plist.containsKey(ARCHIVEPATH)) {
            newPlist.put(ARCHIVEPATH, plist.get(ARCHIVEPATH));
        }
        Object albumList = plist.get(ALBUMS);
        if (albumList != null) {
            ArrayList newAlbums = new ArrayList();
            ArrayList albums = (ArrayList) albumList;
            Iterator i = albums.iterator();
            while (i.hasNext()) {
                Object value = i.next();
                if (value instanceof Map) {
                    Map newAlbum = CollectionFactory.getHashMap();
                    Map album = (Map) value;
                    if (album.get(ALBUMNAME) != null) {
                        newAlbum.put(ALBUMNAME, album.get(ALBUMNAME));
                    }
                    // For the master album of iPhoto
                    if (album.get("Master") != null) {
                        newAlbum.put(ALBUMTYPE, "Master");
                    }
                    // Copied after the Master check, so an album's own type replaces the Master
                    // marker.
                    if (album.get(ALBUMTYPE) != null) {
                        newAlbum.put(ALBUMTYPE, album.get(ALBUMTYPE));
                    }
                    if (album.get(KEYLIST) != null) {
                        newAlbum.put(KEYLIST, album.get(KEYLIST));
                    }
                    newAlbums.add(newAlbum);
                }
            }
            newPlist.put(ALBUMS, newAlbums);
        }
        Object imageList = plist.get(MASTERIMAGELIST);
        if (imageList != null) {
            Map newImages = CollectionFactory.getHashMap();
            Hashtable images = (Hashtable) imageList;
            Set imageKeys = images.keySet();
            Iterator iter = imageKeys.iterator();
            while (iter.hasNext()) {
                Object key = iter.next();
                Map newImage = CollectionFactory.getHashMap();
                Hashtable image = (Hashtable) images.get(key);
                if (image.get(CAPTION) != null) {
                    newImage.put(CAPTION, image.get(CAPTION));
                }
                if (image.get(COMMENT) != null) {
                    newImage.put(COMMENT, image.get(COMMENT));
                }
                if (image.get(IMAGEPATH) != null) {
                    newImage.put(IMAGEPATH, image.get(IMAGEPATH));
                }
                if (image.get(THUMBPATH) != null) {
                    newImage.put(THUMBPATH, image.get(THUMBPATH));
                }
                newImages.put(key, newImage);
            }
            newPlist.put(MASTERIMAGELIST, newImages);
            return newPlist;
        }
        return newPlist;
    }

    /**
     * This method calls initialize and returns null when no plist could be loaded.
     */
    public static BufferedImage getAlbumIcon(String albumName) {
        initialize();
        if (plist == null) {
            return null;
        }
        // The leading character of the version string picks the icon naming scheme below.
        String version = (String) plist.get(APPLICATIONVERSION);
        Object albumList = plist.get(ALBUMS);
        if (albumList != null && albumList instanceof ArrayList) {
            ArrayList albums = (ArrayList) albumList;
            Iterator i = albums.iterator();
            while (i.hasNext()) {
                Object value = i.next();
                if (value instanceof Map) {
                    Map album = (Map) value;
                    String name = (String) album.get(ALBUMNAME);
                    if (albumName.equalsIgnoreCase(name)) {
                        String type = (String) album.get(ALBUMTYPE);
                        // Icon file names are appended to this folder; for example, a version
                        // starting with 5 and type Smart gives sl-icon_smartAlbum.tiff in it.
                        String iconPath = "/Applications/iPhoto.app/Contents/Resources/";

                        // Setup the iconPath
                        if (version.startsWith("6")
                                || version.startsWith("5")
                                || version.startsWith("4")) {
                            // For versions starting with 4, 5 or 6, an album without a type gets
                            // the library icon.
                            if (type == null) {
                                iconPath += "sl-icon_library.tiff";
                            } else if (type.equals("Special Roll")) {
                                iconPath += "sl-icon_roll.tiff";
                            } else if (type.equals("Special Month")) {
                                iconPath += "sl-icon_cal.tiff";
                            } else if (type.equals("Smart")) {
                                iconPath += "sl-icon_smartAlbum.tiff";
                            } else if (type.equals("Regular")) {
                                iconPath += "sl-icon_album.tiff";
                            } else if (type.equals("Book")) {
                                iconPath += "sl-icon_book.tiff";
                            } else if (type.equals("Slideshow")) {
                                iconPath += "sl-icon_slideshow.tiff";
                            } else {
                                iconPath += "sl-icon_album.tiff";
                            }
                        } else if (version.startsWith("2")) {
                            // If iPhoto 2...
                            if (albumName.equals("Last Import")) {
                                // The Last Import name, compared with exact case, wins over any
                                // album type.
                                iconPath += "lastimport.tiff";
                            } else if (type == null) {
                                iconPath += "album_local.tif";
                            } else if (type.equals("Master")) {
                                iconPath += "library_local.tif";
                            } else if (type.equals("Special Roll")) {
                                iconPath += "roll-open.tif";
                            } else if (type.equals("Regular")) {
                                iconPath += "album_local.tif";
                            } else if (type.equals("Slideshow")) {
                                iconPath += "slideshow.tif";
                            } else {
                                iconPath += "album_local.tif";
                            }
                        } else {
                            // For any other version nothing is appended, so the reads below are
                            // given the Resources folder itself.
                            System.err
                                    .println("IPhotoUtils: "
                                            + "Unknown application version. Cannot load image from album \""
                                            + albumName + "\" version: "
                                            + version);
                        }
                        // Use the iconPath!
                        try {
                            File f = new File(iconPath);
                            // if they use OS X 10.4 or later, the image
                            // loading's different
                            if (OSTricks.usingTigerOrLater
                                    || OSTricks.usingWindows) {
                                // Tiger or later and Windows try ImageIO first and fall back to
                                // ImageUtilities; other systems use the reverse order.
                                BufferedImage icon = ImageIO.read(f);
                                if (icon != null) {
                                    return icon;
                                }
                                icon = ImageUtilities.createBufferedImage(f);
                                if (icon != null) {
                                    return icon;
                                }
                            } else {
                                BufferedImage icon = ImageUtilities
                                        .createBufferedImage(f);
                                if (icon != null) {
                                    return icon;
                                }
                                icon = ImageIO.read(f);
                                if (icon != null) {
                                    return icon;
                                }
                            }
                        } catch (Exception e) {
                            // unreadable icon: keep looking at other albums
                        }
                    }
                }
            }
            // Reached when no album name matches, or when every matching album's icon failed to
            // load; it prints a message and returns null.
            System.err.println("IPhotoUtils (Version " + version
                    + "): Couldn't find default icon for " + albumName);
        } else {
            // A missing or non-list album list returns null without a message.
            return null;
        }
        return null;
    }

    /**
     * Falls back to the default library folder under the user's Pictures when nothing is loaded,
     * the key is absent, or the stored value is the text null or (null) in any case.
     */
    public static String getArchivePath() {
        initialize();
        String path = null;
        if (plist != null) {
            path = (String) plist.get(ARCHIVEPATH);
        }
        if (path == null || path.equalsIgnoreCase("null")
                || path.equalsIgnoreCase("(null)")) {
            path = System.getProperty("user.home") + File.separator
                    + "Pictures" + File.separator + "iPhoto Library";
        }
        return path;
    }
}
