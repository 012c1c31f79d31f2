/*
 * Stands in for the Android system so the app's services can run under Robolectric. install() must
 * come first in every test: it forgets the old services, clears app statics, mounts storage, makes
 * AsyncTasks run inline, and registers the binders of the two bound services, creating them
 * through service(). After that, tests call run(). It repeatedly idles the main looper, takes the
 * queued start intents, and idles each IntentService's worker looper, stopping after a round that
 * delivers nothing. The services map and the startId counter are the state shared by these calls,
 * and chooseInMenu calls run() after each menu choice.
 */
package seven.turkish.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Does the Android system's part under Robolectric, which runs no services by itself: it keeps one
 * live instance of each service, hands bindService the binders of the bound services, delivers
 * every started intent, and waits for the services' worker threads. The device's media player is
 * Robolectric's, told that every source plays for {@link #TRACK_MILLIS}.
 */
final class Host {
    static final int TRACK_MILLIS = 3000;

    /**
     * Holds one controller per service class, in creation order. service() adds an entry, run()
     * removes it when an IntentService stops itself, and install() clears the whole map.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Holds the start ids passed to startCommand. The counter is incremented before use, so the
     * first delivery gets 1, and install() does not reset it.
     */
    private static int startId;

    private Host() {
    }

    /** Sets up the device for one test: storage, media, AsyncTasks inline, bindable services. */
    static void install() {
        // Dropping the controllers makes the next service() call create fresh instances. The old
        // instances are not destroyed here.
        services.clear();
        // Robolectric resets the platform's statics between tests, not the app's or the support
        // library's: a new process starts without them.
        setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        setStatic(AudioCacheService.class, "cacheMaps", null);
        Audio44554_PlaylistManager.setSharedPlaylist(null);
        AudioService.setCurrentPlaylist(null);
        // Makes code that checks the storage state before writing to external storage, such as the
        // ringtone copy, find it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Runs every AsyncTask body synchronously in the calling thread, so the work is finished
        // when the call returns. A test can replace this, as the recreation test does with an
        // executor that never runs anything.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        // The player is bound with several actions; the cache with its plain intent.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(new Intent(app, AudioService.class)));
        // The cache's binder is registered for this exact intent, not just for its component, so
        // the cache has to be bound with this plain intent.
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
    }

    /** The live instance of the service, created when there is none. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        // Creates the service lazily. Later calls for the same class return the same instance
        // until run() destroys it or install() clears the map.
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // create() runs onCreate only. onStartCommand is left to deliver().
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        // The map's key is the class the controller was built from, so the cast yields an instance
        // of cls.
        return (T) controller.get();
    }

    /**
     * The groups of the menu's entries that are among listed, in menu order, after choosing the
     * entry of group choose (0: none) as the activity's context menu does.
     */
    static String chooseInMenu(Audio44554 activity, Menu menu, int choose, int... listed) {
        // Appends an item's group once for every equal value in listed. For example, items in
        // groups 1, 2, 1 with listed 1 give "1 1", and repeating a value in listed repeats it in
        // the result.
        StringBuilder groups = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            for (int group : listed) {
                if (item.getGroupId() == group) {
                    groups.append(group).append(' ');
                }
            }
            // Selects every item of group choose in menu order. After each selection, run() lets
            // the service work it starts finish before the next item is examined.
            if (item.getGroupId() == choose) {
                activity.onContextItemSelected(item);
                run();
            }
        }
        // trim drops the trailing space. The result is empty when no item matched.
        return groups.toString().trim();
    }

    /** Delivers the started intents and waits for the work they cause, until all is quiet. */
    static void run() {
        Application app = RuntimeEnvironment.getApplication();
        // Caps the loop at 100 rounds, so services that keep starting each other end the loop
        // instead of hanging. After the last round it returns without an error.
        for (int round = 0; round < 100; round++) {
            // Idling first lets main-thread work that is already posted issue its startService
            // calls before they are collected.
            shadowOf(Looper.getMainLooper()).idle();
            boolean delivered = false;
            Intent intent;
            // Reset each round, so only the same Intent object reported twice in a row counts as
            // its bind.
            Intent previous = null;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (!isBinding(intent, previous)) {
                    deliver(intent);
                    delivered = true;
                }
                previous = intent;
            }
            // Iterates over a copy of the keys because the loop can remove entries from the map.
            for (Class<?> cls : new ArrayList<>(services.keySet())) {
                ServiceController<? extends Service> controller = services.get(cls);
                if (controller.get() instanceof IntentService) {
                    // Runs the messages queued on the IntentService's own worker looper, where its
                    // intents are handled. Idling the main looper does not reach that looper.
                    shadowOf(workerLooper((IntentService) controller.get())).idle();
                    if (shadowOf(controller.get()).isStoppedBySelf()) {
                        // An IntentService stops itself once its queue is empty.
                        controller.destroy();
                        services.remove(cls);
                    }
                }
            }
            // A second main idle runs what the workers posted back to the main thread during this
            // round.
            shadowOf(Looper.getMainLooper()).idle();
            // The loop ends after the first round in which no intent was delivered.
            if (!delivered) {
                return;
            }
        }
    }

    /**
     * Robolectric lists bindService's intents among the started ones. The app binds with the
     * player's START intent, the cache's plain intent, and the very PLAY intent it has just started.
     */
    private static boolean isBinding(Intent intent, Intent previous) {
        // Because && binds tighter than ||, an intent counts as a bind in three cases: it is the
        // previous object, it carries the player's START action, or it has no action and targets
        // the cache service. Such intents never reach onStartCommand.
        return intent == previous || "seven.turkish.music.sh.audio.action.START".equals(intent.getAction())
                || intent.getAction() == null
                && AudioCacheService.class.getName().equals(intent.getComponent().getClassName());
    }

    /**
     * Finds the service class from the intent's component and makes sure a controller exists. It
     * then delivers the intent with a fresh start id, so repeated starts of one service reach the
     * same instance.
     */
    private static void deliver(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            service(cls);
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes a static field through reflection, including private ones. A missing or inaccessible
     * field becomes an IllegalStateException.
     */
    private static void setStatic(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads IntentService's worker looper. The platform sets it in onCreate, so the service must
     * have been created first, which service() always does.
     */
    private static Looper workerLooper(IntentService service) {
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            return (Looper) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
