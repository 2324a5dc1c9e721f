package app.fentelix.gcfleetassistant;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * A serial-port (SPP) link to one sensor. connect() opens an RFCOMM socket off the main thread;
 * the sensor's text lines, and the link's connection, failure and loss, reach the listeners on
 * the main thread.
 */
public class BluetoothSPP {
    /**
     * The standard serial-port profile UUID, on which the sensors answer.
     */
    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);
        void onDeviceDisconnected();
        void onDeviceConnectionFailed();
    }

    private final BluetoothAdapter adapter;
    private final NameAddressMap naMap;
    private final Handler mainHandler;
    private OnDataReceivedListener dataListener = null;
    private BluetoothConnectionListener connectionListener = null;
    private boolean serviceSetUp = false;
    private volatile int state = BluetoothState.STATE_NONE;
    /**
     * The socket of the current link; disconnect() sets it to null first, so the thread of a link
     * closed on purpose reports no loss.
     */
    private volatile BluetoothSocket socket = null;

    /**
     * naMap gives the names that onDeviceConnected reports for the addresses it lists.
     */
    public BluetoothSPP(Context context, NameAddressMap naMap) {
        adapter = BluetoothAdapter.getDefaultAdapter();
        this.naMap = naMap;
        mainHandler = new Handler(context.getMainLooper());
    }

    public boolean isBluetoothAvailable() {
        return adapter != null;
    }

    public boolean isBluetoothEnabled() {
        return adapter.isEnabled();
    }

    public boolean isServiceAvailable() {
        return serviceSetUp;
    }

    public void setupService() {
        serviceSetUp = true;
    }

    /**
     * The app's peers are sensors (isAndroid false), which are reached on the serial-port UUID;
     * the service waits for connect() to be called.
     */
    public void startService(boolean isAndroid) {
        state = BluetoothState.STATE_LISTEN;
    }

    public void stopService() {
        serviceSetUp = false;
        disconnect();
    }

    /**
     * No auto-connect is ever started in this app, so there is nothing to stop.
     */
    public void stopAutoConnect() {
    }

    public int getServiceState() {
        return state;
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        dataListener = listener;
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
        connectionListener = listener;
    }

    /**
     * data is DeviceList's result: the device's address is under EXTRA_DEVICE_ADDRESS.
     */
    public void connect(Intent data) {
        String address = data.getExtras().getString(BluetoothState.EXTRA_DEVICE_ADDRESS);
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        disconnect();
        state = BluetoothState.STATE_CONNECTING;
        Thread linkThread = new Thread(new Runnable() {
            public void run() {
                link(device);
            }
        });
        linkThread.setDaemon(true);
        linkThread.start();
    }

    public void disconnect() {
        BluetoothSocket closing = socket;
        socket = null;
        state = serviceSetUp ? BluetoothState.STATE_LISTEN : BluetoothState.STATE_NONE;
        if (closing != null) {
            try {
                closing.close();
            } catch (IOException ex) {
                Log.w("BluetoothSPP", "closing the socket: " + ex.getMessage());
            }
        }
    }

    /**
     * Runs on the link's own thread: connects, then hands on each line up to its line feed as one
     * message (a carriage return before the line feed stays in it), until the link ends.
     */
    private void link(final BluetoothDevice device) {
        BluetoothSocket linkSocket = null;
        try {
            linkSocket = device.createRfcommSocketToServiceRecord(UUID_SPP);
            socket = linkSocket;
            adapter.cancelDiscovery();      // discovery slows a connection down
            linkSocket.connect();
        } catch (IOException ex) {
            Log.w("BluetoothSPP", "connecting to " + device.getAddress() + " failed: " + ex.getMessage());
            if (socket == linkSocket) {     // not closed by disconnect() meanwhile
                disconnect();
                post(new Runnable() {
                    public void run() {
                        if (connectionListener != null)
                            connectionListener.onDeviceConnectionFailed();
                    }
                });
            }
            return;
        }
        state = BluetoothState.STATE_CONNECTED;
        post(new Runnable() {
            public void run() {
                String name = naMap.findNameFromAddress(device.getAddress());
                if (name.isEmpty())
                    name = getAliasName(device);
                if (connectionListener != null)
                    connectionListener.onDeviceConnected(name, device.getAddress());
            }
        });
        try {
            InputStream in = linkSocket.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                if (b != '\n') {
                    line.write(b);
                    continue;
                }
                final byte[] data = line.toByteArray();
                line.reset();
                post(new Runnable() {
                    public void run() {
                        if (dataListener != null)
                            dataListener.onDataReceived(data, new String(data));
                    }
                });
            }
        } catch (IOException ex) {
            Log.w("BluetoothSPP", "link to " + device.getAddress() + " ended: " + ex.getMessage());
        }
        if (socket == linkSocket) {     // lost, not closed by disconnect()
            disconnect();
            post(new Runnable() {
                public void run() {
                    if (connectionListener != null)
                        connectionListener.onDeviceDisconnected();
                }
            });
        }
    }

    private void post(Runnable onMainThread) {
        mainHandler.post(onMainThread);
    }

    /**
     * The name the phone shows for the device: its alias, else its Bluetooth name.
     */
    public static String getAliasName(BluetoothDevice device) {
        String alias = getAlias(device);
        return (alias != null) ? alias : device.getName();
    }

    /**
     * Whether an alias of its own is set; a phone may report the Bluetooth name as the alias.
     */
    public boolean isDeviceAliasPresent(BluetoothDevice device) {
        String alias = getAlias(device);
        return alias != null && !alias.equals(device.getName());
    }

    /**
     * getAlias and setAlias are public from API 30 and hidden before it, and setAlias's return
     * type changed in API 31: reflection calls whichever the running SDK offers.
     */
    public void setDeviceAlias(BluetoothDevice device, String alias) {
        try {
            device.getClass().getMethod("setAlias", String.class).invoke(device, alias);
        } catch (Exception ex) {
            Log.w("setDeviceAlias", "setting alias " + alias + " failed: " + ex);
        }
    }

    private static String getAlias(BluetoothDevice device) {
        try {
            return (String) device.getClass().getMethod("getAlias").invoke(device);
        } catch (Exception ex) {
            Log.w("getAlias", "reading the alias failed: " + ex);
            return null;
        }
    }
}
