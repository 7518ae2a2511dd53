/*
 * Renders a flat list of row maps, each holding int values under id, fieldtype, topgroupid and
 * parentgroupid, as list rows for groups, registers, versions, time archives, index archives and
 * MBAsdv records. getView looks up the row's model object through HashHelper and gathers a
 * caption, value, dates and a progress state from it. It then inflates or reuses a layout chosen
 * by fieldtype and fills it. Views are tagged with their fieldtype, so a recycled view of another
 * type is dropped. Register and version rows get bracket lines that come from comparing their
 * parentgroupid with the next row's.
 */
package ru.dorrotec.vzljotmonitor.project_viewer;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import ru.dorrotec.vzljotmonitor.R;
import ru.dorrotec.vzljotmonitor.modbus.MBArchive;
import ru.dorrotec.vzljotmonitor.modbus.MBAsdv;
import ru.dorrotec.vzljotmonitor.modbus.MBGroup;
import ru.dorrotec.vzljotmonitor.modbus.MBRegister;
import ru.dorrotec.vzljotmonitor.modbus.MBVersion;
import ru.dorrotec.vzljotmonitor.utilities.HashHelper;

public class CustomAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private Context context;
    /**
     * Held by reference, not copied, so later changes to the caller's list show up in later
     * getCount and getView calls.
     */
    private ArrayList<HashMap<String, Object>> item_list;

    public CustomAdapter(Context ctx, ArrayList<HashMap<String, Object>> obj_list) {

        mLayoutInflater = LayoutInflater.from(ctx);
        context = ctx;
        item_list = obj_list;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row, group headers included, accepts clicks.
        return true;
    }

    @Override
    public int getCount() {
        return item_list.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the row map.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        HashMap<String, Object> hm;
        MBRegister register;
        MBArchive archive;
        MBGroup group;

        int id, ftype, topgroupid, parentgroupid;

        boolean hasParent, closesParent; // closesParent - is true when element closes group

        // Each of these four keys must map to an Integer; a missing key fails the unboxing cast
        // with NullPointerException.
        hm = item_list.get(position);

        id = (int) hm.get("id");
        ftype = (int) hm.get("fieldtype");
        topgroupid = (int) hm.get("topgroupid");
        parentgroupid = (int) hm.get("parentgroupid");

        // A row whose parentgroupid equals topgroupid sits directly in the page's top group. For
        // example, top 3 with parent 3 gives no bracket, and top 3 with parent 5 marks the row as
        // nested.
        hasParent = parentgroupid != topgroupid; // has parent (nested)

        // A nested row closes its group when the next row has a different parentgroupid. For
        // example, with topgroupid 3 and parentgroupids 5, 5, 7, the second row closes its group
        // and the first does not. A nested row that is last in the list closes its group too.
        if (hasParent)
            closesParent = position == item_list.size() - 1 || parentgroupid != (int) item_list.get(position + 1).get("parentgroupid"); // closes parent (last element in group or subgroup)
        else
            closesParent = false;

        // A recycled view carries the fieldtype it was built for. If it was built for another
        // type, it is discarded so the layout switch below inflates the right one; for example, a
        // group header view offered for a register row is dropped.
        if ((convertView != null) && ((int) convertView.getTag() != ftype)) {
            convertView = null;
        }

        // Values collected by the first switch and written into the layout by the second; each
        // type sets only the ones its layout shows.
        String caption = "";
        String value = "";

        String regState = "";

        int first = 0;
        int number = 1;

        TextView tv_tag;
        int progress_state = 0;
        String dimension = "";

        Date fromTime = null;
        Date fromDate = null;
        Date toTime = null;
        Date toDate = null;

        // The first pass reads only the model object. The one exception is type 32, which builds
        // and returns its own view here.
        switch (ftype) {

            case 0:
                group = HashHelper.getGroupByID(id);
                caption = group.getGroupName();
                String dim = group.getDimension();
                // A non-empty dimension follows the name after a comma: name A with dimension B
                // gives "A, B".
                if (!dim.isEmpty()) caption += ", " + dim;
                progress_state = 0;
                break;

            case 1:
                register = HashHelper.getRegisterByID(id);

                dimension = register.getDimension();
                // This register state drives the spinner, value visibility and text colour later;
                // a formatting failure below overrides it with 2.
                progress_state = register.getRegState();

                caption = register.getRegName();
                if (!dimension.equals(""))
                    caption += ", " + dimension;

                // Если переменная не пуста
                if (!register.getRegValue().isEmpty()) {
                    // The placeholder survives only when formatting throws
                    // ArrayIndexOutOfBoundsException. NumberFormatException replaces it with "?".
                    // An empty register value skips formatting and leaves value empty, so "..." is
                    // shown later.
                    value = "не исп.(?)";
                    try {
                        value = register.getFormatedValue();
                    } catch (NumberFormatException ne) {
                        value = "?";
                        progress_state = 2; // value could not be formatted
                    } catch (ArrayIndexOutOfBoundsException ae) {
                        progress_state = 2; // value could not be formatted
                    }
                }

                break;

            case 2:
                MBVersion v = HashHelper.getVersionByID(id);

                value = v.getDeviceName();
                // Version rows use a fixed caption and put the device name in the value column.
                caption = "Версия";
                progress_state = v.getState();
                break;

            case 21:
                archive = HashHelper.getArchiveByID(id);

                // Time archives carry save and read state, plus separate time and date parts for
                // the start and end of the range, which are formatted in the second pass.
                caption = archive.GetArchName();
                regState = archive.GetArchSaveState();
                fromTime = archive.getArchTimeFrom();
                fromDate = archive.getArchDateFrom();
                toTime = archive.getArchTimeTo();
                toDate = archive.getArchDateTo();
                progress_state = archive.GetArchReadState();

                break;

            case 22:
                archive = HashHelper.getArchiveByID(id);

                caption = archive.GetArchName();
                regState = archive.GetArchSaveState();
                // Index archives show a start index and a record count instead of a date range.
                first = archive.GetArchFirst();
                number = archive.GetArchCount();
                progress_state = archive.GetArchReadState();
                break;

            case 32:
                // Type 32 never reuses convertView: it inflates a fresh lv_asdv view on every
                // call, fills it and returns at once. The cast requires getObjectByID to return an
                // MBAsdv for this id.
                MBAsdv a = (MBAsdv) HashHelper.getObjectByID(id);

                View view = mLayoutInflater.inflate(R.layout.lv_asdv, null);
                // Each date is split into an hours:minutes label and a day.month.four-digit-year
                // label.
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                ((TextView) view.findViewById(R.id.lblTimeFrom)).setText(df.format(a.dateFrom));
                df = new SimpleDateFormat("dd.MM.yyyy");
                ((TextView) view.findViewById(R.id.lblDateFrom)).setText(df.format(a.dateFrom));
                df = new SimpleDateFormat("HH:mm");
                ((TextView) view.findViewById(R.id.lblTimeTo)).setText(df.format(a.dateTo));
                df = new SimpleDateFormat("dd.MM.yyyy");
                ((TextView) view.findViewById(R.id.lblDateTo)).setText(df.format(a.dateTo));

                CheckBox hourCb = view.findViewById(R.id.hourArchiveCb);
                hourCb.setChecked(a.readHourArchive);
                // Each click writes the checkbox state straight back into the model object.
                // Because setChecked above reloads it, the choice survives the row being rebuilt.
                hourCb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        a.readHourArchive = hourCb.isChecked();
                    }
                });

                CheckBox dayCb = view.findViewById(R.id.dayArchiveCb);
                dayCb.setChecked(a.readDayArchive);
                dayCb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        a.readDayArchive = dayCb.isChecked();
                    }
                });

                // The tag is still set, so if this view is later offered as convertView for
                // another type, the check at the top discards it.
                view.setTag(ftype);
                return view;
        }

        ProgressBar pb;
        TextView tv;
        ImageView ivdata;
        // элемент еще не создан
        if (convertView == null) {
            // A layout is inflated only when no matching recycled view exists. Registers and
            // versions share one row layout, and a type outside these cases leaves convertView
            // null.
            switch (ftype) {

                case 1:
                case 2:
                    convertView = mLayoutInflater.inflate(R.layout.lv_record, null);
                    break;

                case 0:
                    convertView = mLayoutInflater.inflate(R.layout.lv_record_group, null);
                    break;


                case 21:
                    convertView = mLayoutInflater.inflate(R.layout.lv_time_archive, null);
                    break;

                case 22:
                    convertView = mLayoutInflater.inflate(R.layout.lv_index_archive, null);
                    break;
            }
        }


        // set stuff in view
        switch (ftype) {

            case 22: //index archive views
                tv_tag = convertView.findViewById(R.id.lblArchName);
                tv_tag.setText(caption);

                tv_tag = convertView.findViewById(R.id.lblFirst);
                tv_tag.setText(Integer.toString(first));

                tv_tag = convertView.findViewById(R.id.lblNumber);
                tv_tag.setText(Integer.toString(number));

                pb = convertView.findViewById(R.id.pbState);

                ivdata = convertView.findViewById(R.id.imageAction);

                // State 0 shows the spinner. State 1 hides it and shows an icon unless the archive
                // is "not saved". State 2 shows the error icon. Any other value leaves the
                // visibility that the recycled view already had.
                switch (progress_state) {
                    case 0: //waiting(reading data)
                        pb.setVisibility(View.VISIBLE);
                        ivdata.setVisibility(View.INVISIBLE);
                        break;
                    case 1: //end state

                        pb.setVisibility(View.INVISIBLE);

                        // Save state is compared as text; any string other than "not saved" counts
                        // as saved and shows the icon.
                        if (regState.equals("not saved"))
                            ivdata.setVisibility(View.INVISIBLE);
                        else {

                            ivdata.setVisibility(View.VISIBLE);
                            ivdata.setImageResource(R.drawable.abc_item_background_holo_dark);
                        }

                        break;
                    case 2: //error state
                        pb.setVisibility(View.INVISIBLE);
                        ivdata.setVisibility(View.VISIBLE);

                        ivdata.setImageResource(R.drawable.error);

                        break;
                }

                break;

            case 21: //time archive views
                tv_tag = convertView.findViewById(R.id.lblArchName);
                tv_tag.setText(caption);

                tv_tag = convertView.findViewById(R.id.lblTimeFrom);
                // Start and end each have separate time and date values, and each is formatted
                // with its own pattern.
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                tv_tag.setText(df.format(fromTime));
                tv_tag = convertView.findViewById(R.id.lblDateFrom);
                df = new SimpleDateFormat("dd.MM.yyyy");
                tv_tag.setText(df.format(fromDate));

                tv_tag = convertView.findViewById(R.id.lblTimeTo);
                df = new SimpleDateFormat("HH:mm");
                tv_tag.setText(df.format(toTime));
                tv_tag = convertView.findViewById(R.id.lblDateTo);
                df = new SimpleDateFormat("dd.MM.yyyy");
                tv_tag.setText(df.format(toDate));

                pb = convertView.findViewById(R.id.pbState);

                ivdata = convertView.findViewById(R.id.imageAction);

                // Same state handling as for index archives above.
                switch (progress_state) {
                    case 0: //waiting(reading data)
                        pb.setVisibility(View.VISIBLE);
                        ivdata.setVisibility(View.INVISIBLE);
                        break;
                    case 1: //end state

                        pb.setVisibility(View.INVISIBLE);

                        if (regState.equals("not saved"))
                            ivdata.setVisibility(View.INVISIBLE);
                        else {

                            ivdata.setVisibility(View.VISIBLE);
                            ivdata.setImageResource(R.drawable.abc_item_background_holo_dark);
                        }

                        break;
                    case 2: //error state
                        pb.setVisibility(View.INVISIBLE);
                        ivdata.setVisibility(View.VISIBLE);

                        ivdata.setImageResource(R.drawable.error);

                        break;
                }
                break;

            case 0:
                tv = convertView.findViewById(R.id.caption);
                tv.setText(caption);
                break;

            case 1:
            case 2:
                tv = convertView.findViewById(R.id.caption);
                tv.setText(caption);

                // Unlike archive rows, register and version rows hide the value text while reading
                // and show it once the state is 1 or 2.
                ProgressBar p = convertView.findViewById(R.id.pbState);

                tv = convertView.findViewById(R.id.value);
                switch (progress_state) {
                    case 0: //waiting(reading data)
                        p.setVisibility(View.VISIBLE);
                        tv.setVisibility(View.INVISIBLE);
                        tv.setTextColor(Color.WHITE);
                        break;
                    case 1: //end state
                        p.setVisibility(View.INVISIBLE);
                        tv.setVisibility(View.VISIBLE);
                        tv.setTextColor(Color.WHITE);
                        break;
                    case 2: //error state
                        p.setVisibility(View.INVISIBLE);
                        tv.setVisibility(View.VISIBLE);
                        tv.setTextColor(Color.RED);
                        break;
                }

                // A non-empty value ends in white text, except in the error state, which stays red.
                if (!value.equals("")) {
                    tv.setText(value);
                    if (progress_state != 2) tv.setTextColor(Color.WHITE);
                } else {
                    // With no value gathered, "..." fills the column, in light grey, or in the red
                    // already set when the state is 2.
                    tv.setText("...");
                    if (progress_state != 2) tv.setTextColor(Color.LTGRAY);
                }

                // The three bracket pieces outline nesting. Under top 3, parentgroupids 5, 5 give
                // the first row the vertical and bottom pieces, and the second row the vertical
                // and horizontal pieces. A non-nested row hides all three.
                View bracket_horizontal = convertView.findViewById(R.id.bracket_horizontal);
                View bracket_vertical = convertView.findViewById(R.id.bracket_vertical);
                View bracket_vertical_bottom = convertView.findViewById(R.id.bracket_vertical_bottom);

                bracket_vertical.setVisibility(hasParent ? View.VISIBLE : View.GONE);
                bracket_horizontal.setVisibility(closesParent ? View.VISIBLE : View.GONE);
                bracket_vertical_bottom.setVisibility(hasParent && !closesParent ? View.VISIBLE : View.GONE);

                break;
        }

        // convertView is null here only when fieldtype matched no case and no view was recycled.
        if (convertView != null)
            convertView.setTag(ftype);
        return convertView;
    }
}
