/*
 * Static helpers that build a Modbus request for the connected device, run it over a newly created
 * transaction and keep the reply in one static field shared by every call. Each request method
 * looks up the slave address with getDeviceAddress, marks the request headless, gets a transaction
 * from getTransaction, sets the request, executes it and stores the result in mResponse. Most of
 * them also return that result. getModbus and getModbusArray only read the stored reply, so a
 * request method must have completed first. The field always holds the reply of whichever
 * transaction finished last.
 */
package ru.dorrotec.vzljotmonitor.modbus;

import java.io.IOException;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.ModbusSlaveException;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteCoilRequest;
import net.wimpi.modbus.msg.WriteMultipleCoilsRequest;
import net.wimpi.modbus.msg.WriteMultipleRegistersRequest;
import net.wimpi.modbus.msg.WriteSingleRegisterRequest;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.util.BitVector;
import net.wimpi.modbus.util.ModbusUtil;

import ru.dorrotec.vzljotmonitor.services.BluetoothConnectionService;
import ru.dorrotec.vzljotmonitor.services.TestTransaction;
import ru.dorrotec.vzljotmonitor.utilities.HashHelper;

public class ModbusFunctions {

    /**
     * Last response received by any request method. It starts null and is set only after execute
     * succeeds; WriteSingleRegister also clears it at its start. Being static, one value is shared
     * across all callers and threads.
     */
    private static ModbusResponse mResponse;

    // Parses the "XX XX ..." hex message of the last response into bytes and appends its CRC
    public static byte[] getModbusArray() {
        byte[] array = mResponse.getHexMessage().getBytes();
        int i = 0;
        int index = 0;
        int counter = 0;
        // Byte count is the text length divided by three, one pair of hex digits plus one
        // separator per byte; e.g. the text "01 03 " has 6 characters, so len is 2.
        int len = array.length / 3;
        byte[] hex = new byte[2];
        byte[] hexRequest = new byte[2 * len];
        byte[] request = new byte[len];
        byte[] hexRequestCrc = new byte[len + 2];
        // Copies two characters, then on the third pass resets counter without copying, so
        // separators are dropped; index advances on every pass but i only on copies, and for "01
        // 03 " hexRequest becomes "0103".
        while (i < hexRequest.length) {
            if (counter != 2) {
                hexRequest[i] = array[index];
                counter++;
                i++;
            } else {
                counter = 0;
            }
            index++;
        }
        // Each digit pair is parsed in base 16 and narrowed to a byte, so "FF" becomes 255 and
        // then -1 as a signed byte; "0103" yields {0x01, 0x03}.
        for (int j = 0; j < len; j++) {
            hex[0] = hexRequest[2 * j];
            hex[1] = hexRequest[2 * j + 1];
            String byteString = new String(hex);
            request[j] = (byte) Integer.parseInt(byteString, 16);
        }
        // The CRC covers only the decoded bytes, and its two values are appended in the order
        // calculateCRC returns them, giving len + 2 bytes.
        int[] crc = ModbusUtil.calculateCRC(request, 0, len);
        for (int j = 0; j < len; j++) {
            hexRequestCrc[j] = request[j];
        }
        hexRequestCrc[len] = (byte) crc[0];
        hexRequestCrc[len + 1] = (byte) crc[1];
        return hexRequestCrc;
    }

    /**
     * Combines the bytes big-endian into one int, masking each with 0xFF so negative bytes add no
     * sign bits; {0x01, 0x02} gives 258 and an empty array gives 0. With more than four bytes the
     * leading ones are shifted out.
     */
    public static int convertByteToInt(byte[] data) {
        int value = 0;
        int length = data.length;
        for (int i = 0; i < length; i++) {
            value = value << 8 | (data[i] & 0xFF);
        }
        return value;
    }

    /**
     * mResponse must be non-null here, so a request has to have completed first; otherwise the
     * dereference throws NullPointerException.
     */
    public static String getModbus() {
        return mResponse.getHexMessage();
    }

