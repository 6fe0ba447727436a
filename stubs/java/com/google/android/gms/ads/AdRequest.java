package com.google.android.gms.ads;

/** Stand-in for Google Mobile Ads (not served by any registry): an ad request, which carries nothing. */
public final class AdRequest {

    /** The no-fill error code that the stand-in's ads report. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
