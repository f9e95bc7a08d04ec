/*
 * Runs an inquiry chat screen. onCreate wires the buttons and the list, then loadDialogList
 * fetches the message history through request 30. Later sends go through deleteMessage for text
 * (request 31) or sendPhotoMessage for a photo (request 67). All three share the loading flag,
 * requestCode, requestTask and pendingMessage, and each new request cancels the previous task, so
 * onSuccess reads the reply by the code set last. retryCount makes the onComplete callback a
 * one-shot guard, so the history is fetched once per activity. Camera and gallery results come
 * back through onActivityResult, which builds a photo message for sendPhotoMessage.
 */
package net.garrafen.qube;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.garrafen.qube.Media.CameraActivity;
import net.garrafen.qube.Media.GalleryGridActivity;
import net.garrafen.qube.Media.ImageViewActivity;
import net.garrafen.qube.chat.ChatAdapter;
import net.garrafen.qube.chat.ChatMessage;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inquiry chat screen. It loads the message list once, then sends text (request 31) or a photo
 * (request 67). A sent message is appended only when the server confirms it. One DownloadTask runs
 * at a time, and requestCode tells onSuccess which reply it is reading.
 */
public class ErrorSendActivity extends BaseActivity implements View.OnClickListener, ChatAdapter.ActionListener, DownloadCallback<String> {
    private MemberSession session = MemberSession.getInstance();
    private long lastClickTime = 0;  // 마지막 클릭 시간(중복 클릭 방지용 변수)
    private boolean loading = false;  // 응답 처리 완료 전 중복 클릭 방지용 변수
    /**
     * 0 before the history request, 1 while it is outstanding, and -1 once onComplete has run
     * loadDialogList again; loadDialogList does nothing once it is negative.
     */
    private int retryCount = 0;
    /**
     * Code of the request started last; onSuccess switches on it, so it must be set before the
     * task executes.
     */
    private int requestCode;
    private DownloadTask requestTask;
    /**
     * Message waiting for server confirmation; onSuccess appends it for codes 31 and 67 only when
     * the reply reports success.
     */
    private ChatMessage pendingMessage = null;
    private LinearLayout mediaTypeFrame;
    private FrameLayout progressLayout;
    private RecyclerView chatList;
    private LinearLayoutManager layoutManager;
    private EditText inputText;
    private ChatAdapter chatAdapter;

    /**
     * Opens the image viewer over every image message in the chat, starting at the tapped one.
     */
    @Override
    public void onImageClick(ChatMessage item, ArrayList<ChatMessage> items, String repMasterName, String repStudentName) {
        long nowClickTime = System.currentTimeMillis();
        // Ignores taps within 500 ms of the previous one; lastClickTime is shared with
        // onCancelMessage and onClick, so a tap on any of them debounces the others.
        if (nowClickTime - this.lastClickTime < 500) {
            return;
        }
        this.lastClickTime = System.currentTimeMillis();

        // Only messages with mediaType 1 go to the viewer; the three arrays built below stay
        // index-aligned with this list.
        ArrayList<ChatMessage> imageItems = new ArrayList<>();
        for (ChatMessage chatMessage : items) {
            if (chatMessage.mediaType == 1) {
                imageItems.add(chatMessage);
            }
        }

        if (imageItems.size() > 0) {
            String[] imagePathList = new String[imageItems.size()];
            String[] imageDateList = new String[imageItems.size()];
            String[] imageProfileNameList = new String[imageItems.size()];

            int startPosition = 0;

            int index = 0; // index of imageItems
            for (ChatMessage imageItem : imageItems) {
                imagePathList[index] = imageItem.text;
                imageDateList[index] = imageItem.dateText;

                // Role suffixes appended to the display name; when getUserType returns 1 the two
                // labels swap, so the same viewType gets the opposite role label.
                String mName = " 마스터";
                String sName = " 학생";

                if ((this.session.getUserType(this) == 1)) {
                    mName = " 학생";
                    sName = " 마스터";
                }

                // viewType 1 or 2 takes the master name and 3 or 4 the student name, each falling
                // back to the session member id when the passed name is empty; any other viewType
                // leaves a null entry.
                if (imageItem.viewType == 1 || imageItem.viewType == 2) {
                    imageProfileNameList[index] = (TextUtils.isEmpty(repMasterName) ? this.session.getMemberId() : repMasterName) + mName;
                } else if (imageItem.viewType == 3 || imageItem.viewType == 4) {
                    imageProfileNameList[index] = (TextUtils.isEmpty(repStudentName) ? this.session.getMemberId() : repStudentName) + sName;
                }

                // The start is matched by image path, so if two images share a path the later
                // index wins. Example: items [text, image A, image B] tapped on B gives imageItems
                // [A, B] and startPosition 1.
                if (item.text.equals(imageItem.text)) {
                    startPosition = index;
                }
                index++;
            }

            Intent intent = new Intent(this, ImageViewActivity.class);
            intent.putExtra("pathList", imagePathList);
            intent.putExtra("dateList", imageDateList);
            intent.putExtra("imageProfileNameList", imageProfileNameList);
            intent.putExtra("position", startPosition);

            this.startActivity(intent);
        }
    }

