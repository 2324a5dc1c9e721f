/*
 * Copies each log file from the app's external storage folder to a place the user picks in the
 * system create-document picker, then may delete the original. onCreate collects the matching logs
 * plus the raw log into logFileArray and launches one picker per file. onActivityResult walks that
 * array backwards with fileIndex and copies the file through saveLog. It then deletes dated logs
 * older than the removal period and the raw log, and finishes once filesProcessed equals
 * matchingFiles. The counters and the array are static and are shared by these two callbacks.
 */
package app.fentelix.gcfleetassistant;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Pattern;

public class ShareLogActivity extends AppCompatActivity {
    /**
     * Marks picker results so onActivityResult can tell them apart from any other result.
     */
    private static final int WRITE_REQUEST_CODE = 43;

    /**
     * Lengths that describe the layout of a dated log name: LOG_FILE_NAME, a 12-character address
     * part, a dash, an MMddyyyy date, then the four-character ".csv".
     */
    private static final int STRIPPED_ADDR_LEN  = 12;
    private static final int EXTENSION_LEN      = 4;
    private static final int DATE_LEN           = 8;
    private static final int DASH_LEN           = 1;
    private static String LOG_FILE_DIR          = "GCFleetAsst";
    private static final String LOG_FILE_NAME   = MonitorActivity.LOG_FILE_NAME;

    /**
     * filesProcessed counts successful saves, matchingFiles is the total to save, and fileIndex is
     * the next free slot while filling the array and the slot to pair with while results arrive.
     */
    private static int filesProcessed   = 0;
    private static int matchingFiles    = 0;
    private static int fileIndex        = 0;
    /**
     * One slot per matching log, sized in onCreate.
     */
    private static File[] logFileArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filesProcessed = 0;

        /* need to get stored OLD_LOG_REMOVAL value from prefs */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The period is stored as a string preference with a default of "7" days. parseInt throws
        // on non-numeric text. The value goes into MonitorActivity's shared field, where 0 turns
        // date-based removal off.
        String oldLogRemoval    = prefs.getString(SettingsActivity.KEY_PREF_OLD_LOG_REMOVAL, "7");
        Log.v("ShareLog", "Old Log Removal period is " + oldLogRemoval);
        MonitorActivity.OLD_LOG_REMOVAL = Integer.parseInt(oldLogRemoval);

