package com.t4l.html;

import java.awt.Dimension;
import java.util.Vector;

/**
 * Top level JavaScript Manager object.  This class collects the functions
 * needed from other elements/containers, and returns a <script> element
 * string representation.
 */
public class JavaScriptManager {
    /**
     * Extra script fragments in insertion order; toString emits each one after the swap image
     * script, each on its own line.
     */
    Vector vector;
    /**
     * Design size of the page; layout() writes it into the script as w and h, the ratio scaling
     * keeps.
     */
    Dimension dim;
    
    /**
     * Off by default; canvasSet() turns it on, and nothing here turns it off again.
     */
    boolean addCanvasScale  = false;
    boolean addTextScale =false;
    /**
     * On by default, so correctPNG() is defined and called from layout() unless this is cleared.
     */
    boolean addPNGCorrection = true;
    /**
     * Recognised values are "scale.to.fit", "scale.to.width" and "scale.none"; any other value
     * leaves the canvas unscaled.
     */
    String scaleType = "scale.to.fit";
    
    static String lf= System.getProperty("line.separator");
    
    public JavaScriptManager(Dimension d) {
        vector = new Vector();
        dim = d;
        // A null size would make layout() throw when it reads the width, so 800x600 is used
        // instead.
        if (dim == null) {
            //try to catch programmer error
            dim = new Dimension(800,600);
        }
    }//END constructor 
    
    /** Add a new element */
    public void add(String s) {
        vector.add(s);
    }//END method
    
    /** Set the dimension */
    public void setDimension(Dimension d) {
        // Unlike the constructor, null is stored as is, and a later toString() would then throw
        // inside layout().
        dim = d;
    }//END method
    
    /** Return a toString() */
    public String toString() {
        // The order matters: NS4 and IE4 are declared first because layout(), correctPNG() and
        // swapImage() all read them.
        String s = "";
        
        // add the start tags and other standard stuff
        s += "<script language=\"JavaScript1.2\">"+lf;
        s += "	<!--"+lf;
        s += "	NS4 = (document.layers);"+lf;
        s += "	IE4 = (document.all);"+lf;
        
        // add the layout, which always exists
        s += layout();
        
        // just add PNG correction
        if (addPNGCorrection) {
            s += fixPNGs();
        }
        
        // add the swap image script
        s += lf;
        s += swapImageScript();
        s += lf;
        
        // add all kinds of other swap image scripts
        // as well as other javascript
        for (int i = 0; i<vector.size(); i++) {
            // Each entry is a String cast, so adding a non-String element makes this cast throw.
            s += (String)vector.get(i);
            s += lf;
        }//END for
        
        s += "	//-->"+lf;
        s += "</script>"+lf+lf;
        
        return s;
    }//END method
    
    /** This sets the fact that there are elements (canvases) that have 
     * specifically been set to scale.  In order to reduce extraneous 
     * commands and funtions, we need to know when certain conditions are
     * set.
     */
    public void canvasSet() {
        addCanvasScale = true;
    }//END method
    
    /** This sets the fact that there are elements (text) that have 
     * specifically been set to scale.  In order to reduce extraneous 
     * commands and funtions, we need to know when certain conditions are
     * set
     */
    public void textSet() {
        addTextScale = true;
    }//END method
    
