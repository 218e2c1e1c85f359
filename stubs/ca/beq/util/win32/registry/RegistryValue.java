/*
 * Stand-in for the ca.beq Windows registry library's RegistryValue: a named,
 * typed value of a registry key.
 */
package ca.beq.util.win32.registry;

public class RegistryValue {
	private String name;
	private ValueType type;
	private Object data;

	public RegistryValue(String name, ValueType type, Object data) {
		this.name = name;
		this.type = type;
		this.data = data;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getStringValue() {
		return data == null ? null : data.toString();
	}

	public String toString() {
		return name + " (" + type + ") = " + data;
	}
}
