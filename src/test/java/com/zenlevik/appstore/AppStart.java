package com.zenlevik.appstore;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.zenlevik.appstore.hualong.R;
import com.zenlevik.launcher.GlobalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The starter (not a test): runs the app in Robolectric, its host here, from the manifest's MAIN
 * activity against the server address given as -Dapp.server=host:port, follows the activities the
 * app starts, and writes a PNG of each screen to target/screens/. See README, Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void run() throws Exception {
        // The address as a user saved it at an earlier start.
        GlobalSettings.getInstance().saveAddress(System.getProperty("app.server", "127.0.0.1:8080"));
        File dir = new File("target/screens");
        dir.mkdirs();

        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Map<String, ActivityController<? extends Activity>> running = new HashMap<>();
        for (int n = 1; intent != null && n <= 10; n++) {
            String name = intent.getComponent().getClassName();
            ActivityController<? extends Activity> controller = running.get(name);
            if (controller != null && !controller.get().isFinishing()
                    && (intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0) {
                // An activity already running is brought forward with the new intent, as the system does.
                controller.newIntent(intent).resume();
            } else {
                controller = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup();
                running.put(name, controller);
            }
            Activity activity = controller.get();
            System.out.println("screen " + n + ": " + activity.getClass().getSimpleName());
            if (activity instanceof LoginActivity && System.getProperty("app.user") != null) {
                // Types the account given as -Dapp.user and -Dapp.password, and logs in.
                ((EditText) activity.findViewById(R.id.edtUsername)).setText(System.getProperty("app.user"));
                ((EditText) activity.findViewById(R.id.edtPassword)).setText(System.getProperty("app.password", ""));
                shadowOf(activity).setCurrentFocus(activity.findViewById(R.id.edtPassword));
                activity.findViewById(R.id.btnLogin).performClick();
            }
            intent = settle(name);
            save(activity, new File(dir, n + "-" + activity.getClass().getSimpleName() + ".png"));
        }
    }

    /** Activities the app asked for and not yet shown, one per class, as the system would bring them forward. */
    private final Map<String, Intent> pending = new LinkedHashMap<>();

    /** Lets the app's threads and UI queue work for a while; returns the next activity it asked for. */
    private Intent settle(String current) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent next;
        while ((next = AppTestBase.nextStarted()) != null) {
            if (next.getComponent() == null) {
                System.out.println("intent for another app: " + next);
            } else if (!next.getComponent().getClassName().equals(current)) {
                pending.putIfAbsent(next.getComponent().getClassName(), next);
            }
        }
        pending.remove(current);
        if (pending.isEmpty()) {
            return null;
        }
        return pending.remove(pending.keySet().iterator().next());
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  -> " + file);
    }
}
