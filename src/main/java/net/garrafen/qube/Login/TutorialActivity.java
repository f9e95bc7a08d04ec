/*
 * Runs a swipeable tutorial with a row of dot indicators under it. onCreate uses
 * QubeUtils.isSmartTabInstalled to decide whether the prime variant applies, which fixes pageCount
 * at 4 or 6. That one count sizes the indicator array and is also what the adapter reports, so the
 * two always agree. The adapter inflates a layout for each position, and each page selection calls
 * updateIndicators to highlight the matching dot.
 */
package net.garrafen.qube.Login;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

public class TutorialActivity extends BaseActivity {
  private View[] roundIndicators;
  private int pageCount;
  private boolean isPrime;

  /**
   * Highlights only the dot at selectedIndex; for example, selecting position 2 of 6 gives index 2
   * the round_editor_color_13 background and the other five round_tutorial. It is called only from
   * onPageSelected, so before the first page change the dots look as the layout sets them.
   */
  private void updateIndicators(int selectedIndex) {
    for (int i = 0; i < roundIndicators.length; i++) {
      if (selectedIndex == i) {
        roundIndicators[i].setBackgroundResource(R.drawable.round_editor_color_13);
      } else {
        roundIndicators[i].setBackgroundResource(R.drawable.round_tutorial);
      }
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tutorial);

    isPrime = QubeUtils.isSmartTabInstalled(this);

    pageCount          = isPrime ? 4 : 6;
    roundIndicators    = new View[pageCount];

    // 닫기 버튼
    findViewById(R.id.ll_btn_close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // 하단 현재페이지 표시를 위한 동그라미 인디케이터
    roundIndicators[0] = findViewById(R.id.round_1);
    roundIndicators[1] = findViewById(R.id.round_2);
    roundIndicators[2] = findViewById(R.id.round_3);
    roundIndicators[3] = findViewById(R.id.round_4);
    // 프라임만 가지고 있는 페이지가 있을 때
    if (isPrime) {
      // 5, 6번 인디케이터 숨김 처리
      findViewById(R.id.round_5).setVisibility(View.GONE);
      findViewById(R.id.round_6).setVisibility(View.GONE);
      // In the prime variant the close label is set to 15dp worth of pixels, using COMPLEX_UNIT_PX
      // because dpToPx has already converted the size.
      TextView tvBtnClose = (TextView)findViewById(R.id.tv_btn_close);
      tvBtnClose.setTextSize(TypedValue.COMPLEX_UNIT_PX, QubeUtils.dpToPx(15));
    } else {
      // Only the six-page variant keeps dots 5 and 6 in the array.
      roundIndicators[4] = findViewById(R.id.round_5);
      roundIndicators[5] = findViewById(R.id.round_6);
    }

    ViewPager pager    = (ViewPager) findViewById(R.id.pager);
    TutorialPagerAdapter adapter = new TutorialPagerAdapter(this);
    pager.setAdapter(adapter);
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      // on page scroll state changed
      @Override
      public void onPageScrollStateChanged(int state) {

      }

      // on scroll
      @Override
      public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      }

      // on page selected
      @Override
      public void onPageSelected(int position) {
        updateIndicators(position);
      }
    });
  }

  private class TutorialPagerAdapter extends PagerAdapter {
    private Context context;

    TutorialPagerAdapter(Context context) {
      this.context = context;
    }

    @Override
    public int getCount() {
      return pageCount;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      // Each page's key object is the inflated view itself, so a page matches only its own view.
      return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      LayoutInflater inflater = LayoutInflater.from(context);
      int resource;
      // Positions 0 to 3 choose the prime or standard layout; 4 and anything above map to pages 05
      // and 06, which only the six-page count reaches.
      if (position == 0) {
        resource = (isPrime ? R.layout.tutoria_page_prime_01 : R.layout.tutoria_page_01);
      } else if (position == 1) {
        resource = (isPrime ? R.layout.tutoria_page_prime_02 : R.layout.tutoria_page_02);
      } else if (position == 2) {
        resource = (isPrime ? R.layout.tutoria_page_prime_03 : R.layout.tutoria_page_03);
      } else if (position == 3) {
        resource = (isPrime ? R.layout.tutoria_page_prime_04 : R.layout.tutoria_page_04);
      } else if (position == 4) {
        resource = R.layout.tutoria_page_05;
      } else {
        resource = R.layout.tutoria_page_06;
      }
      View layout = inflater.inflate(resource, container, false);
      // The page is attached to the container before it is returned, as PagerAdapter expects;
      // destroyItem removes the same view.
      container.addView(layout, 0);

      return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }
  }
}
