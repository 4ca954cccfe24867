/*
 * Runnable whose run calls StartRequeset on the given JallaTixView's adapter.
 */
package com.jallatix.android.ads;

// 启动刷新定时器, 与startRequest()相同: 立刻请求第一条广告, 之后每个刷新间隔再请求
final class LoaderTask implements Runnable {
	private final JallaTixView view;

	LoaderTask(JallaTixView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.adapter.StartRequeset();
	}
}
