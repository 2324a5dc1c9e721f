/*
 * Drives MonitorActivity end to end: a sensor is paired or found by a scan, picked through
 * DeviceList, and connected over Robolectric's RFCOMM socket. Text lines are then written into
 * that socket's input as the sensor's output. BluetoothSPP's link thread reads them and posts to
 * the main looper, so every check goes through await(), which pumps the looper until the screen, a
 * toast or the log file shows the expected result. Other tests cover a failed and a lost link,
 * logging under various settings, GPS speed and distance, and the toolbar menu.
 */
package app.fentelix.gcfleetassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MonitorTest extends PhoneHost {
    /**
     * Ends in CR LF. BluetoothSPP cuts each line at the LF and keeps the CR, which is why the
     * raw-log check compares this string trimmed.
     */
    static final String V2_READING = "D3,25.40V,-,2.5A,4.10AH,12/18/2026,10:15:00,98.00WH,1.05AH\r\n";

    MonitorActivity monitor;

    /**
     * Stores the screen in monitor, which pick() and text() read, so it must run before them.
     */
    MonitorActivity openMonitor() throws Exception {
        return monitor = (MonitorActivity) fromLauncher(R.id.btnMonitor);
    }

    /**
     * Monitor > Connect > DeviceList > pick the row of this address.
     */
    void pick(String address) throws Exception {
        // The click starts DeviceList for a result. openForResult only peeks at that request,
        // which leaves it queued for answer() to take.
        monitor.findViewById(R.id.btnConnect).performClick();
        DeviceList list = (DeviceList) openForResult(monitor);
        pickRow(list, address);
        answer(monitor, list);
    }

    static void pickRow(DeviceList list, String address) {
        // Each row is "name\naddress", so matching the end of the row finds the address. If no row
        // matches, nothing is clicked and the picker answers RESULT_CANCELED.
        ListView rows = (ListView) list.findViewById(R.id.list_devices);
        for (int i = 0; i < rows.getCount(); i++)
            if (((String) rows.getItemAtPosition(i)).endsWith(address))
                shadowOf(rows).performItemClick(i);
    }

    /**
     * The socket that Robolectric gives for the sensor; the app opens the same one.
     */
    BluetoothSocket socket() throws IOException {
        // The UUID must equal BluetoothSPP's UUID_SPP; with another one this would not be the
        // socket that the app connects and reads.
        return adapter.getRemoteDevice(SENSOR_1)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    void feed(String line) throws IOException {
        // BluetoothSPP hands on one message per LF, so each fed string ending in "\r\n" gives
        // exactly one message.
        shadowOf(socket()).getInputStreamFeeder().write(line.getBytes(StandardCharsets.US_ASCII));
    }

    MonitorActivity connected(String address) throws Exception {
        // Listing the address under "Cart 7" makes the app take the name from the sensors file
        // rather than from Bluetooth.
        writeSensorsFile("Cart 7," + address);
        paired(address, "HC-05");
        openMonitor();
        pick(address);
        // A toast ending in the file's name and the address shows that onDeviceConnected has run
        // on the main thread.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("to Cart 7\n" + address));
        return monitor;
    }

    File todaysLog() {
        // Names the file after the phone's address without colons (PHONE_ADDRESS 00:11:22:AA:BB:CC
        // gives 001122AABBCC) and today's date as MMddyyyy.
        return new File(appDir, "GCMonLog-001122AABBCC-" + new SimpleDateFormat("MMddyyyy").format(new Date()) + ".csv");
    }

    static int count(File log) {
        // A log that has not been written yet fails to read and counts as 0, so await can poll
        // before the first write.
        try {
            return lines(log).size();
        } catch (Exception missing) {
            return 0;
        }
    }

    String text(int id) {
        return ((TextView) monitor.findViewById(id)).getText().toString();
    }

    @Test
    public void connectsToAScannedSensorByItsFileNameAndDisconnects() throws Exception {
        writeSensorsFile("Cart 7," + SENSOR_1);
        BluetoothDevice sensor = device(SENSOR_1, "HC-05");
        openMonitor();
        monitor.findViewById(R.id.btnConnect).performClick();
        DeviceList list = (DeviceList) openForResult(monitor);
        // Scans instead of using a bonded device. The found broadcast adds the sensor's row, and
        // the finished broadcast re-enables the scan button.
        list.findViewById(R.id.button_scan).performClick();
        assertTrue(adapter.isDiscovering());
        broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, sensor));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        pickRow(list, SENSOR_1);
        answer(monitor, list);

        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("to Cart 7\n" + SENSOR_1));
        Button connect = (Button) monitor.findViewById(R.id.btnConnect);
        assertEquals("Disconnect", connect.getText().toString());
        assertTrue(socket().isConnected());
        // Disconnect closes the socket this test shares with the app, which the last assertion
        // sees.
        connect.performClick();
        assertEquals("Connect", connect.getText().toString());
        assertFalse(socket().isConnected());
    }

    @Test
    public void aFailedConnectionIsReported() throws Exception {
        paired(SENSOR_1, "HC-05");
        openMonitor();
        // The exception makes linkSocket.connect() throw, so link() disconnects and posts
        // onDeviceConnectionFailed.
        shadowOf(socket()).setConnectException(new IOException("no answer"));
        socket().close();       // Robolectric's socket refuses to connect once closed
        pick(SENSOR_1);
        await(() -> "Unable to connect".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Connect", text(R.id.btnConnect));
    }

    @Test
    public void anUnlistedSensorIsNamedByBluetoothAndALostLinkIsReported() throws Exception {
        // With no sensors file, the name in the toast falls back to the Bluetooth name "HC-05".
        paired(SENSOR_1, "HC-05");
        openMonitor();
        pick(SENSOR_1);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).endsWith("to HC-05\n" + SENSOR_1));
        // Closing the feeder ends the socket's input stream, so the read loop stops. The socket
        // was not cleared by disconnect(), so link() reports onDeviceDisconnected.
        shadowOf(socket()).getInputStreamFeeder().close();
        await(() -> "Connection lost".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Reconnect", text(R.id.btnConnect));
        assertEquals("   Disconnected", text(R.id.textBattLevel));
    }

    @Test
    public void readingsShowVoltsAmpsSystemVoltageAndBatteryLevel() throws Exception {
        connected(SENSOR_1);
        feed("D3,25.4OV,-,2.5A,4.10AH,12/18/2026,10:15:00,98.00WH,1.05AH\r\n");   // garbled
        // The garbled line comes first, so the 90% that the next check waits for must come from
        // V2_READING.
        feed(V2_READING);
        await(() -> text(R.id.textBattLevel).equals("  Battery: 90%   "));
        assertEquals(Color.GREEN, ((ColorDrawable) monitor.findViewById(R.id.textBattLevel).getBackground()).getColor());

        // A static long reached by reflection; setLong with a null target works only because the
        // field is static. Zeroing it lets the 23.00 V reading move the level from 90% to 50%.
        Field batteryTimer = MonitorActivity.class.getDeclaredField("batteryLevelStartTime");
        batteryTimer.setAccessible(true);
        batteryTimer.setLong(null, 0);      // as if two minutes had passed
        feed("D3,23.00V,-,2.5A,4.20AH,12/18/2026,10:15:01,99.00WH,1.10AH\r\n");
        await(() -> text(R.id.textBattLevel).equals("  Battery: 50%   "));

        Thread.sleep(2100);     // the screen repaints at most every two seconds
        // A space-separated line with a "D2" prefix. The assertions expect its current and its
        // second amp-hour value shown negated.
        feed("D2 24.80V - 2.5A - 1.20AH 01:02:03 96.00WH - 0.50AH\r\n");
        await(() -> text(R.id.textState).contains("24.80"));
        assertEquals("  24.80 Volts\n   -2.5 Amps\n  -0.50 rev AHrs", text(R.id.textState));
        assertEquals("24 Volt System Detected\nUse Settings to change", text(R.id.textSysVolt));
        assertEquals("Cart 7\n" + SENSOR_1, text(R.id.textNameAddr));

        Thread.sleep(2100);
        // Zero volts makes the screen report lost measurement data instead of values.
        feed("D3,0.00V,0.0A,0.00AH,12/18/2026,10:15:04,0.00WH,0.00AH\r\n");
        await(() -> text(R.id.textState).contains("Lost"));
        assertEquals("   Measurement Data\n   was Lost.\n   Voltage is zero", text(R.id.textState));
    }

    @Test
    public void readingsAreLoggedOnConnectingAndEveryInterval() throws Exception {
        // A one-second interval with raw logging on. The first reading gives the header plus one
        // line (count 2); after more than a second, the second reading adds a third line.
        setting(SettingsActivity.KEY_PREF_LOG_UPDATE_INTERVAL, 1);
        setting(SettingsActivity.KEY_PREF_LOG_RAW_DATA, true);
        connected(SENSOR_3);
        File log = todaysLog();
        feed(V2_READING);
        await(() -> count(log) == 2);
        Thread.sleep(1100);
        feed(V2_READING);
        await(() -> count(log) == 3);

        List<String> lines = lines(log);
        assertEquals("DeviceName,DeviceAddr,SystemVoltage,HowDetermined,BatteryType,Date,Time,Speed(MPH),"
                + "Distance(Yds),Voltage,AvgCurrent,InstantCurrent,WattHours,AmpHours,AmpHours2", lines.get(0));
        assertEquals(3, lines.size());
        String[] fields = lines.get(1).split(",");
        // Per the header, fields 0 to 4 are name, address, system voltage, how it was determined
        // and battery type.
        assertEquals("Cart 7," + SENSOR_3 + ",24,Auto-detected,Generic FLA",
                String.join(",", List.of(fields).subList(0, 5)));
        // Fields 9 to 14 run from Voltage to AmpHours2; AvgCurrent shows one decimal and
        // InstantCurrent two.
        assertEquals("25.40,-2.5,-2.50,98.00,4.10,1.05", String.join(",", List.of(fields).subList(9, 15)));
        List<String> raw = lines(new File(appDir, "rawlogdata.txt"));
        assertEquals(2, raw.size());
        assertEquals(V2_READING.trim(), raw.get(1));    // the first follows the version before it
    }

    @Test
    public void systemVoltageAndCurrentDirectionFromSettingsTakeEffect() throws Exception {
        // A system voltage set in Settings is logged with "Settings" as how it was determined.
        // With reverse flow on, 2.0 A and 1.00 AH are logged as -2.0 and -1.00, and the screen
        // shows Charging in blue.
        setting(SettingsActivity.KEY_PREF_SYSTEM_VOLTAGE, 12);
        setting(SettingsActivity.KEY_PREF_REVERSE_CURRENT_FLOW, true);
        connected(SENSOR_4);
        feed("D3,13.50V,2.0A,1.00AH,12/18/2026,10:15:00,10.00WH,1.00AH\r\n");
        await(() -> text(R.id.textBattLevel).equals("  Battery: Charging   "));
        assertEquals(Color.BLUE, ((ColorDrawable) monitor.findViewById(R.id.textBattLevel).getBackground()).getColor());
        String[] fields = lines(todaysLog()).get(1).split(",");
        assertEquals(List.of("12", "Settings", "13.50", "-2.0", "-1.00"),
                List.of(fields[2], fields[3], fields[9], fields[10], fields[13]));
    }

    @Test
    public void zeroCurrentIsLoggedOnceWhenSuppressionIsOn() throws Exception {
        setting(SettingsActivity.KEY_PREF_LOG_UPDATE_INTERVAL, 1);
        setting(SettingsActivity.KEY_PREF_SUPPRESS_LOGGING, true);
        connected(SENSOR_2);
        File log = todaysLog();
        String idle = "D3,12.60V,0.0A,1.00AH,12/18/2026,10:15:00,10.00WH,1.00AH\r\n";
        // Two readings at 0.0 A, then one at 3.0 A. With suppression on, the test expects three
        // lines in all, the last being the reading with current flowing.
        for (String reading : new String[]{idle, idle, idle.replace("0.0A", "3.0A")}) {
            feed(reading);
            // Waiting past the one-second interval and idling the looper puts each reading in a
            // new logging interval.
            Thread.sleep(1100);
            idle();
        }
        await(() -> count(log) == 3);
        assertEquals("2.1", lines(log).get(2).split(",")[10]);     // the line of the current that flows
    }

    @Test
    public void gpsFixesShowSpeedAndDistanceAndResetClearsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openMonitor();
        LocationManager gps = (LocationManager) monitor.getSystemService(Context.LOCATION_SERVICE);
        fix(gps, 40.0);
        // The first reset starts the distance at the 40.0 fix, so the 40.001 fix measures only the
        // step between the two.
        monitor.findViewById(R.id.btnResetDistance).performClick();
        fix(gps, 40.001);
        float[] meters = new float[1];
        Location.distanceBetween(40.0, -75.0, 40.001, -75.0, meters);
        // The fix speed of 10 m/s is about 22.37 mph, shown as 22.4. Distance is meters divided by
        // 0.9144 and truncated to whole yards.
        assertEquals("  Speed:   22.4 MPH", text(R.id.textSpeed));
        assertEquals("  Dist:    " + (long) (meters[0] / 0.9144f) + " Yds", text(R.id.textDistance));

        // A reset followed by a fix at the same place leaves 0 yards.
        monitor.findViewById(R.id.btnResetDistance).performClick();
        fix(gps, 40.001);
        assertEquals("  Dist:    0 Yds", text(R.id.textDistance));
    }

    static void fix(LocationManager gps, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(-75.0);
        location.setSpeed(10f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));     // past the update interval
        // Stamped after the three-second idle, so each fix is newer than the last by at least
        // that.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gps).simulateLocation(location);
        idle();
    }

    @Test
    public void menuOpensSettingsWithDefaultsWrittenAndAbout() throws Exception {
        openMonitor();
        Toolbar toolbar = (Toolbar) monitor.findViewById(R.id.monActivityToolbar);
        idle();
        toolbar.getMenu().performIdentifierAction(R.id.action_settings, 0);
        open(shadowOf(monitor).getNextStartedActivity());
        // Opening Settings writes the defaults. List values come back as strings and switches as
        // booleans.
        Map<String, ?> written = PreferenceManager.getDefaultSharedPreferences(monitor).getAll();
        assertEquals("0", written.get(SettingsActivity.KEY_PREF_SYSTEM_VOLTAGE));
        assertEquals("Generic FLA", written.get(SettingsActivity.KEY_PREF_BATTERY_TYPE));
        assertEquals("300", written.get(SettingsActivity.KEY_PREF_LOG_UPDATE_INTERVAL));
        assertEquals("7", written.get(SettingsActivity.KEY_PREF_OLD_LOG_REMOVAL));
        assertEquals(true, written.get(SettingsActivity.KEY_PREF_FIX_SENSOR_FILE));
        for (String off : new String[]{SettingsActivity.KEY_PREF_REVERSE_CURRENT_FLOW, SettingsActivity.KEY_PREF_LOG_RAW_DATA,
                SettingsActivity.KEY_PREF_SUPPRESS_LOGGING, SettingsActivity.KEY_PREF_MANUAL_PIN})
            assertEquals(off, false, written.get(off));

        toolbar.getMenu().performIdentifierAction(R.id.action_about, 0);
        AlertDialog about = dialog();
        assertEquals("GC Fleet Assistant", title(about));
        assertTrue(message(about).endsWith("Version 1.0"));
    }
}
