/*
 * Tests the project viewer against the simulated meter. It covers reading register groups on
 * connect and on page select, and single reads by tap and by context menu. It also covers writing
 * a register through the change dialog, and the errors shown for bad input, exception replies and
 * a closed link. Each test connects first and waits until a sample row no longer shows "...", the
 * text these tests treat as not yet read. It then changes the meter's registers or reply mode and
 * waits for the row text to follow, since reads complete asynchronously.
 */
package ru.dorrotec.vzljotmonitor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.dorrotec.vzljotmonitor.menu.CustomContextMenu;
import ru.dorrotec.vzljotmonitor.project_viewer.ProjectViewerActivity;
import ru.dorrotec.vzljotmonitor.services.BluetoothConnectionService;
import ru.dorrotec.vzljotmonitor.utilities.HashHelper;

import static org.junit.Assert.assertEquals;

public class ProjectViewerTest extends AppTest {

    /**
     * Set by connectedPage and used as the target of the context menus; each test's connectedPage
     * call replaces it.
     */
    private ProjectViewerActivity viewer;

    /**
     * Connects, takes page n and waits until its sample row is read: "Режим" on page 0, "Число
     * каналов" on any other page.
     */
    private ListView connectedPage(int n) {
        viewer = connect();
        ListView list = page(viewer, n);
        host.waitUntil(() -> !value(list, n == 0 ? "Режим" : "Число каналов").equals("..."));
        return list;
    }

    @Test
    public void groupsReadOnConnectAndPageSelectShowEachDataType() {
        ListView current = connectedPage(0);
        assertEquals("21.50", value(current, "Температура"));
        assertEquals("1234", value(current, "Тепловая энергия"));
        assertEquals("ТСРВ-024М", value(current, "Версия"));
        assertEquals("Работа", value(current, "Режим"));
        assertEquals("-3", value(current, "Код ошибки"));
        // Selecting page 1 starts reading its own group, so its values are also waited on before
        // the checks.
        ListView settings = page(viewer, 1);
        host.waitUntil(() -> !value(settings, "Число каналов").equals("..."));
        assertEquals("7", value(settings, "Сетевой адрес"));
        assertEquals("01-01-1970", value(settings, "Дата поверки"));
        assertEquals("200", value(settings, "Число каналов"));
    }

    @Test
    public void tapReadsRegister() {
        ListView list = connectedPage(0);
        // The value changes only after the first read, so the new text proves that a tap reads the
        // register again.
        meter.setFloat(300001, 30.25f);
        tap(list, "Температура");
        host.waitUntil(() -> value(list, "Температура").equals("30.25"));
    }

    @Test
    public void readGroupAndVersionFromContextMenu() {
        ListView list = connectedPage(0);
        // Both registers behind the "Состояние" group change; waiting on both rows proves that the
        // whole group was read, with 2 shown as "Авария".
        meter.setRegister(300007, 2);
        meter.setRegister(300008, 5);
        menu(viewer, list, "Состояние", CustomContextMenu.READ_GROUP);
        host.waitUntil(() -> value(list, "Режим").equals("Авария") && value(list, "Код ошибки").equals("5"));
        // The stored device name is cleared first, so the row can show the meter's type again only
        // if READ_VERSION fetched it.
        HashHelper.getVersionByID(3).setDeviceName("");
        menu(viewer, list, "Версия", CustomContextMenu.READ_VERSION);
        host.waitUntil(() -> value(list, "Версия").equals("ТСРВ-024М"));
    }

    /**
     * Opens the change dialog for "Сетевой адрес", checks its range hint of 1 to 247, types the
     * input, confirms, and lets the handler run.
     */
    private void modify(ListView list, String input) {
        menu(viewer, list, "Сетевой адрес", CustomContextMenu.MODIFY_REGISTER);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("От 1 до 247", shadowDialog(dialog).getMessage().toString());
        EditText field = (EditText) shadowDialog(dialog).getView();
        field.setText(input);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private static ShadowAlertDialog shadowDialog(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog);
    }

    @Test
    public void changeWritesHoldingRegisterAndReadsItBack() {
        ListView list = connectedPage(1);
        modify(list, "12");
        // The written 12 must show in the row and also sit in the meter's register 400010.
        host.waitUntil(() -> value(list, "Сетевой адрес").equals("12"));
        assertEquals(12, meter.getRegister(400010));
    }

    @Test
    public void badInputInChangeDialogWritesNothing() {
        ListView list = connectedPage(1);
        // "abc" is not a number, so the dialog only shows a toast.
        modify(list, "abc");
        assertEquals("Неверное значение", ShadowToast.getTextOfLatestToast());
        // idle runs any queued work, so a stray write would land before the check; the register
        // keeps 7, its value on connect.
        host.idle();
        assertEquals(7, meter.getRegister(400010));
    }

    @Test
    public void exceptionReplyShowsErrorInRed() {
        ListView list = connectedPage(0);
        // A nonzero exceptionCode makes the meter answer with that exception; the toast count is
        // taken first so a new toast can be told apart from earlier ones.
        meter.exceptionCode = 3;
        int toasts = ShadowToast.shownToastCount();
        menu(viewer, list, "Код ошибки", CustomContextMenu.READ_REGISTER);
        // On an exception reply, the row falls back to "..." and its value turns red.
        host.waitUntil(() -> value(list, "Код ошибки").equals("...") && ShadowToast.shownToastCount() > toasts);
        assertEquals(Color.RED, ((TextView) row(list, "Код ошибки").findViewById(R.id.value)).getCurrentTextColor());
        assertEquals("Не корректные данные (3)", ShadowToast.getTextOfLatestToast());
        meter.exceptionCode = 6;
        menu(viewer, list, "Состояние", CustomContextMenu.READ_GROUP);
        host.waitUntil(() -> value(list, "Режим").equals("...") && ShadowToast.shownToastCount() > toasts + 1);
        assertEquals("BUSY, REJECTED MESSAGE (6)", ShadowToast.getTextOfLatestToast());
        meter.exceptionCode = 0;
        menu(viewer, list, "Код ошибки", CustomContextMenu.READ_REGISTER);
        // With exceptionCode back at 0, the meter answers normally and the row shows -3 again.
        host.waitUntil(() -> value(list, "Код ошибки").equals("-3"));
    }

    @Test
    public void readWithoutConnectionEndsInErrorState() throws Exception {
        ListView list = connectedPage(0);
        // The link is closed under the open viewer, so the next read cannot reach the meter.
        BluetoothConnectionService.getConnection().close();
        menu(viewer, list, "Температура", CustomContextMenu.READ_REGISTER);
        // Register id 1 backs the "Температура" row read here; the test takes state 2 as the error
        // state the failed read ends in.
        host.waitUntil(() -> HashHelper.getRegisterByID(1).getRegState() == 2 && ShadowToast.shownToastCount() == 1);
        assertEquals("Отсутствует соединение с модулем Bluetooth", ShadowToast.getTextOfLatestToast());
        // A tap with no link is refused at once with its own toast, without a wait.
        tap(list, "Температура");
        assertEquals("Соединение отсутствует", ShadowToast.getTextOfLatestToast());
    }
}
