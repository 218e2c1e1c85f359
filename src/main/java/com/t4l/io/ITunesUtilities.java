/*
 * Reads the iTunes library XML file once and keeps a trimmed copy in a static map for looking up
 * playlists, tracks and playlist icons. The file's path is fixed per operating system when the
 * class loads. The query methods call initialize first. It loads the file through a
 * Bug4416InputStream filter and PlistParser, then reduces the result with cleanPlist. Loading is
 * tried at most once: the inited flag blocks retries, and fatalError makes isITunesAvailable
 * report false after a load throws. Playlists are addressed by their ID text and tracks by their
 * key in the library's Tracks table.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.util.CollectionFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import com.t4l.xml.PlistParser;

public class ITunesUtilities {
	
	/** iTunes application name */
	public static final String IITUNESNAME = "iTunes";

	/** Key for the application version */
	public static final String APPLICATIONVERSION = "Application Version";
	
	/** Key for music folder */
	public static final String MUSICFOLDER = "Music Folder";
	
	/** Key for tracks */
	public static final String TRACKS = "Tracks";
	
	/** Key for playlists */
	public static final String PLAYLISTS = "Playlists";
	
	/** key for name */
	public static final String NAME = "Name";
	
	/** Key for playlist items */
	public static final String PLAYLISTITEMS = "Playlist Items";
	
	/** Key for playlist ID */
	public static final String PLAYLISTID = "Playlist ID";
    
    /** Key for track ID */
    public static final String TRACKID = "Track ID";
	
	/** Key for Artist */
	public static final String ARTIST = "Artist";
	
	/** Key for Album */
	public static final String ALBUM = "Album";
	
	/** Key for Track type */
	public static final String TRACKTYPE = "Track Type";
	
	/** Key for Location */
	public static final String LOCATION = "Location";
	
	/** playlist type key */
	public static final String PLAYLISTTYPE = "Type";
	
	// the following are values for the PLAYLISTTYPE key
	private static final String TYPE_LIBRARY = "Library";
	private static final String TYPE_MUSICSTORE = "Music Store";
	private static final String TYPE_PARTYSHUFFLE = "Party Shuffle";
	private static final String TYPE_PLAYLIST = "Playlist";
	private static final String TYPE_PODCAST = "Podcast";
	private static final String TYPE_PURCHASED = "Purchased";
	private static final String TYPE_RADIO = "Radio";
	private static final String TYPE_SMARTPLAYLIST = "Smart Playlist";
	private static final String TYPE_VIDEO = "Video";
	
	/** Is itunes avalible */
	public static boolean isITunesAvailable() {
		// Once a load has thrown and set fatalError, iTunes is reported unavailable for the rest
		// of the run, even if the file is still there.
		if (fatalError) return false;
		// The path is set when the class loads, for every system.
		if (pathToXML == null) {
			Thread.dumpStack();
			return false;
		}
		// Availability means only that the library file exists and is readable; its content is not
		// checked here.
		File f = new File(pathToXML);
		if (f.exists() && f.canRead()) return true;
		return false;
	}
	
	/**
	 * Holds the reduced library built by cleanPlist and stays null until a load succeeds; every
	 * query method treats null as an empty library.
	 */
	private static Map plist= null;
	private static boolean inited = false;

    @SuppressWarnings("unchecked")
    private static String pathToXML = null;
    
    @SuppressWarnings("unchecked")
	private static void initPathToXML() {
        if (OSTricks.usingWindows)
        	pathToXML = MiscIO.mymusic + File.separator + IITUNESNAME + File.separator + "iTunes Music Library.xml"; 
        else // Mac OS X and the other systems keep the library in the home folder
        	pathToXML = System.getProperty("user.home") + File.separator + "Music" + File.separator + IITUNESNAME + File.separator + "iTunes Music Library.xml";
    }
    
    static {
    	// Runs once when the class loads, so pathToXML is set before any method reads it.
    	initPathToXML();
    }
	
	public static void initialize() {
		// loadITunes sets inited before it opens the file, so a missing or unparseable library is
		// not retried on later calls.
		if (inited) return;
		if (!isITunesAvailable()) return;
		
		long s;
		s = System.currentTimeMillis();
		try {
			loadITunes();		
			System.out.println("iTunes loaded: " + (System.currentTimeMillis() - s) + "ms");
			
			
            int c = CollectionFactory.countKeys(plist);
			
			System.out.println("  " + c + " values");
			
		} catch (Throwable t) {
			// loadITunes catches its own exceptions, so this catch sees Errors and failures from
			// counting keys; it blocks further loads and marks iTunes unavailable.
			inited = true;
			fatalError = true;
			ErrorManager.println(t);
		}
	}
	
	static boolean fatalError = false;

	private static void loadITunes() {
		long start = System.currentTimeMillis();		
		
		if (inited) return;
		// Set before any work, so even the early return below counts as the single load attempt.
		inited = true;
		
		InputStream fis = null;
		try {
			
            File file = new File(pathToXML);
			if (!file.exists() || !file.canRead()) {
				return;
			}
			
			fis = new FileInputStream(file);
			// The raw file stream is wrapped in the Bug4416 filter before PlistParser parses it.
			InputStream filteredStream = new Bug4416InputStream(fis);
			// This local plist shadows the field, which is assigned only after cleaning succeeds,
			// so a parse or cast failure leaves the field null.
			Map plist = PlistParser.plistFromData(filteredStream); // load it!
									
			// clean it up
			plist = cleanPlist(plist);

			
			ITunesUtilities.plist = plist;			
			
		} catch (Exception e) {
			ErrorManager.println(e);
		} finally {
			// Close failures are ignored so they cannot replace an error already reported.
			if (fis != null) try { fis.close(); } catch (Exception e) { }
		}
	}
	
	/**
	 * Builds a smaller map holding only what the query methods read: the version, the music
	 * folder, a Playlists map keyed by Playlist ID text and a Tracks map keyed as in the source.
	 * Playlists must be an ArrayList of maps and Tracks a Map, or the casts throw.
	 */
	@SuppressWarnings("unchecked")
	private static Map cleanPlist(Map plist) {
		
		Map newPlist = CollectionFactory.getHashMap(true);
		
		if (plist.containsKey(APPLICATIONVERSION)) newPlist.put(APPLICATIONVERSION, plist.get(APPLICATIONVERSION));
		if (plist.containsKey(MUSICFOLDER)) newPlist.put(MUSICFOLDER, plist.get(MUSICFOLDER));
		
		Object playlistsValue = plist.get(PLAYLISTS);
		if (playlistsValue != null) {			
			Map newLists = CollectionFactory.getHashMap();
			ArrayList lists = (ArrayList) playlistsValue;
			for (Iterator i = lists.iterator(); i.hasNext();) {
				Object v = i.next();
				if (v instanceof Map) {
					Map newList = CollectionFactory.getHashMap();
					Map list = (Map) v;
					// Entries with no Playlist ID are dropped because the ID becomes the key in
					// newLists; a repeated ID overwrites the earlier playlist.
					Object id = list.get(PLAYLISTID);
					if (id != null) {
						if (list.get(NAME) != null) newList.put(NAME, list.get(NAME));
						if (list.get(PLAYLISTITEMS) != null) {
							ArrayList newItems = new ArrayList();
							ArrayList items = (ArrayList) list.get(PLAYLISTITEMS);
							// Items keep only their Track ID, as text, in playlist order, and
							// items without one are dropped; for example, items with IDs 12 and 40
							// become the list "12", "40".
							for (Iterator itemIter = items.iterator(); itemIter.hasNext();) {
								Map iv = (Map) itemIter.next();
								if (iv.get(TRACKID) != null) {
									newItems.add(iv.get(TRACKID).toString());
								}
							}
							newList.put(PLAYLISTITEMS, newItems);
						}
						
						// Find type of newList
						if (list.get("Master") != null) {
							newList.put(PLAYLISTTYPE, TYPE_LIBRARY);
						} else if (list.get("Smart Info") != null) {
							newList.put(PLAYLISTTYPE, TYPE_SMARTPLAYLIST);
						} else if (list.get("Podcasts") != null) {
							newList.put(PLAYLISTTYPE, TYPE_PODCAST);
						} else if (list.get("Purchased Music") != null) {
							newList.put(PLAYLISTTYPE, TYPE_PURCHASED);
						} else if (list.get("Videos") != null) {
							newList.put(PLAYLISTTYPE, TYPE_VIDEO);
						} else {
							newList.put(PLAYLISTTYPE, TYPE_PLAYLIST);
						}
						
						
						
						newLists.put(id.toString(), newList);
					}
				}
			}
			newPlist.put(PLAYLISTS, newLists);
		}
		
		Object tracksValue = plist.get(TRACKS);
		if (tracksValue != null) {
			Map newTracks = CollectionFactory.getHashMap();
			Map tracks = (Map)tracksValue;
			Set set = tracks.keySet();
			Iterator iter = set.iterator();
			while (iter.hasNext()) {
				Object k = iter.next();
				Object v = tracks.get(k);
				// Non-map entries are skipped; each kept track copies at most six fields and stays
				// under its original key, which getTrack uses for lookup.
				if (v instanceof Map) {
					Map newTrack = CollectionFactory.getHashMap();
					Map track = (Map) v;
					if (track.get(TRACKID) != null) newTrack.put(TRACKID, track.get(TRACKID));							
					if (track.get(NAME) != null) newTrack.put(NAME, track.get(NAME));
					if (track.get(ARTIST) != null) newTrack.put(ARTIST, track.get(ARTIST));
					if (track.get(ALBUM) != null) newTrack.put(ALBUM, track.get(ALBUM));
					if (track.get(TRACKTYPE) != null) newTrack.put(TRACKTYPE, track.get(TRACKTYPE));
					if (track.get(LOCATION) != null) newTrack.put(LOCATION, track.get(LOCATION));
					newTracks.put(k, (newTrack));
				}
			}
			newPlist.put(TRACKS, newTracks);
		} else {
			return newPlist;
		}
		
		return newPlist;
	}
	
	@SuppressWarnings("unchecked")
	public static String[] listPlayLists() {
		initialize();
		if (plist == null) return new String[0];
		Object playlistsValue = plist.get(PLAYLISTS);
		if (playlistsValue != null && playlistsValue instanceof Map) {
			Vector ret = new Vector();
			Map playlists= (Map) playlistsValue;
			Set set = playlists.keySet();
			Iterator i = set.iterator();			
			while (i.hasNext()) {
				ret.add(i.next());				
			}
			return (String[]) ret.toArray(new String[ret.size()]);
		}
		return new String[0];
	}
	
	@SuppressWarnings("unchecked")
	public static String getPlayListName(String ID) {
		initialize();
		if (plist == null) return null;
		Object playlistsValue = plist.get(PLAYLISTS);
		if (playlistsValue != null && playlistsValue instanceof Map) {
			Map playlists= (Map) playlistsValue;
			Object list = playlists.get(ID);
			if (list != null) {				
				return (String)((Map)list).get(NAME);
			}
			return null;
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static String[] getPlayListTracks(String ID) {
		initialize();
		if (plist == null) return new String[0];
		Object playlistsValue = plist.get(PLAYLISTS);
		if (playlistsValue != null && playlistsValue instanceof Map) {
			Vector ret = new Vector();
			Map playlists= (Map) playlistsValue;
			Object list = playlists.get(ID);
			if (list != null) {
				ArrayList items = (ArrayList)((Map)list).get(PLAYLISTITEMS);
				if (items != null) ret.addAll(items);
			}
			return (String[]) ret.toArray(new String[ret.size()]);
		}
		return new String[0];
	}
	
	@SuppressWarnings("unchecked")
	public static Map getTrack(String ID) {
		initialize();
		if (plist == null) return null;
		Object tracksValue = plist.get(TRACKS);
		if (tracksValue != null && tracksValue instanceof Map) {
			Map track = (Map) ((Map)tracksValue).get(ID);
			if (track == null) {
				dumpMap((Map)tracksValue);
			}
			return track;
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static String getTrackName(String ID) {
		Map track = getTrack(ID);
		if (track == null) {
			System.err.println("Couldnt find track id " + ID);
			return null;
		}
		Object r = track.get(NAME);
		if (r == null) {
			dumpMap(track);
		}
		return (String)track.get(NAME);
	}
	
	@SuppressWarnings("unchecked")
	public static Map listTracks() {
		initialize();
		if (plist == null) return null;
		Object tracksValue = plist.get(TRACKS);
		if (tracksValue != null && tracksValue instanceof Map) {
			return (Map)tracksValue; 
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private static void dumpMap(Map map) {
		Set set = map.keySet();
		Iterator iter = set.iterator();
		while (iter.hasNext()) {
			Object key = iter.next();
			Object val= map.get(key);
			System.out.println(key + ":" + val);
		}
	}
    
    
    /**
     * Caches the class used to resolve icon resources; it is filled on the first icon request.
     */
    static Class resourceClass = null;
	
	@SuppressWarnings("unchecked")
	public static BufferedImage getPlaylistIcon(String ID) {
		initialize();
		if (plist == null) return null;
		Object playlistsValue = plist.get(PLAYLISTS);
		if (playlistsValue != null && playlistsValue instanceof Map) {
			Map playlists= (Map) playlistsValue;
			Object list = playlists.get(ID);
			if (list != null) {
				// Any type value not matched below keeps the generic playlist icon.
				String type = (String) ((Map) list).get(PLAYLISTTYPE);
				String icon = "playlist_icon.png";
				
				if (type.equals(TYPE_LIBRARY)) {
					icon = "library_icon.png";
				} else if (type.equals(TYPE_MUSICSTORE)) {
					icon = "musicstore_icon.png";
				} else if (type.equals(TYPE_PARTYSHUFFLE)) {
					icon = "partyshuffle_icon.png";
				} else if (type.equals(TYPE_PLAYLIST)) {
					icon = "playlist_icon.png";
				} else if (type.equals(TYPE_PODCAST)) {
					icon = "podcast_icon.png";
				} else if (type.equals(TYPE_PURCHASED)) {
					icon = "purchased_icon.png";
				} else if (type.equals(TYPE_RADIO)) {
					icon = "radio_icon.png";
				} else if (type.equals(TYPE_SMARTPLAYLIST)) {
					icon = "smartplaylist_icon.png";
				} else if (type.equals(TYPE_VIDEO)) {
					icon = "video_icon.png";
				}
                Class c = resourceClass;
                if (c == null)
                    try {
                        c = Class.forName("com.t4l.io.ITunesUtilities");
                    } catch (ClassNotFoundException e) {
                        throw new NoClassDefFoundError(e.getMessage());
                    }
                resourceClass = c;
                
				// A relative resource name resolves against this class's package, so icons are
				// looked up under com/t4l/io/resources/itunesicons; a missing file or an
				// unreadable image gives null.
				URL url = c.getResource("resources/itunesicons/" + icon);
				if (url == null) return null;
				BufferedImage b = ImageUtilities.createBufferedImage(url);
				if (b != null) {
					return b;
				} else {
					return null;
				}
			}
			return null;
		}
		return null;
	}
}
