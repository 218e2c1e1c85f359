package com.t4l.qt;

import com.t4l.animation.DummyAnimation;
import com.t4l.audio.AudioEntry;
import com.t4l.audio.AudioTrack;
import com.t4l.error.ErrorManager;
import com.t4l.io.FileManager;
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

/**
 *
 * Music samples require special treatment, but all else is done the same and is
 * simple.  Use only the constructor and addToMovie(...).
 */
public class QTSoundData implements StdQTConstants {
        // various constants
        public final static int TYPE_SOUND=0, TYPE_MUSIC=1;

        // instance variables
        // is this a normal sound track or a music track?
        int type;
        /**
         * One entry per sample read from the source media, in media order; addToMovie re-adds them
         * in this order.
         */
        QTSampleCopy[] sample;
        /**
         * Time scale of the source media, reused as the time scale of a new music media.
         */
        int timeScale;

        // Class to hold sample data
        class QTSampleCopy {
                QTHandle data;
                SampleDescription description;
                int flags, duration, time, numberOfSamples;

                /**
                 * Releases the native sample handle and description when the copy is collected, so
                 * a copy must not share them with anything still in use.
                 */
                protected void finalize() {
                        try {
                                data.disposeQTObject();
                                description.disposeQTObject();
                        } catch (QTException e) {ErrorManager.println(e);} // for finalization only
                }

                /**
                 * Keeps the sample's handle and description rather than copying their bytes, so
                 * both belong to this copy from here on.
                 */
                public QTSampleCopy(MediaSample ms, SampleDescription sd) {
                        description = sd;
                        data = ms.data;
                        duration=ms.duration;
                        flags=ms.flags;
                        time=ms.time;
                        numberOfSamples=ms.numberOfSamples;
                }
        }

        public QTSoundData(Media m) throws QTException {
                assign(m);
        }

        public QTSoundData(File f) throws IOException, QTException {
                this(MiscQT.readMovie(f));
        }

        /**
         * Every sound or music track is passed to assign, and each call replaces the samples and
         * type of the one before, so only the last such track in the movie is kept.
         */
        public QTSoundData(Movie m) throws IOException, QTException {
                Media[] m2 = new Media[m.getTrackCount()];

                for (int a=0; a < m2.length; a++) {
                        m2[a] = m.getIndTrack(a+1).getMedia();
                        if ((m2[a] instanceof SoundMedia) || (m2[a] instanceof MusicMedia))
                                assign(m2[a]);
                }
        }

        /**
         * Reads all samples of the media into sample and sets type and timeScale.
         */
        private void assign(Media m) throws QTException {
                timeScale = m.getTimeScale();

                // read in sample data with sample description
                int t=0, duration=0;
                MediaSample ms;
                SampleDescription sd = null;
                int count=0;
                Vector v = new Vector();
                QTSampleCopy qsc = null;
                // duration counts samples consumed; the loop stops once it reaches the media's
                // sample count.
                while (duration < m.getSampleCount()) {
                        if (m instanceof SoundMedia) {
                                type=TYPE_SOUND;
                                sd = ((SoundMedia) m).getSoundDescription(1);
                        } else if (m instanceof MusicMedia) {
                                type=TYPE_MUSIC;
                                sd = ((MusicMedia) m).getMusicDescription(1);
                        }
                        // Asks for as much data as one call allows, starting at media time t.
                        ms =  m.getSample(Integer.MAX_VALUE, t, m.getSampleCount());
                        qsc = new QTSampleCopy(ms,sd);
                        v.add(qsc);
                        count++;
                        // The next read starts where this sample ends; for example, time 0 plus
                        // duration 500 gives t=500.
                        t = qsc.time+qsc.duration;
                        duration += qsc.numberOfSamples;
                        // A sound read is taken as covering the whole media, so the count is
                        // forced to the total and the loop runs only once.
                        if (type==TYPE_SOUND) {
                                qsc.numberOfSamples=m.getSampleCount();
                                duration=m.getSampleCount();
                        }
                }

                sample = (QTSampleCopy[]) v.toArray(new QTSampleCopy[v.size()]);
        }

