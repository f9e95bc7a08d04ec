/*
 * Supplies ViewPager pages, one per entry in the URL array, each inflated from viewpager_item and
 * filled by Glide into a TouchImageView. instantiateItem adds the page to the container and
 * returns the page layout itself as the key object, destroyItem removes that same view, and
 * isViewFromObject matches them by identity.
 */
package net.garrafen.qube.Media;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.caldeza.utility.TouchImageView;

import net.garrafen.qube.R;

public class ImagePagerAdapter extends PagerAdapter {

	ImageViewActivity activity = null;
	String[] imageUrls = null;
	LayoutInflater inflater;

	public ImagePagerAdapter(ImageViewActivity activity, String[] imageUrls) {
		this.activity = activity;
		this.imageUrls = imageUrls;
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position) {
		// The inflater is fetched again on every call from the application context.
		inflater = (LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		View imageLayout = inflater.inflate(R.layout.viewpager_item, view, false);

		// Any exception while finding the image view or starting the load is reported to
		// Crashlytics, and the page is still added, possibly without an image.
		try {
			final TouchImageView imageView = (TouchImageView) imageLayout.findViewById(R.id.image);

			RequestOptions options = new RequestOptions()
					.placeholder(R.drawable.bg_transparent);

			Glide.with(activity)
					.load(imageUrls[position])
					.apply(options)
					.into(imageView);

			// Sets minimum zoom once layout gives the view its size. The listener removes
			// itself after the first layout pass.
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					imageView.setZoom(imageView.getMinZoom());
				}
			});
		} catch ( Exception e ) {
			FirebaseCrashlytics.getInstance().recordException(e);
		}

		// Added outside the try so a page exists for this position even when the load setup
		// failed.
		view.addView(imageLayout);
		return imageLayout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		// A null URL array yields zero pages instead of an exception.
		if (imageUrls == null)
			return 0;
		else
			return imageUrls.length;
	}

}
