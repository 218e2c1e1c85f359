package com.t4l.twist;

import com.t4l.Tech4Learning;
import com.t4l.UserCancelledException;
import com.t4l.awt.SimpleVectorizer;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.io.MiscIO;
import com.t4l.io.SuffixFileFilter;
import com.t4l.visual.VisualCanvas;
import com.t4l.visual.VisualMember;
import com.t4l.visual.VisualShape;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;

/**
 * Adds a chosen file to the canvas, handling it by suffix: twi and snippet files, points files, or
 * any other image or graphic.
 */
final class TwistFrame$5
    extends Thread
{

	final TwistFrameActionListener listener;
	
	TwistFrame$5(TwistFrameActionListener listener) {
		this.listener = listener;
	}
	
	public void run() {
		VisualCanvas canvas = listener.frame.getCanvas();
		try {
			FilenameFilter pathFilter = new SuffixFileFilter("points");
			FilenameFilter clipartFilter = new SuffixFileFilter("snippet");
			FilenameFilter twiFilter = new SuffixFileFilter("twi");
			FilenameFilter filter =
				new CombinedFilenameFilter(pathFilter, clipartFilter, twiFilter,
						Tech4Learning.GRAPHIC_AND_IMAGE_FILEFILTER,
						TwistFrame.strings.get("WINDOW_FILE_DIALOG_IMAGE_FILTER"));
			File file = MiscIO.openFileDialog(null, listener.frame, filter,
			TwistFrame.strings.get("WINDOW_ADD_IMAGE_DIALOG_TITLE"));
			if (file == null) {
				throw new UserCancelledException();
			}
			// The suffix filters are reused here to pick how the chosen file is loaded.
			if (twiFilter.accept(file.getParentFile(), file.getName()) ||
					clipartFilter.accept(file.getParentFile(), file.getName())) {
				listener.frame.add(file, true);
			} else if (pathFilter.accept(file.getParentFile(), file.getName())) {
				SimpleVectorizer vectorizer = new SimpleVectorizer();
				// A points file is turned into a shape whose bounds are moved to the origin, then
				// added straight to the canvas.
				vectorizer.clear(new FileReader(file));
				VisualShape s = new VisualShape(vectorizer);
				// Bounds are read before finish so the translation uses the shape's original
				// offset.
				Rectangle2D r = s.getBounds(false);
				s.finish(true);
				s.translate((float)-r.getX(), (float)-r.getY());
				canvas.add(s); 
			} else {
				VisualMember [] n = VisualMember.createVisualMember(file, null);
				// Only the first created member is added, tagged with its source file; a null or
				// empty result adds nothing.
				if (n != null && n.length>0) {
					n[0].setTransientValue("source", file);
					listener.frame.add(n[0], 0, true, true);
				}
			}
		} catch (UserCancelledException ex) {
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}

}
