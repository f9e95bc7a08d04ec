/*
 * Full-screen notice popup that pages through a JSON array of notices in a ViewPager. Glide loads
 * each ImageUrl, and one indicator dot is shown per notice. setup must supply the listener and the
 * array before the dialog is created, because onCreateDialog and the adapter read the array at
 * that point. Page changes update currentPage and the dots, the drag state decides whether the
 * arrows show, and clicks pass the position to the listener, record a day or week choice through
 * QubeUtils, or close the popup.
 */
package net.garrafen.qube;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 메인 공지사항은 아래 형식의 JSON 배열로 받고 있다.
 * [{“ImageUrl”:”URL”, “Link”: “클릭 시 처리할 값”}, {...}, {...}]
 * Link 가 http 또는 toNotice 로 시작하면 리스너에 position 을 전달하고, 그 외에는 메시지 팝업으로 보여준다.
 */
public class MainNoticeDialog extends DialogFragment implements View.OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * 사용자가 셀을 클릭했을 때 리스너만 연결하여 보내주도록
     */
    public interface NoticeClickListener {
        void onNoticeClick(int position);
    }
    /**
     * Must be set before any notice is clicked, because both click paths call it without a null
     * check.
     */
    private NoticeClickListener listener;

    /**
     * Starts empty so that, without setup, the pager and the indicator row show nothing.
     */
    private JSONArray notices = new JSONArray();
    private ImageView prevButton;
    private ImageView nextButton;
    /**
     * Holds one view per notice, added in onCreateDialog in array order, so index i matches page
     * i.
     */
    private ArrayList<View> indicatorViews = new ArrayList<>();
    private int currentPage = 0;

    public void setup(MainNoticeDialog.NoticeClickListener listener, JSONArray notices) {
        this.listener = listener;
        this.notices = notices;
    }


    @Override
public void onPageSelected(int position) {
    currentPage = position;

    // Arrows are hidden whenever a page is selected; onPageScrollStateChanged shows them again
    // only during a drag.
    prevButton.setVisibility(View.GONE);
    nextButton.setVisibility(View.GONE);

    // Turns on only the dot at the selected index; for example, with three notices and position 1,
    // dots 0 and 2 go off.
    for(int i = 0; i < notices.length(); i ++) {
        if (i == currentPage) {
            ((ImageView) indicatorViews.get(i).findViewById(R.id.iv_indicator)).setImageResource(R.drawable.ic_indicator_on);
        } else {
            ((ImageView) indicatorViews.get(i).findViewById(R.id.iv_indicator)).setImageResource(R.drawable.ic_indicator_off);
        }
    }
}

    @Override
    public void onPageScrollStateChanged(int state) {
        // 스크롤 상태가 있을때만 표시 한다.
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            // Example: with three notices, page 0 shows only the next arrow, page 2 only the
            // previous, and page 1 both; a single notice shows neither.
            if (currentPage == 0) {
                prevButton.setVisibility(View.GONE);
            } else {
                prevButton.setVisibility(View.VISIBLE);
            }

            if (currentPage == notices.length() - 1) {
                nextButton.setVisibility(View.GONE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
            }
        } else {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) { }


    @Override
    public void onClick(View v) {
        // Only the four ids listed reach the dismiss call below; any other id returns early
        // without dismissing.
        switch (v.getId()) {
            case R.id.iv_btn_close:
                break;

            case R.id.iv_btn_day:
                // The day button passes 0 and the week button passes 1 to setMainNoticeDate, then
                // both go on to dismissal.
                QubeUtils.setMainNoticeDate(getActivity(), 0);
                break;
            case R.id.iv_btn_week:
                QubeUtils.setMainNoticeDate(getActivity(), 1);
                break;
            case R.id.iv_main_notice:
                // Reports the page shown at the moment of the click, as tracked by onPageSelected.
                listener.onNoticeClick(currentPage);
                break;
            default:
                return;
        }

        onDismiss(getDialog());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.alert_fagment_main_notice);

        ViewPager viewPager = dialog.findViewById(R.id.vp_notice);
        prevButton = dialog.findViewById(R.id.iv_btn_left);
        nextButton = dialog.findViewById(R.id.iv_btn_right);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        dialog.findViewById(R.id.iv_btn_day).setOnClickListener(this);
        dialog.findViewById(R.id.iv_btn_week).setOnClickListener(this);
        dialog.findViewById(R.id.iv_btn_close).setOnClickListener(this);

        LinearLayout indicatorLayout = dialog.findViewById(R.id.ll_indicator);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Builds one dot per notice and marks the first as on, matching the pager's starting page
        // 0 before any onPageSelected call.
        for(int i = 0; i < notices.length(); i ++) {
            View view = inflater.inflate(R.layout.main_notice_viewpager_indicator, null, false);
            if (i == 0) {
                ((ImageView) view.findViewById(R.id.iv_indicator)).setImageResource(R.drawable.ic_indicator_on);
            }
            indicatorLayout.addView(view);
            indicatorViews.add(view);
        }

        viewPager.setAdapter(new NoticePagerAdapter(getActivity()));
        viewPager.addOnPageChangeListener(this);
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }


    /**
     * 간단한 페이저 어댑터 구현
     */
    private class NoticePagerAdapter extends PagerAdapter {
        private Context context;

        public NoticePagerAdapter(Context context) {
            this.context = context;
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are keyed by the View returned from instantiateItem, so equality with the view
            // itself identifies a page.
            return view.equals(object);
        }

        @Override
        public int getCount() {
            return notices.length();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(final ViewGroup container, int position) {

            try {
                // getJSONObject and getString throw when the entry or key is missing, which sends
                // control to the catch below.
                JSONObject jo = notices.getJSONObject(position);
                final String link = jo.getString("Link");

                View view = LayoutInflater.from(context).inflate(R.layout.main_notice_viewpager_item, container, false);

                ImageView imageView = view.findViewById(R.id.iv_main_notice);

                Glide.with(context)
                        .load(jo.getString("ImageUrl"))
                        .into(imageView);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // An empty Link leaves the tap with no effect.
                        if (!TextUtils.isEmpty(link)) {
                            // http 또는 toNotice 로 시작하지 않으면 메시지 팝업으로 표시
                            if (!link.startsWith("http") && !link.startsWith("toNotice")) {
                                // The Link text itself becomes the popup's message, so a
                                // plain-text Link is shown as-is. A Link starting with http goes
                                // to the listener with this page's position, and the popup closes.
                                MessageDialog messageDialog = new MessageDialog();
                                messageDialog.setMessage(link);
                                messageDialog.show(getFragmentManager(), null);
                            } else {
                                listener.onNoticeClick(position);
                                onDismiss(getDialog());
                            }
                        }
                    }
                });

                // Inserts at index 0 of the container; the returned view is what destroyItem later
                // removes.
                container.addView(view, 0);
                return view;
            } catch(Exception e) {
                e.printStackTrace();
                // A bad entry still yields a blank page, which keeps the page count equal to
                // notices.length().
                View emptyView = new View(context);
                container.addView(emptyView, 0);
                return emptyView;
            }
        }
    }
}
