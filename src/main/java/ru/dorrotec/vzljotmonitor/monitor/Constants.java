/*
 * Holds the app-wide constants: task and status codes, value type and display format codes, menu
 * and field IDs, storage paths, user-facing Russian error texts, map and extra keys, connection
 * states, broadcast actions, time spans and a color table. Many ints in different groups share
 * values, and a few names in one group share a value too. A number alone therefore cannot say
 * which name produced it; the comparing code has to know which group it means.
 */
package ru.dorrotec.vzljotmonitor.monitor;

public class Constants {
	/**
	 * These are plain strings. PARAM_STATUS and STATUSKEY are both "status", so wherever both are
	 * used as keys they address the same entry.
	 */
	public static final String FILE_PARAM = "aplication_param";
	public static final String PARAM_STATUS = "status";
	public static final String PARAM_TASK = "task";
	public static final String STATUSKEY = "status";
	/**
	 * Status codes step by 100 (start 100, finish 200, error 300, event 400), so none of them
	 * equals any task code in this class.
	 */
	public static final int    STATUS_START = 100;
	public static final int    STATUS_FINISH = 200;
	public static final int    STATUS_ERROR = 300;
	public static final int    STATUS_EVENT = 400;
	/**
	 * Task codes: writes take 0 to 6 and reads take 7 to 13, in the same type order (float,
	 * unsigned32, signed32, unsigned16, signed16, unsigned8, signed8). So READ_x equals WRITE_x
	 * plus 7; for example, READ_SIGNED16 is 11, which is WRITE_SIGNED16 (4) plus 7.
	 */
	public static final int    WRITE_FLOAT = 0;
	public static final int    WRITE_UNSIGNED32 = 1; 
	public static final int    WRITE_SIGNED32 = 2;
	public static final int    WRITE_UNSIGNED16 = 3;
	public static final int    WRITE_SIGNED16 = 4;
	public static final int    WRITE_UNSIGNED8 = 5;
	public static final int    WRITE_SIGNED8 = 6;
	public static final int    READ_FLOAT = 7;
	public static final int    READ_UNSIGNED32 = 8; 
	public static final int    READ_SIGNED32 = 9;
	public static final int    READ_UNSIGNED16 = 10;
	public static final int    READ_SIGNED16 = 11;
	public static final int    READ_UNSIGNED8 = 12;
	public static final int    READ_SIGNED8 = 13;
	/**
	 * GET_DEV_NAME is 14 and GET_DEVICE_NAME is 17, so they are two different codes.
	 */
	public static final int    GET_DEV_NAME = 14;
	public final static int    GET_TIME_ARCHIVE = 15;
	public final static int    GET_INDEX_ARCHIVE = 16;
	/**
	 * READ_REGISTERS and GET_DEVICE_NAME are both 17, and READ_ARCHIVES and IDENTIFIER are both
	 * 19. Java rejects two case labels with one value, so a switch over these codes can hold only
	 * one name from each pair.
	 */
	public final static int    READ_REGISTERS = 17;
	public final static int    INTPLUSFLOAT = 18;
	public final static int    READ_ARCHIVES = 19;
	public final static int    IDENTIFIER = 19;
	public final static int    GET_DEVICE_NAME = 17;
	/**
	 * GET_DATA_ARRAY (65) lies outside the 0 to 29 range used by the other task codes.
	 */
	public final static int    GET_DATA_ARRAY = 65;
	public final static int    CHECK_CONNECTION = 23;
	public final static int    DISCARD_RECORDS = 28;
	public final static int    SAVE_ARCHIVE = 29;
	public final static int    DISCARD_RECORD = 27;
	public final static int    READ_ASDV = 24;

	/**
	 * Transport kinds, numbered 0 to 2.
	 */
	public static final int    BLUETOOTHTRANSACTION = 0;
	public static final int    TCPTRANSACTION = 1;
	public static final int    NFCVTRANSACTION = 2;

