/*
 * Each call starts a new thread that sends one GET carrying the installed package and the host
 * app's package, then reads the response code to complete the request and discards it; an I/O
 * failure is only logged.
 */
package com.solretix.android.ads;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 在后台报告广告带来的安装
 */
public class InstallReporter {

	public static void report(Context context, final String packageName) {
		// Read on the calling thread, so the worker keeps no Context.
		final String hostPackage = context.getPackageName();
		new Thread() {
			@Override
			public void run() {
				try {
					// URL-encoding both names as UTF-8 keeps characters such as & or = from
					// splitting the query.
					URL url = new URL("http://api.solretix.example/install?pkg=" + URLEncoder.encode(packageName, "UTF-8")
							+ "&app=" + URLEncoder.encode(hostPackage, "UTF-8"));
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(5000);
					connection.setReadTimeout(5000);
					connection.getResponseCode();
					connection.disconnect();
				} catch (IOException e) {
					Log.w("InstallReporter", "report failed: " + e);
				}
			}
		}.start();
	}
}
