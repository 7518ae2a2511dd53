/*
 * Opens an RFCOMM Bluetooth socket to a device and wraps it in a ModbusBluetoothTransport for
 * Modbus traffic. The connected flag, connection ID, socket and transport are static, so all
 * instances share one link, while the remembered device belongs to each instance. connect(device,
 * id) must run on an instance before its no-argument connect() can reconnect. close() shuts the
 * transport first, then the socket.
 */
package ru.dorrotec.vzljotmonitor.monitor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.util.SerialParameters;

import ru.dorrotec.vzljotmonitor.modbus.ModbusBluetoothTransport;

public class BluetoothConnection {

	private static boolean bConnected = false;
	private static int iConnectionID = 0;
	private BluetoothDevice BTDevice;
	private static BluetoothSocket socket;
	private static ModbusBluetoothTransport mMBTransport;
	/**
	 * The well-known Serial Port Profile UUID, used to find the RFCOMM service on the remote
	 * device.
	 */
	final UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static BluetoothSocket getSocket() {
		return socket;
	}

	// Stores the new socket in the shared static field
	private BluetoothSocket CreateSocket(BluetoothDevice device) {
		BluetoothAdapter mBluetoothAdapter;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// With no adapter or no device the method returns null and leaves the shared field as it
		// was.
		if (mBluetoothAdapter == null) {
			return null;
		}
		if (device == null) {
			return null;
		}
		try {
			socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return socket;
	}

	public void SetParam() {
		int iDeviceAddress = 1;
		// Sets Modbus unit ID 1 on the process-wide ModbusCoupler reference.
		ModbusCoupler.getReference().setUnitID(iDeviceAddress);
		SerialParameters params = new SerialParameters();
		params.setDatabits(8);
		params.setParity("None");
		params.setStopbits(1);
		params.setEncoding("rtu");
		params.setReceiveTimeout(1000);
		params.setEcho(false);
	}
	
	public synchronized void connect(BluetoothDevice device, int iConnectionID) throws IOException {
		// The ID is stored before connecting because prepareTransport reads it through
		// getConnectionID(). When already connected, only the ID changes.
		BluetoothConnection.iConnectionID = iConnectionID; 
		try {
			if (!isConnected()) {
				CreateSocket(device);
				socket = getSocket();
				socket.connect();
				prepareTransport(socket);
				bConnected = true;
				setBTDevice(device);
			}
		}  catch (IOException ioe) {
			bConnected = false;
			// Marks the link down, then rethrows with only the original message.
			throw new IOException(ioe.getMessage());
		}
	}
	
	public synchronized void connect() {
		try {
			if (!isConnected()) {
				CreateSocket(getBTDevice());
				socket = getSocket();
				// A null socket is turned into an IOException so the catch leaves bConnected
				// false. This overload reports failure only through isConnected().
				if (socket == null) {
					throw new IOException();
				}
				socket.connect();				
				prepareTransport(socket);
				bConnected = true;
			}
		} catch (IOException ioe) {
			bConnected = false;
		}
	}
	
	public BluetoothDevice getBTDevice() {
		return BTDevice;
	}

	private void setBTDevice(BluetoothDevice device) {
		this.BTDevice = device;
	}

	private void prepareTransport(BluetoothSocket in_socket) throws IOException {
		// Closes any earlier transport before replacing it, so a reconnect does not leave the old
		// one open.
		if (mMBTransport != null) {
			mMBTransport.close();
		}
		mMBTransport = new ModbusBluetoothTransport(in_socket, getConnectionID());
	}

	public void close() throws IOException {
		if (isConnected()) {
			mMBTransport.close();
			socket = getSocket();
			socket.close();
			bConnected = false;
			// After close, a no-argument connect() builds its transport with ID 0.
			iConnectionID = 0;
		}
	}

	public boolean isConnected() {
		return bConnected;
	}
	
	public ModbusBluetoothTransport getModbusTransport() {
		return mMBTransport;
	}
	
	public int getConnectionID() {
		return iConnectionID;
	}
}
