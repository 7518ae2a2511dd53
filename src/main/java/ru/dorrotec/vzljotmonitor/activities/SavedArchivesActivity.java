/*
 * Lists the saved archive records stored in the app-private file "records" and lets the user open,
 * share or delete them. ReadRecords deserializes the file into the static record_list_array and
 * mirrors each record id into itemTypesList, which is the adapter's only data source, so both
 * lists share positions. A tap opens ArchRecordActivity. A long press stores the position and
 * opens a context menu that reads it. Checkbox state is kept on each DataListRecord and decides
 * whether the share/delete toolbar shows. Deletions run through DiscardRecordService, whose finish
 * broadcast, received only between onResume and onPause, rebuilds the list.
 */
package ru.dorrotec.vzljotmonitor.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import ru.dorrotec.vzljotmonitor.R;
import ru.dorrotec.vzljotmonitor.menu.CustomContextMenu;
import ru.dorrotec.vzljotmonitor.menu.MainMenu;
import ru.dorrotec.vzljotmonitor.monitor.Constants;
import ru.dorrotec.vzljotmonitor.monitor.DataListRecord;
import ru.dorrotec.vzljotmonitor.receivers.FinishBroadcastReceiver;
import ru.dorrotec.vzljotmonitor.services.DiscardRecordService;
import ru.dorrotec.vzljotmonitor.utilities.ExportUtility;

