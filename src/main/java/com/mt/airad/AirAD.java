package com.mt.airad;

import android.os.Handler;

/**
 * An ad that the ad page belongs to. The page tells its handler what happens: 9 shown, 11
 * loaded, 12 closed.
 */
public class AirAD {
  final Handler handler;

  public AirAD(Handler handler) {
    this.handler = handler;
    // Constructing an ad makes it the current one, replacing any earlier ad.
    AdState.getInstance().setCurrentAd(this);
  }
}
