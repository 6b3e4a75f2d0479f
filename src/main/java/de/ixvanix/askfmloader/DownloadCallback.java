package de.ixvanix.askfmloader;

import android.net.NetworkInfo;

/**
 * Implemented by the host so NetworkFragment can deliver results and report progress.
 */
public interface DownloadCallback {

    // Indicates that the callback handler needs to update its DOM using incremental Result data.
    void updateFromDownload(NetworkFragment.Result result);

    // Solicit the host Activity for its active network info.
    NetworkInfo getActiveNetworkInfo();

    // Solicit the host Activity to provide UI indication of download status.
    void onProgressUpdate(int progressCode, int percentComplete);

    // Indicates that the download operation has finished. This binary signal is provided
    // for convenience, in clients that need a lightweight indication for the end of an operation.
    void finishDownloading();

    /**
     * Values for progressCode in onProgressUpdate. ERROR is negative; the others rise in the order
     * the stages happen.
     */
    interface Progress {
        int ERROR = -1;
        int CONNECT_SUCCESS = 0;
        int GET_INPUT_STREAM_SUCCESS = 1;
        int PROCESS_INPUT_STREAM_IN_PROGRESS = 2;
        int PROCESS_INPUT_STREAM_SUCCESS = 3;
    }
}
