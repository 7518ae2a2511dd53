/*
 * MBVersion is a serializable record of a device's version query: id, device name, a data type
 * code defaulting to 11, a numeric and text state, error text and the raw byte buffer. The full
 * constructor fills every field at once, while the setters change them one at a time.
 */
package ru.dorrotec.vzljotmonitor.modbus;

import java.io.Serializable;

public class MBVersion implements Serializable {

    private int iID = 0;//идентификатор
    private String sDeviceName = "";//наименование устройства

    private int iDataType = 11;//тип данных регистра

    private int iState = 1;//состояние регистра
    private String sState = "";
    private byte[] buf;
    private String sError;

    //Конструктор класса
    public MBVersion() {
    }

    /**
     * Arguments are stored as given, so iState and iDataType lose their defaults here.
     */
    public MBVersion(int iID, String sDeviceName, int iDataType,int iState, String sError, String sState, byte[] buf) {

        this.iID = iID;
        this.sDeviceName = sDeviceName;
        this.iDataType = iDataType;
        this.iState = iState;
        this.sError = sError;
        this.sState = sState;
        // The array reference is kept, not copied, so later writes by the caller to that array
        // show through getBuf.
        this.buf = buf;
    }

    //Имя девайса
    public String getDeviceName() {
        return sDeviceName;
    }

    public void setDeviceName(String s) {
        sDeviceName = s;
    }

    //Идентификатор
    public int getID() {
        return iID;
    }

    public void setID(int i) {
        iID = i;
    }

    //Тип данных
    public int getVerDataType() {
        return iDataType;
    }

    public void setVerDataType(int i) {
        iDataType = i;
    }

    //Состояние регистра
    public int getState() {
        return iState;
    }

    public void setState(int i) {
        iState = i;
    }

    public String getStringState() {
        return sState;
    }

    public void setStringState(String s) {
        sState = s;
    }

    //Данные для хранения ошибки
    public String getError() {
        return sError;
    }

    public void setError(String s) {
        sError = s;
    }

    public byte[] getBuf() {
        return buf;
    }

    public void setBuf(byte[] buf) {
        // Replaces the stored reference only; no copy is made.
        this.buf = buf;
    }
}
