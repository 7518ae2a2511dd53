/*
 * Shows one saved archive record as a list of captioned field values, with one page for each
 * sub-record held in its byte array; the record comes from a serialized list in app-private
 * storage. onCreate reads the record ID and file name from the intent, and ReadRecords fills the
 * static field descriptions, bytes and counts. updateContentView then rebuilds the list for
 * current_page through FindRecordByID and FillFields. The four panel buttons only change
 * current_page and call updateContentView again, which inflates the whole layout anew and binds
 * the buttons again. State lives in static fields, so every instance shares it and other code
 * reads the page through getPageIndex.
 */
package ru.dorrotec.vzljotmonitor.activities;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import ru.dorrotec.vzljotmonitor.R;
import ru.dorrotec.vzljotmonitor.menu.MainMenu;
import ru.dorrotec.vzljotmonitor.monitor.DataListRecord;
import ru.dorrotec.vzljotmonitor.receivers.FinishBroadcastReceiver;
import ru.dorrotec.vzljotmonitor.utilities.ArchiveHelper;
import ru.dorrotec.vzljotmonitor.utilities.Utility;

public class ArchRecordActivity extends AppCompatActivity {
    /**
     * Item type tag checked in setItemType; it is the only type that produces a row.
     */
    final private int DATAFIELD = 2;
    /**
     * Registered in onResume and unregistered in onPause, so it only hears "finish" broadcasts
     * while the screen is in front.
     */
    private FinishBroadcastReceiver mFinishActivityReceiver = new FinishBroadcastReceiver(this);
    /**
     * Zero-based page on screen; updateContentView and updatePanel copy it from current_page.
     */
    private static int pageID;
    private static boolean bEnabled = true;
    static int iStructure[];
    static byte mByteArray[];
    static int iTotalBytes;		// общее количество байт в пакете запроса архивных данных
    static ArrayList<HashMap<String, Object>> mArchiveFields;
    /**
     * Number of pages; ReadRecords sets it and never lets it drop below one, so the last page
     * index is RecordCount - 1.
     */
    static int RecordCount = 1;
    /**
     * One flag per archive field, seeded true in ReadRecords; FillFields overwrites each slot with
     * bEnabled.
     */
    private ArrayList<Boolean> bEnabledCheckBox;
    static ArrayList<Boolean> bChecked;
    static Context ctx;
    ArchRecordFieldsAdapter adapter;
    private int current_page = 0;
    private static int iArchiveType = 21;
    ArrayList<HashMap<String, Object>> mFieldItems;
    private ListView lvArchives;

    /**
     * Sums the byte counts of all archive field descriptions, e.g. fields of 2, 2 and 4 give 8;
     * returns 0 when no fields are loaded.
     */
    static int getByteInRecord() {
        int i = 0;
        if (mArchiveFields != null) {
            for (HashMap<String, Object> map : mArchiveFields) {
                i = i + (int) map.get("archfieldnumberofbytes");
            }
        }
        return i;
    }

    public static int getPageIndex() {
        return pageID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = getApplicationContext();
        mFieldItems = new ArrayList<HashMap<String, Object>>();
        mArchiveFields = new ArrayList<HashMap<String, Object>>();
        bChecked = new ArrayList<Boolean>();
        bEnabledCheckBox = new ArrayList<Boolean>();

        Bundle b = getIntent().getExtras();
        // getExtras() is used without a null check, so the launching intent must carry these
        // extras.
        int record_id = b.getInt("record_id");
        String fileName = b.getString("filename");

        ReadRecords(getApplicationContext(), record_id, fileName);
        updateContentView();
    }

    private void updateContentView() {
        // Publish the page before building, so getPageIndex matches the rows produced.
        pageID = current_page;
        mFieldItems = new ArrayList<HashMap<String, Object>>();
        FindRecordByID(current_page, mFieldItems);
        // Each refresh inflates the layout anew, so the list view and panel buttons are new
        // objects and preparePanel must attach listeners again.
        setContentView(R.layout.show_archives);
        adapter = new ArchRecordFieldsAdapter(ArchRecordActivity.this, mFieldItems);
        lvArchives = findViewById(R.id.lvArchives);
        lvArchives.setAdapter(adapter);
        preparePanel();
    }

