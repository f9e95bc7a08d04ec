package net.garrafen.qube.network;

import android.net.NetworkInfo;

public interface DownloadCallback<T> {
    /**
     * Current network state, checked before the task runs
     */
    NetworkInfo getNetworkInfo();

    /**
     * After Download Task complete, Sent String WebPage where downloaded
     * @param result response body, or null when the task could not run
     */
    void onSuccess(T result);

    /**
     * Receives the exception message from the background request; onComplete follows it, as it
     * follows a non-null onSuccess.
     */
    void onError(T errorMsg);

    /**
     * Indicate to caller that progress has changed.
     * @param progressCode
     * @param percentComplete
     */
    void onProgress(int progressCode, int percentComplete);

    /**
     * Download Task has finished running
     */
    void onComplete();
}
