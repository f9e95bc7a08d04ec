/*
 * Builds and drives on-screen video player controls. The constructor inflates one control layout
 * into the given parent, finds each widget and routes its clicks, radio changes and list taps to
 * this object, which passes user intent on to the PlayerControl.PlayerEventListener set by
 * setListener. The player's calls pause, stop, seekBackward, showLoading and showEnded record a
 * PlaybackState and then call play(). play() rebuilds the lock layouts and loading indicator from
 * that state and from the locked, bookmarkEnabled and bufferingHold flags. Progress, repeat-range,
 * rate and seek-preview values come in through public setters and are shown as MM:SS or H:MM:SS,
 * while two DiscreteSeekBar panels choose playback rate and screen type. No click does anything
 * until a listener has been set.
 */
package net.garrafen.qube.player;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratetix.sdk.media.util.Log;
import com.bratetix.sdk.media.util.Utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import net.garrafen.qube.R;
import net.garrafen.qube.player.n.DensityUtils;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

@TargetApi(13)
public abstract class PlayerControlOverlay implements PlayerControl, View.OnClickListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener
{
    private static final String logTag = PlayerControlOverlay.class.getSimpleName();
    /**
     * Length of the skip countdown in milliseconds. The handler takes 1000 off per tick, so the
     * label counts 5, 4, 3, 2, 1 before a tap on it is acted on.
     */
    private final static int SkipTimeout = 5000;

    /**
     * Base thumbnail size in pixels. The constructor scales it by density / 1.5, so 120 becomes
     * 240 at density 3.0 and 160 at density 2.0.
     */
    private int thumbnailSize = 120;
    /**
     * Set by play(). hide() clears it only while bookmarkEnabled is true. isPlaying reads it.
     */
    private boolean controlsVisible = true;

    protected final Context context;
    private ViewGroup parent;
    protected Resources resources;
    private DisplayMetrics displayMetrics;

    /**
     * setKeepShown changes this only while pinned is false.
     */
    protected boolean keepShown;
    private boolean pinned;
    /**
     * When false, a play/pause tap after playback has ended does not ask the listener to replay.
     */
    protected boolean endActionEnabled = true;
    /**
     * The toolbar list button flips this flag. From true it becomes false and the bookmark list is
     * shown; from false it becomes true and the list is hidden. While it is false,
     * updateControlsVisibility returns at once, and hide leaves the list and controlsVisible
     * alone.
     */
    protected boolean bookmarkEnabled = true;
    /**
     * Flipped by the bookmark delete button, which swaps the button's icon to match the new value
     * before telling the listener.
     */
    protected boolean deleteMode = false;
    /**
     * While true, updateProgress leaves both seek bars untouched but still rewrites the two time
     * labels.
     */
    protected boolean progressLocked = false;
    /**
     * Flipped by toggleLock. While it is true, hide keeps the lock and unlock layouts as they are,
     * so the unlock control stays reachable.
     */
    protected boolean locked;
    /**
     * Either 0 or 1, flipped by toggleScreenSize. Mode 1 shows the exit button.
     */
    public int screenMode=0;
    protected boolean repeatAbEnabled;

    protected PlayerControl.PlayerEventListener listener;

    /**
     * Player states. LOADING, BUFFERING and PAUSED show the loading layout unless bufferingHold is
     * set; PLAYING, ENDED and ERROR hide it.
     */
    protected enum PlaybackState
    {PLAYING, PAUSED, BUFFERING, ENDED, ERROR, LOADING};
    /**
     * Starts as LOADING in the constructor. Every later assignment is followed by a call to
     * play(), so the views are refreshed for the new state.
     */
    protected PlaybackState playState;

    protected final LinearLayout titleLayout;
    protected TextView title;
    protected final LinearLayout skipLayer;
    protected final TextView skipView;

    protected SeekBar seekBar;
    protected TextView currentTimeView;
    protected TextView totalTimeView;

    protected final LinearLayout loadingLayout;
    protected final ImageView playPauseView;

    protected final ImageButton screenSizeButton;
    protected final ImageButton abRepeatButton;
    /**
     * A-B repeat progress: 0 means nothing is marked, 1 comes after the start button, 2 after the
     * end button. onClick moves it forward one step at a time only. resetRepeatAb returns it to 0,
     * and the listener hears each change.
     */
    protected int repeatStep;
    protected final LinearLayout repeatAbLayout;
    protected final Button repeatStartButton;
    protected final Button repeatEndButton;

    protected final ImageButton rateUpButton;
    protected final TextView currentRateText;
    protected final ImageButton rateDownButton;
    protected final LinearLayout rewindButton;
    protected final LinearLayout fastForwardButton;
    protected final TextView rewindUnitText;
    protected final TextView fastForwardUnitText;

