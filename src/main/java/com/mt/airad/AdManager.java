package com.mt.airad;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reports what happens to ads to the ad server. One instance is shared until it is released.
 */
public class AdManager {
  private static final String SERVER = "http://api.airad.example/";
  private static AdManager instance;

  private AdManager() {
  }

  public static synchronized AdManager getInstance() {
    if (instance == null) {
      instance = new AdManager();
    }
    return instance;
  }

  /**
   * Drops the shared instance; the next getInstance() makes a new one.
   */
  public void release() {
    // Locks AdManager.class, the same lock the static synchronized getInstance() takes, so release
    // and creation cannot interleave.
    synchronized (AdManager.class) {
      // Releasing an older instance leaves a newer shared one in place.
      if (instance == this) {
        instance = null;
      }
    }
  }

  public void onAdShown(String adId) {
    report("show?id=" + adId);
  }

  public void onAdCanceled(String adId) {
    report("cancel?id=" + adId);
  }

  /**
   * GETs the server path on a background thread.
   */
  static void report(final String path) {
    // Each report starts its own thread; a failure is only logged, never retried.
    new Thread() {
      @Override
      public void run() {
        try {
          HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
          connection.setConnectTimeout(5000);
          connection.setReadTimeout(5000);
          // Sends the request and waits for the status; the response body is never read.
          connection.getResponseCode();
          connection.disconnect();
        } catch (IOException e) {
          android.util.Log.w("AirAD", "report " + path + " failed: " + e);
        }
      }
    }.start();
  }
}
