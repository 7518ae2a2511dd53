/*
 * Sends Modbus RTU frames over the streams of a Bluetooth socket and reads the replies back byte
 * by byte. writeMessage clears stale input, keeps a minimum gap between sends, serializes the
 * message without a header and appends the two-byte CRC. readResponse then waits for the address
 * and function code and lets getResponse pull in the rest of the frame, whose length depends on
 * the function code. It then checks the CRC and lets a response object parse the frame. Received
 * bytes are written through mByteInOut into mInBuffer, the same array that mByteIn reads. Timeouts
 * are told apart from other failures by their exception message.
 */
package ru.dorrotec.vzljotmonitor.modbus;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.wimpi.modbus.Modbus;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.io.BytesInputStream;
import net.wimpi.modbus.io.BytesOutputStream;
import net.wimpi.modbus.msg.ModbusMessage;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.util.ModbusUtil;

import ru.dorrotec.vzljotmonitor.monitor.LogDorrotec;
import ru.dorrotec.vzljotmonitor.monitor.DorrotecBluetoothDevice;
import ru.dorrotec.vzljotmonitor.utilities.HashHelper;

public class ModbusBluetoothTransport {

    /**
     * Copy of the last frame sent, CRC included; it is printed in hex whenever reading a response
     * fails.
     */
    private byte[] lastRequest = null;
    //input variables
    private InputStream mInputStream;
    //output variables
    private OutputStream mOutputStream;
    private BytesInputStream mByteIn;
    private BytesOutputStream mByteOut;
    private BytesOutputStream mByteInOut;
    private byte[] mInBuffer;
    /**
     * Hex text of the last received frame, CRC included; it is handed to getErrorCode when a read
     * fails.
     */
    private String sHex;
    /**
     * Key used on every readResponse to look up the device whose timeout and byte delay apply, so
     * changed settings take effect on the next read.
     */
    private int mID = 0;

    private long mLastSendTime = 0;
    /**
     * Minimum gap in milliseconds between the start of one send and the end of the previous one.
     */
    private long mSendDelay = 2;

    /**
     * Static, so it holds the hex of the most recent frame sent by any instance, not just this
     * one.
     */
    public static String sLogRequest;

    // statistic
    private static long mStatTotalRequests;
    /**
     * Both counters are static and shared by all instances: every readResponse call adds to the
     * total, and every call that throws adds to the bad count.
     */
    private static long mStatBadRequests;

    /**
     * A failure to get the socket streams surfaces as IllegalStateException from setParams, not as
     * the declared IOException.
     */
    public ModbusBluetoothTransport(BluetoothSocket BTSocket,int ID) throws IOException {
        setParams(BTSocket,ID);
    }

    /**
     * Spins with Thread.yield instead of sleeping until at least one byte is available or timeout
     * milliseconds have passed. A timeout is signalled as InterruptedException with the fixed
     * message that readResponse matches on.
     */
    private void waitForReadyRead(int timeout) throws IOException, InterruptedException {
        long startTime = System.currentTimeMillis();
        while (true) {
            if (mInputStream.available() != 0) // Сначала проверим буфер. Чтобы не ждать лишний раз, вдруг данные уже есть?
                return;
            if (System.currentTimeMillis() - startTime <= timeout) {
                Thread.yield(); // Не спим, пнём поток, дадим поработать другим.
            } else {
                break;
            }
        }
        // A byte may arrive between the last loop check and the deadline, so the buffer is checked
        // once more before giving up.
        if (mInputStream.available() == 0)
            throw new InterruptedException("Превышено время ожидания ответа");
    }

    /**
     * Returns one byte as 0..255, after waiting up to timeout for it to arrive.
     */
    private int readInput(int timeout) throws IOException, InterruptedException {
        waitForReadyRead(timeout);
        return mInputStream.read();
    }

    private int readInput(byte[] data, int timeout) throws IOException, InterruptedException {
        return readInput(data, 0, data.length, timeout);
    }

