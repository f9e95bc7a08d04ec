/*
 * Moves a web page's full-screen custom view into a black, touch-swallowing container laid over
 * the activity's decor view, and puts the window back when the page leaves full screen.
 * onShowCustomView saves the requested orientation, attaches the container, sets FLAG_FULLSCREEN
 * and keeps the callback. onHideCustomView undoes these steps. A non-null customView marks that a
 * view is showing, and the activity passed to the constructor supplies the window, decor view and
 * orientation.
 */
package net.garrafen.qube.Media;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public class FullscreenChromeClient extends WebChromeClient {

    /**
     * -1 is MATCH_PARENT in both directions; the same instance sizes the custom view inside the
     * container and the container inside the decor view.
     */
    private static final FrameLayout.LayoutParams FULLSCREEN_PARAMS = new FrameLayout.LayoutParams(-1, -1);

    private View customView;
    private int savedOrientation;
    private FrameLayout fullscreenContainer;
    private CustomViewCallback customViewCallback;
    private Activity activity = null;

    public FullscreenChromeClient( Activity context){
        activity = context;
    }

    /**
     * Changes take effect only when the modified attributes are written back by setAttributes at
     * the end. On leaving full screen it also resets the custom view's system UI flags, so
     * onHideCustomView must call this before clearing customView.
     */
    private void setFullscreenFlag(boolean fullscreen) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams flag = window.getAttributes();

        if ( fullscreen == true ) {
            flag.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            flag.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (customView != null) {
                customView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }

        window.setAttributes(flag);
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }

        setFullscreenFlag(false);

        // The cast assumes the window's decor view is a FrameLayout, the same assumption
        // onShowCustomView makes when adding the container.
        FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();
        decorView.removeView(fullscreenContainer);

        // Clearing customView here is what lets a later onShowCustomView attach a new view.
        fullscreenContainer = null;
        customView = null;
        customViewCallback.onCustomViewHidden();

        // Restores the orientation saved in onShowCustomView.
        activity.setRequestedOrientation(savedOrientation);
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        // The requested orientation argument is ignored; both overloads share one path.
        onShowCustomView(view, callback);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Below SDK 14 nothing is attached and only the superclass handler runs.
        if (Build.VERSION.SDK_INT >= 14) {
            // Only one custom view may be shown; a second one is refused by reporting it hidden at
            // once, without calling super.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }

            savedOrientation = activity.getRequestedOrientation();
            FrameLayout decorView = (FrameLayout) activity.getWindow().getDecorView();

            fullscreenContainer = new FullscreenContainer(activity);
            fullscreenContainer.addView(view, FULLSCREEN_PARAMS);
            decorView.addView(fullscreenContainer, FULLSCREEN_PARAMS);

            customView = view;
            setFullscreenFlag(true);

            customViewCallback = callback;
        }
        super.onShowCustomView(view, callback);
    }

    private static class FullscreenContainer extends FrameLayout {

        public FullscreenContainer(Context context) {
            super(context);
            setBackgroundColor(ContextCompat.getColor(context, android.R.color.black));
        }

        /**
         * Returning true consumes every touch that reaches the container, so touches do not fall
         * through to the page underneath.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return true;
        }
    }

}
