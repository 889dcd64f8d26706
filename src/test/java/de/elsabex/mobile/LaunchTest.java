package de.elsabex.mobile;

import de.elsabex.mobile.presentation.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartsAndBindsService() {
        MainActivity activity = AppHarness.launch().get();
        assertNotNull(activity.mService);
    }
}