    /**
     * Each byte gets its own wait of up to timeout, so reading 6 bytes with a 50 ms delay can take
     * up to 300 ms in total, provided no single gap exceeds 50 ms.
     */
    private int readInput(byte[] data, int offset, int length, int timeout) throws IOException, InterruptedException {
        // Rejects ranges that do not fit in data; for a byte-count reply with count 255, the
        // requested 257 bytes exceed the 256-byte array and fail here.
        if (offset < 0 || length < 0 || length > data.length - offset)
            throw new IOException("Invalid frame length: " + length);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        while (result.size() < length) {
            waitForReadyRead(timeout);
            result.write(mInputStream.read());
        }
        if (result.size() != length)
            throw new InterruptedException("Превышено время ожидания ответа");
        System.arraycopy(result.toByteArray(), 0, data, offset, result.size());
        return result.size();
    }

    /**
     * Stores the device ID and rebinds all streams to the given socket; any buffers from earlier
     * reads are replaced.
     */
    public void setParams(BluetoothSocket BTSocket,int ID) throws IOException {
        try {
            mID = ID;
            prepareStreams(BTSocket);
        } catch (IOException e) {
            if (Modbus.debug)
                System.out.println("ModbusBluetoothTransport::BTSocket invalid.");
            throw new IllegalStateException("BTSocket invalid.");
        }
    }

    /**
     * mByteInOut is built over mInBuffer, so bytes it writes land in the array that mByteIn later
     * reads. The 256-byte size matches the largest Modbus RTU frame.
     */
    private void prepareStreams(BluetoothSocket BTSocket) throws IOException {
        mInBuffer = new byte[256];
        mInputStream = BTSocket.getInputStream();
        mOutputStream = BTSocket.getOutputStream();
        mByteIn = new BytesInputStream(mInBuffer);
        mByteOut = new BytesOutputStream(256);
        mByteInOut = new BytesOutputStream(mInBuffer);
    }

    /**
     * Closes only the two socket streams; using this transport afterwards will fail on them.
     */
    public void close() throws IOException {
        //close streams
        mInputStream.close();
        mOutputStream.close();
    }

    /**
     * Reads one reply frame after writeMessage. Any failure is counted and rethrown as
     * ModbusIOException, either with the timeout message or with a text derived from byte 2 of the
     * frame.
     */
    public ModbusResponse readResponse() throws ModbusIOException {
        ModbusResponse response = null;
        int bc;

        DorrotecBluetoothDevice mDevice = HashHelper.getDeviceByID(mID);
        // The timeout covers the wait for the first byte; byteDelay is the limit on each gap
        // between later bytes.
        int timeOut = mDevice.getTimeout();
        int byteDelay = mDevice.getByteDelay();

        mStatTotalRequests++;

        try {
            // Keeps concurrent reads on this transport from interleaving in the shared buffers.
            synchronized (mByteIn) {
                //read response
                int address = readInput(timeOut);
                // The function code decides in getResponse how many more bytes belong to the
                // frame.
                int functionCode = readInput(byteDelay);

                //response is in mByteInOut
                mByteInOut.reset();
                // The frame is rebuilt from the start so that the CRC can be computed over the
                // address and function code too.
                mByteInOut.writeByte(address);
                mByteInOut.writeByte(functionCode);

                //create a response instance
                response = ModbusResponseEx.createModbusResponse(functionCode);
                // set headless mode
                response.setHeadless();

                // Appends the remaining bytes, including the two CRC bytes where the function
                // code's case reads them.
                getResponse(functionCode, mByteInOut, byteDelay);

                // Example: function 3 with byte count 4 gives address, code, count, 4 data and 2
                // CRC bytes, size 9, so bc is 7 and the CRC sits at indices 7 and 8.
                bc = mByteInOut.size() - 2;
                if (bc < 0 || bc + 2 > mInBuffer.length) {
                    throw new IOException("Invalid frame length: " + (bc + 2));
                }
                //fill Buffer
                mByteIn.reset(mInBuffer, bc);
                sHex = ModbusUtil.toHex(mByteInOut.getBuffer(), 0, bc + 2);

                //Check CRC
                int[] crc = ModbusUtil.calculateCRC(mInBuffer, 0, bc);
                // For an exception reply only one byte follows the function code, so bc is 1. When
                // the bytes at indices 1 and 2 do not match the CRC, this throws, and the catch
                // block reports the exception code at index 2.
                if (ModbusUtil.unsignedByteToInt(mInBuffer[bc]) != crc[0]
                        || ModbusUtil.unsignedByteToInt(mInBuffer[bc + 1]) != crc[1]) {
                    throw new IOException("CRC Error in received frame: "
                            + bc + " bytes: "
                            + ModbusUtil.toHex(mByteIn.getBuffer(), 0, bc));
                }
                //set headless input buffer
                mByteIn.reset(mInBuffer, bc);

                //create response
                if (response != null) {
                    // The response parses only the bc bytes ahead of the CRC, read in headless
                    // form.
                    response.setDataLength(bc);
                    response.readFrom(mByteIn);
                }
            }
        } catch (Exception ex) {
            // Every exception in the read path lands here, including CRC mismatches and unexpected
            // function codes, not only I/O errors.
            mStatBadRequests++;
            System.err.println("Last request: " + ModbusUtil.toHex(lastRequest));
            // Timeouts are recognised purely by the message text set in waitForReadyRead and
            // readInput.
            if (!"Превышено время ожидания ответа".equals(ex.getMessage())) {
                Log.e("ERROR", "NOT BADTIMEOUT");
                throw new ModbusIOException(getErrorCode(sHex));
            } else {
                Log.e("ERROR", "BADTIMEOUT");
                throw new ModbusIOException("Превышено время ожидания ответа");
            }
        }
        return response;
    }

