/*
 * Builds one exported HTML page per call to writePage, and subclasses supply write, flushResources
 * and isWriting. The constructor registers a bundled script in the field resource manager.
 * writePage then emits the head (title, language, meta tags, script calls, style sheet) and a body
 * tag with a background colour or image. It copies in the body markup already rendered into
 * htmlString and appends optional sound or speech markup. Background images and audio are wrapped
 * in ResourceWriter objects that produce their bytes only when the manager calls them, and
 * non-fatal problems collect in errors for a single dialog.
 */
package com.t4l.html;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
import com.t4l.error.ErrorManager;
import com.t4l.image.ImageUtilities;
import com.t4l.io.EncodedResourceWriter;
import com.t4l.io.MiscIO;
import com.t4l.io.ResourceManager;
import com.t4l.io.ResourceWriter;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualCanvasGroup;
import com.t4l.wb.WebBlender;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Vector;

/**
 * This is the base class for creating the HTML export files
 */
public abstract class AbstractHTMLWriter
{

    /**
     * Holds resources registered by the constructor; inside writePage the name rm means the
     * method's parameter, which shadows this field.
     */
    HTMLResourceManager rm;

    JavaScriptManager java;

    /**
     * Its toString output is written into the head of every page.
     */
    StyleSheetManager style;

    FeedbackMonitor feedbackMonitor;

    /**
     * Platform line separator ends every emitted line, so generated files use the host system's
     * line endings.
     */
    static String lf = System.getProperty("line.separator");

    public static Object placeHolder = new Object();

    public AbstractHTMLWriter()
    {
        java = new JavaScriptManager(null);
        style = new StyleSheetManager();
        rm = new HTMLResourceManager();

        // Streams the class-path resource resources/javascript.js into the output in 1024-byte
        // chunks; isComparable reports true for it.
        ResourceWriter resourceWriter = new ResourceWriter()
        {

            @Override
            public boolean isComparable()
            {
                return true;
            }

            @Override
            public void outputResource(OutputStream out)
            {
                try {
                    Class c = AbstractHTMLWriter.class;
                    InputStream fis = c.getResourceAsStream("resources/javascript.js");
                    byte[] buf = new byte[1024];
                    int i = 0;
                    while ((i = fis.read(buf)) != -1) {
                        out.write(buf, 0, i);
                    }
                    fis.close();
                }
                catch (Exception e) {
                }
            }
        };
        // Registered under a fixed name, while the page head loads media/javascript.js.
        rm.addResource("javascript.js", resourceWriter);
    }

    /**
     * Implemented by subclasses to export the given items, with fm receiving progress.
     */
    abstract public void write(HTMLExporter[] exportables, FeedbackMonitor fm) throws Exception;

    abstract public void flushResources() throws Exception;

    abstract public boolean isWriting();

    /**
     * Writes a complete page to writer; htmlString must already hold the body markup, and every
     * resource the page references is registered in the rm parameter, whose returned names are
     * what the markup points to.
     */
    public void writePage(BufferedWriter writer, BufferedWriter html, StringWriter htmlString, HTMLExporter exporter, ResourceManager rm)
        throws Exception
    {
        // A null exporter name keeps the default title; either way the title passes through
        // HTMLUtils.encode before it goes into the title tag.
        String title = "WebBlender Site";
        if (exporter.getName() != null) {
            title = exporter.getName();
        }
        title = HTMLUtils.encode(title);
        String lang = "en";
        Locale l = HTMLUtils.strings.getLocale();
        // Only a two-letter language code replaces the default: a locale of fr_CA yields fr, while
        // a three-letter code such as haw leaves en.
        String llang = l.getLanguage();
        if (llang != null && llang.length() == 2) {
            lang = llang;
        }

        writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">" + lf);
        // The base implementation returns null, so no extra line follows the DOCTYPE unless a
        // subclass supplies one.
        if (getSavedFromString() != null)
        {
            writer.write(getSavedFromString() + lf);
        }
        writer.write("<html lang=\"" + lang + "\">" + lf);
        writer.write("<head>" + lf);
        writer.write("<title>" + title + "</title>" + lf);
        writer.write("<meta name=\"name\" content=\"WebBlender Document\">" + lf);
        writer.write("<meta name=\"Keywords\" content=\"WebBlender,Tech4Learning\">" + lf);
        writer.write("<meta name=\"description\" content=\"WebBlender Document\">" + lf);
        writer.write("<meta name=\"description\" content=\"WebBlender " + WebBlender.versionString + "\">" + lf);
        writer.write("<meta content=\"text/html; charset=iso-8859-1\" http-equiv=\"Content-Type\">" + lf + lf);

