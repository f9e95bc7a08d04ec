package com.kakao.ad.cache;

import android.content.Context;

import com.kakao.ad.log.Logger;
import com.kakao.ad.report.ErrorReporter;
import com.kakao.ad.util.AppContext;

import c.a.a.a.a_2;
import c.a.a.a.c_2;
import c.a.a.a.d_2;
import f.s;
import f.y.c.l;
import f.y.d.j;

/**
 * Each instance owns one referrer client, built from the application context, and is used for a
 * single fetch.
 */
public final class InstallReferrerFetcher {

    private final a_2 client;

    private InstallReferrerFetcher(Context context) {
        this.client = a_2.a(context.getApplicationContext()).a();
    }

    private final void fetchReferrer(final l<? super String, s> callback) {
        Logger.debug$default(Logger.instance, "Connect install referrer service.", null, 2, null);
        client.a(new c_2() {

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Logger.warn$default(Logger.instance, "Install referrer service is disconnected.", null, 2, null);
            }

            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                Logger.debug$default(Logger.instance,
                        "Install referrer service connection setup is finished. responseCode = " +
                                responseCode, null, 2, null);
                // Response codes follow the Play Install Referrer library: 0 connected, 1 service
                // unavailable, 2 not supported.
                switch (responseCode) {
                    case 0:
                        Logger.info$default(Logger.instance, "Install referrer service is connected.", null, 2, null);

                        try {
                            // The callback runs only if client.c() returns true. Otherwise nothing
                            // is stored and the referrer stays unchecked.
                            if (client.c()) {
                                d_2 referrerInfo = client.b();
                                String referrer = referrerInfo.a();

                                Logger.info$default(Logger.instance, "Install referrer = " + referrer, null, 2, null);
                                callback.invoke(referrer);
                            }
                        } catch (Exception e) {
                            // A failure here is reported, and the callback is not run.
                            ErrorReporter.getInstance().report(new RuntimeException("Failed to get install referrer.", e));
                        }
                        break;

                    case 2:
                        Logger.warn$default(Logger.instance, "Install referrer API is not supported.", null, 2, null);
                        // Unsupported is final, so null is passed and the caller can mark the
                        // check done.
                        callback.invoke(null);
                        break;

                    // No callback here, so the check stays open and can be retried later.
                    case 1:
                        Logger.warn$default(Logger.instance, "Install referrer service is unavailable.", null, 2, null);
                        break;

                    default:
                        Logger.warn$default(Logger.instance, "Failed to connect install referrer service.", null, 2, null);
                        break;
                }

                Logger.debug$default(Logger.instance, "Disconnect install referrer service.", null, 2, null);
                // The client is disconnected after every setup result, and errors while doing so
                // are ignored.
                try {
                    client.a();
                } catch (Exception ignored) {}
            }
        });
    }

    public static final class InstallReferrerHelper {

        private InstallReferrerHelper() {
        }

        public final void fetch(l<? super String, s> block) {
            j.b(block, "block");

            InstallReferrerFetcher fetcher = new InstallReferrerFetcher(AppContext.instance.getContext());
            fetcher.fetchReferrer(block);
        }
    }

    public static final InstallReferrerHelper companion = new InstallReferrerHelper();
}
