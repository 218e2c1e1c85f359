/*
 * Records one text edit on a VisualTextBox, an insert, a removal or a replacement, so it can be
 * done, undone and merged with neighbouring edits. Constructors capture the selection range and
 * the new text, either an AttributedString or a Paragraph, and the key constructor also copies the
 * text it will remove. doWork deletes the range and inserts the new text; undoWork deletes the
 * inserted length and reinserts the removed text. concatenateAfter folds an earlier action into
 * this one when keys arrive within the textTypingDelay preference. A selectionEnd of -1 means a
 * caret with no range.
 */
package com.t4l.visual.action;

import com.t4l.action.Action;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.doc.DocumentEditor;
import com.t4l.html.Links;
import com.t4l.text.Paragraph;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.event.KeyEvent;
import java.awt.font.TextAttribute;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.text.AttributeSet;
import javax.swing.text.StyleConstants;

/**
 * A class that connects the visual side of text editing with the doc editing
 * mechanisms.
 */
public class VisualTextBoxKeyAction extends Action {
  public static final int TYPE_INSERT=0;
  public static final int TYPE_REMOVE=1;
  public static final int TYPE_REPLACE=2;

  /**
   * Set by doWork; concatenateAfter refuses to merge until this action has been done once.
   */
  boolean performedOnce=false;
  boolean removedWithBackspace=false;

  Paragraph removedText=null;
  int type;
  int selectionStart,selectionEnd;
  AttributedString newTextS=null;
  Paragraph newTextP=null;

  public VisualTextBoxKeyAction(DocumentEditor docEditor,
    VisualTextBox t,
    int selectionStart, int selectionEnd,
    AttributedString pastedString) throws LockedException {

    super(docEditor,new Object[]{t});

    Object[] obj=getChangedObjects();
    if (obj.length==0)
      throw new IllegalArgumentException();

    this.selectionStart=selectionStart;
    this.selectionEnd=selectionEnd;
    // Paste constructors are always TYPE_REPLACE, whether or not a range is selected.
    type=TYPE_REPLACE;
    newTextS=pastedString;
  }

  public VisualTextBoxKeyAction(DocumentEditor docEditor,
    VisualTextBox t,
    int selectionStart, int selectionEnd,
    Paragraph pastedString) throws LockedException {

    super(docEditor,new Object[]{t});

    Object[] obj=getChangedObjects();
    if (obj.length==0)
      throw new IllegalArgumentException();

    this.selectionStart=selectionStart;
    this.selectionEnd=selectionEnd;
    type=TYPE_REPLACE;
    newTextP=pastedString;
  }

  /**
   * Creates a VisualTextBox key action from a key event: delete and
   * backspace remove text, any other key inserts or replaces with the typed
   * character.  Throws an InvalidKeyActionException if there is nothing to
   * delete.  The document itself is changed only when the action is done.
   */
  public VisualTextBoxKeyAction(DocumentEditor docEditor,
    VisualTextBox t,KeyEvent e, AttributeSet attributes) throws LockedException, InvalidKeyActionException {

    super(docEditor,new Object[]{t});

    Object[] obj=getChangedObjects();
    if (obj.length==0)
      throw new IllegalArgumentException("t==null: "+(t==null)+" "+t.getParent()+" "+t.getParent().getParent());

    t.setEditing(true);
    int[] i=t.getSelection();
    selectionStart=i[0];
    selectionEnd=i[1];

    if (e.getKeyCode()==KeyEvent.VK_DELETE) {
      removedWithBackspace=false;
      // With neither caret nor range, Delete aims at the last character; on an empty box this
      // gives -1, which the check below rejects.
      if (selectionEnd==-1 && selectionStart==-1)
        selectionStart=t.getTextLength()-1;
      type=TYPE_REMOVE;
      if (selectionEnd==-1) {
        if (selectionStart==t.getTextLength() || selectionStart<0)
          throw new InvalidKeyActionException("The cursor is at the end of the "+
            "text box; there is nothing to delete.");
        // Delete removes the one character after the caret, e.g. caret 4 gives range 4 to 5.
        selectionEnd=selectionStart+1;
      }
    } else
    if (e.getKeyCode()==KeyEvent.VK_BACK_SPACE) {
      removedWithBackspace=true; // test in duplicate/concatenation
      // With neither caret nor range, Backspace starts from the end of the text.
      if (selectionEnd==-1 && selectionStart==-1)
        selectionStart=t.getTextLength();
      type=TYPE_REMOVE;
      if (selectionEnd==-1) {
        if (selectionStart==0)
          throw new InvalidKeyActionException("The cursor is at the beginning of the "+
            "text box; there is nothing to delete.");
        // Backspace removes the character before the caret, e.g. caret 4 gives range 3 to 4.
        selectionStart--;
        selectionEnd=selectionStart+1;
      }
    } else {
      // A typed key replaces when a range end is set, otherwise it inserts at the caret.
      if (selectionEnd!=-1)
        type=TYPE_REPLACE;
      else
        type=TYPE_INSERT;
      newTextS=new AttributedString(new StringBuffer().append(e.getKeyChar()).toString(),getMap(attributes));
    }

    // The text to remove is copied before anything changes; a reversed selection such as 7 to 3
    // copies characters 3 to 7.
    if (selectionEnd!=-1 && selectionEnd!=selectionStart) {
      removedText=new Paragraph(
        t.getTextBox().getParagraph(),Math.min(selectionStart,selectionEnd),Math.max(selectionStart,selectionEnd));
    } else
    if (selectionEnd==-1 && selectionStart==-1) {
      // Only reachable when typing with no caret: the character is inserted at the end of the
      // text.
      selectionEnd=-1;
      selectionStart=t.getTextLength();
    }
  }

