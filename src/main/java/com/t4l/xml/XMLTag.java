package com.t4l.xml;

import com.t4l.io.MiscIO;

import java.io.File;
import java.util.Vector;

/**
 * A representation of an XML tag. This is a simple class meant to hold
 * information in an XML tag that has been parsed from a file.
 * @see XMLAttribute
 * @see XMLParser
 * @see XMLValue
*/

public class XMLTag{
	/** This is a convenience method that iterates through the tree of
	 * children of the given tag, and returns the offset from the root
	 * of this tag's visible order. That is, if we were counting all the
	 * entities in the xml file as a whole, how many preceed and are
	 * siblings of t or are children of children of t?
	*/
	public static int getOffsetFromRoot(XMLTag t){
		int sum = 0;
		// Walks up the ancestor chain; at each level every earlier sibling counts as one, plus all
		// of its descendants if it is a tag. Values count as one entity each.
		for(XMLTag x = t;x.parent != null;x = x.parent){
			// indexOf uses equals, so this relies on each child being present once in its parent's
			// list; a repeated child would give its first position.
			int position = x.parent.children.indexOf(x);
			for(int k = 0;k < position;k++){
				sum++;
				Object obj = x.parent.children.get(k);
				if(obj instanceof XMLTag){
					XMLTag tag = (XMLTag)obj;
					// Uses the cached descendant count, so it is only right while addTag keeps the
					// cache cleared up the chain.
					sum += tag.getDescendantCount();
				}
			}//for
		}//for
		return sum;
	}//getOffsetFromRoot

	/** Contains the next-level-up parent of this tag, or null if this is
	 * the root tag
	*/
	private XMLTag parent;
	/** Contains the name associated with this tag.
	*/
	private String name;
	/** Holds a list of XMLAttributes associated with this tag.
	*/
	private Vector attributes = new Vector();
	/** This holds a list of Objects; either the child tags of this tag,
	 * represented by XMLTags, or literal values, represented by XMLValues;
	*/
	private Vector children = new Vector();

	/**
	 * The parent link is set here only; addTag does not set it, so a tag added elsewhere keeps
	 * whatever parent it was built with.
	 */
	public XMLTag(String name,XMLTag parent){
		this.name = name;
		this.parent = parent;
	}//constructor

	/** Modifies, if necessary, all file tags (i.e., "<FILE>" tags) in the
	 * contents of this tag and all of its children to point to documents
	 * that can actually be resolved. For instance, if the file is at
	 * "~/foo.doc", but the directory access changes to "~/Documents/foo.doc",
	 * the file will be modified to reflect this directory access.
	 * Returns an array of the names of files that couldn't be resolved (these
	 * are files that either couldn't be found in open tags or the
	 * <code>openedFile</code>'s own directory
	 * @param openedFile A file that is considered to be "contiguous" to
	 * the Zip file whose contents are mapped to this tag
	*/
	public String[] resolveFiles(File openedFile){
		long start = System.currentTimeMillis();
		// Passing null lets the recursive pass pick up the first save_path key it meets.
		return resolveFiles(openedFile,null);
	}//resolveFiles

	public String toString(){
		return toString("");
	}//toString
	
	/** Returns a pretty-print of the document contained within this tag and
	 * all of its children */
	public String toString(String offset){
		String result = "";
		// Each child tag is printed with one more tab of offset, but the trim at the end removes
		// leading whitespace from the whole result.
		for(int i = 0;i < getChildCount();i++){
			Object obj = getChild(i);
			if(obj instanceof XMLTag)
				result += "\n" +
						((XMLTag)obj).toString(offset + "\t");
			else
				result += "\n" + obj;
		}
		return result.trim();
	}
	
