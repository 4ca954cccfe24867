/*
 * Runs off the main thread: it requests one ad JSON for the app's package, then posts to the
 * view's handler. There it shows the ad, clears the requesting flag and schedules the next
 * refresh. show adds an AdPayload 48 pixels tall. With no current ad, or with animation off, it
 * swaps the payload in with a fade; otherwise it starts the flip, and then it tells the listener
 * the outcome.
 */
package com.ixtavia.android.ads;

import org.json.JSONObject;

/**
 * Fetches one ad in the background and shows it: the first one, or one without animation, fades
 * in; later ones flip in.
 */
final class AdFetchTask implements Runnable {

    private final AdView view;
    private final boolean shouldAnimate;

    AdFetchTask(final AdView view, final boolean shouldAnimate) {
        this.view = view;
        this.shouldAnimate = shouldAnimate;
    }

    @Override
    public void run() {
        JSONObject ad = null;
        // Any exception leaves ad null, which show treats as a failed request.
        try {
            ad = AdManager.requestAd(view.context.getPackageName());
        } catch (final Exception e) {
        }
        final JSONObject result = ad;
        view.handler.post(new Runnable() {
            @Override
            public void run() {
                show(result);
                // Both steps run after success and after failure alike, so one failed request does
                // not stop the refresh cycle.
                view.requesting = false;
                view.scheduleRefresh(true);
            }
        });
    }

    private void show(final JSONObject ad) {
        // Empty text counts as no ad: optString returns an empty string for a missing key.
        if (ad == null || ad.optString("text").length() == 0) {
            if (view.listener != null) {
                view.listener.onFailedToReceiveAd(view);
            }
            return;
        }
        final AdPayload payload = new AdPayload(view.context, ad.optString("text"), ad.optString("url"),
                view.backgroundColor);
        // The height of 48 is in pixels, not dp.
        view.addView(payload, new AdView.LayoutParams(AdView.LayoutParams.MATCH_PARENT, 48));
        // Read after addView, so it is still the ad that was on screen before this one.
        final AdPayload previous = view.currentAd;
        if (previous == null || !shouldAnimate) {
            if (previous != null) {
                view.removeView(previous);
            }
            AdView.fadeInAd(view, payload);
        } else {
            AdView.flipOutAd(view, payload);
        }
        if (view.listener != null) {
            view.listener.onReceiveAd(view);
        }
    }
}
