/*
 * Lists the Bluetooth adapters the app knows and lets the user connect to, disconnect, configure
 * or drop them. The static device list is filled once from the saved file. It then grows with
 * bonded adapters and ACTION_FOUND broadcasts, and each new entry gets the next free id plus any
 * link settings stored in DbHelper for its address. Taps and menu choices become service tasks
 * through SearchDeviceAdapter.PrepareTask. brTaskListener reacts to their broadcasts: a finished
 * CONNECT is chained into CHECK_DEV_NAME, and that result opens the matching project. All
 * receivers are live only between onResume and onPause.
 */
package ru.dorrotec.vzljotmonitor.activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

import ru.dorrotec.vzljotmonitor.R;
import ru.dorrotec.vzljotmonitor.adapters.SearchDeviceAdapter;
import ru.dorrotec.vzljotmonitor.files.Files;
import ru.dorrotec.vzljotmonitor.menu.CustomContextMenu;
import ru.dorrotec.vzljotmonitor.menu.MainMenu;
import ru.dorrotec.vzljotmonitor.monitor.BluetoothConnection;
import ru.dorrotec.vzljotmonitor.monitor.Constants;
import ru.dorrotec.vzljotmonitor.monitor.DorrotecBluetoothDevice;
import ru.dorrotec.vzljotmonitor.project_viewer.ProjectViewerActivity;
import ru.dorrotec.vzljotmonitor.receivers.BrConnectionStateReceiver;
import ru.dorrotec.vzljotmonitor.receivers.FinishBroadcastReceiver;
import ru.dorrotec.vzljotmonitor.services.BluetoothConnectionService;
import ru.dorrotec.vzljotmonitor.services.BluetoothTaskService;
import ru.dorrotec.vzljotmonitor.utilities.DbHelper;

/**
 * Поиск Bluetooth-адаптеров, подключение к прибору и настройки связи. Список приборов статический:
 * службы обращаются к прибору по его id (id 0 - "нет соединения", поэтому id начинаются с 1).
 */
public class ConnectToDeviceActivity extends AppCompatActivity {

    /**
     * Static so MainMenu.setDisconnectButton can reach it; each onCreate reassigns it to the new
     * window's view.
     */
    public static View disconnectButton;

    /**
     * Every read and change happens under the class monitor, the same lock the static synchronized
     * methods take, because service threads also reach it through getDeviceByID.
     */
    private static final ArrayList<DorrotecBluetoothDevice> devices = new ArrayList<>();
    /**
     * Bound to the main looper, so posted work always runs on the UI thread whatever thread posts
     * it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static so refresh() can reach the list of the current window; it points at the adapter built
     * by the latest onCreate.
     */
    private static SearchDeviceAdapter mAdapter;
    /**
     * Volatile because brTaskListener writes it on the main thread while other threads read it
     * through isSearching.
     */
    private static volatile boolean searching = false;

    /**
     * One row per device holding only its "id". Row position maps a tapped row to a device id, and
     * everything else is looked up through getDeviceByID.
     */
    private final ArrayList<HashMap<String, Object>> itemRec = new ArrayList<>();
    private final FinishBroadcastReceiver mFinishActivityReceiver = new FinishBroadcastReceiver(this);
    private final BrConnectionStateReceiver mBrServiceConnect = new BrConnectionStateReceiver();
    /**
     * Row under the last long press; stored before openContextMenu so both context menu callbacks
     * act on that device.
     */
    private int iSelectedPosition = -1;
    /**
     * Id of a connected device whose removal waits for its DISCONNECT to finish; 0 means none
     * pending, since ids start at 1.
     */
    private int iDiscardID = 0;

    /**
     * Linear search; returns null when no device has the id, for example id 0 or an id already
     * discarded.
     */
    public static synchronized DorrotecBluetoothDevice getDeviceByID(int id) {
        for (DorrotecBluetoothDevice device : devices) {
            if (device.GetDeviceID() == id) return device;
        }
        return null;
    }

