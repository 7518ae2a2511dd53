/*
 * Runs project Modbus tasks sent by start intents. Each intent becomes a Run on a single-thread
 * executor, so tasks never overlap on the Bluetooth link. A Run looks its object up by component
 * id, marks it pending and checks the connection. It then dispatches by task code to a register
 * write-and-read, a version read, an archive read or an ASDV read, and finally marks and
 * broadcasts success or failure. Archive and ASDV reads also write a file and append a
 * DataListRecord to the private "records" file. Each Run stops the service with its own startId,
 * so the service ends only after the latest started task.
 */
package ru.dorrotec.vzljotmonitor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.dorrotec.vzljotmonitor.files.Export;
import ru.dorrotec.vzljotmonitor.files.Files;
import ru.dorrotec.vzljotmonitor.modbus.MBArchive;
import ru.dorrotec.vzljotmonitor.modbus.MBAsdv;
import ru.dorrotec.vzljotmonitor.modbus.MBRegister;
import ru.dorrotec.vzljotmonitor.modbus.MBRegisterGroup;
import ru.dorrotec.vzljotmonitor.modbus.MBVersion;
import ru.dorrotec.vzljotmonitor.modbus.ModbusRegisters;
import ru.dorrotec.vzljotmonitor.monitor.BluetoothConnection;
import ru.dorrotec.vzljotmonitor.monitor.Constants;
import ru.dorrotec.vzljotmonitor.monitor.DataListRecord;
import ru.dorrotec.vzljotmonitor.monitor.DorrotecBluetoothDevice;
import ru.dorrotec.vzljotmonitor.project_viewer.ProjectScreenFragment;
import ru.dorrotec.vzljotmonitor.project_viewer.ProjectViewerActivity;
import ru.dorrotec.vzljotmonitor.utilities.AsdvContent;
import ru.dorrotec.vzljotmonitor.utilities.HashHelper;
import ru.dorrotec.vzljotmonitor.utilities.Utility;

/**
 * Выполняет задачи Modbus проекта (чтение и запись регистров, версия, архивы, АСДВ) по одной, в
 * порядке поступления, в одном рабочем потоке. Ход выполнения рассылается на
 * ProjectScreenFragment.BROADCAST_ACTION: STATUS_START, STATUS_FINISH или STATUS_ERROR.
 */
public class TestTemplateService extends Service {

