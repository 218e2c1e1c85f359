/*
 * Extends the shared library browser for frames: it adds a frames tutorial folder when a roaming
 * preference allows it, and turns a chosen library entry into document content. Each selection is
 * handled on a new background thread. Audio files go to the window's audio handler. Other files
 * and downloaded URLs become visual members, which are renamed, unlocked, tagged as library
 * members and added at the drop point.
 */
package com.t4l.frames;

import com.t4l.audio.AudioUtilities;
import com.t4l.io.MiscIO;
import com.t4l.net.ExtendedURL;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.library.LibraryPanel;
import com.t4l.visual.VisualMember;

import java.awt.geom.Point2D;
import java.io.File;
import java.net.URL;

public class FRLibraryPanel extends LibraryPanel {
    FRWindow frame;

    public FRLibraryPanel ( FRWindow frame ){
        super(frame);
        this.frame=frame;
    }

    public void buildSpecialFolders (){
        super.buildSpecialFolders();

        // The preference defaults to true. The folder is added only if the "Frames" subfolder of
        // the media "Tutorials" directory exists and can be read.
        if (PreferenceManager.roaming.getBoolean(KEY_TUTORIAL, true)){
            File t=MiscIO.getMediaDirectory("Tutorials");

            File f=new File(t, "Frames");
            if ((f!=null)&&(f.exists())&&(f.canRead())){
                addSpecialFolder(createLibraryObject(f) );
            }
        }
    }

    protected void fileSelected(final String name, final Object obj, final Point2D p2){
        // Runs off the event thread, so a slow file or download does not block the interface; any
        // failure is printed and nothing is added.
        Thread t=new Thread(){
            public void run(){
                try {
                    VisualMember[] m=null;
                    if (obj instanceof File){
                        File f=(File)obj;

                        if (AudioUtilities.getFilenameFilter().accept(f)){
	                        frame.addAudioFile(f, name);
                        	return;
                        }
                        m=VisualMember.createVisualMember(f,  null);
                    } else if (obj instanceof ExtendedURL){
                        URL url=((ExtendedURL)obj).getURL();

                        // Shadows the parameter inside this branch and is used only as the
                        // progress title: the path "/lib/cat.png" gives "cat.png".
                        String name=url.getFile();
                        if (name.indexOf("/")!=-1) name=
                            name.substring(name.lastIndexOf("/")+1, name.length());

                        FeedbackMonitor pm=frame.showFeedbackMonitor(name,
                                FRWindow.strings.getString("LibraryDownloadingFileDialogTitle"));
                        try {
                            pm.setProgress(0);
                            m=VisualMember.createVisualMember(url,  pm);
                            pm.setProgress(0);
                        } finally {
                            // The monitor is closed even if the download throws.
                            pm.finish();
                        }
                    }

                    if ((m!=null)&&(m.length>0)){
                        // This is the name parameter again; without it, members keep their own
                        // names and library tag state.
                        if (name!=null){
                            for (int i=0;i<m.length;i++){
                                m[i].setLocked(false);
                                m[i].setName(name);
                                m[i].setValue("library member", "true", true);
                            }
                        }
                        frame.add(m, p2, 0);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

}
