package com.t4l.raster.filters;

import com.t4l.io.MiscIO;
import com.t4l.raster.filters.editors.Cool3DEditor;
import com.t4l.raster.filters.editors.ImageFilterEditor;

import java.awt.image.BufferedImage;
import java.util.Hashtable;

/**
 * A Cool3D filter. Wraps the image around a lit 3D shape (a cube, sphere, pyramid,
 * cone, gem or cylinder) seen from a camera in front of it; the area around the
 * shape becomes transparent.  The shape turns by the steps given to
 * <code>setX_ROT</code>, <code>setY_ROT</code> and <code>setZ_ROT</code> (in radians),
 * and the camera moves away as <code>CAM_LOC</code> grows.
 */
public class Cool3D extends ImageFilter {
    public static final String CUBE = "Cube";
    public static final String SPHERE = "Sphere";
    public static final String CONE = "Cone";
    public static final String PYRAMID = "Pyramid";
    public static final String GEM = "Gem";
    public static final String CYLINDER = "Cylinder";

    String shape = CUBE;
    /**
     * These hold only the last step given; the orientation itself builds up in m, so setting the
     * same value twice turns the shape twice.
     */
    float X_ROT, Y_ROT, Z_ROT;
    int CAM_LOC = 0;
    /** The orientation of the shape, a rotation matrix by rows. */
    double[] m = { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
    transient Cool3DEditor editor;

    public String getName() {
        return "fxCool3D";
    }

    public ImageFilterEditor getEditor() {
        if(editor == null) editor = new Cool3DEditor(this);
        return editor;
    }

    public void setEditor(ImageFilterEditor editor) {
        if(editor instanceof Cool3DEditor) { this.editor = (Cool3DEditor)editor;
            editor.setImageFilter(this);
        } else editor = new Cool3DEditor(this);
    }

    public Cool3D() {
        reset();
    }

    /** Turns the shape back to its first position and puts the camera back. */
    public void reset() {
        m = new double[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
        // a slight turn shows three sides of the shapes with corners
        rotate(0, 0.5, 0);
        // rotate multiplies on the left, so this turn is about the camera's horizontal axis after
        // the 0.5 turn about the vertical one.
        rotate(-0.4, 0, 0);
        // The turns above already went into m; these fields only record steps.
        X_ROT = Y_ROT = Z_ROT = 0;
        CAM_LOC = 0;
    }

    public String getShape() { return shape; }

    public void setShape(String s) { shape = s; }

    public float getX_ROT() { return X_ROT; }
    public float getY_ROT() { return Y_ROT; }
    public float getZ_ROT() { return Z_ROT; }

    /** Turns the shape about the horizontal axis by this step. */
    public void setX_ROT(float f) { X_ROT = f; rotate(f, 0, 0); }

    /** Turns the shape about the vertical axis by this step. */
    public void setY_ROT(float f) { Y_ROT = f; rotate(0, f, 0); }

    /** Turns the shape about the axis through the screen by this step. */
    public void setZ_ROT(float f) { Z_ROT = f; rotate(0, 0, f); }

    public int getCAM_LOC() { return CAM_LOC; }

    public void setCAM_LOC(int i) { CAM_LOC = i; }

    void rotate(double x, double y, double z) {
        double[] r;
        // Each turn multiplies m on the left, so it turns about camera-space axes; with several
        // angles in one call, x is applied first, then y, then z.
        if (x != 0) {
            r = new double[] { 1, 0, 0, 0, Math.cos(x), -Math.sin(x), 0, Math.sin(x), Math.cos(x) };
            m = multiply(r, m);
        }
        if (y != 0) {
            r = new double[] { Math.cos(y), 0, Math.sin(y), 0, 1, 0, -Math.sin(y), 0, Math.cos(y) };
            m = multiply(r, m);
        }
        if (z != 0) {
            r = new double[] { Math.cos(z), -Math.sin(z), 0, Math.sin(z), Math.cos(z), 0, 0, 0, 1 };
            m = multiply(r, m);
        }
    }

    /**
     * The 3x3 product a * b, both matrices stored by rows.
     */
    static double[] multiply(double[] a, double[] b) {
        double[] c = new double[9];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                c[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
        return c;
    }

    /** How far the point (in the shape's own space) lies outside the shape; below 0 is inside. */
    double outside(double x, double y, double z) {
        // Each value is close to a true distance near the surface, so only its sign decides a hit
        // and the normals come out even.
        if (shape.equals(SPHERE))
            return Math.sqrt(x * x + y * y + z * z) - 1;
        // Dividing by sqrt(3) turns the sum into the distance along a face normal.
        if (shape.equals(GEM))
            return (Math.abs(x) + Math.abs(y) + Math.abs(z) - 1.2) / Math.sqrt(3);
        if (shape.equals(CYLINDER))
            return Math.max(Math.sqrt(x * x + z * z) - .8, Math.abs(y) - .9);
        // 1.12 is about sqrt(1 + 0.5 * 0.5), which turns the side's slope of 0.5 into a distance.
        if (shape.equals(CONE))
            return Math.max((Math.sqrt(x * x + z * z) - .5 * (y + 1)) / 1.12, Math.abs(y) - 1);
        if (shape.equals(PYRAMID))
            return Math.max(y - .8, Math.max(Math.abs(x), Math.abs(z)) * .9 - (y + .8) * .45);
        // Any shape name not matched above draws the cube, with half side 0.7.
        return Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) - .7; // cube
    }

    public void filter(BufferedImage bi) {
        int w = bi.getWidth();
        int h = bi.getHeight();
        int[] texture = bi.getRGB(0, 0, w, h, null, 0, w);
        int[] dest = new int[texture.length];
        // Every shape fits within 1.8 of its center, and march searches camera - 1.8 to camera +
        // 1.8, so the camera kept at 2 or more stays outside the shape with the search in front of
        // it; CAM_LOC 0 gives 4, and -40 or lower gives 2.
        double camera = Math.max(2, 4 + CAM_LOC / 20.0);
        // Half the shorter side of the image is one unit on the screen.
        double scale = Math.min(w, h) / 2.0;
        // the light comes from the upper left, in front
        double lx = -.4, ly = -.5, lz = .77;
        double[] p = new double[3], d = new double[3];
        for (int py = 0; py < h; py++) {
            for (int px = 0; px < w; px++) {
                // a ray from the camera through this pixel of a screen at distance 2.5
                double sx = (px + .5 - w / 2.0) / scale * camera / 2.5;
                // Multiplying by camera / 2.5 only lengthens the ray, so the view angle stays
                // fixed and the shape shrinks as the camera backs away; on a 200 x 200 image the
                // right edge looks along a slope of 0.4, meeting z = 0 at x = 1.6 when camera is
                // 4.
                double sy = (py + .5 - h / 2.0) / scale * camera / 2.5;
                // The ray goes into the shape's own space so that outside can test a shape that
                // never moves; the camera sits on +z looking toward -z.
                toShape(sx, sy, -camera, d);
                double length = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
                // With a unit direction, t counts distance, which the fixed search range of march
                // relies on.
                d[0] /= length; d[1] /= length; d[2] /= length;
                // The camera's position, turned the same way as the ray.
                toShape(0, 0, camera, p);
                double t = march(p, d, camera);
                // Pixels whose ray misses stay 0 in dest, so they come out transparent.
                if (t < 0) continue;
                double x = p[0] + d[0] * t, y = p[1] + d[1] * t, z = p[2] + d[2] * t;
                // The normal comes from central differences of outside; its length is divided out
                // later, and textureIndex only compares the sizes of its parts.
                double e = .001;
                double nx = outside(x + e, y, z) - outside(x - e, y, z);
                double ny = outside(x, y + e, z) - outside(x, y - e, z);
                double nz = outside(x, y, z + e) - outside(x, y, z - e);
                double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
                // the normal back in camera space, for the light
                double cx = (m[0] * nx + m[1] * ny + m[2] * nz) / nl;
                // m turns the shape's space back into camera space, since toShape uses its
                // transpose.
                double cy = (m[3] * nx + m[4] * ny + m[5] * nz) / nl;
                double cz = (m[6] * nx + m[7] * ny + m[8] * nz) / nl;
                // The light vector has length about 1 (0.16 + 0.25 + 0.593); sides turned away
                // still get 0.35, and light facing them squarely gives 1.
                double light = .35 + .65 * Math.max(0, cx * lx + cy * ly + cz * lz);
                int color = texture[textureIndex(x, y, z, nx, ny, nz, w, h)];
                int r = (int) Math.min(255, ((color >> 16) & 0xff) * light);
                int g = (int) Math.min(255, ((color >> 8) & 0xff) * light);
                int b = (int) Math.min(255, (color & 0xff) * light);
                // The alpha comes from the texture pixel.
                dest[py * w + px] = (color & 0xff000000) | (r << 16) | (g << 8) | b;
            }
        }
        bi.setRGB(0, 0, w, h, dest, 0, w);
    }

    /** Turns a vector from camera space into the shape's own space (by the transposed matrix). */
    void toShape(double x, double y, double z, double[] dest) {
        dest[0] = m[0] * x + m[3] * y + m[6] * z;
        dest[1] = m[1] * x + m[4] * y + m[7] * z;
        dest[2] = m[2] * x + m[5] * y + m[8] * z;
    }

    /** The distance along the ray to the surface, or -1 if the ray misses the shape. */
    double march(double[] p, double[] d, double camera) {
        // The range holds every point within 1.8 of the shape's center.
        double start = camera - 1.8, end = camera + 1.8;
        // 96 steps over 3.6 units tests every 0.0375 along the ray.
        int steps = 96;
        double last = start;
        for (int i = 0; i <= steps; i++) {
            double t = start + (end - start) * i / steps;
            if (outside(p[0] + d[0] * t, p[1] + d[1] * t, p[2] + d[2] * t) < 0) {
                // Bisects between the last outside sample and the first inside one; 12 halvings
                // shrink 0.0375 to under 0.00001, and b stays on the inside.
                double a = last, b = t;
                for (int k = 0; k < 12; k++) {
                    double c = (a + b) / 2;
                    if (outside(p[0] + d[0] * c, p[1] + d[1] * c, p[2] + d[2] * c) < 0) b = c;
                    else a = c;
                }
                return b;
            }
            last = t;
        }
        return -1;
    }

    /**
     * Where the point of the surface finds its color in the image: round shapes wrap the image
     * around their axis, and flat sides show the image across them.
     */
    int textureIndex(double x, double y, double z, double nx, double ny, double nz, int w, int h) {
        double u, v;
        if (shape.equals(SPHERE) || shape.equals(CYLINDER) || shape.equals(CONE)) {
            // atan2 gives -pi..pi around the y axis, which maps to u in 0..1.
            u = (Math.atan2(x, z) / Math.PI + 1) / 2;
            // The clamp keeps acos from NaN when rounding pushes y past 1; on the sphere v runs
            // from 0 at y = -1 to 1 at y = 1.
            v = shape.equals(SPHERE) ? Math.acos(Math.max(-1, Math.min(1, -y))) / Math.PI : (y + 1) / 2;
        } else {
            double ax = Math.abs(nx), ay = Math.abs(ny), az = Math.abs(nz);
            // Flat sides map -r..r onto 0..1.
            double r = shape.equals(CUBE) ? .7 : 1.2;
            // The largest part of the normal picks which two coordinates lie across the side; ties
            // go to z, then x.
            if (az >= ax && az >= ay) { u = x; v = y; }
            else if (ax >= ay) { u = z; v = y; }
            else { u = x; v = z; }
            u = (u / r + 1) / 2;
            v = (v / r + 1) / 2;
        }
        // The clamp keeps points past r, and u or v of exactly 1, inside the image.
        int tx = Math.max(0, Math.min(w - 1, (int) (u * w)));
        int ty = Math.max(0, Math.min(h - 1, (int) (v * h)));
        return ty * w + tx;
    }

    public Object clone() throws CloneNotSupportedException {
        Cool3D c = new Cool3D();
        c.shape = shape;
        c.CAM_LOC = CAM_LOC;
        // A copy of m, so turning the clone leaves this filter as it is.
        c.m = m.clone();
        return c;
    }

    public String toString() {
        StringBuffer s = new StringBuffer("name=").append(getName())
            .append(" shape=").append(shape)
            .append(" camloc=").append(CAM_LOC);
        // Written as m0 to m8, the keys fromString reads back.
        for (int i = 0; i < 9; i++)
            s.append(" m").append(i).append('=').append(m[i]);
        return s.toString();
    }

    /**
     * A value that fails to parse leaves the rest unchanged.
     */
    public void fromString(String string) {
        try {
            Hashtable hash = MiscIO.readTable(string);
            if (hash.get("shape") != null) shape = (String) hash.get("shape");
            // A missing key throws NullPointerException, caught below.
            CAM_LOC = Integer.parseInt((String) hash.get("camloc"));
            double[] n = new double[9];
            for (int i = 0; i < 9; i++)
                n[i] = Double.parseDouble((String) hash.get("m" + i));
            // m is replaced only when all nine entries parse, though shape and CAM_LOC may already
            // be set.
            m = n;
        } catch(java.lang.NumberFormatException nfe) {
        } catch(java.lang.NullPointerException npe) {
        }
    }
}
