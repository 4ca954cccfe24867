/*
 * Thread that takes the receiver's package name when run, drops it from AdView.adMap, and opens
 * the app if it has a launch intent.
 */
package com.solretix.android.ads;

import android.content.Context;
import android.content.Intent;

/**
 * 广告推荐的应用安装后，将其从列表中删除并打开它
 */
public class InstallTask extends Thread {

	private final ReciveInstallPackage receiver;
	private final Context context;

	public InstallTask(ReciveInstallPackage receiver, Context context) {
		this.receiver = receiver;
		this.context = context;
	}

	@Override
	public void run() {
		String packageName = receiver.packageName;
		AdView.adMap.remove(packageName);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// Null for packages with no launcher entry; then only the map is updated.
		if (intent != null) {
			// NEW_TASK lets a Context that is not an Activity start one.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
