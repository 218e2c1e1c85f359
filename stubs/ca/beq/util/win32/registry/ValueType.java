/*
 * Stand-in for the ca.beq Windows registry library's ValueType: the type of a
 * registry value.
 */
package ca.beq.util.win32.registry;

public final class ValueType {
	public static final ValueType REG_SZ = new ValueType("REG_SZ");
	public static final ValueType REG_DWORD = new ValueType("REG_DWORD");

	private final String name;

	private ValueType(String name) {
		this.name = name;
	}

	public String toString() {
		return name;
	}
}
