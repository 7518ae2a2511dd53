/*
 * Static helpers for an Android app that reads device data through the jamod Modbus library. They
 * turn raw bytes and hex text into numbers and back, and format values using printf-like patterns
 * and simple scaling expressions. They map numeric value-type codes to read/write task constants,
 * register counts and byte sizes. They count archive records between two dates and step dates by
 * archive type, where 0 is hourly, 1 is daily and 2 is monthly. The class has no fields, so no
 * state is shared; the project-config readers take the first record that HashHelper parses and
 * read fields from it.
 */
package ru.dorrotec.vzljotmonitor.utilities;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import net.wimpi.modbus.util.ModbusUtil;

import ru.dorrotec.vzljotmonitor.monitor.Constants;

import org.xml.sax.SAXException;

public class Utility {
    /**
     * iDateTime is in seconds. iDisplayFormat 1 to 9 picks a partial pattern, and any other value
     * keeps the full "HH:mm:ss dd-MM-yyyy" pattern.
     */
    public static String IntToDateTime(int iDateTime, int iDisplayFormat) {
        String sFormatString;
        sFormatString="HH:mm:ss dd-MM-yyyy";
        switch(iDisplayFormat) {
            case 1 : sFormatString = "dd-MM-yyyy"; break;
            case 2 : sFormatString = "yyyy"; break;
            case 3 : sFormatString = "MM"; break;
            case 4 : sFormatString = "dd"; break;
            case 5 : sFormatString = "HH:mm:ss"; break;
            case 6 : sFormatString = "HH"; break;
            case 7 : sFormatString = "mm"; break;
            case 8 : sFormatString = "ss"; break;
            case 9 : sFormatString = "HH:mm"; break;
        }

        // The default zone's raw offset (milliseconds divided down to seconds) is subtracted
        // because SimpleDateFormat adds the local offset back when formatting. The printed fields
        // are therefore those of iDateTime read as UTC. For example, at +3h the offset is 10800,
        // so 0 becomes -10800 and prints as 00:00:00 01-01-1970. The raw offset excludes any
        // daylight-saving shift.
        int localOffset = TimeZone.getDefault().getRawOffset() / 1000;
        iDateTime = iDateTime - localOffset;
        // Multiplying by 1000L keeps the product in long; with int arithmetic it would overflow
        // for any value past about 24 days.
        Date d = new Date(iDateTime * 1000L);
        DateFormat formatter = new SimpleDateFormat(sFormatString);

        return formatter.format(d);
    }


    /**
     * Big-endian conversion. A 2-byte input is padded with two high zero bytes, so it reads as
     * unsigned: {0xFF,0xFF} gives 65535. A 4-byte input reads as signed: {0xFF,0xFF,0xFF,0xFF}
     * gives -1. Any other length returns 0.
     */
    public static int FourBytesToInt(byte[] data) {
        int iResult = 0;

        if (data.length == 2) {
            byte[] bytes = new byte[]{(byte) 0, (byte) 0, data[0], data[1]};
            ByteBuffer wrapped = ByteBuffer.wrap(bytes, 0, 4).order(ByteOrder.BIG_ENDIAN);
            iResult = wrapped.getInt();
        }

        if (data.length == 4) {
            ByteBuffer wrapped = ByteBuffer.wrap(data, 0, 4).order(ByteOrder.BIG_ENDIAN);
            iResult = wrapped.getInt();
        }

        return iResult;
    }

    /**
     * Unsigned big-endian value of the first four bytes, so {0xFF,0xFF,0xFF,0xFF} gives 4294967295
     * rather than -1. The array needs at least four bytes, and any extra bytes are ignored.
     */
    public static long FourBytesToLong(byte[] data) {
        return (
                (byteAsULong(data[0]) << 24)
                        | (byteAsULong(data[1]) << 16)
                        | (byteAsULong(data[2]) << 8)
                        | (byteAsULong(data[3]) << 0));
    }

    /**
     * Masking stops sign extension: byte -1 becomes 255L, not -1L.
     */
    public static long byteAsULong(byte b)
    { return ((long)b) & 0x00000000000000FFL; }