        // Only a mounted volume counts as writable; in every other state the activity ends at
        // once.
        if(!isExternalStorageWritable()) {
            Toast.makeText(getApplicationContext(), "External Storage is unavailable", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        File sdcard         = Environment.getExternalStorageDirectory();
        File logFileDir     = new File(sdcard, LOG_FILE_DIR);

        if(!logFileDir.isDirectory()) {
            Toast.makeText(getApplicationContext(), "Log Directory is not present", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Accepts names made of LOG_FILE_NAME followed by any run of digits, commas, uppercase A
        // to F and dashes, ending in ".csv". matches() requires the whole name to fit this
        // pattern.
        final Pattern p = Pattern.compile(LOG_FILE_NAME + "[0-9,A-F-]*\\.csv");
        FileFilter ff = new FileFilter() {
            public boolean accept(File pathname) {
                boolean retCode = false;
                if(p.matcher(pathname.getName()).matches()){
                    Log.v("accept", "log files " + p.matcher(pathname.getName()).matches() + " matches");
                    retCode = true;
                } else if(pathname.getName().equals(MonitorActivity.RAW_LOG_FILE_NAME)) {
                    Log.v("accept", "raw log file  " + pathname.getName() + " matches");
                    retCode = true;
                }
                return retCode;
            }
        };
        File[] flist = logFileDir.listFiles(ff);

        matchingFiles   = flist.length;
        fileIndex       = 0;
        // The array has one slot per accepted file; when matchingFiles is 0 the activity just
        // reports that and finishes.
        logFileArray    = new File[matchingFiles];

        if(matchingFiles == 0) {
            Log.v("ShareLog", "no matching log files to process");
            Toast.makeText(getApplicationContext(), "No Logfiles available to share", Toast.LENGTH_LONG).show();
            finish();

        } else {
            // All pickers are launched in this loop, which leaves fileIndex at matchingFiles. Each
            // result then takes logFileArray[--fileIndex], so the last file launched is paired
            // with the first answer.
            for (File logfile : flist) {
                logFileArray[fileIndex++] = logfile;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("text/csv");
                String fileName = logfile.getName();
                Log.v("ShareLog", " Processing logfile: " + fileName);
                // The log's own name is offered as the new document's title, which the name check
                // in onActivityResult later relies on.
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
                startActivityForResult(intent, WRITE_REQUEST_CODE);
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Only an accepted picker with returned data leads to a copy, possible deletion and a
        // count.
        if (requestCode == WRITE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Log.v("ShareLog", "WRITE_REQUEST_CODE, RESULT_OK");

            if (resultData != null) {
                Uri uri = resultData.getData();
                String filename = getLogfileName(uri);
                // With three files fileIndex starts at 3, so the answers use slots 2, 1 and 0 in
                // turn.
                File logArrayFile = logFileArray[--fileIndex];
                // The picker's display name may differ from the suggested title, so a prefix match
                // is tested; a mismatch is only logged and the array's file is still copied.
                if(!filename.startsWith(logArrayFile.getName())){
                    Log.w("ShareLog", "Mismatched filenames, metadata: " + filename
                            + ", array: " + logArrayFile.getName());
                }
                try {
                    Log.w("ShareLog", "Saving " + logArrayFile.getName());
                    saveLog(logArrayFile, uri);
                } catch (IOException ex) {
                    Log.e("ShareLog", "IOExeception saving Log: " + ex.getMessage());
                    return;     // not saved, so neither deleted nor counted
                } catch (NullPointerException ex) {
                    Log.e("ShareLog", "NullPointerExeception saving Log: " + ex.getMessage());
                    return;
                }

                if(MonitorActivity.OLD_LOG_REMOVAL != 0) {
                    // logic to get the embedded date and see if it needs to be removed
                    int datePartIdx = LOG_FILE_NAME.length() + STRIPPED_ADDR_LEN + DASH_LEN;
                    if (logArrayFile.getName().length() >= (datePartIdx + DATE_LEN + EXTENSION_LEN)) {
                        String datePart = logArrayFile.getName().substring(datePartIdx, (datePartIdx + DATE_LEN));
                        // A SimpleDateFormat is lenient unless set otherwise, so out-of-range
                        // digits roll over into a later date; text that isn't a date throws
                        // ParseException, and the file is kept.
                        DateFormat df = new SimpleDateFormat("MMddyyyy");
                        Date todaysDate = new Date();
                        Date fileDate;
                        try {
                            fileDate = df.parse(datePart);
                            Calendar cal = GregorianCalendar.getInstance();
                            cal.setTime(fileDate);
                            // The parsed date is midnight of the file's day. With a period of 7, a
                            // file from day D is deleted by any save after midnight at the start
                            // of D plus 7.
                            cal.add(Calendar.DATE, MonitorActivity.OLD_LOG_REMOVAL);
                            Date interimDate = cal.getTime();
                            if (interimDate.before(todaysDate)) {
                                String msg = "Logfile " + logArrayFile.getName()
                                        + " embedded date is " + MonitorActivity.OLD_LOG_REMOVAL
                                        + " days older than today's date, deleteing...";
                                Log.v("ShareLog", msg);
                                Toast.makeText(
                                        getApplicationContext(),
                                        msg,
                                        Toast.LENGTH_LONG)
                                        .show();
                                // Deletion happens only after a successful copy, and the result of
                                // delete() is not checked.
                                logArrayFile.delete();
                            }
                        } catch (ParseException ex) {
                            Log.e("ShareLog", "ParseExeception saving Log: " + ex.getMessage());
                        }
                    } else {
                        Log.w("ShareLog", "Log logArrayFilename " + logArrayFile.getName() + " is too short");
                    }
                } else{
                    Log.v("ShareLog", "Log file Removal based on date is SUPPRESSED");
                }

                // if we just processed the Raw logfile, delete it
                if(logArrayFile.getName().equals(MonitorActivity.RAW_LOG_FILE_NAME)) {
                    logArrayFile.delete();
                    Log.w("ShareLog", "Raw Log File: " + logArrayFile.getName() + " Deleted");
                }

                // Only saves that got this far are counted, so an IOException or
                // NullPointerException above leaves the total short.
                ++filesProcessed;
            }
        } else if (requestCode == WRITE_REQUEST_CODE) {
            // A cancelled picker still answers for its file, so the next result pairs with the
            // file before it.
            --fileIndex;
        }

        Log.v("ShareLog", filesProcessed + " files processed");
        // The activity finishes itself only when every matching file was saved; a cancel or a
        // failed save keeps the count below matchingFiles.
        if(filesProcessed == matchingFiles) {
            Log.v("ShareLog", "All files processed, finsihing Activity");
            // The counter is static and outlives this instance, so it is cleared here for the next
            // run.
            filesProcessed = 0;
            finish();
        }
    }

    /**
     * Copies the file line by line and writes each line with "\n", so every line ends in a single
     * newline, including the last. The bytes use the platform's default charset, and a null stream
     * from the resolver surfaces as a NullPointerException that the caller catches.
     */
    void saveLog(File srcFile, Uri destUri) throws IOException, NullPointerException {
        Log.v("saveLog","Entered...");
        OutputStream outputStream = getContentResolver().openOutputStream(destUri);
        FileInputStream inputStream = new FileInputStream(srcFile);

        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;

        while( (line = reader.readLine()) != null ) {
            byte[] outLine = (line + "\n").getBytes();
            outputStream.write(outLine);
        }

        inputStream.close();
        outputStream.close();
    }

    /**
     * Queries the document's metadata and returns the display name from the first row. It returns
     * "" when the cursor is null, has no rows or throws, and that empty name then fails the prefix
     * check.
     */
    public String getLogfileName(Uri uri) {
        String result = "";

        Cursor cursor = getContentResolver().query(uri, null, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    Log.v("getLogfileName", "Display Name: " + result);
                }
            } catch (Throwable e) {
                // any failure leaves the name found so far
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable() {
        // A read-only mount reports a different state, so it counts as not writable.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

}
