// Stand-in for the Google Mobile Ads SDK, which is not served here: it never has an ad to give.
package com.google.android.gms.ads.admanager;

public class AdManagerAdRequest {
    public static class Builder {
        public AdManagerAdRequest build() {
            return new AdManagerAdRequest();
        }
    }
}
