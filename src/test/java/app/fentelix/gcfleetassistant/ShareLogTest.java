/*
 * Robolectric tests for the Share Logs screen. It starts a save picker for each log and for the
 * raw log data. Once a file is saved, that file is deleted if it is older than a week, and the raw
 * file is deleted too. documentPickers drains every activity the screen started and keeps the
 * document-creation requests. Each test answers those through the shadow with a file URI or a
 * cancel, then checks which files were copied and which remain.
 */
package app.fentelix.gcfleetassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShareLogTest extends PhoneHost {

    /**
     * The save pickers that Share Logs started, the last started first: it is on top, and answers
     * first.
     */
    static List<Intent> documentPickers(Activity share) {
        List<Intent> pickers = new ArrayList<>();
        // getNextStartedActivityForResult removes each intent as it returns it, so the loop ends
        // at null and a second call finds nothing.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(share).getNextStartedActivityForResult()) != null; )
            if (Intent.ACTION_CREATE_DOCUMENT.equals(started.intent.getAction()))
                pickers.add(started.intent);
        return pickers;
    }

    @Test
    public void eachLogIsSavedToItsPickedDocumentAndOldOnesAndTheRawLogDeleted() throws Exception {
        // Today's date in the MMddyyyy form keeps this log recent, while the 01022020 log is well
        // past a week old.
        String today = new SimpleDateFormat("MMddyyyy").format(new Date());
        File recent = write(new File(appDir, "GCMonLog-001122AABBCC-" + today + ".csv"), "header", "today");
        File old = write(new File(appDir, "GCMonLog-001122AABBCC-01022020.csv"), "header", "old");
        File raw = write(new File(appDir, "rawlogdata.txt"), "D3,raw");
        // sensors.csv shares the folder but is not a log, so it gets no picker: three pickers in
        // all, for the two logs and the raw file.
        write(new File(appDir, "sensors.csv"), "Cart 1," + SENSOR_1);

        Activity share = fromLauncher(R.id.btnShareLogs);
        List<Intent> pickers = documentPickers(share);
        assertEquals(3, pickers.size());
        List<String> saved = new ArrayList<>();
        for (Intent picker : pickers) {
            String name = picker.getStringExtra(Intent.EXTRA_TITLE);
            // Each document goes beside appDir, named after the picker's suggested title.
            File document = new File(appDir.getParentFile(), "shared-" + name);
            // The content is read before answering, since the source may be deleted once it is
            // saved.
            List<String> content = lines(new File(appDir, name));
            shadowOf(share).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
            assertEquals(content, lines(document));
            saved.add(name);
        }
        assertTrue(saved.containsAll(List.of(recent.getName(), old.getName(), raw.getName())));
        assertTrue(recent.exists());
        assertFalse(old.exists());
        assertFalse(raw.exists());
        // Once every picker is answered, the screen finishes.
        assertTrue(share.isFinishing());
    }

    @Test
    public void pastAHundredLogsACancelledPickerOrAFailedSaveLosesNoLog() throws Exception {
        // 101 logs, all dated long ago, push the count past a hundred.
        for (int i = 0; i < 101; i++)
            write(new File(appDir, "GCMonLog-001122AABBCC-01022020-" + i + ".csv"), "header", "log " + i);
        Activity share = fromLauncher(R.id.btnShareLogs);
        List<Intent> pickers = documentPickers(share);
        assertEquals(101, pickers.size());

        // Cancelling the top picker must not stop the other pickers from being answered.
        shadowOf(share).receiveResult(pickers.get(0), Activity.RESULT_CANCELED, null);
        File picked = new File(appDir, pickers.get(1).getStringExtra(Intent.EXTRA_TITLE));
        List<String> content = lines(picked);
        File document = new File(appDir.getParentFile(), "shared.csv");
        shadowOf(share).receiveResult(pickers.get(1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        assertEquals(content, lines(document));
        assertFalse(picked.exists());   // saved, and older than a week

        // A document in a folder that does not exist cannot be written, so the save fails and the
        // log is kept.
        File unsaved = new File(appDir, pickers.get(2).getStringExtra(Intent.EXTRA_TITLE));
        File nowhere = new File(appDir, "no such folder/shared.csv");
        shadowOf(share).receiveResult(pickers.get(2), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(nowhere)));
        assertTrue(unsaved.exists());
    }

    @Test
    public void noLogsToShareIsToldAndFinishes() throws Exception {
        // Only sensors.csv is present, and it does not count as a log.
        write(new File(appDir, "sensors.csv"), "Cart 1," + SENSOR_1);
        Activity share = fromLauncher(R.id.btnShareLogs);
        assertEquals("No Logfiles available to share", ShadowToast.getTextOfLatestToast());
        assertTrue(share.isFinishing());
    }
}
