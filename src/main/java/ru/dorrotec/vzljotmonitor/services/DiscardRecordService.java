/*
 * Runs record-deletion jobs off the main thread. Each start command that carries an intent stores
 * its "id" and "task" extras in static fields, sets the running flag and queues a Run on a
 * one-thread executor, so jobs run one at a time in the order they were started. A Run removes
 * matching entries from the shared static SavedArchivesActivity.record_list_array and rewrites the
 * private "records" file by Java serialization. It broadcasts a start status and a finish status
 * tagged with the task, or an error status if writing fails.
 */
package ru.dorrotec.vzljotmonitor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.dorrotec.vzljotmonitor.activities.SavedArchivesActivity;
import ru.dorrotec.vzljotmonitor.monitor.Constants;
import ru.dorrotec.vzljotmonitor.monitor.DataListRecord;

public class DiscardRecordService extends Service {
    /**
     * One-thread pool created in onCreate and shut down in onDestroy; it keeps jobs from running
     * concurrently against the shared list.
     */
    private ExecutorService executor;
    /**
     * Broadcast intent built by Run; SaveArchive reuses it for its error broadcast, so Run must
     * assign it before saving.
     */
    private Intent intent;
    /**
     * Set to true by a start command that carries an intent, and cleared when its run ends.
     */
    private static boolean bRun = false;
    /**
     * Name of the app-private file that the whole record list is serialized into.
     */
    private static String RECORDS = "records";
    public static int id;
    public static int task;

    public DiscardRecordService() {

    }


    /**
     * Each start sets this flag and each finished Run clears it, so it shows the latest of those
     * two events.
     */
    public static boolean getServiceState() {
        return bRun;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newFixedThreadPool(1);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which Android delivers when it restarts a sticky service, queues no work.
        if(intent==null) {
            return Service.START_STICKY;
        }else {
            // Run copies these static fields when it is queued.
            id = intent.getIntExtra("id",0);
            task = intent.getIntExtra("task",0);
            bRun = true;
            Run run = new Run();
            executor.execute(run);
            return super.onStartCommand(intent, flags, startId);
        }
    }


    @Override
    public void onDestroy() {
        // shutdown lets already queued Runs finish but accepts no new ones.
        executor.shutdown();
        super.onDestroy();
    }


    class Run implements Runnable {
        /**
         * The job's values are captured at construction, so a later start command that overwrites
         * the statics does not change this job.
         */
        int id = DiscardRecordService.id, task = DiscardRecordService.task;
        public Run() {

        }

        @Override
        public void run() {
            switch (task){
                case 27:
                    // This branch removes every entry whose getID equals the captured id.
                    intent = new Intent("Dorrotec monitor.DiscardRecordService").putExtra("status", Constants.STATUS_START).putExtra("task", task);
                    sendBroadcast(intent);

                    for (int i = 0; i < SavedArchivesActivity.record_list_array.size(); i++) {
                        if (SavedArchivesActivity.record_list_array.get(i).getID() == id) {
                            SavedArchivesActivity.record_list_array.remove(i);
                        }
                    }
                    SaveArchive(getApplicationContext(),SavedArchivesActivity.record_list_array);

                    intent.putExtra("status", Constants.STATUS_FINISH).putExtra("task", task);
                    sendBroadcast(intent);
                stop();
                    break;
                case 28:
                    intent = new Intent("Dorrotec monitor.DiscardRecordService").putExtra("status", Constants.STATUS_START).putExtra("task", task);
                    sendBroadcast(intent);

                    // This branch removes checked entries; the i-- keeps the index on the element
                    // that shifted into the freed slot, so for [checked A, checked B, C] both A
                    // and B are removed.
                    for (int i = 0; i < SavedArchivesActivity.record_list_array.size(); i++) {
                        if (SavedArchivesActivity.record_list_array.get(i).getCheckState()) {
                            SavedArchivesActivity.record_list_array.remove(i);
                            i--;
                        }
                    SaveArchive(getApplicationContext(),SavedArchivesActivity.record_list_array);
                    }

                    intent.putExtra("status", Constants.STATUS_FINISH).putExtra("task", task);
                    sendBroadcast(intent);
                   stop();
                    break;
                // Any other task value only clears the running flag and sends no broadcast.
                default:
                    stop();
                    break;
            }

        }
        void stop(){
            bRun = false;
        }

    }


    /**
     * MODE_PRIVATE replaces the file's previous contents with the full list. On any exception an
     * error status is broadcast and the method returns, and Run still goes on to send its finish
     * status.
     */
    private void SaveArchive(Context aContext, ArrayList<DataListRecord> aRecordsList) {
        try {
            FileOutputStream fos = aContext.openFileOutput(RECORDS, aContext.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(aRecordsList);
            oos.close();
        } catch (Exception e) {
            intent.putExtra("status", Constants.STATUS_ERROR).putExtra("task", task);
            sendBroadcast(intent);

            return;
        }
    }






    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
