/*
 * Reads and writes typed values in a Modbus device's registers and coils through ModbusFunctions,
 * converting between Java numbers and 16-bit register words. Reads choose holding or input
 * registers from the leading digit of a six-digit logical address. They then pull hex digit pairs
 * out of the response's hex text, where each byte is two characters followed by one separator and
 * the data pairs start at character 9. Writes split a value into one or two SimpleRegisters and
 * send them with WriteMultipleRegisters at the address minus 400001. The float read and write
 * apply a "value*k" or "value/k" scaling formula through PrepareFloat. Archive and device-name
 * reads collect the response's hex characters for Utility to decode.
 */
package ru.dorrotec.vzljotmonitor.modbus;

import android.util.Log;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.procimg.SimpleRegister;
import net.wimpi.modbus.util.ModbusUtil;

import ru.dorrotec.vzljotmonitor.utilities.Utility;

public class ModbusRegisters {

    /**
     * Applies a scaling formula of the form "value*k" or "value/k" to value; with no '*' or '/'
     * anywhere in formula, value comes back unchanged, and a null formula makes matcher throw
     * NullPointerException.
     */
    public static float PrepareFloat(String formula, float value)
    {
        Pattern  patternMul = Pattern.compile("\\*");
        Pattern  patternDiv = Pattern.compile("/");
        Pattern  patternMulF = Pattern.compile("value\\*");
        Pattern  patternDivF = Pattern.compile("value/");
        Matcher matcherMul = patternMul.matcher(formula);
        Matcher matcherDiv = patternDiv.matcher(formula);
        float result = value;
        // A '*' anywhere triggers this branch, but the split is on "value*". For "value*0.1" the
        // pieces are "" and "0.1", so 25 becomes 2.5. A '*' without a preceding "value" leaves one
        // piece, and pieces[1] throws ArrayIndexOutOfBoundsException.
        if(matcherMul.find())
        {
            String[] pieces = patternMulF.split(formula);
            result = value * Float.parseFloat(pieces[1]);
        }

        // Checked after the multiply branch and computed from the original value, so a formula
        // containing both operators ends with the division result. For "value/4", 10 becomes 2.5;
        // a divisor of "0" gives Infinity or NaN under float arithmetic.
        if(matcherDiv.find())
        {
            String[] pieces = patternDivF.split(formula);
            result = value / Float.parseFloat(pieces[1]);
        }
        return result;
    }

    /**
     * Same formula rules as PrepareFloat but on a double. The factor is still read with
     * Float.parseFloat, so it has float precision before being widened for the multiply or divide.
     */
    public static double PrepareDouble(String formula, double value)
    {
        Pattern  patternMul = Pattern.compile("\\*{1}");
        Pattern  patternDiv = Pattern.compile("/{1}");
        Pattern  patternMulF = Pattern.compile("value\\*");
        Pattern  patternDivF = Pattern.compile("value/");
        Matcher matcherMul = patternMul.matcher(formula);
        Matcher matcherDiv = patternDiv.matcher(formula);
        double result = value;
        if(matcherMul.find())
        {
            String[] pieces = patternMulF.split(formula);
            result = value * Float.parseFloat(pieces[1]);
        }

        if(matcherDiv.find())
        {
            String[] pieces = patternDivF.split(formula);
            result = value / Float.parseFloat(pieces[1]);
        }
        return result;
    }

    /**
     * Sends a float as two consecutive holding registers at a logical 4xxxxx address; for example,
     * 400001 maps to protocol address 0 and 400010 to 9.
     */
    public static void WriteFloatRegister(int register, float value, String func) throws ModbusException, IOException
    {
        //float to two registers
        Register[] r = new Register[2];
        SimpleRegister sr1 = new SimpleRegister(1);
        SimpleRegister sr2 = new SimpleRegister(1);
        byte[] valArray1 = new byte[2];
        byte[] valArray2 = new byte[2];
        // The formula is applied before encoding. ReadFloatRegister applies the same formula after
        // decoding, so "value*10" multiplies by 10 in both directions.
        float v1 = PrepareFloat(func,value);
        // floatToRegisters yields four bytes. The first two go to the register at the lower
        // address and the last two to the next one, in the order the library returns them.
        byte[] tmp = ModbusUtil.floatToRegisters(v1);
        valArray1[0] = tmp[0];
        valArray1[1] = tmp[1];
        valArray2[0] = tmp[2];
        valArray2[1] = tmp[3];
        sr1.setValue(valArray1);
        sr2.setValue(valArray2);
        r[0] = sr1;
        r[1] = sr2;

        try{
            // Writes use a fixed 400001 offset instead of LogToAbs, so register must carry the
            // 4xxxxx prefix; a five-digit address such as 40001 would give a negative protocol
            // address.
            ModbusFunctions.WriteMultipleRegisters(register - 400001, r);
        }
        catch(ModbusIOException e1){
            throw new ModbusIOException(e1.getMessage());
        }
        catch(ModbusSlaveException e2){
            // The rethrown slave exception is always built with code 0, so callers see 0 instead
            // of the code the device reported.
            throw new ModbusSlaveException(0);
        }
        catch (ModbusException e3){
            throw new ModbusException(e3.getMessage());
        }
        catch(IOException e4){
            throw new IOException(e4.getMessage());
        }
    }

