/*
 * Saves raw bytes as .asd files, exports rows of string arrays as semicolon-separated CSV in
 * windows-1251, keeps a list of Bluetooth devices in private storage by Java serialization, and
 * parses an XML asset into grouped maps. saveCSVFile writes the same rows twice: first into the
 * folder from ExportUtility.getSaveFilesDir, then into Download/Dorrotec/export/csv, through
 * MediaStore on Android Q and later or through a direct file path before Q. SaveBondedDevice and
 * ReadBondedDevice share the private file named by FILE_RECORDS. readFileFromAssets refills the
 * caller's list and passes the parsed groups to ProjectViewerActivity.setProjectArray.
 */
package ru.dorrotec.vzljotmonitor.files;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import ru.dorrotec.vzljotmonitor.monitor.Constants;
import ru.dorrotec.vzljotmonitor.monitor.DorrotecBluetoothDevice;
import ru.dorrotec.vzljotmonitor.parsers.ParserXML;
import ru.dorrotec.vzljotmonitor.project_viewer.ProjectViewerActivity;
import ru.dorrotec.vzljotmonitor.utilities.App;
import ru.dorrotec.vzljotmonitor.utilities.ExportUtility;

public class Files {
    /**
     * Tag for the debug logs written while the pre-Q export folder is prepared.
     */
    private static final String TAG = "myTag";
    /**
     * Appended to the Download folder, giving Download/Dorrotec/export/csv. The leading slash joins
     * it to DIRECTORY_DOWNLOADS.
     */
    private static final String EXTERNAL_CSV_PATH = "/Dorrotec/export/csv";
    private static ArrayList<HashMap<String, Object>> project = null;

    /**
     * Both the save and read methods open this name, so the device list only round-trips while
     * they agree on it.
     */
    private static String FILE_RECORDS = "connected_devices";