    /** This method creates the layout functionality that is required for the
     * page to stretch and be viewable accordingly
     */
    private String layout() {
        // The generated function runs on both load and resize, so its sizes are worked out again
        // on each call.
        String s = "	function layout() {"+lf;
        s += "		var w = "+dim.width+";"+lf;
        s += "		var h = "+dim.height+";"+lf;
        
        //window size, using innerWidth for Netscape 4
        s += "		winW = (NS4) ? innerWidth : document.body.clientWidth;"+lf;
        s += "		winH = (NS4) ? innerHeight : document.body.clientHeight;"+lf;
        
        // setScaling(null) is allowed; it falls back to fit scaling here and is stored back into
        // the field.
        if (scaleType == null) {
            scaleType = "scale.to.fit";
        }//END if
        
        if (addCanvasScale) {
            if (scaleType.equals("scale.to.fit")) {
                s += "		var newW = winW;"+lf;
                s += "		var newH = winH;"+lf;
                
                // Fit keeps the w:h ratio inside the window. With w=800, h=600 and a 1000x500
                // window, newW=500*800/600≈667, which fits, so the canvas is 667x500 before the
                // 20px margin.
                s += "		if (winW>winH) {"+lf;
                s += "			newW = (newH * w)/h;"+lf;
                s += "			if (newW>winW) {"+lf;
                s += "				newW = winW;"+lf;
                s += "				newH = (newW * h)/w;"+lf;
                s += "			}"+lf;
                s += "		} else {"+lf;
                s += "			newH = (newW * h)/w;"+lf;
                s += "			if (newH>winH) {"+lf;
                s += "				newH = winH;"+lf;
                s += "				newW = (newH * w)/h;"+lf;
                s += "			}"+lf;
                s += "		}"+lf;
                
                // newW and newH are only declared in this branch; the text scaling below reads
                // them for fit scaling.
                s += "		document.getElementById('canvas').style.width = newW-20;"+lf;
                s += "		document.getElementById('canvas').style.height = newH-20;"+lf;
            } else if (scaleType.equals("scale.to.width")) {
                s += "		document.getElementById('canvas').style.width = winW;"+lf;
                // Width scaling follows the window width alone. With w=800, h=600 and winW=1000,
                // the height becomes 750.
                s += "		document.getElementById('canvas').style.height = (winW * (h/w));"+lf;
            }
        }//END if
        
        //call the png correction script when it is enabled
        if (addPNGCorrection) {
            s += "		if (IE4) {"+lf;
            s += "			correctPNG();"+lf;
            s += "		}"+lf;
        }//END if
        
        
        //no text scaling when nothing is scaled
        if (scaleType.equals("scale.none")) {
            // This clears the flag for good, so a later toString() adds no text scaling even if
            // the scale type changes.
            addTextScale = false;
        }//END if
        
        if (addTextScale) {
            // Sizes are read from the second stylesheet and written into the first. With size 12,
            // h=600 and newH=300, the font becomes 6px. The loop counts entries of the first sheet
            // and indexes the second by the same position.
            s += "		var css = document.styleSheets[0];"+lf;
            s += "		var css2 = document.styleSheets[1];"+lf;
            
            
            s += "		if (IE4) {"+lf;
            s += "			// normalize for IE"+lf;
            s += "			obj = css.rules;"+lf;
            s += "			obj2 = css2.rules;"+lf;
            s += "		} else {"+lf;
            s += "			obj = css.cssRules;"+lf;
            s += "			obj2 = css2.cssRules;"+lf;
            s += "		}"+lf;
            s += "		for (var i = 0; i < obj.length; i++) {"+lf;
            s += "			size = parseInt(obj2[i].style.fontSize);"+lf;
            // Fit text scaling reuses newW and newH, which exist only when canvas scaling was also
            // written out.
            if (scaleType.equals("scale.to.fit")) {
                s += "			if (winW>winH) {"+lf;
                s += "				nsize = (size*(newH/h));"+lf;
                s += "			} else {"+lf;
                s += "				nsize = (size*(newW/w));"+lf;
                s += "			}"+lf;
            } else if (scaleType.equals("scale.to.width")) {
                s += "			nsize = (size*(winW/w));"+lf;
            }//END if
            
            s += "			obj[i].style.fontSize = nsize + 'px';"+lf;
            s += "		}"+lf;
        }//END if
        
        s += "	}"+lf;
        s += "	window.onload = layout;"+lf;
        s += "	window.onresize = layout;"+lf;
        
        return s;
    }//END method
    
    
    
    
    /** This method creates the script that corrects PNG transparency
     * in older versions of IE on Windows
     */
    private String fixPNGs() {
        String s = "";
        s+="	//correctly handle PNG transparency in Win IE 5.5 or higher."+lf;
        s+="	function correctPNG() {"+lf;
        
        s+="		if(navigator.appVersion.lastIndexOf('Win') != -1) {"+lf;
        s+="		//Detect IE"+lf;
        s+="		var versionCode=0"+lf;
        s+="		if (navigator.appVersion.indexOf(\"MSIE\")!=-1){"+lf;
        s+="			temp=navigator.appVersion.split(\"MSIE\")"+lf;
        s+="			versionCode=parseFloat(temp[1])"+lf;
        s+="		}"+lf;
        // Only IE below 7 on Windows gets the rewrite; versionCode stays 0 when "MSIE" is absent.
        s+="		if ((versionCode>0) && (versionCode<7)) {"+lf;
        s+="			for(var i=0; i<document.images.length; i++) {"+lf;
        s+="					var img = document.images[i]"+lf;
        s+="			var imgName = img.src.toUpperCase()"+lf;
        s+="			if (imgName.substring(imgName.length-3, imgName.length) == \"PNG\") {"+lf;
        s+="				var imgID = (img.id) ? \"id='\" + img.id + \"' \" : \"\"" +lf;
        s+="				var imgClass = (img.className) ? \"class='\" + img.className + \"' \" : \"\""+lf;
        s+="				var imgTitle = (img.title) ? \"title='\" + img.title + \"' \" : \"title='\" + img.alt + \"' \""+lf;
        s+="				var imgStyle = \"display:inline-block;\" + img.style.cssText "+lf;
        s+="				if (img.align == \"left\") imgStyle = \"float:left;\" + imgStyle"+lf;
        s+="				if (img.align == \"right\") imgStyle = \"float:right;\" + imgStyle"+lf;
        s+="				if (img.parentElement.href) imgStyle = \"cursor:hand;\" + imgStyle"+lf;
        s+="				var strNewHTML = \"<span \" + imgID + imgClass + imgTitle"+lf;
        s+="				+ \" style=\\\"\" + \"width:100%; height:100%;\" + imgStyle + \";\"" +lf;
        s+="				+ \"filter:progid:DXImageTransform.Microsoft.AlphaImageLoader\""+lf;
        s+="				+ \"(src=\\'\" + img.src + \"', sizingMethod='scale');\\\"></span>\" "+lf;
        s+="				img.outerHTML = strNewHTML"+lf;
        // Setting outerHTML takes the image out of document.images, so the index steps back to
        // avoid skipping the next image.
        s+="				i = i-1"+lf;
        s+="			}"+lf;
        s+="		}"+lf;
        s+="		}"+lf;
        s+="		}"+lf;
        s+="	}"+lf;
        return s;
    }//END method



