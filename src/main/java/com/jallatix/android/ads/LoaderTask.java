package com.jallatix.android.ads;

// 加载第一条广告, 与一次刷新相同; 之后的刷新由handleAdResponse安排
final class LoaderTask implements Runnable {
	private final JallaTixView view;

	LoaderTask(JallaTixView view) {
		this.view = view;
	}

	@Override
	public void run() {
		new RefreshTimerTask(view.adapter).run();
	}
}