    /**
     * Type 49 gives 637 for every archive type. Type 63 gives 451 for archive 0 and 502 for
     * archive 1; any other archive drops out of the switch to 0, as does any unknown device type.
     */
    public static int getDataLength(int iDevType,int iArchiveType) {

        switch (iDevType) {
            case 49: return 637;
            case 63:
                if (iArchiveType == 0) return 451;
                if (iArchiveType == 1) return 502;
        }

        return 0;
    }


    /**
     * Function codes 0 and 1 share the same read mapping. Any other function or value type returns
     * -1.
     */
    public static int getReadTask(int iFunction,int iValueType) {

        switch (iFunction) {
            case 0:
            case 1:
                switch (iValueType) {
                    case Constants.UNSIGNED8TYPE: return Constants.READ_UNSIGNED8;
                    case Constants.SIGNED8TYPE: return Constants.READ_SIGNED8;
                    case Constants.SIGNED16TYPE: return Constants.READ_SIGNED16;
                    case Constants.SIGNED32TYPE: return Constants.READ_SIGNED32;
                    case Constants.FLOATTYPE: return Constants.READ_FLOAT;
                    case Constants.UNSIGNED16TYPE: return Constants.READ_UNSIGNED16;
                    case Constants.UNSIGNED32TYPE: return Constants.READ_UNSIGNED32;
                }
        }
        return -1;
    }

    /**
     * Only function 1 maps to write tasks, so function 0, though readable in getReadTask, returns
     * -1 here.
     */
    public static int getWriteTask(int iFunction,int iValueType) {

        switch (iFunction) {
            case 1:
                switch (iValueType) {
                    case Constants.UNSIGNED8TYPE: return Constants.WRITE_UNSIGNED8;
                    case Constants.SIGNED8TYPE: return Constants.WRITE_SIGNED8;
                    case Constants.SIGNED16TYPE: return Constants.WRITE_SIGNED16;
                    case Constants.SIGNED32TYPE: return Constants.WRITE_SIGNED32;
                    case Constants.FLOATTYPE: return Constants.WRITE_FLOAT;
                    case Constants.UNSIGNED16TYPE: return Constants.WRITE_UNSIGNED16;
                    case Constants.UNSIGNED32TYPE: return Constants.WRITE_UNSIGNED32;
                }
        }
        return -1;
    }

    /**
     * For codes 0, 1, 2, 3, 4, 10, 18 and 19, the count equals the byte size from
     * getByteCount(int[],int) rounded up to whole two-byte registers; for example, 18 is 2 bytes
     * and 1 register, and 10 is 8 bytes and 4 registers. Unknown codes return 0.
     */
    public static int getRegCountByType(int iValueType) {

        switch (iValueType) {
            case 0: return 1;
            case 1: return 1;
            case 2: return 1;
            case 18: return 1;
            case 19: return 2;
            case 10: return 4;
            case 3: return 2;
            case 4: return 2;
            case 9: return 4;
        }
        return 0;
    }

    /**
     * sString is a ";"-separated list of labels, sMask is the raw value as decimal text, and bMask
     * selects the bits. The masked value is shifted right so the mask's lowest set bit lands at
     * bit 0, and the result indexes the labels.
     */
    public static String SetbitsReadWord(String sString, String sMask, int bMask) {
        int iRes = 0;

        String[] items = sString.split(";");

        int iMask = Integer.parseInt(sMask);
        iRes = iMask & bMask;

        // Only the low 8 bits of bMask are used to find the shift. If they are all zero, the loop
        // reaches charAt(-1) and throws.
        String sMask2 = Integer.toBinaryString(bMask & 0xFF);
        while(sMask2.length()<8) sMask2="0"+sMask2;

        int pos = sMask2.length();

        // сдвигаем значение к младшему установленному биту маски
        while (pos>=-1) {
            // Trace with bMask 0x0C ("00001100") and sMask "8": iRes=8&12=8. At pos 8 and pos 7
            // the character is '0'; at pos 6 it is '1', so 8>>2 gives 2 and items[2] is returned.
            if (sMask2.charAt(pos - 1) == '1') {
                iRes = iRes >> (8 - pos);
                break;
            }
            pos--;
        }

        // The shifted value must be a valid index into the label list, or this throws
        // ArrayIndexOutOfBoundsException.
        return items[iRes];

    }

