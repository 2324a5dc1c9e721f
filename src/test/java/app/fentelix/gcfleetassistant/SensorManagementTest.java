/*
 * Robolectric tests that drive the sensor management screen opened from the launcher. They check
 * how it reads, repairs, edits and installs the sensors CSV file, and how its Bluetooth buttons
 * pair, alias and unpair the devices the file lists. Each test writes the file, then calls
 * openSensorManagement, which stores the activity in mgmt. click, editDialog and enter all act on
 * that stored activity, so the screen must be opened before they are used, and reopening it
 * replaces mgmt. editDialog runs the rename and change address flow through a child list activity
 * whose answer is handed back to mgmt.
 */
package app.fentelix.gcfleetassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

public class SensorManagementTest extends PhoneHost {

    /**
     * The screen under test; each call to openSensorManagement sets it, and click and editDialog
     * read it.
     */
    Activity mgmt;

    Activity openSensorManagement() throws Exception {
        // Assigns and returns in one step, so a caller may ignore the result and still work
        // through mgmt.
        return mgmt = fromLauncher(R.id.btnManageSensors);
    }

    void click(int buttonId) {
        mgmt.findViewById(buttonId).performClick();
        // idle runs after the click so that its effects, such as dialogs or file writes, are in
        // place before a test asserts.
        idle();
    }

    static void pickRow(Activity list, int listId, int row) {
        // row is a zero-based position; the click goes through the ListView shadow, so the list's
        // item click listener fires as it would on a device.
        shadowOf((ListView) list.findViewById(listId)).performItemClick(row);
    }

    /**
     * Sensor management > Rename or Change address > sensors list > pick the row > the dialog.
     */
    AlertDialog editDialog(int buttonId, int row) throws Exception {
        click(buttonId);
        // The button click starts the sensors list for a result, and openForResult returns that
        // started activity.
        Activity sensorsList = openForResult(mgmt);
        pickRow(sensorsList, R.id.rename_listview, row);
        // The edit dialog appears only after the list's answer reaches mgmt, and dialog() then
        // returns it.
        answer(mgmt, sensorsList);
        return dialog();
    }

    static void enter(AlertDialog dialog, String text) {
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // The dialog's view is taken to be an EditText holding the entry; pressing the positive
        // button submits that text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void copyFileSavesThePickedCsvAsTheSensorsFileAndUsesIt() throws Exception {
        // One valid line is enough for the screen to open; the picked file then replaces it.
        writeSensorsFile("Cart 1," + SENSOR_1);
        // Cart 2 is already paired but missing from the starting file, so its alias can only come
        // from the copied file.
        BluetoothDevice cart2 = paired(SENSOR_2, "HC-05");
        openSensorManagement();
        File picked = write(new File(Environment.getExternalStorageDirectory(), "picked.csv"),
                "Cart 1," + SENSOR_1, "Cart 2," + SENSOR_2 + ",spare");
        click(R.id.btnCopyFile);
        ShadowActivity.IntentForResult picker = shadowOf(mgmt).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Answers the document picker with a file URI, as a picker would.
        shadowOf(mgmt).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(lines(picked), lines(sensorsFile()));
        // Check Paired then names the paired device from the new file, which shows the screen
        // reloaded it.
        click(R.id.btnChkPaired);
        assertEquals("Cart 2", cart2.getAlias());
    }

    @Test
    public void openingDropsBadAndDuplicateLinesAfterABackup() throws Exception {
        // Cleanup keeps line one and Cart 4; it drops Cart 2 for its bad address, the second Cart
        // 1 for its repeated name, and Cart 3 because it repeats SENSOR_1 in lower case.
        String[] original = {"Cart 1," + SENSOR_1 + ",front", "Cart 2,not-an-address", "Cart 1," + SENSOR_2,
                "Cart 3," + SENSOR_1.toLowerCase(), "Cart 4," + SENSOR_3};
        writeSensorsFile(original);
        openSensorManagement();
        // The backup holds the file exactly as written, before any line was dropped.
        assertEquals(List.of(original), lines(new File(appDir, "sensors.csv.bak")));
        assertEquals(List.of("Cart 1," + SENSOR_1 + ",front", "Cart 4," + SENSOR_3), lines(sensorsFile()));
    }

