package com.t4l.util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * Values are stored wrapped in weak or soft references, so an entry's value can turn null once the
 * collector clears it while the key stays in the table.
 */
public class WatchableWeakProperties extends WatchableProperties {

	boolean usingSoftReferences = false;

	/**
	 * Creates an empty property list with no default values.
	 */
	public WatchableWeakProperties() {}

	/**
	 * Creates an empty property list with no default values. Values
	 * are held by soft references if the argument is true, otherwise
	 * by weak references.
	 */
	public WatchableWeakProperties(boolean useSoftReferences) {
		this();
		setUsingSoftReferences(useSoftReferences);
	}

	public synchronized boolean isUsingSoftReferences() {
		return usingSoftReferences;
	}

	public synchronized void setUsingSoftReferences(boolean useSoftReferences) {
		usingSoftReferences = useSoftReferences;
	}
	
	/**
	 * Will return a soft reference or a
	 * weak reference to the given object 
	 */
	private Reference reference(Object obj) {
		// A value that is already a Reference is stored as is, so callers can supply their own
		// reference type and it is never wrapped twice.
		if (obj instanceof Reference)
			return (Reference)obj;
		// The flag is read at each put, so changing it later affects only values stored
		// afterwards; existing entries keep their reference type.
		if (usingSoftReferences)
			return new SoftReference(obj);
		return new WeakReference(obj);
	}
	
	private Object dereference(Object obj) {
		if (!(obj instanceof Reference)) return obj;
		if (obj == null) return null;
		return ((Reference)obj).get();
	}

	/**
	 * Searches for the property with the specified key in this property list.
	 */
	public String getProperty(String key) {
		// The stored value may be a Reference, so it is unwrapped before conversion to a String.
		Object value = get(key);
		if (value == null)
			return (defaults != null) ? defaults.getProperty(key) : null;
		return value.toString();
	}

	/**
	 * Searches for the property with the specified key in this property list. The method returns the default value argument if the property is not found.
	 */
	public String getProperty(String key, String defaultValue) {
		return super.getProperty(key, defaultValue);
	}

	/**
	 * Reads a property list (key and element pairs) from the input stream.
	 */
	public void load(InputStream in) throws IOException {
		// Loads into a plain Properties first, then copies each pair through put so every loaded
		// value is wrapped in a reference.
		Properties p = new Properties();
	 	p.load(in);
		putAll(p);
	}

	/**
	 * Calls the Hashtable method put.
	 */
	public Object setProperty(String key, String value) {
		// Returns the previous value unwrapped, which is null if its referent was already
		// collected.
		return dereference(super.put(key, reference(value)));
	}

	/**
	 * Tests if some key maps into the specified value in this hashtable. 
	 */
	public boolean contains(Object value) {
		// Compares unwrapped values; entries whose referent was collected read as null and never
		// match.
		Enumeration e = keys();
		while (e.hasMoreElements()) {
			Object k = e.nextElement();
			Object v = get(k);
			// The identity check comes first so a match costs no equals call.
			if ((v != null) && ((v == value) || v.equals(value)))
				return true;
		}
		return false;
	}

	/**
	 * Returns true if this map maps one or more keys to this value. 
	 */
	public boolean containsValue(Object value) {
		return contains(value);
	}

	public Enumeration elements() {
		return new DereferenceEnumeration(super.elements());
	}
	
	class DereferenceEnumeration implements Enumeration {
		
		Enumeration enum_;
		
		public DereferenceEnumeration(Enumeration e) {
			enum_ = e;
		}

		public boolean hasMoreElements() {
			return enum_.hasMoreElements();
		}

		public Object nextElement() {
			Object obj = enum_.nextElement();
			return dereference(obj);
		}
		
	};
	
