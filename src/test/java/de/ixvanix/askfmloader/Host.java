package de.ixvanix.askfmloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Does the host's part for the tests and the start: waits for the app's background downloads and
 * hands their results to the main thread.
 */
public class Host {

    /**
     * Returns once no download is running or queued and the main looper has delivered every result.
     */
    public static void awaitDownloads() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (pool.getCompletedTaskCount() == pool.getTaskCount()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (pool.getCompletedTaskCount() == pool.getTaskCount())
                    return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("The downloads did not finish in time");
    }
}
