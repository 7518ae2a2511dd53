/*
 * Builds a Modbus request with function code 17 that carries no data of its own, and creates the
 * matching GetDevNameResponse with the same framing fields as the request.
 */
package ru.dorrotec.vzljotmonitor.modbus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

public class GetDevNameRequest extends ModbusRequest
{

	public GetDevNameRequest()
	{
		setFunctionCode(17);
	}

	/**
	 * Empty because the request has no data after the function code, so nothing is read here and
	 * writeData writes nothing.
	 */
	public void readData(DataInput input) throws IOException
	{
	}

	public ModbusResponse createResponse()
	{
		GetDevNameResponse response = new GetDevNameResponse();
		// Transaction and protocol IDs are copied only for non-headless requests; a headless
		// request makes the response headless instead.
		if (!isHeadless())
		{
			response.setTransactionID(getTransactionID());
			response.setProtocolID(getProtocolID());		
		}
		else
		{
			response.setHeadless();
		}
		response.setUnitID(getUnitID());
		response.setFunctionCode(getFunctionCode());
		
		return response;
	}

	public void writeData(DataOutput output) throws IOException
	{
	}

}
