package com.zenlevik.appstore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zenlevik.launcher.AppStoreApplication;
import com.zenlevik.launcher.GlobalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import stubs.BackendServer;

/**
 * Base of the tests: the app in Robolectric, as a fresh process each test, against the backend
 * stand-in on a free loopback port, with its data copied so a test may change it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestBase.FreshProcessApplication.class)
public abstract class AppTestBase {

    /** The app's Application, with the static state a new process would not have dropped first. */
    public static class FreshProcessApplication extends AppStoreApplication {
        @Override
        public void onCreate() {
            String[] classes = { "com.zenlevik.launcher.GlobalSettings", "com.zenlevik.launcher.IconCache",
                    "com.zenlevik.launcher.DrawablesForLauncher", "com.zenlevik.launcher.LauncherImageLoadListener",
                    "com.zenlevik.launcher.AppStoreApplication", "com.zenlevik.appstore.Authentication",
                    "com.zenlevik.appstore.AppStoreManager", "com.zenlevik.appstore.InstalledApps",
                    "com.zenlevik.appstore.DatabaseManager", "com.zenlevik.appstore.AppStoreReceiver",
                    "com.zenlevik.appstore.downloader.provider.DownloadManager", "com.zenlevik.imageloader.ImageLoader",
                    "com.zenlevik.utils.ThreadPool", "com.zenlevik.utils.ArrayExceptionHandler",
                    "com.zenlevik.log.Logger", "net.zenlevik.utils.ArrayReceiver", "net.zenlevik.certificate.Authentication" };
            try {
                for (String name : classes) {
                    for (Field f : Class.forName(name).getDeclaredFields()) {
                        int m = f.getModifiers();
                        if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()) {
                            f.setAccessible(true);
                            if (f.get(null) instanceof Collection) {
                                ((Collection<?>) f.get(null)).clear();
                            } else {
                                f.set(null, null);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    protected BackendServer server;
    protected File data;

    @Before
    public void startServer() throws Exception {
        data = Files.createTempDirectory("appstore-data").toFile();
        copy(new File("stubs/data").toPath(), data.toPath());
        server = BackendServer.start(0, data);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected String address() {
        return "127.0.0.1:" + server.getPort();
    }

    /** Saves the server address, as a user did at an earlier start. */
    protected void saveAddress() {
        GlobalSettings.getInstance().saveAddress(address());
    }

    /** Runs the UI thread's queued work until the condition holds, while the app's threads work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not reached in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app asked to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the activity an intent names, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) throws Exception {
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
    }

    /** Waits for the app to ask for an activity of the given class, and starts it. */
    public static <T extends Activity> T follow(Class<T> cls) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent i = nextStarted();
            while (i != null && (i.getComponent() == null || !i.getComponent().getClassName().equals(cls.getName()))) {
                i = nextStarted();
            }
            found[0] = i;
            return i != null;
        });
        return launch(found[0]);
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(p, target);
                }
            }
        }
    }
}
