package com.tapjoy.internal;

/**
 * A job that runs once on its own thread: a() to begin, b() the work, then c() to end, also when
 * b() throws.
 */
abstract class df {

   protected abstract void a();

   protected abstract void b();

   protected abstract void c();

   // Starts the job on a new thread.
   final void f() {
      // Each call starts another thread, so calling f() twice runs the job twice.
      new Thread(new Runnable() {
         public final void run() {
            df.this.a();
            try {
               df.this.b();
            } finally {
               // c() runs even when b() throws, but not when a() throws, since a() is outside the
               // try.
               df.this.c();
            }
         }
      }).start();
   }
}
