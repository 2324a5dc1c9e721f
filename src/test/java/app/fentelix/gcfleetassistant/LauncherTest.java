/*
 * Checks that each of the launcher's three buttons starts its own screen. The buttons are clicked
 * in turn on one launcher, and each click's started intent is taken from Robolectric's queue and
 * compared by class name.
 */
package app.fentelix.gcfleetassistant;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;

public class LauncherTest extends PhoneHost {

    @Test
    public void buttonsOpenMonitorSensorManagementAndShareLogs() throws Exception {
        Activity launcher = StartApp.launch();
        int[] buttons = {R.id.btnMonitor, R.id.btnManageSensors, R.id.btnShareLogs};
        Class<?>[] screens = {MonitorActivity.class, DeviceMgmtActivity.class, ShareLogActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            launcher.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(),
                    shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
