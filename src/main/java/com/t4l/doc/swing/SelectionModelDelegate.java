/*
 * Forwards each selection query and change to the selection model of the document editor that the
 * frame's document manager reports as selected, looking it up again on every call. Listeners added
 * to the delegate live in its own two lists and are never handed to an inner model. Models passed
 * to addSelectionModel get the two relay listeners attached, so their change and pre-change events
 * reach the delegate's listeners carrying the model's own event. fireListeners and
 * firePreListeners instead send a new event whose source is the frame.
 */
package com.t4l.doc.swing;

import com.t4l.doc.DocumentEditor;
import com.t4l.doc.SelectionModel;

import java.util.Vector;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * SelectionModelDelegate wraps around an ApplicationFrame.
 * In most cases, this will use the selection model from document manager
 * for the currently selected (front-most) document.
 *
 * Otherwise, queries return empty results and changes throw a NullPointerException.
 */
public class SelectionModelDelegate implements SelectionModel {
	/**
	 * Reached on every call to find the current document, and used as the source of events built
	 * by the two fire methods.
	 */
	ApplicationFrame appFrame;
	
	public SelectionModelDelegate(ApplicationFrame appFrame) {
		this.appFrame = appFrame;
	}
	
	String NO_SELECTION_MODEL = "There was no selection model available.";
	
	/**
	 * Kept free of duplicates by addChangeListener; preListeners below follows the same rule
	 * through addPreChangeListener.
	 */
	Vector listeners = new Vector();
	Vector preListeners = new Vector();

	/**
	 * Each listener gets a fresh event, and a Throwable from one listener is printed so the rest
	 * are still called.
	 */
	public void fireListeners() {
		for(int i=0; i<listeners.size(); i++) {
			ChangeListener l = (ChangeListener)listeners.get(i);
			try {
				l.stateChanged(new ChangeEvent(appFrame));
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}

	public void firePreListeners() {
		for(int i=0; i<preListeners.size(); i++) {
			ChangeListener l = (ChangeListener)preListeners.get(i);
			try {
				l.stateChanged(new ChangeEvent(appFrame));
			} catch(Throwable e) {
				e.printStackTrace();
			}
		}
	}

	
	public void addChangeListener (ChangeListener l) {
		if(!listeners.contains(l))
			listeners.add(l);
	}

	/*
	 * Get the size of the current selection model.
	 *
	 * Note: For the selection model delegate, this only returns the size
	 * of the current selection model from the front document, or 0 if there is none.
	 */

	public int getSelectionSize() {
		SelectionModel m = getInnerSelectionModel();
		if(m!=null)
			return m.getSelectionSize();
		return 0;
	}
	
	public void removeChangeListener(ChangeListener l) {
		listeners.remove(l);
	}
	
	/**
	 * Attached to each registered model; it passes the model's event on unchanged, and skipping
	 * itself keeps it from calling itself if it were ever added to listeners.
	 */
	ChangeListener innerChangeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			for(int i=0; i<listeners.size(); i++) {
				try {
					ChangeListener l = (ChangeListener)listeners.get(i);
					if(l!=innerChangeListener)
						l.stateChanged(e);
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
	};

	ChangeListener innerPreChangeListener = new ChangeListener() {
		public void stateChanged(ChangeEvent e) {
			for(int i=0; i<preListeners.size(); i++) {
				try {
					ChangeListener l = (ChangeListener)preListeners.get(i);
					if(l!=innerPreChangeListener)
						l.stateChanged(e);
				} catch(Throwable t) {
					t.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Returns null when no document editor is selected, which the callers below turn into an empty
	 * result or an exception.
	 */
	private SelectionModel getInnerSelectionModel() {
		DocumentEditor docEditor = appFrame.getDocumentManager().getSelectedDocumentEditor();
		if(docEditor==null) {
			return null;
		}
		return docEditor.getSelectionModel();
	}
	
	/**
	 * Guards against attaching the relay listeners twice to one model, which would deliver each of
	 * its events twice; models are never taken off this list.
	 */
	Vector registeredModels = new Vector();
	
	public void addSelectionModel(SelectionModel model) {
		if(registeredModels.contains(model)) {
			return;
		}
		model.addChangeListener(innerChangeListener);
		model.addPreChangeListener(innerPreChangeListener);
		registeredModels.add(model);
	}

	public boolean contains(Object[] obj) {
		SelectionModel m = getInnerSelectionModel();
		if(m!=null)
			return m.contains(obj);
		return false;
	}
	
	/**
	 * Unlike the queries, changes cannot fall back to a neutral value, so they throw when there is
	 * no front document.
	 */
	public boolean setSelection(Object[] obj) {
		SelectionModel m = getInnerSelectionModel();
		if(m!=null)
			return m.setSelection(obj);
		else {
			throw new NullPointerException(NO_SELECTION_MODEL);
		}
	}

	/**
	 * A new empty array lets callers check length without a null test.
	 */
	public Object[] getSelection() {
		SelectionModel m = getInnerSelectionModel();
		if(m!=null) {
			return m.getSelection();
		}
		return new Object[0];
	}

	public Object getLeadingSelection() {
		SelectionModel m = getInnerSelectionModel();
		if(m!=null)
			return m.getLeadingSelection();
		return null;
	}

	public boolean setLeadingSelection(Object obj) {
		SelectionModel m = getInnerSelectionModel();
		if(m!=null)
			return m.setLeadingSelection(obj);
		else {
			throw new NullPointerException(NO_SELECTION_MODEL);
		}
	}

	public void addObjects(Object[] obj) {
		SelectionModel m = getInnerSelectionModel();
		if(m!=null)
			m.addObjects(obj);
		else {
			throw new NullPointerException(NO_SELECTION_MODEL);
		}
	}

	public void removeObjects(Object[] obj) {
		SelectionModel m = getInnerSelectionModel();
		if(m!=null)
			m.removeObjects(obj);
		else {
			throw new NullPointerException(NO_SELECTION_MODEL);
		}
	}

	public void addPreChangeListener(ChangeListener l) {
		if(!preListeners.contains(l))
			preListeners.add(l);
	}
	
	public void removePreChangeListener(ChangeListener l) {
		preListeners.remove(l);
	}
	
}
