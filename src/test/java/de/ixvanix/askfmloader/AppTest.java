package de.ixvanix.askfmloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import profilesite.ProfileSite;

/**
 * Runs each test against the profile site's stand-in, serving profiles that the test writes. One
 * site serves all tests, as the HTTP client keeps its connections to the site alive between them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String USERNAME = "tester";

    private static File profiles;

    @Before
    public void startSite() throws Exception {
        Host.runDownloads();
        if (profiles == null) {
            profiles = Files.createTempDirectory("profiles").toFile();
            ProfileSite.start(profiles);
        }
        for (File profile : profiles.listFiles()) {
            for (File file : profile.listFiles())
                file.delete();
            profile.delete();
        }
    }

    /**
     * Writes a profile with its background (300 x 100) and profile picture (90 x 80), then the
     * given number of pictures (picture N is 40 + N pixels wide) and videos.
     */
    File writeProfile(String username, int pictures, int videos) throws IOException {
        File folder = new File(profiles, username);
        folder.mkdir();
        writeJpeg(new File(folder, "background.jpg"), 300, 100);
        writeJpeg(new File(folder, "profile.jpg"), 90, 80);
        for (int i = 1; i <= pictures; i++)
            writeJpeg(new File(folder, String.format("picture%02d.jpg", i)), 40 + i, 30);
        for (int i = 1; i <= videos; i++)
            Files.write(new File(folder, "video" + i + ".mp4").toPath(), videoBytes(i));
        return folder;
    }

    static byte[] videoBytes(int number) {
        return ("video number " + number).getBytes(StandardCharsets.US_ASCII);
    }

    static void writeJpeg(File file, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(Color.ORANGE);
        graphics.fillRect(0, 0, width, height);
        ImageIO.write(image, "jpg", file);
    }

    static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /**
     * The app's folder in Pictures, where it saves what it downloads.
     */
    static File savedFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }

    static Dialog latestDialog() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        return dialogs.get(dialogs.size() - 1);
    }

    /**
     * Opens the Download menu's dialog and returns its items.
     */
    static AlertDialog downloadDialog(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_download);
        return (AlertDialog) latestDialog();
    }

    static void choose(AlertDialog dialog, int option) {
        ListView items = dialog.getListView();
        items.performItemClick(items.getChildAt(option), option, option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Loads the profile and opens the screen that the Download dialog's option starts.
     */
    static <T extends Activity> T openFromDownloadDialog(String username, int option, Class<T> screen) throws Exception {
        MainActivity main = Host.search(username);
        choose(downloadDialog(main), option);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        Host.awaitDownloads();
        return activity;
    }
}
