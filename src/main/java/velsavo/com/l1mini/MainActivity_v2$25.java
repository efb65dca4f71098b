/*
 * Runnable that only calls DumpData on the L1BGControl singleton, so the dump can be posted as a
 * task.
 */
package velsavo.com.l1mini;

class MainActivity_v2$25 implements Runnable {
  final MainActivity_v2 activity;
  
  MainActivity_v2$25(final MainActivity_v2 activity) {
    this.activity = activity;
  }
  
  public void run() {
        L1BGControl.Inst().DumpData();
    }
}