    public static String ShowIdentifier(String sIdentifier) {
        long lIdentifier = Long.parseLong(sIdentifier);
        String sDigits = String.valueOf(lIdentifier / 40L * 100L + lIdentifier % 100L);
        return sDigits.substring(0, 2) + "." + sDigits.substring(2, 4) + "." + sDigits.substring(4, 6) + "." + sDigits.substring(6, 8);
    }

    /**
     * Returns "ДА" (yes) if bit MaskBit of the decimal value is set, and "НЕТ" (no) if it is clear
     * or the whole value is 0. For example, "5" with MaskBit 2 pads to "0000000000000101", and the
     * character at index 13 is '1', so the result is "ДА".
     */
    public static String setBit(String sBits, int MaskBit) {
        String sStr="НЕТ";
        int iValue = Integer.parseInt(sBits);
        String ftext;
        int   fresult;

        if (iValue != 0) {
            // Padding only reaches 16 characters, so for values needing more than 16 bits
            // (including negatives, which print as 32 characters) index 15-MaskBit counts from the
            // left of the longer string.
            ftext = Integer.toBinaryString(iValue);
            while(ftext.length()<16) ftext="0"+ftext;

            fresult = Integer.parseInt(Integer.toBinaryString( Integer.parseInt( String.valueOf(ftext.charAt(15 - MaskBit)) )));
            sStr = "Не определено";
            if (fresult == 1) sStr = "ДА";
            if (fresult == 0) sStr = "НЕТ";
        }
        return  sStr;

    }

    /**
     * Returns bit b (0 to 31) of the decimal value as 0 or 1. Padding to 32 characters covers
     * every int, including negatives in two's complement: "6" with b=1 gives 1.
     */
    public static int setBit(String sBits, int b, String wSeparator) {
        int iValue = Integer.parseInt(sBits);
        String ftext;
        int fresult = 0;

        if (iValue != 0) {
            ftext = Integer.toBinaryString(iValue);
            while(ftext.length()<32) ftext="0"+ftext;

            fresult =  Integer.parseInt( String.valueOf(ftext.charAt(31 - b) ));
        }
        return  fresult;

    }

    /**
     * The regex "%.|f" removes "%" plus the next character, and "f", so "%.2f" splits into ["",
     * "2"] and builds the pattern "0.00". DecimalFormat rounds half-even and uses the default
     * locale's separator, so 3.14159 gives "3.14". A null or empty pattern means 3 decimals, and
     * scale 0 prints an integer.
     */
    public static String ParseUserFormatDouble(String wMetricStr, double wValue)
    {
        if ((wMetricStr == null) || (wMetricStr.isEmpty())) wMetricStr = "%.3f";
        Pattern sp = Pattern.compile("%.|f");
        String[] sarr = sp.split(wMetricStr);
        int ScaleCount = Integer.parseInt(sarr[1]);

        String wFormat = "0";
        if (ScaleCount>0) {
            wFormat = "0.";
            for (int i=1; i<ScaleCount+1; i++) {
                wFormat = wFormat + "0";
            }
        }

        DecimalFormat df = new DecimalFormat(wFormat);
        return df.format(wValue);
    }

    /**
     * Same parsing as ParseUserFormatDouble, except that exactly "%.0f" bypasses DecimalFormat and
     * uses Math.round (half up). As a result, 2.5 gives "3" here, where half-even would give "2".
     */
    public static String ParseUserFormatFloat(String wMetricStr, double wValue)
    {
        Log.d("myLogs", "ParseUserFormatFloat");
        if ((wMetricStr == null) || (wMetricStr.isEmpty())) wMetricStr = "%.3f";
        Pattern sp = Pattern.compile("%.|f");
        String[] sarr = sp.split(wMetricStr);
        int ScaleCount = Integer.parseInt(sarr[1]);

        String wFormat = "0.";
        for (int i=1; i<ScaleCount+1; i++) {
            wFormat = wFormat + "0";
        }

        if (wMetricStr.equals("%.0f")) {
            return String.valueOf((int) (double) Math.round(wValue));
        }
        else {
            DecimalFormat df = new DecimalFormat(wFormat);
            return df.format(wValue);
        }
    }

