/*
 * Previews frames on a canvas panel and paints in one of three ways: live video capture with an
 * optional half-transparent overlay of the current canvas, editing of the current canvas with an
 * optional onion skin of the previous canvas, or playback of a cached thumbnail of the canvas
 * handed to setPlaybackCanvas. setCanvas records when it was last called, and paintCanvas compares
 * that time with the start of playback to decide when to leave playback painting. Editing paints
 * record canvasRectangle, which later bounds the region repainted for playback. Drops that include
 * folders, frame project files or canvases are handled on a background DropThread, and audio files
 * go straight to the window. A right-click menu is built from the window's object editors.
 */
package com.t4l.frames;

import com.t4l.Tech4Learning;
import com.t4l.audio.AudioUtilities;
import com.t4l.awt.HasStroke;
import com.t4l.debug.Debugger;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.Editor;
import com.t4l.frames.capture.AbstractVideoCapture;
import com.t4l.io.MiscIO;
import com.t4l.raster.filters.Chromakey;
import com.t4l.raster.filters.ImageFilter;
import com.t4l.tree.SelectableObject;
import com.t4l.visual.VisualAnimation;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualComponent;
import com.t4l.visual.VisualMember;
import com.t4l.visual.animation.VisualTreeAnimation;
import com.t4l.visual.controls.VisualComponentControls;
import com.t4l.visual.controls.VisualPaintControls;
import com.t4l.visual.controls.VisualShapeControls;
import com.t4l.visual.controls.VisualTransformControls;
import com.t4l.visual.swing.DroppableVisualCanvasPanel;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class FRPreview extends DroppableVisualCanvasPanel
{
  /**
   * Owning window; supplies the selection model, capture mode, onion skin toggle, playback
   * controller, drag sources and file imports.
   */
  FRWindow w;

  public FRPreview(FRWindow w, DocumentEditor editor)
  {
    super(editor);
    this.w=w;

    setForcedZoom("ZOOM TO FIT");
    setRulersVisible(false);
    setIncludeLineBorders(true);
    setIncludeRulerLineBorders(true);
    setScrollbarVisible(false);
    setClippingCanvas(true);
    setRulerUnits(6);
  }

  /** Locked guides are not moved, added or removed on the rulers. */
  public boolean areGuidesEditable()
  {
    // A missing guides object counts as editable, so only a locked guide set blocks editing.
    return getGuides()==null || !getGuides().areLocked();
  }

  /**
   * Gives any member with a stroke a 12-unit butt-capped, mitered stroke with miter limit 10;
   * other members are left unchanged.
   */
  protected void filterCoolShape(VisualMember m)
  {
    if(m instanceof HasStroke)
      ((HasStroke)m).setStroke( new BasicStroke(12, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10));
  }

  public void setShowNodeHandles(boolean b)
  {
    // The selection is repainted before and after the toggle so handles drawn in the old state are
    // erased and the new state is drawn.
    getRepaintable().repaint(w.selectionModel.getSelection());

    VisualComponentControls[] vcc = getVisualComponentControls();
    for(int i=0;i<vcc.length;i++)
      if(vcc[i] instanceof VisualShapeControls)
        ((VisualShapeControls)vcc[i]).setActive(b);

    getRepaintable().repaint(w.selectionModel.getSelection());
  }

  public void setShowPaintHandles(boolean b)
  {
    // Same repaint-toggle-repaint pattern as setShowNodeHandles, applied to paint controls.
    getRepaintable().repaint(w.selectionModel.getSelection());

    VisualComponentControls[] vcc = getVisualComponentControls();
    for(int i=0;i<vcc.length;i++)
      if(vcc[i] instanceof VisualPaintControls)
        ((VisualPaintControls)vcc[i]).setActive(b);

    getRepaintable().repaint(w.selectionModel.getSelection());
  }

  public VisualMember[] drop(Object[] obj) throws Exception
  {
    VisualMember[] ret = super.drop(obj);

    // Members created by the superclass drop are passed to the window to resize their images
    // before being returned.
    w.resizeImages(ret, false);

    return ret;
  }

  public void setShowTransformHandles(boolean b)
  {
    // Same repaint-toggle-repaint pattern as setShowNodeHandles, applied to transform controls.
    getRepaintable().repaint(w.selectionModel.getSelection());

    VisualComponentControls[] vcc = getVisualComponentControls();
    for(int i=0;i<vcc.length;i++)
      if(vcc[i] instanceof VisualTransformControls)
        ((VisualTransformControls)vcc[i]).setActive(b);

    getRepaintable().repaint(w.selectionModel.getSelection());
  }


  /**
   * Time in ms of the last paint, or of the last setPlaybackCanvas call that passed the canvas
   * already showing.
   */
  public long lastRepaint=0;
  /**
   * Canvas painted during playback; while null, paintCanvas uses the normal editing paint.
   */
  private VisualCanvas playbackCanvas=null;

  public void setPlaybackCanvas(VisualCanvas vc)
  {
    // No editing paint has recorded canvasRectangle yet, so there is no region to repaint; the
    // canvas is set as the ordinary canvas instead.
    if(canvasRectangle==null)
    {
      System.err.println("The canvas repaint area was null.");
      setCanvas(vc);
      return;
    }

    if(playbackCanvas!=vc)
    {
      playbackCanvas=vc;
      // Only the canvas area is repainted; passing the same canvas again just refreshes
      // lastRepaint.
      getContentPanel().repaint(canvasRectangle);
    }
    else
      lastRepaint=System.currentTimeMillis();
  }

  long setCanvasLastCalledAt=0L;
  /**
   * -1 outside playback, so every setCanvas time passes the check in paintCanvas; during playback
   * it holds the start time, and a later setCanvas call lets painting return to editing.
   */
  long lastPlaybackStart=-1L;
  /**
   * Bounds of the canvas after calculateTransform, taken from the last editing paint.
   */
  Rectangle canvasRectangle;

  public void setCanvas(VisualCanvas vc)
  {
    setCanvasLastCalledAt=System.currentTimeMillis();
    super.setCanvas(vc);
  }

  public int getContentsHeight()
  {
    int h=super.getContentsHeight();

    // When the superclass reports -1 in capture mode, the window's default height is used so the
    // capture still has a size.
    if(h==-1 && w.isCaptureMode())
      h=w.getDefaultDimension().height;
    return h;
  }

  public int getContentsWidth()
  {
    int width=super.getContentsWidth();
    // Same default as getContentsHeight, for width.
    if (width==-1 && w.isCaptureMode())
      width=w.getDefaultDimension().width;
    return width;
  }

  /**
   * Source-over at 50% alpha; used for both onion skin overlays.
   */
  AlphaComposite onionSkinComposite=
    AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);

  public boolean isDrawingBorderOnTop() { return true; }

  /**
   * Start of the current framerate window and the paints counted in it.
   */
  long frameTime=0;
  int frameCount=0;

  /**
   * Capture mode is checked first; otherwise the editing paint runs when the controller is stopped
   * and setCanvas has been called since playback started, or when there is no playback canvas, and
   * playback painting runs in all other cases. Example: playback starts at 1000 ms; if the
   * controller stops but setCanvas last ran at 900 ms, 900 >= 1000 fails and playback painting
   * continues until setCanvas is called again.
   */
  protected void paintCanvas(VisualCanvas vc, Graphics2D g, AffineTransform screenTransform, AffineTransform t, Rectangle2D clip)
  {
    lastRepaint=System.currentTimeMillis();

    if(w.isCaptureMode() == true)
    {
      AbstractVideoCapture capture = w.getVideoCapture();
      // The capture image is filtered in place by a chroma key stored on the canvas root under the
      // global image filter key.
      BufferedImage cap=capture.getPlaythroughImage();

      if(vc!=null)
      {
        VisualCanvas real=vc;
        SelectableObject so = (SelectableObject)real.getRoot();
        Object val = so.getValue(ImageFilter.IMAGEFILTER_GLOBAL_KEY);
        if(val!= null && val instanceof Chromakey)
        {
          Chromakey ck = (Chromakey)val;
          ck.filter( cap );
        }
      }

      // Drawn in canvas coordinates at the canvas size, or at the window's default size when there
      // is no canvas.
      g.setTransform(t);

      int width  = (vc != null) ? vc.getWidth()  : w.getDefaultDimension().width;
      int height = (vc != null) ? vc.getHeight() : w.getDefaultDimension().height;

      paintFast(g, cap, width, height);

      // Overlay the current canvas on the live capture image.
      if(w.onionSkin.isActive()==true && vc!=null)
      {
        Composite oldComposite=g.getComposite();
        g.setComposite(onionSkinComposite);
        g.setTransform(t);
        paintFast(g, vc);
        g.setComposite(oldComposite);
      }

      if (vc!= null)
        paintGuides(g,screenTransform,t);
    }
    else if( (w.controller.isPlaying() == false && setCanvasLastCalledAt>=lastPlaybackStart) || playbackCanvas==null)
    {
        // Marks playback as over so the next playback paint opens a fresh framerate window.
        lastPlaybackStart=-1;
        super.paintCanvas(vc, g, screenTransform, t, clip);
        if(vc!= null)
          canvasRectangle=calculateTransform().createTransformedShape(vc.getBounds()).getBounds();

        // Overlay the previous canvas as an onion skin.
        if(w.onionSkin.isActive()==true && vc!=null)
        {
          VisualCanvas real=vc;
          VisualCanvas skin=real.getPreviousCanvas();
          // With no previous canvas, no onion skin is drawn.
          if(skin!=null)
          {
            Composite oldComposite=g.getComposite();
            g.setComposite(onionSkinComposite);
            g.setTransform(t);
            paintFast(g, skin);
            g.setComposite(oldComposite);
          }
        }

        // Rates collected by paintFast during playback are printed once and cleared on the next
        // editing paint.
        if(s.length()!=0)
        {
          System.out.println(s);
          s="";
        }
      }
      else
      {
        // Begin framerate display.
        if(lastPlaybackStart==-1)
        {
          // First playback paint: records the start time and opens the framerate window.
          lastPlaybackStart=System.currentTimeMillis();
          frameCount=0;
          frameTime=lastPlaybackStart;
        }
        // end framerate display

        g.setTransform(t);
        paintFast(g,playbackCanvas);
        paintGuides(g,screenTransform,t);

        if(Debugger.isDebugging()==true)
        {
          // Framerate display.
          long curTime=System.currentTimeMillis();
          // Example: a window opens at 0 ms and 24 paints follow; a paint at 1000 ms prints "24
          // fps", opens a new window, and counts as 1 in it.
          if(curTime-frameTime>=1000L)
          {
            System.out.println(frameCount+" fps");
            frameTime=curTime;
            frameCount=0;
          }
          frameCount++;
        }
      }
  }

  /**
   * Time of the previous canvas paintFast call (-1 before the first), and the tab-separated rates
   * it has logged.
   */
  long lastCalled=-1;
  String s="";

  /**
   * Thumbnail cache keyed by canvas ID and the time that canvas last made a thumbnail.
   */
  transient BufferedImage playbackImage=null;
  transient long playbackID=-1;
  transient long playbackCanvasCreated=-1;
  Transferable cachcetf;

  protected void paintFast(Graphics2D g, VisualCanvas vc)
  {
    long time=System.currentTimeMillis();

    if(lastCalled!=-1)
    {
      long lapse=time-lastCalled;
      // Rate is 1000/lapse as a double; a 40 ms lapse appends "\t25.0", and a 0 ms lapse appends
      // Infinity.
      s+="\t"+(1000.0/lapse);
    }

    lastCalled=time;

    // A new thumbnail is made when none is cached, the canvas ID differs, or the canvas thumbnail
    // time has changed; the old image is passed to getThumbnail.
    if(playbackImage==null ||
      playbackID!=vc.getID() ||
      playbackCanvasCreated!=vc.getLastThumbnailMade())
    {
      playbackImage=vc.getThumbnail(playbackImage, VisualTreeAnimation.playbackImageSize, false);
      playbackID=vc.getID();
      playbackCanvasCreated=vc.getLastThumbnailMade();
    }

    // The thumbnail is stretched to the full canvas size, then the border is painted over it.
    paintFast(g, playbackImage, vc.getWidth(), vc.getHeight());

    paintCanvasBorder(g,vc, getScreenTransform(), getRendererTransform());
  }

  protected void paintFast(Graphics2D g, BufferedImage bi, int width, int height)
  {
    g.setRenderingHints(VisualComponent.qualityHints);

    g.drawImage(bi, 0, 0, width, height, null);
  }

  // Override isDropFillable so the frames canvas doesn't fill when it gets
  // a drop.
  protected boolean isDropFillable(VisualComponent c, Transferable tf, DataFlavor[] dfs)
  {
    return false;
  }

  public boolean isDropEnabled()
  {
    // No drops while the storyboard or the frame tree is dragging.
    if(w.storyboard.getDraggingObjects().length>0)
    {
      return false;
    }

    if(w.frameTree.getDraggingObjects().length>0)
    {
      return false;
    }

    return super.isDropEnabled();
  }

  public VisualMember[] drop(Object[] obj, Point p) throws Exception
  {
    // Every entry is scanned first. Folders, files accepted by the frame project filter and
    // canvases send the whole drop to a DropThread, which returns an empty result at once. Audio
    // files are added immediately and nulled out so later handling skips them.
    boolean separate=false;
    boolean needToReturn=false;

    for(int i=0;i<obj.length;i++)
    {
      if(obj[i] instanceof File)
      {

        File f=(File)obj[i];
        if(f.isDirectory())
        {
          separate=true;
        }
        else if(AudioUtilities.getFilenameFilter().accept(f)==true)
        {
          // Add sound --- use VisualMember.DRAG_HASHTABLE.
          String name=(String)VisualMember.DRAG_HASHTABLE.get("name");
          VisualMember.DRAG_HASHTABLE.clear();

          w.addAudioFile(f, name);

          obj[i]=null;
          needToReturn=true;
        }
        else if(Tech4Learning.FR_VBD_FILEFILTER.accept(f.getParentFile(), f.getName())==true)
        {
          separate=true;
        }
      }
      else if(obj[i] instanceof VisualCanvas)
      {
        separate=true;
      }
    }

    if(separate==true)
    {
      Thread t = new DropThread(this, obj, p);
      t.start();
      return new VisualMember[0];
    }

    // When only audio was dropped, the superclass drop is skipped.
    if(needToReturn==true)
      return new VisualMember[0];

    return super.drop(obj, p);
  }

  boolean cacheAccept=false;


  /**
   * Handles each entry in turn and prints a failure without stopping the rest. Canvases and nulled
   * entries are skipped. Frame and VBD suffixes, supported animations and folders go to the
   * matching window import, and anything else is dropped again on its own at the same point.
   */
  static class DropThread extends Thread
  {
    Object[] obj;
    Point p;
    final FRPreview preview;

    public DropThread(FRPreview preview, Object[] obj, Point p)
    {
      this.preview=preview;
      this.obj=obj;
      this.p=p;
    }

    public void run()
    {
      for(int i=0;i<obj.length;i++)
      {
        try
        {
          if(obj[i] instanceof VisualCanvas)
            continue;
          else if(obj[i] instanceof File)
          {
            File f=(File)obj[i];

            String suffix=MiscIO.getSuffix(f.getName());

            if(suffix.equalsIgnoreCase(Tech4Learning.FR_FILE) ||
               suffix.equalsIgnoreCase(Tech4Learning.VBD_FILE))
              preview.w.addFRFile(f);
            else if(VisualAnimation.isSupportedAnimation(f)==true)
              preview.w.addAnimation(f, f.getName());
            else if(f.isDirectory())
              preview.w.addFolder(f);
            else
              preview.drop(new Object[] {obj[i]}, p);
          }
        }
        catch(Exception e)
        {
          e.printStackTrace();
        }
      }
    }
  }


  /**
   * Menu reused and emptied on each show; editors are fetched from the window once, on first use.
   */
  JPopupMenu contextualMenu=new JPopupMenu();
  JPanel contents=getContentPanel();
  Editor[] editors;

  /**
   * Returns true when a popup is already visible or some editor added items, and false otherwise.
   * With no component given, the canvas is used. The component is selected in both the window's
   * and this panel's selection models unless already contained, so the editors act on it.
   */
  public boolean showContextualMenu(int mode, VisualComponent vc, Point screenLocation)
  {
    if(isPopupVisible()==true)
      return true;

    if(vc == null)
      vc = getCanvas();

    contextualMenu.removeAll();

    if(vc != null)
    {
      Object[] obj={vc};
      if(w.selectionModel.contains(obj)==false)
        w.selectionModel.setSelection(obj);

      if(editors==null)
        editors=w.editingPanel.getObjectEditors();

      SelectionModel s=getSelectionModel();
      Object[] array={vc};
      if(s.contains(array)==false)
        s.setSelection(array);

      for(int i=0;i<editors.length;i++)
        if(editors[i].acceptsObject(vc)==true)
          editors[i].updateContextualMenu(contextualMenu, vc);
    }

    if(contextualMenu.getComponentCount()>0)
    {
      // Sized to its preferred size and shown at screenLocation relative to the content panel.
      contextualMenu.setSize(contextualMenu.getPreferredSize());
      contextualMenu.show(contents, screenLocation.x, screenLocation.y);
      return true;
    }

    return false;
  }
}
