/*
 * Base class for Robolectric tests of the app: before each test setUpHost fills the registers of a
 * MeterStandIn and builds a HostStandIn around it, and after each test tearDownHost releases it.
 * The helpers walk the UI as a user would, from launchMain through openDeviceScreen to connect,
 * which ends on the ProjectViewerActivity. After that, page, rowOf, row, value, tap and menu find
 * list rows by caption and act on them. Each helper waits on the host until the expected screen or
 * data appears, so a test can simply run its steps in order.
 */
package ru.dorrotec.vzljotmonitor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import ru.dorrotec.vzljotmonitor.activities.ConnectToDeviceActivity;
import ru.dorrotec.vzljotmonitor.activities.MainViewActivity;
import ru.dorrotec.vzljotmonitor.project_viewer.ProjectViewerActivity;
import standins.HostStandIn;
import standins.MeterStandIn;

/** The app on the Robolectric host with the stand-in ТСРВ-024М meter behind a paired adapter. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String MAC = "00:11:22:33:44:55";
    HostStandIn host;
    MeterStandIn meter;

    @Before
    public void setUpHost() throws Exception {
        // These are the register values the app reads after connecting; ArchivesTest expects the
        // float at 300001 and the 32-bit value at 432775 to come back as archive data and as the
        // serial number.
        meter = new MeterStandIn(MAC, "DORROTEC", "ТСРВ-024М");
        meter.setFloat(300001, 21.5f);
        meter.setInt32(300003, 12345);
        meter.setRegister(300005, 0);
        meter.setRegister(300006, 0);
        meter.setRegister(300007, 1);
        meter.setRegister(300008, -3);
        meter.setRegister(400010, 7);
        meter.setRegister(400011, 0);
        meter.setInt32(400012, 0);
        meter.setRegister(400014, 200);
        meter.setRegister(400015, 0);
        meter.setInt32(432775, 987654);
        meter.setInt32(432777, 0);
        host = new HostStandIn(meter, true);
    }

    @After
    public void tearDownHost() throws Exception {
        host.tearDown();
    }

    MainViewActivity launchMain() {
        MainViewActivity main = host.launch(MainViewActivity.class, null);
        // Polls until the project list has entries, so callers get the screen only once it is
        // filled.
        host.waitUntil(() -> !MainViewActivity.getProjectListArrayNoWait().isEmpty());
        return main;
    }

    ConnectToDeviceActivity openDeviceScreen() {
        launchMain().findViewById(R.id.btn_search).performClick();
        host.waitUntil(() -> host.top() instanceof ConnectToDeviceActivity);
        return (ConnectToDeviceActivity) host.top();
    }

    static int rowOf(ListView list, String caption) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh with no recycled view, so the search does not depend on the
            // list having been laid out.
            View row = list.getAdapter().getView(i, null, list);
            TextView tv = row.findViewById(row.findViewById(R.id.caption) != null ? R.id.caption : R.id.lblArchName);
            // A caption matches either exactly or as the start of "caption, …", so "DORROTEC" also
            // finds a row that reads "DORROTEC, …". The first match wins, and no match fails the
            // test.
            if (tv != null && (tv.getText().toString().equals(caption) || tv.getText().toString().startsWith(caption + ","))) return i;
        }
        throw new AssertionError("no row " + caption);
    }

    /** Connects to the meter from the device screen; the project viewer opens for it. */
    ProjectViewerActivity connect() {
        ConnectToDeviceActivity screen = openDeviceScreen();
        ListView devices = screen.findViewById(R.id.lvDevices);
        int row = rowOf(devices, "DORROTEC");
        devices.performItemClick(devices.getAdapter().getView(row, null, devices), row, row);
        host.waitUntil(() -> host.top() instanceof ProjectViewerActivity);
        return (ProjectViewerActivity) host.top();
    }

    /** The list of a project page, with that page selected. */
    ListView page(ProjectViewerActivity viewer, int n) {
        ViewPager pager = viewer.findViewById(R.id.pager);
        pager.setCurrentItem(n);
        // Idling lets the pager create the chosen page before the code looks for its list.
        host.idle();
        // The pager keeps neighbouring pages alive, so several lists can exist at once; the code
        // takes the list whose adapter is the same object stored for page n.
        ListView list = findList(pager, ProjectViewerActivity.getAdapterArray().get(n));
        if (list == null) throw new AssertionError("no page " + n);
        return list;
    }

    private static ListView findList(View view, Object adapter) {
        // Searches depth-first by adapter identity and returns null when no list in the tree uses
        // that adapter.
        if (view instanceof ListView && ((ListView) view).getAdapter() == adapter) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i), adapter);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View row(ListView list, String caption) {
        return list.getAdapter().getView(rowOf(list, caption), null, list);
    }

    static String value(ListView list, String caption) {
        return ((TextView) row(list, caption).findViewById(R.id.value)).getText().toString();
    }

    void tap(ListView list, String caption) {
        int row = rowOf(list, caption);
        // The row index is passed as both position and id, and idling runs whatever the click
        // posts.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        host.idle();
    }

    /** Long press on a row, then the context menu item. */
    void menu(Activity screen, ListView list, String caption, int item) {
        int row = rowOf(list, caption);
        // The test calls the long-click listener directly and then selects the item on the screen,
        // so no real context menu is ever shown.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        screen.onContextItemSelected(new RoboMenuItem(item));
        host.idle();
    }
}
