package com.t4l.doc.swing;

import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JComponent;

/**
 * A transparent glass pane that, while blocking, swallows the mouse and key events of the
 * frame it covers and shows the given cursor.
 */
public class BlockingWindow extends JComponent {

   public BlockingWindow() {
      // Not opaque, so the frame still shows through while blocked.
      setOpaque(false);
      // Listeners are needed for the glass pane to take the events away from the components below.
      addMouseListener(new MouseAdapter() {});
      addMouseMotionListener(new MouseMotionAdapter() {});
      addKeyListener(new KeyAdapter() {});
      // Hidden until block(), since a visible glass pane takes every event.
      setVisible(false);
   }

   /**
    * Blocks the frame and shows the wait cursor.
    */
   public void block() {
      block(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
   }

   public void block(Cursor cursor) {
      setCursor(cursor);
      setVisible(true);
      // Focus moves here so key strokes reach the empty key listener instead of the focused field.
      requestFocusInWindow();
   }

   public void unBlock() {
      setVisible(false);
      // The cursor is reset after hiding, ready for the next block.
      setCursor(Cursor.getDefaultCursor());
   }
}