    @Override
    public void onCancelMessage(ChatMessage item) {
        long nowClickTime = System.currentTimeMillis();
        if (nowClickTime - this.lastClickTime < 500) {
            return;
        }
        this.lastClickTime = System.currentTimeMillis();
        if (item.mediaType == 1) {
            Intent intent = new Intent(this, ImageViewActivity.class);
            intent.putExtra("intent_image_path", item.text);
            this.startActivity(intent);
        }
    }

    /**
     * Drives the one-shot history load. The first call (retryCount 0) sends request 30 and moves
     * retryCount to 1. The call from onComplete sees 1 and sets it to -1 without sending, and
     * every later call returns at once. The overlay shown on the first two calls is hidden by
     * onComplete.
     */
    private void loadDialogList() {
        if (this.retryCount < 0) {
            return;
        }
        progressLayout.setVisibility(View.VISIBLE);
        try {
            if (this.retryCount != 0) {
                this.retryCount = -1;
            } else {
                JSONObject params = new JSONObject();
                JSONObject requestBBSDlgList = new JSONObject();
                requestBBSDlgList.put("mem_key", this.session.getStoredMemKey(this));
                requestBBSDlgList.put("BBSCode", 5);
                requestBBSDlgList.put("Page", 1);
                // Only page 1 with up to 100 entries is requested; entries beyond that are not
                // fetched by this screen.
                requestBBSDlgList.put("PageCount", 100);
                params.put("requestBBSDlgList", requestBBSDlgList);

                this.sendRequest(30, params);
            }

            if (this.retryCount >= 0) { this.retryCount++; }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the screen after a null or unparsable reply: hides the overlay, clears loading and
     * cancels the current task.
     */
    private void dismissProgress() {
        QubeUtils.showNetworkError(this, false);
        progressLayout.setVisibility(View.GONE);
        this.loading = false;
        this.cancelRequest();
    }

    // 요청(json)을 서버에 전송하는 함수
    private void sendRequest(int code, JSONObject obj) {
        // While a request is running this returns without sending, so the caller's request is
        // dropped.
        if (this.loading) {
            return;
        }

        // Cancels any earlier task before the new one takes over requestTask.
        this.cancelRequest();
        this.loading = true;
        this.requestCode = code;
        this.requestTask = new DownloadTask(this, obj);
        this.requestTask.execute(ApiHelper.buildApiPath(this.requestCode));
    }

    /**
     * Uploads a photo message as request 67 through the DownloadTask constructor that takes field
     * arrays rather than JSON. It sets loading itself instead of going through sendRequest, so it
     * does not check the loading flag first.
     */
    private void sendPhotoMessage(ChatMessage item) {
        try {
            this.pendingMessage = item;

            // params and values pair up by index: mem_key, BBSCode 5, and the image path held in
            // item.text.
            String[] params = new String[]{
                    "mem_key",
                    "BBSCode",
                    "Content"
            };
            String[] values = new String[]{
                    this.session.getStoredMemKey(this),
                    "5",
                    item.text
            };
            this.cancelRequest();
            this.loading = true;
            progressLayout.setVisibility(View.VISIBLE);
            this.requestCode = 67;
            this.requestTask = new DownloadTask(this, params, values);
            this.requestTask.execute(ApiHelper.buildApiPath(this.requestCode));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a text message as request 31 under the same board code 5 as the history load; the
     * message joins the list only after onSuccess confirms it.
     */
    private void deleteMessage(ChatMessage item) {
        try {
            // Kept so onSuccess can append it when request 31 succeeds.
            this.pendingMessage = item;

            JSONObject params = new JSONObject();
            JSONObject requestBBSList = new JSONObject();
            requestBBSList.put("mem_key", this.session.getStoredMemKey(this));
            requestBBSList.put("BBSCode", 5);
            requestBBSList.put("Content", item.text);
            params.put("requestBBSList", requestBBSList);

            this.sendRequest(31, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * requestTask is not cleared here, so repeated calls just cancel the same task again.
     */
    public void cancelRequest() {
        if (this.requestTask != null) {
            this.requestTask.cancel(true);
        }
    }

    @Override
    public void onComplete() {
        this.loading = false;
        this.cancelRequest();

        this.loadDialogList();
        if (this.retryCount < 0) {
            // 문의내역 로딩 완료
            progressLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgress(int progress, int length) {
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo;
    }

    @Override
    public void onError(String result) {
        progressLayout.setVisibility(View.GONE);
    }

    @Override
    public void onSuccess(String result) {
        String decResult = null;

        // A null body takes the same reset path as a parse failure.
        if (result == null) {
            this.dismissProgress();
            return;
        }

        try {
            JSONObject jsonObj = new JSONObject(result);
            decResult = jsonObj.getString("d");
            JSONObject d = new JSONObject(decResult);

            switch (requestCode) {
                case 30: {
                    // 문의 조회
                    String resultCode = d.getJSONObject("ResponseResult").getString("ResultCode");
                    if (resultCode.equals("0000")) {
                        JSONArray items = d.getJSONArray("BBSDlgList");
                        this.chatAdapter.loadQuestions(items);
                        // Scrolls to the last row after the list is replaced.
                        this.layoutManager.scrollToPosition(this.chatAdapter.getItemCount() - 1);
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                }
                case 31: {
                    // 문의 전송
                    String resultCode2 = d.getString("ResultCode");
                    if (resultCode2.equals("0000")) {
                        // Only now does the pending text join the list and the input box clear; on
                        // any other code the text stays in the box and no toast is shown.
                        this.chatAdapter.appendMessage(pendingMessage);
                        this.chatAdapter.notifyDataSetChanged();
                        this.inputText.setText("");
                        this.layoutManager.scrollToPosition(this.chatAdapter.getItemCount() - 1);
                    }
                    break;
                }
                case 67: {
                    if (d.getString("bRet").equals("true")) {
                        // The photo message is appended on bRet true; otherwise a network-error
                        // toast appears and the photo is not added.
                        this.chatAdapter.appendMessage(pendingMessage);
                        this.chatAdapter.notifyDataSetChanged();
                        this.inputText.setText("");
                        this.layoutManager.scrollToPosition(this.chatAdapter.getItemCount() - 1);
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_network, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    break;
                }
                default:
                    break;
            }
        } catch (JSONException e) {
            this.dismissProgress();
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * Static, so the last orientation and the tallest root height seen persist across instances of
     * this activity in the same process; maxHeight is the reference for detecting a shrunk layout.
     */
    static int lastOrientation = -1, maxHeight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = this.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.setContentView(R.layout.activity_error_send);

        final View rootLayout = this.findViewById(R.id.rootLayout);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {

                private int lastHeight;

                @Override
                public void onGlobalLayout() {
                    int currentHeight = rootLayout.getHeight();

                    // Layout passes that leave the height unchanged are ignored.
                    if (currentHeight == this.lastHeight) {
                        return;
                    }

                    this.lastHeight = currentHeight;

                    // An orientation change resets maxHeight, so the first height in the new
                    // orientation becomes the reference.
                    if (ErrorSendActivity.this.getResources().getConfiguration().orientation != lastOrientation) {
                        lastOrientation = ErrorSendActivity.this.getResources().getConfiguration().orientation;
                        maxHeight = 0;
                    }
                    if (currentHeight >= maxHeight) {
                        maxHeight = currentHeight;
                    }
                    if (currentHeight != 0) {
                        if (maxHeight > currentHeight) {
                            mediaTypeFrame.setVisibility(View.GONE);
                        }
                        // Each nonzero height change keeps the last message in view.
                        layoutManager.scrollToPosition(chatAdapter.getItemCount() - 1);
                    }
                }
            });

        // 닫기 버튼 설정
        ImageButton closeBtn = (ImageButton)this.findViewById(R.id.ibtn_close);
        closeBtn.setOnClickListener(this);

        // 미디어 타입 선택 프레임 설정
        mediaTypeFrame = (LinearLayout)this.findViewById(R.id.ll_media_type_frame);

        // 미디어 타입 선택 버튼 설정
        ImageButton mediaTypeBtn = (ImageButton)this.findViewById(R.id.ibtn_input_more);
        mediaTypeBtn.setOnClickListener(this);

        // 입력창 설정
        this.inputText = (EditText)this.findViewById(R.id.et_input_text);

        // 보내기 버튼 설정
        Button sendBtn = (Button)this.findViewById(R.id.btn_input_send);
        sendBtn.setOnClickListener(this);

        // 사진 찍기 버튼 설정
        Button cameraBtn = (Button)this.findViewById(R.id.btn_media_camera);
        // 앨범 선택하기 버튼 설정
        Button galleryBtn = (Button)this.findViewById(R.id.btn_media_gallery);
        cameraBtn.setOnClickListener(this);
        galleryBtn.setOnClickListener(this);

        DisplayMetrics outMetrics = new DisplayMetrics();

        this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        int deviceWidth = outMetrics.widthPixels;

        this.chatList = (RecyclerView)this.findViewById(R.id.rv_chat_list);
        this.chatList.setHasFixedSize(true);

        // 리사이클러 뷰에 표시할 아답터 설정
        this.layoutManager = new LinearLayoutManager(this);
        this.layoutManager.setOrientation(RecyclerView.VERTICAL);

        // Passes half the screen width in pixels (540 on a 1080-pixel-wide display) and this
        // activity as the action listener.
        this.chatAdapter = new ChatAdapter(this, deviceWidth / 2, this, null);

        this.chatList.setAdapter(this.chatAdapter);
        this.chatList.setLayoutManager(this.layoutManager);

        progressLayout = (FrameLayout)this.findViewById(R.id.fl_progress);

        // Starts the history load only after progressLayout is found, since loadDialogList shows
        // it.
        this.loadDialogList();
    }

    @Override
    public void onClick(View view) {
        long nowClickTime = System.currentTimeMillis();
        if (nowClickTime - this.lastClickTime < 500) {
            return;
        }
        this.lastClickTime = System.currentTimeMillis();

        if (this.loading) {
            return;
        }

        switch (view.getId()) {
            case R.id.ibtn_close:
                this.onBackPressed();
                break;
            case R.id.ibtn_input_more:
                ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.inputText.getWindowToken() ,0);
                if (mediaTypeFrame.getVisibility() == View.VISIBLE) {
                    mediaTypeFrame.setVisibility(View.GONE);
                } else {
                    mediaTypeFrame.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.btn_media_camera:
            {
                mediaTypeFrame.setVisibility(View.GONE);

                // 카메라 실행
                Intent intent = new Intent(this, CameraActivity.class);

                intent.putExtra("intent_camera_media_type", 1);

                // onActivityResult matches request code 257 to read the camera image path.
                this.startActivityForResult(intent, 257);
                break;
            }
            case R.id.btn_media_gallery:
            {
                mediaTypeFrame.setVisibility(View.GONE);

                // 앨범 액티비티 실행
                Intent intent = new Intent(this, GalleryGridActivity.class);

                // Gallery selection is capped at 1, which is why onActivityResult sends only index
                // 0.
                intent.putExtra("intent_gallery_select_max_count", 1);

                this.startActivityForResult(intent, 256);
                break;
            }
            case R.id.btn_input_send:
            {
                String content = this.inputText.getText().toString();
                // Only ASCII spaces are removed, so input made only of spaces is skipped, while
                // text made only of tabs or newlines still passes.
                String temp = content.replace(" ", "");

                // 보내려는 메시지가 ""이면 그냥 무시한다. 그리고 원래 길이 content.length()일때에는 공백인지 아닌지 구분 불가
                if (content.length() > 0 && temp.length() > 0) {
                    long timestamp = System.currentTimeMillis();
                    // Builds the outgoing text message; photos use the same call with 1 as the
                    // second argument.
                    ChatMessage item = this.chatAdapter.createMessage(2, 0, timestamp, content, null);
                    deleteMessage(item);
                    InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(this.inputText.getWindowToken() ,0);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 257: {
                if (resultCode == RESULT_OK) {
                    if (data != null && data.hasExtra("intent_camera_image_path")) {
                        String imagePath = data.getStringExtra("intent_camera_image_path");
                        if (imagePath.length() <= 0) {
                            return;
                        }
                        // 카메라는 단수
                        this.sendPhotoMessage(this.chatAdapter.createMessage(2, 1, System.currentTimeMillis(), imagePath, null));
                    }
                }
                break;
            }
            case 256: {
                if (resultCode == RESULT_OK) {
                    if (data != null && data.hasExtra("intent_gallery_image_path_list")) {
                        String[] imagePaths = data.getStringArrayExtra("intent_gallery_image_path_list");
                        if (imagePaths.length <= 0 || imagePaths[0].length() <= 0) {
                            return;
                        }
                        // 갤러리는 단수이기 때문에 index 0 만 전송한다.
                        this.sendPhotoMessage(this.chatAdapter.createMessage(2, 1, System.currentTimeMillis(), imagePaths[0], null));
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
