/*
 * Feeds a ViewPager with banner images and turns taps and page positions into log requests.
 * instantiateItem maps any pager position onto the item list by modulo, loads the image with Glide
 * and attaches a click handler. That handler posts a log through sendSeqLog, then opens a link, a
 * web view or a message dialog depending on the item's type. requestLogAt posts a log for a
 * position through a second API path. Both posting paths share the loading flag and the task
 * field, which the DownloadCallback methods reset when a request ends.
 */
package net.garrafen.qube.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import net.garrafen.qube.MemberSession;
import net.garrafen.qube.MessageDialog;
import net.garrafen.qube.R;
import net.garrafen.qube.WebView.WebViewActivity;
import net.garrafen.qube.network.ApiHelper;
import net.garrafen.qube.network.DownloadCallback;
import net.garrafen.qube.network.DownloadTask;

public class SlidingBannerAdapter extends PagerAdapter implements DownloadCallback<String> {
    private ArrayList<BannerItem> items = new ArrayList<>();
    private Activity activity;
    /**
     * True from the moment a log request starts until onComplete, onError or onSuccess reports
     * back; while it is set, both logging paths skip their request rather than queue it.
     */
    private boolean loading = false;
    private DownloadTask task;

    public SlidingBannerAdapter(Activity mActivity) {
        activity = mActivity;
    }

    /**
     * Posts the member key, encryption key and the banner's Seq as form data to API path 136; the
     * callbacks ignore the response and only reset loading.
     */
    private void sendSeqLog(String seq) {
        if (!loading) {
            cancelTask();
            loading = true;
            StringBuffer postData = new StringBuffer();
            postData.append("mem_key=" + MemberSession.getInstance().getStoredMemKey(activity));
            postData.append("&enc_key=" + MemberSession.getInstance().getEncKey(activity));
            postData.append("&Seq=" + seq);
            task = new DownloadTask(this, false, postData.toString());
            task.execute(ApiHelper.buildApiPath(136));
        }
    }

    private void cancelTask() {
        if (task != null) {
            task.cancel(true);
        }
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View view = LayoutInflater.from(activity).inflate(R.layout.sliding_banner_item_in_image, container, false);
        // With no items there is nothing to wrap onto, so the inflated layout is returned with no
        // image or click handler.
        if (items.size() == 0) {
            return view;
        }
        // The adapter reports an effectively endless count, so positions wrap around the items
        int index = position % items.size();
        ImageView image = (ImageView) view.findViewById(R.id.iv_sliding_banner_item_image);
        // For example, with three items position 7 loads item 1, and positions 0, 3 and 6 all show
        // item 0.
        Glide.with(activity).load(items.get(index).getImageUrl()).into(image);
        final int finalIndex = index;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The item is read again at click time, so if clearItems has emptied the list
                    // since, get throws and the catch below logs it. The log goes out before the
                    // type is checked, so every tap is logged, even for types that open nothing.
                    SlidingBannerAdapter.this.sendSeqLog(items.get(finalIndex).getSeq());
                    Intent intent;
                    // Type 2 hands the link to whatever app handles ACTION_VIEW for that URI; if
                    // none does, startActivity throws and the catch logs it.
                    if (items.get(finalIndex).getType() == 2) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(items.get(finalIndex).getLink()));
                        activity.startActivity(intent);
                    } else if (items.get(finalIndex).getType() == 3) {
                        intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtra("intent_webview_goto_target", 19);
                        intent.putExtra("intent_webview_banner_url", items.get(finalIndex).getLink());
                        activity.startActivity(intent);
                    } else if (items.get(finalIndex).getType() == 4) {
                        // Type 4 shows the link text itself as the dialog message, with an OK
                        // button whose handler does nothing.
                        MessageDialog d = new MessageDialog();
                        d.setMessage(items.get(finalIndex).getLink());
                        d.setPositiveButton(android.R.string.ok, new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onButtonClick() {
                            }
                        });
                        d.show(activity.getFragmentManager(), "");
                    }
                } catch (Exception ex) {
                    Log.e("BANNER", ex.toString());
                }
            }
        });
        container.addView(view, 0);
        return view;
    }

    @Override
    public void onComplete() {
        // Each of the three completion callbacks clears loading so that the next log request can
        // start.
        loading = false;
    }

    @Override
    public void onProgress(int progress, int total) { }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) { container.removeView((View) object); }

    @Override
    public void onError(String errMsg) {
        loading = false;
    }

    public void addItem(BannerItem item) {
        items.add(item);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so key and view are the same
        // object.
        return view.equals(object);
    }

    @Override public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    @Override
    public void onSuccess(String result) {
        loading = false;
    }

    @Override
    public int getCount() {
        // Reports an effectively endless page count so swiping never reaches an end; getItemCount
        // gives the real number of banners.
        return Integer.MAX_VALUE;
    }

    public void requestLogAt(int position) {
        if (items.size() == 0) {
            return;
        }
        int index = position % items.size();
        try {
            if (!loading) {
                cancelTask();
                loading = true;
                StringBuffer postData = new StringBuffer();
                postData.append("mem_key=" + MemberSession.getInstance().getStoredMemKey(activity));
                postData.append("&enc_key=" + MemberSession.getInstance().getEncKey(activity));
                postData.append("&Seq=" + items.get(index).getSeq());
                task = new DownloadTask(this, false, postData.toString());
                // Same form fields as a tap, but posted to API path 137 instead of 136.
                task.execute(ApiHelper.buildApiPath(137));
            }
        } catch (Exception ex) {
            // If building or starting the request throws, the flag is reset so later calls are not
            // blocked.
            loading = false;
        }
    }

    public void clearItems() {
        items.clear();
    }

    public int getItemCount() {
        return items.size();
    }
}