    @Test
    public void aMissingOrEmptyFileIsAlertedAndFixingCanBeTurnedOff() throws Exception {
        // No sensors file has been written yet, so opening the screen alerts that it is missing.
        openSensorManagement();
        assertEquals("Sensors File Missing", title(dialog()));
        assertTrue(message(dialog()).endsWith("It is not possible to proceed with any Sensors management tasks"));

        // Writing no lines gives an empty file, which has its own alert.
        writeSensorsFile();
        openSensorManagement();
        assertEquals("File Empty", title(dialog()));

        // With fixing turned off, the bad line stays and no backup is made.
        setting(SettingsActivity.KEY_PREF_FIX_SENSOR_FILE, false);
        writeSensorsFile("Cart 1," + SENSOR_1, "bad line");
        openSensorManagement();
        assertEquals(List.of("Cart 1," + SENSOR_1, "bad line"), lines(sensorsFile()));
        assertFalse(new File(appDir, "sensors.csv.bak").exists());
    }

    @Test
    public void pairBondsTheListedSensorsDiscoveredOneAfterAnotherPastARejectedOne() throws Exception {
        writeSensorsFile("Cart 1," + SENSOR_1, "Cart 2," + SENSOR_2);
        BluetoothDevice cart1 = device(SENSOR_1, "HC-05"), cart2 = device(SENSOR_2, "HC-05");
        BluetoothDevice stranger = device(SENSOR_3, "Headset");
        // setCreatedBond(true) lets createBond succeed on these shadows, so only the app's own
        // choice decides which devices get bonded.
        for (BluetoothDevice device : new BluetoothDevice[]{cart1, cart2, stranger})
            shadowOf(device).setCreatedBond(true);
        openSensorManagement();
        click(R.id.btnPair);
        assertTrue(adapter.isDiscovering());
        // cart1 is reported twice, with the stranger in between.
        for (BluetoothDevice found : new BluetoothDevice[]{cart1, cart2, stranger, cart1})
            broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        // The test does not fix which listed sensor the app bonds first, so it reads that from the
        // bond states; the next assert checks that the other one is still unbonded.
        BluetoothDevice first = cart1.getBondState() == BluetoothDevice.BOND_BONDED ? cart1 : cart2;
        BluetoothDevice second = first == cart1 ? cart2 : cart1;
        assertEquals(BluetoothDevice.BOND_NONE, second.getBondState());
        // The pairing request for the first sensor must be answered with the PIN 1234.
        broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, first));
        assertEquals("1234", new String(shadowOf(first).getPin()));
        // A rejection is simulated by dropping the bond and then broadcasting a change from
        // BONDING; the app must then go on and bond the second sensor.
        shadowOf(first).setBondState(BluetoothDevice.BOND_NONE);     // the sensor rejects the pairing
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, first)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        assertEquals(BluetoothDevice.BOND_BONDED, second.getBondState());
        // When the second sensor's bond change arrives, pairing ends with the completion dialog.
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, second));

        assertEquals("Pairing Complete", title(dialog()));
        assertEquals(mgmt.getString(R.string.dialog_pair_new_changes_made), message(dialog()));
        assertEquals("Cart 1", cart1.getAlias());
        assertEquals("Cart 2", cart2.getAlias());
        // The stranger's address is not in the file, so it is never bonded.
        assertEquals(BluetoothDevice.BOND_NONE, stranger.getBondState());
    }

    @Test
    public void pairCancelsDuringDiscoveryAndLeavesAManualPinToTheUser() throws Exception {
        writeSensorsFile("Cart 1," + SENSOR_1);
        setting(SettingsActivity.KEY_PREF_MANUAL_PIN, true);
        BluetoothDevice cart1 = device(SENSOR_1, "HC-05");
        openSensorManagement();
        click(R.id.btnPair);
        // A second click while discovery runs cancels it and restores the button label.
        click(R.id.btnPair);
        assertFalse(adapter.isDiscovering());
        assertEquals("Pair", ((Button) mgmt.findViewById(R.id.btnPair)).getText().toString());
        assertEquals("Discovery Cancelled", ShadowToast.getTextOfLatestToast());

        // With the manual PIN setting on, the app sets no PIN and leaves entry to the user.
        broadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, cart1));
        assertNull(shadowOf(cart1).getPin());
    }

    @Test
    public void checkPairedSetsMissingAliasesAndAsksBeforeReplacingOne() throws Exception {
        writeSensorsFile("Cart 1," + SENSOR_1, "Cart 2," + SENSOR_2);
        BluetoothDevice cart2 = device(SENSOR_2, "HC-05");
        cart2.setAlias("Old name");
        BluetoothDevice cart1 = paired(SENSOR_1, "HC-05", cart2);
        openSensorManagement();
        // cart1 gets its file name without a prompt, while cart2, already aliased "Old name",
        // raises a mismatch dialog and keeps its alias until the user confirms.
        click(R.id.btnChkPaired);
        assertEquals("Cart 1", cart1.getAlias());
        assertEquals("Sensor Name Mismatch", title(dialog()));
        assertEquals("Old name", cart2.getAlias());

        // Confirming replaces the alias and shows the summary of changes.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Cart 2", cart2.getAlias());
        assertEquals(mgmt.getString(R.string.dialog_pair_check_changes_made), message(dialog()));
    }

    @Test
    public void renameWritesTheNewNameKeepingTheCommentAndRefusesATakenOne() throws Exception {
        writeSensorsFile("Cart 1," + SENSOR_1 + ",front", "Cart 2," + SENSOR_2);
        openSensorManagement();
        // Row 0 is renamed, and its address and trailing comment field are kept.
        enter(editDialog(R.id.btnRename, 0), "Cart 9");
        assertEquals(List.of("Cart 9," + SENSOR_1 + ",front", "Cart 2," + SENSOR_2), lines(sensorsFile()));

        // Row 1 is refused the name that row 0 now holds, and its file line is left untouched.
        enter(editDialog(R.id.btnRename, 1), "Cart 9");
        assertEquals("Name Already Present", title(dialog()));
        assertEquals("Cart 2," + SENSOR_2, lines(sensorsFile()).get(1));

        setting(SettingsActivity.KEY_PREF_FIX_SENSOR_FILE, false);
        // With fixing off, the blank line survives, so list rows and file lines no longer match;
        // the update fails with a toast and the file stays as written.
        writeSensorsFile("Cart 1," + SENSOR_1, "", "Cart 2," + SENSOR_2);   // a line that the list doesn't hold
        openSensorManagement();
        enter(editDialog(R.id.btnRename, 0), "Cart 8");
        assertEquals(List.of("Cart 1," + SENSOR_1, "", "Cart 2," + SENSOR_2), lines(sensorsFile()));
        assertEquals("ERROR: Update of 'sensors.csv' file Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changeAddressWritesTheUpperCasedAddressAndRefusesAnInvalidOne() throws Exception {
        writeSensorsFile("Cart 1," + SENSOR_1, "Cart 2," + SENSOR_2 + ",spare");
        openSensorManagement();
        // Lower-case input is stored upper-cased, and the comment field after it is kept.
        enter(editDialog(R.id.btnChangeAddress, 1), "aa:bb:cc:dd:ee:ff");
        assertEquals(List.of("Cart 1," + SENSOR_1, "Cart 2,AA:BB:CC:DD:EE:FF,spare"), lines(sensorsFile()));

        // A three-octet address is rejected, and row 0 keeps its old address.
        enter(editDialog(R.id.btnChangeAddress, 0), "00:11:22");
        assertEquals("Invalid Address", title(dialog()));
        assertEquals("Cart 1," + SENSOR_1, lines(sensorsFile()).get(0));
    }

    @Test
    public void unpairRemovesTheBondOfThePickedDevice() throws Exception {
        writeSensorsFile("Cart 1," + SENSOR_1);
        BluetoothDevice cart1 = paired(SENSOR_1, "HC-05");
        cart1.setAlias("Cart 1");
        openSensorManagement();
        // Unpair opens a list of paired devices with its scan button hidden.
        click(R.id.btnUnpair);
        Activity deviceList = openForResult(mgmt);
        assertEquals("Select Device to Unpair", deviceList.getTitle().toString());
        assertEquals("Paired Bluetooth Devices", ((TextView) deviceList.findViewById(R.id.title_devices)).getText().toString());
        assertEquals(View.GONE, deviceList.findViewById(R.id.button_scan).getVisibility());
        pickRow(deviceList, R.id.list_devices, 0);
        answer(mgmt, deviceList);
        // Picking the row removes the bond, and the toast names the device by its alias.
        assertEquals(BluetoothDevice.BOND_NONE, cart1.getBondState());
        assertEquals("Unpaired Sensor: Cart 1", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moveSensorsFileInstallsItFromDownloads() throws Exception {
        // A sensors.csv in public Downloads is moved into place: its content becomes the sensors
        // file and the download is deleted.
        File downloaded = write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "sensors.csv"), "Cart 1," + SENSOR_1);
        // Built on the launched activity directly, without opening the management screen.
        new SensorsFile(StartApp.launch()).moveSensorsFile();
        assertEquals(List.of("Cart 1," + SENSOR_1), lines(sensorsFile()));
        assertFalse(downloaded.exists());
    }
}
