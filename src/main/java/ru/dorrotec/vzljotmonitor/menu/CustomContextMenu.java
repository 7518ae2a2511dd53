/*
 * Static builders that fill a caller-supplied ContextMenu with the items for one kind of list
 * entry (register, group, archive, saved record, Bluetooth adapter, version, ASDV) and return that
 * same menu. Every item goes into group 0 with order 0 and is told apart only by one of the int
 * constants below, so whatever handles the selection must compare the chosen item's id against
 * these same constants. The methods share no state and can be called in any order or more than
 * once.
 */
package ru.dorrotec.vzljotmonitor.menu;

import android.app.Activity;
import android.view.ContextMenu;

public class CustomContextMenu extends Activity {

    /**
     * Item ids: only their distinctness matters, because a selected item is identified by id
     * alone; the numbering has gaps and is not ascending (17 is declared after 18), and any new
     * constant must avoid the values already taken.
     */
    public static final int READ_REGISTER = 0;
    public static final int READ_REGISTERS = 1;

    public static final int CHANGE_REGISTER_VALUE = 2;
    public static final int MODIFY_REGISTER = 3;

    public static final int SAVE_INDEX_ARCHIVE = 4;
    public static final int SAVE_TIME_ARCHIVE = 5;
    public static final int READ_INDEX_ARCHIVE = 6;

    public static final int READ_TIME_ARCHIVE = 7;

    public static final int SET_FIRST_RECORD = 8;
    public static final int SET_RECORD_COUNT = 9;

    public static final int EXPORT_ARCHIVE = 11;

    public static final int SHOW_ARCHIVE = 12;
    public static final int READ_VERSION = 18;
    public static final int SHOW_RECORD_LIST = 17;
    public static final int READ_GROUP = 19;
    public static final int SHOW_RECORD = 20;
    public static final int DISCARD = 22;
    public static final int SEND = 23;
    public static final int OPTIONS = 24;
    public static final int SET_DATE_TIME_INTERVAL = 25;

    public static final int READ_ASDV = 27;
    public static final int SET_ASDV_DATE_TIME = 28;


    /**
     * All items share order 0, so the order of the add calls here and in every builder below
     * decides the on-screen order.
     */
    public static ContextMenu inputRegisterContextMenu(ContextMenu contextMenu) {

        contextMenu.add(0, READ_REGISTER, 0, "Прочитать");

        return contextMenu;
    }

    public static ContextMenu holdingRegisterContextMenu(ContextMenu contextMenu) {

        contextMenu.add(0, READ_REGISTER, 0, "Прочитать");

        contextMenu.add(0, MODIFY_REGISTER, 0, "Изменить");

        return contextMenu;
    }

    public static ContextMenu groupContextMenu(ContextMenu contextMenu) {

        contextMenu.add(0, READ_GROUP, 0, "Прочитать всё");
        return contextMenu;
    }

    public static ContextMenu indexArchiveContextMenu(ContextMenu contextMenu) {

        contextMenu.add(0, READ_INDEX_ARCHIVE, 0, "Прочитать");
        // The read-settings entry is reported under SET_FIRST_RECORD, so that id, not
        // SET_RECORD_COUNT, is what a selection handler receives for it.
        contextMenu.add(0, SET_FIRST_RECORD, 0, "Параметры чтения");

        return contextMenu;
    }

    /**
     * Same two items as indexArchiveContextMenu plus SHOW_ARCHIVE; the hourly and daily
     * time-archive builders below follow the same base and Complete pairing.
     */
    public static ContextMenu indexArchiveCompleteContextMenu(ContextMenu contextMenu) {

        contextMenu.add(0, READ_INDEX_ARCHIVE, 0, "Прочитать");
        contextMenu.add(0, SET_FIRST_RECORD, 0, "Параметры чтения");
        contextMenu.add(0, SHOW_ARCHIVE, 0, "Просмотр");

        return contextMenu;
    }

    public static ContextMenu timeHourArchiveContextMenu(ContextMenu contextMenu) {

        contextMenu.add(0, READ_TIME_ARCHIVE, 0, "Прочитать");
        contextMenu.add(0, SET_DATE_TIME_INTERVAL, 0, "Установка времени");

        return contextMenu;
    }

    public static ContextMenu timeHourArchiveCompleteContextMenu(ContextMenu contextMenu) {

        contextMenu.add(0, READ_TIME_ARCHIVE, 0, "Прочитать");
        contextMenu.add(0, SET_DATE_TIME_INTERVAL, 0, "Установка времени");
        contextMenu.add(0, SHOW_ARCHIVE, 0, "Просмотр");

        return contextMenu;
    }

    /**
     * Differs from the hourly builder only in the label of the SET_DATE_TIME_INTERVAL entry (date
     * rather than time); the id is shared, so one handler serves both.
     */
    public static ContextMenu timeDayArchiveContextMenu(ContextMenu contextMenu) {

        contextMenu.add(0, READ_TIME_ARCHIVE, 0, "Прочитать");
        contextMenu.add(0, SET_DATE_TIME_INTERVAL, 0, "Установка даты");

        return contextMenu;
    }

    public static ContextMenu timeDayArchiveCompleteContextMenu(ContextMenu contextMenu) {

        contextMenu.add(0, READ_TIME_ARCHIVE, 0, "Прочитать");
        contextMenu.add(0, SET_DATE_TIME_INTERVAL, 0, "Установка даты");
        contextMenu.add(0, SHOW_ARCHIVE, 0, "Просмотр");

        return contextMenu;
    }

    public static ContextMenu archRecordListContextMenu(ContextMenu contextMenu) {

        contextMenu.add(0, SHOW_RECORD, 0, "Открыть");
        contextMenu.add(0, DISCARD, 0, "Удалить");
        contextMenu.add(0, SEND, 0, "Отправить");

        return contextMenu;
    }

    /**
     * Like archRecordListContextMenu without SHOW_RECORD, so an ASDV record can be deleted or sent
     * but not opened from this menu.
     */
    public static ContextMenu asdvRecordListContextMenu(ContextMenu contextMenu) {

        contextMenu.add(0, DISCARD, 0, "Удалить");
        contextMenu.add(0, SEND, 0, "Отправить");

        return contextMenu;
    }


    public static ContextMenu bluetoothAdapterContextMenu(ContextMenu contextMenu) {

        contextMenu.add(0, OPTIONS, 0, "Настройки связи");

        contextMenu.add(0, DISCARD, 0, "Удалить");

        return contextMenu;
    }

    /**
     * Adds exactly the same items as bluetoothAdapterContextMenu, so the connected state does not
     * change what the user sees.
     */
    public static ContextMenu bluetoothAdapterConnectedContextMenu(ContextMenu contextMenu) {
        contextMenu.add(0, OPTIONS, 0, "Настройки связи");

        contextMenu.add(0, DISCARD, 0, "Удалить");

        return contextMenu;
    }

    public static ContextMenu versionContextMenu(ContextMenu contextMenu) {

        contextMenu.add(0, READ_VERSION, 0, "Прочитать");

        return contextMenu;
    }


    public static ContextMenu asdvContextMenu(ContextMenu contextMenu) {

        contextMenu.add(0, READ_ASDV, 0, "Прочитать");


        contextMenu.add(0, SET_ASDV_DATE_TIME, 0, "Установка времени");

        return contextMenu;
    }
}
