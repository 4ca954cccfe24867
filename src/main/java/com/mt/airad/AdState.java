package com.mt.airad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * The current ad and the images that the ad page shows.
 */
public class AdState {
  private static final AdState instance = new AdState();

  /**
   * Decoded once when the class is initialized; either stays null when the resource is missing or
   * can't be decoded.
   */
  static Bitmap logoBitmap = decode("logo.png");
  static Bitmap closeButton = decode("close.png");

  private AirAD currentAd;

  private AdState() {
  }

  public static AdState getInstance() {
    return instance;
  }

  public synchronized AirAD getCurrentAd() {
    return currentAd;
  }

  public synchronized void setCurrentAd(AirAD currentAd) {
    this.currentAd = currentAd;
  }

  /**
   * Decodes an image shipped beside this class, or null when it is missing.
   */
  private static Bitmap decode(String name) {
    InputStream in = AdState.class.getResourceAsStream(name);
    if (in == null) {
      return null;
    }
    try {
      return BitmapFactory.decodeStream(in);
    } finally {
      // The stream is closed even when decoding throws; a failure to close is ignored.
      try {
        in.close();
      } catch (IOException e) {
      }
    }
  }
}
