package ru.dorrotec.vzljotmonitor.modbus;

/**
 * Describes a block of registers starting at address and spanning regCount registers. Callers read
 * and write these fields directly.
 */
public class MBRegisterGroup {
    /**
     * Stays -1 until SetID assigns an identifier.
     */
    private int id = -1;//идентификатор группы

    public int regCount = 1;
    public String caption;//наименование группы
    public byte[] aByte;
    public int address = 400001;// адрес регистра в Modbus

    //Конструктор класса
    public MBRegisterGroup() {
        this.caption = "";
    }


    public int GetID() {
        return id;
    }

    public void SetID(int i) {
        id = i;
    }


}
