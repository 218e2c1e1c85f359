/*
 * Converts an Animation into a SWF movie through the Flagstone library and writes an HTML page
 * that embeds it. exportMovie gets every frame index and audio entry in start-time order from
 * InterestingTimes and walks that order. Each frame is painted, JPEG-encoded and placed as a
 * shape, then closed with a ShowFrame. Audio becomes either a whole event sound or, when a track
 * has children, one merged entry whose SWFAudioEntry supplies one stream block per movie frame.
 * After the walk the movie is encoded to the destination and the HTML page is written next to it.
 */
package com.t4l.animation.export;

import com.flagstone.transform.FSBounds;
import com.flagstone.transform.FSDefineObject;
import com.flagstone.transform.FSDefineShape3;
import com.flagstone.transform.FSDefineSound;
import com.flagstone.transform.FSMovie;
import com.flagstone.transform.FSPlaceObject2;
import com.flagstone.transform.FSShowFrame;
import com.flagstone.transform.FSSound;
import com.flagstone.transform.FSSoundStreamBlock;
import com.flagstone.transform.FSSoundStreamHead2;
import com.flagstone.transform.FSStartSound;
import com.flagstone.transform.util.FSImageConstructor;
import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.animation.export.swf.FSSoundConstructor;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.audio.AudioUtilities;
import com.t4l.html.HTMLUtils;
import com.t4l.image.JpegImageToolkit;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.qt.MiscQT;
import com.t4l.qt.QTSoundData;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JFrame;

/**
 * A utility for exporting a Animation to a SWF (shockwave / Flash) movie.
 * Uses the Flagstone Library to produce SWF compatible files.
 * 
 **/
public class SWFAnimationExporter implements AnimationExporter {
  
  /**
   * Source of the user-facing texts, looked up by key throughout this class.
   */
  public static final Strings strings = new Strings("com/t4l/animation/export/SWFExport");
  
  String[] types = {"swf"};
  
  public boolean editMovieType(String type, JFrame host, Animation animation, PreferenceManager prefs) {
    throw new UnsupportedOperationException(strings.get("NoDialogError"));  // swf does not have export options or a dialog
  }
  
