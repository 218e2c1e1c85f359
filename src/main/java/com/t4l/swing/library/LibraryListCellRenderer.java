/*
 * Draws each cell of the library list according to the panel's view mode. List mode gives a row
 * with the icon and a text box beside it, icon mode gives a thumbnail with a centred caption below
 * it, and any other mode gets the label itself. One instance of each drawing component is built up
 * front and reused: every call stores the cell's label, selection and focus on it before returning
 * it, and its paintComponent then reads the label's icon, text and enabled state. Text too wide
 * for its space is shortened until it fits, and disabled labels are drawn at half opacity.
 */
package com.t4l.swing.library;

import com.t4l.OSTricks;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.SimpleTextBox;
import com.t4l.awt.StyledTextBox;
import com.t4l.swing.resources.Messages;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.SystemColor;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.UIManager;
import javax.swing.border.Border;

/** Renders LibraryFileLabel cells for the LibraryPanel.
 * 
 */
public class LibraryListCellRenderer extends DefaultListCellRenderer {
	
	/**
	 * Read only in the constructor to build the shared empty border, so changing it later leaves
	 * the border as it was.
	 */
	int inset = 5;
	boolean showText = true;
	LibraryPanel panel ; 
	Border emptyBdr;

	/**
	 * Row background for selected cells in list mode; the constructor replaces it with a fixed
	 * light blue on Windows.
	 */
	protected Color selectedColor = SystemColor.textHighlight;	
	protected Color lightSelectedColor = new Color(211,243,255);

    /*************************************************************************/
    public LibraryListCellRenderer(LibraryPanel panel) {
		super();
		
		if(OSTricks.usingWindows) {
	    	selectedColor = new Color(152,184,254);
		}

	
		this.panel = panel;
				
		// One border instance is shared by every label this renderer handles.
		emptyBdr = BorderFactory.createEmptyBorder(inset,inset,inset,inset);
		renderer = new ThumbnailComponent(this);
		listRenderer = new ListViewThumbnailComponent(this);

	}

    /**
     * Both components are created once in the constructor and reconfigured for every cell, so each
     * holds only the state of the last cell passed in.
     */
    ThumbnailComponent renderer;
    ListViewThumbnailComponent listRenderer;
    
    /*************************************************************************/
    public Component getListCellRendererComponent(JList list,
                                                  Object value, //should be a LibraryFileLabel
                                                  int index,
                                                  boolean isSelected,
                                                  boolean hasFocus) {
    	
    	// A null value yields no component at all.
    	if(value==null) return null;
    	
    	// A disabled list never shows selection, whatever the list reports.
    	if(!list.isEnabled()) isSelected=false;

    	// Any other value type fails fast instead of being drawn some other way.
    	if(!(value instanceof LibraryFileLabel)) {
    		throw new IllegalArgumentException("Only LibraryFileLabel can be used in the LibraryPanel. Cannon construct with: "+value.getClass()); 
    	}
 		
    	LibraryFileLabel label = (LibraryFileLabel)value;
    	int mode = panel.getViewMode();


        // The label itself is changed here; in list mode the painter later reads this selected
        // flag back through label.isSelected().
        label.setBorder(emptyBdr);
        label.setSelected(isSelected);
        
        // The label's opacity and colours must be set before setObject, because
        // ListViewThumbnailComponent.setObject copies background and opacity from the label.
        if(LibraryPanel.LIST_MODE==mode) {
        	label.setOpaque(true);
        	label.setBackground(isSelected?selectedColor:SystemColor.text);
        	label.setForeground(isSelected?SystemColor.textHighlightText:SystemColor.textText);        	
	        listRenderer.setObject(label);
	        listRenderer.setSelected(isSelected);
	        listRenderer.setFocused(hasFocus);
	    	return listRenderer;
        } else if(LibraryPanel.ICON_MODE==mode) {
        	label.setOpaque(false);
	        renderer.setObject(label);
	        renderer.setSelected(isSelected);
	        renderer.setFocused(hasFocus);
	    	return renderer;
        }
        
	    // Reached for any mode other than list or icon; the label is returned with only its border
	    // and selected flag set.
	    return label;	    
    }	  
       
    /*************************************************************************/
    static class ThumbnailComponent extends JComponent {
			/**
			 * Top and left 5, right and bottom 10, so the caption's fitting width is the component
			 * width minus 15.
			 */
			Insets pad;
			/**
			 * Set on each paint to the y where the caption starts: icon height plus 3 plus the top
			 * pad.
			 */
			int lastTextOffset = -1;
			
