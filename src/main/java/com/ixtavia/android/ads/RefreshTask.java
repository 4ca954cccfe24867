package com.ixtavia.android.ads;

/**
 * Requests a new ad when the refresh interval has passed, unless it was cancelled.
 */
final class RefreshTask implements Runnable {

    private final AdView view;
    /**
     * Set when the view no longer wants this refresh.
     */
    boolean cancelled;

    RefreshTask(final AdView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // A cancelled task still runs when due, but does nothing.
        if (!cancelled) {
            view.requestAd(true);
        }
    }
}
