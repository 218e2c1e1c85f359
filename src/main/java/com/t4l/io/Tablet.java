/*
 * Reads pen pressure from a native tablet library loaded by reflection: a class named Jwintab on
 * Windows, com.t4l.mac.jni.MacIO on Mac OS X 10.4 or later. initialize runs once when the class
 * loads and leaves tabletClass null whenever setup fails, which makes getTabletPressure return -1.
 * Each read stores its result in the shared static pressure field and, on Windows, updates eraser;
 * close shuts the Windows library down.
 */
package com.t4l.io;

import com.t4l.OSTricks;

import java.lang.reflect.Method;

public class Tablet {
	static boolean inited = false;
	static Class tabletClass;
	static {
		// Runs as the class loads, after inited is set false and before lock, lastCall, pressure
		// and eraser get their initial values, none of which initialize touches.
		initialize();
	}
	static Object lock = new Object();
	static long lastCall = -1;
	static float pressure = -1;
    public static boolean eraser = false;
	public static void initialize(){
		if(inited) return;
		inited = true;
		if(OSTricks.usingWindows){
			try{
				if(System.getProperty("os.version").indexOf("2000")!=-1) //Tablet support is skipped on Windows 2000.
				    return;
                // Method.invoke ignores its target for static methods, so passing the class works;
                // any Throwable, such as a missing class or native library, disables the tablet.
                tabletClass = Class.forName("Jwintab");
                Method method = tabletClass.getMethod("getVersion", null);
				method.invoke(tabletClass, null);
				Method open = tabletClass.getMethod("open", null);
				open.invoke(tabletClass, null);
			}catch(Throwable t){
			    tabletClass = null;
			}
		}else if(OSTricks.usingMac){//Only Mac OS X 10.4 and later use the native tablet code.
		    // Compares the major and first minor version as integers: "10.4.11" gives 10 and 4. A
		    // version that cannot be parsed disables the tablet.
		    if(isBeforeMinimumMacVersion()){
		        tabletClass = null;
		        return;
		    }
		    try{
		        tabletClass = Class.forName("com.t4l.mac.jni.MacIO");
		        Method open = tabletClass.getMethod("tabletStartup", null);
				open.invoke(tabletClass, null);
		    }catch(Throwable t){
			    tabletClass = null;
			}
		}
	}
	
	private static boolean isBeforeMinimumMacVersion(){
	    try{
	        String[] parts = System.getProperty("os.version").split("\\.");
	        int major = Integer.parseInt(parts[0]);
	        int minor = parts.length>1 ? Integer.parseInt(parts[1]) : 0;
	        return major<10 || (major==10 && minor<4);
	    } catch(Exception e){
	        return true;
	    }
	}
	
	/**
	 * Keeps digits and the first dot and stops at the second dot: "10.4.11" gives 10.4; a string
	 * with no digits gives 0.
	 */
	private static float getSystemVersion(){
	    String versionString = System.getProperty("os.version");
	    StringBuffer sb = new StringBuffer();
	    boolean foundDecimalYet = false;
	    for(int i=0;i<versionString.length();i++){
	        char ch = versionString.charAt(i);
	        if(Character.isDigit(ch)) sb.append(ch);
	        else if(ch=='.'){
	            if(!foundDecimalYet){ 
		            foundDecimalYet = true;
		            sb.append('.');
	            } else i = versionString.length();//["Break" out of the loop].
	        }
	    }
	    try{
	        return Float.parseFloat(sb.toString());
	    } catch(Exception e){
	    }
	    return 0;
	}
	
	public static float getTabletPressure(){
		// Calling before initialization marks the tablet unusable, so later calls return -1 rather
		// than throwing again.
		if(!inited){
		    inited = true;
			tabletClass = null;
			throw new RuntimeException("The tablet must be initialized prior to getting pressure.");
		}
		if(tabletClass==null) return -1;
		// Reset so a failed or empty read returns -1 instead of the previous sample.
		pressure = -1;
		if(OSTricks.usingWindows){
			try{
				int res = 0;//Result;
				int[] arg = new int[6];
		        Method get = tabletClass.getMethod("getPacket", new Class[]{arrayClass(4)});
		        Object result = get.invoke(tabletClass, new Object[]{arg});
		        res = ((Integer)result).intValue();
		        if(res>0){
		        	//Store a value from zero to one.  
		        	float max = 1024.0f;
		        	// Scales the raw value by 1024: arg[5] of 512 gives 0.5.
		        	pressure = ((float)arg[5])/max;
                    //A negative value in arg[4] marks the eraser.
                    eraser = arg[4] < 0;
		        }
			}catch(Exception e){
			}
		}else if(OSTricks.usingMac){
		    try{
				int res = 0;//Result;
				long t = System.currentTimeMillis();
				    float[] arg = new float[6];
			        Method get = tabletClass.getMethod("getTabletPacket", new Class[]{arrayClass(6)});
			        Object result = get.invoke(tabletClass, new Object[]{arg});
			        res = ((Integer)result).intValue();
			        // A zero or positive result counts as a packet here, while the Windows branch
			        // needs a positive one; arg[3] is used unscaled.
			        if(res>=0){
			        	pressure = arg[3];
			        }else pressure = -1;
				    lastCall = t;
				
			}catch(Exception e){
			    e.printStackTrace();
			}
		}
		return pressure;
	}
	
	static Class intArrayClass;
	static Class floatArrayClass;
	
	/**
	 * Maps 4 to the int[] class and 6 to the float[] class, caching each after the first lookup;
	 * any other argument throws IllegalArgumentException.
	 */
	private static Class arrayClass(int i){
	    Class result;
	    switch(i){
	    case 4:{
	        Class c = intArrayClass;
	        if(c==null){
		        try {
	                c = Class.forName("[I");
	            }
		        catch(ClassNotFoundException e){
		        	throw new NoClassDefFoundError(e.getMessage());
		        }
	            intArrayClass = c;
	        }
	        result = c;
	        break;
	    }
	    case 6: {
	        Class c = floatArrayClass;
	        if(c==null){
		        try {
	                c = Class.forName("[F");
	            }
		        catch(ClassNotFoundException e){
		        	throw new NoClassDefFoundError(e.getMessage());
		        }
	            floatArrayClass = c;
	        }
	        result = c;
	        break;
	    }
	    default: throw new IllegalArgumentException("type = "+i);
	    }
	    return result;
	}
	
	public static void close(){
		// Does nothing without a loaded library or on Mac, where no close call is made; errors
		// from the native close are ignored.
		if(tabletClass==null) return;
		if(OSTricks.usingWindows){
			try{
				Method close = tabletClass.getMethod("close", null);
				close.invoke(tabletClass, null);
			}catch(Exception e){
			}
		}
	}
}
