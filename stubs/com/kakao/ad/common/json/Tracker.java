package com.kakao.ad.common.json;

/**
 * Stand-in for a payload class of the ad SDK (its other files are not in this app): the public
 * fields AdTracker fills. EventSender writes the public fields as JSON.
 */
public class Tracker {
    public String track_id;
    public Site site;
    public Sdk sdk;
    public String ad_id;
    public Device device;
    public String event_code;
    public Event params;
    public Page page;
}