	/** Modifies, if necessary, all file tags (i.e., "<FILE>" tags) in the
	 * contents of this tag and all of its children to point to documents
	 * that can actually be resolved. For instance, if the file is at
	 * "~/foo.doc", but the directory access changes to "~/Documents/foo.doc",
	 * the file will be modified to reflect this directory access.
	 * Returns an array of the names of files that couldn't be resolved.
	 * @param openedFile A file to consider "contiguous" to the one whose
	 * contents are represented by this tag. In other words, if not found in
	 * other locations, files should also be checked for by searching in the
	 * directory containing this file.
	 * @param savedPath The last known save path, if it's already been
	 * mentioned. If it hasn't been, pass in null and it will be
	 * populated when we come across a <key>save_path</key> tag.
	*/
	private String[] resolveFiles(File openedFile,String savedPath){
		Vector paths = null;
		for(int i = 0;i < getTagCount();i++){
			XMLTag tag = getTag(i);
			String[] subPaths;
			// The save_path key is only taken while no saved path is known yet; the path is read
			// from the tag right after the key.
			if(tag.getName().equals("key") && tag.getValue().equals("save_path")
					&& savedPath == null){
				if(i == getTagCount() - 1){
					System.err.println("Warning: I saw \"<key>save_path" +
							"</key\" in the XML data, but there was no " +
							"key following it.");
				}//if
				else{
					// The following tag is used as the value, so the loop still visits it on the
					// next pass and handles it by its own name.
					tag = getTag(i+1);
					savedPath = tag.getValue();
				}//else
			}//if
			else if(tag.getName().equals("file")){
				File file;
				boolean strippedQuotes = false;
				String path = tag.getValue();
				// A leading and trailing quote are removed for the existence check and put back
				// when the tag is rewritten, so the stored form keeps its quoting. An empty value
				// throws here.
				if(path.charAt(0) == '"' && path.charAt(path.length()-1) == '"'){
					path = path.substring(1,path.length()-1);
					strippedQuotes = true;
				}//if
				file = new File(path);
				// First guess: swap the old save directory for the directory of the opened file
				// inside the stored path.
				if(!file.exists() && savedPath != null && openedFile != null){
					String oldPath = savedPath;
					if(oldPath.charAt(0) == '"' && oldPath.charAt(oldPath.length()-1) == '"')
						oldPath = oldPath.substring(1,oldPath.length()-1);
					if(oldPath.indexOf(File.separator) != -1){
						oldPath = oldPath.substring(0,oldPath.lastIndexOf(File.separator));
					}
					String newPath = openedFile.getAbsolutePath();
					if(newPath.indexOf(File.separator) != -1){
						newPath = newPath.substring(0,
								newPath.lastIndexOf(File.separator));
					}//if
					String filePath = file.getAbsolutePath();
					if(filePath.indexOf(File.separator) != -1){
						filePath = filePath.substring(0,
								filePath.lastIndexOf(File.separator));
					}//if
					// Gives the old path a leading separator when the new one has it, so both
					// sides of the replacement have the same form.
					if(newPath.startsWith(File.separator) &&
							!oldPath.startsWith(File.separator)){
						oldPath = File.separator + oldPath;
					}//if

					// Only the first occurrence of the old directory in the path is replaced.
					filePath = MiscIO.replaceFirstText(path,
							oldPath,newPath);
					System.out.println(strippedQuotes + "," + path + "," + oldPath + "," + newPath);
					System.out.println("Guessing path to be " + filePath);
					File newFile = new File(filePath);
					if(newFile.exists()){
						if(strippedQuotes)
							filePath = "\"" + filePath + "\"";
						
						
						tag.clearValue();
						tag.addValue(filePath);
						file = newFile;
					}//if
				}//if
				// Second guess: a file with the same name in the directory of the opened file.
				if(!file.exists() && openedFile != null){
					File check = new File(openedFile.getParentFile(),file.getName());
					if(check.exists()){
						String filePath = check.getAbsolutePath();
						if(strippedQuotes)
							filePath = "\"" + filePath + "\"";
						tag.clearValue();
						tag.addValue(filePath);
						file = check;
					}//if
				}//if
				// Unresolved paths are reported once each, as absolute paths.
				if(!file.exists()){
					if(paths == null)
						paths = new Vector();
					path = file.getAbsolutePath();
					if(!paths.contains(path))
						paths.add(path);
				}//if
			}//else if
			else{
				// Any other tag is searched recursively with the saved path known so far; a
				// save_path found inside a child does not come back to this level.
				subPaths = tag.resolveFiles(openedFile,savedPath);
				if(subPaths.length > 0 && paths == null)
					paths = new Vector();
				for(int j = 0;j < subPaths.length;j++){
					if(paths.contains(subPaths[j]))
						continue;
					paths.add(subPaths[j]);
				}//for
			}//if
		}//for
		if(paths == null)
			return new String[0];
		return (String[])paths.toArray(new String[paths.size()]);
	}//resolveFiles

	public void addAttribute(XMLAttribute attr){
		attributes.addElement(attr);
	}//addAttribute

	public void addTag(XMLTag tag){
		children.addElement(tag);
		// A new tag changes the descendant count of this tag and every ancestor, so each cache is
		// reset to -1.
		for(XMLTag t = this;t != null;t = t.parent)
			t.clearDescendantCount();
	}//addTag

	protected void clearDescendantCount(){
		descendantCount = -1;
	}//clearDescendantCount

	/**
	 * -1 means not yet computed; any other value is the cached result of countChildren.
	 */
	int descendantCount = -1;

	/** Returns the number of children of this tag, children
	 * of children, etc.
	*/
	public int getDescendantCount(){
		if(descendantCount == -1)
			descendantCount = countChildren(this);
		return descendantCount;
	}//getDescendantCount