        // The script always receives 800 by 600 as its design size; only the scaling mode depends
        // on the canvas group.
        int width = 800;
        int height = 600;
        // scaling mode for the script: 0 = none, 1 = to width, 2 = to fit
        int scaling = 0;


        if (exporter instanceof VisualCanvas)
        {
            VisualCanvas vc = (VisualCanvas)exporter;
            VisualCanvasGroup vcg = vc.getCanvasGroup();
            // A missing setting and scale.to.fit both give 2, scale.to.width gives 1, and
            // scale.none or any unrecognised value leaves 0; a fit-scaled canvas therefore gets
            // initialize(800,600,2).
            String scaleType = (String)vcg.getValue("html.canvas.scale");
            if (scaleType == null) {
                scaling = 2;
            }
            else if (scaleType.equals("scale.to.fit")) {
                scaling = 2;
            }
            else if (scaleType.equals("scale.to.width")) {
                scaling = 1;
            }
            else if (scaleType.equals("scale.none")) {
                scaling = 0;
            }
        }
        writer.write("<script src=\"media/javascript.js\" language=\"JavaScript\" type=\"text/javascript\"></script>" + lf);
        writer.write("<script language=\"JavaScript\" type=\"text/javascript\" >initialize(" + width + "," + height + "," + scaling
            + ");</script>" + lf + lf);

        writer.write(style.toString() + lf + lf);
        writer.write("</head>" + lf);

        // BG Color
        String bg = "FFFFFF";

        // Stays empty unless the fill is a texture, in which case it becomes a complete background
        // attribute including its leading space.
        String bgimage = "";

        AudioEntry audio = null;
        if (exporter instanceof VisualCanvas)
        {
            Paint paint = ((VisualCanvas)exporter).getFill();

            // Texture fills become a background image resource and keep a white bgcolor; any other
            // fill is cast to Color and written as hex.
            if (paint instanceof IsTexturePaint) {

                // Copies the texture's source file byte for byte when it is a CachingTexturePaint
                // whose path contains .gif, .jpg or .png and the copy succeeds; otherwise the
                // texture is re-rendered and written as JPEG.
                ResourceWriter resourceWriter = new EncodedResourceWriter()
                {

                    @Override
                    public boolean isComparable()
                    {
                        return true;
                    }

                    @Override
                    public void encodeResource(OutputStream out)
                    {
                        boolean wfile = false;
                        if (paint instanceof CachingTexturePaint) {
                            File f = ((CachingTexturePaint)paint).getFile();
                            String n = f.getAbsolutePath().toLowerCase();
                            if (n.indexOf(".gif") != -1 || n.indexOf(".jpg") != -1 || n.indexOf(".png") != -1) {
                                try {
                                    MiscIO.writeFileToOutputStream(f, out);
                                    wfile = true;
                                }
                                catch (IOException ioe) {
                                }
                            }
                        }

                        if (wfile == false) {

                            IsTexturePaint tp = (IsTexturePaint)paint;

                            BufferedImage tb = tp.getImage();
                            // The image comes from ImageUtilities' checkout and is handed back
                            // with checkinImage once it has been written.
                            BufferedImage bi = ImageUtilities.checkoutImage(tb.getWidth(), tb.getHeight(), 2, false);

                            Graphics2D g = bi.createGraphics();
                            // White is painted first because JPEG stores no alpha, so transparent
                            // texture pixels come out white.
                            g.setColor(Color.WHITE);
                            g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                            g.drawImage(tb, 0, 0, null);
                            g.dispose();

                            ImageUtilities.writeImage(bi, out, "jpg", null);
                            ImageUtilities.checkinImage(bi);
                        }
                    }
                };

                // The extension defaults to jpg to match the re-rendered output and takes the
                // name's suffix only when the lowercased name contains one of the three image
                // extensions.
                String ext = "jpg";
                if (paint instanceof CachingTexturePaint) {
                    String n = ((CachingTexturePaint)paint).getName().toLowerCase();
                    if (n.indexOf(".gif") != -1 || n.indexOf(".jpg") != -1 || n.indexOf(".png") != -1) {
                        ext = MiscIO.getSuffix(n);
                    }
                }

                // The random part lies between 0 and 9999999, giving names such as bkg4821337.jpg;
                // the markup uses the name addUniqueResource returns, not objName.
                String objName = "bkg" + (int)(Math.random() * 10000000) + "." + ext;
                String sourceName = rm.addUniqueResource(objName, resourceWriter);
                bgimage = " background=\"" + sourceName + "\"";

                bg = "FFFFFF";
            }
            else {
                bg = MiscAWT.RGBtoHex((Color)paint);
            }

            // Audio
            audio = (AudioEntry)((VisualCanvas)exporter).getValue(AudioUtilities.KEY_AUDIO);
        }