			LibraryFileLabel label;
			boolean selected = false;
			boolean focused = false;
			Dimension d = new Dimension();
			Color selectedColor = MiscAWT.getColor(SystemColor.textHighlight,Color.white);
			/**
			 * Caption box shared across paints; its text is replaced on every paint.
			 */
			SimpleTextBox stb = new SimpleTextBox("Default", 11, "Text", Color.black, true);			
				
			/**
			 * Reused on every paint as the area handed to the hotspot and play-button painters.
			 */
			Rectangle drawBounds = new Rectangle(0,0,0,0);
			
			final LibraryListCellRenderer owner;
			
	        public ThumbnailComponent(LibraryListCellRenderer renderer) {				
	        	owner = renderer;	        	

	        	pad = new Insets(5, 5, 10, 10);
		        setBackground(UIManager.getColor("Panel.background"));	

		      	setOpaque(true);
	        }
	    
	        /**********************************************************************************/
	        public void setObject(LibraryFileLabel label) {
				this.label = label;
				// The cell takes the label's preferred size, so the list lays out thumbnails as it
				// would the label.
				setPreferredSize(label.getPreferredSize());
			}
	                
	        /**********************************************************************************/
	        public void setSelected(boolean selected) {
				this.selected = selected;
			}
	        
	        /**********************************************************************************/
	        public void setFocused(boolean focused) {
				this.focused = focused;
			}
	        
	    		    		
			/**********************************************************************************/
	        protected void paintComponent(Graphics g) { 
	        	super.paintComponent(g); //fill
                 
	        	// Before the first setObject there is nothing to draw.
	        	if(label==null) return;
	        	Graphics2D g2 = (Graphics2D)g;
	        	// Every path below must undo this translation: the drawing branch moves back in
	        	// two steps, the else branch in one.
	        	g2.translate(pad.left,pad.top);
	        					
		        // Scaling
		        Icon icon = label.getIcon();		        
		        int objWidth = icon.getIconWidth();		        
		        int objHeight = icon.getIconHeight();	        
		        
		        // Example: width 115 gives d.width 100; an icon of 50 by 40 gives a proportion of
		        // 2.0 and d.height int(80 + 1) = 81. The icon is still painted at its own size; d
		        // only guards drawing and limits caption width.
		        d.width = getWidth() - pad.left - pad.right;
		        float widthProportion = (float)d.width / (float)objWidth;
		        d.height = (int)(widthProportion*(float)objHeight+1.0f);
		        		        
		        // A component no wider than its padding draws nothing.
		        if(d.width>0 && d.height>0) {
		        	//Shadow
		        	if(!selected) { 		        		
		        		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		        		g2.setColor(new Color(0,0,0,20));		        		
		        		g2.setStroke(new BasicStroke(2));		        		
		        		g2.draw(new RoundRectangle2D.Float(-2, -1, objWidth+3, objHeight+2,3,3));
		        		
		        		g2.setColor(new Color(0,0,0,30));
		        		g2.setStroke(new BasicStroke(1));
		        		g2.draw(new RoundRectangle2D.Float(-1, 0, objWidth+1, objHeight+0,3,3));
		        		
		        	} else {		        		
		                Shape shape = new RoundRectangle2D.Float(-1, 0, objWidth+1, objHeight-0,3,3);
		                if(label.isEnabled())
		                	MiscAWT.paintFocus(g2, shape);
		                else {
		                	Color c = new Color(0.125f,0.125f,0.125f,0.125f);
		                	MiscAWT.paintFocus(g2, shape, c);
		                }
		        	}
		        	
		        	// White backing behind the icon, so its transparent pixels show white rather
		        	// than the panel colour.
		        	g2.setColor(Color.white);//ghost
		        	g2.fillRect(0, 0, icon.getIconWidth(), icon.getIconHeight());
		        	 
		        	// The composite is saved so the half-opacity used for disabled labels does not
		        	// leak into later drawing.
		        	Composite c = g2.getComposite();
		        	if(!label.isEnabled())
		        		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
	
			        icon.paintIcon(this,g2,0,0);
			        
			        g2.setComposite(c);
			        
			        // Text
			        g2.translate(-pad.left,0);
			        String s = label.getText();
			        // Empty text becomes a single space so the box still measures one line of
			        // height.
			        if(s.length()==0) s=" ";
			        stb.setText(s);
			        float height = stb.getHeight(g2,getWidth());
			        float width= stb.getWidth(g2);			        			    
				    
			        
			        // Drops the last word and appends an ellipsis, else cuts four characters, else
			        // uses just the ellipsis, which ends the loop. Example: "Summer Trip" too wide
			        // becomes "Summer...", then "Summe...", "Summ...", "Sum...", "Su...", and
			        // finally "...".
			        while(width>=d.width && !s.equals("...")) {
			        		if(s.indexOf(' ')!=-1) 
			                	s = s.substring(0, s.lastIndexOf(' '))+"...";
			             else if (s.length()>5)
			              	s = s.substring(0, s.length()-4)+"...";
			             else s="...";
			        		
			            stb.setText(s);			            
			            width = stb.getWidth(g2);			            
				    }			        
			        
			        lastTextOffset = objHeight+3+pad.top;			        			        

			        // After translate(-pad.left,0) the x origin is the component edge, so the box
			        // starts at x 0 and spans d.width + 10, which is the component width minus 5,
			        // placed 3 pixels below the icon.
			        stb.bounds = new Rectangle2D.Float(pad.left-5,objHeight+3,d.width+5 + 5,height);			        			        
		        	stb.setHorizontalAlignment(0.5f);
		        	stb.setVerticalAlignment(0);
		        	
			        c = g2.getComposite();
		        	if(!label.isEnabled())
		        		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
		        	
			        stb.draw(g2,false,false);			                          
			        g2.setComposite(c);
			        
			        if(!isOpaque() ) {
			        	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			        	Shape s1 = new RoundRectangle2D.Float((float)stb.bounds.getX()-3,(float)stb.bounds.getY()-3,(float)stb.bounds.getWidth()+6,(float)stb.bounds.getHeight()+6,8f,8f);			        	
			        	g2.setComposite(AlphaComposite.DstOver);
			        	g2.setColor(new Color(0,0,0,50));
			        	g2.draw(s1);
			        			        			        
			        	g2.setColor(SystemColor.textHighlight);			        	
			        	g2.fill(s1);
			        	g2.setComposite(AlphaComposite.SrcOver);			        	
			        }
			        // Back at the component origin, so the overlay bounds below are in component
			        // coordinates.
			        g2.translate(0,-pad.top);
														
			        // Overlays are drawn only for enabled labels; the hotspot area starts at the
			        // padded icon corner, the play button's at x 1.
			        if(label.isEnabled() ) {
					        drawBounds.setRect(pad.left, pad.top, pad.left+objWidth, pad.top+objHeight-1);
					        LibraryFileLabel.paintHotspot(g2,label,selected,drawBounds);
					        
					        drawBounds.setRect(1d, pad.top, pad.left+objWidth, pad.top+objHeight-1);
					        LibraryFileLabel.paintPlaybutton(g2,label,selected,drawBounds,false);
					}				        
			        
			        
		        } else g2.translate(-pad.left,-pad.top);
	        }
	}
    /*************************************************************************/
    /*************************************************************************/
    /*************************************************************************/
    static class ListViewThumbnailComponent extends JComponent {
			Insets pad;
			int lastTextOffset = -1;
			
