// Stand-in for the Google Mobile Ads SDK, which is not served here: it never has an ad to give.
package com.google.android.gms.ads;

public class AdError {
}
