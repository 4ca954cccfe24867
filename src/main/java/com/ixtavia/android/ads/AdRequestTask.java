/*
 * Fetches the app's config JSON on a worker thread and hands it to the main thread, or hands over
 * null on any failure. There it applies the config and picks the colours and the refresh interval.
 * These come either from the override fields or from the configured ones. It then marks the view
 * ready and asks for a first ad with false.
 */
package com.ixtavia.android.ads;

import org.json.JSONObject;

/**
 * Fetches the server configuration in the background, then readies the view and requests its
 * first ad.
 */
final class AdRequestTask implements Runnable {

    private final AdView view;

    AdRequestTask(final AdView view) {
        this.view = view;
    }

    @Override
    public void run() {
        JSONObject config = null;
        try {
            config = AdManager.requestConfig(view.context.getPackageName());
        } catch (final Exception e) {
        }
        final JSONObject result = config;
        view.handler.post(new Runnable() {
            @Override
            public void run() {
                // Receives null when the request failed.
                view.applyConfig(result);
                // This one flag chooses the override values for text colour, background and
                // interval together.
                final boolean overridden = view.overriddenBySystem;
                view.setTextColor(overridden ? view.textColorOverride : view.textColor);
                view.setBackgroundColor(overridden ? view.backgroundColorOverride : view.backgroundColor);
                view.ready = true;
                view.setRequestInterval(overridden ? view.refreshSeconds : view.refreshInterval);
                // A pending request is recorded only for a positive interval; an interval of 0
                // leaves it false.
                view.requestPending = view.getRequestInterval() > 0;
                view.requestAd(false);
            }
        });
    }
}
