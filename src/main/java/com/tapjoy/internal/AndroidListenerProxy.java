package com.tapjoy.internal;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Wraps a listener so that its callbacks run on the Looper of the thread that made the proxy, or on
 * the main Looper when that thread has none. Callbacks return nothing, so they are posted;
 * Object's own methods go straight to the listener.
 */
public final class AndroidListenerProxy implements InvocationHandler {
   private final Object listener;
   private final Handler handler;

   private AndroidListenerProxy(Object listener, Looper looper) {
      this.listener = listener;
      this.handler = new Handler(looper);
   }

   public static Object newProxyInstance(Object listener, Class type) {
      // myLooper() is null on a thread without a Looper, such as a plain worker thread.
      Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
      return Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, new AndroidListenerProxy(listener, looper));
   }

   public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
      // equals, hashCode and toString run at once on the listener, because their results are
      // needed now.
      if (method.getDeclaringClass() == Object.class) {
         try {
            return method.invoke(this.listener, args);
         } catch (InvocationTargetException e) {
            // Rethrows the listener's own exception rather than the reflection wrapper.
            throw e.getCause();
         }
      }
      this.handler.post(new Runnable() {
         public final void run() {
            try {
               method.invoke(AndroidListenerProxy.this.listener, args);
            } catch (IllegalAccessException e) {
               throw new IllegalStateException(e);
            } catch (InvocationTargetException e) {
               // The listener's exceptions surface on the Looper's thread, never at the caller.
               throw new RuntimeException(e.getCause());
            }
         }
      });
      // Returns before the listener runs, so every method of type must return void or an object
      // type.
      return null;
   }
}
