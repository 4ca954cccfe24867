/*
 * Dialog button listener that just dismisses the dialog it was pressed on.
 */
package com.jallatix.android.ads;

import android.content.DialogInterface;

final class CancelDownloadListener implements DialogInterface.OnClickListener {
	CancelDownloadListener(JallaTixViewAdapter adapter) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
