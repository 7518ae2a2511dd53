/*
 * Shows a loaded project as swipeable pages, one per top-level group, and starts Modbus read and
 * write tasks for its items. onCreate loads the project asset and flattens each top group of
 * projectArray into rows. It keeps the parallel lists idArray, listArray and adapterArray indexed
 * by page. The callers of setItemId, setGroupId and setItemType fill those values before a context
 * menu opens. The chosen item then becomes a ProjectScreenFragment task or opens a date or index
 * editor, whose result is written back into the archive or ASDV object. Every task broadcast
 * refreshes all page adapters.
 */
package ru.dorrotec.vzljotmonitor.project_viewer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import ru.dorrotec.vzljotmonitor.R;
import ru.dorrotec.vzljotmonitor.activities.SplashLoadActivity;
import ru.dorrotec.vzljotmonitor.dateeditor.DateEditorActivity;
import ru.dorrotec.vzljotmonitor.files.Files;
import ru.dorrotec.vzljotmonitor.index_archive_param_editor.IndexArchiveParamActivity;
import ru.dorrotec.vzljotmonitor.menu.CustomContextMenu;
import ru.dorrotec.vzljotmonitor.menu.MainMenu;
import ru.dorrotec.vzljotmonitor.modbus.MBArchive;
import ru.dorrotec.vzljotmonitor.modbus.MBAsdv;
import ru.dorrotec.vzljotmonitor.modbus.MBGroup;
import ru.dorrotec.vzljotmonitor.modbus.MBRegister;
import ru.dorrotec.vzljotmonitor.monitor.BluetoothConnection;
import ru.dorrotec.vzljotmonitor.monitor.Constants;
import ru.dorrotec.vzljotmonitor.receivers.BrConnectionStateReceiver;
import ru.dorrotec.vzljotmonitor.receivers.FinishBroadcastReceiver;
import ru.dorrotec.vzljotmonitor.services.BluetoothConnectionService;
import ru.dorrotec.vzljotmonitor.services.TestTemplateService;
import ru.dorrotec.vzljotmonitor.utilities.HashHelper;
import ru.dorrotec.vzljotmonitor.utilities.Utility;

/**
 * Окно проекта: по странице на каждую группу верхнего уровня. Объекты проекта и списки страниц
 * статические, их читают HashHelper, ProjectScreenFragment и службы; id объекта - его индекс в
 * getAllObjects().
 */
public class ProjectViewerActivity extends AppCompatActivity {

    /**
     * Request codes tell the two editors apart in onActivityResult; only the date result is
     * applied.
     */
    private static final int REQUEST_INDEX_PARAMS = 1;
    private static final int REQUEST_DATES = 2;

    private static final ArrayList<Object> allObjects = new ArrayList<>();
    /**
     * Top-level groups, each a map holding its MBGroup under Constants.OBJECT_KEY; setProjectArray
     * replaces the reference, and onCreate builds one page per entry.
     */
    private static ArrayList<HashMap<String, Object>> projectArray = new ArrayList<>();
    private static String projectCaption = "";
    /**
     * idArray, listArray and adapterArray stay parallel: index i holds page i's top group id, its
     * rows and the adapter over those rows.
     */
    private static final ArrayList<Integer> idArray = new ArrayList<>();
    private static final ArrayList<ArrayList<HashMap<String, Object>>> listArray = new ArrayList<>();
    private static final ArrayList<CustomAdapter> adapterArray = new ArrayList<>();
    /**
     * Visible page, updated by onPageSelected and reset to 0 by each onCreate.
     */
    private static int currentPage = 0;
    /**
     * Filled through the static setters before a context menu opens. itemType picks the menu,
     * itemId is the object acted on, and groupId goes to the index editor.
     */
    private static int itemId, groupId, itemType;

    private final FinishBroadcastReceiver mFinishActivityReceiver = new FinishBroadcastReceiver(this);
    private final BrConnectionStateReceiver mBrServiceConnect = new BrConnectionStateReceiver();

    public static ArrayList<Object> getAllObjects() {
        return allObjects;
    }

    public static void setProjectArray(ArrayList<HashMap<String, Object>> array) {
        projectArray = array;
    }

    public static String getProjectCaption() {
        return projectCaption;
    }

    public static ArrayList<Integer> getIdArray() {
        return idArray;
    }

    public static ArrayList<ArrayList<HashMap<String, Object>>> getListArray() {
        return listArray;
    }

    public static ArrayList<CustomAdapter> getAdapterArray() {
        return adapterArray;
    }

    public static int getCurrentPage() {
        return currentPage;
    }

    public static void setItemId(int id) {
        itemId = id;
    }

    public static void setGroupId(int id) {
        groupId = id;
    }

