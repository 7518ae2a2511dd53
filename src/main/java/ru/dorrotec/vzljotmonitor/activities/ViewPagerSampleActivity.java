/*
 * Shows one saved archive record as a paged list of field captions and decoded values. onCreate
 * reads a serialized list of records from an app file and selects the one whose ID came in the
 * launching intent. ReadRecords stores that record's field descriptors and hex byte data in static
 * fields, and those fields drive every later step. Each page change runs updateContentView, which
 * rebuilds the field list for current_page through FillFields, inflates the layout again and
 * re-binds the buttons. A "finish" broadcast receiver is registered in onResume and unregistered
 * in onPause.
 */
package ru.dorrotec.vzljotmonitor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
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
import ru.dorrotec.vzljotmonitor.monitor.DataListRecord;
import ru.dorrotec.vzljotmonitor.utilities.ArchiveHelper;
import ru.dorrotec.vzljotmonitor.utilities.Utility;

public class ViewPagerSampleActivity extends AppCompatActivity {

    private finishBroadcastReceiver finishActivityReceiver;
    private ArrayList<Boolean> bEnabledCheckBox;
    private final int DATAFIELD = 2;
    private static int iArchiveType = 21;
    /**
     * Static, so these values outlive the activity instance and can be read by other classes.
     * ReadRecords overwrites them each time the activity is created.
     */
    static ArrayList<HashMap<String, Object>> mDataArray;
    static byte[] mByteArray;
    static int iTotalBytes;
    private static boolean bEnabled = true;
    static ArrayList<Boolean> bChecked;
    CustomAdapter adapter;
    ArrayList<HashMap<String, Object>> itemType;
    private static int pageID;
    static int[] iStructure;
    /**
     * Page count of the loaded record. It starts at 1 so that the panel and the paging bounds have
     * a valid value even if reading fails.
     */
    static int RecordCount = 1;
    static Context ctx;
    private int current_page = 0;
    private ListView lvArchives;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = getApplicationContext();
        itemType = new ArrayList<>();
        mDataArray = new ArrayList<>();
        bChecked = new ArrayList<>();
        bEnabledCheckBox = new ArrayList<>();

        // getExtras() is dereferenced directly, so the launching intent must carry both
        // "record_id" and "filename" extras.
        int record_id = getIntent().getExtras().getInt("record_id");
        String fileName = getIntent().getExtras().getString("filename");

        // Must run before updateContentView, because FillFields and the page counter read the
        // static arrays that this call fills.
        ReadRecords(getApplicationContext(), record_id, fileName); //Чтение данных из вне

