package com.t4l.doc;

/**

An Assignable can produce clones of itself and can have objects assigned
to it through its assign method.
*/
public interface Assignable {
  /**

A clone should be able to be made for an Assignable.

@return		the clone of the Assignable
*/
  public Object clone();

  /**

Assign an Object to this Assignable.

@param obj	the object to assign
*/
  public void assign(Object obj) throws IllegalArgumentException;
}
