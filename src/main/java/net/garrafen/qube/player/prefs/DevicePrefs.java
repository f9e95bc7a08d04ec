/*
 * A lazily created singleton over the "pref_v400" preferences file, with typed getters and setters
 * for device keys such as the download root path and memory type. Every read and write goes
 * through one PrefsHelper.
 */
package net.garrafen.qube.player.prefs;

import android.content.Context;

public class DevicePrefs implements PrefsContract {

    /** 업무적 의미성을 가진 객체로, 명시적인 Set 메서드를 거처 값을 변경해야한다 */
    private PrefsHelper prefs;
    private static volatile DevicePrefs instance = null;

    private DevicePrefs(Context context) {
        prefs = PrefsHelper.create(context, "pref_v400");
    }

    public static DevicePrefs getInstance(Context context) {
        // Double-checked locking over the volatile field means only one instance is built even
        // when first calls race.
        if (instance == null) {
            synchronized (DevicePrefs.class) {
                if (instance == null) {
                    // The caller's context is passed on as given, and only the first caller's
                    // context ever opens the file.
                    instance = new DevicePrefs(context);
                }
            }
        }
        return instance;
    }

    public String getDeviceModel() {
        return prefs.getString("device_model", "");
    }

    public void setMemoryType(int type) {
        prefs.putValue("MemoryType", type);
    }

    public void setDownRootPath(String path) {
        prefs.putValue("down_root_path", path);
    }

    public String getDownRootPath() {
        return prefs.getString("down_root_path", "");
    }

    public boolean getEmulatorAccept() {
        return prefs.getBoolean("emulator_accept", false);
    }

    public int getMemoryType() {
        return prefs.getInt("MemoryType", 2);
    }

    public String getMemId() {
        return prefs.getString("mem_id", "");
    }
}
