/*
 * createStrokedShape traces the flattened shape with createWave into a wavy centerline, then
 * outlines that line with the held BasicStroke. The BasicStroke supplies width, cap and join, and
 * the wave length and amplitude stay fixed after construction.
 */
package com.t4l.awt;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * Strokes a wavy line along a path: the path is followed by a sine wave of the
 * given wave length (the distance along the path of one period) and amplitude
 * (the distance from the path to a crest), which is drawn with a BasicStroke.
 */
public class WaveStroke implements Stroke {
    public static final float DEFAULT_WAVE_LENGTH = 12;
    public static final float DEFAULT_WAVE_AMPLITUDE = 2;

    float waveLength, waveAmplitude;
    BasicStroke stroke;

    public WaveStroke(float width, int cap, int join) {
        this(width, DEFAULT_WAVE_LENGTH, DEFAULT_WAVE_AMPLITUDE, cap, join);
    }

    public WaveStroke(float width, float waveLength, float waveAmplitude) {
        this(width, waveLength, waveAmplitude, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_MITER);
    }

    public WaveStroke(float width, float waveLength, float waveAmplitude, int cap, int join) {
        stroke = new BasicStroke(width, cap, join);
        this.waveLength = waveLength;
        this.waveAmplitude = waveAmplitude;
    }

    public float getLineWidth() { return stroke.getLineWidth(); }
    public int getEndCap() { return stroke.getEndCap(); }
    public int getLineJoin() { return stroke.getLineJoin(); }
    public float getWaveLength() { return waveLength; }
    public float getWaveAmplitude() { return waveAmplitude; }

    public Shape createStrokedShape(Shape s) {
        return stroke.createStrokedShape(createWave(s));
    }

    /** The wavy line that follows the path. */
    GeneralPath createWave(Shape s) {
        GeneralPath wave = new GeneralPath();
        // A flatness of .25 splits curves into straight pieces, so only move, line and close
        // segments reach the loop.
        PathIterator i = s.getPathIterator(null, .25);
        float[] f = new float[6];
        float startX = 0, startY = 0, lastX = 0, lastY = 0;
        double distance = 0;
        // Samples are spaced waveLength/16 apart but never closer than .5; the default 12 gives
        // .75 (16 samples a period), while 4 would give .25, raised to .5.
        double step = Math.max(.5, waveLength / 16);
        while (!i.isDone()) {
            int type = i.currentSegment(f);
            if (type == PathIterator.SEG_MOVETO) {
                startX = lastX = f[0];
                startY = lastY = f[1];
                // Each subpath restarts at phase zero, so its wave begins on the path.
                distance = 0;
                wave.moveTo(lastX, lastY);
            } else {
                if (type == PathIterator.SEG_CLOSE) {
                    f[0] = startX;
                    f[1] = startY;
                }
                double dx = f[0] - lastX, dy = f[1] - lastY;
                double length = Math.sqrt(dx * dx + dy * dy);
                // Zero-length segments are skipped to avoid dividing by zero.
                if (length > 0) {
                    double ux = dx / length, uy = dy / length;
                    // The first sample falls on the next multiple of step along the subpath:
                    // distance 2, step .75 gives 2 % .75 = .5, so t = .25.
                    double t = Math.min(length, step - distance % step);
                    while (true) {
                        // Phase comes from the distance along the whole subpath, so the wave runs
                        // on across corners; the offset is along the segment's normal.
                        double offset = waveAmplitude * Math.sin(2 * Math.PI * (distance + t) / waveLength);
                        wave.lineTo((float) (lastX + ux * t - uy * offset), (float) (lastY + uy * t + ux * offset));
                        // The last sample is always at t = length, so consecutive segments meet at
                        // the corner.
                        if (t >= length) break;
                        t = Math.min(length, t + step);
                    }
                    distance += length;
                }
                lastX = f[0];
                lastY = f[1];
                if (type == PathIterator.SEG_CLOSE)
                    wave.closePath();
            }
            i.next();
        }
        return wave;
    }
}
