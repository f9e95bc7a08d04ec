/*
 * Opens a connection to the Play install referrer service and passes the result to a callback.
 * InstallReferrerHelper.fetch builds a fresh fetcher for each call and starts the connection. The
 * listener then reacts to the setup response code and ends the connection once it has handled that
 * code. The callback runs with the referrer when the service answers and is ready, and with null
 * when the API is not supported. For any other outcome it never runs.
 */
package com.kakao.ad.cache;

import android.content.Context;

import com.kakao.ad.log.Logger;
import com.kakao.ad.report.ErrorReporter;
import com.kakao.ad.util.AppContext;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class InstallReferrerFetcher {

    private final InstallReferrerClient client;

    private InstallReferrerFetcher(Context context) {
        // The application context is used so the client does not hold on to the caller's context.
        this.client = InstallReferrerClient.newBuilder(context.getApplicationContext()).build();
    }

    private final void fetchReferrer(final Function1<? super String, Unit> callback) {
        Logger.instance.debug("Connect install referrer service.", null);
        client.startConnection(new InstallReferrerStateListener() {

            @Override
            public void onInstallReferrerServiceDisconnected() {
                Logger.instance.warn("Install referrer service is disconnected.", null);
            }

            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                Logger.instance.debug(
                        "Install referrer service connection setup is finished. responseCode = " +
                                responseCode, null);
                // Setup finishes with one response code, and the callback may run only for OK or
                // FEATURE_NOT_SUPPORTED.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        Logger.instance.info("Install referrer service is connected.", null);

                        try {
                            // The callback runs only if client.isReady() returns true. Otherwise
                            // nothing is stored and the referrer stays unchecked.
                            if (client.isReady()) {
                                ReferrerDetails referrerInfo = client.getInstallReferrer();
                                String referrer = referrerInfo.getInstallReferrer();

                                Logger.instance.info("Install referrer = " + referrer, null);
                                callback.invoke(referrer);
                            }
                        } catch (Exception e) {
                            // Errors while reading the referrer, including any thrown by the
                            // callback, are reported and the callback is not run again.
                            ErrorReporter.getInstance().report(new RuntimeException("Failed to get install referrer.", e));
                        }
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        Logger.instance.warn("Install referrer API is not supported.", null);
                        // Passing null tells the callback that no referrer will ever be available,
                        // so InstallReferrerSaver still marks the referrer as checked.
                        callback.invoke(null);
                        break;

                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        // No callback here, so the referrer stays unchecked and a later launch
                        // tries again.
                        Logger.instance.warn("Install referrer service is unavailable.", null);
                        break;

                    default:
                        Logger.instance.warn("Failed to connect install referrer service.", null);
                        break;
                }

                // The connection is ended after every response code, and any failure while closing
                // it is ignored.
                Logger.instance.debug("Disconnect install referrer service.", null);
                try {
                    client.endConnection();
                } catch (Exception ignored) {}
            }
        });
    }

    public static final class InstallReferrerHelper {

        private InstallReferrerHelper() {
        }

        public final void fetch(Function1<? super String, Unit> block) {
            Intrinsics.checkNotNullParameter(block, "block");

            // A new client is built for each fetch. Nothing stops two fetches from running at
            // once.
            InstallReferrerFetcher fetcher = new InstallReferrerFetcher(AppContext.instance.getContext());
            fetcher.fetchReferrer(block);
        }
    }

    public static final InstallReferrerHelper companion = new InstallReferrerHelper();
}
