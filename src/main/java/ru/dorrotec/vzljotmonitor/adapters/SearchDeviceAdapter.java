/*
 * Fills a list of found Bluetooth devices. Each row map holds an "id" that getView uses to fetch
 * the device record from HashHelper, and to compare with the id of the connection taken from
 * BluetoothConnectionService in the constructor, which picks the row to highlight and to show a
 * state. Tapping a row's info icon opens a dialog with the device details. For a nonzero id, that
 * dialog's modify button opens a second dialog that edits slave address, timeout and byte delay
 * and writes them back through HashHelper.setDeviceByID. PrepareTask starts BluetoothTaskService
 * with a task code, a device address and a component id as intent extras.
 */
package ru.dorrotec.vzljotmonitor.adapters;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import ru.dorrotec.vzljotmonitor.R;
import ru.dorrotec.vzljotmonitor.monitor.BluetoothConnection;
import ru.dorrotec.vzljotmonitor.monitor.Constants;
import ru.dorrotec.vzljotmonitor.monitor.DorrotecBluetoothDevice;
import ru.dorrotec.vzljotmonitor.services.BluetoothConnectionService;
import ru.dorrotec.vzljotmonitor.services.BluetoothTaskService;
import ru.dorrotec.vzljotmonitor.utilities.HashHelper;

public class SearchDeviceAdapter extends BaseAdapter {
    private LayoutInflater mLayoutInflater;
    /**
     * Row data, kept by reference with no copy. Every map must hold an Integer under "id": getView
     * unboxes it, so a missing key throws NullPointerException.
     */
    private ArrayList<HashMap<String, Object>> itemRec;
    private Context context;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * Intent extra keys that PrepareTask puts with its three arguments.
     */
    private static final String BLUETOOTH_DEVICE = "bluetoothdevice";
    private static final String COMPONENTID = "componentid";

    private static final String TASK_CODE = "taskcode";

    /**
     * Fetched once in the constructor; its getConnectionID() is compared with each row's id at
     * every bind.
     */
    private BluetoothConnection connection;

    AlertDialog.Builder AlertDialog;

    public SearchDeviceAdapter(Context context, ArrayList<HashMap<String, Object>> itemRec)
    {
        mLayoutInflater = LayoutInflater.from(context);
        this.itemRec = itemRec;
        this.context=context;
        this.connection = BluetoothConnectionService.getConnection();
    }

    @Override
    public int getCount() {
        return itemRec.size();
    }

    /**
     * Returns the position, not the row map; rows reach their device through the "id" value
     * instead.
     */
    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // This id is both the HashHelper lookup key and the value compared with the connection id
        // below.
        final int id = (int) itemRec.get(i).get("id");

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A recycled row view is reused. So both branches below reset every field and the
        // background, or the row would keep what it showed for another device.
        if (view == null) {
            view = mLayoutInflater.inflate(R.layout.lv_found_device, null);
        }

