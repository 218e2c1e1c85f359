/*
 * Exports the selected visual content through a menu item. Exactly one selected VisualMember is
 * exported as it is. Any other mix of objects is filtered down to clones of its VisualMembers,
 * which are joined with VisualGroup.group and exported as one group, but a lone non-VisualMember
 * raises an error. Exporting asks for a file when no destination is given and then writes an
 * XMLZipWriter archive on a new thread with a feedback monitor. updatePanel and updateObjectMenu
 * keep the item enabled and placed in the object menu.
 */
package com.t4l.editor;

import com.t4l.UserCancelledException;
import com.t4l.awt.CoolShapes;
import com.t4l.doc.DocumentEditor;
import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.doc.swing.ApplicationFrame;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.visual.VisualGroup;
import com.t4l.visual.VisualMember;
import com.t4l.xml.XMLDocumentWrapper;
import com.t4l.xml.XMLZipWriter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * An editor dedicated to handling export events and the menus that dispatch
 * them.  This class is capable of exporting visualMembers and visual groups.
 */

public class ExportVisualMemberEditor extends Editor {

    SelectionModel model;

    /**
     * The menu item this editor contributes; the listener added in the constructor runs the export
     * when it fires.
     */
    JMenuItem exportItem;

    /**
     * Supplies the selected document editor and the root frame used for dialogs and the feedback
     * monitor.
     */
    DocumentManager docManager;

    /**
     * Passed through to XMLDocumentWrapper for each exported file.
     */
    String nameOfApp;

