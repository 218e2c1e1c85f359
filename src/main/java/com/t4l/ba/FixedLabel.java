/*
 * A JLabel whose text is never empty: null or empty text becomes one space, so the label keeps its
 * line height.
 */
package com.t4l.ba;

import javax.swing.JLabel;

class FixedLabel extends JLabel {
   public FixedLabel() {
      super();
   }

   public FixedLabel(String text) {
      super(text);
   }

   public void setText(String text) {
      if (text == null || text.length() == 0) {
         text = " ";
      }
      super.setText(text);
   }
}
