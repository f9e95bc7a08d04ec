/*
 * Builds tracking payloads and hands them to EventSender. Every event goes through trackEvent,
 * which asks AdIdProvider for the advertising id and then fills a Tracker with site, SDK, device,
 * network and install-referrer data inside the callback. The constructor registers a foreground
 * observer that, on the first visible report, sends AppInstall once per stored install flag, sends
 * AppLaunch, and starts an install-referrer fetch until one is recorded. Purchase results are
 * parsed into InAppPurchase events and go through the same path. TrackerPrefs holds the persisted
 * flags that these steps read and write.
 */
package com.kakao.ad.cache;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.kakao.ad.billing.PurchaseParser;
import com.kakao.ad.common.json.AppInstall;
import com.kakao.ad.common.json.AppLaunch;
import com.kakao.ad.common.json.Device;
import com.kakao.ad.common.json.Event;
import com.kakao.ad.common.json.InAppPurchase;
import com.kakao.ad.common.json.Page;
import com.kakao.ad.common.json.Sdk;
import com.kakao.ad.common.json.Site;
import com.kakao.ad.common.json.Tracker;
import com.kakao.ad.util.AppContext;
import com.kakao.ad.util.DeviceInfo;
import com.kakao.ad.util.Preferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class AdTracker {

    private final String trackId;
    private final String siteIdentifier;
    private final String appVersion;

    private final EventSender sender;

    private Context getContext() {
        return AppContext.instance.getContext();
    }

    public AdTracker(String trackId) {
        Intrinsics.checkNotNullParameter(trackId, "trackId");

        this.trackId = trackId;
        siteIdentifier = AppContext.instance.getPackageName();
        // The package name and version are read once here and reused for every event this tracker
        // sends.
        String str = AppContext.instance.getVersionName();
        // A null or blank version is sent as UNKNOWN.
        if (str == null || StringsKt.isBlank(str)) {
            str = "UNKNOWN";
        }
        appVersion = str;

        sender = new EventSender();

        // The observer unregisters itself on its first visible report, so each AdTracker sends at
        // most one AppLaunch, however often the app returns to the foreground.
        AppContext.instance.addForegroundObserver(new Function2<VisibilityObserver, Boolean, Unit>() {

            @Override
            public Unit invoke(VisibilityObserver observer, Boolean visible) {
                handle(observer, visible);
                return Unit.INSTANCE;
            }

            public final void handle(VisibilityObserver observer, boolean visible) {
                Intrinsics.checkNotNullParameter(observer, "observer");

                if (visible) {
                    observer.unregister();

                    // The install flag is persisted, so AppInstall goes out only while Preferences
                    // has no "Y" stored. It is sent before AppLaunch is queued.
                    if (!companion.isInstalled()) {
                        companion.setInstalled(true);
                        trackEvent(new AppInstall());
                    }
                    trackEvent(new AppLaunch());

                    if (!companion.isReferrerChecked()) {
                        // The referrer is marked checked only when InstallReferrerSaver runs.
                        // Responses that never call back leave it unchecked, so the next launch
                        // tries again.
                        InstallReferrerFetcher.companion.fetch(InstallReferrerSaver.instance);
                    }
                }
            }

        });

    }

    public final void track(Event event) {
        Intrinsics.checkNotNullParameter(event, "event");

        trackEvent(event);
    }

    /**
     * The payload is built inside the id callback because the ad id may only be known after a
     * background fetch. Events can therefore be sent later than this call, and not always in the
     * order they were tracked.
     */
    private void trackEvent(final Event event) {
        Function2<String, Boolean, Unit> trackCallback = new Function2<String, Boolean, Unit>() {
            @Override
            public Unit invoke(String adId, Boolean limited) {
                handle(adId, limited);
                return Unit.INSTANCE;
            }

            public final void handle(String adId, boolean limited) {
                Tracker tracker = new Tracker();
                tracker.track_id= trackId;

                Site site = new Site();
                site.identifier = siteIdentifier;
                site.app_version = appVersion;
                tracker.site = site;

                Sdk sdk = new Sdk();
                sdk.type = "AA";
                sdk.version = "0.3.9";
                tracker.sdk = sdk;

                Device device = new Device();
                // With tracking limited the ad id is left out and dnt is "Y". Otherwise a missing
                // id is replaced by a fixed placeholder and dnt is "N".
                if (limited) {
                    tracker.ad_id = null;
                    device.dnt = "Y";
                } else {
                    tracker.ad_id = (adId != null) ? adId : "00000000-0000-0000-0000-000000000000";
                    device.dnt = "N";
                }

                String str = DeviceInfo.instance.getCarrierName();
                if (str == null || StringsKt.isBlank(str)) {
                    str = "UNKNOWN";
                }
                device.carrier = str;

                // A null network type means there is no connection. Only the Wi-Fi and mobile
                // types get names, and every mobile connection is reported as "3G" whatever its
                // generation.
                Integer num = DeviceInfo.instance.getNetworkType();
                if (num == null) {
                    str = "OFFLINE";
                } else if (num == ConnectivityManager.TYPE_WIFI) {
                    str = "WIFI";
                } else if (num == ConnectivityManager.TYPE_MOBILE) {
                    str = "3G";
                } else {
                    str = "UNKNOWN";
                }
                device.network = str;

                tracker.device = device;

                // The event code is the event's simple class name, so renaming an event class
                // changes the code that is sent.
                tracker.event_code = event.getClass().getSimpleName();
                tracker.params = event;

                // The page block is attached only when a non-blank referrer has been stored.
                String ref = companion.readInstallReferrer();
                if (ref != null && !StringsKt.isBlank(ref)) {
                    Page page = new Page();
                    page.ref_url = ref;
                    tracker.page = page;
                }

                sender.send(tracker);
            }
        };

        AdIdProvider.instance.fetchAdId(getContext(), trackCallback);
    }

    public final void trackPurchaseFromString(String resultData) {
        Intrinsics.checkNotNullParameter(resultData, "resultData");

        // The parser calls back with each InAppPurchase it produces, and each one is tracked like
        // any other event.
        PurchaseParser.instance.parseFromString(getContext(), resultData, new Function1<InAppPurchase, Unit>() {
            @Override
            public Unit invoke(InAppPurchase inAppPurchase) {
                handle(inAppPurchase);
                return Unit.INSTANCE;
            }

            public final void handle(InAppPurchase it) {
                Intrinsics.checkNotNullParameter(it, "it");

                trackEvent(it);
            }
        });
    }

    public final void trackPurchaseFromIntent(Intent resultData) {
        Intrinsics.checkNotNullParameter(resultData, "resultData");

        PurchaseParser.instance.parseFromIntent(getContext(), resultData, new Function1<InAppPurchase, Unit>() {
            @Override
            public Unit invoke(InAppPurchase inAppPurchase) {
                handle(inAppPurchase);
                return Unit.INSTANCE;
            }

            public final void handle(InAppPurchase it) {
                Intrinsics.checkNotNullParameter(it, "it");

                trackEvent(it);
            }
        });
    }

    /**
     * Holds the flags as the string "Y". Setting false stores null rather than another value, and
     * both getters treat anything other than "Y" as false.
     */
    public static final TrackerPrefs companion = new TrackerPrefs();

    public static final class TrackerPrefs {
        private TrackerPrefs() {
        }

        public final String readInstallReferrer() {
            return Preferences.instance.getString("kakao-ad-tracker-install-referrer", null);
        }

        public final void saveInstallReferrer(String value) {
            Preferences.instance.putString("kakao-ad-tracker-install-referrer", value);
        }

        public final boolean isInstalled() {
            String value = Preferences.instance.getString("kakao-ad-tracker-installed", null);
            return Intrinsics.areEqual(value, "Y");
        }

        public final void setInstalled(boolean value) {
            Preferences.instance.putString("kakao-ad-tracker-installed", (value) ? "Y" : null);
        }

        public final boolean isReferrerChecked() {
            String value = Preferences.instance.getString("kakao-ad-tracker-install-referrer-checked", null);
            return Intrinsics.areEqual(value, "Y");
        }

        public final void setReferrerChecked(boolean value) {
            Preferences.instance.putString("kakao-ad-tracker-install-referrer-checked", (value) ? "Y" : null);
        }
    }
}
