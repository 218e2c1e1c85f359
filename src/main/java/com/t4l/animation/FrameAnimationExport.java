/*
 * Static helpers write one BufferedImage to a file or stream as a JPEG or GIF, plus a helper that
 * builds zero-padded numbered names. JPEG export first redraws ARGB images onto an opaque RGB
 * copy, then encodes with the given quality through the com.sun JPEG codec. GIF export builds a
 * palette of at most 256 colours from the image, maps the pixels into an indexed image through a
 * diffusion filter, and encodes the result as a one-frame GIF.
 */
package com.t4l.animation;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;
import com.t4l.awt.ColorReducer;
import com.t4l.awt.DiffusionFilter;
import com.t4l.gif.Gif;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FrameAnimationExport {

	/**
	 * Returns (toAdd + <newText>).  If <newText> is less than <digitsExpected> long, it will be
	 * left-padded with zeros to make <newText> that long.
	 */
	public static String addDigits( String toAdd, int newText, int digitsExpected ) {
		String s;
		// For example, addDigits("frame", 7, 3) pads "7" to "007" and returns "frame007". Numbers
		// already as long as digitsExpected are never cut.
		s = Integer.toString( newText );
		while ( s.length( ) < digitsExpected ) s = "0" + s;
		return toAdd + s;
	}

	public static void exportJPG( BufferedImage bi, OutputStream os, float quality ) throws IOException {
		// Only TYPE_INT_ARGB images are copied onto an RGB image; any other type goes to the
		// encoder unchanged.
		if ( bi.getType( ) == BufferedImage.TYPE_INT_ARGB ) {
			BufferedImage rgbImage = new BufferedImage( bi.getWidth( ), bi.getHeight( ), BufferedImage.TYPE_INT_RGB );
			rgbImage.getGraphics( ).drawImage( bi, 0, 0, null );
			bi = rgbImage;
		}
		JPEGImageEncoder encoder = JPEGCodec.createJPEGEncoder( os );
		JPEGEncodeParam param = encoder.getDefaultJPEGEncodeParam( bi );
		param.setQuality( quality, false );
		encoder.setJPEGEncodeParam( param );
		encoder.encode( bi );
	}

	public static void exportJPG( BufferedImage bi, File file, float quality ) throws Exception {
		file.createNewFile( );
		FileOutputStream out = new FileOutputStream( file );
		exportJPG( bi, out, quality );
		out.close( );
	}

	public static void exportGIF( BufferedImage bi, File file, boolean applyDiffusion ) throws Exception {
		file.createNewFile( );

		FileOutputStream out = new FileOutputStream( file );

		ColorReducer cr = new ColorReducer( );
		cr.addImage( bi );
		// 256 is the largest colour table a GIF holds.
		cr.reduceTo( 256 );

		BufferedImage dithered = new BufferedImage( bi.getWidth( ), bi.getHeight( ),
			BufferedImage.TYPE_BYTE_INDEXED, cr.getIndexColorModel( false ) );
		// The filter and the target image share one reduced palette, so the indices it writes
		// match the colour model the GIF encoder reads back below.
		DiffusionFilter filter = new DiffusionFilter( cr.getIndexColorModel( false ), 2, applyDiffusion );
		filter.diffuse( bi, dithered );

		Gif gifenc = new Gif( (IndexColorModel)dithered.getColorModel( ), 0xffffffff );
		gifenc.addFrame( dithered, true );
		dithered.flush( );
		gifenc.encode( out );
		out.close( );
	}

}
