/*
 * Copies the sample data of a QuickTime sound or music media into memory and replays it as new
 * media on a track of another movie. assign walks the source media and stores each sample with its
 * description. addToMovie rebuilds a SoundMedia or MusicMedia from those copies and inserts a time
 * span of it into a track. addAudioTrackToMovie drives this for each entry of an AudioTrack, first
 * converting mp3 or suffixless files to a temporary movie, and adds repeated copies for looping
 * entries.
 */
package com.obberex.qt;

import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.io.MiscIO;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import quicktime.QTException;
import quicktime.io.QTFile;
import quicktime.std.StdQTConstants;
import quicktime.std.movies.Movie;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.Media;
import quicktime.std.movies.media.MediaSample;
import quicktime.std.movies.media.MusicMedia;
import quicktime.std.movies.media.SampleDescription;
import quicktime.std.movies.media.SoundDescription;
import quicktime.std.movies.media.SoundMedia;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.util.QTHandle;

public class QTSoundData {
    public static final int TYPE_SOUND = 0;
    public static final int TYPE_MUSIC = 1;

    int type;
    QTSampleCopy[] sample;
    int timeScale;

    /**
     * Holds one sample's data handle, description, timing and count as returned by getSample;
     * finalize disposes both the handle and the description when the copy is collected.
     */
    class QTSampleCopy {
	QTHandle data;
	SampleDescription description;
	int flags;
	int duration;
	int time;
	int numberOfSamples;
	protected void finalize() {
	    try {
		this.data.disposeQTObject();
		this.description.disposeQTObject();
	    } catch (QTException e) { ErrorManager.println(e); }
	}
	public QTSampleCopy(MediaSample mediaSample, SampleDescription description) {
	    this.description = description;
	    this.data = mediaSample.data;
	    this.duration = mediaSample.duration;
	    this.flags = mediaSample.flags;
	    this.time = mediaSample.time;
	    this.numberOfSamples = mediaSample.numberOfSamples;
	}
    }

    public QTSoundData(Media sndMedia) throws QTException {
	assign(sndMedia);
    }
    public QTSoundData(File file) throws IOException, QTException {
	this(MiscQT.readMovie(file));
    }
    /**
     * Only tracks whose media is sound or music are assigned, and tracks are indexed from 1; each
     * match overwrites the previous one, so the last such track is kept, and with none the sample
     * array stays null.
     */
    public QTSoundData(Movie movie) throws IOException, QTException {
	Media[] media = new Media[movie.getTrackCount()];
	for(int i = 0; i<media.length; i++) {
	    media[i] = movie.getIndTrack(i+1).getMedia();
	    if (media[i] instanceof SoundMedia || media[i] instanceof MusicMedia) {
		this.assign(media[i]);
	    }
	}
    }

    private void assign(Media sndMedia) throws QTException {
	this.timeScale = sndMedia.getTimeScale();
	SampleDescription description = null;

	int time = 0;
	int sampNo = 0;
	int ctr = 0;

	Vector sampleV = new Vector();
	QTSampleCopy newSample = null;
	// Samples are requested from the current media time onward, and the loop advances by each
	// returned sample's time span and count; for sound media the first sample is made to cover the
	// whole sample count, so the loop ends after one pass, while music media may yield several
	// copies.
	while(sampNo < sndMedia.getSampleCount()) {
	    if (sndMedia instanceof SoundMedia) {
		this.type = TYPE_SOUND;
		description = ((SoundMedia)sndMedia).getSoundDescription(1);
	    } else if (sndMedia instanceof MusicMedia) {
		this.type = TYPE_MUSIC;
		description = ((MusicMedia)sndMedia).getMusicDescription(1);
	    }
	    int maxSamps = Integer.MAX_VALUE;
	    newSample = new QTSampleCopy(sndMedia.getSample(maxSamps, time, sndMedia.getSampleCount()), description);
	    sampleV.add( newSample );
	    ctr++;
	    time = newSample.time + newSample.duration;
	    sampNo += newSample.numberOfSamples;
	    if (this.type==TYPE_SOUND) {
		//there must be only one sample in the list, even though media.getSampleCount() is whatever it is...
		newSample.numberOfSamples = sndMedia.getSampleCount();
		sampNo = sndMedia.getSampleCount();
	    }
	}
	sample = (QTSampleCopy[])sampleV.toArray(new QTSampleCopy[sampleV.size()]);
    }

