/*
 * Stand-in for QuickTime for Java's quicktime.std.comp.ComponentDescription: the
 * type and subtype codes that describe a component.
 */
package quicktime.std.comp;

public class ComponentDescription {
	public int type;
	public int subType;

	public ComponentDescription(int type, int subType) {
		this.type = type;
		this.subType = subType;
	}
}
