/*
 * Builds and drives the options menu shared by the app's activities: onCreateOptionsMenu adds
 * connection, project, saved-data, about and exit entries; onPrepareOptionsMenu then hides entries
 * that lead to the activity already on screen and colours the Bluetooth icon by connection state;
 * onOptionsItemSelected maps the chosen id to an activity launch, the about dialog or exit.
 * Project entries get ids counted up from PROJECT_ITEM, and the default branch of the selection
 * switch maps them back to project records. The last about dialog shown is kept in a static field
 * for other code to reach.
 */
package ru.dorrotec.vzljotmonitor.menu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import ru.dorrotec.vzljotmonitor.R;
import ru.dorrotec.vzljotmonitor.activities.ConnectToDeviceActivity;
import ru.dorrotec.vzljotmonitor.activities.MainViewActivity;
import ru.dorrotec.vzljotmonitor.activities.SavedArchivesActivity;
import ru.dorrotec.vzljotmonitor.monitor.BluetoothConnection;
import ru.dorrotec.vzljotmonitor.project_viewer.ProjectViewerActivity;
import ru.dorrotec.vzljotmonitor.services.BluetoothConnectionService;
import ru.dorrotec.vzljotmonitor.services.BluetoothTaskService;
import ru.dorrotec.vzljotmonitor.utilities.HashHelper;

public class MainMenu {

    public static final int MENU = 0;
    public static final int ABOUT_ITEM = 1;
    public static final int MENU_ITEM_CONNECTION = 2;
    public static final int MENU_ITEM_PROJECTS = 3;
    public static final int MENU_ITEM_SAVED_DATA = 4;
    /**
     * Project entries take ids PROJECT_ITEM + n, above the fixed ids 1 to 4; for example the third
     * project (n = 2) gets 130. EXIT_ITEM sits far above, so the two ranges meet only with tens of
     * thousands of projects.
     */
    public static final int PROJECT_ITEM = 128;
    public static final int EXIT_ITEM = 65000;

    private static ArrayList<String> project_folder_array;

    /**
     * Set each time showAboutDialog runs and null before the first call; getAboutDialog returns
     * whichever dialog was shown last.
     */
    private static AlertDialog about_dialog;

    public static AlertDialog getAboutDialog() {
        return about_dialog;
    }

    public static boolean onCreateOptionsMenu(Activity parentActivity, Menu menu) {

        ArrayList<HashMap<String, Object>> menuList = MainViewActivity.getProjectListArrayNoWait();

        menu.addSubMenu(MENU, MENU_ITEM_CONNECTION, 0, R.string.connection);

        if(menuList != null && menuList.size() > 0) {

            // In full mode every project gets its own entry under a Projects submenu; otherwise
            // only the first project is offered, as a single entry whose caption is prefixed with
            // the R.string.project text.
            if(MainViewActivity.isFull()) {

                SubMenu in_menu = menu.addSubMenu(MENU, MENU_ITEM_PROJECTS, 0, R.string.projects);

                for (int i = 0; i < menuList.size(); i++) {

                    // The id comes from the list index, while the default branch of
                    // onOptionsItemSelected matches on each record's "id" value plus PROJECT_ITEM,
                    // so a click opens the record whose "id" equals this entry's index.
                    in_menu.addSubMenu(MENU, PROJECT_ITEM + i, 0, (String) menuList.get(i).get("caption"));

                }
            }
            else {

                String current_project = (String) menuList.get(0).get("caption");

                // This single entry uses PROJECT_ITEM itself, which is the id onPrepareOptionsMenu
                // looks up to decide its visibility.
                menu.addSubMenu(MENU, PROJECT_ITEM, 0, (parentActivity.getResources().getString(R.string.project) + " " + current_project));

            }
        }


        menu.addSubMenu(MENU, MENU_ITEM_SAVED_DATA, 0, R.string.saved_data);

        menu.addSubMenu(MENU, ABOUT_ITEM, 0, R.string.about);

        menu.addSubMenu(MENU, EXIT_ITEM, 0, R.string.exit);

        return true;
    }

    /**
     * Returns one new map per input record, in the same order, each carrying the shared title and
     * that record's caption as subtitle; an empty input gives an empty list.
     */
    public static ArrayList<HashMap<String, Object>> getNavigationList(ArrayList<HashMap<String, Object>> arrayList, String title) {

        ArrayList<HashMap<String, Object>> menuList = new ArrayList<>();

        for(HashMap<String, Object> obj : arrayList) {

            HashMap<String, Object> map = new HashMap<>();
            map.put("title", title);
            map.put("subtitle", obj.get("caption"));

            menuList.add(map);

        }

        return menuList;
    }

