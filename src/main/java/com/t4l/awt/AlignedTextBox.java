package com.t4l.awt;

import com.t4l.OSTricks;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.text.StyleConstants;

/**
   This class is a TextBox that lets the user specify whether the text
   in a TextBox is to be justified, and whether the text is centered
   vertically within the TextBox's bounding box.  Note that after
   constructing an AlignedTextBox it is important to set the bounding box.
*/
abstract public class AlignedTextBox extends CachedTextBox {

  /** The horizontal alignment of the text between 0 (left edge of the
    * text aligned to the left edge of the bounding box) and 1 (right
    * edge aligned to the right edge of the bounding box).
    *
    * See also getAlignment().
    */
  protected float hAlignment = (float) 0.5;

  /** Specifies the vertical alignment of the text in the text box
   *  between 0 (top) and 1 (bottom). */
  protected float vAlignment = (float) 0.0;

  /** Specifies the vertical justification of the text in this box.
   */
  protected float vJustification = (float) 0.0;

  /** Creates a new AlignedTextBox with default properties. */
  public AlignedTextBox () { }

  /** Copies the alignment and justification settings of the given text box. */
  public AlignedTextBox (AlignedTextBox b) {
    setHorizontalAlignment(b.getHorizontalAlignment());
    setHorizontalJustification(b.getHorizontalJustification());
    setVerticalAlignment(b.getVerticalAlignment());
    setVerticalJustification(b.getVerticalJustification());
  }
  public float[][] getLayoutPositions() {
    // An identity transform with antialiasing and fractional metrics on measures the layout in
    // user space, independent of any particular Graphics2D.
    FontRenderContext frc = new FontRenderContext(new AffineTransform(), true, true);
    return getLayoutPositions(getLayouts(frc, (float) bounds.getWidth(), (float) bounds.getHeight(), 0), bounds,
                              hAlignment, vAlignment, vJustification, null);
  }

  /** Returns a shape that covers the text that this textbox draws. */
  public Shape getShape () {
    // The text is wrapped at the box width only; unlike getLayoutPositions() no height limit is
    // passed, so lines beyond the bottom edge still contribute to the shape.
    TextLayout[] layouts = getLayouts(getFontRenderContext(), getAttributedString(), (float)bounds.getWidth(), 1);
    float[][] positions = getLayoutPositions(layouts, bounds, getHorizontalAlignment(),
                                             getVerticalAlignment(),
                                             getVerticalJustification(), null);

    AffineTransform t = new AffineTransform();
    // Even-odd winding keeps the holes inside glyphs such as "o" open when the outlines are merged
    // into one path.
    GeneralPath p = new GeneralPath(GeneralPath.WIND_EVEN_ODD);
    // Each line's outline is translated to its laid-out position; the baseline sits one ascent
    // below the line's top.
    for (int i = 0; i < layouts.length; i++) {
      // Leading is added for every line except the first, so the first baseline sits exactly one
      // ascent below its position.
      float leading = (float)0.0;
      if (i != 0)
        leading = layouts[i].getLeading();
      t.setToTranslation(positions[i][0],
                         positions[i][1] + layouts[i].getAscent() + leading);
      Shape s = layouts[i].getOutline(t);
      // false keeps each glyph outline a separate subpath instead of joining it to the previous
      // one.
      p.append(s,false);
    }

    return p;
  }

