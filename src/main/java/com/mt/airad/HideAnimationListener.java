/*
 * Animation listener bound to one MultiAD activity; only the end callback acts, and start and
 * repeat are empty.
 */
package com.mt.airad;

import android.view.animation.Animation;

/**
 * Finishes the activity once the page has slid out.
 */
final class HideAnimationListener implements Animation.AnimationListener {
  private final MultiAD activity;

  HideAnimationListener(MultiAD activity) {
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
    // Finishing here, not at the start, lets the slide-out play fully before the activity goes.
    activity.finish();
  }
}
