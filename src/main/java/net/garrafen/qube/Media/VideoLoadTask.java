/*
 * Queries MediaStore for external videos, newest first, and fills the shared VideoListStore with
 * three parallel lists of file URLs, durations and sizes, one entry per row in the same order,
 * then builds its folders. The query runs in doInBackground off the main thread; onPostExecute
 * then sends a message with "result" set to "end_success" to the handler, which VideoGridActivity
 * uses as its cue to read the store.
 */
package net.garrafen.qube.Media;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import com.caldeza.utility.VideoListStore;

import java.util.ArrayList;

public class VideoLoadTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private Handler resultHandler;

    public VideoLoadTask(Context context, Handler resultHandler) {
        this.context = context;
        this.resultHandler = resultHandler;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Reads file path, duration and size for each video, ordered by DATE_ADDED descending.
        String[] projection = {MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE};
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");

        ArrayList<String> videoUrls = new ArrayList<>();
        ArrayList<Long> videoLength = new ArrayList<>();
        ArrayList<Long> videoSize = new ArrayList<>();
        // Column indexes are resolved once, before the row loop.
        int vidsColIdx = cursor.getColumnIndex(MediaStore.Video.Media.DATA);
        int durationColIdx = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);
        int videoSizeIdx = cursor.getColumnIndex(MediaStore.Video.Media.SIZE);

        // An empty cursor leaves all three lists empty, and they are still stored.
        if (cursor.getCount() > 0) {
            String filePath;

            cursor.moveToFirst();

            do {
                filePath = cursor.getString(vidsColIdx);
                videoUrls.add("file://" + filePath);
                videoLength.add(cursor.getLong(durationColIdx));
                videoSize.add(cursor.getLong(videoSizeIdx));
            } while (cursor.moveToNext());
        }
        cursor.close();

        // All three lists are filled in the same row order, so one store index picks the matching
        // URL, duration and size.
        VideoListStore.getInstance().setVideoUrls(videoUrls);
        VideoListStore.getInstance().buildFolders();
        VideoListStore.getInstance().setVideoDurations(videoLength);
        VideoListStore.getInstance().setVideoSizes(videoSize);

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // With no handler nothing is sent.
        if (resultHandler != null) {
            Message msg = resultHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("result", "end_success");
            msg.setData(bundle);

            resultHandler.sendMessage(msg);
        }
    }
}