    /**
     * Encodes value into four bytes with intToRegisters and writes them as two registers, first
     * two bytes first, at register minus 400001.
     */
    public static void WriteUnsigned32Register(int register, int value, String func) throws ModbusException, IOException
    {
        //int to two registers
        Register[] r = new Register[2];
        SimpleRegister sr1 = new SimpleRegister(1);
        SimpleRegister sr2 = new SimpleRegister(1);
        byte[] valArray1 = new byte[2];
        byte[] valArray2 = new byte[2];
        byte[] tmp = ModbusUtil.intToRegisters(value);
        valArray1[0] = tmp[0];
        valArray1[1] = tmp[1];
        valArray2[0] = tmp[2];
        valArray2[1] = tmp[3];
        sr1.setValue(valArray1);
        sr2.setValue(valArray2);
        r[0] = sr1;
        r[1] = sr2;

        try{
            ModbusFunctions.WriteMultipleRegisters(register - 400001, r);
        }
        catch(ModbusIOException e1){
            throw new ModbusIOException(e1.getMessage());
        }
        catch(ModbusSlaveException e2){
            throw new ModbusSlaveException(0);
        }
        catch (ModbusException e3){
            throw new ModbusException(e3.getMessage());
        }
        catch(IOException e4){
            throw new IOException(e4.getMessage());
        }
    }

    public static void WriteSigned32Register(int register, int value, String func) throws ModbusException, IOException
    {
        //int to two registers
        Register[] r = new Register[2];
        SimpleRegister sr1 = new SimpleRegister(1);
        SimpleRegister sr2 = new SimpleRegister(1);
        byte[] valArray1 = new byte[2];
        byte[] valArray2 = new byte[2];
        byte[] tmp = ModbusUtil.intToRegisters(value);
        valArray1[0] = tmp[0];
        valArray1[1] = tmp[1];
        valArray2[0] = tmp[2];
        valArray2[1] = tmp[3];
        sr1.setValue(valArray1);
        sr2.setValue(valArray2);
        r[0] = sr1;
        r[1] = sr2;

        try{
            ModbusFunctions.WriteMultipleRegisters(register - 400001, r);
        }
        catch(ModbusIOException e1){
            throw new ModbusIOException(e1.getMessage());
        }
        catch(ModbusSlaveException e2){
            throw new ModbusSlaveException(0);
        }
        catch (ModbusException e3){
            throw new ModbusException(e3.getMessage());
        }
        catch(IOException e4){
            throw new IOException(e4.getMessage());
        }
    }

    /**
     * Writes one register. The int is narrowed to short first, so only its low 16 bits are sent;
     * for example, 70000 becomes 4464.
     */
    public static void WriteUnsigned16Register(int register, int value, String func) throws ModbusException, IOException
    {
        //unsigned short to register
        Register[] r = new Register[1];
        SimpleRegister sr1 = new SimpleRegister(1);
        byte[] valArray1 = new byte[2];
        // unsignedShortToRegister gives two bytes, both copied into the single register in the
        // order returned.
        byte[] tmp = ModbusUtil.unsignedShortToRegister((short) value);
        valArray1[0] = tmp[0];
        valArray1[1] = tmp[1];
        sr1.setValue(valArray1);
        r[0] = sr1;
        try{
            ModbusFunctions.WriteMultipleRegisters(register - 400001, r);
        }
        catch(ModbusIOException e1){
            throw new ModbusIOException(e1.getMessage());
        }
        catch(ModbusSlaveException e2){
            throw new ModbusSlaveException(0);
        }
        catch (ModbusException e3){
            throw new ModbusException(e3.getMessage());
        }
        catch(IOException e4){
            throw new IOException(e4.getMessage());
        }
    }

