package app.fentelix.gcfleetassistant;

/**
 * Constants shared by BluetoothSPP, DeviceList and the activities that use them.
 */
public class BluetoothState {
    /**
     * Service states returned by BluetoothSPP.getServiceState().
     */
    public static final int STATE_NONE          = 0;    // no service, or not connected
    public static final int STATE_LISTEN        = 1;    // service started, no connection yet
    public static final int STATE_CONNECTING    = 2;
    public static final int STATE_CONNECTED     = 3;

    /**
     * The PIN answered on a pairing request when it is not entered manually; SPP sensor modules
     * commonly use 1234.
     */
    public static final int secretPIN = 1234;

    /**
     * Intent extra keys for a picked device's name and address.
     */
    public static final String EXTRA_DEVICE_NAME    = "device_name";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
