/*
 * Stand-in for the ca.beq Windows registry library's RegistryKey: a key of the
 * Windows registry. This stand-in keeps the registry in memory, for the life of
 * the program, starting empty; key paths are matched without regard to case, as
 * in Windows. A key exists once a value has been set in it or in a key below it.
 */
package ca.beq.util.win32.registry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RegistryKey {
	/** "ROOT\path" in lower case -> the key's values by lower-case name. */
	private static final Map keys = new HashMap();
	/** The same keys -> their path as first written. */
	private static final Map paths = new HashMap();

	private final RootKey root;
	private final String path;

	public RegistryKey() {
		this(RootKey.HKEY_CURRENT_USER, "");
	}

	public RegistryKey(RootKey root, String path) {
		this.root = root;
		this.path = path;
	}

	public RootKey getRootKey() {
		return root;
	}

	public String getPath() {
		return path;
	}

	/** The last part of the path. */
	public String getName() {
		String p = trim(path);
		return p.substring(p.lastIndexOf('\\') + 1);
	}

	private static String trim(String p) {
		while (p.startsWith("\\")) p = p.substring(1);
		while (p.endsWith("\\")) p = p.substring(0, p.length() - 1);
		return p;
	}

	private String id() {
		String p = trim(path);
		return (p.length() == 0 ? root.toString() : root + "\\" + p).toLowerCase();
	}

	private Map values() {
		synchronized (keys) {
			return (Map) keys.get(id());
		}
	}

	public boolean exists() {
		String id = id() + "\\";
		synchronized (keys) {
			if (keys.containsKey(id())) return true;
			for (Iterator i = keys.keySet().iterator(); i.hasNext();) if (((String) i.next()).startsWith(id)) return true;
		}
		return false;
	}

	public boolean hasValue(String name) {
		Map v = values();
		return v != null && v.containsKey(name.toLowerCase());
	}

	public RegistryValue getValue(String name) {
		Map v = values();
		RegistryValue value = v == null ? null : (RegistryValue) v.get(name.toLowerCase());
		if (value == null) throw new RuntimeException("No value \"" + name + "\" in " + root + "\\" + path);
		return value;
	}

	/** Sets the value, making the key if it does not exist yet. */
	public void setValue(RegistryValue value) {
		synchronized (keys) {
			Map v = (Map) keys.get(id());
			if (v == null) {
				v = new LinkedHashMap();
				keys.put(id(), v);
				paths.put(id(), trim(path));
			}
			v.put(value.getName().toLowerCase(), value);
		}
	}

	public boolean hasSubkeys() {
		return subkeys().hasNext();
	}

	/** The keys directly below this one. */
	public Iterator subkeys() {
		String prefix = id() + "\\";
		List names = new ArrayList();
		List out = new ArrayList();
		synchronized (keys) {
			for (Iterator i = keys.keySet().iterator(); i.hasNext();) {
				String k = (String) i.next();
				if (!k.startsWith(prefix)) continue;
				String rest = ((String) paths.get(k)).substring(trim(path).length() + (trim(path).length() > 0 ? 1 : 0));
				String child = rest.indexOf('\\') < 0 ? rest : rest.substring(0, rest.indexOf('\\'));
				if (!names.contains(child.toLowerCase())) {
					names.add(child.toLowerCase());
					out.add(new RegistryKey(root, trim(path).length() > 0 ? trim(path) + "\\" + child : child));
				}
			}
		}
		return out.iterator();
	}
}
