/*
 * Stand-in for SpeechKit's com.speechkit.JChantTTSEvents: told of speech events.
 */
package com.speechkit;

public interface JChantTTSEvents {
	void hasEvent(Object source, Object event);
}
