package com.t4l.awt;

import com.t4l.text.HasAttributedString;
import com.t4l.window.WindowManager;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.util.Map;
import java.util.Vector;

/**
* A block of text that may be selected and edited.  It
* provides methods for handling mouse and arrow key actions,
* highlighting the selection, becoming editable, laying out
* and drawing the text, and so forth.
* <p>
* The TextBox is an abstraction around an AttributedString which
* implements the event handling and drawing methods with selections.
* All classes extending TextBox must implement
* setAttributedString(AttributedString) and getAttributedString(),
* and the other abstract methods the text handling is based on.
* TextBox itself keeps a selection as well as the justification.
*/

public abstract class TextBox implements HasAttributedString {
   /**
    * When a text box begins editing, should the current text be deleted?
    * This flag is cleared once the text has been deleted.
    */
   protected boolean deleteTextWhenEditingBegins = false;

   public static boolean useXORMode = false;

   /**
    * True when running on Mac OS.
    */
   public static final boolean usingMac = 
      System.getProperty("os.name").toLowerCase().indexOf("mac")!=-1;

   /**
    * On Mac OS X, replaces the caret returned by
    * TextLayout.getCaretShapes() with a vertical line through the
    * point where it crosses the baseline.  This function is a
    * workaround and is not general.
    */
   private static Shape getCaretShape(TextLayout tl, int i) {
      // Only the first caret shape is used; for a split caret the second one is ignored.
      Shape defaultShape = tl.getCaretShapes(i)[0];
      if (!usingMac )
         return defaultShape;

      if (!tl.isLeftToRight())
         throw new RuntimeException("This method is untested for "+
            "TextLayouts that are right-to-left.");
      if (tl.isVertical())
         throw new RuntimeException("This method is untested for "+
            "TextLayouts that are vertical.");
   
      // The first two points of the caret path are the caret's two ends.
      float[] f = new float[6];
      PathIterator ci = defaultShape.getPathIterator(null);
      ci.currentSegment(f);
      float x0 = f[0];
      float y0 = f[1];
   
      ci.next();
      ci.currentSegment(f);
      float x1 = f[0];
      float y1 = f[1];
   
      // A vertical caret is returned as it is; that also avoids dividing by zero in the slope.
      if (x1==x0) 
         return new Line2D.Float(x0, y0, x1, y1);
   
      // For a slanted caret, the line through both ends is solved for y = 0, the baseline; for
      // example, ends (2,-10) and (4,10) give m = 10 and b = -30, so x = 3.
      float m = (y1-y0)/(x1-x0);
      float b = y0 - m*x0;
      float correctX = (0-b)/m;
   
      return new Line2D.Float(correctX, y0, correctX, y1);
   }
   
   
   /**
    * Does not guarantee, nor require, that the
    * char specified is actually within the current bounding rect.
    * This method is a Mac OS X workaround.
    */
   private static TextHitInfo hitTestChar(TextLayout tl, float x, float y) {
      if(!usingMac) {
         return tl.hitTestChar(x, y);
      }

      if (!tl.isLeftToRight())
         throw new RuntimeException("This method is untested for "+
            "TextLayouts that are right-to-left.");
      if (tl.isVertical())
         throw new RuntimeException("This method is untested for "+
            "TextLayouts that are vertical.");
   
      if (x<0)
         return TextHitInfo.leading(0);
   
      // On Mac OS a character is found by a scan between the caret lines at i and i+1; a cursor
      // just left of the first caret, up to 10 pixels, still hits that character.
      for(int i=0; i<tl.getCharacterCount(); i++) {
   
         // getCaretShape returns a Line2D on Mac OS, the only case that reaches this loop, so this
         // cast holds.
         Line2D line1 = (Line2D) getCaretShape(tl, i),
                line2 = (Line2D) getCaretShape(tl, i+1);
     
         double x1 = line1.getX1(),
                x2 = line2.getX2(),
                midX = (x1+x2)/2.0;
     
         // Give a little leeway to the left of the caret line
         if( x >= x1-10 && x<=x2 ) {
            // A hit past the middle between two carets goes to the next offset.
            if(x > midX)
                return TextHitInfo.beforeOffset(i+1);
     
            return TextHitInfo.afterOffset(i);
         }
      }
      // An x past every character gives the trailing edge of the last one; with zero characters
      // this becomes trailing(-1).
      return TextHitInfo.trailing(tl.getCharacterCount()-1);
   }

   public boolean locked=false;
   boolean fractionalMetrics=true,
           antialias    =true;
   public void setAntialias(boolean b) {
      antialias = b;
   }
   public void setFractionalMetrics(boolean b) {
      // The parameter is forced to false, so fractional metrics are always stored as off.
      b = false;
      fractionalMetrics = b;
   }

   /**
    * Returns an equal context with fractional metrics turned off, so layout and hit testing
    * measure glyphs the same way.
    */
   protected static FontRenderContext filterFRC(FontRenderContext frc) {
      if(frc.usesFractionalMetrics())
         return new FontRenderContext(frc.getTransform(),
                                      frc.isAntiAliased(),
                                      false);
      else
         return frc;
   }

   public boolean isFractionalMetricsOn() {
      // Both branches return false, so contexts from getFontRenderContext never use fractional
      // metrics.
      if(usingMac)
         return false;
      return false;
   }
   public boolean isAntialiasOn() {
      return antialias;
   }

   /**
    * Fill in the text for this block.
    */
   public abstract void setAttributedString(AttributedString attrString);

   /**
    * A float specifying if this text's lines should be justified.  Zero
    * indicates no justification - the default.  One indicates full justification.
    */

   protected float justification = 0;

   /**
    * The selection starting point - where visually one end of the selection
    * starts.  This is probably where the mouse-down event occurred, while
    * selection2 is where the mouse-drag event occurred.  If this is equal
    * to -1, then there is no selection.  It is possible that
    * selection2 is less than selection1.
    */
   protected int selection1 = -1,
                 /**
                  * The selection ending point.  If this is equal to
                  * -1, then there is no selection.
                  */
                 selection2 = -1;

   /** Reused array of layout positions */
   private static float[][] positions = null;

   private int clickedIndex;

   protected boolean editingMode = false;
   public Rectangle2D bounds = new Rectangle2D.Float( );
   private static Rectangle2D theBounds = new Rectangle2D.Float();

   private static Vector lines = new Vector();

   /**
    * Two boxes are equal when their bounds and justification match; text and selection are not
    * compared. hashCode is not overridden.
    */
   public boolean equals(Object obj) {
      if( !(obj instanceof TextBox) )
         return false;
      else if(obj==this)
         return true;
  
      TextBox t=(TextBox)obj;
  
      if(!bounds.equals(t.bounds))
         return false;
      if(justification!=t.justification)
         return false;

      return true;
   }

   /** Scratch point for multiple line up/down arrows */
   private Point2D lastCursorLoc = null;

