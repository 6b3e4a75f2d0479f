/*
 * Drives the app end to end under Robolectric, one test per user job. Each test goes from the main
 * screen through the profile search, the Download dialog and the screens it opens, down to the
 * files saved in the app's Pictures folder. Each test first writes the profile it needs with
 * writeProfile, since the base class empties the profiles before every test. Host.awaitDownloads
 * follows each action that starts downloads, so the assertions see finished results, toasts and
 * saved files. The helpers read the bitmap an ImageView shows, tap list rows with real touch
 * events and click dialog text.
 */
package de.ixvanix.askfmloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/**
 * One test a job of ../shared/JOBS.md, each started from the app's main screen.
 */
public class JobsTest extends AppTest {

    /**
     * Null when the view has no drawable yet, e.g. after a failed search; any drawable other than
     * a BitmapDrawable would throw ClassCastException.
     */
    private static Bitmap shown(MainActivity activity, int imageViewId) {
        ImageView imageView = activity.findViewById(imageViewId);
        return imageView.getDrawable() == null ? null : ((BitmapDrawable) imageView.getDrawable()).getBitmap();
    }

    @Test
    public void openTheApp() {
        // setup runs create, start and resume, so the launch count, the permission request and the
        // network check all happen here.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("@", ((TextView) activity.findViewById(R.id.constant_at)).getText().toString());
        assertEquals(EditorInfo.IME_ACTION_SEARCH, ((EditText) activity.findViewById(R.id.searchInput)).getImeOptions());
        assertNotNull(activity.findViewById(R.id.searchButton));
        assertNotNull(activity.findViewById(R.id.relativeLayoutImages));
        assertTrue(activity.findViewById(R.id.adView) instanceof AdView);
        // One launch so far: each start of the main screen adds one to the apprater launch_count.
        assertEquals(1, activity.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{"android.permission.WAKE_LOCK"}, request.requestedPermissions);
        assertEquals(MainActivity.REQUEST_CODE_WAKE_LOCK, request.requestCode);
        assertEquals(0, ShadowToast.shownToastCount());

        // The second launch differs only by having no active network, which must produce the
        // no-connection toast.
        goOffline();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadAProfile() throws Exception {
        writeProfile(USERNAME, 1, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText searchInput = activity.findViewById(R.id.searchInput);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so the test can check that the search hides it.
        keyboard.showSoftInput(searchInput, 0);
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        searchInput.setText(USERNAME);
        // The keyboard's search action must start the search just as the search button does.
        searchInput.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.awaitDownloads();

        // The background is 300 wide and the profile picture 90 x 80, as writeProfile drew them,
        // so neither was scaled.
        assertEquals(300, shown(activity, R.id.imageViewBackground).getWidth());
        assertEquals(90, shown(activity, R.id.imageViewProfile).getWidth());
        assertEquals(80, shown(activity, R.id.imageViewProfile).getHeight());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void loadAProfileWithNoUsernameOfflineOrUnknown() throws Exception {
        writeProfile(USERNAME, 1, 0);
        // An empty username only toasts; nothing is loaded and username stays null.
        MainActivity activity = Host.search("");
        assertEquals(activity.getString(R.string.no_search_input), ShadowToast.getTextOfLatestToast());
        assertNull(activity.username);

        activity = Host.search("nobody");
        assertEquals(activity.getString(R.string.no_profile_for_username), ShadowToast.getTextOfLatestToast());
        assertNull(shown(activity, R.id.imageViewBackground));

        // Each pass rewrites the profile, which restores the file deleted in the pass before, then
        // deletes one picture: a profile missing either picture counts as unknown.
        for (String part : new String[]{"background.jpg", "profile.jpg"}) {
            new File(writeProfile(USERNAME, 1, 0), part).delete();
            activity = Host.search(USERNAME);
            assertEquals(activity.getString(R.string.no_profile_for_username), ShadowToast.getTextOfLatestToast());
        }

        // The profile exists, so the toast can only come from the missing network.
        goOffline();
        activity = Host.search(USERNAME);
        assertEquals(activity.getString(R.string.no_connection), ShadowToast.getTextOfLatestToast());
        assertNull(shown(activity, R.id.imageViewBackground));
    }

    @Test
    public void downloadMenu() throws Exception {
        writeProfile(USERNAME, 1, 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before any profile is loaded, the menu only toasts and opens no dialog.
        shadowOf(activity).clickMenuItem(R.id.menu_download);
        assertEquals(activity.getString(R.string.first_download), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        activity = Host.search(USERNAME);
        AlertDialog dialog = downloadDialog(activity);
        assertTrue(dialog.isShowing());
        String[] options = activity.getResources().getStringArray(R.array.dialog_download_options);
        // The tests below use these four options by index: 0 profile picture, 1 background, 2 pick
        // uploaded pictures, 3 save all pictures and videos.
        assertEquals(4, options.length);
        for (int i = 0; i < options.length; i++)
            assertEquals(options[i], dialog.getListView().getAdapter().getItem(i).toString());
    }

    /**
     * Loads a profile and chooses the dialog's option, then checks that exactly one file in the
     * app's folder matches the name pattern, that it is a JPEG of the given size, that the media
     * scanner was told of it, and the toast.
     */
    private void assertOptionSavesJpeg(int option, String namePattern, int width, int height, int toast) throws Exception {
        writeProfile(USERNAME, 1, 0);
        MainActivity activity = Host.search(USERNAME);
        choose(downloadDialog(activity), option);

        // Only files matching the pattern count, e.g. tester-profile7.jpg, with a suffix of one to
        // four digits.
        File[] files = savedFolder().listFiles((folder, name) -> name.matches(namePattern));
        assertEquals(1, files.length);
        BufferedImage image = ImageIO.read(files[0]);
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
        // ShadowMediaScannerConnection records each path passed to scanFile.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].toString()));
        assertEquals(activity.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveTheProfilePicture() throws Exception {
        // Expects the profile picture unscaled, at the 90 x 80 that writeProfile wrote.
        assertOptionSavesJpeg(0, USERNAME + "-profile[0-9]{1,4}\\.jpg", 90, 80, R.string.profile_pic_saved);
    }

    @Test
    public void saveTheBackgroundPicture() throws Exception {
        assertOptionSavesJpeg(1, USERNAME + "-background[0-9]{1,4}\\.jpg", 300, 100, R.string.background_pic_saved);
    }

    /**
     * Taps the row of the list at the given position, as a finger would.
     */
    static View tap(RecyclerView list, int position) {
        // findViewByPosition returns null for rows that are not laid out, so the position must be
        // on screen.
        View row = list.getLayoutManager().findViewByPosition(position);
        // The row's centre in the list's coordinates, where findChildViewUnder will find it.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same point 10 ms apart is a single tap to a GestureDetector, far
        // below the long-press delay.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, x, y, 0));
        return row;
    }

    private static int color(View row) {
        // Works only when the row's background is a ColorDrawable; anything else throws
        // ClassCastException.
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    @Test
    public void pickUploadedPictures() throws Exception {
        // Sixteen pictures and one video, so a full list has exactly 16 rows; the video is not a
        // row.
        writeProfile(USERNAME, 16, 1);
        DownloadUploadedPicturesActivity activity = openFromDownloadDialog(USERNAME, 2, DownloadUploadedPicturesActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Not all rows need to exist yet: at least five right away, and the rest after scrolling
        // to the end and waiting again.
        assertTrue(list.getAdapter().getItemCount() >= 5);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        Host.awaitDownloads();
        assertEquals(16, list.getAdapter().getItemCount());
        list.scrollToPosition(0);
        Host.awaitDownloads();
        ImageView firstRow = (ImageView) list.getLayoutManager().findViewByPosition(0);
        // Row 0 holds picture01, which writeProfile made 40 + 1 = 41 pixels wide.
        assertEquals(41, ((BitmapDrawable) firstRow.getDrawable()).getBitmap().getWidth());

        View row = tap(list, 1);
        // A first tap marks the row light grey (0xffd3d3d3), a second tap on it restores white,
        // and an untapped row stays white.
        assertEquals(0xffd3d3d3, color(row));
        assertEquals(Color.WHITE, color(tap(list, 1)));
        assertEquals(Color.WHITE, color(list.getLayoutManager().findViewByPosition(0)));
    }

    @Test
    public void savePickedPictures() throws Exception {
        writeProfile(USERNAME, 4, 0);
        DownloadUploadedPicturesActivity activity = openFromDownloadDialog(USERNAME, 2, DownloadUploadedPicturesActivity.class);
        // With nothing picked, the menu only toasts first_chose.
        shadowOf(activity).clickMenuItem(R.id.menu_download);
        assertEquals(activity.getString(R.string.first_chose), ShadowToast.getTextOfLatestToast());

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Rows 0 and 2 are picture01 and picture03, which are 41 and 43 pixels wide.
        tap(list, 0);
        tap(list, 2);
        shadowOf(activity).clickMenuItem(R.id.menu_download);
        Host.awaitDownloads();

        File[] files = savedFolder().listFiles();
        assertEquals(2, files.length);
        List<Integer> widths = new ArrayList<>();
        for (File file : files) {
            assertTrue(file.getName().matches(USERNAME + "[0-9]{1,4}\\.jpg"));
            widths.add(ImageIO.read(file).getWidth());
        }
        // Sorted because listFiles returns names in no set order.
        Collections.sort(widths);
        assertEquals(Arrays.asList(41, 43), widths);
        assertEquals(activity.getString(R.string.pics_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveAllPicturesAndVideos() throws Exception {
        // Three pictures and two videos; each video's bytes are its number in text, so a match
        // proves the right file was saved under its own name.
        writeProfile(USERNAME, 3, 2);
        DownloadPicturesAndVideosActivity activity = openFromDownloadDialog(USERNAME, 3, DownloadPicturesAndVideosActivity.class);

        File folder = savedFolder();
        assertEquals(3, folder.listFiles((dir, name) -> name.matches(USERNAME + "[0-9]{1,4}\\.jpg")).length);
        for (int i = 1; i <= 2; i++)
            assertArrayEquals(videoBytes(i), Files.readAllBytes(new File(folder, "video" + i + ".mp4").toPath()));
        // Each counter text is formatted with its count twice, 3 for pictures and 2 for videos.
        assertEquals(activity.getString(R.string.text_view_pics_formatted, 3, 3), ((TextView) activity.findViewById(R.id.textViewPics)).getText().toString());
        assertEquals(activity.getString(R.string.text_view_vids_formatted, 2, 2), ((TextView) activity.findViewById(R.id.textViewVids)).getText().toString());
        assertEquals(activity.getString(R.string.pics_n_vids_saved), ShadowToast.getTextOfLatestToast());
        // Only the final toast may appear during the whole save.
        assertEquals(1, ShadowToast.shownToastCount());
        // The screen closes itself once everything is saved.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void saveAllOfAProfileWithNoPicturesOrVideos() throws Exception {
        writeProfile(USERNAME, 0, 0);
        DownloadPicturesAndVideosActivity activity = openFromDownloadDialog(USERNAME, 3, DownloadPicturesAndVideosActivity.class);

        // With nothing to save, the screen toasts and closes.
        assertEquals(activity.getString(R.string.no_pics_or_vids), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void help() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_help);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());

        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        ViewGroup content = help.findViewById(android.R.id.content);
        // The help text sits in the first child of the first view in the content frame.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(help.getString(R.string.help_text), text.getText().toString());
    }

    /**
     * Clicks the view in the dialog that shows the given text.
     */
    private static void clickText(Dialog dialog, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText matches contained text case-insensitively, and get(0) throws if
        // nothing in the dialog shows the text.
        dialog.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        views.get(0).performClick();
    }

    @Test
    public void ratingPrompt() {
        Context app = RuntimeEnvironment.getApplication();
        // launch_count is 2 and the first launch was three days back, so the next start shows the
        // prompt.
        app.getSharedPreferences("apprater", 0).edit().putLong("launch_count", 2)
                .putLong("date_firstlaunch", System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000).commit();
        String title = app.getString(R.string.app_name);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = latestDialog();
        // Rate opens a view intent for the app's store page and closes the dialog.
        clickText(dialog, app.getString(R.string.rate_app_dialog_rate, title));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=de.ixvanix.askfmloader", store.getDataString());
        assertFalse(dialog.isShowing());

        Robolectric.buildActivity(MainActivity.class).setup();
        dialog = latestDialog();
        // Remind later closes the dialog, and the prompt returns on the next start.
        clickText(dialog, app.getString(R.string.rate_app_dialog_reminder));
        assertFalse(dialog.isShowing());

        Robolectric.buildActivity(MainActivity.class).setup();
        dialog = latestDialog();
        clickText(dialog, app.getString(R.string.rate_app_dialog_no));
        assertFalse(dialog.isShowing());
        // Three prompts so far, one for each start.
        assertEquals(3, ShadowDialog.getShownDialogs().size());

        // After No, this start shows no prompt; four starts raise launch_count from 2 only to 5,
        // so one of them was not counted.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(3, ShadowDialog.getShownDialogs().size());
        assertEquals(5, app.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
    }

    @Test
    public void permissionRefused() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Simulates the user refusing the storage permission.
        activity.onRequestPermissionsResult(MainActivity.REQUEST_CODE_WRITE_EXTERNAL_STORAGE,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[]{PackageManager.PERMISSION_DENIED});

        AlertDialog dialog = (AlertDialog) latestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().endsWith(activity.getString(R.string.permission_write_external_storage)));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs what the button click posted to the main thread before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        // Refusing ends with the process killed and the home screen started.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
