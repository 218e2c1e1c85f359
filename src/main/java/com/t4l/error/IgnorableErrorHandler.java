/*
 * Swallows Throwables that need no dialog: DebuggerException is always treated as handled and only
 * logged while debugging, and any Throwable whose rendered trace or toString contains a listed
 * substring is logged to System.err and reported as handled. Anything else returns false, so
 * ErrorManager moves on to the next handler. Being registered last, it is consulted first.
 */
package com.t4l.error;

import com.t4l.DebuggerException;
import com.t4l.debug.Debugger;

public class IgnorableErrorHandler implements ErrorHandler {
	
	/**
	 * Matched as plain substrings, so a short entry matches any frame containing it, while an
	 * entry with a line number matches only that exact source line.
	 */
	public static String[] list = new String[]{
		"VFramePeer.installMenusNow", 
		"com.apple.mrj.internal.awt.frames.VFramePeer.removeMenusNow",
		"BufferedInputStream.ensureOpen", 
		"PNGImageDecoder.produceImage",
		"nl.kluivers.joris.plist.XMLPlistSerializer.plistFromData(XMLPlistSerializer.java",
		"JPEGImageDecoder.readImage",
		"javax.swing.plaf.basic.BasicListUI.updateLayoutState(BasicListUI.java:1154)",
		"javax.swing.plaf.basic.BasicListUI.getHeight(BasicListUI.java:883)",
		"apple.awt.CDropTargetContextPeer.flushEvents(CDropTargetCo",
		"javax.swing.MenuSelectionManager.processMouseEvent",
		"com.apple.mrj.swing.CarbonMDEF.safeEventHandler(CarbonMDEF.java:511)",
		"com.apple.mrj.swing.ScreenMenu.updateItems(ScreenMenu.java:125)",
		"CarbonMDEF.MenuDef",
		"javax.swing.plaf.basic.BasicListUI.updateLayoutState",
		"apple.laf.AquaBasicTabbedPaneUI",
		"java.awt.Component.updateCursorImmediately",
		"apple.laf.AquaFileView.resolveAlias",
		"javax.swing.plaf.basic.BasicTableUI.paintCell",
		"javax.swing.plaf.basic.BasicListUI.getHeight",
		"javax.swing.plaf.basic.BasicProgressBarUI.updateSizes",
		"com.t4l.swing.ScrollablePreview.calculateTransform",
		"javax.swing.plaf.basic.BasicListUI.convertLocationToRow",
		"javax.swing.plaf.basic.BasicListUI.paintCell"
	};
	
	public boolean handleThrowable(Throwable t) {
		// Rendered before the checks because both logging branches print it.
		String s = ErrorManager.getStackTrace(t);
		if (t instanceof DebuggerException) {
			if (Debugger.isDebugging())
				System.err.println("IgnorableErrorHandler: Ignoring the following " + t.getClass().getName() + " that occurred:\n" + s);
			return true;
		}
		String s2 = t.toString();
		for (int i=0; i<list.length; i++) {
			// Both the full trace and toString are searched, so an entry can match a frame or the
			// exception's message.
			if (s.indexOf(list[i]) != -1 || s2.indexOf(list[i]) != -1) { 
				System.err.println("IgnorableErrorHandler: Ignoring the following " + t.getClass().getName() + " that occurred:\n" + s);
				return true;
			}
		}
		return false;
	}
}
