/*
 * Shows one archive record as a list of caption/value rows. The raw bytes (mByteArray), register
 * layout (iStructure), field descriptions (mDataArray) and record size (iTotalBytes) are static
 * fields that must be set before the view is created. onCreateView takes the page index,
 * FillFields walks the field descriptions in order, getData cuts each field's bytes out of the raw
 * array and formats them by field format and type, and setItemType appends each row to the list
 * that CustomAdapter draws. The static bNoRecord flag carries a "record absent" result from a
 * timestamp field to every field decoded after it.
 */
package ru.dorrotec.vzljotmonitor.monitor;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import net.wimpi.modbus.util.ModbusUtil;

import ru.dorrotec.vzljotmonitor.R;
import ru.dorrotec.vzljotmonitor.activities.ViewPagerSampleActivity;
import ru.dorrotec.vzljotmonitor.utilities.Utility;

/// <summary>
/// Класс для заполнения экранной формы
/// </summary>
public class RecordFragment extends Fragment {
    private ListView lvArchives;           // Компонент ListView
    private CustomAdapter adapter;          // Адаптер для lvArchives
    /**
     * The only row type setItemType accepts; any other value adds nothing to the list.
     */
    private final int DATAFIELD = 2;
    private ArrayList<HashMap<String, Object>> itemType;
    /**
     * Index of the record shown; getData also uses it as the page number for the record's byte
     * offset.
     */
    private int page_id;

    /**
     * Sets the stride between records in mByteArray: each record takes iTotalBytes*2 + 4 bytes.
     */
    static int iTotalBytes;
    //запись отсутствует
    private static boolean bNoRecord = false;
    /**
     * All records in one array; getData skips indexes past its end, leaving those bytes zero.
     */
    static byte[] mByteArray;
    /**
     * Passed with a field index to Utility.getByteCount to get that field's register offset within
     * a record.
     */
    static int[] iStructure;
    private static int iArchiveType = 21;
    /**
     * Each map describes one field; list order is row order. Keys read include
     * archfieldnumberofbytes (registers, two bytes each), caption, format, type, index, handler,
     * user format and an optional string list.
     */
    private static ArrayList<HashMap<String, Object>> mDataArray;// описание полей архива


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(
                R.layout.show_archives, null);

        itemType = new ArrayList<>();// значения для адаптера
        // Read once here, so the fragment shows whatever page the activity reports at inflation
        // time.
        page_id = ViewPagerSampleActivity.getPageIndex();
        // The list is filled before the adapter is attached, and nothing later notifies the
        // adapter, so all rows must exist at this point.
        FindRecordByID(page_id, itemType);    // заполняем значения

        adapter = new CustomAdapter(getActivity().getApplicationContext(), itemType);
        lvArchives = rootView.findViewById(R.id.lvArchives);
        lvArchives.setAdapter(adapter);