    /**
     * Narrows value to short and encodes it with shortToRegister, so -1 and 65535 produce the same
     * register bytes.
     */
    public static void WriteSigned16Register(int register, int value, String func) throws ModbusException, IOException
    {
        //short to register
        Register[] r = new Register[1];
        SimpleRegister sr1 = new SimpleRegister(1);
        byte[] valArray1 = new byte[2];
        byte[] tmp = ModbusUtil.shortToRegister((short)value);
        valArray1[0] = tmp[0];
        valArray1[1] = tmp[1];
        sr1.setValue(valArray1);
        r[0] = sr1;
        try{
            ModbusFunctions.WriteMultipleRegisters(register - 400001, r);
        }
        catch(ModbusIOException e1){
            throw new ModbusIOException(e1.getMessage());
        }
        catch(ModbusSlaveException e2){
            throw new ModbusSlaveException(0);
        }
        catch (ModbusException e3){
            throw new ModbusException(e3.getMessage());
        }
        catch(IOException e4){
            throw new IOException(e4.getMessage());
        }
    }

    /**
     * Writes the low 8 bits of value as a register value from 0 to 255.
     */
    public static void WriteUnsigned8Register(int register, int value, String func) throws ModbusException, IOException
    {
        //byte to one register
        Register[] r = new Register[1];
        SimpleRegister sr1 = new SimpleRegister(1);
        // The cast keeps the low byte and unsignedByteToInt widens it without sign; -1 becomes
        // 255, and 300 becomes 44.
        byte tmp = (byte)value;
        int  result = ModbusUtil.unsignedByteToInt(tmp);
        sr1.setValue(result);
        r[0] = sr1;
        try{
            ModbusFunctions.WriteMultipleRegisters(register - 400001, r);
        }
        catch(ModbusIOException e1){
            throw new ModbusIOException(e1.getMessage());
        }
        catch(ModbusSlaveException e2){
            throw new ModbusSlaveException(0);
        }
        catch (ModbusException e3){
            throw new ModbusException(e3.getMessage());
        }
        catch(IOException e4){
            throw new IOException(e4.getMessage());
        }
    }

    /**
     * Encodes exactly as WriteUnsigned8Register: a negative byte is sent as its unsigned form, so
     * -5 becomes 251 in the register.
     */
    public static void WriteSigned8Register(int register, int value, String func) throws ModbusException, IOException
    {
        //byte to one register
        Register[] r = new Register[1];
        SimpleRegister sr1 = new SimpleRegister(1);
        byte tmp = (byte)value;
        int  result = ModbusUtil.unsignedByteToInt(tmp);
        sr1.setValue(result);
        r[0] = sr1;
        try{
            ModbusFunctions.WriteMultipleRegisters(register - 400001, r);
        }
        catch(ModbusIOException e1){
            throw new ModbusIOException(e1.getMessage());
        }
        catch(ModbusSlaveException e2){
            throw new ModbusSlaveException(0);
        }
        catch (ModbusException e3){
            throw new ModbusException(e3.getMessage());
        }
        catch(IOException e4){
            throw new IOException(e4.getMessage());
        }
    }

    /**
     * Reads two registers and decodes them as a float, then applies func through PrepareFloat.
     * Addresses starting with 4 read holding registers and all others read input registers.
     */
    public static float ReadFloatRegister(int register, String func) throws ModbusException, IOException
    {
        //4 bytes to one float
        float answer = 0;
        try {
            ModbusResponse response;
            if (isHolding(register))
            {
                response = ModbusFunctions.ReadHoldingRegisters(LogToAbs(register), 2);
            }
            else
            {
                response = ModbusFunctions.ReadInputRegisters(LogToAbs(register), 2);
            }

            // The hex text of the response is handled as characters: each byte is two hex digits
            // and a separator, and the first data pair sits at indexes 9 and 10.
            byte[] source = response.getHexMessage().getBytes();
            byte[] intermediate = new byte[8];
            // The loop and switch copy the four data pairs at 9, 12, 15 and 18 into eight
            // consecutive characters. Data pairs "41", "20", "00", "00" become "41200000".
            for(int i = 0; i <= 3; i ++)
            {
                switch (i)
                {
                    case 0:
                        intermediate[0] = source[9];
                        intermediate[1] = source[10];
                        break;
                    case 1:
                        intermediate[2] =  source[12];
                        intermediate[3] =  source[13];
                        break;
                    case 2:
                        intermediate[4] =  source[15];
                        intermediate[5] =  source[16];
                        break;
                    case 3:
                        intermediate[6] =  source[18];
                        intermediate[7] =  source[19];
                        break;
                }
            }
            // The eight hex characters go through Utility.ConvertStringToByte and then
            // registersToFloat.
            float result = ModbusUtil.registersToFloat(Utility.ConvertStringToByte(new String(intermediate)));
            answer = PrepareFloat(func,result);
        }
        catch(ModbusIOException e1){
            throw new ModbusIOException(e1.getMessage());
        }
        catch(ModbusSlaveException e2){
            throw new ModbusSlaveException(0);
        }
        catch (ModbusException e3){
            throw new ModbusException(e3.getMessage());
        }
        catch(IOException e4){
            throw new IOException(e4.getMessage());
        }
        catch(ArrayIndexOutOfBoundsException f)
        {
            // Reached when the hex text is too short for index 19, or when a malformed formula
            // makes PrepareFloat index past its split. In both cases the method returns 0 instead
            // of throwing.
            Log.d("myLogs", "Brainfuck exception: +1");
            answer = 0;
        }
        return answer;
    }

