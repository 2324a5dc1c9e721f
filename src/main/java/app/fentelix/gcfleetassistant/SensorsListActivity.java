/*
 * Lists the stored sensor names and addresses and hands the one the user taps back to the calling
 * activity as its result. onCreate fills a NameAddressMap from the sensors file and then takes one
 * of three paths. A failed read is only logged, an empty map shows an alert, and otherwise the
 * map's adapter is bound to the list view. A tap splits the chosen item into name and address,
 * puts both into the result intent and finishes.
 */
package app.fentelix.gcfleetassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class SensorsListActivity extends AppCompatActivity{
    private NameAddressMap naMap = null;
    private SensorsFile sensorsFile = null;
    private ArrayAdapter<String> sensorsArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.sensors_list);

            Toolbar sensorsListActivityToolbar = (Toolbar) findViewById(R.id.sensorsListActivityToolbar);
            setSupportActionBar(sensorsListActivityToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Log.v("SensorsListActivity", "onCreate entered...");

        /* setup Sensor File Objects
         */
            naMap = new NameAddressMap(this);
            sensorsFile = new SensorsFile(this);
            // When the read fails, nothing is bound to the list and no result is set, so the
            // screen stays empty until the user leaves.
            if (!sensorsFile.readNameAddrFile(naMap)) {
                Log.v("onCreate()", "reading Sensors file failed, naMap is still empty");
            } else if (naMap.isEmpty()) {
                Log.v("onCreate", "Name-Address table is still empty after reading 'Sensors' file");
                renameDeviceAlert();
            } else {
                ListView listview = (ListView) findViewById(R.id.rename_listview);
                // The result is preset to cancelled, so leaving with the back button instead of
                // tapping an item tells the caller that nothing was chosen.
                setResult(RESULT_CANCELED);
                sensorsArrayAdapter = naMap.getNameAddrArrayAdapter();
                listview.setAdapter(sensorsArrayAdapter);

                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                        // Get the selected item text from ListView
                        String selectedItem = (String) av.getItemAtPosition(position);
                        String delims = "\n"; // name and address are separated by a newline
                        // Each item must hold the name, one newline, then the address;
                        // "Tank\n00:11:22:33:44:55" gives tokens[0] "Tank" and tokens[1]
                        // "00:11:22:33:44:55".
                        String[] tokens = selectedItem.split(delims);

                        // send the selected name and address back to the calling activity
                        Intent data = new Intent();
                        data.putExtra(BluetoothState.EXTRA_DEVICE_NAME, tokens[0]);
                        data.putExtra(BluetoothState.EXTRA_DEVICE_ADDRESS, tokens[1]);
                        // The two extras are keyed with the BluetoothState constants, so the
                        // caller must read them back with the same keys.
                        setResult(Activity.RESULT_OK, data);
                        finish();       // return to the caller after a selection
                    }
                });
            }
        }

    /**
     * Shows a modal alert that the device can't be renamed; dismissing it only logs and leaves
     * this activity open on its empty list.
     */
    public void renameDeviceAlert() {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.dialog_cant_rename)
                    .setTitle(R.string.dialog_cant_rename_title)
                    .setPositiveButton(R.string.dialog_btn_dismiss,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    Log.v("renameAlert", "Dismiss button pressed");
                                }
                            })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();

    }
}
