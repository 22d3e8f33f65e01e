package com.lorrolia.djmakebundemremixviral;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The system's part that Robolectric, the app's host here, leaves out: Robolectric records the
 * services that the app starts and binds but runs none. Host creates each such service once, hands
 * it each intent started for it, hands a bound service's binder to its clients, and lets the main
 * looper run.
 */
public final class Host {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per class, created on first use and reused for every later intent and bind.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final List<Intent> bindIntents = new ArrayList<>();
    /**
     * Counts up across all services and is passed to onStartCommand as the start id.
     */
    private int startId;

    public <T extends Service> T service(Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            // create() runs onCreate once; later starts reach only onStartCommand.
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return cls.cast(service);
    }

    /**
     * Ends the app as the end of its process would: destroys the services created here and drops
     * the process-wide LocalBroadcastManager, which Robolectric keeps from one run to the next.
     */
    public void stop() throws Exception {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        // Clearing the static singleton makes the next getInstance build a fresh manager, so
        // receivers registered in one run don't hear the next.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /**
     * Creates a service that the app binds, so that its clients get its binder.
     */
    public void bindable(Class<? extends Service> cls) {
        Intent intent = new Intent(app, cls);
        bindIntents.add(intent);
        // Robolectric answers every bindService for this component with this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service(cls).onBind(intent));
    }

    /**
     * Runs the main looper and starts the services the app asks for until done says so; false
     * when the time runs out first. Robolectric records bind intents among the started ones: those
     * the binder already answers.
     */
    public boolean runUntil(BooleanSupplier done, long timeoutMillis) throws Exception {
        // The deadline is in nanoseconds: 30000 ms adds 30,000,000,000 to nanoTime.
        long end = System.nanoTime() + timeoutMillis * 1000000;
        while (true) {
            // Advances the main looper's clock by 10 ms, running tasks due by then, such as
            // connections and local broadcasts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null && bindIntents.stream().anyMatch(intent::filterEquals)) {
                // bindable already answered this intent with a binder, so it is skipped.
                continue;
            } else if (intent != null) {
                // Started intents are drained before done is checked, so the caller sees their
                // effects.
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } else if (done.getAsBoolean()) {
                return true;
            } else if (System.nanoTime() > end) {
                return false;
            } else {
                // A real sleep lets background threads, such as downloads, progress between looper
                // turns.
                Thread.sleep(10);
            }
        }
    }
}