  /**
   * Maps Swing style keys to java.awt.font TextAttribute keys so the attributes fit an
   * AttributedString. Italic and Bold become posture and weight constants, with any value other
   * than Boolean.TRUE giving the regular form; family, foreground, size and underline values pass
   * through, and unknown keys are copied unchanged.
   */
  public static Map getMap(AttributeSet s) {
    Enumeration e=s.getAttributeNames();
    Hashtable t=new Hashtable();

    while (e.hasMoreElements()) {
      Object key=e.nextElement();
      Object v=s.getAttribute(key);

      if (key.equals(StyleConstants.FontFamily))
        t.put(TextAttribute.FAMILY,v);
      else if (key.equals(StyleConstants.Foreground))
        t.put(TextAttribute.FOREGROUND,v);
      else if (key.equals(StyleConstants.Italic)) {
        if (v.equals(Boolean.TRUE))
          t.put(TextAttribute.POSTURE,TextAttribute.POSTURE_OBLIQUE);
        else
          t.put(TextAttribute.POSTURE,TextAttribute.POSTURE_REGULAR);
      } else if (key.equals(StyleConstants.FontSize))
        t.put(TextAttribute.SIZE,v);
      else if (key.equals(StyleConstants.Underline))
        t.put(TextAttribute.UNDERLINE,v);
      else if (key.equals(StyleConstants.Bold)) {
        if (v.equals(Boolean.TRUE))
          t.put(TextAttribute.WEIGHT,TextAttribute.WEIGHT_BOLD);
        else
          t.put(TextAttribute.WEIGHT,TextAttribute.WEIGHT_REGULAR);
      } else
        t.put(key,v);
    }
    return t;
  }

  /**
   * Set on this action when it removes a space, so that the next removal will not merge into it.
   */
  private boolean cannotConcatenateWith=false;

  public boolean concatenateAfter(Action action) {
    if (!performedOnce) return false;
    VisualTextBoxKeyAction earlier=(VisualTextBoxKeyAction)action;
    if (earlier.cannotConcatenateWith) return false;
    if (earlier.newTextS!=null && newTextS==null) return false;
    if (earlier.newTextP!=null && newTextP==null) return false;
    // The gap is compared in the units of when; above the preference (default 1000) the edits stay
    // separate undo steps.
    long difference=when-earlier.when;

    if (difference>getDocumentEditor().getPreferenceManager().getLong("textTypingDelay",1000l))
      return false;

    if (earlier.type==TYPE_REMOVE && type==TYPE_REMOVE) {
      if (removedText==null) return false;
      String myText=removedText.getText();
      // a removed space ends the run of merged deletions
      if (myText==null) {
        // This action still merges with the earlier one; only the next removal is blocked.
        cannotConcatenateWith=true;
      } else
        if (myText.equals(" ")) {
          cannotConcatenateWith=true;
      }
      if (earlier.removedText==null) return false;
      if (earlier.removedWithBackspace!=
        removedWithBackspace) return false;
      // Backspace runs leftward, so this text goes in front: removing c, then b, gives "bc".
      // Delete runs rightward and appends.
      if (removedWithBackspace)
        removedText=new Paragraph(removedText,earlier.removedText);
      else
        removedText=new Paragraph(earlier.removedText,removedText);

      // The merged range spans both edits, from the lower start to the higher end.
      selectionStart=Math.min(selectionStart,earlier.selectionStart);
      selectionEnd=Math.max(selectionEnd,earlier.selectionEnd);
      return true;
    } else
    if ((earlier.type==TYPE_INSERT || earlier.type==TYPE_REPLACE) && type==TYPE_INSERT) {
      if (newTextS!=null) {
        String s2=MiscAWT.getString(newTextS);
        if (s2.startsWith(" ")) return false;
        newTextS=MiscAWT.concatenate(earlier.newTextS,newTextS);
      } else {
        String s2=newTextP.getText();
        if (s2.startsWith(" ")) return false;
        newTextP=new Paragraph(earlier.newTextP,newTextP);
      }
      // The earlier removed text is kept, so undoing a merged run restores whatever the first
      // replacement deleted.
      removedText=earlier.removedText;

      selectionStart=Math.min(selectionStart,earlier.selectionStart);
      selectionEnd=Math.max(selectionEnd,earlier.selectionEnd);
      return true;
    } else
      return false;
  }

