/*
 * Stand-in for the ca.beq Windows registry library's RootKey: the root keys of
 * the registry (kept in memory by this stand-in, see RegistryKey).
 */
package ca.beq.util.win32.registry;

public final class RootKey {
	public static final RootKey HKEY_CLASSES_ROOT = new RootKey("HKEY_CLASSES_ROOT");
	public static final RootKey HKEY_CURRENT_USER = new RootKey("HKEY_CURRENT_USER");
	public static final RootKey HKEY_LOCAL_MACHINE = new RootKey("HKEY_LOCAL_MACHINE");
	public static final RootKey HKEY_USERS = new RootKey("HKEY_USERS");

	private final String name;

	private RootKey(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