	/**
	 * IDLE and SEARCH are both 1, so a state tested against IDLE also matches SEARCH.
	 */
	public static final int    REFRESHING = 0;
	public static final int    IDLE = 1;
	public static final int    SEARCH = 1;
	public static final int    BACK = 2;

	/**
	 * The date-part numbers (DATE 1 to HOURMIN 9) overlap format and type codes. For example, YEAR
	 * and BINARYFORMAT are both 2, and MIN and BOOLEANTYPE are both 7.
	 */
	public static final int    BINARYFORMAT = 2;
	public static final int    DATE = 1;
	public static final int    YEAR = 2;
	public static final int    MOUNTH = 3;
	public static final int    DAY = 4;
	public static final int    TIME = 5;
	public static final int    HOUR = 6;
	public static final int    MIN = 7;
	public static final int    SEC = 8;
	public static final int    HOURMIN = 9;
	public static final int    BOOLEANTYPE = 7; 
	/**
	 * Archive period types: hour 0, day 1, month 2. MONTHTYPE (2) also equals SIGNED16TYPE.
	 */
	public static final int    HOURTYPE = 0;
	public static final int    MONTHTYPE = 2;
	public static final int    DAYTYPE = 1;
	public static final int    STRINGTYPE = 8; 
	public static final int    DOUBLETYPE = 10;
	public static final int    CUSTOMTYPE = 3;
	public static final int    DEVICEVERSIONTYPE = 11;
	/**
	 * Together with BINARYFORMAT above, the format codes cover 0 to 17 with no gaps and no
	 * repeats.
	 */
	public static final int    HEXFORMAT = 1;
	public static final int    USERFORMAT = 3;
	public static final int    YEARFORMAT = 7;
	public static final int    MOUNTHFORMAT = 8;
	public static final int    DAYFORMAT = 9;
	public static final int    TIMEFORMAT = 10;
	public static final int    HOURFORMAT = 11;
	public static final int    MINFORMAT = 12;
	public static final int    SECFORMAT = 13;
	public static final int    DATEFORMAT = 6;
	public static final int    DATETIME = 0;
	public static final int    DATATIMEFORMAT = 5;
	public static final int    DEFAULTFORMAT = 0;
	public static final int    STRINGLISTFORMAT = 4;
	public static final int    HOURMINFORMAT = 14;
	public static final int    WORDSTATUSFORMAT = 15;
	public static final int    SELECTEDBITFORMAT = 16;
	public static final int    SELECTEDBITSFORMAT = 17;
	
	/**
	 * Value type codes: unsigned8 0, signed8 1, signed16 2, signed32 3, float 4, boolean 7, string
	 * 8, int64 9, double 10, device version 11, unsigned16 18, unsigned32 19, time archive 21,
	 * index archive 22. CUSTOMTYPE (3) equals SIGNED32TYPE.
	 */
	public static final int    UNSIGNED8TYPE = 0;
	public static final int    UNSIGNED16TYPE = 18;
	public static final int    UNSIGNED32TYPE = 19;
	