	/** Counts the number of descendants of t, not including t itself. */
	private static int countChildren(XMLTag t){
		int sum = 0;
		// Values and tags each count as one descendant; only tags are searched deeper.
		for(int i = 0;i < t.children.size();i++){
			sum++;
			Object obj = t.children.get(i);
			if(obj instanceof XMLTag){
				XMLTag t2 = (XMLTag)obj;
				sum += countChildren(t2);
			}//if
		}//for

		return sum;
	}//countChildren

	public void addValue(String newValue){
		// Null values are dropped, so getValue never sees a null XMLValue.
		if(newValue == null)
			return;
		children.add(new XMLValue(newValue));
	}//addValue

	public String getName(){
		return name;
	}//getName

	public XMLAttribute getAttribute(int index){
		return (XMLAttribute)attributes.elementAt(index);
	}//getAttribute

	public XMLAttribute getAttribute(String attributeName){
		for(int i = 0;i < attributes.size();i++){
			XMLAttribute attr = (XMLAttribute)attributes.elementAt(i);
			// Attribute names match ignoring case; a null attributeName throws.
			if(attributeName.equalsIgnoreCase(attr.getName()))
				return attr;
		}//for
		return null;
	}//getAttribute

	public int getAttributeCount(){
		return attributes.size();
	}//getAttributeCount

	public Object getChild(int index){
		return children.get(index);
	}//getChild

	/** If there is a child tag with name tagName, returns that
	 * XMLTag; otherwise returns null. */
	public XMLTag getTag(String tagName){
		for(int i = 0;i < children.size();i++){
			Object obj = children.get(i);
			if(obj instanceof XMLTag){
				XMLTag tag = (XMLTag)obj;
				if(tag.getName() != null && tag.getName().equalsIgnoreCase(tagName))
					return tag;
			}//if
		}//for
		return null;
	}//getTag

	public int getChildCount(){
		return children.size();
	}//getChildCount

	protected Object removeChild(int index){
		return children.remove(index);
	}//removeChild

	public int getValueCount(){
		int sum = 0;
		for(int i = 0;i < children.size();i++){
			if(getChild(i) instanceof XMLValue)
				sum++;
		}//for
		return sum;
	}//getValueCount

	public void clearValue(){
		// Values are removed in place; the index only moves on when a tag is kept, because removal
		// shifts the next child into place.
		int sum = 0;
		int i = 0;
		while(i < children.size()){
			if(getChild(i) instanceof XMLValue)
				removeChild(i);
			else{
				sum++;
				i++;
			}//else
		}//while
	}//clearValue

	public XMLValue getValue(int index){
		int count = 0;
		for(int j = 0;j < children.size();j++){
			Object child = getChild(j);
			if(child instanceof XMLValue){
				// The index counts values only; tags between them are skipped. Returns null when
				// the index is past the last value.
				if(count == index)
					return (XMLValue)child;
				count++;
			}//if
		}//for
		return null;
	}//getValue

	public XMLTag getTag(int index){
		int count = 0;
		for(int j = 0;j < children.size();j++){
			Object child = children.get(j);
			if(child instanceof XMLTag){
				if(count == index)
					return (XMLTag)child;
				count++;
			}//if
		}//for
		return null;
	}//getTag

	/** Removes and returns the XMLTag at the numeric offset of index from
	 * the array of XMLTags.
	*/
	public XMLTag removeTag(int index){
		int count = 0;
		for(int j = 0;j < children.size();j++){
			Object child = children.get(j);
			if(child instanceof XMLTag){
				// The index counts tags only, so removing tag 2 from [tag, value, tag, tag]
				// removes the fourth child.
				if(count == index){
					children.remove(j);
					return (XMLTag)child;
				}//if
				count++;
			}//if
		}//for
		return null;
	}//removeTag

	public int getTagCount(){
		int sum = 0;
		for(int i = 0;i < children.size();i++){
			if(getChild(i) instanceof XMLTag)
				sum++;
		}//for
		return sum;
	}//getTagCount

	/** This method returns a concatenated string containing all the values
	 * contained directly in this XMLTag, separated by spaces, or null if
	 * there are no values.
	*/
	public String getValue(){
		return getValue(true);
	}//getValue

	public String getValue(boolean addSpaces){
		int count = getValueCount();
		if(count == 0)
			return null;
		String result = "";
		// Adjacent values are joined with a space when addSpaces is true, then the ends are
		// trimmed; a tag with no values gives null, not an empty string.
		for(int k = 0;k < count;k++){
			XMLValue child = getValue(k);
			if(addSpaces)
				result += " " + child.getValue();
			else
				result += child.getValue();
		}//for
		return result.trim();
	}//getValue
}//XMLTag
