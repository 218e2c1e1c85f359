/*
 * Stand-in for Transform SWF 2's com.flagstone.transform.FSPlaceObject2: places
 * an object on a layer at a position (in twips), handing on to Transform 3's
 * Place2.
 */
package com.flagstone.transform;

public class FSPlaceObject2 extends FSMovieObject {
	public FSPlaceObject2(int identifier, int layer, int x, int y) {
		super(Place2.show(identifier, layer, x, y));
	}
}
