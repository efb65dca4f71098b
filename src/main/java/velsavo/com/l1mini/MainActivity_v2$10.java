/*
 * Runnable that stores the given APA enabled flag in the repository and then reapplies APA view
 * visibility, so the views follow the stored flag.
 */
package velsavo.com.l1mini;

class MainActivity_v2$10 implements Runnable {
  final MainActivity_v2 activity;
  final boolean enabled;
  
  MainActivity_v2$10(final MainActivity_v2 activity, final boolean enabled) {
    this.activity = activity;
    this.enabled = enabled;
  }
  
  public void run() {
    this.activity.repository.setApaEnabled(this.enabled);
    this.activity.applyApaVisibility();
  }
}
