/*
 * Singleton callback handed to InstallReferrerFetcher that stores the referrer, which may be null,
 * and marks it checked so that AdTracker stops fetching it on later launches.
 */
package com.kakao.ad.cache;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class InstallReferrerSaver extends Lambda<Unit> implements Function1<String, Unit> {
    public static final InstallReferrerSaver instance = new InstallReferrerSaver();

    InstallReferrerSaver() {
        super(1);
    }

    public final void saveReferrer(String referrer) {
        AdTracker.companion.saveInstallReferrer(referrer);
        AdTracker.companion.setReferrerChecked(true);
    }

    @Override
    public Unit invoke(String referrer) {
        saveReferrer(referrer);
        return Unit.INSTANCE;
    }
}
