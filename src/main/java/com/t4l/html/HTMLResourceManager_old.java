/*
 * Registers media resources under names in a media/ directory and returns the name a page should
 * reference. addUniqueResource first writes a resource into memory and compares it with earlier
 * ones. It checks size, then the first 100 bytes, then the full content against a file copy of the
 * earlier output. On a match it returns the earlier name; otherwise it picks a free name by adding
 * a counter. addResource registers a name with no comparison, and the size, prefix and file-copy
 * caches are keyed by name and moved when a name changes.
 */
package com.t4l.html;

import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * This object manages the resources written out with the HTML pages,
 * like media files.
 */
class HTMLResourceManager_old implements ResourceManager {

		/**
		 * Maps each registered resource name to its writer, or to the shared placeholder when none
		 * was given.
		 */
		Hashtable resourceTable;
		/**
		 * Output size in bytes of each compared resource, keyed by name; resourceCompare scans it
		 * for equal sizes.
		 */
		Hashtable sizeTable;
		/**
		 * First 100 bytes (or fewer) of each compared resource's output, a quick check before any
		 * full comparison.
		 */
		Hashtable bytesTable;
        /**
         * Holds a temporary file with a registered resource's full output, so repeated full
         * comparisons write it only once.
         */
        Hashtable byteDumpTable;
		String mediadirectory="media/";
		
		public HTMLResourceManager_old() {
			resourceTable = new Hashtable();
			sizeTable = new Hashtable();
			bytesTable = new Hashtable();
			byteDumpTable = new Hashtable();			
		}
		
		public Hashtable getResourceTable() {
			return resourceTable;
		}
		
    /**
     * Each new instance takes the next value of this shared counter as its id, starting at 0.
     */
    private static long idCtr= 0;
    private long myID = idCtr++;
    public long getID(){ return myID;}
    
    
/**
 * The priority is ignored; the call behaves exactly like the two-argument form.
 */
public String addUniqueResource(String resourceName, ResourceWriter writer, int priority) {
	return addUniqueResource(resourceName,writer);
}
	
	public String addUniqueResource(String resourceName, ResourceWriter writer) {
			resourceName = stripResourceName(resourceName);
			
			if (!resourceName.startsWith(mediadirectory)) {
			resourceName = mediadirectory+resourceName;
			}
		String name = resourceName;
	
		String oname = name;
		
		// A content match returns the earlier resource's name, so identical media are written once
		// and the new writer is not stored.
		String comparedName = resourceCompare(name, writer);
		
		if (comparedName != null) {
            return comparedName;
		}
		
		
		
		// A name clash with different content gets a counter before the suffix: 'media/pic.png'
		// becomes 'media/pic2.png', then 'media/pic3.png' if that is taken too.
		if (resourceTable.containsKey(name)) {

		//Append a counter to the resource name
		//to make sure it is unique.

		int i = name.lastIndexOf(".");
		String root,suffix;
		// Only a dot among the last four characters counts as a suffix; for 'media/pic.png'
		// (length 13) the dot at index 9 is past 8, so the suffix is '.png'.
		if (i != -1 && i > (name.length() - 5)) {
			//Found a suffix.
			root = name.substring(0,i);
			suffix = name.substring(i);
		} else {
		root = name;
		suffix = "";
		}

		int ctr = 2;
		String newName = root+Integer.toString(ctr)+suffix;
		while (resourceTable.containsKey(newName)) {
			ctr++;
            newName = root+Integer.toString(ctr)+suffix;

		}
			name = newName;
		}


		

		if (writer != null) {
            resourceTable.put(name, writer);
		} else {
			resourceTable.put(name,AbstractHTMLWriter_Org.placeHolder);
		}
		
		// resourceCompare recorded the size and prefix under the name before renaming; this moves
		// them to the name actually stored.
		updateResourceCompareTables(oname, name);

		return name;
		}

/**
 * Drops every character other than letters, digits and dots and lower-cases the rest, e.g. 'My
 * Photo!.JPG' becomes 'myphoto.jpg'.
 */
public String stripResourceName(String name) {
	StringBuffer sb = new StringBuffer();
	for (int i = 0; i < name.length(); i++) {
		char c = name.charAt(i);
		if (Character.isLetterOrDigit(c) || (c == '.')) {
			sb.append(c);			
		}
	}
	return sb.toString().toLowerCase();
}