    /**
     * There is no null default here, so wMetricStr must be given. For an int, the scale only
     * appends zeros: "%.2f" with 7 gives "7.00".
     */
    public static String ParseUserFormatInteger(String wMetricStr, int wValue)
    {
        Pattern sp = Pattern.compile("%.|f");
        String[] sarr = sp.split(wMetricStr);
        int ScaleCount = Integer.parseInt(sarr[1]);

        String wFormat = ScaleCount > 0 ? "0." : "0";
        for (int i=1; i<ScaleCount+1; i++) {
            wFormat = wFormat + "0";
        }

        DecimalFormat df = new DecimalFormat(wFormat);
        return df.format(wValue);
    }


    // Применяет к значению выражение вида "value*k", "value/k" или "k:value"
    public static double PrepareFloat(String wMetricStr, double fValue)
    {
        Log.d("myLogs", "PrepareFloat");
        double fSrc = fValue;
        // With the fallback "value", none of the three patterns match, and the input is returned
        // unchanged.
        if ((wMetricStr == null) || ((wMetricStr == ""))) wMetricStr = "value";
        Pattern sp0 = Pattern.compile("\\*{1}");
        Pattern sp1 = Pattern.compile("/{1}");
        Pattern sp2 = Pattern.compile(":{1}");
        Pattern sp00 = Pattern.compile("value\\*");
        Pattern sp11 = Pattern.compile("value/");
        Pattern sp22 = Pattern.compile(":value");

        Matcher m0 = sp0.matcher(wMetricStr);
        Matcher m1 = sp1.matcher(wMetricStr);
        Matcher m2 = sp2.matcher(wMetricStr);

        // Each operator is tested separately, and the "/" branch starts again from fValue, so only
        // one operator per expression gives a predictable result. For example, "value*0.001"
        // splits into ["", "0.001"], and 1500 becomes 1.5.
        if (m0.find()) {
            String [] sarr = sp00.split(wMetricStr);
            Log.d("myLogs", "PrepareFloat: " + sarr[0]);
            Log.d("myLogs", "PrepareFloat: " + sarr[1]);

            fSrc = fSrc * Float.parseFloat(sarr[1]);
        }
        if (m1.find()) {
            String [] sarr = sp11.split(wMetricStr);
            Log.d("myLogs", "PrepareFloat: " + sarr[0]);
            Log.d("myLogs", "PrepareFloat: " + sarr[1]);

            // The divisor is parsed as float, so the constant has float precision before the
            // division in double.
            fSrc = fValue / Float.parseFloat(sarr[1]);
        }
        if (m2.find())  {
            String [] sarr = sp22.split(wMetricStr);
            Log.d("myLogs", "PrepareFloat: " + sarr[0]);
            // "100:value" splits into ["100"] (the trailing empty part is dropped), giving
            // 100/fValue. A zero fValue gives Infinity, not an exception.
            fSrc = Float.parseFloat(sarr[0]) / fValue;
        }

        return fSrc;
    }

    /**
     * Decodes the bytes as text in the default charset.
     */
    public static String BytesToString(byte[] in) {
        return new String(in);
    }

