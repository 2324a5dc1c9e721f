package app.fentelix.gcfleetassistant;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: Robolectric stands in for the phone and launches the app's launcher
 * activity, and this prints what that screen shows. Run: mvn -q test-compile exec:exec
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        if (!result.wasSuccessful())
            System.err.println(result.getFailures());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Launches the activity that the manifest names as launcher, as the phone's home screen does.
     */
    static Activity launch() throws Exception {
        Context phone = RuntimeEnvironment.getApplication();
        return PhoneHost.open(phone.getPackageManager().getLaunchIntentForPackage(phone.getPackageName()));
    }

    @Test
    public void start() throws Exception {
        Activity screen = launch();
        System.out.println(screen.getString(R.string.app_name) + " (" + screen.getLocalClassName() + ")");
        ViewGroup buttons = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++)
            System.out.println("  [ " + ((TextView) buttons.getChildAt(i)).getText() + " ]");
    }
}
