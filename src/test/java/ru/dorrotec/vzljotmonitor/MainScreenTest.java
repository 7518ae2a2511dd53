/*
 * Checks the start screen: its two buttons and their long-press hint, the screens they open, and
 * the options menu that lists projects, opens one without a device, shows the about text and exits
 * to the home screen. Menus are built and items chosen by calling onCreateOptionsMenu and
 * onOptionsItemSelected with Robolectric's fake menu classes, without showing a menu.
 */
package ru.dorrotec.vzljotmonitor;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import ru.dorrotec.vzljotmonitor.activities.ConnectToDeviceActivity;
import ru.dorrotec.vzljotmonitor.activities.MainViewActivity;
import ru.dorrotec.vzljotmonitor.activities.SavedArchivesActivity;
import ru.dorrotec.vzljotmonitor.project_viewer.ProjectViewerActivity;
import ru.dorrotec.vzljotmonitor.menu.MainMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    @Test
    public void startShowsButtonsAndProjects() {
        MainViewActivity main = launchMain();
        assertEquals("Поиск приборов", ((Button) main.findViewById(R.id.btn_search)).getText().toString());
        assertEquals("Сохраненные данные", ((Button) main.findViewById(R.id.btn_data)).getText().toString());
        // A RoboMenu lets the real menu-building code run without an action bar; the project entry
        // sits inside the projects submenu.
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        MenuItem project = menu.findItem(MainMenu.MENU_ITEM_PROJECTS).getSubMenu().findItem(MainMenu.PROJECT_ITEM);
        assertEquals("ТСРВ-024М", project.getTitle().toString());
    }

    @Test
    public void buttonsOpenScreensAndLongPressExplains() {
        MainViewActivity main = launchMain();
        main.findViewById(R.id.btn_search).performLongClick();
        assertEquals("Поиск приборов в зоне приема", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.btn_data).performClick();
        host.waitUntil(() -> host.top() instanceof SavedArchivesActivity);
        // The archives screen is finished so that main is back on top, as after pressing back,
        // before its other button is pressed.
        host.top().finish();
        main.findViewById(R.id.btn_search).performClick();
        host.waitUntil(() -> host.top() instanceof ConnectToDeviceActivity);
    }

    @Test
    public void menuOpensProjectOfflineShowsAboutAndExits() {
        MainViewActivity main = launchMain();
        main.onOptionsItemSelected(new RoboMenuItem(MainMenu.PROJECT_ITEM));
        host.waitUntil(() -> host.top() instanceof ProjectViewerActivity);
        // Opened without a device, the viewer still loads the project, with three entries in its
        // id array.
        assertEquals(3, ProjectViewerActivity.getIdArray().size());
        host.top().finish();
        // idle lets the host destroy the finished viewer and resume main before the next menu
        // item.
        host.idle();
        main.onOptionsItemSelected(new RoboMenuItem(MainMenu.ABOUT_ITEM));
        String about = shadowOf(MainMenu.getAboutDialog()).getMessage().toString();
        // Only the beginning of the about text is compared, and the whole text is passed as the
        // failure message.
        assertTrue(about, about.startsWith("Dorrotec monitor\n1.0\n\nЗАО «Дорротек»\n20"));
        main.onOptionsItemSelected(new RoboMenuItem(MainMenu.EXIT_ITEM));
        host.idle();
        assertTrue(main.isFinishing());
        // Exit starts the home screen, which no activity of the app handles, so the host records
        // it in otherActivities.
        assertTrue(host.otherActivities.get(0).hasCategory(Intent.CATEGORY_HOME));
    }
}
