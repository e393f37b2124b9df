/*
 * Switches the activity's overlay view on the handler's thread: message code 0 hides it with GONE,
 * 1 shows it, and any other code is ignored.
 */
package com.elnera.diamondlink;

import android.os.Handler;
import android.os.Message;
import android.view.View;

final class VisibilityHandler extends Handler {
  final DiamondLinkActivity activity;

  VisibilityHandler(DiamondLinkActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void handleMessage(Message message) {
    switch (message.what) {
      case 0:
        activity.overlayView.setVisibility(View.GONE);
        break;
      case 1:
        activity.overlayView.setVisibility(View.VISIBLE);
        break;
    }
  }
}
