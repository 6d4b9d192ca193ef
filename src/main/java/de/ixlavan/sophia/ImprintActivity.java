/*
 * Shows the imprint text in an HTMLFragment below the navigation bar. The fragment is created
 * empty, and its text is filled in once the content service connects, after the base class has
 * checked the document.
 */
package de.ixlavan.sophia;

import android.os.Bundle;

import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.fragment.HTMLFragment;

public class ImprintActivity extends SOPHiABaseActivity {
   public static final String IMPRINT_KEY = "imprint.content.html";
   private static final String FRAGMENT_TAG = "ImprintActivity.html";

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.navigation_with_content);
      displayBattery();
      if (savedInstanceState == null) {
         HTMLFragment htmlFragment = new HTMLFragment();
         getSupportFragmentManager()
               .beginTransaction()
               .add(R.id.content_container, htmlFragment, FRAGMENT_TAG)
               .commit();
      }
   }

   @Override
   public void onServiceConnected(ContentService service) {
      super.onServiceConnected(service);
      // Runs on every service connection, so the text is set again on the fragment restored by tag
      // after recreation.
      setTitle(getString("imprint.nav.title"));
      HTMLFragment htmlFragment = (HTMLFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
      htmlFragment.setHtmlText(getString(IMPRINT_KEY));
   }
}
