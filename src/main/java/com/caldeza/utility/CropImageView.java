package com.caldeza.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows an image fitted to the view with a crop window over it that the user moves by dragging
 * inside it and resizes by dragging a corner. The image is loaded from a URI and the crop is saved
 * as a JPEG to a URI, both in the background; rotation turns the image itself.
 */
public class CropImageView extends View {

    /** Told when the image of setImageUriAsync has loaded, or with the error if it failed. */
    public interface OnSetImageUriCompleteListener {
        void onSetImageUriComplete(CropImageView view, Uri uri, Exception error);
    }

    /** Told when saveCroppedImageAsync has written the crop. */
    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    /** The outcome of saveCroppedImageAsync. */
    public static class CropResult {
        private final Uri uri;

        CropResult(Uri uri) {
            this.uri = uri;
        }

        /** Where the cropped image was written. */
        public Uri getUri() {
            return uri;
        }
    }

    /** Longest side a loaded image is scaled down to, to keep the bitmap small. */
    private static final int MAX_SIDE = 2048;

    private Bitmap original;
    private Bitmap bitmap;
    /** The crop window in pixels of bitmap. */
    private final RectF cropRect = new RectF();
    private final Matrix imageMatrix = new Matrix();
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean showOverlay = true;
    private final float touchRadius;
    /** While dragging: -1 none, 0 to 3 the corner (left-top, right-top, right-bottom, left-bottom), 4 the whole window. */
    private int dragTarget = -1;
    private float lastX, lastY;

    private OnSetImageUriCompleteListener setImageUriCompleteListener;
    private OnCropImageCompleteListener cropImageCompleteListener;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        dimPaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
    }

    public void setOnSetImageUriCompleteListener(OnSetImageUriCompleteListener listener) {
        setImageUriCompleteListener = listener;
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        cropImageCompleteListener = listener;
    }

    /** Shows or hides the crop window. */
    public void setShowCropOverlay(boolean show) {
        showOverlay = show;
        invalidate();
    }

    /**
     * Loads the image at uri (file or content) in the background, scaled down to at most
     * MAX_SIDE pixels, and shows it with the crop window over the whole image.
     */
    public void setImageUriAsync(final Uri uri) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    decode(uri, options);
                    options.inSampleSize = 1;
                    while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
                        options.inSampleSize *= 2;
                    }
                    options.inJustDecodeBounds = false;
                    Bitmap loaded = decode(uri, options);
                    if (loaded == null) {
                        throw new IllegalArgumentException("Cannot decode " + uri);
                    }
                    return loaded;
                } catch (Exception e) {
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                Exception error = null;
                if (result instanceof Bitmap) {
                    original = (Bitmap) result;
                    bitmap = original;
                    initCropWindow();
                } else {
                    error = (Exception) result;
                }
                if (setImageUriCompleteListener != null) {
                    setImageUriCompleteListener.onSetImageUriComplete(CropImageView.this, uri, error);
                }
            }
        }.execute();
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws Exception {
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /** Sets the crop window over the whole image; before the image has loaded, loading does it. */
    public void initCropWindow() {
        if (bitmap != null) {
            cropRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            invalidate();
        }
    }

    /** Sets the crop window, in pixels of the image as shown; null puts it over the whole image. */
    public void setCropRect(Rect rect) {
        if (rect == null || bitmap == null) {
            initCropWindow();
        } else {
            cropRect.set(rect);
            cropRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            invalidate();
        }
    }

    /** Puts back the image as loaded, undoing rotations, with the crop window over all of it. */
    public void resetCropRect() {
        if (original != null) {
            bitmap = original;
            initCropWindow();
        }
    }

    /** Turns the image by degrees (a multiple of 90, negative to the left); the crop window then covers all of it. */
    public void rotateImage(int degrees) {
        if (bitmap == null || degrees % 360 == 0) return;
        Matrix rotation = new Matrix();
        rotation.postRotate(degrees);
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotation, true);
        initCropWindow();
    }

    /**
     * Cuts the crop window out of the image and writes it as a JPEG to uri in the background,
     * then tells the OnCropImageCompleteListener. A failed write is only logged.
     */
    public void saveCroppedImageAsync(final Uri uri) {
        if (bitmap == null) return;
        Rect rect = new Rect();
        cropRect.round(rect);
        final Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, Math.max(rect.width(), 1), Math.max(rect.height(), 1));
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    OutputStream out = getContext().getContentResolver().openOutputStream(uri);
                    try {
                        return cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    Log.e("CropImageView", "saveCroppedImageAsync e = " + e);
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                if (saved && cropImageCompleteListener != null) {
                    cropImageCompleteListener.onCropImageComplete(CropImageView.this, new CropResult(uri));
                }
            }
        }.execute();
    }

    /** Fits the image to the view, centred. */
    private void updateMatrix() {
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        imageMatrix.setScale(scale, scale);
        imageMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2, (getHeight() - bitmap.getHeight() * scale) / 2);
    }

    /** Draws the image, then darkens it outside the crop window and frames the window. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0) return;
        updateMatrix();
        canvas.drawBitmap(bitmap, imageMatrix, null);
        if (showOverlay) {
            RectF window = new RectF();
            imageMatrix.mapRect(window, cropRect);
            canvas.drawRect(0, 0, getWidth(), window.top, dimPaint);
            canvas.drawRect(0, window.bottom, getWidth(), getHeight(), dimPaint);
            canvas.drawRect(0, window.top, window.left, window.bottom, dimPaint);
            canvas.drawRect(window.right, window.top, getWidth(), window.bottom, dimPaint);
            canvas.drawRect(window, framePaint);
        }
    }

    /** A drag that starts near a corner resizes the window, one inside it moves the window. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || !showOverlay) return false;
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                RectF window = new RectF();
                imageMatrix.mapRect(window, cropRect);
                float[][] corners = {{window.left, window.top}, {window.right, window.top}, {window.right, window.bottom}, {window.left, window.bottom}};
                dragTarget = window.contains(x, y) ? 4 : -1;
                for (int i = 0; i < 4; i++) {
                    if (Math.hypot(x - corners[i][0], y - corners[i][1]) < touchRadius) {
                        dragTarget = i;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragTarget >= 0) {
                    float scale = imageMatrix.mapRadius(1f);
                    dragWindow((x - lastX) / scale, (y - lastY) / scale, 2 * touchRadius / scale);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragTarget = -1;
                break;
        }
        lastX = x;
        lastY = y;
        return dragTarget >= 0;
    }

    /**
     * Moves the window or the dragged corner by (dx, dy) image pixels, keeping the window inside
     * the image and at least minSize on each side.
     */
    private void dragWindow(float dx, float dy, float minSize) {
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (dragTarget == 4) {
            dx = Math.max(-cropRect.left, Math.min(width - cropRect.right, dx));
            dy = Math.max(-cropRect.top, Math.min(height - cropRect.bottom, dy));
            cropRect.offset(dx, dy);
            return;
        }
        if (dragTarget == 0 || dragTarget == 3) {
            cropRect.left = Math.max(0, Math.min(cropRect.right - minSize, cropRect.left + dx));
        } else {
            cropRect.right = Math.min(width, Math.max(cropRect.left + minSize, cropRect.right + dx));
        }
        if (dragTarget == 0 || dragTarget == 1) {
            cropRect.top = Math.max(0, Math.min(cropRect.bottom - minSize, cropRect.top + dy));
        } else {
            cropRect.bottom = Math.min(height, Math.max(cropRect.top + minSize, cropRect.bottom + dy));
        }
    }
}
