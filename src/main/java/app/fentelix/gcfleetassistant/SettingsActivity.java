/*
 * Hosts the app's preference screen and defines the keys under which those preferences are stored.
 * onCreate sets up the toolbar, writes the resource's default values into the default shared
 * preferences, then places a SettingsFragment that inflates the same resource into the container.
 * The up arrow is handled as a back press.
 */
package app.fentelix.gcfleetassistant;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

public class SettingsActivity extends AppCompatActivity  {

    /**
     * Other activities read stored values with these keys, for example ShareLogActivity with the
     * old log removal key, so each must equal a preference key in the preferences resource for a
     * stored value to be found.
     */
    public static final String KEY_PREF_SYSTEM_VOLTAGE      = "pref_systemVoltage";
    public static final String KEY_PREF_REVERSE_CURRENT_FLOW= "pref_reverseCurrentSense";
    public static final String KEY_PREF_FIX_SENSOR_FILE     = "pref_fixSensorFile";
    public static final String KEY_PREF_OLD_LOG_REMOVAL     = "pref_oldLogRemoval";
    public static final String KEY_PREF_BATTERY_TYPE        = "pref_batteryType";
    public static final String KEY_PREF_LOG_RAW_DATA        = "pref_logRawData";
    public static final String KEY_PREF_LOG_UPDATE_INTERVAL = "pref_logUpdateInterval";
    public static final String KEY_PREF_SUPPRESS_LOGGING    = "pref_suppressLogging";
    public static final String KEY_PREF_MANUAL_PIN          = "pref_manualPin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar settingsActivityToolbar = (Toolbar) findViewById(R.id.settingsActivityToolbar);
        setSupportActionBar(settingsActivityToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Display the fragment as the main content.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Treating up as back finishes this screen and returns to whatever activity opened it.
            case android.R.id.home:
                Log.v("Settings.onOptionsItem","Selected, parent name is " + NavUtils.getParentActivityName(this));
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The fragment is a static nested class so the framework can recreate it without an instance
     * of the enclosing activity.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }

}
