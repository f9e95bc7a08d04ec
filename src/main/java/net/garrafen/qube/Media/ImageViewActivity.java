/*
 * Shows images full screen in a swipeable pager, with optional title and date bars that follow the
 * current page. A VIEW-action intent supplies a data URI carrying title and idx parameters, and
 * the paths then come from MemberSession's category name array. Other launches pass the paths,
 * dates, titles and starting position as extras. paths, profileNames and dates are parallel arrays
 * indexed by page. A static reference to the running instance is set in onCreate and cleared in
 * onDestroy.
 */
package net.garrafen.qube.Media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.net.URLDecoder;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.MemberSession;
import net.garrafen.qube.R;

public class ImageViewActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

    /**
     * Parallel per-page arrays: a null dates or profileNames array hides the matching bar.
     */
    private String[] paths;
    private String[] profileNames;
    private String[] dates;
    private TextView titleView;
    private TextView dateView;

    @Override
    public void onPageSelected(int position) {

        if(dates != null) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(dates[position]);
        }
        else{
            dateView.setVisibility(View.GONE);
        }
        if(profileNames != null){
            titleView.setVisibility(View.VISIBLE);
            titleView.setText("" +profileNames[position]);
        }
        else{
            titleView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
    /**
     * Static handle to the running screen, set in onCreate and cleared in onDestroy so other code
     * can reach it while it is open.
     */
    public static Context currentInstance = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);
        currentInstance = this;
        Intent intent = getIntent();
        int position = 0;
        if ("android.intent.action.VIEW".equals(intent.getAction())) {


            Uri data = intent.getData();
            if (data != null) {//인텐트 데이터가 있으면

                try {
                    paths = MemberSession.getInstance().getCategoryNameArray();

                    String imageUrl = data.toString();
                    // The offsets 6 and 4 are the lengths of "title=" and "idx=". For example,
                    // "...title=My%20Pic&idx=2" gives the name "My Pic" after decoding, and
                    // position 2.
                    String name = imageUrl.substring(imageUrl.indexOf("title=") + 6, imageUrl.indexOf("&idx"));
                    profileNames = new String[paths.length];
                    for(int i = 0; i < paths.length; i++){
                        // Every page receives the same decoded title.
                        profileNames[i] = URLDecoder.decode(name, "UTF-8");;
                    }
                    position = Integer.parseInt(imageUrl.substring(imageUrl.indexOf("idx=") + 4));
                    // An out-of-range index falls back to the first page, and with no paths the
                    // title array is dropped so the bar hides.
                    if (position < 0 || position >= paths.length) {
                        position = 0;
                        if (paths.length == 0) profileNames = null;
                    }



                } catch (Exception ex) {
                    // 형식이 맞지 않으면 첫 번째 이미지부터 표시
                    position = 0;
                }

            }
        } else {


            // Each extra is optional, and any that is absent leaves its field at its default.
            if (intent.hasExtra("pathList")) {
                paths = intent.getStringArrayExtra("pathList");
            }
            if (intent.hasExtra("dateList")) {
                dates = intent.getStringArrayExtra("dateList");
            }
            if (intent.hasExtra("imageProfileNameList")) {
                profileNames = intent.getStringArrayExtra("imageProfileNameList");
            }
            if (intent.hasExtra("position"))
                position = intent.getIntExtra("position", 0);


        }


        ViewPager mPager = (ViewPager) findViewById(R.id.viewpager_image);
        ImagePagerAdapter adapter = new ImagePagerAdapter(this, paths);
        mPager.setAdapter(adapter);
        mPager.setCurrentItem(position);
        mPager.addOnPageChangeListener(this);
        mPager.setOffscreenPageLimit(adapter.getCount()); // 이미지 개수만큼 로딩

        titleView = (TextView)findViewById(R.id.tv_title_bar_title);
        dateView = (TextView)findViewById(R.id.tv_title_bar_date);

        // The listener was added after setCurrentItem, so onPageSelected did not fire for the
        // first page and the bars are set here directly.
        if(dates != null) {
            dateView.setVisibility(View.VISIBLE);
            dateView.setText(dates[position]);
        }
        else{
            dateView.setVisibility(View.GONE);
        }
        if(profileNames != null){
            titleView.setVisibility(View.VISIBLE);
            titleView.setText("" +profileNames[position]);
        }
        else{
            titleView.setVisibility(View.GONE);
        }
        ImageButton btnClose = (ImageButton) findViewById(R.id.btn_close);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
             onBackPressed();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Drops the static reference so it does not point at a destroyed screen.
        currentInstance = null;

    }
}
