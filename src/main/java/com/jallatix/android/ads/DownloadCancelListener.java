/*
 * Dialog button listener that calls DownloadUtils.downloadInterrupt when it is pressed.
 */
package com.jallatix.android.ads;

import android.content.DialogInterface;

// 进度框的取消按钮: 中断下载
final class DownloadCancelListener implements DialogInterface.OnClickListener {
	@Override
	public void onClick(DialogInterface dialog, int which) {
		DownloadUtils.downloadInterrupt();
	}
}
