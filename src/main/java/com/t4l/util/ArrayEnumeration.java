/*
 * Enumerates an array's elements in index order; it keeps the array itself, and nextElement past
 * the end throws ArrayIndexOutOfBoundsException.
 */
package com.t4l.util;

import java.util.Enumeration;

class ArrayEnumeration implements Enumeration {
  Object[] array;
  int index = 0;

  public ArrayEnumeration(Object[] array) {
    this.array = array;
  }

  public boolean hasMoreElements() {
    if (index < array.length) {
      return true;
    } else {
      return false;
    }
  }

  public Object nextElement() {
    Object o = array[index];
    index++;

    return o;
  }
}
