/*
 * Holds an archive reply as a one-byte length followed by that many raw bytes. readFrom parses the
 * optional header, unit ID and function code, then readData fills buf, and writeData emits the
 * same layout.
 */
package ru.dorrotec.vzljotmonitor.modbus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ModbusResponse;

public class ReadIndexArchivesResponse extends ModbusResponse {

        byte[] buf;
        int    length;

        public ReadIndexArchivesResponse() {
          super();
        }

        public byte[]  getBuf()   {      return buf;       }
        public int  getLength()   {      return length;    }

        public void readData(DataInput din) throws IOException
        {
          int bufByte;
          // The length byte is read unsigned, so it ranges from 0 to 255. A length of 3 reads the
          // next three bytes into a new buf, and 0 leaves buf empty.
          length = din.readUnsignedByte();

          buf = new byte[length];

          for (int i = 0; i < length; i++)
          {
            bufByte = din.readByte();
            buf[i] = (byte)bufByte;
          }
        }

        public void writeData(DataOutput dout) throws IOException
        {
          dout.writeByte(length);
          for (int i = 0; i < length; i++)
          {
                dout.write(buf[i]);
          }
        }

        /**
         * Public so code outside the library's package, such as
         * ReadIndexArchivesRequest.createResponse, can set the code on a response.
         */
        public void setFunctionCode(int functionCode)
        {
          super.setFunctionCode(functionCode);
        }

        public void readFrom(DataInput din) throws IOException
        {
          if (!isHeadless())
          {
            setTransactionID(din.readUnsignedShort());
            setProtocolID(din.readUnsignedShort());
          }

          setUnitID(din.readUnsignedByte());
          setFunctionCode(din.readUnsignedByte());
          readData(din);
        }

}