    /**
     * Always returns true, also for ids that match nothing, so the event is reported as handled in
     * every case.
     */
    public static boolean onOptionsItemSelected(Activity parentActivity, MenuItem item) {

        int itemId = item.getItemId();
        switch (itemId) {

            case android.R.id.home:
                parentActivity.onBackPressed();
                break;

            case ABOUT_ITEM:

                showAboutDialog(parentActivity);
                break;

            case MENU_ITEM_CONNECTION:

                parentActivity.startActivityForResult(new Intent(parentActivity, ConnectToDeviceActivity.class), 0);

                break;

            case MENU_ITEM_SAVED_DATA:

                parentActivity.startActivityForResult(new Intent(parentActivity, SavedArchivesActivity.class), 0);

                break;

            // Closes the link first and updates the disconnect button, then finishes this activity
            // and brings up the home screen in a new task, which sends the app to the background.
            case EXIT_ITEM:
                disconnect();
                setDisconnectButton();

                parentActivity.finish();


                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                parentActivity.startActivity(intent);

                break;

            default:

                // Checks every project record and launches the viewer for each one whose id
                // matches. Inside ProjectViewerActivity the current viewer is finished first, so
                // switching projects replaces the viewer instead of stacking a second one.
                for(int i = 0; i < MainViewActivity.getProjectListArray().size(); i++) {

                    HashMap<String, Object> map = MainViewActivity.getProjectListArray().get(i);

                    if(((Integer) map.get("id")) + PROJECT_ITEM == item.getItemId()) {

                        String project_path = (String) map.get("path");

                        Intent open_project = new Intent(parentActivity, ProjectViewerActivity.class);

                        open_project.putExtra("PROJECT_CAPTION", (String)map.get("caption"));

                        open_project.putExtra("textToSend", project_path);

                        if(parentActivity instanceof ProjectViewerActivity)
                            parentActivity.finish();

                        parentActivity.startActivityForResult(open_project, 0);

                    }
                }

                break;
        }

        return true;
    }

    /**
     * The message reads app name, version name, a blank line, the company string and the current
     * year, e.g. "Name\n1.0\n\nCompany\n2024"-style text built line by line below.
     */
    public static void showAboutDialog(Activity a) {

        AlertDialog.Builder title = new AlertDialog.Builder(a);

        LayoutInflater inflater = a.getLayoutInflater();
        LinearLayout custom_title = (LinearLayout) inflater.inflate(R.layout.custom_dialog_title, null);

        title.setCustomTitle(custom_title);

        TextView title_text = custom_title.findViewById(R.id.title);
        title_text.setText(a.getString(R.string.about_program));

        title.setNeutralButton(a.getString(R.string.close), null);

        String version = MainViewActivity.getAppName(a) + "\n" +  MainViewActivity.getVersionName(a);

        version += "\n\n" +  a.getString(R.string.zao_dorrotec);

        int year = Calendar.getInstance().get(Calendar.YEAR);

        version += "\n" + String.valueOf(year);

        title.setMessage(version);

        about_dialog = title.show();

        // The message TextView exists only after show(), so centring has to follow the show call.
        TextView tv = about_dialog.findViewById(android.R.id.message);

        tv.setGravity(Gravity.CENTER);
    }


    public static boolean onPrepareOptionsMenu(Activity parent_activity, Menu menu) {

        BluetoothConnection c = BluetoothConnectionService.getConnection();

        MenuItem connection_item = menu.findItem(MENU_ITEM_CONNECTION);

        if(connection_item != null) {

            // Compares exact classes, so only ConnectToDeviceActivity itself hides the entry; the
            // icon is blue only when a connection exists and reports connected.
            connection_item.setVisible(parent_activity.getClass() != ConnectToDeviceActivity.class);

            connection_item.setIcon((c != null && c.isConnected()) ? R.drawable.bluetooth_blue : R.drawable.bluetooth_dark);
        }

        MenuItem saved_item = menu.findItem(MENU_ITEM_SAVED_DATA);

        if(saved_item != null) {

            saved_item.setVisible(parent_activity.getClass() != SavedArchivesActivity.class);
        }

        MenuItem project_item = menu.findItem(PROJECT_ITEM);

        if(project_item != null) {

            // Hidden only inside a project viewer in single-project mode, where the one entry
            // would reopen the project already shown.
            project_item.setVisible(!(parent_activity instanceof ProjectViewerActivity) || MainViewActivity.isFull());
        }

        return true;
    }


    /**
     * Closes the link only when it is connected and HashHelper knows its connection id; an
     * IOException is printed and swallowed, so the exit sequence continues either way.
     */
    private static void disconnect() {

        BluetoothConnection connection = BluetoothConnectionService.getConnection();

        if(connection != null && connection.isConnected()) {

            if(HashHelper.getDeviceByID(connection.getConnectionID()) != null) {

                try {

                    connection.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

/**
 * Shows the static disconnect button while connected; when not connected it hides it only if
 * BluetoothTaskService.wasConnected is set, and otherwise leaves its visibility unchanged.
 */
public static void setDisconnectButton(){

    BluetoothConnection c = BluetoothConnectionService.getConnection();
    if (c != null && c.isConnected()) {
        ConnectToDeviceActivity.disconnectButton.setVisibility(View.VISIBLE);
    } else if (BluetoothTaskService.wasConnected) {
        ConnectToDeviceActivity.disconnectButton.setVisibility(View.INVISIBLE);
    }

}
}