    /**
     * Requests four registers and decodes the first four data pairs of the response the same way
     * ReadFloatRegister does. The int result is widened to long on return.
     */
    public static long ReadUnsigned32Register(int register) throws ModbusException, IOException
    {
        //4 bytes to one unsigned
        int answer = 0;
        try {
            ModbusResponse response;
            if (isHolding(register))
            {
                response = ModbusFunctions.ReadHoldingRegisters(LogToAbs(register), 4);
            }
            else
            {
                response = ModbusFunctions.ReadInputRegisters(LogToAbs(register), 4);
            }
            byte[] source = response.getHexMessage().getBytes();
            byte[] intermediate = new byte[8];
            for(int i = 0; i <= 3; i ++)
            {
                switch (i)
                {
                    case 0:
                        intermediate[0] = source[9];
                        intermediate[1] = source[10];
                        break;
                    case 1:
                        intermediate[2] =  source[12];
                        intermediate[3] =  source[13];
                        break;
                    case 2:
                        intermediate[4] =  source[15];
                        intermediate[5] =  source[16];
                        break;
                    case 3:
                        intermediate[6] =  source[18];
                        intermediate[7] =  source[19];
                        break;
                }
            }
            answer = ModbusUtil.registersToInt(Utility.ConvertStringToByte(new String(intermediate)));
        }
        catch(ModbusIOException e1){
            throw new ModbusIOException(e1.getMessage());
        }
        catch(ModbusSlaveException e2){
            throw new ModbusSlaveException(0);
        }
        catch (ModbusException e3){
            throw new ModbusException(e3.getMessage());
        }
        catch(IOException e4){
            throw new IOException(e4.getMessage());
        }
        return answer;
    }

    /**
     * Turns a six-digit logical address into a zero-based protocol address by dropping the leading
     * type digit and subtracting 1. For example, 400010 becomes 9, 300005 becomes 4, and 1 becomes
     * 0.
     */
    private static int LogToAbs(int register)
    {
        // Integer division isolates the leading digit only for six-digit addresses; a five-digit
        // 40001 gives 0 here and 40000 as the result.
        int typeDigit = register/100000;
        return register - typeDigit*100000 - 1;
    }

    /**
     * True only when the leading digit of a six-digit address is 4; every other address, including
     * five-digit ones, is read as an input register.
     */
    private static boolean isHolding(int register)
    {
        return (register / 100000 == 4);
    }

    /**
     * Reads two registers and combines the four data pairs into an int with registersToInt,
     * widened to long on return.
     */
    public static long ReadSigned32Register(int register, String func) throws ModbusException, IOException
    {
        int answer = 0;
        try {
            ModbusResponse response;
            if (isHolding(register))
            {
                response = ModbusFunctions.ReadHoldingRegisters(LogToAbs(register), 2);
            }
            else
            {
                response = ModbusFunctions.ReadInputRegisters(LogToAbs(register), 2);
            }
            byte[] source = response.getHexMessage().getBytes();
            byte[] intermediate = new byte[8];
            for(int i = 0; i <= 3; i ++)
            {
                switch (i)
                {
                    case 0:
                        intermediate[0] = source[9];
                        intermediate[1] = source[10];
                        break;
                    case 1:
                        intermediate[2] =  source[12];
                        intermediate[3] =  source[13];
                        break;
                    case 2:
                        intermediate[4] =  source[15];
                        intermediate[5] =  source[16];
                        break;
                    case 3:
                        intermediate[6] =  source[18];
                        intermediate[7] =  source[19];
                        break;
                }
            }
            answer = ModbusUtil.registersToInt(Utility.ConvertStringToByte(new String(intermediate)));
        }
        catch(ModbusIOException e1){
            throw new ModbusIOException(e1.getMessage());
        }
        catch(ModbusSlaveException e2){
            throw new ModbusSlaveException(0);
        }
        catch (ModbusException e3){
            throw new ModbusException(e3.getMessage());
        }
        catch(IOException e4){
            throw new IOException(e4.getMessage());
        }
        return answer;
    }

