/*
 * Query and store updates run on the background thread, and the message is sent only afterwards
 * from onPostExecute, so a handler that reads VideoListStore on that message sees the new image
 * list and folders.
 */
package com.caldeza.utility;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Reads all external images from MediaStore on a background thread, newest first, into
 * VideoListStore with their folders, then reports "end_success" through the handler, as
 * VideoLoadTask does for videos.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private Handler resultHandler;

    public ImageLoadTask(Context context, Handler resultHandler) {
        this.context = context;
        this.resultHandler = resultHandler;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ArrayList<String> imagePaths = new ArrayList<>();
        // Only the DATA column is asked for; a null cursor leaves imagePaths empty, and that empty
        // list still replaces the stored one.
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");

        if (cursor != null) {
            int dataColIdx = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            while (cursor.moveToNext()) {
                imagePaths.add("file://" + cursor.getString(dataColIdx));
            }
            cursor.close();
        }

        VideoListStore.getInstance().setImagePaths(imagePaths);
        // Must follow setImagePaths, since buildFolders reads the stored lists; it regroups the
        // stored videos too.
        VideoListStore.getInstance().buildFolders();

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // Without a handler the results only land in the store.
        if (resultHandler != null) {
            Message msg = resultHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("result", "end_success");
            msg.setData(bundle);
            resultHandler.sendMessage(msg);
        }
    }
}
