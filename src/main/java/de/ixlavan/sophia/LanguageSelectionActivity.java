/*
 * Hosts a LanguageSelectionFragment full screen for the document identifier passed in the intent,
 * with immersive mode in museum mode. The activity implements the fragment's selection listener.
 */
package de.ixlavan.sophia;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.fragment.LanguageSelectionFragment;
import de.ixlavan.sophia.model.SACOLanguage;

public class LanguageSelectionActivity extends VolumeControlledActivity implements LanguageSelectionFragment.LanguageSelectionListener {
   // The data key to the documentIdentifier.
   public static String DOCUMENT_IDENTIFIER = "LanguageSelectionActivity.documentIdentifier";

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      // In museum mode the activity runs in immersive mode.
      if (AppState.inMuseumMode(this)) {
         enableImmersiveMode();
      }
      super.onCreate(savedInstanceState);
      if (savedInstanceState == null) {
         // Get the document identifier from the intent.
         Bundle documentIdentifierBundle = getIntent().getBundleExtra(DOCUMENT_IDENTIFIER);
         // Checked only on first creation. After recreation the restored fragment keeps its own
         // arguments, so the extra is not read again.
         if (documentIdentifierBundle == null) {
            throw new IllegalArgumentException(getClass().getName() + " requires a document identifier argument.");
         }
         Bundle languageSelectionArgs = new Bundle();
         // The identifier bundle is passed on unchanged, under the key the document fragment
         // expects.
         languageSelectionArgs.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, documentIdentifierBundle);
         Fragment languageSelectionFragment = new LanguageSelectionFragment();
         languageSelectionFragment.setArguments(languageSelectionArgs);
         getSupportFragmentManager()
               .beginTransaction()
               .add(android.R.id.content, languageSelectionFragment)
               .commit();
      }
   }

   @Override
   public void onLanguageSelected(Document document, SACOLanguage language) {
   }
}
