package com.ValraDex.Humood_Al_Khudher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import podcasthost.PodcastHost;

/**
 * Plays the Android system's part under Robolectric, for the start and the tests: runs the
 * services the app starts (an IntentService through handleIntent, any other service on its one
 * live instance), connects bound services to that instance, builds the activities the app starts,
 * gives MediaPlayer the media info it asks for and has the external storage mounted.
 */
public final class AndroidHost {
    private static Application app;
    private static final Map<Class<?>, Service> live = new HashMap<>();
    private static int startId;

    private AndroidHost() {
    }

    /** Called once per test (Robolectric gives each test a new application); starts the podcast host. */
    public static Application boot() {
        try {
            PodcastHost.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        app = RuntimeEnvironment.getApplication();
        live.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 50));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a new process: no local receiver of the previous test's components is left
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return app;
    }

    /** The one live instance of a service, created on first use (a start or a bind). */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Class<T> cls) {
        Service s = live.get(cls);
        if (s == null) {
            s = Robolectric.buildService(cls).create().get();
            live.put(cls, s);
        }
        return (T) s;
    }

    /** What a bind to the component connects to: the binder of its one live instance (see HostInstrumentation). */
    static IBinder bind(Intent intent) {
        try {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            return service(cls).onBind(intent);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(app, cls));
    }

    public static <T extends Activity> T start(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        pump();
        return activity;
    }

    /** Builds the activity the app started last, or returns null when it started none. */
    public static Activity startNext() throws ClassNotFoundException {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null) {
            return null;
        }
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return start(cls, intent);
    }

    /** Delivers what the main looper holds and runs the services started meanwhile, until none is left. */
    public static void pump() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            run(next);
        }
    }

    private static void run(Intent intent) {
        Class<? extends Service> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (IntentService.class.isAssignableFrom(cls)) {
            Robolectric.buildIntentService(cls.asSubclass(IntentService.class), intent).create().handleIntent();
        } else {
            service(cls).onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Pumps until the condition holds, letting 20 ms pass on the main looper's clock each round
     * (background threads run for real); fails after the timeout.
     */
    public static void await(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