    /**
     * Same name ProjectViewerActivity passes as "filename" when it shows a saved archive.
     */
    private static final String RECORDS = "records";
    private ExecutorService es;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One worker thread keeps tasks in arrival order and lets only one use the connection at a
        // time.
        es = Executors.newFixedThreadPool(1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system delivers a null intent when it restarts a sticky service; nothing is queued
        // then.
        if (intent == null) {
            return START_STICKY;
        }
        // Missing extras default to task -1, component 0 and 2 retries.
        es.execute(new Run(startId, intent.getIntExtra(ProjectScreenFragment.TASK_CODE, -1),
                intent.getIntExtra(ProjectScreenFragment.COMPONENT_ID, 0),
                intent.getIntExtra(Constants.RETRIES, 2)));
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Fields are per task. TaskCode is changed from a write code to a read code inside run, so
     * broadcasts sent after a write report the read code.
     */
    class Run implements Runnable {
        int startId;
        int TaskCode;
        int componentID;
        int retries;

        Run(int startId, int TaskCode, int componentID, int retries) {
            this.startId = startId;
            this.TaskCode = TaskCode;
            this.componentID = componentID;
            this.retries = retries;
        }

        public void run() {
            Object object = HashHelper.getObjectByID(componentID);
            // States are 0 pending, 1 done and 2 failed, as setState applies them.
            setState(object, 0, null);
            sendStatus(Constants.STATUS_START, null);
            try {
                BluetoothConnection c = BluetoothConnectionService.getConnection();
                // Checked before every task, so a dropped link fails at once with
                // NOBLUETOOTHCONNECTION.
                if (c == null || !c.isConnected()) {
                    throw new Exception(Constants.NOBLUETOOTHCONNECTION);
                }
                // Every code other than version, archive and ASDV is treated as a register task,
                // and the cast expects an MBRegister.
                switch (TaskCode) {
                    case Constants.GET_DEV_NAME:
                        ((MBVersion) object).setDeviceName(ModbusRegisters.getVersion());
                        break;
                    case Constants.GET_TIME_ARCHIVE:
                    case Constants.GET_INDEX_ARCHIVE:
                        readArchive((MBArchive) object);
                        break;
                    case Constants.READ_ASDV:
                        readAsdv((MBAsdv) object);
                        break;
                    default:
                        MBRegister reg = (MBRegister) object;
                        // Write codes are those up to WRITE_SIGNED8. After writing, the code
                        // becomes the read code for the register's data type, so the device's
                        // stored value is read back and replaces the typed one.
                        if (TaskCode <= Constants.WRITE_SIGNED8) {
                            write(reg);
                            TaskCode = Utility.getReadTask(1, reg.getDataType());
                        }
                        reg.SetRegValue(read(reg));
                        break;
                }
                setState(object, 1, null);
                sendStatus(Constants.STATUS_FINISH, null);
            } catch (Exception e) {
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                setState(object, 2, message);
                sendStatus(Constants.STATUS_ERROR, message);
            }
            // Reached on both the success and the error path.
            stopSelfResult(startId);
        }

        // чтение регистра; формулу чтения применяет MBRegister.getFormatedValue
        private String read(MBRegister reg) throws Exception {
            int address = reg.getRegAddress();
            switch (TaskCode) {
                case Constants.READ_FLOAT:
                    return Float.toString(ModbusRegisters.ReadFloatRegister(address, "value"));
                case Constants.READ_UNSIGNED32:
                    // The mask shows all 32 bits as unsigned: a raw -1 becomes 4294967295.
                    return Long.toString(ModbusRegisters.ReadUnsigned32Register(address) & 0xFFFFFFFFL);
                case Constants.READ_SIGNED32:
                    return Long.toString(ModbusRegisters.ReadSigned32Register(address, "value"));
                case Constants.READ_UNSIGNED16:
                    // The mask shows 16 bits as unsigned: a raw -1 becomes 65535. Signed and 8-bit
                    // results are used as returned.
                    return Integer.toString(ModbusRegisters.ReadUnsigned16Register(address, "value") & 0xFFFF);
                case Constants.READ_SIGNED16:
                    return Integer.toString(ModbusRegisters.ReadSigned16Register(address, "value"));
                case Constants.READ_UNSIGNED8:
                    return Integer.toString(ModbusRegisters.ReadUnsigned8Register(address, "value"));
                case Constants.READ_SIGNED8:
                    return Integer.toString(ModbusRegisters.ReadSigned8Register(address, "value"));
                default:
                    // Reached by any code that is neither a known read nor a write already swapped
                    // for a read.
                    throw new Exception("Неизвестная задача " + TaskCode);
            }
        }

        // запись введённого значения (оно уже лежит в регистре), формула записи применяется один раз
        private void write(MBRegister reg) throws Exception {
            int address = reg.getRegAddress();
            String formula = reg.getRegWriteHandler();
            // A float value passes the write formula to ModbusRegisters unapplied. Other types
            // apply it here and round, so a formula result of 5.2 writes 5. A code matching no
            // case writes nothing.
            if (TaskCode == Constants.WRITE_FLOAT) {
                ModbusRegisters.WriteFloatRegister(address, Float.parseFloat(reg.getRegValue()), formula);
                return;
            }
            int value = (int) Math.round(Utility.PrepareFloat(formula, Double.parseDouble(reg.getRegValue())));
            switch (TaskCode) {
                case Constants.WRITE_UNSIGNED32: ModbusRegisters.WriteUnsigned32Register(address, value, "value"); break;
                case Constants.WRITE_SIGNED32: ModbusRegisters.WriteSigned32Register(address, value, "value"); break;
                case Constants.WRITE_UNSIGNED16: ModbusRegisters.WriteUnsigned16Register(address, value, "value"); break;
                case Constants.WRITE_SIGNED16: ModbusRegisters.WriteSigned16Register(address, value, "value"); break;
                case Constants.WRITE_UNSIGNED8: ModbusRegisters.WriteUnsigned8Register(address, value, "value"); break;
                case Constants.WRITE_SIGNED8: ModbusRegisters.WriteSigned8Register(address, value, "value"); break;
            }
        }

        // архив читается по одной записи: индексный от первой записи, временной от даты "с" до даты "по"
        private void readArchive(MBArchive archive) throws Exception {
            // All records are concatenated into one buffer in read order.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int count;
            if (TaskCode == Constants.GET_INDEX_ARCHIVE) {
                // Index archive: one request per record, starting at GetArchFirst. Example: first
                // 10 and count 3 read records 10, 11 and 12.
                count = archive.GetArchCount();
                for (int i = 0; i < count; i++) {
                    data.write(ModbusRegisters.ReadIndexArchive(archive.GetArchNum(), 1, archive.GetArchFirst() + i,
                            archive.GetArchTotalBytes(), retries));
                    // Progress counts from 1, so the last event equals count.
                    sendProgress(i + 1);
                }
            } else {
                int type = getArchiveType(archive.getTimeInc());
                // Time archive: the count comes from the date range and archive type, and the date
                // advances one hour, day or month per record.
                count = (int) Utility.getRecordCount(archive.getArchDateFrom(), archive.getArchDateTo(), type);
                Date date = archive.getArchDateFrom();
                for (int i = 0; i < count; i++) {
                    data.write(ModbusRegisters.ReadTimeArchive(archive.GetArchNum(), date, retries));
                    date = Utility.incDateByType(date, type);
                    sendProgress(i + 1);
                }
            }
            DataListRecord record = newRecord(archive.GetArchName());
            record.setRecordCount(count);
            record.setTotalBytes(archive.GetArchTotalBytes());
            record.setArchiveType(archive.getArchType());
            record.setArchiveStructure(archive.getStructure());
            record.setArchiveFields(archive.GetArchFields());
            record.setByteArray(data.toByteArray());
            // The timestamp keeps file names distinct to the second.
            String title = archive.GetArchName() + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // The value returned by exportToCsv is used as the folder, and the record stores the
            // path of the csv inside it.
            record.setFilePath(new File(Export.exportToCsv(record, getApplicationContext(), title), title + ".csv").getPath());
            keepRecord(record);
            // состояние сохранения хранит id записи, которую открывает "Просмотр"
            archive.SetArchSaveState(Integer.toString(record.getID()));
        }

        // АСДВ: параметры прибора, затем отмеченные часовые и суточные архивы за период, в файл .asd
        private void readAsdv(MBAsdv asdv) throws Exception {
            // The driver fields and period come from the ASDV object, whose dates the user sets in
            // the date editor.
            AsdvContent content = new AsdvContent(asdv.driverType, asdv.driverVersion, asdv.dateFrom, asdv.dateTo);
            for (HashMap<String, Object> item : asdv.simpleItems) {
                // Each item is looked up by its id; register groups and registers are read as raw
                // register bytes.
                Object o = HashHelper.getObjectByID((int) item.get(Constants.ID_KEY));
                byte[] bytes;
                if (o instanceof MBRegisterGroup) {
                    bytes = readRegisters(((MBRegisterGroup) o).address, ((MBRegisterGroup) o).regCount);
                } else if (o instanceof MBRegister) {
                    MBRegister reg = (MBRegister) o;
                    bytes = readRegisters(reg.getRegAddress(), Utility.getRegCountByType(reg.getDataType()));
                } else {
                    // An item that is neither a register group nor a register is answered with the
                    // device version string.
                    bytes = ModbusRegisters.getVersion().getBytes();
                }
                // Each answer is stored under the item's request number.
                content.addContentItem((int) item.get(Constants.REQUEST_NUMBER_KEY), Constants.ASDV_DEFAULT_ANSWER, bytes);
            }
            if (asdv.readHourArchive) {
                // Type 0 steps dates hourly and type 1 daily.
                readAsdvArchives(content, asdv, asdv.hourArchives, 0, Constants.ASDV_HOUR_ARCHIVE_ANSWER);
            }
            if (asdv.readDayArchive) {
                readAsdvArchives(content, asdv, asdv.dayArchives, 1, Constants.ASDV_DAY_ARCHIVE_ANSWER);
            }
            String title = "АСДВ_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            DataListRecord record = newRecord("АСДВ");
            record.setRecordCount(asdv.simpleItems.size());
            record.setFilePath(Files.saveAsdFile(title, getApplicationContext(), content.getContent(true)));
            keepRecord(record);
        }

        private void readAsdvArchives(AsdvContent content, MBAsdv asdv, ArrayList<Integer> archives, int type, int infoType) throws Exception {
            for (int archNum : archives) {
                ArrayList<byte[]> records = new ArrayList<>();
                // dateTo is included: from 00:00 to 02:00 hourly gives 3 records. Progress
                // restarts at 1 for each archive.
                for (Date date = asdv.dateFrom; !date.after(asdv.dateTo); date = Utility.incDateByType(date, type)) {
                    records.add(Utility.getByteArray(ModbusRegisters.ReadTimeArchive(archNum, date, retries)));
                    sendProgress(records.size());
                }
                // An archive with no records, as when dateFrom is after dateTo, is left out.
                if (!records.isEmpty()) content.addContentItem(archNum, infoType, records);
            }
        }

        private byte[] readRegisters(int address, int count) throws Exception {
            StringBuilder hex = new StringBuilder();
            // The strings returned for the block are joined and converted into one byte array.
            for (String s : ModbusRegisters.ReadRegisters(address, count)) {
                hex.append(s);
            }
            return Utility.ConvertStringToByte(hex.toString());
        }

        /**
         * Only registers, versions and archives carry a state. A failure also clears a register's
         * value or a version's device name. ASDV objects get no state.
         */
        private void setState(Object object, int state, String error) {
            if (object instanceof MBRegister) {
                MBRegister reg = (MBRegister) object;
                reg.SetRegState(state);
                reg.SetError(error);
                if (state == 2) reg.SetRegValue("");
            } else if (object instanceof MBVersion) {
                MBVersion version = (MBVersion) object;
                version.setState(state);
                version.setError(error);
                if (state == 2) version.setDeviceName("");
            } else if (object instanceof MBArchive) {
                ((MBArchive) object).SetArchReadState(state);
                ((MBArchive) object).SetError(error);
            }
        }

        /**
         * The message is null on start and finish and holds the error text on failure.
         */
        private void sendStatus(int status, String message) {
            sendBroadcast(new Intent(ProjectScreenFragment.BROADCAST_ACTION)
                    .putExtra(ProjectScreenFragment.PARAM_STATUS, status)
                    .putExtra(ProjectScreenFragment.PARAM_TASK, TaskCode)
                    .putExtra(ProjectScreenFragment.COMPONENT_ID, componentID)
                    .putExtra(ProjectScreenFragment.STRING_RESULT, message));
        }

        /**
         * Progress uses STATUS_EVENT, so listeners can tell it from start, finish and error.
         */
        private void sendProgress(int progress) {
            sendBroadcast(new Intent(ProjectScreenFragment.BROADCAST_ACTION)
                    .putExtra(ProjectScreenFragment.PARAM_STATUS, Constants.STATUS_EVENT)
                    .putExtra(ProjectScreenFragment.PARAM_TASK, TaskCode)
                    .putExtra(ProjectScreenFragment.COMPONENT_ID, componentID)
                    .putExtra(ProjectScreenFragment.PROGRESS, progress));
        }
    }

    // TimeInc архива: 0 и 3 - часовой, 1 - суточный, 2 - месячный (типы Utility.getRecordCount)
    public static int getArchiveType(int timeInc) {
        // Example: 3 becomes 0, hourly; 0, 1 and 2 pass unchanged.
        return timeInc == 3 ? 0 : timeInc;
    }

    private DataListRecord newRecord(String caption) {
        DataListRecord record = new DataListRecord();
        record.setRecordCaption(caption);
        record.setRecordDate(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date()));
        record.setDeviceName(ProjectViewerActivity.getProjectCaption());
        record.setObjectAddress("");
        // Assumes a connection exists; Run reaches this only after its connection check.
        DorrotecBluetoothDevice device = HashHelper.getDeviceByID(BluetoothConnectionService.getConnection().getConnectionID());
        if (device != null) {
            record.setSerialNumber(device.getSlaveSerialNumber());
        }
        return record;
    }

    // добавляет запись в личный файл "records" под id, которого нет у других записей
    private synchronized void keepRecord(DataListRecord record) throws Exception {
        // Synchronized on the service, so two saves cannot interleave their read and rewrite. On
        // first use the file does not exist and the list starts empty; other read errors fail the
        // task.
        ArrayList<DataListRecord> records = new ArrayList<>();
        try (ObjectInputStream ois = new ObjectInputStream(openFileInput(RECORDS))) {
            records = (ArrayList<DataListRecord>) ois.readObject();
        } catch (java.io.FileNotFoundException e) {
            // записей ещё нет
        }
        // The next id is the largest plus one, starting at 0: ids 0, 1, 4 give 5.
        int id = 0;
        for (DataListRecord r : records) {
            id = Math.max(id, r.getID() + 1);
        }
        record.setID(id);
        records.add(record);
        // The whole list is rewritten each time, replacing the file.
        try (ObjectOutputStream oos = new ObjectOutputStream(openFileOutput(RECORDS, Context.MODE_PRIVATE))) {
            oos.writeObject(records);
        }
    }
}
