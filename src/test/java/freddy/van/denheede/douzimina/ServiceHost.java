/*
 * Drives service starts under Robolectric for tests. runUntil drains the intents queued by the
 * app's startService calls, building one controller per component class on first sight and
 * delivering each intent as a start command with an increasing id. start sends the START action
 * and polls until the AudioCacheService instance exists; stop destroys and forgets it, so a later
 * intent builds a fresh instance. broadcasts filters the sent broadcasts by action.
 */
package freddy.van.denheede.douzimina;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: each intent the app starts a service with is handed to the
 * one running instance of that service class, created on first use, and broadcasts are delivered on
 * the main looper.
 */
abstract class ServiceHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by component class name, so repeated intents for one class reach the same instance.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private int startId;

    AudioCacheService start() throws Exception {
        app.startService(new Intent("com.example.douzimina.AudioCache.action.START").setClass(app, AudioCacheService.class));
        runUntil(() -> running.containsKey(AudioCacheService.class.getName()));
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    void stop(Class<? extends Service> serviceClass) {
        // Throws NullPointerException if the class is not in the map, since remove then returns
        // null.
        running.remove(serviceClass.getName()).destroy();
    }

    /**
     * Runs started services and the main looper until the condition holds, for ten seconds at most.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void runUntil(BooleanSupplier condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // Fails the test instead of looping forever when the condition never holds.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                String name = started.getComponent().getClassName();
                if (!running.containsKey(name)) {
                    // create() runs onCreate once, before the first command reaches the new
                    // instance.
                    running.put(name, Robolectric.buildService((Class) Class.forName(name), started).create());
                }
                running.get(name).withIntent(started).startCommand(0, ++startId);
            }
            // Idling the main looper runs posted work, and the short sleep gives background
            // threads time between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }
}
