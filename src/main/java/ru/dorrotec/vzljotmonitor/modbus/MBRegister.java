/*
 * MBRegister holds the description and last read value of one Modbus register and turns that value
 * into display text. The description covers its address variants, type and format codes, read and
 * write formulas, output format and label lists. Setters fill the fields, usually before any read.
 * getFormatedValue then picks a rendering by iDataType and then iDataFormat, using PrepareInt or
 * Utility helpers with sRegRead as the read formula. isHolding derives writability from the
 * address and the readOnly flag. Labels are appended in call order, so a label's position in its
 * list is the register value that it names.
 */
package ru.dorrotec.vzljotmonitor.modbus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.dorrotec.vzljotmonitor.monitor.Constants;
import ru.dorrotec.vzljotmonitor.utilities.Utility;

public class MBRegister implements Serializable {

    private int iID = 0;//идентификатор регистра
    private String sRegName = "";//наименование регистра
    /**
     * Six-digit Modbus notation whose hundred-thousands digit isHolding reads as the register
     * kind, so 400001 gives 4.
     */
    private int iRegAddress = 400001;// адрес регистра в Modbus
    private String sRegValue = "";//значение свойства
    private int iDataType = 0;//тип данных регистра
    private int iDataFormat = 0;//Формат данных регистра
    /**
     * Null until the first setString call; getFormatedValue checks for null before indexing, and
     * an index is the register value (or bit result) that the label names.
     */
    private ArrayList<String> stringList = null;//список значений регистра
    /**
     * Read by UNSIGNED8 format 4 only while hasToUseSecondaryStringList is set, and by UNSIGNED8
     * format 7 whatever that flag says.
     */
    private ArrayList<String> secondaryStringList = null;//дополнительный список значений регистра
    private String sRegWrite = "value";//формула перевода регистра
    /**
     * Passed as the formula to PrepareInt and Utility.PrepareFloat; with the default "value"
     * PrepareInt finds neither '*' nor '/' and returns its input unchanged.
     */
    private String sRegRead = "value";//обратная формула перевода регистра
    /**
     * Java format pattern handed to Utility.ParseUserFormatFloat or ParseUserFormatDouble, so the
     * default shows 2.5 as 2.500 under the default locale.
     */
    private String sFormat = "%.3f";//формат вывода данных
    private String sDimension = ""; //размерность параметра
    private int iRegState;//состояние регистра
    private String sState;
    private boolean hasToUseSecondaryStringList;
    private byte[] buf;
    private String sError;
    private boolean readOnly = false;
    private int iRegAddressInt = 400001;// адрес регистра в Modbus
    private int iRegAddressFloat = 400001;
    private boolean hasFloat = false;
    /**
     * 255 means the whole value is used as a list index; 0–7, 0–15 or 0–31 (by data type) picks
     * one bit through Utility.setBit instead.
     */
    private int bitToShow = 255;
    private String bitsToShowWord = "0";
    private int iRegAddress2 = 400001;
    private int iRegAddressFloat2 = 400001;
    private boolean hasOptionAddressRegs = false;
    /**
     * When true, getFormatedValue skips all formatting and returns fixed text.
     */
    private boolean valueWasSetInParser = false;
    private String stringForBit = null;
    private String valuesHint = null;
    /**
     * Any non-null value makes UNSIGNED16 format 3 show the raw text instead of the formatted
     * float.
     */
    private String keyToHide = null;
    private String formulaIndexes = null;
    private int bitMask = 0;
    private boolean isHasSecondLongPart = false;
    private boolean singleBit = false;
    private boolean isHasSecondFloatPart = false;
    private int regCountForRead = 0;
    private boolean registerWasRead = false;


    //Конструктор класса
    public MBRegister() {

    }

