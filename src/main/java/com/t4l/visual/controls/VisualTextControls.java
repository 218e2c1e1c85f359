/*
 * Handles editing of text boxes on a visual canvas panel: mouse presses and drags, key presses,
 * input method text, clipboard operations and a blinking caret. processEvent finds the leading
 * selection, takes the first child when that is a scroll pane, and passes the event to mouseEvent
 * or keyEvent. Text changes are built as VisualTextBoxKeyAction objects and performed through the
 * document editor's action manager. The inner input method handler follows the leading selection
 * through change events and keeps uncommitted input method text inside the text box as a tracked
 * range. A static blinker walks a shared list of weakly held panel and selection model pairs and
 * toggles each editing text box's drawCursor flag.
 */
package com.t4l.visual.controls;

import com.t4l.OSTricks;
import com.t4l.action.Action;
import com.t4l.action.ActionManager;
import com.t4l.action.LockedException;
import com.t4l.awt.MiscAWT;
import com.t4l.datatransfer.ClipboardManager;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.text.BasicElement;
import com.t4l.text.Paragraph;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;
import com.t4l.visual.action.InvalidKeyActionException;
import com.t4l.visual.action.VisualTextBoxKeyAction;
import com.t4l.visual.swing.VisualCanvasPanel;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.InputMethodEvent;
import java.awt.event.InputMethodListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.font.TextHitInfo;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.im.InputMethodRequests;
import java.lang.ref.WeakReference;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.CharacterIterator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
 * Controls for editing VisualTextBox objects in images: mouse, key and input
 * method events, clipboard operations and the blinking text cursor.
 *
 * @see VisualComponentControls
 * @see VisualTextBox
 */
public class VisualTextControls extends VisualComponentControls {
    /**
     * The panel's selection model; nearly every method reads its leading selection to find the
     * text box it acts on.
     */
    SelectionModel selectionModel;
    /**
     * Panel used for repaints, screen and abstract coordinate conversion, and as the source of
     * synthesized key events.
     */
    VisualCanvasPanel vcp;

    /**
     * Shared by every instance and created by the first constructor call; each constructor appends
     * one Entry, and the blinker removes entries whose panel or model has been collected.
     */
    private static Vector models;
    /**
     * Pairs a canvas panel with a selection model through weak references, so the static list does
     * not by itself keep either one reachable.
     */
    class Entry {
        WeakReference vcp;
        WeakReference model;

        /**
         * Caret phase the blinker last computed for this pair.
         */
        boolean showCursor = false;
        /**
         * Registers the panel together with the selection model the panel currently returns.
         */
        public Entry(VisualCanvasPanel v) {
          this(v, v.getSelectionModel());
        }
        public Entry(VisualCanvasPanel v, SelectionModel m) {
            vcp = new WeakReference(v);
            model = new WeakReference(m);
        }

      /**
       * Returns both referents, or null as soon as either weak reference has been cleared; the
       * blinker treats null as the signal to drop the entry.
       */
      public Object[] getData() {
        Object canvas = vcp.get();
        Object selection = model.get();
        if (canvas == null || selection == null) {
          return null;
        }
        else {
          return new Object[] { canvas, selection };
        }
      }

        /**
         * Two entries are equal when they refer to the very same panel and the very same selection
         * model, compared by identity.
         */
        public boolean equals(Object obj) {
            if (this == obj) { //test for reference
                return true;
            }
            if (!(obj instanceof Entry)) { //check if the same class
                return false;
            }
            Entry e = (Entry)obj;
            Object[] data1 = getData();
            Object[] data2 = e.getData();
            if (data1[0] != data2[0]) {
              return false;
            }
            if (data1[1] != data2[1]) {
              return false;
            }

            return true;

        }

    }

