/*
 * Checks SetRingtoneService end to end with the intent the screen builds. setUp opens the screen,
 * lets Host finish its start work, and registers a local receiver that records the action of every
 * ringtone-set or error broadcast. Each test starts the service for the first shipped track with
 * TYPE_NOTIFICATION and runs it through Host. It then inspects the default notification sound, its
 * media store row, the copied file, and the recorded broadcasts. The receiver stays registered
 * with LocalBroadcastManager, whose singleton Host.install() clears before the next test.
 */
package seven.turkish.music.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Setting a shipped track as the notification sound, with the intent the screen's setAsRingtone builds. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private ActivityController<Audio44554> controller;
    private Audio44554 activity;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        Host.install();
        controller = Robolectric.buildActivity(Audio44554.class).setup();
        activity = controller.get();
        Host.run();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // Filter categories only widen what the filter accepts, so broadcasts with no category or
        // with just DEFAULT both match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Starts the service as setAsRingtone(0, TYPE_NOTIFICATION) does; returns the track. */
    private AudioItem setFirstTrackAsNotificationSound() {
        // Takes the track and the folder from the playlist the screen shows, as the screen itself
        // does.
        Playlist playlist = ((TrackAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        AudioItem item = playlist.getItem(0);
        Intent intent = new Intent(activity, SetRingtoneService.class);
        intent.putExtra("seven.turkish.music.sh.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("seven.turkish.music.sh.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("seven.turkish.music.sh.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        activity.startService(intent);
        Host.run();
        return item;
    }

    private static File notifications() {
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS);
    }

    @Test
    public void copiesTheTrackAddsItToTheMediaStoreAndMakesItTheNotificationSound() throws Exception {
        AudioItem item = setFirstTrackAsNotificationSound();

        // The default notification URI points at the media store row that the service inserted,
        // and the query reads that row.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        String[] columns = {MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION};
        String row;
        try (Cursor cursor = activity.getContentResolver().query(sound, columns, null, null, null)) {
            cursor.moveToFirst();
            // Joins the four columns with "|": the path, the title, the MIME type, and
            // IS_NOTIFICATION read as an int.
            row = cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getString(2) + "|" + cursor.getInt(3);
        }
        // In the notification sounds' folder of external storage (the media store names the file).
        File copy = new File(row.substring(0, row.indexOf('|')));
        assertEquals(notifications(), copy.getParentFile());
        assertEquals(item.title + "|audio/x-wav|1", row.substring(row.indexOf('|') + 1));
        // The copy must match byte for byte the asset at Audio44554/ followed by the track's uri.
        try (InputStream in = activity.getAssets().open("Audio44554/" + item.uri)) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        assertEquals(List.of(SetRingtoneService.ACTION_RINGTONE_SET), broadcasts);
    }

    @Test
    public void failingCopyReportsAnError() throws Exception {
        // A plain file where the notification sounds' folder should be: the copy cannot be written.
        notifications().getParentFile().mkdirs();
        // Writes an empty file named like the notifications folder, after creating its parent so
        // that this write succeeds.
        Files.write(notifications().toPath(), new byte[0]);
        setFirstTrackAsNotificationSound();
        assertEquals(List.of(SetRingtoneService.ACTION_ERROR), broadcasts);
        // A null URI shows that no default notification sound was set after the failure.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }
}