    // заменяет прибор с тем же id и сохраняет его настройки связи по адресу адаптера
    public static synchronized void setDeviceByID(DorrotecBluetoothDevice dorrotecDevice) {
        // Ids are unique, so at most one entry is replaced. If none matches, the list stays as it
        // is but the settings below are still written.
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).GetDeviceID() == dorrotecDevice.GetDeviceID()) {
                devices.set(i, dorrotecDevice);
            }
        }
        // Settings are keyed by adapter address, so they survive a discard and are picked up again
        // by addFoundDevice under a new id. Nothing is stored while MainViewActivity has no
        // helper.
        DbHelper helper = MainViewActivity.getHelper();
        if (helper != null) {
            helper.addUpdateRecord(helper.getWritableDatabase(), dorrotecDevice.GetAddress(),
                    dorrotecDevice.getSlaveAddress(), dorrotecDevice.getTimeout(), dorrotecDevice.getByteDelay());
        }
    }

    public static boolean isSearching() {
        return searching;
    }

    // вызывается из потока службы: список обновляется в потоке интерфейса
    public static void refresh() {
        // notifyDataSetChanged must run on the UI thread, so the call is posted; a null adapter
        // makes the post a no-op.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_to_device);
        getSupportActionBar().setSubtitle(getString(R.string.connection));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The list outlives the activity, so the file is read only while the list is empty. Loaded
        // devices are reset to disconnected with a blank state because no link exists yet.
        synchronized (ConnectToDeviceActivity.class) {
            if (devices.isEmpty()) {
                for (DorrotecBluetoothDevice device : Files.ReadBondedDevice(this)) {
                    device.SetConnectedState(false);
                    device.setState("");
                    addDevice(device);
                }
            }
        }
        // getDefaultAdapter returns null on hardware without Bluetooth. Otherwise every bonded
        // adapter not listed yet is added as bonded.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                addFoundDevice(device, true);
            }
        }

        // The adapter is given itemRec itself; updateList refills that list in place, so later
        // changes need only notifyDataSetChanged.
        mAdapter = new SearchDeviceAdapter(this, itemRec);
        ListView lvDevices = findViewById(R.id.lvDevices);
        lvDevices.setAdapter(mAdapter);
        registerForContextMenu(lvDevices);
        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's stored id, not its position, selects the device, since positions shift
                // when devices are discarded.
                DorrotecBluetoothDevice device = getDeviceByID((int) itemRec.get(position).get("id"));
                // Runs as a service task; when it finishes, brTaskListener queues CHECK_DEV_NAME
                // for the same id.
                mAdapter.PrepareTask(BluetoothTaskService.CONNECT, device.GetAddress(), device.GetDeviceID());
            }
        });
        lvDevices.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Saving the position first lets onCreateContextMenu choose the menu for this
                // device.
                iSelectedPosition = position;
                openContextMenu(parent);
                return true;
            }
        });

        findViewById(R.id.btn_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Id 0 because a search targets no device; the START and FINISH broadcasts of this
                // task drive the searching flag.
                mAdapter.PrepareTask(BluetoothTaskService.SEARCH_DEVICE, null, 0);
            }
        });

        disconnectButton = findViewById(R.id.disconnect);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothConnection c = BluetoothConnectionService.getConnection();
                // Acts only on a live connection, and the task carries that connection's own id.
                if (c != null && c.isConnected()) {
                    mAdapter.PrepareTask(BluetoothTaskService.DISCONNECT, null, c.getConnectionID());
                }
            }
        });
        // Brings the shared button in line with the current connection state.
        MainMenu.setDisconnectButton();
        updateList();
    }

    // добавляет прибор в общий список под новым id и строку в список окна
    private static void addDevice(DorrotecBluetoothDevice device) {
        // The new id is one more than the largest in use and never below 1. Example: ids 1, 2, 5
        // give 6, and an empty list gives 1. A discarded id comes back only if it was the largest.
        int id = 1;
        for (DorrotecBluetoothDevice d : devices) {
            id = Math.max(id, d.GetDeviceID() + 1);
        }
        device.SetDeviceID(id);
        devices.add(device);
    }

    private void addFoundDevice(BluetoothDevice device, boolean bonded) {
        synchronized (ConnectToDeviceActivity.class) {
            // Matching is by address, so an adapter reported by both the bond list and discovery
            // is listed once.
            for (DorrotecBluetoothDevice d : devices) {
                if (d.GetAddress().equals(device.getAddress())) return;
            }
            int type = device.getBluetoothClass() != null ? device.getBluetoothClass().getMajorDeviceClass() : 7936;
            // Created with id 0 and the default slave address, timeout and delay from Constants;
            // addDevice then assigns the real id.
            DorrotecBluetoothDevice dorrotecDevice = new DorrotecBluetoothDevice(0, device.getName(), device.getAddress(),
                    type, bonded, false, "", "", Constants.ADDRESS, Constants.TIMEOUT, Constants.DELAY);
            DbHelper helper = MainViewActivity.getHelper();
            if (helper != null) {
                // Settings saved earlier for this address override the defaults.
                HashMap<String, Object> params = helper.readUpdateRecords(helper.getWritableDatabase(), device.getAddress());
                if (params != null) {
                    dorrotecDevice.setSlaveAddress((Integer) params.get("slave_address"));
                    dorrotecDevice.setTimeout((Integer) params.get("slave_timeout"));
                    dorrotecDevice.setByteDelay((Integer) params.get("slave_delay"));
                }
            }
            addDevice(dorrotecDevice);
        }
        // Called outside the lock because updateList takes it itself.
        updateList();
    }

    private void updateList() {
        // Rebuilt from scratch so row order always follows the device list, including after
        // removals.
        itemRec.clear();
        synchronized (ConnectToDeviceActivity.class) {
            for (DorrotecBluetoothDevice device : devices) {
                HashMap<String, Object> row = new HashMap<>();
                row.put("id", device.GetDeviceID());
                itemRec.add(row);
            }
            // Every change is written back to the file that onCreate reads when the static list is
            // empty.
            Files.SaveBondedDevice(this, devices);
        }
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    private final BroadcastReceiver brFoundDevice = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Discovery result; the bond state at this moment decides the bonded flag.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                addFoundDevice(device, device.getBondState() == BluetoothDevice.BOND_BONDED);
            }
        }
    };

    private final BroadcastReceiver brTaskListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras default to 0, which no device id uses.
            int task = intent.getIntExtra(BluetoothTaskService.PARAM_TASK, 0);
            int status = intent.getIntExtra(BluetoothTaskService.PARAM_STATUS, 0);
            int id = intent.getIntExtra(BluetoothTaskService.COMPONENTID, 0);
            if (task == BluetoothTaskService.SEARCH_DEVICE) {
                // Any SEARCH_DEVICE broadcast other than START, including FINISH, clears the flag.
                searching = status == BluetoothTaskService.STATUS_START;
            }
            if (status == BluetoothTaskService.STATUS_FINISH) {
                DorrotecBluetoothDevice device = getDeviceByID(id);
                // A finished connection triggers a name check on the same adapter. A null device
                // means it was discarded in the meantime, so no check is made.
                if (task == BluetoothTaskService.CONNECT && device != null) {
                    mAdapter.PrepareTask(BluetoothTaskService.CHECK_DEV_NAME, device.GetAddress(), id);
                }
                if (task == BluetoothTaskService.CHECK_DEV_NAME) {
                    // The name check returns a project id as a string, which openProject resolves.
                    openProject(intent.getStringExtra(BluetoothTaskService.PARAM_RESULT));
                }
                // Only the DISCONNECT started by a discard request removes the device; ordinary
                // disconnects leave it listed.
                if (task == BluetoothTaskService.DISCONNECT && id == iDiscardID) {
                    iDiscardID = 0;
                    discard(id);
                }
            }
            // Runs for every broadcast, including START and errors, so row states, the button and
            // the menu follow the service.
            mAdapter.notifyDataSetChanged();
            MainMenu.setDisconnectButton();
            supportInvalidateOptionsMenu();
        }
    };

    // открывает проект прибора, опознанного по имени
    private void openProject(String projectId) {
        // A null result or "-1" opens nothing, and neither does an id with no matching project.
        if (projectId == null || projectId.equals("-1")) return;
        HashMap<String, Object> project = MainViewActivity.getProjectById(Integer.parseInt(projectId));
        if (project == null) return;
        Intent openProject = new Intent(this, ProjectViewerActivity.class);
        // The caption and asset path travel under the keys ProjectViewerActivity.onCreate reads.
        openProject.putExtra("PROJECT_CAPTION", (String) project.get("caption"));
        openProject.putExtra("textToSend", (String) project.get("path"));
        startActivityForResult(openProject, 0);
    }

    private final BroadcastReceiver brConnectionMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((TextView) findViewById(R.id.connection_state)).setText(intent.getStringExtra("MESSAGE"));
        }
    };

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderView(getLayoutInflater().inflate(R.layout.custom_context_menu_title, null));
        // The menu depends on whether the long-pressed device is the one currently connected.
        if (isConnected((int) itemRec.get(iSelectedPosition).get("id"))) {
            CustomContextMenu.bluetoothAdapterConnectedContextMenu(menu);
        } else {
            CustomContextMenu.bluetoothAdapterContextMenu(menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // iSelectedPosition still holds the row chosen by the long press.
        int id = (int) itemRec.get(iSelectedPosition).get("id");
        switch (item.getItemId()) {
            case CustomContextMenu.OPTIONS:
                mAdapter.showOptionsDialog(id);
                break;
            case CustomContextMenu.DISCARD:
                // подключенный адаптер удаляется после закрытия канала связи (DISCONNECT)
                if (isConnected(id)) {
                    // brTaskListener calls discard once the DISCONNECT for this id reports
                    // STATUS_FINISH.
                    iDiscardID = id;
                    mAdapter.PrepareTask(BluetoothTaskService.DISCONNECT, null, id);
                } else {
                    discard(id);
                }
                break;
        }
        return true;
    }

    /**
     * True only when the service holds a live connection that belongs to this id.
     */
    private static boolean isConnected(int id) {
        BluetoothConnection c = BluetoothConnectionService.getConnection();
        return c != null && c.isConnected() && c.getConnectionID() == id;
    }

    private void discard(int id) {
        synchronized (ConnectToDeviceActivity.class) {
            // Lookup and removal share one lock, so no other thread sees the list between the two
            // steps.
            devices.remove(getDeviceByID(id));
        }
        updateList();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MainMenu.onOptionsItemSelected(this, item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return MainMenu.onCreateOptionsMenu(this, menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MainMenu.onPrepareOptionsMenu(this, menu);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so a paused window ignores all of these
        // broadcasts.
        registerReceiver(mFinishActivityReceiver, new IntentFilter("finish"));
        registerReceiver(mBrServiceConnect, new IntentFilter("Dorrotec monitor.BluetoothConnectionService"));
        registerReceiver(brConnectionMessage, new IntentFilter("Dorrotec monitor.searchBluetoothDevice"));
        registerReceiver(brTaskListener, new IntentFilter(BluetoothTaskService.BROADCAST_ACTION));
        registerReceiver(brFoundDevice, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // Redraws rows whose state changed while the window was paused.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mFinishActivityReceiver);
        unregisterReceiver(mBrServiceConnect);
        unregisterReceiver(brConnectionMessage);
        unregisterReceiver(brTaskListener);
        unregisterReceiver(brFoundDevice);
    }
}
