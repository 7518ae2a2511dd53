package ru.dorrotec.vzljotmonitor.modbus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

//параметры группы
public class MBGroup implements Serializable
{
    private int iID=0; //идентификатор группы элементов, отображенный на форме
    private String sGroupName =""; //имя группы
    private boolean bDistributed =true; //имеются ли контейнеры в нижних уровнях приложения (есть ли возможность опроса их с помощью операций в нижних уровнях)
    private int iState=1; //статус группы
    private ArrayList<HashMap<String, Object>> mContent; //спосок контейнеров группы
    private boolean readOnConnect=false; //считывать значения при запуске
    private boolean readPageSelect=false; //считывать значения при активации окна
    /**
     * Null means no hide condition has been set.
     */
    private String keyToHideGroup=null; // определяет, по какому условию учитываем или не учитываем вывод данной группы на экран.
    private String mDimension=""; //размерность для считываемых данных
    private int iTimeInc=0; //поле для хранения типового интервала времени
    /**
     * Defaults to 3600 and is stored apart from iTimeInc; setting one leaves the other unchanged.
     */
    private int iCustomTimeInc=3600; //поле для хранения интервала времени (если выбран пользовательский интервал)
    
    private String sError; //сообщение об ошибке
	private String sState;

    private byte[] aByte; //считываемый буфер
    
    private Date iTimeFrom;
    private Date iTimeTo;
    private Date iDateFrom;
    private Date iDateTo;
    
    private int iRecordCount; //число записей

	/**
	 * Starts with an empty list so getGroupElemCount returns 0 instead of throwing.
	 */
	public MBGroup()
	{
		mContent = new ArrayList<HashMap<String, Object>>();
	}

	/**
	 * Leaves readOnConnect, readPageSelect, keyToHideGroup and mDimension at their defaults
	 * (false, false, null, empty string), and keeps the given list by reference.
	 */
	public MBGroup(int iID, String sGroupName, boolean bDistributed, byte[] aByte,
				   String sState, int iState, String sError, Date iTimeFrom, Date iTimeTo,
				   Date iDateFrom, Date iDateTo, int iRecordCount, int iTimeInc, int iCustomTimeInc,
				   ArrayList<HashMap<String, Object>> mContent)
	{
		this.iID = iID;
		this.sGroupName = sGroupName;
		this.bDistributed = bDistributed;
		this.iState = iState;
		this.sError = sError;
		this.sState = sState;
		this.aByte = aByte;
		this.iTimeFrom = iTimeFrom;
        this.iTimeTo = iTimeTo;
		this.iDateFrom = iDateFrom;
        this.iDateTo = iDateTo;
        this.iRecordCount = iRecordCount;
        this.iTimeInc = iTimeInc;
  	  	this.iCustomTimeInc = iCustomTimeInc;
		this.mContent = mContent;
	}

	//получение имени группы элементов
	public String getGroupName()
	{
		return sGroupName;

	}

	//устанавливаем имя группы элементов
	public void setGroupName(String sGroupName)
	{
		this.sGroupName = sGroupName;
	}

	//получаем ID контейнера, используется для идентификации контейнера
	public int getID()
	{
		return iID;
	}

	//присваиваем контейнеру ID
	public void setID(int iID)
	{
		this.iID = iID;
	}

	//получаем признак распределенности приложения
	//если true - приложение распределенное
	public boolean getDistributed()
	{
		return bDistributed;
	}

	//устанавливаем признак распределенности приложения
	//если true - приложение распределенное
	public void setDistributed(boolean bDistributed)
	{
		this.bDistributed = bDistributed;
	}

	//получение количества контейнеров в группе
	public int getGroupElemCount()
	{
		// Counts the entries of mContent; throws NullPointerException if a null list was given to
		// setContent or to the full constructor.
		return mContent.size();

	}

	public int getState()
	{
		return iState;
	}

	//устанавливаем статус выполнения условия
	public void setState(int iState)
	{
		this.iState = iState;
	}

	//получаем ошибку
	public String getError()
	{
		return sError;
	}

	//присваиваем ошибку
	public void setError(String sError)
	{
		this.sError = sError;
	}

	//получаем статус исполнения операции
	public String getStringState()
	{
		return sState;
	}

	//устанавливаем статус исполнения операции
	public void setStringState(String sState)
	{
		this.sState=sState;
	}

	/*
		задаем условие, по которому мы решаем нужно ли отображать ту или иную
		группу. Это нужно для того, чтобы учитывать асинхронную работу нижних слоев
		приложения и опрашивать условия для отображения групп тогда, когда они
		будут готовы
	*/
	public void SetKeyToHideGroup(String keyToHideGroup)
	{
		this.keyToHideGroup = keyToHideGroup;
	}

	/*
		получаем условие, по которому мы решаем будет ли учитываться отображение
		группы последовательных регистров, записанных в массив. Это нужно для того,
		чтобы учитывать асинхронную работу нижних слоев приложения и опрашивать
		условия для отображения групп тогда, когда они будут готовы
	*/
	public String GetKeyToHideGroup()
	{
		return keyToHideGroup;
	}
	
	public byte[] getBuf()
    {
		return aByte;
    }
	
	public void setBuf(byte[] aByte)
    {
        this.aByte=aByte;
    }
	
	/**
	 * Reads iRecordCount; only setArchiveCount and the full constructor set it.
	 */
	public int getArchiveCount()
	{
		return iRecordCount;
	}

	public void setArchiveCount(int iRecordCount)
	{
		this.iRecordCount = iRecordCount;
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
    
	public int getTimeInc()
	{
		return iTimeInc;
	}

	//получение кастомизированного интервала времени
	public int getCustomTimeInc()
	{
		return iCustomTimeInc;
	}

	//устанавливаем интервал времени
	public void setTimeInc(int iTimeInc)
	{
		this.iTimeInc=iTimeInc;
	}

	//устанавливаем кастомизированный интервал времени
	public void setCustomTimeInc(int iCustomTimeInc)
	{
		this.iCustomTimeInc = iCustomTimeInc;
	}
	
	/**
	 * Returns the live list, so adding or removing entries changes the group and its count.
	 */
	public ArrayList<HashMap<String, Object>> getContent()
	{
		return mContent;
	}

	public void setContent(ArrayList<HashMap<String, Object>> mContent)
    {
		this.mContent=mContent;
    }
	
	public boolean getReadOnConnect()
	{
		return readOnConnect;
	}

	public void setReadOnConnect(boolean readOnConnect)
	{
		this.readOnConnect = readOnConnect;
	}


	/**
	 * Backed by readPageSelect, which defaults to false and is not set by either constructor.
	 */
	public boolean getReadOnPageSelect()
	{
		return readPageSelect;
	}

	public void setReadOnPageSelect(boolean readPageSelect)
	{
		this.readPageSelect = readPageSelect;
	}
	
	public String getDimension()
	{
		return mDimension;
	}

	public void setDimension(String mDimension)
	{
		this.mDimension = mDimension;
	}
}
