/*
 * Shows and logs live readings from a Bluetooth battery sensor, together with GPS speed and
 * distance. onCreate reads the settings, which pick the pack voltage and a table of per-cell
 * state-of-charge voltages. Each text line from the sensor goes through onDataReceived, which
 * parses it into the static fields that every monData instance shares. Separate timers then
 * refresh the screen every 2 seconds, append a CSV row every LOG_UPDATE_INTERVAL seconds and
 * recompute the battery level every 120 seconds. The GPS listener adds travelled meters to a
 * per-sensor total in the same shared record. Each new connection sets firstTime, so the next
 * packet triggers voltage detection, an immediate log row and a battery reading before the timed
 * path takes over.
 */
package app.fentelix.gcfleetassistant;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Most tuning and timing state is static, so it lasts for the whole process rather than for one
 * activity instance. onCreate writes it from preferences, and onDeviceConnected writes part of it
 * again, before the sensor callbacks read it.
 */
public class MonitorActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST = 743;
    /**
     * Seconds between periodic CSV rows. It is multiplied by 1000 and compared with millisecond
     * timestamps, so 300 means one row per 300000 ms. It is set from pref_logUpdateInterval in
     * onCreate and again at each connection.
     */
    private static volatile int LOG_UPDATE_INTERVAL = 300;          // defaults to 5 minutes
    /**
     * Passed as the minimum time to requestLocationUpdates with a minimum distance of 0, so fixes
     * are throttled only by time, not by movement.
     */
    private static final long LOCATION_UPDATE_INTERVAL = 2000;       // 2 Seconds
    /**
     * Compared with displayStartTime in onDataReceived; packets arriving inside this window skip
     * the screen refresh and only feed the averaged current.
     */
    private static final long DISPLAY_UPDATE_INTERVAL = 2000;       // display update in Ms
    /**
     * Seconds between periodic battery-level recomputations, multiplied by 1000 like the log
     * interval before it is compared with millisecond times.
     */
    private static final long BATTERY_LEVEL_AVERAGING_INTERVAL = 120;   // in seconds
    /**
     * Parsed from pref_oldLogRemoval in onCreate.
     */
    public static int OLD_LOG_REMOVAL = 7;                   // defaults to 7 days
    /**
     * Checked in onDataReceived before any parsing, so a raw line is written even when parsing
     * that line later fails.
     */
    private static boolean LOG_RAW_DATA = false;            // if true, logs every reading to raw log file
    /**
     * Row of batteryTypes chosen from pref_batteryType. The four strings matched in onCreate give
     * rows 0 to 3, and any other string falls back to 0.
     */
    private static int BATTERY_TYPE_INDEX = 0;
    /**
     * Pack voltage from pref_systemVoltage. 0 means the voltage is auto-detected from the first
     * reading of each connection by detectSystemVoltage.
     */
    private static int SYSTEM_VOLTAGE = 0;
    /**
     * When set, parseMonitorData flips the sign of the instantaneous amps, AmpHours1 and AmpHours2
     * after any '-' token is applied. The charging tests, amps below -0.1 or -0.5, then see the
     * opposite direction.
     */
    private static boolean REVERSE_CURRENT_FLOW = false;
    /**
     * Turns on the once-per-period logging rule in writeLogFile while the averaged current stays
     * strictly between -0.1 and 0.1 A.
     */
    private static boolean SUPPRESS_LOG_WHEN_ZERO_CURRENT = false;
    /**
     * True after writeLogFile has written its single row for a near-zero-current period. It is
     * cleared on the first packet of each connection and when the current moves out of that band.
     */
    private static boolean suppressLogging = false;
    /**
     * Millisecond time of the packet being handled, refreshed at the top of onDataReceived. The
     * three start times below begin equal to it at class load, so the first timers are measured
     * from that moment.
     */
    private static long currentTime = System.currentTimeMillis();
    private static long displayStartTime = currentTime;
    private static long logStartTime = currentTime;
    /**
     * Never reset on connection, so the 120-second battery timer keeps its phase across
     * reconnects.
     */
    private static long batteryLevelStartTime = currentTime;
    /**
     * Subdirectory under the external storage root; both log writers create it when it is missing.
     */
    private static String LOG_FILE_DIR = "GCFleetAsst";                 // directory storing logfiles
    public static String LOG_FILE_NAME = "GCMonLog-";               // files are <prefix><adapter address>-<date>.csv
    public static String RAW_LOG_FILE_NAME = "rawlogdata.txt";      // logfile name for raw data
    /**
     * Written by parseMonitorData from the packet tag, D2 giving V1 and D3 giving V2.
     * writeRawLogFile reads the value left by the previous parse, because raw logging runs before
     * parsing.
     */
    private static String sensorVersion = "V1";                     // sensor_version can be "V1" or "V2"
    /**
     * Cleared only after the first packet is fully handled. parseMonitorData and writeLogFile also
     * read it, to seed the averaged current and to toast the result of the first row.
     */
    private static boolean firstTime = true;                        // set to true upon connection to a  sensor

    /**
     * Set from settings in onCreate and onDeviceConnected, or by detectSystemVoltage.
     * calculateBatteryLevel switches on it, and both e42Volt and e56Volt end up as 'Unknown'
     * there.
     */
    public enum SysVoltType { e12Volt, e24Volt, e36Volt, e42Volt, e48Volt, e56Volt, e72Volt, unknown };

    /**
     * Background colour for the 20% and 30% levels.
     */
    private static final int ORANGE = Color.rgb(255, 165, 0);

    /**
     * Count of 2-volt cells for each nominal pack voltage, e.g. 36 / 2 = 18. Every per-cell
     * voltage below is multiplied by these to get pack-level thresholds.
     */
    private static int cellsFor12Volts = 6;
    private static int cellsFor24Volts = 12;
    private static int cellsFor36Volts = 18;
    private static int cellsFor42Volts = 21;
    private static int cellsFor48Volts = 24;
    private static int cellsFor72Volts = 36;

    /**
     * Shared static default; onCreate replaces it from pref_systemVoltage before any reading
     * arrives.
     */
    public static SysVoltType sysVoltType = SysVoltType.e12Volt;

    /**
     * Text for the SystemVoltage and HowDetermined CSV columns and for the system-voltage label,
     * fixed on the first packet of each connection.
     */
    private String sSystemVoltage = "";
    private String sHowSystemVoltageDetermined = "";
    /**
     * Battery type string exactly as stored in preferences; it is written unchanged into the
     * BatteryType column.
     */
    private String sSystemBatteryType = "";
    /**
     * Level currently shown. Each 2-second refresh compares it with a fresh calculation, so a
     * switch between 'Charging' and a percentage appears without waiting for the 120-second timer.
     */
    private String batteryLevel = "";

    /**
     * Per-cell top of the charging window, e.g. 6 × 2.583 = 15.498 V for a 12-volt pack.
     */
    private final float maxChargeVoltage = (float) 2.583; // fully charged cell Voltage
    /**
     * Per-cell minimum for reporting 'Charging', e.g. 6 × 2.17 = 13.02 V for 12 volts and 12 ×
     * 2.17 = 26.04 V for 24 volts.
     */
    private final float minChargeVoltage = (float) 2.17;  // cell Voltage with charging source still applied
    /**
     * Each table holds 11 per-cell voltages, at 100%, 90% and so on down to 0%. A NaN entry at 10%
     * or 0% is replaced in onCreate by 1.89 or 1.75.
     */
    private final float[] trojanFLA = new float[]{
            (float) 2.122, (float) 2.103, (float) 2.083, (float) 2.062, (float) 2.04, (float) 2.017, (float) 1.993, (float) 1.969, (float) 1.943, (float) 1.918, Float.NaN
    };
    private final float[] trojanAGM = new float[]{
            (float) 2.14, (float) 2.12, (float) 2.10, (float) 2.08, (float) 2.06, (float) 2.04, (float) 2.02, (float) 2.00, (float) 1.98, (float) 1.96, (float) 1.94
    };
    private final float[] trojanGel = new float[]{
            (float) 2.14, (float) 2.13, (float) 2.12, (float) 2.10, (float) 2.08, (float) 2.06, (float) 2.04, (float) 2.01, (float) 1.99, (float) 1.98, (float) 1.97
    };
    private final float[] genericFLA = new float[]{
            (float) 2.12, (float) 2.08, (float) 2.07, (float) 2.05, (float) 2.03, (float) 2.01, (float) 1.98, (float) 1.96, (float) 1.93, (float) 1.89, (float) 1.75
    };
    private final float[] altGeneric1FLA = new float[]{
            (float) 2.121, (float) 2.103, (float) 2.083, (float) 2.061, (float) 2.040, (float) 2.017, (float) 1.993, (float) 1.968, (float) 1.943, (float) 1.918, Float.NaN
    };
    private final float[] altGeneric2FLA = new float[]{
            (float) 2.150, (float) 2.140, (float) 2.130, (float) 2.120, (float) 2.102, (float) 2.085, (float) 2.065, (float) 2.043, (float) 2.017, Float.NaN, Float.NaN
    };
    /**
     * Indexed by BATTERY_TYPE_INDEX; onCreate copies the chosen row into the f...SOCVoltage
     * fields.
     */
    private final float[][] batteryTypes = new float[][]{ genericFLA, trojanFLA, trojanAGM, trojanGel, genericFLA, altGeneric2FLA };
    /**
     * Per-cell state-of-charge thresholds copied from the selected table. They stay NaN until
     * onCreate fills them.
     */
    private float f100SOCVoltage = Float.NaN;
    private float f90SOCVoltage = Float.NaN;
    private float f80SOCVoltage = Float.NaN;
    private float f70SOCVoltage = Float.NaN;
    private float f60SOCVoltage = Float.NaN;
    private float f50SOCVoltage = Float.NaN;
    private float f40SOCVoltage = Float.NaN;
    private float f30SOCVoltage = Float.NaN;
    private float f20SOCVoltage = Float.NaN;
    /**
     * Defaults for the two lowest levels; onCreate resets them to these same values when the table
     * entry is NaN.
     */
    private float f10SOCVoltage = (float) 1.89;
    private float zeroSOCVoltage = (float) 1.75;
    /**
     * Top of the charging window for each pack size: 15.498, 30.996, 46.494, 61.992 and 92.988 V.
     */
    private final float max12volt = cellsFor12Volts * maxChargeVoltage;
    private final float max24volt = cellsFor24Volts * maxChargeVoltage;
    private final float max36volt = cellsFor36Volts * maxChargeVoltage;
    private final float max48volt = cellsFor48Volts * maxChargeVoltage;
    private final float max72volt = cellsFor72Volts * maxChargeVoltage;
    /**
     * Minimum voltages for 'Charging': 13.02, 26.04, 39.06, 52.08 and 78.12 V.
     */
    private final float minCharge12volt = cellsFor12Volts * minChargeVoltage;
    private final float minCharge24volt = cellsFor24Volts * minChargeVoltage;
    private final float minCharge36volt = cellsFor36Volts * minChargeVoltage;
    private final float minCharge48volt = cellsFor48Volts * minChargeVoltage;
    private final float minCharge72volt = cellsFor72Volts * minChargeVoltage;
    /**
     * Resting window for each pack, filled in onCreate: full is 5% above the 100% cell voltage,
     * empty is the 0% cell voltage. For Generic FLA at 12 V that gives 2.12 × 1.05 × 6 = 13.356
     * and 1.75 × 6 = 10.5.
     */
    private float full12volt = Float.NaN, empty12volt = Float.NaN;
    private float full24volt = Float.NaN, empty24volt = Float.NaN;
    private float full36volt = Float.NaN, empty36volt = Float.NaN;
    private float full48volt = Float.NaN, empty48volt = Float.NaN;
    private float full72volt = Float.NaN, empty72volt = Float.NaN;

    /**
     * Created in onCreate; its data and connection callbacks drive all sensor handling.
     */
    private BluetoothSPP bt = null;
    /**
     * Name-address table filled from the Sensors file and handed to BluetoothSPP.
     */
    private NameAddressMap naMap = null;
    private SensorsFile sensorsFile = null;
    /**
     * Display fields, written from both the Bluetooth callbacks and the GPS listener.
     */
    TextView textBattLevel, textNameAddr, textSysVolt, textSpeed, textDistance, textState;
    private LocationManager locationManager;
    /**
     * Always the GPS provider; it is used for updates, the last known fix and the permission path.
     */
    private String locationProvider;
    private LocationListener locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor);

        // The toolbar becomes the action bar, so the menu from onCreateOptionsMenu appears in it.
        Toolbar monActivityToolbar = (Toolbar) findViewById(R.id.monActivityToolbar);
        setSupportActionBar(monActivityToolbar);
        getSupportActionBar().setLogo(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Numeric settings are stored as strings and parsed with Integer.parseInt; flags are
        // stored as booleans.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        String systemVoltage = sharedPref.getString("pref_systemVoltage", "0");
        Log.v("onCreate", "System Voltage from settings is " + systemVoltage );
        SYSTEM_VOLTAGE = Integer.parseInt(systemVoltage);
        // 0 means auto-detect. A value outside the listed sizes, e.g. 30, also gives unknown and
        // stays unknown, because detectSystemVoltage only runs when SYSTEM_VOLTAGE is 0.
        if ( SYSTEM_VOLTAGE == 0 )
            sysVoltType = SysVoltType.unknown;
        else if (SYSTEM_VOLTAGE == 12 )
            sysVoltType = SysVoltType.e12Volt;
        else if ( SYSTEM_VOLTAGE == 24 )
            sysVoltType = SysVoltType.e24Volt;
        else if ( SYSTEM_VOLTAGE == 36 )
            sysVoltType = SysVoltType.e36Volt;
        else if ( SYSTEM_VOLTAGE == 42 )
            sysVoltType = SysVoltType.e42Volt;
        else if ( SYSTEM_VOLTAGE == 48 )
            sysVoltType = SysVoltType.e48Volt;
        else if ( SYSTEM_VOLTAGE == 56 )
            sysVoltType = SysVoltType.e56Volt;
        else if ( SYSTEM_VOLTAGE == 72 )
            sysVoltType = SysVoltType.e72Volt;
        else
            sysVoltType = SysVoltType.unknown;

        // Defaults to "Generic FLA" when unset. The matching below is exact and case-sensitive.
        sSystemBatteryType = sharedPref.getString("pref_batteryType", "Generic FLA");
        Log.v("onCreate", "Vendor Battery Type  is " + sSystemBatteryType );
        if ( sSystemBatteryType.equals("Generic FLA")) {
            BATTERY_TYPE_INDEX = 0;
        } else if ( sSystemBatteryType.equals("Trojan FLA")) {
            BATTERY_TYPE_INDEX = 1;
        } else if ( sSystemBatteryType.equals("Trojan AGM")) {
            BATTERY_TYPE_INDEX = 2;
        } else if ( sSystemBatteryType.equals("Trojan Gel")) {
            BATTERY_TYPE_INDEX = 3;
        } else {
            Log.w("onCreate", "no match for Vendor Battery Type, setting to Generic FLA" );
            BATTERY_TYPE_INDEX = 0;
        }

        // Copies the 11 thresholds from index 0 (100%) down to index 10 (0%).
        // calculateBatteryLevel compares against them from the top down.
        f100SOCVoltage = batteryTypes[BATTERY_TYPE_INDEX][0];
        f90SOCVoltage = batteryTypes[BATTERY_TYPE_INDEX][1];
        f80SOCVoltage = batteryTypes[BATTERY_TYPE_INDEX][2];
        f70SOCVoltage = batteryTypes[BATTERY_TYPE_INDEX][3];
        f60SOCVoltage = batteryTypes[BATTERY_TYPE_INDEX][4];
        f50SOCVoltage = batteryTypes[BATTERY_TYPE_INDEX][5];
        f40SOCVoltage = batteryTypes[BATTERY_TYPE_INDEX][6];
        f30SOCVoltage = batteryTypes[BATTERY_TYPE_INDEX][7];
        f20SOCVoltage = batteryTypes[BATTERY_TYPE_INDEX][8];
        f10SOCVoltage = batteryTypes[BATTERY_TYPE_INDEX][9];
        // A table without a 10% entry gets 1.89 V per cell, so the 10% step still has a threshold.
        if ( Float.isNaN(f10SOCVoltage)) {
            f10SOCVoltage = (float) 1.89;
            Log.v("SOC setpoints", "f10SOCVoltage is a NaN");
        }
        zeroSOCVoltage = batteryTypes[BATTERY_TYPE_INDEX][10];
        // Same fallback for 0%; the row-1 table has NaN here and gets 1.75.
        if ( Float.isNaN(zeroSOCVoltage)) {
            zeroSOCVoltage = (float) 1.75;
            Log.v("SOC setpoints", "zeroSOCVoltage is a NaN");
        }
        // Computed after the thresholds are final, because full uses the 100% entry and empty uses
        // the possibly replaced 0% entry. Generic FLA at 24 V gives 2.12 × 1.05 × 12 = 26.712 and
        // 1.75 × 12 = 21.0.
        full12volt = f100SOCVoltage * (float) 1.05 * cellsFor12Volts;
        empty12volt = zeroSOCVoltage * cellsFor12Volts;
        full24volt = f100SOCVoltage * (float) 1.05 * cellsFor24Volts;
        empty24volt = zeroSOCVoltage * cellsFor24Volts;
        full36volt = f100SOCVoltage * (float) 1.05 * cellsFor36Volts;
        empty36volt = zeroSOCVoltage * cellsFor36Volts;
        full48volt = f100SOCVoltage * (float) 1.05 * cellsFor48Volts;
        empty48volt = zeroSOCVoltage * cellsFor48Volts;
        full72volt = f100SOCVoltage * (float) 1.05 * cellsFor72Volts;
        empty72volt = zeroSOCVoltage * cellsFor72Volts;

        // Log interval in seconds as text, default "300".
        String logUpdateInterval = sharedPref.getString("pref_logUpdateInterval", "300");
        Log.v("onCreate", "Log update interval is " + logUpdateInterval);
        LOG_UPDATE_INTERVAL = Integer.parseInt(logUpdateInterval);

        // Day count as text, default "7".
        String oldLogRemoval = sharedPref.getString("pref_oldLogRemoval", "7" );
        Log.v("onCreate", "Old Log Removal period is " + oldLogRemoval);
        OLD_LOG_REMOVAL = Integer.parseInt(oldLogRemoval);

        LOG_RAW_DATA = sharedPref.getBoolean("pref_logRawData", false );
        Log.v("onCreate", "Log Raw Data is " + String.valueOf(LOG_RAW_DATA));

        REVERSE_CURRENT_FLOW = sharedPref.getBoolean("pref_reverseCurrentSense", false );
        Log.v("onCreate", "Reverse Current flag is " + String.valueOf(REVERSE_CURRENT_FLOW));

        SUPPRESS_LOG_WHEN_ZERO_CURRENT = sharedPref.getBoolean("pref_suppressLogging", false );
        Log.v("onCreate", "Logging Suppression when zero volts is " + String.valueOf(SUPPRESS_LOG_WHEN_ZERO_CURRENT));

        // Keeps the screen on while this activity is in front, so readings stay visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The table is loaded before BluetoothSPP is built, because the constructor receives it.
        naMap = new NameAddressMap(this);
        sensorsFile = new SensorsFile(this);
        // A read failure only logs and goes on. A successful read that leaves the table empty
        // finishes the activity with a toast.
        if (!sensorsFile.readNameAddrFile(naMap)) // sets nameAddrMap from file 'Sensors'
            Log.v("onCreate", "Failed to Read Sensors file");
        else if (naMap.isEmpty()) {
            Log.v("onCreate", "Name-Address table is still empty after reading 'Sensors' file");
            Toast.makeText(getApplicationContext(), "Name-Address table is empty after reading 'Sensors' file", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Finishes with a toast when the device has no Bluetooth available.
        bt = new BluetoothSPP(this, naMap);
        if (!bt.isBluetoothAvailable()) {
            Toast.makeText(getApplicationContext(), "Bluetooth is not available", Toast.LENGTH_SHORT).show();
            finish();
        }

        textNameAddr = (TextView) findViewById(R.id.textNameAddr);
        textSysVolt = (TextView) findViewById(R.id.textSysVolt);
        textSpeed = (TextView) findViewById(R.id.textSpeed);
        textDistance = (TextView) findViewById(R.id.textDistance);
        textBattLevel = (TextView) findViewById(R.id.textBattLevel);
        textState = (TextView) findViewById(R.id.textState);

        // Define a listener that responds to location updates
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationProvider = LocationManager.GPS_PROVIDER;
        // Runs on each GPS fix. After the first real fix, it adds the distance from the stored
        // location to the current sensor's running total. Then it stores the new fix, and when no
        // sensor is connected it fills the speed and distance labels itself.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                Log.v("onLocationChanged()", location.toString());
                // monData fields are all static, so this instance reads and updates the same
                // record the Bluetooth callback uses.
                monData mData = new monData();

                // The stored location starts at latitude and longitude 0 from monData's static
                // block, so the first fix only stores a position and adds no distance. A fix with
                // either coordinate exactly 0 is handled the same way.
                if ( mData.getLocation().getLatitude() != 0 && mData.getLocation().getLongitude() != 0) {
                    float dist[] = new float[3];   // array to hold distance results
                    // distanceBetween writes meters into dist[0], e.g. two fixes 100 m apart add
                    // 100 to the total.
                    Location.distanceBetween(mData.getLocation().getLatitude(), mData.getLocation().getLongitude(),
                            location.getLatitude(), location.getLongitude(), dist);
                    // The total is keyed by the connected sensor's address, so each sensor keeps
                    // its own distance.
                    if (!mData.setDistance(mData.getDistance() + dist[0]))   {  // dist[1] is initial bearing, dist[2] final bearing
                        Log.w("onLocationChanged()", "adding distance to cumulativeMetersMaap failed");
                    }
                }
                // Stored even when no sensor is connected, so the next distance step and the
                // display path use the newest fix.
                mData.setLocation(location);

                // While a sensor is connected, the 2-second path in onDataReceived shows speed and
                // distance instead, so this branch only covers the screen without sensor data.
                if ( bt.getServiceState() != BluetoothState.STATE_CONNECTED) {
                    mData.setMphSpeed(calculateMphSpeed(location));

                    String mySpeed = "  Speed: " + String.format(Locale.ENGLISH, "  %.1f", mData.getMphSpeed()) + " MPH";
                    // Meters to yards by dividing by 0.9144 and truncating, e.g. 100 m gives 109
                    // Yds.
                    String myDistance = "  Dist: " + String.format(Locale.ENGLISH, "   %d",
                                                                   (long) (mData.getDistance() / (float) 0.9144)) + " Yds";   // meters to yards
                    String myState = "   Sensor Data\n   Unavailable";
                    String myBattLevel = "  Battery: Unknown";
                    textSpeed.setText(mySpeed);
                    textDistance.setText(myDistance);
                    textBattLevel.setText(myBattLevel);
                    textState.setText(myState);
                    textBattLevel.setBackgroundColor(Color.LTGRAY);
                }
            }
            // Status and provider changes are only logged; no state changes here.
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // can get status outof range, etc.. as integer
                Log.v("LocationManager", "onStatusChanged()");
            }

            public void onProviderEnabled(String provider) {
                Log.v("LocationManager", "onProviderEnabled()");
            }

            public void onProviderDisabled(String provider) {
                Log.v("LocationManager", "onProviderDisabled()");
            }
        };

        // From API 23 on, location and storage are runtime permissions. Updates start here only
        // when both are already granted; otherwise onRequestPermissionsResult starts them after
        // the user answers.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                                     PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                     PackageManager.PERMISSION_GRANTED) {
                Log.v("MonitorActivity", "ACCESS_FINE_LOCATION permission refused for OS version >= M");
                // Both permissions go in one request, and the result handler checks only the first
                // of them, location.
                requestPermissions( new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST);
            } else {
                Log.v("MonitorActivity", "ACCESS_FINE_LOCATION permission granted for OS version >= M");
                // The last known fix is only logged, not stored, so distance counting starts with
                // the first live fix.
                locationManager.requestLocationUpdates(locationProvider, LOCATION_UPDATE_INTERVAL, 0, locationListener);
                Location lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
                if ( lastKnownLocation == null )
                    Log.w("MonitorActivity", "Last Known Location is null");
                else
                    Log.v("MonitorActivity", "Last Known Location is " + lastKnownLocation.toString());
            }
        } else {
            // Before API 23 permissions are granted at install, so updates are requested directly.
            Log.v("MonitorActivity", "No Permission Checking to Request Location Update");
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_UPDATE_INTERVAL, 0, locationListener);
            Location lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
            if (lastKnownLocation == null)
                Log.w("MonitorActivity", "Last Known Location is null");
            else
                Log.v("MonitorActivity", "Last Known Location is " + lastKnownLocation.toString());
        }

        // Handles each text line from the sensor. The first packet after a connection takes the
        // setup branch. A later packet refreshes the screen if at least DISPLAY_UPDATE_INTERVAL ms
        // have passed, otherwise it only parses volts and current into the moving average. The log
        // and battery timers are then checked on every packet, whichever branch ran.
        bt.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            @Override
            public void onDataReceived(byte[] data, String message) {
                monData  mData =  new monData();
                // Stamped once per packet, so both timers below compare against the same moment.
                currentTime = System.currentTimeMillis();
                if ( LOG_RAW_DATA ) {
                    if (!writeRawLogFile(message)) {
                        Log.w("OnDataReceived()", "RawLogfile Writing failed");
                    }
                }
                // Setup on the first packet after a connection. It clears suppression so this
                // connection gets at least one log row, parses fully, fixes the system voltage,
                // writes a row and shows the battery level.
                if ( firstTime ) {
                    suppressLogging = false;
                    Log.v("onDataReceived()", " firstTime parsing");
                    // A full parse is needed before detection and logging. On a bad packet the
                    // method returns with firstTime still true, skipping the timers, so the next
                    // packet retries the setup.
                    if ( ! mData.parseMonitorData(message, false)) {// needed for device and system voltage
                        return;
                    }
                    // The settings value wins. 0 falls back to detection from the voltage and
                    // current just parsed.
                    if ( SYSTEM_VOLTAGE != 0 ) {
                        sSystemVoltage = String.valueOf(SYSTEM_VOLTAGE);
                        sHowSystemVoltageDetermined = "Settings";
                    }
                    else {
                        sSystemVoltage = detectSystemVoltage();
                        sHowSystemVoltageDetermined = "Auto-detected";
                    }
                    Log.v("OnDataReceived()", "First time updating log file");
                    // Written while firstTime is still true, so writeLogFile shows a success or
                    // failure toast for this row.
                    if (!writeLogFile()) {
                        Log.w("OnDataReceived()", "Logfile Writing failed");
                    }
                    batteryLevel = calculateBatteryLevel();
                    String myBattLevel = "  Battery: " + batteryLevel + "   ";
                    Log.v("onDataReceived", "First Time updating SOC indicators");
                    textBattLevel.setText(myBattLevel);
                    textBattLevel.setBackgroundColor(setBatteryColor(batteryLevel));
                    // Restarts the log timer, so the next periodic row comes a full
                    // LOG_UPDATE_INTERVAL after this one. firstTime is cleared last because
                    // parseMonitorData and writeLogFile read it above.
                    logStartTime = currentTime;
                    firstTime = false;
                } else if ( displayStartTime <= (System.currentTimeMillis() - DISPLAY_UPDATE_INTERVAL)) {
                    Log.v("onDataReceived()", "2000 milliSeconds Elapsed");
                    displayStartTime = currentTime;
                    String myNameAndAddr = "";
                    String sysVolt = "";
                    if ( SYSTEM_VOLTAGE != 0 ) {
                        sysVolt = sSystemVoltage + " Volt System determined from Settings Menu";
                    }
                    else  {
                        sysVolt = sSystemVoltage + " Volt System Detected\nUse Settings to change";
                    }

                    // A fresh full parse for the newest voltage, amp-hours and watt-hours. On
                    // failure the screen still shows whatever the static fields hold.
                    if ( ! mData.parseMonitorData(message, false)) {
                        Log.v("onDataReceived", "Full Parsing Failed");
                    }
                    // Here the indicator changes only when the reading switches between "Charging"
                    // and a percentage. The 120-second timer below recalculates it.
                    String currentBatteryLevel = calculateBatteryLevel();
                    // Example: '80%' shown and 'Charging' now updates at once, while '80%' to
                    // '70%' waits for the 120-second timer.
                    if (( currentBatteryLevel.equals("Charging") && batteryLevel.contains("%")) ||
                        ( currentBatteryLevel.contains("%") && batteryLevel.equals("Charging" )))  {
                        batteryLevel = currentBatteryLevel;
                        String myBattLevel = "  Battery: " + batteryLevel + "   ";
                        Log.v("onDataReceived", "Updating SOC indicators due to Mode Change");
                        textBattLevel.setText(myBattLevel);
                        textBattLevel.setBackgroundColor(setBatteryColor(batteryLevel));
                    }

                    String myState = "";
                    // A zero voltage, as left by clear() or monData's static block, shows the
                    // lost-data message and leaves the name field blank.
                    if ( mData.getVoltage() == 0 ) {
                        myState = "   Measurement Data\n   was Lost.\n   Voltage is zero";
                    } else {
                        myNameAndAddr = mData.getDeviceName() + "\n" + mData.getDeviceAddr();
                        String fmtString =  "  %.2f";
                        String ampFmtString = "  %.1f";
                        // For example, 12.5 V and 3.26 A display as '12.50 Volts' and '3.3 Amps'.
                        // The third line is AmpHours2, the last value parsed.
                        myState = String.format(Locale.ENGLISH, fmtString, mData.getVoltage()) + " Volts" + "\n " +
                                  String.format(Locale.ENGLISH, ampFmtString, mData.getAmps()) + " Amps" + "\n" +
                                  String.format(Locale.ENGLISH, fmtString, mData.getAmpHours2()) +
                                  " rev AHrs";

                    }
                    // Speed comes from the stored GPS fix, which the location listener keeps
                    // current. The initial placeholder location has no speed and shows 0.0.
                    mData.setMphSpeed(calculateMphSpeed(mData.getLocation()));
                    String mySpeed = "  Speed: " + String.format(Locale.ENGLISH, "%.1f", mData.getMphSpeed()) + " MPH";
                    String myDistance = "  Dist: " + String.format(Locale.ENGLISH,"%d", (long) (mData.getDistance() / (float) 0.9144)) + " Yds";
                    textNameAddr.setText(myNameAndAddr);
                    textSysVolt.setText(sysVolt);
                    textSpeed.setText(mySpeed);
                    textDistance.setText(myDistance);
                    textState.setText(myState);

                    // The distance reset button appears once data has been displayed; the
                    // disconnect and failure callbacks hide it again.
                    Button btn = (Button) findViewById(R.id.btnResetDistance);
                    btn.setVisibility(View.VISIBLE);
                } else {
                    // not writing or displaying to GUI, just averaging amp readings
                    mData.parseMonitorData(message, true);
                }
                // The following timers run independently of the previous one
                if ( logStartTime <= ( currentTime - LOG_UPDATE_INTERVAL * 1000 )) {
                    // Log timer, also reached on the setup packet. With 300 s, a row is written by
                    // the first packet at least 300000 ms after the previous row, so gaps can be a
                    // little longer than the interval.
                    Log.v("OnDataReceived()", LOG_UPDATE_INTERVAL + " Seconds Elapsed, updating log file");
                    if (!writeLogFile()) {
                        Log.w("OnDataReceived()", "Logfile Writing failed");
                    }
                    logStartTime = currentTime;
                }
                // Battery timer with its own start time. A reading is shown every 120 s even
                // without a mode change, and it may fire on the same packet as the log timer.
                if ( batteryLevelStartTime <= ( currentTime - BATTERY_LEVEL_AVERAGING_INTERVAL * 1000 ))  {
                    Log.v("OnDataReceived()", BATTERY_LEVEL_AVERAGING_INTERVAL + " Seconds Elapsed, Battery SOC Indicator");
                    batteryLevelStartTime = currentTime;
                    batteryLevel = calculateBatteryLevel();
                    String myBattLevel = "  Battery: " + batteryLevel + "   ";
                    Log.v("onDataReceived", "updating SOC indicators");
                    textBattLevel.setText(myBattLevel);
                    textBattLevel.setBackgroundColor(setBatteryColor(batteryLevel));

                }
            } // end onDataReceived()
        }); // end OnDataReceivedListener Definitions;

        // Connection callbacks update the button text and labels. onDeviceConnected also arms the
        // setup branch and refreshes part of the settings.
        bt.setBluetoothConnectionListener(new BluetoothSPP.BluetoothConnectionListener() {
            public void onDeviceConnected(String name, String address) {
                String toastString;

                // Sends the next packet to the setup branch in onDataReceived.
                firstTime = true;

                // Compares with the previous sensor's address. A different sensor clears all
                // readings, though its distance entry stays in the map. The same sensor keeps
                // them, so values such as maxVolts carry over into the battery midpoint.
                monData mdata = new monData();
                if ( ! address.equals(mdata.getDeviceAddr()) ) {
                    mdata.clear();
                    toastString = "Connected to " + name + "\n" + address;
                } else {
                    toastString = "Reconnected to " + name + "\n" + address;
                }

                Log.v("onDeviceConnected", toastString);
                // The address is set after clear(), so later distance lookups and CSV rows use the
                // new sensor's key.
                mdata.setDeviceAddr(address);
                mdata.setDeviceName(name);

                Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_SHORT).show();
                Button button = (Button) findViewById(R.id.btnConnect);
                button.setText(R.string.title_btn_disconnect);

                // Rereads the log interval and system voltage, so changes made in Settings since
                // onCreate apply from this connection on. The battery type and other flags keep
                // their onCreate values.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                String logUpdateInterval = sharedPref.getString("pref_logUpdateInterval", "300");
                Log.v("onDeviceConnected", "Rereading Log update interval: " + logUpdateInterval);
                LOG_UPDATE_INTERVAL = Integer.parseInt(logUpdateInterval);

                String systemVoltage = sharedPref.getString("pref_systemVoltage", "0");
                Log.v("onDeviceConnected", "Rereading battery Pack System Voltage: " + systemVoltage);
                SYSTEM_VOLTAGE = Integer.parseInt(systemVoltage);
                if ( SYSTEM_VOLTAGE == 0)
                    sysVoltType = MonitorActivity.SysVoltType.unknown;
                else if ( SYSTEM_VOLTAGE == 12 )
                    sysVoltType = SysVoltType.e12Volt;
                else if ( SYSTEM_VOLTAGE == 24 )
                    sysVoltType = SysVoltType.e24Volt;
                else if ( SYSTEM_VOLTAGE == 36 )
                    sysVoltType = SysVoltType.e36Volt;
                else if ( SYSTEM_VOLTAGE == 42 )
                    sysVoltType = SysVoltType.e42Volt;
                else if ( SYSTEM_VOLTAGE == 48 )
                    sysVoltType = SysVoltType.e48Volt;
                else if ( SYSTEM_VOLTAGE == 56 )
                    sysVoltType = SysVoltType.e56Volt;
                else if ( SYSTEM_VOLTAGE == 72 )
                    sysVoltType = SysVoltType.e72Volt;
                else
                    sysVoltType = SysVoltType.unknown;
            } // end onDeviceConnected()

            // Clears the sensor fields and offers a reconnect. The speed and distance labels are
            // left for the GPS listener to refresh.
            public void onDeviceDisconnected() {
                Button btn = (Button) findViewById(R.id.btnResetDistance);
                btn.setVisibility(View.GONE);

                Toast.makeText(getApplicationContext(), "Connection lost", Toast.LENGTH_SHORT).show();
                Log.v("onDeviceDisconnected", "Requesting ReConnect");
                Button button = (Button) findViewById(R.id.btnConnect);
                button.setText(R.string.title_btn_reconnect);
                textNameAddr.setText("");
                textSysVolt.setText("");
                textBattLevel.setText("   Disconnected");
                textState.setText("");
                textBattLevel.setBackgroundColor(Color.TRANSPARENT);
            } // end onDeviceDisconnected()

            // Same cleanup as a lost connection, but the button offers a fresh connect instead of
            // a reconnect.
            public void onDeviceConnectionFailed() {
                Button btn = (Button) findViewById(R.id.btnResetDistance);
                btn.setVisibility(View.GONE);

                Toast.makeText(getApplicationContext(), "Unable to connect", Toast.LENGTH_SHORT).show();
                Log.v("onDeviceConnectnFailed", "Requesting Connect");
                Button button = (Button) findViewById(R.id.btnConnect);
                button.setText(R.string.title_btn_connect);

                textNameAddr.setText("");
                textSysVolt.setText("");
                textBattLevel.setText("   Not Connected");
                textState.setText("");
                textBattLevel.setBackgroundColor(Color.TRANSPARENT);
            } // end onDeviceConnectionFailed()
        }); // end BluetoothConnectionListener Definitions;

        // Hidden until a packet has been displayed.
        final Button btnResetDistance = (Button) findViewById(R.id.btnResetDistance);
        btnResetDistance.setVisibility(View.GONE);
        btnResetDistance.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("onClick()", "Reset Distance pressed");
                // Zeroes only the current sensor's entry in the distance map.
                new monData().setDistance(0);
            }
        }); // end setOnClickListener() for btnResetDistance;

        // Toggles the connection: when connected it disconnects, otherwise it stops auto-connect
        // and opens DeviceList. The chosen device comes back through onActivityResult with request
        // code 384.
        final Button btnConnect = (Button) findViewById(R.id.btnConnect);
        btnConnect.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (bt.getServiceState() == BluetoothState.STATE_CONNECTED) {
                    Log.v("onClick()", "Bluetooth is already connected");
                    bt.disconnect();
                    btnConnect.setText(R.string.title_btn_connect);
                } else {
                    Log.v("onClick()", "Requesting Connect");
                    bt.stopAutoConnect();
                    Intent intent = new Intent(getApplicationContext(), DeviceList.class);
                    startActivityForResult(intent, 384);   // request code for device selection
                }
            }
        }); // end setOnClickListener() for btnConnect;
    } // end onCreate()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the Settings and About items handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Settings opens SettingsActivity and About shows the version dialog. Other items go to the
     * superclass, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retCode = true;
        switch (item.getItemId()) {
            case R.id.action_settings:
                Log.v("MonAct.onOptionsItem", "Settings selected");
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.action_about:
                Log.v("MonAct.onOptionsItems", "About selected");
                AboutDialog();
                break;
            default:
                retCode = super.onOptionsItemSelected(item);
                break;
        }
        return retCode;
    }


    /**
     * Only PERMISSIONS_REQUEST is handled, and only grantResults[0] is checked. That entry is
     * ACCESS_FINE_LOCATION because it was listed first; when granted, location updates start here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Log.v("onRequestPermissions", "grantResults.lengt is " + grantResults.length);
                    Location lastKnownLocation = locationManager.getLastKnownLocation(locationProvider);
                    if (lastKnownLocation == null)
                        Log.w("onRequestPermissions", "Last Known Location is null");
                    else
                        Log.v("onRequestPermissions", "Last Known Location is " + lastKnownLocation.toString());
                    locationManager.requestLocationUpdates(locationProvider, LOCATION_UPDATE_INTERVAL, 0, locationListener);
                } else {
                    Log.v("onRequestPermissions", "Location Service Permissions denied, requestLocationUpdates() not called");
                }
            }
        }
    }

    /**
     * Stops the Bluetooth service and GPS updates, so neither keeps calling into this activity
     * after it is destroyed.
     */
    public void onDestroy() {
        super.onDestroy();
        bt.stopService();
        locationManager.removeUpdates(locationListener);
    }


    /**
     * Runs after onCreate and on every return to the foreground. It asks to enable Bluetooth with
     * request code 385, or starts the service only when it isn't available yet, so a running
     * service is not set up again.
     */
    public void onStart() {
        super.onStart();

        if (!bt.isBluetoothEnabled()) {
            // Do not activate Bluetooth directly! Ask user for permission
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 385);   // request code for enabling Bluetooth
        } else {
            if (!bt.isServiceAvailable()) {
                bt.setupService();
                bt.startService(false); // setup service
            }
        }

    }

    /**
     * Shows a dialog whose message is the dialog_about string followed by the package versionName.
     */
    public void AboutDialog() {
        Log.v("AboutDialog", "Entered...");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo( getPackageName(), 0);
            Log.v("AboutDialog()", "VersionName is " + packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException ex ) {
            Log.e("AboutDialog()", "NameNotFoundException: " + ex.getMessage());
        }

        // The TextView only joins the resource string with the version text; its getText() becomes
        // the dialog message.
        TextView msg = new TextView(this);
        msg.setText(R.string.dialog_about);
        msg.append(packageInfo.versionName);
        builder.setMessage(msg.getText())
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.dialog_btn_dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss it
                    }
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();
    } // end AboutDialog()

    /**
     * Guesses the pack size from the latest reading. While charging each pack's window runs from
     * empty to max, otherwise from empty to full, and the first window that holds the voltage
     * wins. With Generic FLA, a charging 44 V lies in both the 36 V window (31.5–46.494) and the
     * 48 V window (42–61.992), giving '36'. A voltage in no window returns the voltage itself,
     * e.g. '  16' for 16.4 V, and sets unknown.
     */
    private String detectSystemVoltage() {
        monData mData = new monData();

        float currVoltage = mData.getVoltage();

        String inputString;
        if (mData.getAmps() < (float) -0.1) { // the system is charging
            Log.w("detectSystemVoltage", "Current is negative, charging...");
            if ((currVoltage >= empty12volt) && (currVoltage <= max12volt)) {
                inputString = "12";
                sysVoltType = SysVoltType.e12Volt;
            } else if ((currVoltage >= empty24volt) && (currVoltage <= max24volt)) {
                inputString = "24";
                sysVoltType = SysVoltType.e24Volt;
            } else if ((currVoltage >= empty36volt) && (currVoltage <= max36volt)) {
                inputString = "36";
                sysVoltType = SysVoltType.e36Volt;
            } else if ((currVoltage >= empty48volt) && (currVoltage <= max48volt)) {
                inputString = "48";
                sysVoltType = SysVoltType.e48Volt;
            } else if ((currVoltage >= empty72volt) && (currVoltage <= max72volt)) {
                inputString = "72";
                sysVoltType = SysVoltType.e72Volt;
            } else {
                inputString = String.format(Locale.ENGLISH, "  %1.0f", currVoltage);
                sysVoltType = SysVoltType.unknown;
            }
        } else { // Battery is discharging or at rest
            // Resting windows are checked first, e.g. 25.0 V gives '24' because 21.0 ≤ 25.0 ≤
            // 26.712.
            if ((currVoltage >= empty12volt) && (currVoltage <= full12volt)) {
                inputString = "12";
                sysVoltType = SysVoltType.e12Volt;
            } else if ((currVoltage >= empty24volt) && (currVoltage <= full24volt)) {
                inputString = "24";
                sysVoltType = SysVoltType.e24Volt;
            } else if ((currVoltage >= empty36volt) && (currVoltage <= full36volt)) {
                inputString = "36";
                sysVoltType = SysVoltType.e36Volt;
            } else if ((currVoltage >= empty48volt) && (currVoltage <= full48volt)) {
                inputString = "48";
                sysVoltType = SysVoltType.e48Volt;
            } else if ((currVoltage >= empty72volt) && (currVoltage <= full72volt)) {
                inputString = "72";
                sysVoltType = SysVoltType.e72Volt;
            } else if ((currVoltage >= empty12volt) && (currVoltage <= max12volt)) {
                inputString = "12";
                sysVoltType = SysVoltType.e12Volt;
            } else {
                inputString = String.format(Locale.ENGLISH, "  %1.0f", currVoltage);
                sysVoltType = SysVoltType.unknown;
            }
        }
        return inputString;
    } // end detectSystemVoltage()

    /**
     * Returns a 10% step, 'Charging' or 'Unknown' for the current sysVoltType. Levels use the
     * midpoint of the present voltage and the highest voltage seen since the last clear(), e.g. a
     * maximum of 12.9 V and a present 12.5 V give 12.7 V.
     */
    private String calculateBatteryLevel() {
        String batteryLevel;
        monData mData = new monData();

        Log.v("calculateBatteryLevel", "Current is " + mData.getAmps());
        float averageVoltage = (mData.getMaxVoltage() + mData.getVoltage()) / (float) 2.0;

        switch (sysVoltType) {
            case unknown:
                batteryLevel = "Unknown";
                break;
            // Steps down in 10% levels. With Generic FLA, 12.7 V is below 2.12 × 6 = 12.72 but at
            // least 2.08 × 6 = 12.48, giving '90%'. Below every threshold gives '0%'.
            case e12Volt:
                if (averageVoltage >= (f100SOCVoltage * cellsFor12Volts)) {
                    // For 12 volts 'Charging' depends only on voltage: a midpoint at or above the
                    // 100% threshold, at least minCharge12volt and below max12volt. With Generic
                    // FLA, 12.8 V gives '100%', 13.5 V gives 'Charging' and 15.6 V gives '100%'
                    // again.
                    if (averageVoltage < max12volt && averageVoltage >= minCharge12volt) {
                        batteryLevel = "Charging";
                    } else
                        batteryLevel = "100%";
                } else if (averageVoltage >= (f90SOCVoltage * cellsFor12Volts))
                    batteryLevel = "90%";
                else if (averageVoltage >= (f80SOCVoltage * cellsFor12Volts))
                    batteryLevel = "80%";
                else if (averageVoltage >= (f70SOCVoltage * cellsFor12Volts))
                    batteryLevel = "70%";
                else if (averageVoltage >= (f60SOCVoltage * cellsFor12Volts))
                    batteryLevel = "60%";
                else if (averageVoltage >= (f50SOCVoltage * cellsFor12Volts))
                    batteryLevel = "50%";
                else if (averageVoltage >= (f40SOCVoltage * cellsFor12Volts))
                    batteryLevel = "40%";
                else if (averageVoltage >= (f30SOCVoltage * cellsFor12Volts))
                    batteryLevel = "30%";
                else if (averageVoltage >= (f20SOCVoltage * cellsFor12Volts))
                    batteryLevel = "20%";
                else if (averageVoltage >= (f10SOCVoltage * cellsFor12Volts))
                    batteryLevel = "10%";
                else
                    batteryLevel = "0%";
                break;
            case e24Volt:
                // For 24 volts and above, 'Charging' needs averaged current below -0.5 A and a
                // present voltage at or above the pack's minCharge value, e.g. -2 A at 27 V on 24
                // volts. Otherwise the midpoint is stepped as for 12 volts.
                if ((mData.getAmps() <  (float) -0.5) &&
                    (mData.getVoltage() >= minCharge24volt)) {
                    batteryLevel = "Charging";
                } else if (averageVoltage >= (f100SOCVoltage * cellsFor24Volts))
                    batteryLevel = "100%";
                else if (averageVoltage >= (f90SOCVoltage * cellsFor24Volts))
                    batteryLevel = "90%";
                else if (averageVoltage >= (f80SOCVoltage * cellsFor24Volts))
                    batteryLevel = "80%";
                else if (averageVoltage >= (f70SOCVoltage * cellsFor24Volts))
                    batteryLevel = "70%";
                else if (averageVoltage >= (f60SOCVoltage * cellsFor24Volts))
                    batteryLevel = "60%";
                else if (averageVoltage >= (f50SOCVoltage * cellsFor24Volts))
                    batteryLevel = "50%";
                else if (averageVoltage >= (f40SOCVoltage * cellsFor24Volts))
                    batteryLevel = "40%";
                else if (averageVoltage >= (f30SOCVoltage * cellsFor24Volts))
                    batteryLevel = "30%";
                else if (averageVoltage >= (f20SOCVoltage * cellsFor24Volts))
                    batteryLevel = "20%";
                else if (averageVoltage >= (f10SOCVoltage * cellsFor24Volts))
                    batteryLevel = "10%";
                else
                    batteryLevel = "0%";
                break;
            case e36Volt:
                if ((mData.getAmps() <  (float) -0.5) &&
                        (mData.getVoltage() >= minCharge36volt)) {
                    batteryLevel = "Charging";
                } else if (averageVoltage >= (f100SOCVoltage * cellsFor36Volts))
                    batteryLevel = "100%";
                else if (averageVoltage >= (f90SOCVoltage * cellsFor36Volts))
                    batteryLevel = "90%";
                else if (averageVoltage >= (f80SOCVoltage * cellsFor36Volts))
                    batteryLevel = "80%";
                else if (averageVoltage >= (f70SOCVoltage * cellsFor36Volts))
                    batteryLevel = "70%";
                else if (averageVoltage >= (f60SOCVoltage * cellsFor36Volts))
                    batteryLevel = "60%";
                else if (averageVoltage >= (f50SOCVoltage * cellsFor36Volts))
                    batteryLevel = "50%";
                else if (averageVoltage >= (f40SOCVoltage * cellsFor36Volts))
                    batteryLevel = "40%";
                else if (averageVoltage >= (f30SOCVoltage * cellsFor36Volts))
                    batteryLevel = "30%";
                else if (averageVoltage >= (f20SOCVoltage * cellsFor36Volts))
                    batteryLevel = "20%";
                else if (averageVoltage >= (f10SOCVoltage * cellsFor36Volts))
                    batteryLevel = "10%";
                else
                    batteryLevel = "0%";
                break;
            case e48Volt:
                if ((mData.getAmps() < (float) -0.5) &&
                                (mData.getVoltage() >= minCharge48volt)) {
                    batteryLevel = "Charging";
                } else if (averageVoltage >= (f100SOCVoltage * cellsFor48Volts))
                    batteryLevel = "100%";
                else if (averageVoltage >= (f90SOCVoltage * cellsFor48Volts))
                    batteryLevel = "90%";
                else if (averageVoltage >= (f80SOCVoltage * cellsFor48Volts))
                    batteryLevel = "80%";
                else if (averageVoltage >= (f70SOCVoltage * cellsFor48Volts))
                    batteryLevel = "70%";
                else if (averageVoltage >= (f60SOCVoltage * cellsFor48Volts))
                    batteryLevel = "60%";
                else if (averageVoltage >= (f50SOCVoltage * cellsFor48Volts))
                    batteryLevel = "50%";
                else if (averageVoltage >= (f40SOCVoltage * cellsFor48Volts))
                    batteryLevel = "40%";
                else if (averageVoltage >= (f30SOCVoltage * cellsFor48Volts))
                    batteryLevel = "30%";
                else if (averageVoltage >= (f20SOCVoltage * cellsFor48Volts))
                    batteryLevel = "20%";
                else if (averageVoltage >= (f10SOCVoltage * cellsFor48Volts))
                    batteryLevel = "10%";
                else
                    batteryLevel = "0%";
                break;
            // No cell count is used for 56 volts, so it shows 'Unknown'; e42Volt reaches the same
            // result through default.
            case e56Volt:
                batteryLevel = "Unknown";
                break;
            case e72Volt:
                if ((mData.getAmps() < (float) -0.5) &&
                                (mData.getVoltage() >= minCharge72volt)) {
                    batteryLevel = "Charging";
                } else if (averageVoltage >= (f100SOCVoltage * cellsFor72Volts))
                    batteryLevel = "100%";
                else if (averageVoltage >= (f90SOCVoltage * cellsFor72Volts))
                    batteryLevel = "90%";
                else if (averageVoltage >= (f80SOCVoltage * cellsFor72Volts))
                    batteryLevel = "80%";
                else if (averageVoltage >= (f70SOCVoltage * cellsFor72Volts))
                    batteryLevel = "70%";
                else if (averageVoltage >= (f60SOCVoltage * cellsFor72Volts))
                    batteryLevel = "60%";
                else if (averageVoltage >= (f50SOCVoltage * cellsFor72Volts))
                    batteryLevel = "50%";
                else if (averageVoltage >= (f40SOCVoltage * cellsFor72Volts))
                    batteryLevel = "40%";
                else if (averageVoltage >= (f30SOCVoltage * cellsFor72Volts))
                    batteryLevel = "30%";
                else if (averageVoltage >= (f20SOCVoltage * cellsFor72Volts))
                    batteryLevel = "20%";
                else if (averageVoltage >= (f10SOCVoltage * cellsFor72Volts))
                    batteryLevel = "10%";
                else
                    batteryLevel = "0%";
                break;
            default:
                batteryLevel = "Unknown";
        }   // end switch
        return batteryLevel;
    } // end calculateBatteryLevel()

    /**
     * Turns the text from calculateBatteryLevel into a background colour: 60–100% green, 40–50%
     * yellow, 20–30% orange, 0–10% red, Unknown light grey, Charging blue, and anything else
     * white.
     */
    private int setBatteryColor(String batteryLevel) {
        if (batteryLevel.equals("100%") || batteryLevel.equals("90%") || batteryLevel.equals("80%") ||
                batteryLevel.equals("70%") || batteryLevel.equals("60%"))
            return Color.GREEN;
        else if (batteryLevel.equals("50%") || batteryLevel.equals("40%"))
            return Color.YELLOW;
        else if (batteryLevel.equals("30%") || batteryLevel.equals("20%"))
            return ORANGE;
        else if (batteryLevel.equals("10%") || batteryLevel.equals("0%"))
            return Color.RED;
        else if (batteryLevel.equals("Unknown"))
            return Color.LTGRAY;
        else if (batteryLevel.equals("Charging"))
            return Color.BLUE;
        else
            return  Color.WHITE;
    } // end setBatteryColor()

    /**
     * Location speed is in meters per second, and × 2.23694 gives miles per hour, e.g. 10 m/s
     * gives 22.37 MPH. A fix without speed gives 0.
     */
    private float calculateMphSpeed( Location location ) {
        float mphSpeed = 0;
        if ( location.hasSpeed()) {
            mphSpeed = location.getSpeed() * (float) 2.23694;
        }
        return mphSpeed;
    }

    /**
     * True only when external storage is mounted read-write; both log writers check it before
     * touching files.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Appends each data packet to rawlogdata.txt, one per line. It returns false when storage is
     * unmounted, the directory or file can't be made or opened, or writing or closing fails.
     */
    private boolean writeRawLogFile(String rawData) { // Append mode logging of original raw Data
        boolean retCode = true;

        // Lines not tagged D2 or D3 are skipped and still return true.
        if ( rawData.startsWith("D2") || rawData.startsWith("D3") ) {    // only log actual data
            if (!isExternalStorageWritable()) {
                Toast.makeText(getApplicationContext(), "External Storage is unavailable", Toast.LENGTH_LONG).show();
                retCode = false;
            } else {
                File sdcard = Environment.getExternalStorageDirectory();
                File logFileDir = new File(sdcard, LOG_FILE_DIR);
                if (!logFileDir.isDirectory()) {
                    if (!logFileDir.mkdir()) {
                        Log.v("writeRawLogFile", "making Dir for logfile " + logFileDir + " Failed");
                        return false;
                    }
                }
                String logFileName = RAW_LOG_FILE_NAME;
                File logFile = new File(logFileDir, logFileName);
                if (!logFile.exists()) {
                    try {
                        logFile.createNewFile();
                    } catch (IOException ex) {
                        Log.w("writeRawLogFile", "Creating new file " + ex.getMessage());
                        return false;
                    }
                }
                if (!logFile.canWrite()) {
                    Toast.makeText(getApplicationContext(), "Raw Log File " + logFileName + " is unwritable", Toast.LENGTH_LONG).show();
                    retCode = false;
                } else {
                    FileOutputStream logFileOut;
                    try {
                        logFileOut = new FileOutputStream(logFile, true);
                    } catch (FileNotFoundException ex) {
                        Log.v("writeRawLogFile", "Opening file Stream out " + ex.getMessage());
                        return false;
                    }

                    try {
                        // The V1 space-filling uses sensorVersion from the previous parse, because
                        // onDataReceived writes the raw line before parsing it. The very first
                        // line uses the default "V1".
                        byte[] logLine = rawData.getBytes();
                        logLine[logLine.length - 1] = 0xA;                    // Change last byte to <LF> Line Feed
                        if ( sensorVersion.equals("V1")) {
                            for (int i=7; i>1; i--) {
                                logLine[logLine.length - i] = 0x20;            // replace the 6 bytes before the last one with spaces
                            }
                        }
                        logFileOut.write(logLine);
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(), "Log File " + logFileName + " update failed", Toast.LENGTH_LONG).show();
                        Log.e("writeRawLogFile", "Log File " + logFileName + " update failed");
                        retCode= false;
                    } finally {
                        try {
                            logFileOut.close();
                        } catch (IOException ex) {
                            Log.w("writeRawLogFile", "closing " + ex.getMessage());
                            retCode = false;
                        }
                    } // end finally for logfile out Stream
                }  // end else logfile is writable
            } // end else external storage is available
        }
        return retCode;
    }

    /**
     * Appends one CSV row of the shared readings to a per-day file and adds the header when the
     * file is newly created. Each failure shows a toast or logs, then returns false.
     */
    private boolean writeLogFile() { // adds data to spreadsheet
        boolean retCode = true;
        File logFile = null;

        monData mData = new monData();
        // With the current at 0.05 A, the first call writes a row and sets suppressLogging, and
        // later calls return true at once. At 2 A the flag is cleared with a toast and rows
        // resume.
        if ( SUPPRESS_LOG_WHEN_ZERO_CURRENT ) {
            if ((mData.getAmps() < (float) 0.1) && (mData.getAmps() > (float) -0.1)) {  // supress logging when nominally zero
                if (suppressLogging) {
                    return true;
                }
                Toast.makeText(getApplicationContext(), "Logfile suppression is Enabled, Updating logfile once/connection", Toast.LENGTH_LONG).show();
                suppressLogging = true;
                Log.v("writeLogFile", "Logfile Suppression is Enabled, Updating Logfile once");
            } else {
                if ( suppressLogging ) {
                    Toast.makeText( getApplicationContext(),"Current flow is greater than zero, logging update resumed",Toast.LENGTH_SHORT ).show();
                    suppressLogging = false;
                }
            }
        }
        if (!isExternalStorageWritable()) {
            Toast.makeText(getApplicationContext(), "External Storage is unavailable", Toast.LENGTH_LONG).show();
            retCode = false;
        } else {
            File sdcard = Environment.getExternalStorageDirectory();
            File logFileDir = new File(sdcard, LOG_FILE_DIR);
            if (!logFileDir.isDirectory()) {
                if (!logFileDir.mkdir()) {
                    Log.v("writeLogFile", "making Dir for logfile " + logFileDir + " Failed");
                    return false;
                }
            }
            // The phone's own adapter address, colons removed, goes into the file name, not the
            // sensor's address.
            BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
            String myAddr = ba.getAddress();
            myAddr = myAddr.replace(":","");        // remove colons
            // The date in the name starts a new file each day, so one file holds that day's rows
            // from every sensor this phone connected to.
            SimpleDateFormat currentDateFormat = new SimpleDateFormat("MMddyyyy");
            String todaysDate = currentDateFormat.format(new Date());
            String logFileName = LOG_FILE_NAME + myAddr + "-" + todaysDate + ".csv";    // Files specified by date and myAddr

            // The header is written only when this call created the file; an existing file, even
            // an empty one, gets none.
            boolean newFile = false;
            logFile = new File(logFileDir, logFileName);
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                    newFile = true;                                 // signal that need to write Header
                } catch (IOException ex) {
                    Log.w("writeLogFile", "Creating new file " + ex.getMessage());
                    return false;
                }
            }
            if (!logFile.canWrite()) {
                Toast.makeText(getApplicationContext(), "Log File " + logFileName + " is unwritable", Toast.LENGTH_LONG).show();
                Log.w("writeLogFile", "Log File " + logFileName + " is unwritable");
                retCode = false;
            } else {
                FileOutputStream logFileOut;
                try {
                    logFileOut = new FileOutputStream(logFile, true);
                } catch (FileNotFoundException ex) {
                    Log.v("writeLogFile", "Opening file Stream out " + ex.getMessage());
                    return false;
                }

                String csvHdrLine = null;

                if ( newFile ) {
                    csvHdrLine = "DeviceName,DeviceAddr,SystemVoltage,HowDetermined,BatteryType,Date,Time," +
                                   "Speed(MPH),Distance(Yds),Voltage,AvgCurrent,InstantCurrent,WattHours,AmpHours,AmpHours2\n";
                }

                String sCurrDevice = mData.getDeviceName();
                String sCurrAddr = mData.getDeviceAddr();

                // The pattern contains a comma, so date and time fill the separate Date and Time
                // columns. The timestamp is that of the last full parse, not of this write.
                SimpleDateFormat currentDatetimeFormat = new SimpleDateFormat("MM/dd/yyyy,HH:mm:ss");
                String sCurrDate = currentDatetimeFormat.format(mData.getCurrentDate());
                // Fifteen fields in header order. AvgCurrent is the moving-average amps and
                // InstantCurrent the latest single reading; distance is in yards, as on screen.
                String csvLine = sCurrDevice + "," + sCurrAddr + "," + sSystemVoltage + "," + sHowSystemVoltageDetermined + "," +
                                 sSystemBatteryType + "," + sCurrDate + "," +
                                 String.format(Locale.ENGLISH, "%.1f,", mData.getMphSpeed()) +
                                 String.format(Locale.ENGLISH, "%d,", (long) (mData.getDistance() / (float) 0.9144)) +
                                 String.format(Locale.ENGLISH, "%.2f,", mData.getVoltage()) +
                                 String.format(Locale.ENGLISH, "%.1f,", mData.getAmps()) +
                                 String.format(Locale.ENGLISH, "%.2f,", mData.getInstantaneousAmps()) +
                                 String.format(Locale.ENGLISH, "%.2f,", mData.getWattHours()) +
                                 String.format(Locale.ENGLISH, "%.2f,", mData.getAmpHours1()) +
                                 String.format(Locale.ENGLISH, "%.2f\n", mData.getAmpHours2());
                if (csvHdrLine != null && !csvHdrLine.isEmpty())
                    csvLine = csvHdrLine + csvLine;
                try {
                    byte[] logLine = csvLine.getBytes();

                    logFileOut.write(logLine);
                } catch (IOException e) {
                    Toast.makeText(getApplicationContext(), "Log File " + logFileName + " update failed", Toast.LENGTH_LONG).show();
                    Log.e("writeLogFile", "Log File " + logFileName + " update failed" );
                    retCode = false;
                } finally {
                    try {
                        logFileOut.close();
                    } catch (IOException ex) {
                        Log.w("writeLogFile", "closing " + ex.getMessage());
                        retCode = false;
                    }
                }
            }  // end else logfile is writable
        } // end else external storage is available

        // Toasts the outcome only for the row written in the setup branch, while firstTime is
        // still true.
        if (firstTime) {
            if (retCode) {
                Toast.makeText(getApplicationContext(), "Log File " + logFile + " updated successfully", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getApplicationContext(), "Log File " + logFile + " Update FAILED", Toast.LENGTH_LONG).show();
            }
        }
        return retCode;
    }

    /**
     * 384 comes from the Connect button, and a selected device is passed to bt.connect. 385 comes
     * from onStart: on success the service starts, on refusal the activity finishes.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 384) {           // device selection
            if (resultCode == Activity.RESULT_OK) {
                bt.connect(data);
            }
        } else if (requestCode == 385) {    // enabling Bluetooth
            if (resultCode == Activity.RESULT_OK) {
                bt.setupService();
                bt.startService(false); // setup service
            } else {
                Toast.makeText(getApplicationContext(),  "Bluetooth failed to Enable.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    } // end onActivityResult()


    /**
     * Every field is static, so each new monData() is a handle on one shared record. The Bluetooth
     * callback, GPS listener, buttons, detectSystemVoltage, calculateBatteryLevel and writeLogFile
     * all read and write the same readings. The record lasts for the process, and clear() resets
     * readings but keeps the location and distance map.
     */
    private static class monData {
        // The following are Static member variables
        static String deviceAddr;
        static String deviceName;
        static float currentMphSpeed;
        static Location currentLocation;
        /**
         * Cumulative meters per sensor address, kept in insertion order.
         */
        static Map<String, Float> cumulativeMetersMap;
        static float cumulativeMeters;
        static float volts;
        /**
         * Highest and lowest voltage seen since the last clear(); calculateBatteryLevel averages
         * the maximum with the present voltage.
         */
        static float maxVolts;
        static float minVolts;
        /**
         * Latest single current reading after the sign corrections.
         */
        static float instantaneousAmps;
        /**
         * Smoothed current, updated by EMA_AmpReading on every packet except the first of a
         * connection, which seeds it directly.
         */
        static float amps;
        static float ah1;
        static float wh;
        static float ah2;
        static Date currentDate;
        static String v2Date;
        static String v2Time;
        static float[] lastAmps;
        /**
         * Weight of the newest reading in the moving average: 0.7 new, 0.3 old.
         */
        static float currentEMA_a = 0.7f;   // coefficient for exponential moving average
        /**
         * Minimum split token counts, tag included; a shorter packet is rejected before any field
         * changes.
         */
        static final int V1_MIN_MONITOR_TOKENS = 10;
        static final int V2_MIN_MONITOR_TOKENS = 8;
        static final int AMPS_ARRAY_SIZE = 8;           // size of lastAmps

        static {
            // Starting record: placeholder name and address, zero readings, and a location at 0,0,
            // which the GPS listener treats as having no previous fix.
            deviceAddr = "no_addr";
            deviceName = "no_name";
            currentMphSpeed = (float) 0.0;
            currentLocation = new Location("dummyprovider");
            currentLocation.setLatitude(0.0);
            currentLocation.setLongitude(0.0);
            cumulativeMetersMap = new LinkedHashMap<>();
            cumulativeMeters = (float) 0.0;
            currentDate = new Date();
            v2Date = "empty";
            v2Time = "empty";
            volts = (float) 0.0;
            maxVolts = (float) 0.0;
            minVolts = (float) 0.0;
            instantaneousAmps = (float) 0.0;
            amps = (float) 0.0;
            lastAmps = new float[AMPS_ARRAY_SIZE];
            lastAmps[0] = (float) 0.0;
            ah1 = (float) 0.0;
            wh = (float) 0.0;
            ah2 = (float) 0.0;
        }

        float getVoltage() {
            return volts;
        }
        float getMaxVoltage() { return maxVolts; }
        float getMinVoltage() { return minVolts; }
        float getAmps() {
            return amps;
        }
        float getInstantaneousAmps() {
            return instantaneousAmps;
        }
        float getWattHours() {
            return wh;
        }
        float getAmpHours1() {
            return ah1;
        }
        float getAmpHours2() {
            return ah2;
        }
        float getMphSpeed() {
            return currentMphSpeed;
        }
        void setMphSpeed( float speed ) { currentMphSpeed = speed; }
        Location getLocation() {
            return currentLocation;
        }
        void setLocation( Location location ) { currentLocation = location; }

        // Set and get cumulative distance in meters from Map
        float getDistance( ) {
             // Looks up the total for deviceAddr. A missing or zero entry is stored as 0 and 0 is
             // returned, so every address read this way gains an entry.
             float distance = (float) 0;
             Float retValue = (float) 0;
             if ( deviceAddr != null || !deviceAddr.equals("")) {
                 retValue =  cumulativeMetersMap.get(deviceAddr);
                 if ( retValue == null || retValue == (float) 0 ) {
                     cumulativeMetersMap.put(deviceAddr, (float) 0);
                     return distance;
                 }
             }
             distance = retValue;
             return distance;
     }

        /**
         * Stores meters under the current address, replacing the earlier total. The location
         * listener passes the old total plus the new step, and the reset button passes 0.
         */
        boolean setDistance( float meters ) {
            boolean set = true;
            if ( deviceAddr == null && deviceAddr.equals("")) {
                set = false;
            } else {
                cumulativeMetersMap.put(deviceAddr, meters);
            }
            return set;
        }


        Date getCurrentDate() {
            return currentDate;
        }
        String getDeviceName() {
            return deviceName;
        }
        String getDeviceAddr() {
            return deviceAddr;
        }
        void setDeviceName(String name) {
            deviceName = name;
        }
        void setDeviceAddr(String addr) {
            deviceAddr = addr;
        }
        /**
         * Resets name, address, speed and all electrical readings. Location, the distance map,
         * currentDate and the V2 date and time keep their values, and onDeviceConnected sets the
         * new address and name right after.
         */
        void clear() {
            deviceName = "";
            deviceAddr = "";
            currentMphSpeed = (float) 0.0;
            volts = (float) 0;
            maxVolts = (float) 0.0;
            minVolts = (float) 0.0;
            instantaneousAmps = (float) 0;
            amps = (float) 0;
            ah1 = (float) 0;
            wh = (float) 0;
            ah2 = (float) 0;
        }

        /**
         * After the leading D2/D3 tag the tokens come in this order: volts, an optional "-" token,
         * amps, an optional "-", AmpHours1, then date and time for V2 or one skipped token for V1,
         * WattHours, an optional "-", and AmpHours2. Each number ends in unit characters that are
         * cut off by length, e.g. "12.50V" becomes 12.5. Empty input, an unknown tag or too few
         * tokens return false and leave earlier values in place; a token that doesn't parse
         * returns false with the values before it already set.
         */
        boolean parseMonitorData( String data, boolean getAmpsOnly ) {
            // retCode stays true; every failure path returns false directly.
            boolean retCode = true;
            boolean firstNegative = false;
            String delims;
            float l_amps; // local instantaneous Amps

            if (data == null || data.isEmpty() ) {
                Log.w("parseMonitorData", "data is null or empty" );
                return false;
            }
            // The tag fixes both sensorVersion and the delimiter: D2 lines split on runs of
            // spaces, D3 lines on single commas.
            if ( data.startsWith("D2") ) {
                sensorVersion = "V1";
                delims= "[ ]+";         // space-delimited one or more spaces at a time;
            } else if ( data.startsWith("D3") ) {
                sensorVersion = "V2";
                delims = ",";   // comma delimited
            } else {
                Log.w("parseMonitorData", "first token is missing or incorrect");
                return false;
            }

            // tokens[0] is the tag, so reading starts at index 1.
            String[] tokens = data.split(delims);
            int currentP = 1;      // this pointer indexes the NEXT token to consume
            // The counts include the tag, e.g. a V1 line that splits into 9 tokens is rejected and
            // no reading changes.
            if ((sensorVersion.equals("V1")  &&  tokens.length < V1_MIN_MONITOR_TOKENS) ||
                (sensorVersion.equals("V2")  &&  tokens.length < V2_MIN_MONITOR_TOKENS)) {
                Log.w("parseMonitorData", "Insuffcient number of tokens to parse for Version " + (sensorVersion.equals("V1") ? 1 : 2) + ": " + tokens.length);
                return false;
            }

            try {
                String strVolts = tokens[currentP++];        // Volts
                volts = Float.parseFloat(strVolts.substring(0,strVolts.length()-1));       // strip off unit indication
                // maxVolts and minVolts track extremes across packets. A minVolts of 0 counts as
                // unset, so the first reading after clear() becomes the minimum.
                if (volts > maxVolts)
                    maxVolts = volts;
                if (minVolts == 0 || volts < minVolts)
                    minVolts = volts;

                // A separate '-' token negates the next value. firstNegative is reset after use so
                // it cannot carry into the next field.
                if (tokens[currentP].equals("-")) {
                    firstNegative = true;
                    currentP++;
                }
                String strAmps = tokens[currentP++];         // Amps
                l_amps = Float.parseFloat(strAmps.substring(0,strAmps.length()-1));        // strip off unit indication
                if (firstNegative) {
                    l_amps = -l_amps;
                    firstNegative = false;
                }
                if (REVERSE_CURRENT_FLOW)
                    l_amps = -l_amps;
                // The first packet of a connection seeds the average with the raw value, and later
                // ones blend in, e.g. an average of 10 A and a new 20 A give 0.7 × 20 + 0.3 × 10 =
                // 17 A.
                if (firstTime)
                    amps = l_amps;
                else
                    EMA_AmpReading(l_amps);
                instantaneousAmps = l_amps;

                // The amps-only pass stops here, leaving amp-hours, watt-hours and currentDate
                // unchanged.
                if (!getAmpsOnly) {
                    if (tokens[currentP].equals("-")) {
                        firstNegative = true;
                        currentP++;
                    }
                    String strAH1 = tokens[currentP++];          // AmpHours1
                    // Two unit characters are removed, e.g. '1.25AH' gives 1.25.
                    ah1 = Float.parseFloat(strAH1.substring(0, strAH1.length() - 2));       // strip off 'AH' unit indication
                    if (firstNegative) {
                        ah1 = -ah1;
                        firstNegative = false;
                    }
                    if (REVERSE_CURRENT_FLOW)
                        ah1 = -ah1;

                    if (sensorVersion.equals("V2")) {              // there is no date token in version 1
                        v2Date = tokens[currentP++];      // Date
                        v2Time = tokens[currentP++];      // Time
                    } else {
                        currentP++;                       // version 1 has one unused token here
                    }
                    // The CSV timestamp comes from the phone clock at this full parse; the V2 date
                    // and time tokens are stored but not used for it.
                    currentDate = new Date();
                    String strWH = tokens[currentP++];           // WattHours
                    wh = Float.parseFloat(strWH.substring(0, strWH.length() - 2));          // strip off 'WH' unit indication

                    if (tokens[currentP].equals("-")) {
                        firstNegative = true;
                        currentP++;
                    }
                    // AmpHours2 is the last token read, so any further tokens are ignored.
                    String strAH2 = tokens[currentP];            // Amp Hours2
                    ah2 = Float.parseFloat(strAH2.substring(0, strAH2.length() - 3));        // strip off 3 unit characters
                    if (firstNegative)
                        ah2 = -ah2;
                    if (REVERSE_CURRENT_FLOW)
                        ah2 = -ah2;
                }
            } catch (NumberFormatException | IndexOutOfBoundsException ex) {
                // a garbled token: a number that doesn't parse, or one token too few
                Log.w("parseMonitorData", "unparsable data: " + ex.getMessage());
                return false;
            }

            return retCode;
        } // end parseMonitorData()

        /**
         * A steady 10 A after an average of 0 reads 7, then 9.1, then 9.73 on successive packets.
         */
        void EMA_AmpReading( float currentAmps) { // Averages current reading using exponential moving average
            amps = currentEMA_a * currentAmps + (1 - currentEMA_a) * amps;
        }

        /**
         * For example, an instantaneous 6, a new 9 and a running 3 give (6 + 9 + 3) / 3 = 6.
         */
        void averageAmpReading( float currentAmps) { // Averages new, instantaneous and running amp readings
                amps = (instantaneousAmps + currentAmps + amps) / 3;
        }
    } // end monData class definition
} // end MonitorActivity
