/*
 * Stand-in for the parts of the Android host that Robolectric only records: it idles the main
 * looper, runs each started service through one ServiceController per service class (as Android
 * keeps one instance), opens started activities and hands their results back, grants the
 * permissions a user would grant, mounts external storage, answers Bluetooth discovery with the
 * stand-in meter's adapter (ACTION_FOUND, then discovery ends) and connects the stand-in meter to
 * every RFCOMM socket the app opens. Broadcasts are delivered as copies, as Android parcels them,
 * and SAX parsers report local names, as Android's parser processes namespaces by default.
 */
package standins;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import ru.dorrotec.vzljotmonitor.monitor.BluetoothConnection;
import ru.dorrotec.vzljotmonitor.services.BluetoothConnectionService;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

public class HostStandIn {

    /** Sockets the app created, in order; the meter is connected to each. */
    public static final List<BluetoothSocket> SOCKETS = new CopyOnWriteArrayList<>();

    public final MeterStandIn meter;
    public final BluetoothDevice meterDevice;
    /** Started intents that no activity of the app handles (chooser, home screen). */
    public final List<Intent> otherActivities = new ArrayList<>();

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final List<Opened> opened = new ArrayList<>();
    private final List<BluetoothSocket> served = new ArrayList<>();
    private int startId;

    private static class Opened {
        ActivityController<? extends Activity> controller;
        Opened parent;
        Intent intent;
        int requestCode;
        boolean done;
    }

    public HostStandIn(MeterStandIn meter, boolean paired) throws Exception {
        this.meter = meter;
        SOCKETS.clear();
        System.setProperty("javax.xml.parsers.SAXParserFactory", AndroidSaxParserFactory.class.getName());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // Every permission the manifest requests is granted up front, unlike Android, where the
        // user grants dangerous permissions at run time and may refuse them.
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(adapter).setEnabled(true);
        meterDevice = adapter.getRemoteDevice(meter.address);
        shadowOf(meterDevice).setName(meter.adapterName);
        if (paired) {
            shadowOf(meterDevice).setBondState(BluetoothDevice.BOND_BONDED);
            shadowOf(adapter).setBondedDevices(Collections.singleton(meterDevice));
        }
    }

    /** Starts an activity as the launcher or another app would, and shows it. */
    public <T extends Activity> T launch(Class<T> cls, Intent intent) {
        Opened o = new Opened();
        o.intent = intent == null ? new Intent(app, cls) : intent;
        o.controller = Robolectric.buildActivity(cls, o.intent).setup();
        o.requestCode = -1;
        opened.add(o);
        idle();
        return cls.cast(o.controller.get());
    }

    /** The activity on top, the last opened one still running. */
    public Activity top() {
        Opened o = topOpened();
        return o == null ? null : o.controller.get();
    }

    /** The newest running activity of the class, or null. */
    public <T extends Activity> T last(Class<T> cls) {
        for (int i = opened.size() - 1; i >= 0; i--) {
            Opened o = opened.get(i);
            if (!o.done && cls.isInstance(o.controller.get())) return cls.cast(o.controller.get());
        }
        return null;
    }

    /** Recreates the activity on top, as turning the screen does, and returns the new one. */
    public Activity recreate() {
        Opened o = topOpened();
        o.controller.recreate();
        idle();
        return o.controller.get();
    }

    private Opened topOpened() {
        for (int i = opened.size() - 1; i >= 0; i--) {
            if (!opened.get(i).done) return opened.get(i);
        }
        return null;
    }

    public void idle() {
        waitUntil(() -> true, 0);
    }

    /** Runs what the host would run until the condition holds; fails after the time given. */
    public void waitUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                step();
                return;
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("the host waited " + millis + " ms in vain");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void waitUntil(BooleanSupplier condition) {
        waitUntil(condition, 20000);
    }

