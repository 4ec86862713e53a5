// Stand-in for the not-served Google Mobile Ads SDK: loads succeed and show nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {}
