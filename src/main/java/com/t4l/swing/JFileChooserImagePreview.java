package com.t4l.swing;

import com.t4l.Tech4Learning;
import com.t4l.image.ImageUtilities;
import com.t4l.io.CombinedFilenameFilter;
import com.t4l.swing.resources.Messages;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FilenameFilter;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

/**
 ImagePreview is a JComponent which can be added to a JFileChooser to preview the image contained in the selected file.
 To use this component, 
 
 <code><pre>
 JFileChooser fc = new JFileChooser();
 JFileChooserImagePreview fd = new JFileChooserImagePreview(fc);
 myPanel.add(fd);
 </pre></code>
 
 @see javax.swing.JFileChooser
 @see javax.swing.JComponent
 
 */
public class JFileChooserImagePreview extends JComponent implements PropertyChangeListener {

    ImageIcon thumbnail = null;
    File file = null;
    
    /**
        setting this member value will affect all ImagePreview components on all JFileChoosers.
    */
    public static int width =150, height =150;
    /**
     * Only files accepted by one of these three filters get a preview thread.
     */
    private static FilenameFilter PREVIEW_FILENAMEFILE = 
    	new CombinedFilenameFilter(
    		Tech4Learning.GRAPHIC_AND_IMAGE_FILEFILTER,
    		Tech4Learning.WB_FILEFILTER,
    		Tech4Learning.FR_VBD_FILEFILTER,
    		"Supported Types"
    	);
    
    /**
        get a new ImagePreview component and register it as a listener for the given JFileChooser. 
    */
    public JFileChooserImagePreview(JFileChooser fc) {
        // The static size is read here once. Changing width later still affects the scaling in the
        // loader, but not this preferred size.
        setPreferredSize(new Dimension(width, height));
        fc.addPropertyChangeListener(this);
        setBackground(Color.white);
        setBorder(BorderFactory.createTitledBorder(Messages.getString("JFileChooserImagePreview.PreviewLabel")));
    }
    
    /**
        load the preview of the selected file in a background thread and display it on this component.
        @see javax.swing.JFileChooser   
    */
    public void loadImage() {
        // The old thumbnail is cleared first, so it is never shown for a file that is rejected or
        // still loading.
        thumbnail = null;
        repaint();
        if (file == null) {
            return;
        }
        boolean canRead = PREVIEW_FILENAMEFILE.accept(file.getParentFile(), file.getName());
        if (!canRead) {
        	return;
        }
        // Each call starts its own thread, so an earlier load may still be running.
        final Thread t = new Thread(thumbLoader, "Preview_Loader");
        t.start();
    }
    
    /**
        gets and displays the preview of the selected filename
    */
    Runnable thumbLoader = new Runnable() {
        
        
        public void run() {
            // The selection is copied once, so the check below can tell whether it changed during
            // the load.
            final File loadFile = file;
            
			// The file's icon is shown first, until the slower preview arrives.
			BufferedImage icon = ImageUtilities.getFileIconImage(loadFile);
			if (icon != null) {
				thumbnail = new ImageIcon(icon);
		        repaint();
			}
            final ImageIcon tmpIcon = ImageUtilities.getPreviewIcon(loadFile);
            
            // only show the preview if the selection has not changed meanwhile
            if (tmpIcon != null && loadFile.equals(file)) {
                // Previews wider than width-20 are scaled down, and a height of -1 keeps the
                // aspect ratio. With width 150, a 400x300 image becomes 130 wide and about 97
                // high.
                if (tmpIcon.getIconWidth() > width-20) {
                    thumbnail = new ImageIcon(tmpIcon.getImage().getScaledInstance(width-20, -1, BufferedImage.SCALE_DEFAULT));
                }
                else {
                    thumbnail = tmpIcon;
                }
                repaint();
            }
        }
    }; // thumbnail loader
    
    /**
     * The JFileChooserImagePreview listens to PropertyChangeEvents. It is automatically registered as a listener for a JFileChooser
     * when it is created. When the selected file changes, load the preview if possible
     */
    public void propertyChange(PropertyChangeEvent e) {
        boolean update = false;
        String prop = e.getPropertyName();
        Object obj = e.getNewValue();
        
        // a directory change or a value that is not a file clears the preview
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(prop) || !(obj instanceof File)) {
            file = null;
            update = true;
        }
        else if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
            file = (File)obj;
            update = true;
        }
        else if (JFileChooser.SELECTED_FILES_CHANGED_PROPERTY.equals(prop)) {
            // multiple selection is handled like a single selected file
            file = (File)obj;
            update = true;
        }
        else {
            System.out.println("Heard prop: " + prop);
        }
        
        if (update) {
            thumbnail = null;
            // Nothing loads while the chooser is hidden, and the thumbnail stays cleared.
            if (isShowing()) {
                loadImage();
            }
        }
    }

    
    /**
        paint the thumbnail
    */
    protected void paintComponent(Graphics g) {
    	super.paintComponent(g);
        // This needs the border that the constructor sets.
        Insets insets = getBorder().getBorderInsets(this);
        if (thumbnail != null) {
            // The thumbnail is centred inside the insets. Width 150, side insets of 5 and a 130
            // wide icon give x = 140/2 - 65 + 5 = 10. x is kept at 5 or more and y at 0 or more.
            int x = (((getWidth() - insets.left - insets.right)/2) - thumbnail.getIconWidth()/2) + insets.left;
            int y = (((getHeight() - insets.top - insets.bottom)/2) - thumbnail.getIconHeight()/2) + insets.top;
            if (y < 0) {
            	y = 0;
            }
            if (x < 5) {
                x = 5;
            }
            // this makes the thumbnail look nicer.
            Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHints(ImageUtilities.qualityHints);
            thumbnail.paintIcon(this, g, x, y);
        }
    }
}
