/*
 * Wraps a StyledTextBox as a VisualMember. The text box holds the text, its attributes, the
 * selection and an untransformed bounds rectangle, while this class keeps the member's stored
 * values, lock flag, transform and cache state in step with it. Editing calls act on the current
 * selection, or on the whole text when both selection ends are -1. Each one then invalidates
 * cached images of this member and of an enclosing VisualScrollPane. Saving, whether as XML or by
 * Java serialization, moves paints, non-opaque colors and hyperlinks out of the document into
 * TextRun records, and loading applies those runs again after the document is restored.
 */
package com.t4l.visual;

import com.t4l.awt.AffineTransformUtils;
import com.t4l.awt.BackgroundFillable;
import com.t4l.awt.Fillable;
import com.t4l.awt.Flippable;
import com.t4l.awt.HasSelectionState;
import com.t4l.awt.MiscAWT;
import com.t4l.awt.StyledTextBox;
import com.t4l.html.HTMLUtils;
import com.t4l.html.Links;
import com.t4l.html.StyleSheetManager;
import com.t4l.io.ResourceManager;
import com.t4l.io.TempFileResourceManager;
import com.t4l.job.JobManager;
import com.t4l.math.Equations;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLSerializable;
import com.t4l.xml.XMLTag;
import com.t4l.xml.XMLUtils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.AttributedString;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.text.AttributeSet;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Converter class between StyledTextBox and VisualMember
 */
