/*
 * Wraps a single VisualTextBox, always child index 0, in a scroll pane and makes the pane act like
 * the text box. Fill, selection state, text and font calls are forwarded to that box. Background
 * fill settings are kept on both the pane and the box. Deselecting the pane also ends editing in
 * the box. The HTML export writes an absolutely positioned div sized in percentages of the canvas,
 * then the box's own HTML inside it, with navigation links resolved when the canvas belongs to a
 * canvas group.
 */
package com.t4l.visual;

import com.t4l.Cancellable;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.awt.HasFont;
import com.t4l.awt.HasMultipleFills;
import com.t4l.awt.HasSelectionState;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.html.HTMLUtils;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.text.HasAttributedString;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;
import java.io.BufferedWriter;
import java.io.IOException;
import java.text.AttributedString;

class VisualScrollPaneTextBox extends VisualScrollPane implements Fillable,
    BackgroundFillable, HasAttributedString, HasFont, HasMultipleFills, HasSelectionState {

  public Object clone() {
    return new VisualScrollPaneTextBox(this);
  }

  public VisualScrollPaneTextBox(VisualScrollPaneTextBox original) {
    super(original);
  }

  /**
   * Constructor
   *
   * @param child The contained component to stretch into this container.
   */
  public VisualScrollPaneTextBox(VisualTextBox child, boolean showHorizontal, boolean showVertical, Cancellable cancel) {
    // Horizontal scrolling is always off: only showVertical is passed on, whatever showHorizontal
    // holds.
    super(child, false, showVertical, cancel);
    // Calls through super so the child's background state is copied onto the pane without the
    // overrides below writing the same values straight back to the child.
    super.setBackgroundFillActive(child.isBackgroundFillActive());
    super.setBackgroundFill(child.getBackgroundFill());
  }

  /**
   * Constructor
   *
   * @param child The contained component to stretch into this container.
   */
  public VisualScrollPaneTextBox(VisualTextBox child, boolean showVertical, Cancellable cancel) {
    super(child, false, showVertical, cancel);
    super.setBackgroundFillActive(child.isBackgroundFillActive());
    super.setBackgroundFill(child.getBackgroundFill());
  }

  /**
   * Each accessor from here to setFontSize reads or writes only the text box at child index 0.
   */
  public Paint getFill() {
    return ((VisualTextBox) getChildAt(0)).getFill();
  }

  public void setFill(Paint p) {
    ((VisualTextBox) getChildAt(0)).setFill(p);
  }

  public Object getSelectionState() {
    return ((VisualTextBox) getChildAt(0)).getSelectionState();
  }

  public void setSelectionState(Object o) {
    ((VisualTextBox) getChildAt(0)).setSelectionState(o);
  }

  /**
   * Sets the pane and the box together so their background fills stay the same.
   */
  public void setBackgroundFill(Color background) {
    super.setBackgroundFill(background);
    ((VisualTextBox) getChildAt(0)).setBackgroundFill(background);
  }

  public void setBackgroundFillActive(boolean backgroundFill) {
    super.setBackgroundFillActive(backgroundFill);
    ((VisualTextBox) getChildAt(0)).setBackgroundFillActive(backgroundFill);
  }

  public AttributedString getAttributedString() {
    return ((VisualTextBox) getChildAt(0)).getAttributedString();
  }

  public void setAttributedString(AttributedString s) {
    ((VisualTextBox) getChildAt(0)).setAttributedString(s);
  }

  public Font getFont() {
    return ((VisualTextBox) getChildAt(0)).getFont();
  }

  public void setFont(Font font) {
    ((VisualTextBox) getChildAt(0)).setFont(font);
  }

  public void setFontBold(boolean b) {
    ((VisualTextBox) getChildAt(0)).setFontBold(b);
  }

  public void setFontItalic(boolean b) {
    ((VisualTextBox) getChildAt(0)).setFontItalic(b);
  }

  public void setFontName(String s) {
    ((VisualTextBox) getChildAt(0)).setFontName(s);
  }

  public void setFontSize(float f) {
    ((VisualTextBox) getChildAt(0)).setFontSize(f);
  }

  public synchronized void setSelected(boolean b) {
    // On deselection the box leaves editing and its selection is cleared to -1, -1 before the pane
    // itself is deselected.
    if (! b) {
      ((VisualTextBox) getChildAt(0)).setEditing(false);
      ((VisualTextBox) getChildAt(0)).setSelection(-1, -1);
    }
    super.setSelected(b);
  }

  /**
   * Outputs the HTML for this object.
   *
   * @param w      The writer to output to.
   * @param indent The prefix written before each line of html to be output.
   *               This makes it more readable.
   */
  public void exportHTML(BufferedWriter w, String indent,
                         ResourceManager rm, StyleSheetManager ssm,
                         Dimension canvasDisplayDimensions)
      throws IOException {
    String id;
    String css;
    String sourceName;
    VisualCanvas canvas;
    Rectangle2D canvasBounds;
    Rectangle2D b;
    String ptop;
    String pleft;
    String pwidth;
    String pheight;
    VisualTextBox box = (VisualTextBox) getChildAt(0);
    int alignment;
    String textAlign;
    StyledTextBox newCopy;
    b = getBounds();
    //Text that is deleted when editing begins is not exported.
    if (box.isDeleteTextWhenEditingBegins()) {
      // Nothing is written for such a box, not even the wrapping div.
      return;
    }

    id = getName();
    // A null or empty name falls back to a fixed id, which the resource manager then turns into
    // the unique div id.
    if (id == null || id.length() == 0) {
      id = "visualtextbox";
    }

    //append class ID.
    sourceName = rm.addUniqueResource(id, null);
    //divide top, left, width, and height by dimensions
    canvas = getCanvas();
    canvasBounds = canvas.getBounds();
    // Each bound becomes a percentage of the canvas size; for example, y 150 on a canvas 600 high
    // gives 25 for top.
    ptop = HTMLUtils.formatDouble((b.getY() / canvasBounds.getHeight()) * 100.0);
    pleft = HTMLUtils.formatDouble((b.getX() / canvasBounds.getWidth()) * 100.0);
    pwidth = HTMLUtils.formatDouble((b.getWidth() / canvasBounds.getWidth()) * 100.0);
    pheight = HTMLUtils.formatDouble((b.getHeight() / canvasBounds.getHeight()) * 100.0);
    //get background color for scroll pane?
    if (isBackgroundFillActive()) {
      Paint temp = getBackgroundFill();
      // The background fill must be a Color here, because the hex conversion takes a Color.
      String q = MiscAWT.RGBtoHex((Color) temp);
      css = " background-color:#" + q + ";";
    } else {
      css = "";
    }
    //prepend overflow:
    if (isVerticalScrollBarVisible()) {
      // Overflow is put before any background, so a filled, scrolling box starts " overflow: auto;
      // background-color:#...;".
      css = " overflow: auto;" + css;
    } else {
      css = " overflow: hidden;" + css;
    }
    //alignment: 1 = center, 3 = justify, 2 = right, otherwise left.
    textAlign = "left";
    alignment = box.getAlignment();
    if (alignment == javax.swing.text.StyleConstants.ALIGN_CENTER) {
      textAlign = "center";
    } else if (alignment == javax.swing.text.StyleConstants.ALIGN_JUSTIFIED) {
      textAlign = "justify";
    } else if (alignment == javax.swing.text.StyleConstants.ALIGN_RIGHT) {
      textAlign = "right";
    }
    // The opening quote is added only now, and the closing quote is added after the height, so css
    // ends as one complete quoted style value.
    css = "\"" + css;
    css += " text-align: " + textAlign + " ;";
    css += " position:absolute; ";
    css += "top:" + ptop;
    css += "%; ";
    css += "left:" + pleft;
    css += "%; ";
    css += "width:" + pwidth;
    css += "%; ";
    css += "height:" + pheight;
    css += "%;";
    css += "\"";

    w.write("\n");
    //write scroll pane.
    w.write(indent + "<div id=\"" + sourceName + "\" style=" + css + ">" + "\n");
    //write text box inside scroll pane.
    box.resolveLinkIDs();
    // Navigation links are resolved on a clone rather than on the box's own styled text box.
    newCopy = (StyledTextBox) box.textBox.clone();
    VisualCanvasGroup group = null;
    // Only a canvas whose parent is a canvas group gets navigation links resolved; otherwise the
    // copy is exported as it is.
    if (canvas.getParent() instanceof VisualCanvasGroup) {
      group = (VisualCanvasGroup) canvas.getParent();
    }
    if (group != null) {
      newCopy.resolveNavigationLinks(group, canvas);
    }
    // The text box's HTML goes inside the div, which is closed right after it.
    newCopy.exportHTML(w, indent, ssm, rm);
    w.write(indent + "</div>\n");
    w.write("\n");
  }
}