    // Преобразование long
    public static long PrepareInt(String sInputFormat, long l) {

        // Formula text is only tested for containing '*' or '/'; the number is then taken from
        // what follows "value*" or "value/", so that prefix must precede it or indexing the split
        // result throws.
        Pattern p1 = Pattern.compile("\\*{1}");// operation '*'
        Pattern p2 = Pattern.compile("/{1}");// operation '/'


        Pattern p3 = Pattern.compile("value\\*");// operation '*'
        Pattern p4 = Pattern.compile("value/");// operation '/'

        Matcher m1 = p1.matcher(sInputFormat);
        boolean b1 = m1.find();

        Matcher m2 = p2.matcher(sInputFormat);
        boolean b2 = m2.find();

        // Starting from l makes a formula with no operator return the value unchanged.
        long result = l;
        if (b1) {
            // "value*10" splits into "" and "10", so l = 5 gives 50.
            String[] words1 = p3.split(sInputFormat);
            result = Long.parseLong(words1[1]) * l;
        }
        // Деление имеет приоритет над умножением
        if (b2) {
            String[] words2 = p4.split(sInputFormat);
            // Returns at once, dividing the original l rather than the multiplied result;
            // "value/100" with 1234 gives 12 because long division truncates, and a zero divisor
            // throws ArithmeticException.
            return l / (Long.parseLong(words2[1]));
        }
        return result;
    }

    public void SetStringForBit(String sString) {
        stringForBit = sString;
    }

    public String GetStringForBit() {
        return stringForBit;
    }

    public void SetKeyToHide(String sString) {
        keyToHide = sString;
    }

    public String GetStringKeyToHide() {
        return keyToHide;
    }

    public void SetValueWasSetInParser(boolean wasSet) {
        valueWasSetInParser = wasSet;
    }

    public boolean GetValueWasSetInParser() {
        return valueWasSetInParser;
    }

    public void SetbitsToShowWord(String bits) {
        bitsToShowWord = bits;
    }

    public String GetbitsToShowWord() {
        return bitsToShowWord;
    }

    public int GetBitToShow() {
        return bitToShow;
    }

    public void SetBitToShow(int iBit) {
        bitToShow = iBit;
    }

    public void SetReadOnly(boolean bReadonly) {
        readOnly = bReadonly;
    }

    //Имя регистра
    public String getRegName() {
        return sRegName;
    }

    public void SetRegName(String s) {
        sRegName = s;
    }

    //Идентификатор
    public int GetID() {
        return iID;
    }

    public void SetID(int i) {
        iID = i;
    }

    //Адрес регистра в Modbus
    public int getRegAddress() {
        return iRegAddress;
    }

    public void SetRegAddress(int iAddress) {
        iRegAddress = iAddress;
    }

    public int getBitMask() {
        return bitMask;
    }

    public void SetBitMask(int iMask) {
        bitMask = iMask;
    }

    public int getRegAddressFloat() {
        return iRegAddressFloat;
    }

    public void SetRegAddressFloat(int iAddress) {
        iRegAddressFloat = iAddress;
    }

    public int getRegAddress2() {
        return iRegAddress2;
    }

    public void SetRegAddress2(int iAddress) {
        iRegAddress2 = iAddress;
    }

    public int getRegAddressFloat2() {
        return iRegAddressFloat2;
    }

    public void SetRegAddressFloat2(int iAddress) {
        iRegAddressFloat2 = iAddress;
    }

    //Значение
    public String getRegValue() {
        return sRegValue;
    }

    public void SetRegValue(String s) {
        sRegValue = s;
    }

    public String GetValuesHint() {
        return valuesHint;
    }

    public void SetValueHint(String s) {
        valuesHint = s;
    }

    //Тип данных
    public int getDataType() {
        return iDataType;
    }

    public void SetDataType(int i) {
        iDataType = i;
    }

    //Формат данных
    public int getDataFormat() {
        return iDataFormat;
    }

    public void SetDataFormat(int i) {
        iDataFormat = i;
    }

    //Параметры
    public ArrayList<String> getString() {
        return stringList;
    }

    /**
     * Each call appends one label, creating the list on first use; labels are never replaced, only
     * cleared by nullifyStringList.
     */
    public void setString(String s) {
        if (stringList == null) {
            stringList = new ArrayList<String>();
            stringList.add(s);
        } else {
            stringList.add(s);
        }
    }

    //Параметры
    public ArrayList<String> getString2() {
        return secondaryStringList;
    }

    public void setString2(String s) {
        if (secondaryStringList == null) {
            secondaryStringList = new ArrayList<String>();
            secondaryStringList.add(s);
        } else {
            secondaryStringList.add(s);
        }
    }

    public void SetHasToUseSecondarySTringList(boolean b) {
        hasToUseSecondaryStringList = b;
    }