public class SavedArchivesActivity extends AppCompatActivity {
	private static final int MENU = 0;
	/**
	 * Start broadcasts are ignored. On a finish for task 27 or 28, the row list is rebuilt from
	 * whatever record_list_array holds at that moment, without re-reading the file.
	 */
	private final BroadcastReceiver brDiscardServiceListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int status = intent.getIntExtra("status", 0);
			int task = intent.getIntExtra("task", 0);
			if (status != Constants.STATUS_START) {
				if (status == Constants.STATUS_FINISH) {
					// 27 - single record discarded, 28 - selected records discarded
					if (task == 27 || task == 28) {
						itemTypesList.clear();
						if (record_list_array.size() > 0) {
							for (int i = 0; i < record_list_array.size(); i++) {
								HashMap<String, Object> map = new HashMap<>();
								map.put("record_id", record_list_array.get(i).getID());
								itemTypesList.add(map);
							}
						} else {
							// itemTypesList was just cleared, so setNoDate always shows the empty
							// label on this branch.
							setNoDate();
						}
						adapter.notifyDataSetChanged();
						updateToolBar();
					}
				}
			}
		}
	};
	/**
	 * Static and public, so it outlives this activity. ReadRecords replaces the reference outright
	 * instead of filling the existing list.
	 */
	public static ArrayList<DataListRecord> record_list_array = new ArrayList<>();
	/**
	 * Used both as the openFileInput name and as the "filename" extra, so ArchRecordActivity reads
	 * the same file.
	 */
	private static String RECORDS = "records";
	AlertDialog.Builder alertDialog;
	AlertDialog.Builder infoDialog;
	/**
	 * One map per row holding only "record_id". Index i here corresponds to index i of
	 * record_list_array because both are filled in the same loop order.
	 */
	private ArrayList<HashMap<String, Object>> itemTypesList = new ArrayList<>();
	private ListView lvArchives;
	private TextView lblNoDate;
	private ArchRecordDataAdapter adapter;
	/**
	 * Stays -1 until a long press. onContextItemSelected skips the record lookup while it is -1.
	 */
	private int iSelectedPosition = -1;
	private FinishBroadcastReceiver mFinishActivityReceiver = new FinishBroadcastReceiver(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.archives);
		// The adapter must exist before ReadRecords, because ReadRecords calls
		// notifyDataSetChanged on it.
		adapter = new ArchRecordDataAdapter(this);
		lblNoDate = findViewById(R.id.lblNoDate);
		// Reading before setListView lets setNoDate see the loaded rows.
		ReadRecords(getApplicationContext());
		setToolBar();
		setListView();
		ActionBar bar = Objects.requireNonNull(getSupportActionBar());
		getSupportActionBar().setSubtitle(getResources().getString(R.string.saved_data));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void setToolBar() {
		final ImageButton shareButton = findViewById(R.id.share);
		shareButton.setOnClickListener(new View.OnClickListener() {
										   @Override
										   public void onClick(View v) {
											   // The non-short-circuit & still evaluates both
											   // sides. Sharing needs at least one record and at
											   // least one checked record.
											   if ((record_list_array.size() > 0) & isChecked()) {
												   ExportUtility.sendFile(SavedArchivesActivity.this, itemTypesList, record_list_array);
											   }
										   }
									   }
		);
		final ImageButton deleteButton = findViewById(R.id.delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												if ((record_list_array.size() > 0) & isChecked()) {
													// Task 1 is the bulk variant, whose message counts
													// the checked records.
													showDeleteDialog(1);
												}
											}
										}
		);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MainMenu.onOptionsItemSelected(this, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return MainMenu.onCreateOptionsMenu(this, menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MainMenu.onPrepareOptionsMenu(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	private void setListView() {
		lvArchives = findViewById(R.id.lvArchives);
		lvArchives.setAdapter(adapter);
		registerForContextMenu(lvArchives);
		setNoDate();
		lvArchives.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// Records whose caption contains the marker do not open on a plain tap. They only
				// get their own context menu.
				if (!isAsdvRecord(record_list_array.get(position))) {
					Intent intent = new Intent(SavedArchivesActivity.this, ArchRecordActivity.class);
					// The row's record id is passed as "record_id"; ArchRecordActivity looks the
					// record up by it.
					intent.putExtra("record_id", (int) itemTypesList.get(position).get("record_id"));
					intent.putExtra("page_id", 0);
					intent.putExtra("filename", RECORDS);
					startActivity(intent);
				}
			}
		});
		lvArchives.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The position must be stored before openContextMenu, because both
				// onCreateContextMenu and onContextItemSelected read iSelectedPosition instead of
				// the menu info.
				iSelectedPosition = position;
				openContextMenu(lvArchives);
				return true;
			}
		});
	}

	private boolean isAsdvRecord(DataListRecord record) {
		return record.getRecordCaption().contains("АСДВ");
	}

	private void setNoDate() {
		// Visible when there are no rows. For example, an empty or unreadable archive file leaves
		// itemTypesList empty.
		if ((itemTypesList == null || itemTypesList.size() == 0)) {
			lblNoDate.setVisibility(View.VISIBLE);
		} else {
			lblNoDate.setVisibility(View.INVISIBLE);
		}
	}

	private void SaveArchive(Context context, ArrayList<DataListRecord> s) {
		// Serializes the whole list with Java object serialization. Any failure is reported only
		// as a long toast.
		try {
			FileOutputStream fos = new FileOutputStream("/Dorrotec/Dorrotec monitor/export/arhive.csv");
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(s);
			oos.close();
		} catch (Exception e) {
			Toast.makeText(context, "Ошибка при сохранении архива", Toast.LENGTH_LONG).show();
		}
	}

	private void RemoveRecord(Context context, int id) {
		for (int i = 0; i < record_list_array.size(); i++) {
			if (record_list_array.get(i).getID() == id) {
				record_list_array.remove(i);
			}
		}
		// After removing matches, the list is persisted and then re-read, so itemTypesList is
		// rebuilt from what ReadRecords loads.
		SaveArchive(getApplicationContext(), record_list_array);
		ReadRecords(getApplicationContext());
	}

	private void ReadRecords(Context context) {
		itemTypesList.clear();
		try {
			// A missing file, a deserialization error or a bad cast is only logged. In that case
			// itemTypesList stays empty and record_list_array keeps its previous contents.
			FileInputStream fis = context.openFileInput(RECORDS);
			ObjectInputStream ois = new ObjectInputStream(fis);
			ArrayList<DataListRecord> data_list = (ArrayList<DataListRecord>) ois.readObject();
			ois.close();
			int arhive_size = data_list.size();
			if (data_list != null) {
				record_list_array = data_list;
			} else {
				record_list_array.clear();
			}
			if (arhive_size > 0) {
				for (int i = 0; i < arhive_size; i++) {
					HashMap<String, Object> map = new HashMap<>();
					map.put("record_id", data_list.get(i).getID());
					itemTypesList.add(map);
				}
			}
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			Log.e("ERROR", "error: " + e.getMessage());
		}
	}

	/**
	 * Linear search that stops at the first record with the given id. On an empty list it returns
	 * null.
	 */
	private DataListRecord getRecordByID(int id) {
		DataListRecord customRecord = null;
		for (int i = 0; i < record_list_array.size(); i++) {
			customRecord = record_list_array.get(i);
			if (customRecord.getID() == id) {
				break;
			}
		}
		return customRecord;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		LinearLayout header = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.custom_context_menu_title, null);
		menu.setHeaderTitle("Выберите действие");
		menu.setHeaderView(header);
		// The menu variant is chosen by the caption marker of the long-pressed record.
		if (!isAsdvRecord(record_list_array.get(iSelectedPosition))) {
			CustomContextMenu.archRecordListContextMenu(menu);
		} else {
			CustomContextMenu.asdvRecordListContextMenu(menu);
		}
	}

	/**
	 * Always returns false.
	 */
	public static boolean getShowCheckFlag() {
		return false;
	}

	/**
	 * Returns true as soon as one record is checked, and false for an empty list.
	 */
	public boolean isChecked() {
		for (int i = 0; i < record_list_array.size(); i++) {
			if (record_list_array.get(i).getCheckState()) {
				return true;
			}
		}
		return false;
	}

	public boolean onContextItemSelected(MenuItem item) {
		DataListRecord customRecord;
		String path = "";
		if (iSelectedPosition != -1) {
			// The record is found by the id stored for the row rather than by index. Its file path
			// is used only by the send action.
			customRecord = getRecordByID((int) itemTypesList.get(iSelectedPosition).get("record_id"));
			path = customRecord.getFilePath();
		}
		// 20 - open, 22 - delete, 23 - send
		switch (item.getItemId()) {
			case 20:
				menuActionOpenList();
				break;
			case 23:
				// Sending is skipped when the record has no file path or an empty one.
				if (path != null && !path.equals("")) {
					ExportUtility.sendFile(SavedArchivesActivity.this, path);
				}
				break;
			case 22:
				showDeleteDialog(0);
				break;
		}
		// The handled actions do not change the return value; it is whatever the superclass
		// reports.
		return super.onContextItemSelected(item);
	}

	private void menuActionOpenList() {
		Intent intent = new Intent(SavedArchivesActivity.this, ArchRecordActivity.class);
		intent.putExtra("record_id", (int) itemTypesList.get(iSelectedPosition).get("record_id"));
		intent.putExtra("page_id", 0);
		intent.putExtra("filename", RECORDS);
		startActivity(intent);
	}

	// task: 0 - delete the selected record, 1 - delete all checked records
	private void showDeleteDialog(int task) {
		alertDialog = new AlertDialog.Builder(this);
		String msg_delete = "";
		String msg_title = "";
		String str_end = "?";
		int n = 0;
		// Counts checked records. Only task 1 uses the count in its message.
		for (int i = 0; i < record_list_array.size(); i++) {
			if (record_list_array.get(i).getCheckState()) {
				n++;
			}
		}
		switch (task) {
			case 0:
				msg_delete = "Удалить запись?";
				msg_title = "Удаление записи";
				break;
			case 1:
				// Picks the Russian plural ending for n. For example, n = 1 or 21 gives "ь?", n =
				// 3 or 42 gives "и?", and n = 5, 11 or 12 falls to "ей?". Counts of 100 and above
				// match no listed case and always get "ей?".
				switch (n) {
					case 1:
					case 21:
					case 31:
					case 41:
					case 51:
					case 61:
					case 71:
					case 81:
					case 91:
						str_end = "ь?";
						break;
					case 2:
					case 3:
					case 4:
					case 22:
					case 23:
					case 24:
					case 32:
					case 33:
					case 34:
					case 42:
					case 43:
					case 44:
					case 52:
					case 53:
					case 54:
					case 62:
					case 63:
					case 64:
					case 72:
					case 73:
					case 74:
					case 82:
					case 83:
					case 84:
					case 92:
					case 93:
					case 94:
						str_end = "и?";
						break;
					default:
						str_end = "ей?";
				}
				// For example, n = 3 builds the message "Удалить 3 записи?".
				msg_delete = "Удалить " + n + " запис" + str_end;
				msg_title = "Удаление записей";
				break;
		}
		LinearLayout header = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.custom_dialog_title, null);
		alertDialog.setCustomTitle(header);
		TextView title = header.findViewById(R.id.title);
		title.setText(msg_title);

		alertDialog.setMessage(msg_delete);
		alertDialog
				.setNeutralButton("Отмена",
						new DialogInterface.OnClickListener() {
							// Cancel only closes the dialog.
							public void onClick(DialogInterface dialog, int id) {
							}
						});
		alertDialog
				.setPositiveButton("Удалить",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
												int which) {

								// Task 0 removes the long-pressed row through
								// discardItemByPosition. Task 1 starts DiscardRecordService with
								// task 28 and puts the click's which argument into the id extra.
								switch (task) {
									case 0:
										discardItemByPosition(iSelectedPosition);
										break;
									case 1:
										startService(new Intent(getApplicationContext(), DiscardRecordService.class)
												.putExtra("id", which)
												.putExtra("task", 28)
										);
										break;
								}
							}

							private void discardItemByPosition(int position) {
								HashMap<String, Object> item = itemTypesList.get(position);
								int id = (int) item.get("record_id");
								// A single-record discard is started only while
								// DiscardRecordService reports it is not already running;
								// otherwise the confirmation does nothing.
								if (!DiscardRecordService.getServiceState()) {
									startService(new Intent(getApplicationContext(), DiscardRecordService.class)
											.putExtra("id", id)
											.putExtra("task", 27)
									);
								}
							}
						});

		alertDialog.show();
	}

	private void showDialog(String s) {
		infoDialog = new AlertDialog.Builder(this);
		LinearLayout header = (LinearLayout) getLayoutInflater()
				.inflate(R.layout.custom_dialog_title, null);
		infoDialog.setCustomTitle(header);
		TextView title = header.findViewById(R.id.title);
		title.setText("Информация о записи");
		infoDialog.setMessage(s);
		infoDialog.setNeutralButton("Отмена",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
		infoDialog.show();
	}

	/**
	 * Row count comes from itemTypesList. getItem and getItemId both return the position itself.
	 */
	public class ArchRecordDataAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		public ArchRecordDataAdapter(Context context) {
			mLayoutInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return itemTypesList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Every call inflates a new view and ignores convertView. A stored id of -1 gets the plain
		 * lv_default row. If no record is found, the placeholder caption, date and device texts
		 * are shown.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v;
			final HashMap<String, Object> map = itemTypesList.get(position);
			final int id = (int) map.get("record_id");
			if (id != -1) {
				final DataListRecord record = getRecordByID(id);
				v = mLayoutInflater.inflate(R.layout.lv_record_item, null);
				String caption = "Заголовок";
				String date = "Дата";
				String device = "Неизвестный прибор";
				int records = 0;
				long sn = 0;
				boolean isChecked = false;
				if (record != null) {
					caption = record.getRecordCaption();
					date = record.getRecordDate();
					device = record.getDeviceName();
					records = record.getRecordCount();
					sn = record.getSerialNumber();
					isChecked = record.getCheckState();
					if (isAsdvRecord(record)) {
						ImageView info = v.findViewById(R.id.info);
						info.setImageResource(R.drawable.collections_asdv_view_as_list);
					}
				}
				TextView caption_view = v.findViewById(R.id.caption);
				// Produces two lines, for example caption and device on the first and "Сер. номер:
				// 12345" on the second.
				caption_view.setText(caption + " " + device + "\n" + "Сер. номер: " + sn);
				TextView number_view = v.findViewById(R.id.date);
				number_view.setText(date);
				TextView records_number = v.findViewById(R.id.number_of_record);
				records_number.setText(Integer.toString(records));
				ImageView info = v.findViewById(R.id.info);
				info.setTag(id);
				info.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// Reads the record captured when the row was bound, so the dialog shows
						// that record's current fields.
						String msg = record.getRecordCaption()
								+ "\n" + record.getRecordDate()
								+ "\n" + "Количество записей: " + record.getRecordCount()
								+ "\n" + "Прибор: " + record.getDeviceName()
								+ "\n" + "Серийный номер: " + record.getSerialNumber()
								+ "\n" + "Адрес объекта: " + record.getObjectAddress()
								+ "\n" + "Файл: " + record.getFilePath()
								+ "\n";
						showDialog(msg);
					}
				});
				final CheckBox check = v.findViewById(R.id.check);
				check.setChecked(isChecked);
				check.setTag(id);
				check.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The check state is written to the record, not the view. It therefore
						// survives re-inflation, and isChecked, sharing and bulk delete all see
						// it.
						record.setCheckState(check.isChecked());
						updateToolBar();
					}
				});
			} else {
				v = mLayoutInflater.inflate(R.layout.lv_default, null);
			}
			return v;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both receivers are registered here and unregistered in onPause. Discard broadcasts sent
		// while the activity is paused are therefore not received.
		IntentFilter finish_intFilt = new IntentFilter("finish");
		registerReceiver(mFinishActivityReceiver, finish_intFilt);

		IntentFilter bcIntentFilter = new IntentFilter("Dorrotec monitor.DiscardRecordService");
		registerReceiver(brDiscardServiceListener, bcIntentFilter);

		// Restores the toolbar state from record check flags after returning from another screen.
		updateToolBar();

	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(brDiscardServiceListener);
		unregisterReceiver(mFinishActivityReceiver);
	}

	private void updateToolBar() {
		View shareToolBar = findViewById(R.id.toolbar);
		// The toolbar is visible only while at least one record is checked; otherwise it is GONE
		// and takes no space.
		if (isChecked()) {
			shareToolBar.setVisibility(View.VISIBLE);
		} else {
			shareToolBar.setVisibility(View.GONE);
		}
	}
}
