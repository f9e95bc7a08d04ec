/*
 * An empty interface with no methods; DevicePrefs implements it.
 */
package net.garrafen.qube.player.prefs;

public interface PrefsContract {
}
