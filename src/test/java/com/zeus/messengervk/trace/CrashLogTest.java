/*
 * Checks the app's crash handling. Setting up MainActivity replaces the default uncaught-exception
 * handler with a DefaultExceptionHandler. A background thread's exception is then passed on to the
 * handler that was set before, and a crash_logs.txt file records the package and the stack trace.
 * The finally block puts back the handler that was there before the test.
 */
package com.zeus.messengervk.trace;

import com.zeus.messengervk.AppTest;
import com.zeus.messengervk.ui.activity.MainActivity;
import com.zeus.messengervk.utils.FileManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CrashLogTest extends AppTest {

    @Test
    public void uncaughtExceptionIsLoggedAndPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        // Stands for the platform's handler, which on a device ends the process.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            // Waits until the default handler is of that type, so the crash below goes through it.
            waitFor(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("boom in background");
            });
            crashing.start();
            crashing.join(10000);

            assertEquals("boom in background", passedOn.get(0).getMessage());
            StringBuilder log = new StringBuilder();
            // Every file whose name ends in crash_logs.txt is read and joined, so the checks do
            // not depend on any prefix in the file name.
            for (File f : new File(FileManager.getLogDirPath()).listFiles())
                if (f.getName().endsWith("crash_logs.txt"))
                    log.append(new String(Files.readAllBytes(f.toPath()), UTF_8));
            assertTrue(log.toString(), log.toString().contains("Package: com.zeus.messengervk\n"));
            assertTrue(log.toString().contains("java.lang.IllegalStateException: boom in background\n\tat "));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
