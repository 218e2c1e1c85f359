/*
 * Turns filter keys into ImageFilter instances and caches one instance per key. A request goes
 * from getImageFilter to buildFilter, which maps legacy names with convert_webblender_key, picks a
 * class name with getClassName and constructor arguments with getArguments, and has
 * Reflection.create build the object. The overload that takes settings then applies a settings
 * string through fromString and, for MergeImage, loads its image from a resource map. The static
 * filters table is shared by all callers, so every caller asking for the same key gets the same
 * object and sees the settings others applied to it.
 */
package com.t4l.raster.filters;

import com.t4l.image.ImageUtilities;
import com.t4l.io.MiscIO;
import com.t4l.reflect.Reflection;
import com.t4l.util.Strings;

import java.io.File;
import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

/**
 * Utilities helper class for creating image filters...
 */
public class ImageFilterUtilities {

  /**
   * getLocalizedName looks up display names in this bundle by fx key.
   */
  public final static Strings strings = new Strings("com/t4l/raster/filters/resources/filters");

  /**
   * Each constant's value equals its own name. These strings are the keys getClassName accepts,
   * the keys of the filter cache, the names filters return from getName (Jumble returns fxJumble),
   * and the lookup keys in the strings bundle.
   */
  final static public String fxColoredPencil = "fxColoredPencil";
  final static public String fxCrosshatch = "fxCrosshatch";
  final static public String fxGraphicPen = "fxGraphicPen";
  final static public String fxMosaic = "fxMosaic";
  final static public String fxOilPaint = "fxOilPaint";
  final static public String fxPastels = "fxPastels";
  final static public String fxScribble = "fxScribble";
  final static public String fxStainedGlass = "fxStainedGlass";
  final static public String fxStipple = "fxStipple";
  final static public String fxWaterColor = "fxWaterColor";

  // Distortion filters
  final static public String fxBevel = "fxBevel";
  final static public String fxCool3D = "fxCool3D";
  final static public String fxCoolEdge = "fxCoolEdge";
  final static public String fxExplode = "fxExplode";
  final static public String fxJumble = "fxJumble";
  final static public String fxPageCurl = "fxPageCurl";
  final static public String fxPinch = "fxPinch";
  final static public String fxRipple = "fxRipple";
  final static public String fxScatter = "fxScatter";
  final static public String fxSwirl = "fxSwirl";

  final static public String fxAutoEnhance = "fxAutoEnhance";
  final static public String fxBrightness = "fxBrightness";
  final static public String fxHSL = "fxHSL";
  final static public String fxHSB = "fxHSB";
  final static public String fxLevels = "fxLevels";
  final static public String fxRemoveNoise = "fxRemoveNoise";
  final static public String fxSharpen = "fxSharpen";
  final static public String fxSoften = "fxSoften";
  final static public String fxBlur = "fxBlur";
  final static public String fxDuotone = "fxDuotone";
  final static public String fxGrayscale = "fxGrayscale";
  final static public String fxLensFlare = "fxLensFlare";
  final static public String fxMotionBlur = "fxMotionBlur";
  final static public String fxNegative = "fxNegative";
  final static public String fxRedEyeReduction = "fxRedEyeReduction";
  final static public String fxSepia = "fxSepia";
  final static public String fxSolarize = "fxSolarize";
  final static public String fxBlockPrint = "fxBlockPrint";
  final static public String fxEdge = "fxEdge";
  final static public String fxEmboss = "fxEmboss";
  final static public String fxNoise = "fxNoise";
  final static public String fxSeamless = "fxSeamless";
  final static public String fxTexture = "fxTexture";
  final static public String fxThreshold = "fxThreshold";


  final static public String fxMergeImage = "fxMergeImage";
  final static public String fxOpacity = "fxOpacity";
  final static public String fxPoster = "fxPoster";
  final static public String fxMulti = "fxMulti";
  final static public String fxChromakey = "fxChromakey";



  /**
  * Returns the cached instance of the indicated image filter, building
  * and caching it on first request.
  */
  static Hashtable filters = new Hashtable();
  /**
   * The key is cached exactly as given, before convert_webblender_key runs, so a legacy name such
   * as "opacity" and fxOpacity each get their own instance. When buildFilter throws for an unknown
   * or null key, nothing is stored.
   */
  public static ImageFilter getImageFilter(String key) {
    if (filters.get(key) != null) {


      return (ImageFilter) filters.get(key);
    }

    ImageFilter f = buildFilter(key);
    filters.put(key, f);
    return f;
  }

