/*
 * Keeps an object's properties in a map, table, whose keys setValue and getValue lowercase.
 * setValue notifies property listeners whenever a value changes. Keys listed in
 * transientProperties, in lowercase, are left out of the XML written by outputXML/outputTable and
 * are stored in a separate map by writeObjectData. writeObjectData writes a version, the ID, the
 * two flags, the non-transient map, and then the transient map. readObjectData reads them back in
 * the same order, decodes any XMLShell-wrapped values, and re-marks the transient keys. loadKeys
 * rebuilds the table from alternating key and value XML tags.
 */
package com.t4l.tree;

import com.t4l.awt.SerializableShape;
import com.t4l.doc.Selectable;
import com.t4l.error.ErrorManager;
import com.t4l.io.ResourceManager;
import com.t4l.io.TempFileResourceManager;
import com.t4l.util.CollectionFactory;
import com.t4l.util.Nameable;
import com.t4l.util.Strings;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLShell;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.Component;
import java.awt.Shape;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Vector;

/**
 * This class provides functionality for the handling of
 * "dumb" structures.  In order to use it, simply set and
 * retrieve values using string keys in the <CODE>table</CODE>
 * instance variable.  Values can be marked as transient,
 * written out as XML and serialized.  It also handles some
 * of the basics when deriving a class (such as toString, etc).
 */
public abstract class SelectableObject implements Selectable, XMLSerializable, Nameable
{
	private static final String BUNDLE_NAME = "com.t4l.tree.resources.messages"; //$NON-NLS-1$


	public static final Strings strings = new Strings (BUNDLE_NAME);

	/**
	 * Returned by getName when no name property is set.
	 */
	public static String defaultName = strings.get("SelectableObject.DefaultObjectName"); //$NON-NLS-1$

	public static final String NAME_KEY = "name";

	/**
	 * Lowercased keys whose values are left out of XML output; the list is null until a key is
	 * first marked.
	 */
	private transient Vector transientProperties;

	/**
	 * Merges the loaded keys into any existing table rather than replacing it.
	 */
	public void loadKeys (XMLTag tag, Hashtable resources)
	{
		if (table == null)
			table = CollectionFactory.getHashMap();
		loadKeys (tag, resources, table);
	}
	/**
	 * Expects the tag's children to alternate between a key tag holding a name and a value tag
	 * that XMLUtils decodes. For two keys in a row, a-- makes the second key the next one read. A
	 * key followed by a child tag is dropped along with that tag. Keys are stored exactly as read,
	 * without the lowercasing that setValue applies.
	 */
	public static void loadKeys (XMLTag tag, Map resources, Map destination)
	{
		XMLTag child;

		for (int a=0;a<tag.getTagCount ();a++) {
			child = tag.getTag (a);
			if ( ! (child.getName().equalsIgnoreCase ("key")))
				continue;

			String keyName = child.getValue();
			a++;

			if (a >= tag.getTagCount()) {
				System.err.println ("There was a dangling key \""+keyName
					+"\" with no value following it.");
				continue;
			}
			child = tag.getTag (a);

			if (child.getName().equalsIgnoreCase ("key")) {
				System.err.println ("There were two keys in a row in the XML data structure.  The first key \""
					+keyName+"\" will be ignored.");
				a--;
				continue;
			}
			if (child.getName().equalsIgnoreCase ("child")) {continue;}

			try {
				Object obj = XMLUtils.decode (child, resources);
				if (obj != null) {

					// The name value has a trailing ".snippet" removed, so "Intro.snippet" is
					// stored as "Intro".
					if (keyName.equals(NAME_KEY)) {
						String s = obj.toString();
						if (s.endsWith(".snippet")) {
							s = s.substring(0, s.length() - ".snippet".length());
						}
						obj = s;
					}
					destination.put (keyName, obj);
				} else {
					// A value that decodes to null is reported and left out of the table; parse
					// exceptions are logged and the loop moves on to the next tag.
					System.err.println ("Was unable to decode <"+keyName+"> "+
						child.getValue()+" </"+keyName+">.  This property was not loaded.");
				}
			} catch (Exception e) {
				System.err.println ("An error occurred while parsing the following:");
				XMLUtils.println (System.err, child, "\t");

				ErrorManager.println(e);
			}
		}
	}

	/**
	 * Writes the object type, followed by the entries of the
	 * <CODE>table</CODE> object through the <CODE>outputTable</CODE>
	 * method.
	 */
	public void outputXML (java.io.PrintStream out, String offset, ResourceManager rm)
	{
		out.println (offset+"<type>"+getXMLObjectType()+"</type>");

		// Without a table, only the type line is written.
		if (table == null) {return;}

		Set set;
		Iterator iter;

		set = table.keySet();
		iter = set.iterator();

		outputTable (out, offset, rm, iter);
	}