    protected final LinearLayout bookmarkListLayout;
    protected final RadioGroup bookmarkKindGroup;
    protected final TextView bookmarkCountText;
    protected final BookmarkScrollView bookmarkList;
    protected final ImageButton bookmarkAddButton;
    protected final ImageButton bookmarkDeleteButton;

    protected final ImageButton toolbarBookmarkAddButton;
    protected final ImageButton toolbarBookmarkListButton;
    protected final ImageButton bookmarkCloseButton;

    protected final RelativeLayout screenshotLayout;
    protected View volumeLayout;
    protected ImageView volumeIcon;
    protected TextView volumeText;
    protected View brightLayout;
    protected TextView brightText;
    protected final RelativeLayout seekThumbnailLayout;
    protected final ImageView seekThumbnailImage;
    protected final TextView seekThumbnailTime;

    protected final View lockLayout;
    protected final View lockControllerLayout;
    protected final View unlockLayout;
    protected final ImageButton lockButton;
    protected final ImageButton unlockButton;
    protected final SeekBar lockSeekBar;

    protected final ImageButton exitButton;

    protected final ImageButton settingMenuButton;
    protected final ImageButton agendaButton;
    protected final ImageButton questionButton;

    private View touchGuardView;

    /**
     * Inflates the control layout with attachToRoot false and then adds it to parent by hand. It
     * looks up each widget in that view and makes this object the click listener for the buttons.
     */
    public PlayerControlOverlay(Context context, ViewGroup parent)
    {

        Log.d(logTag, "CommonControllerOverlay Creator");
        this.context = context;
        keepShown = false;
        this.parent = parent;

        // bottomView is looked up below but not kept.
        View controlsView = LayoutInflater.from(context).inflate(R.layout.player_movie_control, parent, false);

        View bottomView = controlsView.findViewById(R.id.bottom_layout);
        // The view is added to parent here, before initSpeedControl and initScreenControl run.
        // Those helpers search parent rather than controlsView, so moving this call after them
        // would leave their lookups empty.
        this.parent.addView(controlsView);

        resources = context.getResources();

        displayMetrics = resources.getDisplayMetrics();
        float density = displayMetrics.density;

        try
        {
            int smallestScreenWidth = resources.getConfiguration().smallestScreenWidthDp;
        }
        catch(Error error)
        {
        }

        playState = PlaybackState.LOADING;

        // The compound assignment multiplies in float and casts the result back to int, dropping
        // any fraction.
        thumbnailSize *= displayMetrics.density / 1.5f;

        titleLayout = (LinearLayout) controlsView.findViewById(R.id.title_layout);
        title = (TextView) controlsView.findViewById(R.id.title);

        skipLayer = (LinearLayout) controlsView.findViewById(R.id.skip_layer);
        skipView = (TextView) controlsView.findViewById(R.id.skip_view);
        // The skip label is its own button. onClick only acts on it once skipCountdownMs has
        // reached 0.
        skipView.setOnClickListener(this);

        seekBar = (SeekBar) controlsView.findViewById(R.id.seek_bar);
        currentTimeView = (TextView) controlsView.findViewById(R.id.current_time);
        totalTimeView = (TextView) controlsView.findViewById(R.id.total_time);

        loadingLayout = (LinearLayout) controlsView.findViewById(R.id.loading_layout);
        playPauseView = (ImageView) controlsView.findViewById(R.id.btn_play_pause);
        playPauseView.setOnClickListener(this);

        LinearLayout rateLayout = (LinearLayout) controlsView.findViewById(R.id.rate_layout);

        screenSizeButton = (ImageButton) controlsView.findViewById(R.id.btn_screen_size);
        screenSizeButton.setOnClickListener(this);
        // With player type 1 the screen-size button is removed from the layout. Its exit-button
        // partner still works through toggleScreenSize.
        if (Utils.getPlayerType() == 1) {
            screenSizeButton.setVisibility(View.GONE);
        }

        abRepeatButton = (ImageButton) controlsView.findViewById(R.id.btn_ab_repeat);
        abRepeatButton.setOnClickListener(this);

        repeatStep = 0;

        repeatAbLayout = (LinearLayout) controlsView.findViewById(R.id.layout_repeat_ab);

        repeatStartButton = (Button) controlsView.findViewById(R.id.button_repeat_start);
        repeatStartButton.setOnClickListener(this);

        repeatEndButton = (Button) controlsView.findViewById(R.id.button_repeat_end);
        repeatEndButton.setOnClickListener(this);

        rateUpButton = (ImageButton) controlsView.findViewById(R.id.btn_rate_up);
        rateUpButton.setOnClickListener(this);
        currentRateText = (TextView) controlsView.findViewById(R.id.current_rate);
        currentRateText.setOnClickListener(this);
        rateDownButton = (ImageButton) controlsView.findViewById(R.id.btn_rate_down);
        rateDownButton.setOnClickListener(this);

        rewindButton = (LinearLayout) controlsView.findViewById(R.id.button_rewind);
        rewindButton.setOnClickListener(this);
        fastForwardButton = (LinearLayout) controlsView.findViewById(R.id.button_fast_forward);
        fastForwardButton.setOnClickListener(this);
        rewindUnitText = (TextView) controlsView.findViewById(R.id.text_unit_rewind);
        fastForwardUnitText = (TextView) controlsView.findViewById(R.id.text_unit_fast_forward);

        bookmarkListLayout = (LinearLayout) controlsView.findViewById(R.id.bookmark_list_layout);
        // The bookmark panel and its add and delete buttons start hidden. The panel is opened from
        // the toolbar list button.
        bookmarkListLayout.setVisibility(View.GONE);
        bookmarkKindGroup = (RadioGroup) bookmarkListLayout.findViewById(R.id.bookmark_kind);
        bookmarkKindGroup.setOnCheckedChangeListener(this);
        bookmarkCountText = (TextView) bookmarkListLayout.findViewById(R.id.bookmark_count);

        bookmarkList = (BookmarkScrollView) bookmarkListLayout.findViewById(R.id.bookmark_list);
        // Item taps arrive in onItemClick, which passes only the index to the listener.
        bookmarkList.setOnItemClickListener(this);

        // Gives the scroll view the bookmark_list_layer container from inside the panel.
        bookmarkList.setLayout((LinearLayout) bookmarkListLayout.findViewById(R.id.bookmark_list_layer));

        bookmarkAddButton = (ImageButton) bookmarkListLayout.findViewById(R.id.bookmark_add);
        bookmarkAddButton.setOnClickListener(this);
        bookmarkAddButton.setVisibility(View.GONE);
        bookmarkDeleteButton = (ImageButton) bookmarkListLayout.findViewById(R.id.bookmark_delete);
        bookmarkDeleteButton.setOnClickListener(this);
        bookmarkDeleteButton.setVisibility(View.GONE);

        toolbarBookmarkAddButton = (ImageButton) controlsView.findViewById(R.id.button_bookmark_add);
        toolbarBookmarkAddButton.setOnClickListener(this);
        toolbarBookmarkListButton = (ImageButton) controlsView.findViewById(R.id.button_bookmark_list);
        toolbarBookmarkListButton.setOnClickListener(this);
        bookmarkCloseButton = (ImageButton) controlsView.findViewById(R.id.button_bookmark_close);
        bookmarkCloseButton.setOnClickListener(this);

        screenshotLayout = (RelativeLayout) controlsView.findViewById(R.id.screenshot_layout);
        ImageView screenshotThumbnail = (ImageView) screenshotLayout.findViewById(R.id.screenshot_thumbnail);
        TextView screenshotTime = (TextView) screenshotLayout.findViewById(R.id.screenshot_time);

        volumeLayout = controlsView.findViewById(R.id.volume_layout);
        volumeIcon = (ImageView) controlsView.findViewById(R.id.volume_view);
        volumeText = (TextView) controlsView.findViewById(R.id.volume_string);
        brightLayout = controlsView.findViewById(R.id.bright_layout);
        brightText = (TextView) controlsView.findViewById(R.id.bright_string);

        seekThumbnailLayout = (RelativeLayout) controlsView.findViewById(R.id.seek_thumbnail_layout);
        seekThumbnailImage = (ImageView) seekThumbnailLayout.findViewById(R.id.seek_thumbnail);
        seekThumbnailTime = (TextView) seekThumbnailLayout.findViewById(R.id.seek_thumbnail_time);

        lockLayout = controlsView.findViewById(R.id.lock_layout);
        lockControllerLayout = controlsView.findViewById(R.id.lock_controller_layout);
        unlockLayout = controlsView.findViewById(R.id.unlock_layout);
        lockButton = (ImageButton) controlsView.findViewById(R.id.button_lock);
        lockButton.setOnClickListener(this);
        unlockButton = (ImageButton) controlsView.findViewById(R.id.button_unlock);
        unlockButton.setOnClickListener(this);
        lockSeekBar = (SeekBar)controlsView.findViewById(R.id.lock_seek_bar);

        exitButton = (ImageButton) controlsView.findViewById(R.id.exit_button);
        exitButton.setOnClickListener(this);

        settingMenuButton =(ImageButton)controlsView.findViewById(R.id.setting_menu_button);
        settingMenuButton.setOnClickListener(this);

        agendaButton  = (ImageButton) controlsView.findViewById(R.id.button_agenda);
        agendaButton.setOnClickListener(this);
        questionButton = (ImageButton) controlsView.findViewById(R.id.button_question);
        questionButton.setOnClickListener(this);

        // Both helpers find their views through parent, which already holds controlsView from the
        // addView call above.
        initSpeedControl();
        initScreenControl();

        float dp = 24f;
        DensityUtils.dpToPx(context, dp);

        // The guard stays visible, and keeps eating touches, until hideTouchGuard sets it GONE.
        View guard = controlsView.findViewById(R.id.touch_guard_view);
        touchGuardView = guard;

        // The guard view swallows every touch while it is visible
        touchGuardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Shows the rate panel when it is GONE and hides it otherwise. An INVISIBLE panel counts as
     * shown and goes to GONE.
     */
    private void toggleSpeedControl() {
        View layout = speedControlLayer;
        layout.setVisibility(layout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns a rate into a seek bar step using progress = (rate - 0.5) * 10. For example, 1.5 gives
     * 10.0 and progress 10. Rounding to one decimal before intValue keeps a product that lands
     * just under a whole number, such as 6.9999…, from being cut down one step.
     */
    private void applyPlaybackRate(double rate, boolean notify) {
        BigDecimal decimal = new BigDecimal((rate - 0.5) * 10).setScale(1, RoundingMode.HALF_EVEN);
        playbackRateSeekBar.setProgress(decimal.intValue());

        // The label shows the rate as passed in, formatted in the default locale, so the decimal
        // separator can be a comma.
        String rateStr = String.format("%.1fX", rate);
        speedControlText.setText(rateStr);

        // notify is true only from onStopTrackingTouch. Dragging and setPlaybackRate therefore
        // never call the listener.
        if (notify && listener != null) {
            listener.onPlaybackRateChanged(rate);
        }
    }

    /**
     * Moves the speed panel to rate without calling back the listener. For example, 2.0 puts the
     * bar at progress 15 and the label at 2.0X.
     */
    public void setPlaybackRate(double rate) {
        applyPlaybackRate(rate, false);
    }

    /**
     * Maps 1 to aspect fit, 2 to full stretch, and 0 or any other value to real size, matching the
     * bubble text in initScreenControl. It always tells the listener, so a drag reports every step
     * and the release reports the final one again.
     */
    private void applyScreenType(int type) {
        int strResId;
        switch (type) {
        case 1:
            strResId=R.string.screen_aspect_fit;
            break;
        case 2:
            strResId=R.string.screen_full_stretch;
            break;
        case 0:
        default:
            strResId=R.string.screen_real_size;
            break;
        }
        screenControlText.setText(strResId);

        if (listener != null) {
            listener.onScreenTypeChanged(type);
        }
    }

    /**
     * Times are in milliseconds and each is formatted on its own: below 3,600,000 as MM:SS, from
     * there as H:MM:SS. A 59:59 start (3,599,000) and a 1:00:00 end therefore use different
     * formats.
     */
    public void setRepeatTimes(int startPos, int endPos)
    {
        String startStr;
        String endStr;

        if(startPos < 1 * 60 * 60 * 1000)
        {
            startStr = Utils.stringForTimeMMSS(startPos);
        }
        else
        {
            startStr = Utils.stringForTimeHMMSS(startPos);
        }

        if(endPos < 1 * 60 * 60 * 1000)
        {
            endStr = Utils.stringForTimeMMSS(endPos);
        }
        else
        {
            endStr = Utils.stringForTimeHMMSS(endPos);
        }

        repeatStartButton.setText(startStr);
        repeatEndButton.setText(endStr);

        // The seek bar's secondary band marks the repeat end only for a forward range with a
        // positive end. For example, start 0 and end 0 leave the band as it was.
        if (0 < endPos && startPos < endPos) {
            seekBar.setSecondaryProgress(endPos);
        }
    }

    /**
     * Clears both button highlights and the secondary band, so the seek bar no longer shows a
     * repeat end.
     */
    private void hideRepeatAbLayout() {
        repeatAbLayout.setVisibility(View.GONE);
        repeatStartButton.setSelected(false);
        repeatEndButton.setSelected(false);

        seekBar.setSecondaryProgress(0);
        seekBar.getMax();
    }

    /**
     * Opens with the whole video as the range. The band fills the bar and the labels read 0 and
     * the duration, both taken from the max that updateProgress last set.
     */
    private void showRepeatAbLayout() {
        repeatAbLayout.setVisibility(View.VISIBLE);
        seekBar.setSecondaryProgress(seekBar.getMax());
        setRepeatTimes(0, seekBar.getMax());
    }

    /**
     * Turning the mode on only shows the panel, and repeatStep keeps whatever value it had.
     * Turning it off goes through resetRepeatAb, which reports step 0 to the listener before
     * hiding the panel.
     */
    public void toggleRepeatAb() {
        repeatAbEnabled = !repeatAbEnabled;
        if(repeatAbEnabled)
        {
            showRepeatAbLayout();
        }
        else
        {
            resetRepeatAb();
        }
    }

    /**
     * Uses the same GONE-versus-anything-else test as toggleSpeedControl, for the screen-type
     * panel.
     */
    private void toggleScreenControl() {
        View layout = screenControlLayer;
        layout.setVisibility(layout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
    }

    /**
     * Times are in milliseconds. totalTime alone picks the format for both labels. In a 90-minute
     * video (5,400,000 ms), a position of 65 seconds is therefore also shown in H:MM:SS form.
     */
    public void updateProgress(int currentTime, int bufferedPer, int totalTime, int bufferingMil, int progress)
    {
        // Both bars get the same max and position, so the locked-screen bar tracks the main one.
        if (!progressLocked) {
            seekBar.setMax(totalTime);
            seekBar.setProgress(currentTime);
            lockSeekBar.setMax(totalTime);
            lockSeekBar.setProgress(currentTime);
        }
        String currentTimeString;
        String totalTimeString;
        if(totalTime < 1 * 60 * 60 * 1000)
        {
            currentTimeString = Utils.stringForTimeMMSS(currentTime);
            totalTimeString = Utils.stringForTimeMMSS(totalTime);
        }
        else
        {
            currentTimeString = Utils.stringForTimeHMMSS(currentTime);
            totalTimeString = Utils.stringForTimeHMMSS(totalTime);
        }

        currentTimeView.setText(currentTimeString);
        totalTimeView.setText(totalTimeString);
    }

    public void onProgressUpdate(int currentTime)
    {
    }

    /**
     * pixelDiff picks the icon: a positive value shows fast-forward, zero or negative shows
     * rewind. Icon and time are updated even when show is false, which only hides the layout.
     */
    public void showSeekThumbnail(int seekTime, int pixelDiff, boolean show)
    {
        if(pixelDiff > 0)
        {
            seekThumbnailImage.setImageResource(R.drawable.ic_fast_forward_white_48px);
        }
        else
        {
            seekThumbnailImage.setImageResource(R.drawable.ic_fast_rewind_white_48px);
        }

        if(seekTime < 1 * 60 * 60 * 1000)
        {
            seekThumbnailTime.setText(Utils.stringForTimeMMSS(seekTime));
        }
        else
        {
            seekThumbnailTime.setText(Utils.stringForTimeHMMSS(seekTime));
        }

        seekThumbnailLayout.setVisibility(show?View.VISIBLE:View.GONE);
    }

    public void setTitle(String titleString)
    {
        title.setText(titleString);
    }

    public void setListener(PlayerControl.PlayerEventListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void setPlayerInfo(PlayerInfo info)
    {
    }

    public void setEndActionEnabled(boolean enabled)
    {
        endActionEnabled = enabled;
    }

    /**
     * Refreshes lock and loading views from state. It returns before touching anything while
     * bookmarkEnabled is false, so during that time even a PLAYING state leaves the loading layout
     * as it was.
     */
    protected void updateControlsVisibility()
    {

        if(!bookmarkEnabled) return;

        // Unless lockSuppressed is set, one side is made visible: both lock layouts when locked,
        // the unlock layout otherwise. This path never hides the other side; showLockedControls,
        // showUnlockedControls and hide do that.
        if(!lockSuppressed)
        {
            if(locked)
            {
                lockLayout.setVisibility(View.VISIBLE);
                lockControllerLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                unlockLayout.setVisibility(View.VISIBLE);
            }

        }

        // With bufferingHold set, this returns in the three waiting states and leaves the loading
        // layout as it was. The layout is hidden in the other states whatever the hold is.
        if((playState == PlaybackState.LOADING) || (playState == PlaybackState.BUFFERING) || (playState == PlaybackState.PAUSED)){
            if(bufferingHold) return;
            else loadingLayout.setVisibility(View.VISIBLE);
        }else{
            loadingLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns controlsVisible combined with bookmarkEnabled. hide() clears the first and play()
     * sets it again.
     */
    @Override
    public boolean isPlaying()
    {
        return controlsVisible && bookmarkEnabled;
    }

    public void setSeekable(boolean seekable) {};

    /**
     * Writes the toolbar rate text, which is separate from the speed-panel label and uses a
     * lowercase x; 1.5 shows 1.5x.
     */
    public void showPlaybackRateText(double rate) {
        currentRateText.setText(String.format("%1.1fx", rate));
    }

    /**
     * Rewind and fast-forward show the same step size as a plain integer.
     */
    public void setSeekSeconds(int seconds) {
        String secondsStr = String.format("%d", seconds);
        fastForwardUnitText.setText(secondsStr);
        rewindUnitText.setText(secondsStr);
    }

    /**
     * Reveals the button only when it is GONE. An INVISIBLE button is left as it is.
     */
    public void showQuestionButton() {
        if (questionButton.getVisibility() == View.GONE) {
            questionButton.setVisibility(View.VISIBLE);
        }
    }

    public void showAspectFitIcon()
    {
        screenSizeButton.setImageResource(R.drawable.ic_player_aspect_fit_white_24px);
    }

    /**
     * Shared last step of every state change and of every click. It refreshes the lock and loading
     * views first, then marks the controls visible for isPlaying and hide.
     */
    @Override
    public void play()
    {
        updateControlsVisibility();
        controlsVisible = true;
    }

    /**
     * Records PAUSED and shows the play arrow, so the next play/pause tap is sent to the listener
     * as a toggle.
     */
    @Override
    public void pause()
    {
        playState = PlaybackState.PAUSED;
        playPauseView.setImageResource(R.drawable.ic_player_arrow_white_36px);
        play();
    }

    /**
     * Records BUFFERING, which shows the loading layout, without changing the play/pause icon.
     */
    @Override
    public void stop()
    {
        Log.d(logTag, "showBuffering");
        playState = PlaybackState.BUFFERING;
        play();
    }

    /**
     * Records PLAYING and shows the pause icon. play() then hides the loading layout.
     */
    @Override
    public void seekBackward()
    {
        Log.d(logTag, "showPlaying");
        playState = PlaybackState.PLAYING;
        playPauseView.setImageResource(R.drawable.ic_player_pause_white_36px);
        play();
    }

    /**
     * Lock views are hidden only while unlocked, so a locked screen keeps its unlock control.
     * lockControllerLayout is made INVISIBLE either way. The bookmark panel and controlsVisible
     * change only while bookmarkEnabled is true.
     */
    @Override
    public void hide()
    {
        if (!locked)
        {
            lockLayout.setVisibility(View.GONE);
            unlockLayout.setVisibility(View.GONE);
        }
        lockControllerLayout.setVisibility(View.INVISIBLE);
        if (bookmarkEnabled)
        {
            bookmarkListLayout.setVisibility(View.INVISIBLE);
            controlsVisible = false;
        }
    }

    /**
     * After ENDED, a play/pause tap asks the listener to replay instead of toggling, provided
     * endActionEnabled is true.
     */
    public void showEnded()
    {
        playState = PlaybackState.ENDED;
        play();
    }

    /**
     * Records LOADING, which shows the loading layout unless bufferingHold is set.
     */
    public void showLoading()
    {
        Log.d(logTag, "showLoading");
        playState = PlaybackState.LOADING;
        play();
    }

    /**
     * Swaps to the locked set: the unlock layout is removed and both lock layouts are shown.
     */
    protected void showLockedControls()
    {
        unlockLayout.setVisibility(View.GONE);
        lockLayout.setVisibility(View.VISIBLE);
        lockControllerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * The reverse of showLockedControls. Only the unlock layout stays visible.
     */
    protected void showUnlockedControls()
    {
        unlockLayout.setVisibility(View.VISIBLE);
        lockLayout.setVisibility(View.GONE);
        lockControllerLayout.setVisibility(View.GONE);
    }

    /**
     * Calls are ignored while pinned is true, so keepShown keeps its last value.
     */
    public void setKeepShown(boolean shown)
    {
        if (!pinned)
        {
            keepShown = shown;
        }
    }

    public void setInteractive(boolean interactive)
    {
    }

    public boolean isBufferingHold(){
        return bufferingHold;
    }

    /**
     * While true, updateControlsVisibility stops changing the loading layout in the LOADING,
     * BUFFERING and PAUSED states.
     */
    public void setBufferingHold(boolean bufferingHold){
        this.bufferingHold = bufferingHold;
    }

    /**
     * Lets touches reach the controls beneath by removing the view that swallowed them.
     */
    public void hideTouchGuard(){
        touchGuardView.setVisibility(View.GONE);
    }

    /**
     * When true, updateControlsVisibility leaves the lock and unlock layouts untouched.
     */
    private boolean lockSuppressed;

    /**
     * Reports step 0 to the listener before hiding the panel, so the player learns of the reset
     * even if the panel was never shown.
     */
    public void resetRepeatAb() {
        repeatStep = 0;
        if (listener != null) {
            listener.onRepeatStepChanged(repeatStep);
        }

        hideRepeatAbLayout();
    }

    /**
     * Flips the lock, swaps the visible control set to match and then tells the listener the new
     * state.
     */
    public void toggleLock()
    {
        locked = (!locked);

        if(locked)
        {
            showLockedControls();
        }
        else
        {
            showUnlockedControls();
        }

        if (listener != null) {
            listener.onLockChanged(locked);
        }
    }

    /**
     * Any screenMode other than 0 goes back to 0. Mode 1 shows the exit button and the real-size
     * icon; mode 0 hides the exit button and shows the fill-screen icon.
     */
    public void toggleScreenSize()
    {
        if( screenMode ==0){
            screenMode = 1;
            exitButton.setVisibility(View.VISIBLE);
            screenSizeButton.setImageResource(R.drawable.ic_player_realsize_white_24px);
        }else{
            screenMode = 0;
            exitButton.setVisibility(View.GONE);
            screenSizeButton.setImageResource(R.drawable.ic_player_fill_screen_white_24px);
        }

        if (listener != null) {
            listener.onScreenModeChanged(screenMode);
        }
    }

    /**
     * With no listener, a click changes nothing, not even the overlay refresh. Otherwise play()
     * runs first on every click, before the view is matched.
     */
    @Override
    public void onClick(View v) {
        if (listener == null) {
            return;
        }

        play();
        if (v == playPauseView) {
            // Play/pause acts only in ENDED, PAUSED and PLAYING. Taps during LOADING, BUFFERING or
            // ERROR are ignored.
            if (playState == PlaybackState.ENDED) {
                if (endActionEnabled) {
                    listener.onReplay();
                }
            } else if (playState == PlaybackState.PAUSED || playState == PlaybackState.PLAYING) {
                listener.onPlayPauseToggle();
            }
        } else if (v == screenSizeButton || v == exitButton) {
            toggleScreenSize();
        } else if (v == abRepeatButton) {
            toggleRepeatAb();
        } else if (v == repeatStartButton) {
            // The start button counts only at step 0 and the end button only at step 1.
            // Out-of-order taps leave the step and the highlights unchanged.
            if (repeatStep != 0)
                return;

            repeatStep = 1;
            if (listener != null) {
                listener.onRepeatStepChanged(repeatStep);
            }

            repeatStartButton.setSelected(true);
        }else if (v == repeatEndButton) {
            if (repeatStep != 1)
                return;

            repeatStep = 2;
            if (listener != null) {
                listener.onRepeatStepChanged(repeatStep);
            }

            repeatEndButton.setSelected(true);
        }else if (v == rateUpButton) {
            listener.onPlaybackRateStep(1);
        } else if (v == currentRateText) {
            toggleSpeedControl();
        } else if (v == rateDownButton) {
            listener.onPlaybackRateStep(-1);
        } else if (v == bookmarkAddButton || v == toolbarBookmarkAddButton) {
            listener.onBookmarkAdd();
        } else if (v == bookmarkDeleteButton) {
            // The icon is swapped before the listener is told, so it already shows the new mode
            // when the listener runs.
            deleteMode = !deleteMode;
            bookmarkDeleteButton.setImageResource(deleteMode?R.drawable.ic_player_delete_forever_primary_24px:R.drawable.ic_player_delete_forever_white_24px);
            listener.onBookmarkDeleteToggle();
        } else if (v == bookmarkCloseButton) {
            hideBookmarkList();
        } else if (v == toolbarBookmarkListButton) {
            // The bookmark list button is a toggle: it shows the list when bookmarkEnabled was
            // true and hides it when it was false. The close button above hides the list without
            // changing the flag.
            boolean wasEnabled = bookmarkEnabled;
            bookmarkEnabled = !wasEnabled;
            if(wasEnabled)
                showBookmarkList();
            else
                hideBookmarkList();
        } else if (v == skipView) {
            // The tap counts only once the countdown has run out. It then hides the skip layer and
            // tells the listener.
            if (skipCountdownMs <= 0) {
                skipLayer.setVisibility(View.GONE);
                listener.onSkip();
            }
        } else if(v == fastForwardButton){
            listener.onFastForward();
        } else if(v == rewindButton) {
            listener.onRewind();
        } else if (v == lockButton || v == unlockButton) {
            toggleLock();
        } else if( v == agendaButton) {
            if( listener != null) {
                listener.onAgenda();
            }
        } else if(v == questionButton) {
            if( listener != null) {
                listener.onQuestion();
            }
        } else if( v == settingMenuButton) {
            toggleScreenControl();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (bookmarkKindGroup == group) {
            listener.onBookmarkKindChanged(checkedId);
        }
    }

    /**
     * Milliseconds left before a skip tap counts. It starts at 0, so a tap on skipView before any
     * countdown skips at once.
     */
    private int skipCountdownMs;
    // 100 starts the skip countdown, 101 ticks it down once per second
    Handler skipHandler = new Handler() {
        // Runs on the Looper of the thread that built the overlay, because the Handler is created
        // without one. That thread must have a Looper.
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            String text;
            // Message 100 shows the label with 5 and schedules 101. Each 101 takes off 1000, so
            // the label reads 4, 3, 2 and 1 a second apart. At 0 it shows the plain text and sends
            // no further message.
            if (what == 100) {
                //skip button start
                text = resources.getString(R.string.skip);
                skipCountdownMs = SkipTimeout;
                text = text + " >>> " + (skipCountdownMs / 1000);
                skipView.setText(text);
                skipLayer.setVisibility(View.VISIBLE);
                skipHandler.sendEmptyMessageDelayed(101, 1000);
            } else if (what == 101) {
                //skip button
                skipCountdownMs -= 1000;
                text = resources.getString(R.string.skip);
                if (skipCountdownMs > 0) {
                    text = text + " >>> " + (skipCountdownMs / 1000);
                    skipHandler.sendEmptyMessageDelayed(101, 1000);
                }
                skipView.setText(text);
            }
        }
    };

    /**
     * Passes only the tapped row's index to the listener.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        listener.onBookmarkItemClick(index);
    }

    private boolean bufferingHold = false;

    /**
     * Progress p stands for the rate 0.5 + 0.1·p, so p 5 is 1.0X and p 15 is 2.0X. The bar's range
     * comes from the layout.
     */
    private void initSpeedControl() {

        speedControlLayer = parent.findViewById(R.id.layout_speed_control);
        speedControlText = (TextView) parent.findViewById(R.id.text_speed_control);
        playbackRateSeekBar = (DiscreteSeekBar) parent.findViewById(R.id.playback_rate_seekbar);

        playbackRateSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                // Releasing the bar is the one point where the chosen rate reaches the listener.
                // The panel closes 500 ms later.
                double rate = (seekBar.getProgress() * 0.1f + 0.5f);
                applyPlaybackRate(rate, true);

                playbackRateSeekBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        speedControlLayer.setVisibility(View.GONE);
                    }
                }, 500);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                // While dragging, only the label and bar follow the value; the listener hears the
                // rate only when onStopTrackingTouch runs.
                applyPlaybackRate(value * 0.1f + 0.5f, false);
            }
        });

        // Keeps the bar's integer value but makes the bubble show text: the same 0.5 + 0.1·value
        // rate as the labels, so 10 shows 1.5X.
        playbackRateSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return value;
            }

            @Override
            public boolean useStringTransform() {
                return true;
            }

            @Override
            public String transformToString(int value) {
                return String.format("%.1fX", value * 0.1f + 0.5f);
            }
        });
    }

    /**
     * Progress 0, 1 and 2 select real size, aspect fit and full stretch. Each step of a drag
     * already reaches the listener through applyScreenType. The release applies the final value
     * again and closes the panel 500 ms later.
     */
    private void initScreenControl() {

        screenControlLayer = parent.findViewById(R.id.layout_screen_control);
        screenControlText = (TextView) parent.findViewById(R.id.text_screen_control);
        screenTypeSeekBar = (DiscreteSeekBar) parent.findViewById(R.id.screen_type_seekbar);

        screenTypeSeekBar.setOnProgressChangeListener(new DiscreteSeekBar.OnProgressChangeListener() {
            @Override
            public void onStopTrackingTouch(DiscreteSeekBar seekBar) {

                applyScreenType(seekBar.getProgress());
                screenTypeSeekBar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        screenControlLayer.setVisibility(View.GONE);
                    }
                }, 500);
            }

            @Override
            public void onStartTrackingTouch(DiscreteSeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser) {
                applyScreenType(value);
            }
        });

        screenTypeSeekBar.setNumericTransformer(new DiscreteSeekBar.NumericTransformer() {
            @Override
            public int transform(int value) {
                return value;
            }

            @Override
            public boolean useStringTransform() {
                return true;
            }

            // Shows the localized name of the screen type in the bubble, using the same mapping as
            // applyScreenType.
            @Override
            public String transformToString(int value) {
                int strResId;
                switch (value) {
                    case 1:
                        strResId=R.string.screen_aspect_fit;
                        break;
                    case 2:
                        strResId=R.string.screen_full_stretch;
                        break;
                    case 0:
                    default:
                        strResId=R.string.screen_real_size;
                        break;
                }
                return context.getString(strResId);
            }
        });
    }

    /**
     * These fields are not final because initScreenControl and initSpeedControl assign them, and
     * Java allows final fields to be set only in the constructor or an initializer.
     */
    private DiscreteSeekBar screenTypeSeekBar;
    private TextView screenControlText;

    private DiscreteSeekBar playbackRateSeekBar;
    private TextView speedControlText;
    private View screenControlLayer;
    private View speedControlLayer;
}