    /**
     * Reads count coils starting at ref, which is sent unchanged, and returns the reply after also
     * storing it in mResponse.
     */
    public static ModbusResponse ReadCoilStatus(int ref, int count) throws ModbusException, IOException {
        int mDeviceAddress = getDeviceAddress();
        ReadCoilsRequest req = new ReadCoilsRequest();
        // A headless request carries no transaction or protocol ID, as
        // ReadIndexArchivesRequest.createResponse shows for its own replies.
        req.setHeadless();
        req.setUnitID(mDeviceAddress);
        req.setReference(ref);
        req.setBitCount(count);
        ModbusTransaction trans;
        try {
            trans = getTransaction(0);
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
        try {
            trans.setRequest(req);
            trans.execute();
            mResponse = trans.getResponse();
            return mResponse;
        } catch (ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch (ModbusSlaveException ex) {
            throw new ModbusSlaveException(ex.getType());
        } catch (ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        }
    }

    public static ModbusResponse ReadInputStatus(int ref, int count) throws ModbusException, IOException {
        int mDeviceAddress = getDeviceAddress();
        ReadInputDiscretesRequest req = new ReadInputDiscretesRequest();
        req.setHeadless();
        req.setUnitID(mDeviceAddress);
        // ref is taken in 1xxxx numbering and turned into a zero-based offset, so 10001 is sent as
        // 0 and 10005 as 4.
        req.setReference(ref - 10001);
        req.setBitCount(count);
        ModbusTransaction trans;
        try {
            trans = getTransaction(0);
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
        try {
            trans.setRequest(req);
            trans.execute();
            mResponse = trans.getResponse();
            return mResponse;
        } catch (ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch (ModbusSlaveException ex) {
            throw new ModbusSlaveException(ex.getType());
        } catch (ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        }
    }

    public static ModbusResponse ReadHoldingRegisters(int ref, int wordCount)
            throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        int mDeviceAddress = getDeviceAddress();
        ReadMultipleRegistersRequest req = new ReadMultipleRegistersRequest();
        req.setHeadless();
        req.setUnitID(mDeviceAddress);
        // Unlike ReadInputStatus and ForceMultipleCoils, the offset sent is ref itself with no
        // adjustment.
        req.setReference(ref);
        req.setWordCount(wordCount);
        ModbusTransaction trans;
        try {
            trans = getTransaction(0);
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
        try {
            trans.setRequest(req);
            trans.execute();
            mResponse = trans.getResponse();
            return mResponse;
        } catch (ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch (ModbusSlaveException ex) {
            throw new ModbusSlaveException(ex.getType());
        } catch (ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        }
    }

    public static ModbusResponse ReadInputRegisters(int ref, int wordCount) throws ModbusException, IOException {
        int mDeviceAddress = getDeviceAddress();
        ReadInputRegistersRequest req = new ReadInputRegistersRequest();
        req.setHeadless();
        req.setUnitID(mDeviceAddress);
        req.setReference(ref);
        req.setWordCount(wordCount);
        ModbusTransaction trans;
        try {
            trans = getTransaction(0);
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
        try {
            trans.setRequest(req);
            trans.execute();
            mResponse = trans.getResponse();
            return mResponse;
        } catch (ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch (ModbusSlaveException ex) {
            throw new ModbusSlaveException(ex.getType());
        } catch (ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        }
    }

    /**
     * Writes one coil and returns nothing, but the reply is still kept in mResponse for getModbus.
     */
    public static void ForceSingleCoil(int ref, boolean state) throws ModbusException, IOException {
        int mDeviceAddress = getDeviceAddress();
        WriteCoilRequest req = new WriteCoilRequest();
        req.setHeadless();
        req.setUnitID(mDeviceAddress);
        req.setReference(ref);
        req.setCoil(state);
        ModbusTransaction trans;
        try {
            trans = getTransaction(0);
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
        try {
            trans.setRequest(req);
            trans.execute();
            mResponse = trans.getResponse();
        } catch (ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch (ModbusSlaveException ex) {
            throw new ModbusSlaveException(ex.getType());
        } catch (ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        }
    }

    public static ModbusResponse ForceMultipleCoils(int ref, BitVector bitVector)
            throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        int mDeviceAddress = getDeviceAddress();
        WriteMultipleCoilsRequest req = new WriteMultipleCoilsRequest();
        req.setHeadless();
        req.setUnitID(mDeviceAddress);
        // ref is one-based here: ref 1 is sent as offset 0 and ref 10 as 9. The coil values come
        // from bitVector.
        req.setReference(ref - 1);
        req.setCoils(bitVector);
        ModbusTransaction trans;
        try {
            trans = getTransaction(0);
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
        try {
            trans.setRequest(req);
            trans.execute();
            mResponse = trans.getResponse();
            return mResponse;
        } catch (ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch (ModbusSlaveException ex) {
            throw new ModbusSlaveException(ex.getType());
        } catch (ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        }
    }

    public void WriteSingleRegister(int ref, Register sourceRegister)
            throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        // Clearing first means a failed write leaves mResponse null instead of the previous reply,
        // so a following getModbus would throw NullPointerException. This one is an instance
        // method, unlike the others.
        mResponse = null;
        int mDeviceAddress = getDeviceAddress();
        WriteSingleRegisterRequest req = new WriteSingleRegisterRequest();
        req.setHeadless();
        req.setUnitID(mDeviceAddress);
        req.setReference(ref);
        req.setRegister(sourceRegister);
        ModbusTransaction trans;
        try {
            trans = getTransaction(0);
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
        try {
            trans.setRequest(req);
            trans.execute();
            mResponse = trans.getResponse();
        } catch (ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch (ModbusSlaveException ex) {
            throw new ModbusSlaveException(ex.getType());
        } catch (ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        }
    }

    public static void WriteMultipleRegisters(int ref, Register[] registers)
            throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        int mDeviceAddress = getDeviceAddress();
        WriteMultipleRegistersRequest req = new WriteMultipleRegistersRequest();
        req.setHeadless();
        req.setUnitID(mDeviceAddress);
        req.setReference(ref);
        // The whole array goes into a single request starting at ref, which is sent unchanged.
        req.setRegisters(registers);
        ModbusTransaction trans;
        try {
            trans = getTransaction(0);
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
        try {
            trans.setRequest(req);
            trans.execute();
            mResponse = trans.getResponse();
        } catch (ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch (ModbusSlaveException ex) {
            throw new ModbusSlaveException(ex.getType());
        } catch (ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        }
    }

    /**
     * Sends a GetDevNameRequest with only the unit ID set; ModbusResponseEx maps function code
     * 0x11 to GetDevNameResponse.
     */
    public static ModbusResponse GetDevName() throws ModbusIOException, ModbusSlaveException, ModbusException, IOException {
        int mDeviceAddress = getDeviceAddress();
        GetDevNameRequest req = new GetDevNameRequest();
        req.setHeadless();
        req.setUnitID(mDeviceAddress);
        ModbusTransaction trans;
        try {
            trans = getTransaction(0);
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
        try {
            trans.setRequest(req);
            trans.execute();
            mResponse = trans.getResponse();
        } catch (ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch (ModbusSlaveException ex) {
            throw new ModbusSlaveException(ex.getType());
        } catch (ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        }
        return mResponse;
    }

    /**
     * Asks for recordCount records of archive arrayType starting at index firstRecord. Request
     * type 0 makes ReadIndexArchivesRequest write the two-byte start index.
     */
    public static ModbusResponse ReadIndexArchive(int arrayType, int recordCount,
                                                  int firstRecord, int retries) throws ModbusIOException,
            ModbusSlaveException, ModbusException, IOException {
        int mDeviceAddress = getDeviceAddress();
        ReadIndexArchivesRequest req = new ReadIndexArchivesRequest();
        req.setHeadless();
        req.setUnitID(mDeviceAddress);
        req.setArray(arrayType);
        req.setRecordCount(recordCount);
        req.setRequestType(0);
        req.setFirstRecord(firstRecord);
        ModbusTransaction trans;
        try {
            trans = getTransaction(0);
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
        // The retry count is a field of TestTransaction, not of ModbusTransaction, hence the
        // instanceof check and cast. It has to be set before execute to take effect.
        if (trans instanceof TestTransaction) {
            ((TestTransaction) trans).Retries = retries;
        }
        try {
            trans.setRequest(req);
            trans.execute();
            mResponse = trans.getResponse();
            return mResponse;
        } catch (ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch (ModbusSlaveException ex) {
            throw new ModbusSlaveException(ex.getType());
        } catch (ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        }
    }

    /**
     * Same archive request with type 1: the start is a time stamp instead of an index. Each part
     * is written as one byte, and writeByte keeps only the low eight bits.
     */
    public static ModbusResponse ReadTimeArchive(int arrayType, int recordCount,
                                                 int sec, int min, int hr, int day, int mn, int yr, int retries)
            throws ModbusException, IOException {
        int mDeviceAddress = getDeviceAddress();
        ReadIndexArchivesRequest req = new ReadIndexArchivesRequest();
        req.setHeadless();
        req.setUnitID(mDeviceAddress);
        req.setArray(arrayType);
        req.setRecordCount(recordCount);
        req.setRequestType(1);
        req.setSec(sec);
        req.setMin(min);
        req.setHour(hr);
        req.setDay(day);
        req.setMounth(mn);
        req.setYear(yr);
        ModbusTransaction trans;
        try {
            trans = getTransaction(0);
        } catch (IOException ex) {
            throw new IOException(ex.getMessage());
        }
        try {
            if (trans instanceof TestTransaction) {
                ((TestTransaction) trans).Retries = retries;
            }
            trans.setRequest(req);
            trans.execute();
            mResponse = trans.getResponse();
            return mResponse;
        } catch (ModbusIOException ex) {
            throw new ModbusIOException(ex.getMessage());
        } catch (ModbusSlaveException ex) {
            throw new ModbusSlaveException(ex.getType());
        } catch (ModbusException ex) {
            throw new ModbusException(ex.getMessage());
        }
    }

    /**
     * Creates a new transaction on every call: 0 gives a TestTransaction, 1 a ModbusTCPTransaction
     * and any other value null. Every caller in this class passes 0.
     */
    private static ModbusTransaction getTransaction(int transport) throws IOException {
        switch (transport) {
            case 0:
                try {
                    return new TestTransaction();
                } catch (IOException ex) {
                    throw new IOException(ex.getMessage());
                }
            case 1:
                return new ModbusTCPTransaction();
            default:
                return null;
        }
    }

    /**
     * Uses slave address 1 when the current connection ID is 0. Otherwise it looks up the device
     * with that ID through HashHelper and uses its slave address.
     */
    private static int getDeviceAddress() {
        int deviceAddress = 1;
        int deviceID = BluetoothConnectionService.getConnection().getConnectionID();
        if (deviceID != 0) {
            deviceAddress = HashHelper.getDeviceByID(deviceID).getSlaveAddress();
        }
        return deviceAddress;
    }
}
