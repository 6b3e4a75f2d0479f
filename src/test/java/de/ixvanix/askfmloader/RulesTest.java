/*
 * Robolectric tests of the rules behind the app's screens and downloads. They cover when the
 * endless list asks for more, when the rating prompt may show, and which 404 counts as a missing
 * profile. They also cover paging through uploaded pictures, the outcomes of saving picked
 * pictures or everything, how saved names are chosen, and what NetworkFragment delivers for each
 * download type. Profiles are written to the profile site's folder through AppTest helpers,
 * screens are opened from the download dialog, and each step waits on Host.frame or
 * Host.awaitDownloads before its results are checked.
 */
package de.ixvanix.askfmloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/**
 * The rules that the jobs rest on, part by part.
 */
public class RulesTest extends AppTest {

    @Test
    public void endlessListLoadsWithinFiveItemsOfTheEndOnceUntilTheCountGrows() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        list.setLayoutManager(layoutManager);
        List<Bitmap> items = new ArrayList<>();
        list.setAdapter(new PicturesAdapter(items));
        activity.setContentView(list);
        // A one-element array lets the anonymous listener below count calls, since it may only
        // capture effectively final locals.
        int[] loads = {0};
        EndlessRecyclerOnScrollListener listener = new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {
                loads[0]++;
            }
        };
        Host.frame();
        // With no items there is no end to approach, so a scroll must not load.
        listener.onScrolled(list, 0, 0);
        assertEquals(0, loads[0]);

        for (int i = 0; i < 20; i++)
            items.add(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        list.getAdapter().notifyDataSetChanged();
        Host.frame();
        // The number of rows laid out after a frame; the scroll targets below are measured from it
        // so the test holds for any screen height.
        int visible = list.getChildCount();
        // First visible row is 20 - visible - 6, so the last visible row is 13 and six rows remain
        // after it; with 8 visible rows, rows 6 to 13 show and 14 to 19 are unseen.
        layoutManager.scrollToPositionWithOffset(20 - visible - 6, 0);
        Host.frame();
        listener.onScrolled(list, 0, 0);
        assertEquals(0, loads[0]);

        // One row further, only five rows remain after the last visible one, which is within the
        // threshold.
        layoutManager.scrollToPositionWithOffset(20 - visible - 5, 0);
        Host.frame();
        listener.onScrolled(list, 0, 0);
        // The second scroll at the same item count must not load again, so one load is expected,
        // not two.
        listener.onScrolled(list, 0, 0);
        assertEquals(1, loads[0]);

        // Growing the count to 21 and scrolling to the same distance from the new end re-arms the
        // listener, giving a second load.
        items.add(items.get(0));
        list.getAdapter().notifyDataSetChanged();
        layoutManager.scrollToPositionWithOffset(21 - visible - 5, 0);
        Host.frame();
        listener.onScrolled(list, 0, 0);
        assertEquals(2, loads[0]);
    }

    @Test
    public void ratingPromptWaitsForTheThirdLaunchAndThreeDays() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        // First launch set to three days minus one minute ago (259,200,000 - 60,000 ms), so a
        // fourth launch is still too early.
        RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000 + 60000).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void onlyAFailedProfilePageMeansAMissingProfile() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A 404 on the profile's own page means the profile is missing; a 404 on one of its files
        // does not.
        assertTrue(activity.doesProfileNotExist(new IOException("HTTP error code: 404 for url: https://ask.fm/someone")));
        assertFalse(activity.doesProfileNotExist(new IOException("HTTP error code: 404 for url: https://ask.fm/someone/files/a.jpg")));
    }

    @Test
    public void uploadedPicturesFollowShortPagesToTheLastAndSkipKnownUrls() throws Exception {
        // Six pictures over pages of four (the site's default page size) make two pages, so
        // showing all six means the second page was followed.
        writeProfile(USERNAME, 6, 0);
        DownloadUploadedPicturesActivity activity = openFromDownloadDialog(USERNAME, 2, DownloadUploadedPicturesActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(6, list.getAdapter().getItemCount());

        NetworkFragment networkFragment = NetworkFragment.getInstance(activity.getSupportFragmentManager(), "https://ask.fm/" + USERNAME, NetworkFragment.DownloadType.DOCUMENT);
        networkFragment.onAttach((Context) activity);
        // Fetching the profile page again must add no URLs already listed, so both counts stay at
        // six.
        networkFragment.startDownload();
        Host.awaitDownloads();
        assertEquals(6, activity.urlList.size());
        assertEquals(6, list.getAdapter().getItemCount());
    }

    @Test
    public void saveAllEndsWithPicturesOnlyOrVideosOnly() throws Exception {
        writeProfile(USERNAME, 5, 0);
        DownloadPicturesAndVideosActivity activity = openFromDownloadDialog(USERNAME, 3, DownloadPicturesAndVideosActivity.class);
        assertEquals(activity.getString(R.string.text_view_pics_formatted, 5, 5), ((TextView) activity.findViewById(R.id.textViewPics)).getText().toString());
        assertEquals(activity.getString(R.string.pics_n_vids_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        writeProfile("videos", 0, 5);
        activity = openFromDownloadDialog("videos", 3, DownloadPicturesAndVideosActivity.class);
        assertEquals(activity.getString(R.string.text_view_vids_formatted, 5, 5), ((TextView) activity.findViewById(R.id.textViewVids)).getText().toString());
        // Toasts accumulate across the test, so this second toast is the one for the videos-only
        // run.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(activity.isFinishing());
    }

    /**
     * Puts a file where the app's folder in Pictures belongs, so that nothing can be saved.
     */
    private static void blockSavedFolder() throws IOException {
        // The folder is emptied first because File.delete removes only an empty directory; a plain
        // file of the same name then makes every save into it fail.
        File folder = savedFolder();
        folder.mkdirs();
        for (File file : folder.listFiles())
            file.delete();
        folder.delete();
        folder.createNewFile();
    }

    /**
     * Makes the site list the picture on the profile's page but answer its download with an error.
     */
    private static void unserved(File picture) {
        // A directory under the picture's name is still listed on the profile page, but the site
        // serves only regular files, so its download gets a 404.
        picture.delete();
        picture.mkdir();
    }

    @Test
    public void pickedPicturesAreSavedApartFromThumbnailsAndFailuresAreTold() throws Exception {
        writeProfile("many", 24, 0);
        DownloadUploadedPicturesActivity activity = openFromDownloadDialog("many", 2, DownloadUploadedPicturesActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Row 0 is picked before scrolling so that the download started from the menu concerns it
        // alone.
        JobsTest.tap(list, 0);
        // Scrolling to the end starts more thumbnails, which are still in flight as the download
        // of the chosen picture starts.
        list.scrollBy(0, 100000);
        shadowOf(activity).clickMenuItem(R.id.menu_download);
        Host.awaitDownloads();
        File[] files = savedFolder().listFiles();
        // Only the picked picture is saved, even though thumbnail downloads were still running.
        assertEquals(1, files.length);
        assertEquals(41, ImageIO.read(files[0]).getWidth());

        File profile = writeProfile(USERNAME, 4, 0);
        // Picture 2 of four fails, both as a thumbnail and when saved.
        unserved(new File(profile, "picture02.jpg"));
        activity = openFromDownloadDialog(USERNAME, 2, DownloadUploadedPicturesActivity.class);
        // The failed thumbnail leaves an empty row, so the rows after it keep their pictures.
        assertEquals(View.GONE, activity.findViewById(R.id.item_progress_bar).getVisibility());
        list = activity.findViewById(R.id.recycler_view);
        ImageView row = (ImageView) JobsTest.tap(list, 2);
        assertEquals(43, ((BitmapDrawable) row.getDrawable()).getBitmap().getWidth());
        // Row 1 holds the failed picture; together with row 2, picked above, the save gives one
        // new file and one failure, so the folder holds two files counting the one from the first
        // part.
        JobsTest.tap(list, 1);
        shadowOf(activity).clickMenuItem(R.id.menu_download);
        Host.awaitDownloads();
        assertEquals(2, savedFolder().list().length);
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());

        // From here every save fails, so the next download ends in a third toast, again
        // save_failed.
        blockSavedFolder();
        JobsTest.tap(list, 3);
        shadowOf(activity).clickMenuItem(R.id.menu_download);
        Host.awaitDownloads();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveAllSkipsWhatFailsAndTellsOfIt() throws Exception {
        File profile = writeProfile(USERNAME, 3, 1);
        unserved(new File(profile, "picture02.jpg"));
        DownloadPicturesAndVideosActivity activity = openFromDownloadDialog(USERNAME, 3, DownloadPicturesAndVideosActivity.class);
        // Of three pictures and one video, the unserved picture fails, leaving three saved files.
        assertEquals(3, savedFolder().list().length);
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        writeProfile("blocked", 2, 0);
        blockSavedFolder();
        activity = openFromDownloadDialog("blocked", 3, DownloadPicturesAndVideosActivity.class);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // The profile's second page is gone by the time it is fetched.
        File pages = writeProfile("pages", 5, 0);
        MainActivity main = Host.search("pages");
        // Deleting the profile's files after the search leaves the folder but no items, so the
        // site answers the second page with a 404.
        for (File file : pages.listFiles())
            file.delete();
        choose(downloadDialog(main), 3);
        activity = Robolectric.buildActivity(DownloadPicturesAndVideosActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Host.awaitDownloads();
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savingKeepsEveryEarlierPictureOfTheSameName() throws Exception {
        writeProfile(USERNAME, 0, 0);
        MainActivity main = Host.search(USERNAME);
        DownloadUploadedPicturesActivity picked = Robolectric.buildActivity(DownloadUploadedPicturesActivity.class).setup().get();
        DownloadPicturesAndVideosActivity all = Robolectric.buildActivity(DownloadPicturesAndVideosActivity.class).setup().get();
        File folder = savedFolder();
        folder.mkdirs();
        // Empty files x0 to x9996 already take the first 9997 names.
        for (int n = 0; n < 9997; n++)
            new File(folder, "x" + n + ".jpg").createNewFile();

        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        main.saveImageToExternalStorage(bitmap, "x");
        picked.saveImageToExternalStorage(bitmap, "x");
        all.saveImageToExternalStorage(bitmap, "x");
        // Each of the three screens saved under the next free number, x9997, x9998 and x9999,
        // without writing into any earlier empty file.
        for (int n = 0; n < 10000; n++)
            assertEquals(n >= 9997, new File(folder, "x" + n + ".jpg").length() > 0);
    }

    /**
     * A host screen that records what its downloads deliver.
     */
    public static class Recorder extends FragmentActivity implements DownloadCallback {
        final List<NetworkFragment.Result> results = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();
        /**
         * Counts finishDownloading calls; one is expected for each download, failed ones included.
         */
        int finished;

        @Override
        public void updateFromDownload(NetworkFragment.Result result) {
            results.add(result);
        }

        @Override
        public NetworkInfo getActiveNetworkInfo() {
            return ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        }

        @Override
        public void onProgressUpdate(int progressCode, int percentComplete) {
            progress.add(progressCode);
        }

        @Override
        public void finishDownloading() {
            finished++;
        }

        void download(String path, NetworkFragment.DownloadType type) {
            // A fresh fragment is attached and started per call, so several downloads can run at
            // once from this one screen.
            NetworkFragment networkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), "https://ask.fm/" + path, type);
            networkFragment.onAttach((Context) this);
            networkFragment.startDownload();
        }
    }

    @Test
    public void networkFragmentDeliversEachTypeAndErrors() throws Exception {
        File profile = writeProfile(USERNAME, 1, 1);
        // The picture is replaced by one 1000 px wide so the original and small sizes can be told
        // apart.
        writeJpeg(new File(profile, "picture02.jpg"), 1000, 600);
        Recorder recorder = Robolectric.buildActivity(Recorder.class).setup().get();
        recorder.download(USERNAME, NetworkFragment.DownloadType.DOCUMENT);
        recorder.download(USERNAME + "/files/picture02.jpg", NetworkFragment.DownloadType.IMAGE_ORIGINAL);
        recorder.download(USERNAME + "/files/picture02.jpg", NetworkFragment.DownloadType.IMAGE_SMALL);
        recorder.download(USERNAME + "/files/video1.mp4", NetworkFragment.DownloadType.VIDEO);
        recorder.download(USERNAME + "/files/missing.jpg", NetworkFragment.DownloadType.IMAGE_ORIGINAL);
        Host.awaitDownloads();

        // Results and progress are read by position, so this relies on downloads finishing in the
        // order they were started.
        assertEquals(5, recorder.finished);
        assertEquals("https://ask.fm/" + USERNAME, recorder.results.get(0).getDocument().location());
        assertEquals(USERNAME, recorder.results.get(0).getDocument().title());
        assertEquals(1000, recorder.results.get(1).getBitmap().getWidth());
        // The small download of the same 1000 px picture comes back 250 px wide.
        assertEquals(250, recorder.results.get(2).getBitmap().getWidth());
        File video = recorder.results.get(3).getVideo();
        // A video is written to the app's folder in Pictures under its own name and handed to the
        // media scanner.
        assertEquals(new File(savedFolder(), "video1.mp4"), video);
        assertArrayEquals(videoBytes(1), Files.readAllBytes(video.toPath()));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(video.toString()));

        NetworkFragment.Result failure = recorder.results.get(4);
        // A failure carries an exception whose message ends with the requested URL, and no bitmap.
        assertTrue(failure.getException().getMessage().endsWith(" for url: https://ask.fm/" + USERNAME + "/files/missing.jpg"));
        assertNull(failure.getBitmap());
        assertEquals(DownloadCallback.Progress.CONNECT_SUCCESS, (int) recorder.progress.get(0));
        assertEquals(DownloadCallback.Progress.ERROR, (int) recorder.progress.get(recorder.progress.size() - 1));
    }
}
