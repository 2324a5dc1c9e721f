/*
 * Keeps a comma-separated file of sensor names and addresses in a directory on external storage
 * and offers four jobs on it: loading it into a NameAddressMap, rewriting names or addresses from
 * a list, installing it from the public Downloads directory, and copying it. Loading and updating
 * read the file line by line into a temporary file in the same directory, then rename that file
 * over the original only when the run ends as required. Before either one rewrites anything, a
 * backup copy is made once, if none exists yet. Problems are reported to the user through alert
 * dialogs or toasts and written to the log. Methods return false or simply return rather than
 * throwing.
 */
package app.fentelix.gcfleetassistant;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class SensorsFile {

    public static final String  DEVICE_FILE_DIR         = "GCFleetAsst";
    public static final String  DEVICE_FILE_NAME        = "sensors.csv";
    private static final String DEVICE_FILE_BAK_NAME    = "sensors.csv.bak";

    /**
     * Public and not final, so any code can switch it at run time. When false, loading only fills
     * the map: no backup is made and no temporary copy is written.
     */
    public static boolean FIX_SENSOR_FILE               = true ;
    /**
     * Field positions in a split file line: name first, then address, then an optional comment.
     */
    private static final int NAME               = 0;
    private static final int ADDR               = 1;
    private static final int OPTIONAL_COMMENT   = 2;

    /**
     * Used for every toast and dialog. The dialogs are built with AlertDialog.Builder and shown at
     * once, so this context must be able to host a window.
     */
    private Context ctx;


    /**
     * Keeps the given context for the dialogs and toasts shown by the other methods.
     */
    public SensorsFile(Context context) {
        ctx = context;
    }

    /**
     * Fills naMap from the sensors file and returns true only if every check passed and the whole
     * file was read. When the flag is set, lines that populateNameAddrMap rejects are left out of
     * a temporary copy. That copy then replaces the file.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean readNameAddrFile(NameAddressMap naMap)  {

        boolean retCode = true;
        if (naMap == null) {
            Log.w("readnameAddrFile", "NameAddressMap is null");
            retCode = false;
            return retCode;
        } else {
            // The map is cleared before any file check, so every false return after this point
            // leaves it empty.
            naMap.clearMap();
        }

        boolean changesMade = false;
        StackTraceElement[] stElements = Thread.currentThread().getStackTrace();

        // Index 3 of the current thread's stack trace is taken as the calling class. Its name only
        // picks the wording of the missing-file alert below.
        String clsName  = stElements[3].getClassName();

        SecurityManager inSecure =  new SecurityManager();
        inSecure.checkWrite(DEVICE_FILE_DIR);
        if(isExternalStorageWritable() == false) {
            retCode = false;
            return retCode;
        }
        File sdCard         = Environment.getExternalStorageDirectory();
        File dirDeviceFile  = new File(sdCard, DEVICE_FILE_DIR);

        // A missing directory is created here. If that fails, loading stops with a dialog, since
        // the file cannot be inside it.
        if (!dirDeviceFile.isDirectory()) {
            // create directory GCFleetAsst
            boolean tmpRet;
            try {
                tmpRet = dirDeviceFile.mkdir();
                if (tmpRet == false) {
                    String errMsg = "Unable to create directory: " + DEVICE_FILE_DIR;
                    Log.w("readNameAddrFile", errMsg);
                    sensorFileAlert("Directory Creation Failed", errMsg);
                    return false;
                }
            } catch (SecurityException ex) {
                Log.w("readNameAddrFile", "Exception thrown creating new diretcory " + DEVICE_FILE_DIR + ":" + ex.getMessage());
                return false;
            }

        }
        File deviceFile = new File(dirDeviceFile, DEVICE_FILE_NAME);
        if (!deviceFile.exists()) {
            // A caller whose class name contains MonitorActivity is told it can still connect to a
            // sensor. Every other caller is told it cannot proceed.
            if (clsName.contains("MonitorActivity")) {
                sensorFileNotPresentAlert(". However, it is still possible to connect to a Sensor");
            }
            else {
                sensorFileNotPresentAlert(". It is not possible to proceed with any Sensors management tasks");
            }
            String errMsg = "Device File " + DEVICE_FILE_NAME + " doesn't exist";
            Log.w("readNameAddrFile", errMsg);
            retCode = false;
            return retCode;
        }
        // An empty file is rejected before the readability check, so a file that is both empty and
        // unreadable shows the empty-file dialog.
        if (deviceFile.length() == 0) {
                String errMsg = "Device File " + deviceFile + " is empty";
                sensorFileAlert("File Empty", errMsg);
                Log.w("readNameAddrFile", "Device File " + DEVICE_FILE_NAME + " is empty");
                retCode = false;
                return retCode;

        }
        if (deviceFile.canRead() == false) {
            String errMsg = "Device File " + DEVICE_FILE_NAME + " is unreadable";
            sensorFileAlert("File Unreadable", errMsg);
            Log.w("readNameAddrFile", errMsg);
            retCode = false;
            return retCode;
        }
        // make copy bakup file
        if (SensorsFile.FIX_SENSOR_FILE) {
            // The backup is made only when none exists. Later runs therefore keep the first backup
            // rather than refreshing it.
            File dirFileBakCopy = new File(dirDeviceFile, DEVICE_FILE_BAK_NAME);
            if (!dirFileBakCopy.exists()) {
                copyFile(dirDeviceFile, DEVICE_FILE_NAME, dirDeviceFile, DEVICE_FILE_BAK_NAME);
                Toast.makeText(ctx, "Creating a backup file: " + DEVICE_FILE_BAK_NAME, Toast.LENGTH_SHORT).show();
            }
        }
        FileInputStream inputDeviceFile;

        File outputDeviceFile = null;
        FileOutputStream outputStream = null;

        try {
            // The same existence and readability checks above make this failure unlikely. It still
            // returns false without touching the map again.
            inputDeviceFile = new FileInputStream(deviceFile);
        } catch (FileNotFoundException ex) {
            Log.e("readNameAddrFile", ex.getMessage());
            return false;
        }

        if (SensorsFile.FIX_SENSOR_FILE) {
            try {

                // The temporary file is created in the same directory as the sensors file, with
                // the file name as prefix and .tmp as suffix. This lets the later rename replace
                // the original in place. If creation fails, only a warning is logged, and loading
                // goes on without writing a copy.
                outputDeviceFile = File.createTempFile(DEVICE_FILE_NAME, ".tmp", dirDeviceFile);

            } catch (IOException ex) {
                Log.w("readNameAddrFile", "Error creating new file " + ex.getMessage());
            }

            if (outputDeviceFile != null) {
                try {
                    outputStream = new FileOutputStream(outputDeviceFile);
                } catch (FileNotFoundException ex) {
                    Log.e("readNameAddrFile", "tempFile: " + ex.getMessage());
                    outputStream = null;
                    // Both references are nulled so that the loop and the finally block treat this
                    // run as load-only.
                    outputDeviceFile = null;
                }
            }
        }
        Log.v("readNameAddrFile", "preparing to read");
        String line;
        BufferedReader deviceFileBR;
        // readLine returns null at end of input, so comparing against this null sentinel ends the
        // loop.
        final String EOF = null;
        try {
            deviceFileBR = new BufferedReader(new InputStreamReader(inputDeviceFile));
            while ((line = deviceFileBR.readLine()) != EOF) {
                if (naMap.populateNameAddrMap(line) == true) {
                    if (outputDeviceFile != null) {
                        byte[] bLine = (line + "\n").getBytes();
                        outputStream.write(bLine);
                    }
                } else {
                    changesMade = true;
                    continue;
                }

            }
        } catch(FileNotFoundException ex) {
            Toast.makeText(ctx, "Device File Not Found: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("readNameAddrFile", ex.getMessage());
            retCode = false;
        } catch(IOException ex) {
            Toast.makeText(ctx, "Device File IO Exception: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("readNameAddrFile", ex.getMessage());
            retCode = false;
        } finally {
            try {
                // Runs on every path once the input stream is open. An exception while closing
                // also turns the result to false.
                inputDeviceFile.close();
                if (outputDeviceFile != null) {
                    outputStream.flush();
                    outputStream.close();
                    // The temp file replaces the original only when at least one line was
                    // rejected and the whole file was read; otherwise it is deleted and the
                    // original stays as it was.
                    if (changesMade && retCode) {
                        outputDeviceFile.renameTo(deviceFile);
                        Toast.makeText(ctx, "Updated " + DEVICE_FILE_NAME + " with corrections", Toast.LENGTH_LONG).show();
                    } else
                        outputDeviceFile.delete();
                }
            } catch (IOException ex) {
                Log.w("readNameAddrFile", ex.getMessage());
                retCode = false;
            }
        }
        return retCode;

    }

    /**
     * Rewrites the sensors file from naList, which is matched to the file by position: entry i, in
     * name,addr form, pairs with line i. A changed name replaces only the name. A changed address
     * replaces the address only when the names still match. Returns true only if every line was
     * matched and written.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public boolean  updateNameAddrFile(List<String> naList)  {
        boolean retCode = true;
        if (naList == null) {
            Log.w("updatenameAddrFile", "naList is null");
            retCode = false;
            return retCode;
        }
        if(isExternalStorageWritable() == false) {
            retCode = false;
            return retCode;
        }

        File sdCard         = Environment.getExternalStorageDirectory();
        File dirDeviceFile  = new File(sdCard, DEVICE_FILE_DIR);

        // A failed mkdir is not reported here. The existence check that follows then stops the
        // update.
        if (!dirDeviceFile.isDirectory()) {
            dirDeviceFile.mkdir();
        }
        File deviceFile = new File(dirDeviceFile, DEVICE_FILE_NAME);
        if (!deviceFile.exists()) {
            String errMsg = "Device File " + DEVICE_FILE_NAME + " doesn't exist";
            sensorFileNotPresentAlert("");
            Log.w("updateNameAddrFile", errMsg);
            retCode = false;
            return retCode;
        }
        if (deviceFile.length() == 0) {
            String errMsg = "Device File " + deviceFile + " is empty";
            sensorFileAlert("File Empty", errMsg);
            Log.w("updateNameAddrFile", "Device File " + DEVICE_FILE_NAME + " is empty");
            retCode = false;
            return retCode;

        }
        // Unlike loading, this checks only that the file can be written, since it will be
        // replaced.
        if(deviceFile.canWrite() == false) {
            String errMsg = "Device File " + DEVICE_FILE_NAME + " is unwritable";
            sensorFileAlert("File Unwritable", errMsg);
            Log.w("updateNameAddrFile", errMsg);
            retCode = false;
            return retCode;
        }

        // This backup does not depend on the flag. As with loading, an existing backup is never
        // overwritten.
        File dirFileBakCopy = new File(dirDeviceFile, DEVICE_FILE_BAK_NAME);
        if (!dirFileBakCopy.exists()) {
            copyFile(dirDeviceFile, DEVICE_FILE_NAME, dirDeviceFile, DEVICE_FILE_BAK_NAME);
            Toast.makeText(ctx, "Creating a backup file:  " + DEVICE_FILE_BAK_NAME, Toast.LENGTH_SHORT).show();
        }

        FileInputStream inputDeviceFile;
        File outputDeviceFile = null;
        FileOutputStream outputStream = null;

        Log.v("updateNameAddrFile", "preparing to read");
        try {
            inputDeviceFile = new FileInputStream(deviceFile);
        } catch (FileNotFoundException ex) {
            Log.e("updateNameAddrFile", ex.getMessage());
            return false;
        }

        try {

            // Without a temporary file nothing can be rewritten, so the update stops here.
            // Loading, by contrast, carries on.
            outputDeviceFile = File.createTempFile(DEVICE_FILE_NAME, ".tmp", dirDeviceFile);

        } catch (IOException ex) {
                Log.w("updateNameAddrFile", "Error creating new file " + ex.getMessage());
                return false;
        }


        try {
                outputStream = new FileOutputStream(outputDeviceFile);
        } catch (FileNotFoundException ex) {
                Log.e("readNameAddrFile", "tempFile: " + ex.getMessage());
                return false;
        }

        String line;
        BufferedReader deviceFileBR;
        final String EOF = null;
        // Index into naList, advanced once per file line. Extra list entries past the last line
        // are ignored.
        int lineNo = 0;
        final String delim = ",";
        try {
            deviceFileBR = new BufferedReader(new InputStreamReader(inputDeviceFile));
            while ((line = deviceFileBR.readLine()) != EOF) {

                // String.split drops trailing empty fields, so Tank,AA:BB, yields two parts, not
                // three.
                String[] splitLine = line.split(delim);
                String[] splitPair = naList.get(lineNo).split(delim);
                String outputLine;
                // sensor names have changed ?
                if (splitLine[NAME].equals(splitPair[NAME]) == false) {
                    Log.v("updateNameAddrFile", "Name Change, old: " + splitLine[NAME] + " new:   " + splitPair[NAME]);
                    // Does line contain an addr & optional comment or JUST the addr?
                    if ((splitLine.length == 2) || ((splitLine.length == 3)  && (splitLine[OPTIONAL_COMMENT].isEmpty()) )) {
                        outputLine = splitPair[NAME] + "," + splitLine[ADDR];
                    } else {
                        outputLine = splitPair[NAME] + "," + splitLine[ADDR] + "," + splitLine[OPTIONAL_COMMENT];
                    }
                } else if (splitLine[ADDR].equals(splitPair[ADDR]) == false) {
                    Log.v("updateNameAddrFile", "Address Change, old: " + splitLine[ADDR] + " new: " + splitPair[ADDR]);
                    if (splitLine.length == 2) {
                        outputLine = splitLine[NAME] + "," + splitPair[ADDR];
                    } else {
                        outputLine = splitLine[NAME] + "," + splitPair[ADDR] + "," + splitLine[OPTIONAL_COMMENT];
                    }
                } else {
                    // Lines whose name and address both match their entry are copied unchanged,
                    // comment included.
                    outputLine = line;
                }
                byte[] bLine = (outputLine + "\n").getBytes();
                // Every line is written, changed or not, so the temporary file keeps the original
                // line count and order.
                outputStream.write(bLine);
                lineNo++;
            }
        } catch(FileNotFoundException ex) {
            Toast.makeText(ctx,"Device File Not Found: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("updateNameAddrFile", ex.getMessage());
            retCode = false;
        } catch(IOException ex) {
            Toast.makeText(ctx,"Device File IO Exception: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("updateNameAddrFile", ex.getMessage());
            retCode = false;
        } catch(IndexOutOfBoundsException ex) {
            // A file line that the list doesn't hold breaks the match by position.
            Log.e("updateNameAddrFile", "line " + lineNo + " doesn't match the list: " + ex.getMessage());
            retCode = false;
        } finally {
            try {
                // Closing and then renaming or deleting happens on every path after the streams
                // were opened.
                inputDeviceFile.close();
                outputStream.flush();
                outputStream.close();

                // The rewritten temp file replaces the sensors file only when every line was
                // written; otherwise it is deleted.
                if (retCode) {
                    outputDeviceFile.renameTo(deviceFile);
                    Toast.makeText(ctx, "Updated " + DEVICE_FILE_NAME + " with changes", Toast.LENGTH_SHORT).show();
                } else
                    outputDeviceFile.delete();
            } catch (IOException ex) {
                Log.w("updateNameAddrFile", ex.getMessage());
                retCode = false;
            }
        }
        return retCode;
    }


    /**
     * Only the fully mounted state counts. A card mounted read-only, or not mounted at all,
     * returns false.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }



    /**
     * Installs sensors.csv by moving it from the public Downloads directory into the app's
     * directory on external storage, under the same name.
     */
    public void moveSensorsFile() {

        File sdCardSrc = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File sdCardDst = Environment.getExternalStorageDirectory();
        File dstDir = new File(sdCardDst, DEVICE_FILE_DIR);

        moveFile(sdCardSrc, DEVICE_FILE_NAME, dstDir, DEVICE_FILE_NAME);

    }

    /**
     * Checks run in order: the file exists, then it can be read, then it is not empty. The first
     * failure shows its dialog and leaves the source where it is. Only a successful rename removes
     * the source. The rename's result picks the toast shown.
     */
    public void moveFile(File srcDir, String srcFilename, File dstDir, String dstFilename) {
        if (isExternalStorageWritable() == false)
            Toast.makeText(ctx.getApplicationContext(), "External Storage is unavailable", Toast.LENGTH_LONG).show();
        else {


            File srcFile = new File(srcDir, srcFilename);
            if (!srcFile.exists()) {
                sensorFileNotPresentAlert(". It should be located in the \'Download\' directory");
                Log.w("moveFile", "File " + srcFile + " doesn't exist");
            } else if (srcFile.canRead() == false) {
                String errMsg = "Device File " + srcFile + " is unreadable";
                sensorFileAlert("File Unreadable", errMsg);
                Log.w("moveFile", errMsg);
            } else if (srcFile.length() == 0) {
                String errMsg = "Device File " + srcFile + " is empty";
                sensorFileAlert("File Empty", errMsg);
                Log.w("moveFile", errMsg);
            } else {
                if (!dstDir.isDirectory()) {
                    // The destination directory is created if missing. A failure here shows up as
                    // a failed rename below.
                    dstDir.mkdir();
                }
                File dstFile = new File(dstDir, dstFilename);
                if (srcFile.renameTo(dstFile)) {
                    Toast.makeText(ctx.getApplicationContext(), "File " + srcFilename + " Installed", Toast.LENGTH_LONG).show();;
                } else {
                    Toast.makeText(ctx.getApplicationContext(), "File " + srcFilename + " Failed to Install", Toast.LENGTH_LONG).show();;
                }
            }
        }
        return;
    }
    @SuppressWarnings("resource")
    public void copyFile(File srcFile, File dstFile) {
        FileInputStream   in    = null;
        FileOutputStream  out   = null;
        if (!srcFile.exists()) {
            sensorFileNotPresentAlert("");
            Log.w("copyFile", "File " + srcFile + " doesn't exist");
        }
        else if(srcFile.canRead() == false) {
            String errMsg = "Device File " + srcFile + " is unreadable";
            sensorFileAlert("File Unreadable", errMsg);
            Log.w("copyFile", errMsg);
        }
        else if (srcFile.length() == 0 ) {
            String errMsg = "Device File " + srcFile + " is empty";
            sensorFileAlert("File Empty", errMsg);
            Log.w("copyFile", errMsg);
        }
        else {
            try {
                in = new FileInputStream(srcFile);
                out = new FileOutputStream(dstFile);
                byte[] buffer = new byte[1024];
                int read;
                // read returns -1 at end of file, and only the bytes read are written. A 2500-byte
                // file is copied as 1024, 1024 and 452 bytes.
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            catch(FileNotFoundException ex) {
                Toast.makeText(ctx,"Device File Not Found: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("copyFile", ex.getMessage());
            }
            catch(IOException ex) {
                Toast.makeText(ctx,"Device File IO Exception: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("copyFile", ex.getMessage());
            }
            finally {
                // Each stream is closed only if it was opened. The output is flushed first, so
                // buffered bytes reach the destination.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                } catch (IOException ex) {
                    Log.w("copyFile", ex.getMessage());
                }
            }
        }
        return;
    }

    /**
     * Builds both paths from directory and name, creates the destination directory if needed, and
     * hands off to the File-based copy. Only the storage state is checked here.
     */
    public void copyFile(File srcDir, String srcFilename, File dstDir, String dstFilename) {
        if (isExternalStorageWritable() == false)
            Toast.makeText(ctx.getApplicationContext(), "External Storage is unavailable", Toast.LENGTH_LONG).show();
        else {
            File srcFile = new File(srcDir, srcFilename);
            if (!dstDir.isDirectory()) {
                dstDir.mkdir();
            }
            File dstFile = new File(dstDir, dstFilename);
            copyFile(srcFile, dstFile);
        }
        return;
    }

    /**
     * Shows the missing-file dialog from string resources. Callers pass a suffix that starts with
     * ". " so it reads as a second sentence. A null or empty suffix adds nothing.
     */
    public void sensorFileNotPresentAlert(String optionalMessage) {
        Log.v("sensorFileNotPresent", "Optional message is: " + optionalMessage);
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        TextView msg = new TextView(ctx);
        msg.setText(R.string.dialog_sensor_file_not_present);
        if (optionalMessage != null && !optionalMessage.isEmpty()) {
            msg.append(optionalMessage);
        }
        builder.setMessage(msg.getText())
                .setTitle(R.string.dialog_sensor_file_not_present_title)
                .setPositiveButton(R.string.dialog_btn_dismiss, new DialogInterface.OnClickListener() {
                    // The click handler is empty. The standard dialog closes itself when its
                    // positive button is pressed.
                    public void onClick(DialogInterface dialog, int id) {
                        // dismiss
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        ;
    }

    /**
     * Shows a one-button warning dialog with the given title and message. It does not block, so
     * callers return right after it is shown.
     */
    public void sensorFileAlert(String errTitle, String errMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(errMsg)
                .setTitle(errTitle)
                .setPositiveButton(R.string.dialog_btn_dismiss, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // dismiss
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show()
        ;
    }

}
