package com.caldeza.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Transparent layer laid over an image to draw on it with a finger. It keeps the strokes in a
 * bitmap of its own size, so the eraser clears strokes without touching the image below and the
 * layer can be captured together with the image.
 */
public class DrawingView extends View {

    /**
     * Told when the user starts a stroke, e.g. to close the size panels.
     */
    public interface StrokeListener {
        void onStrokeStart();
    }

    /** Pen colours by pen number: 0 red, 1 blue, 2 black, 3 highlighter (translucent yellow). */
    private static final int[] PEN_COLORS = {Color.RED, Color.BLUE, Color.BLACK, 0x80FFEB3B};
    private static final int PEN_ERASER = 4;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Path path = new Path();
    private Bitmap strokes;
    private Canvas strokeCanvas;
    private int pen = 0;
    private float lastX, lastY;
    private StrokeListener listener;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        setDrawPen(0);
        setDrawSize(2f);
    }

    /**
     * Chooses the tool for the next strokes: 0 red, 1 blue, 2 black pen, 3 highlighter, 4 eraser.
     */
    public void setDrawPen(int pen) {
        this.pen = pen;
        if (pen == PEN_ERASER) {
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setXfermode(null);
            paint.setColor(PEN_COLORS[pen]);
        }
    }

    /** Sets the stroke width in dp for the next strokes. */
    public void setDrawSize(float size) {
        paint.setStrokeWidth(size * getResources().getDisplayMetrics().density);
    }

    public void setEventListener(StrokeListener listener) {
        this.listener = listener;
    }

    /** A new size gets a new stroke bitmap; strokes drawn so far are copied into it. */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0) return;
        Bitmap old = strokes;
        strokes = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        strokeCanvas = new Canvas(strokes);
        if (old != null) {
            strokeCanvas.drawBitmap(old, 0, 0, null);
            old.recycle();
        }
    }

    /** Draws the strokes so far and, for a pen, the stroke under way. */
    @Override
    protected void onDraw(Canvas canvas) {
        if (strokes != null) {
            canvas.drawBitmap(strokes, 0, 0, null);
        }
        if (pen != PEN_ERASER) {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * A pen stroke is shown while it is drawn and kept in the bitmap when the finger lifts, so a
     * highlighter stroke does not darken where it crosses itself. The eraser clears as it goes.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (strokeCanvas == null) return false;
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) {
                    listener.onStrokeStart();
                }
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
                if (pen == PEN_ERASER) {
                    strokeCanvas.drawPath(path, paint);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                path.lineTo(x, y);
                strokeCanvas.drawPath(path, paint);
                path.reset();
                break;
            default:
                return false;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
