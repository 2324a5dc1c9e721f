/*
 * Lets the user manage the Bluetooth sensors listed in a name-address table read from a 'Sensors'
 * file. The user can import that file, pair each listed unpaired device that discovery finds,
 * align the aliases of bonded devices with the file, unpair a chosen device, and edit names or
 * addresses in the file. onCreate loads the table into naMap through s_file, registers
 * pairReceiver and wires the buttons, and button handlers and onActivityResult then drive dialogs
 * and sub-screens by request code. Pairing spans several broadcasts: discovery fills
 * unpairedDevices, and each qualifying bond-state change lowers cntDevicesToPair, which steps an
 * index through that set one device at a time.
 */
package app.fentelix.gcfleetassistant;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


/**
 * naMap is the in-memory table that every handler consults. It is re-read through s_file whenever
 * a handler finds it empty and before each edit, so edits start from the file's latest contents.
 */
public class DeviceMgmtActivity extends AppCompatActivity  {

    /**
     * Request code for the document-picker result. It differs from 385 to 388, the codes the other
     * startActivityForResult calls use, so onActivityResult can tell the results apart.
     */
    private static final int READ_REQUEST_CODE = 42;

    /**
     * Number of devices still to pair in the current run. It is static, so all instances of this
     * activity share it. It is set to the set size when discovery finishes and lowered by each
     * qualifying bond-state change.
     */
    private static int cntDevicesToPair = 0;
    /**
     * Loaded from the pref_manualPin preference in onCreate. When true, the pairing-request branch
     * of pairReceiver leaves the PIN to the user instead of setting it.
     */
    public static boolean SET_PIN_MANUALLY = false;

