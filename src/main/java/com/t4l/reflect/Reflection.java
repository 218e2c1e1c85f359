package com.t4l.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Helpers for calling code that may not be there (or that a class shouldn't depend on
 * at compile time).
 */
public class Reflection {

	/**
	 * Calls a static method without arguments.
	 * @return what the method returned
	 */
	public static Object invokeStaticMethod(String className, String methodName) throws Exception {
		// A null target works only for a static method. getMethod finds public methods only.
		return Class.forName(className).getMethod(methodName).invoke(null);
	}

	/**
	 * Creates an object of the named class with the constructor that takes these arguments
	 * (primitive parameters accept their wrapper objects).
	 */
	public static Object create(String className, Object[] args) {
		try {
			Class c = Class.forName(className);
			// A null argument array means no arguments.
			if (args == null) args = new Object[0];
			Constructor[] constructors = c.getConstructors();
			// The first public constructor whose types accept args is used, in the order
			// getConstructors returns them.
			for (int a = 0; a < constructors.length; a++) {
				Class[] types = constructors[a].getParameterTypes();
				if (types.length == args.length && accepts(types, args)) {
					return constructors[a].newInstance(args);
				}
			}
			throw new IllegalArgumentException("No constructor of " + className + " takes " + args.length + " such arguments.");
		} catch (RuntimeException e) {
			// Unchecked exceptions, including the one thrown above, pass through as they are. Only
			// checked ones are wrapped.
			throw e;
		} catch (Exception e) {
			throw new RuntimeException("Could not create a " + className + ": " + e, e);
		}
	}

	private static boolean accepts(Class[] types, Object[] args) {
		for (int a = 0; a < types.length; a++) {
			// A null argument fits any reference parameter but no primitive one.
			if (args[a] == null) {
				if (types[a].isPrimitive()) return false;
			} else if (!wrap(types[a]).isInstance(args[a])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Gives the wrapper of a primitive type so that isInstance can test a boxed argument. Any
	 * primitive not listed falls through to Character.
	 */
	private static Class wrap(Class c) {
		if (!c.isPrimitive()) return c;
		if (c == Integer.TYPE) return Integer.class;
		if (c == Float.TYPE) return Float.class;
		if (c == Double.TYPE) return Double.class;
		if (c == Boolean.TYPE) return Boolean.class;
		if (c == Long.TYPE) return Long.class;
		if (c == Short.TYPE) return Short.class;
		if (c == Byte.TYPE) return Byte.class;
		return Character.class;
	}

	/**
	 * Returns the name of the static field of <code>c</code> that holds <code>value</code>
	 * (such as "TYPE_INT_ARGB" for <code>BufferedImage.class</code> and 2), or the value
	 * itself as a string if there is none.
	 */
	public static String nameStaticField(Class c, Object value) {
		Field[] fields = c.getFields();
		for (int a = 0; a < fields.length; a++) {
			if (!Modifier.isStatic(fields[a].getModifiers())) continue;
			try {
				// Fields that cannot be read are skipped. If two constants hold the same value,
				// the first in getFields order wins.
				if (value.equals(fields[a].get(null))) return fields[a].getName();
			} catch (Exception e) {
			}
		}
		return String.valueOf(value);
	}
}