    public boolean GetHasToUseSecondarySTringList() {
        return hasToUseSecondaryStringList;
    }

    /**
     * After this, the next setString call starts a fresh list whose first label maps to index 0.
     */
    public void nullifyStringList() {
        stringList = null;
    }

    public boolean isHolding() {
        // Integer division keeps the leading digit: 400001 gives 4 (holding), 300001 gives 3
        // (not); any address below 100000 gives 0 and also counts, and readOnly overrides both.
        if (((getRegAddress() / 100000) == 4 || (getRegAddress() / 100000) == 0) && !readOnly)
            return true;
        else
            return false;
    }

    public void setHasFloat(boolean b) {
        hasFloat = b;
    }

    public boolean getHasFloat() {
        return hasFloat;
    }

    //Обработчик записи в регистр
    public String getRegWriteHandler() {
        return sRegWrite;
    }

    public void SetRegWriteHandler(String s) {
        sRegWrite = s;
    }

    //Обработчик чтения из регистра
    public String getRegReadHandler() {
        return sRegRead;
    }

    public void SetRegReadHandler(String s) {
        sRegRead = s;
    }


    //Состояние регистра
    public int getRegState() {
        return iRegState;
    }

    public void SetRegState(int i) {
        iRegState = i;
    }

    public String getStringState() {
        return sState;
    }

    public void SetFormulaIndexes(String s) {
        formulaIndexes = s;
    }

    public String GetFormulaIndexes() {
        return formulaIndexes;
    }

    public void setStringState(String s) {
        sState = s;
    }

    public void SetHasOptionAddressRegs(boolean b) {
        hasOptionAddressRegs = b;
    }

    public boolean GetHasOptionAddressRegs() {
        return hasOptionAddressRegs;
    }

    public boolean GetIsHasSecondLongPart() {
        return isHasSecondLongPart;
    }

    public void SetIsHasSecondLongPart(boolean b) {
        isHasSecondLongPart = b;
    }

    public void SetIsHasSecondFloatPart(boolean b) {
        isHasSecondFloatPart = b;
    }

    public boolean GetIsHasSecondFloatPart() {
        return isHasSecondFloatPart;
    }

    public void SetRegCountForRead(int iHowManyToRead) {
        regCountForRead = iHowManyToRead;
    }

    public int GetRegForCount() {
        return regCountForRead;
    }

    public void SetSingleBit(boolean b) {
        singleBit = b;
    }

    public boolean GetSingleBit() {
        return singleBit;
    }

    public boolean GetRegisterWasRead() {
        return registerWasRead;
    }

    public void SetRegisterWasRead(boolean b) {
        registerWasRead = b;
    }

    //Данные для хранения ошибки
    public String getError() {
        return sError;
    }

    public void SetError(String s) {
        sError = s;
    }

    public byte[] getBuf() {
        return buf;
    }

    public void setBuf(byte[] buf) {
        this.buf = buf;
    }


