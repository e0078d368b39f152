/*
 * Cuts an MP4 file to a time span with mp4parser. It builds a Movie from the source, pulls the
 * start back to a sync sample of each track that has them, crops each track to the samples inside
 * the span, and writes the result to a new file. Times are doubles in seconds inside the method
 * and ms at its boundary.
 */
package life.knowledge4.videotrimmer.utils;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TrimVideoUtils {

    /**
     * Writes the span startMs..endMs of src to dst. A copy can only begin on a sync sample, so
     * the start moves back to the last one at or before it.
     *
     * @return the copy's length in ms
     */
    public static int startTrim(File src, File dst, long startMs, long endMs) throws IOException {
        // The outer finally closes the data source whether building and writing succeed or throw.
        FileDataSourceImpl source = new FileDataSourceImpl(src);
        try {
            Movie movie = MovieCreator.build(source);
            List<Track> tracks = movie.getTracks();
            double start = startMs / 1000.0;
            double end = endMs / 1000.0;
            // Each track with a sync table can only move start earlier, since syncTimeBefore
            // returns a time no later than the start it is given. Tracks without one leave start
            // alone.
            for (Track track : tracks) {
                if (track.getSyncSamples() != null && track.getSyncSamples().length > 0) {
                    start = syncTimeBefore(track, start);
                }
            }
            List<Track> cropped = new ArrayList<>();
            double length = 0;
            for (Track track : tracks) {
                long[] durations = track.getSampleDurations();
                double timescale = track.getTrackMetaData().getTimescale();
                double time = 0;
                double from = -1;
                int first = 0;
                // If end is never reached, last stays at the sample count and the crop runs to the
                // end of the track.
                int last = durations.length;
                // Sums sample durations in seconds. first is the first sample starting at or after
                // start, and last is the first starting at or after end, so the crop keeps samples
                // first to last - 1. With 1 s samples, start 2 and end 5, the kept samples are 2,
                // 3 and 4.
                for (int i = 0; i < durations.length; i++) {
                    if (from < 0 && time >= start) {
                        from = time;
                        first = i;
                    }
                    if (time >= end) {
                        last = i;
                        break;
                    }
                    time += durations[i] / timescale;
                }
                cropped.add(new CroppedTrack(track, first, last));
                // The reported length is the longest kept stretch among the tracks, from the first
                // kept sample's start to the time where the loop stopped.
                length = Math.max(length, time - from);
            }
            movie.setTracks(cropped);
            Container out = new DefaultMp4Builder().build(movie);
            FileOutputStream stream = new FileOutputStream(dst);
            try {
                out.writeContainer(stream.getChannel());
            } finally {
                stream.close();
            }
            // Converts seconds to ms, rounded: 3.0004 s gives 3000.
            return (int) Math.round(length * 1000);
        } finally {
            source.close();
        }
    }

    /**
     * Returns the start time, in seconds, of the last sync sample that begins at or before start,
     * or 0 if none does. With 1 s samples, sync samples 1 and 4 (times 0 and 3) and start 3.5, it
     * returns 3. binarySearch relies on syncSamples being sorted ascending.
     */
    private static double syncTimeBefore(Track track, double start) {
        long[] syncSamples = track.getSyncSamples();
        long[] durations = track.getSampleDurations();
        double timescale = track.getTrackMetaData().getTimescale();
        double time = 0;
        double sync = 0;
        // Sync sample numbers count from 1.
        for (int i = 0; i < durations.length && time <= start; i++) {
            if (Arrays.binarySearch(syncSamples, i + 1) >= 0) {
                sync = time;
            }
            time += durations[i] / timescale;
        }
        return sync;
    }
}
