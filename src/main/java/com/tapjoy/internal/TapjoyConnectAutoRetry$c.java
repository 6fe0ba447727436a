package com.tapjoy.internal;

/**
 * The states of TapjoyConnectAutoRetry: idle, first attempt running, retry loop running, retry
 * loop waiting out its backoff, connected.
 */
enum TapjoyConnectAutoRetry$c {
   STOPPED,
   TRYING,
   RETRYING,
   BACKOFF,
   CONNECTED
}
