package de.ixvanix.askfmloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Displays a RecyclerView which is filling with pictures as the downloads finish.
 * Automatically loads 5 pictures more as the user touches the bottom of the list.
 * When a picture is touched, it gets marked.
 * When the menu bar item is clicked, the original pictures from marked images get downloaded.
 *
 */
public class DownloadUploadedPicturesActivity extends AppCompatActivity implements DownloadCallback {

    /**
     * Set in onCreate; NetworkFragment reaches this activity through it.
     */
    public static DownloadUploadedPicturesActivity THIS; // Used for NetworkFragment.
    private static final int NEW_ELEMENTS_TO_ADD = 5; // Determines how much images are added to the list at once.
    /**
     * Checked only when addDataToList is entered, so one call can still raise
     * pictureDownloadsStarted past this value, e.g. from 6 to 11.
     */
    private static final int MAX_PICTURE_DOWNLOADS = 7; // Determines the maximum number of picture downloads at the same time.

    private Document document;
    private List<Bitmap> bitmapList = new ArrayList<Bitmap>();
    public List<String> urlList = new ArrayList<String>();
    private RecyclerView recyclerView;
    private PicturesAdapter mAdapter;
    private ProgressBar progressBar;
    /**
     * Thumbnail downloads in flight; it rises when a download starts and falls when its result
     * arrives.
     */
    private int pictureDownloadsStarted = 0;
    /**
     * Positions are adapter positions used directly as indexes into urlList.
     */
    private List<Integer> chosenPictures = new ArrayList<Integer>(); // Saves the selected elements in terms of the position inside the urlList.
    /**
     * Chosen pictures in flight; when the last of them is in, a toast tells how they went.
     */
    private int startedUserDownloads = 0; // Counts № of downloads that were started by the user.
    /**
     * Chosen pictures that failed to download or to save since the last toast.
     */
    private int failedUserDownloads = 0;
    private AdView mAdView; // Banner Ad

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The timing is recorded before super.onCreate, the same way as in onStart and onResume.
        AppStartTrace.setLauncherActivityOnCreateTime("de.ixvanix.askfmloader.DownloadUploadedPicturesActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_uploaded_pictures);
        mAdView = findViewById(R.id.adView2);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Reference is necessary for critical operations to be aware of the callback triggering class as soon as possible. In this case, when an error occurs.
        THIS = DownloadUploadedPicturesActivity.this;
        // Copies the source code of the ask.fm profile in order to get all picture urls.
        this.document = MainActivity.THIS.webDocument.clone();
        // Gets all the picture urls and adds them into the list.
        this.urlList = getPicturesURLs(this.document);
        // Attaches the recycler view to the xml and the images.
        this.recyclerView = findViewById(R.id.recycler_view);
        this.progressBar = findViewById(R.id.item_progress_bar); // Progress Bar, which shows when we attempt to get more pictures.
        this.mAdapter = new PicturesAdapter(bitmapList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(mAdapter);

        // The first batch is requested before the scroll listener is attached, so the list has
        // items to scroll.
        addDataToList();

        // Handles the click events from recycler view items.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        if (!chosenPictures.contains(position)) {
                            chosenPictures.add(position);
                            // Light grey marks a selected row; white marks an unselected one.
                            view.setBackgroundColor(0xffd3d3d3);
                        } else { // If the position is already selected, unselect it.
                            // Boxing makes List.remove(Object) drop the value; a plain int would
                            // remove the element at that index instead.
                            chosenPictures.remove(new Integer(position));
                            view.setBackgroundColor(Color.WHITE);
                        }
                    }