    //Показать отформатированное значение свойства (значение из регистра + формат данных + формат вывода)
    public String getFormatedValue() {
        // Chooses the display by iDataType, then iDataFormat; combinations without a branch return
        // the raw text. Numeric branches throw NumberFormatException when sRegValue is not a
        // number.
        // Values filled by the parser are never formatted here.
        if (!GetValueWasSetInParser()) {
            if (iDataType == Constants.UNSIGNED8TYPE) {
                switch (iDataFormat) {
                    case 0:
                        return sRegValue;
                    case 1:
                        // "255" becomes "0xff".
                        return "0x" + Integer.toHexString(Integer.parseInt(sRegValue));
                    case 2:
                        return Utility.parceBinary(Integer.parseInt(sRegValue), 8);
                    case 3:
                        // Commas are swapped for dots so "1,5" parses; the read formula is applied
                        // before sFormat.
                        return Utility.ParseUserFormatFloat(sFormat, Utility.PrepareFloat(getRegReadHandler(),
                                Float.parseFloat(Utility.findAndReplace(",", sRegValue, "."))));
                    case 4:
                        if (bitToShow == 255) {
                            // This text passes through untouched because Integer.parseInt below
                            // would throw on it.
                            if (sRegValue.equals("Отключено"))
                                return sRegValue;
                            int iL = Integer.parseInt(sRegValue);
                            // Secondary labels win when enabled and the index fits, then primary
                            // labels, then the raw text; value "2" with labels [a, b, c] shows
                            // "c".
                            if (hasToUseSecondaryStringList && secondaryStringList != null && iL >= 0 && secondaryStringList.size() > iL)
                                return secondaryStringList.get(iL);
                            else if (stringList != null && iL >= 0 && stringList.size() > iL) {
                                return stringList.get(iL);
                            } else
                                return sRegValue;
                        } else if (bitToShow >= 0 && bitToShow <= 7) {
                            // Utility.setBit turns the value, bit number and stringForBit into the
                            // list index to show.
                            int iL = Utility.setBit(sRegValue, GetBitToShow(), GetStringForBit());
                            if (stringList != null && stringList.size() > iL)
                                return stringList.get(iL);
                            else
                                return Utility.ParseUserFormatFloat(sFormat, Utility.PrepareFloat(getRegReadHandler(),
                                        Float.parseFloat(Utility.findAndReplace(",", sRegValue, "."))));
                        } else {
                            // A bitToShow outside 0–7 and not 255 is shown as a formatted float
                            // instead.
                            return Utility.ParseUserFormatFloat(sFormat, Utility.PrepareFloat(getRegReadHandler(),
                                    Float.parseFloat(Utility.findAndReplace(",", sRegValue, "."))));
                        }
                    case 17:
                        return Utility.SetbitsReadWord(GetbitsToShowWord(), getRegValue(), getBitMask());

                    case 7:
                        // Index into the secondary list only; when that list is null or too short
                        // the raw text is shown.
                        int iS = Integer.parseInt(sRegValue);
                        if (secondaryStringList != null && secondaryStringList.size() > iS) {
                            return secondaryStringList.get(iS);
                        } else {
                            return sRegValue;
                        }
                    default:
                        return sRegValue;
                }
            }

            if (iDataType == Constants.SIGNED8TYPE) {
                if (iDataFormat == 4) {
                    if (bitToShow == 255) {
                        if (sRegValue.equals("Отключено"))
                            return sRegValue;
                        int iL = Integer.parseInt(sRegValue);
                        // Negative values skip labels; the size test always holds for them, so any
                        // non-null list yields the fixed placeholder text.
                        if (stringList != null && stringList.size() > iL && iL >= 0)
                            return stringList.get(iL);
                        else if (stringList != null && stringList.size() > iL && iL < 0)
                            return "не исп.";
                        else
                            return sRegValue;
                    } else if (bitToShow >= 0 && bitToShow <= 7) {
                        int iL = Utility.setBit(sRegValue, GetBitToShow(), GetStringForBit());
                        if (stringList != null && stringList.size() > iL)
                            if (sRegRead.equals("value"))
                                return stringList.get(iL);
                            else {
                                // sRegRead holds an integer here, and the + joins text: label "Ch"
                                // with sRegRead "1" shows "Ch1".
                                int i = Integer.parseInt(sRegRead);
                                return stringList.get(iL) + i;
                            }
                        else
                            return sRegValue;
                    } else
                        return sRegValue;
                }

                // Every other SIGNED8 format shows the raw text.
                if (iDataFormat == 0) {
                    return sRegValue;
                } else
                    return sRegValue;
            }

            if (iDataType == Constants.SIGNED16TYPE) {
                switch (iDataFormat) {
                    case 7:
                        return sRegValue;
                    case 17:
                        return Utility.SetbitsReadWord(GetbitsToShowWord(), getRegValue(), getBitMask());
                    case 3: //float value show
                        return Utility.ParseUserFormatFloat(sFormat, Utility.PrepareFloat(getRegReadHandler(),
                                Float.parseFloat(Utility.findAndReplace(",", sRegValue, "."))));
                    default:
                        return sRegValue;
                }
            }

            if (iDataType == Constants.SIGNED32TYPE) {

                switch (iDataFormat) {
                    case 0: {
                        // The value is parsed as long and scaled by sRegRead before printing.
                        return Long.toString(PrepareInt(sRegRead, Long.parseLong(sRegValue)));
                    }
                    case 4:
                        // No 255 case here; when no label fits, the raw text is shown unscaled.
                        if (bitToShow >= 0 && bitToShow <= 31) {
                            int iL = Utility.setBit(sRegValue, GetBitToShow(), GetStringForBit());
                            if (stringList != null && stringList.size() > iL)
                                return stringList.get(iL);
                        }
                        return sRegValue;
                    //Значение битов в слове
                    case 15: {
                        // Only zero is padded to 32 digits; other values keep no leading zeros,
                        // and negative ints give their 32-bit two's-complement form.
                        String bin = Integer.toBinaryString(Integer.parseInt(sRegValue));
                        if (bin.equals("0"))
                            bin = "00000000000000000000000000000000";

                        // Zeros become '-' and ones '!', so 5 ("101") shows as "!-!".
                        String binaryOneToSym = Utility.findAndReplace("1",
                                Utility.findAndReplace("0", bin, "-"), "!");

                        return binaryOneToSym;
                    }
                    case 3: //float value show
                        return Utility.ParseUserFormatFloat(sFormat, Utility.PrepareFloat(getRegReadHandler(),
                                Double.parseDouble(Utility.findAndReplace(",", sRegValue, "."))));
                    default:
                        return sRegValue;
                }
            }

            if (iDataType == Constants.UNSIGNED16TYPE) {

                switch (iDataFormat) {
                    case 0: {

                        return sRegValue;
                    }
                    case 1: {
                        // The mask keeps the low 16 bits, so "-1" with formula "value" shows
                        // "0xffff".
                        return "0x" + Long.toHexString(PrepareInt(sRegRead, Integer.parseInt(sRegValue)) & 0xffff);

                    }
                    // Any path here that does not return (no fitting label, or a bitToShow outside
                    // both tested ranges) falls through into case 16, so these cases must stay
                    // adjacent and in this order.
                    case 4:
                        if (bitToShow == 255) {
                            if (sRegValue.equals("Отключено"))
                                return sRegValue;
                            int iL = Integer.parseInt(sRegValue);
                            if (stringList != null && iL >= 0 && stringList.size() > iL)
                                return stringList.get(iL);
                            else
                                return sRegValue;
                        } else if (bitToShow >= 0 && bitToShow <= 15) {
                            int iL = Utility.setBit(sRegValue, GetBitToShow(), GetStringForBit());
                            if (stringList != null && stringList.size() > iL)
                                return stringList.get(iL);
                        }
                        // далее как для формата 16
                    //Формат как в BRIZ
                    //Биты в слове
                    case 16: {
                        // Repeats the label lookup for the selected bit; without a fitting label
                        // the word is shown by bitsToShowWord and bitMask.
                        int iL = Utility.setBit(sRegValue, GetBitToShow(), GetStringForBit());
                        if (stringList != null && stringList.size() > iL)
                            return stringList.get(iL);
                        else
                            return Utility.SetbitsReadWord(GetbitsToShowWord(), getRegValue(), getBitMask());
                    }
                    //Значение битов в слове
                    case 15: {
                        // Same symbol mapping as the 32-bit case, but zero is padded to 16 digits.
                        String bin = Integer.toBinaryString(Integer.parseInt(sRegValue));
                        if (bin.equals("0"))
                            bin = "0000000000000000";

                        String binaryOneToSym = Utility.findAndReplace("1",
                                Utility.findAndReplace("0", bin, "-"), "!");

                        return binaryOneToSym;
                    }
                    //Показать слово битами
                    case 17:
                        return Utility.SetbitsReadWord(GetbitsToShowWord(), getRegValue(), getBitMask());
                    case 3:
                        // The second test is always true once the first fails, so this case always
                        // returns and never reaches default.
                        if (GetStringKeyToHide() != null)
                            return sRegValue;
                        else if (GetStringKeyToHide() == null) {
                            return Utility.ParseUserFormatFloat(sFormat, Utility.PrepareFloat(getRegReadHandler(),
                                    Float.parseFloat(Utility.findAndReplace(",", sRegValue, "."))));
                        }
                    default:
                        // Any other format parses an int and scales it: "1234" with "value/10"
                        // gives "123".
                        return Long.toString(PrepareInt(sRegRead, Integer.parseInt(sRegValue)));
                }
            }
            if (iDataType == Constants.FLOATTYPE) {
                // Uses getFormat() whatever iDataFormat holds, so every FLOATTYPE value is scaled
                // and formatted.
                return Utility.ParseUserFormatFloat(getFormat(), Utility.PrepareFloat(getRegReadHandler(),
                        Float.parseFloat(Utility.findAndReplace(",", sRegValue, "."))));
            }
            if (iDataType == Constants.BOOLEANTYPE || iDataType == Constants.STRINGTYPE || iDataType == Constants.INT64TYPE) {
                return sRegValue;
            }
            if (iDataType == Constants.DOUBLETYPE) {
                switch (iDataFormat) {
                    case 3:
                        // Format 3 formats the double directly; sRegRead is not applied to
                        // DOUBLETYPE values.
                        return Utility.ParseUserFormatDouble(sFormat, Double.parseDouble(sRegValue));
                    default:
                        return sRegValue;
                }
            }

            if (iDataType == Constants.UNSIGNED32TYPE) {
                switch (iDataFormat) {
                    case 0: {

                        return Long.toString(PrepareInt(sRegRead, Long.parseLong(sRegValue)));
                    }
                    case 1:
                        // Unlike the UNSIGNED16 hex case, no mask is applied after scaling.
                        return "0x" + Long.toHexString(PrepareInt(sRegRead, Long.parseLong(sRegValue)));

                    //Значение битов в слове
                    case 15: {
                        // Parsed as int, so a value above Integer.MAX_VALUE throws
                        // NumberFormatException here.
                        String bin = Integer.toBinaryString(Integer.parseInt(sRegValue));
                        if (bin.equals("0"))
                            bin = "00000000000000000000000000000000";

                        String binaryOneToSym = Utility.findAndReplace("1",
                                Utility.findAndReplace("0", bin, "-"), "!");

                        return binaryOneToSym;
                    }
                    case 5:
                        // Formats 5 to 14 pass modes 0 to 9 (iDataFormat minus 5) to
                        // Utility.IntToDateTime.
                        return Utility.IntToDateTime(Integer.parseInt(sRegValue), 0);
                    case 6:
                        return Utility.IntToDateTime(Integer.parseInt(sRegValue), 1);
                    case 7:
                        return Utility.IntToDateTime(Integer.parseInt(sRegValue), 2);
                    case 8:
                        return Utility.IntToDateTime(Integer.parseInt(sRegValue), 3);
                    case 9:
                        return Utility.IntToDateTime(Integer.parseInt(sRegValue), 4);
                    case 10:
                        return Utility.IntToDateTime(Integer.parseInt(sRegValue), 5);
                    case 11:
                        return Utility.IntToDateTime(Integer.parseInt(sRegValue), 6);
                    case 12:
                        return Utility.IntToDateTime(Integer.parseInt(sRegValue), 7);
                    case 13:
                        return Utility.IntToDateTime(Integer.parseInt(sRegValue), 8);
                    case 14:
                        return Utility.IntToDateTime(Integer.parseInt(sRegValue), 9);
                    case 19:
                        return Utility.ShowIdentifier(sRegValue);
                    case 4:
                        if (bitToShow >= 0 && bitToShow <= 31) {
                            int iL = Utility.setBit(sRegValue, GetBitToShow(), GetStringForBit());
                            if (stringList != null && stringList.size() > iL)
                                return stringList.get(iL);
                        }
                        // With no fitting label the value is printed after scaling, unlike
                        // SIGNED32 format 4.
                        return Long.toString(PrepareInt(sRegRead, Long.parseLong(sRegValue)));

                    case 3://float value show
                        return Utility.ParseUserFormatFloat(sFormat, Utility.PrepareFloat(getRegReadHandler(),
                                Double.parseDouble(Utility.findAndReplace(",", sRegValue, "."))));
                    default:
                        return sRegValue;
                }
            }
        } else {
            // Parser-set values always get this fixed text in place of their content.
            return "Не реал. в верс.";
        }
        // Reached only for a data type that matches none of the blocks above; the raw text is
        // returned.
        return sRegValue;
    }


    //Показать единицы измерения параметра
    public String getDimension() {
        return sDimension;
    }

    public void setDimension(String s) {
        sDimension = s;
    }

    public String getFormat() {
        return sFormat;
    }

    public void setFormat(String s) {
        sFormat = s;
    }
}
