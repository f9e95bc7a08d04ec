/*
 * Runs the screen where a member writes or edits a post: title, HTML body, category, hashtags, a
 * thumbnail and, for video posts, a video that is uploaded and then polled until transcoding
 * finishes. A new video post goes through request 108 (get an upload URL), then 61 (send the
 * file), then transcode polls through transcodeCallback, then 113 or 121 (submit or temp-save the
 * post); an edit starts with request 110, which loads the post into the form. Every request shares
 * requestTask, requestCode and the actionCancelled in-flight flag, and onSuccess branches on
 * requestCode, so only one request can be pending at a time. refreshHandler saves a temp copy 60 s
 * after the screen is set up and again after each successful temp save. From Android O on, the
 * upload, the transcode polls and the post submit after an upload go through a bound
 * M_QccUploadService by Messenger messages.
 */
package net.garrafen.qube.Master;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import me.gujun.android.taggroup.TagGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.Media.GalleryGridActivity;
import net.garrafen.qube.Media.VideoGridActivity;
import net.garrafen.qube.WebView.WebViewActivity;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;
import net.garrafen.qube.network.HttpPostTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives three kinds of callbacks: clicks on most views, DownloadCallback replies from
 * DownloadTask (onProgress, onSuccess, onComplete), and the hashtag picker's selection in
 * onSelected.
 */
public class M_QccWriteActivity extends BaseActivity implements View.OnClickListener, DownloadCallback<String>, QccHashtagDialogFragment.OnSelectionListener {

    /**
     * Supplies the mem_key and enc_key values that every request except 108 sends.
     */
    private MemberSession session;

    private RelativeLayout videoNewLayout;
    private RelativeLayout videoThumbLayout;
    private ImageView thumbImage;
    private TextView durationText;
    private TextView thumbLabel;
    private View autoThumbSelected;
    private View autoThumbUnselected;
    private LinearLayout thumbNewLayout;
    private ImageView thumbNewImage;
    private ImageView thumbNewDelete;
    private View thumbNewSelect;
    private TextView mathCategory;
    private TextView studyCategory;
    private TextView lifeCategory;
    private EditText titleInput;
    private WebView contentView;
    private TextView firstButton;
    private TextView secondButton;
    private TagGroup mathTagGroup;
    private TagGroup studyTagGroup;
    private View dimView;
    private LinearLayout progressLayout;
    private TextView progressText;
    private TextView uploadingText;
    private TextView thumbTitle;

    /**
     * Holds the one current request. Each request starter calls cancelTask on the old task before
     * it replaces this reference, and the upload service receives this same object in messages 2
     * and 6.
     */
    private DownloadTask requestTask;
    /**
     * Set just before a request starts. onSuccess switches on it, so it must still match the task
     * whose reply arrives; the values used are 61, 108, 110, 113, 114 and 121.
     */
    private int requestCode;

    /**
     * One of "math", "study" or "aca" once selectCategory has run, and "" before that. It is sent
     * as "cat" and decides which tag group supplies the hashtags.
     */
    private String category = "";
    /**
     * Entries carry a leading "#": onAppend adds one, and applyContentData rebuilds it from the
     * loaded hash_tag string. onSelected replaces the whole list object with the dialog's list.
     */
    private ArrayList<String> tags = new ArrayList<>();
    private String content = "";

    /**
     * Read from the "intent_qcc_write_or_modify" extra and defaults to true. Together with isTemp
     * it decides whether a submit is sent as "ins" or "upd".
     */
    private boolean isWrite = true;
    /**
     * True when editing a temp-saved post. Load and delete requests then send list_gbn=2 instead
     * of 1.
     */
    private boolean isTemp = false;
    /**
     * Decides whether requests carry the DngPath_qcc field, whether the math category can be
     * picked, and which thumbnail widgets are shown.
     */
    private boolean isVideo = false;
    /**
     * Tracks whether the upload is running (true) or paused (false). The pause and resume branches
     * check it, so a second press in the same state does nothing.
     */
    private boolean isActive = true;
    /**
     * Makes the next submitContent a temp save (mode=temp, request 121). The 121 reply clears it,
     * so it stays set across the whole upload chain that a temp save can start.
     */
    private boolean isTempSave = false;
    /**
     * Set by almost any edit or button press. onBackPressed asks for confirmation only while this
     * is true and no temp save has succeeded.
     */
    private boolean isDirty = false;
    /**
     * Set after a user-started temp save succeeds. A video post with an upload key can then be
     * submitted again without a new upload.
     */
    private boolean isTempSaved = false;

    /**
     * -1 means the server has no record of this post yet, so "idx" goes out empty. The intent or
     * the pidx of a 121 reply fills it in, and later saves then target that record.
     */
    private int itemIndex = -1;

    /**
     * Starts with a 7-character scheme prefix that extractVideoThumbnail strips with substring(7).
     * When a post is loaded, it holds the server's encode_url instead.
     */
    private String videoPath;
    private String videoTime = "";
    /**
     * Server key of the finished upload. It is filled from uploadFileKey once transcoding reports
     * a media key, or from a loaded post, and is sent as DngPath_qcc.
     */
    private String uploadKey = "";
    /**
     * Either an http URL already on the server, sent as tmp_img, or a local image path, sent as
     * ImageData; see submitContent.
     */
    private String thumbUrl = "";
    private String thumbFileUri = "";

    /**
     * Only updateActionButtons writes mode, and buttonListener switches on it to decide what each
     * of the two bottom buttons does.
     */
    private int mode = 0; // 0: 신규, 1: 수정(등록), 2: 수정(임시), 3: 업로드 중, 4: 일시중지
    /**
     * onClick drops any click within 500 ms of the previous one it handled.
     */
    private long lastClickTime = 0;
    /**
     * Despite its name, this is the in-flight flag. Every request starter sets it and does nothing
     * while it is set, and onClick ignores all clicks while it is set. Only onComplete clears it,
     * and the delete during an upload, whose requestDelete then cancels that upload.
     */
    private boolean actionCancelled = false;
    /**
     * Set on ACTION_DOWN in the content WebView and read on ACTION_UP, so a tap can be told apart
     * from a scroll.
     */
    private boolean touchStarted = false;
    private float touchDownX;
    private float touchDownY;
    /**
     * Written by setUploadProgress, possibly off the main thread, and read by progressRunnable
     * once it runs on progressHandler.
     */
    private int progressPercent;
    /**
     * Set by the 108 reply and used up in onComplete, which starts the upload only after the 108
     * task has cleared the in-flight flag.
     */
    private String pendingUploadUrl = null;
    /**
     * Key the upload service assigned to this video. It becomes uploadKey, and DngPath_qcc, only
     * after transcoding reports a media key.
     */
    private String uploadFileKey = null;
    /**
     * Built in the 108 reply from ApiHelper's content URL, then uploadFileKey, then the access
     * token; every transcode status check posts to it.
     */
    private String transcodeUrl = null;
    /**
     * Counts transcode status replies that failed to parse. transcodeCallback asks the user what
     * to do when it reaches 5 and again at 10, and the 61 reply resets it to 0.
     */
    private int retryCount = 0;

    /**
     * Created while the activity is built, so it runs on the main thread. It carries both progress
     * text updates and the delayed transcode polls, and onDestroy clears it.
     */
    private Handler progressHandler = new Handler();
    /**
     * Used only for the delayed temp save; cancelPendingCallbacks empties it before any request
     * starts.
     */
    private Handler refreshHandler = new Handler();