   /**
    * Handles the arrow keys.
    * @param isShiftDown True if the shift key was down, False otherwise.
    * @return True if this arrow key's behavior depended on a selection position
    * being moved, and a redraw is in order, False otherwise.
    */
   public boolean arrowKey(int keyCode, boolean isShiftDown) {
      // Store old pointers in case none of these events changes a selection
      int oldSelection1 = selection1,
          oldSelection2 = selection2;
  
  
      // Without shift, an arrow collapses a range to one of its ends or moves a lone caret; with
      // shift, it extends or creates a range.
      if( !isShiftDown ) {
  
         // if currently no selection - begin at left or right
         if( selection2==-1 ) {
            // With no caret at all, the first arrow turns on editing and places the caret at the
            // start or the end.
            if( selection1==-1 ) {
               setEditing(true);
  
               // Left or up should place the insertion point at the start
               if(keyCode == KeyEvent.VK_LEFT ||
                  keyCode == KeyEvent.VK_UP
               )
                  setSelection(0, -1);
  
               // Right or down should place the insertion point at the end
               else if(keyCode == KeyEvent.VK_RIGHT ||
                       keyCode == KeyEvent.VK_DOWN
               )
                  setSelection(getTextLength(), -1);
            }
            else {
  
               // Move back one character
               if( keyCode==KeyEvent.VK_LEFT ) {
                  setSelection( Math.max(0,selection1-1), -1 );
               }
  
               // Move forward one character
               else if( keyCode==KeyEvent.VK_RIGHT ) {
                  setSelection( Math.min(getTextLength(),selection1+1), -1 );
               }
               else if( keyCode == KeyEvent.VK_UP ) {
  
                  // Represent the last position the user attempted to move
                  // to when moving up or down.  If null, estimate it
                  // from the caret bounds
                  if( lastCursorLoc==null ) {
                     Rectangle2D r = getCaretShape().getBounds();
                     lastCursorLoc = new Point2D.Float( (float)r.getX(),
                        (float)(r.getY()+(r.getHeight()/2.)) );
                  }
  
                  // This point is manipulated by the navigation code - ie.
                  // modified to point to the same offset on the line above.
                  Point2D p = lastCursorLoc;
                  LayoutHitInfo rowHit = getLayoutHit( p );
  
                  // Get the first point on the row ABOVE this
                  if( rowHit!=null && rowHit.indexAtStartOfRow!=0 ) {
                     // The point moves up 2 units at a time until it enters a row with a different
                     // start index, or reaches the first row.
                     p.setLocation( p.getX(), p.getY()-2. );
  
                     LayoutHitInfo hitAt = getLayoutHit(p);
                     while( rowHit.indexAtStartOfRow==hitAt.indexAtStartOfRow && hitAt.indexAtStartOfRow!=0 ) {
                        p.setLocation( p.getX(), p.getY()-2. );
                        hitAt = getLayoutHit(p);
                     }
  
                     setSelection( Math.max(0,hitAt.index), -1 );
                     lastCursorLoc = p;
                  }
                  else {
                     setSelection( 0, -1 );
                     lastCursorLoc = p;
                  }
               }
               else if( keyCode == KeyEvent.VK_DOWN ) {
                  if( lastCursorLoc==null ) {
                     Rectangle2D r = getCaretShape().getBounds();
                     lastCursorLoc = new Point2D.Float( (float)r.getX(),
                        (float)(r.getY()) );
                  }
  
                  Point2D p = lastCursorLoc;
                  LayoutHitInfo rowHit = getLayoutHit( p );
  
                  if( rowHit!=null && !rowHit.isLastRow ) {
                     // Move down until the row changes
                     p.setLocation( p.getX(), p.getY()+2 );
                     LayoutHitInfo hitAt = getLayoutHit(p);
                     while( rowHit.indexAtStartOfRow==hitAt.indexAtStartOfRow && !hitAt.isLastRow ) {
                        p.setLocation( p.getX(), p.getY()+2 );
                        hitAt = getLayoutHit(p);
                     }
  
                     setSelection( Math.min(getTextLength(), hitAt.index), -1 );
                     lastCursorLoc = p;
                  }
                  else {
                     setSelection( getTextLength(), -1 );
                     lastCursorLoc = p;
                  }
               }
            }
            // An unshifted arrow from a lone caret returns false even though the caret may have
            // moved.
            return false;
         }
         else {
  
            // Move back to the start
            if( keyCode==KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_UP ) {
               setSelection( Math.min(selection1,selection2), -1 );
            }
  
            // Move forward to the end
            else if( keyCode==KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_DOWN ) {
               setSelection( Math.max(selection1,selection2), -1 );
            }
  
            // Check to see if anything was changed after all
            if( selection1==oldSelection1 && selection2==oldSelection2 )
               return false;
            else
               return true;
         }
      }
   
      // Behavior for arrows with the shift key down
      else {
         if( selection2==-1 ) {
            if( selection1==-1 ) {
               setEditing(true);
               // Select the entire thing
               setSelection( 0, getTextLength() );
               return true;
            }
            else {
               if( keyCode==KeyEvent.VK_LEFT ) {
                  int current = selection1;
                  int next = selection1-1;
                  next = Math.max( 0, next );
  
                  if(next==current) {
                     setSelection( 0, -1 );
                  }
                  else {
                     setSelection( next, current );
                  }
               }
               else if( keyCode==KeyEvent.VK_RIGHT ) {
  
                  int current = selection1;
                  int next = selection1 + 1;
                  next = Math.min( getTextLength(), next );
  
                  if( next==current ) {
                     setSelection( getTextLength(), -1 );
                  }
                  else {
                     setSelection( current, next );
                  }
               }
               else if( keyCode == KeyEvent.VK_UP ) {
  
                  if( lastCursorLoc==null ) {
                     Rectangle2D r = getCaretShape().getBounds();
                     lastCursorLoc = new Point2D.Float( (float)r.getX(),
                        (float)(r.getY()+(r.getHeight()/2.)) );
                  }
  
                  Point2D p = lastCursorLoc;
                  LayoutHitInfo rowHit = getLayoutHit( p );
  
                  // getLayoutHit returns null when there are no layouts; that is treated as the
                  // first line.
                  if( rowHit==null || rowHit.indexAtStartOfRow == 0 ) {
                     // On the first line, select up to the start
                     setSelection( 0, selection1 );
                     lastCursorLoc = p;
                  }
                  else {
  
                     p.setLocation( p.getX(), p.getY()-2. );
  
                     LayoutHitInfo hitAt = getLayoutHit(p);
                     while( rowHit.indexAtStartOfRow==hitAt.indexAtStartOfRow && hitAt.indexAtStartOfRow!=0 ) {
                        p.setLocation( p.getX(), p.getY()-2. );
                        hitAt = getLayoutHit(p);
                     }
  
                     setSelection( Math.max(0,hitAt.index), selection1 );
                     lastCursorLoc = p;
                  }
               }
               else if( keyCode == KeyEvent.VK_DOWN ) {
                  if( lastCursorLoc==null ) {
                     Rectangle2D r = getCaretShape().getBounds();
                     lastCursorLoc = new Point2D.Float( (float)r.getX(),
                        (float)(r.getY()) );
                  }
  
                  Point2D p = lastCursorLoc;
                  LayoutHitInfo rowHit = getLayoutHit( p );
  
                  if( rowHit==null || rowHit.isLastRow ) {
                     // If we're already at the last row, extend to the end
                     setSelection( getTextLength(), selection1 );
                     lastCursorLoc = p;
                  }
                  else {
                     p.setLocation( p.getX(), p.getY()+2 );
                     LayoutHitInfo hitAt = getLayoutHit(p);
                     while( rowHit.indexAtStartOfRow==hitAt.indexAtStartOfRow && !hitAt.isLastRow ) {
                        p.setLocation( p.getX(), p.getY()+2. );
                        hitAt = getLayoutHit(p);
                     }
  
                     setSelection( Math.min( getTextLength(), hitAt.index), selection1 );
                     lastCursorLoc = p;
                  }
               }
            }
         }
         else {
            if( keyCode==KeyEvent.VK_LEFT ) {
               // With a range, left extends from selection1 and right from selection2, whichever
               // side is visually first.
               int next = selection1-1;
               next = Math.max( 0, next );
  
               setSelection( next, selection2 );
            }
            else if( keyCode==KeyEvent.VK_RIGHT ) {
               int next = selection2+1;
               next = Math.min( getTextLength(), next );
       
               setSelection( selection1, next );
            }
            else if( keyCode == KeyEvent.VK_UP ) {
               if( lastCursorLoc==null ) {
                  Rectangle2D r = getCaretShape().getBounds();
                  lastCursorLoc = new Point2D.Float( (float)r.getX(),
                     (float)(r.getY()+(r.getHeight()/2.)) );
               }
       
               Point2D p = lastCursorLoc;
               LayoutHitInfo rowHit = getLayoutHit( p );
       
               if( rowHit.indexAtStartOfRow == 0 ) {
                  // On the first line, select up to the start
                  setSelection( 0, selection2 );
                  lastCursorLoc = p;
               }
               else {
                  p.setLocation( p.getX(), p.getY()-2. );
       
                  LayoutHitInfo hitAt = getLayoutHit(p);
                  while( rowHit.indexAtStartOfRow==hitAt.indexAtStartOfRow && hitAt.indexAtStartOfRow!=0 ) {
                     p.setLocation( p.getX(), p.getY()-2. );
                     hitAt = getLayoutHit(p);
                  }
       
                  setSelection( Math.max(0,hitAt.index), selection2 );
                  lastCursorLoc = p;
               }
            }
            else if( keyCode == KeyEvent.VK_DOWN ) {
               if( lastCursorLoc==null ) {
                  Rectangle2D r = getCaretShape().getBounds();
                  lastCursorLoc = new Point2D.Float( (float)r.getX(),
                     (float)(r.getY()) );
               }
       
               Point2D p = lastCursorLoc;
               LayoutHitInfo rowHit = getLayoutHit( p );
       
               if( rowHit.isLastRow ) {
                  // If we're already at the last row, extend to the end
                  setSelection( getTextLength(), selection2 );
                  lastCursorLoc = p;
               }
               else {
                  p.setLocation( p.getX(), p.getY()+2 );
                  LayoutHitInfo hitAt = getLayoutHit(p);
                  while( rowHit.indexAtStartOfRow==hitAt.indexAtStartOfRow && !hitAt.isLastRow ) {
                     p.setLocation( p.getX(), p.getY()+2. );
                     hitAt = getLayoutHit(p);
                  }
       
                  setSelection( Math.min(getTextLength(), hitAt.index), selection2 );
                  lastCursorLoc = p;
               }
            }
         }
      }
  
      return true;
   }

