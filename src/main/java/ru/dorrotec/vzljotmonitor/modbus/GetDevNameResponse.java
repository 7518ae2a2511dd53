/*
 * Holds the reply to GetDevNameRequest as a length-prefixed block of bytes: readData reads one
 * count byte and then that many bytes into buf, and writeData writes them out in the same layout.
 */
package ru.dorrotec.vzljotmonitor.modbus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ModbusResponse;

public class GetDevNameResponse extends ModbusResponse
{
	byte[] buf;
	int length;
	
	public GetDevNameResponse()
	{}


	public byte[] getBuf()
	{
		return buf;
	}
	public int getLength()
	{
		return length;
	}

	public void readData(DataInput input) throws IOException
	{
		// The unsigned read keeps the count in 0..255; a count of 0 gives an empty buf.
		length = input.readUnsignedByte();
		buf = new byte[length];
        for (int i=0;i<length;i++)
        {
            buf[i] = input.readByte(); 
        }
	}

	public void writeData(DataOutput output) throws IOException
	{
		// Only the low eight bits of length are written, and buf must hold at least length bytes.
		output.writeByte(length);
        for (int i=0;i<length;i++)  
            output.write(buf[i]);
	}


	public void setFunctionCode(int fc)
	{
		super.setFunctionCode(fc);
	}
}