    // Преобразование шестнадцатеричной строки в массив байтов
    public static byte[] ConvertStringToByte(String s) {
        // Each pair of hex digits becomes one byte, and an odd trailing character is ignored:
        // "0AFF" gives {0x0A, -1}. A non-hex pair throws NumberFormatException.
        int length = s.length() / 2;
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte)Integer.parseInt(s.substring(2*i, 2*i+2), 16 );;
        }
        return bytes;
    }

    // Целая часть в первых четырех символах, дробная (hex float) - в следующих четырех
    public static double IntToDouble(byte[] bytes) {
        double iRes = 0.0f;

        String intString = "0";
        String floatString = "0";
        // The 8 bytes are read as characters: the first four must be decimal digits, and the last
        // four, as hex text, give two bytes for ModbusUtil.registersToFloat. Any other length
        // returns 0.0.
        if (bytes.length == 8) {
            byte[] bytes1 = new byte[4];
            byte[] bytes2 = new byte[4];

            for (int i = 0; i < 4; i++)
                bytes1[i] = bytes[i];

            for (int i = 0; i < 4; i++)
                bytes2[i] = bytes[i + 4];

            intString = new String(bytes1);
            floatString = new String(bytes2);

            float fPart = ModbusUtil.registersToFloat(Utility.ConvertStringToByte(floatString));
            int iPart = Integer.parseInt(intString);
            iRes = iPart + fPart;
        }

        return iRes;
    }


    /**
     * i is in seconds. It is divided into whole hours for type 0 and whole days for types 1 and 2;
     * other types return 0. For example, 90000 gives 25 for type 0 and 1 for type 1.
     */
    public static long getRecordCount(long i,int iArchiveType) {
        long lResult=0;

        Log.d("myLogs", "getRecordCount: i: " + i + " iArchiveType: " + iArchiveType);
        switch (iArchiveType) {
            case 0:
                lResult = i/3600;
                break;
            case 1:
                lResult = i/(24*3600);
                break;
            case 2:
                lResult = i/(24*3600);
                break;
        }
        Log.d("myLogs", "getRecordCount: " + lResult);
        return lResult;
    }

    /**
     * The +1 counts both ends: 00:00 to 02:00 with type 0 gives 7200000/3600000=2, and the method
     * returns 3. Begin after end, or an unknown type, returns 0.
     */
    public static long getRecordCount(Date DateBegin,Date DateEnd,int iArchiveType) {

        long result;

        if (DateBegin.getTime() > DateEnd.getTime()) return 0;

        long diff = DateEnd.getTime()-DateBegin.getTime();

        switch (iArchiveType) {
            case 0:
                result =diff / (60*60*1000);
                break;
            case 1:
                result =diff / (24*60*60*1000);
                break;
            case 2:
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                start.setTime(DateBegin);
                end.setTime(DateEnd);
                // Months are compared by calendar fields only, ignoring days, so 31 Jan to 1 Feb
                // gives 1+1=2 records.
                int diffYear = end.get(Calendar.YEAR) - start.get(Calendar.YEAR);
                int diffMonth = diffYear * 12 + end.get(Calendar.MONTH) - start.get(Calendar.MONTH);
                return diffMonth + 1;
            default:
                return 0;
        }

        return result + 1;
    }


