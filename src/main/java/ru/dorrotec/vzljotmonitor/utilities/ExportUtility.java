/*
 * Finds folders under the app's external files directory and shares saved files with other apps
 * through content URIs from FileProvider. Both sendFile variants turn paths into URIs with getUri
 * and hand a send intent to startChooser, which adds the MIME type and the read grant.
 */
package ru.dorrotec.vzljotmonitor.utilities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import ru.dorrotec.vzljotmonitor.monitor.DataListRecord;

/**
 * Каталоги приложения и отправка сохранённых файлов другим приложениям.
 */
public class ExportUtility {

    /**
     * Must equal the authority of the FileProvider declared for the app, or getUriForFile cannot
     * resolve the file.
     */
    private static final String AUTHORITY = "ru.dorrotec.vzljotmonitor.fileprovider";

    // каталог внутри внешней папки приложения; "/a/b/" и "a/b" дают один и тот же путь
    public static String getSaveFilesDir(String dir) {
        return new File(App.app.getExternalFilesDir(null), dir).getPath();
    }

    // отправка одного файла записи
    public static void sendFile(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, getUri(activity, path));
        startChooser(activity, intent);
    }

    // отправка файлов всех отмеченных записей
    public static void sendFile(Activity activity, ArrayList<HashMap<String, Object>> rows, ArrayList<DataListRecord> records) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (HashMap<String, Object> row : rows) {
            for (DataListRecord record : records) {
                // Every row must hold an Integer under "record_id" or the unboxing cast throws; a
                // record that matches two rows is added twice.
                if (record.getID() == (int) row.get("record_id") && record.getCheckState() && !record.getFilePath().isEmpty()) {
                    uris.add(getUri(activity, record.getFilePath()));
                }
            }
        }
        // If no checked record has a file, no chooser opens at all.
        if (uris.isEmpty()) return;
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startChooser(activity, intent);
    }

    private static Uri getUri(Activity activity, String path) {
        return FileProvider.getUriForFile(activity, AUTHORITY, new File(path));
    }

    private static void startChooser(Activity activity, Intent intent) {
        intent.setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "Отправить"));
    }
}
