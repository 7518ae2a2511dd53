/*
 * Main screen of the app. On creation it locks portrait orientation, requests location and storage
 * permissions, creates its working folders on external storage, starts the Bluetooth connection
 * service if it is not running, and opens the database. It also starts a low-priority background
 * thread that reads the built-in project descriptions from assets. Those projects sit in static
 * fields so other screens can look one up by id, or by matching a device name against each
 * project's devNameMask regex. Lookups through getProjectListArray wait for the reader thread to
 * finish. Two buttons open the device-search and saved-archives screens with request code 0, and a
 * RESULT_OK result from either one closes this activity.
 */
package ru.dorrotec.vzljotmonitor.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.dorrotec.vzljotmonitor.R;
import ru.dorrotec.vzljotmonitor.menu.MainMenu;
import ru.dorrotec.vzljotmonitor.monitor.LogDorrotec;
import ru.dorrotec.vzljotmonitor.receivers.BrConnectionStateReceiver;
import ru.dorrotec.vzljotmonitor.receivers.FinishBroadcastReceiver;
import ru.dorrotec.vzljotmonitor.services.BluetoothConnectionService;
import ru.dorrotec.vzljotmonitor.utilities.DbHelper;
import ru.dorrotec.vzljotmonitor.utilities.ExportUtility;
import ru.dorrotec.vzljotmonitor.utilities.PermissionManager;
import ru.dorrotec.vzljotmonitor.utilities.Utility;

public class MainViewActivity extends AppCompatActivity {

	/**
	 * Assigned from getPackageName() in onCreate, so it holds "" until the first onCreate runs.
	 */
	public static String PACKAGENAME = "";

	/**
	 * Created in onCreate, so getHelper returns null before that.
	 */
	private static DbHelper dbHelper;

	@Nullable
	public static DbHelper getHelper() {
		return dbHelper;
	}

	/**
	 * Volatile because the reader thread swaps in a fully built list in one assignment; readers
	 * see either the initial empty list or the finished one.
	 */
	private static volatile ArrayList<HashMap<String, Object>> project_list = new ArrayList<HashMap<String, Object>>(); // Список всех проектов
	/**
	 * Created anew in each checkServiceDirectories call; getProjectListArray joins it to wait for
	 * the project list.
	 */
	private static Thread mReadProjectsThread;
	/**
	 * Nothing in this class assigns it after initialisation, so isFull returns true.
	 */
	private static boolean mIsFull = true;
	private int list_count = 0;

	private FinishBroadcastReceiver mFinishActivityReceiver = new FinishBroadcastReceiver(this);
	private BrConnectionStateReceiver mBrServiceConnect = new BrConnectionStateReceiver();

