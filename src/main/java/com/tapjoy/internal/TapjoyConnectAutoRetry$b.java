/*
 * Repeats connect attempts for its owner after a first failure. b() registers a connectivity
 * receiver, then loops: it takes the newest request from the owner, calls the owner's abstract
 * connect method and blocks on a latch until that call's listener reports. Success sets CONNECTED,
 * notifies the owner's listeners and ends the loop; failure notifies them and waits out a growing
 * backoff. d() stops the loop, and c() detaches it from the owner.
 */
package com.tapjoy.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tapjoy.TJConnectListener;

import java.util.concurrent.CountDownLatch;

final class TapjoyConnectAutoRetry$b extends df {
   final TapjoyConnectAutoRetry a;
   private Context d;
   boolean c;
   private boolean b;

   private TapjoyConnectAutoRetry$b(TapjoyConnectAutoRetry owner) {
      this.a = owner;
   }

   protected final void d() {
      this.b = true;
      this.a.b();
   }

   protected final void a() {
      TapjoyConnectAutoRetry.access$3000(this.a, TapjoyConnectAutoRetry$c.RETRYING);
   }

   protected final void c() {
      if (this.a.e == this) {
         this.a.e = null;
      }

      if (this.a.a() == TapjoyConnectAutoRetry$c.RETRYING) {
         TapjoyConnectAutoRetry.access$3000(this.a, TapjoyConnectAutoRetry$c.STOPPED);
      }

   }

   protected final void b() {
      this.d = this.a.c().a;
      IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
      this.d.registerReceiver(this.e, filter);

      try {
         // Flag b is set only by d() and checked only here, so a stop takes effect once the
         // current attempt ends; d() also wakes any backoff wait.
         while(!this.b) {
            final CountDownLatch latch = new CountDownLatch(1);
            TapjoyConnectAutoRetry$a request = this.a.c();
            if (!this.a.a(request.a, request.b, request.c, new TJConnectListener() {
               public final void onConnectSuccess() {
                  TapjoyConnectAutoRetry$b.this.c = true;
                  latch.countDown();
               }

               public final void onConnectFailure() {
                  latch.countDown();
               }
            })) {
               // The owner refused the request, so listeners hear of failure and the loop ends
               // without retrying.
               TapjoyConnectAutoRetry.access$3100(this.a, false);
               return;
            }

            try {
               latch.await();
            } catch (InterruptedException ignored) {
               ;
            }

            if (this.c) {
               TapjoyConnectAutoRetry.access$3000(this.a, TapjoyConnectAutoRetry$c.CONNECTED);
               TapjoyConnectAutoRetry.access$3100(this.a, true);
               return;
            }

            TapjoyConnectAutoRetry.access$3100(this.a, false);
            // Each wait is at least one second and the next delay is four times larger, capped at
            // an hour: 1000, 4000, 16000 and so on up to 1024000, then 3600000 ms for every later
            // wait.
            long backoffMillis = Math.max(this.a.f, 1000L);
            this.a.f = Math.min(backoffMillis << 2, 3600000L);
            this.a.a(backoffMillis);
         }
      } finally {
         this.j();
      }

   }

   private void j() {
      this.d.unregisterReceiver(this.e);
   }

   private BroadcastReceiver e = new BroadcastReceiver() {
      public final void onReceive(Context context, Intent intent) {
         String reason = intent.getStringExtra("reason");
         if ("connected".equals(reason)) {
            TapjoyConnectAutoRetry$b.this.a.b();
         }

      }
   };

   // Package-visible entry point to the private constructor.
   TapjoyConnectAutoRetry$b(TapjoyConnectAutoRetry owner, byte unused) {
      this(owner);
   }
}
