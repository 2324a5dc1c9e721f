/*
 * Keeps an insertion-ordered mapping from device names to Bluetooth MAC addresses, filled one line
 * at a time from text in "name,address" or "name,address,comment" form. Each line is split on
 * commas, and the address is upper-cased and checked with BluetoothAdapter. The pair is stored
 * only if neither the name nor the address is already present; otherwise the rejection is logged
 * and shown as a toast. The map can then be read back as a list adapter for display or as
 * comma-joined strings, or searched by address.
 */
package app.fentelix.gcfleetassistant;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NameAddressMap {

    /**
     * Column indexes into a line split on commas.
     */
    private static final int NAME = 0;
    private static final int ADDR = 1;
    private static final int OPTIONAL_COMMENT = 2;

    /**
     * LinkedHashMap keeps insertion order, so adapter, list and lookup results follow the order in
     * which pairs were added.
     */
    private Map<String,String> nameAddrMap;
    private Context mContext;

    /**
     * Replaced by a new adapter on each getNameAddrArrayAdapter call.
     */
    ArrayAdapter<String> sensorsArrayAdapter;

    public NameAddressMap (Context context) {
        nameAddrMap = new LinkedHashMap<String, String>();
        mContext = context;
        nameAddrMap.clear();
    }

    /**
     * containsValue scans every entry. Addresses stored through populateNameAddrMap are
     * upper-cased, so a lower-case query will not match them.
     */
    public boolean containsAddress (String address) {
        return nameAddrMap.containsValue(address);
    }

    public boolean containsName (String name) {
        return nameAddrMap.containsKey(name);
    }

    public String getAddress (String name) {
        return nameAddrMap.get(name);
    }

    public String removeName (String name) {
        return nameAddrMap.remove(name);
    }

    /**
     * Unlike populateNameAddrMap, this applies no validation, upper-casing or uniqueness check on
     * the address. put replaces the address of an existing name and returns the old one, or null
     * if the name was new.
     */
    public String addNameAddrPair (String name, String address) {
        return nameAddrMap.put(name, address);
    }

    public boolean isEmpty () {
        return nameAddrMap.isEmpty();
    }

    public void clear () {
        nameAddrMap.clear();
    }

    /**
     * Each entry becomes a two-line item, "name\naddress", using the device_name layout.
     */
    public ArrayAdapter<String> getNameAddrArrayAdapter () {
        int layout_text = R.layout.device_name;
        sensorsArrayAdapter = new ArrayAdapter<String>(mContext, layout_text);
        for (Map.Entry<String,String> entry : nameAddrMap.entrySet()) {
            sensorsArrayAdapter.add(entry.getKey() + "\n" + entry.getValue());
        }
        return sensorsArrayAdapter;
    }

    /**
     * Produces "name,address" strings, the same form that populateNameAddrMap(String) parses.
     */
    public List<String> getNameAddrList () {
        List<String> sensorsNameAddrList = new ArrayList<String>(nameAddrMap.size());

        for (Map.Entry<String,String> entry : nameAddrMap.entrySet()) {
            sensorsNameAddrList.add(entry.getKey() + "," + entry.getValue());
        }
        return sensorsNameAddrList;
    }

    /**
     * Returns the first name in insertion order whose address equals value exactly, or the empty
     * string when none does.
     */
    public String findNameFromAddress (String value) {
        String key;
        for (Map.Entry<String,String> entry : nameAddrMap.entrySet()) {
            if (entry.getValue().equals(value)) {
                Log.v("findKeyfromValue", "Name: " + entry.getKey() + " found for Address: " + value);
                key = entry.getKey();
                return key;
            }
        }
        Log.v("findKeyfromValue", "No Name found for Address: " + value);
        key = "";
        return key;
    }

    public void clearMap () {
        nameAddrMap.clear();
    }


    private boolean populateNameAddrMap (String name, String addr) {
        boolean retCode = true;
        // checkBluetoothAddress accepts only upper-case hex in XX:XX:XX:XX:XX:XX form, so
        // upper-casing first lets lower-case input pass. It also makes differently cased copies of
        // the same address count as duplicates.
        String upperAddr = addr.toUpperCase();

        // validate mac addr
        if (!BluetoothAdapter.checkBluetoothAddress(upperAddr)) {
            Log.i ("populateNameAddrMap", "MAC Addr " + upperAddr + " is not a valid address, discarding...");
            retCode = false;
        }
        else {
    /*
        each entry has a format of:
            Name,MAC Addr
        names and MAC addrs must both be unique
     */
            if (nameAddrMap.containsKey(name)) {
                Log.i("populateNameAddrMap", "Name " + name + " is already associated with MAC Address " + nameAddrMap.get(name) + ", discarding...");
                Toast.makeText(mContext, "File Error: Name " + name + " is already associated with MAC Address " + nameAddrMap.get(name), Toast.LENGTH_SHORT).show();
                retCode = false;
            } else if (nameAddrMap.containsValue(upperAddr)) {
                // This loop only recovers which name already holds the address, for the log and
                // toast messages.
                for (Map.Entry<String, String> entry : nameAddrMap.entrySet()) {
                    if (entry.getValue().equals(upperAddr)) {
                        Log.i("populateNameAddrMap", "MAC Addr " + upperAddr + " is already assocated with name " + entry.getKey() + ", discarding...");
                        Toast.makeText(mContext, "File Error: MAC Addr " + upperAddr + " is already assocated with name " + entry.getKey(), Toast.LENGTH_SHORT).show();
                        retCode = false;
                        break;  // bail out of for loop as soon as name found for addr
                    }
                }
            } else {
                nameAddrMap.put(name, upperAddr);
            }
        }
        return retCode;
    }

    /**
     * For example, "Pump1,aa:bb:cc:dd:ee:ff,spare" splits into three fields, so Pump1 is mapped to
     * AA:BB:CC:DD:EE:FF and the comment is ignored. An empty line, or any other field count,
     * returns false and leaves the map unchanged. Fields are not trimmed, so surrounding spaces
     * stay in the name and make the address fail validation.
     */
    public boolean populateNameAddrMap (String nameAddrPair) {
        String delim = ",";
        String[] oneLine;
        boolean retCode = false;

        if (!nameAddrPair.isEmpty()) {
            oneLine = nameAddrPair.split(delim);
            // make sure it's in name,address format or name,address,optional comment format
            if ((oneLine.length == 2) || (oneLine.length == 3)) {
                retCode = populateNameAddrMap(oneLine[NAME], oneLine[ADDR]);
            }
        }
        return retCode;
    }

    public void printNameAddrMap () {

        for (Map.Entry<String,String> entry : nameAddrMap.entrySet()) {
            Log.v("printNameAddrMap", "name: " + entry.getKey() + " MAC Addr: " + entry.getValue());
        }
    }

    /**
     * Logs each string in a list such as the one getNameAddrList returns.
     */
    public void printNameAddrList (List<String> naList) {

        for (String temp : naList) {
            Log.v("printNameAddrList", "name,addr: " + temp);
        }
    }


}
