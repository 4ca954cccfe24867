/*
 * Click listener that calls close() on the MultiAD activity it holds, whatever view was clicked.
 */
package com.mt.airad;

import android.view.View;

final class CloseClickListener implements View.OnClickListener {
  private final MultiAD activity;

  CloseClickListener(MultiAD activity) {
    this.activity = activity;
  }

  @Override
  public void onClick(View v) {
    activity.close();
  }
}
