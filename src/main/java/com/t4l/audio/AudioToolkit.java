/*
 * Contract for an audio backend: playing and stopping an entry, measuring its natural length,
 * copying, cutting, pasting and deleting time ranges, listing readable file types, creating and
 * recording entries, and shutting down.
 */
package com.t4l.audio;

import java.io.File;
import java.io.UnsupportedEncodingException;

import javax.swing.JFrame;
import javax.swing.event.ChangeListener;

public interface AudioToolkit{
	public boolean play( AudioEntry audio, boolean blocking, long startTime, double duration )throws Exception;
	public double getNaturalDuration( AudioEntry audio )throws Exception;
	public boolean stop( AudioEntry audio )throws Exception;
	public boolean deleteClip( AudioEntry audio, double startTime, double length )throws Exception;
	public boolean playClip( AudioEntry audio, long startTime, double clipTime, double intervalStart, double intervalStop, float playbackRate, ChangeListener l )throws Exception;
	public String[] getReadableFileTypes();
	public boolean copyClip( AudioEntry audio, double startTime, double length );
	public boolean cutClip( AudioEntry audio, double startTime, double length );
	public boolean pasteClip( AudioEntry a, double insertionPoint );
	
	public AudioEntry createAudioEntry( File file, String name )throws Exception;
	public String getDataType( AudioEntry e );
	
	public void shutdown();
	
	/**
	 * Callers must be ready for UnsupportedOperationException or UnsupportedEncodingException; on
	 * success a new entry is returned.
	 */
	public abstract AudioEntry record( JFrame parent )throws UnsupportedOperationException,UnsupportedEncodingException;
}
