/*
 * Polls a video row's statusUrl while its upload converts, and updates the row's holder.
 * ChatAdapter starts it for one message. Each reply either finishes the row, when
 * transcoding_progress is "100", or posts a ProgressRetryItem or ProgressRetryEmpty that sends the
 * same request with this callback 60 seconds later. Polling stops when the holder shows another
 * row, when error is non-zero, or on any exception.
 */
package net.garrafen.qube.chat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import net.garrafen.qube.Master.M_AnswerChatActivity;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.HttpPostTask;

import org.json.JSONArray;
import org.json.JSONObject;

class ProgressCallback implements DownloadCallback<HttpPostTask.Response> {

    final ChatAdapter adapter;
    final ChatMessage message;
    /**
     * Points to this instance, so the retry runnables can send the request again with it.
     */
    DownloadCallback<HttpPostTask.Response> callback;

    ProgressCallback(ChatAdapter adapter, ChatMessage message) {
        this.adapter = adapter;
        this.message = message;
        callback = this;
    }

    @Override
    public void onProgress(int size, int total) {
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager con = (ConnectivityManager)adapter.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return con.getActiveNetworkInfo();
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onError(HttpPostTask.Response response) {
    }

    @Override
    public void onSuccess(HttpPostTask.Response response) {
        try {
            // The holder may have been rebound since the request. If it now shows another row,
            // the answer is dropped and polling stops; the row asks again when it is bound.
            ChatAdapter.MessageHolder holder = (ChatAdapter.MessageHolder) response.options;
            JSONObject jobject = new JSONObject(response.body);
            if (holder.position >= adapter.messages.size() || adapter.messages.get(holder.position) != message)
                return;
            int error = jobject.getInt("error");
            if (error == 0) {
                JSONObject object = jobject;
                // result must hold items.item; a missing part throws and ends polling.
                JSONArray items = object.getJSONObject("result").getJSONObject("items").getJSONArray("item");
                int count = items.length();
                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        JSONObject item = items.getJSONObject(i);
                        if (message.uploadKey.equals(item.getString("upload_file_key"))) {
                            object = items.getJSONObject(i);
                            break;
                        }
                    }

                    // If no item matches uploadKey, object stays the whole reply and is checked
                    // the same way.
                    if (object.has("transcoding_progress")) {
                        String progress = object.getString("transcoding_progress");
                        if (TextUtils.isEmpty(progress) == false) {
                            // "100" ends polling: statusUrl is cleared, the play overlay is shown
                            // and the activity reloads, so adapter.context must be an
                            // M_AnswerChatActivity.
                            if (progress.equals("100")) {
                                message.statusUrl = null;
                                holder.videoProgressLayout.setVisibility(View.GONE);
                                holder.videoPlayLayout.setVisibility(View.VISIBLE);
                                ((M_AnswerChatActivity) adapter.context).restartLoad();
                            } else {
                                // 변환이 끝나지 않았으면 1분 뒤 다시 조회
                                Handler handler = new Handler();
                                // new Handler() binds to the calling thread's Looper, so onSuccess
                                // must run on a thread that has one.
                                handler.postDelayed(new ProgressRetryItem(ProgressCallback.this,holder, message), 60000);
                            }
                        } else {
                            new Handler().postDelayed(new ProgressRetryItem(ProgressCallback.this,holder, message), 60000);
                        }
                    } else {
                        new Handler().postDelayed(new ProgressRetryItem(ProgressCallback.this,holder, message), 60000);
                    }
                } else {
                    Handler handler = new Handler();
                    handler.postDelayed(new ProgressRetryEmpty(ProgressCallback.this,holder, message), 60000);
                }
            }
        } catch (Exception e) {
            Log.e("ChatAdapter","progressCallback e = " + e.toString());
        }
    }
}