public class VisualTextBox extends VisualMember implements Fillable, BackgroundFillable,
                                          com.t4l.text.HasAttributedString, com.t4l.awt.HasFont,
                                          com.t4l.awt.HasMultipleFills, Serializable, Flippable, HasSelectionState
{
  /**
   * Delegates to the text box, which collects the links of the given class found in the text.
   */
  public Object[] getLinks(Class c)
  {
    return textBox.getLinks(c);
  }

  public boolean isDeleteTextWhenEditingBegins()
  {
    return textBox.isDeleteTextWhenEditingBegins();
  }

  public boolean canAcceptChild(javax.swing.tree.TreeNode n)
  {
    return false;
  }

  public boolean getAllowsChildren()
  {
    return false;
  }

  /**
   * The selection state is the int array from getSelection, with the selection start and end.
   */
  public Object getSelectionState()
  {
    return getSelection();
  }

  public void setSelectionState(Object obj)
  {
    // Expects the same shape getSelectionState returns: an int array with at least two entries;
    // any other object fails the cast.
    int[] i = (int[])obj;
    setSelection(i[0],i[1]);
  }

  public Shape getCaretShape() { return textBox.getCaretShape(); }

  /**
   * Locked members ignore the flip. Three corners of the bounds (top-left, top-right, bottom-left)
   * are mirrored inside the given rectangle, and the three point pairs fix one affine map.
   * transform() then applies it, and it may move any change of size into the text box bounds.
   */
  public void flipHorizontal(Rectangle2D bounds)
  {
    if (isLocked())
      return;

    Rectangle2D myBounds = getBounds();

    Point2D oldP1 = new Point2D.Double(myBounds.getX(),myBounds.getY());
    Point2D oldP2 = new Point2D.Double(myBounds.getX()
                                       +myBounds.getWidth(),myBounds.getY());
    Point2D oldP3 = new Point2D.Double(myBounds.getX(),
                                       myBounds.getY()
                                       +myBounds.getHeight());

    Point2D newP1 = MiscAWT.flipHorizontal(oldP1,bounds);
    Point2D newP2 = MiscAWT.flipHorizontal(oldP2,bounds);
    Point2D newP3 = MiscAWT.flipHorizontal(oldP3,bounds);

    transform(AffineTransformUtils.createTransform(oldP1,oldP2,oldP3,
                                                   newP1,newP2,newP3));
  }

  /**
   * Returns the appropriate cursor if the mouse is over a link, and returns null otherwise.
   */
  public Cursor getCursor(Point2D p)
  {
    // An empty-string link counts as no link, because setLink stores "" when a link is cleared.
    Object link = getLink(p);

    if (link == null || link.equals(""))
      return null;
    else
      return Links.getLinksCursor();
  }

  /**
   * Returns the link at a particular point or null.  The point
   * p should be specified in global coordinates.
   */
  public Object getLink(Point2D p)
  {
    try
    {
      // Hyperlinks are located in the text box's untransformed space, so the global point is first
      // mapped through the inverse of the member transform.
      p = getTransform().createInverse().transform(p,null);
      Object obj = textBox.getHyperlink(p);

      // A numeric link is an object ID, as written by TextRun.encode, and is resolved back to the
      // node through the root, which must be a VectorSelectableNode.
      if (obj instanceof Number)
        return ((VectorSelectableNode)getRoot()).getObjectID(((Number)obj).longValue());
      else
        return obj;
    }
    catch (java.awt.geom.NoninvertibleTransformException ex)
    {
      // A non-invertible transform, such as one with zero scale, ends up as an unchecked
      // RuntimeException that carries only the message.
      throw new RuntimeException(ex.getMessage());
    }
  }

  /**
   * Classifies whatever getLink finds at the point; a point with no link passes null to
   * Links.getLinkType.
   */
  public String getLinkType(Point2D p)
  {
    return Links.getLinkType(getLink(p));
  }

  /**
   * Mirrors flipHorizontal: the same three corners are flipped vertically inside the given
   * rectangle and applied through transform().
   */
  public void flipVertical(Rectangle2D bounds)
  {
    if (isLocked())
      return;

    Rectangle2D myBounds = getBounds();

    Point2D oldP1 = new Point2D.Double(myBounds.getX(),myBounds.getY());
    Point2D oldP2 = new Point2D.Double(myBounds.getX()
                                       +myBounds.getWidth(),myBounds.getY());
    Point2D oldP3 = new Point2D.Double(myBounds.getX(),
                                       myBounds.getY()
                                       +myBounds.getHeight());

    Point2D newP1 = MiscAWT.flipVertical(oldP1,bounds);
    Point2D newP2 = MiscAWT.flipVertical(oldP2,bounds);
    Point2D newP3 = MiscAWT.flipVertical(oldP3,bounds);

    transform(AffineTransformUtils.createTransform(oldP1,oldP2,oldP3,
                                                   newP1,newP2,newP3));
  }

  /**
   * Writes in a fixed order: the text box, then the run vector, then the superclass data;
   * readObject reads back in exactly that order. stripPaintRuns edits the document returned by
   * createDocument. That document is then set on box2, a separate StyledTextBox built from
   * textBox, and box2 is what gets written.
   */
  private void writeObject(java.io.ObjectOutputStream out) throws IOException
  {
    DefaultStyledDocument document = textBox.createDocument(false);
    Vector v = stripPaintRuns(document);

    StyledTextBox box2 = new StyledTextBox(textBox);
    box2.setDocument(document);

    out.writeObject(box2);
    out.writeObject(v);
    super.writeObjectData(out);
  }

  private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
  {
    // defaultReadObject is never called and field initializers do not run during deserialization,
    // so drawCursor and fill are given their defaults here by hand.
    drawCursor = true;
    fill       = Color.black;

    textBox = (StyledTextBox)in.readObject();

    Vector v = (Vector)in.readObject();

    // Each stored run puts its paint or link back onto the restored document, undoing the
    // stripping done in writeObject.
    for (int i = 0; i < v.size(); i++)
    {
      ((TextRun)v.get(i)).restore(textBox);
    }

    super.readObjectData(in);
  }

  /**
   * Property key whose value is the untransformed rectangle; setValue also copies it into
   * textBox.bounds.
   */
  public static final String RECTANGLE_KEY         = "rectangle";
  public static final String BACKGROUND_KEY        = "background";
  public static final String BACKGROUND_ACTIVE_KEY = "background_active";

  /**
   * A missing value means the background fill is inactive.
   */
  public boolean isBackgroundFillActive()
  {
    Boolean b = (Boolean)getValue(VisualTextBox.BACKGROUND_ACTIVE_KEY);

    if (b == null)
      return false;
    else
      return b.booleanValue();
  }

  /**
   * Locked members keep their current setting.
   */
  public void setBackgroundFillActive(boolean b)
  {
    if (isLocked())
      return;

    setValue(VisualTextBox.BACKGROUND_ACTIVE_KEY,new Boolean(b));
  }

  /**
   * Only consulted when the rendering hints ask for controls to be drawn; otherwise the caret is
   * never drawn.
   */
  public boolean drawCursor = true;

  /**
   * The last paint given to setFill; getFill falls back to it when the text attributes carry no
   * Foreground.
   */
  Paint fill = Color.black;

  /**
   * The delegate that does the text layout, editing and drawing; its bounds field is the member's
   * untransformed rectangle.
   */
  protected StyledTextBox textBox = new StyledTextBox();

  /**
   * Static and shared by every instance. It holds one key per resource manager (class name plus
   * ID), so each export that uses a manager prints the explanatory run comment once.
   */
  private static Vector explainedRunsYetList = new Vector();

  /**
   * Holds the text length at the time of the last XML save, so the loader can detect one extra
   * trailing character.
   */
  public static final String SAVED_TEXT_LENGTH_KEY = "saved_text_length_key";

  public DefaultStyledDocument createDocument(boolean removeFloats)
  {
    return textBox.createDocument(removeFloats);
  }

  public void setAttributedString(AttributedString s)
  {
    textBox.setAttributedString(s);
  }

  public String getText()
  {
    return textBox.getText();
  }

  /**
   * Height is the text's laid-out height at the given width, but never less than the requested
   * height. When the text ends in a line break, one font size is added so the final empty line
   * fits. Example: width 300, layout height 80, pane height 100, text ending in "\n" with a
   * 24-point font gives bounds (0,0,300,124).
   */
  public void resizeToScrollingPane(double width, double height)
  {
    double preferredHeight = textBox.getHeight(textBox.getFontRenderContext(),(float)width);

    if (preferredHeight < height)
      preferredHeight = height;

    float extra = 0;

    String s = getText();

    if (s.length() > 0)
    {
      char c = s.charAt(s.length()-1);

      if (c == '\n' || c == '\r' || c == '\r')
        extra += getFont().getSize2D();
    }

    // The box is always placed at the origin; only its size follows the pane.
    setBounds(new Rectangle2D.Double(0,0,width,preferredHeight+extra));
  }

  /**
   * Load sequence: check for cancellation, fill the stored values from the tag, unlock so setters
   * take effect, restore the document and bounds, apply the runs, set the alignment, trim a
   * phantom trailing character, set up placeholder text, then restore the lock and check for
   * cancellation again.
   */
  public VisualTextBox(XMLTag                    tag,
                       Hashtable                 resources,
                       com.t4l.Cancellable       cancellable)
  {
    this();

    if (cancellable != null && cancellable.isCancelled())
      throw new com.t4l.UserCancelledException();

    loadKeys(tag,resources);

    boolean wasLocked = isLocked();

    setLocked(false);

    textBox.setDocument((Document)getValue("text"));
    // Assigns the stored rectangle directly, since the text box must have bounds before the runs
    // and edits below.
    textBox.bounds = (Rectangle2D)getValue(VisualTextBox.RECTANGLE_KEY);

    for (int i = 0; i < tag.getTagCount(); i++)
    {
      XMLTag child = tag.getTag(i);

      // Only child tags named run are handled here. Each is turned into a TextRun and applied by
      // its type.
      if (child.getName().equalsIgnoreCase("run"))
      {
        TextRun run = new TextRun(child,resources);

        // Run types match the attribute names case-insensitively. Foreground runs fill the fourth
        // argument of setAttributes, Background the third and Hyperlink the last, with every other
        // position null and -1 in the size slot, the same pattern used throughout this class.
        // Unknown types are reported on stderr and skipped.
        if (run.type.equalsIgnoreCase(javax.swing.text.StyleConstants.Foreground.toString()))
          textBox.setAttributes(run.startOffset,
                                run.endOffset,
                                null,
                                run.paint,
                                null                                   ,
                                -1,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null);
        else if (run.type.equalsIgnoreCase(javax.swing.text.StyleConstants.Background.toString()))
          textBox.setAttributes(run.startOffset,
                                run.endOffset,
                                run.paint,
                                null,
                                null                                   ,
                                -1,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null);
        else if (run.type.equalsIgnoreCase(BasicElement.Hyperlink.toString()))
          textBox.setAttributes(run.startOffset,
                                run.endOffset,
                                null,
                                null,
                                null,
                                -1,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                null,
                                run.link);
        else
          System.err.println("Illegal attempt to set an unknown attribute \""+run.type+"\" in a run of text.  Run types should be \""+javax.swing.text.StyleConstants.Foreground+"\" or \""+javax.swing.text.StyleConstants.Background+"\".");
      }
    }


    // Only the first letter decides, case-insensitively, so "Center" and "centered" both center. A
    // value starting with any other letter leaves the alignment unchanged.
    String s = (String)getValue("alignment");

    if (s != null)
    {
      s = s.toLowerCase();

      if (s.startsWith("l"))
        textBox.setAlignment(javax.swing.text.StyleConstants.ALIGN_LEFT);
      else if (s.startsWith("c"))
        textBox.setAlignment(javax.swing.text.StyleConstants.ALIGN_CENTER);
      else if (s.startsWith("j"))
        textBox.setAlignment(javax.swing.text.StyleConstants.ALIGN_JUSTIFIED);
      else if (s.startsWith("r"))
        textBox.setAlignment(javax.swing.text.StyleConstants.ALIGN_RIGHT);
    }

    // Trimming happens only when the loaded text is exactly one character longer than the saved
    // length. Example: saved 10, loaded 11 gives one pass. Each pass puts the selection at the end
    // and calls delete() until the lengths match.
    int stl = getSavedTextLength();
    int gtl = getTextLength();

    if (gtl == stl+1)
    {
      //Remove the trailing character beyond the saved text length.

      String s2 = (String)getTransientValue("shadow image path");

      while (getSavedTextLength() != getTextLength())
      {
        setSelection(getTextLength(),-1);
        delete();
      }

      if (s2 != null)
        setTransientValue("shadow image path",s2);
    }

    // Clearing both ends to -1 makes the later attribute setters act on the whole text.
    setSelection(-1,-1);

    // Written by outputXML. When present, editing is ended and the delete-on-edit flag is
    // restored. When true, the text is replaced by the "newTextBoxText" string, and the attributes
    // captured before the delete are applied over the whole placeholder.
    Boolean b = (Boolean)getValue("automatic_text_deletion");

    if (b != null)
    {
      textBox.setEditing(false);
      textBox.setDeleteTextWhenEditingBegins(b.booleanValue());

      if (b.booleanValue())
      {
        s = strings.get("newTextBoxText");

        AttributeSet attributes = textBox.getAttributes();

        textBox.delete(0,textBox.getTextLength());
        textBox.insert(s);
        textBox.setAttributes(0,textBox.getTextLength(),attributes);
      }
    }

    setLocked(wasLocked);

    if (cancellable != null && cancellable.isCancelled())
      throw new com.t4l.UserCancelledException();
  }

  /**
   * Files without the key report the current length, so the constructor's trimming step never runs
   * for them.
   */
  protected int getSavedTextLength()
  {
    Number n = (Number)getValue(SAVED_TEXT_LENGTH_KEY);

    if (n == null)
      return getTextLength();

    return n.intValue();
  }

  /**
   * Called by outputXML just before the values are written.
   */
  protected void setSavedTextLength(int i)
  {
    //Stored so that a phantom trailing character can be removed when loading.

    setValue(SAVED_TEXT_LENGTH_KEY,new Integer(i));
  }

  /**
   * The XML type name used for this member.
   */
  public synchronized String getXMLObjectType()
  {
    return "text";
  }

  /**
   * One attribute span from startOffset to endOffset. type names the attribute it came from
   * (Foreground, Background or Hyperlink), and paint or link holds the value that was taken out of
   * the document.
   */
  class TextRun implements XMLSerializable, java.io.Serializable
  {
    int    startOffset;
    int    endOffset;
    Paint  paint;
    String type;
    Object link;

    /**
     * The paint is written as XML text produced with a fresh TempFileResourceManager. The manager
     * is written before that text so readObject can decode the paint against the manager's table.
     * The link goes through encode, so node links travel as IDs.
     */
    private void writeObject(java.io.ObjectOutputStream out) throws IOException
    {
      out.writeInt(startOffset);
      out.writeInt(endOffset);
      out.writeObject(type);

      TempFileResourceManager rm = new TempFileResourceManager();
      String s = XMLUtils.encode(paint,rm);

      out.writeObject(rm);
      out.writeObject(s);
      out.writeObject(encode(link));
    }

    /**
     * Replaces a node with its Long ID; getLink and getLink(Point2D) turn numbers back into nodes
     * through the root. Any other object is returned unchanged.
     */
    private Object encode(Object obj)
    {
      if (obj instanceof VectorSelectableNode)
        return new Long(((VectorSelectableNode)obj).getID());
      else
        return obj;
    }

    private void readObject(java.io.ObjectInputStream in) throws IOException, ClassNotFoundException
    {
      startOffset = in.readInt();
      endOffset   = in.readInt();
      type        = (String)in.readObject();

      TempFileResourceManager rm = (TempFileResourceManager)in.readObject();
      String s = ((String)in.readObject()).trim();

      // The paint text is read as one XML element. The type is taken between the leading character
      // and the first '>', and the body between that '>' and the last '<'; for "<tag>body</tag>"
      // this yields type "tag" and body "body".
      String xmlType = s.substring(1,s.indexOf(">"));

      s = s.substring(s.indexOf(">")+1);
      s = s.substring(0,s.lastIndexOf("<"));

      paint = (Paint)XMLUtils.decode(xmlType,s,rm.getTable());
      link  = in.readObject();
    }

    /**
     * A Background run sets the background slot; every other type, including Hyperlink, sets the
     * foreground slot with the run's paint. The link is passed for every type.
     */
    public void restore(StyledTextBox tb)
    {
      if (type != null && type.equalsIgnoreCase(javax.swing.text.StyleConstants.Background.toString()))
        tb.setAttributes(startOffset,endOffset,paint,null,null,-1,null,null,null,null,null,null,null,link);
      else
        tb.setAttributes(startOffset,endOffset,null,paint,null,-1,null,null,null,null,null,null,null,link);
    }

    /**
     * The start and end keys are required, and a missing one fails with a NullPointerException;
     * type, paint and link may be absent and stay null.
     */
    public TextRun(XMLTag tag, Hashtable resources)
    {
      Hashtable properties = new Hashtable();

      VisualTextBox.loadKeys(tag,resources,properties);

      startOffset = ((Number)properties.get("start")).intValue();
      endOffset = ((Number)properties.get("end")).intValue();
      type = (String)properties.get("type");
      paint = (Paint)properties.get("paint");
      link  = properties.get("link");
    }

    public TextRun(int startOffset, int endOffset, Paint paint, String type, Object link)
    {
      this.startOffset = startOffset;
      this.endOffset   = endOffset;
      this.type        = type;
      this.paint       = paint;
      this.link        = link;
    }

    public String toString()
    {
      return "PaintRun[" +
        "startOffset=" + startOffset +
        " endOffset=" + endOffset +
        " type=" + type +
        " paint=" + paint +
        " link="  + link +
        "]";
    }

    /**
     * Runs with an empty-string link and no paint are skipped. Paint and link keys are written
     * only when present, and the link goes through encode first.
     */
    public void outputXML(PrintStream out, String offset, ResourceManager rm)
    {
      if (link != null && link.equals("") && paint == null)
        return;

      // Keyed by manager class and ID, so the comment below appears once for each resource manager
      // in use.
      String key = rm.getClass().getName()+" "+rm.getID();

      if (explainedRunsYetList.contains(key) == false)
      {
        out.println(offset+"<!-- Runs are used to support gradients, complicated fills, and hyperlinks in text objects, because the RTF encoder used doesn't support them. -->");

        explainedRunsYetList.add(key);
      }

      out.println(offset+"<run>");
      out.println(offset+"\t<key>start</key>");
      out.println(offset+"\t<number>"+startOffset+"</number>");
      out.println(offset+"\t<key>end</key>");
      out.println(offset+"\t<number>"+endOffset+"</number>");
      out.println(offset+"\t<key>type</key>");
      out.println(offset+"\t<string>"+type+"</string>");
      if (paint != null)
      {
        out.println(offset+"\t<key>paint</key>");
        out.println(offset+"\t"+XMLUtils.encode(paint,rm));
      }
      if (link != null && !link.equals(""))
      {
        out.println(offset+"\t<key>link</key>");
        out.println(offset+"\t"+XMLUtils.encode(encode(link),rm));
      }
      out.println(offset+"</run>");
    }
  }

  /**
   * Does nothing: the fill lives in text attributes, which carry no position to shift.
   */
  public void translateFill(double dx, double dy)
  { }

  /**
   * Walks every paragraph and every element inside it. A Foreground or Background value that is
   * not a fully opaque Color is recorded as a run; only non-Color paints are also removed from the
   * document, so translucent Colors are recorded and kept. Hyperlinks are always recorded and
   * removed. Example: an element at 5..12 with a gradient foreground yields run
   * (5,12,gradient,foreground) and loses its Foreground; an opaque Color yields nothing.
   */
  private synchronized Vector stripPaintRuns(DefaultStyledDocument doc)
  {
    Vector v    = new Vector();
    Element root = doc.getDefaultRootElement();

    for (int i = 0; i < root.getElementCount(); i++)
    {
      Element paragraph = root.getElement(i);

      for (int j = 0; j < paragraph.getElementCount(); j++)
      {
        Element e = paragraph.getElement(j);
        AttributeSet s1 = e.getAttributes();
        // s2 keeps the original set so a change can be detected by identity at the end.
        AttributeSet s2 = s1;

        if (s1.isDefined(javax.swing.text.StyleConstants.Foreground))
        {
          Object obj = s1.getAttribute(javax.swing.text.StyleConstants.Foreground);

          if (obj instanceof Color && ((Color)obj).getAlpha() == 255)
          { }          //Do nothing
          else
          {            //Strip off the value
            if (obj instanceof Color == false)
            {
              //We have to strip off the paint, because RTFEncoder does not
              //understand Paints
              MutableAttributeSet m = new SimpleAttributeSet();

              m.addAttributes(s1);
              m.removeAttribute(javax.swing.text.StyleConstants.Foreground);

              s1 = m;
            }

            v.add(new TextRun(e.getStartOffset(),
                              e.getEndOffset(),
                              (Paint)obj,
                              javax.swing.text.StyleConstants.Foreground.toString(),
                              null));
          }
        }

        if (s1.isDefined(javax.swing.text.StyleConstants.Background))
        {
          Object obj = s1.getAttribute(javax.swing.text.StyleConstants.Background);

          if (obj instanceof Color && ((Color)obj).getAlpha() == 255)
          { }          //Do nothing
          else
          {            //Strip off the value
            if (obj instanceof Color == false)
            {
              //We have to strip off the paint, because RTFEncoder does not
              //understand Paints
              MutableAttributeSet m = new SimpleAttributeSet();

              m.addAttributes(s1);
              m.removeAttribute(javax.swing.text.StyleConstants.Background);

              s1 = m;
            }

            v.add(new TextRun(e.getStartOffset(),
                              e.getEndOffset(),
                              (Paint)obj,
                              javax.swing.text.StyleConstants.Background.toString(),
                              null));
          }
        }

        if (s1.isDefined(BasicElement.Hyperlink))
        {
          Object obj = s1.getAttribute(BasicElement.Hyperlink);

          //Strip off the value

          MutableAttributeSet m = new SimpleAttributeSet();

          m.addAttributes(s1);
          m.removeAttribute(BasicElement.Hyperlink);

          s1 = m;

          v.add(new TextRun(e.getStartOffset(),
                            e.getEndOffset(),
                            null                       ,
                            BasicElement.Hyperlink.toString(),
                            obj));
        }

        // Replace mode is needed so that the removed keys actually disappear rather than being
        // merged back from the old attributes.
        if (s1 != s2)
          doc.setCharacterAttributes(e.getStartOffset(),
                                     e.getEndOffset()-e.getStartOffset(),
                                     s1,
                                     true);
      }
    }

    return v;
  }

  /**
   * Records the delete-on-edit flag, then unlocks so setBounds and the other setters take effect.
   * It stores the text box bounds, the text length, an alignment word and the stripped document,
   * restores the lock, and writes the member. The runs come last; the XML constructor reads them
   * back from child tags named run.
   */
  public synchronized void outputXML(PrintStream out, String offset, ResourceManager rm)
  {
    boolean wasLocked = isLocked();

    //Stored so that the placeholder text is restored when loading.
    setValue("automatic_text_deletion",new Boolean(isDeleteTextWhenEditingBegins()));

    setLocked(false);

    DefaultStyledDocument doc = textBox.createDocument(false);
    Vector runs = stripPaintRuns(doc);

    //Be sure to put the bounds of the actual text box in as the
    //bounds value.

    setBounds(textBox.bounds);

    setSavedTextLength(getTextLength());

    // Alignment comes only from the first paragraph. A missing value defaults to center, and any
    // value other than the four known ones throws.
    Object alignment = ((MutableAttributeSet)doc.getParagraphElement(0)).getAttribute(javax.swing.text.StyleConstants.Alignment);

    int i = javax.swing.text.StyleConstants.ALIGN_CENTER;

    if (alignment instanceof Integer)
      i = ((Integer)alignment).intValue();

    String s;

    if (i == javax.swing.text.StyleConstants.ALIGN_RIGHT)
      s = "right";
    else if (i == javax.swing.text.StyleConstants.ALIGN_LEFT)
      s = "left";
    else if (i == javax.swing.text.StyleConstants.ALIGN_JUSTIFIED)
      s = "justified";
    else if (i == javax.swing.text.StyleConstants.ALIGN_CENTER)
      s = "center";
    else
      throw new RuntimeException("Unrecognized alignment type: "+i);

    setValue("alignment",s);

    setValue("text",doc);

    setLocked(wasLocked);

    super.outputXML(out,offset,rm);

    for (int i2 = 0; i2 < runs.size(); i2++)
    {
      TextRun run = (TextRun)runs.get(i2);

      run.outputXML(out,offset,rm);
    }
  }

  /**
   * Copies member state, the fill field, a clone of the text box, the bounds and the alignment.
   * Any other argument type throws IllegalArgumentException.
   */
  public synchronized void assign(Object c)
  {
    if (c instanceof VisualTextBox)
    {
      super.assignMember((VisualMember)c,false);

      VisualTextBox t = (VisualTextBox)c;

      //It is important to load the Shape from the visualtextbox and
      //not from the textbox when t is cached.

      t.setBounds(t.getBounds(false));

      fill      = t.fill;
      // Cloned so the two members do not share one editable text box.
      textBox   = (StyledTextBox)t.textBox.clone();

      setBounds(t.getBounds(false));

      setAlignment(t.getAlignment());
    }
    else
      throw new IllegalArgumentException("Was expecting a VisualTextBox, instead received a "+c.getClass().getName());
  }

  /**
   * Returns the text box's selection as start and end; -1 marks an unset end.
   */
  public synchronized int[] getSelection()
  {
    return textBox.getSelection();
  }

  public synchronized java.awt.geom.Rectangle2D getTextLocation(java.awt.font.TextHitInfo hit)
  {
    return textBox.getTextLocation(hit);
  }

  /**
   * A locked member reports false without moving the caret.
   */
  public synchronized boolean arrowKey(int keyCode, boolean
  isShiftDown)
  {
    if (isLocked())
      return false;
    else
      return textBox.arrowKey(keyCode,isShiftDown);
  }

  public synchronized boolean isEditing()
  {
    return textBox.isEditing();
  }

  public synchronized int getAlignment()
  {
    return textBox.getAlignment();
  }

  public synchronized AttributedString getAttributedString()
  {
    return textBox.getAttributedString();
  }

  public synchronized TextHitInfo getTextHitInfo(Point2D p)
  {
    return textBox.getTextHitInfo(p);
  }

  /**
   * A change of alignment only invalidates the shadow; it does not mark the member for recaching.
   */
  public synchronized boolean setAlignment(int a)
  {
    if (isLocked())
      return false;

    if (textBox.setAlignment(a))
    {
      invalidateShadow();
      return true;
    }
    else
      return false;
  }

  /**
   * Compares the text length before and after the state change and invalidates only when it
   * differs. Background jobs are deactivated when editing starts and reactivated when it stops,
   * but only when the editing state actually changed.
   */
  public synchronized void setEditing(boolean b)
  {
    int i = getTextLength();

    boolean changed = textBox.setEditing(b);

    if (i != getTextLength())
    {
      invalidate();
    }

    if (changed)
      JobManager.background.setActive(!b,true);
  }

  public synchronized void setSelection(int selection1, int selection2) {
    textBox.setSelection(selection1,selection2);
  }

  /**
   * A mouse event consumed by the text box also puts the member into editing.
   */
  public synchronized boolean handleMouseEvent(MouseEvent e, Point2D p)
  {
    if (textBox.handleMouseEvent(e,p))
    {
      setEditing(true);
      return true;
    }
    else
      return false;
  }

  /**
   * Selection rule shared by the setters below: with both ends -1 the whole text is affected, with
   * only one end -1 nothing happens, and otherwise the selected span is changed. Example: (3,7)
   * changes 3..7, while (-1,-1) on 20 characters changes 0..20.
   */
  public synchronized void setFontName(String name)
  {
    if (isLocked())
      return;

    int s1 = textBox.getSelectionStart();
    int s2   = textBox.getSelectionEnd();

    if (s1 == -1 && s2 == -1)
    {
      s1 = 0;
      s2   = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;

    textBox.setAttributes(s1,s2,null,null,name,-1,null,null,null,null,null,null,null,null);
    invalidate();
  }

  /**
   * Builds a filled, unstroked VisualShape from the text outline in member space, with every path
   * closed. The selection is set to (0,-1) while the fill is read and is restored at the end.
   */
  public synchronized VisualShape toShape()
  {
    int[] i = getSelection();

    setSelection(0,-1);

    Paint p = getFill();

    System.out.print(getTransform());

    //Kind of ugly -- and should probably be stored in the StyledTextBox as part of setBounds
    textBox.bounds = getBounds(false);
    // The outline is in untransformed space, so the member transform is applied to the shape
    // afterwards.
    VisualShape s = new VisualShape(textBox.getShape());
    s.setFill(p);
    s.setFillActive(true);
    s.setStrokeActive(false);
    s.transform(getTransform());

    for (int a = 0; a < s.getPathCount(); a++)
      s.setPathClosed(a,true);

    setSelection(i[0],i[1]);

    return s;
  }

  /**
   * Same selection rule as setFontName; only the size slot is set.
   */
  public synchronized void setFontSize(float size)
  {
    if (isLocked())
      return;

    int s1 = textBox.getSelectionStart();
    int s2   = textBox.getSelectionEnd();

    if (s1 == -1 && s2 == -1)
    {
      s1 = 0;
      s2   = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;

    textBox.setAttributes(s1,s2,null,null,null,size,null,null,null,null,null,null,null,null);
    invalidate();
  }

  /**
   * Same selection rule; only the bold slot is set.
   */
  public synchronized void setFontBold(boolean b)
  {
    if (isLocked())
      return;

    int s1 = textBox.getSelectionStart();
    int s2   = textBox.getSelectionEnd();

    if (s1 == -1 && s2 == -1)
    {
      s1 = 0;
      s2   = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;

    textBox.setAttributes(s1,s2,null,null,null,-1,new Boolean(b),null,null,null,null,null,null,null);
    invalidate();
  }

  /**
   * Same selection rule; only the italic slot is set.
   */
  public synchronized void setFontItalic(boolean b)
  {
    if (isLocked())
      return;

    int s1 = textBox.getSelectionStart();
    int s2   = textBox.getSelectionEnd();

    if (s1 == -1 && s2 == -1)
    {
      s1 = 0;
      s2   = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;

    textBox.setAttributes(s1,s2,null,null,null,-1,null,new Boolean(b),null,null,null,null,null,null);
    invalidate();
  }

  /**
   * Applies family, size, bold and italic together, taken from the Font, over the span picked by
   * the usual selection rule.
   */
  public synchronized void setFont(Font font)
  {
    if (isLocked())
      return;

    int s1 = textBox.getSelectionStart();
    int s2   = textBox.getSelectionEnd();

    if (s1 == -1 && s2 == -1)
    {
      s1 = 0;
      s2   = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;

    textBox.setAttributes(s1,s2,null,null,font.getFamily(),font.getSize2D(),new Boolean(font.isBold()),new Boolean(font.isItalic()),null,null,null,null,null,null);
    invalidate();
  }

  /**
   * The text box keeps its own lock flag, which is set here so it agrees with the member's.
   */
  public synchronized void setLocked(boolean b)
  {
    textBox.locked = b;

    super.setLocked(b);
  }

  /**
   * Reads the Hyperlink attribute from the text box. An empty string counts as no link, and a
   * number is resolved to a node through the root.
   */
  public Object getLink()
  {
    Object obj = getAttributes().getAttribute(BasicElement.Hyperlink);

    if (obj == null || obj.equals(""))
      return null;
    else if (obj instanceof Number)
      return ((VectorSelectableNode)getRoot()).getObjectID(((Number)obj).longValue());
    else
      return obj;
  }

  /**
   * Returns the link type of the link in the current text attributes, or of null when there is
   * none.
   */
  public String getLinkType()
  {
    return Links.getLinkType(getLink());
  }

  /**
   * Builds the font from the text box's current attributes.
   */
  public synchronized Font getFont()
  {
    AttributeSet set = textBox.getAttributes();

    return BasicElement.getFont(set);
  }

  /**
   * Two boxes are equal when their text box bounds, their text boxes and their member state are
   * all equal.
   */
  public synchronized boolean equals(Object obj)
  {
    if ((obj instanceof VisualTextBox) == false)
      return false;

    if (obj == this)
      return true;

    VisualTextBox t = (VisualTextBox)obj;

    if (t.textBox.bounds.equals(textBox.bounds) == false)
      return false;

    if (t.textBox.equals(textBox) == false)
      return false;

    if (super.equals(obj) == false)
      return false;

    return true;
  }

  /**
   * The Foreground attribute of the text wins; the fill field is only a fallback.
   */
  public synchronized Paint getFill()
  {
    AttributeSet s = getAttributes();

    Paint p = (Paint)s.getAttribute(BasicElement.Foreground);

    if (p != null)
      return p;
    else
      return fill;
  }

  /**
   * The fill field is updated even when only one selection end is set, although the text is left
   * unchanged in that case.
   */
  public synchronized void setFill(Paint paint)
  {
    if (isLocked())
      return;

    fill = paint;

    int s1 = textBox.getSelectionStart();
    int s2   = textBox.getSelectionEnd();

    if (s1 == -1 && s2 == -1)
      textBox.setAttributes(0,textBox.getTextLength(),null,paint,null,-1,null,null,null,null,null,null,null,null);
    else if (s1 != -1 && s2 != -1)
      textBox.setAttributes(s1,s2,null,paint,null,-1,null,null,null,null,null,null,null,null);
  }

  /**
   * Stored as a member value; paintMember draws it only while the background fill is active.
   */
  public synchronized void setBackgroundFill(Color paint)
  {
    if (isLocked())
      return;

    setValue(VisualTextBox.BACKGROUND_KEY,paint);
  }

  /**
   * White when unset.
   */
  public synchronized Color getBackgroundFill()
  {
    Color c = (Color)getValue(VisualTextBox.BACKGROUND_KEY);

    if (c == null)
      return Color.white;
    else
      return c;
  }

  /**
   * Default values (a white background and an inactive background fill) are cleared so they are
   * not saved.
   */
  public void trimProperties()
  {
    super.trimProperties();

    if (getBackgroundFill().equals(Color.white))
      setValue(BACKGROUND_KEY,null,true);

    if (isBackgroundFillActive() == false)
      setValue(BACKGROUND_ACTIVE_KEY,null,true);
  }

  /**
   * Attributes as reported by the text box; getFill, getLink and getFont all read from here.
   */
  public synchronized AttributeSet getAttributes() { return textBox.getAttributes(); }

  /**
   * Rounds by adding 0.5 and truncating: a height of 199.6 gives 200.
   */
  public synchronized int getHeight() { return (int)(textBox.bounds.getHeight()+.5); }
  public synchronized int getWidth()  { return (int)(textBox.bounds.getWidth()+.5); }

  /**
   * Copies through assign, so the text box is cloned rather than shared.
   */
  public VisualTextBox(VisualTextBox t)
  {
    this();
    assign(t);
  }

  public synchronized int getTextLength() { return textBox.getTextLength(); }

  /**
   * Starts as a 200 by 200 box at the origin and applies non-bold text.
   */
  public VisualTextBox()
  {
    super();

    setBounds(new Rectangle2D.Float(0,0,200,200));

    setFontBold(false);
  }

  /**
   * When delete-on-edit is requested, the given string is replaced by the "newTextBoxText"
   * placeholder. Either way the text gets black, 24-point Times New Roman over its full length.
   */
  public VisualTextBox(String s, boolean deleteTextWhenEditingBegins)
  {
    this();

    if (deleteTextWhenEditingBegins)
      s = strings.get("newTextBoxText");

    textBox.setText(s);

    if (deleteTextWhenEditingBegins)
      textBox.setDeleteTextWhenEditingBegins(true);

    textBox.setAttributes(0,s.length(),null,Color.black,"Times New Roman",24,null,null,null,null,null,null,null,null);

    setFontBold(false);
  }

  /**
   * Adopts the given text box itself. setBounds then writes its own rectangle back through
   * RECTANGLE_KEY so the stored value matches.
   */
  public VisualTextBox(StyledTextBox stb)
  {
    this();

    textBox = stb;

    setBounds(textBox.bounds);
  }

  /**
   * After loading the document, four Boolean slots of setAttributes (positions nine to twelve) are
   * set to false over the whole text.
   */
  public VisualTextBox(Document doc)
  {
    this();

    textBox.setDocument(doc);

    Boolean f = new Boolean(false);

    textBox.setAttributes(0,textBox.getTextLength(),null,null,null,-1,null,null,f,f,f,f,null,null);
  }

  /**
   * Locked members ignore inserts. Every insert variant puts the text box into editing and
   * invalidates the caches.
   */
  public synchronized void insert(String s)
  {
    if (isLocked())
      return;

    textBox.insert(s);
    textBox.setEditing(true);
    invalidate();
  }

  /**
   * Same as the String variant, but keeps the attributes carried by the AttributedString.
   */
  public synchronized void insert(AttributedString s)
  {
    if (isLocked())
      return;

    textBox.insert(s);
    textBox.setEditing(true);
    invalidate();
  }

  /**
   * Same pattern as the other inserts, for a whole Paragraph.
   */
  public synchronized void insert(Paragraph p)
  {
    if (isLocked())
      return;

    textBox.insert(p);
    textBox.setEditing(true);
    invalidate();
  }

  /**
   * Marks this member for recaching and drops its shadow. The same is done for a VisualScrollPane
   * parent, whose cached image includes this text.
   */
  private void invalidate()
  {
    needsToCache = true;
    invalidateShadow();

    if (getParent() instanceof VisualScrollPane)
    {
      VisualScrollPane vsp = (VisualScrollPane)getParent();
      vsp.needsToCache = true;
      vsp.invalidateShadow();
    }
  }

  /**
   * Single-character form of insert, with the same lock check, editing switch and invalidation.
   */
  public synchronized void insert(char c)
  {
    if (isLocked())
      return;

    textBox.insert(c);
    textBox.setEditing(true);
    invalidate();
  }

  /**
   * Editing and invalidation follow only when the text box reports that something was deleted.
   */
  public synchronized boolean delete()
  {
    if (isLocked())
      return false;

    boolean b = textBox.delete();

    if (b)
    {
      textBox.setEditing(true);
      invalidate();
    }

    return b;
  }

  /**
   * An end index of 0 is rejected: both indices are printed to stderr and a RuntimeException is
   * thrown.
   */
  public synchronized void delete(int index1, int index2)
  {
    if (isLocked())
      return;

    if (index2 == 0)
    {
      System.err.println("index1="+index1);
      System.err.println("index2="+index2);
      throw new RuntimeException("Illegal attempt to delete the zero-th character.");
    }

    textBox.delete(index1,index2);
    textBox.setEditing(true);
    invalidate();
  }

  /**
   * Moves the text box itself instead of changing the member transform.
   */
  public synchronized void translateMember(double dx, double dy)
  {
    if (isLocked())
      return;

    textBox.translate(dx,dy);
  }

  /**
   * prepForSVG gets the text box ready for an SVG export using the current bounds, and
   * restoreFromSVG reverses it afterwards; the two are meant to be called as a pair.
   */
  public void prepForSVG() { textBox.prepForSVG(getBounds()); }
  public void restoreFromSVG() { textBox.restoreFromSVG(); }

  /**
   * Goes through the copy constructor, so the clone gets its own copy of the text box.
   */
  public synchronized Object clone() { return new VisualTextBox(this); }

  /**
   * A null or empty link leaves an existing navigation link in place; setLinkType is the path that
   * forces its removal.
   */
  public synchronized void setLink(Object link)
  {
    setLink(link,false);
  }

  /**
   * Unless optionalRemove is set, a request to clear is ignored when the current link is a
   * navigation-type string. This check comes before the lock check. A null link is stored as "",
   * which getLink and getCursor treat as no link.
   */
  private synchronized void setLink(Object link, boolean optionalRemove)
  {
    Object obj = getLink();

    if (!optionalRemove && (link == null || link.equals("")) && obj instanceof String && Links.isNavigationLinkType((String)obj))
      return;

    if (isLocked())
      return;

    int s1 = textBox.getSelectionStart();
    int s2 = textBox.getSelectionEnd();

    if (s1 == -1 && s2 == -1)
    {
      s1 = 0;
      s2   = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;

    if (link == null)
      link = "";

    textBox.setAttributes(s1,s2,null,null,null,-1,null,null,null,null,null,null,null,link);
    invalidate();
  }

  /**
   * An empty or null type forces the link to be removed. A navigation type is stored as the link
   * itself, and any other type is ignored.
   */
  public void setLinkType(String type)
  {
    if (type == null || type.equals(""))
      setLink(null,true);

    if (Links.isNavigationLinkType(type))
      setLink(type);
  }

  /**
   * After composing t, the corners of the text box bounds are mapped through the full transform.
   * If the mapped edge lengths differ from the width and height by more than 0.001, the size moves
   * into the bounds and a transform with unit-length axes is solved for. Example: bounds
   * (0,0,100,50) under a scale of 2 gives corners (0,0), (200,0) and (0,100). The bounds become
   * (0,0,200,100), and the solved transform is the identity.
   */
  public synchronized void transform(AffineTransform t)
  {
    super.transform(t);

    double[] d = new double[6];

    getTransform().getMatrix(d);

    // getMatrix fills the array in the order m00, m10, m01, m11, m02, m12.
    double m00 = d[0];
    double m10 = d[1];
    double m01 = d[2];
    double m11 = d[3];
    double m02 = d[4];
    double m12 = d[5];

    double oldX1 = textBox.bounds.getX();
    double oldY1 = textBox.bounds.getY();
    double oldX2 = oldX1+textBox.bounds.getWidth();
    double oldY2 = oldY1;
    double oldX3 = oldX1;
    double oldY3 = oldY1+textBox.bounds.getHeight();

    double newX1 = oldX1*m00+oldY1*m01+m02;
    double newY1 = oldX1*m10+oldY1*m11+m12;
    double newX2 = oldX2*m00+oldY2*m01+m02;
    double newY2 = oldX2*m10+oldY2*m11+m12;
    double newX3 = oldX3*m00+oldY3*m01+m02;
    double newY3 = oldX3*m10+oldY3*m11+m12;

    double newWidth  = Math.sqrt((newX1-newX2)*(newX1-newX2)+(newY1-newY2)*(newY1-newY2));
    double newHeight = Math.sqrt((newX1-newX3)*(newX1-newX3)+(newY1-newY3)*(newY1-newY3));

    if (Math.abs(textBox.bounds.getWidth()-newWidth)  > 0.001 ||
        Math.abs(textBox.bounds.getHeight()-newHeight) > 0.001)
    {
      //A new bounding rectangle -- we must do the inverse-engineering of translate to calculate a new rotation matrix.
      try
      {
        setBounds(new Rectangle2D.Double(newX1,newY1,newWidth,newHeight));

        oldX1 = newX1;
        oldY1 = newY1;
        oldX2 = newX1+textBox.bounds.getWidth();
        oldY2 = newY1;
        oldX3 = newX1;
        oldY3 = newY1+textBox.bounds.getHeight();

        // Each row says x*a + y*b + c equals the target coordinate at one corner. The solver
        // leaves the three unknowns in the last column, which is where they are read from.
        double coeffs[][] =
        {
          { oldX1, oldY1, 1, newX1 },
          { oldX2, oldY2, 1, newX2 },
          { oldX3, oldY3, 1, newX3 }
        };

        Equations.solve(coeffs,true);

        m00 = coeffs[0][3];
        m01 = coeffs[1][3];
        m02 = coeffs[2][3];

        coeffs = new double[][]
        {
          { oldX1, oldY1, 1, newY1 },
          { oldX2, oldY2, 1, newY2 },
          { oldX3, oldY3, 1, newY3 }
        };

        Equations.solve(coeffs,true);

        m10 = coeffs[0][3];
        m11 = coeffs[1][3];
        m12 = coeffs[2][3];

        // The AffineTransform constructor takes the entries column by column: m00, m10, m01, m11,
        // m02, m12.
        AffineTransform t2 = new AffineTransform(m00,m10,m01,m11,m02,m12);

        setTransform(t2);
      }
      catch (RuntimeException e)
      {
        e.printStackTrace();
      }
    }

    invalidate();
  }

  /**
   * Always returns a new Float rectangle. With the transform applied, the result is the bounding
   * box of the transformed rectangle, which is larger than the rectangle itself when the transform
   * rotates.
   */
  public synchronized Rectangle2D getBounds(boolean applyTransform)
  {
    AffineTransform transform = null;

    if (applyTransform)
      transform = getTransform();

    Rectangle2D r = new Rectangle2D.Float();

    r.setRect(textBox.bounds);

    if (transform != null)
      r = transform.createTransformedShape(r).getBounds2D();

    return r;
  }

  /**
   * The rectangle key is also copied into textBox.bounds with setRect, so that value must be a
   * non-null Rectangle2D. Every key is then stored by the superclass.
   */
  public boolean setValue(String key, Object value)
  {
    if (key.equals(VisualTextBox.RECTANGLE_KEY))
      textBox.bounds.setRect((Rectangle2D)value);

    return super.setValue(key,value);
  }

  /**
   * Locked members keep their bounds.
   */
  public synchronized void setBounds(Rectangle2D r)
  {
    if (isLocked())
      return;

    setValue(VisualTextBox.RECTANGLE_KEY,r);
  }

  /**
   * Returns the live delegate rather than a copy, so changes made through it skip this class's
   * lock checks and invalidation.
   */
  public synchronized StyledTextBox getTextBox()
  {
    return textBox;
  }

  /**
   * The outline is the untransformed bounds rectangle.
   */
  public synchronized Shape getMemberOutline() {
    Rectangle2D r = new Rectangle2D.Float();
    r.setFrame(textBox.bounds);
    return r;
  }

  /**
   * Reuses dest when it is given, clearing it first; otherwise a new path is created.
   */
  public GeneralPath getMemberOutline(GeneralPath dest)
  {
    if (dest == null)
      dest = new GeneralPath();
    else
      dest.reset();

    dest.append(textBox.bounds,true);

    return dest;
  }

  /**
   * Deselecting a member also ends text editing.
   */
  public synchronized void setSelected(boolean b)
  {
    if (!b)
      textBox.setEditing(false);

    super.setSelected(b);
  }

  /**
   * One-pixel stroke shared by all instances for the clipping outline.
   */
  private static BasicStroke thinStroke = new BasicStroke(1);

  /**
   * Draws only while editing and when a shape is given: a gray one-pixel outline of that shape
   * trimmed to the bounds. Returns whether anything was drawn.
   */
  public boolean paintClipping(Graphics2D g, Shape clippedShape)
  {
    if (textBox.isEditing() == false || clippedShape == null)
      return false;

    //By intersecting the clipped shape with the bounds,
    //we eliminate background boxes.

    g.setStroke(thinStroke);
    g.setColor(Color.gray);

    Area area = new Area(clippedShape);

    Area bounds = new Area(getBounds(false));

    area.intersect(bounds);

    g.draw(area);

    return true;
  }

  /**
   * Clips to the bounds and refreshes textBox.bounds before drawing. When destOver is false, the
   * active background is painted before the text; when it is true, it is painted after. The caret
   * and controls appear only when KEY_INCLUDE_CONTROLS equals VALUE_INCLUDE_CONTROLS_TRUE.
   */
  public void paintMember(Graphics2D g, boolean destOver)
  {
    g.clip(getBounds(false));

    //Kind of ugly -- and should probably be stored in the StyledTextBox as part of setBounds
    textBox.bounds = getBounds(false);

    boolean includeControls = false;

    RenderingHints hints = g.getRenderingHints();

    if (hints.get(KEY_INCLUDE_CONTROLS) != null &&
        hints.get(KEY_INCLUDE_CONTROLS).equals(VALUE_INCLUDE_CONTROLS_TRUE))
    {
      includeControls = true;
    }

    Color background = getBackgroundFill();

    if (destOver == false &&
        background != null &&
        isBackgroundFillActive())
    {
      Paint p = g.getPaint();

      g.setPaint(background);
      g.fill(textBox.bounds);
      g.setPaint(p);
    }

    if (includeControls)
      textBox.draw(g,drawCursor,true);
    else
      textBox.draw(g,false     ,false);

    if (destOver &&
        background != null &&
        isBackgroundFillActive())
    {
      Paint p = g.getPaint();

      g.setPaint(background);
      g.fill(textBox.bounds);
      g.setPaint(p);
    }
  }

  /**
   * Passed straight to the text box.
   */
  public void setDefaultCursorSize(float f) { textBox.setDefaultCursorSize(f); }

 /**Most of this code could be delegated to textBox, but it would lose the reference to the resource manager, so we do it here.
  */
  public void exportHTML(java.io.BufferedWriter writer, String offset, ResourceManager rm, StyleSheetManager style, Dimension d) throws IOException
  {
    // Text with fancy fills falls back to the superclass export. Otherwise an absolutely
    // positioned div is written in percentages of the canvas. Example: bounds (50,100,200,50) on a
    // 400 by 300 canvas give top 33.33, left 12.5, width 50 and height 16.67 before formatting.
    if (hasFancyFills())
    {
      super.exportHTML(writer,offset,rm,style,d);
      return;
    }

    Rectangle2D r    = getBounds();

    String objName = getName();

    if (objName == null || objName.equals(""))
      objName = "visualtextbox";

    // The div id is a unique resource name based on the member's name, or "visualtextbox" when the
    // name is empty.
    String sourceName = rm.addUniqueResource(objName,null);

    VisualCanvas canvas = getCanvas();
    Rectangle2D  c      = canvas.getBounds();

    String ptop    = HTMLUtils.formatDouble(100*(r.getY()     /c.getHeight()));
    String pleft   = HTMLUtils.formatDouble(100*(r.getX()     /c.getWidth ()));
    String pwidth  = HTMLUtils.formatDouble(100*(r.getWidth ()/c.getWidth ()));
    String pheight = HTMLUtils.formatDouble(100*(r.getHeight()/c.getHeight()));

    String textAlign = "left";

    int alignment = getAlignment();

    if (alignment == javax.swing.text.StyleConstants.ALIGN_CENTER)
      textAlign = "center";
    else if (alignment == javax.swing.text.StyleConstants.ALIGN_JUSTIFIED)
      textAlign = "justify";
    else if (alignment == javax.swing.text.StyleConstants.ALIGN_RIGHT)
      textAlign = "right";

    writer.write("\n");
    writer.write(offset+"<div id=\""+sourceName+"\" style=\"overflow: hidden;text-align: "+textAlign+" ; position:absolute; top:"+ptop+"%; left:"+pleft+"%; width:"+pwidth+"%; height:"+pheight+"%;\">\n");
    // IDs are resolved on the live text box before it is cloned. Navigation links are resolved
    // only on the clone, and only when the canvas sits in a VisualCanvasGroup.
    resolveLinkIDs();

    StyledTextBox newCopy = (StyledTextBox)textBox.clone();

    VisualCanvasGroup group = null;

    if (canvas.getParent() instanceof VisualCanvasGroup)
      group = (VisualCanvasGroup)canvas.getParent();

    if (group != null)
      newCopy.resolveNavigationLinks(group,canvas);

    newCopy.exportHTML(writer,offset,style,rm);

    writer.write(offset+"</div>\n");
    writer.write("\n");
  }

  /**
   * Resolves link IDs in the text box against the root, which must be a VectorSelectableNode.
   */
  public void resolveLinkIDs()
  {
    textBox.resolveLinkIDs((VectorSelectableNode)getRoot());
  }

  /**
   * Falls back from the stored name to the full text, and then to the default member name.
   */
  public String getName()
  {
    String r = (String)getValue("name");

    if (r == null)
    {
      String t = getText();

      if (t != null)
        r = t;
      else
        r = VisualMember.defaultName;
    }

    return r;
  }

  /**
   * The text box is cached before the member.
   */
  public void cache()
  {
    textBox.cache();

    super.cache();
  }

  /**
   * The text box is uncached before the member.
   */
  public void uncache()
  {
    textBox.uncache();

    super.uncache();
  }

  /**
   * exportHTML uses this to choose between writing a div and falling back to the superclass
   * export.
   */
  public boolean hasFancyFills() { return textBox.hasFancyFills(); }

  /**
   * Passed straight to the text box.
   */
  public void makeWebSafe() { textBox.makeWebSafe(); }

  /**
   * Applies a whole attribute set with the same selection rule as the font setters, then
   * invalidates.
   */
  public synchronized void setAttributes(AttributeSet set)
  {
    if (isLocked())
      return;

    int s1 = textBox.getSelectionStart();
    int s2   = textBox.getSelectionEnd();

    if (s1 == -1 && s2 == -1)
    {
      s1 = 0;
      s2   = textBox.getTextLength();
    }
    else if (s1 == -1 || s2 == -1)
      return;

    textBox.setAttributes(s1,s2,set);
    invalidate();
  }
}
