// Stand-in for CleverTap's Push Amplification listener (part of the CleverTap stand-in).
package com.clevertap.android.sdk.pushnotification.amp;

import android.os.Bundle;

public interface CTPushAmpListener {
    void onPushAmpPayloadReceived(Bundle extras);
}