                    @Override
                    public void onLongItemClick(View view, int position) {
                    }
                })
        );

        this.recyclerView.addOnScrollListener(new EndlessRecyclerOnScrollListener() {
            @Override
            public void onLoadMore() {
                // Gets called as the scrolling hits the bottom of the list view.
                // Downloads more elements.
                addDataToList();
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
        if (item.getItemId() == R.id.menu_download) {
            // With nothing selected, the event is consumed and no download starts.
            if (chosenPictures.size() == 0) {
                // If the user didn't choose any pictures, display this message:
                Toast.makeText(this, R.string.first_chose, Toast.LENGTH_LONG).show();
                return true;
            } else {
                // For each chosen picture, download the original version in full quality.
                for (Integer pos : chosenPictures) {
                    // The positions are corresponding from the method call with the array list where the urls are stored in.
                    String pictureURL = urlList.get(pos); // Gets the Image URL from the specified position.
                    NetworkFragment networkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), pictureURL, NetworkFragment.DownloadType.IMAGE_ORIGINAL);
                    networkFragment.onAttach((Context) this); // onAttach is being called to sync the DownloadCallback-Object between the 2 classes.
                    networkFragment.startDownload();
                    // Each start raises the counter; updateFromDownload lowers it once per saved
                    // bitmap and shows the toast at zero.
                    startedUserDownloads++;
                }
                // Cleared once every download has started, so the next tap begins a new selection.
                chosenPictures.clear();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // Adds 5 more elements to the view list.
    public void addDataToList() {
        // If too many pictures are already being downloaded, leave this method.
        if (pictureDownloadsStarted >= MAX_PICTURE_DOWNLOADS) {
            return;
        }

        // URLs whose thumbnail download has not started yet. bitmapList grows only when a download
        // finishes, so the downloads still in flight are taken off too.
        int diff = urlList.size() - bitmapList.size() - pictureDownloadsStarted;
        // Checks whether the url list is larger than the bitmap list, which means that there are new pictures.
        if (diff != 0) {
            progressBar.setVisibility(View.VISIBLE);
            int bitmapListSize = bitmapList.size() + pictureDownloadsStarted; // Don't change this in the loop by using "bitmapList.size()"!
            int bitmapListSizeEnd = bitmapListSize + NEW_ELEMENTS_TO_ADD;
            // If there are less elements left to download than NEW_ELEMENTS_TO_ADD.
            if (urlList.size() < bitmapListSizeEnd) {
                // Clamps the batch to the URLs left, e.g. 8 URLs with 5 bitmaps gives an end of 8,
                // not 10, so 3 downloads start.
                bitmapListSizeEnd = urlList.size();
            }
            for (int i = bitmapListSize; i < bitmapListSizeEnd; i++) {
                String pictureURL = urlList.get(i); // Gets the Image URL from the specified position.
                NetworkFragment networkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), pictureURL, NetworkFragment.DownloadType.IMAGE_SMALL);
                networkFragment.onAttach((Context) this); // onAttach is being called to sync the DownloadCallback-Object between the 2 classes.
                networkFragment.startDownload();
                pictureDownloadsStarted++;
            }
        } else {
            // Checks whether there are more elements to be downloaded from ask.fm.
            // If yes, download new source code file from ask.fm.
            if (!hasDownloadedWholeSourceCode(document)) {
                progressBar.setVisibility(View.VISIBLE);
                // Download more bitmaps
                String fileURL = "https://ask.fm" + document.body().getElementsByClass("item-page-next").first().attr("href");
                NetworkFragment networkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), fileURL, NetworkFragment.DownloadType.DOCUMENT);
                networkFragment.onAttach((Context) this); // onAttach is being called to sync the DownloadCallback-Object between the 2 classes.
                networkFragment.startDownload();
            }
        }
    }

    @Override
    public void updateFromDownload(NetworkFragment.Result result) {
        if (result.getException() != null && result.getType() == NetworkFragment.DownloadType.DOCUMENT) {
            // Errors of pages are ignored.
        } else if (result.getType() != NetworkFragment.DownloadType.DOCUMENT) {
            // A picture; its bitmap is null when the download failed. The download type tells
            // whether it is saved or shown.
            Bitmap bitmap = result.getBitmap();

            // Checks whether it is a bitmap that should be saved permanently or just for displaying as a thumbnail.
            if (result.getType() == NetworkFragment.DownloadType.IMAGE_ORIGINAL) { // A bitmap that's getting downloaded from the User.
                if (bitmap == null || !this.saveImageToExternalStorage(bitmap, MainActivity.THIS.username)) failedUserDownloads++; // Saves the bitmap.
                startedUserDownloads--;
                if (startedUserDownloads == 0) {
                    Toast.makeText(this, failedUserDownloads == 0 ? R.string.pics_saved : R.string.save_failed, Toast.LENGTH_LONG).show();
                    failedUserDownloads = 0;
                }
            } else { // Bitmap is a thumbnail. A failed one leaves an empty row, so each row keeps its position in urlList.
                this.bitmapList.add(bitmap);
                // The whole list is refreshed for each new thumbnail.
                mAdapter.notifyDataSetChanged();
                pictureDownloadsStarted--;
                // The progress bar is hidden only once every started thumbnail download has
                // delivered.
                if (pictureDownloadsStarted == 0) {
                    this.progressBar.setVisibility(View.GONE);
                }
            }
        } else if (result.getDocument() != null) { // We got a new HTML source code from ask.fm, let's grep off the urls!
            Document document = result.getDocument(); // Gets the Jsoup document from the result class.
            // Replaced so that the next-page link is always read from the newest page.
            this.document = document; // Saves the new document for later use.
            ArrayList<String> urlListNew = getPicturesURLs(document);
            for (String url : urlListNew) {
                // Skips URLs already stored and only appends, so the existing positions in urlList
                // stay the same.
                if (!this.urlList.contains(url)) {this.urlList.add(url);} // Adds the new URLs to the URL list.
            }

            // If there are not enough elements available for downloading, load the new source code from ask.fm.
            int diff = urlList.size() - bitmapList.size() - pictureDownloadsStarted;

            // With at least NEW_ELEMENTS_TO_ADD URLs waiting, exactly that many downloads start,
            // e.g. 12 waiting starts 5. The download cap is not checked here.
            if (!(diff < NEW_ELEMENTS_TO_ADD)) { // If there are enough elements available, start downloading the bitmaps.
                // Loads new elements into the view list.
                int bitmapListSize = bitmapList.size() + pictureDownloadsStarted; // Don't change this in the loop by using "bitmapList.size()"!
                int bitmapListSizeEnd = bitmapListSize + NEW_ELEMENTS_TO_ADD;
                for (int i = bitmapListSize; i < bitmapListSizeEnd; i++) {
                    String pictureURL = urlList.get(i); // Gets the Image URL from the specified position.
                    NetworkFragment networkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), pictureURL, NetworkFragment.DownloadType.IMAGE_SMALL);
                    networkFragment.onAttach((Context) DownloadUploadedPicturesActivity.this); // onAttach is being called to sync the DownloadCallback-Object between the 2 classes.
                    networkFragment.startDownload();
                    pictureDownloadsStarted++;
                }
            } else { // Not enough elements available, reload document.
                // On the last page, whatever is left is loaded, even if it is fewer than
                // NEW_ELEMENTS_TO_ADD.
                if (hasDownloadedWholeSourceCode(document)) {
                    if (diff > 0) {
                        int bitmapListSize = bitmapList.size() + pictureDownloadsStarted; // Don't change this in the loop by using "bitmapList.size()"!
                        int bitmapListSizeEnd = bitmapListSize + diff;
                        for (int i = bitmapListSize; i < bitmapListSizeEnd; i++) {
                            String pictureURL = urlList.get(i); // Gets the Image URL from the specified position.
                            NetworkFragment networkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), pictureURL, NetworkFragment.DownloadType.IMAGE_SMALL);
                            networkFragment.onAttach((Context) DownloadUploadedPicturesActivity.this); // onAttach is being called to sync the DownloadCallback-Object between the 2 classes.
                            networkFragment.startDownload();
                            pictureDownloadsStarted++;
                        }
                    } else {
                        // Nothing is left on the profile, so loading stops.
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    // If a page gives fewer than NEW_ELEMENTS_TO_ADD new URLs, the next page is
                    // fetched, and this repeats until enough URLs are waiting or the last page is
                    // reached.
                    String fileURL = "https://ask.fm" + document.body().getElementsByClass("item-page-next").first().attr("href");
                    NetworkFragment networkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), fileURL, NetworkFragment.DownloadType.DOCUMENT);
                    networkFragment.onAttach((Context) this); // onAttach is being called to sync the DownloadCallback-Object between the 2 classes.
                    networkFragment.startDownload();
                }
            }
        }
    }

    // Some methods are not needed in this specific class.
    @Override
    public void finishDownloading() {
    }

    // Some methods are not needed in this specific class.
    @Override
    public void onProgressUpdate(int progressCode, int percentComplete) {
    }

    // Gets the currently active network connection.
    @Override
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Returns the data-url of every ImageOpen element in document order. Duplicates are kept; with
     * no matches the list is empty.
     */
    public ArrayList<String> getPicturesURLs(Document document) {
        Element body = document.body(); // Gets the body from the document.
        Elements images = body.getElementsByAttributeValue("data-action", "ImageOpen"); // Gets all the elements from the body, that have a given attribute value.
        // Adds the URL values of these elements in a separate array list, which will store all the URLs.
        ArrayList<String> linkURLs = new ArrayList<String>();
        for (Element image : images) {
            String url = image.attr("data-url");
            linkURLs.add(url);
        }
        return linkURLs;
    }

    /*
     * Gets the number of pictures.
     */

    public int getPicturesNumber(Document document) {
        // Uses the same selector as getPicturesURLs, so it equals that list's size.
        return document.body().getElementsByAttributeValue("data-action", "ImageOpen").size();
    }

    /*
     * Videos
     */

    public ArrayList<String> getVideoURLs(Document document) {
        Element body = document.body(); // Gets the body from the document.
        Elements videos = body.getElementsByTag("video"); // Gets all the "video" elements from the body.
        // Adds the source values of the "video" elements in a separate array list, which will store all the URLs.
        ArrayList<String> linkURLs = new ArrayList<String>();
        for (Element image : videos) {
            String url = image.attr("src");
            linkURLs.add(url);
        }
        return linkURLs;
    }

    public int getVideosNumber(Document document) {
        Element body = document.body(); // Gets the body from the document.
        Elements videos = body.getElementsByTag("video");
        return videos.size();
    }

    /*
      *
     * GIFs
     */

    public ArrayList<String> getGIFURLs(Document document) {
        Element body = document.body(); // Gets the body from the document.
        // Selects any element whose data-src ends in ".gif".
        Elements images = body.getElementsByAttributeValueEnding("data-src", ".gif"); // Gets all the elements from the body whose "data-src" value ends with ".gif".
        // Adds the URL values of these elements in a separate array list, which will store all the URLs.
        ArrayList<String> GIFURLs = new ArrayList<String>();
        for (Element image : images) {
            String url = image.attr("data-src"); // Attribute for the URL is called "data-src".
            GIFURLs.add(url);
        }
        return GIFURLs;
    }

    public int getGIFsNumber(Document document) {
        return document.body().getElementsByAttributeValueEnding("data-src", ".gif").size();
    }


    /**
     * A page without an item-page-next element is the last one. Callers check this before they
     * read that element's href.
     */
    public boolean hasDownloadedWholeSourceCode(Document document) {
        return document.body().getElementsByClass("item-page-next").size() == 0;
    }

    /**
     * Saves into the public Pictures directory, in a folder named after the app. Returns whether
     * the file was written.
     */
    public boolean saveImageToExternalStorage(Bitmap bitmap, String username) {
        // Creates a file which should store the picture.
        String storePath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString()
                + "/" + this.getText(R.string.app_name);
        File storageDir = new File(storePath);
        // Creates a directory when it does not exist yet.
        storageDir.mkdirs();
        // Generates a random file name.
        String fileName = username + new Random().nextInt(10000) + ".jpg";
        File imageFile = new File(storageDir, fileName);

        // If the file name does exist, generate another one, so that no earlier file is replaced.
        while (imageFile.exists()) {
            imageFile = new File(storageDir, username + new Random().nextInt(10000) + ".jpg");
        }

        // Saves the high quality bitmap.
        try {
            FileOutputStream out = new FileOutputStream(imageFile);
            // Quality 100 is the highest JPEG setting. On a failure the scan below is skipped.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        // Refreshes the Gallery.
        MediaScannerConnection.scanFile(this, new String[]{imageFile.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
        return true;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("de.ixvanix.askfmloader.DownloadUploadedPicturesActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("de.ixvanix.askfmloader.DownloadUploadedPicturesActivity");
        super.onStart();
    }
}
