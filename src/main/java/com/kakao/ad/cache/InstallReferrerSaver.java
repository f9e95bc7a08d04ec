package com.kakao.ad.cache;

import f.s;
import f.y.c.l;
import f.y.d.k;

final class InstallReferrerSaver extends k implements l<String, s> {
    public static final InstallReferrerSaver instance = new InstallReferrerSaver();

    InstallReferrerSaver() {
        super(1);
    }

    /**
     * Marks the check done even when the referrer is null, so it is not fetched again.
     */
    public final void saveReferrer(String referrer) {
        AdTracker.companion.saveInstallReferrer(referrer);
        AdTracker.companion.setReferrerChecked(true);
    }

    @Override
    public s invoke(String referrer) {
        saveReferrer(referrer);
        return s.a;
    }
}