   public abstract int getTextLength();
   public abstract String getText();

   /**
    * Changes the selection for this block
    * @param selection1 the starting selection offset
    * @param selection2 the ending selection offset
    * @return true if this call actually changed the selection, false if
    * the selection was the same as this one.
    */
   public boolean setSelection( int selection1, int selection2 ) {
      // Don't let the selection exceed the text length
      int l=getTextLength();
      if(selection1>l)
         selection1=l;

      if(selection2>l)
         selection2=l;
      if( selection2==selection1 )
         selection2 = -1;

      if( selection1==this.selection1 && selection2==this.selection2 )
         return false;

      // Any change of the selection ends up-and-down navigation, so the next vertical move
      // measures the position from the caret again.
      lastCursorLoc = null;

      this.selection1 = selection1;
      this.selection2 = selection2;

      return true;
   }

   /** Returns selection1 if both ends of the selection are set, otherwise selection2 */
   public int getSelectionStart() {
      // A lone caret stores -1 in selection2, so this returns -1 for a caret at selection1 and
      // only reports selection1 when there is a range.
      if( selection1 == -1 && selection2 == -1 )
         return -1;
      else if( selection1 == -1 || selection2 == -1 )
         return selection2;
      return selection1;
   }
   /** Returns selection2 if both ends of the selection are set, otherwise -1 */
   public int getSelectionEnd() {
      if( selection1 == -1 && selection2 == -1 )
         return -1;
      else if( selection2 == -1 )
         return -1;
      else if( selection1 == -1 )
         return -1;
      return selection2;
   }

   /**
    * Specifies how the lines in this text block are to be spread
    * apart.  0 gives no justification, 1 gives full justification.
    */
   public float getJustification() {
      return justification;
   }
   /**
    * @see #getJustification()
    * @throws IllegalArgumentException If f<0 or f>1
    */
   public void setJustification( float f ) {
      if( f<0 || f>1 )
         throw new IllegalArgumentException
         ("The justification of a TextBox must be between 0 (not-justified) and 1 (fully-justified)."+
         "  Illegal call to setJustification("+f+")");
      justification = f;
   }

   public boolean handleMouseEvent( MouseEvent e ) {
      return handleMouseEvent(e, e.getPoint());
   }

   /**
    * Handles an incoming mouse event.
    * @return True if this block was affected such that now is the
    *   time to redraw, false otherwise
    * @param p The point passed to {@link #getLayoutHit(Point2D)}
    */
   public synchronized boolean handleMouseEvent( MouseEvent e, Point2D p ) {
      LayoutHitInfo hit = getLayoutHit(p);
      int index = 0;
      if(hit!=null)
         index = hit.index;
  
      if( e.getID() == MouseEvent.MOUSE_PRESSED ) {
         // A multi-click selects the run of word or whitespace characters under the click;
         // everything that is not a letter or digit counts as a space.
         if( e.getClickCount() > 1 ) {
            String s = getText();
            for( int i = 0; i < s.length(); i++ ) {
               if( !Character.isLetterOrDigit(s.charAt(i)) ) {
                  s = s.replace( s.charAt(i), ' ' );
               }
            }
  
            if( hit == null ) {
               setSelection( 0, -1 );
               return true;
            }
            else {
               // A hit's character index is relative to its row, so the row start is added to get
               // an index into the whole text.
               int i = hit.indexAtStartOfRow + hit.hit.getCharIndex();
               // A click past the end uses the last character; with empty text i becomes -1 and
               // then 0, so charAt still fails on an empty string.
               if(i>=s.length()) {
                  i = s.length()-1;
               }
               // Otherwise select one "word"
               boolean lookForWhiteSpace = false;
               int bound1 = i,
                   bound2 = i;
               if( i==-1 )
                  i=0;
               lookForWhiteSpace = Character.isWhitespace(s.charAt(i));
  
               // find the left bound
               while( i >= 0 && Character.isWhitespace(s.charAt(i)) == lookForWhiteSpace ) {
                  bound1 = i;
                  i--;
               }
  
               // find the right bound
               i = hit.indexAtStartOfRow + hit.hit.getCharIndex();
               if(i==-1)
                  i=0;
               while( i < s.length() && Character.isWhitespace(s.charAt(i)) == lookForWhiteSpace ) {
                  bound2 = i;
                  i++;
               }
  
               // Clicking again on a word that is already selected widens the selection to the
               // whole row.
               if ( Math.min(bound1,bound2+1) == Math.min(selection1,selection2) &&
                  Math.max(bound1,bound2+1) == Math.max(selection1,selection2)
               ) {
                  // if this word is already selected, then extend
                  // the selection to the whole line.
                  bound1 = hit.indexAtStartOfRow;
                  bound2 = bound1 + hit.layout.getCharacterCount()-1;
               }
  
               setSelection( bound1, bound2+1 );
               return true;
            }
         }
         else {
  
            // The press index is kept so that a drag can select the range between the press and
            // the current point in either direction.
            clickedIndex = index;
  
            setSelection( clickedIndex, -1 );
  
            return true;
         }
      }
      else if( e.getID() == MouseEvent.MOUSE_DRAGGED ) {
  
         setSelection( Math.min(clickedIndex,index),
                       Math.max(clickedIndex,index) );
  
         return true;
   
      }
      return false;
   }
   
