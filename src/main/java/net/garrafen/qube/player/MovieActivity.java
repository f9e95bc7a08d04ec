package net.garrafen.qube.player;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import net.garrafen.qube.BaseActivity;
import net.garrafen.qube.R;

/**
 * Base of the QCC detail screens, which play a post's movie in their movie area
 * (R.id.rl_qcc_dng_content). Playback goes through the framework's VideoView with a
 * MediaController; in landscape the movie fills the screen with the system bars hidden, which the
 * screens read from the decor view's system UI flags.
 */
public class MovieActivity extends BaseActivity {

    private VideoView videoView;
    private boolean fullScreen = false;
    // Until the player is prepared it reports no position and no playback, so these keep them.
    private boolean prepared = false;
    private int pendingPosition = 0;
    private boolean pendingStart = false;

    /**
     * Plays the movie at uri in the movie area of the current layout, from the start. In
     * landscape it goes full screen at once.
     */
    public void playMovie(Uri uri) {
        if (videoView == null) {
            videoView = new VideoView(this);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                }
            });
        }
        fullScreen = false;
        moveVideoTo((ViewGroup) findViewById(R.id.rl_qcc_dng_content));
        prepared = false;
        pendingPosition = 0;
        pendingStart = true;
        videoView.setVideoURI(uri);
        videoView.start();

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setFullScreen(true);
        }
    }

    /**
     * Back during full-screen playback only leaves full screen and returns false; otherwise
     * returns true and the screen may close.
     */
    public boolean canLeavePlayer() {
        if (fullScreen) {
            setFullScreen(false);
            return false;
        }
        return true;
    }

    /**
     * A movie that is showing follows the device: full screen in landscape, back in its area in
     * portrait. Subclasses call this first, then read the system UI flags.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (videoView != null && videoView.getParent() != null) {
            setFullScreen(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    /**
     * Full screen moves the video over the whole window and hides the system bars; leaving it
     * puts the video back in the movie area.
     */
    private void setFullScreen(boolean full) {
        if (fullScreen == full) return;
        fullScreen = full;

        if (full) {
            moveVideoTo((ViewGroup) findViewById(android.R.id.content));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(0);
            moveVideoTo((ViewGroup) findViewById(R.id.rl_qcc_dng_content));
        }
    }

    /**
     * Puts the video in parent, filling it, and anchors a fresh MediaController there. Taking the
     * video off the window releases its player, so the position and the playing state are
     * restored after the move.
     */
    private void moveVideoTo(ViewGroup parent) {
        if (videoView.getParent() != parent) {
            int position = prepared ? videoView.getCurrentPosition() : pendingPosition;
            boolean playing = prepared ? videoView.isPlaying() : pendingStart;
            if (videoView.getParent() != null) {
                ((ViewGroup) videoView.getParent()).removeView(videoView);
            }
            parent.addView(videoView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            prepared = false;
            pendingPosition = position;
            pendingStart = playing;
            videoView.seekTo(position);
            if (playing) {
                videoView.start();
            }
        }
        videoView.setMediaController(new MediaController(this));
    }
}