  /** Specifies how this TextBox should be justified and aligned.

      @param alignment One of StyleContants.ALIGN_CENTER,
                       StyleConstants.ALIGN_LEFT,
                       StyleConstants.ALIGN_RIGHT,
                       or StyleConstants.ALIGN_JUSTIFIED.
      @return true iff the alignment is different from the current
              alignment.
   */
  public boolean setAlignment(int alignment) {
    synchronized (lock) {
      if (locked) return false;
      // Both this conditional call and the unconditional one below run, so the cache is always
      // cleared, even when the method returns false.
      if (justification != 0.0f || (alignment != StyleConstants.ALIGN_LEFT && alignment != StyleConstants.ALIGN_CENTER && alignment != StyleConstants.ALIGN_RIGHT))
        clearCache();

      clearCache();

      if (alignment == StyleConstants.ALIGN_CENTER) {
        // Float comparisons use a 0.001 tolerance, so a value such as 0.5004 already counts as
        // centered and returns false without change.
        if (Math.abs(hAlignment-(float)0.5) < 0.001 && justification < 0.001)
          return false;
        setHorizontalAlignment((float)0.5);
        setHorizontalJustification((float)0.0);
        return true;
      } else if (alignment == StyleConstants.ALIGN_LEFT) {
        if (hAlignment < 0.001 && justification < 0.001)
          return false;
        setHorizontalAlignment((float)0.0);
        setHorizontalJustification((float)0.0);
        return true;
      } else if (alignment == StyleConstants.ALIGN_RIGHT) {
        if (hAlignment > 0.999  && justification < 0.001)
          return false;
        setHorizontalAlignment((float)1.0);
        setHorizontalJustification((float)0.0);
        return true;
      } else if (alignment == StyleConstants.ALIGN_JUSTIFIED) {
        // Justified returns false only when justification is already near 1, whatever the
        // horizontal alignment is.
        if (justification > 0.999)
          return false;
        // Full justification resets the horizontal alignment to 0, which any partial alignment
        // left behind would otherwise skew.
        setHorizontalAlignment((float)0.0);
        setHorizontalJustification((float)1.0);
        return true;
      } else
        throw new IllegalArgumentException("Illegal attempt to set the " +
                                           "alignment to "+ alignment +
                                           ".  The alignment should be " +
                                           "StyleContants.ALIGN_CENTER (" +
                                           StyleConstants.ALIGN_CENTER +
                                           "), StyleConstants.ALIGN_LEFT (" +
                                           StyleConstants.ALIGN_LEFT +
                                           "), StyleConstants.ALIGN_RIGHT (" +
                                           StyleConstants.ALIGN_RIGHT +
                                           "), or StyleConstants.ALIGN_JUSTIFIED (" +
                                           StyleConstants.ALIGN_JUSTIFIED +
                                           ").");
    }
  }

  /** Returns the alignment of this textbox.  Alignment options are
      specified by one of { StyleContants.ALIGN_CENTER,
      StyleConstants.ALIGN_LEFT, StyleConstants.ALIGN_RIGHT,
      StyleConstants.ALIGN_JUSTIFIED }.

      @throws IllegalStateException if the alignment of this text box
      cannot be expressed as a StyleConstants constant.  For
      instance, if it is partially justified and partially centered */
  public int getAlignment() throws IllegalStateException {
    synchronized (lock) {
      // Only an exact 1.0 counts as justified here, whereas setAlignment treats anything above
      // 0.999 as already justified.
      if (justification == 1.0)
        return StyleConstants.ALIGN_JUSTIFIED;

      if (justification != 0.0f)
        throw new IllegalStateException("This text box's alignment cannot " +
                                        "be expressed in terms of \"center\", " +
                                        "\"left\", \"right\" or \"justified\". " +
                                        " It is only partially justified.");
      // A wider 0.1 tolerance applies here, so 0.08 reads as left and 0.45 as center; values such
      // as 0.25 or 0.75 fall through to the exceptions below.
      if (Math.abs(hAlignment-0.0f) < 0.1)
        return StyleConstants.ALIGN_LEFT;

      if (Math.abs(hAlignment-0.5) < 0.1)
        return StyleConstants.ALIGN_CENTER;

      if (Math.abs(hAlignment-1.0f) < 0.1)
        return StyleConstants.ALIGN_RIGHT;

      if (hAlignment < 0.5)
        throw new IllegalStateException("This text box's alignment cannot "+
                                        "be expressed in terms of \"center\", "+
                                        "\"left\", \"right\" or \"justified\". "+
                                        " It is between a left and center alignment.");
      else
        throw new IllegalStateException("This text box's alignment cannot "+
                                        "be expressed in terms of \"center\", "+
                                        "\"left\", \"right\" or \"justified\". "+
                                        " It is between a center and right alignment.");
    }
  }

  /** Returns the horizontal alignment of this text box. */
  public float getHorizontalAlignment() {
    synchronized (lock) {
      return hAlignment;
    }
  }