	public static final int    PROJECTVERSION = 6;
	public static final int    SIGNED8TYPE = 1;
	public static final int    SIGNED16TYPE = 2;
	public static final int    SIGNED32TYPE = 3;
	public static final int    TIMEARCHIVETYPE = 21;
	/**
	 * Field IDs. TIMEARCHFIELD and INDEXARCHFIELD reuse the numbers of TIMEARCHIVETYPE (21) and
	 * INDEXARCHIVETYPE (22).
	 */
	public static final int    REGISTERFIELD = 1;
	public static final int    VERSIONFIELD = 2;
	public static final int    ASDVREGISTERFIELD = 6;
	public static final int    TIMEARCHFIELD = 21;
	public static final int    INDEXARCHFIELD = 22;
	public static final int    INDEXARCHIVETYPE = 22;
	
//Меню
	public final static int    GROUPMENU = 7;
	/**
	 * Menu IDs cover 0 to 8 and 11 to 14, and PROJECT and INPUTREGISTERMENU are both 1. Each
	 * archive menu has a saved counterpart with its own number: hour 3 becomes 6, index 2 becomes
	 * 5, day 11 becomes 13, month 12 becomes 14.
	 */
	public final static int    PROJECT = 1;
	public final static int    VERSIONMENU = 4;
	public final static int    TIMEARCHIVEDAYMENU = 11;
	public final static int    TIMEARCHIVEMONTHMENU = 12;
	public final static int    TIMEARCHIVEHOURMENU = 3;
	public final static int    INDEXARCHIVEMENU = 2;
	public final static int    ASDVMENU = 8;
	public final static int    HOLDINGREGISTERMENU = 0;
	public final static int    INPUTREGISTERMENU = 1;
	public final static int    TIMEARCHIVEDAYSAVEDMENU = 13;
	public final static int    TIMEARCHIVEMONTHSAVEDMENU = 14;
	public final static int    TIMEARCHIVEHOURSAVEDMENU = 6;
	public final static int    INDEXARCHIVESAVEDMENU = 5;

	/**
	 * The field IDs here and above are all distinct: 0, 1, 2, 5, 6, 7, 9, 21 to 24 and 30 to 32.
	 */
	public final static int    ASDVFIELD = 32;	
	public final static int    ASDVTIMEARCHFIELD = 23;	
	public final static int    ASDVGROUPFIELD = 5;	
	public final static int    ASDVVERSIONFIELD = 7;	
	public final static int    ASDVINDEXARCHFIELD = 24;
	public final static int    GROUPFIELD = 0;	
	public final static int    CONTAINERFIELD = 9;	
	public final static int    REGISTERGROUPFIELD = 30;	
	public final static int    ARCHIVEGROUPFIELD = 31;	
	
	/**
	 * Each path starts with a slash and contains spaces. LogDorrotec passes LOGPATH both to new
	 * File and to ExportUtility.getSaveFilesDir.
	 */
	public static final String DOWNLOADPATH = "/Dorrotec/Dorrotec monitor/downloads/";
	public static final String LOGPATH = "/Dorrotec/Dorrotec monitor/logs/";
	public static final String ASDPATH = "/Dorrotec/Dorrotec monitor/asdv/";
	public static final String CSVPATH = "/Dorrotec/Dorrotec monitor/export/";

	/**
	 * Russian user-facing error texts: wrong archive answer length, answer timeout, connection
	 * cannot be established, request could not be sent, and no connection with the Bluetooth
	 * module.
	 */
	public static final String BADARCHLENGTH = "Неверная длина архивного ответа";
	public static final String BADTIMEOUT = "Превышено время ожидания ответа";
	public static final String CONNECTIONFAILED = "Невозможно установить соединение";
	public static final String EXECUTINGTRANSACTIONFAILED = "Не удалось передать запрос";
	public static final String NOBLUETOOTHCONNECTION = "Отсутствует соединение с модулем Bluetooth";

