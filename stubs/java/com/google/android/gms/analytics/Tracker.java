package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics (not served by any registry). The app only declares a field of
 * this type (AppSession.tracker) and never calls it, so it has no members and records nothing.
 */
public final class Tracker {

    private Tracker() {
    }
}