  /** Sets the horizontal alignment of this text box, between 0 (left-aligned)
      and 1 (right-aligned).
   */
  public void setHorizontalAlignment(float a) {
    // A locked box silently ignores the change; the range check then rejects values outside 0..1
    // before the field is written.
    if (locked) return;
    if (a < 0 || a > 1)
      throw new IllegalArgumentException("The horizontal alignment of a TextBox must be between 0 (left-aligned) and 1 (right-aligned).  Illegal call to setHorizontalAlignment("+a+")");
    synchronized (lock) {
      hAlignment = a;
    }
  }

  /** Returns the horizontal justification of this text box.  0 indicates no
      justification, and 1 indicates full justification.
  */
  public float getHorizontalJustification() {
    synchronized (lock) {
      return getJustification();
    }
  }

  /** Sets the horizontal justification.  */
  public void setHorizontalJustification(float j) {
    if (locked) return;
    if (j < 0 || j > 1)
      throw new IllegalArgumentException("The horizontal justification of a TextBox must be between 0 (not-justified) and 1 (fully-justified).  Illegal call to setHorizontalJustification("+j+")");
    synchronized (lock) {
      setJustification(j);
    }
  }

  /** Returns the vertical justification of this text box.  0 indicates that
      no white-space is inserted between lines.  A value of 1 indicates maximum
      white-space between lines.
  */
  public float getVerticalJustification() {
    synchronized (lock) {
      return vJustification;
    }
  }

  /** Sets the vertical justification.
      A value of 0 indicates no additional white-space is inserted between
      lines.  A value of 1 indicates `maximum' white-space.
  */
  public void setVerticalJustification(float j) {
    if (locked) return;
    if (j < 0 || j > 1)
      throw new IllegalArgumentException("The vertical justification of a TextBox must be between 0 (no spacing) and 1 (maximum spacing).  Illegal call to setVerticalJustification("+j+")");
    synchronized (lock) {
      vJustification = j;
    }
  }

  /** Returns the vertical alignment of this textbox.  The alignment of
      0 aligns the text at the top of the bounding box and is the default.
      A value of 1 aligns the text at the bottom edge of the bounding box.
      A value of 0.5 results in a vertical center alignment. */
  public float getVerticalAlignment() {
    synchronized (lock) {
      return vAlignment;
    }
  }

  /** See getVerticalAlignment().  */
  public void setVerticalAlignment(float a) {
    if (locked) return;
    if (a < 0 || a > 1)
      throw new IllegalArgumentException("The vertical alignment of a TextBox must be between 0 (top) and 1 (bottom).  Illegal call to setVerticalAlignment("+a+")");
    synchronized (lock) {
      vAlignment = a;
    }
  }

  /** Return true if the text boxes are equal according to the superclass
      and also have the same alignments and vertical justification. */
  public boolean equals(Object obj){
    synchronized (lock) {
      // The superclass check runs first, so two boxes differing only in inherited state are
      // unequal before the alignment fields are compared.
      if (!(super.equals(obj)))
        return false;

      if (obj==this)
        return true;

      if (!(obj instanceof AlignedTextBox))
        return false;

      AlignedTextBox b = (AlignedTextBox) obj;

      // Exact float comparison: 0.5f and 0.5001f make the boxes unequal.
      if (b.hAlignment != hAlignment)
        return false;

      if (b.vAlignment != vAlignment)
        return false;

      if (b.vJustification != vJustification)
        return false;

      return true;
    }
  }

  /** Returns the width of the text box.  The text is not wrapped at all. */
  public float getWidth(Graphics2D g) {
    return getWidth(g.getFontRenderContext());
  }

  /**
   * Evaluated once per instance when it is created: 1 when OSTricks reports Tiger or later,
   * otherwise 0.
   */
  float widthAdjustment = (OSTricks.usingTigerOrLater) ? 1 : 0;
  /** Returns the width of the text box.  The text is not wrapped at all.
      On Java 1.5 or later one extra unit is added to the width.
  */
  public float getWidth(FontRenderContext frc) {
    // Float.MAX_VALUE as the wrap width means no line is broken; the adjustment is added after
    // measurement.
    return getWidth(frc, Float.MAX_VALUE) + widthAdjustment;
  }