	/*
	 * Чтение списка встроенных проектов из каталога projects в assets
	 */
	private static void ReadFromAssets (Context context, ArrayList<HashMap<String, Object>> array) {
		AssetManager assetManager = context.getAssets();

		String path = "";
		int id = 0; // идентификатор проекта (МЫ ЕГО ДЕЛАЕМ САМИ!!! для удобства добавления в массив проектов и дальнейшего
					// взаимодействия с ним)
		try {
			// Each entry under the assets "projects" folder becomes one map holding a sequential
			// id starting at 0, its asset path, and the caption, devNameMask and serialReg values
			// from Utility.getProjectParams. For example, the third listed entry "x" gets id 2 and
			// path "projects/x". If an IOException is thrown, the entries added before it stay in
			// the array.
			String[] list = assetManager.list("projects");
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					path = "projects/" + list[i];
					HashMap<String, Object> param = new HashMap<String, Object>();
					param.put("id", id++);
					param.put("path", path);
					String[] needParamsArray = {"caption", "devNameMask", "serialReg"};
					param.putAll(Utility.getProjectParams(path, context.getApplicationContext(), needParamsArray));
					array.add(param);
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Does not wait, so until the reader thread finishes this returns the initial empty list.
	 */
	public static ArrayList<HashMap<String, Object>> getProjectListArrayNoWait() {
		return project_list;
	}

	/**
	 * Blocks the caller until the reader thread ends. An interrupted join is swallowed and the
	 * list is returned as it stands.
	 */
	public static ArrayList<HashMap<String, Object>> getProjectListArray() {
		if (mReadProjectsThread.isAlive()) {
			try {
				mReadProjectsThread.join(); // ждём, когда закончится поток чтения проектов
			}
			catch (InterruptedException e) {
			}
		}
		return project_list;
	}

	public static HashMap<String, Object> getProjectById (int id) {
		// Linear scan in list order. It returns null when no project carries the requested id.
		for (int i = 0; i < getProjectListArray().size(); i++) {
			HashMap<String, Object> project = getProjectListArray().get(i);
			int project_id = (Integer) project.get("id");
			if (project_id == id) return project; // если в массиве проектов найден запрашиваемый идентификатор
		}
		return null; // если проект не найден
	}

	/**
	 * Each devNameMask is compiled as a regex and searched anywhere in dev with find(), so mask
	 * "AB" matches "XAB1". The first matching project in list order wins, and projects without a
	 * mask are skipped.
	 */
	public static HashMap<String, Object> getProjectByDevName (String dev) {
		for (int i = 0; i < getProjectListArray().size(); i++) {
			HashMap<String, Object> project = getProjectListArray().get(i);
			if (project.containsKey("devNameMask")) {
				final String pattern = (String) project.get("devNameMask");
				Matcher matcher = Pattern.compile(pattern).matcher(dev);
				if (matcher.find()) return project; // если нашли проект устройства по его имени
			}
		}
		return null; // вернём null, если проект не был найден
	}

	// возвращает true, если это полная (разработанная) версия приложения
	public static boolean isFull () {
		return mIsFull;
	}

	public static String getAppName(@NonNull Context ctx) {
		// Reads the app label through its string resource id.
		int stringId = ctx.getApplicationInfo().labelRes;
		return ctx.getString(stringId);
	}

	public static String getVersionName(@NonNull Context ctx) {
		PackageInfo pInfo = null;
		try {
			pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// A missing package yields "" instead of a version name.
			return "";
		}
		return pInfo.versionName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		final Context context = getApplicationContext();

		PACKAGENAME = getPackageName();

		// The handler callbacks are empty, so granting or denying these permissions does not
		// change what this activity does next.
		Permissions.check (this, new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
												   Manifest.permission.WRITE_EXTERNAL_STORAGE,
												   Manifest.permission.READ_EXTERNAL_STORAGE }
				,"Требуются разрешения для работы приложения..."
				, new Permissions.Options().setRationaleDialogTitle("Инфо")
						.setSettingsDialogTitle("Внимание")
				, new PermissionHandler() {

					@Override
					public void onGranted() {
					}

					@Override
					public void onDenied(Context context, ArrayList<String> deniedPermissions) {
					}
				});

		// если не подключена SD-карта
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(context, "Ошибка: SD-карта не доступна", Toast.LENGTH_LONG).show();
		}

		// This also creates the project reader thread, which must exist before getProjectListArray
		// or the lookup methods are called.
		checkServiceDirectories();

		setContentView(R.layout.main_view_fragment_layout);
		setButtons();
		LogDorrotec.setLogEnable(true);
		try {
			LogDorrotec.SaveLogInFile("Запуск программы");
		}
		catch (IOException e) {
			Log.e ("ERROR", "IOException: " + e);
		}


		// The service is started only when its static state flag reports it is not running, so
		// recreating the activity does not start it twice.
		if (!BluetoothConnectionService.getServiceState()){ // Если сервис не был запущен, запускаем
			Intent intent = new Intent(this, BluetoothConnectionService.class);
			startService(intent);
		}

		getOverflowMenu();

		// An EXIT extra set to true finishes the activity, though the rest of onCreate still runs
		// and opens the database.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
		}

		dbHelper = new DbHelper(getApplicationContext());
		// DbHelper.onCreate is called explicitly on the writable database on every activity
		// creation, not only when SQLite creates the file.
		dbHelper.onCreate(dbHelper.getWritableDatabase());

