/*
 * Runnable that, when run, starts a separate thread named UsbBridge-Start to call UsbBridge.start
 * with the captured context. The posting thread returns at once instead of waiting for the bridge
 * to start.
 */
package velsavo.com.l1mini;

import android.content.Context;

import velsavo.com.l1mini.usb.UsbBridge;

class MainActivity_v2$17 implements Runnable {
  final MainActivity_v2 activity;
  final Context context;
  
  MainActivity_v2$17(final MainActivity_v2 activity, final Context context) {
    this.activity = activity;
    this.context = context;
  }
  
  public void run() {
              new Thread(new Runnable() {
                  @Override
                  public void run() {
                      UsbBridge.getInstance().start(context);
                  }
              }, "UsbBridge-Start").start();
          }
}
