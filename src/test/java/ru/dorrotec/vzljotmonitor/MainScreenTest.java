package ru.dorrotec.vzljotmonitor;

import android.view.MenuItem;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import ru.dorrotec.vzljotmonitor.activities.MainViewActivity;
import ru.dorrotec.vzljotmonitor.menu.MainMenu;

import static org.junit.Assert.assertEquals;

public class MainScreenTest extends AppTest {

    @Test
    public void startShowsButtonsAndProjects() {
        MainViewActivity main = launchMain();
        assertEquals("Поиск приборов", ((Button) main.findViewById(R.id.btn_search)).getText().toString());
        assertEquals("Сохраненные данные", ((Button) main.findViewById(R.id.btn_data)).getText().toString());
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        MenuItem project = menu.findItem(MainMenu.MENU_ITEM_PROJECTS).getSubMenu().findItem(MainMenu.PROJECT_ITEM);
        assertEquals("ТСРВ-024М", project.getTitle().toString());
    }
}
