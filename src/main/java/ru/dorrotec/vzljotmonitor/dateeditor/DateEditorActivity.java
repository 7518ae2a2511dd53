package ru.dorrotec.vzljotmonitor.dateeditor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.dorrotec.vzljotmonitor.R;

/**
 * This activity just keeps Fragments and presents them to user
 *
 * Additional parameters can be returned in Bundle extras:
 * Integer DateEditorActivity.CUSTOM_ID //here you may place any int identifier returned by this activity
 */
public class DateEditorActivity extends AppCompatActivity implements ActionBar.TabListener,
        DateEditorFragment.DateEditorListener, View.OnClickListener {

    /**
     * use constants that are for EditType argument to set date or time mode editor
     */
    public static final int
            EditDateTime = 0,
            EditDate = 1,
            EditTime = 2;
    ;
    /**
     * Key of the date (in milliseconds) passed to each editor page
     */
    public static String DATE_TO_EDIT = "DATE_TO_EDIT";
    /**
     * here you may place any unique data connected with calling code, it will be just passed back to the calling activity,
     * this code can be used as additional identifier
     */
    public static final String CUSTOM_ID = "CUSTOM_ID";
    /**
     * Key of the ArrayList{Date} to edit; the edited list is returned under the same key
     */
    public static final String EDIT_DATES = "EDIT_DATES";
    /**
     * Next constant and its passed int value defines which type of time options user will have
     */
    public static String EDIT_TYPE = "EDIT_TYPE";
    /**
     * Next constants are all about different intervals how result records should be aggregated in one sample
     */
    public static final int
            SECOND = 0,
            MINUTE = 1,
            HOUR = 2,
            DAY = 3,
            WEEK = 4,
            DECADE = 5,
            MONTH = 6,
            QUARTAL = 7,
            YEAR = 8;
    /**
     * Only used when at least two dates are passed; see setArguments.
     */
    public static final String INTERVAL_TYPE = "INTERVAL_TYPE";
    private int mIntervalType = HOUR;

    public static final String RECORDS_TEMPLATE = "RECORDS_TEMPLATE";
    /**
     * Applied to the record count, a long, so it needs exactly one %d-style placeholder.
     */
    private String mRecordsTemplate = "%d";

    private FragmentManager mFragmentManager;
    private ActionBar mActionBar;
    private ArrayList<Date> mDateList = new ArrayList<Date>();
    private ViewPager mPager;
    private DateEditorAdapter mPagesAdapter;
    private int mEditType;
    private SimpleDateFormat mDateFormat;
    private Button mChooseButton;
    private boolean mShowResultRecords;
    /**
     * Returned unchanged when the caller passed no CUSTOM_ID.
     */
    private int mCustomID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_date_editor);

        mChooseButton = findViewById(R.id.choose_button);

        //UI component definitions
        // Set up the action bar.
        mActionBar = getSupportActionBar();
        if (mActionBar != null)
            mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        mPager = findViewById(R.id.pager);

        mFragmentManager = getSupportFragmentManager();
        // When swiping between different sections, select the corresponding
        // tab. We can also use ActionBar.Tab#select() to do this if we have
        // a reference to the Tab.
        final ViewPager.SimpleOnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected( int position) {
                super.onPageSelected(position);
                // Tab i and page i stand for the same date, since tabs are added in list order in
                // setArguments.
                mActionBar.setSelectedNavigationItem(position);
            }
        };
        mPager.setOnPageChangeListener(pageListener);

        findViewById(R.id.choose_button).setOnClickListener(this);

        // setArguments uses the pager, action bar, fragment manager and choose button, so it must
        // run after they are set up above.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        //Handle incoming arguments, or the edited ones saved before the screen was recreated
        setArguments(savedInstanceState != null ? savedInstanceState : extras);
    }

    //some info is displayed on interval summary. Save them on screen rotation
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(EDIT_DATES, mDateList);
        outState.putInt(EDIT_TYPE, mEditType);
        outState.putInt(INTERVAL_TYPE, mIntervalType);
        outState.putString(RECORDS_TEMPLATE, mRecordsTemplate);
        outState.putInt(CUSTOM_ID, mCustomID);
        super.onSaveInstanceState(outState);
    }

    /**
     * update parameters data, fill dates parameters and set up interface
     * update interface organization like titles, time formats eg
     *
     * @param arguments
     * should contain at least field EDIT_DATES with list {Date} to work with
     * field EDIT_TYPE specifies how to format time fields for user
     */
    private void setArguments(Bundle arguments){
        //check input args
        if(arguments==null)
            return;
        // set attributes
        if (arguments.containsKey(EDIT_TYPE)) {
            mEditType = arguments.getInt(EDIT_TYPE);
        } else
            mEditType = EditDateTime;
        // Unknown edit types fall back to the date-and-time format.
        switch (mEditType) {
            case EditDateTime:
            default:
                mDateFormat = new SimpleDateFormat("dd.MM.yyyy   HH:mm");
                break;
            case EditDate:
                mDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                break;
            case EditTime:
                mDateFormat = new SimpleDateFormat("HH:mm");
                break;
        }
        //set captions of dates form given Dates to edit or bring just 1
        mDateList = (ArrayList<Date>) arguments.getSerializable(EDIT_DATES);
        // EDIT_DATES must be present, or this throws. getRecordsCount reads dates 0 and 1, so the
        // count is shown only when an interval is given and there are at least two dates.
        mShowResultRecords = arguments.containsKey(INTERVAL_TYPE) && mDateList.size() > 1;
        if (mShowResultRecords) {
            // SECOND is raised to MINUTE, so a per-second count never comes from the arguments.
            mIntervalType = Math.max(arguments.getInt(INTERVAL_TYPE), MINUTE);
            if (arguments.containsKey(RECORDS_TEMPLATE)) {
                mRecordsTemplate = arguments.getString(RECORDS_TEMPLATE);
            }
        }
        // set the ViewPager adapter for the date pages
        mPagesAdapter = new DateEditorAdapter(mFragmentManager, mDateList, mEditType);
        mPager.setAdapter(mPagesAdapter);

        //Set the amount of tabs to amount of date fragments
        while (mDateList.size() > mActionBar.getTabCount()) {
            ActionBar.Tab tab = mActionBar.newTab().setTabListener(this);
            mActionBar.addTab(tab);
        }
        if(arguments.containsKey(CUSTOM_ID)){
            mCustomID = arguments.getInt(CUSTOM_ID);
        }
        //Update captions of tabs, chooseAll button
        updateCaptions();
    }


    /**
     * Set the interval type used to count result records and update captions
     *
     * @param intervalType one of the interval constants (SECOND ... YEAR)
     */
    public void setIntervalType(int intervalType) {
        mIntervalType = intervalType;
        updateCaptions();
    }

    //Returns true if there is no action bar or just one tab
    private boolean isSingletab() {
        return mActionBar == null || mActionBar.getTabCount() == 1;
    }

    private void updateCaptions(){
        for(int i=0;i<mDateList.size();i++){
            setTabCaption(i, mDateList.get(i));
        }
        if(mShowResultRecords)
            mChooseButton.setText(getResources().getString(R.string.choose) + " " + String.format(mRecordsTemplate, getRecordsCount()));
    }

    public long getRecordsCount(){
        // Needs at least two dates in the list.
        return getRecordsCount(mDateList.get(0), mDateList.get(1), mIntervalType);
    }

    private long getRecordsCount(Date d1, Date d2, int interval) {
        Calendar c1 = Calendar.getInstance();
        c1.setTime(d1);

        Calendar c2 = Calendar.getInstance();
        c2.setTime(d2);

        // An end not after the start, including equal dates, gives 0.
        if (c2.compareTo(c1) <= 0)//swapped
            return 0;

        long l = 0;
        switch (interval) {
            case SECOND:
                l = (d2.getTime() - d1.getTime()) / 1000;
                break;
            case MINUTE:
                l = (d2.getTime() - d1.getTime()) / 60000 + 1;
                break;
            case HOUR:
                // Both ends are counted. 10:00 to 12:30 is 9,000,000 ms / 3,600,000 = 2, plus 1
                // gives 3 hours.
                l = (d2.getTime() - d1.getTime()) / 3600000 + 1;
                break;
            case DAY:
                // Both ends are counted. 03.11 to 06.11 is 3 days, plus 1 gives 4.
                l = (d2.getTime() - d1.getTime()) / 86400000 + 1;
                break;
            case WEEK:
                // 604,800,000 ms is 7 days; both end weeks are counted.
                l = (d2.getTime() - d1.getTime()) / 604800000 + 1;
                break;
            case MONTH:
                // Calendar.MONTH is 0-based, but only the difference matters. November (10) to
                // February (1) of the next year gives 12 + 1 - 10 + 1 = 4.
                l = (c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR))
                        * 12
                        + c2.get(Calendar.MONTH) - c1.get(Calendar.MONTH) + 1;
                break;
            // Decades and quarters are not counted and give 0.
            case DECADE:
                l = 0;
                break;
            case QUARTAL:
                l = 0;
                break;
            case YEAR:
                // Counts calendar years inclusively: two dates in consecutive years give 2.
                l = c2.get(Calendar.YEAR) - c1.get(Calendar.YEAR) + 1;
                break;
            default:
                l = 0;
        }
        return l;
    }

    private void setTabCaption(int pos, Date date) {
        String stringResult;
        if(isSingletab())
            stringResult = "";
        else{
            // The first tab is "from", every later tab is "to"; a single tab gets no prefix.
            if(pos==0)
                stringResult = getString(R.string.from) + ":\n";
            else
                stringResult = getString(R.string.to) + ":\n";
        };
        stringResult += getFormatted(date);
        // Assumes a tab already exists at pos.
        mActionBar.getTabAt(pos).setText(stringResult);
    }

    public String getFormatted(Date old){
        return mDateFormat.format(old);
    }

    //This is how we get notification from attached fragment if have new data to work with
    @Override
    public void dateChanged(int index, Date newDate) {
        // index is the page position sent by the fragment. mDateList is the same list object the
        // pager adapter holds, so pages it builds later start from the edited date.
        mDateList.set(index, newDate);
        updateCaptions();
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.choose_button){
            //Making returning parameters
            Intent resultintent = new Intent();
            Bundle resultbundle = new Bundle();
            // The edited list goes back under the same key it came in with.
            resultbundle.putSerializable(EDIT_DATES, mDateList);
            resultbundle.putInt(CUSTOM_ID, mCustomID);
            resultintent.putExtras(resultbundle);

            setResult(RESULT_OK,resultintent);
            finish();
        }
    }

    /**
     * Tab position equals page index because tabs were added in page order.
     */
    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab,
                                FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab,
                                FragmentTransaction fragmentTransaction) {
    }
}