  /**
   * Copies characters from first() until DONE; a null string gives null.
   */
  public static String getString(AttributedString s) {
    if (s==null) return null;
    CharacterIterator iter=s.getIterator();
    StringBuffer sb=new StringBuffer();
    for (char c=iter.first();c!=CharacterIterator.DONE;c=iter.next()) {
      sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Builds the joined plain text, then copies attributes one character at a time, moving the
   * second string's offsets by s1's length: for "ab" + "c", c's attributes land at index 2.
   */
  public static AttributedString concatenate(AttributedString as1, AttributedString as2) {
    String s1=getString(as1), s2=getString(as2);
    AttributedString result=new AttributedString(s1+s2);

    int i;
    AttributedCharacterIterator it1=as1.getIterator(), it2=as2.getIterator();
    it1.setIndex(it1.getBeginIndex());
    for (i=it1.getBeginIndex();i<it1.getEndIndex();i++) {
      it1.setIndex(i);
      result.addAttributes(it1.getAttributes(),
        i-it1.getBeginIndex(),i-it1.getBeginIndex()+1);
    }

    it2.setIndex(it2.getBeginIndex());
    for (i=it2.getBeginIndex();i<it2.getEndIndex();i++) {
      it2.setIndex(i);
      result.addAttributes(it2.getAttributes(),
        i-it2.getBeginIndex()+s1.length(),
        i-it2.getBeginIndex()+s1.length()+1);
    }

    return result;
  }

  public void doWork() {
    DocumentEditor docEditor=getDocumentEditor();

    Object target=getChangedObjects()[0];
    VisualTextBox t;
    // A scroll pane target is resolved to its first child, which must be the text box.
    if (target instanceof VisualScrollPane)
      t=(VisualTextBox)(((VisualScrollPane)target).getChildAt(0));
    else
      t=(VisualTextBox)target;

    t.setEditing(true);
    // The range is deleted first and the caret is left at its lower end, where the insert goes.
    if (selectionEnd!=-1 && selectionEnd!=selectionStart) {
      t.setSelection(Math.min(selectionStart,selectionEnd),Math.max(selectionStart,selectionEnd));
      t.delete();
      t.setSelection(Math.min(selectionStart,selectionEnd),-1);
    }
    if (newTextS!=null || newTextP!=null) {
      int addedLength;
      if (newTextS!=null) {
        addedLength=MiscAWT.getString(newTextS).length();
        t.insert(newTextS);
        // The inserted text is selected so the editor's "link" value applies only to it; a null
        // link clears any link there.
        t.setSelection(selectionStart,selectionStart+addedLength);
        Object link=docEditor.get("link",null);
        if (link==null) {
          t.setLinkType(null);
          t.setLink(null);
        } else {
          t.setLinkType(Links.getLinkType(link));
          t.setLink(link);
        }
      } else {
        t.insert(newTextP);
        addedLength=newTextP.getLength();
      }
      // The caret ends after the inserted text: replacing 3 to 7 with "x" gives 4. With no range,
      // selectionEnd is -1, so the min is discarded and start plus length is used instead.
      int i=Math.min(selectionStart,selectionEnd)+addedLength;
      if (selectionEnd==-1) i=selectionStart+addedLength;
      t.setSelection(i,-1);
    }

    performedOnce=true;
  }

  public void undoWork() {
    Object target=getChangedObjects()[0];
    VisualTextBox t;
    if (target instanceof VisualScrollPane)
      t=(VisualTextBox)(((VisualScrollPane)target).getChildAt(0));
    else
      t=(VisualTextBox)target;

    int addedLength;
    if (newTextS!=null) addedLength=MiscAWT.getString(newTextS).length();
    else
    if (newTextP!=null) addedLength=newTextP.getLength();
    else addedLength=0;

    // The inserted characters begin at the lower end of the range, or at the caret when
    // selectionEnd is -1.
    if (addedLength>0) {
      if (selectionEnd==-1) {
        t.setSelection(selectionStart,selectionStart+addedLength);
      } else
        t.setSelection(Math.min(selectionStart,selectionEnd),
          Math.min(selectionStart,selectionEnd)+addedLength);
      t.delete();
    }
    if (removedText!=null) {
      t.setSelection(selectionStart,-1);
      t.insert(removedText);
    }
    // Restores the selection as it was before the action.
    t.setSelection(selectionStart,selectionEnd);
  }
}
