/*
 * Looks up an ask.fm profile by username, shows its background and profile pictures, and lets the
 * user save them or open further download screens. A search from the button or the keyboard's
 * search action checks connectivity, then has NetworkFragment fetch the profile page. The parsed
 * page comes back through updateFromDownload, which starts the background download; the arriving
 * background then starts the profile-picture download. The background and profilePicture fields
 * tell which image a bitmap result is, and the download menu is only offered once both are loaded.
 * Runtime permissions are requested at startup, and a denial shows a dialog that ends the process.
 */
package de.ixvanix.askfmloader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.perf.metrics.AppStartTrace;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.jsoup.nodes.Document;

public class MainActivity extends AppCompatActivity implements DownloadCallback {

    /**
     * Static handle to the most recently created instance, assigned in onCreate.
     */
    public static MainActivity THIS;
    /**
     * The request codes are distinct so onRequestPermissionsResult can tell which permission a
     * result belongs to; they fit in the lower 16 bits, the only ones FragmentActivity allows.
     */
    public static final int REQUEST_CODE_WAKE_LOCK = 23473;
    public static final int REQUEST_CODE_ACCESS_NETWORK_STATE = 10610;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 13450;
    private boolean shallWholeSourceCodeBeDownloaded = false;
    public static final int REQUEST_CODE_INTERNET = 34759;
    public static final boolean IS_TESTING = false;

    /**
     * Rewritten by the connectivity checks in onCreate and onClick.
     */
    private boolean isOnline;

    private EditText searchInput;

    private ImageButton searchButton;

    private ImageView imageViewBackground;
    private ImageView imageViewProfile;

    /**
     * The null state of these two fields decides whether an incoming bitmap is the background or
     * the profile picture; both non-null enables the save options.
     */
    private Bitmap background;
    private Bitmap profilePicture;

    /**
     * Page from the latest profile lookup, kept so the profile picture can be located after the
     * background has arrived.
     */
    public Document webDocument;
    /**
     * Set only when a search actually starts, and used as the prefix of saved file names.
     */
    public String username;

    private TextView constantAtView;

    private AdView mAdView;

