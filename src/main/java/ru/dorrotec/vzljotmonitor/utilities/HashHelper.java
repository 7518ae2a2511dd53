/*
 * Looks up project objects by integer ID, where the ID is simply an index into the shared object
 * list held by ProjectViewerActivity, and narrows them to the Modbus types (group, archive,
 * register, container, version) through casts. Archives can also be gathered from a group's
 * content maps or found by archive number with a linear scan. Device lookups are passed straight
 * to ConnectToDeviceActivity. Two readers parse a project parameter XML file, from the file system
 * or from the app assets, with a SAX handler and return the list of maps it collected.
 */
package ru.dorrotec.vzljotmonitor.utilities;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import ru.dorrotec.vzljotmonitor.activities.ConnectToDeviceActivity;
import ru.dorrotec.vzljotmonitor.modbus.MBArchive;
import ru.dorrotec.vzljotmonitor.modbus.MBContainer;
import ru.dorrotec.vzljotmonitor.modbus.MBGroup;
import ru.dorrotec.vzljotmonitor.modbus.MBRegister;
import ru.dorrotec.vzljotmonitor.modbus.MBVersion;
import ru.dorrotec.vzljotmonitor.monitor.DorrotecBluetoothDevice;
import ru.dorrotec.vzljotmonitor.parsers.ProjectParamParser;
import ru.dorrotec.vzljotmonitor.project_viewer.ProjectViewerActivity;

public class HashHelper {
    /**
     * The ID is the position in the list; negative or too large IDs give null rather than an
     * exception.
     */
    public static Object getObjectByID(int id){
        ArrayList<Object> hashList = ProjectViewerActivity.getAllObjects();
        if (id>=0 && id<hashList.size()){
            return hashList.get(id);
        }
        return null;
    }

    /**
     * Collects, in content order, the "object" values of the content entries whose "fieldtype" is
     * 21 or 23; an unknown group ID yields an empty array, never null.
     */
    public static MBArchive[] getArchivesByGroupID(int id) {
        MBGroup group = getGroupByID(id);
        ArrayList<MBArchive> archive_lst = new ArrayList<>();
        if (group != null) {
            for (int i = 0; i < group.getContent().size(); i++) {
                HashMap<String, Object> params = group.getContent().get(i);
                int fieldtype = (Integer) params.get("fieldtype");
                if (fieldtype == 21 || fieldtype == 23) {
                    MBArchive arch = (MBArchive) params.get("object");
                    archive_lst.add(arch);
                }
            }
        }
        return archive_lst.toArray(new MBArchive[archive_lst.size()]);
    }

    /**
     * Scans all objects and returns the first archive whose number matches, or null when none
     * does.
     */
    public static MBArchive getArchiveByArchNum(int arch_num) {
        ArrayList<Object> hashlist = ProjectViewerActivity.getAllObjects();
        for (int i = 0; i < hashlist.size(); i++) {
            if ((hashlist.get(i) instanceof MBArchive)) {
                MBArchive archive = (MBArchive) hashlist.get(i);
                if (archive.GetArchNum() == arch_num)
                    return archive;
            }
        }
        return null;
    }

    /**
     * The typed getters below cast the object at that index, so a different type there throws
     * ClassCastException, while an out-of-range ID passes through as null.
     */
    public static MBGroup getGroupByID(int id){
        return (MBGroup) getObjectByID(id);
    }

    public static DorrotecBluetoothDevice getDeviceByID(int id){
        return ConnectToDeviceActivity.getDeviceByID(id);
    }

    public static void setDeviceByID(DorrotecBluetoothDevice dorrotecDevice){
         ConnectToDeviceActivity.setDeviceByID(dorrotecDevice);
    }

    /**
     * Parses the whole file through ProjectParamParser; try-with-resources closes the stream even
     * when parsing throws, and parser and I/O exceptions reach the caller.
     */
    public static ArrayList<HashMap<String, Object>> ReadParam(String filePath) throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser paramParser = spf.newSAXParser();
        ProjectParamParser projectParamParser = new ProjectParamParser();
        File paramFile = new File(filePath);
        try (InputStream paramInputStream = new FileInputStream(paramFile)) {
            paramParser.parse(paramInputStream, projectParamParser);
        }
        return projectParamParser.getCollection();
    }

    /**
     * Same parsing as ReadParam, but filePath is relative to the APK assets folder.
     */
    public static ArrayList<HashMap<String, Object>> ReadParamFromAssets(String filePath, Context context) throws ParserConfigurationException, SAXException, IOException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser paramParser = spf.newSAXParser();
        ProjectParamParser projectParamParser = new ProjectParamParser();
        try (InputStream paramInputStream = context.getAssets().open(filePath)) {
            paramParser.parse(paramInputStream, projectParamParser);
        }
        return projectParamParser.getCollection();
    }

    public static MBArchive getArchiveByID(int id){
        return (MBArchive) getObjectByID(id);
    }

    public static MBRegister getRegisterByID(int id){
        return (MBRegister) getObjectByID(id);
    }

    public static MBContainer getContainerByID(int id) {
        return (MBContainer) getObjectByID(id);
    }

    public static MBVersion getVersionByID(int id) {
        return (MBVersion) getObjectByID(id);
    }
}
