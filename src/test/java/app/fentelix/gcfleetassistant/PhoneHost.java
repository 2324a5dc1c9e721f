/*
 * Base for the Robolectric tests. Before each test it mounts external storage, switches the shadow
 * adapter on with a fixed phone address, and points appDir at the GCFleetAsst folder, where the
 * sensors file and logs are kept. Helpers set preferences, pair devices, write and read files,
 * start screens from the launcher or for a result, and drive the main looper. BluetoothSPP works
 * on its own thread and posts back to the main thread, so tests must pump the looper with idle()
 * or await() before checking anything it posts.
 */
package app.fentelix.gcfleetassistant;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone around the app: mounted storage, Bluetooth switched on, the sensors file, the
 * user's taps on launcher buttons, and the screens that the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneHost {
    static final String SENSOR_1 = "00:11:22:33:44:01";
    static final String SENSOR_2 = "00:11:22:33:44:02";
    static final String SENSOR_3 = "00:11:22:33:44:03";
    static final String SENSOR_4 = "00:11:22:33:44:04";
    /**
     * With its colons removed, this address appears in the log file name that MonitorTest expects.
     */
    static final String PHONE_ADDRESS = "00:11:22:AA:BB:CC";

    BluetoothAdapter adapter;
    File appDir;

    @Before
    public void setUpPhone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress(PHONE_ADDRESS);
        appDir = new File(Environment.getExternalStorageDirectory(), "GCFleetAsst");
    }

    File sensorsFile() {
        return new File(appDir, "sensors.csv");
    }

    File writeSensorsFile(String... lines) throws Exception {
        return write(sensorsFile(), lines);
    }

    static File write(File file, String... lines) throws Exception {
        file.getParentFile().mkdirs();
        // No lines give an empty file. Otherwise the lines are joined with LF and end with one,
        // e.g. ("a", "b") gives "a\nb\n".
        String text = lines.length == 0 ? "" : String.join("\n", lines) + "\n";
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * Non-boolean values are stored as strings, e.g. an interval of 1 as "1". A boolean argument
     * picks the overload below instead, because that overload needs no boxing.
     */
    static void setting(String key, Object value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(key, String.valueOf(value)).commit();
    }

    static void setting(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(key, value).commit();
    }

    /**
     * A device that the phone has paired with, under its Bluetooth name.
     */
    BluetoothDevice paired(String address, String name, BluetoothDevice... others) {
        BluetoothDevice device = device(address, name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);      // so that the bond can be removed
        // setBondedDevices replaces the whole set, so devices paired earlier must be passed in
        // others to stay listed.
        HashSet<BluetoothDevice> bonded = new HashSet<>(Arrays.asList(others));
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        return device;
    }

    BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Taps one of the launcher's buttons and opens the screen that it starts.
     */
    Activity fromLauncher(int buttonId) throws Exception {
        Activity launcher = StartApp.launch();
        launcher.findViewById(buttonId).performClick();
        // getNextStartedActivity removes the intent from the queue, so each call opens the next
        // started screen in turn.
        return open(shadowOf(launcher).getNextStartedActivity());
    }

    static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the screen through creation to visible, so its layout and the listeners
        // set up in onCreate are in place.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Opens the screen that caller started for a result; answer() hands its result back.
     */
    static Activity openForResult(Activity caller) throws Exception {
        // Peeks without removing, so the request stays queued for answer(), which takes it with
        // getNextStartedActivityForResult.
        ShadowActivity.IntentForResult started = shadowOf(caller).peekNextStartedActivityForResult();
        return open(started.intent);
    }

    static void answer(Activity caller, Activity picker) {
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        // Delivers the picker's result code and data to the caller, then idles so that whatever
        // the caller posts in response runs.
        shadowOf(caller).receiveResult(started.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        idle();
    }

    static void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until what the app's other threads posted makes the condition true.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 polls 10 ms apart, about five seconds. The looper is idled between polls so
        // that runnables posted by the link thread run; the final assertTrue fails the test if the
        // condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static AlertDialog dialog() {
        // The most recently shown dialog, e.g. the About dialog that the menu opens.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String title(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getTitle());
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }
}