// метод для получения ЧИСЛА байтов.
    public static int getByteCount(int[] data, int iCount) {

        int iResult = 0;
        int iRes = 0;

        // data must hold at least iCount entries.
        for (int i = 0; i< iCount; i++) {
            // Sums fixed byte sizes per value-type code; 7, 8, 9 and unknown codes add nothing.
            // For example, {2,3,10} with iCount 3 gives 2+4+8=14.
            int iSingleValue = data[i];
            switch (iSingleValue) {
                case 0: iRes=1; break;
                case 1: iRes=1; break;
                case 2: iRes=2; break;
                case 3: iRes=4; break;
                case 4: iRes=4; break;
                case 7:
                case 8:
                case 9: iRes=0; break;
                case 10: iRes=8; break;
                case 18: iRes=2; break;
                case 19: iRes=4; break;
                default: iRes=0; break;
            }

            iResult = iResult + iRes;
        }

        return iResult;
    }

    /**
     * data holds ASCII hex text. "FF" parses to 255, and the byte cast stores -1. A pair that is
     * not hex becomes 0 instead of throwing, unlike ConvertStringToByte, and an odd trailing byte
     * is ignored.
     */
    public static byte[] getByteArray(byte[] data) {
        // Convert hex string to unsigned byte
        byte[] result = new byte[data.length / 2];

        for(int i=0; i < data.length / 2;i++ ){
            byte[] hex = new byte[2];
            hex[0] = data[2*i];
            hex[1] = data[2*i+1];

            try {
                result[i] = (byte)Short.parseShort(new String(hex), 16 );
            } catch (NumberFormatException e) {
                result[i] = (byte) 0;
            }
        }
        return result;
    }

    // метод для получения ЧИСЛА байтов.
    public static byte getByteCount(byte[] data) {
        byte bRes=0;

        for(int i=0; i < data.length / 2;i++ ){
            byte[] hex = new byte[2];
            hex[0] = data[2*i];
            hex[1] = data[2*i+1];

            bRes = (byte)Integer.parseInt(new String(hex), 16 );
        }
        return bRes;
    }

    // метод для получения ЧИСЛА байтов.
    public static int getByteCount1(byte[] data) {

        int bRes=0;

        for(int i=0; i < data.length / 2;i++ ){
            byte[] hex = new byte[2];
            hex[0] = data[2*i];
            hex[1] = data[2*i+1];
            bRes = Integer.parseInt(new String(hex), 16 );
        }
        return bRes;
    }

    // метод заменяет строку
    public static String findAndReplace(String sRegEx,String sString,String sReplacementString)
    {
        // The pattern is compiled on every call. The replacement follows Matcher.replaceAll rules,
        // so "$" and "\" in it are treated as group references and escapes.
        Pattern p = Pattern.compile(sRegEx);
        Matcher m = p.matcher(sString);
        return m.replaceAll(sReplacementString);
    }

    public static byte[] intToByteArray(int value) {
        // Big-endian, the reverse of FourBytesToInt for 4 bytes: 258 gives {0,0,1,2}.
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] shortToByteArray(short value) {
        ByteBuffer bb = ByteBuffer.allocate(2);
        bb.putShort(value);
        return bb.array();
    }

    /**
     * Unsigned big-endian 16-bit value: {0xFF,0xFF} gives 65535. A single byte is taken as the low
     * byte, and any other length returns 0.
     */
    public static int TwoBytesToInt(byte[] data) {
        int iResult = 0;

        if (data.length == 1) {
            byte[] bytes = new byte[]{(byte) 0, data[0]};
            iResult = (bytes[0] & 0xff) << 8 | bytes[1] & 0xff;
        }
        if (data.length == 2) {
            iResult = (data[0] & 0xff) << 8 | data[1] & 0xff;
        }

        return iResult;
    }

    // массив байтов в обратном порядке
    public static byte[] getReversed(byte[] data) {
        // Writes into a new array, leaving the input unchanged; reverse(byte[]) below swaps in
        // place instead.
        byte[] result = new byte[data.length];

        for(int i=0; i < data.length;i++ ){
            result[result.length-1 - i] = data[i];
        }
        return result;
    }

    /**
     * Two lowercase hex digits per byte, the reverse of ConvertStringToByte: {0x0A,-1} gives
     * "0aff".
     */
    public static String byteArrayToHexString(byte[] b) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; ++i) {
            int v = b[i] & 0xFF;
            if (v < 16) {
                sb.append("0");
            } // if
            sb.append(Integer.toHexString(v));
        } // for i
        return sb.toString();
    }

    // Целая часть - первые четыре байта, дробная (float) - следующие четыре
    public static double ByteArrayToSLongFloat(byte[] data) {
        byte[] bytes1 = new byte[4];
        byte[] bytes2 = new byte[4];

        for (int i = 0; i < 4; i++) {
            bytes1[i] = data[i];
            bytes2[i] = data[i + 4];
        }

        // The array needs at least 8 bytes. The parts are added, so the fraction's sign does not
        // follow the integer: an int part of -2 plus 0.5 gives -1.5.
        int iPart = FourBytesToInt(bytes1);
        float fPart = ModbusUtil.registersToFloat(bytes2);
        return (double) iPart + (double) fPart;
    }

    // вычисление контрольной суммы
    static short calcCRC(byte[] buff) {
        // CRC-16 with polynomial 0x1021, initial value 0, bits taken most significant first, and
        // no final XOR.
        short crc = 0;
        byte i;
        for (int j =0; j < buff.length;j++) {
            // A negative byte sign-extends through the shift, but the short cast keeps only the
            // low 16 bits, so the high ones drop out.
            crc = (short) (crc ^ (buff[j] << 8));
            for (i = 0; i < 8; i++)
                if ((crc & 0x8000) != 0)
                    crc = (short) ((crc << 1) ^ 0x1021);
                else
                    crc <<= 1;
        }
        return (crc);
    } // CalcCRC16

    static void reverse(byte[] array)
    {
        int i = 0;
        int j = array.length - 1;
        byte tmp;
        while (j > i)
        {
            tmp = array[j];
            array[j] = array[i];
            array[i] = tmp;
            j--;
            i++;
        }
    }


    public static String byteArrayToBinary(byte[] data) {
        return byteArrayToBinarySep(data, null);
    }

    /**
     * Each byte becomes exactly 8 binary digits. The separator goes only between bytes, since it
     * is skipped while the builder is still empty: {5,-128} with " " gives "00000101 10000000".
     */
    public static String byteArrayToBinarySep(byte[] data, String sep) {
        StringBuilder s = new StringBuilder();
        for (byte byteChar : data) {
            String str = String.format("%8s", Integer.toBinaryString(byteChar & 0xFF)).replace(' ', '0');
            if ((sep != null) && (sep!="") && ( s.length()>0 ) )
                s.append(sep);
            s.append(str);
        }
        return s.toString();
    }

    public static String intToBinary(int mInt) {
        // Always 32 characters in two's complement: -1 gives 32 ones.
        return String.format("%32s",
                Integer.toBinaryString(mInt)).replace(' ', '0');
    }

    public static String parceBinary(int mInt,int iCount) throws NumberFormatException {
        String sRet = intToBinary(mInt);
        // Returns the low iCount bits as text: (5,4) gives "0101". iCount must be between 0 and
        // 32, or substring throws.
        int iPos = sRet.length()-iCount;
        return sRet.substring(iPos,sRet.length());
    }

    public static Date incHour(Date oDate) {
        Calendar nD = Calendar.getInstance();
        nD.setTime(oDate);
        // The Calendar is in the default zone. The date helpers below follow Calendar.add rules,
        // so adding a month to 31 Jan clamps to the last day of February.
        nD.add(Calendar.HOUR, 1);
        return nD.getTime();
    }

    public static Date incDay(Date oDate) {
        Calendar nD = Calendar.getInstance();
        nD.setTime(oDate);
        nD.add(Calendar.DATE, 1);
        return nD.getTime();
    }

    public static Date incMonth(Date oDate) {
        Calendar nD = Calendar.getInstance();
        nD.setTime(oDate);
        nD.add(Calendar.MONTH, 1);
        return nD.getTime();
    }

    public static Date decHour(Date oDate) {
        Calendar nD = Calendar.getInstance();
        nD.setTime(oDate);
        nD.add(Calendar.HOUR, -1);
        return nD.getTime();
    }

    public static Date decDay(Date oDate) {
        Calendar nD = Calendar.getInstance();
        nD.setTime(oDate);
        nD.add(Calendar.DATE, -1);
        return nD.getTime();
    }

    public static Date decMonth(Date oDate) {
        Calendar nD = Calendar.getInstance();
        nD.setTime(oDate);
        nD.add(Calendar.MONTH, -1);
        return nD.getTime();
    }

    public static Date incDateByType(Date oDate, int iArhiveType) {
        // For types other than 0 to 2 the clone is returned, so the caller never gets back the
        // same Date instance.
        Date oResult = (Date)oDate.clone();

        switch (iArhiveType) {
            case 0:
                oResult = incHour(oDate);
                break;
            case 1:
                oResult = incDay(oDate);
                break;
            case 2:
                oResult = incMonth(oDate);
                break;
        }

        return oResult;
    }

    public static Date resetTime(Date oDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(oDate);

        // Hours and minutes are read in the default zone and subtracted; seconds and milliseconds
        // stay, so 14:35:20 becomes 00:00:20.
        DateFormat df = new SimpleDateFormat("mm");
        String sMin = df.format(oDate);
        int iMin  = Integer.parseInt(sMin);
        df = new SimpleDateFormat("HH");
        String sHour = df.format(oDate);
        int iHour = Integer.parseInt(sHour);

        calendar.add(Calendar.HOUR, -iHour);
        calendar.add(Calendar.MINUTE, -iMin);

        return calendar.getTime();
    }

    // Получить число байт настроечных для одной записи
    public static int getByteInRecord(ArrayList<HashMap<String, Object>> aList, int ByteCount) {

        // A null list gives 0 and null entries are skipped. Each non-null entry must hold an
        // Integer under "archfieldnumberofbytes", or intValue throws.
        int ResultCount=0;
        HashMap<String, Object> hm;
        if (aList != null) {

            int iMax = aList.size();
            for (int i = 0; i < iMax; i++) {
                hm = aList.get(i);
                if (hm != null) {
                    ResultCount = ResultCount + ((Integer) hm.get("archfieldnumberofbytes")).intValue();
                }
            }

        }

        return ResultCount;
    }

    // получаем название проекта
    public static CharSequence  getProjectCaption(File sProjectFile) {
        String tagName = "caption";

        CharSequence sCaption="...";
        ArrayList<HashMap<String, Object>> ProjRecordList;
        HashMap<String, Object> hm2;

        // Parser and IO failures leave the "..." default in place. An empty record list is not
        // caught, and a missing "caption" key returns null.
        try {
            ProjRecordList =  HashHelper.ReadParam (sProjectFile.getPath());
            hm2 = ProjRecordList.get(0);
            sCaption= (CharSequence)hm2.get(tagName);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sCaption;
    }

    // получаем параметры проекта
    public static HashMap<String, Object> getProjectParams (String sConfigName, Context aContext, String[] aFields) {
        // Only requested keys with non-null values are copied. On a parser or IO failure the error
        // is logged under "ASSETS" and an empty map is returned.
        HashMap<String, Object> results = new HashMap<String, Object>();

        try {

            ArrayList<HashMap<String, Object>> aList =  HashHelper.ReadParamFromAssets (sConfigName, aContext);
            HashMap<String, Object> hm2 = aList.get(0);

            for (int i = 0; i < aFields.length; i++) {
                Object vValue = hm2.get(aFields[i]);
                if (vValue != null)
                    results.put(aFields[i],vValue);
            }

        } catch (ParserConfigurationException e) {
            Log.e("ASSETS",e.getMessage());
            e.printStackTrace();
        } catch (SAXException e) {
            Log.e("ASSETS",e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ASSETS",e.getMessage());
            e.printStackTrace();
        }

        return results;

    }

    // получаем название проекта
    public static CharSequence getProjectCaption(String sConfigName, Context aContext) {
        String tagName = "caption";
        CharSequence sCaption="...";


        try {

            ArrayList<HashMap<String, Object>> aList =  HashHelper.ReadParamFromAssets (sConfigName, aContext);
            HashMap<String, Object> hm2 = aList.get(0);
            sCaption= (CharSequence)hm2.get(tagName);

        } catch (ParserConfigurationException e) {
            Log.e("ASSETS",e.getMessage());
            e.printStackTrace();
        } catch (SAXException e) {
            Log.e("ASSETS",e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ASSETS",e.getMessage());
            e.printStackTrace();
        }

        return sCaption;
    }

    // получаем маску имени устройства
    public static CharSequence getProjectDevNameMask(String sConfigName, Context aContext) {
        String tagName = "devNameMask";
        CharSequence ResVal="...";


        try {

            ArrayList<HashMap<String, Object>> aList =  HashHelper.ReadParamFromAssets (sConfigName, aContext);
            HashMap<String, Object> hm2 = aList.get(0);
            ResVal= (CharSequence)hm2.get(tagName);

        } catch (ParserConfigurationException e) {
            Log.e("ASSETS",e.getMessage());
            e.printStackTrace();
        } catch (SAXException e) {
            Log.e("ASSETS",e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ASSETS",e.getMessage());
            e.printStackTrace();
        }

        return ResVal;
    }


}