    /**
     * Reads one register and decodes its two data pairs, at indexes 9-10 and 12-13, into a short
     * with registerToShort.
     */
    public static short ReadUnsigned16Register(int register, String func) throws ModbusException, IOException
    {
        //2 bytes to one short
        short answer;
        try{
            ModbusResponse response;
            if (isHolding(register))
            {
                response = ModbusFunctions.ReadHoldingRegisters(LogToAbs(register), 1);
            }
            else
            {
                response = ModbusFunctions.ReadInputRegisters(LogToAbs(register), 1);
            }
            byte[] source = response.getHexMessage().getBytes();
            // Four characters hold the two hex pairs of a single register, for example "01" and
            // "F4" become "01F4".
            byte[] intermediate = new byte[4];
            for(int i = 0; i < 2; i ++)
            {
                switch (i)
                {
                    case 0:
                        intermediate[0] = source[9];
                        intermediate[1] = source[10];
                        break;
                    case 1:
                        intermediate[2] =  source[12];
                        intermediate[3] =  source[13];
                        break;
                }
            }
            answer = ModbusUtil.registerToShort(Utility.ConvertStringToByte(new String(intermediate)));
        }
        catch(ModbusIOException e1){
            throw new ModbusIOException(e1.getMessage());
        }
        catch(ModbusSlaveException e2){
            throw new ModbusSlaveException(0);
        }
        catch (ModbusException e3){
            throw new ModbusException(e3.getMessage());
        }
        catch(IOException e4){
            throw new IOException(e4.getMessage());
        }
        return answer;
    }

    /**
     * Same decoding as ReadUnsigned16Register: the register's two pairs become four hex
     * characters, converted to a short through Utility.ConvertStringToByte.
     */
    public static short ReadSigned16Register(int register, String func) throws ModbusException, IOException
    {
        //2 bytes to one short
        short answer;
        try{
            ModbusResponse response;
            if (isHolding(register))
            {
                response = ModbusFunctions.ReadHoldingRegisters(LogToAbs(register), 1);
            }
            else
            {
                response = ModbusFunctions.ReadInputRegisters(LogToAbs(register), 1);
            }

            byte[] source = response.getHexMessage().getBytes();
            byte[] intermediate = new byte[4];
            for(int i = 0; i < 2; i ++)
            {
                switch (i)
                {
                    case 0:
                        intermediate[0] = source[9];
                        intermediate[1] = source[10];
                        break;
                    case 1:
                        intermediate[2] =  source[12];
                        intermediate[3] =  source[13];
                        break;
                }
            }
            answer = ModbusUtil.registerToShort(Utility.ConvertStringToByte(new String(intermediate)));
        }
        catch(ModbusIOException e1){
            throw new ModbusIOException(e1.getMessage());
        }
        catch(ModbusSlaveException e2){
            throw new ModbusSlaveException(0);
        }
        catch (ModbusException e3){
            throw new ModbusException(e3.getMessage());
        }
        catch(IOException e4){
            throw new IOException(e4.getMessage());
        }
        return answer;
    }

    /**
     * Reads one register and returns only its second data byte, giving a value from 0 to 255.
     */
    public static int ReadUnsigned8Register(int register, String func) throws ModbusException, IOException
    {
        //1 byte to one int
        int answer;
        try{
            ModbusResponse response;

            if (isHolding(register))
            {
                response = ModbusFunctions.ReadHoldingRegisters(LogToAbs(register), 1);
            }
            else
            {
                response = ModbusFunctions.ReadInputRegisters(LogToAbs(register), 1);
            }

            byte[] source = response.getHexMessage().getBytes();
            // Indexes 12 and 13 are the second data pair, so the first data byte of the register
            // is not used.
            byte[] intermediate = new byte[]{source[12],source[13]};
            // The pair is parsed as base-16 text; "7F" gives 127 and "FF" gives 255.
            answer = Integer.parseInt(new String(intermediate),16);
        }
        catch(ModbusIOException e1){
                throw new ModbusIOException(e1.getMessage());
            }
        catch(ModbusSlaveException e2){
                throw new ModbusSlaveException(0);
            }
        catch (ModbusException e3){
                throw new ModbusException(e3.getMessage());
            }
        catch(IOException e4){
                throw new IOException(e4.getMessage());
            }
        return answer;
    }

    /**
     * Reads one coil and returns the first data byte of the response parsed as hex. With one coil
     * requested, that byte's lowest bit is the coil state.
     */
    public static int ReadSingleCoil(int register) throws ModbusException, IOException
    {
        //1 bit coil
        int result;
        try{
            // LogToAbs is applied here, so a coil address 000005 or 5 maps to protocol address 4.
            ModbusResponse response = ModbusFunctions.ReadCoilStatus(LogToAbs(register),1);
            byte[] source = response.getHexMessage().getBytes();
            // The pair at 9 and 10 is the first data byte of the response.
            byte[] intermediate = new byte[]{source[9],source[10]};
            result = Integer.parseInt(new String(intermediate),16);
        }
        catch(ModbusIOException e1){
            throw new ModbusIOException(e1.getMessage());
        }
        catch(ModbusSlaveException e2){
            throw new ModbusSlaveException(0);
        }
        catch (ModbusException e3){
            throw new ModbusException(e3.getMessage());
        }
        catch(IOException e4){
            throw new IOException(e4.getMessage());
        }
        return result;
    }