   /**
    * Returns the AttributedString currently being used to describe the textual data in
    * this block.
    */
   public abstract AttributedString getAttributedString();

   /**
    * Returns the hit information for the given point in this block.
    */
   public abstract LayoutHitInfo getLayoutHit(Point2D p);
   
   /**
    * Gives the location of the caret for the given hit, relative to the bounds of this block.
    */
   public Rectangle2D getTextLocation(TextHitInfo hit) {
      TextLayout[] layouts = getLayouts( getFontRenderContext(), getAttributedString(), (float)bounds.getWidth(), 0 );
      LayoutHitInfo h = new LayoutHitInfo( hit, layouts, getText() );
      float[] f = h.layout.getCaretInfo( h.hit );

      // y starts one line ascent below the block's top and adds each earlier row's ascent,
      // descent and leading.
      float y = (float)(bounds.getY() + h.layout.getAscent());
      for(int i=0;i<h.row;i++) {
         TextLayout t = layouts[i];
         y+= t.getAscent()+t.getDescent()+t.getLeading();
      }
      float x = (float)(bounds.getX() + f[0]);
  
      Rectangle2D r = new Rectangle2D.Float( x-.5f, y-h.layout.getAscent(), 1, h.layout.getAscent()+h.layout.getDescent() );
  
      return r;
   }
   /**
    * Given a point drawn on screen, return the text hit info of the character there
    */
   public TextHitInfo getTextHitInfo(Point2D p) {
      LayoutHitInfo l = getLayoutHit(p);
      // correct by the offset
      return l.hit.getOffsetHit(l.indexAtStartOfRow);
   }
   

   /**
    * The context is cached and rebuilt only when the antialias or fractional metrics setting no
    * longer matches it.
    */
   FontRenderContext cachedContext = null;

   public FontRenderContext getFontRenderContext() {
      if(cachedContext!=null) {
         if(cachedContext.isAntiAliased()!=isAntialiasOn()) {
            cachedContext=null;
         }
         else if(cachedContext.usesFractionalMetrics()!=isFractionalMetricsOn()) {
            cachedContext=null;
         }
      }

      if(cachedContext==null) {
         // Use this block's AA and FM settings with an identity transform
         cachedContext = new FontRenderContext(new AffineTransform(),
                                              isAntialiasOn(),
                                              isFractionalMetricsOn());
      }
      return cachedContext;
   }

   /**
    * An advanced method to handle hit testing.
    * @param p Point in editor space to hit test.
    * @return The nearest hit to this coordinate in the block.  Performs a
    * simple linear search, so overlapping lines will produce unspecified results.
    */
   public synchronized LayoutHitInfo getLayoutHit(Point2D p,
      float horizontalAlignment,
      float verticalAlignment,
      float verticalJustification) {

      FontRenderContext frc = filterFRC( getFontRenderContext() ); 
      float x=(float)p.getX(),
            y=(float)p.getY();
      AttributedString string = getAttributedString();

      // Get the text system to render the string
      TextLayout[] layouts = getLayouts(frc, string, (float)bounds.getWidth(), 0);

      positions = getLayoutPositions( layouts, bounds,
        horizontalAlignment, verticalAlignment, verticalJustification,
        positions);

      LayoutHitInfo hit = null;

      for(int i=0; i<layouts.length; i++) {
         // Each line's band runs from its top to its top plus ascent, descent and leading; a point
         // on an edge is excluded. When bands overlap, the last matching line wins.
         if(  y > positions[i][1] &&
              y < positions[i][1] + layouts[i].getAscent() +
                      layouts[i].getDescent() + layouts[i].getLeading()
         ) {   
            hit = new LayoutHitInfo( hitTestChar( layouts[i],
                     x-positions[i][0],
                     y-positions[i][1] ), layouts, i, string);
         }
      }

      // A point above every line hits the start of the first line; a point anywhere else that is
      // not inside a band (below the text or in a gap) hits the far end of the last line.
      if(hit==null) {
         if(layouts.length>0 && y<positions[0][1])
            hit = new LayoutHitInfo( hitTestChar( layouts[0], 0, 0 ), layouts, 0, string );
         else if (layouts.length>0)
            hit = new LayoutHitInfo( hitTestChar( layouts[layouts.length-1], Integer.MAX_VALUE, 0 ),
               layouts, layouts.length-1, string );
      }
      return hit;
   }
   /**
    * Given an array of TextLayouts to be rendered, what should the
    * layout positions of these be (relative to the supplied rectangle)
    *
    * @param bounds The rectangle the layouts are placed in.  Its width and height must be non-negative.
    * @param horizontalAlignment Specifies how to align the string relative to the given bounds.  For example, 0 denotes left-aligned, and 1 indicates right-aligned.  Range: [0..1]
    * @param verticalAlignment Specifies how to align the string relative to the given bounds.  For example, 0 denotes top aligned, and 1 indicates bottom aligned.  Range: [0..1]
    * @param verticalJustification Specifies how to spread the lines vertically over the bounds.  Range: [0..1]
    * @param list An array to reuse if it is large enough.  May be null.
    * @throws IllegalArgumentException upon a horizontalAlignment value not in the range of [0..1]
    * @throws IllegalArgumentException upon a verticalAlignment value not in the range of [0..1]
    * @throws IllegalArgumentException upon a verticalJustification value not in the range of [0..1]
    */
   public static float[][] getLayoutPositions( 
                  TextLayout[] layouts,
                  Rectangle2D bounds,
                  float horizontalAlignment,
                  float verticalAlignment,
                  float verticalJustification,
                  float[][] list
   ) {
      float width = (float)bounds.getWidth();
      float height = (float)bounds.getHeight();

      if( width<0 )
         throw new IllegalArgumentException("The width used to render TextLayout[]'s must be non-negative."+
            "  Attempt to use width="+width+".");
   
      if(height<0)
         throw new IllegalArgumentException("The width used to render TextLayout[]'s must be non-negative."+
            "  Attempt to use width="+width+".");

      if( horizontalAlignment<0 || horizontalAlignment>1 )
         throw new IllegalArgumentException("The horizontal alignment of a text box must be between zero and one."+
            "  Illegal attempt to use "+horizontalAlignment+".");
   
      if( verticalAlignment<0 || verticalAlignment>1 )
         throw new IllegalArgumentException("The vertical alignment of a text box must be between zero and one."+
            "  Illegal attempt to use "+verticalAlignment+".");
   
      if( verticalJustification<0 || verticalJustification>1 )
         throw new IllegalArgumentException("The vertical justification of a text box must be between zero and one."+
            "  Illegal attempt to use "+verticalJustification+".");
   
      // The passed array is reused when it has enough rows, so it may contain stale rows past
      // layouts.length; callers must only read the first layouts.length rows.
      if( list==null || list.length < layouts.length )
         list = new float[ layouts.length ][2];
   
      // Extra spacing added between lines
      float leadingOffset = 0;
   
      // Find the (very rough) vertical height of the drawn text
      boolean tooTall=false;
      float textHeight = 0;
      for( int i=0; i<layouts.length; i++ ) {
         // Each layout may have different leading
         if( i==0 )
            textHeight += layouts[i].getAscent() + layouts[i].getDescent();
         else
            textHeight += layouts[i-1].getLeading() + layouts[i].getAscent() + layouts[i].getDescent();
   
         // When the lines don't fit, leadingOffset stays 0 and y stays at the top, so alignment
         // and justification are ignored and the text overflows downward.
         if( textHeight > height ) {
            tooTall = true;
            break;
         }
      }
   
      float x,
            y = (float)bounds.getY();
   
      float anchorX = (float)bounds.getX();
   
      if(!tooTall) {
         // Spread the extra height between the lines
         float extra = height - textHeight;
         // With one layout the divisor is zero; extra is then multiplied by verticalJustification,
         // so the result can be NaN or infinity, and it is not used in the position loop below
         // because that loop only adds leadingOffset after the last line is placed.
         leadingOffset = extra*verticalJustification / (layouts.length-1);
   
         // Vertically align the first position
         for(int i=0; i<layouts.length-1; i++)
            textHeight += leadingOffset;
   
         // y moves down by the free space times verticalAlignment; for example, height 100,
         // textHeight 40 and alignment 0.5 start the text at bounds.y + 30.
         y += (height - textHeight) * verticalAlignment;
      }
   
      for( int i=0; i<layouts.length; i++ ) {
         TextLayout currentLayout = layouts[i];
         float lineWidth = currentLayout.getVisibleAdvance();
         // For example, width 200, visible advance 150 and alignment 1 give x = anchorX + 50,
         // which right-aligns the line.
         x = ((width - lineWidth) * horizontalAlignment) + anchorX;
         list[i][0] = x;
         list[i][1] = y;
   
         // Each line advances by ascent, descent, leading and the justified spacing, so the next
         // line's top comes right after this one.
         y += currentLayout.getAscent();
         y += currentLayout.getLeading() + leadingOffset + currentLayout.getDescent();
      }
   
      return list;
   }

