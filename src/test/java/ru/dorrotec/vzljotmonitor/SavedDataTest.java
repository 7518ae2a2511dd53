/*
 * Tests the saved archives list and CSV export. Records are built in memory with two 4-byte
 * fields, a time and a value, and their data is stored as hex text. They are serialized into the
 * app's private "records" file, which SavedArchivesActivity reads at launch. The tests check the
 * row text and info dialog, opening a record after a deletion, and deleting by context menu and by
 * ticked boxes with the plural form in the message. They also check sharing files through a
 * chooser intent and the lines of the exported CSV.
 */
package ru.dorrotec.vzljotmonitor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ru.dorrotec.vzljotmonitor.activities.ArchRecordActivity;
import ru.dorrotec.vzljotmonitor.activities.SavedArchivesActivity;
import ru.dorrotec.vzljotmonitor.files.Export;
import ru.dorrotec.vzljotmonitor.menu.CustomContextMenu;
import ru.dorrotec.vzljotmonitor.monitor.DataListRecord;
import ru.dorrotec.vzljotmonitor.utilities.Utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SavedDataTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Builds one archive field map with a caption, 4 bytes, type 19, a position index and a
     * format; record() gives format 5 to the time field and 0 to the value field.
     */
    private static HashMap<String, Object> field(String caption, int index, int format) {
        HashMap<String, Object> field = new HashMap<>();
        field.put("archfieldcaption", caption);
        field.put("archfieldnumberofbytes", 4);
        field.put("archfieldtype", 19);
        field.put("archfieldindex", index);
        field.put("archfieldformat", format);
        field.put("hidden", false);
        return field;
    }

    /** A record of archive records holding (time, value); a time of 0 is an empty slot. */
    private DataListRecord record(int id, String caption, int... timesAndValues) throws Exception {
        DataListRecord record = new DataListRecord();
        record.setID(id);
        record.setRecordCaption(caption);
        record.setRecordDate("01.12.2026 10:00:00");
        record.setDeviceName("ТСРВ-024М");
        record.setSerialNumber(987654);
        record.setArchiveType(22);
        // Total bytes is 8, matching the two 4-byte fields, while the record count is half the
        // number of ints passed in.
        record.setTotalBytes(8);
        record.setRecordCount(timesAndValues.length / 2);
        record.setArchiveFields(new ArrayList<>(Arrays.asList(field("Время", 0, 5), field("Значение", 1, 0))));
        // Each int becomes 4 big-endian bytes, ByteBuffer's default order, so the pairs lie back
        // to back: (100, 1) gives 00 00 00 64 00 00 00 01, which is then stored as hex text, not
        // raw bytes.
        ByteBuffer bytes = ByteBuffer.allocate(timesAndValues.length * 4);
        for (int v : timesAndValues) bytes.putInt(v);
        record.setByteArray(Utility.byteArrayToHexString(bytes.array()).getBytes());
        // Each record gets its own one-byte file named after its caption, so the info dialog and
        // sharing have a real path; the share test reads back that byte 1.
        File file = new File(app.getExternalFilesDir(null), caption + ".csv");
        Files.write(file.toPath(), new byte[]{1});
        record.setFilePath(file.getPath());
        return record;
    }

    /**
     * Overwrites the records file with exactly the given list, then launches the list screen so it
     * reads them; open() with no records gives an empty list.
     */
    private SavedArchivesActivity open(DataListRecord... records) throws Exception {
        try (ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput("records", Context.MODE_PRIVATE))) {
            out.writeObject(new ArrayList<>(Arrays.asList(records)));
        }
        return host.launch(SavedArchivesActivity.class, null);
    }

    private static ListView list(SavedArchivesActivity screen) {
        return screen.findViewById(R.id.lvArchives);
    }

    /**
     * Ticks the first count rows by clicking the check box in a view that the adapter builds for
     * each of them.
     */
    private static int check(SavedArchivesActivity screen, int count) {
        ListView list = list(screen);
        for (int i = 0; i < count; i++) list.getAdapter().getView(i, null, list).findViewById(R.id.check).performClick();
        return count;
    }

    private void discard(SavedArchivesActivity screen, int position) {
        ListView list = list(screen);
        // Calls the long-click listener directly to pick the row the context menu acts on, then
        // chooses DISCARD and confirms the dialog.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(CustomContextMenu.DISCARD));
        confirm();
    }

    private void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    @Test
    public void listShowsRecordsAndInfo() throws Exception {
        SavedArchivesActivity screen = open(record(4, "Журнал событий", 100, 1));
        View row = list(screen).getAdapter().getView(0, null, list(screen));
        // The caption joins the record caption, device name and serial number over two lines; the
        // count "1" comes from the single (time, value) pair.
        assertEquals("Журнал событий ТСРВ-024М\nСер. номер: 987654", ((TextView) row.findViewById(R.id.caption)).getText().toString());
        assertEquals("01.12.2026 10:00:00", ((TextView) row.findViewById(R.id.date)).getText().toString());
        assertEquals("1", ((TextView) row.findViewById(R.id.number_of_record)).getText().toString());
        // lblNoDate stays hidden while records are listed and shows for an empty list, as the last
        // line checks by opening none.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.lblNoDate).getVisibility());
        row.findViewById(R.id.info).performClick();
        String info = org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
        assertTrue(info, info.contains("Количество записей: 1") && info.contains("Файл: "));
        assertEquals(View.VISIBLE, open().findViewById(R.id.lblNoDate).getVisibility());
    }

    @Test
    public void openShowsRecordByIdAfterAnotherWasDeleted() throws Exception {
        // Deleting position 0 leaves the record with id 1 at position 0, so opening that position
        // must find it by its id and not by its old position.
        SavedArchivesActivity screen = open(record(0, "Первый", 100, 1), record(1, "Второй", 200, 2, 300, 3), record(2, "Третий", 400, 4));
        discard(screen, 0);
        host.waitUntil(() -> list(screen).getAdapter().getCount() == 2);
        list(screen).performItemClick(null, 0, 0);
        host.waitUntil(() -> host.top() instanceof ArchRecordActivity);
        ArchRecordActivity record = (ArchRecordActivity) host.top();
        // "Второй" holds two pairs, so the viewer shows "1/2", and the value field of its first
        // pair shows 2.
        assertEquals("1/2", ((TextView) record.findViewById(R.id.record)).getText().toString());
        ListView fields = record.findViewById(R.id.lvArchives);
        assertEquals("2", ((TextView) fields.getAdapter().getView(1, null, fields).findViewById(R.id.lblData)).getText().toString());
    }

    @Test
    public void deleteTwiceInOneRun() throws Exception {
        SavedArchivesActivity screen = open(record(0, "Первый", 100, 1), record(1, "Второй", 200, 2), record(2, "Третий", 300, 3));
        discard(screen, 0);
        host.waitUntil(() -> list(screen).getAdapter().getCount() == 2);
        discard(screen, 0);
        host.waitUntil(() -> list(screen).getAdapter().getCount() == 1);
        // After position 0 is deleted twice, only the record with id 2 remains in the static list
        // the screen keeps.
        assertEquals(2, SavedArchivesActivity.record_list_array.get(0).getID());
    }

    @Test
    public void deleteTickedRecordsAsksWithPluralForm() throws Exception {
        // The counts 1, 3 and 11 cover the three Russian plural forms: "запись" after 1, "записи"
        // after 2 to 4, and "записей" for 11 to 14 and counts ending in 5 to 9 or 0.
        for (int n : new int[]{1, 3, 11}) {
            DataListRecord[] records = new DataListRecord[12];
            for (int i = 0; i < 12; i++) records[i] = record(i, "Запись " + i, 100, i);
            // Each pass writes a fresh set of 12 records before launching, so the expected count
            // is always 12 minus n.
            SavedArchivesActivity screen = open(records);
            check(screen, n);
            screen.findViewById(R.id.delete).performClick();
            String message = org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString();
            assertEquals(n == 1 ? "Удалить 1 запись?" : n == 3 ? "Удалить 3 записи?" : "Удалить 11 записей?", message);
            confirm();
            host.waitUntil(() -> list(screen).getAdapter().getCount() == 12 - n);
            // The screen is finished and destroyed so the next pass works on its own new launch.
            screen.finish();
            host.idle();
        }
    }

    @Test
    public void sendSharesFilesOfTickedRecordsOrTheRecordsOwnFile() throws Exception {
        SavedArchivesActivity screen = open(record(0, "Первый", 100, 1), record(1, "Второй", 200, 2), record(2, "Третий", 300, 3));
        // Two ticked rows make share send both files in one ACTION_SEND_MULTIPLE, wrapped in a
        // chooser.
        check(screen, 2);
        screen.findViewById(R.id.share).performClick();
        host.idle();
        // The chooser is the last intent the host could not open itself; the send intent travels
        // inside it as EXTRA_INTENT.
        Intent chooser = host.otherActivities.get(host.otherActivities.size() - 1);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        // Files are shared as content URIs, and reading the first gives back the byte 1 that
        // record() wrote.
        assertEquals("content", uris.get(0).getScheme());
        assertEquals(1, app.getContentResolver().openInputStream(uris.get(0)).read());

        ListView list = list(screen);
        // SEND from the context menu on position 2 shares that record's own file as a single
        // ACTION_SEND.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        screen.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(CustomContextMenu.SEND));
        host.idle();
        send = host.otherActivities.get(host.otherActivities.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath().endsWith("Третий.csv"));
    }

    @Test
    public void csvHasHeaderAndOneRowPerArchiveRecordLeavingOutEmptySlots() throws Exception {
        launchMain();
        // The expected lines show t as 10:00:00, and t + 3600, one hour later, as 11:00:00.
        int t = ArchivesTest.deviceSeconds(ArchivesTest.date(1, 10));
        // The middle pair has time 0, an empty slot, so the CSV holds a header and two rows
        // instead of three.
        DataListRecord record = record(0, "Журнал", t, 5, 0, 0, t + 3600, 7);
        String folder = Export.exportToCsv(record, app, "export_test");
        // The file is read as windows-1251 so that the Cyrillic header compares equal; every
        // field, the last one included, ends with ";".
        List<String> lines = Files.readAllLines(new File(folder, "export_test.csv").toPath(), Charset.forName("windows-1251"));
        assertEquals(Arrays.asList("Время;Значение;", "10:00:00 01-12-2026;5;", "11:00:00 01-12-2026;7;"), lines);
    }
}
