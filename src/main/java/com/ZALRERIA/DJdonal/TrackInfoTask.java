package com.ZALRERIA.DJdonal;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Looks up a track's details off the main thread. The ID3 tasks (UrlInfoTask, AssetInfoTask)
 * report to an Id3InfoListener or a Callback; a cancelled task reports nothing.
 */
abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, TrackInfoTask.Result> {

    enum Result {
        Success, Failure
    }

    interface Callback {
        void onTrackInfoTaskFinished(Result result);
    }

    private static final Charset[] TEXT_ENCODINGS = {StandardCharsets.ISO_8859_1, StandardCharsets.UTF_16,
            StandardCharsets.UTF_16BE, StandardCharsets.UTF_8};

    private final Id3InfoListener listener;
    private final Callback callback;

    /**
     * The tag details read by an ID3 task; null until it has read a file.
     */
    TrackMetadata metadata;

    TrackInfoTask(Id3InfoListener listener, Callback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    /**
     * Gives an ID3 task's result on the main thread: the listener gets StreamInfo.empty() on
     * success and null on failure, the callback gets the result.
     */
    @Override
    protected void onPostExecute(Result result) {
        if (listener != null) {
            listener.onResult(result == Result.Success ? StreamInfo.empty() : null);
        }
        if (callback != null) {
            callback.onTrackInfoTaskFinished(result);
        }
    }

    /**
     * Reads the artist, album and year of an mp3 from its ID3v2 tag (v2.2 to v2.4) at the start,
     * reading no further, or else from the ID3v1 tag in its last 128 bytes. Details the file does
     * not have are "".
     */
    static TrackMetadata readId3(InputStream in) throws IOException {
        TrackMetadata metadata = new TrackMetadata();
        byte[] buffer = new byte[8192];
        int length = read(in, buffer, 0, 10);
        if (length == 10 && buffer[0] == 'I' && buffer[1] == 'D' && buffer[2] == '3') {
            int version = buffer[3];
            byte[] tag = new byte[size(buffer, 6, 4, true)];
            int end = read(in, tag, 0, tag.length);
            int headerLength = version == 2 ? 6 : 10;
            int idLength = version == 2 ? 3 : 4;
            int pos = 0;
            while (pos + headerLength <= end && tag[pos] != 0) {
                String id = new String(tag, pos, idLength, StandardCharsets.ISO_8859_1);
                int frameSize = size(tag, pos + idLength, idLength, version == 4);
                pos += headerLength;
                if (frameSize <= 0 || pos + frameSize > end) {
                    break;
                }
                if (id.equals("TPE1") || id.equals("TP1")) {
                    metadata.artist = text(tag, pos, frameSize);
                } else if (id.equals("TALB") || id.equals("TAL")) {
                    metadata.album = text(tag, pos, frameSize);
                } else if (id.equals("TYER") || id.equals("TDRC") || id.equals("TYE")) {
                    String year = text(tag, pos, frameSize);
                    metadata.year = year.length() > 4 ? year.substring(0, 4) : year;
                }
                pos += frameSize;
            }
            return metadata;
        }
        // No v2 tag: read on to the end, moving the last 128 bytes to the front when full.
        int count;
        while ((count = in.read(buffer, length, buffer.length - length)) != -1) {
            length += count;
            if (length == buffer.length) {
                System.arraycopy(buffer, length - 128, buffer, 0, 128);
                length = 128;
            }
        }
        int start = length - 128;
        if (start >= 0 && buffer[start] == 'T' && buffer[start + 1] == 'A' && buffer[start + 2] == 'G') {
            metadata.artist = latin1(buffer, start + 33, 30);
            metadata.album = latin1(buffer, start + 63, 30);
            metadata.year = latin1(buffer, start + 93, 4);
        }
        return metadata;
    }

    /**
     * Reads until count bytes are in or the stream ends; returns the bytes read.
     */
    private static int read(InputStream in, byte[] buffer, int offset, int count) throws IOException {
        int total = 0;
        int n;
        while (total < count && (n = in.read(buffer, offset + total, count - total)) != -1) {
            total += n;
        }
        return total;
    }

    /**
     * A big-endian size of length bytes; synchsafe sizes use 7 bits a byte.
     */
    private static int size(byte[] data, int offset, int length, boolean synchsafe) {
        int size = 0;
        for (int i = offset; i < offset + length; i++) {
            size = synchsafe ? (size << 7) | (data[i] & 0x7f) : (size << 8) | (data[i] & 0xff);
        }
        return size;
    }

    /**
     * A text frame's first value, decoded by its leading encoding byte.
     */
    private static String text(byte[] data, int offset, int length) {
        return untilNul(new String(data, offset + 1, length - 1, TEXT_ENCODINGS[data[offset] & 3]));
    }

    private static String latin1(byte[] data, int offset, int length) {
        return untilNul(new String(data, offset, length, StandardCharsets.ISO_8859_1));
    }

    private static String untilNul(String text) {
        int nul = text.indexOf('\0');
        return (nul < 0 ? text : text.substring(0, nul)).trim();
    }
}
