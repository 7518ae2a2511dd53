/*
 * Drives the archive page of the project viewer against records loaded into MeterStandIn. Each
 * test sets archive parameters through the context menu and its editor screens, starts a read, and
 * waits on the archive's read and save states. It then checks what the app shows or kept. Kept
 * results are checked through the serialized "records" file in the app's files directory and
 * through the data file each record points to. Helper builders encode times as device seconds and
 * hour records as 14-byte blocks.
 */
package ru.dorrotec.vzljotmonitor;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import ru.dorrotec.vzljotmonitor.activities.ArchRecordActivity;
import ru.dorrotec.vzljotmonitor.dateeditor.DateEditorActivity;
import ru.dorrotec.vzljotmonitor.index_archive_param_editor.IndexArchiveParamActivity;
import ru.dorrotec.vzljotmonitor.menu.CustomContextMenu;
import ru.dorrotec.vzljotmonitor.modbus.MBArchive;
import ru.dorrotec.vzljotmonitor.monitor.DataListRecord;
import ru.dorrotec.vzljotmonitor.project_viewer.ProjectViewerActivity;
import ru.dorrotec.vzljotmonitor.utilities.HashHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ArchivesTest extends AppTest {

    /**
     * This is the archive id passed to HashHelper.getArchiveByID; the first test checks that it is
     * named "Журнал событий".
     */
    static final int INDEX_ARCHIVE_ID = 31;
    private ProjectViewerActivity viewer;
    private ListView list;

    private void openArchives() {
        viewer = connect();
        // Page 2 of the pager holds the archive list.
        list = page(viewer, 2);
    }

    static Date date(int day, int hour) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, so minutes, seconds and milliseconds are zero and equal
        // arguments give equal dates. An out-of-range day such as 100 rolls into later months,
        // because Calendar is lenient by default.
        c.clear();
        c.set(2026, Calendar.DECEMBER, day, hour, 0);
        return c.getTime();
    }

    static int deviceSeconds(Date date) {
        // Takes epoch seconds and adds the raw offset of the default time zone, without daylight
        // saving; with a raw offset of 3 hours, 10800 is added.
        return (int) (date.getTime() / 1000 + TimeZone.getDefault().getRawOffset() / 1000);
    }

    static byte[] hourRecord(Date time, float temperature, int energy, int mode) {
        // Packs 4 bytes of seconds, a 4-byte float, a 4-byte int and a 2-byte mode into 14 bytes,
        // big-endian as ByteBuffer is by default.
        return ByteBuffer.allocate(14).putInt(deviceSeconds(time)).putFloat(temperature).putInt(energy).putShort((short) mode).array();
    }

    static ArrayList<DataListRecord> savedRecords() throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(org.robolectric.RuntimeEnvironment.getApplication().openFileInput("records"))) {
            // The cast is unchecked; a missing file or unreadable content throws, and the ASDV
            // test's wait treats that as not ready yet.
            return (ArrayList<DataListRecord>) in.readObject();
        }
    }

    private String field(ArchRecordActivity screen, String caption) {
        ListView fields = screen.findViewById(R.id.lvArchives);
        for (int i = 0; i < fields.getAdapter().getCount(); i++) {
            android.view.View row = fields.getAdapter().getView(i, null, fields);
            if (((TextView) row.findViewById(R.id.lblFieldCaption)).getText().toString().equals(caption)) {
                return ((TextView) row.findViewById(R.id.lblData)).getText().toString();
            }
        }
        throw new AssertionError("no field " + caption);
    }

    private static String counter(ArchRecordActivity screen) {
        return ((TextView) screen.findViewById(R.id.record)).getText().toString();
    }

    /** The date editor as the user leaves it: both dates set, then "Выбрать". */
    private String chooseDates(Date from, Date to) {
        host.waitUntil(() -> host.top() instanceof DateEditorActivity);
        DateEditorActivity editor = (DateEditorActivity) host.top();
        editor.dateChanged(0, from);
        editor.dateChanged(1, to);
        Button choose = editor.findViewById(R.id.choose_button);
        // The caption is read before the click because it carries the record count of the chosen
        // interval.
        String caption = choose.getText().toString();
        choose.performClick();
        // The editor returns to the same viewer instance the test holds.
        host.waitUntil(() -> host.top() == viewer);
        return caption;
    }

    @Test
    public void indexArchiveParametersReadAndViewPageByPage() {
        for (int i = 0; i < 3; i++) {
            // Adds three 10-byte index records numbered 5, 6 and 7, each made of seconds, a short
            // event code from 0 to 2 and the value i + 0.5, so the third holds 2.5.
            meter.addIndexRecord(4, 5 + i, ByteBuffer.allocate(10).putInt(deviceSeconds(date(1, 10 + i))).putShort((short) i).putFloat(i + 0.5f).array());
        }
        openArchives();
        assertEquals("Журнал событий", HashHelper.getArchiveByID(INDEX_ARCHIVE_ID).GetArchName());
        menu(viewer, list, "Журнал событий", CustomContextMenu.SET_FIRST_RECORD);
        host.waitUntil(() -> host.top() instanceof IndexArchiveParamActivity);
        IndexArchiveParamActivity params = (IndexArchiveParamActivity) host.top();
        ((EditText) params.findViewById(R.id.first_record_number)).setText("5");
        ((EditText) params.findViewById(R.id.number_of_records)).setText("3");
        params.findViewById(R.id.button).performClick();
        host.waitUntil(() -> host.top() == viewer);
        // Once first record 5 and count 3 are accepted, the row's number label shows the count.
        assertEquals("3", ((TextView) row(list, "Журнал событий").findViewById(R.id.lblNumber)).getText().toString());

        menu(viewer, list, "Журнал событий", CustomContextMenu.READ_INDEX_ARCHIVE);
        MBArchive archive = HashHelper.getArchiveByID(INDEX_ARCHIVE_ID);
        // The read counts as done once the read state is 1 and the save state has moved off "not
        // saved".
        host.waitUntil(() -> archive.GetArchReadState() == 1 && !archive.GetArchSaveState().equals("not saved"));

        menu(viewer, list, "Журнал событий", CustomContextMenu.SHOW_ARCHIVE);
        host.waitUntil(() -> host.top() instanceof ArchRecordActivity);
        ArchRecordActivity screen = (ArchRecordActivity) host.top();
        // The counter reads position/total and starts on the first of the three records.
        assertEquals("1/3", counter(screen));
        // the four buttons and the counter fit, each in its own width, on the 320 dp screen
        int width = screen.getResources().getDisplayMetrics().widthPixels;
        for (int id : new int[]{R.id.previous, R.id.rewind, R.id.record, R.id.forward, R.id.next}) {
            android.view.View view = screen.findViewById(id);
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            int shown = view.getWidth();
            // measure(0, 0) asks for the unspecified size, so the measured width is the view's
            // natural width. The shown width must be at least that and must lie within the screen.
            view.measure(0, 0);
            assertTrue(id + " at " + at[0] + ", " + shown, shown >= view.getMeasuredWidth() && at[0] >= 0 && at[0] + shown <= width);
        }
        assertEquals("Включение", field(screen, "Событие"));
        // Event codes 0 and 1 show as "Включение" and "Выключение". Here forward and next each
        // move ahead one record, and rewind and previous each move back one.
        screen.findViewById(R.id.forward).performClick();
        assertEquals("2/3", counter(screen));
        assertEquals("Выключение", field(screen, "Событие"));
        screen.findViewById(R.id.next).performClick();
        assertEquals("3/3", counter(screen));
        assertEquals("2.500", field(screen, "Значение"));
        screen.findViewById(R.id.rewind).performClick();
        assertEquals("2/3", counter(screen));
        screen.findViewById(R.id.previous).performClick();
        assertEquals("1/3", counter(screen));
        // back to the project viewer, and view again
        screen.finish();
        host.waitUntil(() -> host.top() == viewer);
        menu(viewer, list, "Журнал событий", CustomContextMenu.SHOW_ARCHIVE);
        host.waitUntil(() -> host.top() instanceof ArchRecordActivity && host.top() != screen);
        assertEquals("1/3", counter((ArchRecordActivity) host.top()));
    }

    @Test
    public void hourArchiveOverChosenIntervalIsReadAndKept() throws Exception {
        // Adds hour records at 10, 11 and 12, with temperatures 30 to 32 and energies 1000 to
        // 1200.
        for (int h = 10; h <= 12; h++) meter.addTimeRecord(1, date(1, h), hourRecord(date(1, h), 20 + h, 100 * h, 1));
        openArchives();
        menu(viewer, list, "Часовой архив", CustomContextMenu.SET_DATE_TIME_INTERVAL);
        // The interval 10:00 to 12:00 includes both ends, so all three records count.
        assertEquals("Выбрать (3 зап.)", chooseDates(date(1, 10), date(1, 12)));
        assertEquals("12:00", ((TextView) row(list, "Часовой архив").findViewById(R.id.lblTimeTo)).getText().toString());

        menu(viewer, list, "Часовой архив", CustomContextMenu.READ_TIME_ARCHIVE);
        MBArchive archive = HashHelper.getArchiveByID(12);
        host.waitUntil(() -> archive.GetArchReadState() == 1 && !archive.GetArchSaveState().equals("not saved"));
        DataListRecord record = savedRecords().get(0);
        assertEquals("Часовой архив", record.getRecordCaption());
        assertEquals("ТСРВ-024М", record.getDeviceName());
        // This is the 32-bit value put at 432775 in setUpHost; the device name is the one given to
        // MeterStandIn.
        assertEquals(987654, record.getSerialNumber());
        assertEquals(3, record.getRecordCount());
        // 84 bytes is twice the 42 bytes of three 14-byte records.
        assertEquals(3 * 14 * 2, record.getByteArray().length);
        assertTrue(new File(record.getFilePath()).exists());
    }

    @Test
    public void readFailingHalfWayKeepsNothing() {
        // Only the 10:00 record exists, but the interval set directly on the archive runs to
        // 12:00, so the test expects the read to fail part way.
        meter.addTimeRecord(1, date(1, 10), hourRecord(date(1, 10), 20, 100, 1));
        openArchives();
        MBArchive archive = HashHelper.getArchiveByID(12);
        archive.setArchDateFrom(date(1, 10));
        archive.setArchDateTo(date(1, 12));
        int toasts = ShadowToast.shownToastCount();
        menu(viewer, list, "Часовой архив", CustomContextMenu.READ_TIME_ARCHIVE);
        // Read state 2 plus a new toast marks the failure; the count is taken before the read so
        // that an older toast cannot end the wait.
        host.waitUntil(() -> archive.GetArchReadState() == 2 && ShadowToast.shownToastCount() > toasts);
        assertEquals("not saved", archive.GetArchSaveState());
        // No "records" file may exist after the failed read.
        assertFalse(new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "records").exists());
        assertEquals("ILLEGAL DATA ADDRESS (2)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void asdvReadGoesIntoAsdFileAndRecord() throws Exception {
        for (int h = 10; h <= 12; h++) meter.addTimeRecord(1, date(1, h), hourRecord(date(1, h), 20 + h, 100 * h, 1));
        openArchives();
        // The ASDV row is the first item on page 2 whose "fieldtype" is 32; get() throws if there
        // is none.
        int asdvRow = ProjectViewerActivity.getListArray().get(2).indexOf(ProjectViewerActivity.getListArray().get(2).stream()
                .filter(m -> (int) m.get("fieldtype") == 32).findFirst().get());
        ((CheckBox) list.getAdapter().getView(asdvRow, null, list).findViewById(R.id.dayArchiveCb)).performClick();
        // The long press goes straight to the listener with position and id, and the view is left
        // null.
        list.getOnItemLongClickListener().onItemLongClick(list, null, asdvRow, asdvRow);
        viewer.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(CustomContextMenu.SET_ASDV_DATE_TIME));
        chooseDates(date(1, 10), date(1, 12));
        list.getOnItemLongClickListener().onItemLongClick(list, null, asdvRow, asdvRow);
        viewer.onContextItemSelected(new org.robolectric.fakes.RoboMenuItem(CustomContextMenu.READ_ASDV));
        // Polls until the first saved record's caption contains "АСДВ"; any read error counts as
        // not yet.
        host.waitUntil(() -> {
            try {
                return savedRecords().get(0).getRecordCaption().contains("АСДВ");
            } catch (Exception e) {
                return false;
            }
        });
        DataListRecord record = savedRecords().get(0);
        assertTrue(record.getFilePath().endsWith(".asd"));
        ByteBuffer asd = ByteBuffer.wrap(Files.readAllBytes(new File(record.getFilePath()).toPath()));
        // 12 * 4 + 0x24 + 12 = 48 + 36 + 12 = 96 header bytes.
        int headers = 12 * 4 + 0x24 + 12;
        assertEquals(0x82, asd.get(9) & 0xFF);
        assertEquals(49, asd.get(24 + 4));
        assertEquals(30, asd.get(24 + 5));
        // first item: the register group, request 1, default answer, 16 bytes at its address
        assertEquals(1, asd.get(36 + 6));
        assertEquals(0, asd.get(36 + 7));
        // order() switches the buffer in place, so each read names its byte order: item fields are
        // little-endian, while the float at the stored address is big-endian.
        assertEquals(16, asd.order(ByteOrder.LITTLE_ENDIAN).getShort(36 + 8));
        int address = asd.order(ByteOrder.LITTLE_ENDIAN).getInt(36);
        // This is the 21.5 set at 300001 in setUpHost, found at the address held by the first
        // item.
        assertEquals(21.5f, asd.order(ByteOrder.BIG_ENDIAN).getFloat(address), 0);
        // last item: three hour records of archive 1
        assertEquals(2, asd.get(36 + 3 * 12 + 7));
        int version = "ТСРВ-024М".getBytes(java.nio.charset.StandardCharsets.UTF_8).length;
        // The size is the headers, two more 12-byte blocks, then data blocks each followed by 2
        // bytes. The blocks are 16 register bytes, 2 bytes, the UTF-8 length of the device name,
        // and three 14-byte records.
        assertEquals(headers + 12 + 12 + (16 + 2) + (2 + 2) + (version + 2) + 3 * (14 + 2), asd.capacity());
    }

    @Test
    public void indexArchiveParametersKeepDeviceLimits() {
        openArchives();
        MBArchive archive = HashHelper.getArchiveByID(INDEX_ARCHIVE_ID);
        // The first pair is valid. The archive then keeps 499 and 500, so the pair with 500 as
        // first record and the pair with an empty first record are refused. The out-of-range toast
        // is the latest one shown.
        for (String[] input : new String[][]{{"499", "500"}, {"500", "1"}, {"", "1"}}) {
            menu(viewer, list, "Журнал событий", CustomContextMenu.SET_FIRST_RECORD);
            host.waitUntil(() -> host.top() instanceof IndexArchiveParamActivity);
            IndexArchiveParamActivity params = (IndexArchiveParamActivity) host.top();
            ((EditText) params.findViewById(R.id.first_record_number)).setText(input[0]);
            ((EditText) params.findViewById(R.id.number_of_records)).setText(input[1]);
            params.findViewById(R.id.button).performClick();
            host.waitUntil(() -> host.top() == viewer);
        }
        assertEquals(499, archive.GetArchFirst());
        assertEquals(500, archive.GetArchCount());
        assertEquals("Запись(и) за допустимыми пределами", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dateEditorCountsRecordsOfTheInterval() throws Exception {
        // Adds four records at midnight on days 3 to 6, under archive number 2.
        for (int d = 3; d <= 6; d++) meter.addTimeRecord(2, date(d, 0), hourRecord(date(d, 0), 20 + d, 100 * d, 1));
        openArchives();
        menu(viewer, list, "Месячный архив", CustomContextMenu.SET_DATE_TIME_INTERVAL);
        // Day 100 runs past the month's end, so the interval covers all four records.
        assertEquals("Выбрать (4 зап.)", chooseDates(date(1, 0), date(100, 0)));
        menu(viewer, list, "Суточный архив", CustomContextMenu.SET_DATE_TIME_INTERVAL);
        host.waitUntil(() -> host.top() instanceof DateEditorActivity);
        ((DateEditorActivity) host.top()).dateChanged(0, date(3, 0));
        ((DateEditorActivity) host.top()).dateChanged(1, date(6, 0));
        // the screen turns: the edited dates stay
        Button choose = host.recreate().findViewById(R.id.choose_button);
        assertEquals("Выбрать (4 зап.)", choose.getText().toString());
        choose.performClick();
        host.waitUntil(() -> host.top() == viewer);
        menu(viewer, list, "Суточный архив", CustomContextMenu.READ_TIME_ARCHIVE);
        // Looks the archive up by number 2, the number the records were added under.
        MBArchive archive = HashHelper.getArchiveByArchNum(2);
        host.waitUntil(() -> archive.GetArchReadState() == 1 && !archive.GetArchSaveState().equals("not saved"));
        // All four records from days 3 to 6 end up in the saved record.
        assertEquals(4, savedRecords().get(0).getRecordCount());
    }
}
