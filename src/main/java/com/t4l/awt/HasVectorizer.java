package com.t4l.awt;

/**
 *  Interface for objects whose geometry can follow a <code>Vectorizer</code>.
 */
public interface HasVectorizer
{
  /**
   * The Vectorizer this object's geometry follows.
   */
  public Vectorizer getVectorizer();

  public void setVectorizer(Vectorizer v);
}