    /**
     * Snapshot of bonded devices, taken again on each check-paired click.
     */
    private Set<BluetoothDevice> pairedDevices;
    private ProgressBar progressBar;
    /**
     * Listed devices that were found unbonded during discovery. The set drops repeated found
     * broadcasts for the same device. The set is not changed while pairing runs, so its order
     * stays the same, and that order is what the pairing index walks.
     */
    private Set<BluetoothDevice> unpairedDevices = new HashSet<BluetoothDevice>();
    private BluetoothAdapter BtAdapter = null;
    private BluetoothSPP bt = null;
    private NameAddressMap naMap = null;
    private SensorsFile s_file =null;
    private Button btnPair = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_mgmt);
        Toolbar devMgmtActivityToolbar = (Toolbar) findViewById(R.id.devMgmtActivityToolbar);
        setSupportActionBar(devMgmtActivityToolbar);
        getSupportActionBar().setLogo(R.mipmap.ic_launcher);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        ActionBar ab = getSupportActionBar();


        progressBar = (ProgressBar)findViewById(R.id.progress_spinner);

        ab.setDisplayHomeAsUpEnabled(true);
        // Read Preferences to get various settings
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true when the preference was never saved. The flag is a static on
        // SensorsFile, so SensorsFile picks it up without being passed a value.
        SensorsFile.FIX_SENSOR_FILE = sharedPref.getBoolean("pref_fixSensorFile", true);
        Log.v("onCreate", "Fix Sensor File is " + String.valueOf(SensorsFile.FIX_SENSOR_FILE));
        SET_PIN_MANUALLY = sharedPref.getBoolean("pref_manualPin", false);
        Log.v("onCreate", "Set PIN Manually is " + String.valueOf(SET_PIN_MANUALLY));

        // Keeps the display awake while this window is visible, for the length of discovery and
        // pairing runs.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The table starts empty and is filled by readNameAddrFile. A failed read leaves it empty
        // but keeps the screen open, so the buttons can re-read later. A successful read that
        // yields no entries closes the screen.
        naMap = new NameAddressMap(this);
        s_file = new SensorsFile(this);
        // read 'Sensors' file that has the Name-Address Table specified by the Master Sensors file
        if (!s_file.readNameAddrFile(naMap) ) {
            Log.v("onCreate()", "reading Sensors file failed, naMap is now empty");
        }
        else {
            if (naMap.isEmpty()) {
                Log.v("onCreate()", "Name-Address table is still empty after reading 'Sensors' file");
                Toast.makeText(getApplicationContext(),
                        "Name-Address table is empty after reading 'Sensors' file",
                        Toast.LENGTH_SHORT).show();
                // can't do much more here, close up shop
                finish();
            }
        }

        // The adapter drives discovery, bonded-device queries and remote-device lookups. bt is
        // given naMap and handles the alias and service work.
        BtAdapter = BluetoothAdapter.getDefaultAdapter();
        bt = new BluetoothSPP(this, naMap);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver serves all four actions and is unregistered once in onDestroy. The Pair
        // button resets the count and the set itself before it starts discovery.
        registerReceiver(pairReceiver, filter);
        // Register for broadcasts when discovery finishes
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(pairReceiver, filter);
        // Register to receive pairing request broadcasts
        filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
        registerReceiver(pairReceiver, filter);
        // Register to receive bond-state broadcasts
        filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(pairReceiver, filter);

        // verify that Bluetooth is available and print error message if no
        if(!bt.isBluetoothAvailable()) {
            //finish apk
            Toast.makeText(getApplicationContext() , "Bluetooth is not available" , Toast.LENGTH_SHORT).show();
            // finish() only schedules closing, so the rest of onCreate still runs and wires the
            // buttons.
            finish();
        }

        // Let the user pick a sensors file to copy into the app folder
        Button btnCopyFile = (Button)findViewById(R.id.btnCopyFile);
        // Opens the system document picker. The chosen file is copied and loaded in
        // onActivityResult under READ_REQUEST_CODE.
        btnCopyFile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                copyFromShared("sensors.csv");

            }
        });

        // create a 'Pair Button' that will trigger Pairing with all Devices listed in the 'Sensors.csv' file
        btnPair = (Button)findViewById(R.id.btnPair);
        // Acts as a toggle. While discovery runs, a click cancels it; otherwise it starts a new
        // run. The label switches to the stop title while a run is active, and goes back on cancel
        // or when discovery finishes.
        btnPair.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Start Discovery to find all unpaired devices that need to be paired
                if (BtAdapter.isDiscovering()) {
                    BtAdapter.cancelDiscovery();
                    // so the discovery-finished broadcast that follows pairs nothing
                    unpairedDevices.clear();
                    progressBar.setVisibility(View.INVISIBLE);
                    btnPair.setText(R.string.title_btn_pair);
                    Toast.makeText(getApplicationContext(), "Discovery Cancelled", Toast.LENGTH_SHORT).show();
                }
                else {
                    Log.v("onClick()" , "Starting Discovery");
                    // Resets the run state before discovery, so a count left from an earlier run
                    // cannot drive the bond-state steps.
                    cntDevicesToPair = 0;
                    unpairedDevices.clear();
                    // Re-read the 'Sensors' file if the in-memory table is empty
                    if (naMap.isEmpty()) {
                        Log.v("btnPair", "Re-reading Senssors file because namap is Empty");
                        // A failed read, or a table that is still empty, ends the click without
                        // starting discovery, because only listed addresses would be collected.
                        if (!s_file.readNameAddrFile(naMap)) {
                            BtAdapter.cancelDiscovery();
                            progressBar.setVisibility(View.INVISIBLE);
                            return;
                        }
                        else if (naMap.isEmpty()) {
                            Log.v("btnPair", "Name-Address table is still empty after reading 'Sensors' file");
                            BtAdapter.cancelDiscovery();
                            progressBar.setVisibility(View.INVISIBLE);
                            Toast.makeText(getApplicationContext(),
                                    "Name-Address table is empty after readin 'Sensors' file. Can't proceed",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    Log.v("onClick()" , "Starting ProgressBar");
                    progressBar.setVisibility(View.VISIBLE);
                    // startDiscovery returns false when discovery cannot begin. In that case the
                    // spinner shown just before is hidden again and the label keeps the pair
                    // title.
                    if(!BtAdapter.startDiscovery() ){
                        // discovery could not be started
                        progressBar.setVisibility(View.INVISIBLE);
                        Toast.makeText(getApplicationContext(), "Device Discovery failed to start", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        btnPair.setText(R.string.title_btn_stop_pair);
                    }
                }
            }
        });

        Button btnChkPaired = (Button)findViewById(R.id.btnChkPaired);
        // Walks every bonded device whose address is in the table and aligns its alias with the
        // table name. A device with no alias gets one silently; a device whose existing alias
        // differs goes to the user.
        btnChkPaired.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Set when any mismatch dialog is raised. The completion dialog is then left to
                // that dialog's Yes button instead of showing at the end of this click.
                boolean deferPairChkCompleteAlert = false;
                // Becomes true once an alias is written without asking, which selects the 'changes
                // made' text in the summary.
                boolean changesMade = false;

                // Re-read the 'Sensors' file if the in-memory table is empty
                if (naMap.isEmpty()) {
                    Log.v("btnChkPaired", "Re-reading Senssors file because namap is Empty");
                    if (! s_file.readNameAddrFile(naMap) ) {
                        return;
                    }
                    else if (naMap.isEmpty()) {
                        Log.v("btnChkPaired", "Name-Address table is still empty after reading 'Sensors' file");
                        Toast.makeText(getApplicationContext(),
                                "Name-Address table is empty after readin 'Sensors' file. Can't proceed",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                pairedDevices = BtAdapter.getBondedDevices();
                // First check if there are any bonded (Paired) devices
                if (pairedDevices.size() > 0) {
                    for (BluetoothDevice device : pairedDevices) {
                        // Bonded devices whose address is not in the table are ignored.
                        if (naMap.containsAddress(device.getAddress()) == true) {
                            Log.v("onClick()" , "Current bonded address is: " + device.getAddress());
                            String name = naMap.findNameFromAddress(device.getAddress());
                            String l_aliasName = BluetoothSPP.getAliasName(device);
                            // Compare the bonded device's alias name with the name mapped to that address from the file
                            if (! name.equals(l_aliasName) ) {
                                Log.v("onClick()",
                                        "Bonded Device Name " + l_aliasName + " does not match " + name + " from file");
                                // Only set the alias when none is present, otherwise ask the user
                                if (!bt.isDeviceAliasPresent(device)) {
                                    Log.v("onClick()", "Alias not already set, setting it to " + name);
                                    bt.setDeviceAlias(device, name);
                                    // make a note that we made changes
                                    changesMade = true;
                                }
                                else {
                                    Log.v("onClick()", "Alias is already set, raising dialog");
                                    deferPairChkCompleteAlert = true;
                                    // Several mismatches raise one dialog each, and each Yes shows
                                    // its own completion dialog.
                                    nameMismatchAlert(device, name);
                                }
                            }
                        }
                    }
                }
                // With no dialog raised, the summary shows now. With zero bonded devices, it
                // reports no changes.
                if (deferPairChkCompleteAlert == false) {
                    // final progress step has no errors or warnings so just tell the user that we are done
                    pairCheckDoneAlert(changesMade);
                }
            }
        });

        // Change the name in the 'Sensors' file , not actually changing the Alias Name in the OS
        Button btnRename= (Button)findViewById(R.id.btnRename);
        // Opens the sensor list to pick an entry. Request code 387 makes onActivityResult pass the
        // picked name and address to changeSensorName.
        btnRename.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SensorsListActivity.class);
                startActivityForResult(intent, 387);
            }
        });

        // Change the bt addrss in the 'Sensors' file for an existing name
        Button btnCngAddress = (Button)findViewById(R.id.btnChangeAddress);
        // Same picker as rename, but request code 388 routes the picked entry to
        // changeSensorAddress.
        btnCngAddress.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SensorsListActivity.class);
                startActivityForResult(intent, 388);
            }
        });
        // Create an 'UnPair' button to unpair a selected device
        Button btnUnpair = (Button)findViewById(R.id.btnUnpair);
        // Opens the device list as an unpair picker. The extras set its labels and hide its scan
        // button, and request code 386 routes the picked address to unpairDevice.
        btnUnpair.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.v("onClick()" , "Unpair Button pressed");
                // setup an Intent to select a device to Unpair, using the Bluetooth Device list
                Intent intent = new Intent(getApplicationContext(), DeviceList.class);
                // need to tell the Device List screen what text to put in various parts
                intent.putExtra("bluetooth_devices", "Paired Bluetooth Devices");
                intent.putExtra("no_devices_found", "No device");
                intent.putExtra("scanning", "");
                intent.putExtra("scan_for_devices", "");
                intent.putExtra("select_device", "Select Device to Unpair");
                // suppress the Scan for Device button so the user doesn't get confused into
                // thinking they need to press it
                intent.putExtra("suppress_scan_button", "true");
                startActivityForResult(intent, 386);
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retCode = true;

        // Settings and About are handled here and reported as consumed. Any other item goes to the
        // superclass, whose result is returned.
        switch(item.getItemId()) {
            case R.id.action_settings:
                Log.v("DevMgmt.onOptionsItem", "Settings selected");
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class) ;
                // In this class the two preference flags are read only in onCreate, so changes
                // made in settings apply after the screen is created again.
                startActivity(intent);
                retCode = true;
                break;

            case R.id.action_about:
                Log.v("DevMgmt.onOptionsItems", "About selected");
                AboutDialog();
                retCode = true;
                break;
            default:
                retCode = super.onOptionsItemSelected(item);
                break;
        }
        return retCode;
    }

    @Override
    public void onDestroy() {
        // Unregistering here matches the four registerReceiver calls in onCreate. The serial-port
        // service is stopped last.
        super.onDestroy();
        // Unregister broadcast listeners
        unregisterReceiver(pairReceiver);
        finish();
        bt.stopService();
    }

    @Override
    public void onStart() {
        // Runs each time the screen becomes visible. If Bluetooth is off, it asks the user to turn
        // it on; otherwise it makes sure the service is set up and started.
        super.onStart();
        // Check for Bluetooth support and then check to make sure it is turned on
        // If it isn't request to turn it on
        if (!bt.isBluetoothEnabled()) {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent,385);
        }
        else if(!bt.isServiceAvailable()) {
            // The service is set up and then started only when it is not already available, so
            // repeated onStart calls do not start it again.
            bt.setupService();
            bt.startService(false);
        }
    }

    /**
     * Launches the picker for a CSV document. The argument only becomes the picker's suggested
     * title; the copy lands at the fixed path chosen in onActivityResult.
     */
    void copyFromShared(String dstFilename) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

    // Category must be set to Openable
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("text/csv");

    Log.v("copyFromShared" , " Processing: " + dstFilename);
    intent.putExtra(Intent.EXTRA_TITLE, dstFilename);
    startActivityForResult(intent, READ_REQUEST_CODE);
}


    /**
     * Asks whether to replace a bonded device's existing alias with the table name. Yes writes the
     * alias and shows the completion dialog with changes; No only logs and shows nothing further.
     */
    public void nameMismatchAlert(BluetoothDevice device, String newName) {
        // Final copies, so the anonymous button listener can capture them.
        final BluetoothDevice l_device= device;
        final String l_newName = newName;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String messageStr = "Sensor name  " + l_newName + " in the Master Sensor's file does not match the name  "
                + BluetoothSPP.getAliasName(l_device) + " for the same sensor on your phone " +
                "or tablet. do you want to use the name from the Master Sensor's file (Recommended)?";
        builder.setMessage(messageStr)
                .setTitle(R.string.dialog_name_mismatch_title)
                .setPositiveButton(R.string.dialog_btn_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                bt.setDeviceAlias(l_device,l_newName);
                                pairCheckDoneAlert(true);
                            }
                        })
                .setNegativeButton(R.string.dialog_btn_no,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.w("nameMismatchAlert" , "NO-OP");
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    /**
     * Final summary of the check-paired run. The flag selects between the changes-made and
     * no-changes strings.
     */
    public void pairCheckDoneAlert(boolean changesMade) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String messageStr;
        if (changesMade) {
            messageStr = getString(R.string.dialog_pair_check_changes_made);
        }
        else {
            messageStr = getString(R.string.dialog_pair_check_no_changes);
        }
        builder.setMessage(messageStr)
                .setTitle(R.string.dialog_pair_check_complete_title)
                .setPositiveButton(R.string.dialog_btn_dismiss,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.v("pairCheckDoneAlert", "Dismiss button pressed");
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }
    /**
     * Summary after a pairing run. It gets false when discovery found no listed unpaired device,
     * and true after the bond-state step for the last device.
     */
    public void pairNewDeviceAlert(boolean changesMade) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String messageStr;
        if (changesMade) {
            messageStr = getString(R.string.dialog_pair_new_changes_made);
        }
        else {
            messageStr = getString(R.string.dialog_pair_new_no_changes);
        }
        builder.setMessage(messageStr)
                .setTitle(R.string.dialog_pair_new_complete_title)
                .setPositiveButton(R.string.dialog_btn_dismiss,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.v("pairNewDeviceAlert", "Dismiss button pressed");
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    // Helper method: Use 'reflection' to pair a bluetooth device
    private void pairDevice(BluetoothDevice device) {
        try {
            Log.v("pairDevice()", "Start Pairing...");
            // createBond is looked up by name at run time and invoked with no arguments. Any
            // failure, including a missing method, is only logged.
            Method m = device.getClass()
                    .getMethod("createBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("pairDevice()", e.getMessage());
        }
    }

    // Helper method: Use 'reflection' to unpair a bluetooth device
    private void unpairDevice(BluetoothDevice device) {
        // The success text is set first and replaced on failure, and the toast in finally shows
        // whichever text stands. Success means only that removeBond was invoked without throwing.
        String str = "Unpaired Sensor: " + BluetoothSPP.getAliasName(device);
        try {
            Method m = device.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(device, (Object[]) null);
        } catch (Exception e) {
            Log.e("unpairDevice()", e.getMessage());
            str = "Failed to unpair Sensor: " + BluetoothSPP.getAliasName(device);
        } finally {
            Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
        }
    }

    // Start 'Pairing'FSM
    private synchronized  void pairUnpairedDevices(int devIndex)
    {
        // devIndex comes from the receiver as set size minus remaining count, so with three
        // devices the steps use 0, 1 and 2. The array is rebuilt from the unchanged set on each
        // call, so a given index names the same device at every step. A device no longer in
        // BOND_NONE is skipped with no bond and no toast.
        if ((unpairedDevices.size() > 0) && (devIndex >= 0)) {
            BluetoothDevice[] unpairedArray = unpairedDevices.toArray(
                    new BluetoothDevice[unpairedDevices.size()]
            );
            // check again that next device is still in BOND_NONE state before bonding
            if (unpairedArray[devIndex].getBondState() == BluetoothDevice.BOND_NONE) {
                // createBond() is public from API 19 on, use reflection below that
                if (Build.VERSION.SDK_INT >= 19) {
                    unpairedArray[devIndex].createBond();
                } else {
                    Log.v("pairUnpairedDevices", "CreateBond using reflection");
                    pairDevice(unpairedArray[devIndex]);
                }
                // When the table has a name for the address, that name is written as the alias
                // right after the bond starts. An empty name leaves the alias alone and uses the
                // device's own name in the toast.
                String name = naMap.findNameFromAddress(unpairedArray[devIndex].getAddress());
                String str;
                // is a Name known from the 'Sensors' file for this address?
                if (!name.isEmpty()) {
                    str = "Pairing Sensor: " + name + ", Address: " + unpairedArray[devIndex].getAddress();
                    Log.v("pairUnpairedDevices", str);
                    // lastly rename the alias to match the sensor file
                    bt.setDeviceAlias(unpairedArray[devIndex], name);
                } else {
                    str = "Pairing Sensor: " + unpairedArray[devIndex].getName() +
                            ", Address: " + unpairedArray[devIndex].getAddress();
                }
                Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Callbacks from REQUEST_RENAME_DEVICE
    private boolean changeSensorName(String currName, String currAddress) {
        // Always returns true. The edit itself happens later, inside the dialog's Change button.
        boolean retCode = true;

        Log.v("changeSensorName", "name is " + currName);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        // Prefilled with the current name. Because setView(input) is called after the inflated
        // layout, this field is the view the dialog shows and the one read on Change.
        final EditText input = new EditText(this);
        input.setText(currName);
        builder.setView(inflater.inflate(R.layout.dialog_change_name, null))
                .setTitle("Change Sensor Name")
                .setMessage("Enter new name for '" + currName + "'")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.dialog_btn_change,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newName = input.getText().toString();
                                Log.v("changeSensorName", "changed to " + newName);

                                // Re-read Master 'Sensors' file
                                if (!s_file.readNameAddrFile(naMap)) {
                                    // A failed read is only logged, and the steps below still run
                                    // on naMap as it stands.
                                    Log.v("changeSensorName", "reading Sensors file failed, naMap is now empty");
                                }
                                // Entries are 'name,address' strings matched by exact text.
                                // Example: renaming 'Pump1' at 00:11:22:33:44:55 to 'Pump2' looks
                                // up 'Pump1,00:11:22:33:44:55' and replaces it with
                                // 'Pump2,00:11:22:33:44:55'.
                                List<String> naList = naMap.getNameAddrList();
                                // check if name is already present. If present then print alert and exit
                                if (naMap.containsName(newName)) {
                                    Log.v("changeSensorName", "name: " + newName + " already present");
                                    nameAlreadyPresentAlert(newName);
                                } else {
                                    // find the index in naList that has the given name and address
                                    int index = naList.indexOf(currName + "," + currAddress);
                                    // If no entry matches exactly, the list is still written back,
                                    // unchanged.
                                    if (index >= 0) {
                                        // replace old name with user specified new name
                                        naList.set(index, newName + "," + currAddress);
                                    }
                                    Log.v("changeSensorName", "Printing List");
                                    naMap.printNameAddrList(naList);
                                    if ( ! s_file.updateNameAddrFile(naList) )
                                        Toast.makeText(getApplicationContext(),"ERROR: Update of 'sensors.csv' file Failed",Toast.LENGTH_LONG).show();

                                }
                            }
                        })
                .setNegativeButton(R.string.dialog_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.w("changeSensorName" , "cancelled, which " + which);
                            }
                        })
                .setView(input)
                .show();

        return retCode;
    }

    /**
     * Like changeSensorName, this returns true at once and does its work in the Change button,
     * after re-reading the file.
     */
    private boolean changeSensorAddress(String currName, String currAddress) {
        boolean retCode = true;

        Log.v("changeSensorAddress" , "Changing address for name: " + currName);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();

        final EditText input = new EditText(this);
        input.setText(currAddress);
        builder.setView(inflater.inflate(R.layout.dialog_change_name, null))
                .setTitle("Change Sensor Address")
                .setMessage("Enter new address for '" + currName + "'")
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(R.string.dialog_btn_change,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newAddress = input.getText().toString();
                                Log.v("changeSensorAddress", "changed MAC addr to " + newAddress);
                                // Re-read Master 'Sensors' file
                                if (!s_file.readNameAddrFile(naMap)) {
                                    Log.v("changeSensorAddress", "reading Sensors file failed, naMap is now empty");
                                }
                                // Only a name already in the table can get a new address. An
                                // unknown name is logged and nothing is written.
                                if (!naMap.containsName(currName)) {
                                    Log.v("changeSensorAddress", "name: " + currName + " NOT present in nameAddrMap");
                                }
                                else {
                                    // uppercase the address, then check that it is valid
                                    newAddress = newAddress.toUpperCase();
                                    // checkBluetoothAddress accepts only uppercase colon-separated
                                    // hex, so 'aa:bb:cc:dd:ee:ff' passes only after the
                                    // uppercasing above. An invalid address raises an alert and
                                    // writes nothing.
                                    if (!BluetoothAdapter.checkBluetoothAddress(newAddress)) {
                                        Log.w("changeSensorAddress" , "Failure: Address: "+ newAddress + "  is invalid, cannot add");
                                        addressInvalidAlert(newAddress);
                                    } else {
                                        // now find currName, change the address in it and put in nameAddrList
                                        String address = naMap.addNameAddrPair(currName, newAddress);
                                        // The returned address is compared only for the log. A
                                        // null result, a match with currAddress and a mismatch all
                                        // go on to write the list below.
                                        if (address == null) {
                                            Log.w("changeSensorAddress", "Adding address: " + newAddress + " Failed, current name: " + currName + " not present");
                                        } else if (currAddress.equals(address)) {
                                            Log.v("changeSensorAddress", "Adding " + currName + ":" + newAddress + " Succeeded");
                                        } else {
                                            Log.v("changeSensorAddress", "Failure " + currAddress + " doesn't match returned address: " + address);
                                        }
                                        // The list is read after the update above and then written
                                        // to the file as a whole.
                                        List<String> naList = naMap.getNameAddrList();
                                        Log.v("changeSensorAddress", "Printing List");
                                        naMap.printNameAddrList(naList);
                                        if (!s_file.updateNameAddrFile(naList))
                                            Toast.makeText(getApplicationContext(), "ERROR: Update of 'sensors.csv' file Failed", Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        })
                .setNegativeButton(R.string.dialog_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.w("changeSensorAddress" , "cancelled, which " + which);
                            }
                        })
                .setView(input)
                .show();

        return retCode;
    }

    /**
     * Shown when a rename targets a name already in the table. The dismiss button only logs.
     */
    public void nameAlreadyPresentAlert(String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String messageStr = name + " " + getString(R.string.dialog_name_already_present);
        builder.setMessage(messageStr)
                .setTitle(R.string.dialog_name_already_present_title)
                .setPositiveButton(R.string.dialog_btn_dismiss,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.v("pairCheckDoneAlert", "Dismiss button pressed");
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert);
        builder.show();
    }
    /**
     * Shown when an entered address fails checkBluetoothAddress. The message puts the rejected
     * text first.
     */
    public void addressInvalidAlert(String address) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String messageStr = address + " " + getString(R.string.dialog_address_invalid);
        builder.setMessage(messageStr)
                .setTitle(R.string.dialog_address_invalid_title)
                .setPositiveButton(R.string.dialog_btn_dismiss,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Log.v("pairCheckDoneAlert", "Dismiss button pressed");
                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Shows the app name and the about text, followed by the installed versionName fetched from
     * the package manager.
     */
    public void AboutDialog() {
        Log.v("AboutDialog", "Entered...");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        PackageInfo packageInfo = null;
        try {
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            Log.v("AboutDialog()" , "VersionName is " + packageInfo.versionName);

        } catch (PackageManager.NameNotFoundException ex) {
            Log.e("AboutDialog()" , "NameNotFoundException: " + ex.getMessage());
        }
        TextView msg = new TextView(this);
        msg.setText(R.string.dialog_about);
        msg.append(packageInfo.versionName);
        // Add the buttons
        builder.setMessage(msg.getText())
                .setTitle(R.string.app_name)
                .setPositiveButton(R.string.dialog_btn_dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User dismissed the dialog
                    }
                })
                .setIcon(R.mipmap.ic_launcher)
                .show();
    }

    /*
   Copy the document at srcUri line by line into the application's folder.
        srcUri  - the URI of the file to save;
        dstFile - the path to the file to create.
    */
    void saveManifest(Uri srcUri, File dstFile) throws IOException {
        Log.v("saveManifest", "Entered...");

        InputStream inputStream = getContentResolver().openInputStream(srcUri);
        FileOutputStream outputStream = new FileOutputStream(dstFile);

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        // Reads text lines and writes each one with '\n' appended. As a result, '\r\n' endings
        // become '\n', a last line without a newline gains one, and bytes are read and written in
        // the platform default charset.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            byte[] bytes = (line + '\n').getBytes();
            outputStream.write(bytes);
        }
        inputStream.close();
        outputStream.close();
    }

    // Callbacks from registered receivers
    private final BroadcastReceiver pairReceiver = new BroadcastReceiver() {
        // Dispatches on the broadcast action. The found, discovery-finished and bond-state
        // branches together form the pairing sequence, and pairing requests are answered with a
        // PIN unless manual entry is set.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String str= null;
            // Resets the run the same way the Pair button does before it starts discovery.
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.v("BroadcastReceiver" , "ACTION_DISCOVERY_STARTED");
                // The idea here is to accumulate all the unpaired devices in a set and then
                // go pair them one at a time
                cntDevicesToPair = 0;
                unpairedDevices.clear();
            } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {   // Remote Device found
                Log.v("BroadcastReceiver" , "ACTION_FOUND");
                if ( naMap == null) Log.v("BroadcastReceiver", "naMap is null");
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only non-bonded devices whose address is listed are collected; bonded ones are
                // just logged.
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // Device is not bonded, therefore it is an unpaired device
                    // then add the unpaired device to unpairedDevices set
                    str = "Discovered unpaired device:  " + device.getName() + ", Address: " + device.getAddress();
                    Log.v("BroadcastReceiver", str);
                    // only pair devices whose address is listed in the 'Sensors' file
                    if (naMap.containsAddress(device.getAddress()) == true) {
                        Toast.makeText(getApplicationContext() , str , Toast.LENGTH_SHORT).show();
                        unpairedDevices.add(device);
                    }
                }
                else {
                    // Device is already bonded so just log it and do nothing
                    str = "Discovered paired device:  " + device.getName() + ", Address: " + device.getAddress();
                    Log.v("BroadcastReceiver", str);
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // The ACTION_DISCOVERY_FINISHED broadcast is received when discovery is finished.
                Log.v("BroadcastReceiver","ACTION_DISCOVERY_FINISHED Received");
                // Also reached after a Pair-button cancel. The cleared set then makes this branch
                // show the no-changes pairing summary.
                progressBar.setVisibility(View.INVISIBLE);
                btnPair.setText(R.string.title_btn_pair);
                // at this point we will have a Hashset of devices that are not yet paired
                // start the process of pairing one of them
                cntDevicesToPair = unpairedDevices.size();
                Log.v("BroadcastReceiver","Found " + cntDevicesToPair + " devices to pair");
                if (cntDevicesToPair > 0)
                    pairUnpairedDevices(unpairedDevices.size()-cntDevicesToPair);
                else
                    // no devices to pair alert
                    pairNewDeviceAlert(false);  // means "ChangesMade" is false
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
                Log.v("BroadcastReceiver","ACTION_PAIRING_REQUEST Received");
                // Unless the PIN is entered manually, answer the request with the
                // pairing key from the intent or the default PIN
                if (!SET_PIN_MANUALLY) {
                    try {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // The pairing key carried by the intent is used first, with
                        // BluetoothState.secretPIN as the fallback. The int becomes its decimal
                        // digits, so a key of 1234 becomes the four UTF-8 bytes of '1234'.
                        int pin = intent.getIntExtra("android.bluetooth.device.extra.PAIRING_KEY",
                                BluetoothState.secretPIN);
                        Log.d("Broadcast Receiver", "Setting PIN");
                        byte[] pinBytes;
                        pinBytes = (""+pin).getBytes("UTF-8");
                        device.setPin(pinBytes);
                    } catch (Exception e) {
                        Log.e("Broadcast Receiver", "PIN setting failed");
                        e.printStackTrace();
                    }
                }
                // On API 23 and up, this only checks whether BLUETOOTH_PRIVILEGED is granted and
                // logs the outcome.
                try {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                        if(checkSelfPermission(Manifest.permission.BLUETOOTH_PRIVILEGED) ==
                                PackageManager.PERMISSION_GRANTED ){
                            Log.v("BroadcastReceiver","Permission Granted to setPairingConfirmation");
                        }
                        else {
                            Log.v("BroadcastReceiver", "Permission refused to setPairingConfirmation");
                        }
                    }
                } catch (Exception e) {
                    Log.e("Broadcast Receiver", "setPairingConfirmation failed");
                    e.printStackTrace();
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // pairing finished for one device
                Log.v("BroadcastReceiver","ACTION_BOND_STATE_CHANGED Received");
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only a device of the current run that became BOND_BONDED, or fell back from
                // BOND_BONDING after a failed or rejected pairing, moves the sequence on.
                int previousState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);
                // Example with two devices: the NONE to BONDING change has previous state NONE and
                // is ignored. The first device's later BONDED change lowers the count to 1 and
                // starts index 1. The second device's BONDED change lowers the count to 0 and
                // shows the summary.
                if(cntDevicesToPair > 0 && unpairedDevices.contains(device) &&
                        (device.getBondState() == BluetoothDevice.BOND_BONDED || previousState == BluetoothDevice.BOND_BONDING))
                {
                    cntDevicesToPair--;
                    if (cntDevicesToPair>0) {
                        pairUnpairedDevices(unpairedDevices.size() - cntDevicesToPair);
                    }
                    else {
                        // done with our pairing since cntToPair is 0
                        pairNewDeviceAlert(true);
                    }
                }
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 386 unpairs the device whose address the picker returned. A cancelled picker
        // leaves everything as it was.
        if (requestCode == 386) {
            if (resultCode == Activity.RESULT_OK) {
                String address = data.getExtras().getString(BluetoothState.EXTRA_DEVICE_ADDRESS);
                BluetoothDevice device = BtAdapter.getRemoteDevice(address);
                unpairDevice(device);
            }
        }
        else if (requestCode == 387) {
            // Both edit requests read the picked entry's name and address from the result extras
            // and open the matching edit dialog.
            Log.v("onActivityResult", "REQUEST_RENAME_DEVICE result received");
            if (resultCode == Activity.RESULT_OK) {
                String name = data.getExtras()
                        .getString(BluetoothState.EXTRA_DEVICE_NAME);
                String address = data.getExtras()
                        .getString(BluetoothState.EXTRA_DEVICE_ADDRESS);
                changeSensorName(name,address);
            }
        }
        else if (requestCode == 388) {
            Log.v("onActivityResult", "REQUEST_CHANGE_DEVICE_ADDRESS result received");
            if (resultCode == Activity.RESULT_OK) {
                String name = data.getExtras()
                        .getString(BluetoothState.EXTRA_DEVICE_NAME);
                String address = data.getExtras()
                        .getString(BluetoothState.EXTRA_DEVICE_ADDRESS);
                changeSensorAddress(name, address);
            }

        }
        else if (requestCode == READ_REQUEST_CODE) {
            // The picked document is copied over GCFleetAsst/sensors.csv under external storage,
            // and the table is then re-read from it. An I/O error skips the re-read, so naMap
            // keeps its previous contents, and a toast is shown.
            Log.v("onActivityResult", "READ_REQUEST_CODE result received");
            if (resultCode == Activity.RESULT_OK) {
                Uri uri;
            if (data != null) {
                uri = data.getData();
                Log.v("onActivityResult", "Uri: " + uri.toString());
                File deviceFilePath = new File(Environment.getExternalStorageDirectory(),
                        "GCFleetAsst/sensors.csv");
                try {
                    saveManifest(uri, deviceFilePath);
                    // the table now follows the new file
                    s_file.readNameAddrFile(naMap);
                } catch (IOException ex) {
                    Log.e("onActivityResult", "IOExeception while saving Manifest File: " + ex.getMessage());
                    Toast.makeText(getApplicationContext(), "ERROR: Import of 'sensors.csv' file Failed", Toast.LENGTH_LONG).show();
                }
            }
            else {
                Log.w("onActivityResult", "URI returned from Intent dat is NULL");
            }
        }

        }
    }

}
// DeviceMgmtActivity
