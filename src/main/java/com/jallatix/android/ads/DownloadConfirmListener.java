/*
 * On the confirm button, it sets up the download progress dialog for the ad view's context and
 * then starts downloading the stored URL.
 */
package com.jallatix.android.ads;

import android.content.DialogInterface;

import com.jallatix.android.ads.msg.JallaTixUtility;

import java.io.IOException;

// 确认下载: 显示进度框并开始下载
final class DownloadConfirmListener implements DialogInterface.OnClickListener {
	private final JallaTixViewAdapter adapter;
	private final String url;

	DownloadConfirmListener(JallaTixViewAdapter adapter, String url) {
		this.adapter = adapter;
		this.url = url;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		DownloadUtils.initDialog(adapter.view.getContext());
		try {
			// An IOException from the download is caught and only logged with the URL, so it never
			// leaves this click callback.
			DownloadUtils.downloadFile(url);
		} catch (IOException e) {
			JallaTixUtility.DebugLog("downloadException", url, e);
		}
	}
}
