/*
 * Builds the Android layout: the libGDX view goes in first, then a view pinned to the bottom, so
 * the overlay draws over the game. The Back key is caught so that the game receives it, and
 * setVisible passes the overlay's visibility to VisibilityHandler as a message.
 */
package com.elnera.diamondlink;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

/**
 * The Android start: the game view fills the screen, and overlayView lies over the strip below
 * the board. The overlay is a plain view that stands in for an ad banner; no ad service is built.
 */
public class DiamondLinkActivity extends AndroidApplication implements VisibilityListener {
  View overlayView;
  private final VisibilityHandler visibilityHandler = new VisibilityHandler(this);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    RelativeLayout layout = new RelativeLayout(this);
    layout.addView(initializeForView(new DiamondLink(), new AndroidApplicationConfiguration()));
    Gdx.input.setCatchKey(Input.Keys.BACK, true);

    overlayView = new View(this);
    // The strip is 3/20 of the screen width tall, for example 108 pixels on a screen 720 pixels
    // wide.
    int stripHeight = getResources().getDisplayMetrics().widthPixels * 3 / 20;
    RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, stripHeight);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    layout.addView(overlayView, params);
    setContentView(layout);
  }

  @Override
  public void setVisible(boolean v) {
    // Message 1 shows the overlay and 0 hides it. The test idles the main looper before it checks,
    // so the change is applied from the queue and not during this call.
    visibilityHandler.sendEmptyMessage(v ? 1 : 0);
  }
}
