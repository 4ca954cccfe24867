/*
 * Handles package-installed broadcasts. It takes the package name from the intent data, and if
 * AdView.adMap has that name as a key, it starts an InstallTask thread and, when
 * AdView.installTracking is set, reports the install.
 */
package com.solretix.android.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReciveInstallPackage extends BroadcastReceiver {

	String packageName;

	/**
	 * 接收安装包通知
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
			packageName = intent.getDataString();
			// The data has the form "package:com.example.app"; the text after the first colon,
			// "com.example.app", is kept.
			int index = packageName.indexOf(":");
			if (index > 0) {
				packageName = packageName.substring(index + 1);
			}

			boolean isAd = AdView.adMap.containsKey(packageName);

			if (isAd) {
				Thread thread = new InstallTask(this, context);
				thread.start();
				if (AdView.installTracking) {
					InstallReporter.report(context, packageName);
				}
			}
		}

	}

}