  public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs) {
  	Object[] options = new Object[3];
  	options[0] = strings.get("JPEGImageCompression");
  	options[1] = strings.get("WAVAudio");
  	return options;
  }
  
  public String[] getMovieTypes() {
    return types;
  }
  
  public boolean isMovieTypeEditable(String type) {
    return false; // no export options dialog
  }
  
  public File exportMovie(Animation animation, String settings, FeedbackMonitor monitor, File dest, PreferenceManager prefs) {
    // With no destination the user picks one in a save dialog seeded with the animation name; a
    // null result ends the export with UserCancelledException.
    if (dest == null) dest = MiscIO.saveFileDialog(null, null, animation.getName(), "swf");
    if (dest == null) throw new UserCancelledException();
    
    // Only used as the fallback frame length 1/timeScale when an item reports zero duration.
    float timeScale = (float) animation.getPreferredTimeScale();
    InterestingTimes times = new InterestingTimes(animation);
    boolean addStreamingSounds = false;
    boolean hasSound = false;
    // Stops at the first track with children, so hasSound is true when any track has at least one.
    for (int i=0; i < animation.getAudioTrackCount(); i++) {
      hasSound = animation.getAudioTrack(i).getChildCount() > 0;
      if (hasSound) break;
    }
    Vector audioEntriesMerged = new Vector();
    Iterator iter = times.iterator();
    if (hasSound) {
      // merge all audio entries into a single streamed entry
      while (iter.hasNext()) {
        Object obj = iter.next();
        if (obj instanceof AudioEntry) {
          audioEntriesMerged.add(obj);
        }
      }
      // Every original entry is collected here and merged at low quality; the originals stay in
      // times but the main loop skips them by the contains check, so only the merged entry
      // produces sound.
      AudioEntry mergedEntry = QTSoundData.mergeAudioEntries( (AudioEntry[]) audioEntriesMerged.toArray(new AudioEntry[audioEntriesMerged.size()]),
                                                              AudioUtilities.VALUE_QUALITY_LOW
                                                            );
      // The set places the merged entry by its own start time among the frames.
      times.add(mergedEntry);
      addStreamingSounds = true;
    }

    FSMovie movie = new FSMovie();
    movie.setFrameSize(new FSBounds(0, 0, animation.getWidth(), animation.getHeight()));
    FSImageConstructor imageGenerator = new FSImageConstructor();
    Vector sounds = new Vector();
    // One buffer is reused for every JPEG and reset after each copy, so no frame carries the
    // previous frame's bytes.
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    BufferedImage image = new BufferedImage(animation.getWidth(), animation.getHeight(), BufferedImage.TYPE_INT_RGB);
    
    // add frames to movie, the sounds will go in between these.
    Object[] timesList = times.toArray();
    // A snapshot array lets the loop look ahead to item i+1.
    int timesSize = timesList.length;
    // Remembers the previous item so consecutive event sounds can be split by a ShowFrame.
    Object lastAdd = null;
    for (int i=0; i < timesSize; i++) {
      Object obj = timesList[i];
      // set frame length
      double frameRate = 0d;
      // The length is the gap to the next item's start; the last item uses its own duration. For
      // example, frame 0 at 0 s and frame 1 at 0.1 s give 0.1, printed as 10.
      if (i < timesSize - 1) {
        frameRate = times.getDurationBetween(obj, timesList[i+1]);
      }
      else {
        frameRate = times.getDuration(obj);
      }
      if (frameRate == 0d) frameRate = 1d / timeScale;
      System.out.println("Setting frameRate to " + (1d/frameRate));
      // The movie has one frame rate: one movie frame per animation frame over the animation's
      // length. The audio stream blocks are sized to the same rate.
      movie.setFrameRate((float) (animation.getFrameCount() / animation.getLength()));
      
      if (obj instanceof AudioEntry) {
        AudioEntry ae = (AudioEntry) obj;
        // handle the audio
        if (audioEntriesMerged.contains(obj)) {
          System.err.println("Ignoring entry: " + ae);
        }
        else {
          System.err.println("Adding entry: " + ae);
          // Event-sound path: the whole sound is defined and started at once. If the previous item
          // was also audio, a ShowFrame closes the frame after the start.
          if (!addStreamingSounds) {
            try {
              SWFAudioEntry swfae = new SWFAudioEntry(animation, ae);
              int soundId = movie.newIdentifier();
              FSDefineSound sound = swfae.defineSound(soundId);
              movie.add(sound);
              movie.add(new FSStartSound(new FSSound(soundId, 0)));
              if (lastAdd instanceof AudioEntry) movie.add(new FSShowFrame());
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }
          else {
            try {
              // Streaming path: the header and first block go out with their own ShowFrame. The
              // entry then stays in sounds so each later image frame pulls its next block, and an
              // entry with no blocks is dropped at once.
              SWFAudioEntry swfae = new SWFAudioEntry(animation, ae);
              sounds.add(swfae);
              if (swfae.hasNextStreamBlock()) {
                movie.add(swfae.getHeader());
                movie.add(swfae.nextStreamBlock());
                movie.add(new FSShowFrame());
              }
              else {
                sounds.remove(swfae);
              }
            }
            catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
      else if (obj instanceof Integer) {
        int frameIndex = ((Integer) obj).intValue();
        
        // The white fill clears the previous frame's pixels from the shared image, and any
        // unpainted area comes out white in the JPEG.
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.white);
        graphics.fillRect(0,0,animation.getWidth(), animation.getHeight());
        animation.paint(graphics, frameIndex);
        graphics.dispose();
        try {
          JpegImageToolkit.exportJPG(image, bos, 75.0f);
          imageGenerator.setJPEGImage(image.getWidth(), image.getHeight(), bos.toByteArray());
          bos.reset();
          // Each frame gets two fresh identifiers, one for the bitmap and one for the shape filled
          // with it.
          int imageId = movie.newIdentifier();
          int shapeId = movie.newIdentifier();
          // The shape's corner sits at minus half the size, centring it on the origin; a 320x240
          // image spans -160..160 by -120..120.
          int xOrigin = imageGenerator.getWidth() / 2;
          int yOrigin = imageGenerator.getHeight() / 2;
          FSDefineObject fsImage = imageGenerator.defineImage(imageId);
          FSDefineShape3 fsShape = imageGenerator.defineEnclosingShape(shapeId, imageId, -xOrigin, -yOrigin, null);
          // The frame size is replaced by the shape's bounds on every image frame, overriding the
          // size set when the movie was created.
          movie.setFrameSize(fsShape.getBounds());
          movie.add(fsImage);
          movie.add(fsShape);
          // Depth i+1 gives every placed shape its own depth starting at 1.
          movie.add(new FSPlaceObject2(shapeId, i+1, 0, 0));
          
          // play sounds:
          for (int s=sounds.size()-1; s >= 0; s--) {
            SWFAudioEntry swfae = (SWFAudioEntry) sounds.get(s);
            if (swfae.hasNextStreamBlock()) {
              movie.add(swfae.nextStreamBlock());
            }
            else {
              sounds.remove(swfae);
            }
          }
          
          // Ends the movie frame holding this image and its stream blocks.
          movie.add(new FSShowFrame());
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      else {
        System.err.println("Unkown object in the Animation. Type: " + obj.getClass());  
      }
      lastAdd = obj;
      if (monitor != null) {
        if (monitor.isDone()) throw new UserCancelledException();
        // Integer division happens before the 0.5 is added; with 3 items the first step gives
        // 100/3 = 33.
        monitor.setProgress((int) ((i+1)*100/timesSize + 0.5f));
        monitor.setNote(strings.get("WritingFrames"));
      }
    }
    
    // finish writing movie
    File html = null;
    try {
      // The SWF is encoded first; the HTML page then gets the same base name in the same
      // directory, and any existing page is deleted beforehand.
      movie.encodeToFile(dest.getAbsolutePath());
      
      html = new File(dest.getParentFile(), MiscIO.getFileNameWithoutSuffix(dest) + ".html");
      if (html.exists()) html.delete();
      html.createNewFile();
      FileWriter fw = new FileWriter(html);
      BufferedWriter bw = new BufferedWriter(fw);
      writeSWFHTML(bw, animation, dest.getName());
      bw.flush();
      bw.close();
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    
    // Returns the HTML page rather than the SWF, or null when an I/O error occurs before its File
    // is created.
    return html;
  }

  /**
   * Writes a page with a white background and a full-size table centring an object/embed pair.
   * Both parts point at swfname at the animation's width and height, with looping off and high
   * quality. The HTML-encoded base name serves as the title, ID and NAME.
   */
  private void writeSWFHTML(BufferedWriter writer, Animation animation, String swfname) throws IOException {
    String title = HTMLUtils.encode(MiscIO.getFileNameWithoutSuffix(swfname));
    int width = animation.getWidth();
    int height = animation.getHeight();
    // Uses the platform line separator, so the page's line endings follow the machine that
    // exports.
    String lf = System.getProperty("line.separator");
    
    writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">" + lf);
    writer.write("<html>" + lf);
    writer.write("<head>" + lf);
    writer.write("<title>" + title + "</title>" + lf);
    writer.write("</head>" + lf);
    writer.write("<body leftMargin=\"0\" topMargin=\"0\" marginheight=\"0\"  marginwidth=\"0\" rightmargin=\"0\" bgcolor=\"#FFFFFF\">" + lf);
    writer.write("<table cellpadding=\"0\" cellspacing=\"0\" border=\"0\" width=\"100%\" height=\"100%\">" + lf);
    writer.write("<tr>" + lf);
    writer.write("<td width=\"100%\" height=\"100%\" valign=\"middle\" align=\"center\" bgcolor=\"#FFFFFF\">" + lf);
    writer.write(lf);
    writer.write("<object CLASSID=\"clsid:D27CDB6E-AE6D-11cf-96B8-444553540000\" CODEBASE=\"http://download.macromedia.com/pub/shockwave/cabs/flash/swflash.cab#version=6,0,40,0\" ID=\"" + title + "\" WIDTH=\"" + width + "\" HEIGHT=\"" + height + "\">" + lf);
    writer.write("<param name=\"movie\" value=\"" + swfname + "\">" + lf);
    writer.write("<param name=\"loop\" value=\"false\">" + lf);
	writer.write("<param name=\"quality\" value=\"high\">" + lf);
	writer.write("<embed NAME=\"" + title + "\" SRC=\"" + swfname + "\" WIDTH=\"" + width + "\" HEIGHT=\"" + height + "\" LOOP=\"false\" SWLIVECONNECT=\"true\" QUALITY=\"high\">" + lf);
	writer.write("</object>" + lf);
    writer.write(lf);
    writer.write("</td>" + lf);
	writer.write("</tr>" + lf);
	writer.write("</table>" + lf);
    writer.write(lf);
    writer.write("</body>" + lf);
    writer.write("</html>" + lf);
  }

  /**
   * Wraps one audio entry's file in an FSSoundConstructor and hands out either the whole sound or
   * sequential stream blocks. currentBlock advances on every nextStreamBlock, so
   * hasNextStreamBlock must be checked before each call.
   */
  class SWFAudioEntry {
    Animation animation;
    AudioEntry ae;
    FSSoundConstructor soundGenerator;
    int samplesPerBlock;
    int numberOfBlocks;
    int currentBlock;
    
    public SWFAudioEntry(Animation animation, AudioEntry ae) throws Exception {
      this.animation = animation;
      this.ae = ae;
      double alength = animation.getLength();
      // An entry running past the animation's end is clipped so its duration stops at the
      // animation length.
      if (ae.getStartTime() + ae.getDuration() > alength) {
        // clip the entry to the length of the animation
        AudioEntry clone = (AudioEntry) ae.clone();
        clone.setDuration(alength - ae.getStartTime());
        ae = clone;
      }
      File file = ae.getFile();
      String suffix = MiscIO.getSuffix(file);
      System.out.println("SWF Audio File: " + file.getAbsolutePath());
      // resample anything that is not wav or mp3
      if (!(suffix.equalsIgnoreCase("wav") || suffix.equalsIgnoreCase("mp3"))) {
        String quality = AudioUtilities.VALUE_QUALITY_LOW; // quality is one of the AudioUtilities.quality values.
        // A null result keeps the original file.
        File newAudio = MiscQT.resampleAudioFile(file, quality);
        if (newAudio != null) {
          System.out.println("Setting SWF Audio to: " + newAudio.getAbsolutePath());
          file = newAudio;
        }
      }
      soundGenerator = new FSSoundConstructor(file.getAbsolutePath());
      float duration = ((float) soundGenerator.getSamplesPerChannel() / (float) soundGenerator.getSampleRate());
      int timeScaledDuration = (int) (duration * animation.getPreferredTimeScale());
      // This is the number of samples streamed with each movie frame, at the movie's frame rate.
      // For example, at 44100 Hz and 12 frames a second it is 3675. Any remainder is dropped.
      samplesPerBlock = (int) (soundGenerator.getSampleRate() * animation.getLength() / animation.getFrameCount());
      // Whole blocks only: 100000 samples at 3675 per block give 27 blocks, and the trailing 775
      // samples are never streamed.
      numberOfBlocks = soundGenerator.getSamplesPerChannel() / samplesPerBlock;
      currentBlock = 0;
    }
    
    public FSDefineSound defineSound(int soundId) {
			return soundGenerator.defineSound(soundId);
    }
    
    public FSSoundStreamHead2 getHeader() {
      // The header announces the block size that every later streamBlock call uses.
      return soundGenerator.streamHeader(samplesPerBlock);
    }
    
    public boolean hasNextStreamBlock() {
      if (currentBlock < numberOfBlocks) return true;
      return false;
    }
    
    public FSSoundStreamBlock nextStreamBlock() {
      // Post-increment hands out block 0, 1, 2 and so on, one per call.
      return soundGenerator.streamBlock(currentBlock++, samplesPerBlock);
    }
    
  }

  /**
   * Maintains a sorted data structure of the interesting times
   * in an animation and allows easy access to objects given a start frame.
   **/
  class InterestingTimes {
    /**
     * Holds Integer frame indexes and AudioEntry objects, ordered by start time through the
     * comparator.
     */
    TreeSet set;
    Animation animation;
    /**
     * Start of each frame in time-scale units, filled in frame order as a running sum of frame
     * lengths.
     */
    int[] frameStartTimes;
    int frameTimeCounter = 0;
    float fps;
    
    public InterestingTimes(Animation animation) {
      // The comparator is a field initializer, which runs before this constructor body, so it is
      // already set here.
      set = new TreeSet(comparator);
      this.animation = animation;
      frameStartTimes = new int[animation.getFrameCount()];
      fps = (float) animation.getPreferredTimeScale();
      
      // build frame time info
      for (int frame = 0; frame < animation.getFrameCount(); frame++) {
        add(frame);
      }
      
      // add audio entries
      for (int trackIndex = 0; trackIndex < animation.getAudioTrackCount(); trackIndex++) {
        AudioTrack track = animation.getAudioTrack(trackIndex);
        for (int entryIndex = 0; entryIndex < track.getAudioEntryCount(); entryIndex++) {
          AudioEntry ae = track.getAudioEntry(entryIndex);
          add(ae);
        }
      }
    }
    
    private void add(int frame) {
      // The running counter is this frame's start; for example, frames of 50 units put frame 2 at
      // 100.
      frameStartTimes[frame] = frameTimeCounter;
      // The frame length is in time-scale units, so start times are kept in those units.
      frameTimeCounter += animation.getFrameLength(frame, (int) fps);
      Integer frameObject = new Integer(frame);
      boolean added = set.add(frameObject);
      if (!added) System.err.println("Err: "+frame);
    }
    
    private void add(AudioEntry e) {
      set.add(e);
    }
    
    public boolean remove(AudioEntry e) {
      return set.remove(e);
    }
    
    private double getStartTime(Object obj) {
      if (obj instanceof AudioEntry) return ((AudioEntry) obj).getStartTime();
      // Converts time-scale units to seconds; 300 units at a time scale of 600 gives 0.5.
      if (obj instanceof Integer) return frameStartTimes[((Integer) obj).intValue()] / fps;
      System.err.println("Interesting Times asked to get the start time of an unknown object. Type: " + obj.getClass());
      return 0;
    }
    
    /**
     * @param obj A Integer or AudioEntry object as returned by the iterator.
     * @return The duration of the frame or AudioEntry.
     **/
    public double getDuration(Object obj) {
      if (obj instanceof AudioEntry) return ((AudioEntry) obj).getDuration();
      if (obj instanceof Integer) {
        int i = ((Integer) obj).intValue();
        // Returns seconds; a frame length of 50 at a time scale of 600 gives about 0.083.
        return animation.getFrameLength(i, (int) fps) / fps;
      }
      // Any other object has no duration, which makes the export loop fall back to 1/timeScale.
      return 0;
    }
    
    /**
     * Returns the time between first and second.
     * first and second should be Integer or AudioEntry objects as
     * returned by the iterator.
     **/
    public double getDurationBetween(Object first, Object second) {
      double start1 = getStartTime(first);
      double start2 = getStartTime(second);
      // Positive when second starts later, which holds for neighbours taken in iterator order.
      return start2 - start1;
    }
    
    /**
     * Returns an iterator over the objects. (sorted by time)
     * Each object is either a AudioEntry or an frame number (Integer)
     **/
    public Iterator iterator() {
      return set.iterator();
    }
    
    public int size() {
      return set.size();
    }
    
    public Object[] toArray() {
      return set.toArray();
    }
    
    public String toString() {
      String result = "Interesting Times:";
      Iterator iter = set.iterator();
      while (iter.hasNext()) {
        Object obj = iter.next();
        result += "\n  " + getStartTime(obj) + ":" + getDuration(obj) + "  " + obj;
      }
      return result;
    }
    
    Comparator comparator = new Comparator() {
      public int compare(Object first, Object second) {
        double t1 = getStartTime(first);
        double t2 = getStartTime(second);
        // Equal times return 1, so an item with the same start as one already in the set sorts
        // after it; an audio entry starting at 0 follows frame 0.
        if (t1 >= t2) return 1;
        else if (t1 < t2) return -1;
        else return 0;
      }
    };
  }
  
}
