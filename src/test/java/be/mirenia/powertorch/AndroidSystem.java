/*
 * Runs the app's services under Robolectric. run alternates idling the main looper with draining
 * the shadow application's queues of started and stopped service intents, and creates each service
 * by reflection on its first start. The running map, in start order, is the state that every
 * method shares. A test calls run after anything that may post work or start a service, and calls
 * shutDown at its end so that onDestroy runs.
 */
package be.mirenia.powertorch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

import stubs.FlashCamera;

/**
 * The part of Android that Robolectric leaves out: each service that the app asks for, by
 * startService, by a receiver or by a PendingIntent, is created once and gets onStartCommand; a
 * stopService or a stopSelf destroys it.
 */
final class AndroidSystem {

    /**
     * Keyed by the fully qualified class name; LinkedHashMap keeps creation order, so
     * runningServices lists services in the order they were first created.
     */
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Counts every onStartCommand across all services, so each start gets a new, increasing id
     * beginning at 1.
     */
    private int startId;

    /** Runs the main looper and the services asked for until nothing more happens. */
    void run() {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // The outer loop repeats while a pass starts or destroys any service, because onCreate,
        // onStartCommand and onDestroy may post more looper work or ask for more services; a pass
        // that changes nothing ends it.
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = application.getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            while ((intent = application.getNextStoppedService()) != null) {
                busy |= destroy(intent.getComponent().getClassName());
            }
            // Iterates over a copy because destroy removes entries from running.
            for (String name : new ArrayList<>(running.keySet())) {
                if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                    busy |= destroy(name);
                }
            }
        }
    }

    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = running.get(name);
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            // it stopped itself before this start, so the start creates it anew
            destroy(name);
            service = null;
        }
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException ex) {
                throw new IllegalStateException(ex);
            }
            running.put(name, service);
        }
        // A repeated start of a live service reuses its controller, so onStartCommand runs again
        // without a second onCreate; flags are always 0.
        service.withIntent(intent).startCommand(0, ++startId);
    }

    private boolean destroy(String name) {
        ServiceController<? extends Service> service = running.remove(name);
        if (service == null) {
            return false;
        }
        service.destroy();
        return true;
    }

    /** The running service of that class, or null. */
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> service = running.get(serviceClass.getName());
        return service == null ? null : serviceClass.cast(service.get());
    }

    List<String> runningServices() {
        List<String> names = new ArrayList<>();
        running.keySet().forEach(name -> names.add(name.substring(name.lastIndexOf('.') + 1)));
        return names;
    }

    /** Destroys every running service, as the end of the process would. */
    void shutDown() {
        new ArrayList<>(running.keySet()).forEach(this::destroy);
    }

    static FlashCamera camera() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class));
    }
}
