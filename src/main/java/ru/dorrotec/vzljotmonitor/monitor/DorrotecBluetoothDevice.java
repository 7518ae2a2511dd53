/*
 * Holds the parameters of one device found by a Bluetooth search, plus the Modbus-style slave
 * address, timeout and byte delay used to talk to it, in a Serializable bean that can be passed
 * between components. Every value is a plain field read and written through a getter/setter pair;
 * nothing is validated or derived on set. The only computed value is getSerialNumberAddress, which
 * picks a register address from the type string held in sType.
 */
package ru.dorrotec.vzljotmonitor.monitor;

import java.io.Serializable;

// класс, описывающий параметры устройства, найденного поиском блютуза
public class DorrotecBluetoothDevice implements Serializable {
    // поля класса
    private int iDeviceID = 0;              //  идентификатор устройства
    private String sDeviceName = "";        //  название устройства
    private String sAddress = "";           //  адрес устройства
    /**
     * Default for the no-argument constructor; the full constructor overwrites it.
     */
    private int iDeviceType = 0x200;        //  тип устройства
    private String sVersion = "";           //  версия прибора
    /**
     * No initializer, so getState returns null until setState or the full constructor supplies a
     * value.
     */
    private String sState;               //  состояние прибора
    /**
     * This default matches none of the type strings tested in getSerialNumberAddress, so a fresh
     * object takes that method's fallback branch.
     */
    private String sType = "не определен";           //  тип прибора

    private boolean bBounded;               //  сопряжен ли прибор
    private boolean bConnected;           //  соединен ли прибор

    /**
     * Defaults taken from Constants apply only to the no-argument constructor; the full
     * constructor replaces them with its arguments.
     */
    private int iSlaveAddress = Constants.ADDRESS;            // Адрес Slave-прибора
    private int iTimeout = 3500;    // таймаут по умолчанию
    private int iByteDelay = Constants.DELAY;   // задержка по умолчанию

    /**
     * Neither constructor sets this, so it stays 0 until setSlaveSerialNumber is called.
     */
    private long iSerial = 0;

    // конструктор
    public DorrotecBluetoothDevice() {
    }

    /**
     * Sets every field except sType and iSerial, which keep their defaults, so callers must use
     * setSlaveType and setSlaveSerialNumber to fill those.
     */
    public DorrotecBluetoothDevice(int aDeviceID,
                                String aDeviceName,
                                String aAddress,
                                int aDeviceType,
                                boolean aBounded,
                                boolean aConnected,
                                String aVersion,
                                String aState,
                                int aSlaveAddress,
                                int aTimeout,
                                int aByteDelay) {
        super();
        this.iDeviceID = aDeviceID;
        this.sDeviceName = aDeviceName;
        this.sAddress = aAddress;
        this.iDeviceType = aDeviceType;
        this.bBounded = aBounded;
        this.bConnected = aConnected;
        this.sVersion = aVersion;
        this.sState = aState;
        this.iSlaveAddress = aSlaveAddress;
        this.iTimeout = aTimeout;
        this.iByteDelay = aByteDelay;
    }

    // функции чтения/записи
    public int GetDeviceID() {
        return this.iDeviceID;
    }

    public void SetDeviceID(int value) {
        this.iDeviceID = value;
    }

    public String GetDeviceName() {
        return this.sDeviceName;
    }

    public void SetDeviceName(String value) {
        this.sDeviceName = value;
    }

    public String GetAddress() {
        return this.sAddress;
    }

    public void SetAddress(String value) {
        this.sAddress = value;
    }

    public int GetDeviceType() {
        return this.iDeviceType;
    }

    public void SetDeviceType(int value) {
        this.iDeviceType = value;
    }

    public boolean GetBoundedState() {
        return this.bBounded;
    }

    public void SetBoundedState(boolean BoundedState) { this.bBounded = BoundedState; }

    public boolean GetConnectedState() {
        return this.bConnected;
    }

    public void SetConnectedState(boolean ConnectedState) { this.bConnected = ConnectedState; }

    public String GetVersion() {
        return this.sVersion;
    }

    public void SetVersion(String value) {
        this.sVersion = value;
    }

    public String getState() {
        return this.sState;
    }

    public void setState(String value) {
        this.sState = value;
    }

    public int getSlaveAddress() {
        return this.iSlaveAddress;
    }

    public void setSlaveAddress(int value) {
        this.iSlaveAddress = value;
    }

    public int getTimeout() {
        return this.iTimeout;
    }

    public void setTimeout(int value) {
        this.iTimeout = value;
    }

    public int getByteDelay() {
        return this.iByteDelay;
    }

    public void setByteDelay(int value) {
        this.iByteDelay = value;
    }

    public String getSlaveType() {
        return this.sType;
    }

    public void setSlaveType(String value) {
        this.sType = value;
    }

    public long getSlaveSerialNumber() {
        return this.iSerial;
    }

    public void setSlaveSerialNumber(long value) {
        this.iSerial = value;
    }

    /**
     * Compares sType by exact, case-sensitive equality against a fixed list of type strings. Five
     * of them return 432774+1 = 432775; the first tested string and every unmatched string,
     * including the default type, return 400000+1 = 400001.
     */
    public int getSerialNumberAddress() {
        if (sType.equals("ТСРВ-030"))
            return (400000+1);
        if (sType.equals("ТСРВ-025"))
            return (432774+1);
        if (sType.equals("ТСРВ-024М"))
            return (432774+1);
        if (sType.equals("ТСРВ-026М"))
            return (432774+1);
        if (sType.equals("ТСРВ-033"))
            return (432774+1);
        // Each earlier branch returns, so this else acts as the fallback for all unmatched types,
        // not only for the last test.
        if (sType.equals("ТСРВ-034"))
            return (432774+1);
        else
            return (400000+1);
    }
}
