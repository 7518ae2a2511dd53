/*
 * Shows one page of the project viewer as a list whose adapter and row list come from
 * ProjectViewerActivity's per-page arrays. A tap checks the Bluetooth connection and then starts
 * TestTemplateService with a read task chosen by field type, recursing through a group's members.
 * A long press stores the row's id, top group id and a numeric item type on the activity, then
 * opens the context menu. The adapter, row list, context and group id are static fields, so
 * whichever instance set them last owns them for every page.
 */
package ru.dorrotec.vzljotmonitor.project_viewer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import ru.dorrotec.vzljotmonitor.R;
import ru.dorrotec.vzljotmonitor.modbus.MBArchive;
import ru.dorrotec.vzljotmonitor.modbus.MBGroup;
import ru.dorrotec.vzljotmonitor.monitor.BluetoothConnection;
import ru.dorrotec.vzljotmonitor.services.BluetoothConnectionService;
import ru.dorrotec.vzljotmonitor.services.TestTemplateService;
import ru.dorrotec.vzljotmonitor.utilities.HashHelper;
import ru.dorrotec.vzljotmonitor.utilities.Utility;

public class ProjectScreenFragment extends Fragment {

    /**
     * Static, so it holds the adapter of whichever page last ran onCreateView or setItemList.
     */
    public static CustomAdapter mAdapter;

    static Context ctx;
    public static ArrayList<HashMap<String, Object>> item_list;
    public static final String BROADCAST_ACTION = "Dorrotec monitor.TestTemplateService";
    public static final String BROADCAST_EVENT = "Dorrotec monitor.TestTemplateService";

    public static final String COMPONENT_ID = "componentid";
    public static final String TASK_CODE = "taskcode";
    public static final String REG_COUNT = "regcount";
    public static final String STRING_ARRAY_RESULT = "stringarrayresult";
    public static final String RECORD_COUNT = "recordcount";
    public static final String STRING_RESULT = "stringresult";
    public static final String PARAM_STATUS = "status";
    public static final String PARAM_TASK = "task";
    /**
     * PROGRESS and INCREMENT are the same key string, so an extra stored under one is read under
     * the other.
     */
    public static final String PROGRESS = "increment";
    public static final String INCREMENT = "increment";
    public static final String GROUPID = "groupid";
    public static final String GROUP_VALUES = "groupvalues";

    static int group_id;

    int backColor;

    public static ArrayList<Boolean> check_list;
    static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    private int pageNumber;


    /**
     * The page index travels in the arguments bundle. The context goes into the static field, and
     * onCreateView replaces it with the activity.
     */
    public static ProjectScreenFragment newInstance(int page, Context appCtx) {
        ProjectScreenFragment fragment = new ProjectScreenFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(ARGUMENT_PAGE_NUMBER, page);
        fragment.setArguments(arguments);
        ctx = appCtx;

        return fragment;
    }

    /**
     * Each call sends one more start intent to TestTemplateService, carrying the task code,
     * component id and groupread flag as extras.
     */
    public static void PrepareTask(int taskcode, int component_id, boolean group_read, Context ctx){
        Intent intent = new Intent(ctx, TestTemplateService.class)
                .putExtra(TASK_CODE, taskcode)
                .putExtra(COMPONENT_ID, component_id)
                .putExtra("groupread", group_read);

        ctx.startService(intent);
    }

    /**
     * Same as PrepareTask, with an added retries extra.
     */
    public static void PrepareTaskWithRetries(int taskcode, int component_id, boolean group_read, Context ctx, int retries){
        Intent intent = new Intent(ctx, TestTemplateService.class)
                .putExtra(TASK_CODE, taskcode)
                .putExtra(COMPONENT_ID, component_id)
                .putExtra("groupread", group_read)
                .putExtra("retries", retries);

        ctx.startService(intent);
    }

