/*
 * Player preferences stored in the "player_setting" file behind a lazily created singleton. The
 * public constants name each key. The getters read through PrefsHelper and return a fixed default
 * when a key is absent. Only the brightness value has a setter in this class.
 */
package net.garrafen.qube.player.prefs;

import android.content.Context;

public class PlayerSettings {

    /**
     * Key names shared by the getters and setters below, so any other code that writes to this
     * file must use the same strings.
     */
    public static final String PLAYBACK_RATE = "playback_rate";
    public static final String BRIGHTNESS_MODE = "brightness_mode";
    public static final String BRIGHTNESS_VALUE = "brightness_value";
    public static final String SEEK_RANGE = "seek_range";
    public static final String AUDIO_SYNC = "audio_sync";
    public static final String CAPTION_SIZE = "caption_size";
    public static final String SCREEN_DIRECTION = "screen_direction";
    public static final String SCALE = "scale";
    public static final String VOLUME = "volume";
    public static final String BRIGHTNESS = "brightness";
    public static final String EARPHONE = "earphone";
    public static final String CONTINUOUS = "continuous";
    public static final String FF_RW = "ff_rw";
    public static final String DOUBLE_TAP = "double_tap";

    /** 업무적 의미성을 가진 객체로, 명시적인 Set 메서드를 거처 값을 변경해야한다 */
    private PrefsHelper prefs;
    private static volatile PlayerSettings instance = null;

    private PlayerSettings(Context context) {
        prefs = PrefsHelper.create(context, "player_setting");
    }

    public static PlayerSettings getInstance(Context context) {
        if (instance == null) {
            synchronized (PlayerSettings.class) {
                if (instance == null) {
                    // Whatever context the first caller passes, the file is opened from its
                    // application context. Once instance is set, later calls ignore their
                    // argument.
                    instance = new PlayerSettings(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public int getAudioSync() {
        return prefs.getInt(AUDIO_SYNC, 0);
    }

    /** 밝기 설정 시 저장되는 현재 밝기값 */
    public void setBrightnessValue(int val) {
        prefs.putValue(BRIGHTNESS_VALUE, val);
    }

    /** 밝기 자동/사용자 설정 값 */
    public boolean getBrightness() {
        // A separate boolean key from the int BRIGHTNESS_MODE below; the two are stored and read
        // independently.
        return prefs.getBoolean(BRIGHTNESS, true);
    }

    /** 밝기 자동/사용자 설정 mode */
    public int getBrightnessMode() {
        return prefs.getInt(BRIGHTNESS_MODE, 0);
    }

    /** 밝기 값 */
    public int getBrightnessValue() {
        return prefs.getInt(BRIGHTNESS_VALUE, 255);
    }

    public int getCaptionSize() {
        return prefs.getInt(CAPTION_SIZE, 20);
    }

    /** 연속 학습 ON / OFF Default: OFF 상태*/
    public boolean getContinuous() {
        return prefs.getBoolean(CONTINUOUS, false);
    }

    /** 더블 탭 설정 Default: 1 */
    public int getDoubleTap() {
        return prefs.getInt(DOUBLE_TAP, 1);
    }

    /** 이어폰 연결/분리 시 재생/일시정지 Default: ON */
    public boolean getEarphone() {
        return prefs.getBoolean(EARPHONE, true);
    }

    /** 빨리감기/되감기 Default: ON */
    public boolean getFfRw() {
        return prefs.getBoolean(FF_RW, true);
    }

    /** 재생 속도 Default: 1.0 */
    public double getPlaybackRate() {
        // The value is stored as a float and widened to double, so a saved 1.1f comes back as
        // about 1.100000023841858 rather than exactly 1.1.
        return prefs.getFloat(PLAYBACK_RATE, 1.0f);
    }

    /** 영상 비율 */
    public boolean getScale() {
        return prefs.getBoolean(SCALE, true);
    }

    /** 화면 회전 방향 Default: 0 */
    public int getScreenDirection() {
        return prefs.getInt(SCREEN_DIRECTION, 0);
    }

    public int getSeekRange() {
        return prefs.getInt(SEEK_RANGE, 10);
    }

    public boolean getVolume() {
        return prefs.getBoolean(VOLUME, true);
    }

}