   /** True if this text box is actively taking in keyboard/selection events */
   public boolean isEditing() { return editingMode; }

   /** @see #deleteTextWhenEditingBegins */
   public void setDeleteTextWhenEditingBegins(boolean b) {
      deleteTextWhenEditingBegins = b;
   }
   /** @see #deleteTextWhenEditingBegins */
   public boolean isDeleteTextWhenEditingBegins() { return deleteTextWhenEditingBegins; }

   /**
    * Deletes the selected text.
    */
   public abstract boolean delete();

   /**
    * Sets whether or not this block is actively taking in keyboard/selection events.
    * @param b True if editing mode, false otherwise
    * @return True if this call changed this block's state (editing to non-editing
    *  or vice-versa), false otherwise.
    */
   public boolean setEditing( boolean b ) {
      // Leaving edit mode clears the selection; entering it with deleteTextWhenEditingBegins set
      // deletes all text once and then clears the flag.
      boolean changed = b!=editingMode;
      editingMode = b;
  
      if( !b )
         setSelection( -1, -1 );
  
      if( b && deleteTextWhenEditingBegins ) {
         // delete the text
         setSelection( 0, getTextLength() );
         delete();
  
         // reset
         deleteTextWhenEditingBegins = false;
  
         setSelection( 0, -1 );
      }
  
      // move the cursor to the end if there is no selection
      if( editingMode && selection1==-1 ) {
         setSelection( getTextLength(), -1 );
      }
  
      return changed;
   }

   /* Gives the currently selected area - or an indication that there is no
    * selection.
    * @return {-1,-1} when not editing
    */
   public int[] getSelection() {
      if( editingMode )
         return new int[] {selection1,selection2};
      return new int[]{-1,-1};
   }

   /**
    * Draws this block's text within its bounds.
    *
    * @param fontSize If less than 4, it is taken from the string's attributes,
    * or 18 if those don't give one of at least 4.
    * @param includeSelection Passed on to getLayouts
    */
   public Rectangle2D draw( Graphics2D g, AttributedString string, float horizontalAlignment,
      float verticalJustification, float verticalAlignment, boolean drawCursor, float fontSize,
      int includeSelection ) {
         TextLayout[] t = getLayouts(g, string, (float)bounds.getWidth(), includeSelection );

         // guess the font size from the attributes
         if(fontSize<4) {
            AttributedCharacterIterator aci = string.getIterator();
    
            Map map = aci.getAttributes();
            Number number = (Number)map.get( TextAttribute.SIZE );
            
            if(number!=null)
               fontSize = number.floatValue();
            else {
               Font font = (Font)map.get( TextAttribute.FONT );
               if( font!=null )
                  fontSize = font.getSize2D();
            }
            
            if(fontSize<4) {
               fontSize = 18;
            }
         }


         // The selection is passed only while editing and when the caret is requested; otherwise
         // -1, -1 draws plain text.
         if( editingMode && drawCursor ) {
            return draw(g, t,
               (float)(bounds.getX()), (float)(bounds.getY()),
               (float)(bounds.getWidth()), (float)(bounds.getHeight()),
               horizontalAlignment, verticalJustification, verticalAlignment,
               selection1, selection2, string, fontSize, isClipping()
            );
         }
         return draw(g, t,
            (float)(bounds.getX()), (float)(bounds.getY()),
            (float)(bounds.getWidth()), (float)(bounds.getHeight()),
            horizontalAlignment, verticalJustification, verticalAlignment,
            -1, -1, string, fontSize, isClipping()
         );
   }

   boolean isClipping = false;
   public boolean isClipping() { return isClipping; }
   public void setClipping(boolean b) { isClipping=b; }

   private static Stroke singlePixelStroke = new BasicStroke( 1 );
   
   /* The selection colors */
   public static Color selectionBackground,
                       selectionForeground;

   public static final int IGNORE_SELECTION=0;
   public static final int HIDE_SELECTION=1;
   public static final int INCLUDE_SELECTION=2;

