/*
 * Builds the payload of the archive read request under function code 65 (0x41), selecting records
 * either by start index or by time stamp, and creates the matching ReadIndexArchivesResponse.
 * ModbusFunctions fills it through the setters before execute. Only writeData has a body, since
 * readData is empty and the request parses no incoming data.
 */
package ru.dorrotec.vzljotmonitor.modbus;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;

public class ReadIndexArchivesRequest extends ModbusRequest
{
  private int mArrayNumber; 
  private int mRecordCount;
  private int mFirstRecord;        //начало запроса
  /**
   * 0 selects an index request that uses mFirstRecord; any other value selects the six time
   * fields.
   */
  private int mRequestType;
  private int mSec;
  private int mMin;
  private int mHour;
  private int mDay;
  private int mMounth;
  private int mYear;

  public ReadIndexArchivesRequest()
  {  
    super();
    setFunctionCode(65);
  }

  public void setArray(int mArray)
  {
    mArrayNumber = mArray;
  }

  public ModbusResponse createResponse()
  {
    ReadIndexArchivesResponse response = new ReadIndexArchivesResponse();

    // Transaction and protocol IDs are copied only for a non-headless request, and a headless
    // request yields a headless response. Unit ID and function code are always copied so the reply
    // can be matched.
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
    
  public void writeData(DataOutput dout) throws IOException
  {
    // Array number and record count go out as 16-bit big-endian values and the type as one byte.
    // For example, array 1, count 10, type 0 and first record 5 give 00 01 00 0A 00 00 05, seven
    // bytes. A time request ends instead with six single bytes, eleven bytes in all, and writeByte
    // keeps only the low eight bits of each field.
    dout.writeShort(getArrayNumber());
    dout.writeShort(getRecordCount());
    dout.writeByte(getRequestType());
   
    if(getRequestType() == 0)
      dout.writeShort(getFirstRecord());
    else 
    {
        dout.writeByte(getSec());
        dout.writeByte(getMin());
        dout.writeByte(getHour());
        dout.writeByte(getDay());
        dout.writeByte(getMounth());
        dout.writeByte(getYear());
    }
    
  }
    
  public void readData(DataInput din) throws IOException
  {
  }

    private int getRequestType() 
    {
        return mRequestType;
    }

    public void setRequestType(int mRequestType) 
    {
        this.mRequestType = mRequestType;
    }

    private int getFirstRecord() 
    {
        return mFirstRecord;
    }

    public void setFirstRecord(int mFirstRecord)
    {
        this.mFirstRecord = mFirstRecord;
    }

    private int getRecordCount() 
    {
        return mRecordCount;
    }

    public void setRecordCount(int mRecordCount) 
    {
        this.mRecordCount = mRecordCount;
    }

    private int getArrayNumber()
    {
        return mArrayNumber;
    }

    public int getSec() 
    {
        return mSec;
    }

    public void setSec(int mSec) 
    {
        this.mSec = mSec;
    }

    public int getMin() 
    {
        return mMin;
    }

    public void setMin(int mMin) 
    {
        this.mMin = mMin;
    }

    public int getHour() 
    {
        return mHour;
    }

    public void setHour(int mHour) 
    {
        this.mHour = mHour;
    }

    public int getDay() 
    {
        return mDay;
    }

    public void setDay(int mDay) 
    {
        this.mDay = mDay;
    }

    public int getMounth() 
    {
        return mMounth;
    }

    public void setMounth(int mMounth) 
    {
        this.mMounth = mMounth;
    }

    public int getYear() 
    {
        return mYear;
    }

    public void setYear(int mYear) 
    {
        this.mYear = mYear;
    }
        
}
