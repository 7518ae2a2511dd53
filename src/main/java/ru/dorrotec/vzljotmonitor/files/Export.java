package ru.dorrotec.vzljotmonitor.files;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import ru.dorrotec.vzljotmonitor.monitor.DataListRecord;
import ru.dorrotec.vzljotmonitor.utilities.ArchiveHelper;
import ru.dorrotec.vzljotmonitor.utilities.Utility;

/**
 * Turns every record of a DataListRecord archive into one CSV row under a header of field
 * captions, then saves it through Files.saveCSVFile and returns the folder that call reports.
 */
public class Export {
    //MARK: - Экспорт в excell
    public static String exportToCsv(DataListRecord dataListRecord, Context ctx, String title){

        //объявляем коллекцию строк для записи в файл
        ArrayList<String[]> dataArrayList = new ArrayList<>();

        //получаем информационный массив о полях архива,
        ArrayList<HashMap<String, Object>> recordFieldsArrayData = dataListRecord.getArchiveFields();
        //получаем кол-во записей в архиве
        int recordCount = dataListRecord.getRecordCount();
        //получаем тип архива
        dataListRecord.getArchiveType();
        //общий размер архива
        int recordTotalSize = dataListRecord.getTotalBytes();
        //получаем byte[] массив с данными
        byte[] data = dataListRecord.getByteArray();

        //создаем заголовок
        int archFieldDataSize = recordFieldsArrayData.size();
        // One cell per archive field. A null field map leaves a null caption, which saveFile
        // writes as the text "null".
        String[] header = new String[archFieldDataSize];
        //заполняем заголовок
        for (int i = 0; i < archFieldDataSize; i++){
            HashMap<String, Object> arch = recordFieldsArrayData.get(i);
            if (arch != null){
                header[i] = (String) arch.get("archfieldcaption");
            }
        }
        //записываем заголовок в массив коллекции dataArrayList
        dataArrayList.add(header);

        // Set only by list-format fields and never reset, so later fields and records pass the
        // last list seen (or null).
        ArrayList<String> arrayList = null;

        int offset;

        //перебираем все записи из архива
        for (int i = 0; i < recordCount; i++) {
            // Offsets are counted per record in field units. Length, offset and record size are
            // all passed doubled, e.g. a 4-byte field at offset 6 becomes length 8 at start 12.
            offset = 0;
            int previuosIndex = -1;
            String[] dataValueArray = new String[archFieldDataSize];

            //перебираем все заголовки полей
            int ii = 0; while (ii < recordFieldsArrayData.size()){
                HashMap<String, Object> arch = recordFieldsArrayData.get(ii);
                // A null field map ends the row early; its remaining cells stay null.
                if (arch == null) break;

                int numberofbytes = (int) arch.get("archfieldnumberofbytes"); //длина в байтах
                int format = (int) arch.get("archfieldformat"); //тип формата
                int type = (int) arch.get("archfieldtype"); //тип числа
                int archfieldindex = (int) arch.get("archfieldindex"); //номер (если равен предыдущему, значит работаем с одной ячейкой таблицы
                String handler = (String) arch.get("archfieldhandler"); //имя обработчика
                String name = (String) arch.get("archfielduser"); //описываемое поле

                if (format == 4) //если формат этого поля == списку
                    arrayList = (ArrayList<String>) arch.get("archfieldlist");

                byte[] dataArray = ArchiveHelper.getByteArray((numberofbytes * 2), offset * 2, recordTotalSize * 2, i, data);

                //записываем расшифрованные данные поля в dataString
                String dataString = ArchiveHelper.getStringData(Utility.getByteArray(dataArray), format, type, name, handler, arrayList);
                //записываем в массив данных массив строк с отформатированными значениями
                dataValueArray[ii] = dataString;
                ii++;

                // Fields sharing archfieldindex read the same bytes. For indices 0,0,1 with sizes
                // 2,2,4, both index-0 fields read at offset 0 and the third reads at offset 2. The
                // step is the size of the last field in the group.
                previuosIndex = archfieldindex;
                if (ii < recordFieldsArrayData.size()){
                    HashMap<String, Object> arch1 = recordFieldsArrayData.get(ii);
                    if (arch1 != null) archfieldindex = (int) arch1.get("archfieldindex"); //номер
                }
                if (previuosIndex != archfieldindex) offset += numberofbytes; //если следующее поле в той же ячейке, смещение не сдвигаем
            }

            // The row is dropped when ArchiveHelper.recordIsMissing is set after its fields are
            // decoded.
            if(!ArchiveHelper.recordIsMissing) dataArrayList.add(dataValueArray);
        }


        String saveFilesDir;
        try {
            saveFilesDir = Files.saveCSVFile(title, ctx, dataArrayList);
        } catch (IOException e) {
            e.printStackTrace();
            // On a save failure the caller gets "..." instead of a folder.
            saveFilesDir = "...";
        }
        return saveFilesDir;
    }
}
