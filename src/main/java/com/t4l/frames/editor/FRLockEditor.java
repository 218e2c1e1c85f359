/*
 * Lock editor for the frames window. It offers an unlock panel whose button calls the inherited
 * setLocked(false), and it refreshes the editing panel after lock actions fired by the document
 * manager. Canvases and canvas groups are excluded, and contextual menu items are held back while
 * a text box is being edited.
 */
package com.t4l.frames.editor;

import com.t4l.doc.swing.EditingPanel;
import com.t4l.editor.LockEditor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;

public class FRLockEditor extends LockEditor
{
  FRWindow w;
  EditingPanel ep;
  public FRLockEditor (FRWindow w,EditingPanel ep)
  {
    super(w.getSelectionModel(),w.getDocumentManager());
    this.ep = ep;
    this.w = w;
    
    // A null source and every action whose source class name does not contain "setlockaction",
    // compared in lower case, are ignored. Only the matching actions rebuild the editing panel's
    // main contents.
    w.getDocumentManager().addActionListener (new ActionListener ()
              {
                public void actionPerformed (ActionEvent e)
                {
                  Object src = e.getSource ();
                  if (src == null)
                    return;
                  if (src.getClass ().getName ().toLowerCase ().indexOf ("setlockaction") == -1)
                    return;
                  FRLockEditor.this.ep.updateMainContents ();
                }
              });
  }

              
    /**
     * Built once while the field initialisers run, after the superclass constructor and before the
     * rest of this constructor.
     */
    UnlockPanel unlockPanel = new UnlockPanel(this);
    
    
    /**
     The panel.
     **/
    static class UnlockPanel extends JPanel
    {
        JButton unlockButton;
        JTextArea textBox;
        ActionListener actionListener;
        final FRLockEditor lockEditor;
        
        public UnlockPanel (final FRLockEditor editor)
        {
            super (new GridBagLayout());
            lockEditor = editor;
            unlockButton = new JButton (Frames.editorStrings.get("UNLOCK_BUTTON"));
            textBox = new JTextArea (Frames.editorStrings.get("UNLOCK_TEXT"));
             
            actionListener = new ActionListener ()
            {
                public void actionPerformed (ActionEvent e)
                {
                    editor.setLocked (false);
                }
            };
            
            // The text fills the width of row 0; the button sits at its natural size in row 1,
            // centred by the default anchor.
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            
            c.insets = normalInsets;
            
            c.weightx = 1;
            c.weighty = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.gridwidth = 1;
            add (textBox,c);
            c.gridy++;
            c.fill = GridBagConstraints.NONE;
            add (unlockButton,c);
            
            
            // The read-only, transparent, word-wrapping text area serves as a multi-line label at
            // a fixed 200 by 50 size.
            textBox.setEditable (false);
            textBox.setOpaque (false);
            textBox.setLineWrap (true);
            textBox.setWrapStyleWord (true);
            textBox.setFont (new Font ("Default",Font.PLAIN,12));
            Dimension d = new Dimension (200,50);
            textBox.setMinimumSize (d);
            textBox.setPreferredSize (d);
            
            unlockButton.addActionListener (actionListener);
            unlockButton.setToolTipText (Frames.editorStrings.get("LOCK_UNLOCK_BUTTON_TIP"));
        }
    }
    
    public boolean showContextualItemsForCanvas ()
    {
        return false;
    }
    /**
     Returns the panel.
     **/
    public JPanel getUnlockPanel()
    {
        return unlockPanel;
    }
    
    
    /**
     * Visibility depends only on whether the leading selection passes acceptsObject, so a selected
     * canvas or canvas group hides this editor.
     */
    public boolean shouldShow ()
    {
        Object obj = getLeadingSelection ();
        return acceptsObject (obj);
    }
    
    public void updateContextualMenu (JPopupMenu menu,Object clickedObject)
    {
      // While the window reports a text box in editing mode, the menu is left unchanged.
      if (w.isTextBoxInEditingMode ())
        return;
      super.updateContextualMenu (menu,clickedObject);
    }
    
    public boolean acceptsObject (Object obj)
    {
        // Canvases and canvas groups are always rejected; every other object is left to the
        // superclass.
        if (obj instanceof VisualCanvasGroup)
            return false;
        if (obj instanceof VisualCanvas)
            return false;
        return super.acceptsObject (obj);
    }
    
}
