package ru.dorrotec.vzljotmonitor.modbus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Serializable holder for one archive: pointer-table values, read settings and read results.
 */
public class MBArchive implements Serializable
{
	private int iID=0; //идентификатор архива
    private String sArchName = ""; // имя архива
    private int iArchType=0; //тип архива
    private int iTimeInc=0; //поле для хранения типового интервала времени
	/**
	 * Defaults to 3600 until replaced; stored apart from iTimeInc, and setting one never changes
	 * the other.
	 */
	private int iCustomTimeInc=3600; //поле для хранения интервала времени (если выбран пользовательский интервал)
    private int iArchNum=0; // из таблицы указателей, - номер архива
    private int iArchFirst=0; // из таблицы указателей, - первый индекс последней считанной записи
    private int iArchCount=0; // из таблицы указателей, - количество записей
    private int iArchTotalBytes = 0; //общее количество байтов в архиве

	private int iArchReadState;
	private String sArchSaveState;
	private String sError;

	private ArrayList<HashMap<String,Object>> mArchiveFields;
    private byte[] aByteArray;
    
    private ArrayList<String> aString = null;
    
    private Date iTimeFrom;
    private Date iTimeTo;
    private Date iDateFrom;
    private Date iDateTo;
    
    private byte[] aByte;
    private int[] aStructure;
    
    private int iMaxRecordCount;
 	
	/**
	 * Leaves the field list, both byte arrays, the dates, aStructure and aString null; only the
	 * numbers and the name have defaults.
	 */
	public MBArchive()
	{}
    
	/**
	 * Arrays, lists and dates are stored by reference, not copied, so later changes by the caller
	 * show through. The argument order differs from the field order, so match parameters by name.
	 */
	public MBArchive(int iID, String sArchName, int iArchType, int iTimeInc, int iCustomTimeInc,
					 int iArchNum, int iArchFirst, int iArchCount, int iArchReadState,
					 String sArchSaveState, String sError,
					 ArrayList<HashMap<String,Object>> mArchiveFields,
					 byte[] aByteArray, Date iTimeFrom, Date iTimeTo, Date iDateFrom,
					 Date iDateTo, int iArchTotalBytes, byte[] aByte,
					 int[] aStructure, ArrayList<String> aString, int iMaxRecordCount)
	{
		this.iID = iID;
		this.sArchName = sArchName;
		this.iArchType = iArchType;
	    this.iTimeInc = iTimeInc;
	    this.iCustomTimeInc = iCustomTimeInc;
	    this.iArchNum = iArchNum;
	    this.iArchFirst = iArchFirst;
	    this.iArchCount = iArchCount;
	    this.iArchReadState = iArchReadState;
        this.iMaxRecordCount = iMaxRecordCount;
		this.sArchSaveState = sArchSaveState;
		this.sError = sError;
		this.mArchiveFields = mArchiveFields;
		this.aByteArray = aByteArray;
		this.iTimeFrom = iTimeFrom;
        this.iTimeTo = iTimeTo;
        this.iDateFrom = iDateFrom;
        this.iDateTo = iDateTo;
        this.iArchTotalBytes = iArchTotalBytes;
        this.aByte = aByte;
        this.aStructure = aStructure;
        this.aString = aString;
	}

	//получение наименования архива
	public String GetArchName()
	{
		return sArchName;
	}

	//задание имени архива 
	public void SetArchName(String sArchName)
	{
		this.sArchName = sArchName;
	}
	
	//получение ID архива
	public int GetID()
	{
		return iID;
	}

	//присвоение ID архива
	public void SetID(int iID)
	{
		this.iID = iID;
	}


	//получение кода типа архива
	public int getArchType()
	{
		return iArchType;
	}

	//задание кода типа архива
	public void setArchType(int iArchType)
	{
		this.iArchType = iArchType;
	}

    //получение интервала времени
	public int getTimeInc()
	{
		return iTimeInc;
	}

	//задание интервала времени
	public void setTimeInc(int iTimeInc)
	{
		this.iTimeInc = iTimeInc;
	}

    //получение кастомизированного интервала времени
	public int getCustomTimeInc()
	{
		return iCustomTimeInc;
	}

	//задание кастомизированного интервала времени
	public void setCustomTimeInc(int iCustomTimeInc)
	{
		this.iCustomTimeInc = iCustomTimeInc;
	}

