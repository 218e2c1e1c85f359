package com.t4l.awt;

import java.awt.Font;

/**
 *  Interface for objects showing text in a font whose parts can be changed one at a time.
 */
public interface HasFont
{
  public Font getFont();

  public void setFont(Font f);

  /**
   * Each of these setters changes one part of the font and leaves the others.
   */
  public void setFontName(String name);

  public void setFontSize(float size);

  public void setFontBold(boolean b);

  public void setFontItalic(boolean b);
}
