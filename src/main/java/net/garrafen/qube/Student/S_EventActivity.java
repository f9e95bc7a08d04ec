/*
 * Shows an event screen with a looping banner pager and three buttons: one opens the store page,
 * one opens a share chooser and one opens a web view. Coming back from the store or share flow
 * sends a reward request (type 75) with a flag, 3 for store and 4 for share. pendingAction carries
 * that flag across the trip away from the activity, and onStop and onResume decide whether it is
 * sent. Only one request runs at a time: isRequested is set in requestEvent, blocks onClick while
 * it is set, and is cleared in onComplete. onSuccess reads the server's result code and shows a
 * dialog.
 */
package net.garrafen.qube.Student;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;
import net.garrafen.qube.WebView.WebViewActivity;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

import org.json.JSONObject;

public class S_EventActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, DownloadCallback<String> {

    private MemberSession userSession;

    private ViewPager bannerPager;
    private BannerAdapter bannerAdapter;

    private ArrayList<String> bannerImageUrls = new ArrayList();
    private ArrayList<String> bannerLinkUrls = new ArrayList();

    /**
     * -1 means nothing pending, 0 means the share chooser was opened but the activity has not
     * stopped yet, and 3 or 4 is the flag the next onResume will submit.
     */
    private int pendingAction = -1;
    /**
     * Shared by the button handler and the banner click listener, so a click on either one blocks
     * both for 500 ms.
     */
    private long lastClickTime = 0;
    /**
     * Kept so that onSuccess can pick the right limit message for the flow that sent the request.
     */
    private int eventFlag = 0;

    /**
     * The call is dropped while a request is in flight; isRequested stays true until onComplete.
     * The type is stored because onSuccess branches on it.
     */
    private void requestEvent(int requestType, JSONObject postData) {
        if (!isRequested) {
            cancelRequest();

            isRequested = true;
            this.requestType = requestType;

            downloadTask = new DownloadTask(this, postData);
            downloadTask.execute(new String[]{ApiHelper.buildApiPath(this.requestType)});
        }
    }

    /**
     * If building the JSON body fails, the error is only logged and no request goes out.
     */
    private void submitEventRequest(int eventFlag) {
        try {
            this.eventFlag = eventFlag;

            JSONObject postData = new JSONObject();
            postData.put("mem_key", userSession.getStoredMemKey(this));
            postData.put("enc_key", userSession.getEncKey(this));
            postData.put("flg", eventFlag);

            // 75 selects the URL through ApiHelper.buildApiPath and is also the value onSuccess
            // checks.
            requestEvent(75, postData);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Object : download request info
     */
    private DownloadTask downloadTask;
    private int requestType;
    private boolean isRequested = false;

    /**
     * cancel asynctask (http request)
     */
    public void cancelRequest() {
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
    }

    @Override
    public void onProgress(int i, int total) {

    }

    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectivityManager returns null here.
        return connMgr.getActiveNetworkInfo();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        loopToPage(position);
    }

    @Override
    public void onError(String message) {

    }


    /**
     * keeps the pager inside the middle copy of the tripled banner list
     */
    private void loopToPage(int position) {

        int to;
        // With 4 banners the count is 12. Selecting 2 jumps to 6 and selecting 9 jumps to 5, while
        // 4 to 7 are left alone. Passing false makes the jump happen without animation, so the
        // loop looks endless.
        if (position < bannerImageUrls.size()) to = position + bannerImageUrls.size();
        else if (position < bannerImageUrls.size() * 2) return;
        else to = position - bannerImageUrls.size();

        bannerPager.setCurrentItem(to, false);
    }

    @Override
    public void onSuccess(String response) {
        try {

            JSONObject allData = new JSONObject(response);
            // The result is a JSON string nested under "d", so it is parsed a second time below.
            String jsonResultData = allData.getString("d");

            if (requestType == 75) {

                JSONObject jsonData = new JSONObject(jsonResultData);

                // "0000" means the reward was granted. RESULT_OK tells the calling activity about
                // it.
                if (jsonData.getString("ResultCode").equals("0000")) {
                    MessageDialog messageDialog = new MessageDialog();
                    messageDialog.setMessage("1Q가 지급되었습니다.");
                    messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onButtonClick() {

                        }
                    });
                    messageDialog.show(getFragmentManager(), "");

                    setResult(RESULT_OK);

                } else if (jsonData.getString("ResultCode").equals("1002")) {

                    // "1002" means the per-ID limit was reached: once for review (flag 3) and
                    // three times for share (flag 4). Any other flag shows nothing.
                    if (eventFlag == 3) {
                        MessageDialog messageDialog = new MessageDialog();
                        messageDialog.setMessage("리뷰를 통한 Q 지급은 아이디 당 1회 가능합니다.");
                        messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {

                            }
                        });
                        messageDialog.show(getFragmentManager(), "");

                    } else if (eventFlag == 4) {
                        MessageDialog messageDialog = new MessageDialog();
                        messageDialog.setMessage("공유를 통한 Q 지급은 아이디 당 3회 가능합니다.");
                        messageDialog.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {

                            }
                        });
                        messageDialog.show(getFragmentManager(), "");
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        long time = System.currentTimeMillis();
        // Taps within 500 ms of the last one are ignored.
        if (time - lastClickTime < 500) return;
        lastClickTime = System.currentTimeMillis();

