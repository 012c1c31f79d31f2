/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * asset folder and sound type, and passes them to setSound. setSound opens the track through
 * openTrack, writes it and its media store row through addToMediaStore, then sets the default
 * sound and checks it. Every exception and every false result ends in the same ERROR broadcast, so
 * each intent gets exactly one broadcast.
 */
package seven.turkish.music.sh;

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
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it (a shipped asset,
 * or a downloaded file from the audio cache) into the public folder of that sound type on
 * external storage, adds the copy to the media store and points the default sound at it.
 * Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Intent extras: a parcelable AudioItem, the asset subfolder (may be absent or empty) and a
     * RingtoneManager TYPE_ value.
     */
    static final String EXTRA_AUDIO_ITEM = "seven.turkish.music.sh.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "seven.turkish.music.sh.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "seven.turkish.music.sh.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers registered with
     * the local manager in this process get them.
     */
    static final String ACTION_RINGTONE_SET = "seven.turkish.music.sh.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "seven.turkish.music.sh.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to TYPE_RINGTONE; any other unknown value is still passed on
        // and filed under the Ringtones folder by getDirectoryType.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        boolean success = false;
        try {
            // IO and runtime failures (a missing asset, a null item, refused storage access) are
            // swallowed here so the error broadcast still goes out.
            success = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        Intent result = new Intent(success ? ACTION_RINGTONE_SET : ACTION_ERROR);
        // Every category on the intent must appear in a receiver's filter, so receivers need
        // CATEGORY_DEFAULT in their filters to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** Copies, registers and sets the track; false when the track or a step is not available. */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // A null stream means a non-asset track that has not been downloaded; that is a plain
        // false, not an exception.
        InputStream in = openTrack(item, folder);
        if (in == null) {
            return false;
        }
        try {
            Uri uri = addToMediaStore(in, item, getDirectoryType(type), type);
            if (uri == null) {
                return false;
            }
            // The platform ignores the call (only logging it) when it cannot read the new row's
            // MIME type, so the setting is read back.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return uri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, type));
        } finally {
            // Closing in finally also covers the early false return and thrown exceptions; the
            // output side is closed by copy.
            in.close();
        }
    }

    /**
     * Copies the track into the public folder of its sound type and adds it to the media store
     * as that type; returns the new row, or null. From Android 10 the media store picks the file
     * (by RELATIVE_PATH and DISPLAY_NAME) and the copy is written through it; it refuses a path
     * given in DATA. Before, the file is written directly and DATA names it.
     */
    private Uri addToMediaStore(InputStream in, AudioItem item, String directoryType, int type)
            throws IOException {
        // The file name is the last path segment of the item's uri, e.g. "songs/Track.MP3" gives
        // "Track.MP3" and extension "mp3"; a name with no dot gives an empty extension.
        String name = Uri.parse(item.uri).getLastPathSegment();
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        ContentValues values = new ContentValues();
        // An empty or missing title falls back to the file name.
        values.put(MediaStore.MediaColumns.TITLE,
                item.title != null && item.title.length() > 0 ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        // Exactly one of the three flags is true for the known types; an unknown type sets all
        // three to false while still going to Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = getContentResolver();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryType);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                try {
                    // copy closes the output stream itself; on failure the pending row is deleted
                    // and the exception rethrown, so onHandleIntent broadcasts ERROR.
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    // No row for a file that is not there.
                    resolver.delete(uri, null, null);
                    throw e;
                }
            }
            // A null uri from insert reaches setSound as a plain false.
            return uri;
        }

        File directory = Environment.getExternalStoragePublicDirectory(directoryType);
        // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
        // below throws.
        directory.mkdirs();
        // An existing file of the same name in that folder is overwritten.
        File file = new File(directory, name);
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // The row is inserted only after the copy has finished, so a failed copy adds no row.
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** The track's data: the shipped asset, or its downloaded file; null when neither exists. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        // Assets are looked up under the optional folder, e.g. folder "ringtones" and uri "a.mp3"
        // give "ringtones/a.mp3"; a null or empty folder uses the uri as is.
        if (item.isAsset()) {
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            return getAssets().open(path);
        }
        // Other tracks must already be in the audio cache; a null path makes the track
        // unavailable.
        String path = AudioService.getDownloadedPath(item.uri);
        return path != null ? new FileInputStream(path) : null;
    }

    /**
     * Maps a sound type to the Environment folder name used as RELATIVE_PATH or as the public
     * directory; any type other than notification or alarm goes to Ringtones.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            // Copies in 8 KB chunks; read returns -1 only at the end of the stream, and each short
            // read is written with its own count.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