    /**
     * Returns the leading selection as a text box, looking one level into a selected scroll pane,
     * or null for any other selection; updateEditors depends on it.
     */
    protected VisualTextBox getVisualTextBox() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane) obj).getChildAt(0);
        }

        if (obj instanceof VisualTextBox) {
            return (VisualTextBox) obj;
        }
        return null;
    }

    // Allows Swing input methods to work with the TextControls implementation.
    // (To which it is delegated.)
    class InputMethodHandler implements InputMethodRequests, InputMethodListener, ChangeListener {
	/**
	 * Mutable int holder; a null Int field in the handler means the range it would describe does
	 * not exist.
	 */
	class Int {
	    int value = 0;
	    public Int(int i) {
		value = i;
	    }
	    public Int() {
	    }
	}
	    
	/**
	 * Text box the handler works on, set by stateChanged only when the new leading selection is a
	 * text box, so it keeps the last text box when a non-text object becomes selected.
	 */
	private VisualTextBox tb = null;
	/**
	 * composedText and composedTextContent hold the uncommitted input method text that is
	 * currently inserted into tb.
	 */
	private AttributedString composedText;
	private String composedTextContent;
    	/**
    	 * Offsets of the composed text inside tb's full text; composedTextStart being null means
    	 * no composed text is present, and the offset methods below rely on that.
    	 */
    	private Int composedTextStart;
    	private Int composedTextEnd;
    	/**
    	 * Most recent committed piece, returned by cancelLatestCommittedText.
    	 */
    	private AttributedString latestCommittedText;
	private Int latestCommittedTextStart;
	private Int latestCommittedTextEnd;
	
	/**
	 * Caret updates are ignored with no text box, a locked box or a box that is not in editing
	 * mode.
	 */
	public void caretPositionChanged(InputMethodEvent e) {
	    if (tb == null || tb.isLocked() || tb.isEditing() == false)
		return;

	    
	    setInputMethodCaretPosition(e);
	}
	
	/**
	 * Replacement must run before the caret update, because setInputMethodCaretPosition reads the
	 * composedTextStart that replaceInputMethodText sets.
	 */
	public void inputMethodTextChanged(InputMethodEvent e) {   
            if (tb == null || tb.isLocked()) {
                return;
            }

            if(tb.isEditing() == false)  {
                return;
            }

	    replaceInputMethodText(e);
	    setInputMethodCaretPosition(e);
	}
	
	/**
	 * Turns tb's selection into an ordered [start, end] pair: no selection (-1, -1) becomes the
	 * whole text, a caret (5, -1) becomes (5, 5), and a reversed range (9, 3) becomes (3, 9).
	 */
	private int[] grabSelection() {
	    int[] selection = tb.getSelection();
	    if (selection[0] == -1 && selection[1] == -1) {
		selection[0] = 0;
		selection[1] = tb.getTextLength();
	    }
	    else if (selection[1] == -1) {
		selection[1] = selection[0];
	    }
	    else {
		selection = new int[] { StrictMath.min(selection[0], selection[1]), StrictMath.max(selection[0], selection[1]) };
	    }
	    return selection;
	}
	
	/**
	 * Removes the composed range from the given box, leaves the caret at its start and clears
	 * every composed field; it does nothing when no composed text is tracked. It takes the box as
	 * a parameter so stateChanged can clean up the box it is leaving.
	 */
	public void deleteComposedText(VisualTextBox tb) {
	    if ((composedTextStart != null)) {
		int removeOffs = composedTextStart.value;
		tb.delete(removeOffs, composedTextEnd.value);
		tb.setSelection(removeOffs, removeOffs);
		composedTextEnd = null;
		composedTextStart = null;
		composedText = null;
		composedTextContent = null;
	    	vcp.getRepaintable().repaint(tb);
	    }
	                     

	}
	
	/**
	 * The event text holds commitCount committed characters followed by composed ones; for text
	 * "abc" with commitCount 1, "a" is committed through an action and "bc" is inserted as
	 * composed text.
	 */
	private void replaceInputMethodText(InputMethodEvent e) {
	    int commitCount = e.getCommittedCharacterCount();
	    AttributedCharacterIterator text = e.getText();
	    // The old composed text is removed first so the selection read next refers to committed
	    // text only.
	    deleteComposedText(tb);
	    if (text != null) {
                text.first();
            }
	    else {
		return;
	    }
	    
            int committedTextStartIndex=0,committedTextEndIndex=0;
            int[] selection = grabSelection();
	    if (commitCount > 0) {
                committedTextStartIndex = selection[0];

                String textContents = MiscAWT.getString(text);
                // Copies only the attributes BasicElement supports, read at the iterator's first
                // character, and applies them to the whole string.
                Hashtable attrs = new Hashtable();
                Map map = text.getAttributes();
                Iterator iter = map.keySet().iterator();
                while(iter.hasNext()) {
                        Object key = iter.next();
                        if (BasicElement.supportsAttribute(key)) {
                            attrs.put(key, map.get(key));
                        }
                }
                AttributedString newCommitedText = new AttributedString(textContents.substring(0,commitCount),attrs);
                // The iterator is rebuilt from the filtered string so the composed part extracted
                // below comes from the same characters.
                text = new AttributedString(textContents, attrs).getIterator();
                latestCommittedText = newCommitedText;
                try {
		    // Replaces the current selection with the committed characters; the hook repaints tb
		    // once the action runs.
		    Action action = new VisualTextBoxKeyAction(docEditor, tb, 
                                                               selection[0], selection[1],
                                                               newCommitedText);
                    action.addActionHook(new RepaintRunnable(tb));
                    docEditor.getActionManager().perform(action);
                } catch(LockedException e2) {
                    // A locked action is only printed, and the caret is still moved as if the text
                    // had been committed.
                    e2.printStackTrace();
                }
                // Places the caret after the committed characters; a selection starting at 4 with
                // commitCount 2 puts the caret at 6.
                tb.setSelection(committedTextStartIndex + commitCount, 
                                committedTextStartIndex + commitCount );
                selection = grabSelection();
                committedTextEndIndex = selection[0];
            }
	    // The composed part starts right after the committed characters in the event text.
	    int composedTextIndex = commitCount;
	    // Skipped when the event carried committed text only.
	    if (composedTextIndex < text.getEndIndex()) {
                createComposedString(composedTextIndex,text);
		SimpleAttributeSet attrSet = new SimpleAttributeSet();
		attrSet.addAttribute(StyleConstants.ComposedTextAttribute, composedText);
		// Inserts at the caret and then selects the inserted span; a caret at 6 with event text
		// length 3 and commitCount 1 selects 6 to 8.
		tb.setSelection(selection[0],selection[0]);
		tb.insert(composedText);
		tb.setSelection(selection[0],selection[0] + (text.getEndIndex() - composedTextIndex));
		vcp.getRepaintable().repaint(tb);
		selection = grabSelection();
		// The composed range is taken back from the selection end: an end of 8 with a 2 character
		// composed string gives 6 to 8.
		composedTextStart = new Int(selection[1] - composedTextContent.length());
		composedTextEnd = new Int(selection[1]);
	    }
            // A committed range is kept only when it is not empty.
            if (committedTextStartIndex != committedTextEndIndex) {
                latestCommittedTextStart = new Int(committedTextStartIndex);
                latestCommittedTextEnd = new Int(committedTextEndIndex);
            }
            else {
                latestCommittedTextStart = null;
                latestCommittedTextEnd = null;
            }
	}
	
	/**
	 * Copies the characters from composedIndex to the end into a string and wraps it in an
	 * AttributedString with no attributes.
	 */
	private void createComposedString(int composedIndex, AttributedCharacterIterator text) {
	    char c;
	    StringBuffer strBuf = new StringBuffer();
	    
	    for(c=text.setIndex(composedIndex); c!=CharacterIterator.DONE; c=text.next()) {
		strBuf.append(c);
	    }

	    composedTextContent = new String(strBuf); 
	    composedText = new AttributedString(composedTextContent, new Hashtable());
	}
	
	/**
	 * Selects from the composed start to the start plus the event caret's insertion index; start 6
	 * with index 1 selects 6 to 7, and a missing caret collapses it at 6. Nothing happens without
	 * composed text.
	 */
	private void setInputMethodCaretPosition(InputMethodEvent e) {
	    int dot1, dot2, index;
	    TextHitInfo caretPos;
	    if (composedTextStart != null) {
		dot1 = composedTextStart.value;
		dot2 = dot1;
		caretPos = e.getCaret();  
		if (caretPos != null) {
		    index = caretPos.getInsertionIndex();
		    dot2 += index;
		}
		tb.setSelection(dot1, dot2);
	    }
	}

        /**
         * Follows the leading selection into a text box, looking one level into a scroll pane, and
         * removes composed text left in the previous box when the box changes.
         */
        public void stateChanged(ChangeEvent event) {
            VisualTextBox oldTB = tb;
            Object obj = selectionModel.getLeadingSelection();
            if (obj instanceof VisualScrollPane) {
                obj = ((VisualScrollPane) obj).getChildAt(0);
            }

            if (obj instanceof VisualTextBox) {
                tb = (VisualTextBox) obj;
            }

            // Make sure there are no dangling composed texts.
            if (oldTB != tb && oldTB != null) {
                deleteComposedText(oldTB);
            }
        }

        //implement InputMethodRequests
	// Returns the text offset of the character that is being inputted.
	public int getInsertPositionOffset() {
	    if (tb == null) {
		return 0;
	    }
	    // Offsets reported to the input method leave out composed text: with composed text at 6 to
	    // 8, a caret at 4 gives 4, a caret at 7 gives 6, and a caret at 10 gives 8.
	    int composedStartIndex = 0;
	    int composedEndIndex = 0;
            int caretIndex;
            if (composedTextStart != null) {
	       composedStartIndex = composedTextStart.value;
	       composedEndIndex = composedTextEnd.value;
            }
	    caretIndex = grabSelection()[0];
	    
	    if (caretIndex < composedStartIndex) {
		return caretIndex;
            }
	    else if (caretIndex < composedEndIndex) {
		return composedStartIndex;
            }
	    else {
		return caretIndex - (composedEndIndex - composedStartIndex);
            }
	}

        /**
         * Returns an empty rectangle at the origin when no text box is tracked.
         */
        public Rectangle getTextLocation(TextHitInfo hit) {
	    if (tb == null) {
		return new Rectangle(0, 0, 0, 0);
	    }

            // get location in relation to the canvas panel 
            Rectangle2D r = vcp.transformToScreen(tb.getTextLocation(hit));

            // Convert canvas panel coordinates to screen coordinates.
            Point p1 = new Point((int)(r.getX() + .5), (int)(r.getY() + .5));
            // Each corner is rounded to the nearest pixel by adding .5 before truncating.
            Point p2 = new Point((int)(r.getX() + r.getWidth() + .5),
                                 (int)(r.getY() + r.getHeight() + .5));

            SwingUtilities.convertPointToScreen(p1, vcp.getContentPanel());
            SwingUtilities.convertPointToScreen(p2, vcp.getContentPanel());

            // The returned rectangle spans both converted corners.
            Rectangle r2 = new Rectangle(p1);
            r2.add(p2);
            return r2;
        }
	// Returns the text hit at the given screen location.
	public TextHitInfo getLocationOffset(int x, int y) {
	    if (tb == null) {
		return TextHitInfo.beforeOffset(0);
	    }
        
            // Reverses getTextLocation's path: screen to content panel, then to abstract
            // coordinates, then to a hit in the text box.
            Point p = new Point (x, y);
            SwingUtilities.convertPointFromScreen(p, vcp.getContentPanel());

            Point2D p2 = vcp.transformToAbstract(p);

	    return tb.getTextHitInfo(p2);
        }

        public int getCommittedTextLength() {
	    if (tb == null) {
		return 0;
	    }
    
	    // Committed length is the total text length minus the composed length; 20 characters with
	    // 2 composed gives 18.
	    int length = tb.getTextLength();
	    if (composedTextContent != null) length -= composedTextContent.length();
	    return length;
        }
	
        	
        public AttributedCharacterIterator getCommittedText(int beginIndex, int endIndex,
            					   AttributedCharacterIterator.Attribute[] attributes) {
	    if (tb == null) {
		return new AttributedString("").getIterator(attributes);
	    }

	    
	    // Indices arrive in committed-only space and are mapped into tb's text by skipping the
	    // composed range.
	    String committed;
	    int composedStartIndex = 0;
	    int composedEndIndex = 0;
            
            if (composedTextStart != null) {
	       composedStartIndex = composedTextStart.value;
	       composedEndIndex = composedTextEnd.value;
            }
    
	    String s = tb.getText();
	    // With composed text at 6 to 8, a request for 4 to 10 takes 4 to 6 and then 8 to 12, six
	    // characters in all.
	    if (beginIndex < composedStartIndex) {
		if (endIndex <= composedStartIndex) {
		    committed = s.substring(beginIndex, endIndex);
                }
		else {
		    int firstPartLength = composedStartIndex - beginIndex;
		    committed = new StringBuffer(s.substring(beginIndex, composedStartIndex))
                                    .append(s.substring(composedEndIndex, composedEndIndex + endIndex - beginIndex - firstPartLength))
                                    .toString();
                }

            }
		
	    else {
		// A range that starts at or after the composed start is shifted by the composed length, so
		// 7 to 9 reads 9 to 11.
		committed = s.substring(beginIndex + (composedEndIndex - composedStartIndex), endIndex + (composedEndIndex - composedStartIndex));
            }

	    // The requested attributes are not applied; the iterator carries the plain committed
	    // string.
	    return new AttributedString(committed).getIterator();
        }
	
	
	public AttributedCharacterIterator cancelLatestCommittedText(AttributedCharacterIterator.Attribute[] attributes){
	    if (tb == null) {
		return new AttributedString("").getIterator();
	    }
	    // Composed text is removed before the latest committed text is returned; null is returned
	    // when nothing has been committed.
	    deleteComposedText(tb);
	    if (latestCommittedText == null) {
		return null;
	    }
	    return latestCommittedText.getIterator();
        }
	
	    
	public AttributedCharacterIterator getSelectedText(AttributedCharacterIterator.Attribute[] attributes){
	    if (tb == null) {
		return new AttributedString("").getIterator(attributes);
	    }
	    
	    // Uses grabSelection, so with no selection the whole text is returned.
	    int[] i = grabSelection();
	    AttributedString s = tb.getAttributedString();
	    return s.getIterator(attributes, i[0], i[1]);
        }

    }
   
    /**
     * Shared by all instances and passed to ActionManager.scheduleTimedRunnable with 500 by every
     * constructor. Work is moved onto the event dispatch thread first, since it reads selections
     * and repaints.
     */
    private static Runnable blinker = new Runnable() {
        boolean showCursor = false;
        public void run() {
            if (!MiscAWT.isEventDispatchThread()) {
                SwingUtilities.invokeLater(this);
                return;
            }
            if (models == null) {
                return;
            }
            int i = 0;
            // The index only advances when the entry stays; removing a stale entry shifts the next
            // one into slot i.
            while (i < models.size()) {
                Object[] data;
              Entry e = (Entry) models.get(i);
              data = e.getData();

              if (data == null) {
                models.remove(i);
              }
              else {
                Object s = ((SelectionModel) data[1]).getLeadingSelection();
                if (s instanceof VisualScrollPane) {
                    s = ((VisualScrollPane) s).getChildAt(0);
                }

                if (s instanceof VisualTextBox) {
                    if (((JComponent) data[0]).isVisible()) {
                        VisualTextBox t = (VisualTextBox) s;
                        if (t.isEditing()) {
                        int[] i2 = t.getSelection();
                        // Blinks only for a plain caret, either (x, -1) or equal ends, never for
                        // (-1, -1) or a real range.
                        if ((i2[0] != -1 && i2[1] == -1) || (i2[0] == i2[1] && (i2[0] != -1))) {
                            boolean wasOn = t.drawCursor;
                            long time = System.currentTimeMillis();
                            // The caret is on during the second half of each clock second:
                            // 12345678 ms leaves 678, which is over 500, so it is drawn.
                            e.showCursor = (time % 1000) > 500;
                            // Repaints only when the phase actually changed.
                            if (wasOn != e.showCursor) {
                                t.drawCursor = e.showCursor;
                                ((VisualCanvasPanel) data[0]).getRepaintable().repaint(t);
                            }
                        }
                    }
                    }
                }
                i++;
              }


            }

        }
    };

    /**
     * Performs actions, repaints, and holds the font, fill and editor settings read by keyEvent
     * and updateEditors.
     */
    DocumentEditor docEditor;

    /**
     * One handler per controls instance, wired to the panel in the constructor.
     */
    InputMethodHandler inputMethodHandler = new InputMethodHandler();

    public VisualTextControls(VisualCanvasPanel vcp, DocumentEditor docEditor) {
        ActionManager.scheduleTimedRunnable(blinker, 500);
        this.docEditor = docEditor;
        selectionModel = vcp.getSelectionModel();
        this.vcp = vcp;
        // Input method wiring is left out when OSTricks.usingOSX102 is set, so the handler then
        // receives no events.
        if (!OSTricks.usingOSX102) {
            vcp.setContentInputMethodRequests(inputMethodHandler);
            vcp.getContentPanel().addInputMethodListener(inputMethodHandler);
            selectionModel.addChangeListener(inputMethodHandler);
        }
        if (models == null) {
          models = new Vector();
        }
        // A new entry is added on every construction, even for a panel that is already registered.
        models.add(new Entry(vcp));
    }

    /**
     * Always returns false, so these controls never claim a hit on a component.
     */
    public boolean contains(VisualComponent c, Point2D p, VisualCanvasPanel vcp) {
        return false;
    }

    public void eventWasConsumed(AWTEvent e) {

    }

    public static final Cursor textCursor = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);

    /**
     * Returns the text cursor only when the leading selection itself is an editing text box
     * containing p, and null otherwise.
     */
    public Cursor getCursor(MouseEvent e, Point2D p) {
        Object obj = vcp.getSelectionModel().getLeadingSelection();
        if (obj instanceof VisualTextBox) {
            if (((VisualTextBox) obj).isEditing())
                if (((VisualTextBox) obj).contains(p)) {
                    return textCursor;
                }
        }
        return null;
    }

    public boolean processEvent(AWTEvent e, Point2D p, VisualCanvasPanel vcp,
                                AffineTransform screenTransform,
                                AffineTransform abstractTransform,
                                boolean insideScrollPane) {
        if (p != null) {
            // p is copied because mouseEvent transforms it in place.
            p = (Point2D) p.clone();
        }
        SelectionModel s = vcp.getSelectionModel();
        Object obj = s.getLeadingSelection();
        if (obj instanceof VisualScrollPane) {
            // A selected scroll pane is looked into only for events inside it or for key events.
            if (insideScrollPane || (e instanceof KeyEvent)) {
                obj = ((VisualScrollPane) obj).getChildAt(0);
            }
        }
        boolean consumed = false;
        if (obj instanceof VisualTextBox) {
            if (e instanceof MouseEvent) {
                MouseEvent m = (MouseEvent) e;
                if (mouseEvent(m, (VisualTextBox) obj, p)) { consumed = true; }
            }
            else if (e instanceof KeyEvent) {
                KeyEvent k = (KeyEvent) e;

                if (k.getID() == KeyEvent.KEY_PRESSED) {
                    if (keyEvent(k, (VisualTextBox) obj)) { consumed = true; }

                }
                else if (k.getID() == KeyEvent.KEY_RELEASED &&
                         k.getKeyCode() == KeyEvent.VK_ALT) {
                    lastCharWasUnicodeEntry = false;
                }
            }
        }
        return consumed;
    }

    public boolean paint(Graphics2D g, VisualComponent c, VisualCanvasPanel vcp,
                         AffineTransform screenTransform,
                         AffineTransform abstractTransform) {
        return false;
    }

    /**
     * Reads the text box from the selection rather than from its caller, so a text box must be the
     * leading selection. It stores the fill under a key derived from the text box class name and
     * refreshes each editor stored in docEditor under the three keys below.
     */
    protected void updateEditors() {
        VisualTextBox t = getVisualTextBox();
        Paint p = t.getFill();

        docEditor.set("fill." + VisualTextBox.class.getName(), p);

        Editor editor = (Editor) docEditor.get("fillable editor pointer", null);

        if (editor != null) {
            editor.updatePanel();
        }

        Editor linkEditor = (Editor) docEditor.get("text link editor key", null);

        if (linkEditor != null) {
            linkEditor.updatePanel();
        }

        editor = (Editor) docEditor.get("font editor ptr", null);

        if (editor != null) {
            editor.updatePanel();
        }
    }

    /**
     * p is moved into the text box's own coordinates in place; a non-invertible transform is
     * printed and p is left as given. Returns true when the event was used for editing.
     */
    public boolean mouseEvent(MouseEvent e, VisualTextBox t, Point2D p) {

        try {
            AffineTransform shapeTransform = t.getTransform();
            AffineTransform inverse = shapeTransform.createInverse();
            p = inverse.transform(p, p);
        }
        catch (NoninvertibleTransformException e2) {
            e2.printStackTrace();
        }

        if (e.getID() == MouseEvent.MOUSE_PRESSED) {
            if (t.getBounds(false).contains(p)) {
                // A single click on a box that is not editing is not consumed; a second click with
                // click count 2 turns editing on, refreshes the editors and returns true.
                if (!t.isEditing() && e.getClickCount() > 1) {
                    t.setEditing(true);
                }
                else if (t.isEditing()) {
                    if (t.handleMouseEvent(e, p)) {
                        updateEditors();
                        docEditor.getRepaintable().repaint(new Object[] { t });
                    }
                }
                if (t.isEditing()) {
                    updateEditors();

                    return true;
                }
            }
            else {
                // A press outside the box's bounds ends editing.
                t.setEditing(false);
                docEditor.getRepaintable().repaint(new Object[] { t });
            }

        }
        else if (e.getID() == MouseEvent.MOUSE_DRAGGED) {
            if (t.isEditing()) {
                if (t.handleMouseEvent(e, p)) {
                    updateEditors();
                    docEditor.getRepaintable().repaint(new Object[] { t });
                }
                return true;
            }
        }
        // Other events over an editing box are consumed so they do not reach other controls.
        if (t.isEditing() && t.contains(p)) {
            return true;
        }

        return false;
    }

    /**
     * A caret change sets a caret with no second end and consumes the event; a text change only
     * repaints; any other ID is reported and returns false.
     */
    public boolean inputMethod(InputMethodEvent i, VisualTextBox t) {
        if (i.getID() == InputMethodEvent.CARET_POSITION_CHANGED) {
            TextHitInfo hit = i.getCaret();
            i.consume();
            if (hit != null) {
                int index = hit.getInsertionIndex();
                t.setSelection(index, -1);
            }
            docEditor.getRepaintable().repaint(new Object[] { t });
            return true;
    
        } else if (i.getID() == InputMethodEvent.INPUT_METHOD_TEXT_CHANGED) {
	    docEditor.getRepaintable().repaint(new Object[] { t });
            return true;
        } else {
	    System.out.println("WARNING: Unrecognized InputMethodListener ID: " + i.getID());
	    return false;
	}
    }

    /**
     * Alt digit entry state: the value built so far, how many digits it has, and whether an entry
     * is in progress.
     */
    int fourDigitUnicodeKey = 0;
    int unicodeEntryDigits = 0;
    boolean lastCharWasUnicodeEntry = false;

    /**
     * Handles a key press for the given text box. On Windows, Alt plus digit
     * keys are collected into a character code; three digit codes that have a
     * mapping are converted right away, and the finished code is typed as a
     * single character.
     */
    protected boolean keyEvent(KeyEvent e, VisualTextBox t) {
        if (e.isAltDown() && OSTricks.usingWindows) {
            int k = -1;
            int i = e.getKeyCode();
            // Top-row and numeric keypad digits both map to their digit; any other key leaves k at
            // -1.
            switch (i) {
            case KeyEvent.VK_1:
            case KeyEvent.VK_NUMPAD1:
                k = 1;
                break;
            case KeyEvent.VK_2:
            case KeyEvent.VK_NUMPAD2:
                k = 2;
                break;
            case KeyEvent.VK_3:
            case KeyEvent.VK_NUMPAD3:
                k = 3;
                break;
            case KeyEvent.VK_4:
            case KeyEvent.VK_NUMPAD4:
                k = 4;
                break;
            case KeyEvent.VK_5:
            case KeyEvent.VK_NUMPAD5:
                k = 5;
                break;
            case KeyEvent.VK_6:
            case KeyEvent.VK_NUMPAD6:
                k = 6;
                break;
            case KeyEvent.VK_7:
            case KeyEvent.VK_NUMPAD7:
                k = 7;
                break;
            case KeyEvent.VK_8:
            case KeyEvent.VK_NUMPAD8:
                k = 8;
                break;
            case KeyEvent.VK_9:
            case KeyEvent.VK_NUMPAD9:
                k = 9;
                break;
            case KeyEvent.VK_0:
            case KeyEvent.VK_NUMPAD0:
                k = 0;
                break;
            }
            // Alt with 0, 2, 3, 3 builds 0, 2, 23 and 233, then types char 233 on the fourth
            // digit. Alt with 1, 2, 8 reaches 128 after three digits; because the table has an
            // entry for 128, the digit count jumps to 4 and the mapped value is typed right away.
            if (k != -1) {
                if (lastCharWasUnicodeEntry == false) {
                    fourDigitUnicodeKey = k;
                    unicodeEntryDigits = 1;
                    lastCharWasUnicodeEntry = true;
                }
                else {
                    unicodeEntryDigits++;
                    fourDigitUnicodeKey = 10 * fourDigitUnicodeKey + k;
                    if (unicodeEntryDigits == 3 && shouldConvert3Digit(fourDigitUnicodeKey)) {
			unicodeEntryDigits++;
				fourDigitUnicodeKey = windows3DigitToUnicidoeMap(fourDigitUnicodeKey);
		    }
                    if (unicodeEntryDigits == 4) {
                        lastCharWasUnicodeEntry = false;

                        char ch = (char) fourDigitUnicodeKey;

                        // A synthesized event with Alt taken out of the modifiers and an undefined
                        // key code falls through to the text character branch below.
                        e = new KeyEvent(
                                (Component) e.getSource(), e.getID(),
                                e.getWhen(), e.getModifiers() - KeyEvent.ALT_MASK,
                                KeyEvent.VK_UNDEFINED, ch);
                    }

                }
            }
            // Digits are swallowed while an entry is still open.
            if (lastCharWasUnicodeEntry) { return true; }
        }

        // Keys with Control or Meta held are left to other handlers.
        if (e.isControlDown() || e.isMetaDown() || e.isMetaDown()) {
            return false;

        }
        // Any key that reaches this point ends an Alt entry.
        lastCharWasUnicodeEntry = false;

        boolean shouldMakeEvent = false;

        // Arrow keys move the caret only while editing, and the caret is then scrolled into view.
        if (t.isEditing() &&
            (e.getKeyCode() == KeyEvent.VK_UP ||
                    e.getKeyCode() == KeyEvent.VK_DOWN ||
                    e.getKeyCode() == KeyEvent.VK_LEFT ||
                    e.getKeyCode() == KeyEvent.VK_RIGHT)) {
            t.arrowKey(e.getKeyCode(), e.isShiftDown());
            updateEditors();
            docEditor.getRepaintable().repaint(new Object[] { t });
            guaranteeCaretIsVisible();
            return true;
        }
        else if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE ||
                 e.getKeyCode() == KeyEvent.VK_DELETE) {
            if (t.isEditing()) { shouldMakeEvent = true; }
        }
        else { // text character.
            int i = e.getKeyCode();
            char c = e.getKeyChar();
            if (i != KeyEvent.VK_SHIFT && c != KeyEvent.CHAR_UNDEFINED) {
                shouldMakeEvent = true;
            }
        }
        if (shouldMakeEvent) {
            docEditor.getActionManager().waitForActionsToFinish();
            // New text takes its style from the document editor's settings, defaulting to Arial at
            // size 18, black, and not italic, underlined or bold.
            SimpleAttributeSet attributes = new SimpleAttributeSet();
            attributes.addAttribute(StyleConstants.FontFamily,
                                    docEditor.get("fontFamily", "Arial"));
            attributes.addAttribute(StyleConstants.FontSize,
                                    docEditor.get("fontSize", new Float(18)));
            attributes.addAttribute(StyleConstants.Foreground,
                                    docEditor.get("fill." + VisualTextBox.class.getName(),
                    Color.black));
            attributes.addAttribute(StyleConstants.Italic, docEditor.get("italic", Boolean.FALSE));
            attributes.addAttribute(StyleConstants.Underline, docEditor.get("underline", Boolean.FALSE));
            attributes.addAttribute(StyleConstants.Bold, docEditor.get("bold", Boolean.FALSE));
            try {
                VisualTextBoxKeyAction keyAction = new VisualTextBoxKeyAction(docEditor, t, e, attributes);
                // After the action runs, the hook scrolls the caret into view.
                keyAction.addActionHook(caretVisible);
                docEditor.getActionManager().perform(keyAction);

                return true;
            }
            catch (LockedException e1) {}
            catch (InvalidKeyActionException e1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Action hook that moves itself onto the event dispatch thread before scrolling the caret into
     * view.
     */
    protected Runnable caretVisible = new Runnable() {
        public void run() {
            if (MiscAWT.isEventDispatchThread()) {
                guaranteeCaretIsVisible();
            }
            else {
                SwingUtilities.invokeLater(this);
            }
        }
    };

    /**
     * Scrolls only when the leading selection is a scroll pane whose child is an editing text box
     * with a caret shape.
     */
    protected void guaranteeCaretIsVisible() {
        Object lead = selectionModel.getLeadingSelection();
        VisualScrollPane scrollPane = null;
        if (lead instanceof VisualScrollPane) {
            scrollPane = (VisualScrollPane) lead;
            lead = ((VisualScrollPane) lead).getChildAt(0);
        }

        if (lead instanceof VisualTextBox && scrollPane != null) {
            VisualTextBox t = (VisualTextBox) lead;
            if (t.isEditing()) {
                Shape shape = t.getCaretShape();
                if (shape != null) {
                    scrollPane.scrollTo(shape);
                }
            }
        }
    }



    /**
     * Returns true for any editing text box, even when nothing was copied because there is no real
     * range; returns false otherwise. The copy is a Paragraph cut from min to max.
     */
    public boolean copySelection() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane) obj).getChildAt(0);
        }

        if (obj instanceof VisualTextBox){
            VisualTextBox t = (VisualTextBox) obj;
            if (t.isEditing()) {
                int[] i = t.getSelection();
                if (i[0] != -1 && i[1] != -1 && i[0] != i[1]) {
                    int min = StrictMath.min(i[0], i[1]);
                    int max = StrictMath.max(i[0], i[1]);
                    Paragraph p = new Paragraph(t.getTextBox().getParagraph(), min, max);
                    ClipboardManager.setClipboardContents(p);
                }
            }
            else return false;
            return true;
        }
        return false;
    }

    /**
     * Runs the inherited deletion first, then sends a synthesized Delete press through keyEvent so
     * text is removed through the same action path as typing.
     */
    public boolean deleteSelection() {
        super.deleteSelection();
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane) obj).getChildAt(0);
        }

        if (obj instanceof VisualTextBox){
            VisualTextBox t = (VisualTextBox) obj;
            if (t.isEditing()) {
                keyEvent(new KeyEvent(vcp, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_DELETE, '?'), t);
            }
            else return false;
            return true;
        }
        return false;
    }

    /**
     * A caret or no selection ends editing, while a range collapses to its first end as a caret;
     * false when the leading selection is not an editing text box.
     */
    public boolean unselect() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane) obj).getChildAt(0);
        }

        if (obj instanceof VisualTextBox) {
            VisualTextBox t = (VisualTextBox) obj;
            if (t.isEditing()) {
                int[] i = t.getSelection();
                if (i[0] == -1 || i[1] == -1) {
                    t.setEditing(false);
                }
                else t.setSelection(i[0], -1);
            }
            else return false;
            vcp.repaint();
            return true;
        }
        return false;
    }

    /**
     * Selects from 0 to the length of the text box's attributed string and repaints the whole
     * panel.
     */
    public boolean selectAll() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane) obj).getChildAt(0);
        }

        if (obj instanceof VisualTextBox){
            VisualTextBox t = (VisualTextBox) obj;
            if (t.isEditing()) {
                String text = MiscAWT.getString(t.getAttributedString());
                t.setSelection(0, text.length());
            }
            else return false;
            vcp.repaint();
            return true;
        }
        return false;
    }


    /**
     * Copies the min to max range as an AttributedString, then performs a Delete key action with
     * null attributes; lock and invalid key failures are ignored, so true is still returned.
     */
    public boolean cutSelection() {
        Object obj = selectionModel.getLeadingSelection();
        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane) obj).getChildAt(0);
        }

        if (obj instanceof VisualTextBox){
            VisualTextBox t = (VisualTextBox) obj;
            if (t.isEditing()) {
                int[] i = t.getSelection();
                if (i[0] != -1 && i[1] != -1 && i[0] != i[1]) {
                    int min = StrictMath.min(i[0], i[1]);
                    int max = StrictMath.max(i[0], i[1]);
                    AttributedString s = t.getAttributedString();
                    s = new AttributedString(s.getIterator(), min, max);
                    ClipboardManager.setClipboardContents(s);
                    try {
                        docEditor.getActionManager().perform(
                        		new VisualTextBoxKeyAction(docEditor, t,
                                                           new KeyEvent(vcp,
                                KeyEvent.KEY_PRESSED,  System.currentTimeMillis(), 0,
                                KeyEvent.VK_DELETE, ' '),
                                                           null));
                    }
                    catch (LockedException e) { }
                    catch (InvalidKeyActionException e)  { }
                }
            }
            else return false;
            return true;
        }
        return false;
    }

    /**
     * Clipboard flavors are asked for in the order listed; a String is wrapped in an
     * AttributedString with no attributes before the type checks.
     */
    public boolean pasteFromClipboard() {
        Object obj = selectionModel.getLeadingSelection();

        if (obj instanceof VisualScrollPane) {
            obj = ((VisualScrollPane) obj).getChildAt(0);
        }

        Object p = ClipboardManager.getClipboardContents(
                new String[] { "java object",
                "styled text",
                "plain text"});
        if (obj instanceof VisualTextBox && ((VisualTextBox) obj).isEditing()) {
            if (p instanceof String) {
                p = new AttributedString((String)p, new Hashtable());
            }
            // Paragraph is checked before AttributedString; each becomes an action that replaces
            // the current selection, and a locked action returns false.
            if (p instanceof Paragraph) {
                VisualTextBox t = (VisualTextBox)obj;
                int[] i = t.getSelection();
                try {
                    Action action = new VisualTextBoxKeyAction(docEditor, t,
                                       i[0], i[1],(Paragraph)p);
                    docEditor.getActionManager().perform(action);
                } catch(LockedException e) {
                    return false;
                }
                return true;
            }
            if (p instanceof AttributedString) {
                VisualTextBox t = (VisualTextBox)obj;
                int[] i = t.getSelection();
                try {
                    Action action = new VisualTextBoxKeyAction(docEditor, t,
                                        i[0], i[1], (AttributedString)p);
                    docEditor.getActionManager().perform(action);
                } catch(LockedException e) {
                    return false;
                }
                return true;
            }
        }
        // Also reached for clipboard content of any other type, or when no editing text box is
        // selected.
        return false;
    }

    /**
     * Action hook that repaints one member through this panel's repaintable.
     */
    class RepaintRunnable implements Runnable {
        VisualMember m;
        public RepaintRunnable(VisualMember m) {
            this.m = m;
        }

        public void run() {
            vcp.getRepaintable().repaint(m);
        }
    }

    /**
     * Only keyEvent's three-digit path uses this table, directly and through shouldConvert3Digit.
     */
    private char windows3DigitToUnicidoeMap(int i) {
	// codes without a mapping are returned unchanged
	char result = (char)i;

	switch (i) {
		case 128 :
			result = (char) 171;
			break;
		case 129 :
			result = (char) 184;
			break;
		case 130 :
			result = (char) 200;
			break;
		case 131 :
			result = (char) 8218;
			break;
		case 132 :
			result = (char) 8240;
			break;
		case 133 :
			result = (char) 8225;
			break;
		case 134 :
			result = (char) 194;
			break;
		case 135 :
			result = (char) 193;
			break;
		case 136 :
			result = (char) 205;
			break;
		case 137 :
			result = (char) 206;
			break;
		case 138 :
			result = (char) 203;
			break;
		case 139 :
			result = (char) 212;
			break;
		case 140 :
			result = (char) 211;
			break;
		case 141 :
			result = (char) 207;
			break;
		case 142 :
			result = (char) 402;
			break;
		case 143 :
			result = (char) 8776;
			break;
		case 144 :
			result = (char) 8230;
			break;
		case 145 :
			result = (char) 202;
			break;
		case 146 :
			result = (char) 8710;
			break;
		case 147 :
			result = (char) 217;
			break;
		case 148 :
			result = (char) 710;
			break;
		case 149 :
			result = (char) 218;
			break;
		case 150 :
			result = (char) 730;
			break;
		case 151 :
			result = (char) 728;
			break;
		case 152 :
			result = (char) 711;
			break;
		case 153 :
			result = (char) 247;
			break;
		case 154 :
			result = (char) 8249;
			break;
		case 160 :
			result = (char) 183;
			break;
		case 161 :
			result = (char) 204;
			break;
		case 162 :
			result = (char) 219;
			break;
		case 163 :
			result = (char) 729;
			break;
		case 164 :
			result = (char) 210;
			break;
		case 165 :
			result = (char) 8212;
			break;
		case 167 :
			result = (char) 8747;
			break;
		case 168 :
			result = (char) 248;
			break;
		case 248 :
			result = (char) 8734;
			break;
		case 250 :
			result = (char) 8721;
			break;
	}
	return result;
    }

    /**
     * True when the table returns a value that differs from the code itself; 23 has no entry, so
     * it gives false.
     */
    private boolean shouldConvert3Digit(int i) {
	return((char)i != windows3DigitToUnicidoeMap(i));
    }
}
