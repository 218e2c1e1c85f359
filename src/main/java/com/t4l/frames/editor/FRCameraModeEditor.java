/*
 * Editor shown only while the window is in capture mode, and it accepts any selected object. Its
 * panel explains camera mode in read-only text and embeds whatever controls the window's video
 * capture supplies. updatePanel asks the capture to refresh those controls.
 */
package com.t4l.frames.editor;

import com.t4l.editor.Editor;
import com.t4l.frames.FRWindow;
import com.t4l.frames.Frames;
import com.t4l.util.Strings;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;
import javax.swing.JTextPane;

public class FRCameraModeEditor extends Editor {
    Strings strings = Frames.editorStrings;
    SimplePanel simplePanel; // panel containing controls
    FRWindow frw;
    
    static class SimplePanel extends JPanel {
        JTextPane text;
        final FRCameraModeEditor editor;
        
        public SimplePanel(final FRCameraModeEditor editor) {
            super(new GridBagLayout());
            this.editor = editor;
            text = new JTextPane();
            text.replaceSelection(editor.strings.get("CAMERA_MODE"));
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 0;
            c.weighty = 0;
            c.fill = c.BOTH;
            c.insets = normalInsets;
            add(text, c);
            // Controls are fetched once, when the panel is built; a capture that returns null, as
            // the AbstractVideoCapture default does, leaves this row out.
            JPanel controls = editor.frw.getVideoCapture().getControls();
            if (controls != null) {
                c.gridy++;
                add(controls, c);
            }
            // The filler row takes all spare vertical space, which pushes the text and controls to
            // the top.
            c.gridy++;
            c.weighty = 1;
            JPanel fluff = new JPanel();
            add(fluff, c);
            text.setOpaque(false);
            text.setEditable(false);
        }
    }
    
    public FRCameraModeEditor(FRWindow w) {
        // frw must be set before SimplePanel is created, because its constructor reads editor.frw
        // to reach the video capture.
        frw = w;
        simplePanel = new SimplePanel(this);
    }
    
    public boolean shouldShow() {
        return frw.isCaptureMode();
    }
    
    public boolean acceptsObject(Object obj) { 
        return true; 
    }
    
    public JPanel getPanel() {
        return simplePanel;
    }
    
    public void updatePanel() {
        frw.getVideoCapture().updateControls();
    }
    
}
