package com.t4l.text;

import java.text.AttributedString;

/**
 *  Interface for objects whose text can be read and written as an AttributedString.
 */
public interface HasAttributedString
{
  public AttributedString getAttributedString();

  /**
   * Replaces the text and its attributes with those of s.
   */
  public void setAttributedString(AttributedString s);
}