   /**
    * @return The bounding box of the text actually drawn.  Consequently,
    * it will be contained in the area specified by the parameters, but
    * not necessarily be very close to the full area.
    * @param originalString Only used when selection1 is not -1.
    * @param fontHeight The assumed/calculated size of the rendered font.  Rough -
    *  needed primarily to allow empty blocks to show a caret.
    * @param useClipping Turn on to clip drawing to the given area.
    */
   public static Rectangle2D draw( Graphics2D g, TextLayout[] layouts, 
      float x, float y, float width, float height, 
      float horizontalAlignment, float verticalJustification, float verticalAlignment,
      int selection1, int selection2,
      Object originalString,
      float fontHeight,
      boolean useClipping
   ){
      // Don't crash if there's no way anything will appear
      if( height==0 || width==0 )
         return new Rectangle( (int)(x+.5), (int)(y+.5), 0, 0 );

      Shape oldClip = g.getClip();
      
      Rectangle2D imposedBounds = null;
      if(oldClip==null)
         imposedBounds = new Rectangle2D.Float( x, y, width, height );
      else
         imposedBounds = oldClip.getBounds();

      // theBounds is a static scratch rectangle shared with getCaretShape; it is reset here on
      // every call, so no caller may keep a reference to it.
      theBounds.setFrame( x, y, width, height );
      // positions is a static array shared by every TextBox and by getLayoutHit and getCaretShape,
      // so it holds the result of the most recent layout call only; it must be read right after
      // this assignment and before any other layout call.
      positions = getLayoutPositions( layouts, theBounds,
        horizontalAlignment, verticalAlignment, verticalJustification,
        positions);

      if(WindowManager.usingWindows) {
         // widen the area one pixel to the left on Windows
         theBounds.setFrame( x-1, y, width+1, height );
      }

      if(useClipping)
         g.clip(theBounds);

      String text = null;
      int textIndex=0;
      if( selection1!=-1 )
         text = MiscAWT.getString(originalString);


      float lineY = y;
      Rectangle2D totalBounds = null;


      Rectangle2D layoutBounds = new Rectangle2D.Float();

      // Only draw a caret when there is no selected range
      boolean canDrawCaret = selection2==-1 || selection2==selection1;

      if(layouts.length==0) {
         if( selection1==0 && canDrawCaret ) {
            // The caret of an empty block is inset 2.5 pixels from the left edge and aligned
            // within the width minus 4.
            float lineX = (float)((theBounds.getX()+2.5) +
               (theBounds.getWidth()-4)*horizontalAlignment);

            lineY = (float)(theBounds.getY()+fontHeight + (theBounds.getHeight()-fontHeight)*verticalAlignment);

            g.setStroke( singlePixelStroke );
            if( useXORMode ) {
               g.setColor(Color.black);
               g.setXORMode(Color.white);

               g.drawLine( (int)lineX, (int)(lineY-fontHeight), (int)lineX, (int)lineY );
               g.setPaintMode();
            }
            else {
               // The caret is drawn in white half a pixel to the left and then in black, so it
               // stays visible on both dark and light backgrounds.
               g.setColor(Color.white);
               Line2D l = new Line2D.Float( lineX, lineY-fontHeight, lineX, lineY );
               g.translate( -.5, 0 );
               g.draw(l);
               g.translate( .5, 0 );

               g.setColor(Color.black);
               g.draw(l);
            }
         }
      }
      else {
         boolean drawnYet = false;
         for(int i=0; i<layouts.length; i++) {
            TextLayout currentLayout = layouts[i];
            float lineX = positions[i][0];

            if(totalBounds==null)
               totalBounds = new Rectangle2D.Float( lineX, lineY, 0, 0 );
            else
               totalBounds.add( lineX, lineY );

            float lineWidth = currentLayout.getVisibleAdvance(),
                  ascent = currentLayout.getAscent(),
                  descent = currentLayout.getDescent();
            layoutBounds.setFrame( lineX, lineY, lineWidth, ascent+descent );

            // Baseline of this line
            lineY = positions[i][1] + ascent;

            boolean drawCaret;
            if( drawnYet )
               drawCaret = false;
            else {
               // Only the first line that can hold the caret draws it, so a caret at a line's end
               // is not drawn again at the next line's start.
               drawCaret = text!=null && selection1>=0 && canDrawCaret &&
                  selection1 <= currentLayout.getCharacterCount();
               // A caret at the end of a line that ends in a newline
               // belongs to the next line
               if( drawCaret ) {
                  // textIndex tracks where the current line starts in the full text while
                  // selection1 counts down per line, so this reads the first character of that
                  // line.
                  char c = text.charAt(textIndex);
                  boolean b = c=='\r' || c=='\n' || c=='\r';
                  // Once selection1 has counted down, a value equal to this line's length means
                  // the caret is at the line's end; if that line is a lone newline, the caret is
                  // moved to the next line instead.
                  if( selection1==currentLayout.getCharacterCount() && b )
                     drawCaret = false;
               }

               if(drawCaret)
                  drawnYet = true;
            }

            // in Xor mode, the caret is drawn after the text
            if( !useXORMode && drawCaret )
               drawCaret( g, lineX, lineY, currentLayout, selection1, useXORMode );

            // Only draw lines that intersect the clipped region
            if(imposedBounds==null ||
               layoutBounds.intersects(imposedBounds) ||
               g.getTransform().createTransformedShape(layoutBounds).intersects(imposedBounds)
            ) {
               // do the draw
               currentLayout.draw(g, lineX, lineY);
            }

            // draw the caret for XOR mode last
            if( useXORMode && drawCaret ) {
               drawCaret( g, lineX, lineY, currentLayout, selection1, useXORMode );
            }

            // Adjust the pointers
            if( text!=null && selection1>=0) {
               int z = currentLayout.getCharacterCount();
               char c = text.charAt(textIndex);
               // A lone newline counts as one character of text; otherwise the layout's characters
               // are skipped plus a following newline that createLayouts dropped between
               // paragraphs, keeping textIndex and selection1 in step with the text.
               if( z==1 && (c=='\n' || c=='\r' || c=='\r') ) {
                  textIndex++;
                  selection1--;
               }
               else {
                  textIndex += z;
                  selection1 -= z;

                  // Skip a newline that ends this line
                  if(textIndex<text.length()) {
                     c = text.charAt(textIndex);
                     if(c=='\n' || c=='\r' || c=='\r') {
                        textIndex++;
                        selection1--;
                     }
                  }
               }
            }

            // totalBounds is created by the first iteration, so it is never null here as long as
            // there is at least one layout.
            totalBounds.add( lineX+lineWidth, lineY );

            // total top-down height
            lineY = positions[i][1] + descent + ascent + currentLayout.getLeading();
         }

         // If the caret was not drawn on any line, draw it after the last line
         if( selection1==0 && !drawnYet && canDrawCaret) {
            float lineX = (float)((theBounds.getX()+2.5) +
               (theBounds.getWidth()-4)*horizontalAlignment);
            lineY += fontHeight;
            totalBounds.add( lineX, lineY );

               g.setStroke( singlePixelStroke );
               if( useXORMode ) {
                  g.setColor(Color.black);
                  g.setXORMode(Color.white);

                  g.drawLine( (int)lineX, (int)(lineY-fontHeight), (int)lineX, (int)lineY );
                  g.setPaintMode();
               }
               else {
                  g.setColor(Color.white);
                  Line2D l = new Line2D.Float( lineX, lineY-fontHeight, lineX, lineY );
                  g.translate( -.5, 0 );
                  g.draw(l);
                  g.translate( .5, 0 );

                  g.setColor(Color.black);
                  g.draw(l);
               }
         }
      }

      // The caller's clip is restored because g.clip above only narrows it.
      g.setClip(oldClip);
      return totalBounds;
   }


