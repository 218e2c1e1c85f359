package com.t4l.translate;

import com.t4l.io.FileManager;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * Takes the properties from PropertiesManager and writes them out to disk.
 * 
 */
public class WriteProperties {
	String jarName; // jar name to write to
	
	public WriteProperties(String jarName) {
		this.jarName = jarName;
	}
	/**
	 * Writes property files into the jar specified in the constructor
	 * @param pm PropertiesManager with properties already set/changed
	 */
	public void write(PropertiesManager pm) throws Exception {
		write(pm, false);
	}
	/**
	 * Writes property files into the jar specified in the constructor
	 * @param pm PropertiesManager with properties already set/changed
	 * @param createNew if true, will create new jar and not delete old one
	 */
	public void write(PropertiesManager pm, boolean createNew) throws Exception {
		write(pm, createNew, true);
	}
	/**
	 * Writes property files into the jar specified in the constructor
	 * @param pm PropertiesManager with properties already set/changed
	 * @param createNew if true, will create new jar and not delete old one
	 * @param addOld if true will add all of the old jar's files into new one
	 */
	public void write(PropertiesManager pm, boolean createNew, boolean addOld) throws Exception {
		write(pm, createNew, addOld, null);
	}
	
	/**
	 * Writes property files into the jar specified in the constructor
	 * @param pm PropertiesManager with properties already set/changed
	 * @param createNew if true, will create new jar and not delete old one
	 * @param addOld if true will add all of the old jar's files into new one
	 * @param language language to write (or null for all)
	 */
	public void write(PropertiesManager pm, boolean createNew, boolean addOld, String language) throws Exception {
		if(!addOld) createNew = false;
		
		File jarFile = new File(jarName);
		if(!jarFile.exists())
		{
			addOld = false;
			createNew = false;
		}
		
		
		if(jarFile.isDirectory())
		{
			writeDirectory(pm, language);
			return;		
		}
		
		else if(jarFile.getName().indexOf(".properties") != -1)
		{
			writeSingle(pm);
			return;		
		}
		
		File tempJarFile = FileManager.createTempFile();
		
		JarFile jar = null;
		if(addOld)
		{
			jar =  new JarFile(jarFile);
		}
		boolean jarUpdated = false;
		
		Hashtable preppedProps = prepPropertiesManager(pm);

		try
		{
			JarOutputStream tempJar = new JarOutputStream(new FileOutputStream(tempJarFile));
			byte[] buffer = new byte[1024];

			try {
			  Vector addedNames  = new Vector();
			  int bytesRead;

			  if(preppedProps != null) {
			  	Enumeration e = preppedProps.keys();
			  	while(e.hasMoreElements())
			  	{
			  		String name = (String)e.nextElement();
			  		if(shouldAdd(name, language))
			  		{
			  			String prop = (String)preppedProps.get(name);
			  			byte[] b = prop.getBytes("ISO-8859-1");
			  			JarEntry entry = new JarEntry(name);
			  			tempJar.putNextEntry(entry);
			  			tempJar.write(b, 0, b.length);
			  			addedNames.add(name);
			  		}
			  	}
			  }
			  if(addOld)
			  {
			  // Get an enumeration of the entries in the zip file.
			  Enumeration entries = jar.entries();

			  // Copy every old entry that was not replaced above.
			  while (entries.hasMoreElements()) {
			    JarEntry entry = (JarEntry) entries.nextElement();
			    if(!addedNames.contains(entry.getName())) {
					
					entry.setCompressedSize(-1);

			      InputStream entryStream = jar.getInputStream(entry);
			      tempJar.putNextEntry(entry);
			      while ((bytesRead = entryStream.read(buffer)) != -1) {
			        tempJar.write(buffer, 0, bytesRead);
			      }

			    }
			  }
			  }
			jarUpdated = true;
			} catch(Exception ex) {
				ex.printStackTrace();
				tempJar.putNextEntry(new JarEntry("stub"));
				throw ex;
			} finally 
			{
				tempJar.close();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
    	finally {
			if(jar != null) jar.close();
			System.out.println(jarName + " closed.");
    		if(!jarUpdated) tempJarFile.delete();
    	}
    	
    	if(jarUpdated)
    	{
    		if(createNew)
			{
    			String name = MiscIO.getFileNameWithoutSuffix(jarFile);
				
    			File newJar = new File(jarFile.getParentFile(), name + "_2.jar");
    			tempJarFile.renameTo(newJar);
    			
			}
    		else
    		{
	    		if(jarFile.exists()) jarFile.delete();
	    		if(!tempJarFile.renameTo(jarFile)) throw new IOException(jarName + " could not be replaced by " + tempJarFile);
    		}
    		System.out.println(jarName + " updated.");
			
    	}
		
	}
	
	/**
	 * Write properties back to a file
	 * @param pm The PropertiesManager that has the properties
	 * @throws Exception
	 */
	private void writeSingle(PropertiesManager pm) throws Exception {
		File baseDir = new File(jarName).getAbsoluteFile().getParentFile();
		String baseName = baseDir.getAbsolutePath();
		
		Hashtable preppedProps = prepPropertiesManager(pm);
		
		if(preppedProps != null) {
			Enumeration e = preppedProps.keys();
			while(e.hasMoreElements())
			{
				String name = (String)e.nextElement();
				String prop = (String)preppedProps.get(name);
				byte[] b = prop.getBytes("ISO-8859-1");
				
      			String path =  baseName + File.separator + name;
				path = MiscIO.replaceText(path, "/", File.separator, true);
				File pfile = new File(path); 

				try {
					FileOutputStream fos = new FileOutputStream(pfile);
					fos.write(b, 0, b.length);
					fos.close();
				} catch(Exception ex){
					ex.printStackTrace();
				}				
				
			}
		} 
	}
	/**
	 * Writes properties back to an exploded directory
	 * @param pm
	 * @param language
	 * @throws Exception
	 */
	private void writeDirectory(PropertiesManager pm, String language) throws Exception {
		
		Hashtable preppedProps = prepPropertiesManager(pm);
		
		if(preppedProps != null) {
			Enumeration e = preppedProps.keys();
			while(e.hasMoreElements())
			{
				String name = (String)e.nextElement();
				if(shouldAdd(name, language))
		  		{
					String prop = (String)preppedProps.get(name);
					byte[] b = prop.getBytes("ISO-8859-1");
					
      				String path = jarName + File.separator + name;
					path = MiscIO.replaceText(path, "/", File.separator, true);
					File pfile = new File(path); 
					if(!pfile.getParentFile().exists()) pfile.getParentFile().mkdirs();

					try {
						FileOutputStream fos = new FileOutputStream(pfile);
						fos.write(b, 0, b.length);
						fos.close();
					} catch(Exception ex){
						ex.printStackTrace();
					}				
				}
			}
		} 
	}
	
	private boolean shouldAdd(String name, String language) {
		if (language == null) return true;
		
		boolean ret = false;
		if(language.equals(PropertiesManager.DEFAULT_LANGUAGE)) ret = name.indexOf("_") == -1;
		if(!ret) ret = name.endsWith("_" + language + ".properties");
		
		return ret;
	}
	private Hashtable prepPropertiesManager(PropertiesManager pm)
	{
		if(pm == null) return null;
		
		Hashtable ret = new Hashtable();
		Vector v = new Vector(pm.keySet());
		Collections.sort(v, new CaseInsensitiveComparator());
		Iterator it = v.iterator();
		while(it.hasNext())
		{
			Object o = it.next();
			Hashtable h = (Hashtable)pm.get(o);
			String prop = h.get(PropertiesManager.BASENAME_KEY) + ".properties";
			String p = "";
			if(ret.get(prop) != null) 
				p = (String)ret.get(prop);
			
			StringOutputStream sos = new StringOutputStream(p);  
			
			// write the comment
			String comment = (String)h.get(PropertiesManager.COMMENT_KEY);
			if(comment != null && comment.length() > 0)
			{			
				try {
					writeComment(sos, (String)h.get(PropertiesManager.COMMENT_KEY));
				} catch(IOException e1) {
					e1.printStackTrace();
				}
			}

			// write the property
			try {
				writeProperty(sos, (String)h.get(PropertiesManager.NAME_KEY), (String)h.get(PropertiesManager.ORIGINAL_KEY));
			} catch(IOException e1) {
				e1.printStackTrace();
			}
			
			ret.put(prop, sos.toString());
			
			// write the sub properties
			Enumeration e = h.keys();
			while(e.hasMoreElements())
			{
				Object obj = e.nextElement();
				String s = (String)h.get(obj);
				if(!isPredefinedKey(obj))
				{
					if(s != null && s.length() > 0)								
					{
						String prop2 = h.get(PropertiesManager.BASENAME_KEY) + "_" + (String)obj + ".properties";
						
						String p2 = "";
						if(ret.get(prop2) != null) 
							p2 = (String)ret.get(prop2);
						
						sos = new StringOutputStream(p2);
						
						try {
							writeProperty(sos, (String)h.get(PropertiesManager.NAME_KEY), (String)h.get(obj));
						} catch(IOException e1) {
							e1.printStackTrace();
						}
						
						ret.put(prop2, sos.toString());
					}
				}
			}
			
		}
		
		return ret;
	}


	
	/**
	 * Writes a property and its value to the OutputStream.
	 * Also ensures that the property data is formatted (by regular Java Properties) properly.
	 * @param out OutputStream to write to
	 * @param name name of the property
	 * @param value value string
	 */
	private void writeProperty(OutputStream out, String name, String value) throws IOException {
	String lf = System.getProperty("line.separator");

	String newvalue = "";
	StringTokenizer tok = new StringTokenizer(value,lf);
	while(tok.hasMoreTokens()) {
		if(!newvalue.equals("")) newvalue += "\n";
		newvalue += tok.nextToken();
	}


		writeEscapedISO88591(out, name, WriteProperties.TYPE_NAME);
		out.write('=');
		writeEscapedISO88591(out, value, WriteProperties.TYPE_VALUE);
		out.write('\n');
	}

	private static final int TYPE_COMMENT = 0;
	private static final int TYPE_NAME = 1;
	private static final int TYPE_VALUE = 2;
	private void writeComment(OutputStream out, String comment) throws IOException
	{
	
	if(comment != null) {
		StringTokenizer tok = new StringTokenizer(comment, "\r\n");
		while(tok.hasMoreTokens()) {
			out.write('#');
			out.write(' ');
			writeEscapedISO88591(out, tok.nextToken(), 
					WriteProperties.TYPE_COMMENT);
			out.write('\n');
		}
	}
	}
	
	private void writeEscapedISO88591(OutputStream out, String s, int type) throws IOException {
		for(int i=0;i<s.length();i++) {
			int c = (int)s.charAt(i);
			if(c < 256)
			{
				boolean escape=false;
	
			if(c=='\r'||c=='\n'||c=='\\') escape = true;
			else if(c=='\t'||c=='\u000c'||c==' ') {
				if(type==WriteProperties.TYPE_NAME) escape=true;
				else {
				if(type==WriteProperties.TYPE_VALUE && (i==0||i==s.length()-1)) escape = true;
				}
			} else {
				if(type==WriteProperties.TYPE_NAME && (c=='='||c==':')) escape=true;
			}
	
			if(escape) {
				switch(c) {
				  case '\t':
					out.write('\\');out.write('t');
					break;
				  case '\u000c':
					out.write('\\');out.write('f');
					break;
				  case '\n':
					switch(type) {
					  case WriteProperties.TYPE_COMMENT:
						 out.write('\n');out.write('#');out.write(' ');
						 break;
					  case WriteProperties.TYPE_NAME:
						out.write('\\');out.write('n');out.write('\\');
						out.write('\n');out.write('\t');
						break;
					  case WriteProperties.TYPE_VALUE:
						out.write('\\');out.write('n');out.write('\\');
						out.write('\n');out.write('\t');out.write('\t');
						break;
					}
					break;
				  case '\r':
					out.write('\\');out.write('r');
					break;
				  case '\\':
					out.write('\\');out.write('\\');
					break;
				  default:
					out.write('\\');
					out.write((byte)c);
					break;
				}
			} else out.write((byte)c);
			}
			else
			{
				out.write('\\');out.write('u');
				String hex = prepad(Integer.toHexString(c), 4, '0');
				out.write(hex.getBytes("ISO-8859-1"));
			}
		}
	
	}	
	
	public static String prepad(String s, int length) {
		return prepad(s, length, ' ');
	}
	public static String prepad(String s, int length, char c) {
		int needed = length - s.length();
		if(needed <= 0) return s;

		StringBuffer sb = new StringBuffer(length);
		for(int i = 0; i < needed; i++) {
			sb.append(c);
		}

		sb.append(s);
		return sb.toString();
	}
	private boolean isPredefinedKey(Object o) {
		if(o.equals(PropertiesManager.BASENAME_KEY))
			return true;
		else if(o.equals(PropertiesManager.COMMENT_KEY))
			return true;
		else if(o.equals(PropertiesManager.NAME_KEY))
			return true;
		else if(o.equals(PropertiesManager.ORIGINAL_KEY))
			return true;
		
		return false;
	}	

	
/**
 * Compares Strings without case-sensitivity
 *
 */
public class CaseInsensitiveComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
      String s1 = o1.toString().toUpperCase();
      String s2 = o2.toString().toUpperCase();

      return s1.compareTo(s2);
    } 
}	
}
