/*
 * Shows a modal dialog that converts every readable image in a chosen source folder into one
 * chosen image type, optionally scaled, and writes the results into a chosen destination folder.
 * The static convert method reuses the dialog already built for the same parent frame, tracked
 * through weak references. Every button and both combos report to one listener, which stores
 * folders, opens the type's settings panel, or starts a worker thread that runs convertFiles.
 * updateControls recomputes which controls are enabled after each event and when the worker ends.
 * The cancelled flag, set from the cancel button, is polled by the worker between files.
 */
package com.t4l.image.batch;

import com.t4l.image.ImageToolkit;
import com.t4l.image.ImageUtilities;
import com.t4l.image.editors.AbstractToolkitEditor;
import com.t4l.image.editors.ImageToolkitEditor;
import com.t4l.io.MiscIO;
import com.t4l.util.Strings;

import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;

public class BatchConvert extends JDialog {

	public final Strings strings = new Strings("com/t4l/image/batch/resources/batch");
	private static final long serialVersionUID = 1L;

    /**
     * Pairs a parent frame with its dialog without keeping either alive; once either reference is
     * cleared, its getter returns null and convert drops the entry.
     */
    static class Entry {
        WeakReference frameRef;
        WeakReference dialogRef;
        public Entry( JFrame frame, BatchConvert dialog ) {
            frameRef = new WeakReference(frame);
            dialogRef = new WeakReference(dialog);
        }
        public JFrame getFrame() { return (JFrame) frameRef.get(); }
        public BatchConvert getDialog() { return (BatchConvert) dialogRef.get(); }
    }
    /**
     * Raw list of Entry objects shared by every call of convert, and read and changed only there.
     */
    private static Vector dialogs = new Vector();
    
    public static boolean convert(JFrame parent) {
        BatchConvert existing = null;
        // The index advances only when an entry is kept, because remove shifts the later entries
        // down into the current slot.
        for (int index = 0; index < dialogs.size();) {
            Entry entry = (Entry) dialogs.get(index);
            JFrame frame = entry.getFrame();
            BatchConvert dialog = entry.getDialog();

            // A weak reference to a null parent returns null from the start, so such an entry is
            // removed on the next call and a null parent always gets a new dialog.
            if (frame == null || dialog == null) {
                dialogs.remove(index);
			} else {
                // Frames are matched by identity, so only the very same frame object reuses its
                // dialog.
                if (parent == frame) {
                    existing = dialog;
                }
                ++index;
            }
        }

        if (existing == null) {
            existing = new BatchConvert(parent);
            dialogs.add(new Entry(parent, existing));
        }
        
        existing.setLocationRelativeTo(parent);
        existing.pack();
        // The dialog is modal, so this call blocks until the dialog is hidden, as by the exit
        // button; convert then returns true in every case.
        existing.setVisible(true);
        
        return true;
    }
    
    //
    // ELEMENTS OF THE DIALOG
    //
    
    JPanel panel;
    
    JTextArea welcomeText;
    
    JLabel originalImages;
    JLabel srcPath;
    JButton srcChooser;

    JLabel destinationImages;
    JLabel dstPath;
    JButton dstChooser;
    
    JLabel imageType;
    JComboBox typeSelector;
    JButton editSettings;

    JLabel scaleType;
    JComboBox scaleSelector;
    Object scaleTypeNoScaling;
    Object scaleTypeToFit;
    Object scaleTypePercentage;
    
    JButton convertButton;
    JButton cancelButton;
    JButton exitButton;

    
    /**
     * Title of the toolkit whose editor reports itself as the preferred encoder; if several do,
     * the last in toolkit order wins, and it stays null if none does.
     */
    String defaultExportType = null;
    /**
     * getImageToolkit searches this array by editor title, which maps the title shown in
     * typeSelector back to its toolkit.
     */
    ImageToolkit[] toolkits;
    
