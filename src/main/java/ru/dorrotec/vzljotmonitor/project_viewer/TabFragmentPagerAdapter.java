/*
 * Creates one ProjectScreenFragment per page the first time the pager asks for it and caches it in
 * a fixed-size array, so getCurrentFragment can return the same instance later. The page count is
 * set at construction, and titles fall back to "..." when missing.
 */
package ru.dorrotec.vzljotmonitor.project_viewer;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;

public class TabFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private Context ctx;
    private ProjectScreenFragment[] fragment_array;
    private ArrayList<String> title_array;

    public TabFragmentPagerAdapter(FragmentManager fm, Context ctx, int n, ArrayList<String> title_array) {
        super(fm);
        this.ctx = ctx;
        this.title_array = title_array;

        // Slots start null and are filled lazily by getItem.
        fragment_array = new ProjectScreenFragment[n];
    }

    @Override
    public Fragment getItem(int position) {
        if (fragment_array[position] == null)
            fragment_array[position] = ProjectScreenFragment.newInstance(position, ctx);

        return fragment_array[position];
    }

    @Override
    public int getCount() {
        return fragment_array.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return ((title_array != null) && (position < title_array.size())) ? title_array.get(position) : "...";
    }

    public ProjectScreenFragment getCurrentFragment(int position) {
        // Returns null for a position past the end or a page that getItem has not created yet.
        return (position >= fragment_array.length) ? null : fragment_array[position];
    }
}