		public String addResource(String resourceName, ResourceWriter writer) {
			resourceName = stripResourceName(resourceName);
			if (!resourceName.startsWith(mediadirectory)) {
			resourceName = mediadirectory+resourceName;
			}
		String name = resourceName;


		
		// An existing name keeps its first writer; the same name is returned either way, with no
		// content comparison or renaming.
		if (!resourceTable.containsKey(name)) {
	
		if (writer != null) {
			resourceTable.put(name, writer);
		
		} else {
			resourceTable.put(name,AbstractHTMLWriter_Org.placeHolder);
		}
		}

		return name;
		}

		/**
		We must first compare resource contents before we write them out.
		If they're equal, we return the name of the first instance of the resource in the table.
		*/
		
		
		public String resourceCompare(String name, ResourceWriter writer) {
		// Any failure, including a null writer, lands in the empty catch, so the method returns
		// null and records nothing.
		try {
		//Get the contents of the resource.
		ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
		
		writer.outputResource(out);
		out.close();
		byte[] big = out.toByteArray();
		
		//Don't take whole file since otherwise byte matching would take too long.
		int bsize = 100;
		if (big.length < bsize) {
			bsize = big.length;
		}
		byte[] b = new byte[bsize]; 
		System.arraycopy(big,0,b,0,bsize);
		Integer bigI = new Integer(big.length);
						
		// Only equal-sized outputs can match, so sizes are checked before prefixes and prefixes
		// before any full comparison.
		if (sizeTable.containsValue(bigI)) {
			//One other resource has the same size.
			//Break and compare contents.
			
			
			Enumeration e = sizeTable.keys();
			Properties p = new Properties();
			
			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				Integer i = (Integer)sizeTable.get(key);
				if (i.intValue() == big.length) {
					if(compareBytes((byte[])bytesTable.get(key),b)) {
					// A same-named entry with equal size and prefix is taken as the same resource
					// without a full comparison.
					if (key.equalsIgnoreCase(name)) {
						return key;
					}
					//Just compare the full byte arrays.
					if (compareFullByteArray(key, big)) {
						return key;
					}
       	           }
				}
			}
		}
		
		// Reached only when no match was found: the new resource's size and prefix are kept for
		// later calls.
		sizeTable.put(name, bigI);
		bytesTable.put(name,b);
		
		
		} catch (Exception e) {}
		return null;
	
		}
 
        /**
         * Compares the stored resource's full output with b; any exception, such as a failed write
         * or an unreadable file, yields false.
         */
        private boolean compareFullByteArray(String key, byte[] b) {
            //Get the byte array.
            try {
            File cachedByteFile = null;
			
           //Dump the resource's bytes to a file once and reuse it.
                if (byteDumpTable.get(key) == null) {
                    ResourceWriter writer = (ResourceWriter)resourceTable.get(key);
                	ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
                	
                	writer.outputResource(out);
                	out.close();
                	cachedByteFile = MiscIO.dumpBytes(out.toByteArray());
                	byteDumpTable.put(key,cachedByteFile);
                } else {
                    cachedByteFile = (File)byteDumpTable.get(key);
                }
                
                return MiscIO.areStreamsEqual(new FileInputStream(cachedByteFile),new ByteArrayInputStream(b));
 
                
           } catch (Exception e) { return false;}            
         }
 
        
        /**
         * A missing prefix on either side counts as no match.
         */
        private boolean compareBytes(byte[] first, byte[] second) {
			if ((first == null) || (second == null)) {
				return false;
			}          
            return Arrays.equals(first, second);  
        }
 
        private void updateResourceCompareTables(String oldkey, String newkey) {
            
        // Nothing to move when the name was not changed.
        if(oldkey.equals(newkey)) {
                return;
            }
            
         if (sizeTable.get(oldkey) != null) {
            sizeTable.put(newkey, sizeTable.get(oldkey));
            sizeTable.remove(oldkey);
         }
            
		if (bytesTable.get(oldkey) != null) {
            bytesTable.put(newkey, bytesTable.get(oldkey));
            bytesTable.remove(oldkey);
		}
        }
		
 
 
	}