    /**
     * Switches one coil on when value is exactly 1 and off for any other value.
     */
    public static void WriteSingleCoil(int register, int value) throws ModbusException, IOException
    {
        //1 bit coil
        Register[] r = new Register[1];
        SimpleRegister sr1 = new SimpleRegister(1);
        byte tmp = (byte)value;
        int result = ModbusUtil.unsignedByteToInt(tmp);
        sr1.setValue(result);
        r[0] = sr1;

        try{
            // The address is register minus 1 without the LogToAbs prefix handling, so a coil
            // address 5 maps to 4.
            ModbusFunctions.ForceSingleCoil(register - 1, value == 1);
        }
        catch(ModbusIOException e1){
            throw new ModbusIOException(e1.getMessage());
        }
        catch(ModbusSlaveException e2){
            throw new ModbusSlaveException(0);
        }
        catch (ModbusException e3){
            throw new ModbusException(e3.getMessage());
        }
        catch(IOException e4){
            throw new IOException(e4.getMessage());
        }
    }

    /**
     * Reads the second data byte of one register and interprets it as a signed 8-bit number.
     */
    public static byte ReadSigned8Register(int register, String func) throws ModbusException, IOException
    {
        //1 byte to one int
        int tmp;
        try{
            ModbusResponse response;
            if (isHolding(register))
            {
                response = ModbusFunctions.ReadHoldingRegisters(LogToAbs(register),1);
            }
            else
            {
                response = ModbusFunctions.ReadInputRegisters(LogToAbs(register), 1);
            }

            byte[] source = response.getHexMessage().getBytes();
            byte[] intermediate = new byte[]{source[12],source[13]};
            tmp = Integer.parseInt(new String(intermediate),16);
            // Two's complement for one byte: hex "F0" parses as 240, and 240 - 256 gives -16.
            // Values up to 127 are kept as they are.
            if(tmp > 127)
            {
                tmp = -256 + tmp;
            }
        }
        catch(ModbusIOException e1){
                throw new ModbusIOException(e1.getMessage());
            }
        catch(ModbusSlaveException e2){
                throw new ModbusSlaveException(0);
            }
        catch (ModbusException e3){
                throw new ModbusException(e3.getMessage());
            }
        catch(IOException e4){
                throw new IOException(e4.getMessage());
            }
        return (byte)tmp;
    }

    /**
     * Reads n archive records one at a time, starting at index i, with a separate request for each
     * index. The buffer collected for each record replaces the previous one, so the array returned
     * holds the hex characters of the record at index i+n-1.
     */
    public static byte[] ReadIndexArchive(int m, int n, int i, int L, int alias) throws ModbusException, IOException
    {
        // Used as the result only when the loop does not run. With n of 0 this is an empty array.
        byte[] answer = new byte[(L*2)*n];

        for(int j = 0; j <= n - 1; j++) {
            try {
                // Requests a single record at index i+j, passing m and alias through unchanged.
                ModbusResponse response = ModbusFunctions.ReadIndexArchive(m, 1, i + j, alias);
                // The cast requires ModbusFunctions.ReadIndexArchive to return a
                // ReadIndexArchivesResponse. Any other type throws ClassCastException, which none
                // of the catch clauses below handle.
                byte[] source = ((ReadIndexArchivesResponse) response).getHexMessage().getBytes();
                // Characters 6 and 7 hold the hex pair that Utility.getByteCount1 converts into
                // the number of data bytes.
                byte[] count = new byte[] {source[6],source[7]};
                // Two hex characters per data byte. If getByteCount1 gives 4, len is 8, and the
                // loop below takes indexes 9, 10, 12, 13, 15, 16, 18 and 19.
                int len = Utility.getByteCount1(count)*2;
                int k = 0;
                int l = 0;
                byte[] buf = new byte[len];
                // every third character of the hex message is a separator and is skipped
                for (int o = 9; k < len; o++) {
                    // l counts the characters taken from the current pair; when it reaches 2 the
                    // character at this position is a separator, which is skipped and the count
                    // reset.
                    if (l != 2) {
                        buf[k] = source[o];
                        l++;
                        k++;
                    } else {
                        l = 0;
                    }
                }
                // buf holds hex characters, not decoded bytes, so callers must convert it
                // themselves.
                answer = buf;
            } catch (ModbusIOException e1) {
                throw new ModbusIOException(e1.getMessage());
            } catch (ModbusSlaveException e2) {
                throw new ModbusSlaveException(0);
            } catch (ModbusException e3) {
                throw new ModbusException(e3.getMessage());
            } catch (IOException e4) {
                throw new IOException(e4.getMessage());
            }
        }
        return answer;
    }

