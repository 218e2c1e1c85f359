package com.t4l.xml;

import com.t4l.UserCancelledException;
import com.t4l.action.ActionManager;
import com.t4l.awt.Repaintable;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.FileDocumentEditor;
import com.t4l.doc.SelectionModel;
import com.t4l.io.MiscIO;
import com.t4l.prefs.PreferenceManager;
import com.t4l.visual.VisualCanvas;

import java.io.File;
import java.io.IOException;

/**
 * The <code>XMLFileDocumentEditor</code> is responsible for creating
 * the <code>XMLZipWriter</code> instance which performs the actual
 * saving when necessary.
 *
 */
public class XMLFileDocumentEditor extends FileDocumentEditor {
    XMLSerializable obj;
    String fileTypeSuffix;

    public XMLFileDocumentEditor(DocumentManager docManager,
			     SelectionModel selectionModel,
			     ActionManager actionManager,
			     PreferenceManager prefs,
			     Repaintable rootFrame,
			     File documentFile,
			     XMLSerializable obj,
			     String fileTypeSuffix) {
	super(docManager,
	      selectionModel,
	      actionManager,
	      prefs,
	      rootFrame,
	      documentFile,
	      null);
	this.obj = obj;
	this.fileTypeSuffix = fileTypeSuffix;
    }

    public boolean saveFile() throws IOException {
         File saveFile = null;
	VisualCanvas canvas = (VisualCanvas)get("VisualCanvas", null);
        saveFile = getSavedFile();
        File savepath = saveFile;

        // prompt for a destination unless we already have a writable file
        if (savepath == null || !savepath.canWrite()) {
            File tmpsavepath;
            tmpsavepath = null;
            String title = canvas.getName();
            tmpsavepath = MiscIO.saveFileDialog(tmpsavepath,
						       getRootFrame(), title, fileTypeSuffix);
            if (tmpsavepath == null) {
                throw new UserCancelledException();
            } else {
                savepath = tmpsavepath;
            }
        }
        XMLZipWriter zipWriter =
	    new XMLZipWriter(savepath,
			     new XMLDocumentWrapper(canvas,
						    savepath.getName(),
						    savepath.getPath(),
						    "Twist 1.0"));
        zipWriter.run();
        // the new location is kept (Save As restores the old one only if none was chosen); this also locks the new file
        setSavedFile(savepath);
	return true;
    }

    public void revertFile() {
	throw new UnsupportedOperationException("The XMLFileDocumentEditor does not support reverting.");
    }
}