   /**
    * @return the Shape that gives the location of the text caret,
    * analogous to {@link #draw}, or null if no caret is found
    */
   public static Shape getCaretShape( TextLayout[] layouts, 
      float x, float y, float width, float height,
      float horizontalAlignment, float verticalJustification, float verticalAlignment,
      int caret,
      Object originalString,
      float fontHeight
   ) {
      // Don't crash if there's no way anything will appear
      if( height==0 || width==0 )
         return new Line2D.Double( (int)(x+.5), (int)(y+.5), 0, fontHeight );

      // A font height under 1 would give an invisible caret, so 12 is used instead.
      if(fontHeight<1) {
         fontHeight = 12;
      }

      theBounds.setFrame( x, y, width, height );
      positions = getLayoutPositions( layouts, theBounds,
        horizontalAlignment, verticalAlignment, verticalJustification,
        positions);

      if(WindowManager.usingWindows) {
         // widen the area one pixel to the left on Windows
         theBounds.setFrame( x-1, y, width+1, height );
      }

      String text = null;
      int textIndex=0;
      if(caret!=-1)
         text = MiscAWT.getString(originalString);


      float lineY = y;

      if(layouts.length==0) {
         if( caret==0 ) {
            float lineX = (float)((theBounds.getX()+2.5) +
               (theBounds.getWidth()-4)*horizontalAlignment);

            lineY = (float)(theBounds.getY()+fontHeight + (theBounds.getHeight()-fontHeight)*verticalAlignment);

            if( useXORMode ) {
               return new Line2D.Float( (int)lineX, (int)(lineY-fontHeight), (int)lineX, (int)lineY );
            }
            else {
               return new Line2D.Float( lineX, lineY-fontHeight, lineX, lineY );
            }
         }
      }
      else {
         boolean drawnYet = false;
         for(int i=0; i<layouts.length; i++) {
            TextLayout currentLayout = layouts[i];
            float lineX = positions[i][0];

            float ascent = currentLayout.getAscent(),
                  descent = currentLayout.getDescent();

            // Baseline of this line
            lineY = positions[i][1] + ascent;

            boolean drawCaret;
            if( drawnYet )
               drawCaret = false;
            else {
               drawCaret = text!=null && caret>=0 &&
                  caret <= currentLayout.getCharacterCount();
               // A caret at the end of a line that ends in a newline
               // belongs to the next line
               if( drawCaret ) {
                  char c = text.charAt(textIndex);
                  boolean b = c=='\r' || c=='\n' || c=='\r';
                  if( caret==currentLayout.getCharacterCount() && b )
                     drawCaret = false;
               }

               if(drawCaret)
                  drawnYet = true;
            }

            if( drawCaret ) {
               AffineTransform shift = new AffineTransform();
               shift.translate( lineX, lineY );
               // The caret offset is relative to this line because caret was reduced by the
               // earlier lines' lengths.
               Shape shape = getCaretShape( currentLayout, caret );
               shape = shift.createTransformedShape(shape);

               return shape;
            }

            // Adjust the pointers
            if( text!=null && caret>=0) {
               int z = currentLayout.getCharacterCount();
               char c = text.charAt(textIndex);
               if( z==1 && (c=='\n' || c=='\r' || c=='\r') ) {
                  textIndex++;
                  caret--;
               }
               else {
                  textIndex += z;
                  caret -= z;

                  // Skip a newline that ends this line
                  if(textIndex<text.length()) {
                     c = text.charAt(textIndex);
                     if(c=='\n' || c=='\r' || c=='\r') {
                        textIndex++;
                        caret--;
                     }
                  }
               }
            }

            lineY = positions[i][1] + descent + ascent + currentLayout.getLeading();
         }

         // If the caret was not found on any line, place it after the last line
         if( caret==0 && !drawnYet ) {
            float lineX = (float)((theBounds.getX()+2.5) +
               (theBounds.getWidth()-4)*horizontalAlignment);
            lineY += fontHeight;
            if( useXORMode ) {
               return new Line2D.Float( (int)lineX, (int)(lineY-fontHeight), (int)lineX, (int)lineY );
            }
            else {
               // Without XOR mode the caret line is drawn 14 units longer below the baseline than
               // in XOR mode.
               return new Line2D.Float( lineX, lineY-fontHeight, lineX, lineY + 14 );
            }
         }
      }

      // Null means the caret is outside the text, or caret is -1 while there are layouts.
      return null;
   }

   /**
    * Translates this block by the given offsets.
    */
   public abstract void translate(double dx, double dy);

   public static void drawCaret( Graphics2D g, float xOffset, float yOffset, TextLayout currentLayout, int selection1, boolean useXOR ) {
            AffineTransform shift = new AffineTransform();
            shift.translate( xOffset, yOffset );
            Shape caret = getCaretShape( currentLayout, selection1 );

            if( useXOR ) {
               g.setColor(Color.black);
               g.setXORMode(Color.white);
            }
            else {
               g.setColor(Color.white);
               // Offset the white outline by one device pixel
               g.translate( (float)(1/g.getTransform().getScaleX()), (float)(1/g.getTransform().getScaleY()) );
            }
            caret = shift.createTransformedShape( caret );

            Stroke oldStroke = g.getStroke();
            // The stroke width is also the inverse of the scale, so the caret stays one device
            // pixel wide.
            g.setStroke( new BasicStroke((float)Math.abs(1/g.getTransform().getScaleX())) );
            g.draw(caret);

            if( useXOR ) {
               g.setPaintMode();
            }
            else {
               // draw the caret black again
               g.translate( -(float)(1/g.getTransform().getScaleX()), -(float)(1/g.getTransform().getScaleY()) );
               g.setColor(Color.black);
               g.setStroke( new BasicStroke((float)Math.abs(1/g.getTransform().getScaleX())) );
               g.draw(caret);
            }
            g.setStroke(oldStroke);
   }
   /**
    * Determines the overall width of the given text layouts, this gives the
    * width that the largest line of text might take up.
    */
   public float getWidth( TextLayout[] layouts ) {
      float textWidth = 0;
      for(int i=0; i<layouts.length; i++) {
         textWidth = Math.max(textWidth, layouts[i].getVisibleAdvance() );
      }
      return textWidth;
   }

   /**
    * Determines the overall height of the given text layouts: the sum of each
    * line's ascent, descent and leading, without the last line's leading.
    * This is a rough estimate.
    */
   public float getHeight( TextLayout[] layouts ) {
      // Every line adds ascent, descent and leading; the last line's leading is then taken off,
      // since no line follows it.
      float textHeight = 0;
      for(int i=0; i<layouts.length; i++) {
         textHeight += layouts[i].getAscent() + layouts[i].getDescent() + layouts[i].getLeading();
      }

      // minus the leading of the last line
      if( layouts.length>=1 )
         textHeight -= layouts[layouts.length-1].getLeading();

      return textHeight;
   }

   /** Akin to {@link #getLayouts} - except that the selection is included or not by a boolean */
   public TextLayout[] createLayouts( Graphics2D g, AttributedString attrString, float width, boolean includeSelection ) {
      return createLayouts( g.getFontRenderContext(), attrString, width, includeSelection );
   }
   public TextLayout[] createLayouts( FontRenderContext frc, AttributedString attrString, float width, boolean includeSelection ) {
      int s1 = selection1;
      int s2 = selection2;

      // Turn off fractional metrics
      frc = filterFRC(frc);

      // The selection is shown only while editing and when it was requested.
      if( !editingMode || !includeSelection ) {
         s1 = -1;
         s2 = -1;
      }

      TextLayout[] t = createLayouts( frc, attrString, width, Integer.MAX_VALUE, Float.MAX_VALUE, s1, s2 );

      // A justification of 0.0001 or less is treated as none.
      if( justification>.0001 ) {
         t = justify(t,justification,width);
      }

      return t;
   }

