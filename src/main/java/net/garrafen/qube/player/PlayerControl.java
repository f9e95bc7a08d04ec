package net.garrafen.qube.player;

/**
 * What the player asks of its control overlay (PlayerControlOverlay), and, in
 * PlayerEventListener, what the overlay reports back when the user works a control.
 */
public interface PlayerControl {

    /** Refreshes the controls for the current state and shows them. */
    void play();

    /** Shows the controls in the paused state. */
    void pause();

    /** Shows the controls in the buffering state. */
    void stop();

    /** Shows the controls in the playing state. */
    void seekBackward();

    /** Hides the controls. */
    void hide();

    /** Whether the controls are showing. */
    boolean isPlaying();

    /** Hands the overlay what the player knows of the movie being played. */
    void setPlayerInfo(PlayerInfo info);

    /** Opens the bookmark list. */
    void showBookmarkList();

    /** Closes the bookmark list. */
    void hideBookmarkList();

    /**
     * Receives the user's actions on the overlay's controls.
     */
    interface PlayerEventListener {

        /** The play/pause button was tapped while playing or paused. */
        void onPlayPauseToggle();

        /** The play button was tapped after the end, to play again. */
        void onReplay();

        /** The skip button was tapped after its countdown. */
        void onSkip();

        void onFastForward();

        void onRewind();

        /** A rate button was tapped: +1 faster, -1 slower. */
        void onPlaybackRateStep(int step);

        /** A rate was chosen on the rate bar, from 0.5 to 2.0. */
        void onPlaybackRateChanged(double rate);

        /** Screen type chosen: 0 real size, 1 aspect fit, 2 full stretch. */
        void onScreenTypeChanged(int type);

        /** Screen mode toggled: 0 normal, 1 full screen. */
        void onScreenModeChanged(int mode);

        /** A-B repeat step: 0 off, 1 start set, 2 end set. */
        void onRepeatStepChanged(int step);

        /** The controls were locked or unlocked. */
        void onLockChanged(boolean locked);

        void onBookmarkAdd();

        /** The bookmark delete mode was switched on or off. */
        void onBookmarkDeleteToggle();

        /** Another bookmark kind was chosen; checkedId is the id of its radio button. */
        void onBookmarkKindChanged(int checkedId);

        /** The bookmark at index was tapped. */
        void onBookmarkItemClick(int index);

        /** The agenda button was tapped. */
        void onAgenda();

        /** The question button was tapped. */
        void onQuestion();
    }
}
