/*
 * Carries out jamod Modbus transactions over the Bluetooth link that BluetoothConnectionService
 * provides. The constructor takes that connection and its Modbus transport and throws IOException
 * when there is none. execute needs a request to be set first. It connects, then writes the
 * request and reads the response while holding a lock on the transport, and retries on failure;
 * getResponse returns the last response read. The interface's retry and validity accessors are not
 * tied to the public Retries field.
 */
package ru.dorrotec.vzljotmonitor.services;

import java.io.IOException;

import net.wimpi.modbus.ModbusException;
import net.wimpi.modbus.ModbusIOException;
import net.wimpi.modbus.io.ModbusTransaction;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

import ru.dorrotec.vzljotmonitor.modbus.ModbusBluetoothTransport;
import ru.dorrotec.vzljotmonitor.monitor.BluetoothConnection;

public class TestTransaction implements ModbusTransaction
{
	private BluetoothConnection mConnection;
	private static int iTransactionID;
	private ModbusBluetoothTransport mMBTransport;
	private ModbusRequest mRequest;
	private ModbusResponse mResponse;
	/**
	 * Number of extra attempts after the first one; with 2, execute tries at most three times.
	 */
	public int Retries = 2;

	public TestTransaction() throws IOException
	{
		BluetoothConnection conn = BluetoothConnectionService.getConnection();

		if( conn == null )
			throw new IOException("Отсутствует соединение с модулем Bluetooth");

		SetConnection(conn);
	}

	public TestTransaction(ModbusRequest req) throws IOException
	{
		this();
		setRequest(req);
	}

	private void SetConnection(BluetoothConnection aConnection) throws IOException
	{
		mConnection = aConnection;
		// The transport is taken once here, and execute locks on this same object.
		mMBTransport = mConnection.getModbusTransport();
	}

	private void CheckExecutable() throws ModbusException 
	{
		if( mRequest == null ) 
			throw new ModbusException("Assertion failed, transaction not executable");
	}

	// implementation of the ModbusTransaction interface
	@Override
	public void execute() throws ModbusException 
	{
		CheckExecutable();

		// connect is called before every execution, not only once at construction.
		mConnection.connect();

		int iRetry = 0;
		// With Retries = 2, iRetry takes the values 0, 1 and 2. Failures at 0 and 1 are swallowed,
		// and a failure at 2 throws a ModbusIOException carrying that last message.
		while( iRetry <= this.Retries )
		{
			try
			{
				// Holding the lock on the transport keeps the write and the read of one exchange
				// together, so another transaction using the same transport cannot slip in between
				// them.
				synchronized (mMBTransport) 
				{
					try
					{
						mMBTransport.writeMessage(mRequest);
					}
					catch(ModbusException e)
					{
						// The rethrown exception is caught by the outer catch and counts as one
						// failed attempt.
						throw new ModbusException(e.getMessage());
					}

					mResponse = mMBTransport.readResponse();
				}

				// The first attempt that reads a response ends the loop.
				return;
			}
			catch(Exception ex)
			{
				if( iRetry == this.Retries ) 
				{
					throw new ModbusIOException(ex.getMessage());
				}
			}
			iRetry++;
		}
	}

	@Override
	public ModbusRequest getRequest() 
	{
		return mRequest;
	}

	@Override
	public void setRequest(ModbusRequest aRequest) 
	{
		mRequest = aRequest;
	}

	@Override
	public ModbusResponse getResponse() 
	{
		return mResponse;
	}

	@Override
	public int getTransactionID() 
	{
		return iTransactionID;
	}

	@Override
	public boolean isCheckingValidity() 
	{
		return false;
	}

	@Override
	public void setCheckingValidity(boolean b) 
	{

	}

	@Override
	public int getRetries() 
	{
		// Returns 0 whatever value Retries holds.
		return 0;
	}

	@Override
	public void setRetries(int numRetries) 
	{

	}

	public void setStringRequest(String aRequest) {

	}
}