    /** Create the sound tag */
    public static String soundScript(String src, boolean loop) {
        // BGSOUND reads LOOP=0 as looping forever and 1 as playing once; EMBED gets the boolean
        // itself.
        int loopint = 1;
        if (loop) {
            loopint= 0;
        }//END if
        
        String s = "";
        s += "<SCRIPT LANGUAGE=\"JavaScript\">"+lf;
        
        s += "<!--  Begin"+lf;
        s += "	var MSIE=navigator.userAgent.indexOf(\"MSIE\");"+lf;
        s += "	var NETS=navigator.userAgent.indexOf(\"Netscape\");"+lf;
        s += "	var OPER=navigator.userAgent.indexOf(\"Opera\");"+lf;
        s += "	if((MSIE>-1) || (OPER>-1)) {"+lf;
        // src goes between single quotes without escaping, so a quote in src ends the attribute.
        s += "		document.write(\"<BGSOUND SRC='"+src+"' LOOP="+loopint+">\");"+lf;
        s += "	} else {"+lf;
        s += "		document.write(\"<EMBED SRC='"+src+"' AUTOSTART=true \");"+lf;
        s += "		document.write(\"HIDDEN=true VOLUME=100 LOOP="+loop+">\");"+lf;
        s += "	}"+lf;
        s += "//End -->"+lf;
        
        s += "</SCRIPT>"+lf;
        
        return s;
    }//END method
    
    
    /** Return the swap image script */
    public static String swapImageScript() {
        String tab = "	";
        
        String swapImage = "";
        swapImage += lf;
        swapImage += tab+"function swapImage(evt,obj,source) {"+lf;
        swapImage += tab+tab+"if ((IE4) && (navigator.appVersion.lastIndexOf('Win') != -1)) {"+lf;
        swapImage += tab+tab+tab+"var img = document.getElementById(obj);"+lf;
        // An element without a src, such as a span made by correctPNG(), gets its image through
        // the filter instead.
        swapImage += tab+tab+tab+"if (img.src==null) {"+lf;
        swapImage += tab+tab+tab+tab+"img.style.filter = \"progid:DXImageTransform.Microsoft.AlphaImageLoader(src='\" + source + \"', sizingMethod='scale')\" ;"+lf;
        swapImage += tab+tab+tab+"} else {"+lf;
        swapImage += tab+tab+tab+tab+"img.src=source;"+lf;
        swapImage += tab+tab+tab+"}"+lf;
        
        swapImage += tab+tab+"} else {"+lf;
        swapImage += tab+tab+tab+"document.getElementById(obj).src=source;"+lf;
        swapImage += tab+tab+"}"+lf;
        swapImage += tab+"}"+lf;
        return swapImage;
    }//END method
    
    
    
    public void setScaling(String scaleType) {
        this.scaleType = scaleType;
    }
}