    /**
     * Maps a row to service tasks. A group recurses over its content, so nested groups expand
     * until only leaf reads remain, with one service start per leaf; a group of two registers and
     * a version starts three tasks. Unknown types start nothing.
     */
    public static void PrepareReadTask(int fieldType, int id, Context ctx) {
        switch (fieldType)
        {
            case 0:
                MBGroup mbGroup = HashHelper.getGroupByID(id);
                for (int i = 0; i < mbGroup.getContent().size(); i++ )
                {
                    // Group content uses the same map shape as the list rows, so each member needs
                    // int id and fieldtype values.
                    HashMap<String, Object> member = mbGroup.getContent().get(i);
                    int member_id = (int)member.get("id");
                    int member_ftype = (int)member.get("fieldtype");

                    PrepareReadTask(member_ftype, member_id, ctx);
                }
                break;
            case 1:
                // The task code for a register depends on its data type, as chosen by
                // Utility.getReadTask.
                PrepareTask(Utility.getReadTask(fieldType, HashHelper.getRegisterByID(id).getDataType()), id, false, ctx);
                break;

            case 2:
                PrepareTask(14, id, false, ctx);
                break;

            case 21:
                // Both archive types and type 32 records are requested with 20 retries.
                PrepareTaskWithRetries(15, id, false, ctx, 20);
                break;

            case 22:
                PrepareTaskWithRetries(16, id, false, ctx, 20);
                break;

            case 32:
                PrepareTaskWithRetries(24, id, false, ctx, 20);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments bundle that newInstance sets.
        pageNumber = getArguments().getInt(ARGUMENT_PAGE_NUMBER);

        Random rnd = new Random();
        backColor = Color.argb(40, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.reports_fragment, null);


        // Reset each time any page creates its view, since the list is static and shared.
        check_list = new ArrayList<>();
        ctx = getActivity();

        // Group id and adapter are taken at this fragment's pageNumber, while prepareItemList
        // takes the row list at the activity's current page.
        group_id = (int) ProjectViewerActivity.getIdArray().get(pageNumber);
        prepareItemList();

        mAdapter = ProjectViewerActivity.getAdapterArray().get(pageNumber);
        ListView lv = view.findViewById(R.id.lv_reports);
        lv.setAdapter(mAdapter);
        registerForContextMenu(lv);

        // For example, the tag is "position2" when page 2 is current.
        view.setTag("position" + ProjectViewerActivity.getCurrentPage());

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                HashMap<String, Object> item;
                int id2, ftype;

                // The row is read from the current page's list, so the tapped position indexes
                // that list.
                item_list = ProjectViewerActivity.getListArray().get(ProjectViewerActivity.getCurrentPage());
                item = item_list.get(position);

                ftype = (int) item.get("fieldtype");
                id2 = (int) item.get("id");

                // Nothing is queued without a live connection; stateCheck has already shown a
                // toast in that case.
                if (!stateCheck()) return;

                PrepareReadTask(ftype, id2, ctx);

            }
        });

        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                HashMap<String, Object> item;
                int id2, ftype;

                item_list = ProjectViewerActivity.getListArray().get(ProjectViewerActivity.getCurrentPage());
                item = item_list.get(position);
                ftype = (int) item.get("fieldtype");
                id2 = (int) item.get("id");
                int topgroupid = (int) item.get("topgroupid");

                // The id, top group and item type are all stored on the activity before the menu
                // opens below.
                ProjectViewerActivity.setItemId(id2);
                ProjectViewerActivity.setGroupId(topgroupid);

                MBArchive arch;

                switch (ftype) {
                    case 0:
                        ProjectViewerActivity.setItemType(7);
                        break;
                    case 1:
                        // Holding registers get item type 0; all other registers get 1.
                        if (HashHelper.getRegisterByID(id2).isHolding())
                            ProjectViewerActivity.setItemType(0);
                        else
                            ProjectViewerActivity.setItemType(1);
                        break;

                    case 2:
                        ProjectViewerActivity.setItemType(4);
                        break;

                    case 21:
                        arch = HashHelper.getArchiveByID(id2);
                        String saved = arch.GetArchSaveState();
                        int timeInc = arch.getTimeInc();

                        // The item type depends on the time increment and on whether the archive
                        // is "not saved". Increments 0 and 3 share types 3 and 6, and any other
                        // increment leaves the item type unchanged.
                        switch (timeInc) {
                            case 1:
                                if (saved.equals("not saved"))
                                    ProjectViewerActivity.setItemType(11);
                                else
                                    ProjectViewerActivity.setItemType(13);
                                break;
                            case 2:
                                if (saved.equals("not saved"))
                                    ProjectViewerActivity.setItemType(12);
                                else
                                    ProjectViewerActivity.setItemType(14);
                                break;
                            case 3:
                                if (saved.equals("not saved"))
                                    ProjectViewerActivity.setItemType(3);
                                else
                                    ProjectViewerActivity.setItemType(6);
                                break;

                            case 0:
                                if (saved.equals("not saved"))
                                    ProjectViewerActivity.setItemType(3);
                                else
                                    ProjectViewerActivity.setItemType(6);
                                break;
                        }

                        break;

                    case 22:
                        arch = HashHelper.getArchiveByID(id2);
                        String state = arch.GetArchSaveState();

                        // "not saved" gives item type 2; any other save state gives 5.
                        if (state.equals("not saved"))
                            ProjectViewerActivity.setItemType(2);
                        else
                            ProjectViewerActivity.setItemType(5);
                        break;

                    case 32:
                        ProjectViewerActivity.setItemType(8);
                        break;
                }
                // Returning true consumes the long press, so no ordinary click follows it.
                getActivity().openContextMenu(lv);
                return true;
            }
        });


        return view;

    }


    public void prepareItemList() {
        // Reads the list at the activity's current page, not at this fragment's pageNumber.
        item_list = ProjectViewerActivity.getListArray().get(ProjectViewerActivity.getCurrentPage());
    }

    /**
     * Rebinds this page's adapter. getView is non-null only after onCreateView, so this must not
     * run before the view exists.
     */
    public void setItemList() {


        prepareItemList();
        mAdapter = ProjectViewerActivity.getAdapterArray().get(pageNumber);

        ListView lv = getView().findViewById(R.id.lv_reports);

        // Keep the scroll position across the adapter reset
        int index = lv.getFirstVisiblePosition();
        View v = lv.getChildAt(0);
        // Offset of the first visible child from the list top, or 0 when the list has no children.
        // If row 4 is first and scrolled 30 px up, top is -30 and setSelectionFromTop restores
        // that exact spot.
        int top = (v == null) ? 0 : v.getTop();

        lv.setAdapter(mAdapter);
        lv.setSelectionFromTop(index, top);
    }


    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * True only when the service holds a connection that reports itself connected; otherwise a
     * long toast is shown.
     */
    private boolean stateCheck() {
        BluetoothConnection bc = BluetoothConnectionService.getConnection();

        if (bc == null || !bc.isConnected()) {
            Toast.makeText(getActivity(),
                    "Соединение отсутствует", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Refreshes the page's list while keeping its scroll position.
     */
    public void update() {
        setItemList();
    }

}
