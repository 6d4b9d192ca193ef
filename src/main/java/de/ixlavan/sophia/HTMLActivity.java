/*
 * Shows an HTML file from an installed content package inside one tab of a parent tabbed activity,
 * and keeps that content current. Once the content service connects, verifyContentAvailability
 * either loads the installed version, or shows the best-matching older version in the meantime and
 * binds the installer service to upgrade silently. Without a network connection it waits on
 * connectivity broadcasts. When an install completes, the fragment is reloaded and the installer
 * binding and receiver are released. Links to other documents go through a document resolver; a
 * missing document gets a download fragment on the back stack, and the requested item is kept
 * until onContentAvailable.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.ConnectivityBroadcastReceiver;
import de.ixlavan.sophia.config.DefaultConfigService;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentItem;
import de.ixlavan.sophia.content.ContentItemViewer;
import de.ixlavan.sophia.content.ContentListener;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.DefaultDocumentResolver;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentResolver;
import de.ixlavan.sophia.fragment.ContentDownloadFragment;
import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.installer.Installer;
import de.ixlavan.sophia.installer.InstallerMonitor;
import de.ixlavan.sophia.installer.InstallerMonitorAdapter;
import de.ixlavan.sophia.installer.InstallerService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.RoutingUtils;

import java.io.File;

import timber.log.Timber;

public class HTMLActivity extends VolumeControlledActivity implements SOPHiATabbedActivity.BackButtonHandler,
      HTMLFragment.HistoryChangedListener, ContentItemViewer, ContentListener {
   /**
    * Intent extra keys. The HTML file name is resolved relative to the content package path. The
    * tab name, when present, registers this activity as the parent's back button handler.
    */
   static final String HTML_FILE_NAME = "HTMLActivity.htmlFileName";
   static final String TAB_NAME = "HTMLActivity.tabName";
   static final String TAB_TITLE = "HTMLActivity.tabTitle";
   static final String HTML_TAB_CONTENT = "HTMLActivity.htmlTabContent";
   static final String HTML_LINK_BEHAVIOUR = "HTMLActivity.linkBehaviour";
   private static final String DOWNLOAD_FRAGMENT_TRANSACTION = "downloadFragment";
   /**
    * Saved-state keys. The bridged item is stored as two strings and is rebuilt only when both are
    * present.
    */
   private static final String IS_DISPLAYING_OUTDATED_CONTENT = "HTMLActivity.isDisplayingOutdatedContent";
   private static final String IS_VIEW_INITIALIZED = "HTMLActivity.isViewInitialized";
   private static final String IS_DISPLAYING_BACK_BUTTON = "HTMLActivity.isDisplayingBackButton";
   private static final String BRIDGED_DOCUMENT_ID = "bridgedDocumentId";
   private static final String BRIDGED_ITEM_ID = "bridgedItemId";
   private LocalServiceConnection<ContentService> contentServiceConnection;
   private ConnectivityBroadcastReceiver connectivityReceiver;
   private InstallerService.InstallerServiceConnection installerServiceConnection;
   private InstallerMonitor installerMonitor;
   private AppConfig.TabContent tabContent;
   private String tabTitle;
   private String tabName;
   /**
    * Reset in onPause, so each resume checks the content against the service again.
    */
   private boolean contentVerified;
   /**
    * True while the fragment shows an older matching version, so that a later INSTALLED check
    * reloads it even though the view is already initialised.
    */
   private boolean isDisplayingOutdatedContent;
   /**
    * Set as soon as the fragment has been given a URI. Together with the outdated flag, it decides
    * whether verification reloads the view.
    */
   private boolean isViewInitialized;
   private boolean isDisplayingBackButton;
   /**
    * Item requested through a link whose document was not installed. It is kept while the download
    * fragment is shown so that onContentAvailable can open it, and it is cleared whenever that
    * fragment is removed.
    */
   private ContentItem bridgedContentItem;
   /**
    * Rebuilt on every service connection and resume. displayContentItem dereferences it, so links
    * work only after the content service has connected.
    */
   private DocumentResolver documentResolver;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.html_activity);
      tabName = getIntent().getStringExtra(TAB_NAME);
      tabTitle = getIntent().getStringExtra(TAB_TITLE);
      // The tab content supplies the content identifier, the hidden flag and the mobile-data
      // permission used by verification and upgrade.
      tabContent = AppConfig.TabContent.fromBundle(getIntent().getBundleExtra(HTML_TAB_CONTENT));
      if (savedInstanceState == null) {
         // Add the HTML fragment; it is initialised once the content has been verified.
         HTMLFragment htmlFragment = new HTMLFragment();
         // An empty argument bundle is set so that initHTMLFragment can later fill in the URI and
         // link behaviour through getArguments.
         htmlFragment.setArguments(new Bundle());
         getSupportFragmentManager().beginTransaction().add(R.id.html_fragment, htmlFragment).commit();
      }
      else {
         // On recreation the fragment manager restores the fragment itself, so only the flags and
         // the bridged item are restored here.
         isDisplayingOutdatedContent = savedInstanceState.getBoolean(IS_DISPLAYING_OUTDATED_CONTENT);
         isViewInitialized = savedInstanceState.getBoolean(IS_VIEW_INITIALIZED);
         isDisplayingBackButton = savedInstanceState.getBoolean(IS_DISPLAYING_BACK_BUTTON);
         String documentId = savedInstanceState.getString(BRIDGED_DOCUMENT_ID);
         String itemId = savedInstanceState.getString(BRIDGED_ITEM_ID);
         if (documentId != null && itemId != null) {
            bridgedContentItem = new ContentItem(documentId, itemId);
         }
      }
      contentServiceConnection = new LocalServiceConnection<>(new ServiceConsumer<ContentService>() {
         @Override
         public void onServiceConnected(ContentService service) {
            handleContentServiceAvailable(service);
         }

         @Override
         public void onServiceDisconnected() {
         }
      });
      // Services are bound through the parent activity, and onDestroy unbinds through the parent
      // too; Android requires unbinding on the same context that bound.
      Activity tabParent = getParent();
      tabParent.bindService(new Intent(this, ContentService.class), contentServiceConnection, BIND_AUTO_CREATE);
      if (tabName != null) {
         ((SOPHiATabbedActivity) tabParent).addBackButtonHandler(tabName, this);
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      getParent().setTitle(tabTitle);
      // The connection callback only covers the first bind. On later resumes the service is
      // already connected, so verification is triggered here after onPause has cleared
      // contentVerified.
      if (contentServiceConnection.isConnected()) {
         handleContentServiceAvailable(contentServiceConnection.getService());
      }
   }

   private void handleContentServiceAvailable(ContentService service) {
      if (!contentVerified) {
         verifyContentAvailability(service);
      }
      documentResolver = new DefaultDocumentResolver(service, new DefaultConfigService(this));
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putBoolean(IS_DISPLAYING_OUTDATED_CONTENT, isDisplayingOutdatedContent);
      outState.putBoolean(IS_VIEW_INITIALIZED, isViewInitialized);
      outState.putBoolean(IS_DISPLAYING_BACK_BUTTON, isDisplayingBackButton);
      if (bridgedContentItem != null) {
         outState.putString(BRIDGED_DOCUMENT_ID, bridgedContentItem.getDocumentId());
         outState.putString(BRIDGED_ITEM_ID, bridgedContentItem.getItemId());
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      contentVerified = false;
      if (connectivityReceiver != null) {
         unregisterReceiver(connectivityReceiver);
         connectivityReceiver = null;
         // Rebound on resume, so the wait for a connection is armed again.
         unbindInstallerService();
      }
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      // The null check keeps the unbind to one call per bind.
      if (contentServiceConnection != null) {
         getParent().unbindService(contentServiceConnection);
         contentServiceConnection = null;
      }
      unbindInstallerService();
      if (tabName != null) {
         SOPHiATabbedActivity tabParent = (SOPHiATabbedActivity) getParent();
         tabParent.removeBackButtonListener(tabName);
      }
   }

   private void bindToInstallerService() {
      // Binds at most once. Once connected, onInstallerServiceConnected decides whether an upgrade
      // starts.
      if (installerServiceConnection == null) {
         installerServiceConnection = new InstallerService.InstallerServiceConnection(new ServiceConsumer<InstallerService>() {
            @Override
            public void onServiceConnected(InstallerService service) {
               onInstallerServiceConnected();
            }

            @Override
            public void onServiceDisconnected() {
            }
         });
         Activity parent = getParent();
         parent.bindService(new Intent(this, InstallerService.class), installerServiceConnection, BIND_AUTO_CREATE);
      }
   }

   private void unbindInstallerService() {
      // Dropping the monitor means the next startSilentUpgrade creates a fresh one.
      installerMonitor = null;
      if (installerServiceConnection != null) {
         getParent().unbindService(installerServiceConnection);
         installerServiceConnection = null;
      }
   }

   private HTMLFragment getHTMLFragment() {
      return (HTMLFragment) getSupportFragmentManager().findFragmentById(R.id.html_fragment);
   }

   /**
    * Writes the URI and link behaviour into the fragment's own argument bundle, then has the
    * fragment reload from it. isViewInitialized is set at once, possibly before the posted reload
    * has run.
    */
   private void initHTMLFragment(String htmlUriText) {
      final HTMLFragment htmlFragment = getHTMLFragment();
      Bundle args = htmlFragment.getArguments();
      args.putString(HTMLFragment.HTML_URI, htmlUriText);
      args.putString(HTMLFragment.HTML_LINK_BEHAVIOUR, getIntent().getStringExtra(HTML_LINK_BEHAVIOUR));
      // runOnUiThread runs the reload immediately on the UI thread and posts it otherwise. This
      // method is also reached from the installer monitor callback.
      runOnUiThread(new Runnable() {
         @Override
         public void run() {
            htmlFragment.initFromArguments();
         }
      });
      isViewInitialized = true;
   }

   /**
    * Loads the exact configured identifier, not a best match, and then tears down the installer
    * binding and the connectivity receiver.
    */
   private void initAndReleaseResources() {
      initHTMLFragment(Uri.fromFile(new File(
            contentServiceConnection.getService().getContentPath(tabContent.getContentIdentifier()),
            getIntent().getStringExtra(HTML_FILE_NAME))).toString());
      unbindInstallerService();
      if (connectivityReceiver != null) {
         unregisterReceiver(connectivityReceiver);
         connectivityReceiver = null;
      }
   }

   /**
    * Two cases. Installed: reload only if nothing is shown yet or an outdated version is shown;
    * for example, a view already showing current content is left alone. Not installed: show a best
    * match if the view is still empty, and mark the display as outdated.
    */
   private void verifyContentAvailability(ContentService service) {
      ContentIdentifier contentIdentifier = tabContent.getContentIdentifier();
      if (service.getContentState(contentIdentifier) == ContentState.INSTALLED) {
         if (!isViewInitialized || isDisplayingOutdatedContent) {
            initAndReleaseResources();
         }
         isDisplayingOutdatedContent = false;
      }
      else {
         // Best-matching content for this identifier, or null when the service finds none.
         ContentIdentifier matchingIdentifier = service.findBestMatch(contentIdentifier);
         if (!isViewInitialized && matchingIdentifier != null) {
            // Display the best matching (outdated) content meanwhile.
            String contentPath = service.getContentPath(matchingIdentifier);
            initHTMLFragment(Uri.fromFile(new File(contentPath, getIntent().getStringExtra(HTML_FILE_NAME))).toString());
         }
         // The upgrade runs only when the tab is hidden or there is nothing to show. A visible tab
         // with an older match keeps showing it and drops any installer binding.
         if (tabContent.isHidden || matchingIdentifier == null) {
            bindToInstallerService();
         }
         else {
            unbindInstallerService();
         }
         isDisplayingOutdatedContent = true;
         isDisplayingBackButton = false;
      }
      contentVerified = true;
   }

   private void onInstallerServiceConnected() {
      // AVAILABLE and DEPLOYING start the upgrade at once. UNAVAILABLE first checks the network.
      // Any other state needs no action here.
      ContentState contentState = contentServiceConnection.getService().getContentState(tabContent.getContentIdentifier());
      switch (contentState) {
         case AVAILABLE:
         case DEPLOYING:
            startSilentUpgrade();
            break;
         case UNAVAILABLE:
            checkConnectionState();
            break;
         default:
            break;
      }
   }

   private void checkConnectionState() {
      // Mobile data is used only when allowWWANDownload is set. With only mobile data and no
      // permission, nothing starts and no receiver is registered, so the next verification tries
      // again.
      if (ConnectivityBroadcastReceiver.hasConnection(this)) {
         if (tabContent.allowWWANDownload) {
            startSilentUpgrade();
         }
         else {
            if (ConnectivityBroadcastReceiver.hasWifiConnection(this)) {
               startSilentUpgrade();
            }
         }
      }
      else {
         // Wait for connection.
         if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityBroadcastReceiver() {
               @Override
               public void onConnectionStateChanged(boolean connected) {
                  if (connected) {
                     checkConnectionState();
                  }
               }
            };
            IntentFilter connectivityFilter = new IntentFilter();
            connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(connectivityReceiver, connectivityFilter);
         }
      }
   }

   private void startSilentUpgrade() {
      // Reads the service from the installer connection. This method is reached only from the
      // installer-connected callback or from the receiver registered after it.
      InstallerService installerService = installerServiceConnection.getService();
      // The monitor is reused across calls. On COMPLETE it clears the outdated flag, loads the
      // installed content and releases the installer binding and receiver.
      if (installerMonitor == null) {
         installerMonitor = new InstallerMonitorAdapter() {
            @Override
            public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
               if (state == Installer.InstallerState.COMPLETE) {
                  isDisplayingOutdatedContent = false;
                  initAndReleaseResources();
               }
            }
         };
      }
      installerService.upgradeSilently(tabContent, installerMonitor);
   }

   private void setBackButtonVisibility(boolean visible) {
      isDisplayingBackButton = visible;
      // The flag is stored so that it survives recreation and is reported through
      // isDisplayingBackButton.
      SOPHiATabbedActivity tabParent = (SOPHiATabbedActivity) getParent();
      tabParent.setBackButtonVisible(visible);
   }

   @Override
   public boolean handleBackButtonPressed() {
      // Before the view has a URI, back is not consumed. Otherwise the download fragment is
      // dismissed first, and only then is the HTML history walked back.
      if (isViewInitialized) {
         if (removeDownloadFragment()) {
            return true;
         }
         HTMLFragment htmlFragment = getHTMLFragment();
         if (htmlFragment != null) {
            return htmlFragment.navigateBack();
         }
      }
      return false;
   }

   @Override
   public boolean isDisplayingBackButton() {
      return isDisplayingBackButton;
   }

   @Override
   public void onHistoryChanged(boolean hasMoreEntries) {
      // Any navigation discards a pending download overlay and its bridged item.
      setBackButtonVisibility(hasMoreEntries);
      removeDownloadFragment();
   }

   @Override
   public void onBackPressed() {
      // Delegated to the parent activity rather than finishing this child activity.
      getParent().onBackPressed();
   }

   public ContentService getContentService() {
      return contentServiceConnection != null ? contentServiceConnection.getService() : null;
   }

   @Override
   public void displayContentItem(ContentItem contentItem) {
      // An installed document opens directly. Otherwise the item is bridged and a download
      // fragment for the highest configured version is shown.
      DocumentIdentifier documentIdentifier = documentResolver.resolveInstalledDocument(contentItem.getDocumentId());
      if (documentIdentifier != null) {
         RoutingUtils.displayContentItem(this, documentIdentifier, contentItem.getItemId());
      }
      else {
         if (bridgedContentItem != null) {
            // We are already waiting for an installation.
            return;
         }
         bridgedContentItem = contentItem;
         AppConfig.TabContent tabContent = getTabContentForId(contentItem.getDocumentId());
         if (tabContent == null) {
            // Cleared so that a later link can try again.
            bridgedContentItem = null;
            Toast.makeText(this, "Failed to locate the content.", Toast.LENGTH_SHORT).show();
            return;
         }
         displayContentDownloadFragment(tabContent);
      }
   }

   /**
    * Returns the highest configured version, the one the document resolver asks for; null when
    * no content has this id or the configuration cannot be read; read errors are only logged.
    */
   private AppConfig.TabContent getTabContentForId(String documentId) {
      AppConfig.TabContent tabContent = null;
      try {
         AppConfig appConfig = AppConfig.read(this, true);
         for (AppConfig.TabContent itemTabContent : appConfig.getTabContents()) {
            // Example: entries for this id at versions 2 and 5 yield the version 5 entry. A later
            // entry with an equal version does not replace the earlier one.
            if (itemTabContent.id.equals(documentId) && (tabContent == null || itemTabContent.version > tabContent.version)) {
               tabContent = itemTabContent;
            }
         }
      }
      catch (Exception ex) {
         Timber.e(ex, "Failed to read the app configuration.");
      }
      return tabContent;
   }

   private void displayContentDownloadFragment(AppConfig.TabContent tabContent) {
      Bundle arguments = new Bundle();
      arguments.putBundle("documentContent", tabContent.createBundle());
      ContentDownloadFragment contentDownloadFragment = new ContentDownloadFragment();
      contentDownloadFragment.setArguments(arguments);
      // Pushed under a named back-stack entry so that removeDownloadFragment pops exactly this
      // entry.
      getSupportFragmentManager()
            .beginTransaction()
            .setCustomAnimations(R.anim.slide_in_from_below, 0)
            .replace(R.id.download_fragment, contentDownloadFragment)
            .addToBackStack(DOWNLOAD_FRAGMENT_TRANSACTION)
            .commit();
   }

   private boolean removeDownloadFragment() {
      // The bridged item is cleared whether or not a fragment was shown. Popping inclusively
      // removes the named entry itself, and the result is true only if such an entry existed,
      // which lets the back handler report the press as consumed.
      bridgedContentItem = null;
      return getSupportFragmentManager().popBackStackImmediate(DOWNLOAD_FRAGMENT_TRANSACTION, FragmentManager.POP_BACK_STACK_INCLUSIVE);
   }

   @Override
   public void onContentAvailable() {
      // If the document still does not resolve, displayContentItem sees bridgedContentItem still
      // set and returns without another download fragment. The removal below then clears the item.
      if (bridgedContentItem != null) {
         displayContentItem(bridgedContentItem);
      }
      removeDownloadFragment();
   }
}
