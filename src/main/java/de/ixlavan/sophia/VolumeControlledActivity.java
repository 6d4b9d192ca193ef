/*
 * Routes hardware volume key presses to a lazily created VolumeController and can show the battery
 * level in slot 4 of the navigation bar. A battery receiver created by displayBattery is
 * registered there and in onResume and unregistered in onPause; isReceivingBatteryState tracks
 * whether it is registered, so it is never registered twice. The navigation bar is looked up in
 * setContentView, so setTitle, displayBattery and state restore do nothing until a layout
 * containing it is set. The bar's visibility is carried across recreation in the saved instance
 * state bundle.
 */
package de.ixlavan.sophia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.audio.VolumeController;
import de.ixlavan.sophia.util.TabActivityPermissionsWorkaround;
import de.ixlavan.sophia.view.FullScreenController;
import de.ixlavan.sophia.widget.BatteryView;
import de.ixlavan.sophia.widget.NavigationBar;

import java.lang.ref.WeakReference;

public abstract class VolumeControlledActivity extends LocalizedActivity {

  private static final String NAVIGATION_VISIBILITY = "VolumeControlledActivity.navigationVisibility";

  protected NavigationBar navigationBar;
  private BroadcastReceiver batteryReceiver;

  private VolumeController volumeController;

  /**
   * True only when the activity was created without a saved bundle, meaning it is not a
   * recreation; read through isInitialLifeCycle.
   */
  private boolean isInitialLifecycle = false;

  /**
   * Mirrors whether batteryReceiver is currently registered, so onResume does not register a
   * receiver that displayBattery has already registered.
   */
  private boolean isReceivingBatteryState = false;

  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState == null) {
      isInitialLifecycle = true;
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Only a receiver created earlier by displayBattery is re-registered; without one, no battery
    // updates are listened for.
    if (batteryReceiver != null) {
      if (!isReceivingBatteryState) {
        isReceivingBatteryState = true;
        registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
      }
    }
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    if (volumeController != null) {
      volumeController.dismissVolumeDialog();
    }
    if (navigationBar != null) {
      // The stored value is a View visibility constant such as View.GONE; onRestoreInstanceState
      // falls back to View.VISIBLE when the key is absent.
      outState.putInt(NAVIGATION_VISIBILITY, navigationBar.getVisibility());
    }
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (navigationBar != null) {
      navigationBar.setVisibility(savedInstanceState.getInt(NAVIGATION_VISIBILITY, View.VISIBLE));
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (null != batteryReceiver) {
      // The flag is cleared together with unregistering, so the next onResume registers the
      // receiver again.
      isReceivingBatteryState = false;
      unregisterReceiver(batteryReceiver);
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    batteryReceiver = null;
  }

  @Override
  public void setContentView(final int layoutResID) {
    super.setContentView(layoutResID);
    // The layout may not contain a navigation bar, which leaves navigationBar null; every other
    // use checks for that.
    navigationBar = findViewById(R.id.navigation_bar);
  }

  @Override
  public void setTitle(final CharSequence title) {
    // The title goes only to the navigation bar; super.setTitle is not called, so the window title
    // stays unchanged.
    if (navigationBar != null) {
      navigationBar.setTitle(title);
    }
  }

  public VolumeController getVolumeController() {
    // Created on first use, either by a volume key press or by a caller; onSaveInstanceState
    // dismisses a dialog only if the controller already exists.
    if (volumeController == null) {
      volumeController = new VolumeController(this);
    }
    return volumeController;
  }

  @Override
  public boolean dispatchKeyEvent(final KeyEvent event) {
    final int keyCode = event.getKeyCode();
    final boolean volumeKey = keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;

    // Only key-down events of the two volume keys go to the controller, whose return value is the
    // result; key-up events and all other keys take the normal dispatch path.
    if (volumeKey && event.getAction() == KeyEvent.ACTION_DOWN) {
      return getVolumeController().handleVolumeKeyEvent(event);
    } else {
      return super.dispatchKeyEvent(event);
    }
  }

  @Override
  public void onAttachedToWindow() {
    super.onAttachedToWindow();
    getWindow().setFormat(PixelFormat.RGBA_8888);
    // Keeps the screen on in museum mode
    if (AppState.inMuseumMode(this)) {
      getWindow().addFlags(LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  void enableImmersiveMode() {
    new FullScreenController().enableImmersiveMode(getWindow());
  }

  boolean isInitialLifeCycle() {
    return isInitialLifecycle;
  }

  protected void displayBattery() {

    if (navigationBar != null) {
      final BatteryView battery = new BatteryView(this);
      // Slot 4 of the navigation bar is the one used for the battery view; it is also made
      // visible.
      navigationBar.setButton(4, battery, true);
      navigationBar.setButtonVisibility(4, true);

      // A new battery view needs its own receiver; registering it again delivers the current level.
      if (batteryReceiver != null && isReceivingBatteryState) {
        unregisterReceiver(batteryReceiver);
      }
      batteryReceiver = new BroadcastReceiver() {
        // Holding the view only weakly lets a replaced or detached battery view be collected,
        // after which updates stop without error.
        private final WeakReference<BatteryView> viewRef = new WeakReference<BatteryView>(battery);

        @Override
        public void onReceive(final Context context, final Intent intent) {
          final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
          final float scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

          // Missing extras come back as -1, so this rejects them and avoids dividing by a zero
          // scale.
          if (level >= 0 && scale > 0) {
            final BatteryView batteryView = viewRef.get();
            if (batteryView != null) {
              // Scale is a float, so the division is not truncated: level 37 with scale 50 gives
              // 3700 / 50.0 = 74.0, rounded to 74 percent.
              batteryView.updateBatteryDisplay(Math.round((level * 100) / scale));
            }
          }
        }
      };
      isReceivingBatteryState = true;
      registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] results) {
    final TabActivityPermissionsWorkaround workaround = new TabActivityPermissionsWorkaround();
    // Requests the workaround recognises as location requests from the HTML fragment go to that
    // fragment; all other results go to the superclass.
    if (workaround.isLocationRequestFromHtmlFragment(requestCode)) {
      workaround.delegatePermissionsResultToHtmlFragment(this, requestCode, permissions, results);
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, results);
    }
  }
}
