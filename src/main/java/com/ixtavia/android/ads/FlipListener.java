package com.ixtavia.android.ads;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;

/**
 * When the view has turned out of sight, puts the new ad in place of the old one and turns the
 * view back in.
 */
final class FlipListener implements Animation.AnimationListener {

    private final AdView view;
    private final AdPayload ad;

    FlipListener(final AdView view, final AdPayload ad) {
        this.view = view;
        this.ad = ad;
    }

    @Override
    public void onAnimationStart(final Animation animation) {
    }

    @Override
    public void onAnimationRepeat(final Animation animation) {
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        // Removes the previous ad unless it is the one being turned in.
        if (view.currentAd != null && view.currentAd != ad) {
            view.removeView(view.currentAd);
        }
        // Shown here, while the view is edge-on.
        ad.setVisibility(View.VISIBLE);
        view.currentAd = ad;

        // Second half: turns from 90 back to 0 degrees. Depth scales with width, so flipDepth 0.5
        // on a 320 px view gives 160.
        final FlipAnimation rotation = new FlipAnimation(90.0F, 0.0F, view.getWidth() / 2.0F, view.getHeight() / 2.0F,
                view.flipDepth * view.getWidth(), false);
        rotation.setDuration(view.flipDurationMs);
        // fillAfter keeps the final 0-degree transform after the animation ends.
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        view.startAnimation(rotation);
    }
}
