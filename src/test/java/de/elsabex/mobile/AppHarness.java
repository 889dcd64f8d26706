package de.elsabex.mobile;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.service.ElsaBexService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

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
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).create();
        Intent started = shadowOf(app()).getNextStartedService();
        startService(started);
        controller.start().postCreate(null).resume().visible();
        idle();
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
