/*
 * Reads an SVG document from a URL with Batik, builds its graphics tree and paints that tree into
 * a VisualGraphics2D, returning the resulting canvas. The steps share state through fields:
 * loadDocument sets doc, buildGVTTree reads doc and sets bridgeContext and gvtRoot, and parse
 * paints gvtRoot, so they must run in that order.
 */
package com.t4l.svg;

import com.t4l.visual.VisualCanvas;
import com.t4l.visual.graphics.VisualGraphics2D;

import java.io.IOException;
import java.net.URL;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgent;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.dom.svg.SAXSVGDocumentFactory;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;

public class SVGParser
{
	URL url;
	
	public SVGParser(URL svg)
	{
		this.url = svg;
	}

    /**
     * Load and build errors are rethrown unchecked, carrying the original cause.
     */
    public VisualCanvas parse()
    {
		try {
		    // Must run before buildGVTTree, which reads the doc this sets.
		    loadDocument(url.toString());
		    buildGVTTree();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}

		// The BatikFilter with bestGuess true converts Batik gradients met while painting, even
		// where the conversion is approximate.
		VisualGraphics2D vg = new VisualGraphics2D(true);
		vg.addFilter(new BatikFilter(true));
		gvtRoot.paint(vg);
		return(vg.getCanvas());
	}

    protected void loadDocument(String url) throws IOException {
	// Uses the XML parser class that Batik's resource descriptor names for SVG loading.
	String parser = XMLResourceDescriptor.getXMLParserClassName();
	SAXSVGDocumentFactory fact = new SAXSVGDocumentFactory(parser);
	doc = fact.createSVGDocument(url);
    }

    private SVGDocument doc;

    protected void buildGVTTree() {
	UserAgent agent = new UserAgentAdapter();
	DocumentLoader loader = new DocumentLoader(agent);
	bridgeContext = new BridgeContext(agent, loader);
	bridgeContext.setDynamicState(BridgeContext.DYNAMIC);
	GVTBuilder builder = new GVTBuilder();
	gvtRoot = builder.build(bridgeContext, doc);
    }

    private BridgeContext bridgeContext;

    private GraphicsNode gvtRoot;

}
