// Stand-in for the not-served Google UMP SDK: no consent form is required and ads are allowed.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener { void onConsentFormDismissed(FormError formError); }
}
