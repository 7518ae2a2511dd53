/*
 * Turns raw archive bytes into display strings. getByteArray copies a fixed-size slice out of a
 * paged byte array, and getStringData formats that slice according to a system flag and a data
 * length, passing the conversions to Utility. The static recordIsMissing links the calls to each
 * other. Flag 5 sets it when a timestamp formats as the epoch, and flags 1–4 and 6–15 then return
 * "" until a later flag 5 call clears it. Because of this, a record's timestamp field must be
 * formatted before its other fields.
 */
package ru.dorrotec.vzljotmonitor.utilities;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.wimpi.modbus.util.ModbusUtil;

public class ArchiveHelper {

    /**
     * A single static flag shared by every caller; flag 5 sets or clears it.
     */
    public static boolean recordIsMissing = false;

    /**
     * Source index is iByteCount + i + pageNumber * BYTE_TOTAL. With BYTE_TOTAL 256, page 2,
     * iByteCount 10 and 4 bytes, it reads indexes 522 to 525. Any index at or past
     * aDataBytes.length gives 0.
     */
    public static byte[] getByteArray(int iNumberOfBytes, int iByteCount,
                                      int BYTE_TOTAL, int pageNumber, byte[] aDataBytes) {
        Log.d("PAGE_NUMBER", "getByteArray! " +
                "iNumberOfBytes = " + iNumberOfBytes + " pageNumber: " +
                pageNumber + " totalBytes: " + BYTE_TOTAL + " byteCount: " + iByteCount);
        byte[] newBytes = new byte[iNumberOfBytes];
        for (int i = 0; i < iNumberOfBytes; i++) {
            if ((iByteCount + i + pageNumber * BYTE_TOTAL) < aDataBytes.length) {
                newBytes[i] = aDataBytes[iByteCount + i + pageNumber * BYTE_TOTAL];
            } else {
                newBytes[i] = 0;
            }
        }
        return newBytes;
    }


