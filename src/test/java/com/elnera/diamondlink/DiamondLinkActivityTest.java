/*
 * Runs DiamondLinkActivity under Robolectric with the GL check of AndroidGraphics shadowed, and
 * checks the view layout, the overlay switch and the Back key. The first test only creates the
 * activity. The second runs it through setup, so the views can take focus and receive key events.
 */
package com.elnera.diamondlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The activity hosts the game view and an overlay that setVisible shows and hides. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DiamondLinkActivityTest.ShadowAndroidGraphics.class)
public class DiamondLinkActivityTest {
	/** Robolectric has no EGL: this answers for the device that OpenGL ES 2.0 is there. */
	@Implements(AndroidGraphics.class)
	public static class ShadowAndroidGraphics {
		@Implementation
		protected boolean checkGL20() {
			// Returning true lets AndroidGraphics go on and build its GLSurfaceView in the
			// emulated device.
			return true;
		}
	}

	@Test
	public void hostsTheGameViewAndTheOverlayThatSetVisibleSwitches() {
		DiamondLinkActivity activity = Robolectric.buildActivity(DiamondLinkActivity.class).create().get();
		// The content view holds the RelativeLayout built in onCreate: the game view is its first
		// child and the overlay its second, in the order they were added.
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(2, layout.getChildCount());
		assertTrue(layout.getChildAt(0) instanceof GLSurfaceView);
		assertSame(activity.overlayView, layout.getChildAt(1));

		activity.setVisible(false);
		// setVisible only posts a message; idling the main looper delivers it before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.overlayView.getVisibility());
		activity.setVisible(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.overlayView.getVisibility());
	}

	/** The Back key goes to the screens (they go back or quit themselves), not to the system. */
	@Test
	public void backKeyReachesTheGameInsteadOfClosingTheActivity() {
		DiamondLinkActivity activity = Robolectric.buildActivity(DiamondLinkActivity.class).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The game view takes focus so that the key events reach it.
		assertTrue(layout.getChildAt(0).requestFocus());
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Because the game catches BACK, the key does not finish the activity.
		assertFalse(activity.isFinishing());
	}
}
