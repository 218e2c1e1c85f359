/*
 * Implements the AbstractVideoCapture contract plus the recording methods isRecording,
 * startRecording and stopRecording, but each member body throws java.lang.Error with a fixed
 * message. Because the constructor itself throws, no instance can be created, so the other members
 * are never reached through a live object. Error is not a subclass of Exception, so a caller that
 * wraps construction in catch (Exception) will not intercept it; it takes catch (Error) or catch
 * (Throwable).
 */
package com.t4l.frames.capture;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;

/**
 * Every member throws, because the capture library this class was built
 * against could not be resolved.
 */
 
public class DSVideoCapture extends AbstractVideoCapture {
  
  /**
   * Construction fails here before the listener list or any other state is set up.
   */
  public DSVideoCapture() {
    throw new Error("Unresolved compilation problems: \n" +
      "\tThe import de cannot be resolved\n" +
      "\tThe import de cannot be resolved\n" +
      "\tThe import de cannot be resolved\n" +
      "\tDSFilterInfo cannot be resolved to a type\n" +
      "\tDSFiltergraph cannot be resolved to a type\n" +
      "\tDSCapture cannot be resolved to a type\n" +
      "\tdsfg cannot be resolved\n" +
      "\tdsfg cannot be resolved\n" +
      "\tdsfg cannot be resolved\n" +
      "\tDSCapture cannot be resolved to a type\n" +
      "\tdsfg cannot be resolved\n" +
      "\tdsi cannot be resolved\n" +
      "\tdsi cannot be resolved\n" +
      "\tDSCapture cannot be resolved\n" +
      "\tdsfg cannot be resolved\n" +
      "\tDSCapture cannot be resolved to a type\n" +
      "\tDSFiltergraph cannot be resolved\n" +
      "\tdsi cannot be resolved\n" +
      "\tDSFilterInfo cannot be resolved\n" +
      "\tDSCapture cannot be resolved to a type\n" +
      "\tdsfg cannot be resolved\n");
  }

  public void dispose() {
    throw new Error("Unresolved compilation problems: \n" +
      "\tdsfg cannot be resolved\n" +
      "\tdsfg cannot be resolved\n");
  }

  public BufferedImage getPlaythroughImage() {
    throw new Error("Unresolved compilation problems: \n" +
      "\tdsfg cannot be resolved\n" +
      "\tDSCapture cannot be resolved to a type\n" +
      "\tdsfg cannot be resolved\n");
  }

  public String getSetupError(java.awt.Dimension d) {
    throw new Error("Unresolved compilation problems: \n" +
      "\tdsi cannot be resolved\n" +
      "\tdsi cannot be resolved\n" +
      "\tDSCapture cannot be resolved\n" +
      "\tdsfg cannot be resolved\n" +
      "\tDSCapture cannot be resolved to a type\n" +
      "\tDSFiltergraph cannot be resolved\n" +
      "\tdsi cannot be resolved\n" +
      "\tDSFilterInfo cannot be resolved\n");
  }

  public boolean isRecording() {
    throw new Error("Unresolved compilation problem: \n");
  }
    
  /**
   * The declared throws Exception is never used; the failure arrives as an unchecked Error
   * instead.
   */
  public void startPreviewing() throws Exception {
    throw new Error("Unresolved compilation problems: \n" +
      "\tDSCapture cannot be resolved to a type\n" +
      "\tdsfg cannot be resolved\n");
  }

  public void startRecording() throws Exception {
    throw new Error("Unresolved compilation problem: \n");
  }

  public void stopPreviewing() throws Exception {
    throw new Error("Unresolved compilation problem: \n");
  }
    
  public File stopRecording() throws Exception {
    throw new Error("Unresolved compilation problem: \n");
  }
}