    /**
     * Static analytics instance, assigned in onCreate.
     */
    public static FirebaseAnalytics FIREBASE_ANALYTICS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the launch timestamp for startup tracing before any framework work in
        // super.onCreate.
        AppStartTrace.setLauncherActivityOnCreateTime("de.ixvanix.askfmloader.MainActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        MainActivity.THIS = this;

        AppRater.app_launched(this);

        FIREBASE_ANALYTICS = FirebaseAnalytics.getInstance(this);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        Fabric.with(this, new Crashlytics());

        // Banner Ad
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Checks permission for Android >= 6.
        checkPermission("android.permission.ACCESS_NETWORK_STATE");
        checkPermission("android.permission.WRITE_EXTERNAL_STORAGE");
        checkPermission("android.permission.INTERNET");
        checkPermission("android.permission.WAKE_LOCK");

        // Checks if the device is connected to the net.
        if (!isOnline()) {
            isOnline = false;

            Toast.makeText(MainActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
        } else
            isOnline = true;

        // Binding members to resources.

        searchInput = findViewById(R.id.searchInput);
        searchButton = findViewById(R.id.searchButton);

        constantAtView = findViewById(R.id.constant_at);

        imageViewBackground = findViewById(R.id.imageViewBackground);
        imageViewProfile = findViewById(R.id.imageViewProfile);

        // getTextSize returns pixels, so the size is applied with COMPLEX_UNIT_PX to give the
        // fixed '@' label exactly the input's text size without scaling it a second time.
        float inputTextSize = searchInput.getTextSize();
        constantAtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, inputTextSize);

        // Positions are only known after layout, so once the first layout pass ends the input is
        // widened to reach the search button's left edge; the listener then removes itself so this
        // runs once.
        searchInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int width = (int) (searchButton.getX() - searchInput.getX());

                searchInput.setWidth(width);

                searchInput.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        imageViewProfile.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout relativeLayoutImages = findViewById(R.id.relativeLayoutImages);

                // Vertical middle of the image area, e.g. a layout at y=200 with height 400 gives
                // 400; setY places the profile image's top edge there, so it sits over the lower
                // half of the background.
                int yCenterImages = (int) relativeLayoutImages.getY() + (relativeLayoutImages.getHeight() / 2);

                imageViewProfile.setY(yCenterImages);

                imageViewProfile.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });


        searchInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's search action runs the same path as tapping the search button,
                // and returning true consumes the event.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    MainActivity.this.onClick(MainActivity.this.searchButton);

                    return true;
                } else
                    return false;
            }
        });

        searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Closes the soft keyboard whenever the input loses focus.
                if (!hasFocus)
                    MainActivity.this.hideKeyboard(v);
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_download: {
                // Saving needs both images of the current profile; before that, a toast asks for a
                // download first.
                if (background != null && profilePicture != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.dialog_download_title).setItems(R.array.dialog_download_options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the index into R.array.dialog_download_options: 0 saves the
                            // profile picture, 1 the background, 2 and 3 open other download
                            // screens.
                            switch (which) {
                                case 0: {
                                    boolean saved = saveImageToExternalStorage(profilePicture, username + "-profile");

                                    Toast.makeText(MainActivity.this, saved ? R.string.profile_pic_saved : R.string.save_failed, Toast.LENGTH_LONG).show();

                                    break;
                                }
                                case 1: {
                                    boolean saved = saveImageToExternalStorage(background, username + "-background");

                                    Toast.makeText(MainActivity.this, saved ? R.string.background_pic_saved : R.string.save_failed, Toast.LENGTH_LONG).show();

                                    break;
                                }
                                case 2: {
                                    Intent intent = new Intent(MainActivity.this, DownloadUploadedPicturesActivity.class);

                                    startActivity(intent);

                                    break;
                                }
                                case 3: {
                                    Intent intent = new Intent(MainActivity.this, DownloadPicturesAndVideosActivity.class);

                                    startActivity(intent);

                                    break;
                                }
                            }
                        }
                    });


                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // This break leads to the superclass call below, while the toast path returns
                    // true directly.
                    break;
                } else
                    Toast.makeText(MainActivity.this, R.string.first_download, Toast.LENGTH_LONG).show();

                return true;
            }
            case R.id.menu_help: {
                Intent intent = new Intent(this, HelpActivity.class);

                startActivity(intent);

                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs for the search button, either tapped or passed in by the keyboard search action. Empty
     * input and a missing connection each stop with a toast before any download starts.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.searchButton: {
                String inputAsString = searchInput.getText().toString();

                // Only the exact empty string is rejected; input of spaces goes on to the lookup.
                if (inputAsString.equals("")) {
                    Toast.makeText(MainActivity.this, R.string.no_search_input, Toast.LENGTH_LONG).show();
                } else {
                    if (!isOnline()) {
                        isOnline = false;

                        Toast.makeText(MainActivity.this, R.string.no_connection, Toast.LENGTH_LONG).show();
                    } else {
                        username = inputAsString;

                        startWebsiteSourceCodeDownloadAndCheckExistenceOfProfile(username);
                    }
                }

                break;
            }
        }
    }

    @Override
    public void updateFromDownload(final NetworkFragment.Result result) {
        if (result.getException() != null) {

            // Only errors judged to mean a missing profile produce a message; other exceptions end
            // silently.
            if (doesProfileNotExist(result.getException())) {
                Toast.makeText(MainActivity.this, R.string.no_profile_for_username, Toast.LENGTH_LONG).show();
            }

        } else {

            if (result.getDocument() != null) {

                // A page arrived, so the keyboard is hidden and the page is kept for the
                // profile-picture lookup that follows the background.
                hideKeyboard(searchInput);

                webDocument = result.getDocument();

                startBackgroundPictureDownload(webDocument);
            } else if (result.getBitmap() != null) {
                Bitmap bitmap = result.getBitmap();

                // The background arrives first, the profile picture second.
                if (background != null && profilePicture == null) {
                    profilePicture = bitmap;
                    imageViewProfile.setImageBitmap(bitmap);

                } else {
                    background = bitmap;
                    imageViewBackground.setImageBitmap(bitmap);
                    // Clearing the profile slot makes the next bitmap result count as the profile
                    // picture.
                    profilePicture = null;

                    startProfilePictureDownload(webDocument);
                }

            }

        }
    }

    /**
     * Progress and completion callbacks of DownloadCallback are left empty here.
     */
    @Override
    public void onProgressUpdate(int progressCode, int percentComplete) {
    }

    @Override
    public void finishDownloading() {
    }

    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return manager.getActiveNetworkInfo();
    }

    /**
     * Requests are made only on API 23 and later, as earlier versions grant permissions at install
     * time. A name outside the four cases is requested with code 0.
     */
    public void checkPermission(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                int requestCode = 0;

                switch (permission) {
                    case "android.permission.INTERNET":
                        requestCode = REQUEST_CODE_INTERNET;
                        break;
                    case "android.permission.WAKE_LOCK":
                        requestCode = REQUEST_CODE_WAKE_LOCK;
                        break;
                    case "android.permission.WRITE_EXTERNAL_STORAGE":
                        requestCode = REQUEST_CODE_WRITE_EXTERNAL_STORAGE;
                        break;
                    case "android.permission.ACCESS_NETWORK_STATE":
                        requestCode = REQUEST_CODE_ACCESS_NETWORK_STATE;
                        break;
                }

                // Each call asks for exactly one permission, so its result holds a single entry.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request delivers empty results.
        if (grantResults.length == 0)
            return;

        // Only the first entry is checked, as each request asked for one permission.
        int grantResult = grantResults[0];

        if (grantResult != PackageManager.PERMISSION_GRANTED) {
            String permission = "";

            switch (requestCode) {
                case REQUEST_CODE_INTERNET: {
                    permission = getText(R.string.permission_internet).toString();

                    break;
                }
                case REQUEST_CODE_ACCESS_NETWORK_STATE: {
                    permission = getText(R.string.permission_access_network_state).toString();

                    break;
                }
                case REQUEST_CODE_WAKE_LOCK: {
                    permission = getText(R.string.permissin_wake_lock).toString();

                    break;
                }
                case REQUEST_CODE_WRITE_EXTERNAL_STORAGE: {
                    permission = getText(R.string.permission_write_external_storage).toString();

                    break;
                }
            }

            buildPermissionNotGrantedDialog(permission);
        }
    }

    /**
     * The message is the dialog text, a space and the permission's display name. The single
     * neutral button ends this app's process.
     */
    public void buildPermissionNotGrantedDialog(String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage(getText(R.string.dialog_permission_message) + " " + permission).setTitle(R.string.dialog_permission_title);
        builder.setNeutralButton(R.string.dialog_permission_neutral, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Process.killProcess(Process.myPid());

                Intent startMain = new Intent(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);

                startActivity(startMain);
            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Returns whether the file was written.
     */
    public boolean saveImageToExternalStorage(Bitmap bitmap, String picName) {
        // Saves into an app-named folder inside the shared Pictures directory; mkdirs creates
        // missing parents.
        String folderPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        String appFolderPath = folderPath + "/" + getText(R.string.app_name);

        File downloadFolder = new File(appFolderPath);
        downloadFolder.mkdirs();


        // Appends a random number from 0 to 9999, e.g. "user-profile" becomes
        // "user-profile427.jpg"; a number whose file exists is drawn again.
        String name = picName;
        picName = picName + new Random().nextInt(10000) + ".jpg";

        File file = new File(downloadFolder, picName);

        while (file.exists()) file = new File(downloadFolder, name + new Random().nextInt(10000) + ".jpg");
        try {

            // JPEG quality 100 is the highest compression quality. Any exception while opening or
            // writing returns false and skips the media scan.
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.flush();
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // Asks the media scanner to index the new file so gallery apps can list it; the callback
        // only logs the path and resulting URI.
        MediaScannerConnection.scanFile(this, new String[]{file.toString()},
                null, new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);

                    }
                });
        // Returns true as soon as the file is written, without waiting for the scan to finish.
        return true;
    }

    /**
     * False when there is no active network or when it exists but is not connected.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();

        return netInfo != null && netInfo.isConnected();
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so any view in this window can be passed.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void startWebsiteSourceCodeDownloadAndCheckExistenceOfProfile(String username) {
        String url = "https://ask.fm/" + username;

        NetworkFragment networkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), url, NetworkFragment.DownloadType.DOCUMENT);
        networkFragment.onAttach((Context) MainActivity.this);
        networkFragment.startDownload();
    }

    public void startBackgroundPictureDownload(Document document) {
        // Expects the style to be exactly "background-image:url(...)". A page without it is not a
        // profile that the app can show.
        String backgroundCssPart = document.body().getElementsByClass("profileBox").attr("style");

        if (!backgroundCssPart.startsWith("background-image:url(")) {
            Toast.makeText(MainActivity.this, R.string.no_profile_for_username, Toast.LENGTH_LONG).show();
            return;
        }

        // Strips the prefix and the last character, so "background-image:url(P)" becomes "P".
        backgroundCssPart = backgroundCssPart.substring("background-image:url(".length(), backgroundCssPart.length() - 1);

        // The bitmap result reaches updateFromDownload, where the empty profile slot marks it as
        // the background.
        NetworkFragment networkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), backgroundCssPart, NetworkFragment.DownloadType.IMAGE_ORIGINAL);
        networkFragment.onAttach((Context) MainActivity.this);
        networkFragment.startDownload();
    }

    public void startProfilePictureDownload(Document document) {
        // The profile picture's style sits on the element following the one with class
        // "profileBox_gradient".
        String profilePictureCssPart = document.body().getElementsByClass("profileBox_gradient").next().attr("style");

        if (!profilePictureCssPart.startsWith("background-image:url(")) {
            Toast.makeText(MainActivity.this, R.string.no_profile_for_username, Toast.LENGTH_LONG).show();
            return;
        }

        // Same stripping as for the background, after which every "thumb_big" in the URL becomes
        // "large".
        profilePictureCssPart = profilePictureCssPart.substring("background-image:url(".length(), profilePictureCssPart.length() - 1);
        profilePictureCssPart = profilePictureCssPart.replace("thumb_big", "large");

        NetworkFragment networkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), profilePictureCssPart, NetworkFragment.DownloadType.IMAGE_ORIGINAL);
        networkFragment.onAttach((Context) MainActivity.this);
        networkFragment.startDownload();
    }

    /**
     * Takes the text after " for url: " in the exception message and strips the site prefix. For a
     * URL ending in "ask.fm/user" the rest is "user", with no slash, so true; for
     * "ask.fm/user/photo" the rest holds a slash, so false.
     */
    public boolean doesProfileNotExist(Exception exception) {
        String pathAfterHost = exception.getMessage().split(" for url: ")[1].substring("https://ask.fm/".length());

        if (!pathAfterHost.contains("/"))
            return true;

        return false;
    }

    @Override
    protected void onResume() {
        // Records resume and start times for the same startup trace begun in onCreate.
        AppStartTrace.setLauncherActivityOnResumeTime("de.ixvanix.askfmloader.MainActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("de.ixvanix.askfmloader.MainActivity");
        super.onStart();
    }
}
