/*
 * Base for document activities. It enables immersive mode in museum mode, hides the left
 * navigation button when an intent extra asks for it, and keeps that choice across recreation.
 * When the content service connects without the document, it returns to the main activity. A
 * double tap on the right navigation button opens admin authentication.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.widget.DoubleTapListener;

public abstract class SOPHiABaseActivity extends SOPHiADocumentActivity {
   public static final String EXTRA_HIDE_NAVIGATION_BACK = "SOPHiABaseActivity.hideNavigationBack";
   private boolean hideBackButton;

   /**
    * Takes effect only at the next setContentView, since that is the only place the button
    * visibility is applied.
    */
   void setHideBackButton(boolean hideBackButton) {
      this.hideBackButton = hideBackButton;
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // In museum mode the activity runs in immersive mode.
      if (AppState.inMuseumMode(this)) {
         enableImmersiveMode();
      }
      super.onCreate(savedInstanceState);
      if (savedInstanceState == null) {
         // The intent extra key is reused as the saved-state key.
         hideBackButton = getIntent().getBooleanExtra(EXTRA_HIDE_NAVIGATION_BACK, false);
      }
      else {
         hideBackButton = savedInstanceState.getBoolean(EXTRA_HIDE_NAVIGATION_BACK);
      }
   }

   @Override
   public void setContentView(int layoutResID) {
      super.setContentView(layoutResID);
      // Subclasses call setContentView after super.onCreate, so hideBackButton is already set
      // here. The null check covers layouts without a navigation bar.
      if (navigationBar != null) {
         updateNavigationLeftButton();
      }
   }

   @Override
   public void onServiceConnected(ContentService service) {
      if (service.getDocument(getDocumentIdentifier()) == null) {
         // The document is no longer available, return to the main menu.
         Intent intent = new Intent(this, SOPHiAndroidActivity.class);
         // NEW_TASK combined with CLEAR_TASK finishes every activity in the task, so back cannot
         // return to the missing document.
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
         startActivity(intent);
      }
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putBoolean(EXTRA_HIDE_NAVIGATION_BACK, hideBackButton);
   }

   private void updateNavigationLeftButton() {
      // Button 1 is the left navigation button.
      navigationBar.setButtonVisibility(1, !hideBackButton);
   }

   @Override
   protected void displayBattery() {
      super.displayBattery();
      if (navigationBar != null) {
         // Double tapping the right button opens the admin authentication.
         navigationBar.getRightButton().setOnTouchListener(new DoubleTapListener(this) {
            @Override
            public boolean onDoubleTap() {
               SOPHiABaseActivity.this.startActivity(new Intent(SOPHiABaseActivity.this, AdminAuthenticationActivity.class));
               return true;
            }
         });
      }
   }

}
