/*
 * Process-wide, time-limited cache of reusable objects such as int and byte arrays and
 * BufferedImages. put wraps each key in a ClosetKey recording its creation time and lifespan, and
 * a daemon Timer removes entries whose time has passed; get takes an entry out, while peek leaves
 * it in place. A second table of references, keyed by the caller's key, is consulted when the
 * timed table has nothing and is pruned as its references are enqueued. The disableTimer and
 * disableReferences flags, driven by Debugger, switch the matching table off.
 */
package com.t4l;

import com.t4l.debug.Debugger;
import com.t4l.image.ImageUtilities;

import java.awt.image.BufferedImage;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 *  This class contains temporary storage for reusable objects; stored data is discarded
 *  once its lifespan has expired.
 */
public class Closet {
	/**
	 * Milliseconds an entry stays when put is called without a lifespan.
	 */
	public static long DEFAULT_LIFESPAN = 3000;
	/**
	 * Maps ClosetKey to cached value; scans and updates lock on this table.
	 */
	private static Hashtable data = new Hashtable();

	static {
		initialize();
	}

	// These initializers run after initialize(), so they reset the flags it set.
	private static boolean disableTimer = false;
	private static boolean disableReferences = false;
	private static Hashtable references = new Hashtable();
	private static ReferenceQueue referenceQueue = new ReferenceQueue();