	/**
	 * ADDRESS 1 matches the unit ID that BluetoothConnection.SetParam sets. TIMEOUT and DELAY
	 * carry no unit in this class.
	 */
	public static final int    ADDRESS = 1;
	public static final int    TIMEOUT = 3000;
	public static final int    DELAY = 64;
	/**
	 * Keys, mostly strings. FIELDIDKEY (10) and the GROUP date, time and count keys (0 to 4) are
	 * ints, so they cannot stand where a String key is expected.
	 */
	public static final String RETRIES = "retries";
	public static final int    FLOATTYPE = 4;
	public static final int    INT64TYPE = 9;
	public static final String ADDRESS_KEY = "address";
	public static final String FIELDENABLEDKEY = "fieldenabled";
	public static final String FIELDCHECKEDKEY = "fieldchecked";
	public static final String TOP_GROUP_ID_KEY = "topgroupid";
	public static final String PARENT_GROUP_ID_KEY = "parentgroupid";
	public static final String DEV_NAME_MASK_KEY = "devNameMask";
	public static final String SERIAL_REG_KEY = "serialReg";
	public static final String REG_COUNT_KEY = "regCount";
	public static final String OBJECT_KEY = "object";
	public static final String REQUEST_NUMBER_KEY = "requestNumber";
	public static final String ID_KEY = "id";
	public static final String COMMENT_KEY = "comment";
	public static final String VERSION_KEY = "version";
	public static final String FIELDTYPEKEY = "fieldtype";
	public static final int    FIELDIDKEY = 10;
	public static final String ARCHIDKEY = "archid";
	public static final String GROUPSTATEKEY = "groupstate";
	public static final String GROUPNAMEKEY = "groupname";
	public static final String GROUPREAD = "groupread";
	public static final int    GROUPDATEFROMKEY = 0;
	public static final int    GROUPDATETOKEY = 1;
	public static final int    GROUPTIMEFROMKEY = 2;
	public static final int    GROUPTIMETOKEY = 3;
	public static final int    GROUPNUMBEROFRECORDKEY = 4;
	public static final String COMPONENT_ID = "componentid";
	public static final int    FOLDER = 0;	
	/**
	 * TASKKEY has the same value as PARAM_TASK, "task".
	 */
	public static final String TASKKEY = "task";	
	public static final String ID_KEY_FLOAT = "idFloat";	
	public static final String OBJECTADDRESSKEY = "objectaddress";
	public static final String ARCHSTATEKEY = "archstate";
	public static final String ARCHTYPEKEY = "archtype";
	public static final String ARCHFIRSTKEY = "archfirst";
	public static final String ARCHNAMEKEY = "archname";
	public static final String ARCHCOUNTKEY = "archcount";
	/**
	 * ARCHFIELDCAPTIONKEY and ARCHCAPTIONKEY are the same string, so putting both into one HashMap
	 * keeps only the later value.
	 */
	public static final String ARCHFIELDCAPTIONKEY = "archfieldcaption";
	public static final String ARCHCAPTIONKEY = "archfieldcaption";
	public static final String ARCHNUMKEY = "archnum";
	public static final String ARCHFIELDUSERFORMATKEY = "archfielduser";
	public static final String ARCHFIELDIDKEY = "archfieldid";
	public static final String ARCHFIELDTYPEKEY = "archfieldtype";
	public static final String ARCHFIELDINDEXKEY = "archfieldindex";
	public static final String ARCHFIELDLISTKEY = "archfieldlist";
	public static final String ARCHFIELDDATAKEY = "archfielddata";
	public static final String ARCHFIELDFORMATKEY = "archfieldformat";
	public static final String ARCHFIELDNUMBEROFBYTESKEY = "archfieldnumberofbytes";
	public static final String ARCHFIELDHIDDENKEY = "hidden";
	public static final String ARCHFIELDHANDLERKEY = "archfieldhandler";
	public static final String PARAMCOUNTKEY = "paramcount";
	public static final String PARAMIDKEY = "paramid";
	public static final String ARCHDATEFROMKEY = "archdatefrom";
	public static final String ARCHDATETOKEY = "archdateto";
	public static final String ARCHTIMEFROMKEY = "archtimefrom";
	public static final String ARCHTIMETOKEY = "archtimeto";
	public static final String ARCHSAVEKEY = "archsave";
	public static final String TASKIDKEY = "taskid";
	public static final String ARCHDATAARRAYKEY = "archdataarray";
	public static final String SAVECAPTIONKEY = "savecaption";
	public static final String SAVECOMMENTKEY = "savecomment";
	public static final String SAVENUMBEROFRECORDSKEY = "savenumberofrecords";
	public static final String SAVETOTALBYTESNUMBERKEY = "savetotalbytesnumber";
	public static final String SAVEARCHIVETYPEKEY = "savearchivetype";
	public static final String SAVEARCHIVESTRUCTUREKEY = "savearchivestructure";
	public static final String SAVEFIELDSKEY = "savefields";
	public static final String SAVEIDKEY = "saveid";			
	public static final String CONNECTION_STATUS = "connection_status";			
	public static final String SAVEDATAARRAYKEY = "savedataarray";			
	/**
	 * Connection states: Bluetooth off 0, on 1, remote disconnected 2, connected 3, channel open
	 * 4, closed 5. ERROR is also 2, so by value it cannot be told apart from a disconnect.
	 */
	public static final int    ERROR = 2;			
	public static final int    REMOTE_DEVICE_IS_DISCONNECTED = 2;			
	public static final int    REMOTE_DEVICE_IS_CONNECTED = 3;			
	public static final int    BLUETOOTH_IS_OFF = 0;			
	public static final int    BLUETOOTH_IS_ON = 1;			
	public static final int    CHANEL_IS_OPEN = 4;			
	public static final int    CHANEL_IS_CLOSED = 5;			
	/**
	 * ASDV answer kinds: default 0, day 1, hour 2.
	 */
	public static final int    ASDV_DEFAULT_ANSWER = 0;			
	public static final int    ASDV_HOUR_ARCHIVE_ANSWER = 2;			
	public static final int    ASDV_DAY_ARCHIVE_ANSWER = 1;			
	public static final String CAPTION_KEY = "caption";			
    public static final String PACKAGE_STRING = "Dorrotec monitor";	
    /**
     * Action strings include the space in PACKAGE_STRING, e.g. "Dorrotec
     * monitor.BluetoothConnectionService", and receivers must match them exactly.
     */
    public static final String BROADCAST_STATE = PACKAGE_STRING + ".BluetoothConnectionService";	
    public static final String BROADCAST_DISCARD = PACKAGE_STRING + ".DiscardRecordService";	
    /**
     * Unlike the two broadcast actions above, this action has no PACKAGE_STRING prefix.
     */
    public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "finish";	
    public static final int    REQUEST_EXIT = 0;
    /**
     * Seconds per unit: hour 3600, day 86400, minute 60. SEC_IN_MOUNTH is defined as SEC_IN_DAY,
     * so it also yields 86400.
     */
    public static final int    SEC_IN_HOUR = 60*60;
    public static final int    SEC_IN_DAY = SEC_IN_HOUR * 24;
    public static final int    SEC_IN_MOUNTH = SEC_IN_DAY;
    public static final int    SEC_IN_MIN = 60;
	/**
	 * Ninety color ints made of one ten-color run repeated nine times. Index i and index i + 10
	 * give the same color, and an index of 90 or more throws ArrayIndexOutOfBoundsException.
	 */
	public static final int[] ColorArray   = new int[] {
	0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF,
	0xFF444444, 0xFF888888, 0xFFCCCCCC,
	0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF, 
	0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF,
	0xFF444444, 0xFF888888, 0xFFCCCCCC,
	0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF, 
	0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF,
	0xFF444444, 0xFF888888, 0xFFCCCCCC,
	0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF, 
	0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF,
	0xFF444444, 0xFF888888, 0xFFCCCCCC,
	0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF, 
	0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF,
	0xFF444444, 0xFF888888, 0xFFCCCCCC,
	0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF, 
	0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF,
	0xFF444444, 0xFF888888, 0xFFCCCCCC,
	0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF, 
	0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF,
	0xFF444444, 0xFF888888, 0xFFCCCCCC,
	0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF,
	0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF,
	0xFF444444, 0xFF888888, 0xFFCCCCCC,
	0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF,
	0xFFFF0000, 0xFF00FF00, 0xFF0000FF, 0xFF00FFFF,
	0xFF444444, 0xFF888888, 0xFFCCCCCC,
	0xFFFF00FF, 0xFFFFFF00, 0xFFFFFFFF,
	};
}