    public ExportVisualMemberEditor(final SelectionModel model, DocumentManager m, String menuItemName, String nameOfApp) {

        super(model);
        this.exportItem = new JMenuItem(menuItemName);
        this.nameOfApp = nameOfApp;
        this.selectionModel = model;
        this.docManager = m;

        exportItem.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                Object[] selection = selectionModel.getSelection();

                // Anything other than exactly one VisualMember, including an empty selection,
                // takes this branch and ends in a group export.
                if (selection.length != 1 ||
                        !(selection[0] instanceof VisualMember)) {

                    // A single object of the wrong type is reported with its class name instead of
                    // being grouped.
                    if (selection.length == 1) {

                        throw new RuntimeException(strings.getString(
                                "ExportVisualMemberEditor" +
                                        ".ExportTypeError")
                                + selection[0].getClass().getName() +
                                strings.getString(
                                        "ExportVisualMemberEditor.1"));
                    }

                    // The first pass counts members and replaces each one with its clone, while
                    // other slots become null so the second pass skips them. For a selection
                    // [memberA, other, memberB] the array becomes [cloneA, null, cloneB] and ctr
                    // is 2.
                    int ctr = 0;

                    for (int i = 0; i < selection.length; i++) {
                        if (selection[i] instanceof VisualMember) {

                            ctr++;
                            selection[i] = ((VisualMember) selection[i]).clone();
                        } else {
                            selection[i] = null;
                        }
                    }

                    // Sized by the first pass, so the second pass fills every slot exactly.
                    VisualMember[] members = new VisualMember[ctr];

                    ctr = 0;
                    for (int i = 0; i < selection.length; i++) {
                        if (selection[i] instanceof VisualMember) {

                            members[ctr++] = (VisualMember) selection[i];
                        }
                    }

                    // The group is built from the clones rather than from the selected objects
                    // themselves.
                    VisualGroup g = VisualGroup.group(members);

                    export(g);
                    return;
                }

                // The common case: the sole selected object is a VisualMember.
                export((VisualMember) selection[0]);
            }
        });
    }

    /**
     * Serves both as the save dialog's title and as the key under which MiscIO remembers that
     * dialog's default directory.
     */
    static String exportAs = strings.getString("ExportVisualMemberEditor" +
            ".ExportDialogTitle");

    /**
     * Can be overridden to change where the first export dialog opens.
     */
    public File getDefaultSaveDirectory() {

        return CoolShapes.findDefaultDirectory();
    }

    public void export(final VisualMember member, File dest, JFrame host,
                       final String nameOfApp) {

        // The current preview flag is kept so the writing thread can restore it after it forces
        // the flag on for the export.
        final boolean previousPreview = member.supportsPreview();

        member.setSupportsPreview(true);

        try {

            File destination = dest;

            String name = member.getName();

            if (destination == null) {

                // The default directory is seeded only when none is remembered for this title, so
                // an earlier choice is kept.
                if (MiscIO.getDefaultDirectory(exportAs) == null) {

                    File defaultDirectory = getDefaultSaveDirectory();

                    if (defaultDirectory != null) {

                        MiscIO.setDefaultDirectory(exportAs, defaultDirectory);
                    }
                }

                destination = MiscIO.saveFileDialog(destination, host, exportAs,
                        name, strings.getString(
                                "ExportVisualMemberEditor.3"));
            }

            // A null here means the dialog was dismissed; the exception is caught below and ends
            // the export silently.
            if (destination == null) {

                throw new UserCancelledException();
            }

            // A final copy is needed because the anonymous thread reads it.
            final File save = destination;

            // The write runs off the calling thread, so export returns before the file is
            // finished.
            Thread t = new Thread() {
                public void run() {

                    try {

                        XMLZipWriter writer = new XMLZipWriter(save, new XMLDocumentWrapper(member, save.getName(), save.getPath(), nameOfApp));

                        // The root frame is cast to ApplicationFrame; any failure here is caught
                        // inside the thread and reported.
                        FeedbackMonitor fm = ((ApplicationFrame) docManager.getRootFrame())
                                .showFeedbackMonitor(strings.get("ExportVisualMemberEditor.3"), strings.get(
                                        "ExportVisualMemberEditor.3"));

                        writer.setFeedbackMonitor(fm);

                        // Runs synchronously on this background thread, and the monitor is
                        // finished only after the write completes.
                        writer.run();

                        fm.finish();

                        member.setSupportsPreview(previousPreview);

                        CoolShapes.global.updateFiles();

                    } catch (Exception e) {

                        // Errors during writing must be reported here, because the outer try has
                        // already returned by then.
                        ErrorManager.showErrorDialog(strings.get(
                                "ExportVisualMemberEditor.ExportSaveError") +
                                e.getLocalizedMessage());
                        ErrorManager.println(e);
                    }
                }
            };

            t.start();

        } catch (UserCancelledException e) {
        } catch (Exception e) {

            // Handles failures that occur before the thread starts, such as in the save dialog.
            ErrorManager.showErrorDialog(strings.getString(
                    "ExportVisualMemberEditor.ExportSaveError") +
                    e.getLocalizedMessage());
            ErrorManager.println(e);
        }

    }

    /**
     * With no document open, nothing happens; otherwise the document's root frame owns the save
     * dialog.
     */
    protected void export(final VisualMember member) {

        DocumentEditor docEditor = docManager.getSelectedDocumentEditor();

        if (docEditor == null) {

            return;
        }

        export(member, null, docEditor.getRootFrame(), nameOfApp);
    }

    /**
     * Only the leading selection is checked here, while updatePanel counts the whole selection.
     */
    public boolean shouldShow() {
        Object obj = getLeadingSelection();

        return acceptsObject(obj);
    }

    /**
     * Returns true if the underlying methods could
     * reasonably return non-null on this object.
     */

    public boolean acceptsObject(Object obj) {

        if (obj instanceof VisualMember) {
            return true;
        } else {
            return false;
        }
    }

    public JPanel getPanel() {
        return null;
    }

    /**
     * Enables the item when at least one VisualMember is selected; for a selection of two plain
     * shapes the count stays 0 and the item is disabled.
     */
    public void updatePanel() {

        Object[] obj = selectionModel.getSelection();

        int visualMemberCount = 0;

        for (int i = 0; i < obj.length; i++) {
            if (obj[i] instanceof VisualMember) {

                visualMemberCount++;
            }
        }
        exportItem.setEnabled(visualMemberCount > 0);
    }

    public void updateObjectMenu(JMenu menu) {

        // A separator is added only when the menu already has entries, so the item is set off from
        // them without a leading separator.
        if (menu.getItemCount() > 0) {
            menu.addSeparator();
        }
        menu.add(exportItem);
    }

}