    private void step() {
        for (int round = 0; round < 3; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                runService(service);
            }
            // Discovery reports only the meter and ends within the same step, unlike Android,
            // where a scan runs for seconds and reports every device in range, or none.
            if (adapter.isDiscovering()) {
                app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, meterDevice));
                adapter.cancelDiscovery();
                app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            }
            for (BluetoothSocket socket : SOCKETS) {
                if (!served.contains(socket)) {
                    served.add(socket);
                    meter.serve(socket);
                }
            }
            finishActivities();
            openStartedActivities();
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void runService(Intent intent) {
        try {
            Class cls = Class.forName(intent.getComponent().getClassName());
            ServiceController<?> controller = services.get(cls);
            // Each service class gets one controller, created once and never destroyed, so a
            // service that stops itself keeps its instance and fields; Android would create a new
            // instance and call onCreate again on the next start.
            if (controller == null) {
                controller = Robolectric.buildService(cls).create();
                services.put(cls, controller);
            }
            // startId is counted across all services here, while Android counts start ids for each
            // service separately.
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private void openStartedActivities() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            Opened parent = topOpened();
            ShadowActivity.IntentForResult forResult = parent == null ? null
                    : shadowOf(parent.controller.get()).getNextStartedActivityForResult();
            // Intents without an explicit component are never resolved, unlike Android, which can
            // route an implicit intent to one of the app's own activities when its filters match.
            if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
                otherActivities.add(intent);
                continue;
            }
            try {
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                // The covered activity is only paused; Android would also stop it once the new
                // screen covers it fully.
                if (parent != null) parent.controller.pause();
                Opened o = new Opened();
                o.parent = parent;
                o.intent = intent;
                o.requestCode = forResult == null ? -1 : forResult.requestCode;
                opened.add(o);
                // the started screen gets its extras through a parcel, as from Android's system server
                Parcel parcel = Parcel.obtain();
                intent.writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                o.controller = Robolectric.buildActivity(cls, Intent.CREATOR.createFromParcel(parcel)).setup();
                parcel.recycle();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void finishActivities() {
        for (Opened o : new ArrayList<>(opened)) {
            if (o.done || !o.controller.get().isFinishing()) continue;
            boolean shown = topOpened() == o;
            o.done = true;
            o.controller.pause().stop().destroy();
            if (o.requestCode >= 0 && o.parent != null && !o.parent.done) {
                shadowOf(o.parent.controller.get()).receiveResult(o.intent, shadowOf(o.controller.get()).getResultCode(),
                        shadowOf(o.controller.get()).getResultIntent());
            }
            // the newest activity still running comes back, whichever screen opened the finished one
            if (shown && topOpened() != null) topOpened().controller.resume();
        }
    }

    /** Closes the link and ends the connection service's poll loop, so the next test starts anew. */
    public void tearDown() throws IOException {
        BluetoothConnection connection = BluetoothConnectionService.getConnection();
        if (connection != null) connection.close();
        BluetoothConnectionService.setCheck(false);
        long end = System.currentTimeMillis() + 5000;
        while (BluetoothConnectionService.getServiceState() && System.currentTimeMillis() < end) {
            idle();
        }
        BluetoothConnectionService.setCheck(true);
    }

    /** The JDK's SAX parser with namespace processing on, as Android's parser has it. */
    public static class AndroidSaxParserFactory extends SAXParserFactory {
        private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();

        public AndroidSaxParserFactory() {
            factory.setNamespaceAware(true);
        }

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
            return factory.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            factory.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            return factory.getFeature(name);
        }
    }

    /** Hands every broadcast on as a copy, as Android does. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BroadcastCopyShadow extends ShadowContextImpl {
        @Implementation
        @Override
        protected void sendBroadcast(Intent intent) {
            super.sendBroadcast(new Intent(intent));
        }
    }

    /** Keeps the RFCOMM sockets the app creates. */
    @Implements(BluetoothDevice.class)
    public static class DeviceShadow extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = reflector(DeviceReflector.class, realDevice).createInsecureRfcommSocketToServiceRecord(uuid);
            SOCKETS.add(socket);
            return socket;
        }

        @ForType(BluetoothDevice.class)
        interface DeviceReflector {
            @Direct
            BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
        }
    }

    /** Discovery state that other threads see at once. */
    @Implements(BluetoothAdapter.class)
    public static class AdapterShadow extends ShadowBluetoothAdapter {
        private volatile boolean discovering;

        @Implementation
        @Override
        protected boolean startDiscovery() {
            // This always returns true, even with the adapter turned off, whereas Android returns
            // false when the adapter is not enabled.
            discovering = true;
            return true;
        }

        @Implementation
        @Override
        protected boolean cancelDiscovery() {
            discovering = false;
            return true;
        }

        @Implementation
        @Override
        protected boolean isDiscovering() {
            return discovering;
        }
    }
}