        // bg must be six hex digits without a hash, since the # is added here; all body margins
        // are zero.
        writer.write("<body leftMargin=\"0\" topMargin=\"0\" marginheight=\"0\" " + " marginwidth=\"0\" rightmargin=\"0\" bgcolor=\"#" + bg
            + "\"" + bgimage + "  onload=\"layout()\">" + lf);

        // Flushes html before htmlString is read, so text still buffered in html is pushed out
        // first when html writes into htmlString.
        html.flush();
        writer.write(htmlString.toString());

        // Plain audio entries copy their file as a resource and get a sound script; TTSEntry
        // instances get the bundled speech player plus their text.
        if (audio != null && audio instanceof TTSEntry == false) {
            final File audioFile = audio.getFile();

            ResourceWriter resourceWriter = new ResourceWriter()
            {

                @Override
                public boolean isComparable()
                {
                    return true;
                }

                @Override
                public void outputResource(OutputStream out) throws IOException
                {
                    MiscIO.writeFileToOutputStream(audioFile, out);
                }
            };
            String fname = audioFile.getName();
            // Names longer than 12 characters keep the first seven characters of the base name
            // plus the suffix, e.g. voice_recording.wav becomes voice_r.wav.
            if (fname.length() > 12) {
                String trim = MiscIO.getFileNameWithoutSuffix(fname);
                trim = trim.substring(0, 7);
                String ext = MiscIO.getSuffix(fname);
                fname = trim + "." + ext;
            }
            String sourceName = rm.addUniqueResource(fname, resourceWriter);
            writer.write(JavaScriptManager.soundScript(sourceName, false));
        }
        else if (audio != null && audio instanceof TTSEntry) {
            // Streams the class-path resource resources/tts.dcr in 1024-byte chunks, the same way
            // the constructor copies the script.
            ResourceWriter resourceWriter = new ResourceWriter()
            {

                @Override
                public boolean isComparable()
                {
                    return true;
                }

                @Override
                public void outputResource(OutputStream out)
                {
                    try {
                        Class c = AbstractHTMLWriter.class;
                        InputStream fis = c.getResourceAsStream("resources/tts.dcr");
                        byte[] buf = new byte[1024];
                        int i = 0;
                        while ((i = fis.read(buf)) != -1) {
                            out.write(buf, 0, i);
                        }
                        fis.close();
                    }
                    catch (Exception e) {
                    }
                }
            };
            // Uses addResource, not addUniqueResource, so every page with speech refers to the
            // same tts.dcr name.
            String sourceName = rm.addResource("tts.dcr", resourceWriter);
            String tts = ((TTSEntry)audio).getTTS();
            // Null or empty text still registers the player but writes no object markup.
            if (tts != null && tts.length() > 0) {
                writer.write(HTMLUtils.getTTSObject(sourceName, tts, false));
            }
        }

        writer.write("</body>" + lf);
        writer.write("</html>" + lf);
    }

    /**
     * Filled by addNonFatalError during export and never cleared here, so a second report shows
     * the same messages again.
     */
    Vector errors = new Vector();

    public void addNonFatalError(String msg)
    {
        errors.add(msg);
    }

    /**
     * Shows nothing when the list is empty; otherwise one dialog with a localized heading followed
     * by each message, separated by blank lines.
     */
    public void reportNonFatalErrors()
    {
        if (errors.size() > 0) {
            StringBuffer msg = new StringBuffer();
            msg.append(HTMLUtils.strings.getString("HTMLWriter.PublishingError") + ":\n\n");
            for (int i = 0; i < errors.size(); i++) {
                msg.append((String)errors.get(i) + "\n\n");
            }
            ErrorManager.showErrorDialog(msg.toString());
        }
    }

    protected String getSavedFromString()
    {
        return null;
    }
}
