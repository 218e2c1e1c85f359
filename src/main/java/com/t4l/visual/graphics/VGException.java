/*
 * Runtime exception for unsupported composite settings: its message is the text for an integer
 * error code plus, when an object is given, a description of it in parentheses, where an
 * AlphaComposite is shown by the name of its rule constant and its alpha.
 */
package com.t4l.visual.graphics;

import java.awt.AlphaComposite;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

class VGException extends RuntimeException
{
	private static int idCtr = 0;
	/**
	 * Codes are numbered from idCtr in declaration order, so XOR_NOT_FOUND is 0 and
	 * PARTIAL_CLEAR_COMPOSITE is 4; reordering these lines renumbers them.
	 */
	public static final int XOR_NOT_FOUND = idCtr++;
	public static final int XOR_NOT_AVAILABLE = idCtr++;
	public static final int COMPOSITE_UNSUPPORTED = idCtr++;
	public static final int ALPHACOMPOSITE_UNSUPPORTED = idCtr++;
	public static final int PARTIAL_CLEAR_COMPOSITE = idCtr++;
	int type;
	Object obj;

	public static String getDescription(int errCode) {
		if(errCode==PARTIAL_CLEAR_COMPOSITE) return
			"Clear composites must be fully opaque.";
		if(errCode==ALPHACOMPOSITE_UNSUPPORTED) return
			"Only SrcOver and fully opaque Clear alpha composites are supported.";
		if(errCode==COMPOSITE_UNSUPPORTED) return
			"Only SrcOver and fully opaque Clear alpha composites are supported.";
		if(errCode==XOR_NOT_AVAILABLE) return
			"The XOR composite is not available in Java 1.3.";
		if(errCode==XOR_NOT_FOUND) return
			"The XOR composite was not found.";
		return "Unrecognized error code.";
	}

	/**
	 * Filled with the AlphaComposite class on the first describe call and reused afterwards.
	 */
	static Class alphaCompositeClass;

	public static String describe(Object obj) 
	{
		if(obj instanceof AlphaComposite) 
		{
			AlphaComposite composite = (AlphaComposite)obj;
			int rule = composite.getRule();
			String name = "?";
			Class cls = alphaCompositeClass;
			if (cls == null) 
			{
				try 
				{
					cls = Class.forName("java.awt.AlphaComposite");
				} 
				catch (ClassNotFoundException e) 
				{
					throw new NoClassDefFoundError(e.getMessage());
				}
				alphaCompositeClass = cls;
			}
			// Looks up the rule's name by reflection among the public static int fields of
			// AlphaComposite; if several match, the last in getFields order is kept, and "?" stays
			// when none does.
			Field fields[] = cls.getFields();
			for(int i=0; i<fields.length; i++) 
			{
				int mod = fields[i].getModifiers();
				if(Modifier.isStatic(mod) && fields[i].getType().equals(Integer.TYPE)) 
				{
					try 
					{
						int num = fields[i].getInt(null);
						if(num == rule) 
						{
							name = fields[i].getName();
						}
					} 
					catch (IllegalAccessException e) 
					{}
				}
			}
			float alpha = composite.getAlpha();
			return "AlphaComposite[ name=" + name + " alpha=" + alpha + "]";
		}
		// Any other object is described by its toString.
		return obj.toString();
	}

	private static String getDescription(int errCode, Object obj) {
		String s = getDescription(errCode);
		if(obj!=null) s=s+" ("+describe(obj)+")";
		return s;
	}

	/**
	 * The message is built before the fields are set; type keeps the raw code.
	 */
	public VGException(int errCode, Object obj) {
		super(getDescription(errCode,obj));
		this.obj = obj;
		this.type = errCode;
	}

	public Object getObject() {
		return obj;
	}
}
