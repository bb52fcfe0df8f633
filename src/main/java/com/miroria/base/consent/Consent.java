package com.miroria.base.consent;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * The user's consent value, set by the app. Each new subscriber gets the latest value first.
 */
public final class Consent {

    private static final BehaviorSubject<Integer> sConsent = BehaviorSubject.create();

    private Consent() {
    }

    public static void setConsent(int consent) {
        sConsent.onNext(consent);
    }

    public static Observable<Integer> asConsentObservable() {
        return sConsent.hide();
    }
}
