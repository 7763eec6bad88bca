/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and RingtoneManager type from the extras. open() gives a stream of the item's
 * audio, copy() writes it to a new MediaStore audio row and returns that row's URI, and the URI
 * becomes the default for the type. Any IOException or RuntimeException, a missing item extra
 * included, makes the outcome BROADCAST_ERROR; either outcome goes out as a local broadcast with
 * no extras.
 */
package net.mivorio.dev260045.app406940;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist item the default ringtone, notification or alarm sound: copies its audio into
 * the public directory for that sound type, registered in MediaStore, and sets it as the default,
 * then broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "net.mivorio.dev260045.app406940.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Success is assumed, and only the catch below switches to ERROR, so exactly one broadcast
        // goes out per intent.
        String result = BROADCAST_RINGTONE_SET;
        // The input stream is closed whether or not the copy and the setting succeed; copy runs to
        // the end before setActualDefaultRingtoneUri is called.
        try (InputStream in = open(item, folder)) {
            RingtoneManager.setActualDefaultRingtoneUri(this, type, copy(in, item, type));
        } catch (IOException | RuntimeException e) {
            result = BROADCAST_ERROR;
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Only receivers registered with LocalBroadcastManager in this process see this broadcast.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** An asset is read from the playlist's folder, anything else from its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isLocalAsset()) {
            // Example: folder "sounds" and url "bell.mp3" open asset "sounds/bell.mp3"; a null or
            // empty folder opens "bell.mp3" from the assets root.
            return getAssets().open(folder == null || folder.isEmpty() ? item.url : folder + "/" + item.url);
        }
        // A malformed URL throws MalformedURLException, an IOException, so it also ends in ERROR.
        return new URL(item.url).openStream();
    }

    /**
     * Writes the audio to a new MediaStore entry flagged for the one sound type and returns its
     * URI. Before Android 10 the file goes straight into the public directory, named in DATA.
     */
    private Uri copy(InputStream in, AudioItem item, int type) throws IOException {
        // Alarm and notification types get their own public directory; every other type value,
        // ringtone included, gets the ringtones directory.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The file name is the URL's last path segment, e.g. "sounds/bell.mp3" gives "bell.mp3".
        String name = Uri.parse(item.url).getLastPathSegment();
        ContentResolver resolver = getContentResolver();
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type is guessed from the name's extension and is null for an extension the
        // guess does not know.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Each of the three known types sets exactly one flag; any other type value leaves all
        // three false while the file still goes to the ringtones directory.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri row;
        OutputStream out;
        // From Android 10 the provider places the file from DISPLAY_NAME and RELATIVE_PATH, and
        // the stream is opened on the new row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            row = resolver.insert(table, values);
            // A refused insert leaves out null, which the check below turns into an IOException.
            out = row != null ? resolver.openOutputStream(row) : null;
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // If the directory cannot be made, new FileOutputStream below throws
            // FileNotFoundException, an IOException, which ends in ERROR.
            dir.mkdirs();
            File file = new File(dir, name);
            // The file's old row goes first, so the same sound set twice is listed once.
            resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            row = resolver.insert(table, values);
            // Opening the file overwrites any earlier file of the same name.
            out = new FileOutputStream(file);
        }
        if (out == null) {
            throw new IOException("MediaStore refused " + name);
        }
        // The output is closed even when a read or a write fails; the caller closes the input.
        try (OutputStream target = out) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1 at end of stream; only the n bytes of
            // each read are written.
            for (int n; (n = in.read(buffer)) != -1; ) {
                target.write(buffer, 0, n);
            }
        }
        return row;
    }
}
