/*
 * A horizontal strip that puts one view per adapter item into a caller-supplied LinearLayout, with
 * a margin before every item but the first, and scrolls so a chosen item sits centred. setAdapter
 * and setLayout must be called before the first measure, because onMeasure uses the container,
 * adapter and child list without null checks. Each measure refills the container, reusing cached
 * child views when their count matches the adapter, while a data-set change rebuilds them. Layout
 * records the widths and applies any pending selection, and clicks are matched back to an index by
 * identity.
 */
package net.garrafen.qube.player;

import android.content.Context;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.Vector;

import net.garrafen.qube.R;

public class BookmarkScrollView extends HorizontalScrollView implements View.OnClickListener {
    private ArrayAdapter adapter;
    private LinearLayout container;
    private Vector<View> childViews;
    private AdapterView.OnItemClickListener itemClickListener;

    private int itemMargin;
    private int viewWidth = -1;
    private int itemWidth = -1;

    private int itemCount;
    private int selectedIndex = -1;

    /**
     * Centres the selected item: with itemWidth 100, margin 10, view 400, index 3 and no padding,
     * x is 330 - 200 + 50 = 180. The index is reset afterwards, so a selection scrolls only once.
     */
    private void scrollToSelection() {
        if(selectedIndex >= 0)
        {
            //Bookmark item의 너비와 간격
            int itemFullWidth = itemWidth + itemMargin;
            //스크롤 위치는 선택된 아이템의 가운데 정렬
            scrollTo(itemFullWidth*selectedIndex - viewWidth/2 + itemWidth/2 + getPaddingLeft(), 0);
        }
        selectedIndex = -1;
    }

    private void loadMetrics(Context context) {
        Resources res = context.getResources();
        // getDimensionPixelSize already applies density, so this scales it again relative to 1.5;
        // on a 3.0-density screen the margin doubles.
        float scale = res.getDisplayMetrics().density / 1.5f;
        itemMargin = (int)(res.getDimensionPixelSize(R.dimen.margin_small) * scale);
    }

    class AdapterDataObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();

            // Rebuilds every child from scratch, with no reuse, giving each the click listener
            // and, after the first, the left margin.
            container.removeAllViews();
            itemCount = adapter == null ? 0 : adapter.getCount();

            childViews.clear();
            for(int i = 0; i < itemCount; i++)
            {
                View view  = adapter.getView(i, null, BookmarkScrollView.this);
                view.setOnClickListener(BookmarkScrollView.this);
                container.addView(view);
                childViews.add(view);
                if(i > 0)
                {
                    // The params are read only after addView, when the container has already
                    // converted them to LinearLayout params, so the cast holds.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
                    params.leftMargin = itemMargin;
                    view.setLayoutParams(params);
                }
            }
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
    }

    private AdapterDataObserver dataObserver;

    public void setAdapter(ArrayAdapter adapter) {
        this.adapter = adapter;
        dataObserver = new AdapterDataObserver();
        this.adapter.registerDataSetObserver(dataObserver);
        // Only the first item is cached here; when more exist, onMeasure sees a size mismatch and
        // builds the full list.
        childViews = new Vector<View>();
        //처음에 하나는 추가
        if(this.adapter.getCount() > 0)
        {
            View first = this.adapter.getView(0, null, this);
            first.setOnClickListener(this);
            childViews.add(first);
        }
    }

    public void setLayout(LinearLayout layout) {
        container = layout;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Only records the index; the scroll happens in onLayout, so it takes effect on the next
     * layout pass.
     */
    public void setSelected(int index) {
        selectedIndex = index;
        invalidate();
    }

    public BookmarkScrollView(Context context) {
        super(context);
        loadMetrics(context);
    }

    public BookmarkScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadMetrics(context);
    }

    public BookmarkScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadMetrics(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        container.removeAllViews();
        itemCount = adapter == null ? 0 : adapter.getCount();

        // Cached views are passed as convertView and already carry their listener and margin, so
        // none are reapplied.
        if(childViews.size() == itemCount) {
            for(int i = 0; i < itemCount; i++) {
                container.addView(adapter.getView(i, childViews.get(i), this));
            }
        }
        else
        {
            childViews.clear();
            for(int i = 0; i < itemCount; i++)
            {
                View view  = adapter.getView(i, null, this);
                view.setOnClickListener(this);
                container.addView(view);
                childViews.add(view);
                if(i > 0)
                {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
                    params.leftMargin = itemMargin;
                    view.setLayoutParams(params);
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        viewWidth = right - left;
        // The item width is taken once, from the second child, and stays -1 until at least two
        // children exist.
        if(childViews.size() > 1 && itemWidth < 0)
        {
            View view = childViews.get(1);
            itemWidth = view.getWidth();
            view.getHeight();
        }

        scrollToSelection();
    }

    @Override
    public void onClick(View view) {
        if (itemClickListener != null) {
            for (int i = 0; i < childViews.size(); i++) {
                if(childViews.elementAt(i) == view) {
                    // No AdapterView is passed, and the index serves as both position and id.
                    itemClickListener.onItemClick(null, view, i, i);
                    // A click selects and scrolls at once rather than waiting for the next layout.
                    selectedIndex = i;
                    scrollToSelection();
                }
            }
        }
    }
}
