/*
 * Holds one device's settings in public fields: id, driver type and version, maps of simple items,
 * lists of hour and day archive numbers, flags for which archives to read, and a date range.
 */
package ru.dorrotec.vzljotmonitor.modbus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class MBAsdv
{
    public int id;
    public int driverType;
    public int driverVersion;
    public ArrayList<HashMap<String,Object>> simpleItems=new ArrayList<>();
    public ArrayList<Integer> hourArchives=new ArrayList<>();
    public ArrayList<Integer> dayArchives=new ArrayList<>();

    public Boolean readHourArchive=true;
    public Boolean readDayArchive=true;

    /**
     * Both dates default to the moment the object is created.
     */
    public Date dateFrom=new Date();
    public Date dateTo=new Date();
}