		checkBluetoothPermission();
	}

	private void checkBluetoothPermission() {
		PermissionManager pm = new PermissionManager(this);
		pm.checkBluetoothPermissions();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MainMenu.onOptionsItemSelected(this, item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MainMenu.onCreateOptionsMenu(this, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// MainMenu adjusts the items first. The reader thread triggers this again through
		// supportInvalidateOptionsMenu once projects are loaded.
		MainMenu.onPrepareOptionsMenu(this, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	private void checkDirectory(String dir) {
		// Creates the folder together with any missing parents and logs the absence first;
		// existing folders are left as they are.
		File file = new File(dir);
		if (!file.exists())
		{
			try {
				LogDorrotec.SaveLogInFile("Каталог " + dir + " не существует");
			}
			catch (IOException e) {
				e.printStackTrace();
			}
			file.mkdirs();
		}
	}

	/**
	 * Creates the parent folders first and then the logs, asdv and export folders inside "Dorrotec
	 * monitor". It then prepares the asset reader thread.
	 */
	private void checkServiceDirectories () {

		// проверка существования директорий в приложении
		String firstDirectory = ExportUtility.getSaveFilesDir("Dorrotec");

		checkDirectory(firstDirectory);
		// Later folders are nested inside this one, so the order of the checkDirectory calls
		// matters.
		firstDirectory += "/Dorrotec monitor";

		checkDirectory(firstDirectory);

		checkDirectory(firstDirectory + "/logs");
		checkDirectory(firstDirectory + "/asdv");
		checkDirectory(firstDirectory + "/export");

		mReadProjectsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Projects are collected in a local list and published with one assignment to
				// project_list, so no other thread sees a half-built list.
				ArrayList<HashMap<String, Object>> array = new ArrayList<HashMap<String, Object>>();

				ReadFromAssets (MainViewActivity.this, array);

				project_list = array;

				// Asks for the options menu to be prepared again now that the project list is
				// loaded.
				supportInvalidateOptionsMenu();
			} // run
		});

		mReadProjectsThread.setPriority(Thread.MIN_PRIORITY);
		// The start is posted to the current thread's looper with a 1 ms delay, so it runs after
		// onCreate returns. It is skipped while the thread is already RUNNABLE.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!(mReadProjectsThread.getState() == Thread.State.RUNNABLE))
					mReadProjectsThread.start();
			}
		}, 1);
	}

	private void setButtons () {
		// One intent is built here and reused for every click.
		Intent intSearch = new Intent(this, ConnectToDeviceActivity.class);

		// ОБРАБОТКА НАЖАТИЯ КНОПКИ ПОИСКА ПРИБОРОВ В ЗОНЕ ПРИЕМА
		Button search_button = findViewById(R.id.btn_search);
		search_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 0 links to onActivityResult, where RESULT_OK closes this screen.
				MainViewActivity.this.startActivityForResult (intSearch, 0);
			}
		});
		// The long press shows a hint; returning true consumes the event so no click follows it.
		search_button.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(getApplicationContext(), "Поиск приборов в зоне приема", Toast.LENGTH_LONG).show();
				return true;
			}
		});

		// Like the search button, this opens a screen with request code 0, so a RESULT_OK result
		// from it also closes this activity.
		Intent intArchives = new Intent(this, SavedArchivesActivity.class);

		// ОБРАБОТКА НАЖАТИЯ НА КНОПКУ ПРОСМОТРА АРХИВОВ
		Button data_btn = findViewById(R.id.btn_data);
		data_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MainViewActivity.this.startActivityForResult(intArchives, 0);
			}
		});

		data_btn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(getApplicationContext(), "Доступ к сохраненным данным", Toast.LENGTH_LONG).show();
				return true;
			}
		});
	}

	// принудительно показывает кнопку меню переполнения в панели действий
	private void getOverflowMenu() {
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// The private static field sHasPermanentMenuKey is set to false through reflection.
			// Any exception, such as the field being absent, is ignored and the default menu
			// behaviour stays.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		}
		catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registrations in onResume, so both receivers are active only while this
		// activity is in the foreground.
		unregisterReceiver(mBrServiceConnect);
		unregisterReceiver(mFinishActivityReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The "finish" action goes to FinishBroadcastReceiver, which was given this activity.
		final IntentFilter intFilterFinish = new IntentFilter("finish");

		registerReceiver (mFinishActivityReceiver, intFilterFinish);

		// Connection-state broadcasts from the Bluetooth service are delivered to
		// mBrServiceConnect under this action name.
		final IntentFilter intFilterConnectState = new IntentFilter("Dorrotec monitor.BluetoothConnectionService");

		registerReceiver (mBrServiceConnect, intFilterConnectState);
	}

	// Функция вызывается, когда запущенная активность возвращает результат
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// если надо закрыть нашу программу
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			finish();
		}

		// The launching intent's EXIT extra is checked again after each child result.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
		}
	}

}