    /**
     * Moves the percent from setUploadProgress onto the main thread before it touches the
     * TextView.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            uploadingText.setText(progressPercent + "%");
        }
    };

    /**
     * Fires 60 s after scheduleRefresh. saveTempContent does nothing while another request is in
     * flight, and then nothing schedules it again.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            saveTempContent();
        }
    };

    /**
     * Handles the two bottom buttons. What each does depends on mode: submit or pause/resume for
     * the first, temp save or delete for the second.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_qcc_write_first_btn:
                    // Set before validation, so even a rejected attempt makes Back ask for
                    // confirmation.
                    isDirty = true;
                    switch (mode) {
                        case 0: // 신규
                            // validateInput returns a string resource id or 0, and that id goes
                            // straight into the Toast.
                            int inputError = validateInput();
                            if (inputError != 0) {
                                Toast toast = Toast.makeText(M_QccWriteActivity.this, inputError, Toast.LENGTH_SHORT);
                                toast.show();
                                return;
                            } else {
                                if (isVideo) {
                                    // A video that was already temp-saved with an upload key is
                                    // submitted without uploading again. Otherwise startWrite
                                    // begins the chain 108, then upload 61, then transcode polls,
                                    // then 113.
                                    if (isTempSaved && !TextUtils.isEmpty(uploadKey)) {
                                        submitContent(uploadKey);
                                    } else {
                                        startWrite();
                                    }
                                } else {
                                    // A column post has no upload, so the key is empty;
                                    // submitContent only reads it for video posts.
                                    submitContent("");
                                }
                                return;
                            }
                        case 1: // 등록 - 원본
                            int inputError2 = validateInput();
                            if (inputError2 != 0) {
                                Toast toast2 = Toast.makeText(M_QccWriteActivity.this, inputError2, Toast.LENGTH_SHORT);
                                toast2.show();
                                return;
                            }
                            // Editing a registered post reuses the stored upload key; for a column
                            // post that key stays empty and is ignored.
                            submitContent(uploadKey);
                            return;
                        case 2: // 등록 - 임시
                            int inputError3 = validateInput();
                            if (inputError3 != 0) {
                                Toast toast3 = Toast.makeText(M_QccWriteActivity.this, inputError3, Toast.LENGTH_SHORT);
                                toast3.show();
                                return;
                            } else {
                                if (isVideo) {
                                    // A temp-saved video with no upload key is uploaded again from
                                    // videoPath if one is known; with no path, the user is told to
                                    // pick a video.
                                    if (!TextUtils.isEmpty(uploadKey)) {
                                        submitContent(uploadKey);
                                    } else {
                                        if (!TextUtils.isEmpty(videoPath)) {
                                            startWrite();
                                        } else {
                                            Toast toast4 = Toast.makeText(M_QccWriteActivity.this, R.string.qcc_toast_video, Toast.LENGTH_SHORT);
                                            toast4.show();
                                            return;
                                        }
                                    }
                                } else {
                                    submitContent(uploadKey);
                                    return;
                                }
                            }
                            return;
                        // Paused state: resumes the upload, through service message 4 on O and
                        // above or directly on the task below O, then shows the pause label again.
                        case 4: // 업로드 중단
                            try {
                                if (!isActive) {
                                    updateActionButtons(3);
                                    isActive = true;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        sendServiceMessage(4, null);
                                    } else {
                                        requestTask.setPaused(false);
                                    }
                                    return;
                                }
                                return;
                            } catch (Exception e) {
                                Log.e("M_QccWriteActivity", "Resume Error e = " + e.toString());
                                return;
                            }
                        // Uploading state: pauses, through service message 3 on O and above or
                        // directly on the task below O, and the first button turns into the resume
                        // button.
                        case 3: // 업로드 중
                            try {
                                if (isActive) {
                                    updateActionButtons(4);
                                    isActive = false;
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        sendServiceMessage(3, null);
                                    } else {
                                        requestTask.setPaused(true);
                                    }
                                    return;
                                }
                                return;
                            } catch (Exception e2) {
                                Log.e("M_QccWriteActivity", "Pause Error e = " + e2.toString());
                                return;
                            }
                        default:
                            return;
                    }
                case R.id.tv_qcc_write_second_btn:
                    isDirty = true;
                    switch (mode) {
                        case 0: // 신규
                            // Set before any branch, so whichever request finally submits, now or
                            // after the upload and transcoding finish, goes out as a temp save
                            // with request 121.
                            isTempSave = true;
                            if (isVideo) {
                                if (isTempSaved && !TextUtils.isEmpty(uploadKey)) {
                                    submitContent(uploadKey);
                                    return;
                                } else if (TextUtils.isEmpty(videoPath)) {
                                    return;
                                } else {
                                    startWrite();
                                    return;
                                }
                            } else {
                                submitContent("");
                                return;
                            }
                        case 1: // 등록 - 원본
                            // Confirms before deleting a saved post; requestDelete sends request
                            // 114, and its reply closes the screen.
                            MessageDialog delDialog = new MessageDialog();
                            delDialog.setMessageRes(R.string.qcc_content_delete_real);
                            delDialog.setPositiveButton(R.string.yes, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                    requestDelete(itemIndex);
                                }
                            });
                            delDialog.setNegativeButton(R.string.no, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                }
                            });
                            delDialog.show(M_QccWriteActivity.this.getFragmentManager(), "");
                            return;
                        case 2: // 등록 - 임시
                            MessageDialog delDialog2 = new MessageDialog();
                            delDialog2.setMessageRes(R.string.qcc_content_delete_real);
                            delDialog2.setPositiveButton(R.string.yes, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                    requestDelete(itemIndex);
                                }
                            });
                            delDialog2.setNegativeButton(R.string.no, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                }
                            });
                            delDialog2.show(M_QccWriteActivity.this.getFragmentManager(), "");
                            return;
                        case 3: // 업로드중
                            MessageDialog delDialog3 = new MessageDialog();
                            delDialog3.setMessageRes(R.string.qcc_delete_video);
                            delDialog3.setPositiveButton(R.string.qcc_dialog_delete, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                    // If the post already exists on the server, isTemp makes the
                                    // delete use list_gbn=2. Clearing the in-flight flag lets
                                    // requestDelete pass its guard, and its cancelTask then stops
                                    // the running upload. An unsaved post is simply closed, and
                                    // closeScreen also cancels the task.
                                    if (itemIndex >= 0) {
                                        isTemp = true;
                                        actionCancelled = false;
                                        requestDelete(itemIndex);
                                    } else {
                                        closeScreen();
                                    }
                                }
                            });
                            delDialog3.setNegativeButton(R.string.qcc_dialog_close, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                }
                            });
                            delDialog3.show(M_QccWriteActivity.this.getFragmentManager(), "");
                            return;
                        case 4: // 업로드중단
                            try {
                                // Resuming from the second button also marks the post for a temp
                                // save, so the submit after transcoding goes out as request 121.
                                isTempSave = true;
                                if (!isActive) {
                                    updateActionButtons(3);
                                    isActive = true;
                                    requestTask.setPaused(false);
                                    return;
                                }
                                return;
                            } catch (Exception e3) {
                                Log.e("M_QccWriteActivity", "Resume Error e = " + e3.toString());
                                return;
                            }
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    };

    /**
     * UTF-8 URL-encodes the title and turns '+' into %20, so "a b" becomes "a%20b". It returns ""
     * if encoding throws.
     */
    private String encodeTitle() {
        String encTitle;
        try {
            encTitle = URLEncoder.encode(titleInput.getText().toString(), "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            encTitle = "";
        }
        return encTitle;
    }

    /**
     * Joins the tags with single spaces before encoding, so ["#x", "#y"] becomes "#x #y" and then
     * "%23x%20%23y". An empty list gives "".
     */
    private String encodeTags() {
        StringBuilder postedTag = new StringBuilder();
        int size = tags.size();
        if (size > 0) {
            postedTag.append(tags.get(0));
            for (int i = 1; i < size; i++) {
                postedTag.append(" ");
                postedTag.append(tags.get(i));
            }
        }
        String encTags;
        try {
            encTags = URLEncoder.encode(postedTag.toString(), "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            encTags = "";
        }
        return encTags;
    }

    /**
     * Same encoding as the title, applied to the HTML body held in content.
     */
    private String encodeContent() {
        String encContent;
        try {
            encContent = URLEncoder.encode(content, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            encContent = "";
        }
        return encContent;
    }

    /**
     * Checks title, then content, then hashtags, and returns the first failing message resource; 0
     * means all three are filled.
     */
    private int validateInput() {
        String title = titleInput.getText().toString();
        if (TextUtils.isEmpty(title)) {
            return R.string.qcc_toast_title;
        }
        if (TextUtils.isEmpty(content)) {
            return R.string.qcc_toast_content;
        }
        int hashtagCount = tags.size();
        if (hashtagCount == 0) {
            return R.string.qcc_toast_hashtag;
        }
        return 0;
    }

    /**
     * The round trip gives back the same text for any input it can encode: spaces become '+' and
     * then %20, and a literal '+' is already %2B. A null input throws inside the try and yields
     * "".
     */
    private String normalizeContent(String contents) {
        String result = "";
        try {
            result = URLDecoder.decode(URLEncoder.encode(contents, "UTF-8").replace("+", "%20"), "UTF-8");
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Asks the server for an upload slot (request 108). The reply stores pendingUploadUrl, and
     * onComplete then starts the actual upload.
     */
    private void startWrite() {
        if (!actionCancelled) {
            cancelPendingCallbacks();
            // Reset so the pause button works once the upload that follows is running.
            isActive = true;
            cancelTask();
            actionCancelled = true;
            requestCode = 108;
            String title = titleInput.getText().toString();
            if (TextUtils.isEmpty(title)) {
                title = "ss_test2";
            }
            // ApiHelper.devMode picks which category_key is sent. The title goes into the query
            // string as is, not URL-encoded.
            if (ApiHelper.devMode) {
                requestTask = new DownloadTask(this, false, "user_id=sample_user&category_key=DEV_CATEGORY_KEY&title=" + title);
            } else {
                requestTask = new DownloadTask(this, false, "user_id=sample_user&category_key=CATEGORY_KEY&title=" + title);
            }
            requestTask.execute(new String[]{ApiHelper.buildApiPath(requestCode)});
        }
    }

    /**
     * Builds parallel key/value arrays for the post. Video posts use 13 slots to add DngPath_qcc
     * with the given key, and column posts use 12; the request is 121 for a temp save and 113
     * otherwise.
     */
    private void submitContent(String recevedUploadKey) {
        if (!actionCancelled) {
            // Shows the dimmed overlay with the content-upload text; updateUploadView(false) in
            // the reply, or in the catch in onSuccess, hides it.
            showUploadProgress();
            cancelPendingCallbacks();
            cancelTask();
            actionCancelled = true;
            String[] keys;
            String[] values;
            if (isVideo) {
                keys = new String[13];
                values = new String[13];
            } else {
                keys = new String[12];
                values = new String[12];
            }
            keys[0] = "mem_key";
            values[0] = session.getStoredMemKey(this);
            keys[1] = "enc_key";
            values[1] = session.getEncKey(this);
            keys[2] = "title";
            keys[3] = "content";
            // The encode helpers catch their own exceptions and return "", so these slots get a
            // string either way.
            try {
                values[2] = encodeTitle();
                values[3] = encodeContent();
            } catch (Exception e) {
            }
            keys[4] = "cat";
            values[4] = category;
            keys[5] = "tag";
            values[5] = encodeTags();
            keys[6] = "ImageData";
            keys[7] = "tmp_img";
            // A thumbnail that is already on the server goes in tmp_img as a URL; a local image
            // goes in ImageData, and tmp_img stays empty.
            if (thumbUrl.startsWith("http")) {
                values[6] = "";
                values[7] = thumbUrl;
            } else {
                values[6] = thumbUrl;
                values[7] = "";
                // 동영상에 썸네일이 없으면 추출한 썸네일 사용
                if (isVideo && TextUtils.isEmpty(values[6])) {
                    values[6] = thumbFileUri;
                }
            }
            if (isTempSave) {
                keys[8] = "mode";
                values[8] = "temp";
            } else {
                keys[8] = "mode";
                // "ins" for a new post or for promoting a temp post, "upd" for editing a
                // registered post.
                values[8] = (isWrite || isTemp) ? "ins" : "upd";
            }
            keys[9] = "idx";
            if (itemIndex >= 0) {
                values[9] = String.valueOf(itemIndex);
            } else {
                values[9] = "";
            }
            keys[10] = "os_flg";
            values[10] = "1";
            keys[11] = "dng_flg";
            if (isVideo) {
                values[11] = "1";
                keys[12] = "DngPath_qcc";
                values[12] = recevedUploadKey;
            } else {
                values[11] = "2";
            }
            requestCode = isTempSave ? 121 : 113;
            requestTask = new DownloadTask(this, keys, values);
            // serviceBound becomes true only after startVideoUpload ran on O and above, so on
            // those devices a submit after an upload goes to the service as message 6 together
            // with the task. Otherwise the task runs here.
            if (serviceBound && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                sendServiceMessage(6, ApiHelper.buildApiPath(requestCode));
            } else {
                requestTask.execute(new String[]{ApiHelper.buildApiPath(requestCode)});
            }
        }
    }

    /**
     * Background temp save run by refreshRunnable. Unlike submitContent it always sends mode=temp
     * with request 121, shows no overlay, sends uploadKey rather than a passed key, and always
     * runs its task here instead of through the service.
     */
    private void saveTempContent() {
        if (!actionCancelled) {
            cancelPendingCallbacks();
            cancelTask();
            actionCancelled = true;
            String[] keys;
            String[] values;
            if (isVideo) {
                keys = new String[13];
                values = new String[13];
            } else {
                keys = new String[12];
                values = new String[12];
            }
            keys[0] = "mem_key";
            values[0] = session.getStoredMemKey(this);
            keys[1] = "enc_key";
            values[1] = session.getEncKey(this);
            keys[2] = "title";
            keys[3] = "content";
            try {
                values[2] = encodeTitle();
                values[3] = encodeContent();
            } catch (Exception e) {
            }
            keys[4] = "cat";
            values[4] = category;
            keys[5] = "tag";
            values[5] = encodeTags();
            keys[6] = "ImageData";
            keys[7] = "tmp_img";
            if (thumbUrl.startsWith("http")) {
                values[6] = "";
                values[7] = thumbUrl;
            } else {
                values[6] = thumbUrl;
                values[7] = "";
            }
            keys[8] = "mode";
            values[8] = "temp";
            keys[9] = "idx";
            if (itemIndex >= 0) {
                values[9] = String.valueOf(itemIndex);
            } else {
                values[9] = "";
            }
            keys[10] = "os_flg";
            values[10] = "1";
            keys[11] = "dng_flg";
            if (isVideo) {
                values[11] = "1";
                keys[12] = "DngPath_qcc";
                values[12] = uploadKey;
            } else {
                values[11] = "2";
            }
            requestCode = 121;
            requestTask = new DownloadTask(this, keys, values);
            requestTask.execute(new String[]{ApiHelper.buildApiPath(requestCode)});
        }
    }

    /**
     * Loads one post for editing (request 110); its reply fills the form through applyContentData
     * and starts the autosave timer.
     */
    private void requestLoad(int index) {
        if (!actionCancelled) {
            cancelPendingCallbacks();
            cancelTask();
            actionCancelled = true;
            StringBuffer sb = new StringBuffer();
            sb.append("mem_key=" + session.getStoredMemKey(this));
            sb.append("&enc_key=" + session.getEncKey(this));
            sb.append("&idx=" + index);
            sb.append("&list_gbn=" + (isTemp ? 2 : 1));
            requestCode = 110;
            requestTask = new DownloadTask(this, false, sb.toString());
            requestTask.execute(new String[]{ApiHelper.buildApiPath(requestCode)});
        }
    }

    /**
     * Deletes a post (request 114), sending the index as pidx; a "0000" reply returns RESULT_OK
     * and closes the screen.
     */
    private void requestDelete(int index) {
        if (!actionCancelled) {
            cancelPendingCallbacks();
            cancelTask();
            actionCancelled = true;
            StringBuffer sb = new StringBuffer();
            sb.append("mem_key=" + session.getStoredMemKey(this));
            sb.append("&enc_key=" + session.getEncKey(this));
            sb.append("&pidx=" + index);
            sb.append("&list_gbn=" + (isTemp ? 2 : 1));
            requestCode = 114;
            requestTask = new DownloadTask(this, false, sb.toString());
            requestTask.execute(new String[]{ApiHelper.buildApiPath(requestCode)});
        }
    }

    /**
     * Uploads the file at videoPath to upapi (request 61). On O and above the task is handed to
     * M_QccUploadService: once the service answers message 1, replyMessenger sends message 2 with
     * this task and message.obj as the URL.
     */
    private void startVideoUpload(String upapi) {
        if (!actionCancelled) {
            cancelPendingCallbacks();
            cancelTask();
            actionCancelled = true;
            updateUploadView(true);
            requestCode = 61;
            requestTask = new DownloadTask(this, true, videoPath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startUploadService(upapi);
            } else {
                requestTask.execute(new String[]{upapi});
            }
        }
    }

    /**
     * true switches to mode 3 and shows the overlay with upload text; false returns to mode 0 and
     * hides both overlay and progress. Either way the label is reset to the upload text.
     */
    private void updateUploadView(boolean show) {
        if (show) {
            updateActionButtons(3);
            dimView.setVisibility(View.VISIBLE);
            progressText.setText(R.string.qcc_video_upload);
            progressLayout.setVisibility(View.VISIBLE);
            return;
        }
        updateActionButtons(0);
        dimView.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        progressText.setText(R.string.qcc_video_upload);
    }

    /**
     * The only writer of mode. Modes 3 and 4 also show or hide the progress layout; modes 0, 1 and
     * 2 change only the button labels.
     */
    private void updateActionButtons(int newMode) {
        mode = newMode;
        if (newMode == 3) { // 업로드 중
            progressLayout.setVisibility(View.VISIBLE);
            firstButton.setText(R.string.qcc_pause);
            secondButton.setText(R.string.delete);
        } else if (newMode == 4) { // 업로드 중단
            progressLayout.setVisibility(View.GONE);
            firstButton.setText(R.string.qcc_upload);
            secondButton.setText(R.string.qcc_temp);
        } else if (newMode == 1 || newMode == 2) { // 수정
            firstButton.setText(R.string.qcc_modify_btn);
            secondButton.setText(R.string.delete);
        } else { // 신규
            firstButton.setText(R.string.qcc_upload);
            secondButton.setText(R.string.qcc_temp);
        }
    }

    /**
     * May be called off the main thread through onProgress, so the text update is posted to
     * progressHandler instead of set here.
     */
    private void setUploadProgress(int percent) {
        progressPercent = percent;
        progressHandler.post(progressRunnable);
    }

    /**
     * 0 selects math, 1 study, 2 aca, and 3 re-applies the current category after a load. Math
     * tags come from the picker dialog into mathTagGroup, while study and aca share the typed
     * studyTagGroup, so tags are cleared only when moving between math and the other two.
     */
    private void selectCategory(int index) {
        switch (index) {
            case 0:
                if (!category.equals("math")) {
                    tags.clear();
                    mathTagGroup.setTags(tags);
                    studyTagGroup.setVisibility(View.GONE);
                    mathTagGroup.setVisibility(View.VISIBLE);
                    category = "math";
                    mathCategory.setTextColor(getResources().getColor(R.color.white));
                    mathCategory.setBackgroundResource(R.drawable.round_rect_purple_full);
                    studyCategory.setTextColor(getResources().getColor(R.color.colorPrimary));
                    studyCategory.setBackgroundResource(R.drawable.round_rect_purple);
                    lifeCategory.setTextColor(getResources().getColor(R.color.colorPrimary));
                    lifeCategory.setBackgroundResource(R.drawable.round_rect_purple);
                    break;
                }
                break;
            case 1:
                if (!category.equals("study")) {
                    if (category.equals("math")) {
                        tags.clear();
                        studyTagGroup.setTags(tags);
                        mathTagGroup.setVisibility(View.GONE);
                        studyTagGroup.setVisibility(View.VISIBLE);
                    }
                    category = "study";
                    // For column posts math is greyed out by bindListeners, so its colors are
                    // reset only for video posts.
                    if (isVideo) {
                        mathCategory.setTextColor(getResources().getColor(R.color.colorPrimary));
                        mathCategory.setBackgroundResource(R.drawable.round_rect_purple);
                    }
                    studyCategory.setTextColor(getResources().getColor(R.color.white));
                    studyCategory.setBackgroundResource(R.drawable.round_rect_purple_full);
                    lifeCategory.setTextColor(getResources().getColor(R.color.colorPrimary));
                    lifeCategory.setBackgroundResource(R.drawable.round_rect_purple);
                    break;
                }
                break;
            case 2:
                if (!category.equals("aca")) {
                    if (category.equals("math")) {
                        tags.clear();
                        studyTagGroup.setTags(tags);
                        mathTagGroup.setVisibility(View.GONE);
                        studyTagGroup.setVisibility(View.VISIBLE);
                    }
                    category = "aca";
                    if (isVideo) {
                        mathCategory.setTextColor(getResources().getColor(R.color.colorPrimary));
                        mathCategory.setBackgroundResource(R.drawable.round_rect_purple);
                    }
                    studyCategory.setTextColor(getResources().getColor(R.color.colorPrimary));
                    studyCategory.setBackgroundResource(R.drawable.round_rect_purple);
                    lifeCategory.setTextColor(getResources().getColor(R.color.white));
                    lifeCategory.setBackgroundResource(R.drawable.round_rect_purple_full);
                    break;
                }
                break;
            // Case 3 sets category to a value that differs from the target so the guard in the
            // chosen case passes. A loaded "study" becomes "math" and then selectCategory(1),
            // which shows studyTagGroup; any unknown value falls back to math by way of "".
            case 3:
                if (category.equals("study")) {
                    category = "math";
                    selectCategory(1);
                    break;
                } else if (category.equals("aca")) {
                    category = "math";
                    selectCategory(2);
                    break;
                } else {
                    category = "";
                    selectCategory(0);
                    break;
                }
        }
        // Runs after every branch, including the recursive call from case 3, so focus goes back to
        // the title field.
        titleInput.requestFocus();
    }

    private void showUploadProgress() {
        dimView.setVisibility(View.VISIBLE);
        progressText.setText(R.string.qcc_content_upload);
        progressLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the thumbnail that submitContent will send and switches the widgets to the
     * custom-thumbnail state.
     */
    private void setThumbnailImage(String url) {
        thumbUrl = url;
        Glide.with(M_QccWriteActivity.this).load(thumbUrl).apply(RequestOptions.centerCropTransform()).into(thumbNewImage);
        thumbLabel.setText("");
        thumbNewDelete.setVisibility(View.VISIBLE);
        thumbNewSelect.setVisibility(View.VISIBLE);
        thumbNewLayout.setVisibility(View.GONE);
        autoThumbSelected.setVisibility(View.GONE);
        autoThumbUnselected.setVisibility(View.VISIBLE);
    }

    /**
     * Loading "" through Glide clears the image. The label falls back to the current title, as the
     * title watcher does.
     */
    private void clearThumbnail() {
        thumbUrl = "";
        Glide.with(M_QccWriteActivity.this).load(thumbUrl).apply(RequestOptions.centerCropTransform()).into(thumbNewImage);
        thumbLabel.setText("<" + titleInput.getText().toString() + ">");
        thumbNewDelete.setVisibility(View.GONE);
        thumbNewSelect.setVisibility(View.GONE);
        thumbNewLayout.setVisibility(View.VISIBLE);
        autoThumbUnselected.setVisibility(View.GONE);
        autoThumbSelected.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels the running request, removes the extracted frame file and drops the pending autosave
     * before finishing, so nothing runs against a finished screen.
     */
    private void closeScreen() {
        cancelTask();
        deleteTempThumb();
        cancelPendingCallbacks();
        finish();
    }

    private void deleteTempThumb() {
        if (!TextUtils.isEmpty(thumbFileUri)) {
            File deleteFile = new File(thumbFileUri.substring(7));
            if (deleteFile.exists()) {
                deleteFile.delete();
            }
        }
    }

    /**
     * The previous temp thumbnail is deleted first, so repeated video picks leave only one file.
     * videoPath must start with a 7-character scheme prefix. The frame is taken at 3,000,000 µs,
     * which is 3 s, and written as JPEG at quality 100. On failure, thumbFileUri is left empty.
     */
    private void extractVideoThumbnail() {
        Bitmap b;
        deleteTempThumb();
        thumbFileUri = "";
        // Frames are written under the app's external directory, and mkdirs creates the folders
        // the first time.
        File file = new File(QubeUtils.getExternalDir(this).getAbsolutePath() + "/mega_qube/question");
        if (!file.exists()) {
            file.mkdirs();
        }
        // The millisecond timestamp keeps each extracted frame's name unique.
        File file2 = new File(file, "thumbnail_" + System.currentTimeMillis() + ".jpg");
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FileOutputStream fos = null;
        try {
            String tPath = videoPath.substring(7);
            retriever.setDataSource(tPath);
            b = retriever.getFrameAtTime(3000000L);
            fos = new FileOutputStream(file2);
            b.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // Set only after the JPEG was written, so a failed extraction leaves it empty, as
            // cleared above.
            thumbFileUri = "file://" + file2.getPath();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Released in finally so the retriever's native resources are freed even when
                // setDataSource or getFrameAtTime throws.
                retriever.release();
            } catch (Exception e2) {
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e3) {
                }
            }
        }
    }

    /**
     * cancel(true) may interrupt a running task. The reference is kept, so later calls just cancel
     * the same finished task again.
     */
    public void cancelTask() {
        if (requestTask != null) {
            requestTask.cancel(true);
        }
    }

    /**
     * Only video posts can pick math; for column posts it stays unclickable, greyed out at 60%
     * alpha. Called after isVideo is known, so for edits it waits until the post has loaded.
     */
    private void bindListeners() {
        studyCategory.setOnClickListener(this);
        lifeCategory.setOnClickListener(this);

        if (isVideo) {
            mathCategory.setOnClickListener(this);
        } else {
            mathCategory.setBackgroundResource(R.drawable.round_rect_gray_full);
            mathCategory.setAlpha(0.6f);
        }
    }

    /**
     * Fills the form from the first element of aData. isVideo is set first because
     * selectCategory(3) and bindListeners both read it.
     */
    private void applyContentData(final JSONObject jObject) {
        try {
            if (jObject.has("aData")) {
                JSONObject item = jObject.getJSONArray("aData").getJSONObject(0);
                isVideo = item.getString("dng_flg").equals("1");
                thumbUrl = item.getString("img");
                if (isVideo) {
                    videoPath = item.getString("encode_url");
                    videoTime = QubeUtils.parseRankKey(item.getString("duration"));
                    uploadKey = item.getString("upload_key");
                    if (!TextUtils.isEmpty(videoTime)) {
                        durationText.setText(videoTime);
                        durationText.setVisibility(View.VISIBLE);
                    }
                    // With no upload key, the video picker is shown again so the user can choose a
                    // new file.
                    if (TextUtils.isEmpty(uploadKey)) {
                        videoNewLayout.setVisibility(View.VISIBLE);
                        autoThumbSelected.setVisibility(View.GONE);
                    }
                    if (!TextUtils.isEmpty(thumbUrl)) {
                        videoNewLayout.setBackgroundColor(getResources().getColor(R.color.black));
                        videoNewLayout.setAlpha(0.6f);
                        Glide.with(M_QccWriteActivity.this).load(thumbUrl).apply(RequestOptions.centerCropTransform()).into(thumbImage);
                    }
                    thumbTitle.setText(Html.fromHtml(getString(R.string.qcc_thumbnail)));
                } else {
                    videoThumbLayout.setVisibility(View.GONE);
                    thumbLabel.setVisibility(View.VISIBLE);
                    thumbTitle.setText(Html.fromHtml(getString(R.string.qcc_thumbnail_require)));
                    if (!TextUtils.isEmpty(thumbUrl)) {
                        setThumbnailImage(thumbUrl);
                    }
                }
                category = item.getString("cat_gbn");
                selectCategory(3);
                String hashtag = item.getString("hash_tag");
                // Splits on " #", so "#a #b #c" gives ["#a", "b", "c"]; the first part keeps its
                // '#' and the rest get it back, giving "#a", "#b", "#c". Empty parts are skipped.
                String[] parts = hashtag.split(" #");
                if ((parts.length > 0) && (!TextUtils.isEmpty(parts[0]))) {
                    tags.add(parts[0]);
                }
                for (int i = 1; i < parts.length; i++) {
                    if (!TextUtils.isEmpty(parts[i])) {
                        tags.add("#" + parts[i]);
                    }
                }
                // study and aca share studyTagGroup; any other category uses the math group.
                if (category.equals("study")) {
                    studyTagGroup.setTags(tags);
                } else if (category.equals("aca")) {
                    studyTagGroup.setTags(tags);
                } else {
                    mathTagGroup.setTags(tags);
                }
                String content_title = item.getString("title");
                titleInput.setText(content_title);
                String content_data = item.getString("content");
                if (!TextUtils.isEmpty(content_data)) {
                    // The stored body is URL-encoded, so it is decoded before display and before
                    // it is sent again with a later submit.
                    content = URLDecoder.decode(content_data, "UTF-8");
                    contentView.loadDataWithBaseURL(null, content, "text/html; charset=UTF-8", null, null);
                }
                bindListeners();
            }
        } catch (Exception e) {
            // Any missing field or parse error ends the fill here, so the form may be only partly
            // populated.
            Log.e("M_QccDetailActivity", "setContentData() e = " + e.toString());
        }
    }

    /**
     * Schedules one temp save 60000 ms (60 s) from now; the 110 and 121 replies call this again,
     * and so does onCreate for new posts.
     */
    private void scheduleRefresh() {
        refreshHandler.postDelayed(refreshRunnable, 60000);
    }

    /**
     * Clears only the autosave handler. Transcode polls on progressHandler keep running until
     * onDestroy.
     */
    private void cancelPendingCallbacks() {
        refreshHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Polls again after 5000 ms (5 s). It is posted on progressHandler so onDestroy can remove it.
     * On O and above the request goes through the service as message 5.
     */
    private void pollTranscodeStatus() {
        progressHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    sendServiceMessage(5, transcodeUrl);
                } else {
                    new HttpPostTask(transcodeCallback).execute(new String[]{transcodeUrl});
                }
            }
        }, 5000);
    }

    /**
     * Handles each transcode status reply. Success means result.item.channels[0].media_content_key
     * is non-empty, and then the post is submitted with the upload key. A server error or a
     * missing key polls again every 5 s without counting.
     */
    private DownloadCallback<HttpPostTask.Response> transcodeCallback = new DownloadCallback<HttpPostTask.Response>() {

        @Override
        public NetworkInfo getNetworkInfo() {
            // Same network lookup as the activity's own getNetworkInfo, which HttpPostTask calls
            // through this callback.
            ConnectivityManager networkManager = (ConnectivityManager) M_QccWriteActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
            return networkManager.getActiveNetworkInfo();
        }

        @Override
        public void onProgress(int state, int progress) {
        }

        @Override
        public void onComplete() {
        }

        @Override
        public void onError(HttpPostTask.Response error) {
        }

        @Override
        public void onSuccess(HttpPostTask.Response result) {
            try {
                JSONObject response = new JSONObject(result.body);
                if (response.getInt("error") == 0) {
                    boolean success = false;
                    if (response.has("result")) {
                        JSONObject content = response.getJSONObject("result");
                        if (content.has("item")) {
                            JSONObject item = content.getJSONObject("item");
                            if (item.has("channels")) {
                                JSONArray ch = item.getJSONArray("channels");
                                if (ch.length() > 0) {
                                    JSONObject channel = ch.getJSONObject(0);
                                    if (channel.has("media_content_key") && !TextUtils.isEmpty(channel.getString("media_content_key"))) {
                                        success = true;
                                        uploadKey = uploadFileKey;
                                        submitContent(uploadFileKey);
                                    }
                                }
                            }
                        }
                    }
                    if (!success) {
                        pollTranscodeStatus();
                    }
                } else {
                    pollTranscodeStatus();
                }
            } catch (Exception e) {
                // Only unparseable replies count. Counts 0 to 4 retry silently; at 5 a dialog
                // appears and its confirm raises the count to 6 and polls; 6 to 9 retry silently;
                // at 10 the user picks a temp save or leaving the screen.
                if (retryCount >= 5) {
                    if (retryCount == 5) {
                        progressLayout.setVisibility(View.GONE);
                        MessageDialog trancodingDialog = new MessageDialog();
                        trancodingDialog.setMessageRes(R.string.qcc_trans_coding_error_1);
                        trancodingDialog.setCancelable(false);
                        trancodingDialog.setPositiveButton(R.string.confirm, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                                progressLayout.setVisibility(View.VISIBLE);
                                retryCount++;
                                pollTranscodeStatus();
                            }
                        });
                        M_QccWriteActivity.this.getFragmentManager().beginTransaction().add(trancodingDialog, "").commitAllowingStateLoss();
                    } else {
                        if (retryCount < 10) {
                            retryCount++;
                            pollTranscodeStatus();
                        } else {
                            progressLayout.setVisibility(View.GONE);
                            MessageDialog trancodingDialog2 = new MessageDialog();
                            trancodingDialog2.setMessageRes(R.string.qcc_trans_coding_error_2);
                            trancodingDialog2.setPositiveButton(R.string.qcc_temp, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                    // The temp save uses the upload key even though transcoding
                                    // has not confirmed it yet.
                                    isTempSave = true;
                                    uploadKey = uploadFileKey;
                                    submitContent(uploadFileKey);
                                }
                            });
                            trancodingDialog2.setNegativeButton(R.string.qcc_cancel, new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onButtonClick() {
                                    closeScreen();
                                }
                            });
                            M_QccWriteActivity.this.getFragmentManager().beginTransaction().add(trancodingDialog2, "").commitAllowingStateLoss();
                        }
                    }
                } else {
                    retryCount++;
                    pollTranscodeStatus();
                }
                Log.e("M_QccWriteActivity", "progressCallback e = " + e.toString());
            }
        }
    };

    /**
     * Clears the in-flight flag first, because startVideoUpload would otherwise skip on its own
     * guard. pendingUploadUrl is set only by the 108 reply, so only that reply moves on to the
     * upload.
     */
    @Override
    public void onComplete() {
        actionCancelled = false;
        cancelTask();
        if (pendingUploadUrl != null) {
            startVideoUpload(pendingUploadUrl);
            pendingUploadUrl = null;
        }
    }

    /**
     * Only state 0 carries upload percentages; -1 and other states are ignored.
     */
    @Override
    public void onProgress(int state, int progress) {
        if (state != -1) {
            switch (state) {
                case 0:
                    setUploadProgress(progress);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Branches on requestCode, the code of the last started request. Any JSON error hides the
     * overlay and resets the buttons to mode 0.
     */
    @Override
    public void onSuccess(String result) {
        try {
            JSONObject jObject = new JSONObject(result);
            FragmentTransaction completeDialogTransaction;
            Toast toast;
            switch (requestCode) {
                case 61:
                    // Upload accepted: isActive goes false so pause and resume are no-ops, the
                    // text switches to transcoding, and the first status check is sent at once;
                    // later checks come from pollTranscodeStatus.
                    if (jObject.getInt("error") == 0) {
                        isActive = false;
                        progressText.setText(R.string.qcc_video_transcoding);
                        uploadingText.setText("");
                        retryCount = 0;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            sendServiceMessage(5, transcodeUrl);
                            return;
                        } else {
                            new HttpPostTask(transcodeCallback).execute(new String[]{transcodeUrl});
                            return;
                        }
                    }
                    // Upload rejected: the screen returns to mode 0 so the user can try again.
                    updateUploadView(false);
                    MessageDialog complete = new MessageDialog();
                    complete.setMessageRes(R.string.qcc_video_upload_error);
                    complete.setCancelable(false);
                    complete.setPositiveButton(R.string.confirm, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {
                        }
                    });
                    // commitAllowingStateLoss keeps a reply that arrives after onSaveInstanceState
                    // from throwing when the dialog is added.
                    completeDialogTransaction = this.getFragmentManager().beginTransaction().add(complete, "");
                    completeDialogTransaction.commitAllowingStateLoss();
                    return;
                case 110:
                    // "0000" fills the form and starts autosave. "1009" shows the server's message
                    // and closes on OK. Anything else only shows a network toast.
                    if (jObject.getString("result").equals("0000")) {
                        applyContentData(jObject);
                        scheduleRefresh();
                        return;
                    } else if (jObject.getString("result").equals("1009")) {
                        MessageDialog errorDialog = new MessageDialog();
                        errorDialog.setMessage(jObject.getString("msg"));
                        errorDialog.setCancelable(false);
                        errorDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                                M_QccWriteActivity.this.finish();
                            }
                        });
                        errorDialog.show(this.getFragmentManager(), "");
                        return;
                    } else {
                        toast = Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                case 108:
                    if (jObject.getString("result").equals("0000")) {
                        // Only stores the upload details here; onComplete starts the upload once
                        // this task has cleared the in-flight flag.
                        JSONObject data = jObject.getJSONArray("aData").getJSONObject(0);
                        if (data != null) {
                            pendingUploadUrl = data.getString("upload_url");
                            uploadFileKey = data.getString("upload_file_key");
                            transcodeUrl = ApiHelper.getBratetixContentUrl() + uploadFileKey + ApiHelper.getAccessToken();
                            return;
                        }
                        return;
                    }
                    return;
                case 121:
                    // The reply carries its payload as a JSON string in "d". Its pidx becomes
                    // itemIndex, so later saves target the same record.
                    JSONObject dObject = new JSONObject(jObject.getString("d"));
                    if (dObject.getString("ResultCode").equals("0000")) {
                        itemIndex = Integer.parseInt(dObject.getString("pidx"));
                        // Autosaves stay silent; a temp save the user started hides the overlay,
                        // shows a toast and sets isTempSaved so Back no longer asks.
                        if (isTempSave) {
                            updateUploadView(false);
                            isTempSave = false;
                            isTempSaved = true;
                            toast = Toast.makeText(this, R.string.qcc_temp_complete, Toast.LENGTH_LONG);
                            toast.show();
                        }
                        // Every successful temp save schedules the next autosave, which keeps the
                        // 60 s cycle going.
                        scheduleRefresh();
                        return;
                    } else if (dObject.getString("ResultCode").equals("1005")) {
                        MessageDialog errorDialog2 = new MessageDialog();
                        errorDialog2.setMessage(dObject.getString("ResultMsg"));
                        errorDialog2.setCancelable(false);
                        errorDialog2.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                            }
                        });
                        completeDialogTransaction = this.getFragmentManager().beginTransaction().add(errorDialog2, "");
                        completeDialogTransaction.commitAllowingStateLoss();
                        return;
                    } else {
                        toast = Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                default:
                    return;
                case 114:
                    // A successful delete returns RESULT_OK and closes; closeScreen also removes
                    // any extracted frame.
                    if (jObject.getString("result").equals("0000")) {
                        this.setResult(Activity.RESULT_OK);
                        closeScreen();
                        return;
                    } else {
                        toast = Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG);
                        toast.show();
                        return;
                    }
                case 113:
                    String dData = jObject.getString("d");
                    JSONObject dObject2 = new JSONObject(dData);
                    // On success the frame file is deleted, and the screen closes only when the
                    // user confirms the dialog. The message depends on whether the post was new or
                    // promoted from temp, or edited.
                    if (dObject2.getString("ResultCode").equals("0000")) {
                        updateUploadView(false);
                        deleteTempThumb();
                        MessageDialog complete2 = new MessageDialog();
                        if (isWrite || isTemp) {
                            complete2.setMessageRes(R.string.qcc_upload_complete);
                        } else {
                            complete2.setMessageRes(R.string.qcc_modify_complete);
                        }
                        complete2.setCancelable(false);
                        complete2.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                                M_QccWriteActivity.this.setResult(Activity.RESULT_OK);
                                M_QccWriteActivity.this.closeScreen();
                            }
                        });
                        completeDialogTransaction = this.getFragmentManager().beginTransaction().add(complete2, "");
                        completeDialogTransaction.commitAllowingStateLoss();
                        return;
                    }
                    toast = Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG);
                    toast.show();
                    return;
            }
        } catch (Exception e) {
            updateUploadView(false);
            Log.e("M_QccWriteActivity", "updateFromDownload() e = " + e.toString());
        }
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager networkManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return networkManager.getActiveNetworkInfo();
    }

    @Override
    public void onError(String result) {
    }

    /**
     * Results come back in a chain: 256 is a picked gallery image, sent on to
     * M_QccImageEditActivity as 278; 278 is the edited image, whose first path becomes the
     * thumbnail; 277 is the body from the editor; 279 is a newly chosen video.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        String[] paths;
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 256: // Gallery select
                    if (data != null) {
                        if (data.hasExtra("intent_gallery_image_path_list")) {
                            paths = data.getStringArrayExtra("intent_gallery_image_path_list");
                            Intent crop = new Intent(this, M_QccImageEditActivity.class);
                            crop.putExtra("intent_photo_type", requestCode);
                            crop.putExtra("intent_gallery_image_path_list", paths);
                            crop.putExtra("intent_photo_result_type", 278);
                            startActivityForResult(crop, 278);
                            return;
                        }
                        return;
                    }
                    return;
                case 277: // Contents Editor
                    if (data != null) {
                        content = data.getStringExtra("content");
                        // The editor's text goes through normalizeContent before display, so a
                        // missing extra becomes "" instead of null.
                        content = normalizeContent(content);
                        contentView.loadDataWithBaseURL(null, content, "text/html; charset=UTF-8", null, null);
                        return;
                    }
                    return;
                case 278: // Image Edit
                    if (data != null) {
                        if (data.hasExtra("intent_gallery_image_path_list")) {
                            paths = data.getStringArrayExtra("intent_gallery_image_path_list");
                            if ((paths != null) && (paths.length > 0)) {
                                setThumbnailImage(paths[0]);
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                case 279: // Video select
                    if (data != null && data.hasExtra("intent_qcc_write_video_url")) {
                        videoPath = data.getStringExtra("intent_qcc_write_video_url");
                        // Extracting deletes the frame from any earlier pick, so only one temp
                        // file exists.
                        extractVideoThumbnail();
                    }
                    if (data != null && data.hasExtra("intent_qcc_write_video_time")) {
                        videoTime = data.getStringExtra("intent_qcc_write_video_time");
                        durationText.setText(videoTime);
                        durationText.setVisibility(View.VISIBLE);
                    }
                    videoNewLayout.setVisibility(View.GONE);
                    // If extraction failed, thumbFileUri is "" and Glide clears the view.
                    Glide.with(M_QccWriteActivity.this).load(thumbFileUri).apply(RequestOptions.centerCropTransform()).into(thumbImage);
                    autoThumbSelected.setVisibility(View.VISIBLE);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Asks only when there are unsaved changes and no temp save has succeeded. The message names a
     * video, a column or an edit according to isWrite and isVideo.
     */
    @Override
    public void onBackPressed() {
        if (isDirty && !isTempSaved) {
            int toastResId;
            if (isWrite) {
                if (isVideo) {
                    toastResId = R.string.qcc_cancel_video;
                } else {
                    toastResId = R.string.qcc_cancel_column;
                }
            } else {
                toastResId = R.string.qcc_cancel_modify;
            }
            MessageDialog backPressedDialog = new MessageDialog();
            backPressedDialog.setMessageRes(toastResId);
            backPressedDialog.setPositiveButton(R.string.yes, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {
                    closeScreen();
                }
            });
            backPressedDialog.setNegativeButton(R.string.no, new MessageDialog.ButtonClickListener() {
                @Override
                public void onButtonClick() {
                }
            });
            backPressedDialog.show(this.getFragmentManager(), "");
        } else {
            closeScreen();
        }
    }

    @Override
    public void onClick(View v) {
        // 연속 클릭 방지
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return;
        }
        lastClickTime = System.currentTimeMillis();
        // While a request is in flight every click is ignored, including the close button.
        if (actionCancelled) {
            return;
        }
        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();
                return;
            case R.id.tv_btn_make_qcc:
                Intent webViewIntent = new Intent(this, WebViewActivity.class);
                webViewIntent.putExtra("intent_webview_goto_target", 16);
                this.startActivity(webViewIntent);
                return;
            case R.id.rl_qcc_write_video_new: // Video select
                Intent videoIntent = new Intent(this, VideoGridActivity.class);
                videoIntent.putExtra("intent_qcc_write_video_url", true);
                startActivityForResult(videoIntent, 279);
                return;
            case R.id.ll_qcc_write_thumb_new: // New thumbnail
                isDirty = true;
                Intent gridIntent = new Intent(this, GalleryGridActivity.class);
                gridIntent.putExtra("intent_gallery_select_max_count", 1);
                startActivityForResult(gridIntent, 256);
                return;
            case R.id.iv_qcc_write_thumb_new_delete: // Delete thumbnail
                isDirty = true;
                clearThumbnail();
                return;
            case R.id.tv_qcc_write_category_math:
                isDirty = true;
                selectCategory(0);
                return;
            case R.id.tv_qcc_write_category_study:
                isDirty = true;
                selectCategory(1);
                return;
            case R.id.tv_qcc_write_category_life:
                isDirty = true;
                selectCategory(2);
                return;
            case R.id.ll_qcc_write_content: // Contents Editor
                isDirty = true;
                Intent i = new Intent(this, M_QccEditorActivity.class);
                i.putExtra("content", content);
                startActivityForResult(i, 277);
                return;
            // Hashtag areas open the picker only for math; for other categories the case falls
            // through to default and does nothing.
            case R.id.tag_group_edit_no:
            case R.id.ll_tag_group_layout:
                if (category.equals("math")) {
                    isDirty = true;
                    QccHashtagDialogFragment dialog = new QccHashtagDialogFragment();
                    dialog.setListener(M_QccWriteActivity.this);
                    dialog.show(this.getFragmentManager(), "");
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Wires the views, then reads the intent extras to pick new video, new column or edit mode; an
     * edit only fills the form after the 110 reply.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_m_qcc_write);

        session = MemberSession.getInstance();

        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.tv_btn_make_qcc).setOnClickListener(this);

        TextView title = findViewById(R.id.tv_title_bar_title);

        thumbTitle = findViewById(R.id.tv_qcc_write_title_thumb);
        thumbTitle.setText(Html.fromHtml(getString(R.string.qcc_thumbnail)));
        TextView category = findViewById(R.id.tv_qcc_write_title_category);
        category.setText(Html.fromHtml(getString(R.string.qcc_category)));
        TextView subject = findViewById(R.id.tv_qcc_write_title_title);
        subject.setText(Html.fromHtml(getString(R.string.qcc_title)));
        TextView content = findViewById(R.id.tv_qcc_write_title_content);
        content.setText(Html.fromHtml(getString(R.string.qcc_content)));
        TextView hashtag = findViewById(R.id.tv_qcc_write_title_hashtag);
        hashtag.setText(Html.fromHtml(getString(R.string.qcc_hashtag)));

        videoNewLayout = findViewById(R.id.rl_qcc_write_video_new);
        videoNewLayout.setOnClickListener(this);
        videoThumbLayout = findViewById(R.id.rl_qcc_write_thumb_video);
        thumbImage = findViewById(R.id.iv_qcc_write_thumb_auto);
        durationText = findViewById(R.id.tv_qcc_write_thumb_time);
        thumbLabel = findViewById(R.id.tv_qcc_write_thumb_column);
        autoThumbSelected = findViewById(R.id.v_qcc_write_thumb_auto_select);
        autoThumbUnselected = findViewById(R.id.v_qcc_write_thumb_auto_unselect);
        thumbNewLayout = findViewById(R.id.ll_qcc_write_thumb_new);
        thumbNewLayout.setOnClickListener(this);
        thumbNewImage = findViewById(R.id.iv_qcc_write_thumb_new);
        thumbNewDelete = findViewById(R.id.iv_qcc_write_thumb_new_delete);
        thumbNewDelete.setOnClickListener(this);
        thumbNewSelect = findViewById(R.id.v_qcc_write_thumb_new_select);
        mathCategory = findViewById(R.id.tv_qcc_write_category_math);
        studyCategory = findViewById(R.id.tv_qcc_write_category_study);
        lifeCategory = findViewById(R.id.tv_qcc_write_category_life);
        titleInput = findViewById(R.id.et_qcc_write_title);
        contentView = findViewById(R.id.wv_qcc_write_content);
        firstButton = findViewById(R.id.tv_qcc_write_first_btn);
        secondButton = findViewById(R.id.tv_qcc_write_second_btn);
        firstButton.setOnClickListener(buttonListener);
        secondButton.setOnClickListener(buttonListener);
        dimView = findViewById(R.id.v_qcc_write_dim);
        // dimView has no case in onClick, so clicks on the overlay do nothing and do not reach the
        // views under it.
        dimView.setOnClickListener(this);
        progressLayout = findViewById(R.id.ll_qcc_write_progress);
        progressText = findViewById(R.id.tv_qcc_write_progress);
        uploadingText = findViewById(R.id.tv_qcc_write_uploading);

        // Until the title is typed, a column post's text thumbnail shows the title-prompt string
        // in angle brackets.
        String defaultColumn = getString(R.string.qcc_toast_title);
        thumbLabel.setText("<" + defaultColumn + ">");
        titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int startSeq, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                isDirty = true;
                // Only a column post without an image thumbnail mirrors the title into the text
                // thumbnail.
                if ((isVideo == false) && (TextUtils.isEmpty(thumbUrl))) {
                    String title = s.toString();
                    thumbLabel.setText("<" + title + ">");
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int startSeq, int before, int count) {
            }
        });
        // Stops the ScrollView from taking the WebView's touches and treats a tap as a request to
        // edit. Returning false lets the WebView handle the event as well.
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ((WebView) v).requestDisallowInterceptTouchEvent(true);
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        touchStarted = true;
                        touchDownX = event.getX();
                        touchDownY = event.getY();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        break;
                    case MotionEvent.ACTION_UP:
                        if (touchStarted) {
                            touchStarted = false;
                            float touchUpX = event.getX();
                            float touchUpY = event.getY();
                            float checkX = Math.abs(touchDownX - touchUpX);
                            float checkY = Math.abs(touchDownY - touchUpY);
                            // 탭으로 판단되면 편집 화면으로 이동
                            if ((checkX < 10.0f) && (checkY < 10.0f)) {
                                Intent i = new Intent(M_QccWriteActivity.this, M_QccEditorActivity.class);
                                i.putExtra("content", M_QccWriteActivity.this.content);
                                startActivityForResult(i, 277);
                            }
                        }
                    default:
                        break;
                }
                return false;
            }
        });
        findViewById(R.id.ll_qcc_write_content).setOnClickListener(this);

        studyTagGroup = findViewById(R.id.tag_group_edit);
        // Tags typed into studyTagGroup are mirrored into tags with a '#' prefix.
        studyTagGroup.setOnTagChangeListener(new TagGroup.OnTagChangeListener() {
            @Override
            public void onAppend(TagGroup tagGroup, String tag) {
                isDirty = true;
                tags.add("#" + tag);
                // The group adds its next input tag after this returns, so the list is shown then.
                studyTagGroup.post(new Runnable() {
                    @Override
                    public void run() {
                        studyTagGroup.setTags(tags);
                    }
                });
            }

            @Override
            public void onDelete(TagGroup tagGroup, String tag) {
                isDirty = true;
                // Removes only the first matching entry, so a duplicate tag needs one delete per
                // copy.
                for (int i = 0; i < tags.size(); i++) {
                    if (tags.get(i).equals(tag)) {
                        tags.remove(i);
                        break;
                    }
                }
            }
        });

        // The math group is not typed into; a click on it or on a tag opens the picker, whose
        // choice arrives in onSelected.
        mathTagGroup = findViewById(R.id.tag_group_edit_no);
        mathTagGroup.setOnClickListener(this);
        mathTagGroup.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(String tag) {
                isDirty = true;
                QccHashtagDialogFragment dialog = new QccHashtagDialogFragment();
                dialog.setListener(M_QccWriteActivity.this);
                dialog.show(M_QccWriteActivity.this.getFragmentManager(), "");
            }
        });
        findViewById(R.id.ll_tag_group_layout).setOnClickListener(this);
        ScrollView sv = findViewById(R.id.sv_qcc_write);
        // Asks the ScrollView to bring the thumbnail heading into view when the screen opens.
        sv.requestChildFocus(thumbTitle, thumbTitle);

        Intent i = getIntent();
        if (i.hasExtra("intent_qcc_write_or_modify")) {
            // Without this extra the screen stays in write mode.
            isWrite = i.getStringExtra("intent_qcc_write_or_modify").equals("write");
        }
        if (isWrite) {
            updateActionButtons(0);
            if (i.hasExtra("intent_qcc_video_or_column")) {
                isVideo = i.getStringExtra("intent_qcc_video_or_column").equals("video");
            }
            if (isVideo) {
                if (i.hasExtra("intent_qcc_write_video_url")) {
                    videoPath = i.getStringExtra("intent_qcc_write_video_url");
                    extractVideoThumbnail();
                }
                if (i.hasExtra("intent_qcc_write_video_time")) {
                    videoTime = i.getStringExtra("intent_qcc_write_video_time");
                    durationText.setText(videoTime);
                    durationText.setVisibility(View.VISIBLE);
                }
                Glide.with(M_QccWriteActivity.this).load(thumbFileUri).apply(RequestOptions.centerCropTransform()).into(thumbImage);
                thumbTitle.setText(Html.fromHtml(getString(R.string.qcc_thumbnail)));
                selectCategory(0); // math
            } else {
                title.setText(R.string.qcc_write_column);
                videoThumbLayout.setVisibility(View.GONE);
                thumbLabel.setVisibility(View.VISIBLE);
                thumbTitle.setText(Html.fromHtml(getString(R.string.qcc_thumbnail_require)));
                selectCategory(1); // study
            }
            bindListeners();
            // New posts start the autosave timer at once; edits start it only after the 110 reply
            // loads the post.
            scheduleRefresh();
        } else {
            title.setText(R.string.qcc_modify);
            if (i.hasExtra("intent_qcc_register_or_temp")) {
                isTemp = i.getStringExtra("intent_qcc_register_or_temp").equals("temp");
            }
            if (isTemp) {
                updateActionButtons(2);
            } else {
                updateActionButtons(1);
            }
            if (getIntent().hasExtra("intent_qcc_index")) {
                // If the extra is missing, itemIndex stays -1 and requestLoad still sends idx=-1.
                itemIndex = getIntent().getIntExtra("intent_qcc_index", 0);
            }
            requestLoad(itemIndex);
        }
    }

    /**
     * Starts the upload service in the foreground and binds to it. serviceBound is set before the
     * connection is made, so sendServiceMessage also checks serviceMessenger before sending.
     */
    private void startUploadService(String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            serviceIntent = new Intent(this, M_QccUploadService.class);
            serviceIntent.putExtra("url", url);
            startForegroundService(serviceIntent);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            serviceBound = true;
        }
    }

    /**
     * Unbinds only if bound, then stops the service if it was ever started.
     */
    private void stopUploadService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (null != serviceIntent) {
            stopService(serviceIntent);
        }
    }

    @Override
    protected void onDestroy() {
        // Clears both handlers so neither an autosave nor a transcode poll runs after destruction,
        // then stops the service on O and above.
        super.onDestroy();
        cancelPendingCallbacks();
        progressHandler.removeCallbacksAndMessages(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopUploadService();
        }
    }

    // -----------------------------
    // Service Connection
    // -----------------------------

    private Intent serviceIntent;
    private boolean serviceBound = false;
    private Messenger serviceMessenger;
    /**
     * Its Handler is built while the activity is constructed, so replies run on the main thread.
     * Only reply 1 does anything: it forwards message.obj as the URL in message 2, which starts
     * the upload with requestTask.
     */
    private Messenger replyMessenger = new Messenger(new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    sendServiceMessage(2, (String) message.obj);
                    break;
                case 2:
                    break;
                case 3:
                    break;
                case 4:
                    break;
                case 5:
                    break;
                default:
                    break;
            }
            return false;
        }
    }));
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The first message, 1, hands the service replyMessenger; the service's reply to it
            // starts the upload.
            serviceMessenger = new Messenger(binder);
            try {
                Message serviceMsg = Message.obtain(null, 1);
                serviceMsg.replyTo = replyMessenger;
                serviceMessenger.send(serviceMsg);
            } catch (Exception e) {
                Log.e("M_QccWriteActivity", "ServiceConnection e = " + e.toString());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Message codes match the cases: 2 upload with the task and URL, 3 pause, 4 resume, 5 a
     * transcode check with a new HttpPostTask, and 6 a post submit with the task. Nothing is sent
     * until the service is bound and connected.
     */
    private void sendServiceMessage(int requestCode, String url) {
        if (serviceBound && serviceMessenger != null) {
            try {
                Message serviceMsg = new Message();
                Bundle data;
                switch (requestCode) {
                    case 2: // video upload
                        serviceMsg = Message.obtain(null, 2, requestTask);
                        data = new Bundle();
                        data.putString("url", url);
                        serviceMsg.setData(data);
                        break;
                    case 3: // pause
                        serviceMsg = Message.obtain(null, 3, "true");
                        break;
                    case 4: // resume
                        serviceMsg = Message.obtain(null, 4, "false");
                        break;
                    case 5: // transcoding
                        serviceMsg = Message.obtain(null, 5, new HttpPostTask(transcodeCallback));
                        data = new Bundle();
                        data.putString("url", url);
                        serviceMsg.setData(data);
                        break;
                    case 6: // content request
                        serviceMsg = Message.obtain(null, 6, requestTask);
                        data = new Bundle();
                        data.putString("url", url);
                        serviceMsg.setData(data);
                        break;
                    default:
                        break;
                }
                // Every message carries replyMessenger, so the service can answer any of them.
                serviceMsg.replyTo = replyMessenger;
                serviceMessenger.send(serviceMsg);
            } catch (Exception e) {
                Log.e("M_QccWriteActivity", "sendMessageToService e = " + e.toString());
            }
        }
    }

    // -----------------------------
    // Hashtag popup
    // -----------------------------
    @Override
    public void onSelected(ArrayList<String> selectedTags) {
        tags = selectedTags;
        mathTagGroup.setTags(tags);
        mathTagGroup.setVisibility(View.VISIBLE);
    }

}
