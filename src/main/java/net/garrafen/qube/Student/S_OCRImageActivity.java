/*
 * Reads the asset bbox_sample.json, loads its "image" URL into the main image view, and builds an
 * overlay layout from the same JSON with QubeUtils.buildBlurLayout. Once that layout has been laid
 * out, it is drawn into a bitmap sized by "image_size", and the bitmap is shown in the blur image
 * view on top of the image.
 */
package net.garrafen.qube.Student;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.QubeUtils;
import net.garrafen.qube.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class S_OCRImageActivity extends BaseActivity {
    private ImageView imageView;
    private ImageView blurImageView;
    private Bitmap blurBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_s_ocr_image);

        try {
            String json;
            try (InputStream is = getAssets().open("bbox_sample.json");
                 BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
                // Only the first line is read, so the whole JSON must sit on one line.
                json = reader.readLine();
            }

            JSONObject jo = new JSONObject(json);

            String src = jo.getString("image");

            JSONArray size = jo.getJSONArray("image_size");

            // image_size holds width then height, and sets the size of the bitmap the overlay is
            // drawn into.
            final int width = size.getInt(0);
            final int height = size.getInt(1);

            imageView = (ImageView) findViewById(R.id.iv_ocr_image);
            blurImageView = (ImageView) findViewById(R.id.iv_ocr_image_blur);

            Glide.with(this)
                    .load(src)
                    .into(imageView);

            final FrameLayout blurLayout = QubeUtils.buildBlurLayout(this, jo);
            blurLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The bitmap is drawn only on the first layout pass; later passes reload the
                    // same bitmap into the blur view.
                    if (blurBitmap == null) {
                        blurBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(blurBitmap);
                        blurLayout.draw(canvas);
                    }
                    Glide.with(S_OCRImageActivity.this).load(blurBitmap).into(blurImageView);
                }
            });

            FrameLayout layout = (FrameLayout) findViewById(R.id.fl_ocr_image_layout);
            // Adding the overlay to the view tree leads to the layout pass that fires the listener
            // above.
            layout.addView(blurLayout);
        } catch (Exception e) {
            // Any failure, such as a missing asset or key, is only logged, and the screen keeps
            // whatever loaded before the error.
            Log.e("OCRImage", "e = " + e);
        }
    }
}