        /**
         *  Add my audio data to a movie.
         *
         *  @param m The movie object.
         *  @param start The time at which to start adding the data, in seconds.
         *  @param max The maximum duration of the track in seconds, or negative to use the whole media.
         *  @param rate The playback rate.  1=normal speed, 2=double speed.
         *  @param t An existing Track to add to, or null.
         *  @param force If true, truncate the duration so it does not extend past
         the end of the movie.
         *  @param volume The volume of a newly created track.
         *  @return the audio track, or null if nothing was inserted.
         */
        public Track addToMovie(Movie m, double start, double max, float rate, Track t, boolean force, float volume) throws QTException {
                // A movie with no sound or music track has no samples, so nothing is inserted.
                if (sample == null)
                        return null;

                // A new track is made only when none is passed in, and it gets the given volume.
                if (t == null)
                        t = m.addTrack(0,0,volume);

                // create media
                Media output=null;
                if (type==TYPE_SOUND) {
                        // The sample rate is rounded to the nearest whole rate; for example,
                        // 22050.4 becomes 22050, and 44099.6 becomes 44100.
                        int samplesPerSecond = (int) (((SoundDescription) sample[0].description).getSampleRate()+.5f);
                        output = new SoundMedia(t, samplesPerSecond);
                } else if (type==TYPE_MUSIC) {
                        output = new MusicMedia(t, timeScale);
                } else
                        throw new QTException("Unsupported data type.");
                // Samples may only be added between beginEdits and endEdits.
                output.beginEdits();

                // data offset within each sample handle
                int time=0;

                // add all samples
                for (int a=0; a < sample.length; a++) {
                        output.addSample(sample[a].data,time,sample[a].data.getSize(),sample[a].duration,sample[a].description,sample[a].numberOfSamples,sample[a].flags);
                        // Each handle holds its own data, so every sample is read from offset 0.
                        time = 0;
                }
                output.endEdits();

                // insert
                // convert start time to the movie's time scale
                int st = (int) (start*m.getTimeScale()+.5);

                // do max
                if (max < 0)
                        max = ((float) output.getDuration())/output.getTimeScale();

                // Keeps the inserted audio within the movie; for example, a 10 s movie with start
                // 8 gives a max of at most 2 s, never below 0.
                if (force) {
                        // truncate duration to match the movie
                        max = Math.min(max,((float) m.getDuration())/m.getTimeScale()-start);
                        max = Math.max(0,max);
                }

                // Converts seconds to media units scaled by rate; for example, 2 s at scale 22050
                // and rate 1.5 gives 66150.
                int dur = (int) (max*output.getTimeScale()*rate+.5);
                if (dur < 0)
                        dur = output.getDuration();

                // truncate to sample length
                dur=Math.min(dur,output.getDuration());

                // Returns null when there is nothing to insert, and no media is inserted into the
                // track.
                if (dur <= 0)
                        return null;

                // Places media from time 0, running dur units, at movie time st, played at rate.
                t.insertMedia(st,0,dur,rate);

                return t;
        }

        /**
         * Add the entries of an audio track to a qt movie.
         *
         *  @param track The AudioTrack object.
         *  @param theMovie The movie object.
         *  @param force If true, truncate the audio to the length of the movie.
         *  @param type The data type of the entries to add, or null for all.
         */
        public static void addAudioTrackToMovie(AudioTrack track, Movie theMovie, boolean force, String type) throws QTException, IOException {
                if (track==null)
                        return;

                // add audio
                for (int a=0; a < track.getAudioEntryCount(); a++)
                        if (track.getAudioEntry(a).getDuration() > 0) {
                                addAudioEntryToMovie(track.getAudioEntry(a), theMovie, force, type);
                        }
        }

