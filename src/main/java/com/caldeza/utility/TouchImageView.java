package com.caldeza.utility;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that shows its image fitted to the view and lets the user pinch to zoom and drag to
 * pan. Zoom 1 is the fitted image; while zoomed in, drags pan the image instead of paging the
 * parent pager.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_ZOOM = 1f;
    private static final float MAX_ZOOM = 3f;

    private Matrix imageMatrix;
    private float zoom = MIN_ZOOM;
    private float transX, transY;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector panDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageMatrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(zoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        panDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                transX -= distanceX;
                transY -= distanceY;
                applyMatrix();
                return true;
            }
        });
    }

    /** The smallest zoom, at which the whole image fits the view. */
    public float getMinZoom() {
        return MIN_ZOOM;
    }

    /** Zooms to scale (kept between the minimum and 3) around the view's centre. */
    public void setZoom(float scale) {
        zoomTo(scale, getWidth() / 2f, getHeight() / 2f);
    }

    /** A new image starts fitted and centred. */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (imageMatrix != null) {
            zoom = MIN_ZOOM;
            transX = transY = 0;
            applyMatrix();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        applyMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        panDetector.onTouchEvent(event);
        getParent().requestDisallowInterceptTouchEvent(zoom > MIN_ZOOM);
        return true;
    }

    /** Changes the zoom keeping the image point under (focusX, focusY) in place. */
    private void zoomTo(float newZoom, float focusX, float focusY) {
        newZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        float ratio = newZoom / zoom;
        transX = focusX - (focusX - transX) * ratio;
        transY = focusY - (focusY - transY) * ratio;
        zoom = newZoom;
        applyMatrix();
    }

    /**
     * Scales the image to fit times zoom and keeps it on screen: a side smaller than the view is
     * centred, a larger one may not leave a gap at either edge.
     */
    private void applyMatrix() {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        if (drawable == null || viewWidth == 0 || viewHeight == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float fit = Math.min((float) viewWidth / drawable.getIntrinsicWidth(), (float) viewHeight / drawable.getIntrinsicHeight());
        float scale = fit * zoom;
        float width = drawable.getIntrinsicWidth() * scale;
        float height = drawable.getIntrinsicHeight() * scale;
        transX = (width <= viewWidth) ? (viewWidth - width) / 2 : Math.max(viewWidth - width, Math.min(0, transX));
        transY = (height <= viewHeight) ? (viewHeight - height) / 2 : Math.max(viewHeight - height, Math.min(0, transY));

        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate(transX, transY);
        setImageMatrix(imageMatrix);
    }
}
