/*
 * Behaves as the inherited FlippableEditor, except that isIncludingContextualMenuSeparator always
 * returns true.
 */
package com.t4l.twist.editor;

import com.t4l.doc.DocumentManager;
import com.t4l.doc.SelectionModel;
import com.t4l.editor.FlippableEditor;

public class TwistFlippableEditor extends FlippableEditor {

	public TwistFlippableEditor(SelectionModel selectionModel, DocumentManager docManager, boolean includeMenuItems) {
		super(selectionModel, docManager, includeMenuItems);
	}

	public boolean isIncludingContextualMenuSeparator(){
		return true;
	}

}