   /**
    * Gets an array of text layouts for the given AttributedString based on the FRC, and width.
    * The string is spread among multiple layouts if newlines are contained in it, and
    * lines are wrapped to the given width.
    * @throws OutOfMemoryError Narrow widths with long strings
    *  will result in thousands of layouts.
    */
   public static TextLayout[] createLayouts(
                              FontRenderContext frc,
                              AttributedString attrString,
                              float width,
                              int maxLineCount,
                              float maxHeight,
                              int selectionStart,
                              int selectionEnd
   ) {
      frc = filterFRC(frc);

      // Indices of -1 indicate no selection
      selectionStart = Math.max( -1, selectionStart );
      selectionEnd = Math.max( -1, selectionEnd );

      // The shared vector is used by all callers
      synchronized (lines) {

      // If a selection was given - highlight the text first
      if( selectionStart!=-1 && selectionEnd!=-1 && selectionStart!=selectionEnd ) {
          try {
              // The string is copied so that the highlight attributes go into the copy only and
              // the caller's string is left unchanged.
              attrString = new AttributedString(attrString.getIterator());
    
              String at = MiscAWT.getString(attrString);
              // A selection end past the text is clamped to the text length and logged, instead of
              // letting addAttribute throw.
              if( Math.max(selectionStart,selectionEnd) > at.length() ) {
                  System.err.println("Error setting the selection: "+
                  selectionStart+", "+
                  selectionEnd+", "+
                  at.length());
    
                if( selectionStart>selectionEnd )
                    selectionStart = at.length();
                else
                    selectionEnd = at.length();
    
                Thread.dumpStack();
              }
    
              // The selection colors are set on first use; on Mac OS only the background is set,
              // so selected text keeps its own foreground color.
              if(selectionBackground == null) {
                  selectionBackground = SystemColor.textHighlight;
                  
                  if(!usingMac) {
                    selectionForeground = SystemColor.textHighlightText;
                  }
              }
    
              if(selectionBackground!=null)
                  attrString.addAttribute( TextAttribute.BACKGROUND,   selectionBackground,
                    Math.min(selectionStart,selectionEnd), Math.max(selectionStart,selectionEnd) );
              if(selectionForeground!=null)
                  attrString.addAttribute( TextAttribute.FOREGROUND,   selectionForeground, 
                    Math.min(selectionStart,selectionEnd), Math.max(selectionStart,selectionEnd) );
    
    
          }
          catch( IllegalArgumentException e ) {
              System.err.println("IllegalArgumentException while trying to highlight ["+
                                  selectionStart+","+
                                  selectionEnd+"].");
    
              throw e;
          }
      }

      // Delimit each hard newline / paragraph
      AttributedCharacterIterator aci = attrString.getIterator();
  
      // An empty string gives no layouts; the draw and caret methods treat a zero-length array as
      // an empty block and place the caret from fontHeight instead.
      if(aci.getEndIndex()==0) {
         return new TextLayout[0];
      }
      
      lines.clear();
      int startIndex=0;
      char c;
      int i;
      while( aci.getIndex()<aci.getEndIndex() ) {
         c = aci.current();

         if( c=='\n' || c=='\r' ) {
            i = aci.getIndex();
            // An empty paragraph (two newlines in a row, or a leading newline) becomes a single
            // space carrying the newline's attributes, so the blank line still gets a layout with
            // a height; without it, TextLayout would fail on an empty range.
            if( i==startIndex )
               lines.add( new AttributedString( " ", aci.getAttributes() ) );
            else
               lines.add( new AttributedString(aci, startIndex, aci.getIndex()) );

            // Restore the iterator position
            aci.setIndex( i );

            // The next paragraph starts after the newline character, so the newline itself is
            // never included in any layout.
            startIndex = aci.getIndex()+1;
         }

         aci.next();
      }


      // Get the remaining text
      if(startIndex!=aci.getIndex()) {
         lines.add( new AttributedString(aci, startIndex, aci.getIndex()) );
      }
  
      AttributedString s, runline;
      // The paragraphs are copied out before lines is cleared, since the same vector is refilled
      // with TextLayouts in the loop below.
      AttributedString[] paragraphs = (AttributedString[])lines.toArray( new AttributedString[lines.size()] );
      lines.clear();
  
      int endIndex;
      LineBreakMeasurer lbm;
      TextLayout tl;
      int startingOffset;
      boolean done;
      float height=0;
      for(int p=0; p<paragraphs.length; p++) {
         s = paragraphs[p];
         endIndex = s.getIterator().getEndIndex();
         lbm = new LineBreakMeasurer(s.getIterator(), frc);
         startingOffset = 0;
         done=false;
         while(!done) {
            // With Integer.MAX_VALUE as the limit and requireNextWord false, each line is wrapped
            // only by width, and a single word wider than width is still broken so that the loop
            // keeps moving forward.
            i = lbm.nextOffset(width,Integer.MAX_VALUE,false);
            runline = new AttributedString(s.getIterator(),startingOffset,i);
            tl = new TextLayout( runline.getIterator(), frc );
  
            lines.add(tl);
  
            height += tl.getAscent() + tl.getDescent() + tl.getLeading();
  
            // Stop once either limit is reached; the line that crosses maxHeight is still kept, so
            // the result can be taller than maxHeight by up to one line.
            if(lines.size()==maxLineCount || height>=maxHeight)
               done=true;
  
            // End of this paragraph
            if(i>=endIndex)
               done=true;
  
            // The measurer and the next run start at the offset just taken, so the runs together
            // cover the paragraph with no gap or overlap.
            lbm.setPosition(i);
            startingOffset = i;
         }
      }
    
      return (TextLayout[])lines.toArray( new TextLayout[lines.size()] );
      } // synchronized
   }

   /**
    * @throws OutOfMemoryError Upon trying to justify an excessive number of
    *  characters.
    */
   public static TextLayout[] justify( TextLayout[] t, float justification, float totalWidth ) {
      if(justification<0 || justification>1)
         throw new IllegalArgumentException("The justification property must be between zero (no justification)"+
                             " and one (full justification).  Illegal value: "+justification);
      // no need justifying
      else if( justification<.0001 )
         return t;

      // Justify the already laid-out strings
      for(int i=0; i<t.length; i++) {
         float lineWidth = t[i].getVisibleAdvance();

         // Only lines narrower than the width are stretched, by the fraction given; for example,
         // width 200, line 150 and justification 0.5 give 175.
         float extra = totalWidth - lineWidth;
         if( extra > 0 ) {
            extra *= justification;
            lineWidth += extra;
            t[i] = t[i].getJustifiedLayout( lineWidth );
         }
      }

      return t;
   }

   public TextLayout[] getLayouts(Graphics2D g, AttributedString attrString, float width, int includeSelection) {
      return getLayouts( g.getFontRenderContext(), attrString, width, includeSelection );
   }

   public TextLayout[] getLayouts(FontRenderContext frc, AttributedString attrString, float width, int includeSelection) {
      return getLayouts( frc, attrString, width, Integer.MAX_VALUE, Float.MAX_VALUE, includeSelection );
   }

   /**
    * Convenience method to get the current TextBox as an array of TextLayouts,
    * using this block's FontRenderContext, AttributedString and bounds.
    *
    * @param includeSelection Specifies whether the current selection should be shown.  Can be one
    * of {@link #IGNORE_SELECTION}, {@link #HIDE_SELECTION}, or {@link #INCLUDE_SELECTION}
    *  
    * @throws OutOfMemoryError For poorly chosen bounds
    */
   public TextLayout[] getLayouts(int includeSelection) {
      // The block's height is passed as maxHeight, so layout stops after the line that reaches the
      // bottom.
      return getLayouts( getFontRenderContext(), getAttributedString(), (float)bounds.getWidth(), Integer.MAX_VALUE,
         (float)bounds.getHeight(), includeSelection );
   }

   /** Returns the shape of the caret in this block. */
   public abstract Shape getCaretShape();

   public TextLayout[] getLayouts(FontRenderContext frc, AttributedString attrString, float width, int maxLineCount, float maxHeight, int includeSelection) {
      int s1 = selection1;
      int s2 = selection2;

      // Turn off fractional metrics
      frc = filterFRC(frc);

      // Unlike createLayouts, only HIDE_SELECTION drops the selection; IGNORE_SELECTION still
      // passes it while editing.
      if( !editingMode || includeSelection==HIDE_SELECTION ) {
         s1 = -1;
         s2 = -1;
      }

      TextLayout[] t = createLayouts( frc, attrString, width, maxLineCount, maxHeight, s1, s2 );

      if( justification>.0001 ) {
         t = justify(t,justification,width);
      }

      return t;
   }
   
}