        // No new action starts while a reward request is still running.
        if (isRequested) return;

        Intent intent = null;

        switch (v.getId()) {
            case R.id.ibtn_close:
                onBackPressed();

                break;

            case R.id.fl_btn_event_01:
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=net.garrafen.qube"));
                startActivity(intent);
                // Set at once, so the next onResume submits flag 3 whether or not the store page
                // was actually used.
                pendingAction = 3;
                break;


            case R.id.fl_btn_event_02:
                String key;

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                // 공유시 텍스트
                key = "실시간 질문/답변 App. Qube\n"
                        + "혼자서 공부하다가 막혔을 때, 어떻게 해결하시나요?\n"
                        + "이제 강의 수강, 문제집 풀이로 쏟아지는 질문들을 큐브에서 실시간으로 해결하세요!\n"
                        + "\n"
                        + "안드로이드 바로열기:\n"
                        + "https://play.google.com/store/apps/details?id=net.garrafen.qube\n"
                        + "iOS 바로열기:\n"
                        + "https://apple.co/2M4YbPu";
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, key);

                startActivity(Intent.createChooser(intent, "공유하기"));

                // Stays 0 until onStop turns it into 4. If onResume comes without an onStop first,
                // it is reset to -1 and no request is sent.
                pendingAction = 0;
                
                break;

            case R.id.fl_btn_event_03:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("intent_webview_goto_target", 12);
                startActivity(intent);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_s_event);

        userSession = MemberSession.getInstance();

        /* 배너 */
        bannerPager = (ViewPager) findViewById(R.id.vp_event_banner);
        bannerAdapter = new BannerAdapter(this);
        bannerPager.setAdapter(bannerAdapter);
        bannerPager.addOnPageChangeListener(this);
        // Starts on the first item of the middle copy. An empty list gives a count of 0 and
        // position 0.
        bannerPager.setCurrentItem(bannerImageUrls.size());

        //배너 layout SET
        int width = (getResources().getDisplayMetrics().widthPixels - QubeUtils.dpToPx(13) * 2) / 6;
        LinearLayout.LayoutParams bannerParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width);
        bannerParam.setMargins(QubeUtils.dpToPx(13), QubeUtils.dpToPx(9), QubeUtils.dpToPx(13), 0);
        bannerPager.setLayoutParams(bannerParam);

        /* 닫기 버튼 */
        View ibtnClose = findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(this);

        /* 이벤트1 */
        View flBtnEvent1 = findViewById(R.id.fl_btn_event_03);
        flBtnEvent1.setOnClickListener(this);

        /* 이벤트2 */
        FrameLayout flBtnEvent2 = (FrameLayout) findViewById(R.id.fl_btn_event_01);
        FrameLayout flBtnEvent3 = (FrameLayout) findViewById(R.id.fl_btn_event_02);

        // The store and share buttons get listeners only when QubeUtils.isHighHomeInstalled
        // returns false. Otherwise both are hidden.
        if (!QubeUtils.isHighHomeInstalled(this)) {
            flBtnEvent2.setOnClickListener(this);
            flBtnEvent3.setOnClickListener(this);
        } else {
            flBtnEvent2.setVisibility(View.GONE);
            flBtnEvent3.setVisibility(View.GONE);
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (pendingAction > 0) {
            // Sends 3 after the store trip, or 4 after a share that stopped the activity, then
            // clears the value so it is sent only once.
            submitEventRequest(pendingAction);
            pendingAction = -1;

        } else if (pendingAction == 0) {
            pendingAction = -1;

        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (pendingAction == 0) {
            // Reaching onStop shows that the share flow really left the screen, so the share flag
            // is armed for the next onResume.
            pendingAction = 4;

        }
    }

    private class BannerAdapter extends PagerAdapter {

        private Context context;

        public BannerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // The index wraps, so each of the three copies shows the same banner for positions
            // that differ by the list size.
            final int index = position % bannerImageUrls.size();
            View view = LayoutInflater.from(context).inflate(R.layout.sliding_banner_item_in_image, container, false);

            ImageView ivImage = (ImageView) view.findViewById(R.id.iv_sliding_banner_item_image);
            Glide
                    .with(context)
                    .load(bannerImageUrls.get(index))
                    .into(ivImage);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long time = System.currentTimeMillis();
                    if (time - lastClickTime < 500) return;
                    lastClickTime = System.currentTimeMillis();

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bannerLinkUrls.get(index)));
                    startActivity(intent);
                }
            });

            // The page is added at index 0; isViewFromObject pairs it with the returned object,
            // and destroyItem removes that same view.
            container.addView(view, 0);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return bannerImageUrls.size() * 3;
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }


    @Override
    public void onComplete() {
        // Clearing the flag lets clicks and new requests through again. cancelRequest then cancels
        // the finished task object.
        isRequested = false;

        cancelRequest();
    }

}
