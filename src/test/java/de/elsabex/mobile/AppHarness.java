package de.elsabex.mobile;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import de.elsabex.mobile.preferences.PreferenceProvider;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.service.ElsaBexService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app in Robolectric the way Android does: the service from its start intent, then bound. */
public final class AppHarness {

    private AppHarness() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates and starts ElsaBexService with the given start intent and serves its binder to bindService. */
    public static ElsaBexService startService(Intent intent) {
        ElsaBexService service = Robolectric.buildService(ElsaBexService.class, intent).create()
                .startCommand(0, 1).get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), ElsaBexService.class), service.onBind(intent));
        idle();
        return service;
    }

    /** Launches MainActivity by its launcher intent; the service it starts is created and bound. */
    public static ActivityController<MainActivity> launch() {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /**
     * Launches MainActivity by the given intent (e.g. a widget's), starts and binds the service it starts,
     * and waits until its loading task has set the view pager's adapter.
     */
    public static ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        startService(shadowOf(app()).getNextStartedService());
        controller.start().postCreate(null).resume().visible();
        // the <fragment> tag gives its id to the fragment's root view, the pager
        final ViewPager pager = (ViewPager) controller.get().findViewById(R.id.navigation_fragment);
        try {
            idleUntil(() -> pager.getAdapter() != null);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return controller;
    }

    /** The last start intent of this service since the previous call, or null. */
    public static Intent startedService(Class<?> type) {
        Intent intent = null;
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(type.getName())) {
                intent = next;
            }
        }
        return intent;
    }

    /**
     * Runs the IntentService of this type that was started last, as Android does: its worker handles
     * the intent, then the service stops.
     */
    public static void runIntentService(Class<? extends IntentService> type) {
        Intent intent = startedService(type);
        assertNotNull(type.getSimpleName() + " not started", intent);
        ServiceController<? extends IntentService> service = Robolectric.buildService(type, intent).create()
                .startCommand(0, 1);
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        service.destroy();
        idle();
    }

    /**
     * Forgets the context PreferenceProvider keeps from an earlier test in the same JVM (it takes only
     * its first one), so the next setContext reads this test's fresh preferences.
     */
    public static void resetPreferences() {
        try {
            Field context = PreferenceProvider.class.getDeclaredField("mContext");
            context.setAccessible(true);
            context.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, giving background work (AsyncTask) up to 10 s. */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("condition not reached in 10 s");
    }
}
