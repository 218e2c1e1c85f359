/*
 * Writes an animation as an animated GIF. It reads its options from prefs under one settings
 * prefix and builds a single palette: a gray ramp, a fixed 216-color cube, or colors reduced from
 * sampled frames. Each frame is then rendered over white, added to the GIF with optional dithering
 * and encoded to the destination. The monitor is checked for cancellation as frames are rendered.
 * On cancellation or any other failure inside the export, the destination file is deleted and the
 * exception is passed on.
 */
package com.t4l.animation.export;

import com.t4l.UserCancelledException;
import com.t4l.animation.Animation;
import com.t4l.awt.ColorReducer;
import com.t4l.gif.Gif;
import com.t4l.gif.Gif89Frame;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.util.Strings;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Writes an Animation as an animated GIF file, with the palette, dithering and looping chosen
 * in a GifAnimationPanel and stored under "[settings].gifAnimationExport.*".
 */
public class GifAnimationExporter implements AnimationExporter {

    public static final Strings strings = new Strings("com/t4l/animation/export/GifExport");

    private static final String DEFAULT_SETTINGS = "default";

    public String[] getMovieTypes() {
        return new String[] {"gif"};
    }

    public boolean isMovieTypeEditable(String type) {
        return true;
    }

    /** Shows the settings panel; returns true if the user accepted it. */
    public boolean editMovieType(String type, JFrame host, Animation animation, PreferenceManager prefs) {
        GifAnimationPanel panel = new GifAnimationPanel(prefs);
        int choice = JOptionPane.showConfirmDialog(host, panel, strings.get("DialogTitle"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Any answer but OK, including closing the dialog, returns false before the panel's values
        // are saved.
        if (choice != JOptionPane.OK_OPTION) return false;
        panel.save();
        prefs.save();
        return true;
    }

    public Object[] getMovieTypeDescription(String fileType, PreferenceManager prefs) {
        // Each file type gets the same settings name, which exportMovie also falls back to when
        // given null.
        return new Object[] {fileType, DEFAULT_SETTINGS};
    }

    public File exportMovie(Animation animation, String settings, FeedbackMonitor monitor, File dest, PreferenceManager prefs) {
        if (dest == null) dest = MiscIO.saveFileDialog(null, null, animation.getName(), "gif");
        // A null from the save dialog means the user backed out, so it becomes a cancellation.
        if (dest == null) throw new UserCancelledException();
        if (settings == null) settings = DEFAULT_SETTINGS;
        // For example, settings "default" reads keys such as "default.gifAnimationExport.colors".
        String key = settings + ".gifAnimationExport.";
        int width = animation.getWidth();
        int height = animation.getHeight();
        int count = animation.getFrameCount();
        boolean dither = prefs.getBoolean(key + "diffusion", false);
        int colors = prefs.getInt(key + "colors", 256);

        try {
            IndexColorModel palette;
            if (prefs.getBoolean(key + "grays", false)) {
                // The count is clamped to 2..256, which also keeps c.length - 1 from being zero.
                // With 4 colors, v = 255*a/3 gives the grays 0, 85, 170 and 255.
                Color[] c = new Color[Math.max(2, Math.min(256, colors))];
                for (int a = 0; a < c.length; a++) {
                    int v = 255 * a / (c.length - 1);
                    c[a] = new Color(v, v, v);
                }
                palette = toModel(c);
            } else if (prefs.getBoolean(key + "basic", false)) {
                // the 216 colors that are 6 even steps of red, green and blue
                Color[] c = new Color[216];
                for (int a = 0; a < 216; a++)
                    c[a] = new Color(51 * (a / 36), 51 * (a / 6 % 6), 51 * (a % 6));
                palette = toModel(c);
            } else {
                // collect the colors of every n-th frame
                int step = Math.max(1, prefs.getInt(key + "colorFromFrames", 1));
                ColorReducer reducer = new ColorReducer();
                for (int frame = 0; frame < count; frame += step) {
                    reducer.addImage(render(animation, frame, width, height));
                    checkCancelled(monitor);
                }
                reducer.reduceTo(Math.max(2, Math.min(256, colors)));
                palette = reducer.getIndexColorModel(false);
            }

            Gif gif = new Gif(palette, Color.white.getRGB());
            gif.setLogicalDisplay(new Dimension(width, height), Color.white.getRGB());
            // The default 65535 means the animation loops forever.
            int loop = prefs.getInt(key + "loop", 65535);
            // 65535 stands for forever, which a GIF writes as 0; once needs no loop block at all
            if (loop == 65535) gif.setLoopCount(0);
            else if (loop != 1) gif.setLoopCount(loop);

            for (int frame = 0; frame < count; frame++) {
                Gif89Frame f = gif.addFrame(render(animation, frame, width, height), dither);
                f.setDelay(animation.getFrameLength(frame, 100));
                checkCancelled(monitor);
                // Progress is a rounded percentage: after the first of 3 frames, 100/3 + .5 is
                // about 33.8, which becomes 33. The last frame gives 100.
                if (monitor != null) monitor.setProgress((int) ((frame + 1) * 100f / count + .5f));
            }

            OutputStream out = new BufferedOutputStream(new FileOutputStream(dest));
            // The stream is closed even if encoding fails; the catch below then deletes the
            // partial file.
            try {
                gif.encode(out);
            } finally {
                out.close();
            }
            return dest;
        } catch (UserCancelledException e) {
            dest.delete();
            throw e;
        } catch (Exception e) {
            dest.delete();
            // Checked exceptions are wrapped because exportMovie declares none.
            throw new RuntimeException(e);
        }
    }

    private static void checkCancelled(FeedbackMonitor monitor) {
        // A monitor that reports done is taken as the user cancelling.
        if (monitor != null && monitor.isDone()) throw new UserCancelledException();
    }

    private static IndexColorModel toModel(Color[] c) {
        byte[] r = new byte[c.length], g = new byte[c.length], b = new byte[c.length];
        for (int a = 0; a < c.length; a++) {
            r[a] = (byte) c[a].getRed();
            g[a] = (byte) c[a].getGreen();
            b[a] = (byte) c[a].getBlue();
        }
        // An 8-bit model with one entry per color; the byte casts keep 0..255 in the low 8 bits.
        return new IndexColorModel(8, c.length, r, g, b);
    }

    /** One frame over a white background. */
    private static BufferedImage render(Animation animation, int frame, int width, int height) {
        // The image has no alpha and is filled white first, so unpainted areas match the white
        // background given to the Gif.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        animation.paint(g, frame);
        g.dispose();
        return image;
    }
}