  /**
  * Get an instance of the indicated image filter but be loaded with the
  * given information including resouce resolving.
  * @param key The key for the image filter.
  *
  * @param properties The settings string for the specific filter.
  * @param resources Lookup of resource names to files or URLs.
  */
  public static com.t4l.raster.filters.ImageFilter getImageFilter(String key, String properties, Map resources) {

    // The instance comes from the shared cache, so the settings applied below change it for every
    // other holder of the same key.
    ImageFilter filter = getImageFilter(key);

    if (filter == null) {
      throw new java.lang.RuntimeException(new StringBuffer("Unable to create and image filter: ").append(key).toString());
    }

    // read up the bean settings. A missing key makes parseFloat throw NullPointerException in a
    // filter's fromString; the settings read before it are kept and the rest stay as they were.
    if (properties != null) {
      try {
        filter.fromString(properties);
      } catch (NullPointerException e) { }
    }

    // Only MergeImage needs an outside image. The "resource" entry of the settings table names an
    // entry of resources, and that entry's value must be a File or a URL. A name absent from
    // resources, or a value of any other type, is only reported on standard error, and the filter
    // is returned without a new image.
    if (filter instanceof MergeImage && resources != null) {

      // Need to grab the resource from the resolver.
      java.util.Hashtable t = MiscIO.readTable(properties);
      // The settings string is parsed a second time, here as a table, only to find the resource
      // name; fromString above has already applied the other settings.
      String res = (String) t.get("resource");

      Object file = resources.get(res);

      if (file instanceof File) {
        ((MergeImage) filter).setImage(ImageUtilities.createBufferedImage((File) file));
      } else if (file instanceof URL) {
        ((MergeImage) filter).setImage(ImageUtilities.createBufferedImage((URL) file));
      } else {
        System.err.println(new StringBuffer("Unable to load up the file for MergeImage filter resourceName=").append(res).append(" obj=").append(file).toString());
      }
    }

    return filter;
  }

  /**
  * Helper to build the filter. Called from getImageFilter method.
  */
  public static ImageFilter buildFilter(String key) {
    // Legacy names are mapped first. A null key stays null through that mapping and is rejected
    // here with IllegalArgumentException.
    key = convert_webblender_key(key);
    if (key == null) {
      throw new IllegalArgumentException("Asked to create null filter key.");
    }
    String clz = getClassName(key);
    Object args[] = getArguments(key);

    return (ImageFilter) Reflection.create(clz, args);
  }

  /**
  * Returns the arguments to initialize a our filter.
  */
  private static Object[] getArguments(String k) {
    // fxExplode and fxPinch both resolve to FishEye in getClassName; the only difference in how
    // they are built is the key passed as the single constructor argument. Every other filter gets
    // an empty argument array.
    if (k.equals(fxExplode)) {
      return new Object[]{fxExplode};
    }
    if (k.equals(fxPinch)) {
      return new Object[]{fxPinch};
    }
    return new Object[]{};
  }


