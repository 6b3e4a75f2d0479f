/*
 * Takes a copy of the profile page that MainActivity parsed and follows its "item-page-next" links
 * one page at a time. Each page adds its picture URLs (data-url of elements whose data-action is
 * ImageOpen) and video src URLs to two lists. Once the last page is in, it runs two download
 * chains side by side, one for pictures and one for videos. Each chain keeps a single download in
 * flight and starts the next one from updateFromDownload. The COUNTER_ and FINISHED_ fields shared
 * across these callbacks decide when both chains are done. The last chain to finish shows a result
 * toast and an interstitial ad, and closing the ad finishes the activity.
 */
package de.ixvanix.askfmloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Random;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DownloadPicturesAndVideosActivity extends AppCompatActivity implements DownloadCallback {

    /**
     * Set in onCreate; used as the context for the media scanner and by the ad listener to finish
     * this activity.
     */
    public static DownloadPicturesAndVideosActivity THIS;
    private Document document;
    /**
     * Number of downloads started in each chain. Before each start it is also the index of the
     * next URL in pictures or videos.
     */
    private int COUNTER_PICS = 0, COUNTER_VIDS = 0;
    /**
     * Count results, failed ones too: a chain has ended only once its last result is in.
     */
    private int FINISHED_PICS = 0, FINISHED_VIDS = 0;
    /**
     * Pages, pictures and videos that failed to download or to save.
     */
    private int FAILURES = 0;
    /**
     * Set only once the last page has been read. Until then they stay 0.
     */
    private int TOTAL_PICS, TOTAL_VIDS;
    private InterstitialAd interstitialAd;
    private ArrayList<String> pictures, videos;
    private TextView textViewPics, textViewVids;

    /**
     * MainActivity.THIS must already hold a parsed webDocument, because it is cloned right away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppStartTrace.setLauncherActivityOnCreateTime("de.ixvanix.askfmloader.DownloadPicturesAndVideosActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_pictures_and_videos);

        document = MainActivity.THIS.webDocument.clone();

        // The first page's URLs seed the lists; each later page appends to them in
        // updateFromDownload.
        pictures = getPicturesURLs(document);
        videos = getVideoURLs(document);

        textViewPics = findViewById(R.id.textViewPics);
        textViewVids = findViewById(R.id.textViewVids);

        THIS = DownloadPicturesAndVideosActivity.this;

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        // Closing the ad requests another ad and finishes the activity, so the ad shown at the end
        // is what closes this screen.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
                THIS.finish();
            }
        });

        // If the page links to a next page, only that page is fetched now, and media downloads
        // wait until the last page arrives. The href is joined after the site root, so it is
        // treated as a path.
        if (!hasDownloadedWholeSourceCode(document))
        {
            String link = "https://ask.fm" + document.body().getElementsByClass("item-page-next").first().attr("href");
            NetworkFragment networkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), link, NetworkFragment.DownloadType.DOCUMENT);
            networkFragment.onAttach((Context) DownloadPicturesAndVideosActivity.this);
            networkFragment.startDownload();
        }
        else
        {
            // Starts each chain at index 0 and then bumps its counter, so the counter points at
            // the next URL.
            if (pictures.size() > 0)
            {
                String url_picture = pictures.get(0);
                NetworkFragment networkFragmentPics = NetworkFragment.getInstance(getSupportFragmentManager(), url_picture, NetworkFragment.DownloadType.IMAGE_ORIGINAL);
                networkFragmentPics.onAttach((Context) DownloadPicturesAndVideosActivity.this);
                networkFragmentPics.startDownload();
                COUNTER_PICS++;
            }
            if (videos.size() > 0)
            {
                String url_vid = videos.get(0);
                NetworkFragment networkFragmentVids = NetworkFragment.getInstance(getSupportFragmentManager(), url_vid, NetworkFragment.DownloadType.VIDEO);
                networkFragmentVids.onAttach((Context) DownloadPicturesAndVideosActivity.this);
                networkFragmentVids.startDownload();
                COUNTER_VIDS++;
            }
            if (pictures.size() == 0 && videos.size() == 0)
            {
                Toast.makeText(DownloadPicturesAndVideosActivity.this, R.string.no_pics_or_vids, Toast.LENGTH_LONG).show();
                finish();
            }
            else
            {
                // Totals are fixed here, after every page has added its URLs.
                TOTAL_PICS = pictures.size();
                TOTAL_VIDS = videos.size();

                textViewPics.setText(String.format(getString(R.string.text_view_pics_formatted), 0, TOTAL_PICS));
                textViewVids.setText(String.format(getString(R.string.text_view_vids_formatted), 0, TOTAL_VIDS));
            }
        }
    }

    @Override
    public void updateFromDownload(NetworkFragment.Result result)
    {
        // A failed picture or video is logged, counted and skipped: its chain goes on below. Without
        // every page the pictures and videos are not known, so a failed page ends the activity.
        if (result.getException() != null)
        {
            Exception exception = result.getException();
            Log.e(DownloadUploadedPicturesActivity.class.getSimpleName(), exception.getMessage(), exception);
            FAILURES++;
            if (result.getType() == NetworkFragment.DownloadType.DOCUMENT)
            {
                Toast.makeText(DownloadPicturesAndVideosActivity.this, R.string.save_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        }
        // Handles a page result the same way onCreate handles the first page: append its URLs,
        // then fetch the next page or start both chains.
        if (result.getDocument() != null)
        {
            document = result.getDocument();

            ArrayList<String> picsToAdd = getPicturesURLs(document);
            ArrayList<String> vidsToAdd = getVideoURLs(document);

            for (String picture : picsToAdd)
            {
                pictures.add(picture);
            }

            for (String video : vidsToAdd)
            {
                videos.add(video);
            }

            if (!hasDownloadedWholeSourceCode(document))
            {
                String link = "https://ask.fm" + document.body().getElementsByClass("item-page-next").first().attr("href");
                NetworkFragment networkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), link, NetworkFragment.DownloadType.DOCUMENT);
                networkFragment.onAttach((Context) DownloadPicturesAndVideosActivity.this);
                networkFragment.startDownload();
            }
            else
            {
                if (pictures.size() > 0)
                {
                    String url_picture = pictures.get(0);
                    NetworkFragment networkFragmentPics = NetworkFragment.getInstance(getSupportFragmentManager(), url_picture, NetworkFragment.DownloadType.IMAGE_ORIGINAL);
                    networkFragmentPics.onAttach((Context) DownloadPicturesAndVideosActivity.this);
                    networkFragmentPics.startDownload();
                    COUNTER_PICS++;
                }
                if (videos.size() > 0)
                {
                    String url_vid = videos.get(0);
                    NetworkFragment networkFragmentVids = NetworkFragment.getInstance(getSupportFragmentManager(), url_vid, NetworkFragment.DownloadType.VIDEO);
                    networkFragmentVids.onAttach((Context) DownloadPicturesAndVideosActivity.this);
                    networkFragmentVids.startDownload();
                    COUNTER_VIDS++;
                }
                if (pictures.size() == 0 && videos.size() == 0)
                {
                    Toast.makeText(DownloadPicturesAndVideosActivity.this, R.string.no_pics_or_vids, Toast.LENGTH_LONG).show();
                    finish();
                }
                else
                {
                    TOTAL_PICS = pictures.size();
                    TOTAL_VIDS = videos.size();

                    textViewPics.setText(String.format(getString(R.string.text_view_pics_formatted), 0, TOTAL_PICS));
                    textViewVids.setText(String.format(getString(R.string.text_view_vids_formatted), 0, TOTAL_VIDS));
                }
            }
        }
        else if (result.getType() == NetworkFragment.DownloadType.IMAGE_ORIGINAL)
        {
            // The save runs only for a non-null bitmap, and a failed save adds to FAILURES. A
            // failed download was already counted above, so here it only finishes its step in the
            // chain.
            if (result.getBitmap() != null && !saveImageToExternalStorage(result.getBitmap(), MainActivity.THIS.username))
                FAILURES++;
            FINISHED_PICS++;

            // At this point COUNTER_PICS equals the number of picture results received, because
            // the next download has not been started yet.
            textViewPics.setText(String.format(getString(R.string.text_view_pics_formatted), COUNTER_PICS, TOTAL_PICS));

            // Example with TOTAL_PICS 3: onCreate starts index 0 (counter 1); the first result
            // starts index 1 (counter 2); the second starts index 2 (counter 3); the third finds 3
            // < 3 false and moves on to the end check.
            if (COUNTER_PICS < TOTAL_PICS)
            {
                String url = pictures.get(COUNTER_PICS);
                NetworkFragment networkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), url, NetworkFragment.DownloadType.IMAGE_ORIGINAL);
                networkFragment.onAttach((Context) DownloadPicturesAndVideosActivity.this);
                networkFragment.startDownload();
                COUNTER_PICS++;
            }
            else if (FINISHED_VIDS == TOTAL_VIDS)
            {
                Toast.makeText(DownloadPicturesAndVideosActivity.this, FAILURES == 0 ? R.string.pics_n_vids_saved : R.string.save_failed, Toast.LENGTH_LONG).show();
                interstitialAd.show();
            }
        }
        else if (result.getType() == NetworkFragment.DownloadType.VIDEO)
        {
            // A video result is only counted and moves the chain on; this method writes no video
            // data.
            FINISHED_VIDS++;
            textViewVids.setText(String.format(getString(R.string.text_view_vids_formatted), COUNTER_VIDS, TOTAL_VIDS));

            if (COUNTER_VIDS < TOTAL_VIDS)
            {
                String url = videos.get(COUNTER_VIDS);
                NetworkFragment networkFragment = NetworkFragment.getInstance(getSupportFragmentManager(), url, NetworkFragment.DownloadType.VIDEO);
                networkFragment.onAttach((Context) DownloadPicturesAndVideosActivity.this);
                networkFragment.startDownload();
                COUNTER_VIDS++;
            }
            else if (FINISHED_PICS == TOTAL_PICS)
            {
                Toast.makeText(MainActivity.THIS, FAILURES == 0 ? R.string.pics_n_vids_saved : R.string.save_failed, Toast.LENGTH_LONG).show();
                interstitialAd.show();
            }
        }
    }

    @Override
    public NetworkInfo getActiveNetworkInfo()
    {
        // Returns null when the device has no active network.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onProgressUpdate(int progressCode, int percentComplete) { }

    @Override
    public void finishDownloading() { }

    /**
     * jsoup returns an empty string for a missing attribute, so such elements add "" to the list.
     */
    public ArrayList<String> getPicturesURLs(Document document)
    {
        Elements picture_elements = document.body().getElementsByAttributeValue("data-action", "ImageOpen");
        ArrayList<String> picture_urls = new ArrayList<>();

        for (Element element : picture_elements)
        {
            picture_urls.add(element.attr("data-url"));
        }

        return picture_urls;
    }

    /**
     * Counts the same elements as getPicturesURLs without collecting their URLs.
     */
    public int getPicturesNumber(Document document)
    {
        return document.body().getElementsByAttributeValue("data-action", "ImageOpen").size();
    }

    public ArrayList<String> getVideoURLs(Document document)
    {
        Elements video_elements = document.body().getElementsByTag("video");
        ArrayList<String> video_urls = new ArrayList<>();

        for (Element element : video_elements)
        {
            video_urls.add(element.attr("src"));
        }

        return video_urls;
    }

    /**
     * Counts the same video tags as getVideoURLs without collecting their URLs.
     */
    public int getVideosNumber(Document document)
    {
        return document.body().getElementsByTag("video").size();
    }

    /**
     * A page is the last one when no element carries the class item-page-next.
     */
    public boolean hasDownloadedWholeSourceCode(Document document)
    {
        return !(document.body().getElementsByClass("item-page-next").size() > 0);
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to Pictures/<app_name>/<username><0..9999>.jpg. For
     * example, username "demo" and n 427 give "demo427.jpg". Returns whether it was written.
     */
    public boolean saveImageToExternalStorage(Bitmap bitmap, String username)
    {
        String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
        File myDir = new File( root + "/" + getText(R.string.app_name));
        // If the folder cannot be made, opening the stream throws and the method returns false.
        myDir.mkdirs();
        Random generator = new Random();
        // nextInt(10000) yields 0 to 9999, which is appended straight after the username with no
        // padding.
        int n = generator.nextInt(10000);
        String finalFileName = username + n + ".jpg";
        File file = new File (myDir, finalFileName);
        // A name already taken is drawn again, so no earlier file is replaced.
        while (file.exists ()) file = new File (myDir, username + generator.nextInt(10000) + ".jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
            // Returns false on any exception while writing, and the media scan is skipped.
            return false;
        }

        // Tell the media scanner about the new file so that it is
        // immediately available to the user.
        MediaScannerConnection.scanFile(THIS, new String[]{file.toString()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    public void onScanCompleted(String path, Uri uri) {
                        Log.i("ExternalStorage", "Scanned " + path + ":");
                        Log.i("ExternalStorage", "-> uri=" + uri);
                    }
                });
        // Returns once the file is written; the scan finishes later on its own callback.
        return true;
    }

    @Override
    protected void onResume() {
        // Records the resume time for the Firebase Performance app-start trace, as onCreate and
        // onStart do for their own steps.
        AppStartTrace.setLauncherActivityOnResumeTime("de.ixvanix.askfmloader.DownloadPicturesAndVideosActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("de.ixvanix.askfmloader.DownloadPicturesAndVideosActivity");
        super.onStart();
    }
}