        /**
         * Add a movie audio entry to a qt movie.
         *
         *  @param ae The AudioEntry object.
         *  @param theMovie The movie object.
         *  @param force If true, truncate the audio to the length of the movie.
         *  @param type The data type the entry must have, or null for any.
         */
        public static void addAudioEntryToMovie(AudioEntry ae, Movie theMovie, boolean force, String type) throws QTException, IOException {
                if (ae==null)
                        return;

                // A new track is made for each insertion, because null is passed to addToMovie.
                Track t=null;

                // An entry whose data type differs from the requested one is skipped without
                // error.
                if (type!=null && !type.equalsIgnoreCase(ae.getDataType()))
                        return;

                File f = ae.getFile();
                String suffix = MiscIO.getSuffix(f).toLowerCase();

                // music and mov/moov files are read directly; anything else is converted first
                if (ae.getDataType()=="music" || (suffix != null && suffix.length() != 0 &&
                        (suffix.equals("mov") || suffix.equals("moov")))) {
                } else {
                        try {
                                // The converted copy is a temporary file, deleted at the end.
                                f=convertAudioFile(f);
                        } catch (Exception e) {
                                ErrorManager.println(e);
                                throw new QTException("An error occurred while trying to convert the file \""+f.getName()+"\"");
                        }
                }

                double start = ae.getStartTime();

                Movie original = MiscQT.readMovie(f);
                Movie m = original;
                double max = ae.getDuration();
                double firstStart = start;

                // solution for negative start times
                if (start < 0) {
                        // keep only the part of the audio that falls after time zero
                        double length = ae.getNaturalDuration()+start;
                        // With the audio 10 s long and starting at -3 s, the last 7 s is kept,
                        // measured from the end of the movie.
                        int dest = (int) (length*original.getTimeScale());
                        original.setSelection(original.getDuration()-dest,dest);
                        m = original.copySelection();

                        // the first copy starts at zero
                        firstStart = 0;

                        // max is now =length
                        max = length;
                }

                QTSoundData sound = new QTSoundData(m);

                // A natural length of 10 s squeezed into 5 s gives a rate of 2.
                float rate = (float) ae.getNaturalDuration()/(float) ae.getDuration();

                // allow loop regions to loop in place
                if (ae.isLooping())
                        rate=1;

                // Length of the target movie in seconds, used to clip the audio.
                double l = ((double) theMovie.getDuration())/theMovie.getTimeScale();

                if (force) // if it goes beyond the bounds of the movie, truncate
                        max=Math.min(max, l-(start));

                // The first pass starts at firstStart, which is 0 when the start was negative.
                t = sound.addToMovie(theMovie, firstStart, max, rate, t, force, ae.getVolume());

                // if it's still not large enough...
                if (ae.isLooping())
                        for (double s=start+ae.getNaturalDuration(); s < start+ae.getDuration(); s+= ae.getNaturalDuration()) {
                                t=null;
                                // Later copies use the whole file again rather than the trimmed
                                // selection made for a negative start.
                                if (m!=original) {
                                        m.disposeQTObject();
                                        m=original;
                                        sound = new QTSoundData(original);
                                        max = ae.getDuration();
                                }
                                t = sound.addToMovie(theMovie, s, Math.min(max, start+ae.getDuration()-s), rate, t, force, ae.getVolume());
                        }
                if (m!=original)
                        m.disposeQTObject();

                // Only a temporary converted file is deleted; the entry's own file is kept.
                if (!f.equals(ae.getFile()))
                        f.delete();
        }

        // convert audio file from one type to another
        public static File convertAudioFile(File f) throws Exception {
                // Reads the file as a movie and writes it into a new temporary mov file, which is
                // returned.
                Movie m = MiscQT.readMovie(f);
                MiscIO.getFileType(f, true);
                MiscIO.getFileType(f, true);
                QTFile f2 = MiscQT.createTempFile("mov");

                MovieExporter me = new MovieExporter(kQTFileTypeMovie);
                MiscQT.convertMovie(f2,m,null,me,null);
                return f2;
        }

        public static AudioEntry mergeAudioEntries(AudioEntry[] ae, String dest) {
                try {
                        // merge audio tracks into a single movie
                        File movtemp = FileManager.createTempFile(null, "audio", "MOV", true);

                        // make the movie
                        double dur=0;
                        QTFile sdd = MiscQT.getQTFile(movtemp, true);
                        // Any existing file is replaced, and no resource fork is made.
                        Movie m = Movie.createMovieFile(sdd,kMoviePlayer,createMovieFileDeleteCurFile | createMovieFileDontCreateResFile);

                        // add a dummy animation
                        QTVideoData.addVideoTrack(m, new DummyAnimation(), null, new Vector());
                        m.setActive(true);

                        // add all audio
                        for (int a=0; a < ae.length; a++)
                                addAudioEntryToMovie(ae[a], m, false, null);

                        // convert movie
                        MovieExporter me = new MovieExporter(kQTFileTypeMovie);
                        // savemovie
                        File dest2 = FileManager.createTempFile(null, "audio", "mov", true);
                        sdd = MiscQT.getQTFile(dest2,false);
                        MiscQT.convertMovie(sdd,m,null,me, null);

                        AudioEntry newEntry = new AudioEntry(sdd);
                        // dur is never changed above, so the start time set here is 0,
                        // as the audio is already placed at its times within the movie.
                        newEntry.setStartTime(dur);
                        return newEntry;

                } catch (Exception e) { e.printStackTrace(); }
                // Returned when any step fails; the error is only printed.
                return null;
        }
}
