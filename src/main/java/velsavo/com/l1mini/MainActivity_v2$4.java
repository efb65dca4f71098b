/*
 * Runnable that runs bydStartUp and clears bydStartupRunning in finally, so the flag resets even
 * when startup throws.
 */
package velsavo.com.l1mini;

class MainActivity_v2$4 implements Runnable {
  final MainActivity_v2 activity;
  
  MainActivity_v2$4(final MainActivity_v2 activity) {
    this.activity = activity;
  }
  
  public void run() {
        try {
            activity.bydStartUp();
        } finally {
            activity.bydStartupRunning = false;
        }
    }
}
