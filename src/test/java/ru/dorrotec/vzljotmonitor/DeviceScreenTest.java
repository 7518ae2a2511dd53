/*
 * Exercises the device list screen from end to end against a simulated meter. It covers searching,
 * connecting and opening the meter's project, a meter that never answers, the per-device settings
 * dialog, deleting a device and dropping the link. Each test drives views or context menu items of
 * ConnectToDeviceActivity. It then polls with host.waitUntil, which runs the main looper, started
 * services and opened sockets until the expected state shows, because the exchange with the meter
 * does not run on the test thread. Device state is read from HashHelper by matching the meter's
 * Bluetooth address.
 */
package ru.dorrotec.vzljotmonitor;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.HashSet;

import ru.dorrotec.vzljotmonitor.activities.ConnectToDeviceActivity;
import ru.dorrotec.vzljotmonitor.activities.MainViewActivity;
import ru.dorrotec.vzljotmonitor.files.Files;
import ru.dorrotec.vzljotmonitor.menu.CustomContextMenu;
import ru.dorrotec.vzljotmonitor.monitor.DorrotecBluetoothDevice;
import ru.dorrotec.vzljotmonitor.project_viewer.ProjectViewerActivity;
import ru.dorrotec.vzljotmonitor.services.BluetoothConnectionService;
import ru.dorrotec.vzljotmonitor.utilities.HashHelper;
import standins.HostStandIn;
import standins.MeterStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceScreenTest extends AppTest {

    /**
     * Scans ids 1 to 99 in HashHelper and returns the first device whose address equals the
     * meter's, or null if none matches; a device registered under id 100 or more is never found
     * here.
     */
    private DorrotecBluetoothDevice meterDevice() {
        for (int id = 1; id < 100; id++) {
            DorrotecBluetoothDevice d = HashHelper.getDeviceByID(id);
            if (d != null && d.GetAddress().equals(meter.address)) return d;
        }
        return null;
    }

    private ListView devices(ConnectToDeviceActivity screen) {
        return screen.findViewById(R.id.lvDevices);
    }

    /**
     * Opens the context menu on the meter's row, found by its adapter name, and picks itemId
     * through the inherited menu helper.
     */
    private void contextItem(ConnectToDeviceActivity screen, int itemId) {
        menu(screen, devices(screen), meter.adapterName, itemId);
    }

    @Test
    public void searchListsFoundDeviceAndRemembersIt() throws Exception {
        // The host and meter from the base setup are replaced: tearDown closes the old link first,
        // and the new host is built with paired false, so the meter starts out unknown.
        host.tearDown();
        meter = new MeterStandIn("00:11:22:33:44:66", "DORROTEC-2", "ТСРВ-024М");
        host = new HostStandIn(meter, false);
        // The bonded set is emptied so the screen starts with no paired device, and only the
        // search can register the meter, as the null check below confirms.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>());
        ConnectToDeviceActivity screen = openDeviceScreen();
        assertNull(meterDevice());
        screen.findViewById(R.id.btn_search).performClick();
        // The search finds the meter through discovery broadcasts that the host sends during its
        // steps; waiting for both the registered device and the end of searching keeps the later
        // checks from racing the search.
        host.waitUntil(() -> meterDevice() != null && !ConnectToDeviceActivity.isSearching());
        rowOf(devices(screen), "DORROTEC-2");
        boolean saved = false;
        // The found device must also be in the saved device list; |= keeps the flag set once any
        // entry matches the meter's address.
        for (DorrotecBluetoothDevice d : Files.ReadBondedDevice(screen)) saved |= d.GetAddress().equals(meter.address);
        assertTrue(saved);
    }

    @Test
    public void connectIdentifiesMeterAndOpensItsProject() {
        // connect() returns the open viewer; the type and serial number checked below come from
        // the meter's identification reply, stored on the device object.
        ProjectViewerActivity viewer = connect();
        assertEquals("ТСРВ-024М", ProjectViewerActivity.getProjectCaption());
        DorrotecBluetoothDevice device = meterDevice();
        assertEquals("ТСРВ-024М", device.getSlaveType());
        assertEquals(987654, device.getSlaveSerialNumber());
        assertTrue(BluetoothConnectionService.getConnection().isConnected());
        // The connection state text is set asynchronously, so it is polled instead of asserted
        // once.
        host.waitUntil(() -> "Канал связи открыт".equals(((TextView) viewer.findViewById(R.id.connection_state)).getText().toString()));
    }

    @Test
    public void silentMeterShowsLinkErrorAndOpensNothing() {
        meter.silent = true;
        ConnectToDeviceActivity screen = openDeviceScreen();
        // A silent meter never replies, so the timeout is cut to 200 ms to make the failure show
        // well inside the host's wait.
        meterDevice().setTimeout(200);
        ListView list = devices(screen);
        int row = rowOf(list, meter.adapterName);
        // performItemClick takes a row view, position and id; the view comes straight from the
        // adapter, and the row index doubles as the id.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        host.waitUntil(() -> "Превышено время ожидания ответа".equals(meterDevice().getState()));
        // The timeout text must reach the row's state view as well as the device object.
        assertEquals("Превышено время ожидания ответа",
                ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.state)).getText().toString());
        // A failed exchange opens no screen, so the device list stays on top.
        assertTrue(host.top() instanceof ConnectToDeviceActivity);
    }

    @Test
    public void settingsAreSavedAndUsedByTheNextExchange() {
        ConnectToDeviceActivity screen = openDeviceScreen();
        // The settings dialog gets slave address 5, timeout 700 and byte delay 50; idle then lets
        // the save run before the checks.
        contextItem(screen, CustomContextMenu.OPTIONS);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtSlaveAddress)).setText("5");
        ((EditText) dialog.findViewById(R.id.edtTimeout)).setText("700");
        ((EditText) dialog.findViewById(R.id.edtByteDelay)).setText("50");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(5, meterDevice().getSlaveAddress());
        // The same settings are stored in the database under the meter's address, as slave_address
        // and slave_timeout.
        HashMap<String, Object> stored = MainViewActivity.getHelper().readUpdateRecords(MainViewActivity.getHelper().getWritableDatabase(), meter.address);
        assertEquals(5, stored.get("slave_address"));
        assertEquals(700, stored.get("slave_timeout"));

        contextItem(screen, CustomContextMenu.OPTIONS);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtTimeout)).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
        assertEquals(700, meterDevice().getTimeout());

        // The meter now answers only at address 5, so the project opens only if the exchange uses
        // the saved address.
        meter.slaveAddress = 5;
        ListView list = devices(screen);
        int row = rowOf(list, meter.adapterName);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        host.waitUntil(() -> host.top() instanceof ProjectViewerActivity);
    }

    @Test
    public void deleteRemovesDeviceFromListAndSavedList() {
        ConnectToDeviceActivity screen = openDeviceScreen();
        // The device is not connected, so the discard takes effect without a wait, both in
        // HashHelper and in the saved list.
        contextItem(screen, CustomContextMenu.DISCARD);
        assertNull(meterDevice());
        for (DorrotecBluetoothDevice d : Files.ReadBondedDevice(screen)) assertFalse(d.GetAddress().equals(meter.address));
    }

    @Test
    public void deleteOfConnectedDeviceFirstClosesItsLink() {
        // Finishing the viewer returns to the device list with the link still open.
        connect().finish();
        host.waitUntil(() -> host.top() instanceof ConnectToDeviceActivity);
        ConnectToDeviceActivity screen = (ConnectToDeviceActivity) host.top();
        // The row count is taken before the delete, so the final check proves that exactly one row
        // went.
        int rows = devices(screen).getAdapter().getCount();
        contextItem(screen, CustomContextMenu.DISCARD);
        // Deleting a connected device first closes the link, so its removal is waited on, not
        // asserted at once.
        host.waitUntil(() -> meterDevice() == null);
        assertFalse(BluetoothConnectionService.getConnection().isConnected());
        assertTrue(screen.findViewById(R.id.disconnect).getVisibility() != View.VISIBLE);
        // The state text is cleared asynchronously after the link goes, so it is polled.
        host.waitUntil(() -> ((TextView) screen.findViewById(R.id.connection_state)).getText().length() == 0);
        assertEquals(rows - 1, devices(screen).getAdapter().getCount());
    }

    @Test
    public void disconnectClosesLinkAndHidesButton() {
        connect().finish();
        host.waitUntil(() -> host.top() instanceof ConnectToDeviceActivity);
        ConnectToDeviceActivity screen = (ConnectToDeviceActivity) host.top();
        View button = screen.findViewById(R.id.disconnect);
        // The disconnect button is visible while the link from connect() is open.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Closing the link and hiding the button both happen off the test thread, so both are
        // waited on together.
        host.waitUntil(() -> !BluetoothConnectionService.getConnection().isConnected() && button.getVisibility() != View.VISIBLE);
        // After disconnecting, the device's state is the empty string, not the connected text.
        assertEquals("", meterDevice().getState());
    }
}
