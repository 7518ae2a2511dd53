/*
 * The README's start command: launches the manifest's launcher activity under Robolectric through
 * the host stand-in, with the stand-in meter's adapter paired, and writes what the screen shows:
 * its texts and buttons to target/start-screen.txt (and standard output), a picture of it to
 * target/start-screen.png (drawn only with -Drobolectric.graphicsMode=NATIVE, x86_64 Linux).
 */
package standins;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HostStandIn host = new HostStandIn(new MeterStandIn("00:11:22:33:44:55", "DORROTEC", "ТСРВ-024М"), true);
        // The launch intent is the one the package manager gives for this app's own package, so
        // the activity started is the manifest's launcher; with no launcher, launch is null and
        // the next line throws NullPointerException.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = host.launch(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        // The condition given to waitUntil turns true only once 1500 ms of wall-clock time have
        // passed, giving the screen that long before it is read.
        long shown = System.currentTimeMillis() + 1500;
        host.waitUntil(() -> System.currentTimeMillis() > shown);
        StringBuilder screen = new StringBuilder(activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
        describe(activity.getWindow().getDecorView(), screen);
        System.out.print(screen);
        Files.write(Paths.get("target", "start-screen.txt"), screen.toString().getBytes(StandardCharsets.UTF_8));

        View decor = activity.getWindow().getDecorView();
        // Math.max keeps each side at least one pixel, since createBitmap rejects a zero width or
        // height; a decor view measured 0×0 gives a 1×1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so Android ignores the quality value 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        host.tearDown();
    }

    /**
     * Depth-first walk that appends each visible nonempty text on its own line; an invisible or
     * gone group returns at once, so its children are skipped too.
     */
    private static void describe(View view, StringBuilder screen) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Button is a TextView subclass, so it passes the check above and only gets the marker
            // here.
            screen.append(view instanceof Button ? "[кнопка] " : "").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), screen);
        }
    }
}
