// Stand-in for the Google Mobile Ads SDK, which is not served here: it never has an ad to give.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, Runnable onInitializationComplete) {
        onInitializationComplete.run();
    }
}
