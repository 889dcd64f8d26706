/*
 * Launches the app through AppHarness, then writes the action bar title, each drawer entry's name
 * and the text shown on the current day page to standard output.
 */
package de.elsabex.mobile;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.elsabex.mobile.presentation.activities.MainActivity;
import de.elsabex.mobile.presentation.custom.TimerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric and prints what its screen shows. Not a test (surefire's default
 * includes skip the name); run it with:
 * mvn -B test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws InterruptedException {
        MainActivity activity = AppHarness.launch().get();
        // the <fragment> tag gives its id to the fragment's root view, the pager
        final ViewPager pager = (ViewPager) activity.findViewById(R.id.navigation_fragment);
        AppHarness.idleUntil(() -> pager.getAdapter() != null);

        StringBuilder out = new StringBuilder("\n=== ElsaBex: ").append(activity.getSupportActionBar().getTitle())
                .append(" ===\nDrawer:");
        ListView drawer = (ListView) activity.findViewById(R.id.list);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // With a null convertView, getView inflates a fresh row for each entry, so the names
            // come from the adapter's data rather than from rows the ListView has laid out.
            View item = drawer.getAdapter().getView(i, null, drawer);
            out.append(' ').append(((TextView) item.findViewById(R.id.drawerItemName)).getText());
        }
        out.append("\nDay view:\n");
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager lays its pages side by side; the one whose left edge equals the scroll
            // offset is on screen, so only the shown day is printed.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                print(pager.getChildAt(i), out);
            }
        }
        System.out.println(out);
    }

    private static void print(View view, StringBuilder out) {
        // TimerView is checked first and printed whole by its toString, so its children are not
        // visited.
        if (view instanceof TimerView) {
            out.append("  ").append(view).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