    private void preparePanel() {
        ImageButton rewind = findViewById(R.id.rewind);
        ImageButton previous = findViewById(R.id.previous);
        ImageButton next = findViewById(R.id.next);
        ImageButton forward = findViewById(R.id.forward);
        TextView txtRecord = findViewById(R.id.record);
        // Shown one-based, e.g. page index 0 of 10 records reads "1/10".
        txtRecord.setText((pageID+1) + "/" + RecordCount);

        // This button jumps to the first page; the other handlers step back one, step forward one,
        // or jump to the last page.
        previous.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                current_page = 0;
                Log.e("PAGER", "rewind current_page: " + current_page);
                updateContentView();
                adapter.notifyDataSetChanged();
                updatePanel();
            }
        });

        rewind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Steps back one page, clamping at page 0.
                if (current_page > 0) {
                    current_page--;
                } else {
                    current_page = 0;
                }
                updateContentView();
                adapter.notifyDataSetChanged();
                updatePanel();
            }
        });

        forward.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Steps forward one page, clamping at the last page, RecordCount - 1.
                if (current_page < RecordCount - 1) {
                    current_page++;
                } else {
                    current_page = RecordCount - 1;
                }
                updateContentView();
                adapter.notifyDataSetChanged();
                updatePanel();
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Jumps to the last page.
                current_page = RecordCount - 1;
                updateContentView();
                adapter.notifyDataSetChanged();
                updatePanel();
            }
        });
    }

    private void updatePanel() {
        pageID = current_page;
        TextView txtRecord = findViewById(R.id.record);
        txtRecord.setText((pageID+1) + "/" + RecordCount);
    }

    /**
     * Any failure here, such as a missing file, a failed cast or a null record, is caught and
     * reported in a toast, and any static field not yet assigned keeps its earlier value.
     */
    private void ReadRecords(Context ctx, int record_id, String filename) {
        DataListRecord dlRecord;
        try {
            FileInputStream fis = ctx.openFileInput(filename);
            ObjectInputStream is = new ObjectInputStream(fis);
            ArrayList<DataListRecord> records = (ArrayList<DataListRecord>) is.readObject();
            is.close();
            dlRecord = getRecordByID(record_id,records);
            mArchiveFields = dlRecord.getArchiveFields();
            mByteArray = dlRecord.getByteArray();
            iArchiveType = dlRecord.getArchiveType();
            // Archive types 21 and 22 both double the stored total; for any other type iTotalBytes
            // keeps its earlier value.
            switch (iArchiveType) {
                case 21:
                    iTotalBytes = dlRecord.getTotalBytes()*2;
                    break;
                case 22:
                    iTotalBytes = dlRecord.getTotalBytes()*2;
                    break;
            }

            iStructure = dlRecord.getArchiveStructure();
            getSupportActionBar().setSubtitle(dlRecord.getRecordDate());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // One flag of each kind per field, so FillFields can replace slot i for every field.
            for (int i = 0; i < mArchiveFields.size(); i++) {
                bChecked.add(true);
                bEnabledCheckBox.add(true);
            }
            // The summed byte count is doubled here, as the lengths are in FillFields; e.g. 160
            // bytes with 8 counted per record gives 160 / 16 = 10 pages. Fewer bytes than one
            // record yields 0, which is raised to 1.
            RecordCount = mByteArray.length/(getByteInRecord()*2);
            if (RecordCount==0)RecordCount=1;
        } catch (Exception e) {
            Toast.makeText(ctx, "Ошибка при чтении данных: " + e, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns the first record with a matching ID; with no match it returns the last record
     * examined, and null only for an empty list.
     */
    private DataListRecord getRecordByID(int id, ArrayList<DataListRecord> arrayList) {
        DataListRecord dlRecord = null; // –  добавить обработку ошибки и выводить сообщение об ошибке
        for (int i = 0; i < arrayList.size(); i++) {
            dlRecord = arrayList.get(i);
            if (dlRecord.getID() == id)
                return dlRecord;
        }
        return dlRecord;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return MainMenu.onOptionsItemSelected(this, item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Walks the field descriptions in order, keeping iField as a running offset in the same units
     * as each field's byte count. Each field's length and offset are doubled and passed to
     * ArchiveHelper.getByteArray for record RecordIndex. The result goes through
     * Utility.getByteArray and is formatted by ArchiveHelper.getStringData, then added as a row
     * unless the field is hidden.
     */
    private void FillFields(int RecordIndex, ArrayList<HashMap<String, Object>> recordItems) {
        int nexIndex = -1;
        int iField = 0;
        ArrayList<String> alFieldsList = null;
        for (int i = 0; i < mArchiveFields.size(); i++) {
            HashMap<String, Object> map = mArchiveFields.get(i);
            int nBytes = (int) map.get("archfieldnumberofbytes");
            String sCaption = (String) map.get("archfieldcaption");
            // A missing "hidden" entry counts as visible; hidden fields still advance the offset.
            Boolean bHidden = map.get("hidden") != null ? (Boolean) map.get("hidden") : false;
            int iFormat;
            if (map.get("archfieldformat") != null) {
                iFormat = (int) map.get("archfieldformat");
            } else {
                Toast.makeText(getApplicationContext(), "Ошибка: не удалось получить формат архивного поля", Toast.LENGTH_LONG).show();
                iFormat = 0;
            }
            int iType = (int) map.get("archfieldtype");
            int iFieldIndex = (int) map.get("archfieldindex");
            String sHandler = (String) map.get("archfieldhandler");
            String sUser = (String) map.get("archfielduser");
            // Only format 4 reads a value list, which goes to the formatter along with the format,
            // type, user and handler values.
            if (iFormat == 4) {
                alFieldsList = (ArrayList<String>) map.get("archfieldlist");
            }
            byte[] buf = ArchiveHelper.getByteArray(nBytes * 2, iField * 2, iTotalBytes, RecordIndex, mByteArray);
            buf = Utility.getByteArray(buf);
            String sData = ArchiveHelper.getStringData(buf, iFormat, iType, sUser, sHandler, alFieldsList);
            // Needs bEnabledCheckBox to already hold an entry at i; remove then add at i replaces
            // the value in place.
            bEnabledCheckBox.remove(i);
            bEnabledCheckBox.add(i, bEnabled);
            if (!bEnabled){
                bChecked.remove(i); bChecked.add(i, false);
            }
            if (!bHidden) setItemType(DATAFIELD, sCaption, sData, recordItems);
            // nexIndex holds the next field's index; for the last field it keeps the value from
            // the step before. E.g. with indexes 1, 1, 2 and 2-byte fields, field one sees next
            // index 1, so the offset stays 0; field two sees 2, so the offset becomes 2 for field
            // three.
            if (i+1 < mArchiveFields.size()) {
                nexIndex = (int) mArchiveFields.get(i + 1).get("archfieldindex");
            }
            // fields sharing an index occupy the same bytes
            iField = iFieldIndex != nexIndex ? (iField += nBytes) : iField ;
        }
    }

    /**
     * Only DATAFIELD adds a map; any other type adds nothing. The keys match those read by the
     * adapter.
     */
    private void setItemType(int type, String sCaption, String sData, ArrayList<HashMap<String, Object>> recordItems) {
        HashMap<String,Object> map;
        switch(type){
            case DATAFIELD:
                map = new HashMap<String, Object>();
                map.put("archtype", "DATAFIELD");
                map.put("archfieldcaption", sCaption);
                map.put("archfielddata", sData);
                recordItems.add(map);
                break;
        }
    }

    //Поиск записи
    private void FindRecordByID(int RecordIndex, ArrayList<HashMap<String, Object>> recordItems) {
        FillFields(RecordIndex, recordItems);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for broadcasts with action "finish"; the receiver was constructed with this
        // activity.
        IntentFilter intFilt = new IntentFilter("finish");
        registerReceiver(mFinishActivityReceiver, intFilt);
        // onResume also runs right after onCreate, so listeners are bound again and the counter is
        // redrawn from current_page.
        preparePanel();
        updatePanel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mFinishActivityReceiver);
    }

    /**
     * Renders as rows the caption and data maps built by setItemType.
     */
    public class ArchRecordFieldsAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private ArrayList<HashMap<String, Object>> mAdapterItems;

        public ArchRecordFieldsAdapter(Context context, ArrayList<HashMap<String, Object>> mItems) {
            mLayoutInflater = LayoutInflater.from(context);
            this.mAdapterItems = mItems;
        }

        public int getCount() {
            return mAdapterItems.size();
        }
        
        /**
         * Returns the position itself, not the map at that position.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = null;
            HashMap<String, Object> map = mAdapterItems.get(position);
            String sArchType = (String) map.get("archtype");
            // The == test matches because setItemType stores the same string literal and Java
            // interns literals; any other type gets a null view.
            if (sArchType == "DATAFIELD") {
                String sCaption = (String) map.get("archfieldcaption");
                String sData = (String) map.get("archfielddata");
            // Zero-based even positions use the "odd" layout, so the first row counts as odd and
            // rows alternate.
            if ((position & 1) == 0) {
                view = mLayoutInflater.inflate(R.layout.lv_field_odd1, null);
            } else {
                view = mLayoutInflater.inflate(R.layout.lv_field_even1, null);
            }
                TextView textFieldName = view.findViewById(R.id.lblFieldCaption);
                TextView text = view.findViewById(R.id.lblData);
                textFieldName.setText(sCaption);
                text.setText(sData);
            }
            return view;
        }

    }
}
