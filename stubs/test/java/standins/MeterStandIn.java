/*
 * Stand-in for the device behind the app's Bluetooth link: an adapter with a ТСРВ heat meter on
 * the other end of the RFCOMM socket. It answers Modbus RTU frames (3 and 4 read, 16 write,
 * 0x11 device name, 0x41 archive record by index or by time) from the registers and archive
 * records that its caller gives it. CRC is checked and sent; an unknown register or record gets
 * an exception reply; a frame for another slave address gets no answer.
 */
package standins;

import android.bluetooth.BluetoothSocket;

import net.wimpi.modbus.util.ModbusUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public class MeterStandIn {

    public final String address;
    public final String adapterName;
    public final String deviceName;
    public volatile int slaveAddress = 1;
    /** No answer at all, as a meter that is off. */
    public volatile boolean silent;
    /** Non-zero: every request gets this Modbus exception code. */
    public volatile int exceptionCode;

    private final Map<Integer, Integer> holding = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> input = new ConcurrentHashMap<>();
    private final Map<String, byte[]> records = new ConcurrentHashMap<>();

    public MeterStandIn(String address, String adapterName, String deviceName) {
        this.address = address;
        this.adapterName = adapterName;
        this.deviceName = deviceName;
    }

    /** A register by its Modbus number: 3xxxxx input, 4xxxxx holding. */
    public void setRegister(int register, int value) {
        (register / 100000 == 4 ? holding : input).put(register % 100000 - 1, value & 0xFFFF);
    }

    public int getRegister(int register) {
        return (register / 100000 == 4 ? holding : input).get(register % 100000 - 1);
    }

    /** Two registers, high word first. */
    public void setInt32(int register, int value) {
        setRegister(register, value >>> 16);
        setRegister(register + 1, value);
    }

    public void setFloat(int register, float value) {
        setInt32(register, Float.floatToIntBits(value));
    }

    public void addIndexRecord(int archive, int index, byte[] record) {
        records.put(archive + "#" + index, record);
    }

    /** Found by the time a request carries (year, month, day, hour, minute). */
    public void addTimeRecord(int archive, Date time, byte[] record) {
        records.put(archive + "@" + new SimpleDateFormat("yy-MM-dd HH:mm").format(time), record);
    }

    /** Answers the frames written to the socket, on one long-lived thread, until it is closed. */
    public void serve(BluetoothSocket socket) {
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(fromApp);
                while (true) {
                    byte[] frame = readFrame(in);
                    if (frame == null) return;
                    byte[] answer = answer(frame);
                    if (answer != null) {
                        toApp.write(withCrc(answer));
                        toApp.flush();
                    }
                }
            } catch (IOException e) {
                // the app closed the link
            }
        }, "meter " + address);
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] readFrame(DataInputStream in) throws IOException {
        int unit = in.read();
        if (unit < 0) return null;
        int function = in.readUnsignedByte();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(unit);
        frame.write(function);
        int length;
        switch (function) {
            case 3:
            case 4:
                length = 4;
                break;
            case 16:
                byte[] head = new byte[5];
                in.readFully(head);
                frame.write(head);
                length = head[4] & 0xFF;
                break;
            case 0x41:
                byte[] request = new byte[5];
                in.readFully(request);
                frame.write(request);
                length = request[4] == 0 ? 2 : 6;
                break;
            default:
                length = 0;
        }
        byte[] rest = new byte[length + 2];
        in.readFully(rest);
        frame.write(rest);
        return frame.toByteArray();
    }

    private byte[] answer(byte[] frame) {
        int n = frame.length - 2;
        int[] crc = ModbusUtil.calculateCRC(frame, 0, n);
        if ((frame[n] & 0xFF) != crc[0] || (frame[n + 1] & 0xFF) != crc[1]) return null;
        if (silent || (frame[0] & 0xFF) != slaveAddress) return null;
        int function = frame[1] & 0xFF;
        if (exceptionCode != 0) return exception(function, exceptionCode);
        ByteBuffer body = ByteBuffer.wrap(frame, 2, n - 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(slaveAddress);
        out.write(function);
        switch (function) {
            case 3:
            case 4: {
                Map<Integer, Integer> table = function == 3 ? holding : input;
                int first = body.getShort() & 0xFFFF;
                int count = body.getShort() & 0xFFFF;
                // The requested quantity is never checked. The Modbus standard answers exception
                // code 3 to a read of fewer than 1 or more than 125 registers. Here, a quantity of
                // 0 gets an empty reply, and the byte count sent is only the low byte of count
                // times two.
                out.write(count * 2);
                for (int i = first; i < first + count; i++) {
                    Integer value = table.get(i);
                    if (value == null) return exception(function, 2);
                    out.write(value >> 8);
                    out.write(value);
                }
                break;
            }
            case 16: {
                int first = body.getShort() & 0xFFFF;
                int count = body.getShort() & 0xFFFF;
                // The byte count is skipped without a check. The Modbus standard answers exception
                // code 3 when it is not twice the register count, but here the values are read
                // from the body as it stands.
                body.get();
                for (int i = first; i < first + count; i++) {
                    if (!holding.containsKey(i)) return exception(function, 2);
                }
                for (int i = first; i < first + count; i++) {
                    holding.put(i, body.getShort() & 0xFFFF);
                }
                out.write(frame, 2, 4);
                break;
            }
            case 0x11: {
                byte[] name = deviceName.getBytes(StandardCharsets.UTF_8);
                out.write(name.length + 1);
                out.write(name, 0, name.length);
                out.write(0);
                break;
            }
            case 0x41: {
                int archive = body.getShort() & 0xFFFF;
                body.getShort();
                String key;
                if (body.get() == 0) {
                    key = archive + "#" + (body.getShort() & 0xFFFF);
                } else {
                    body.get();
                    int min = body.get(), hour = body.get(), day = body.get(), month = body.get(), year = body.get();
                    key = archive + "@" + String.format("%02d-%02d-%02d %02d:%02d", year, month, day, hour, min);
                }
                byte[] record = records.get(key);
                if (record == null) return exception(function, 2);
                out.write(record.length);
                out.write(record, 0, record.length);
                break;
            }
            default:
                return exception(function, 1);
        }
        return out.toByteArray();
    }

    private byte[] exception(int function, int code) {
        return new byte[]{(byte) slaveAddress, (byte) (function | 0x80), (byte) code};
    }

    private static byte[] withCrc(byte[] frame) {
        int[] crc = ModbusUtil.calculateCRC(frame, 0, frame.length);
        byte[] result = new byte[frame.length + 2];
        System.arraycopy(frame, 0, result, 0, frame.length);
        result[frame.length] = (byte) crc[0];
        result[frame.length + 1] = (byte) crc[1];
        return result;
    }
}