    /**
     * Splits dateTime into minute, hour, two-digit year, month and day using the default time zone
     * of SimpleDateFormat. It then asks for the archive record at that time with n set to 0.
     */
    public  static byte[] ReadTimeArchive(int m, Date dateTime, int alias) throws ModbusException, IOException
    {
        // Each field is formatted on its own and parsed back to an int; a time of 14:05 gives min
        // 5 and hrs 14, and the year "yy" keeps only its last two digits.
        SimpleDateFormat df = new SimpleDateFormat("mm");
        int min = Integer.parseInt(df.format(dateTime));
        df = new SimpleDateFormat("HH");
        int hrs = Integer.parseInt(df.format(dateTime));
        df = new SimpleDateFormat("yy");
        int yr = Integer.parseInt(df.format(dateTime));
        df = new SimpleDateFormat("MM");
        int mth = Integer.parseInt(df.format(dateTime));
        df = new SimpleDateFormat("dd");
        int dy = Integer.parseInt(df.format(dateTime));
        // alias fills the parameter named L in the overload below, which passes it on as the last
        // argument of ModbusFunctions.ReadTimeArchive.
        return ReadTimeArchive(m, 0, min, hrs, dy, mth, yr, alias);
    }

    /**
     * Sends one time-based archive request with a record count of 1. It returns the data portion
     * of the response as hex characters, with separators removed, just as ReadIndexArchive does.
     */
    public  static byte[] ReadTimeArchive(int m, int n, int min, int hrs, int day, int month, int year, int L) throws ModbusException, IOException
    {
        try{
                ModbusResponse response = ModbusFunctions.ReadTimeArchive(m, 1, n, min, hrs, day, month, year, L);
                // The response must be a ReadIndexArchivesResponse; any other type throws
                // ClassCastException, which is not caught here.
                byte[] source = ((ReadIndexArchivesResponse) response).getHexMessage().getBytes();
                byte[] count = new byte[] {source[6],source[7]};
                // The byte count from characters 6 and 7 is doubled because each byte takes two
                // hex characters in buf.
                int len = Utility.getByteCount1(count)*2;
                int k = 0;
                int l = 0;
                byte[] buf = new byte[len];
                // every third character of the hex message is a separator and is skipped
                for(int i = 9; k < len; i++)
                {
                    if(l!=2)
                    {
                        buf[k]  = source[i];
                        l = l + 1;
                        k++;
                    }
                    else
                    {
                        l = 0;
                    }
                }
            return buf;
        }
        catch(ModbusIOException e1){
                throw new ModbusIOException(e1.getMessage());
            }
        catch(ModbusSlaveException e2){
                throw new ModbusSlaveException(0);
            }
        catch (ModbusException e3){
                throw new ModbusException(e3.getMessage());
            }
        catch(IOException e4){
                throw new IOException(e4.getMessage());
            }
    }

    /**
     * Asks the device for its name, decodes the data bytes and returns them as text up to the
     * first zero byte.
     */
    public static String getVersion() throws ModbusException, IOException
    {
        try {
                ModbusResponse response = ModbusFunctions.GetDevName();
                byte[] source = ((GetDevNameResponse) response).getHexMessage().getBytes();
                 // Utility.getByteCount, not getByteCount1, decodes the count pair here; the
                 // doubled count sets how many hex characters to collect starting at index 9.
                 int count = Utility.getByteCount(new byte[] {source[6],source[7]})*2;
                int k = 0;
                int l = 0;
                byte[] buf = new byte[count];
                // every third character of the hex message is a separator and is skipped
                for(int i = 9; k < count; i++) {
                    if(l!=2)
                    {
                        buf[k]  = source[i];
                        l = l + 1;
                        k++;
                    }
                    else {
                        l = 0;
                    }
                }
                // Utility.getByteArray converts the collected hex characters, and the string is
                // built from its result.
                byte[] buff = Utility.getByteArray(buf);
                // Limits the string to the bytes before the first zero, so zero padding in the
                // name does not end up in the returned text.
                int j = getDevNameDataLength(buff);
                byte[] result = new byte[j];
                System.arraycopy(buff, 0, result, 0, j);
                // The String constructor uses the platform default charset to turn the bytes into
                // text.
                return new String(result);
            }
        catch(ModbusIOException e1){
                throw new ModbusIOException(e1.getMessage());
            }
        catch(ModbusSlaveException e2){
                throw new ModbusSlaveException(0);
            }
        catch (ModbusException e3){
                throw new ModbusException(e3.getMessage());
            }
        catch(IOException e4){
                throw new IOException(e4.getMessage());
            }
    }

