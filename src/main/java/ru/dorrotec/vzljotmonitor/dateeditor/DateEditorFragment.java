/*
 * Edits one date on one page. It shows date pickers, time pickers or both, depending on the edit
 * type, and reports each change with its tag to the host activity through DateEditorListener.
 * setArgumentsCustom fills the tag, the edit type and mCurrentCalendar. It is called from the
 * setArguments override and, after recreation, from onCreate with the saved state, in both cases
 * before onCreateView builds the pickers from those values. The listener is the activity if it
 * implements the interface; it is cleared on detach, so changes made without a listener are not
 * reported.
 */
package ru.dorrotec.vzljotmonitor.dateeditor;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.util.Calendar;
import java.util.Date;

import ru.dorrotec.vzljotmonitor.R;

public class DateEditorFragment extends Fragment implements DatePicker.OnDateChangedListener, TimePicker.OnTimeChangedListener {

    Calendar mCurrentCalendar = Calendar.getInstance();
    int mEditType = DateEditorActivity.EditDateTime;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;
    private DateEditorListener mListener;
    static String EDITOR_TAG = "EDITOR_TAG";
    private int mTag = -1;

    //ATTACHING LISTENERS

    //this is how calling activity can pass me its events listener
    @Override
    public void onAttach(Activity activity) {
        // If the activity does not implement DateEditorListener, mListener stays null and
        // notifyListeners drops every change.
        if (activity instanceof DateEditorListener) {
            setListener((DateEditorListener) activity);
        }
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    private void setListener(DateEditorListener listener) {
        mListener = listener;
    }

    //OPTIONS
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super. Saved state, when present, replaces the argument values with the last
        // edited date; on first creation it is null and the arguments stay.
        setArgumentsCustom(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    //INFLATING SECTION
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mainLayout = inflater.inflate(R.layout.fragment_date_editor, container, false);
        // EditDateTime uses both pickers, EditDate only the date picker and EditTime only the time
        // picker; the unused container is hidden.
        if( mEditType == DateEditorActivity.EditDateTime || mEditType == DateEditorActivity.EditDate) {
            mDatePicker = mainLayout.findViewById(R.id.datePicker);
            mDatePicker.init(mCurrentCalendar.get(Calendar.YEAR), mCurrentCalendar.get(Calendar.MONTH), mCurrentCalendar.get(Calendar.DAY_OF_MONTH), this);
        } else {

            //Get rid of date selection
            View container_date = mainLayout.findViewById(R.id.date_container);
            container_date.setVisibility(View.GONE);
        }
        if( mEditType == DateEditorActivity.EditDateTime || mEditType == DateEditorActivity.EditTime) {
            mTimePicker = mainLayout.findViewById(R.id.timePicker);
            mTimePicker.setIs24HourView(true);
            mTimePicker.setCurrentHour(mCurrentCalendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(mCurrentCalendar.get(Calendar.MINUTE));
            mTimePicker.setOnTimeChangedListener(this);
        } else {
            //Get rid of time selection
            View container_time = mainLayout.findViewById(R.id.time_container);
            container_time.setVisibility(View.GONE);
        }
        return mainLayout;
    }

    @Override
    public void onDestroyView() {
        mDatePicker = null;
        mTimePicker = null;
        super.onDestroyView();

    }

    private void setArgumentsCustom(Bundle arguments) {
        if (arguments == null)
            return;
        // Bundle.getInt gives 0 for a missing key. The tag is the index the activity writes to
        // with mDateList.set.
        mTag = arguments.getInt(EDITOR_TAG);
        long time = arguments.getLong(DateEditorActivity.DATE_TO_EDIT);
        Date date = new Date(time);
        mEditType = arguments.getInt(DateEditorActivity.EDIT_TYPE);
        mCurrentCalendar.setTime(date);
    }

    @Override
    public void setArguments(Bundle arguments){
        setArgumentsCustom(arguments);
        super.setArguments(arguments);
    }

    //REMAINING SECTION
    @Override
    public void onSaveInstanceState (Bundle outState){
        // Saves the edited value, not the original argument, so a recreated page starts from what
        // the user picked.
        outState.putLong(DateEditorActivity.DATE_TO_EDIT, mCurrentCalendar.getTime().getTime());
        outState.putInt(EDITOR_TAG, mTag);
        outState.putSerializable(DateEditorActivity.EDIT_TYPE, mEditType);
        setUserVisibleHint(true);
        super.onSaveInstanceState(outState);
    }

    private void notifyListeners() {
        if (mListener != null) {
            mListener.dateChanged(mTag, getCurrentTime());
        }
    }

    public Date getCurrentTime() {
        return mCurrentCalendar.getTime();
    }

    //INPUT FIELDS SECTION
    @Override
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Changes only year, month (0-based, as DatePicker gives it) and day; hour and minute
        // stay.
        mCurrentCalendar.set(year, monthOfYear, dayOfMonth);
        notifyListeners();
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfHour) {
        // Seconds and milliseconds keep the values from the original date.
        mCurrentCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        mCurrentCalendar.set(Calendar.MINUTE, minuteOfHour);
        notifyListeners();
    }

    /**
     * Implemented by the host activity; tag is the page position taken from EDITOR_TAG.
     */
    interface DateEditorListener {
        void dateChanged(int tag, Date date);
    }
}
