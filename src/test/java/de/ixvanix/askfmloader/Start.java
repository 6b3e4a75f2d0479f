package de.ixvanix.askfmloader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import profilesite.ProfileSite;

/**
 * The start: runs the app in its host, Robolectric, against the profile site's stand-in, searches
 * for the username given as -Dusername and prints what the screen then shows.
 * Run by: mvn test -Dtest=Start -Dusername=sampleuser
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host.runDownloads();
        ProfileSite site = ProfileSite.start();
        try {
            MainActivity activity = Host.search(System.getProperty("username", ""));

            System.out.println("Searched for: @" + ((EditText) activity.findViewById(R.id.searchInput)).getText());
            System.out.println("Toast: " + (ShadowToast.shownToastCount() == 0 ? "none" : ShadowToast.getTextOfLatestToast()));
            System.out.println("Background picture: " + describe(activity.findViewById(R.id.imageViewBackground)));
            System.out.println("Profile picture: " + describe(activity.findViewById(R.id.imageViewProfile)));
        } finally {
            site.stop();
        }
    }

    private static String describe(ImageView imageView) {
        if (!(imageView.getDrawable() instanceof BitmapDrawable))
            return "not shown";
        Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        return "shown, " + bitmap.getWidth() + " x " + bitmap.getHeight() + " px";
    }
}