    public static void setItemType(int type) {
        itemType = type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.project_viewer);

        // TestTemplateService.newRecord also reads this caption as the device name of saved
        // records.
        projectCaption = getIntent().getStringExtra("PROJECT_CAPTION");
        getSupportActionBar().setSubtitle(projectCaption);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A failed load is only logged, and the pages are then built from whatever projectArray
        // holds.
        try {
            Files.readFileFromAssets(getIntent().getStringExtra("textToSend"), this, allObjects);
        } catch (Exception e) {
            Log.e("ERROR", "Project: " + e);
        }

        // страница - группа верхнего уровня; её строки - содержимое группы, вложенные группы раскрыты
        idArray.clear();
        // These lists are static and outlive the activity, so they are cleared here; otherwise
        // pages of the previous project would remain.
        listArray.clear();
        adapterArray.clear();
        currentPage = 0;
        ArrayList<String> titles = new ArrayList<>();
        // Page order follows projectArray.
        for (HashMap<String, Object> top : projectArray) {
            MBGroup group = (MBGroup) top.get(Constants.OBJECT_KEY);
            ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
            // The rows are the group's own item maps, so values the service writes into those
            // objects appear on the page without rebuilding.
            addRows(group, group.getID(), rows);
            idArray.add(group.getID());
            listArray.add(rows);
            adapterArray.add(new CustomAdapter(this, rows));
            titles.add(group.getGroupName());
        }

