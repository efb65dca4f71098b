/*
 * Runnable that only calls refreshToolbarInfo on the activity, so a toolbar refresh can be posted
 * to a handler.
 */
package velsavo.com.l1mini;

class MainActivity_v2$13 implements Runnable {
  final MainActivity_v2 activity;
  
  MainActivity_v2$13(final MainActivity_v2 activity) {
    this.activity = activity;
  }
  
  public void run() {
    this.activity.refreshToolbarInfo();
  }
}
