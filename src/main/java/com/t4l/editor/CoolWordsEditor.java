/*
 * Applies an image as a texture fill to a text box in the current selection. setFill takes an
 * image file, asking the user for one when none is given, and narrows the selection to one text
 * box. It then builds a CachingTexturePaint sized to that box and passes it to
 * setFillToTexturePaint. A text box inside a VisualScrollPane counts through the pane's first
 * child. The editor shows only when every selected object is such a text box.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.visual.VisualScrollPane;
import com.t4l.visual.VisualTextBox;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;

public abstract class CoolWordsEditor extends FillableEditor {
  
  ApplicationFrame frame;

  public CoolWordsEditor(ApplicationFrame frame) {
    super(frame.getSelectionModel(), frame.getDocumentManager());
    this.frame = frame;
  }
  
  public boolean setFill(File file) {
    
    // With no file, a dialog filtered to supported image types is shown; cancelling throws
    // UserCancelledException instead of returning false.
    if (file == null) {
      FilenameFilter imageFilter = ImageUtilities.getFilenameFilter();
      file = MiscIO.openFileDialog(null, frame, imageFilter, "Supported Images");
      if (file == null) {
        throw new UserCancelledException();
      }
    }
    
    BufferedImage bi = ImageUtilities.createBufferedImage(file);
    
    // find our leading object, either the selected text box, or if none
    // is selected, then the first text box encountered looking at
    // the selection in order that it appears
    SelectionModel m = getSelectionModel();
    Object lead = m.getLeadingSelection();
    // A scroll pane stands for the text box held as its child at index 0.
    if (lead instanceof VisualScrollPane) lead = ((VisualScrollPane)lead).getChildAt(0);
    if (!(lead instanceof VisualTextBox)) {
      lead = null;
      Object[] obj = m.getSelection();
      for (int i=0; i<obj.length; i++) {
        if (obj[i] instanceof VisualScrollPane) obj[i] = ((VisualScrollPane)obj[i]).getChildAt(0);
        if (obj[i] instanceof VisualTextBox) {
          lead = obj[i];
          // Setting i to the array length ends the loop at the first text box found in selection
          // order.
          i = obj.length;
        }
      }
    }

    if (lead == null) throw new RuntimeException("The selection did not contain a text box.");
    
    // adjust the selection
    m.setSelection(new Object[] {lead});
    
    VisualTextBox tb = (VisualTextBox)lead;
    
    Rectangle2D r = tb.getBounds(false);

    // The tile rectangle starts at 0,0 and uses the box bounds truncated to int: bounds of 120.7
    // by 40.2 give a 120 by 40 tile.
    CachingTexturePaint texturePaint = 
      new CachingTexturePaint(bi, new Rectangle(0, 0, (int)r.getWidth(), (int)r.getHeight()));
    
    return setFillToTexturePaint(texturePaint, null);
    
  }
  
  public boolean acceptsObject(Object obj) {
    if (obj instanceof VisualScrollPane) obj = ((VisualScrollPane)obj).getChildAt(0);
    return (obj instanceof VisualTextBox);
  }
  
  public boolean shouldShow() {
    Object[] obj = getSelectionModel().getSelection();
    // An empty selection leaves the loop unrun and returns true.
    for (int i=0; i<obj.length; i++) {
      if (!acceptsObject(obj[i])) return false;
    }
    return true;
  }
}