        ViewPager pager = findViewById(R.id.pager);
        // The page count and titles come from the lists built above.
        pager.setAdapter(new TabFragmentPagerAdapter(getSupportFragmentManager(), this, idArray.size(), titles));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Other classes read the visible page through getCurrentPage.
                currentPage = position;
                readGroups(position, false);
            }
        });

        // Once all pages exist, every page is offered a read of its read-on-connect groups.
        for (int page = 0; page < idArray.size(); page++) {
            readGroups(page, true);
        }
    }

    /**
     * Depth-first: a nested group's row comes right before its own contents. Example: top T holds
     * register R1, group G containing R2, then register R3, which gives rows R1, G, R2, R3.
     * Register-group items and their contents are skipped.
     */
    private static void addRows(MBGroup group, int topGroupId, ArrayList<HashMap<String, Object>> rows) {
        for (HashMap<String, Object> item : group.getContent()) {
            int fieldType = (int) item.get(Constants.FIELDTYPEKEY);
            if (fieldType == Constants.REGISTERGROUPFIELD) continue;
            // The tags are written into the shared item maps, so they stay on the project objects
            // after this call.
            item.put(Constants.TOP_GROUP_ID_KEY, topGroupId);
            item.put(Constants.PARENT_GROUP_ID_KEY, group.getID());
            rows.add(item);
            if (fieldType == Constants.GROUPFIELD) {
                addRows((MBGroup) item.get(Constants.OBJECT_KEY), topGroupId, rows);
            }
        }
    }

    // при подключении читает группы страницы с read_on_connect, при выборе страницы - с read_on_page_select
    private void readGroups(int page, boolean onConnect) {
        // Nothing is requested without a live connection.
        BluetoothConnection c = BluetoothConnectionService.getConnection();
        if (c == null || !c.isConnected()) return;
        ArrayList<Integer> groups = new ArrayList<>();
        // The page's top group comes first, followed by every nested group in row order.
        groups.add(idArray.get(page));
        for (HashMap<String, Object> row : listArray.get(page)) {
            if ((int) row.get(Constants.FIELDTYPEKEY) == Constants.GROUPFIELD) groups.add((int) row.get(Constants.ID_KEY));
        }
        for (int id : groups) {
            MBGroup group = HashHelper.getGroupByID(id);
            // Example: if the top group has the flag set, one task covers the whole page and the
            // loop ends. If not, each nested group with the flag gets its own task.
            if (onConnect ? group.getReadOnConnect() : group.getReadOnPageSelect()) {
                ProjectScreenFragment.PrepareReadTask(Constants.GROUPFIELD, id, this);
                // группа страницы прочитана целиком вместе с вложенными
                if (id == idArray.get(page)) return;
            }
        }
    }

    /**
     * All pages are notified, not only the visible one, since a task may change items shown on any
     * page.
     */
    private void refresh() {
        for (CustomAdapter adapter : adapterArray) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderView(getLayoutInflater().inflate(R.layout.custom_context_menu_title, null));
        // Day and month archives share a menu, as do their saved variants; an unknown type leaves
        // only the header.
        switch (itemType) {
            case Constants.HOLDINGREGISTERMENU: CustomContextMenu.holdingRegisterContextMenu(menu); break;
            case Constants.INPUTREGISTERMENU: CustomContextMenu.inputRegisterContextMenu(menu); break;
            case Constants.INDEXARCHIVEMENU: CustomContextMenu.indexArchiveContextMenu(menu); break;
            case Constants.INDEXARCHIVESAVEDMENU: CustomContextMenu.indexArchiveCompleteContextMenu(menu); break;
            case Constants.TIMEARCHIVEHOURMENU: CustomContextMenu.timeHourArchiveContextMenu(menu); break;
            case Constants.TIMEARCHIVEHOURSAVEDMENU: CustomContextMenu.timeHourArchiveCompleteContextMenu(menu); break;
            case Constants.TIMEARCHIVEDAYMENU:
            case Constants.TIMEARCHIVEMONTHMENU: CustomContextMenu.timeDayArchiveContextMenu(menu); break;
            case Constants.TIMEARCHIVEDAYSAVEDMENU:
            case Constants.TIMEARCHIVEMONTHSAVEDMENU: CustomContextMenu.timeDayArchiveCompleteContextMenu(menu); break;
            case Constants.VERSIONMENU: CustomContextMenu.versionContextMenu(menu); break;
            case Constants.GROUPMENU: CustomContextMenu.groupContextMenu(menu); break;
            case Constants.ASDVMENU: CustomContextMenu.asdvContextMenu(menu); break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CustomContextMenu.READ_REGISTER:
                // ProjectScreenFragment.PrepareReadTask starts the service task for itemId, with
                // the field type naming what kind of object it is.
                ProjectScreenFragment.PrepareReadTask(Constants.REGISTERFIELD, itemId, this);
                break;
            case CustomContextMenu.MODIFY_REGISTER:
                showModifyDialog(itemId);
                break;
            case CustomContextMenu.READ_GROUP:
                ProjectScreenFragment.PrepareReadTask(Constants.GROUPFIELD, itemId, this);
                break;
            case CustomContextMenu.READ_VERSION:
                ProjectScreenFragment.PrepareReadTask(Constants.VERSIONFIELD, itemId, this);
                break;
            case CustomContextMenu.READ_INDEX_ARCHIVE:
                ProjectScreenFragment.PrepareReadTask(Constants.INDEXARCHFIELD, itemId, this);
                break;
            case CustomContextMenu.READ_TIME_ARCHIVE:
                ProjectScreenFragment.PrepareReadTask(Constants.TIMEARCHFIELD, itemId, this);
                break;
            case CustomContextMenu.READ_ASDV:
                ProjectScreenFragment.PrepareReadTask(Constants.ASDVFIELD, itemId, this);
                break;
            case CustomContextMenu.SET_FIRST_RECORD:
                // The index editor gets both the archive id and its group id; on return only the
                // refresh runs here.
                startActivityForResult(new Intent(this, IndexArchiveParamActivity.class)
                        .putExtra(IndexArchiveParamActivity.ARCHIVE_ID, itemId)
                        .putExtra(IndexArchiveParamActivity.GROUP_ID, groupId), REQUEST_INDEX_PARAMS);
                break;
            case CustomContextMenu.SET_DATE_TIME_INTERVAL:
                MBArchive archive = HashHelper.getArchiveByID(itemId);
                // getArchiveType gives 0 for hourly, 1 for daily, anything else for monthly.
                // Example: TimeInc 3 gives type 0, so dates and times are edited in hourly steps;
                // a daily archive edits dates only in day steps.
                int type = TestTemplateService.getArchiveType(archive.getTimeInc());
                editDates(archive.getArchDateFrom(), archive.getArchDateTo(),
                        type == 0 ? DateEditorActivity.EditDateTime : DateEditorActivity.EditDate,
                        type == 0 ? DateEditorActivity.HOUR : type == 1 ? DateEditorActivity.DAY : DateEditorActivity.MONTH);
                break;
            case CustomContextMenu.SET_ASDV_DATE_TIME:
                // An ASDV period is always edited with date and time in hourly steps.
                MBAsdv asdv = (MBAsdv) HashHelper.getObjectByID(itemId);
                editDates(asdv.dateFrom, asdv.dateTo, DateEditorActivity.EditDateTime, DateEditorActivity.HOUR);
                break;
            case CustomContextMenu.SHOW_ARCHIVE:
                startActivity(new Intent(this, SplashLoadActivity.class)
                        .putExtra("record_id", Integer.parseInt(HashHelper.getArchiveByID(itemId).GetArchSaveState()))
                        .putExtra("page_id", 0)
                        .putExtra("filename", "records"));
                break;
        }
        return true;
    }

    private void editDates(Date from, Date to, int editType, int intervalType) {
        // The dates travel as a two-element list, from then to, and onActivityResult reads them
        // back in that order.
        ArrayList<Date> dates = new ArrayList<>();
        dates.add(from);
        dates.add(to);
        // CUSTOM_ID carries the object id, so the result is applied to this object even if itemId
        // changes before the editor returns.
        startActivityForResult(new Intent(this, DateEditorActivity.class)
                .putExtra(DateEditorActivity.EDIT_DATES, dates)
                .putExtra(DateEditorActivity.EDIT_TYPE, editType)
                .putExtra(DateEditorActivity.INTERVAL_TYPE, intervalType)
                .putExtra(DateEditorActivity.RECORDS_TEMPLATE, "(%d зап.)")
                .putExtra(DateEditorActivity.CUSTOM_ID, itemId), REQUEST_DATES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DATES && resultCode == RESULT_OK) {
            // The editor returns the list under the same key it received.
            ArrayList<Date> dates = (ArrayList<Date>) data.getSerializableExtra(DateEditorActivity.EDIT_DATES);
            // The id from the result selects what to update; objects that are neither ASDV nor
            // archive are left alone.
            Object object = HashHelper.getObjectByID(data.getIntExtra(DateEditorActivity.CUSTOM_ID, -1));
            if (object instanceof MBAsdv) {
                ((MBAsdv) object).dateFrom = dates.get(0);
                ((MBAsdv) object).dateTo = dates.get(1);
            } else if (object instanceof MBArchive) {
                MBArchive archive = (MBArchive) object;
                // Archives keep the date and the time separately, so both are set from the same
                // Date.
                archive.setArchDateFrom(dates.get(0));
                archive.setArchTimeFrom(dates.get(0));
                archive.setArchDateTo(dates.get(1));
                archive.setArchTimeTo(dates.get(1));
            }
        }
        // Refreshes on every return, including cancelled or unhandled results.
        refresh();
    }

    // новое значение регистра: проверяется как число, записывается и читается обратно службой
    private void showModifyDialog(final int id) {
        // The dialog starts with the current value and shows the register's hint when it has one.
        final MBRegister reg = HashHelper.getRegisterByID(id);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LinearLayout header = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_dialog_title, null);
        ((TextView) header.findViewById(R.id.title)).setText(reg.getRegName());
        dialog.setCustomTitle(header);
        if (reg.GetValuesHint() != null) dialog.setMessage(reg.GetValuesHint());
        final EditText value = new EditText(this);
        value.setText(reg.getRegValue());
        dialog.setView(value);
        dialog.setNeutralButton("Отмена", null);
        dialog.setPositiveButton("Записать", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                // A comma is accepted as the decimal separator. Example: " 12,5 " becomes "12.5".
                String s = Utility.findAndReplace(",", value.getText().toString().trim(), ".");
                // getWriteTask yields -1 for a type that cannot be written; a value that does not
                // parse as a number also forces -1.
                int task = Utility.getWriteTask(1, reg.getDataType());
                try {
                    Double.parseDouble(s);
                } catch (NumberFormatException e) {
                    task = -1;
                }
                if (task == -1) {
                    Toast.makeText(ProjectViewerActivity.this, "Неверное значение", Toast.LENGTH_LONG).show();
                    return;
                }
                // The new value is stored in the register before the task. The service writes it
                // from there and then replaces it with the value read back.
                reg.SetRegValue(s);
                ProjectScreenFragment.PrepareTask(task, id, false, ProjectViewerActivity.this);
            }
        });
        dialog.show();
    }

    private final BroadcastReceiver brTaskListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only STATUS_ERROR shows a toast; every broadcast, including progress, refreshes the
            // pages.
            if (intent.getIntExtra(ProjectScreenFragment.PARAM_STATUS, 0) == Constants.STATUS_ERROR) {
                Toast.makeText(ProjectViewerActivity.this, intent.getStringExtra(ProjectScreenFragment.STRING_RESULT), Toast.LENGTH_LONG).show();
            }
            refresh();
        }
    };

    private final BroadcastReceiver brConnectionMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ((TextView) findViewById(R.id.connection_state)).setText(intent.getStringExtra("MESSAGE"));
        }
    };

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
        registerReceiver(mFinishActivityReceiver, new IntentFilter("finish"));
        registerReceiver(mBrServiceConnect, new IntentFilter("Dorrotec monitor.BluetoothConnectionService"));
        // This window's connection messages use their own action, so messages meant for the search
        // window do not show here.
        registerReceiver(brConnectionMessage, new IntentFilter("Dorrotec monitor.ProjectViewerActivity"));
        registerReceiver(brTaskListener, new IntentFilter(ProjectScreenFragment.BROADCAST_ACTION));
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mFinishActivityReceiver);
        unregisterReceiver(mBrServiceConnect);
        unregisterReceiver(brConnectionMessage);
        unregisterReceiver(brTaskListener);
    }
}