    public static String getStringData(byte[] aData, int iSystemFlag,
                                       int aDataLength, String aUserFormat, String aExpression, ArrayList<String> aStringList) {

        switch (iSystemFlag) {
            case 0:
                // Flag 0 picks its decoder from the actual array length (1, 2 or 4 bytes), gives
                // "" for any other length, and does not check recordIsMissing.
                if (aData.length == 1) {
                    return Byte.toString(aData[0]);
                } else if (aData.length == 2) {
                    return Integer.toString(Utility.TwoBytesToInt(aData));
                } else if (aData.length == 4) {

                    return Integer.toString(Utility.FourBytesToInt(aData));
                } else {
                    return "";
                }
            case 1:
                if (recordIsMissing)
                    return "";
                return Utility.byteArrayToHexString(aData);
            case 2:
                if (recordIsMissing)
                    return "";
                return Utility.byteArrayToBinary(aData);
            case 3: //float
                if (recordIsMissing)
                    return "";
                // aDataLength selects the decoder. Length 0 uses the first byte and length 2 a
                // big-endian short. Length 4 uses registersToFloat and length 10
                // ByteArrayToSLongFloat, formatted as a double with aExpression ignored. Length 18
                // uses TwoBytesToInt and length 19 FourBytesToLong. Any other length gives "".
                switch (aDataLength) {
                    case 0:
                        return Utility.ParseUserFormatFloat(aUserFormat, Utility.PrepareFloat(aExpression, aData[0]));
                    case 2:
                        // getShort reads the first two bytes as a signed big-endian value, so 0xFF
                        // 0xFE gives -2.
                        return Utility.ParseUserFormatFloat(aUserFormat, Utility.PrepareFloat(aExpression, ByteBuffer.wrap(aData).order(ByteOrder.BIG_ENDIAN).getShort()));
                    case 4:
                        return Utility.ParseUserFormatFloat(aUserFormat, Utility.PrepareFloat(aExpression, ModbusUtil.registersToFloat(aData)));
                    case 10:
                        return Utility.ParseUserFormatDouble(aUserFormat, Utility.ByteArrayToSLongFloat(aData));
                    case 18:
                        return Utility.ParseUserFormatFloat(aUserFormat, Utility.PrepareFloat(aExpression, Utility.TwoBytesToInt(aData)));
                    case 19:
                        return Utility.ParseUserFormatFloat(aUserFormat, Utility.PrepareFloat(aExpression, Utility.FourBytesToLong(aData)));
                    default:
                        return "";
                }

            case 4: { //string
                if (recordIsMissing)
                    return "";
                // The index into aStringList comes from the data only for lengths 0 and 18; any
                // other length uses index 0. ArrayList.get throws IndexOutOfBoundsException when
                // the index is at or past the list size.
                if (aStringList != null) {
                    String s = aExpression;
                    if(s==null||s.isEmpty())
                        s = "value";
                    // The AND and >> searches only write log lines and do not affect the returned
                    // value.
                    Pattern p = Pattern.compile("AND");
                    Matcher m = p.matcher(s);

                    Pattern p2 = Pattern.compile(">>");
                    Matcher m2 = p2.matcher(s);

                    if(m.find()){
                        //Split by AND
                        String[] list = p.split("AND");
                        Log.d("PAGE_NUMBER", "find AND");
                        for (String t : list){
                            Log.d("PAGE_NUMBER", "AND: " + t);
                        }

                    }

                    if(m2.find()){
                        //Split by >>
                       String[] list = p2.split(">>");
                        Log.d("PAGE_NUMBER", "find >>");
                        for (String t : list){
                            Log.d("PAGE_NUMBER", ">>: " + t);
                        }
                    }

                    int iValue = 0;
                    switch (aDataLength) {
                        case 0:
                        case 18:
                            iValue = Utility.TwoBytesToInt(aData);
                            break;
                        default:
                            break;
                    }

                    return aStringList.get(iValue);
                }
                Log.d("PAGE_NUMBER", "aStringList: NULL");
                return "";
            }
            case 5:
                // Flag 5 formats the four-byte value in mode 0. When the result equals the epoch
                // string, it sets recordIsMissing and returns a fixed missing-record text;
                // otherwise it clears the flag and returns the time.
                String s = Utility.IntToDateTime(Utility.FourBytesToInt(aData), 0);
                if (s.equals("00:00:00 01-01-1970")) {
                    recordIsMissing = true;
                    return "запись отсутствует";
                } else
                    recordIsMissing = false;

                return s;

            case 6:
                // Flags 6 to 14 format the same four-byte value with IntToDateTime modes 1 to 9,
                // which is the flag minus 5.
                if (recordIsMissing)
                    return "";
                return Utility.IntToDateTime(Utility.FourBytesToInt(aData), 1);

            case 7:
                if (recordIsMissing)
                    return "";
                return Utility.IntToDateTime(Utility.FourBytesToInt(aData), 2);

            case 8:
                if (recordIsMissing)
                    return "";
                return Utility.IntToDateTime(Utility.FourBytesToInt(aData), 3);

            case 9:
                if (recordIsMissing)
                    return "";
                return Utility.IntToDateTime(Utility.FourBytesToInt(aData), 4);

            case 10:
                if (recordIsMissing)
                    return "";
                return Utility.IntToDateTime(Utility.FourBytesToInt(aData), 5);

            case 11:
                if (recordIsMissing)
                    return "";
                return Utility.IntToDateTime(Utility.FourBytesToInt(aData), 6);

            case 12:
                if (recordIsMissing)
                    return "";
                return Utility.IntToDateTime(Utility.FourBytesToInt(aData), 7);

            case 13:
                if (recordIsMissing)
                    return "";
                return Utility.IntToDateTime(Utility.FourBytesToInt(aData), 8);

            case 14:
                if (recordIsMissing)
                    return "";
                return Utility.IntToDateTime(Utility.FourBytesToInt(aData), 9);

            // Flag 15 builds a binary string with leading zeros dropped, so a value of 5 gives
            // "101" before 0 and 1 are replaced by "-" and "!". An all-zero value gets fixed
            // padding instead. Lengths other than 0, 18 and 19 leave strData as "".
            case 15: {
                String strData = "";
                if (recordIsMissing) {
                    return "";
                }
                if (aDataLength == 19) {
                    strData = Integer.toBinaryString(Utility.FourBytesToInt(aData));
                    if (strData.equals("0"))
                        strData = "00000000000000000000000000000000";
                }
                if (aDataLength == 18) {
                    String dat = Integer.toBinaryString(Utility.TwoBytesToInt(aData));
                    if (dat.equals("0"))
                        strData = "0000000000000000";
                    else
                        strData = dat;

                }
                if (aDataLength == 0) {
                    // The byte is widened with its sign, so a negative byte such as -1 gives 32
                    // ones. A zero byte is padded to 16 characters, not 8.
                    String dat = Integer.toBinaryString(aData[0]);
                    if (dat.equals("0"))
                        strData = "0000000000000000";
                    else
                        strData = dat;
                }

                strData = Utility.findAndReplace("0", strData, "-");
                strData = Utility.findAndReplace("1", strData, "!");


                return strData;
            }
            default:
                // Any other flag returns "0".
                Utility.IntToDouble(aData);
                return "0";
        }
    }





}
