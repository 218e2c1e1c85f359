package com.t4l.datatransfer;

/**
* The thread used to copy data to the clipboard.
*/
class CopyThread extends Thread {
	/**
	* The object to send to the clipboard.
	*/
    Object obj;
	
	/**
	* Our thread--constructor
	*/
    public CopyThread(Object obj) {
        this.obj = obj;
    }
	
	/**
	* Does the copy operation.
	*/
    public void run() {
        ClipboardManager.setClipboardContents(obj);
        // javaObjects is cleared only if no newer post has replaced it in the meantime.
        if(ClipboardManager.javaObjects == obj)
            ClipboardManager.javaObjects = null;		
    }
}