    /**
     * Maps the byte at index 2 of the received frame, the exception code in an exception reply, to
     * a readable text. Codes outside 1..7 give "UNKNOWN ERROR".
     */
    private String getErrorCode(String hex) throws ModbusIOException {
        String errorString = null;
        int iError = (int) mByteInOut.getBuffer()[2] & 0xff;
        Log.e("ERROR", "iError: " + String.valueOf(iError));
        switch (iError) {
            case 1:
                errorString = "ILLEGAL FUNCTION (1)";
                break;
            case 2:
                errorString = "ILLEGAL DATA ADDRESS (2)";
                break;
            case 3:
                errorString = "Не корректные данные (3)";
                break;
            case 4:
                errorString = "Ошибка доступа (4)";
                break;
            case 5:
                errorString = "ACKNOWLEDGE (5)";
                break;
            case 6:
                errorString = "BUSY, REJECTED MESSAGE (6)";
                break;
            case 7:
                errorString = "NAK-NEGATIVE ACKNOWLEDGMENT (7)";
                break;
            default:
                errorString = "UNKNOWN ERROR";
                break;
        }
        return errorString;
    }

    /**
     * Appends the bytes that follow the function code to byteOut; how many depends on the code's
     * case. A timeout passes through unchanged, while other I/O errors are replaced by one generic
     * IOException.
     */
    private void getResponse(int functionCode, BytesOutputStream byteOut, int byteDelay) throws IOException, InterruptedException {
        int count;
        byte[] data = new byte[256];
        try {
            switch (functionCode) {
                // Function codes with the high bit set are exception replies; only the exception
                // code byte is read, so the two CRC bytes stay in the input stream until the next
                // clearInput.
                case 131:
                case 132:
                    // For these function codes only one byte after the function code is read.
                    count = readInput(data, 0, 1, byteDelay);
                    byteOut.write(data, 0, count);
                    break;
                // Byte-count replies: the count byte tells how many data bytes follow, and 2 is
                // added for the CRC.
                case 1:
                case 2: {
                    //read byte count info
                    count = readInput(byteDelay);
                    byteOut.write(count);

                    //read data
                    count += 2;
                    //read data to byte array
                    int len = readInput(data, 0, count, byteDelay);

                    //write byte array to response
                    byteOut.write(data, 0, len);

                    if (len != count) {
                        System.out.println("Error: looking for " + count + " bytes, received " + len);
                    }
                    break;
                }
                case 3:
                case 4:
                case 23: {
                    //read byte count info
                    count = readInput(byteDelay);
                    byteOut.write(count);

                    //read data
                    count += 2;
                    //read data to byte array
                    int len = readInput(data, 0, count, byteDelay);

                    //write byte array to response
                    byteOut.write(data, 0, len);

                    if (len != count) {
                        System.out.println("Error: looking for " + count + " bytes, received " + len);
                    }
                    break;
                }
                // Echo-style replies carry 4 fixed bytes (two 16-bit fields) plus 2 CRC bytes.
                case 5:
                case 6:
                case 8: {
                    //data length is fixed
                    count = 6;
                    int len = readInput(data, 0, count, byteDelay);
                    byteOut.write(data, 0, len);
                    break;
                }
                // One status byte plus 2 CRC bytes.
                case 7: {
                    count = 3;
                    int len = readInput(data, 0, count, byteDelay);
                    byteOut.write(data, 0, len);
                    break;
                }
                case 15:
                case 16: {
                    //data length is fixed
                    count = 6;
                    count = readInput(data, 0, count, byteDelay);
                    byteOut.write(data, 0, count);
                    break;
                }
                case 20:
                case 21:
                case 17: {
                    //read byte count info
                    count = readInput(byteDelay);
                    byteOut.write(count);

                    //read data
                    count += 2;
                    //read data to byte array
                    int len = readInput(data, 0, count, byteDelay);

                    //write byte array to response
                    byteOut.write(data, 0, len);

                    if (len != count) {
                        System.out.println("Error: looking for " + count + " bytes, received " + len);
                    }
                    break;
                }
                // Six fixed bytes plus 2 CRC bytes.
                case 22: {
                    //data length is fixed
                    count = 8;
                    count = readInput(data, 0, count, byteDelay);
                    byteOut.write(data, 0, count);
                    break;
                }
                // The count here is a 16-bit word built from two bytes, high byte first; any value
                // above 254 makes the requested length exceed the 256-byte array and fail the
                // range check.
                case 24: {

                    int upper_data_count = readInput(byteDelay);
                    byteOut.write(upper_data_count);
                    int lower_data_count = readInput(byteDelay);
                    byteOut.write(lower_data_count);

                    count = ModbusUtil.makeWord(upper_data_count, lower_data_count) + 2;
                    int len = readInput(data, 0, count, byteDelay);
                    byteOut.write(data, 0, len);
                    break;
                }

                case 11: {
                    //data length is fixed
                    count = 6;
                    count = readInput(data, 0, count, byteDelay);
                    byteOut.write(data, 0, count);
                    break;
                }
                // Same layout as the other byte-count replies, read in one step.
                case 12: {
                    // read byte count info
                    count = readInput(byteDelay);
                    byteOut.write(count);

                    // read data
                    count = readInput(data, 0, count + 2, byteDelay);
                    byteOut.write(data, 0, count);
                    break;
                }
                // Exception replies for codes 16 and 17, handled like the other high-bit codes:
                // only the exception code is read.
                case 144:
                    count = readInput(data, 0, 1, byteDelay);
                    byteOut.write(data, 0, count);
                    break;
                case 145:
                    count = readInput(data, 0, 1, byteDelay);
                    byteOut.write(data, 0, count);
                    break;
                case 65:
                {
                    // Read byte count
                    int len1 = readInput(byteDelay);
                    byteOut.write(len1);

                    int len2 = len1 + 2;

                    int len = readInput(data, 0, len2, byteDelay);

                    // Write data to output buffer
                    byteOut.write(data, 0, len);
                    break;
                }
                case 193:
                {
                    count = readInput(data, 0, 1, byteDelay);
                    byteOut.write(data, 0, count);
                    break;
                }
                // For another exception reply (function code with the high bit set) its exception
                // code is read; for an unknown function code nothing more is read.
                default:
                    // For a code below 128 that has no case, nothing more is read, so bc is 0 and
                    // the CRC check compares the address and function code bytes with the CRC of
                    // an empty range.
                    if (functionCode > 127) {
                        count = readInput(data, 0, 1, byteDelay);
                        byteOut.write(data, 0, count);
                    }
                    break;
            }
        } catch (IOException e) {
            // The original cause and message are dropped here; InterruptedException is not caught,
            // so timeouts keep their message.
            throw new IOException("getResponse serial port exception");
        }
    }

