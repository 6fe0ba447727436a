/*
 * Tracks one connection attempt through the states STOPPED, TRYING, RETRYING, BACKOFF and
 * CONNECTED, leaving the actual connect call to the subclass's abstract a(...). connect() queues
 * the caller's listener and acts by state: from STOPPED it makes the first attempt and, on
 * failure, starts a retry loop kept in e; during an attempt or backoff it only records the newest
 * request. Lock a guards the state, requests, listener queue and delay, and condition b cuts a
 * backoff wait short. Queued listeners hear one outcome and are then dropped.
 */
package com.tapjoy.internal;

import android.app.Application;
import android.content.Context;

import com.tapjoy.TJConnectListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public abstract class TapjoyConnectAutoRetry {
   private final ReentrantLock a = new ReentrantLock();
   private final Condition b;
   /**
    * Request that arrived during an attempt or backoff; c() moves it into g before the next retry,
    * so a later call replaces an earlier one.
    */
   private TapjoyConnectAutoRetry$a h;
   private TapjoyConnectAutoRetry$a g;
   /**
    * Volatile so isConnected() can read it without the lock; after construction it changes only in
    * a(state), under the lock.
    */
   private volatile TapjoyConnectAutoRetry$c c;
   private final LinkedList d;
   /**
    * Backoff delay in milliseconds; reset to 1000 by b() and by an early wake, and grown by the
    * retry loop.
    */
   long f;
   TapjoyConnectAutoRetry$b e;

   public TapjoyConnectAutoRetry() {
      this.b = this.a.newCondition();
      this.c = TapjoyConnectAutoRetry$c.STOPPED;
      this.d = new LinkedList();
      this.f = 1000L;
   }

   // Lets the retry loop update the state and notify listeners.
   static void access$3000(TapjoyConnectAutoRetry retry, TapjoyConnectAutoRetry$c state) {
      retry.a(state);
   }

   static void access$3100(TapjoyConnectAutoRetry retry, boolean success) {
      retry.a(success);
   }

   protected abstract boolean a(Context context, String appID, Hashtable connectFlags, TJConnectListener listener);

   public boolean isConnected() {
      return this.c == TapjoyConnectAutoRetry$c.CONNECTED;
   }

   /**
    * Returns false when the first attempt is refused, which also discards queued listeners without
    * calling them, or when the state is none of the listed cases.
    */
   public boolean connect(Context context, String appID, Hashtable connectFlags, TJConnectListener listener) {
      this.a.lock();

      boolean result;
      try {
         if (listener != null) {
            this.d.addLast(AndroidListenerProxy.newProxyInstance(listener, TJConnectListener.class));
         }

         if (!(context instanceof Application)) {
            context = context.getApplicationContext();
         }

         TapjoyConnectAutoRetry$a r = new TapjoyConnectAutoRetry$a(this, context, appID, connectFlags);
         switch(this.c) {
         default:
            this.a(TapjoyConnectAutoRetry$c.STOPPED);
            result = false;
            break;
         case TRYING:
         case RETRYING:
            // An attempt is running, so only the newest arguments are kept for the next retry
            // pass.
            this.h = r;
            result = true;
            break;
         case BACKOFF:
            this.h = r;
            this.b();
            result = true;
            break;
         case CONNECTED:
            // Already connected, so the listener just queued hears of success at once.
            this.a(true);
            result = true;
            break;
         case STOPPED:
            this.g = r;
            if (this.a(r.a, r.b, r.c, new TJConnectListener() {
               public final void onConnectSuccess() {
                  TapjoyConnectAutoRetry.this.a(TapjoyConnectAutoRetry$c.CONNECTED);
                  TapjoyConnectAutoRetry.this.a(true);
               }

               public final void onConnectFailure() {
                  // The first attempt failed: a new retry object goes into e and its f() is called
                  // before listeners hear of the failure.
                  TapjoyConnectAutoRetry.this.e = new TapjoyConnectAutoRetry$b(TapjoyConnectAutoRetry.this, (byte) 0);
                  TapjoyConnectAutoRetry.this.e.f();
                  TapjoyConnectAutoRetry.this.a(false);
               }
            })) {
               this.a(TapjoyConnectAutoRetry$c.TRYING);
               result = true;
            } else {
               this.d.clear();
               result = false;
            }
         }
      } finally {
         this.a.unlock();
      }

      return result;
   }

   final TapjoyConnectAutoRetry$c a() {
      return this.c;
   }

   private void a(TapjoyConnectAutoRetry$c newState) {
      this.a.lock();

      try {
         TapjoyConnectAutoRetry$c oldState = this.c;
         this.c = newState;
      } finally {
         this.a.unlock();
      }

   }

   // Promotes a pending request, if any, and returns the active one.
   final TapjoyConnectAutoRetry$a c() {
      this.a.lock();

      TapjoyConnectAutoRetry$a request;
      try {
         if (this.h != null) {
            this.g = this.h;
            this.h = null;
         }

         request = this.g;
      } finally {
         this.a.unlock();
      }

      return request;
   }

   /**
    * Copies and empties the queue under the lock, then calls each listener outside it, so listener
    * code never runs while holding the lock and listeners added meanwhile wait for the next
    * outcome.
    */
   private void a(boolean success) {
      this.a.lock();

      ArrayList ll;
      try {
         if (this.d.size() == 0) {
            return;
         }

         ll = new ArrayList(this.d);
         this.d.clear();
      } finally {
         this.a.unlock();
      }

      Iterator iterator = ll.iterator();

      while(iterator.hasNext()) {
         TJConnectListener l = (TJConnectListener)iterator.next();
         if (success) {
            l.onConnectSuccess();
         } else {
            l.onConnectFailure();
         }
      }

   }

   // Resets the backoff delay and wakes a waiting retry.
   final void b() {
      this.a.lock();

      try {
         this.f = 1000L;
         this.b.signal();
      } finally {
         this.a.unlock();
      }

   }

   // Waits in the BACKOFF state for the given time or until woken.
   final boolean a(long millis) {
      // await releases the lock while waiting; a signal before the timeout also resets the delay,
      // and on every exit the state returns to RETRYING.
      this.a.lock();

      try {
         this.a(TapjoyConnectAutoRetry$c.BACKOFF);
         if (this.b.await(millis, TimeUnit.MILLISECONDS)) {
            this.f = 1000L;
         }
      } catch (InterruptedException ex) {
         return false;
      } finally {
         this.a(TapjoyConnectAutoRetry$c.RETRYING);
         this.a.unlock();
      }

      return false;
   }
}
