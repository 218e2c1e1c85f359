package com.t4l.util;

import gnu.trove.THashMap;
import gnu.trove.THashSet;
import gnu.trove.TLinkedList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A factory class for creating objects. All user code should call this function to allow them to
 * get a faster implementation.
 */
public class CollectionFactory {
  /**
   * Switch read on every call; when true the Trove collections are returned instead of the
   * java.util ones.
   */
  public static boolean useTrove = true;

  /**
   * A disk-based request returns a DiskHashMap regardless of useTrove.
   */
  public static Map getHashMap(boolean diskBased) {
    if (diskBased) {
      return new DiskHashMap();
    } else {
      return getHashMap();
    }
  }

  public static Map getHashMap() {
    if (useTrove) {
      return new THashMap();
    } else {
      return new HashMap();
    }
  }

  public static Set getHashSet() {
    if (useTrove) {
      return new THashSet();
    } else {
      return new HashSet();
    }
  }

  public static List getLinkedList() {
    if (useTrove) {
      return new TLinkedList();
    } else {
      return new LinkedList();
    }
  }

  /**
   * A utility method to count the number of keys recursively among nested maps.
   */
  public static int countKeys(Map map) {
    int count = 0;

    Set set = map.keySet();

    for (Iterator iter = set.iterator(); iter.hasNext();) {
      Object key = iter.next();
      Object value = map.get(key);
      count++;

      if (value instanceof Map) {
        count += countKeys((Map) value);
      }
    }

    return count;
  }
}
