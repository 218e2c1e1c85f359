package com.t4l.audio;

import com.t4l.UserCancelledException;
import com.t4l.doc.Assignable;
import com.t4l.swing.FeedbackMonitor;
import com.t4l.swing.JTimeline;
import com.t4l.swing.timeline.MutableTimelineTrack;
import com.t4l.tree.VectorSelectableNode;
import com.t4l.xml.XMLTag;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * A timeline track whose children are AudioEntry nodes, kept in order of start time by
 * addAudioEntry.
 */
public class AudioTrack extends VectorSelectableNode implements Assignable, MutableTimelineTrack, Serializable {

	private static final long serialVersionUID = -320335927967490725L;

	public double getDurationOfChild( int index ) {
		AudioEntry e = (AudioEntry)getChildAt( index );
		return e.getDuration();
	}

	public double getStartTimeOfChild( int index ) {
		AudioEntry e = (AudioEntry)getChildAt( index );
		return e.getStartTime();
	}

	public AudioTrack() {
	}

	public AudioTrack( XMLTag tag, Hashtable resources, FeedbackMonitor pm ) {
		loadKeys( tag, resources );
		Vector kiddos = new Vector();

		if ( pm != null && pm.isIndeterminate() == false ) {
			int k = XMLTag.getOffsetFromRoot( tag );
			if ( k < pm.getMaximum() )
				pm.setProgress( k );
		}

		// The cancel check runs before each child tag, so a long load can stop between entries.
		// Partially loaded entries are discarded.
		for ( int a = 0; a < tag.getTagCount(); a++ ) {
			if ( pm != null && pm.isCancelled() )
				throw new UserCancelledException();

			XMLTag t = tag.getTag( a );

			if ( t.getName().toLowerCase().equals( "child" ) ) {
				String type = t.getTag( "type" ).getValue();

				if ( type.equalsIgnoreCase("audio") == false )
					throw new IllegalArgumentException( "Unexpected child type in the this animation: \"" + type + "\"" );

				kiddos.add( new AudioEntry( t, resources, pm ) );
			}
		}

		// Children are added together only after all of them load, so a failed or cancelled load
		// leaves the track empty.
		addAll( kiddos );

		if ( pm != null && pm.isCancelled() )
			throw new UserCancelledException();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public void assign( Object obj ) {
		assign( obj, true );
	}

	public void assign( Object obj, boolean cloneChildren ) throws IllegalArgumentException {
		if ( (obj instanceof AudioTrack) == false )
			throw new IllegalArgumentException( "Argument must be an AudioTrack." );

		AudioTrack track = (AudioTrack)obj;

		TreeNode[] array = new TreeNode[track.getChildCount()];
		AudioEntry entry;

		for ( int a = 0; a < array.length; a++ ) {
			if ( cloneChildren ) {
				entry = (AudioEntry)((AudioEntry)track.getChildAt( a )).clone();
				array[a] = entry;
			} else {
				entry = (AudioEntry)track.getChildAt( a );
				array[a] = entry;
			}
		}

		// Without cloning, the same entries move here and must first be detached from their old
		// parent, since a node has only one parent.
		if ( cloneChildren == false )
			for ( int a = 0; a < array.length; a++ )
				((AudioEntry)array[a]).removeFromParent();

		replaceAll( array, array.length );
	}

	public String getXMLObjectType() {
		return "audiotrack";
	}

	public AudioTrack( AudioTrack original ) {
		assign( original );
	}

	public Object clone() {
		return new AudioTrack( this );
	}

	public AudioEntry getAudioEntry( int a ) {
		if ( a > getChildCount() - 1 )
			return null;

		return (AudioEntry)getChildAt( a );
	}

	public int getAudioEntryCount() {
		return getChildCount();
	}

	/**
	 * Track length is the end of the last child, which assumes the children are sorted by start
	 * time. An empty track is 0.
	 */
	public double getDuration() {
		int i = getChildCount() - 1;

		if ( i == -1 )
			return 0;

		return getDurationOfChild( i ) + getStartTimeOfChild( i );
	}

	/**
	 * Gets the audio entry at the given time.
	 * @param t
	 * 	The time to lookup
	 * @return
	 * 	The audio entry at the time specified.  Returns null if there isn't one.
	 */
	public AudioEntry getAudioEntryAtTime( double t ) {
		for ( int a = 0; a < getChildCount(); a++ ) {
			AudioEntry e = (AudioEntry)getChildAt( a );

			// Both ends are inclusive, so an entry that starts exactly where another ends counts
			// as being at that time.
			if ( e.getStartTime() <= t && t <= e.getStartTime() + e.getDuration() )
				return e;
		}

		return null;
	}

	/**
	 * Adds an AudioEntry, automatically including it in the existing list of entries.  If the entry is already in the
	 * list, this will simply reposition it.
	 * @param audio
	 * 	The audio to add to the track.
	 * @param insertionPoint
	 * 	The start time for the audio.
	 * @throws IllegalArgumentException
	 * 	Thrown if another entry is already playing at the insertion point.
	 */
	public void addAudioEntry( AudioEntry audio, double insertionPoint ) {
		if ( audio == null )
			throw new NullPointerException( "No AudioEntry provided." );

		{	// Is there a conflict with an existing audio entry?
			// The entry itself is excluded from the conflict check, so repositioning it onto its
			// own span is allowed.
			AudioEntry e = getAudioEntryAtTime( insertionPoint );
			if ( e != null && e != audio )
				throw new IllegalArgumentException( "There is already an entry playing at this time." );
		}

		// The entry is removed before the index search so its old position does not affect where
		// it is placed.
		if ( getIndex( audio ) != -1 )
			remove( audio );

		audio.setStartTime( insertionPoint );

		AudioEntry t;
		int insertionIndex = 0;

		// Find the entry before (completely)
		int size = getRealChildCount();

		for ( int a = 0; a < size; a++ ) {
			t = (AudioEntry)getChildAt( a );

			// The entry goes after the last entry that ends strictly before the insertion point.
			if ( t.getStartTime() + t.getDuration() < insertionPoint )
				insertionIndex = a + 1;
		}

		if ( insertionIndex < size ) {
			// Snap the duration to the next guy, if need be.
			AudioEntry nextGuy = (AudioEntry)getChildAt( insertionIndex );

			double maxSpace = nextGuy.getStartTime() - insertionPoint;

			// An entry that would run into the next one is shortened to end exactly at that
			// entry's start.
			if ( maxSpace < audio.getDuration() )
				audio.setDuration( maxSpace );
		}

		insert( audio, insertionIndex );

		// This falls back to appending in case insert did not place the node.
		if ( getIndex( audio ) == -1 )
			add( audio );
	}

	/**
	 * Adds an AudioEntry to the end of the audio track.
	 * @param audio
	 * 	The AudioEntry to add.
	 */
	public void addAudioEntry( AudioEntry audio ) {
		if ( audio == null )
			throw new NullPointerException( "No AudioEntry provided." );

		if ( getIndex( audio ) != -1 )
			remove( audio );

		audio.setStartTime( getDuration() );
		add( audio );
	}

	public void play() {
		
		play(System.currentTimeMillis());
	}

	/**
	 * Play threads compare their own start time with this value, so a stop() after a thread starts
	 * makes it quit before its next entry.
	 */
	long stopLastCalledAt = System.currentTimeMillis();

	static final Comparator startTimeComparator = new Comparator() {
		public int compare( Object arg0, Object arg1 ) {
			AudioEntry e0 = (AudioEntry)arg0;
			AudioEntry e1 = (AudioEntry)arg1;

			if ( e0.getStartTime() < e1.getStartTime() )
				return -1;

			if ( e0.getStartTime() > e1.getStartTime() )
				return 1;

			return 0;
		}
	};
	/**
	 * Plays the entries of this track in order of start time, on a separate thread.
	 */
	public void play(final long startTime) 
	{
		if ( getChildCount() == 0)
			return;
		
		Thread playThread = new Thread()
		{
			public void run()
			{
				long startedAtTime = System.currentTimeMillis();
				Object[] array = getChildArray();
				// The thread sorts its own snapshot of the children, so later edits to the track
				// do not affect the current playback.
				Arrays.sort(array, startTimeComparator);			

			for ( int a = 0; a < array.length; a++ ) 
			{

				if ( startedAtTime < stopLastCalledAt )
					return;

				AudioEntry entry = (AudioEntry)array[a];
				// Each entry blocks until it finishes, so the entries play one after another. The
				// loop does not wait for gaps between start times.
				entry.play(true, startTime);
			}
			
			}
		};
		
		playThread.start();
	}

	/**
	 * Stops playing the audio track.
	 */
	public void stop() {
		stopLastCalledAt = System.currentTimeMillis();

		for ( int a = 0; a < getAudioEntryCount(); a++ )
			getAudioEntry( a ).stop();
	}

	public boolean containsDataType( String type ) {
		for ( int a = 0; a < getAudioEntryCount(); a++ ) {
			String s = getAudioEntry( a ).getDataType();

			if ( s.equalsIgnoreCase( type ) )
				return true;
		}

		return false;
	}

	/**
	 * Is there a conflict?
	 */
	private boolean isConflict( AudioEntry audio, double insertionPoint, double insertionDuration ) {
		AudioEntry t = null;
		boolean invalid = false;

		// Spans are closed intervals, so two entries that merely touch count as a conflict. The
		// entry being moved is ignored.
		for ( int a = 0; a < getRealChildCount(); a++ ) {
			t = (AudioEntry)getChildAt( a );

			if ( t != audio ) {
				// Does the ends/end not align?
				if ( t.getStartTime() + t.getDuration() < insertionPoint || (insertionPoint + insertionDuration) < t.getStartTime() )
					continue;

				// There is a conflict
				invalid = true;
				break;
			}

		}

		return invalid;
	}

	/**
	 * After changing object properties, this makes sure they constitute a valid piece of
	 * audio's values.
	 * @return
	 * 	true, iff the two values have changed
	 */
	public boolean setTime( int entryIndex, double newStartTime, double newDuration ) {
		if ( entryIndex < 0 || entryIndex >= getChildCount() )
			throw new IllegalArgumentException( "There is no entry with the index " + entryIndex );

		AudioEntry e = (AudioEntry)getChildAt( entryIndex );

		// A negative duration is normalised. For example, start 5 with duration -2 becomes start 3
		// with duration 2.
		double t1 = Math.min( newStartTime, newStartTime + newDuration );
		double t2 = Math.max( newStartTime, newStartTime + newDuration );

		t2 = t2 - t1;

		if ( JTimeline.proofInsertion( this, e, t1, t2 ) == false )
			return false;

		// Set the duration to zero, so that the setStartTime doesn't think it overlaps with the current entry's settings.
		e.setDuration( 0 );
		e.setStartTime( t1 );
		e.setDuration( t2 );

		return true;
	}

	public void setAudioEntry( AudioEntry entry, double newStartTime, double newDuration, boolean newLooping )
			throws Exception {
		if ( getIndex( entry ) != -1 ) {
			if ( isConflict( entry, newStartTime, newDuration ) == true )
				throw new Exception( "Illegal attempt to insert an audio entry in an audio track." );

			entry.setDuration( newDuration );
			entry.setLooping( newLooping );
			entry.setStartTime( newStartTime );
		} else {
			this.addAudioEntry( entry, newStartTime );
			// After the entry is added, the second call applies the duration and the looping flag
			// through the existing-entry branch.
			setAudioEntry( entry, newStartTime, newDuration, newLooping );
		}
	}

	public void removeAudioEntry( AudioEntry entry ) {
		remove( entry );
	}
}
