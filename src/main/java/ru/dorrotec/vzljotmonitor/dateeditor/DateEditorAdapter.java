/*
 * Supplies one DateEditorFragment page for each date in the list DateEditorActivity passes in, so
 * the page count follows the list size. Each page's arguments carry its date in milliseconds, its
 * position as the tag it reports changes under, and the edit type.
 */
package ru.dorrotec.vzljotmonitor.dateeditor;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Date;

public class DateEditorAdapter extends FragmentPagerAdapter {

    ArrayList<Date> mDatesToEdit;
    int mEditType;

    public DateEditorAdapter(FragmentManager fm, ArrayList<Date> calendarsToEdit, int editType) {
        super(fm);
        this.mEditType = editType;
        setDates(calendarsToEdit);
    }

    private void setDates(ArrayList<Date> datesToEdit){
        // The list is kept by reference, so dates the activity sets through dateChanged are used
        // by pages built later.
        this.mDatesToEdit = datesToEdit;
    }

    @Override
    public Fragment getItem(int position) {
        DateEditorFragment fragment=new DateEditorFragment();
        Bundle pageArgs = new Bundle();

        pageArgs.putLong(DateEditorActivity.DATE_TO_EDIT, mDatesToEdit.get(position).getTime());
        pageArgs.putInt(DateEditorFragment.EDITOR_TAG, position);
        pageArgs.putSerializable(DateEditorActivity.EDIT_TYPE, mEditType);
        fragment.setArguments(pageArgs);
        return fragment;
    }

    @Override
    public int getCount() {
        return mDatesToEdit.size();
    }
}