        TextView captionView = view.findViewById(R.id.caption);
        TextView stateView = view.findViewById(R.id.state);
        TextView deviceView = view.findViewById(R.id.device);
        ImageView hardwareView = view.findViewById(R.id.hardware);
        ImageView infoView = view.findViewById(R.id.info);
        //Highlight the connected device
        if (connection.getConnectionID() == id)
            view.setBackgroundResource(R.color.record_group_background);
        else {
            // Clears both the background resource and the color, so a recycled row that was
            // highlighted loses the highlight.
            view.setBackgroundResource(0);
            view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }
        //Get shown elements content
        DorrotecBluetoothDevice external_adapter=HashHelper.getDeviceByID(id);
        // A null record (no device stored under this id) goes to the else branch, which blanks the
        // row.
        if (external_adapter != null) {
            String sDeviceName = external_adapter.GetDeviceName();
            final String sDeviceAddress = external_adapter.GetAddress();
            final String sVersion = external_adapter.GetVersion();
            final String sType = external_adapter.getSlaveType();
            String state =external_adapter.getState();

            hardwareView.setImageResource(getIcon(external_adapter.GetDeviceType(), sDeviceName));
            captionView.setText(sDeviceName);
            //State is shown only for the connected device
            if (connection.getConnectionID() == id)
                stateView.setText(state);
            else
                stateView.setText("");
            // A slave type equal to this exact literal is shown as an empty field; any other value
            // is shown as is.
            if(sType.equals("не определен"))
                deviceView.setText("");
            else
                deviceView.setText(sType);
            infoView.setTag(id);
            //Info dialog processing placed after the available info retrieved

            infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String info = "MAC:" +"\n"+ sDeviceAddress +"\n"+ "Прибор:" +"\n"+ sType +"\n"+ "Версия:" +"\n"+ sVersion;
                    info+= "\n"+"Адрес:"+"\n"+ external_adapter.getSlaveAddress()+"\n"+"Байтовый таймаут, мс:"+"\n"+external_adapter.getByteDelay()+"\n"+"Ожидание ответа, мс:"+"\n"+external_adapter.getTimeout();
                    // Passing the id lets the dialog offer the modify button, which opens the
                    // settings editor for this same id.
                    showOptionsDialog(sDeviceName,info, id);
                }
            });
        } else {
            // A recycled row keeps nothing of the device it showed before.
            captionView.setText("");
            stateView.setText("");
            deviceView.setText("");
            hardwareView.setImageDrawable(null);
            infoView.setOnClickListener(null);
        }
        return view;
    }

    /**
     * Builds a new builder on every call and stores it in the AlertDialog field. It shows the
     * title in a custom header and the text as the message. The modify button is added only for a
     * nonzero id (an id of 0 gets only Close) and calls the showOptionsDialog(int) overload.
     */
    private void showOptionsDialog(String title,String message, int item_id){
        //################# showing the dialog ################
        AlertDialog = new AlertDialog.Builder(context);

        // Inflated with no parent. The title text is set after setCustomTitle, which still works
        // because the builder holds this same view object.
        LinearLayout custom_header=(LinearLayout)mLayoutInflater.inflate(R.layout.custom_dialog_title, null);
        AlertDialog.setCustomTitle(custom_header);

        TextView captionView = custom_header.findViewById(R.id.title );
        captionView.setText(title);

        AlertDialog.setMessage(message);
        if (item_id != 0) {
            AlertDialog.setPositiveButton(R.string.modify, new
                    DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showOptionsDialog(item_id);
                        }
                    });
        }

        // The listener does nothing; the button only closes the dialog, since AlertDialog buttons
        // dismiss it by default.
        AlertDialog.setNeutralButton(R.string.close, new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        AlertDialog.show();
    }

    /**
     * Only packs the three values into an intent and starts the service. Nothing here waits for or
     * reads a result.
     */
    public void PrepareTask(int taskCode, String deviceAddress, int componentId)
    {
        Intent intent = (new Intent(context, BluetoothTaskService.class))
                .putExtra(TASK_CODE, taskCode)
                .putExtra(BLUETOOTH_DEVICE, deviceAddress)
                .putExtra(COMPONENTID, componentId);
        context.startService(intent);
    }

    //Icon by the major Bluetooth device class
    private int getIcon(int deviceClass, String name)
    {
        // Three device class values get their own drawable; every other value gets the phone icon.
        switch(deviceClass)
        {
            case 256:
                return R.drawable.hardware_computer;
            case 7936:
                // String.matches needs the whole name to match, so only the exact names "DORROTEC"
                // or "Dorrotec" get this icon. Other names in this class, and null, get the phone
                // icon.
                if (name != null && (name.matches("DORROTEC") || name.matches("Dorrotec")))
                    return R.drawable.hardware_dorrotec;
                else
                    return R.drawable.hardware_phone;
            case 2048:
                return R.drawable.hardware_gamepad;
            default:
                return R.drawable.hardware_phone;
        }
    }

    /**
     * Fills three fields with the stored slave address, timeout and byte delay for item_id. Save
     * parses all three and writes them back only if every one parses and the record still exists.
     * Cancel changes nothing.
     */
    public void showOptionsDialog(final int item_id){
        optionsDialog = new AlertDialog.Builder(context);
        //Passing null object initially gives warning
        View edit_slave_address = mLayoutInflater.inflate(R.layout.custom_dialog_connection_param, null);
        LinearLayout custom_header = (LinearLayout) mLayoutInflater.inflate(R.layout.custom_dialog_title, null);
        optionsDialog.setCustomTitle(custom_header);

        TextView captionView = custom_header.findViewById(R.id.title);
        captionView.setText("Настройки связи");
        //Load existing settings
        DorrotecBluetoothDevice device = HashHelper.getDeviceByID(item_id);
        int slave_addr;
        int timeout;
        int bytedelay;
        // With no record, the fields show the Constants defaults and the caption turns into an
        // error message. Save then returns at the null check below if the record is still missing.
        if (device != null) {
            slave_addr = device.getSlaveAddress();
            timeout = device.getTimeout();
            bytedelay = device.getByteDelay();
        } else {
            captionView.setText("Ошибка: отсутствуют настройки связи");
            slave_addr = Constants.ADDRESS;
            timeout = Constants.TIMEOUT;
            bytedelay = Constants.DELAY;
        }
        final TextView slave_address = edit_slave_address.findViewById(R.id.edtSlaveAddress);
        slave_address.setText(Integer.toString(slave_addr));

        final TextView timeout_et = edit_slave_address.findViewById(R.id.edtTimeout);
        timeout_et.setText(Integer.toString(timeout));

        final TextView delay_et = edit_slave_address.findViewById(R.id.edtByteDelay);
        delay_et.setText(Integer.toString(bytedelay));

        optionsDialog.setView(edit_slave_address);

        optionsDialog.setNeutralButton("Отмена", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        optionsDialog.setPositiveButton("Сохранить", new
                DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int n_slave_addr;
                        int n_timeout;
                        int n_bytedelay;
                        // All or nothing: with "12", "" and "5", the empty timeout throws, and
                        // none of the three values is stored.
                        try {
                            n_slave_addr = Integer.parseInt(slave_address.getText().toString());
                            n_timeout = Integer.parseInt(timeout_et.getText().toString());
                            n_bytedelay = Integer.parseInt(delay_et.getText().toString());
                        } catch (NumberFormatException e) {
                            //Empty or invalid input, keep the old settings
                            return;
                        }
                        //Write new settings
                        DorrotecBluetoothDevice device = HashHelper.getDeviceByID(item_id);
                        if (device == null)
                            return;
                        device.setSlaveAddress(n_slave_addr);
                        device.setTimeout(n_timeout);
                        device.setByteDelay(n_bytedelay);
                        // The changed values are only in device until it is stored back here.
                        HashHelper.setDeviceByID(device);
                    }
                });

        optionsDialog.show();
    }

    /**
     * Builder for the settings dialog, replaced on each showOptionsDialog(int) call.
     */
    AlertDialog.Builder optionsDialog;
}
