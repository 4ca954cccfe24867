/*
 * ProgressDialog subclass that adds nothing beyond the plain constructor.
 */
package com.jallatix.android.ads;

import android.app.ProgressDialog;
import android.content.Context;

// 下载进度框
public class DownloadProgressDialog extends ProgressDialog {
	public DownloadProgressDialog(Context context) {
		super(context);
	}
}
