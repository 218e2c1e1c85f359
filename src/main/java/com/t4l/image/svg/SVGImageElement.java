package com.t4l.image.svg;

import com.t4l.image.ImageUtilities;
import com.t4l.xml.XMLAttribute;
import com.t4l.xml.XMLTag;

import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;

/**<img>:parse out an image from the xlink:href attribute
 * _The way to do this is as follows:
 *     (1) Check if it is a 'data:' xlink attribute
 *     (2) if so look for the 'mime-type' of the image -- create accordingly
 *     (3) if not treat the attribute as a url and load it*/
public class SVGImageElement {
	
	public static BufferedImage get(XMLTag tag){
		
		//** find the xlink:
		XMLAttribute attrib = tag.getAttribute(SVGUtils.SVG_ATTRIB_XLINK);
		if(attrib == null) return null;
		
		//** parse the xlink
		String resource = attrib.getAttribute();
		
		// Only data: values are decoded inline. Anything else must form a valid URL; otherwise
		// null is returned.
		if(resource.startsWith("data:")){
			
			//** try parsing the image embedded
			try {
				return decode(resource);
				
			} catch (Exception e) {
				//** no image here !!!
				return null;
			}
			
		}else {
			
			//** try to load it from the url
			try {
				URL url = new URL(resource);
				return ImageUtilities.createBufferedImage(url);
			} catch (MalformedURLException e1) {
				//** malformed url somehow -- bad xlink data
				return null;
			}
			
		}
	}
	
	
	public static BufferedImage decode(String dataUrl){
		// The MIME decoder tolerates line breaks inside the embedded base64 text.
		Base64.Decoder decoder = Base64.getMimeDecoder();
		// The type is the text between the first ':' and the first ';', so
		// "data:image/png;base64,..." gives "image/png". The data starts after the first comma.
		try {
			//** get out type
			String type =  dataUrl.substring(dataUrl.indexOf(":") +1, dataUrl.indexOf(";"));
			//** get out data
			String base = dataUrl.substring(dataUrl.indexOf(",")+1,dataUrl.length());
			//** convert to buffer
			byte[] data = decoder.decode(base);
			//** create my image and return it
			return ImageUtilities.createBufferedImage(data, ImageUtilities.convertMimeTypeToFileType(type));
		} catch (IllegalArgumentException e) {
			// Only bad base64 is caught here; a missing ';' throws out to get, which also returns
			// null.
			e.printStackTrace();
		}
		return null;
	}
	
}//** end class
