package de.ixvanix.askfmloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does the host's part for the tests and the start: launches the app's search, runs the app's
 * background downloads and hands their results to the main thread.
 */
public class Host {

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final AtomicInteger RUNNING = new AtomicInteger();
    /**
     * The time that passes on the main thread, so that it also draws a frame, for each look.
     */
    private static final Duration FRAME = Duration.ofMillis(20);

    /**
     * Runs the app's AsyncTasks one after another on a worker thread, as AsyncTask.execute does,
     * counting those not yet done. Robolectric forgets this after each test.
     */
    public static void runDownloads() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            RUNNING.incrementAndGet();
            WORKER.execute(() -> {
                try {
                    task.run();
                } finally {
                    RUNNING.decrementAndGet();
                }
            });
        });
    }

    /**
     * Lets the time of one frame pass on the main thread, which runs what is due and draws.
     */
    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(FRAME);
    }

    /**
     * Returns once no download is left and the main looper has delivered every result and drawn
     * what followed.
     */
    public static void awaitDownloads() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (RUNNING.get() == 0) {
                frame();
                if (RUNNING.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle())
                    return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The downloads did not finish in time");
    }

    /**
     * Launches the app, types the username and taps search, then waits for the downloads.
     */
    public static MainActivity search(String username) throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.searchInput)).setText(username);
        activity.findViewById(R.id.searchButton).performClick();
        awaitDownloads();
        return activity;
    }
}