	public Object getTransientValue (String key)
	{
		// Override if you decide to implement transient properties differently
		return getValue (key);
	}

	/**
	 * Each key is marked transient and then set. A null value removes the entry, but the key stays
	 * marked transient.
	 */
	public void setTransientValues (Map map)
	{
		String obj;

		for (Iterator i=map.keySet().iterator(); i.hasNext(); ) {
			obj = i.next().toString();
			setTransientValue (obj, map.get(obj));
		}
	}
	/**
	 * Builds a new map holding only transient keys that have a non-null value, and returns an
	 * empty map when no key is marked.
	 */
	public Map getTransientValues()
	{
		Map newTable = CollectionFactory.getHashMap();

		if (transientProperties == null)
			return newTable;

		for (int a=0; a<transientProperties.size(); a++) {

			String key = transientProperties.get(a).toString();
			if (key == null)
				continue;

			Object v = getValue (key);
			if (v == null)
				continue;

			newTable.put (key, v);
		}

		return newTable;
	}

	public boolean isTransientKey (String key)
	{
		if (transientProperties == null)
			return false;

		return transientProperties.contains (key.toLowerCase());
	}
	/**
	 * Marks or unmarks a key without touching its value. It returns true only when the key's
	 * membership actually changed.
	 */
	public boolean setTransient (String key, boolean newState)
	{
		key = key.toLowerCase();

		if (newState) {
			if (transientProperties == null)
				transientProperties = new Vector<String>();

			if (transientProperties.contains (key))
				return false;

			transientProperties.add (key);
			return true;
		} else {

			if (transientProperties == null)
				return false;

			if (transientProperties.contains(key)) {
				transientProperties.remove(key);
				return true;
			} else {
				return false;
			}
		}
	}
	/**
	 * Marks the key transient, if it is not already, and returns whether setValue changed the
	 * stored value.
	 */
	public boolean setTransientValue (String key, Object value)
	{
		if (transientProperties == null)
			transientProperties = new Vector<String>();

		key = key.toLowerCase();

		if (transientProperties.contains (key) == false) {
			transientProperties.add (key);
		}

		return setValue (key, value);
	}

	/**
	 * This method can be overriden to change the exact format
	 * of a node when it is written out in XML.
	 */
	protected void outputTable (PrintStream out, String offset, ResourceManager rm, Iterator keys)
	{
		String key;
		String text;
		Object value;
		boolean handled;
		VectorSelectableNode root = null;

		// root is found only for tree nodes, so the reference form below applies only to nodes.
		if (this instanceof VectorSelectableNode) {
			root = (VectorSelectableNode) ((VectorSelectableNode) this).getRoot();
		}

		while (keys.hasNext()) {
			key = (String) keys.next();

			value = table.get (key);

			// Transient keys are skipped by their lowercase form.
			if (transientProperties != null && transientProperties.contains (key.toLowerCase())) {
				continue;
			}

			text = null;
			handled = false;

			// A value that is a node in this object's own tree is written as its ID in a number
			// tag instead of being encoded in full; all other values go through XMLUtils.encode
			// with the given resource manager.
			if (value instanceof VectorSelectableNode && root != null) {
				// nodes in the same tree are written as a reference to their ID
				if (((VectorSelectableNode) value).getRoot() == root) {
					handled = true;
					text = offset + "<key>"+key+"</key>\n";
					text += offset + "<number>"+((VectorSelectableNode) value).getID()+"</number>";
				}
			}
			if (handled == false) {
				text = offset + "<key>"+key+"</key>\n";

				text += offset + XMLUtils.encode (value, rm);
			}

			out.println (text);
		}
	}

	private transient Vector listeners = null;
	/**
	 * Each new instance takes the next ID, starting at 1. readObjectData overwrites the ID with
	 * the stored one.
	 */
	private static long uniqueCtr = 1;

	protected Map table = null;

	protected boolean indicated = false;
	protected boolean selected = false;
	protected long uniqueID = uniqueCtr++;

	private final static float version = 1.0f;
	/**
	 * The write order must match readObjectData exactly: version, ID, selected, indicated, the
	 * non-transient map, then the transient map. That is why addTransient is true here.
	 */
	protected void writeObjectData (ObjectOutputStream out) throws IOException
	{
		out.writeFloat (version);
		out.writeLong (uniqueID);

		out.writeBoolean (selected);
		out.writeBoolean (indicated);

		writeObjectMapData (out, table, true);
	}