	//получение номера архива
	public int GetArchNum()
	{
		return iArchNum;
	}

	//задание номера архива
	public void SetArchNum(int iArchNum)
	{
		this.iArchNum = iArchNum;
	}

	//получение индекса первой записи
	public int GetArchFirst()
	{
		return iArchFirst;
	}

	//задание индекса первой записи
	public void SetArchFirst(int iArchFirst)
	{
		this.iArchFirst = iArchFirst;
	}

	//получение количества записей архива
	public int GetArchCount()
	{
		return iArchCount;
	}

	//задание количества записей в архиве
	public void SetArchCount(int iArchCount)
	{
		this.iArchCount = iArchCount;
	}
	
	//получение общего количества байт в архиве
	public int GetArchTotalBytes()
	{
		return iArchTotalBytes;
	}

	//задание общего количество байт в архиве
	public void SetArchTotalBytes(int iArchTotalBytes)
	{
		this.iArchTotalBytes = iArchTotalBytes;
	}


	//получение статуса чтения архива
	public int GetArchReadState()
	{
		return iArchReadState;
	}

	//задание статуса чтения архива
	public void SetArchReadState(int iArchReadState)
	{
		this.iArchReadState = iArchReadState;
	}

	//получение статуса сохранения архива
	public String GetArchSaveState()
	{
		return sArchSaveState;
	}

	//задание статуса сохранения архива
	public void SetArchSaveState(String sArchSaveState)
	{
		this.sArchSaveState = sArchSaveState;
	}

	//получение сообщения об ошибке
	public String GetError()
	{
		return sError;
	}

	public void SetError(String sError)
	{
		this.sError = sError;
	}

	public void SetArchFields(ArrayList<HashMap<String,Object>> mArchiveFields)
	{
		this.mArchiveFields = mArchiveFields;
	}

	/**
	 * Returns the stored list itself, or null after the no-arg constructor.
	 */
	public ArrayList<HashMap<String,Object>> GetArchFields()
	{
		return mArchiveFields;
	}


	//задание массива прочитанных байт архива
    public void SetArchByteArray(byte[] aByteArray)
    {
        this.aByteArray = aByteArray;
    }

	//получение массива прочитанных байт архива
	public byte[] GetArchByteArray()
	{
		return aByteArray;
	}
	
	
    public Date getArchTimeFrom()
    {
        return this.iTimeFrom;
    }

    public void setArchTimeFrom(Date iTimeFrom)
    {
        this.iTimeFrom=iTimeFrom;
    }

    public Date getArchTimeTo()
    {
        return this.iTimeTo;
    }

    public void setArchTimeTo(Date iTimeTo)
    {
        this.iTimeTo=iTimeTo;
    }
    
    
    public Date getArchDateFrom()
    {
        return this.iDateFrom;
    }

    public void setArchDateFrom(Date iDateFrom)
    {
        this.iDateFrom=iDateFrom;
    }

    public Date getArchDateTo()
    {
        return this.iDateTo;
    }

    public void setArchDateTo(Date iDateTo)
    {
        this.iDateTo=iDateTo;
    }
    
    /**
     * getBuf and setBuf use aByte, which is separate from the aByteArray behind GetArchByteArray
     * and SetArchByteArray.
     */
    public byte[] getBuf()
    {
		return aByte;
    }
    
	public void setBuf(byte[] aByte)
    {
        this.aByte = aByte;
    }
	
	public int[] getStructure()
	{
		return aStructure;
	}

	public void setStructure(int[] aStructure)
	{
		this.aStructure = aStructure;
	}
	
	/**
	 * Returns null until setString is first called, unless a list came through the full
	 * constructor.
	 */
	public ArrayList<String> getString()
	{
		return aString;
	}

	/**
	 * Appends rather than replaces, and creates the list on the first call; duplicates are kept
	 * and no method here removes entries.
	 */
	public void setString(String substring)
	{
		if(aString==null)
		{
			aString = new ArrayList<String>();
			aString.add(substring);
		}
		else
			aString.add(substring);
	}
	
	public int getMaxRecordCount()
	{
		return iMaxRecordCount;
	}

	public void setMaxRecordCount(int iMaxRecordCount)
	{
		this.iMaxRecordCount = iMaxRecordCount;
	}
	
}
