/*
 * Writes one exported HTML page per writePage call, and subclasses implement write, flushResources
 * and isWriting. The head receives the title, language, meta tags and style sheet. It also gets
 * the script text of the shared JavaScriptManager, on which setScaling is called first for canvas
 * pages. The body tag carries a background colour or background image, then the markup already in
 * htmlString is copied in, followed by optional sound or speech markup. Images and audio are
 * registered as ResourceWriter objects in the rm parameter and produce their bytes when the
 * manager calls them.
 */
package com.t4l.html;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioUtilities;
import com.t4l.audio.tts.TTSEntry;
import com.t4l.awt.CachingTexturePaint;
import com.t4l.awt.IsTexturePaint;
import com.t4l.awt.MiscAWT;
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

/**
 * This is the base class for creating the HTML export files
 */
public abstract class AbstractHTMLWriter_Org
{

    /**
     * Created by the constructor; inside writePage the name rm means the parameter, which shadows
     * this field.
     */
    HTMLResourceManager rm;

    /**
     * One instance serves every writePage call; setScaling is called on it before its text is
     * written into a canvas page's head.
     */
    JavaScriptManager java = new JavaScriptManager(null);

    StyleSheetManager style = new StyleSheetManager();


    /**
     * Platform line separator ends every emitted line, so generated files follow the host system's
     * line endings.
     */
    static String lf = System.getProperty("line.separator");

    public static Object placeHolder = new Object();

    public AbstractHTMLWriter_Org()
    {
        rm = new HTMLResourceManager();
    }

    abstract public void write(HTMLExporter[] exportables, FeedbackMonitor fm) throws Exception;

    abstract public void flushResources() throws Exception;

    abstract public boolean isWriting();

    /**
     * Writes a complete page to writer; htmlString must already hold the body markup, and the
     * names returned by the rm parameter are what the markup references.
     */
    public void writePage(BufferedWriter writer, BufferedWriter html, StringWriter htmlString, HTMLExporter exporter, ResourceManager rm)
        throws Exception
    {
        String title = "WebBlender Site";
        if (exporter.getName() != null) {
            title = exporter.getName();
        }
        // A null exporter name keeps the default title; the chosen title is encoded before it goes
        // into the title tag.
        title = HTMLUtils.encode(title);
        String lang = "en";
        Locale l = HTMLUtils.strings.getLocale();
        String llang = l.getLanguage();
        // Only a two-letter code replaces en: fr_CA gives fr, a three-letter code such as haw
        // keeps en.
        if (llang != null && llang.length() == 2) {
            lang = llang;
        }

        writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\">" + lf);
        writer.write("<html lang=\"" + lang + "\">" + lf);
        writer.write("<head>" + lf);
        writer.write("<title>" + title + "</title>" + lf);
        writer.write("<meta name=\"name\" content=\"WebBlender Document\">" + lf);
        writer.write("<meta name=\"Keywords\" content=\"WebBlender,Tech4Learning\">" + lf);
        writer.write("<meta name=\"description\" content=\"WebBlender Document\">" + lf);
        writer.write("<meta name=\"description\" content=\"WebBlender " + WebBlender.versionString + "\">" + lf);
        writer.write("<meta content=\"text/html; charset=iso-8859-1\" http-equiv=\"Content-Type\">" + lf + lf);

        // Written with no line separator, so the script text follows directly.
        writer.write(style.toString());
        if (exporter instanceof VisualCanvas) {
            VisualCanvasGroup vcg = ((VisualCanvas)exporter).getCanvasGroup();
            String scaleType = (String)vcg.getValue("html.canvas.scale");
            // A missing setting is treated as scale.to.fit; non-canvas pages skip setScaling
            // entirely.
            if (scaleType == null) {
                scaleType = "scale.to.fit";
            }
            java.setScaling(scaleType);
        }
        writer.write(java.toString());

        writer.write("</head>" + lf);

        // BG Color
        String bg = "FFFFFF";

        String bgimage = "";

        AudioEntry audio = null;
        if (exporter instanceof VisualCanvas)
        {
            Paint paint = ((VisualCanvas)exporter).getFill();

            if (paint instanceof IsTexturePaint) {

                // Copies the texture's source file unchanged when it is a CachingTexturePaint
                // whose path contains .gif, .jpg or .png and the copy succeeds; otherwise the
                // texture is re-rendered as JPEG.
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
                            // Taken from ImageUtilities' checkout and returned with checkinImage
                            // after writing.
                            BufferedImage bi = ImageUtilities.checkoutImage(tb.getWidth(), tb.getHeight(), 2, false);

                            Graphics2D g = bi.createGraphics();
                            // JPEG has no alpha, so the white fill makes transparent texture
                            // pixels white.
                            g.setColor(Color.WHITE);
                            g.fillRect(0, 0, bi.getWidth(), bi.getHeight());
                            g.drawImage(tb, 0, 0, null);
                            g.dispose();

                            ImageUtilities.writeImage(bi, out, "jpg", null);
                            ImageUtilities.checkinImage(bi);
                        }
                    }
                };


                // The random default always ends in .jpg; a texture whose lowercased name contains
                // an image extension uses that name itself, so a texture named Tile.PNG is
                // registered as tile.png.
                String objName = "bkg" + (int)(Math.random() * 10000000) + ".jpg";
                if (paint instanceof CachingTexturePaint) {
                    String n = ((CachingTexturePaint)paint).getName().toLowerCase();
                    if (n.indexOf(".gif") != -1 || n.indexOf(".jpg") != -1 || n.indexOf(".png") != -1) {
                        objName = n;
                    }
                }


                // The markup uses the name addUniqueResource returns, which may differ from
                // objName.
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

        // bg must be six hex digits without a hash, since the # is added here.
        writer.write("<body leftMargin=\"0\" topMargin=\"0\" marginheight=\"0\" " + " marginwidth=\"0\" rightmargin=\"0\" bgcolor=\"#" + bg
            + "\"" + bgimage + "  onload=\"layout()\">" + lf);

        // Flushes html so anything it still buffers reaches htmlString before that text is copied.
        html.flush();
        writer.write(htmlString.toString());

        // Plain audio files become a copied resource plus a sound script; TTSEntry instances get
        // the bundled speech player instead.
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
            // Long names keep the first seven characters of the base name plus the suffix, e.g.
            // voice_recording.wav becomes voice_r.wav.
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
                        Class c = AbstractHTMLWriter_Org.class;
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
            // addResource with a fixed name means every speaking page shares one tts.dcr.
            String sourceName = rm.addResource("tts.dcr", resourceWriter);
            String tts = ((TTSEntry)audio).getTTS();
            if (tts != null && tts.length() > 0) {
                // Double quotes become spaces before the text is embedded, e.g. say "hi" is passed
                // on as say  hi with spaces where the quotes were.
                tts = MiscIO.replaceText(tts, "\"", " ");
                writer.write(HTMLUtils.getTTSObject(sourceName, tts, false));
            }
        }

        writer.write("</body>" + lf);
        writer.write("</html>" + lf);
    }
}