        return rootView;
    }

    private void FindRecordByID(int iPageNumber,ArrayList<HashMap<String, Object>> itemType2) {

        FillFields(iPageNumber,itemType2); // Заполняем данные в полях

    }

    private void FillFields(int iPageNumber,ArrayList<HashMap<String, Object>> itemType2) {
        Log.e("myLogs", "FillFields: iPageNumber: " + iPageNumber);
        // количество байт в записи
        int iRecordPeriod = getByteInRecord();
        // смещение записи
        int iOffset = iRecordPeriod * iPageNumber;

        if (mDataArray != null) {
            Log.e("myLogs", "FillFields: mDataArray: " + mDataArray.size());
        } else {
            Log.e("myLogs", "FillFields: NULL");
        }

        ArrayList<String> aStringList = null;
        // Declared outside the loop, so a field without archfieldformat keeps the previous field's
        // format after the toast (0 for the first field).
        int iFieldFormat = 0;
        int iNumberOfBytes;
        String sCaption;
        int iFieldType;
        int iFieldIndex;
        String sHandler;
        String sFormat;
        for (int i = 0; i < mDataArray.size(); i++) {
            HashMap<String, Object> field = mDataArray.get(i);
            Log.e("myLogs", "FillFields: i: " + i);
            // Values are cast and unboxed, so each map must hold an Integer under this key; a
            // missing or differently typed value throws.
            iNumberOfBytes = (int) field.get("archfieldnumberofbytes");
            Log.e("myLogs", "FillFields: iNumberOfBytes: " + iNumberOfBytes);

            // Получаем название для поля
            sCaption = (String) field.get("archfieldcaption");
            Log.e("myLogs", "FillFields: sCaption: " + sCaption);
            // Получаем формат значения
            if (field.get("archfieldformat") != null) {
                iFieldFormat = (int) field.get("archfieldformat");
                Log.e("myLogs", "FillFields: iFieldFormat: " + iFieldFormat);
            } else
                Toast.makeText(getActivity().getApplicationContext(), "Ошибка: не удалось получить формат архивного поля", Toast.LENGTH_LONG).show();

            // Получаем тип
            iFieldType = (int) field.get("archfieldtype");
            Log.e("myLogs", "FillFields: iFieldType: " + iFieldType);

            // Получаем индекс поля
            iFieldIndex = (int) field.get("archfieldindex");
            Log.e("myLogs", "FillFields: iFieldIndex: " + iFieldIndex);

            // Получаем обработчик
            sHandler = (String) field.get("archfieldhandler");
            Log.e("myLogs", "FillFields: sHandler: " + sHandler);

            // Получаем формат
            sFormat = (String) field.get("archfielduser");
            Log.e("myLogs", "FillFields: sFormat: " + sFormat);

            if (iFieldFormat == 4) {
                // Read only for format 4; for other formats the list from an earlier field stays
                // in the variable but getData ignores it.
                aStringList = (ArrayList<String>) field.get("archfieldlist");
            }


            String sData;

            // Получаем данные поля
            Log.e("myLogs", "sData = getData(");
            // Besides its arguments, getData reads the static byte array, structure and record
            // size and updates the static bNoRecord flag.
            sData = getData(iNumberOfBytes, iFieldIndex, iPageNumber, iFieldFormat, iFieldType, iOffset, sHandler, sFormat, aStringList);
            Log.e("myLogs", "sData = getData comp");
            Log.e("myLogs", "setItemType: ");
            // Rows are added in field order, so the list matches mDataArray.
            setItemType(DATAFIELD, sCaption, sData,itemType2);
            Log.e("myLogs", "setItemType: succ");

            // рассчитываем смещение относительно начала
            iOffset = iOffset + (iNumberOfBytes * 2);
        }
    }

    private void setItemType(int iType, String sCaption, String sData, ArrayList<HashMap<String, Object>> itemType2) {
        if (iType == DATAFIELD) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("archtype", "DATAFIELD");
            map.put("archfieldcaption", sCaption);
            map.put("archfielddata", sData);
            itemType2.add(map);
        }
    }

    /**
     * Получаем данные из сырого массива
     * @param iNumberOfBytes количество считываемых байт
     * @param iFieldIndex индекс регистра
     * @param iPageNumber номер страницы
     * @param iFieldFormat формат поля
     * @param iFieldType тип поля
     * @param iOffset смещение
     * @return возвращает преобразованные данные в строковом представлении
     */
    public static String getData(int iNumberOfBytes, int iFieldIndex, int iPageNumber, int iFieldFormat, int iFieldType, int iOffset, String sHandler, String sFormat, ArrayList<String> aStringList) {

        int iByteCount;
        byte[] bData;
        int iIndex;

        Log.d("myLogs", "iNumberOfBytes: " + iNumberOfBytes + " iPageNumber: " + iPageNumber + " iArchiveType: " + iArchiveType + " iStructure: " + iStructure.length);
        // Register offset of this field inside a record; doubled below to get its byte offset.
        iByteCount = Utility.getByteCount(iStructure, iFieldIndex);

        Log.d("myLogs", "iByteCount: " + iByteCount + " mByteArray: " + mByteArray.length);
        // формируем массив байт для текущей записи
        bData = new byte[iNumberOfBytes * 2];

        // Copies iNumberOfBytes*2 bytes from the field's place in the record. Example: iTotalBytes
        // 10, page 2, iByteCount 3, iNumberOfBytes 2 gives base (20+4)*2 = 48; i runs 6..9,
        // reading indexes 54..57 into bData[0..3].
        for (int i = (iByteCount * 2); i < (iByteCount * 2 + bData.length); i++) {
            iIndex = ((iTotalBytes * 2) + 2 * 2) * iPageNumber + i;

            Log.d("myLogs", "iIndex: " + iIndex + " i: " + i + " iByteCount: " + iByteCount + " iTotalBytes: " + iTotalBytes + " iNumberOfBytes: " + iNumberOfBytes);
            // Bytes past the end of the array stay zero, so a short array yields zeros instead of
            // an exception.
            if (iIndex < mByteArray.length)
                bData[i - (iByteCount * 2)] = mByteArray[iIndex];
        }

        Log.e("myLogs", "bData: " + new String(bData) + " HANDLER: " + sHandler + " sFormat: " + sFormat);
        String sResult = "запись отсутствует";
        // Format picks the decoding: 1 text, 2 binary, 3 numeric by field type, 4 list lookup,
        // 5–14 date/time layouts, 15 bit pattern.
        switch (iFieldFormat) {
            case 1:
                sResult = Utility.BytesToString(bData);
                break;
            case 2:
                sResult = Utility.byteArrayToBinary(Utility.getByteArray(bData));
                break;
            case 3:

                // Types 0 and 2 use the same two-byte path; 4 reads registers as a float, 10 uses
                // the long-float reader with double formatting, 18 a signed two-byte value; any
                // other type yields the placeholder "USERFORMAT".
                if (iFieldType == 0) {
                    sResult = Utility.ParseUserFormatFloat(sFormat, Utility.PrepareFloat(sHandler, Utility.TwoBytesToInt(Utility.getByteArray(bData))));//FLOAT12
                    Log.d("myLogs", "sResult = " + sResult);
                } else if (iFieldType == 2)
                    sResult = Utility.ParseUserFormatFloat(sFormat, Utility.PrepareFloat(sHandler, Utility.TwoBytesToInt(Utility.getByteArray(bData))));//UNSIGNED
                else if (iFieldType == 4)
                    sResult = Utility.ParseUserFormatFloat(sFormat, Utility.PrepareFloat(sHandler, ModbusUtil.registersToFloat(Utility.getByteArray(bData))));//REAL
                else if (iFieldType == 10)
                    sResult = Utility.ParseUserFormatDouble(sFormat, Utility.ByteArrayToSLongFloat(Utility.getByteArray(bData)));//SLONGFLOAT
                else if (iFieldType == 18) {
                    Log.d("myLogs", "iValue = Utility.TwoBytesToInt(...");
                    int iValue = Utility.TwoBytesToInt(Utility.getByteArray(bData));//SIGNED
                    Log.d("myLogs", "iValue = " + iValue);
                    sResult = Utility.ParseUserFormatFloat(sFormat, Utility.PrepareFloat(sHandler, iValue));
                    Log.d("myLogs", "sResult = " + sResult);
                } else
                    sResult = "USERFORMAT";
                break;
            case 4:
                if (aStringList != null) {
                    Log.d("myLogs", "время aStringList: " + aStringList.size());
                    // The two-byte value is a list index, so it must be below the list size or get
                    // throws IndexOutOfBoundsException.
                    sResult = aStringList.get(Utility.TwoBytesToInt(Utility.getByteArray(bData)));
                } else
                    sResult = "STRINGLISTFORMAT";
                break;
            case 5:
                // A timestamp that formats as the epoch string marks the record absent. The flag
                // is static, is read by formats 6–12 and the final return, and lasts for later
                // fields and records until another format-5 field resets it, so this field must
                // come before the fields it should mask.
                sResult = Utility.IntToDateTime(Utility.FourBytesToInt(Utility.getByteArray(bData)), 0);//"HH_MM_SS_DD_MM_YYYY"
                if (sResult.equals("00:00:00 01-01-1970")) {
                    bNoRecord = true;
                    sResult = "запись отсутствует";
                } else
                    bNoRecord = false;

                Log.d("myLogs", "время sResult: " + sResult);
                break;
            case 6:
                if (bNoRecord)
                    sResult = "запись отсутствует";
                else
                    sResult = Utility.IntToDateTime(Utility.FourBytesToInt(Utility.getByteArray(bData)), 1);//"DD_MM_YYYY_HH_MM_SS"
                break;
            case 7:
                if (bNoRecord)
                    sResult = "запись отсутствует";
                else
                    sResult = Utility.IntToDateTime(Utility.FourBytesToInt(Utility.getByteArray(bData)), 2);//"HH_MM"
                break;
            case 8:
                if (bNoRecord)
                    sResult = "запись отсутствует";
                else
                    sResult = Utility.IntToDateTime(Utility.FourBytesToInt(Utility.getByteArray(bData)), 3);//"DD_MM_YYYY"
                break;
            case 9:
                if (bNoRecord)
                    sResult = "запись отсутствует";
                else
                    sResult = Utility.IntToDateTime(Utility.FourBytesToInt(Utility.getByteArray(bData)), 4);//"YYYY_MM_DD_HH_MM_SS"
                break;
            case 10:
                if (bNoRecord)
                    sResult = "запись отсутствует";
                else
                    sResult = Utility.IntToDateTime(Utility.FourBytesToInt(Utility.getByteArray(bData)), 5);//"HH MM"
                break;
            case 11:
                if (bNoRecord)
                    sResult = "запись отсутствует";
                else
                    sResult = Utility.IntToDateTime(Utility.FourBytesToInt(Utility.getByteArray(bData)), 6);//"DD_MM_YYYY HH:MM:SS"
                break;
            case 12:
                if (bNoRecord)
                    sResult = "запись отсутствует";
                else
                    sResult = Utility.IntToDateTime(Utility.FourBytesToInt(Utility.getByteArray(bData)), 7);//"MM_YYYY"
                break;
            case 13:
                // Formats 13 and 14 don't test the flag here, but the final return still replaces
                // their result when it is set.
                sResult = Utility.IntToDateTime(Utility.FourBytesToInt(Utility.getByteArray(bData)), 8);//"DD.MM.YYYY"
                break;
            case 14:
                sResult = Utility.IntToDateTime(Utility.FourBytesToInt(Utility.getByteArray(bData)), 9);//"HH:MM /DD.MM"
                break;
            case 15:
                // Type 19 reads four bytes and type 18 two; zero is padded to 32 or 16 characters,
                // other values keep toBinaryString length without leading zeros. Digits then
                // become '-' and '!', so 5 gives "101" and then "!-!". Other types give an empty
                // string.
                String sBytes = "";
                if (iFieldType == 19) {
                    sBytes = Integer.toBinaryString(Utility.FourBytesToInt(Utility.getByteArray(bData))); //BINARY_UNSIGNED_LONG
                    if (sBytes.equals("0"))
                        sBytes = "00000000000000000000000000000000";
                }
                if (iFieldType == 18) {
                    sBytes = Integer.toBinaryString(Utility.TwoBytesToInt(Utility.getByteArray(bData))); //BINARY
                    if (sBytes.equals("0"))
                        sBytes = "0000000000000000";
                }
                sBytes = Utility.findAndReplace("0", sBytes, "-");
                sBytes = Utility.findAndReplace("1", sBytes, "!");

                sResult = sBytes;
                break;
            default:
                // Unknown formats show the register count as text.
                sResult = "iNumberOfBytes: " + Integer.toString(iNumberOfBytes);
                Utility.IntToDouble(Utility.getByteArray(bData));
                break;
        }
        // A set flag overrides every format's result, including ones that ignore it above.
        return (bNoRecord ? "запись отсутствует" : sResult);
    }

    /**
     * Sums archfieldnumberofbytes over all fields; returns 0 when mDataArray is null or empty.
     */
    static int getByteInRecord() {
        int iResult = 0;
        if (mDataArray != null) {
            for (int i = 0, count = mDataArray.size(); i < count; i++) {
                HashMap<String, Object> map = mDataArray.get(i);
                iResult = iResult + (int) map.get("archfieldnumberofbytes");
            }
        }
        return iResult;
    }

    /**
     * Draws one row per map in the shared list; getItem and getItemId both return the position.
     */
    public class CustomAdapter extends BaseAdapter {
        private LayoutInflater mLayoutInflater;
        private ArrayList<HashMap<String, Object>> itemType;

        public CustomAdapter(Context context, ArrayList<HashMap<String, Object>> itemType) {
            mLayoutInflater = LayoutInflater.from(context);
            this.itemType = itemType;
        }

        @Override
        public int getCount() {
            return itemType.size();
        }

        @Override
        public Object getItem(int position) {

            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(
                final int position,
                View convertView,
                ViewGroup parent
        ) {
            View myView = null;
            String sType=null;
            String sArcFieldCaption=null;
            String sArcFieldData=null;

            HashMap<String, Object> map = itemType.get(position);

            sType = (String) map.get("archtype");
                // Rows built by setItemType carry archtype DATAFIELD; a map with any other type
                // leaves myView null.
                if (sType == "DATAFIELD") {
                    // For field
                    sArcFieldCaption = (String) map.get("archfieldcaption");
                    sArcFieldData = (String) map.get("archfielddata");
                    // Rows alternate layouts by position, with even positions using lv_field_odd1.
                    // A new view is inflated on every call, and convertView is not used.
                    if ((position & 0x1) == 0x0)   // odd/even condition
                        myView = mLayoutInflater.inflate(R.layout.lv_field_odd1, null);
                    else
                        myView = mLayoutInflater.inflate(R.layout.lv_field_even1, null);
                    TextView fieldCaption = ( TextView ) myView.findViewById(R.id.lblFieldCaption);
                    fieldCaption.setText(sArcFieldCaption);
                    TextView data = ( TextView ) myView.findViewById(R.id.lblData);
                    data.setText(sArcFieldData);
                }

            return myView;
        }
    }
}
