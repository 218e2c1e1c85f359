/*
 * Builds an AppleScript that has Mail create a visible outgoing message with the given subject,
 * body and one attached file, then compiles and runs it through the Cocoa Java bridge. mailFile
 * places the subject, body and file path into string literals after escaping them. It prints the
 * script, then the result, then the dictionary that both the compile and execute calls write into.
 * main lets the user pick a file and mails it with fixed text.
 */
package com.t4l.mac;

import com.apple.cocoa.foundation.NSAppleEventDescriptor;
import com.apple.cocoa.foundation.NSAppleScript;
import com.apple.cocoa.foundation.NSMutableDictionary;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.File;

public class MailFile {
	public static void main(String[] args) {
		FileDialog d = new FileDialog(new Frame());
		// A FileDialog is modal, so this blocks until the user picks or cancels.
		d.show();
		File f = new File(d.getDirectory() + File.separator + d.getFile());
		mailFile(f, "An attachment!", "Look ma!  I attached a file!");
	}

	/** Escapes backslashes and quotes so the text stays inside an AppleScript string literal. */
	private static String escape(String s) {
		String text = String.valueOf(s);
		// Backslashes are doubled before quotes are escaped, so the backslash added before a quote
		// is not doubled again: a"b becomes a\"b.
		return text.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	public static void mailFile(File file, String subject, String body) {
		// create an AppleScript script
		String path = file.getAbsolutePath();
		// The recipient and sender lines are AppleScript comments, and wantsAttachment is fixed to
		// "Yes", so the attachment branch always runs and the message opens with no recipient.
		String txt = "set theName to \"Alex\"\n"
				+ "-- set theAddress to \"alex@mail.example\"\n"
				+ "set theSubject to \"" + escape(subject) + "\"\n"
				+ "set wantsAttachment to \"Yes\"\n" + "set theAttachment to \""
				+ escape(path) + "\"\n" + "set theBody to \"" + escape(body) + "\"\n"
				+ "tell application \"Mail\"\n"
				+ "\tset newMessage to make new outgoing message "
				+ "with properties {subject:theSubject, "
				+ "content:theBody & return & return}\n"
				+ "\ttell newMessage\n"
				+ "\t\t-- Default is false. Determines whether the "
				+ "compose window will\n"
				+ "\t\t-- show on the screen or whether it will happen"
				+ " in the background.\n" + "\t\tset visible to true\n"
				+ "\t\t-- set sender to theSender\n"
				+ "\t\t-- make new to recipient at end of to recipients with "
				+ "properties {name:theName, address:theAddress}\n"
				+ "\t\ttell content\n"
				+ "\t\t\tif (wantsAttachment is equal to \"Yes\") then\n"
				+ "\t\t\t\t-- Position must be specified for attachments\n"
				+ "\t\t\t\tmake new attachment with properties "
				+ "{file name:theAttachment} "
				+ "at after the last paragraph\n" + "\t\t\tend if\n"
				+ "\t\tend tell\n" + "\tend tell\n"
				+ "\t-- Bring the new compose window to the foreground, "
				+ "in all its glory\n" + "\tactivate\n" + "end tell";
		NSAppleScript s = new NSAppleScript(txt);
		System.out.println(txt + "\n\n****");
		// Passed to both compile and execute, which record any error information in it.
		NSMutableDictionary dict = new NSMutableDictionary();

		// compile the script
		s.compile(dict);

		// run the script
		NSAppleEventDescriptor result = s.execute(dict);
		System.out.println(result);
		System.out.println(dict);
	}
}