        updateContentView();
    }

    /**
     * Rebuilds the whole screen for current_page: it makes a fresh item list, decodes that page's
     * fields into it, sets the layout again and attaches a new adapter. Because the layout is
     * replaced, the panel buttons must be bound again afterwards.
     */
    private void updateContentView() {
        pageID = current_page;
        itemType = new ArrayList<>();

        Log.d("PAGER", " current_page: " + current_page + " PageID: " + pageID);

        FindRecordByID(current_page, itemType);
        setContentView(R.layout.show_archives);
        adapter = new CustomAdapter(this, itemType);
        lvArchives = findViewById(R.id.lvArchives);
        lvArchives.setAdapter(adapter);

        preparePanel();
    }



    /**
     * Binds the four paging buttons to page changes. Every handler clamps current_page to
     * 0..RecordCount-1 and then rebuilds the view and the page label.
     */
    private void preparePanel() {
        // get UI elements
        ImageButton ibRewind = findViewById(R.id.rewind);
        ImageButton ibPrev = findViewById(R.id.previous);
        ImageButton ibNext = findViewById(R.id.next);
        ImageButton ibForward = findViewById(R.id.forward);
        TextView tvRecord = findViewById(R.id.record);

        // Shows the page as one-based, so page index 0 of 3 reads "1/3".
        tvRecord.setText((pageID+1 + "/" + RecordCount));

        // button Rewind to beginning of viewpager
        ibPrev.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener set on the "previous" button jumps straight to the first page.
                current_page = 0;

                Log.e("PAGER" , "rewind current_page: " + current_page);
                updateContentView();
                adapter.notifyDataSetChanged();
                updatePanel();
            }
        });

        // button Prev
        ibRewind.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Steps back one page and never goes below 0.
                if (current_page > 0) {
                    current_page--;
                }
                else
                    current_page = 0;

                Log.e("PAGER" , "previous current_page: " + current_page);

                updateContentView();
                adapter.notifyDataSetChanged();
                updatePanel();
            }
        });

        // button Next
        ibForward.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Steps forward one page and stops at the last index, RecordCount-1.
                if (current_page < RecordCount -1) {
                    current_page++;
                }
                else
                    current_page = RecordCount -1;

                Log.e("PAGER" , "next current_page: " + current_page);
                updateContentView();
                adapter.notifyDataSetChanged();
                updatePanel();
            }
        });

        // button Forward to end of viewpager
        ibNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The listener set on the "next" button jumps straight to the last page.
                current_page = RecordCount -1;

                Log.e("PAGER" , "forward current_page: " + current_page);
                updateContentView();
                adapter.notifyDataSetChanged();
                updatePanel();
            }
        });
    }

    /**
     * Only refreshes the "n/total" label. It does not reload any fields.
     */
    private void updatePanel() {
        pageID = current_page;
        TextView tvRecord = findViewById(R.id.record);
        tvRecord.setText((pageID+1 + "/" + RecordCount));
    }

    /**
     * Deserializes an ArrayList of DataListRecord from the private file and copies the selected
     * record's fields, bytes, type and structure into the static fields. Any failure, including a
     * cast, I/O or arithmetic error, is caught and reported in a toast, and the earlier static
     * values are left in place.
     */
    private void ReadRecords(Context context, int ID, String fileName) {
        FileInputStream fis;
        ObjectInputStream ois;
        ArrayList<DataListRecord> ArchDataArray;

        try {
            fis = context.openFileInput(fileName);
            ois = new ObjectInputStream(fis);
            ArchDataArray = (ArrayList<DataListRecord>) ois.readObject();
            ois.close();

            DataListRecord r = getRecordByID(ID, ArchDataArray);
            mDataArray = r.getArchiveFields();
            mByteArray = r.getByteArray();
            iArchiveType = r.getArchiveType();

            // iTotalBytes is set only for archive types 21 and 22. It is doubled because the data
            // is held as hex text, two characters per byte. For any other type it keeps its
            // previous value.
            switch(iArchiveType){
                case 21:
                    iTotalBytes = r.getTotalBytes() * 2; // Байты в HEX
                    break;
                case 22:
                    iTotalBytes = r.getTotalBytes() * 2; // Байты в HEX
                    break;
            }

            Log.d("PAGE_NUMBER", "iTotalBytes: " + iTotalBytes);

            iStructure = r.getArchiveStructure();

            getSupportActionBar().setSubtitle(r.getRecordDate());
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            //Установить отмеченность полей
            for(int i = 0; i < mDataArray.size(); i ++) {
                // Every field starts checked and enabled, with one flag per field descriptor.
                bChecked.add(true);
                bEnabledCheckBox.add(true);
            }

            // Pages are the hex string length divided by two characters per byte of one record.
            // For example, fields of 4, 2 and 2 bytes make 8 bytes, so 16 characters per record,
            // and a 48-character array gives 3 pages. A remainder is dropped, and 0 pages is
            // raised to 1.
            RecordCount = mByteArray.length / (getByteInRecord() * 2); //HEX
            if(RecordCount == 0)
                RecordCount = 1;

        } catch (Exception e) {
            Toast.makeText(context, "Ошибка при чтении данных: " + e, Toast.LENGTH_LONG).show();
            Log.d("ViewPager", "ERROR: " + e.getMessage());
        }
    }

    /**
     * Scans linearly for a matching ID. If none matches, the last record scanned is returned, and
     * an empty list yields null.
     */
    private DataListRecord getRecordByID(int ID, ArrayList<DataListRecord> ArchDataArray) {
        DataListRecord r = null;
        for (int i = 0; i < ArchDataArray.size(); i++) {

            r = ArchDataArray.get(i);
            if (r.getID() == ID) {
                break;
            }
        }
        return r;
    }

    public class finishBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ends this activity when any sender broadcasts the "finish" action while the receiver
            // is registered.
            if(intent.getAction().equals("finish")){
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The up arrow opens the saved-archives screen. True is returned for every item, so no
        // menu event is passed to the superclass.
        if (id == android.R.id.home) {
            Intent i = new Intent(ViewPagerSampleActivity.this, SavedArchivesActivity.class);
            startActivity(i);
        }
        return true;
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
     * Decodes each field of one page into a display row. offset tracks the field's byte position
     * within a record and is passed doubled as a hex character index, next to the page number and
     * the total length.
     */
    private void FillFields(int iPageNumber, final ArrayList<HashMap<String, Object>> itemType) {
        String sData;
        int offset = 0;
        int iNumOfBytes = 0, eFormat, iFieldType, iFieldIndex;
        int iFieldIndex_Next;
        String format;
        String sCaption;
        String f;
        // the enum list of the last enum field is kept for the following fields
        ArrayList<String> e = null;

        Log.e("myLogs", "FillFields: " + "iPageNumber: " + iPageNumber);

        for (int i = 0; i < mDataArray.size(); i++) {
            HashMap<String, Object> map = mDataArray.get(i);
            iNumOfBytes = (int) map.get("archfieldnumberofbytes");
            sCaption = (String) map.get("archfieldcaption");
            // A missing format does not stop the loop. The user gets a toast and the field is
            // decoded with format 0.
            if (map.get("archfieldformat") != null)
                eFormat = (int) map.get("archfieldformat");
            else {
                Toast.makeText(getApplicationContext(), "Ошибка: не удалось получить формат архивного поля", Toast.LENGTH_LONG).show();
                eFormat = 0;
            }
            iFieldType = (int) map.get("archfieldtype");
            iFieldIndex = (int) map.get("archfieldindex");
            f = (String) map.get("archfieldhandler");
            format = (String) map.get("archfielduser");

            if(eFormat == 4) { // Enum
                e = (ArrayList<String>) map.get("archfieldlist");
            }
            sData = ArchiveHelper.getStringData(Utility.getByteArray(ArchiveHelper.getByteArray(2 * iNumOfBytes, offset * 2, iTotalBytes, iPageNumber, mByteArray)), eFormat, iFieldType, format, f, e);

            Log.d("ARCHIVE", "sData: " + sData);

            // Replaces the flag at index i rather than appending to it. This keeps the list the
            // same size as mDataArray, which ReadRecords set up.
            bEnabledCheckBox.remove(i);
            bEnabledCheckBox.add(i, bEnabled);


            // When fields are disabled, each one is also forced unchecked.
            if(!bEnabled) {
                bChecked.remove(i);
                bChecked.add(i, false);
            }

            setItemType(DATAFIELD, sCaption, sData, bEnabledCheckBox.get(i), bChecked.get(i), itemType);

            // fields sharing one index occupy the same bytes
            if(i + 1 < mDataArray.size()) {
                iFieldIndex_Next = (int) mDataArray.get(i + 1).get("archfieldindex");
            }
            else {
                iFieldIndex_Next = -1;
            }

            // The offset advances only past the last field of a group with the same index. For
            // example, indices 1, 1, 2 with sizes 2, 2, 4 give offsets 0, 0 and 2.
            if(iFieldIndex != iFieldIndex_Next)
                offset += iNumOfBytes;
        }
    }

    /**
     * Only DATAFIELD entries are produced. Any other type code adds nothing to the list.
     */
    private void setItemType(int itemType, String caption, String data, boolean bEnabledCheckBox, boolean bChecked,
                             ArrayList<HashMap<String, Object>> itemTypes) {
        HashMap<String, Object> map;

        if(itemType == DATAFIELD) {
            map = new HashMap<>();
            map.put("archtype", "DATAFIELD");
            map.put("archfieldcaption", caption);
            map.put("archfielddata", data);
            itemTypes.add(map);
        }

    }

    /**
     * Adds up the byte counts of every field descriptor, including fields that share an index. A
     * null field array gives 0, and so does an empty one.
     */
    static int getByteInRecord() {
        int iNumOfBytes = 0;
        int bytes = 0;

        if(mDataArray != null) {
            int count = mDataArray.size();

            for(HashMap<String, Object> map : mDataArray) {
                iNumOfBytes = (int) map.get("archfieldnumberofbytes");

                bytes += iNumOfBytes;
                Log.e("ARRAY", "count: " + bytes + " bytes: " + iNumOfBytes);
            }
            Log.e("ARRAY", "size: " + count + " count: " + bytes);
        }
        return bytes;
    }

    private void FindRecordByID(int iPageNumber, final ArrayList<HashMap<String, Object>> itemType) {
        FillFields(iPageNumber, itemType);
    }

    /**
     * Lets other classes read the current page through the static pageID, which is updated on
     * every view rebuild and panel update.
     */
    public static int getPageIndex() {
        return pageID;
    }

    /**
     * Adapts the caption and value maps built by setItemType into list rows.
     */
    public class CustomAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private ArrayList<HashMap<String, Object>> itemType;

        public CustomAdapter(Context context, ArrayList<HashMap<String, Object>> typeList) {
            mLayoutInflater = LayoutInflater.from(context);
            itemType = typeList;
        }

        @Override
        public int getCount() {
            return itemType.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            HashMap<String,Object> map = itemType.get(position);
            String t;

            t = (String) map.get("archtype");

            // Only entries tagged DATAFIELD get a view. For any other entry, null is returned.
            if(t == "DATAFIELD") {


                String s = (String) map.get("archfieldcaption");
                String data = (String)map.get("archfielddata");

                // Even and odd positions inflate different row layouts, so adjacent rows look
                // different.
                if (position % 2 == 0) {
                    view = mLayoutInflater.inflate(R.layout.lv_field_odd1, null);
                }
                else {
                    view = mLayoutInflater.inflate(R.layout.lv_field_even1, null);
                }

                TextView tvFieldCaption = view.findViewById(R.id.lblFieldCaption);
                tvFieldCaption.setText(s);

                TextView tvData = view.findViewById(R.id.lblData);
                tvData.setText(data);

            }
            return view;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //Устанавливаем BroadcastReceiver

        finishActivityReceiver = new finishBroadcastReceiver();
        IntentFilter intentFilter4 = new IntentFilter("finish");
        // Registered on each resume and paired with the unregister in onPause, so the receiver is
        // active only while the activity is in the foreground.
        registerReceiver(finishActivityReceiver, intentFilter4);

        // Binds the buttons again and refreshes the label, so the panel matches current_page when
        // the activity returns.
        preparePanel();
        updatePanel();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(finishActivityReceiver);
    }
}