	/**
	 * Compares the specified Object with this Map for equality. Returns true if the given object is also a map and the two maps represent the same mappings. More formally, two maps t1 and t2 represent the same mappings if t1.keySet().equals(t2.keySet()) and for every key k in t1.keySet(), (t1.get(k)==null ? t2.get(k)==null : t1.get(k).equals(t2.get(k))). This ensures that the equals method works properly across different implementations of the Map interface.
	 */
	public boolean equals(Object obj) {
		// Values are compared after unwrapping, so a collected value counts as null and equals
		// only a null on the other side.
		if (!(obj instanceof Map)) return false;
		if (obj == this) return true;
		Map map = (Map)obj;
		// Sizes count cleared entries too, since their keys are still present.
		if (map.size() != size()) return false;
		Iterator i = map.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			if (!containsKey(key)) return false;
			Object obj1 = map.get(key);
			Object obj2 = get(key);
			if ((obj1 == null && obj2 == null) || (obj1 != null && obj2 != null)) {
				if (obj1 == obj2) {}
				else if (obj1.equals(obj2) !=true) return false;
			} else return false;
		}
		return true;
	}

	/**
	 * Returns the value to which the specified key is mapped in this Map. Returns null if the Map contains no mapping for this key.
	 */
	public Object get(Object key) {
		// Null keys are rejected up front with a message instead of failing inside the table
		// lookup.
		if (key == null) throw new NullPointerException("The key is null");
		if (super.containsKey(key) == false) return null;
		Object obj = super.get(key);
		return dereference(obj);
	}

	/**
	 * Associates the specified object with the specified key in the map.
	 */
	public Object put(Object key, Object value) {
		return dereference(super.put(key, reference(value)));
	}

	/**
	 * Copies all mappings of the given Map (t) to this Map. The effect of this call is equivalent to that of calling put(k, v) on this Map once for each mapping from key k to value v in the specified Map.
	 */
	public void putAll(Map map) {
		Iterator i = map.keySet().iterator();
		while (i.hasNext()) {
			Object key = i.next();
			// Goes through put so each copied value is wrapped; passing references from another
			// map keeps them as they are.
			put(key, map.get(key));
		}
	}

	/**
	 * Collection view of the values contained in this Map.
	 */
	public Collection values() {
		return new DereferenceCollection(super.values());
	}
	
	/**
	 * Live view over the table's stored values that unwraps each Reference on the way out and
	 * wraps objects on the way in.
	 */
	class DereferenceCollection implements Collection {
		
		Collection delegate;
		
		public DereferenceCollection(Collection c) {
			delegate = c;
		}

		public boolean isEmpty() {
			return delegate.isEmpty();
		}

		public boolean removeAll(Collection c) {
			return removeMatching(c, true);
		}

		private boolean removeMatching(Collection c, boolean inC) {
			boolean changed = false;
			Iterator i = iterator();
			while (i.hasNext()) {
				if (c.contains(i.next()) == inC) {
					i.remove();
					changed = true;
				}
			}
			return changed;
		}

		public boolean retainAll(Collection c) {
			return removeMatching(c, false);
		}

		public void clear() {
			delegate.clear();
		}

		public boolean add(Object obj) {
			// Wraps the added object so the view stores the same kind of element the table does.
			return delegate.add(reference(obj));
		}

		public boolean addAll(Collection c) {
			return delegate.addAll(new DereferenceCollection(c));
		}

		public boolean contains(Object o) {
			Iterator i = iterator();
			while (i.hasNext()) {
				Object obj = i.next();
				if ((obj != null) && ((obj == o) || obj.equals(o)))
					return true;
			}
			return false;
		}

		public boolean containsAll(Collection c) {
			return delegate.containsAll(new DereferenceCollection(c));
		}

		public Iterator iterator() {
			return new DereferenceIterator(delegate.iterator());
		}

		public boolean remove(Object o) {
			// Walks the raw stored references so the matching Reference object itself can be
			// removed from the delegate.
			Iterator i = delegate.iterator();
			while (i.hasNext()) {
				Object r = i.next();
				Object obj = dereference(r);
				if ((obj != null) && ((obj == o) || obj.equals(o))) {
					delegate.remove(r);
					return true;
				}
			}
			return false;
		}

		/**
		 * Counts cleared references as well, so iteration can yield nulls up to this count.
		 */
		public int size() {
			return delegate.size();
		}

		public Object[] toArray() {
			return toArray(new Object[size()]);
		}

		/**
		 * Fills an array of the given component type, growing it when too short; one trailing
		 * slot, if any, is set to null as a terminator.
		 */
		public Object[] toArray(Object[] a) {
			int s = size();
			if (a.length < s)
				a = (Object[])Array.newInstance(a.getClass().getComponentType(), s);
			int l = 0;
			Iterator i = iterator();
			while (i.hasNext()) {
				a[l++] = i.next();
			}
			if (a.length > s) {
				a[s] = null;
			}
			return a;
		}
		
	}
	
	class DereferenceIterator implements Iterator  {
		
		Iterator delegate;
		
		public DereferenceIterator(Iterator i) {
			delegate = i;
		}

		public boolean hasNext() {
			return delegate.hasNext();
		}

		public void remove() {
			delegate.remove();
		}

		public Object next() {
			Object obj = delegate.next();
			// Cleared references come back as null rather than being skipped.
			if (obj instanceof Reference) return ((Reference)obj).get();
			else return obj;
		}
		
	}
	
}
