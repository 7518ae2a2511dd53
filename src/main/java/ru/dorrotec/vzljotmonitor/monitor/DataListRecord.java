/*
 * Serializable bean for one stored data record: an archive's raw bytes with their type, structure
 * and field descriptions, details of the device, a check flag and a serial number. Setters store
 * the given references and getters return them, so arrays and lists are shared with callers, not
 * copied.
 */
package ru.dorrotec.vzljotmonitor.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class DataListRecord implements Serializable {
	private int id;
	private int record_type;
	private int device_number;
	private int record_count;
	private int total_bytes;
	private int array_type;
	private int[] structure;
	private String record_caption;
	private String record_date;
	private String device_name;
	private String object_address;
	private String file_path;
	private byte[] array;
	/**
	 * Java serialization writes these maps too, so every Object value in them must be Serializable
	 * or writeObject throws NotSerializableException.
	 */
	private ArrayList<HashMap<String, Object>> archive_fields;
	private boolean check;
	private long serial_number;
	
	/**
	 * Only the file path, check flag and serial number get explicit defaults. Caption, date,
	 * names, arrays and fields stay null, and the ints stay 0, until set.
	 */
	public DataListRecord() {
		file_path = "";
		check = false;
		serial_number = 0;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public int getRecordType() {
		return record_type;
	}

	public void setRecordType(int record_type) {
		this.record_type = record_type;
	}
	
	public int getDeviceNumber() {
		return device_number;
	}

	public void setDeviceNumber(int device_num) {
		this.device_number = device_num;
	}	
	
	public int getRecordCount() {
		return record_count;
	}
	
	public void setRecordCount(int records) {
		this.record_count = records;
	}
	
	/**
	 * No check links total_bytes or record_count to the actual length of the byte array.
	 */
	public int getTotalBytes() {
		return total_bytes;
	}
	
	public void setTotalBytes(int bytes) {
		this.total_bytes = bytes;
	}
	
	/**
	 * The archive type is kept in the field array_type, whose name differs from this getter and
	 * setter.
	 */
	public int getArchiveType() {
		return array_type;
	}
	
	public void setArchiveType(int type) {
		this.array_type = type;
	}	
	
	public int[] getArchiveStructure() {
		return structure;
	}
	
	public void setArchiveStructure(int[] structure) {
		this.structure = structure;
	}
	
	public String getRecordCaption() {
		return record_caption;
	}
	
	public void setRecordCaption(String caption) {
		this.record_caption = caption;
	}

	public String getRecordDate() {
		return record_date;
	}
	
	public void setRecordDate(String date) {
		this.record_date = date;
	}

	public String getDeviceName() {
		return device_name;
	}
	
	public void setDeviceName(String name) {
		this.device_name = name;		
	}

	public String getObjectAddress() {
		return object_address;
	}

	public void setObjectAddress(String address) {
		this.object_address = address;
	}
	
	public String getFilePath() {
		return file_path;
	}

	public void setFilePath(String file_path) {
		this.file_path = file_path;
	}
	
	public byte[] getByteArray() {
		return array;
	}

	public void setByteArray(byte[] array) {
		this.array = array;
	}
	
	public ArrayList<HashMap<String, Object>> getArchiveFields() {
		return archive_fields;
	}

	public void setArchiveFields(ArrayList<HashMap<String, Object>> archive_fields) {
		this.archive_fields = archive_fields;
	}

	public boolean getCheckState() {
		return check;
	}
	
	public void setCheckState(boolean state) {
		this.check = state;
	}
	
	/**
	 * The serial number is a long, so values above Integer.MAX_VALUE fit.
	 */
	public long getSerialNumber() {
		return serial_number;
	}
	
	public void setSerialNumber(long number) {
		this.serial_number = number;
	}
	
}