			LibraryFileLabel label;
			boolean selected = false;
			boolean focused = false;
			Dimension d = new Dimension();
			Color selectedColor = MiscAWT.getColor(SystemColor.textHighlight,Color.white);
			StyledTextBox stb = new StyledTextBox();
			
			Rectangle drawBounds = new Rectangle(0,0,0,0);
			
			final LibraryListCellRenderer owner;
			
	        public ListViewThumbnailComponent(LibraryListCellRenderer renderer) {				
	        	owner = renderer;	        	

	        	// The top value is recomputed on every paint to centre the icon vertically.
	        	pad = new Insets(2, 2, 10, 10);
		        setBackground(UIManager.getColor("Panel.background"));		      	
		      	setOpaque(true);
		      	
	        }
	    
	        /**********************************************************************************/
	        public void setObject(LibraryFileLabel label) {
				this.label = label;
				setPreferredSize(label.getPreferredSize());
				// Background and opacity come from the label, which the renderer set to the
				// selection or plain text colour just before.
				setBackground(label.getBackground());
				setOpaque(label.isOpaque());
			}
	                
	        /**********************************************************************************/
	        public void setSelected(boolean selected) {
				this.selected = selected;
			}
	        
	        /**********************************************************************************/
	        public void setFocused(boolean focused) {
				this.focused = focused;
			}
	        
	    		    		
			/**********************************************************************************/
	        protected void paintComponent(Graphics g) { 
	        	super.paintComponent(g); //fill
                 
	        	if(label==null) return;
	        	Graphics2D g2 = (Graphics2D)g;
	        	
	        	g2.setColor(label.getBackground());
	        	g2.fillRect(0,0,getWidth(), getHeight());
	        					
		        // Scaling
		        Icon icon = label.getIcon();		        
		        int objWidth = icon.getIconWidth();		        
		        int objHeight = icon.getIconHeight();	        
		        // Room kept free at the right end of the row when shortening the name.
		        int hotspotWidth = LibraryFileLabel.addButton.getWidth();		        
		        
		        // Example: row height 40 and icon height 32 give a top offset of 4.
		        pad.top = (int)(0.5*(getHeight()-objHeight));		        
		        g2.translate(pad.left,pad.top);
		        
		        d.width = getWidth() - pad.left - pad.right;
		        float widthProportion = (float)d.width / (float)objWidth;
		        d.height = (int)(widthProportion*(float)objHeight+1.0f);
		        		        
		        if(d.width>0 && d.height>0) {		        	
		        	Composite c = g2.getComposite();
		        	if(!label.isEnabled())
		        		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
	
			        icon.paintIcon(this,g2,0,0);
			        
			        g2.setComposite(c);
			        
			        // Text
			        g2.translate(-pad.left,0);
			        	
			        String s = label.getText();
			        if(s.length()==0) s=" ";
			        stb.setText(s);
			        float height = stb.getHeight(g2,getWidth());
			        float width= stb.getWidth(g2);			        			  
			  
			        // The name box starts 3 pixels right of the icon.
			        int stbLeft = pad.left + icon.getIconWidth() + 3;
			        
			        
			        // The same shortening rules as icon mode, but the limit is the row width less
			        // the text start and the hotspot width.
			        while(width>=getWidth()-stbLeft-hotspotWidth && !s.equals("...")) {
			        		if(s.indexOf(' ')!=-1) 
			                	s = s.substring(0, s.lastIndexOf(' '))+"...";
			             else if (s.length()>5)
			              	s = s.substring(0, s.length()-4)+"...";
			             else s="...";
			        		
			            stb.setText(s);			            
			            width = stb.getWidth(g2);			            
				    }			        
			        
			        lastTextOffset = icon.getIconHeight()+3+pad.top;			        			        
			        stb.bounds = new Rectangle2D.Float(stbLeft,0,getWidth()-pad.left-pad.right,height);			        
		        						
			        stb.setHorizontalAlignment(0);
			        stb.setVerticalAlignment(0.5f);		
			        
			        // Styles the whole shortened name at size 11 in the label's foreground colour.
			        stb.setAttributes(0,s.length(),null,label.getForeground(),"Default",11,Boolean.FALSE,Boolean.FALSE,
			        		Boolean.FALSE,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE,null,null);
			        
			        // The count line is added after shortening, so it is never cut. A count of 1
			        // uses the singular message key and any other count the plural; a negative
			        // count adds nothing. Its range starts one past the newline and uses size 10
			        // with a different flag set.
			        if(label.isSelected()) {
			        	int cs = label.getLibraryObject().getChildCount();			        	
			        	if(cs>=0) {
				        	String m = cs+" ";
				        	if(cs==1) m+=(Messages.getString("Library.DirectoryItem"));
				        	else m+=(Messages.getString("Library.DirectoryItems"));
				        	
				        	stb.insert(s.length(), "\n"+m);
				        	stb.setAttributes(s.length()+1,s.length()+1+m.length(),null,label.getForeground(),"Default",10,Boolean.FALSE,Boolean.TRUE,
				        			Boolean.FALSE,Boolean.FALSE,Boolean.FALSE,Boolean.FALSE,null,null);
			        	}
			        }
			        			        
			        // Measured after the optional second line is inserted, so centring covers both
			        // lines.
			        float sh = stb.getHeight(g2);
			        
			        // Returns to the origin, then moves to x twice the left pad and to y centring
			        // the text. Example: row 40 high and text 26 high give y 7.
			        g2.translate(-pad.left,-pad.top);
			        g2.translate(pad.left+pad.left,(getHeight()-sh)*0.5f);			        
					
					// Smooth the text.
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					
			        c = g2.getComposite();
		        	if(!label.isEnabled())
		        		g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.5f));
		        	
			        stb.draw(g2,false,false);			        
			        g2.setComposite(c);
			
			        // Undoes exactly the offset applied above.
			        g2.translate(-pad.left-pad.left,-((getHeight()-sh)*0.5f));
			        			                          		
			        if(label.isEnabled() ) {
			                
					        double hb = LibraryFileLabel.addButton.getHeight()*0.5 ;			        
					        double hh = getHeight()*0.5;
					
					        // Height ends where the bottom of a vertically centred button would
					        // be. Example: row 40 and button 20 give 20 + 10 = 30.
					        drawBounds.setRect(0, 0, getWidth() - 5, hh + hb);
					        LibraryFileLabel.paintHotspot(g2,label,selected,drawBounds);
					
					        LibraryFileLabel.paintPlaybutton(g2,label,selected,drawBounds,true);
			        }
	        	} else {
	        		g2.translate(-pad.left,-pad.top);
	        	}
	        }
	}
    /*************************************************************************/    
}
