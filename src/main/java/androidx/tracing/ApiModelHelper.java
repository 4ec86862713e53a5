/*
 * Each method is static and keeps no state: it either constructs one platform object from its
 * arguments or forwards one call to ViewPager2, so no call order is required.
 */
package androidx.tracing;

import android.adservices.measurement.WebSourceParams;
import android.adservices.measurement.WebSourceRegistrationRequest;
import android.adservices.measurement.WebTriggerParams;
import android.adservices.measurement.WebTriggerRegistrationRequest;
import android.adservices.topics.GetTopicsRequest;
import android.content.Context;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import androidx.viewpager2.widget.ViewPager2;

import java.util.List;

/**
 * Outlined calls to platform APIs that are not available on every API level.
 */
public final class ApiModelHelper {

    /**
     * No null or empty check is done here; the list and origin reach the platform constructor as
     * given.
     */
    public static WebSourceRegistrationRequest.Builder newWebSourceRegistrationRequestBuilder(
            List<WebSourceParams> webSourceParams, Uri topOriginUri) {
        return new WebSourceRegistrationRequest.Builder(webSourceParams, topOriginUri);
    }
    
    /**
     * This builder takes the destination Uri as its second argument.
     */
    public static WebTriggerRegistrationRequest.Builder newWebTriggerRegistrationRequestBuilder(
            List<WebTriggerParams> webTriggerParams, Uri destinationUri) {
        return new WebTriggerRegistrationRequest.Builder(webTriggerParams, destinationUri);
    }
    
    /**
     * The returned builder is not yet built, so the caller sets any options and then builds it.
     */
    public static GetTopicsRequest.Builder newGetTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }
    
    /**
     * The string payload and ports array are both passed unchanged into one WebMessage.
     */
    public static WebMessage newWebMessage(String data, WebMessagePort[] ports) {
        return new WebMessage(data, ports);
    }
    
    /**
     * Empty body, so a call has no effect.
     */
    public static void doNothing() {}

    /**
     * View.saveAttributeDataForStyleable exists only from API 29, so callers check the level
     * first. The typed array should be read from the same attrs and attributeSet.
     */
    public static void saveViewPagerAttributeData(ViewPager2 viewPager, Context context,
            int[] attrs, AttributeSet attributeSet, TypedArray typedArray, int defStyleAttr, int defStyleRes) {
        // All six arguments are forwarded in their declared order.
        viewPager.saveAttributeDataForStyleable(context, attrs, attributeSet, typedArray, defStyleAttr, defStyleRes);
    }

    /**
     * These three methods also have empty bodies.
     */
    public static void doNothing1() {}
    public static void doNothing2() {}
    public static void doNothing3() {}
}
