/*
 * Stand-in for QuickTime for Java's quicktime.std.comp.Component: a QuickTime
 * component, known by its type and subtype codes.
 */
package quicktime.std.comp;

import quicktime.QTException;
import quicktime.QTObject;

public class Component extends QTObject {
	private final int type, subType;

	public Component(int type, int subType) throws QTException {
		this.type = type;
		this.subType = subType;
	}

	public ComponentDescription getInfo() {
		return new ComponentDescription(type, subType);
	}
}