  /**
  * Gets the class name of the filter for the given key.
  * @return The name of the class for instantiation.
  */
  private static String getClassName(final String k) {
    // A plain equals chain over the fx keys, in which the first match wins. Some class names
    // differ from their keys: fxBrightness builds BrightnessContrast, fxDuotone builds DuoTone,
    // and fxMulti builds MultiFilter.
    if (k.equals(fxAutoEnhance)) {
      return "com.t4l.raster.filters.AutoEnhance";
    }

    if (k.equals(fxBevel)) {
      return "com.t4l.raster.filters.Bevel";
    }
    if (k.equals(fxBlockPrint)) {
      return "com.t4l.raster.filters.BlockPrint";
    }


    if (k.equals(fxBlur)) {
      return "com.t4l.raster.filters.Blur";
    }

    if (k.equals(fxBrightness)) {
      return "com.t4l.raster.filters.BrightnessContrast";
    }
    if (k.equals(fxChromakey)) {
      return "com.t4l.raster.filters.Chromakey";
    }
    if (k.equals(fxColoredPencil)) {
      return "com.t4l.raster.filters.ColoredPencil";
    }
    if (k.equals(fxCool3D)) {
      return "com.t4l.raster.filters.Cool3D";
    }

    if (k.equals(fxCoolEdge)) {
      return "com.t4l.raster.filters.CoolEdge";
    }

    if (k.equals(fxCrosshatch)) {
      return "com.t4l.raster.filters.Crosshatch";
    }

    if (k.equals(fxDuotone)) {
      return "com.t4l.raster.filters.DuoTone";
    }

    if (k.equals(fxEmboss)) {
      return "com.t4l.raster.filters.Emboss";
    }

    if (k.equals(fxEdge)) {
      return "com.t4l.raster.filters.Edge";
    }
    if (k.equals(fxExplode)) {
      return "com.t4l.raster.filters.FishEye";
    }


    if (k.equals(fxGraphicPen)) {
      return "com.t4l.raster.filters.GraphicPen";
    }

    if (k.equals(fxGrayscale)) {
      return "com.t4l.raster.filters.GrayScale";
    }



    if (k.equals(fxHSB)) {
      return "com.t4l.raster.filters.HSBAdjust";
    }


    if (k.equals(fxHSL)) {
      return "com.t4l.raster.filters.HSLAdjust";
    }


    if (k.equals(fxLensFlare)) {
      return "com.t4l.raster.filters.LensFlare";
    }



    if (k.equals(fxLevels)) {
      return "com.t4l.raster.filters.Levels";
    }


    if (k.equals(fxJumble)) {
      return "com.t4l.raster.filters.Jumble";
    }

    if (k.equals(fxOpacity)) {
      return "com.t4l.raster.filters.Opacity";
    }
    if (k.equals(fxNegative)) {
      return "com.t4l.raster.filters.Negative";
    }


    if (k.equals(fxMergeImage)) {
      return "com.t4l.raster.filters.MergeImage";

    }

    if (k.equals(fxMosaic)) {
      return "com.t4l.raster.filters.Mosaic";
    }

    if (k.equals(fxMotionBlur)) {
      return "com.t4l.raster.filters.MotionBlur";
    }

    if (k.equals(fxMulti)) {
      return "com.t4l.raster.filters.MultiFilter";
    }

    if (k.equals(fxNoise)) {
      return "com.t4l.raster.filters.Noise";
    }
    if (k.equals(fxOilPaint)) {
      return "com.t4l.raster.filters.OilPaint";
    }
    if (k.equals(fxPageCurl)) {
      return "com.t4l.raster.filters.PageCurl";
    }
    if (k.equals(fxPastels)) {
      return "com.t4l.raster.filters.Pastel";
    }
    if (k.equals(fxPinch)) {
      return "com.t4l.raster.filters.FishEye";
    }
    if (k.equals(fxRedEyeReduction)) {
      return "com.t4l.raster.filters.RedEyeReduction";
    }
    if (k.equals(fxRemoveNoise)) {
      return "com.t4l.raster.filters.RemoveNoise";
    }

    if (k.equals(fxRipple)) {
      return "com.t4l.raster.filters.Ripple";
    }
    if (k.equals(fxScatter)) {
      return "com.t4l.raster.filters.Scatter";
    }

    if (k.equals(fxScribble)) {
      return "com.t4l.raster.filters.Scribble";
    }


    if (k.equals(fxSeamless)) {
      return "com.t4l.raster.filters.Seamless";
    }
    if (k.equals(fxSepia)) {
      return "com.t4l.raster.filters.Sepia";
    }
    if (k.equals(fxSharpen)) {
      return "com.t4l.raster.filters.Sharpen";
    }


    if (k.equals(fxSoften)) {
      return "com.t4l.raster.filters.Soften";
    }
    if (k.equals(fxSolarize)) {
      return "com.t4l.raster.filters.Solarize";
    }

    if (k.equals(fxStainedGlass)) {
      return "com.t4l.raster.filters.StainedGlass";
    }

    if (k.equals(fxStipple)) {
      return "com.t4l.raster.filters.Stipple";
    }
    if (k.equals(fxSwirl)) {
      return "com.t4l.raster.filters.Swirl";
    }

    if (k.equals(fxTexture)) {
      return "com.t4l.raster.filters.Texture";
    }

    if (k.equals(fxThreshold)) {
      return "com.t4l.raster.filters.Threshold";
    }

    if (k.equals(fxWaterColor)) {
      return "com.t4l.raster.filters.WaterColor";
    }

    // Any key without a branch above ends here. The message shows the key after
    // convert_webblender_key, since buildFilter passes the mapped key.
    throw new IllegalArgumentException(new StringBuffer("Asked to create unknown filter: ").append(k).toString());
  }


  /**
  * Returns the localized name of the the filter.
  */
  public static String getLocalizedName(final String filtername) {
    // A missing bundle entry is marked with a trailing asterisk rather than failing, so "fxFoo"
    // gives "fxFoo*". String.valueOf renders a null name as "null*".
    String ret = strings.get(filtername);
    ret = (ret == null ? new StringBuffer(String.valueOf(filtername)).append("*").toString() : ret);
    return ret;
  }


  // Maps legacy filter names to the fx keys.
  static String convert_webblender_key(final String k){
    // Null is passed back so buildFilter can reject it. Any name not listed below is returned
    // unchanged, so fx keys pass straight through.
    if (k == null){
      return null;
    }
    if (k.equals("brightness_contrast")){
      return fxBrightness;
    }
    if (k.equals("opacity")){
      return fxOpacity;
    }
    if (k.equals("merge_image")){
      return fxMergeImage;
    }
    if (k.equals("negative")){
      return fxNegative;
    }
    if (k.equals("hsl")){
      return fxHSL;
    }
    if (k.equals("hsb")){
      return fxHSL;
    }

    return k;
  }
}
