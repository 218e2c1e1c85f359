/*
 * Keeps a row of closable tabs in step with a MutableDocumentManager, one DocumentTab for each
 * document editor that has a visual canvas panel, in the manager's editor order. Each tab is
 * stored on its editor under TAB_KEY, and the editor is stored on the tab as a client property, so
 * either can be found from the other. List changes in the manager queue a full resync on the event
 * thread, and manager change events queue a runnable that selects the current editor's tab.
 * Closing a tab asks for confirmation when the document is dirty, then removes the editor from the
 * manager.
 */
package com.t4l.doc;

import com.t4l.awt.MiscAWT;
import com.t4l.doc.swing.MDIApplicationFrame;
import com.t4l.swing.TabbedComponentPanel;
import com.t4l.swing.tabs.ClosableJTab;
import com.t4l.swing.tabs.JTab;
import com.t4l.window.WindowManager;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataListener;

/**
 * Class TabbedDocumentPanel
 */
public class TabbedDocumentPanel extends com.t4l.swing.TabbedComponentPanel {

    /**
     * Key under which addDocument stores each editor's tab, read back by syncWithDocManager and
     * selectTabRunnable.
     */
    public static final String TAB_KEY = "tabbedPanel.tabKey";
    /**
     * Client property key linking a tab back to its editor; selectTab reads it.
     */
    private static final String DOCUMENT_EDITOR_KEY = "document editor key";

    MutableDocumentManager docManager;

    /**
     * Selects the tab of the selected document editor, waiting briefly
     * for the tab to be created if it doesn't exist yet.
     */
    Runnable selectTabRunnable = new Runnable() {
            // Milliseconds selectTabRunnable keeps polling for a missing tab before it gives up.
            long threshold = 300;

            public void run() {

                DocumentEditor docEditor = docManager.getSelectedDocumentEditor();
                if (docEditor != null) {
                    JTab tab = (JTab) docEditor.get(TAB_KEY, null);
                    if (tab == null) {
                        long startTime = System.currentTimeMillis();
                        // Polls the editor for its tab; for example, if no tab appears within 300
                        // ms the runnable returns without selecting anything.
                        while (tab == null) {
                        	if(System.currentTimeMillis() - startTime>=threshold) {
                        		return;
                        	}
                            Thread.yield();
                            tab = (JTab) docEditor.get(TAB_KEY, null);
                        }
                    }
                    // By now the manager's selected editor is this tab's editor, so selectTab
                    // falls through to super.selectTab.
                    selectTab(tab);
                }

            }
        };

    ChangeListener selectionListener = new ChangeListener() {

            public void stateChanged(javax.swing.event.ChangeEvent e) {

                // Deferred so that the tab lookup and selection run on the event thread after this
                // event returns.
                SwingUtilities.invokeLater(TabbedDocumentPanel.this.selectTabRunnable);

            }
        };

    public TabbedDocumentPanel (MutableDocumentManager docManager) {

        // Passes no empty panel to the superclass.
        this(docManager, null);

    }

    public TabbedDocumentPanel (MutableDocumentManager docManager, JComponent emptyPanel) {

        super(emptyPanel);

        this.docManager = docManager;
        // Both listeners are registered before the first sync.
        docManager.addChangeListener(selectionListener);
        docManager.addListDataListener(listListener);

        // Builds tabs for editors that are already in the manager.
        syncWithDocManager();
    }

    public void selectTab (JTab tab) {

        DocumentEditor d = (DocumentEditor) tab.getClientProperty(DOCUMENT_EDITOR_KEY);
        // When the manager disagrees, only the manager is updated; if it then fires a change
        // event, selectionListener queues selectTabRunnable, which calls back here once both
        // agree.
        if (docManager.getSelectedDocumentEditor() != d) {
            docManager.setSelectedDocumentEditor(d);
        } else
            super.selectTab(tab);

    }


    ListDataListener listListener = new ListDataListener () {

        private Runnable syncRunnable = new Runnable () {

            public void run () {

                syncWithDocManager();

            }

        };

        public void intervalAdded(javax.swing.event.ListDataEvent e) {
            contentsChanged(e);
        }

        public void intervalRemoved(javax.swing.event.ListDataEvent e) {
            contentsChanged(e);
        }

        // Every list event triggers a full resync; the event's interval is not used.
        public void contentsChanged(javax.swing.event.ListDataEvent e) {

            // sync with the document manager in the event thread
            SwingUtilities.invokeLater(syncRunnable);

        }

    };

