/*
 * Animation listener bound to one MultiAD activity; start and repeat do nothing, and only the end
 * callback acts.
 */
package com.mt.airad;

import android.view.animation.Animation;

/**
 * Shows the close button once the page has slid in.
 */
final class ShowAnimationListener implements Animation.AnimationListener {
  private final MultiAD activity;

  ShowAnimationListener(MultiAD activity) {
    this.activity = activity;
  }

  @Override
  public void onAnimationStart(Animation animation) {
  }

  @Override
  public void onAnimationRepeat(Animation animation) {
  }

  @Override
  public void onAnimationEnd(Animation animation) {
    // Waiting for the end keeps the button hidden while the page is still moving in.
    MultiAD.showCloseButton(activity);
  }
}
