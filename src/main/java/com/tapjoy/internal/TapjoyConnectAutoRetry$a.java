package com.tapjoy.internal;

import android.content.Context;

import java.util.Hashtable;

/**
 * One connect request: the context, the app id and the connect flags, as TapjoyConnectAutoRetry
 * hands them to its connect attempts.
 */
final class TapjoyConnectAutoRetry$a {
   final Context a;
   final String b;
   final Hashtable c;

   /**
    * The owner argument is not stored, and the flags table is kept as passed, not copied.
    */
   TapjoyConnectAutoRetry$a(TapjoyConnectAutoRetry owner, Context context, String appID, Hashtable connectFlags) {
      this.a = context;
      this.b = appID;
      this.c = connectFlags;
   }
}