	protected void writeObjectMapData (ObjectOutputStream out, Map map, boolean addTransient) throws IOException
	{
		Map v = CollectionFactory.getHashMap();
		Map t = CollectionFactory.getHashMap();
		Set e = map.keySet();
		Iterator it = e.iterator();
		Object key;
		Object value;
		TempFileResourceManager srm;

		while (it.hasNext()) {
			key = it.next();
			value = table.get (key);

			// Transient entries never go into v. They are copied into t only when addTransient is
			// set and the value is Serializable and not an AWT Component.
			if (transientProperties != null && transientProperties.contains(key)) {
				if (addTransient && value instanceof Serializable && value instanceof Component == false) {
					t.put (key, value);
				}
				continue;
			}

			if (value instanceof Serializable) {
				v.put (key, value);
			} else if (value instanceof Shape) {
				v.put (key, new SerializableShape ((Shape) value));
			} else {
				srm = new TempFileResourceManager();
				v.put (key, new XMLShell (XMLUtils.encode(value, srm), srm));
			}
		}

		out.writeObject (v);

		if (addTransient) {
			out.writeObject (t);
		}
	}

	protected void readObjectData (ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// version
		in.readFloat();

		// The version float was read and discarded above, so older and newer streams are read the
		// same way.
		this.uniqueID = in.readLong();

		this.selected = in.readBoolean();
		this.indicated = in.readBoolean();

		table = (Map) in.readObject();

		// XMLShell values are decoded before the transient values are added, so only the
		// non-transient map gets decoded.
		resolveReferences();

		Map transients = (Map) in.readObject();
		int size = transients.size();

		int x = 0;
		Iterator i = transients.keySet().iterator();
		try {
			// Each transient key is restored through setTransientValue, which lowercases it and
			// fires a change event. A key that is not a String ends the restore with an exception.
			while (i.hasNext() && x < size) {
				x++;

				Object obj = i.next();
				if (obj instanceof String) {
					String key = (String) obj;
					setTransientValue (key, transients.get(key));

				} else if (obj == null) {
					System.err.println ("Transient key was null");
					throw new NullPointerException();
				} else {
					System.err.println ("Transient key was a " + obj.getClass().getName() + ":\n" + obj);
					throw new ClassCastException();
				}
			}
		} catch (NoSuchElementException e) {
			System.err.println ("x="+x+" size="+size);
			ErrorManager.println (e);
		}
	}

	/**
	 * Replaces each XMLShell value with the decoded object. The trimmed text is split as
	 * "<type>body</type>", so "<t>abc</t>" gives type "t" and body "abc", which are decoded with
	 * the shell's resource table.
	 */
	private void resolveReferences()
	{
		// decode values that were stored as XMLShell objects

		Set set = table.keySet();
		Iterator e = set.iterator();
		Object key;
		Object value;
		String text;
		String type;
		XMLShell xml;

		while (e.hasNext()) {
			key = e.next();
			value = table.get (key);

			if (value instanceof XMLShell) {
				xml = (XMLShell) value;

				text = xml.getText();
				text = text.trim();

				text = text.substring (text.indexOf("<") + 1);
				type = text.substring (0, text.indexOf(">"));

				text = text.substring (text.indexOf(">") + 1);
				text = text.substring (0, text.indexOf("</" + type + ">"));

				table.put (key, XMLUtils.decode(type, text, xml.getTable()));
			}
		}
	}

	public abstract boolean equals (Object obj);

	public boolean valuesEqual (SelectableObject obj, boolean transientValuesMustAlsoBeEqual)
	{
		if (transientProperties == null)
			transientProperties = new Vector<String>();
		if (obj.transientProperties == null)
			obj.transientProperties = new Vector<String>();

		// The non-transient count is the table size minus the number of transient keys, for
		// example 5 entries with 2 transient gives 3. This treats every transient key as present
		// in the table. Missing transient lists are created empty on both objects first.
		int myCount = 0;
		int theirCount = 0;

		// for each object, count only the non-transient properties
		if (table != null)
			myCount = table.size() - transientProperties.size();
		if (obj.table != null)
			theirCount = obj.table.size() - obj.transientProperties.size();

		if (myCount != theirCount)
			return false;

		// The loop is reached only when both counts are equal and positive, so both tables are
		// non-null there.
		if (myCount == 0)
			return true;

		// Every key of this table must also be present in obj with an equal value; transient keys
		// are skipped unless transientValuesMustAlsoBeEqual is true.
		Set set = table.keySet();
		Iterator e = set.iterator();
		Object key;

		while (e.hasNext()) {
			key = e.next();

			if ( ! transientValuesMustAlsoBeEqual && isTransientKey(key.toString())) {
				continue;
			}

			if (obj.table.containsKey(key) == false)
				return false;

			if (table.get(key).equals(obj.table.get(key)) == false) {
				return false;
			}
		}

		// TODO: check for non-shared key in passed object not in this object

		return true;
	}