    public BatchConvert( Frame parent ) {
        super(parent);
        
        setTitle(strings.get("title"));
        setResizable(false);
        setModal(true);
        
        welcomeText = new JTextArea(strings.get("welcomeText"));
        
        originalImages = new JLabel(strings.get("source"));
        srcPath = new JLabel();
        srcChooser = new JButton(strings.get("selectDirectory"));

        destinationImages = new JLabel(strings.get("destination"));
        dstPath = new JLabel();
        dstChooser = new JButton(strings.get("selectDirectory"));
        
        imageType = new JLabel(strings.get("imageType"));
        typeSelector = new JComboBox();
        editSettings = new JButton(strings.get("editSettings"));

        scaleSelector = new JComboBox();
        scaleTypeNoScaling = strings.get("scaleTypeNoScaling");
        scaleTypeToFit = strings.get("scaleTypeToFit");
        scaleTypePercentage = strings.get("scaleTypePercentage");
        scaleSelector.addItem(scaleTypeNoScaling);
        scaleSelector.addItem(scaleTypeToFit);
        scaleSelector.addItem(scaleTypePercentage);
        
        convertButton = new JButton(strings.get("convert"));
        cancelButton = new JButton(strings.get("cancel"));
        exitButton = new JButton(strings.get("exit"));

        // Only toolkits that have an editor are offered, each listed under its editor's title.
        toolkits = ImageUtilities.getEditableToolkits();
        Vector types = new Vector( );
        for ( int i = 0; i < toolkits.length; i++ ) {
            ImageToolkitEditor editor = toolkits[i].getEditor();
            if ( editor != null ) {
                String title = editor.getTitle();
                types.add(title);
                if ( editor.preferredEncoder() ) { defaultExportType = title; }
            }
        }
        // Titles are sorted alphabetically before they fill the combo; the preferred one is
        // selected further down, once the rows are laid out.
        Collections.sort(types);
        for ( int i = 0; i < types.size(); i++ ) {
            typeSelector.addItem(types.get(i));
        }
        
        //
        // ASSEMBLE UI
        //
        
        panel = new JPanel(new GridBagLayout());
        // One constraints object is reused for every cell; GridBagLayout copies the constraints on
        // each add, so later changes to gbc do not move earlier components. Full-width rows use
        // gridwidth 2, and label rows put the label in column 0 and its control, anchored east, in
        // column 1.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridheight = 1;
        gbc.gridwidth = 2;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.insets = new Insets(10,10,10,10);
        gbc.ipadx = 0;
        gbc.ipady = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;

        // big text at top
        panel.add(welcomeText,gbc);
        gbc.gridy++;
        
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;

        //
        // SOURCE
        //
        panel.add(originalImages,gbc);
        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        panel.add(srcChooser,gbc);
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 2;
        panel.add(srcPath,gbc);

        //
        // DESTINATION
        //
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.anchor = GridBagConstraints.NORTHWEST;
        panel.add(destinationImages,gbc);
        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        panel.add(dstChooser,gbc);
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridwidth = 2;
        panel.add(dstPath,gbc);

        //
        // TYPE AND SCALE
        //
        if ( defaultExportType != null ) { typeSelector.setSelectedItem(defaultExportType); }
        gbc.gridy++;
        gbc.gridwidth = 1;
        panel.add(imageType,gbc);
        JPanel typeRow = new JPanel();
        typeRow.add(typeSelector);
        typeRow.add(editSettings);
        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        panel.add(typeRow,gbc);
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.anchor = GridBagConstraints.WEST;
        scaleType = new JLabel(strings.get("scaleType"));
        panel.add(scaleType,gbc);
        JPanel scaleRow = new JPanel();
        scaleRow.add(scaleSelector);
        // scaleValue and actionListener are field initializers, which run before the constructor
        // body, so both already exist here though declared further down.
        scaleRow.add(scaleValue);
        gbc.gridx++;
        gbc.anchor = GridBagConstraints.EAST;
        panel.add(scaleRow,gbc);

        //
        // BUTTONS
        //
        JPanel buttons = new JPanel();
        buttons.add(exitButton);
        buttons.add(cancelButton);
        buttons.add(convertButton);
        gbc.gridy++;
        gbc.gridx = 0;
        gbc.gridwidth = 2;
        panel.add(buttons,gbc);

        // The shared listener tells these sources apart by comparing the event source with each
        // field.
        JButton[] b = { srcChooser, dstChooser, editSettings, convertButton, cancelButton, exitButton };
        for ( int i = 0; i < b.length; i++ ) { b[i].addActionListener(actionListener); }
        typeSelector.addActionListener(actionListener);
        scaleSelector.addActionListener(actionListener);
        // Sets the first enabled states: with no folders chosen and no worker running, convert and
        // cancel both start disabled.
        updateControls();

        getContentPane().add(panel);
    }

    /**
     * Both stay null until chosen, and convert is enabled only when both are set.
     */
    File srcFolder;
    File dstFolder;
    /** The percent for scaleTypePercentage, the largest width and height for scaleTypeToFit. */
    JSpinner scaleValue = new JSpinner(new SpinnerNumberModel(100, 1, 10000, 1));
    /**
     * The running worker thread, or null when idle; updateControls treats a non-null value as a
     * conversion in progress.
     */
    Thread converting;
    /**
     * Cleared at the start of convertFiles and checked before each file, so a cancel lets the
     * current file finish and stops before the next.
     */
    boolean cancelled;