    /**
     * Writes a request or response message to the output stream. Also performs CRC calculation.
     * @param msg a {@link ModbusMessage} to be send.
     * @throws ModbusIOException
     */
    public void writeMessage(ModbusMessage msg) throws ModbusIOException {
        // Check interval between last send and now
        long time_delta = System.currentTimeMillis() - mLastSendTime;

        // A negative delta, meaning the clock moved backwards, skips the wait instead of sleeping
        // a negative time.
        if (time_delta < mSendDelay && time_delta >= 0)
            try {
                Thread.sleep(mSendDelay - time_delta);
            } catch (InterruptedException e) {
            }

        // Set before writing, then again after the flush, so the gap for the next send is measured
        // from the end of this one.
        mLastSendTime = System.currentTimeMillis();

        // Leftover bytes, such as the CRC of an earlier exception reply, are drained so that
        // readResponse does not parse them as part of the next reply.
        synchronized (mByteOut) {
            try {
                //clear buffers before new send
                clearInput();
            } catch (IOException e) {
                Log.e("ERROR", "I/O failed to write: " + e);
            }
            mByteOut.reset();
            // Headless form writes the frame without a TCP header, which is what RTU framing over
            // the serial link expects.
            msg.setHeadless();
            try {
                msg.writeTo(mByteOut);
            } catch (IOException e) {
                Log.e("ERROR", "I/O failed to write: " + e);
            }
            // calculate CRC
            int len = mByteOut.size();
            // The CRC covers everything written so far and is appended as two bytes in the order
            // the receiver's check in readResponse compares them.
            int[] crc = ModbusUtil.calculateCRC(mByteOut.getBuffer(), 0, len);
            // write CRC hi byte
            try {
                mByteOut.writeByte(crc[0]);
            } catch (IOException e) {
                Log.e("ERROR", "I/O failed to write: " + e);
            }
            // write CRC low byte
            try {
                mByteOut.writeByte(crc[1]);
            } catch (IOException e) {
                Log.e("ERROR", "I/O failed to write: " + e);
            }
            // write to the wire
            len = mByteOut.size();
            byte[] buffer = mByteOut.getBuffer();

            try {
                // Every outgoing frame is also written to the application's log file, prefixed
                // with OUT.
                LogDorrotec.SaveLogInFile("OUT " + ModbusUtil.toHex(buffer, 0, len));
            } catch (IOException e) {
                Log.e("ERROR", e.getMessage());
            }
            try {
                mOutputStream.write(buffer, 0, len);
            } catch (IOException e) {
                Log.e("ERROR", "I/O failed to write: " + e);
            }
            try {
                mOutputStream.flush();
            } catch (IOException e) {
                Log.e("ERROR", "I/O failed to write: " + e);
            }
            if (Modbus.debug)
                System.out.println("Sent: " + ModbusUtil.toHex(buffer, 0, len));
            sLogRequest = ModbusUtil.toHex(buffer, 0, len);
            // The buffer of mByteOut is reused by the next send, so a separate copy is kept for
            // error reporting.
            lastRequest = new byte[len];
            System.arraycopy(buffer, 0, lastRequest, 0, len);
        }
        mLastSendTime = System.currentTimeMillis();
    }

    public ModbusRequest readRequest() throws ModbusIOException, NumberFormatException {
        return null;
    }

    /**
     * Reads and discards whatever is already buffered, looping because more bytes may arrive while
     * a chunk is being read.
     */
    public void clearInput() throws IOException {
        while (mInputStream.available() > 0) {
            int abs = mInputStream.available();
            byte clean_data[] = new byte[abs];

            mInputStream.read(clean_data, 0, abs);

            if (Modbus.debug)
                System.out.println("Clear input: " + ModbusUtil.toHex(clean_data, 0, abs));
        }
    }

}