	private static void initialize() {
		synchronized (data) {
			Debugger.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					disableTimer = Debugger.getMask(Debugger.CLOSET_TIMER_DISABLED_MASK);
					disableReferences = true;
				}
			});
			disableTimer = Debugger.getMask(Debugger.CLOSET_TIMER_DISABLED_MASK);
			disableReferences = true;
		TimerTask task = new TimerTask() {
			Vector queued = new Vector();
			public void run() {
				// With the timer disabled, each tick empties the table outright instead of
				// checking ages.
				if (disableTimer) {
					data.clear();
				}
				int size = data.size();
				if (size > 0) {
					synchronized (data) {
						long t = System.currentTimeMillis();
						Enumeration e = data.keys();
						while (e.hasMoreElements()) {
							ClosetKey key = (ClosetKey)e.nextElement();
							// Expired once creation time plus lifespan is before now: an entry
							// stored at t=1000 ms with the 3000 ms default goes on the first tick
							// after t=4000.
							if (key.keyCreated + key.lifespan < t) {
								data.remove(key);
							}
						}
					}
				}
				queued.clear();
				if (disableReferences) {
					references.clear();
				}
				// Drains all references enqueued so far into queued, which is emptied at the start
				// of each tick.
				Reference r = referenceQueue.poll();
				while (r != null) {
					queued.add(r);
					r = referenceQueue.poll();
				}
				if (queued.size() >= 0) {
					Object[] list = queued.toArray();
					synchronized (references) {
						Enumeration e = references.keys();
						while (e.hasMoreElements()) {
							Object key = e.nextElement();
							Object value = references.get(key);
							for (int i=0;i<list.length;i++) {
								// Matches by identity; setting i past the end stops the inner loop
								// after the first hit.
								if (value == list[i]) {
									references.remove(key);
									i = list.length+2;
								}
							}
						}
					}
				}
			}
		};
		// Daemon timer, first run after 500 ms and then every 500 ms, so expiry can lag by up to
		// one period.
		Timer timer = new Timer(true);
		timer.schedule(task, 500, 500);
		}
	}

	public static void put(Object key, Object value) {
		put(key, value, DEFAULT_LIFESPAN, true);
	}

	public static void put(Object key, Object value, long lifespan, boolean createSoftReference) {
		// A non-positive lifespan or a disabled timer stores nothing in the timed table.
		if (lifespan > 0 && !disableTimer) {
			ClosetKey internalKey = new ClosetKey(key, lifespan);
			Hashtable data;
			synchronized (data = Closet.data) {
				// Hashtable.put on an equal key keeps the old key object with its old creation
				// time, so removing first lets the fresh ClosetKey restart the entry's lifespan.
				if (Closet.data.get(internalKey) != null) {
					Closet.data.remove(internalKey);
					Closet.data.put(internalKey, value);
				} else {
					Closet.data.put(internalKey, value);
				}
			}
		}
		if (createSoftReference && !disableReferences) {
			synchronized (references) {
			}
		}
	}

	public static int[] getIntArray(int size) {
		return getIntArray(size, false);
	}

	public static int[] getIntArray(int size, boolean zeroOut) {
		// With both tables off there is nothing to reuse, so a new array is allocated.
		if (disableTimer && disableReferences) {
			int[] result = new int[size];
			if (zeroOut) {
				Arrays.fill(result, 0);
			}
			return result;
		}
		// Keyed by length alone, so any cached array of the requested size is taken out and reused
		// with its old contents unless zeroOut is set.
		IntArrayKey key = new IntArrayKey(size);
		int[] result = (int[])get(key);
		if (result == null) {
			result = new int[size];
		}
		if (zeroOut) {
			Arrays.fill(result, 0);
		}
		return result;
	}
	public static byte[] getByteArray(int size) {
		return getByteArray(size, false);
	}

	public static byte[] getByteArray(int size, boolean zeroOut) {
		if (disableTimer && disableReferences) {
			byte[] result = new byte[size];
			if (zeroOut) {
				Arrays.fill(result, Byte.MIN_VALUE);
			}
			return result;
		}
		ByteArrayKey key = new ByteArrayKey(size);
		byte[] result = (byte[])get(key);
		if (result == null) {
			result = new byte[size];
		}
		if (zeroOut) {
			Arrays.fill(result, Byte.MIN_VALUE);
		}
		return result;
	}
	public static void putIntArray(int[] array) {
		if (disableTimer && disableReferences) {
			return;
		}
		// Keyed by length alone, so storing a second array of the same length replaces the first.
		IntArrayKey key = new IntArrayKey(array.length);
		put(key, array);
	}
	public static void putIntArray(int[] array, long lifetime) {
		if (disableTimer && disableReferences) {
			return;
		}
		IntArrayKey key = new IntArrayKey(array.length);
		put(key, array, lifetime, false);
	}
	public static void putByteArray(byte[] array) {
		if (disableTimer && disableReferences) {
			return;
		}
		ByteArrayKey key = new ByteArrayKey(array.length);
		put(key, array);
	}
	public static void putByteArray(byte[] array, long lifetime) {
		if (disableTimer && disableReferences) {
			return;
		}
		ByteArrayKey key = new ByteArrayKey(array.length);
		put(key, array, lifetime, false);
	}

	public static BufferedImage getBufferedImage(int width, int height, int type, String key) {
		if (disableTimer && disableReferences) {
			return ImageUtilities.createBufferedImage(width, height, type, true);
		}
		// Key text is width, height and type, plus the caller's key when given: 640, 480, 2 and
		// "thumb" give "640 480 2 thumb".
		String s = width+" "+height+" "+type;
		if (key != null) {
			s+=" "+key;
		}
		ImageDescriptor descriptor = new ImageDescriptor(s);
		BufferedImage bi = (BufferedImage)get(descriptor);
		if (bi == null) {
			bi = ImageUtilities.createBufferedImage(width, height, type, true);
		}

		return bi;
	}

	public static BufferedImage getBufferedImage(int width, int height, int type) {
		return getBufferedImage(width, height, type, null);
	}

	public static Object peek(Object key) {
		Object result = null;
		if (!disableTimer) {
			synchronized (data) {
				ClosetKey internalKey = new ClosetKey(key, 0);
				ClosetKey matchingKey = null;

				Enumeration e = data.keys();
				while (e.hasMoreElements() && matchingKey == null) {
					Object t = e.nextElement();
					if (internalKey.equals(t)) {
						result = data.get(t);
						matchingKey = (ClosetKey)t;
						break;
					}
				}
				// A hit stays in the table and its creation time moves up to now, so each peek
				// restarts the entry's lifespan.
				if (matchingKey != null) {
					matchingKey.lifespan = Math.max(internalKey.lifespan,matchingKey.lifespan);
					matchingKey.keyCreated = Math.max(internalKey.keyCreated, matchingKey.keyCreated);
				}
			}
		}
		if (result == null && !disableReferences) {
			synchronized (references) {
				Reference ref = (Reference)references.get(key);
				if (ref != null) {
					result = ref.get();
					// A reference whose object has been collected is dropped from the table.
					if (result == null) {
						references.remove(key);
					}
				}
			}
		}
		return result;
	}

	public static Object get(Object key) {
		Object result = null;
		if (!disableTimer) {
			synchronized (data) {
				ClosetKey internalKey = new ClosetKey(key, 0);
				ClosetKey matchingKey = null;

				Enumeration e = data.keys();
				while (e.hasMoreElements() && matchingKey == null) {
					Object t = e.nextElement();
					if (internalKey.equals(t)) {
						// Unlike peek, a hit removes the entry, so a second get for the same key
						// finds nothing until it is put again.
						result = data.remove(t);
						matchingKey = (ClosetKey)t;
						break;
					}
				}
				if (result != null) {
					matchingKey.lifespan = Math.max(internalKey.lifespan,matchingKey.lifespan);
					matchingKey.keyCreated = Math.max(internalKey.keyCreated, matchingKey.keyCreated);
				}
			}
		}
		// The reference table is checked even after a timed hit, and any entry for the key is
		// removed either way.
		if (!disableReferences) {
			synchronized (references) {
				Reference ref = (Reference)references.get(key);
				if (ref != null) {
					if (result == null) {
						result = ref.get();
					}
					references.remove(key);
				}
			}
		}
		return result;
	}
}