  /** Returns the width of the text box if it is wrapped with the given maximum width.
   */
  public float getWidth(Graphics2D g, float maxWidth) {
    synchronized (lock) {
      return getWidth(g.getFontRenderContext(), maxWidth);
    }
  }

  /** Returns the width of the text box if it is wrapped with the given max width.
   */
  public float getWidth(FontRenderContext frc, float maxWidth) {
    synchronized (lock) {
      return getWidth(getLayouts(frc, maxWidth, Float.MAX_VALUE, 0));
    }
  }

  /** Returns hit information about the text nearest to the given point,
      using this text box's alignment and justification.
   */
  public LayoutHitInfo getLayoutHit(Point2D y) {
    return getLayoutHit(y, hAlignment, vAlignment, vJustification);
  }

  protected TextLayout[] getLayouts(FontRenderContext frc, float maxWidth,
                                    float maxHeight,
                                    int includeSelection) {
    // Integer.MAX_VALUE places no limit on the number of lines; only the width and height limits
    // apply.
    return getLayouts(frc, getAttributedString(), maxWidth, Integer.MAX_VALUE, maxHeight,
                      includeSelection);
  }

  /** Returns the height of text box.  The text is not wrapped at all. */
  public float getHeight(FontRenderContext frc) {
    synchronized (lock) {
      return getHeight(getLayouts(frc, Float.MAX_VALUE, Float.MAX_VALUE, 0));
    }
  }

  /** Returns the height of text box.  The text is not wrapped at all. */
  public float getHeight(Graphics2D g) {
    synchronized (lock) {
      return getHeight(getLayouts(g.getFontRenderContext(), Float.MAX_VALUE, Float.MAX_VALUE, 0));
    }
  }

  /** Returns the height of text box. */
  public float getHeight(Graphics2D g, float maxWidth) {
    synchronized (lock) {
      return getHeight(getLayouts(g.getFontRenderContext(), maxWidth, Float.MAX_VALUE, 0));
    }
  }

  /**  Returns the height of text box.  The text is wrapped at the given
   * maximum width. */
  public synchronized float getHeight(FontRenderContext frc, float maxWidth) {
    synchronized (lock) {
      return getHeight(getLayouts(frc, maxWidth, Float.MAX_VALUE, 0));
    }
  }

  /**
   * Negative by default; the value is passed to the drawing and caret code as the hit size for
   * invisible characters.
   */
  float defaultCursorSize = (float)-1.0;

  /** This can be used to set an invisible character's `hit' size as used
   *  for text cursor lay out.
   */
  public void setDefaultCursorSize(float cursorSize) {
    defaultCursorSize = cursorSize;
  }

  /** See setDefaultCursorSize. */
  public float getDefaultCursorSize() {
    return defaultCursorSize;
  }

  /** Draws the text.
      @return Returns the bounding box of the text. */
  public synchronized Rectangle2D draw(Graphics2D g, boolean drawCursor, boolean includeSelection) {
    synchronized (lock) {
      FontRenderContext frc = g.getFontRenderContext();
      // Selection flag passed to super.draw: 2 includes the selection, 1 leaves it out.
      int i = 2;
      if (!includeSelection) i = 1;

      return super.draw(g, getAttributedString(), hAlignment, vJustification,
                        vAlignment, drawCursor, defaultCursorSize, i);
    }
  }

  /** Returns a shape that defines the caret shape at the current position.*/
  public Shape getCaretShape () {
    // The caret follows the second selection end when set, otherwise the first; -1 means there is
    // no caret.
    final int i = (selection1 == -1) ? -1 :
    (selection2 != -1) ? selection2 : selection1;

    // With no selection there is no caret, so no shape is built.
    if (selection1 == -1)
      return null;

    Shape s = TextBox.getCaretShape(getLayouts(0),
                                    (float)bounds.getX(),
                                    (float)bounds.getY(),
                                    (float)bounds.getWidth(),
                                    (float)bounds.getHeight(),
                                    hAlignment,
                                    vJustification,
                                    vAlignment, i,
                                    getAttributedString(),
                                    defaultCursorSize);
    return s;
  }
}
