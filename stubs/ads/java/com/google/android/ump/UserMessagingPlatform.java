// Stand-in for the not-served Google UMP SDK: no consent form is required and ads are allowed.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public final class UserMessagingPlatform {
    private static ConsentInformation info;

    private UserMessagingPlatform() {}

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (info == null) info = new ConsentInformation() {
            private boolean updated;

            public boolean canRequestAds() { return updated; }

            public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
                return updated ? PrivacyOptionsRequirementStatus.NOT_REQUIRED : PrivacyOptionsRequirementStatus.UNKNOWN;
            }

            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                    OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
                updated = true;
                onSuccess.onConsentInfoUpdateSuccess();
            }
        };
        return info;
    }

    /** No form is ever required, so the listener is called at once with no error. */
    public static void loadAndShowConsentFormIfRequired(Activity activity,
            ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
