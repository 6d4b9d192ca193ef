/*
 * Shows the HTML URI passed in the intent in a full-screen HTMLFragment, and binds the content
 * service so that links to content items can be resolved. Back walks the fragment's history before
 * falling back to the default behaviour. displayContentItem opens the highest registered version
 * of the linked document, or shows a toast when none is registered.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentItem;
import de.ixlavan.sophia.content.ContentItemViewer;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.RoutingUtils;

import java.util.LinkedList;
import java.util.List;

public class HtmlContentActivity extends VolumeControlledActivity implements ServiceConsumer<ContentService>, ContentItemViewer {
   private static final String FRAGMENT_TAG = "HtmlContentActivity.html";
   public static final String HTML_URI = "HtmlContentActivity.htmlUri";
   private LocalServiceConnection<ContentService> contentServiceConnection;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      if (savedInstanceState == null) {
         HTMLFragment htmlFragment = new HTMLFragment();
         Bundle args = new Bundle();
         // Added only on first creation, because afterwards the fragment manager restores it by
         // tag with its arguments.
         args.putString(HTMLFragment.HTML_URI, getIntent().getStringExtra(HTML_URI));
         htmlFragment.setArguments(args);
         getSupportFragmentManager()
               .beginTransaction()
               .add(android.R.id.content, htmlFragment, FRAGMENT_TAG)
               .commit();
      }
      // This activity is its own consumer. The callbacks are empty because the service is fetched
      // on demand through getContentService.
      contentServiceConnection = new LocalServiceConnection<>(this);
      bindService(new Intent(this, ContentService.class), contentServiceConnection, BIND_AUTO_CREATE);
   }

   @Override
   public void onServiceConnected(ContentService service) {
   }

   @Override
   public void onServiceDisconnected() {
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (contentServiceConnection != null) {
         unbindService(contentServiceConnection);
         contentServiceConnection = null;
      }
   }

   public ContentService getContentService() {
      return contentServiceConnection != null ? contentServiceConnection.getService() : null;
   }

   @Override
   public void onBackPressed() {
      HTMLFragment htmlFragment = (HTMLFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
      // A missing fragment or an exhausted history falls back to the default back handling.
      if (htmlFragment == null || !htmlFragment.navigateBack()) {
         super.onBackPressed();
      }
   }

   @Override
   public void displayContentItem(ContentItem contentItem) {
      // getContentService returns null once onDestroy has run.
      ContentService contentService = getContentService();
      List<ContentIdentifier> identifierList = new LinkedList<>();
      for (ContentIdentifier identifier : contentService.getRegisteredContents()) {
         if (identifier.id.equals(contentItem.getDocumentId())) {
            identifierList.add(identifier);
         }
      }
      if (identifierList.size() > 0) {
         // Get the identifier with the highest version.
         ContentIdentifier documentIdentifier = null;
         for (ContentIdentifier identifier : identifierList) {
            // Example: versions 1, 3 and 2 select 3. On equal versions the first one is kept.
            if (documentIdentifier == null || documentIdentifier.version < identifier.version) {
               documentIdentifier = identifier;
            }
         }
         // The cast requires the chosen identifier to be a DocumentIdentifier at run time.
         RoutingUtils.displayContentItem(this, (DocumentIdentifier) documentIdentifier, contentItem.getItemId());
      }
      else {
         Toast.makeText(this, "Failed to locate the content.", Toast.LENGTH_SHORT).show();
      }
   }
}
