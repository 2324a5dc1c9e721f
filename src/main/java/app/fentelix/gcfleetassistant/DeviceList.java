/*
 * Lists the phone's bonded devices and then any that a discovery scan reports, and finishes with
 * the tapped row's name and address as its result. onCreate fills the list and registers
 * scanReceiver; that receiver adds each found device and puts the scan button back when discovery
 * ends. onDestroy cancels discovery and unregisters the receiver, so registration and
 * unregistration stay paired across the activity's life. Each row is a plain string
 * "name\naddress": addDevice builds it and the click listener splits it back into the two extras.
 */
package app.fentelix.gcfleetassistant;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the phone's paired devices, and those that a scan finds, and returns the picked one:
 * RESULT_OK with its address under EXTRA_DEVICE_ADDRESS and its name under EXTRA_DEVICE_NAME.
 * The caller may set the texts through string extras, and hide the scan button with
 * "suppress_scan_button" = "true".
 */
public class DeviceList extends AppCompatActivity {
    private BluetoothAdapter btAdapter;
    private ArrayAdapter<String> devicesArrayAdapter;
    private Button btnScan;
    private String scanForDevices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Set first, so that leaving by Back, or any way other than tapping a row, returns
        // RESULT_CANCELED with no data.
        setResult(Activity.RESULT_CANCELED);

        setTitle(text("select_device", "Select a device to connect"));
        ((TextView) findViewById(R.id.title_devices)).setText(text("bluetooth_devices", "Bluetooth Devices"));
        TextView emptyText = (TextView) findViewById(R.id.empty_devices);
        emptyText.setText(text("no_devices_found", "No devices found"));
        scanForDevices = text("scan_for_devices", "Scan for devices");
        btnScan = (Button) findViewById(R.id.button_scan);
        btnScan.setText(scanForDevices);
        // Only the exact string "true" hides the button; any other value, or no extra at all,
        // leaves it shown.
        if ("true".equals(getIntent().getStringExtra("suppress_scan_button")))
            btnScan.setVisibility(View.GONE);

        btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Holds the rows as strings. addDevice skips exact duplicates, so a bonded device that a
        // scan finds again under the same name is not listed twice.
        devicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
        for (BluetoothDevice device : btAdapter.getBondedDevices())
            addDevice(device);
        ListView listView = (ListView) findViewById(R.id.list_devices);
        // The empty view is shown in place of the list while it has no rows, e.g. when nothing is
        // bonded and no scan has run.
        listView.setEmptyView(emptyText);
        listView.setAdapter(devicesArrayAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> av, View v, int position, long id) {
                // A scan still running would slow down the connection that the caller starts with
                // the returned address.
                btAdapter.cancelDiscovery();
                // each row is "name\naddress"
                String[] nameAndAddress = devicesArrayAdapter.getItem(position).split("\n");
                Intent data = new Intent();
                // Index 0 is the name and index 1 the address, e.g. "HC-05\n00:11:22:33:44:01"
                // gives "HC-05" and "00:11:22:33:44:01".
                data.putExtra(BluetoothState.EXTRA_DEVICE_NAME, nameAndAddress[0]);
                data.putExtra(BluetoothState.EXTRA_DEVICE_ADDRESS, nameAndAddress[1]);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });

        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The filter passes only these two actions, which scanReceiver tells apart.
        registerReceiver(scanReceiver, filter);
        btnScan.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // startDiscovery returns false when no scan could start; the button then keeps its
                // label and stays enabled, so the user can try again.
                if (btAdapter.startDiscovery()) {
                    btnScan.setText(text("scanning", "Scanning for devices..."));
                    btnScan.setEnabled(false);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        btAdapter.cancelDiscovery();
        // Matches the registerReceiver in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(scanReceiver);
    }

    /**
     * The caller's text under this extra's name, else the default.
     */
    private String text(String extra, String defaultText) {
        String callerText = getIntent().getStringExtra(extra);
        return (callerText != null) ? callerText : defaultText;
    }

    private void addDevice(BluetoothDevice device) {
        // The address is part of the row, so two devices with the same name stay separate rows.
        // getPosition compares with equals, so only a row identical in both name and address is
        // skipped.
        String row = BluetoothSPP.getAliasName(device) + "\n" + device.getAddress();
        if (devicesArrayAdapter.getPosition(row) < 0)
            devicesArrayAdapter.add(row);
    }

    private final BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action that passes the filter is ACTION_DISCOVERY_FINISHED.
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                addDevice((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            } else {
                // Restores the label kept in onCreate, which may be the caller's text rather than
                // the default.
                btnScan.setText(scanForDevices);
                btnScan.setEnabled(true);
            }
        }
    };
}