    public Track addToMovie(Movie theMovie, double trackStartTime, double mediaEndTime, float rate, Track track, boolean truncateToMovieLength) throws QTException {
	// A movie with no sound or music track has no samples, so nothing is inserted.
	if (sample==null) return null;
	int flags = 1;	//full volume
	if (track==null) track = theMovie.addTrack(0, 0, flags);
	Media newMedia;
	if (this.type==TYPE_SOUND) {
	    // The sample rate is rounded to the nearest whole number, e.g. 22049.6 becomes 22050.
	    int freq = (int)(((SoundDescription)sample[0].description).getSampleRate() + .5f);
	    newMedia = new SoundMedia(track, freq);
	} else if (this.type==TYPE_MUSIC) {
	    newMedia = new MusicMedia(track, this.timeScale);
	} else {
	    throw new QTException("Unsupported data type.");
	}
	newMedia.beginEdits();

	int off = 0;
	for (int i = 0; i<sample.length; i++) {
	    newMedia.addSample(sample[i].data, off, sample[i].data.getSize(), sample[i].duration, 
		    sample[i].description, sample[i].numberOfSamples, sample[i].flags);
	    off = 0;
	}
	newMedia.endEdits();

	int trackBeginTime = 0;    //this signifies the beginning of the new clip of media

	// Despite its name, this is where the clip starts in movie time: seconds times the movie time
	// scale, rounded, e.g. 1.5 s at scale 600 gives 900.
	int trackEndTime = (int)((trackStartTime * theMovie.getTimeScale()) + .5);
	// A negative end means use the whole media; with truncation the span is cut to the movie time
	// left after the start and never goes below zero.
	if (mediaEndTime<0) mediaEndTime = (float)newMedia.getDuration() / newMedia.getTimeScale();
	if (truncateToMovieLength) {
	    mediaEndTime = Math.min(mediaEndTime, (float)theMovie.getDuration() / theMovie.getTimeScale() - trackStartTime);
	    mediaEndTime = Math.max(0, mediaEndTime);
	}

	// Converts the span to media ticks scaled by rate, e.g. 3 s at scale 22050 and rate 1 gives
	// 66150, then clamps it to the media's length; a span of zero inserts nothing and returns
	// null.
	int mediaDur = (int)((mediaEndTime * newMedia.getTimeScale() * rate) + .5);
	if (mediaDur<0) mediaDur = newMedia.getDuration();
	mediaDur = Math.min(mediaDur, newMedia.getDuration()); //make sure you don't run off the end of the media
	if (mediaDur<=0) return null;

	track.insertMedia(trackEndTime, trackBeginTime, mediaDur, rate);
	return track;
    }

    public static void addAudioTrackToMovie(AudioTrack track, Movie theMovie, boolean truncateToMovieLength, String type) throws QTException, IOException {
	if (track==null) return;
	Track qtTrack = null;
	for(int i = 0; i<track.getAudioEntryCount(); i++) {
	    AudioEntry entry = track.getAudioEntry(i);
	    File theFile = entry.getFile();
	    //files with no suffix or an mp3 suffix are first converted into a .mov file
	    String suffix = MiscIO.getSuffix(theFile);
	    // Conversion happens before the type filter below, and any failure is rethrown as a
	    // QTException naming the file.
	    if (suffix==null || suffix.length()==0 || suffix.equals("mp3") || suffix.equals("mpg3")) {
		try {
		    theFile = convertAudioFile(theFile);
		} catch(Exception e) {
		    ErrorManager.println(e);
		    throw new QTException("An error occurred while trying to convert the file \""+theFile.getName()+"\"");
		}
	    }
	    // A null type accepts every entry; otherwise the entry's data type must match, ignoring
	    // case.
	    if (type==null || type.equalsIgnoreCase(entry.getDataType())) {
		qtTrack = null;
		double trackBeginTime = entry.getStartTime();
		QTSoundData clip = new QTSoundData(MiscQT.readMovie(theFile));

		//calculate the rate
		float rate = (float)entry.getNaturalDuration() / (float)entry.getDuration();
		// The rate is natural length over entry length, e.g. 10 s fitted into 5 s gives 2; looping
		// entries play at rate 1.
		if (entry.isLooping()) rate = 1;

		double movieDur = (double)theMovie.getDuration() / (double)theMovie.getTimeScale();
		double mediaDur = entry.getDuration();
		if (truncateToMovieLength) mediaDur = Math.min(mediaDur, movieDur - trackBeginTime);

		qtTrack = clip.addToMovie(theMovie, trackBeginTime, mediaDur, rate, qtTrack, truncateToMovieLength);

		//if looping, add again
		if (entry.isLooping()) {
		    // Example: start 2, natural length 3 and duration 8 place copies at 2, 5 and 8, the
		    // last one cut to 2 seconds, and the loop stops at 11.
		    trackBeginTime += entry.getNaturalDuration();
		    // Each repeat starts one natural length later, going on while the start is before the
		    // entry's end. The track is new each time, each copy ends by the entry's end, and
		    // copies are truncated to the movie when requested.
		    while(trackBeginTime<entry.getStartTime()+entry.getDuration()) {
			qtTrack = null;
			double repeatDur = Math.min(mediaDur, entry.getStartTime() + entry.getDuration() - trackBeginTime);
			qtTrack = clip.addToMovie(theMovie, trackBeginTime, repeatDur, rate, qtTrack, truncateToMovieLength);
			trackBeginTime += entry.getNaturalDuration();
		    }
		} //end of looping block
	    }
	}
    }

    public static File convertAudioFile(File file) throws Exception {
	Movie m = MiscQT.readMovie(file);
	QTFile crashSolution = MiscQT.createTempFile("mov");
	int exportType = StdQTConstants.kQTFileTypeMovie;
	MovieExporter export = new MovieExporter(exportType);
	MiscQT.convertMovie(crashSolution, m, null, export, null);
	return crashSolution;
    }

}