    /**
     * Creates missing tabs for the document editors and updates
     * which tab is selected.
     */
    private void syncWithDocManager () {

        // Both arrays follow the manager's current editor count and order; a slot stays null when
        // its editor has no tab.
        VisualDocumentEditor[] docEditor = new VisualDocumentEditor[docManager.getDocumentEditorCount()];
        JTab[] tabs = new JTab[docEditor.length];
        DocumentEditor selectedEditor = docManager.getSelectedDocumentEditor();
        for (int i = 0; i < docEditor.length; i++) {
            // The cast requires every editor to be a VisualDocumentEditor, or it throws
            // ClassCastException.
            docEditor[i] = (VisualDocumentEditor) docManager.getDocumentEditor(i);

            if (docEditor[i] != null) {
                tabs[i] = (JTab) docEditor[i].get(TAB_KEY, null);
                if (tabs[i] == null) {
                    // An editor without a canvas panel gets no tab yet; a later sync creates one
                    // once it has a panel.
                    if (docEditor[i].getVisualCanvasPanel() != null) {
                        tabs[i]=addDocument(docEditor[i], docEditor[i].getVisualCanvasPanel());
                    }
                }

                // Sets the selected flag on every tab, so only the manager's selected editor shows
                // as selected.
                if (tabs[i] != null) {
                    // for good measure
                    if (selectedEditor == docEditor[i])
                        tabs[i].setSelected(true);
                    else
                        tabs[i].setSelected(false);
                }
            }

        }

        setTabs(tabs);

    }

    public JTab getTab (DocumentEditor docEditor) {

        JTab[] tabs = getTabs();
        for (int i = 0; i < tabs.length; i++) {
            // Only DocumentTab instances are matched; returns null when no tab belongs to the
            // editor.
            if (tabs[i] instanceof DocumentTab && ((DocumentTab) tabs[i]).getDocumentEditor()
                    == docEditor) {
                return tabs[i];
            }
        }

        return null;
    }

    private JTab addDocument (DocumentEditor doc, Component component) {

        String desiredName = doc.getName();
        String chosenName = desiredName;
        JTab tab = new DocumentTab(this, this, chosenName, doc);
        
        setTabName(tab, chosenName);
        // Stored before the tab is added, so later syncs find it and never create a second tab for
        // the same editor.
        doc.set(TAB_KEY, tab);
        
        if(doc.getRootFrame() instanceof MDIApplicationFrame) {
        	((MDIApplicationFrame)doc.getRootFrame()).updateTabTitle();
        }

        tab.putClientProperty(DOCUMENT_EDITOR_KEY, doc);

        add(tab, component);
        
        return tab;
    }

    /**
     * Sets the name of the tab and returns the name that was chosen.
     */
    public String setTabName (JTab tab, String desiredName) {
        // Returns the desired name unchanged.
        String chosenName = desiredName;
        tab.setName(chosenName);
        return chosenName;
    }

    /**
     * Not supported; tabs are created from the document manager.
     * 
     * @see com.t4l.swing.TabbedComponentPanel#add(java.lang.String, java.awt.Component)
     */
    public Component add(String title, Component component) {
    	// Always throws; tabs are added only through addDocument.
    	throw new UnsupportedOperationException("Use the addDocument() method with a TabbedDocumentPanel.");
    }

    ///////////////////////////////////////////////////////////////////////////

    /**
     * Class SimpleClosableJTab
     */
    static class SimpleClosableJTab extends ClosableJTab {

        final TabbedDocumentPanel panel;

        public SimpleClosableJTab (TabbedDocumentPanel panel, TabbedComponentPanel tabbedPanel, String title) {

            super(tabbedPanel, title);
            this.panel = panel;
        }

        /**
         * Removes the tab directly, with no dirty check or confirmation.
         */
        public void close () {
            panel.removeTab(this);
        }
    }


    /**
     * Class DocumentTab
     */
    static class DocumentTab extends ClosableJTab {

        DocumentEditor docEditor;

        protected Runnable closeRunnable;

        protected Runnable askToCloseRunnable;

        final TabbedDocumentPanel panel;

        public DocumentTab (TabbedDocumentPanel panel, TabbedComponentPanel tabbedPanel, String chosenName, DocumentEditor docEditor) {

            super(tabbedPanel, chosenName);
            this.panel = panel;

            closeRunnable = new Runnable() {

                public void run () {
                    // Removing the editor from the manager is what closes the document.
                    panel.docManager.removeDocumentEditor(docEditor);
                }
            };

            askToCloseRunnable = new Runnable () {
                public void run () {
                    // a dirty document needs the user's confirmation before closing
                    boolean close = false;
                    // A clean document closes at once; a dirty one closes only if askToClose
                    // returns true.
                    if (docEditor.isDirty()) {
                    	Frame host = MiscAWT.getFrameAncestor(DocumentTab.this);
                        boolean confirmed = WindowManager.askToClose(docEditor, true, host);
                        if (confirmed) {
                            close = true;
                        }
                    } else
                        close = true;

                    if (close) {
                        // The removal is queued to the event thread.
                        SwingUtilities.invokeLater(closeRunnable);
                    }
                }
            };

            this.docEditor = docEditor;

        }

        public DocumentEditor getDocumentEditor () {

            return docEditor;
        }

        public void close () {
            // On the event thread the confirmation runs on a new thread; from any other thread it
            // runs on the calling thread.
            if (SwingUtilities.isEventDispatchThread()) {
                Thread closeThread = new Thread(askToCloseRunnable);
                closeThread.start();
            } else {
                askToCloseRunnable.run();
            }
        }

    } // END: class DocumentTab

}