    ActionListener actionListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            Object src = e.getSource();
            if ( src == srcChooser || src == dstChooser ) {
                // The chooser opens on the folder already chosen for that button and takes the
                // button's text as its title; a null result leaves the folder and its label
                // unchanged.
                File f = MiscIO.openFolderDialog(src == srcChooser ? srcFolder : dstFolder, null, ((JButton) src).getText());
                if ( f != null && src == srcChooser ) {
                    srcFolder = f;
                    srcPath.setText(f.getAbsolutePath());
                }
                if ( f != null && src == dstChooser ) {
                    dstFolder = f;
                    dstPath.setText(f.getAbsolutePath());
                }
                // The dialog is not resizable, so pack is what grows it to fit a longer path
                // label.
                pack();
            } else if ( src == editSettings ) {
                ImageToolkitEditor editor = getImageToolkit().getEditor();
                // The cast holds because updateControls enables this button only for an
                // AbstractToolkitEditor whose simple panel is not null.
                JPanel p = ((AbstractToolkitEditor) editor).getSimplePanel();
                JOptionPane.showMessageDialog(BatchConvert.this, p, editor.getTitle(), JOptionPane.PLAIN_MESSAGE);
                // the editor keeps its settings for the images written next
                editor.getSettings();
            } else if ( src == convertButton ) {
                // The work runs off the event thread so the dialog stays responsive and cancel can
                // be pressed; the finally block clears converting and refreshes controls even if
                // convertFiles throws.
                converting = new Thread() {
                    public void run() {
                        try {
                            convertFiles();
                        } finally {
                            converting = null;
                            updateControls();
                        }
                    }
                };
                converting.start();
            } else if ( src == cancelButton ) {
                cancelled = true;
            } else if ( src == exitButton ) {
                setVisible(false);
            }
            // Runs after every event, so right after the worker starts the convert button turns
            // off and cancel turns on.
            updateControls();
        }
    };

    /**
     * The spinner is off only for no scaling; scale entries are compared by identity with the
     * objects added in the constructor, which the combo returns as its selected item.
     */
    void updateControls() {
        boolean running = converting != null;
        convertButton.setEnabled(!running && srcFolder != null && dstFolder != null);
        cancelButton.setEnabled(running);
        scaleValue.setEnabled(scaleSelector.getSelectedItem() != scaleTypeNoScaling);
        ImageToolkitEditor editor = getImageToolkit() == null ? null : getImageToolkit().getEditor();
        editSettings.setEnabled(!running && editor instanceof AbstractToolkitEditor
                && ((AbstractToolkitEditor) editor).getSimplePanel() != null);
    }

    /** The toolkit whose editor's title is the chosen image type. */
    ImageToolkit getImageToolkit() {
        // Returns the first toolkit whose editor title equals the selected item, or null when
        // nothing is selected or no title matches.
        for ( int i = 0; i < toolkits.length; i++ ) {
            ImageToolkitEditor editor = toolkits[i].getEditor();
            if ( editor != null && editor.getTitle().equals(typeSelector.getSelectedItem()) ) { return toolkits[i]; }
        }
        return null;
    }

    /**
     * Writes every image of the source folder into the destination folder in the chosen type and
     * size, under its own name; a file of the same name there is replaced.
     */
    void convertFiles() {
        cancelled = false;
        // The toolkit's first writable file type, in lower case, serves both as the new file
        // suffix and as the format passed to writeImage.
        String suffix = getImageToolkit().getWriteableFileTypes()[0].toLowerCase();
        // the toolkit reads the editor's settings under the name the editor gives
        String settings = (String) getImageToolkit().getEditor().getSettings();
        File[] files = srcFolder.listFiles();
        for ( int i = 0; i < files.length && !cancelled; i++ ) {
            // Files of a type that cannot be read are skipped, and so are files whose decoding
            // throws a RuntimeException or yields null.
            if ( !ImageUtilities.supportsReadingFileType(MiscIO.getFileType(files[i], true)) ) { continue; }
            BufferedImage bi;
            try {
                bi = ImageUtilities.createBufferedImage(files[i]);
            } catch ( RuntimeException e ) {
                bi = null;
            }
            if ( bi == null ) { continue; }
            // The spinner value is read for each file; for fit it bounds both width and height,
            // for percentage it scales each side.
            int v = ((Number) scaleValue.getValue()).intValue();
            if ( scaleSelector.getSelectedItem() == scaleTypeToFit ) {
                bi = ImageUtilities.createScaledImage(bi, v, v, true, false);
            } else if ( scaleSelector.getSelectedItem() == scaleTypePercentage ) {
                // For example 640x480 at 25 percent gives 160x120; a 3 pixel side at 10 percent
                // gives 30 / 100 = 0 by integer division, so each side is held to at least 1.
                bi = ImageUtilities.createScaledImage(bi, Math.max(1, bi.getWidth() * v / 100),
                        Math.max(1, bi.getHeight() * v / 100), false, false);
            }
            // The source name keeps its stem and takes the new suffix, so photo.jpg written as png
            // becomes photo.png in the destination folder.
            File dest = new File(dstFolder, MiscIO.getFileNameWithoutSuffix(files[i]) + "." + suffix);
            String result = ImageUtilities.writeImage(bi, dest, suffix, settings);
            // A non-null result is treated as an error message; it is printed and the loop goes on
            // with the next file.
            if ( result != null ) { System.out.println("Error: " + dest.getName() + " = " + result); }
        }
    }

}
