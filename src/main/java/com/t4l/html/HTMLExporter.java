package com.t4l.html;

import com.t4l.io.ResourceManager;

import java.awt.Dimension;
import java.io.BufferedWriter;
import java.io.IOException;

/** An instance of HTMLExporter is capable of exporting itself to HTML.*/
public interface HTMLExporter {
    
	// rendering options
    public static final String KEY_CANVAS_SCALE = "html.canvas.scale";
    /**
     * Fill modes for canvasBounds in exportHTML. CANVAS_FILL_MODE selects tiling.
     */
    public static final int TILE_CANVAS_FILL = 0;
    public static final int SCALE_CANVAS_FILL = 1;
    public static final int CANVAS_FILL_MODE = TILE_CANVAS_FILL;
    
    /** Scale to fit the visible browser window.
     */
    public static final String SCALE_TO_FIT = "scale.to.fit";
    
	/** Scale to the width of the browser window.
	 */
	public static final String SCALE_TO_WIDTH= "scale.to.width";
	
	/**
	 * Scaling option values, presumably stored under KEY_CANVAS_SCALE.
	 */
	public static final String NO_SCALING = "scale.none";

    
	/**
	 * Export this node to HTML.
	 *
	 * @param out a BufferedWriter to write the HTML to.
	 * @param nodeName the name of the exportable to be written. When this name
	 * is null, the exportable will choose the name, otherwise the name passed
	 * in to the method will be used.
	 * @param rm the resource manager that collects the resources of the page.
	 * @param style object to manage the stylesheet for this document.
     * @param canvasBounds if the component is to fill a section of the page (for example,
     * a canvas), specify how big of a section in this parameter.  A components
     * fill method can be SCALE_CANVAS_FILL (scale the component to fill the whole
     * client visible area) or TILE_CANVAS_FILL.
	 *
	 */
	public void exportHTML( BufferedWriter out, String nodeName, ResourceManager rm, 
							StyleSheetManager style, Dimension canvasBounds ) 
		throws IOException;

	
	/**	  
     * @return if this object has a specific name, return it here.
	 */
	public String getName();

}
