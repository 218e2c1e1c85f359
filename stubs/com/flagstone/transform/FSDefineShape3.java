/*
 * Stand-in for Transform SWF 2's com.flagstone.transform.FSDefineShape3: a shape,
 * handing on to Transform 3's DefineShape3.
 */
package com.flagstone.transform;

import com.flagstone.transform.shape.DefineShape3;

public class FSDefineShape3 extends FSDefineObject {
	public FSDefineShape3(DefineShape3 shape) {
		super(shape);
	}

	public FSBounds getBounds() {
		return new FSBounds(((DefineShape3) getTag()).getBounds());
	}
}