    /**
     * Returns null when external storage is not mounted; otherwise writes the content into the
     * app's asdv folder as filename.asd, replacing any existing one, and returns the file's path.
     */
    public static String saveAsdFile(String filename, Context ctx, byte[] data) throws IOException{
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        File fileName = new File(ExportUtility.getSaveFilesDir(Constants.ASDPATH), filename + ".asd");

        // Either branch leaves an empty file at the path before the stream opens.
        if (!fileName.exists()) {
            fileName.createNewFile(); // создать файл
        } else {
            fileName.delete();
            fileName.createNewFile();
        }

        // записали на SD-карту
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fileName);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            // Only the message text of the caught exception is carried over; it is not attached as
            // the cause.
            throw new IOException("Не удалось записать массив в файл: " + e.getMessage());
        }
        return fileName.getPath();
    }

    /**
     * Returns the folder of the first copy, not the file path. When storage is not mounted it
     * returns this relative string and writes nothing; Export.exportToCsv hands the result on to
     * its caller unchanged.
     */
    public static String saveCSVFile(String filename, Context ctx, ArrayList<String[]> data) throws IOException{
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return "/Dorrotec/Dorrotec monitor/export/";
        }
        String myDir = ExportUtility.getSaveFilesDir("/Dorrotec/Dorrotec monitor/export/");
        File fileName = new File(myDir, filename + ".csv");

        if (!fileName.exists()) {
            fileName.createNewFile(); // создать файл
            // The media scanner is asked to index the file so it shows up for other apps; the
            // callback only logs the scanned path and its URI.
            MediaScannerConnection.scanFile(ctx,
                    new String[]{fileName.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    }
            );
        } else {
            fileName.delete();
            fileName.createNewFile();
            MediaScannerConnection.scanFile(ctx,
                    new String[]{fileName.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    }
            );
        }

        // записали на SD-карту
        FileOutputStream fos = new FileOutputStream(fileName);
        try {
            // saveFile closes the stream it is given, so fos is not closed here.
            saveFile(fos, data);
        } catch (IOException e) {
            throw new IOException("Не удалось записать массив в файл: " + e.getMessage());
        }


        // Second copy of the same rows. Android 10 (Q) and later go through MediaStore, and
        // earlier versions write into the download folder directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // The display name is the same filename plus ".csv" used for the first copy.
            OutputStream outputStream = getOutputStreamByMediaStore(filename + ".csv");
            try {
                saveFile(outputStream, data);
            } catch (IOException e) {
                throw new IOException("Не удалось записать массив в файл: " + e.getMessage());
            }
        }
        else {
            // Joining "/download/" with "/Dorrotec/export/csv" gives a double slash, which File
            // normalizes. For the title "arch1" the file ends in
            // download/Dorrotec/export/csv/arch1.csv.
            File exportDir = new File(Environment.getExternalStorageDirectory() + "/download/" + EXTERNAL_CSV_PATH);
            if (!exportDir.exists()) {
                exportDir.mkdirs();
                Log.d(TAG, "File created!");
            }else {
                Log.d(TAG, "File exists!");
            }

            File csvFile = new File(exportDir, filename + ".csv");
            FileOutputStream csvStream = new FileOutputStream(csvFile);

            try {
                saveFile(csvStream, data);
                // The scan runs only after the rows are written, so the indexed file already has
                // its content.
                MediaScannerConnection.scanFile(ctx, new String[]{csvFile.getAbsolutePath()}, null, null);
            } catch (IOException e) {
                throw new IOException("Не удалось записать массив в файл: " + e.getMessage());
            }

        }
        return myDir;
    }

    /**
     * Each field is written followed by ';' and each row ends with a line feed (char 10). So the
     * row {"a","b"} becomes "a;b;\n", with a trailing separator, and a null field is written as
     * "null". Closing the writer also closes the stream passed in.
     */
    private static void saveFile(OutputStream outputStream, ArrayList<String[]> data) throws IOException {
        //второй аргумент (windows-1251, utf-8) - кодировка в которой будут записаны данные в файл
        Writer out = new BufferedWriter(new OutputStreamWriter(outputStream, "windows-1251"));

        for (int i = 0; i < data.size(); i++){
            String[] strings = data.get(i);
            for (int ii = 0; ii < strings.length; ii++){
                out.write(strings[ii] + ";");
            }
            out.write(10);
        }
        out.close();
    }


    /**
     * Inserts a Downloads entry with the given display name, the text/csv type and the relative
     * path Download/Dorrotec/export/csv, then opens a stream to it. A null URI from insert makes
     * requireNonNull throw NullPointerException. A FileNotFoundException is printed, and null is
     * returned.
     */
    private static OutputStream getOutputStreamByMediaStore(String displayName)
    {
        ContentResolver contentResolver = App.app.getApplicationContext().getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "text/csv");
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + EXTERNAL_CSV_PATH);

        Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        OutputStream outputStream = null;
        try {
            outputStream = contentResolver.openOutputStream(Objects.requireNonNull(uri));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return outputStream;
    }



    /**
     * Writes the whole list as one object into the private file; MODE_PRIVATE without append
     * replaces the earlier list. writeObject needs every element to be Serializable. Any exception
     * is reported only by a long toast.
     */
    public static void SaveBondedDevice(Context context, ArrayList<DorrotecBluetoothDevice> bondedDevices) {
        FileOutputStream fos;
        ObjectOutputStream oos;
        try {
            fos = context.openFileOutput(FILE_RECORDS, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(bondedDevices);
            oos.close();
        } catch (Exception e) {
            Toast.makeText(context, "Ошибка при записи списка найденных устройств", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Any failure, such as a missing file on first run or a stream that cannot be deserialized,
     * yields a new empty list instead of an exception.
     */
    public static ArrayList<DorrotecBluetoothDevice> ReadBondedDevice(Context context) {
        ArrayList<DorrotecBluetoothDevice> bondedDevices;
        FileInputStream fis;
        ObjectInputStream ois;
        try {
            fis = context.openFileInput(FILE_RECORDS);
            ois = new ObjectInputStream(fis);
            bondedDevices =  (ArrayList<DorrotecBluetoothDevice>) ois.readObject();
            ois.close();
        } catch (Exception e) {
            bondedDevices = new ArrayList<>();
        }
        return bondedDevices;
    }

    /**
     * Parses the asset with the ParserXML SAX handler and returns its result groups. Returns null
     * if the asset cannot be opened or parsing throws SAXException, and in that case allObjects
     * keeps its old contents. Errors from creating the factory or the parser propagate to the
     * caller.
     */
    public static ArrayList<HashMap<String, Object>> readFileFromAssets(String filename, Context ctx, ArrayList<Object> allObjects) throws ParserConfigurationException, SAXException {
        ArrayList<HashMap<String, Object>> result = null;

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            ParserXML parserXML = new ParserXML();

            InputStream inputStream = ctx.getAssets().open(filename);
            // парсинг
            try {
                parser.parse(inputStream, parserXML);
                result = parserXML.getResultGroups();

                // Clearing first means the list holds only the objects from this parse, not from
                // earlier ones.
                allObjects.clear();
                allObjects.addAll(parserXML.getAllObjects());

                //отправляем полученную структуру на массив в ProjectViewerActivity
                ProjectViewerActivity.setProjectArray(result);

            } catch (SAXException e) {
                Log.e("ERROR", "SAXException: " + e.getMessage());
            }
            inputStream.close();

        } catch (FileNotFoundException e) {
            Log.e("ERROR", "FileNotFoundException: " + e.getMessage());
        } catch (IOException e) {
            Log.e("ERROR", "IOException: " + e.getMessage());
        }

        return result;
    }
}
