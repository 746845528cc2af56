/*
 * Checks that an exception left uncaught on a worker thread is written to crash.log in the app's
 * external "/Log/" files directory and is still handed on to the handler that was in place before
 * the app started. It also checks that the zip built for sending logs contains crash.log.
 * PlatformApplication installs a recording handler before the app's own start-up, so the app's
 * handler is expected to call it exactly once.
 */
package com.zenlevik.appstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.zenlevik.utils.ArrayExceptionHandler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

/** The crash log. */
@Config(application = CrashLogTest.PlatformApplication.class)
public class CrashLogTest extends AppTestBase {

    /**
     * Static because Robolectric, not the test instance, creates the Application that fills it.
     * Synchronized because the worker thread adds to it while the test thread reads it.
     */
    static final List<Throwable> passedOn = Collections.synchronizedList(new ArrayList<Throwable>());

    /** The process as the platform starts it: its own uncaught exception handler is in place first. */
    public static class PlatformApplication extends FreshProcessApplication {
        @Override
        public void onCreate() {
            // This must come before super.onCreate(), so the app's handler finds this one as the
            // earlier handler to pass exceptions on to. Installed afterwards, it would replace the
            // app's handler.
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
            super.onCreate();
        }
    }

    @Test
    public void anUncaughtExceptionIsWrittenToCrashLogAndPassedOn() throws Exception {
        // The crash log lives under getExternalFilesDir, so external storage is reported as
        // mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IllegalStateException boom = new IllegalStateException("boom in a worker");
        Thread worker = new Thread(() -> {
            throw boom;
        });
        worker.start();
        // The uncaught handler runs on the dying worker thread before it ends, so after join both
        // the log write and the hand-on have happened.
        worker.join();

        // Exactly one entry, the same exception object.
        assertEquals(Collections.singletonList(boom), passedOn);
        File crashLog = new File(RuntimeEnvironment.getApplication().getExternalFilesDir("/Log/"), "crash.log");
        assertTrue(new String(Files.readAllBytes(crashLog.toPath())).contains("IllegalStateException: boom in a worker"));

        // Send log carries it.
        ArrayExceptionHandler.getInstance().createLog();
        // createLog is expected to leave arraylog.zip in the same directory as crash.log.
        try (ZipFile zip = new ZipFile(new File(crashLog.getParent(), "arraylog.zip"))) {
            assertTrue(zip.getEntry("crash.log") != null);
        }
    }
}
