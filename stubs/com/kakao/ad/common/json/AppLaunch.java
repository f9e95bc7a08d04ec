package com.kakao.ad.common.json;

/**
 * Stand-in for a payload class of the ad SDK (its other files are not in this app): the public
 * fields AdTracker fills. EventSender writes the public fields as JSON.
 */
public class AppLaunch extends Event {
}
