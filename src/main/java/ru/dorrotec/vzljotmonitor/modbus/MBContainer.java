package ru.dorrotec.vzljotmonitor.modbus;

import java.io.Serializable;

/**
 * Both registers must be set before getValue or setValue; the no-arg constructor leaves them null.
 */
public class MBContainer implements Serializable
{
	private int id = 0; //идентификатор контейнера
	private MBRegister w_register; //регистр-контейнер с целой частью значения
	private MBRegister f_register; //регистр-контейнер с дробной частью значения
	private int iDataType=0; //тип сохраняемых данных
	private int iDataFormat=0; //формат данных
	private int iState;
    private String  caption=""; //описание записанного в контейнер значения
	private String sState;
    private String sError;
	private String sFormat;

	public MBContainer()
	{}

	public MBContainer(MBRegister w_register, MBRegister f_register, int id, int iDataType,
					   int iDataFormat, int iState, String caption, String sError,
					   String sState, String sFormat)
	{
    	this.w_register = w_register;
    	this.f_register = f_register;
		this.id = id;
		this.iDataType=iDataType;
		this.iDataFormat = iDataFormat;
		this.iState=iState;
		this.caption = caption;
        this.sError = sError;
		this.sState = sState;
        this.sFormat = sFormat;
	}

	//получение строкового значения параметра записанного в контейнер
	public String getCaption()
	{
		return caption;
	}

	//устанавливаем строковое значение параметра
	public void setCaption(String caption)
	{
		this.caption = caption;
	}
	
	//запрашиваем id контейнера
	public int getID()
	{
		return id;
	}

	//присваиваем контейнеру идентификатор
	public void setID(int id)
	{
		this.id = id;
	}

	//получаем регистр-контейнер с целой частью данных
	public MBRegister getRegisterW()
	{
		return w_register;
	}

	//устанавливаем регист-контейнер с целой частью данных
	public void setRegisterW(MBRegister w_register)
	{
		this.w_register = w_register;
	}

	//получаем регистр-контейнер с дробной частью данных
	public MBRegister getRegisterF()
	{
		return f_register;
	}

	//устанавливаем регистр-контейнер с дробной частью данных
	public void setRegisterF(MBRegister f_register)
	{
		this.f_register = f_register;
	}

	//получаем значение как сумму целой и дробной частей
	public double getValue()
	{
		// The whole part is parsed as int and the fraction as float, so "12" and "0.25" give
		// 12.25. Non-numeric text throws NumberFormatException, and an unset register throws
		// NullPointerException.
		return Integer.parseInt(w_register.getRegValue()) + Float.parseFloat(f_register.getRegValue());
	}

	//разделяем значение на целую и дробную части
	public void setValue(double val)
	{
		// The cast truncates toward zero, so a negative value keeps its sign in both parts: -2.75
		// stores "-2" and "-0.75". The fraction keeps only float precision.
		int i = (int)val;
		val -= i;
		w_register.SetRegValue(Integer.toString(i));
		f_register.SetRegValue(Float.toString((float)val));
	}

	//получаем статус выполнения условия
	public int getState()
	{
		return iState;
	}

	//устанавливаем статус выполнения условия
	public void setState(int iState)
	{
		this.iState = iState;
	}

	//получаем сообщение о статусе выполнения условия
	public String getStringState()
	{
		return sState;
	}

	//устанавливаем сообщение о статусе выполнения операции
	public void setStringState(String sString)
	{
		this.sState=sString;
	}

	//получаем тип данных операции
	public int getDataType()
	{
		return iDataType;
	}

	//устанавливаем тип данных операции
	public void setDataType(int iDataType)
	{
		this.iDataType=iDataType;
	}

    //получаем формат данных операции
	public int getDataFormat()
	{
		return iDataFormat;
	}

	//устанавливаем формат данных операции
	public void setDataFormat(int iDataFormat)
	{
		this.iDataFormat = iDataFormat;
	}

    //получем ошибку исполнения операции
	public String getError()
	{
		return sError;
	}

	//устанавливаем ошибку исполнения операции
	public void setError(String sError)
	{
		this.sError =sError;
	}

	public String getFormat()
	{
		return sFormat;
	}

	//устанавливаем формат строки для текущего значения
	public void setFormat(String sFormat)
	{
		this.sFormat = sFormat;
	}
}