    /**
     * Returns the index of the first zero byte, or len-1 when none is found before the last byte.
     * For example, {65,66,0,67} gives 2, and {65,66,67} also gives 2.
     */
    private static int getDevNameDataLength(byte[] data) {
        int len = data.length;
        int i;
        // stop at the first zero byte or at the last byte
        for (i = 0; data[i] != 0 && i < len - 1; i++) {
        }
        // data[i] is tested before the bound, so an empty array throws
        // ArrayIndexOutOfBoundsException on data[0].
        return i;
    }

    /**
     * Reads n consecutive registers starting at logical address m, holding or input by m's leading
     * digit. Each register comes back as a four-character hex string such as "01F4".
     */
    public static String[] ReadRegisters(int m, int n) throws ModbusException, IOException
    {
        String[] s = new String[n];
        try {
                ModbusResponse response;
                if (isHolding(m))
                {
                    response = ModbusFunctions.ReadHoldingRegisters(LogToAbs(m),n);
                }
                else
                {
                    response = ModbusFunctions.ReadInputRegisters(LogToAbs(m),n);
                }

                // Each register takes six characters of hex text: two pairs of two digits, each
                // followed by a separator.
                byte[] source = response.getHexMessage().getBytes();
                byte h1 = source[6];
                byte h2 = source[7];
                for(int j=0;j<n;j++) {
                    byte[] intermediate = new byte[4];
                    for (int i = 0; i < 2; i++) {
                        switch (i) {
                            case 0:
                                // For register j the pairs start at j*6+9 and j*6+12; for j = 1
                                // that is indexes 15-16 and 18-19.
                                intermediate[0] = source[j * 6 + 9];
                                intermediate[1] = source[j * 6 + 10];
                                break;
                            case 1:
                                intermediate[2] = source[j * 6 + 12];
                                intermediate[3] = source[j * 6 + 13];
                                break;

                        }
                    }
                    // The String constructor turns the four ASCII hex digits into text, so s[j]
                    // holds hex digits, not a number.
                    s[j]=new String(intermediate);
                }
            }
        catch(ModbusIOException e1){
                throw new ModbusIOException(e1.getMessage());
            }
        catch(ModbusSlaveException e2){
                throw new ModbusSlaveException(0);
            }
        catch (ModbusException e3){
                throw new ModbusException(e3.getMessage());
            }
        catch(IOException e4){
                throw new IOException(e4.getMessage());
            }
        return s;
    }

    /**
     * Parses a response hex string directly: characters 6-7 give the data byte count, and up to
     * four following data pairs are joined and parsed as one number.
     */
    public  int getByteCount(String value)
    {
        byte[] buf = new byte[2];
        byte[] source = value.getBytes();
        buf[0] = source[6];
        buf[1] = source[7];
        // The count and the joined data are both parsed in base 10, so a hex digit A-F in either
        // makes parseInt throw NumberFormatException.
        int count = Integer.parseInt(new String(buf));
        byte[]intermediate = new byte[count*2];
        // The switch only fills the first four pairs. With a count above 4, the remaining
        // positions of intermediate stay zero bytes, and the final parse rejects them.
        for(int i = 0; i<=count-1;i++)
        {
            switch (i)
            {
                case 0:
                    intermediate[0] = source[9];
                    intermediate[1] = source[10];
                    break;
                case 1:
                    intermediate[2] =  source[12];
                    intermediate[3] =  source[13];
                    break;
                case 2:
                    intermediate[4] =  source[15];
                    intermediate[5] =  source[16];
                    break;
                case 3:
                    intermediate[6] =  source[18];
                    intermediate[7] =  source[19];
                    break;
            }
        }
        return Integer.parseInt(new String(intermediate));
    }

    /**
     * Sums two time spans, firstTB to firstTE and start to endT, and converts the total into a
     * record count through Utility.getRecordCount.
     */
    public int getRecordCount(Date start, Date firstTB, Date firstTE, Date endT, int rowLength)
    {
        Calendar firstTE1 = Calendar.getInstance();
        Calendar firstTB1 = Calendar.getInstance();
        Calendar firstT = Calendar.getInstance();
        Calendar endT1 = Calendar.getInstance();
        firstTE1.setTime(firstTE);
        firstTB1.setTime(firstTB);
        firstT.setTime(start);
        endT1.setTime(endT);
        // Total span in milliseconds. If firstTB to firstTE is 3600 s and start to endT is 1800 s,
        // the total is 5400000 ms.
        long count = firstTE1.getTimeInMillis() -  firstTB1.getTimeInMillis() + endT1.getTimeInMillis() -  firstT.getTimeInMillis();
        // Whole seconds are passed on, with any leftover milliseconds dropped by integer division.
        // The long result from Utility is narrowed to int.
        return (int)Utility.getRecordCount(count/1000,rowLength);
    }
}
