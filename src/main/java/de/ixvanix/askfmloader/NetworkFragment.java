/*
 * Downloads one URL per fragment in the background and delivers a Result to the host activity: a
 * parsed HTML document, a decoded bitmap, a saved video file, or an exception. getInstance stores
 * the URL and type in the arguments and adds the fragment without a view. startDownload then runs
 * a DownloadTask, which checks the network on the main thread, fetches and reads the body in the
 * background, and reports stages through onProgressUpdate. It ends by calling updateFromDownload
 * and then finishDownloading.
 */
package de.ixvanix.askfmloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Headless fragment that downloads one URL in the background and hands the result to its
 * DownloadCallback on the main thread. Downloads run one after another, in the order started.
 */
public class NetworkFragment extends Fragment {

    private static final String URL_KEY = "UrlKey";
    private static final String TYPE_KEY = "TypeKey";
    /**
     * Longest side a list thumbnail is decoded to, at most.
     */
    private static final int SMALL_IMAGE_SIZE = 256;

    /**
     * DOCUMENT is parsed as HTML and VIDEO is written to storage; both image kinds are decoded to
     * a bitmap, and only IMAGE_SMALL is subsampled.
     */
    public enum DownloadType { DOCUMENT, IMAGE_ORIGINAL, IMAGE_SMALL, VIDEO }

    /**
     * Set from the host context in onAttach, so the hosting activity must implement
     * DownloadCallback or attaching throws ClassCastException; it is null after onDetach.
     */
    private DownloadCallback mCallback;
    private Context mContext;

    /**
     * Creates a new fragment for the given URL and adds it to the fragment manager.
     */
    public static NetworkFragment getInstance(FragmentManager fragmentManager, String url, DownloadType type) {
        NetworkFragment networkFragment = new NetworkFragment();
        Bundle args = new Bundle();
        args.putString(URL_KEY, url);
        args.putSerializable(TYPE_KEY, type);
        networkFragment.setArguments(args);
        fragmentManager.beginTransaction().add(networkFragment, null).commit();
        return networkFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mCallback = (DownloadCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the callback gone, onProgressUpdate and onPostExecute skip delivery instead of
        // calling a detached activity.
        mCallback = null;
    }

    /**
     * Starts the download of this fragment's URL.
     */
    public void startDownload() {
        // execute runs onPreExecute at once on this thread, and that reads mCallback, so this must
        // be called only after onAttach.
        new DownloadTask().execute(getArguments().getString(URL_KEY));
    }

    /**
     * The outcome of one download: exactly one of its first four members is set, and the type of
     * the download.
     */
    public static class Result {
        private Exception exception;
        private Document document;
        private Bitmap bitmap;
        private File video;
        /**
         * Set by DownloadTask.onPostExecute, not by any constructor, so it is null until the
         * result is delivered.
         */
        private DownloadType type;

        Result(Exception exception) {
            this.exception = exception;
        }

        Result(Document document) {
            this.document = document;
        }

        Result(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        Result(File video) {
            this.video = video;
        }

        public Exception getException() {
            return exception;
        }

        public Document getDocument() {
            return document;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public File getVideo() {
            return video;
        }

        public DownloadType getType() {
            return type;
        }
    }

    private class DownloadTask extends AsyncTask<String, Integer, Result> {

        private final DownloadType type = (DownloadType) getArguments().getSerializable(TYPE_KEY);
        private NetworkInfo networkInfo;

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background work; doInBackground only checks this
            // snapshot.
            networkInfo = mCallback.getActiveNetworkInfo();
        }

        @Override
        protected Result doInBackground(String... urls) {
            String url = urls[0];
            try {
                // A missing network is raised as an IOException so it takes the same path as any
                // other failure: ERROR progress and an exception Result.
                if (networkInfo == null || !networkInfo.isConnected())
                    throw new IOException("No network connection");

                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                try {
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.connect();
                    publishProgress(DownloadCallback.Progress.CONNECT_SUCCESS);
                    int responseCode = connection.getResponseCode();
                    if (responseCode != HttpURLConnection.HTTP_OK)
                        throw new IOException("HTTP error code: " + responseCode);
                    InputStream stream = connection.getInputStream();
                    publishProgress(DownloadCallback.Progress.GET_INPUT_STREAM_SUCCESS, 0);
                    Result result = read(stream, url);
                    publishProgress(DownloadCallback.Progress.PROCESS_INPUT_STREAM_SUCCESS, 100);
                    return result;
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                publishProgress(DownloadCallback.Progress.ERROR);
                return new Result(new IOException(e.getMessage() + " for url: " + url, e));
            }
        }

        private Result read(InputStream stream, String url) throws IOException {
            byte[] bytes = readAll(stream);
            switch (type) {
                case DOCUMENT:
                    // The bytes are always read as UTF-8, whatever charset the server declares,
                    // and the URL serves as the base for resolving relative links.
                    return new Result(Jsoup.parse(new String(bytes, "UTF-8"), url));
                case VIDEO:
                    return new Result(saveVideo(bytes, url));
                default:
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    if (type == DownloadType.IMAGE_SMALL) {
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                        options.inSampleSize = 1;
                        // Doubles the sample size until the longest side fits: a 1000 x 600 image
                        // gives 1000, 500, then 250, so inSampleSize ends at 4 and the bitmap is
                        // about 250 x 150. Bytes that are no image leave the sizes at -1, so the
                        // size stays 1.
                        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > SMALL_IMAGE_SIZE)
                            options.inSampleSize *= 2;
                        // Without resetting this, the second decode would again return no bitmap.
                        options.inJustDecodeBounds = false;
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                    // A null bitmap means the bytes could not be decoded; doInBackground turns
                    // this IOException into an error Result.
                    if (bitmap == null)
                        throw new IOException("Not a picture");
                    return new Result(bitmap);
            }
        }

        private byte[] readAll(InputStream stream) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            publishProgress(DownloadCallback.Progress.PROCESS_INPUT_STREAM_IN_PROGRESS, 0);
            while ((read = stream.read(buffer)) != -1)
                out.write(buffer, 0, read);
            stream.close();
            return out.toByteArray();
        }

        /**
         * Saves the video under its own file name into the same folder as the pictures.
         */
        private File saveVideo(byte[] bytes, String url) throws IOException {
            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                    mContext.getText(R.string.app_name).toString());
            folder.mkdirs();
            // The file name is everything after the last slash, e.g. a URL ending in /video1.mp4
            // gives video1.mp4; a file of that name is overwritten.
            File file = new File(folder, url.substring(url.lastIndexOf('/') + 1));
            FileOutputStream out = new FileOutputStream(file);
            out.write(bytes);
            out.close();
            MediaScannerConnection.scanFile(mContext, new String[]{file.toString()}, null, null);
            return file;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the Progress code and the optional values[1] the percent, else 0; the
            // null check drops updates that arrive after detach.
            if (mCallback != null)
                mCallback.onProgressUpdate(values[0], values.length > 1 ? values[1] : 0);
        }

        @Override
        protected void onPostExecute(Result result) {
            result.type = type;
            if (mCallback != null) {
                mCallback.updateFromDownload(result);
                mCallback.finishDownloading();
            }
        }
    }
}
