/*
 * Copies a list to a private clipboard through the serializing toolkit and decodes it back. It
 * checks that each paste is a new copy, that the paste shows the list as it was when copied, and
 * that the paste is given only to callers asking for Java objects.
 */
package com.t4l.datatransfer;

import static org.junit.Assert.*;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

import org.junit.Test;

public class SerializedTransferableToolkitTest {

	@Test
	public void aSerializedObjectComesBackAsAnEqualCopyTakenAtCopyTime() throws Exception {
		SerializedTransferableToolkit kit = new SerializedTransferableToolkit();
		ArrayList list = new ArrayList();
		list.add("frame 1");
		list.add(new Integer(24));
		Clipboard clipboard = new Clipboard("test");
		clipboard.setContents(kit.encodeTransferable(list), null);
		// Changed after copying; the pasted size of 2 below shows the encoded form is fixed at
		// copy time.
		list.add("added after copying");

		Transferable t = clipboard.getContents(null);
		Object pasted = kit.decodeTransferable(t, new String[] { ClipboardManager.TYPE_JAVA_OBJECT });
		assertEquals(2, ((ArrayList) pasted).size());
		assertEquals("frame 1", ((ArrayList) pasted).get(0));
		Object pastedAgain = kit.decodeTransferable(t, new String[] { ClipboardManager.TYPE_JAVA_OBJECT });
		assertNotSame("each paste is a new copy", pasted, pastedAgain);

		// the object is offered only to callers that want objects
		assertNull(kit.decodeTransferable(t, new String[] { ClipboardManager.TYPE_IMAGE }));
		assertNull(kit.encodeTransferable(new Object()));
	}
}