	public void setSelected (boolean b)
	{
		selected = b;
	}
	public void setIndicated (boolean b)
	{
		indicated = b;
	}

	public boolean isSelected () {return selected;}
	public boolean isIndicated () {return indicated;}

	public abstract Object clone();

	/**
	 * Falls back to the unique ID when no name is set.
	 */
	public String toString ()
	{
		Object obj = getValue (NAME_KEY);

		if (obj == null)
			return getUniqueID()+"";
		else
			return obj.toString();
	}

	/**
	 * Builds a new map and a new transient list holding s's entries. The values themselves are
	 * shared by reference, while the ID, the flags and the listeners of this object are kept.
	 */
	public void assignValues (SelectableObject s)
	{
		// copy the values of s to this object
		// warning: this method discards the existing
		// settings for the object
		table = CollectionFactory.getHashMap();
		if (s.table != null)
			table.putAll (s.table);

		transientProperties = new Vector<String>();
		if (s.transientProperties != null)
			transientProperties.addAll (s.transientProperties);
	}

	public long getUniqueID()
	{
		return uniqueID;
	}

	public abstract String getXMLObjectType ();

	/**
	 * Sets a value in the table.
	 * If the old value is different than what is now
	 * being stored, this is registered as a property change and
	 * any registered listeners are notified.
	 * <p>
	 * @param key String denoting the key in the table
	 * @param obj Object value to store for the given key
	 * @returns true if the value represents a change from the
	 *   original value, false if the value is the same as it was
	 *   previously
	 * @see #firePropertyChanged
	 */
	public boolean setValue (String key, Object obj)
	{
		if (table == null)
			table = CollectionFactory.getHashMap();

		key = key.toLowerCase();
		boolean changed = false;
		Object oldValue = null;

		// Setting null removes the key, and this counts as a change only when the key was present.
		if (obj == null) {
			if (table.containsKey (key)) {
				oldValue = getValue(key);
				changed = true;
			}
			table.remove (key);
		} else {
			oldValue = table.get (key);

			if (oldValue == null)
				changed = true;
			else {
				// Two SelectableObject values are compared by identity, so replacing a value with
				// an equal but distinct object still fires an event; other values are compared
				// with equals.
				if (oldValue instanceof SelectableObject && obj instanceof SelectableObject) {
					changed = (oldValue != obj);
				} else {
					changed = ( ! (oldValue.equals (obj)));
				}
			}

			table.put (key, obj);
		}

		// Listeners receive the lowercased key.
		if (changed)
			firePropertyChanged (key, oldValue, obj);

		return changed;
	}

	public void removePropertyChangeListener (PropertyChangeListener l)
	{
		if (listeners == null)
			return;
		listeners.remove (l);
	}
	public void addPropertyChangeListener (PropertyChangeListener l)
	{
		if (listeners == null)
			listeners = new Vector<PropertyChangeListener>();

		if (listeners.contains (l) == false)
			listeners.add (l);
	}

	protected void firePropertyChanged (String key, Object oldValue, Object newValue)
	{
		if (listeners == null)
			return;

		PropertyChangeListener l;

		// Each listener gets its own event. An exception from one listener is printed, and the
		// remaining listeners are still notified.
		for (int a=0; a<listeners.size(); a++) {
			l = (PropertyChangeListener) listeners.get(a);

			try {
				l.propertyChange (new PropertyChangeEvent (this, key, oldValue, newValue));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public Object getValue (String key)
	{
		if (table == null)
			return null;

		key = key.toLowerCase();
		return table.get (key);
	}

	public String getName()
	{
		// A name value that is not a String makes this cast throw ClassCastException.
		String r = (String) getValue (NAME_KEY);

		if (r == null)
			return defaultName;
		else
			return r;
	}
	public boolean setName (String s)
	{
		// Always returns true whether or not the name changed; passing null removes the name, and
		// getName then returns defaultName.
		setValue (NAME_KEY, s);
		return true;
	}

	public boolean isRenameable()
	{
		return true;
	}
}
