/*
 * Checks LogActivity, which lists events from the app's event log. One test launches MainActivity,
 * lets its service log an arrival and a departure, opens the log from the menu and checks the rows
 * newest first. The other overwrites eventlog.bin with bytes that are not a list, expects an empty
 * list and checks that a resume after a new event shows it. assertRow compares a row's description
 * whole and its detail only as a prefix.
 */
package de.elsabex.mobile.export;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.elsabex.mobile.AppHarness;
import de.elsabex.mobile.R;
import de.elsabex.mobile.presentation.activities.LogActivity;
import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.service.ElsaBexService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LogActivityTest {

    @Before
    public void setUp() {
        AppHarness.resetPreferences();
        // MainActivity installs its view pager adapter from an AsyncTask: run it in place.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** The menu's log item lists what the service logged, newest first. */
    @Test
    public void menuLogListsServiceEventsNewestFirst() {
        MainActivity main = AppHarness.launch().get();
        // Arriving and then leaving add two events to the one already logged when the service
        // started.
        main.mService.arrive();
        main.mService.leave();
        // Lets posted work run before the log is opened.
        AppHarness.idle();

        main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_log));
        Intent started = shadowOf(main).getNextStartedActivity();
        ListView list = (ListView) Robolectric.buildActivity(LogActivity.class, started).setup().get()
                .findViewById(R.id.events);

        assertEquals(3, list.getAdapter().getCount());
        // The leaving detail continues after this text, so only its prefix is checked.
        assertRow(list, 0, "Leaving", "Time tracking stopped at ");
        assertRow(list, 1, "Arrival", "Time tracking started");
        assertRow(list, 2, "ElsaBex", "Service started");
    }

    /** A corrupt log file reads as empty and is rewritten by the next event; a resume reloads it. */
    @Test
    public void corruptLogReadsEmptyAndResumeShowsNewEvents() throws Exception {
        // Writing the file after the service has started overwrites whatever it logged on start,
        // leaving only the corrupt bytes.
        ElsaBexService service = AppHarness.startService(new Intent(AppHarness.app(), ElsaBexService.class));
        FileOutputStream out = AppHarness.app().openFileOutput("eventlog.bin", Context.MODE_PRIVATE);
        out.write("not a list".getBytes("UTF-8"));
        out.close();

        ActivityController<LogActivity> log = Robolectric.buildActivity(LogActivity.class).setup();
        ListView list = (ListView) log.get().findViewById(R.id.events);
        // An unreadable log shows as an empty list instead of failing the screen.
        assertEquals(0, list.getAdapter().getCount());

        // Paused before the new event and resumed after, so only the resume can bring it onto the
        // screen.
        log.pause();
        service.arrive();
        log.resume();
        list = (ListView) log.get().findViewById(R.id.events);
        // One row shows that the corrupt content added nothing next to the new event.
        assertEquals(1, list.getAdapter().getCount());
        assertRow(list, 0, "Arrival", "Time tracking started");
    }

    private static void assertRow(ListView list, int position, String description, String detail) {
        // A null convertView makes the adapter build a fresh row view.
        View row = list.getAdapter().getView(position, null, list);
        assertEquals(description, ((TextView) row.findViewById(R.id.logDescription)).getText().toString());
        String shown = ((TextView) row.findViewById(R.id.logDetail)).getText().toString();
        // Math.min keeps substring in range, so a text shorter than expected fails the equality
        // instead of throwing.
        assertEquals(detail, shown.substring(0, Math.min(shown.length(), detail.length())));
    }
}
