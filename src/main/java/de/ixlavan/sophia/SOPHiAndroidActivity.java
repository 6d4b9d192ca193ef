/*
 * Runs the startup splash screen and routes the app to its next activity. onCreate reads the
 * configuration and binds ContentService. performInitialization runs from both onResume and
 * onServiceConnected, returns early until the service is connected, and so does its work once both
 * have happened. When the scan setting is on and an external config file exists (museum mode), it
 * checks storage and documents, then opens the last document or the document selection after the
 * splash delay. Otherwise it first offers any pending update and then checks the tab contents.
 * Unavailable contents without a remote source are extracted through InstallerService before the
 * tabbed activity opens.
 */
package de.ixlavan.sophia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.DialogFragment;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentService;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.fragment.AlertDialogFragment;
import de.ixlavan.sophia.installer.Installer;
import de.ixlavan.sophia.installer.InstallerMonitor;
import de.ixlavan.sophia.installer.InstallerMonitorAdapter;
import de.ixlavan.sophia.installer.InstallerService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.startup.DelayedStarter;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.DoubleTapListener;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import timber.log.Timber;

public class SOPHiAndroidActivity extends VolumeControlledActivity implements ServiceConsumer<ContentService>,AlertDialogFragment.AlertDialogFragmentListener {
    
    /**
     * Ids 0 and 1 are handled by onCreateDialog through showDialog. Id 2 is passed to
     * AlertDialogFragment and comes back in the handleAlertDialog callbacks.
     */
    private static final int DIALOG_NO_DOCUMENTS = 0;
    private static final int DIALOG_NO_STORAGE = 1;
    private static final int DIALOG_CONFIRM_APPLY_UPDATE = 2;
    
    /**
     * Set in onSaveInstanceState and cleared in onResume. cancelExtraction only dismisses the
     * fragment while this is false, because the fragment library rejects a dismiss after state has
     * been saved.
     */
    private boolean instanceStateSaved = false;
    private LocalServiceConnection<ContentService> contentServiceConnection;
    private InstallerService.InstallerServiceConnection installerServiceConnection;
    private ExtractDialog extractDialog;
    /**
     * A concurrent queue, so the monitor can remove an installer while onInstallerServiceConnected
     * is still iterating without a ConcurrentModificationException, since its iterator is weakly
     * consistent.
     */
    private ConcurrentLinkedQueue<Installer> installers;

    private AppConfig config;
    /**
     * Opens the next activity or runs a Runnable after the splash delay. startAdminAuthentication
     * cancels a pending start.
     */
    private DelayedStarter delayedStarter; 
    
    /**
     * Indeterminate, cancelable progress dialog shown while contents are extracted. Cancelling it
     * finishes the hosting activity, so the cast requires this activity as host.
     */
    public static class ExtractDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setCancelable(true);
            dialog.setIndeterminate(true);
            dialog.setMessage(getActivity().getString(R.string.extracting_content));
            return dialog;
        }
    
        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            ((SOPHiAndroidActivity)getActivity()).onContentExtractionCancelled();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The androidx splash screen must be installed before super.onCreate.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        int delay = getResources().getInteger(R.integer.app_splash_delay);
        delayedStarter = new DelayedStarter(this, delay);
        
        config = readAppConfig();
        // Without a configuration the activity finishes before any service is bound or any layout
        // is set.
        if (config == null)
            finish();
        else {
            connectToContentService();
            setContentView(R.layout.splash);
            displayVersionNumber();
        }
    }
    
    private void connectToContentService() {
        // This activity is the consumer, so a completed bind calls onServiceConnected and with it
        // performInitialization.
        contentServiceConnection = new LocalServiceConnection<>(this);
        Intent intent = new Intent(this, ContentService.class);
        bindService(intent, contentServiceConnection, BIND_AUTO_CREATE);
    }
    
    private void displayVersionNumber() {
        TextView versionView = findViewById(R.id.app_version);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The package's versionName is inserted into the R.string.version format.
            versionView.setText(String.format(getString(R.string.version), packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException ex) {
            // won't ever be thrown
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        instanceStateSaved = false;
        // Runs on every resume, but does nothing until the content service is connected. The
        // service callback covers the case where the bind finishes after the resume.
        performInitialization();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        instanceStateSaved = true;
    }
    
    @Override
    protected void onStop() {
        // Always finishes the activity, even when no extraction is running. The splash therefore
        // ends once another activity covers it.
        super.onStop();
        
        // Cancel any running extraction and close the activity.
        onContentExtractionCancelled();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both disconnect methods check for null, so unbinding is safe even if a service was never
        // bound.
        disconnectFromContentService();
        disconnectFromInstallerService();
    }
    
    private void disconnectFromContentService() {
        if (contentServiceConnection != null) {
            unbindService(contentServiceConnection);
            // Nulled so a repeated call cannot unbind the same connection twice.
            contentServiceConnection = null;
        }
    }
    
    private void disconnectFromInstallerService() {
        if (installerServiceConnection != null) {
            unbindService(installerServiceConnection);
            installerServiceConnection = null;
        }
    }
    
    /**
     * Environment.MEDIA_SHARED is the state where storage is exported over USB.
     */
    private void validateMuseumState() {
        if (Environment.MEDIA_SHARED.equals(Environment.getExternalStorageState())) {
            // Shared storage only shows the dialog, and no routing happens.
            showDialog(DIALOG_NO_STORAGE);
        } else {
            ContentService service = contentServiceConnection.getService();
            // The available documents are refreshed before they are counted, so files copied since
            // the last check are included.
            service.updateAvailableDocuments();
            if (service.getExternalDocumentInfos().size() == 0) {
                // This dialog cannot be cancelled; its only button finishes the activity.
                showDialog(DIALOG_NO_DOCUMENTS);
            } else {
                // Either open the last selected document or the document selection.
                DocumentIdentifier lastDocumentIdentifier = AppState.getDefaultDocumentIdentifier(this);
                                                                                            
                DocumentInfo defaultDocument = null;
                if (lastDocumentIdentifier != null) {
                    defaultDocument = service.getDocumentInfo(lastDocumentIdentifier);
                    // The looked-up info can carry a different identifier than the stored one. In
                    // that case the stored default is replaced with the returned document.
                    if (defaultDocument != null && !lastDocumentIdentifier.equals(defaultDocument.identifier)) {
                        AppState.setDefaultDocument(defaultDocument, this);
                    }
                }

                // A stored default that is missing or cannot be opened falls back to the document
                // selection.
                if (defaultDocument != null && defaultDocument.canBeOpened()) {
                    // Start the last selected document which shall be opened.
                    final DocumentInfo info = defaultDocument;
                    delayedStarter.runDelayed(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Runs only after the splash delay, unless
                                    // startAdminAuthentication cancels it first.
                                    RoutingUtils.selectDocument(info, SOPHiAndroidActivity.this, service);
                                }
                            });
                } else {
                    // Start the document selection.
                    delayedStarter.startDelayed(DocumentSelection.class);
                }
            }
        }
    }

    private void startAdminAuthentication() {
        // Cancelling first stops a pending document start from opening over the admin screen.
        delayedStarter.cancel();
        Intent intent = new Intent(this, AdminAuthenticationActivity.class);
        startActivity(intent);
    }
    
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Both dialogs finish the activity from their button. Only the no-documents dialog is
        // non-cancelable.
        switch (id) {
            case DIALOG_NO_DOCUMENTS:
                return new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle("No content documents found")
                        .setMessage("Please copy at least one content document on the device storage, in the 'SOPHiA' directory and the try again.")
                        .setPositiveButton("Goodbye", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create();
            case DIALOG_NO_STORAGE:
                return new AlertDialog.Builder(this)
                        .setTitle("Device storage is shared via USB")
                        .setMessage("Please unmount the device's USB storage and start the application again.")
                        .setPositiveButton("Goodbye", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .create();
        }
        // Unknown ids produce no dialog.
        return null;
    }

    
    /**
     * Returns null on any read failure, after logging it and telling the user. As a side effect
     * it stores museum mode, which needs both scanForLocalDocuments and an external config file.
     * In museum mode the statistics export location is set to the external documents directory.
     */
    private AppConfig readAppConfig() {
        AppConfig config;
        
        try {
            config = AppConfig.read(this, true);
        } catch (Exception ex) {
            Timber.e(ex, "There was an error while processing the configuration");
            // The user is told about the bad configuration. The caller then finishes the activity
            // on null.
            Toast.makeText(this, SOPHiATabbedActivity.INVALID_CONFIGURATION_MESSAGE, Toast.LENGTH_LONG).show();
            return null;
        }
        
        // If there is an external config file AND the settings say we should scan, activate museum mode.
        File externalFile = AppConfig.getExternalConfigFile(this);
        // Only this path sets the statistics export location. performInitialization repeats the
        // museum check but never sets the location.
        if (config.settings.scanForLocalDocuments && externalFile != null) {
            AppState.setMuseumMode(this, true);
            AppState.setStatisticsExportLocation(
                    this, AppConfig.getExternalDocumentsDir(this));
        } else {
            AppState.setMuseumMode(this, false);
        }
        
        return config;
    }
    
    @Override
    public void onServiceConnected(ContentService service) {
        performInitialization();
    }
    
    /**
     * A lost service is ignored; performInitialization simply returns early while the connection
     * reports itself as not connected.
     */
    @Override
    public void onServiceDisconnected() {
    }
    
    private void performInitialization() {
        // Guards the early onResume call before the bind has completed.
        if (!contentServiceConnection.isConnected())
            return;
        final ContentService service = contentServiceConnection.getService();
        service.updateAvailableDocuments();
        
        // If there is an external config file AND the settings say we should scan, activate museum mode.
        File externalFile = AppConfig.getExternalConfigFile(this);
        // Evaluated again on each resume, so the mode follows the external config file appearing
        // or disappearing between resumes.
        if (config.settings.scanForLocalDocuments && externalFile != null) {
            AppState.setMuseumMode(this, true);

            // Double-tapping the splash screen opens admin authentication, which is only possible
            // in museum mode.
            findViewById(R.id.splash_screen).setOnTouchListener(new DoubleTapListener(this) {                
                @Override
                public boolean onDoubleTap() {
                    startAdminAuthentication();
                    return true;
                }
            });
            validateMuseumState();
        } else {
            AppState.setMuseumMode(this, false);
            
            File pendingUpdateFile = AppConfig.getPendingUpdateFile(this);
            // The store check waits for the user's answer. Both dialog callbacks end in
            // validateStoreState.
            if (pendingUpdateFile.exists()) {
                Bundle params = new Bundle();
                // The fragment reads these keys. alertDialogID is the id it passes back to the
                // handleAlertDialog callbacks.
                params.putString("alertMessage", "An update is available. Would you like to apply it?");
                params.putString("alertPositiveText", getString(R.string.yes));
                params.putString("alertNegativeText", getString(R.string.no));
                params.putInt("alertDialogID", DIALOG_CONFIRM_APPLY_UPDATE);
                AlertDialogFragment alertDialog = new AlertDialogFragment();
                alertDialog.setArguments(params);
                alertDialog.show(getSupportFragmentManager(), null);
            }
            else {
                validateStoreState(service);
            }
        }
    }
    
    private void validateStoreState(ContentService service) {
        final List<AppConfig.TabContent> contentsToInstall = new LinkedList<>();
        List<AppConfig.TabContent> processed = new LinkedList<>();
        for (final AppConfig.TabContent content : config.getTabContents()) {
            // Null entries and repeated tab contents are skipped. processed.contains uses equals,
            // so tabs [A, B, A] check A only once.
            if (content == null || processed.contains(content))
                continue;
            processed.add(content);
            ContentIdentifier identifier = content.getContentIdentifier();
            ContentState state = service.getContentState(identifier);
            // Only unavailable content with no remote source is marked AVAILABLE under its url and
            // queued for extraction. Unavailable remote content is left unchanged.
            if (state == ContentState.UNAVAILABLE) {
                if (!content.hasRemoteSource()) {
                    service.updateContentState(
                            identifier, ContentState.AVAILABLE, content.url, null);
                    contentsToInstall.add(content);
                }
            }
        }
        // With nothing to extract, the tabbed activity opens after the splash delay. Otherwise it
        // opens once every installer has finished.
        if (!contentsToInstall.isEmpty()) {
            // Show extract dialog.
            extractDialog = new ExtractDialog();
            extractDialog.show(getSupportFragmentManager(), null);
            
            // The list is captured by the lambda and used once the installer service connects.
            connectToInstallerService(installerService -> onInstallerServiceConnected(installerService, contentsToInstall));
        } else {
            delayedStarter.startDelayed(SOPHiATabbedActivity.class);
        }
    }
    
    private void connectToInstallerService(Consumer<InstallerService> acceptor) {
        // Adapts the Consumer to a ServiceConsumer. A disconnect of the installer service is
        // ignored.
        installerServiceConnection = 
                new InstallerService.InstallerServiceConnection(
                        new ServiceConsumer<InstallerService>() {
                            @Override
                            public void onServiceConnected(InstallerService service) {
                                acceptor.accept(service);
                            }
                            @Override
                            public void onServiceDisconnected() {
                            }
        });
        Intent intent = new Intent(this, InstallerService.class);
        bindService(intent, installerServiceConnection, BIND_AUTO_CREATE);
    }
    
    private void onInstallerServiceConnected(InstallerService service, List<AppConfig.TabContent> contentsToInstall) {
        // Every installer is queued before any of them starts. If they started while being added,
        // an early finish could empty the queue and trigger completion with installers still to
        // come.
        installers = new ConcurrentLinkedQueue<>();
        for (AppConfig.TabContent content : contentsToInstall) {
            installers.add(service.createInstaller(content, false));
        }
        for (Installer installer : installers) {
            // The monitor is attached before start, so no state change from the start is missed.
            installer.addInstallerMonitor(installerMonitor);
            installer.start();
        }
    }
    
    private void cancelExtraction() {
        if (extractDialog != null) {
            if (!instanceStateSaved)
                extractDialog.dismiss();
            // The reference is dropped whether or not the dismiss ran.
            extractDialog = null;
        }
    }
    
    /**
     * Reached from the dialog's cancel and from onStop. It always finishes the activity.
     */
    void onContentExtractionCancelled() {
        cancelExtraction();
        finish();
    }
    
    private void onContentExtractionComplete() {
        // Only the reference is dropped here; the dialog is not dismissed.
        extractDialog = null;
        // The tabbed activity opens after the splash delay.
        delayedStarter.startDelayed(SOPHiATabbedActivity.class);
    }
    
    private final InstallerMonitor installerMonitor = new InstallerMonitorAdapter() {
        @Override
        public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
            // Cancelled counts as finished, just like complete, and other states are ignored. With
            // two installers, one cancelled and one complete, the second removal empties the queue
            // and the tabbed activity still opens.
            if (state == Installer.InstallerState.COMPLETE || 
                    state == Installer.InstallerState.CANCELLED) {
                installers.remove(installer);
                Timber.d("Installer completed: %s, %s", installer.getCurrentState(), installer.getContentIdentifier());
                if (installers.isEmpty())
                    onContentExtractionComplete();
            }
        }
    };

    /**
     * Errors while applying the update are only printed. Either way the configuration is read
     * again (which also resets museum mode), documents are refreshed and the store check runs. A
     * configuration that cannot be read finishes the activity, as in onCreate.
     */
    @Override
    public void handleAlertDialogPositiveButton(int alertID) {
        switch (alertID) {
            case DIALOG_CONFIRM_APPLY_UPDATE:
                try {
                    AppConfig.applyUpdate(this);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                config = readAppConfig();
                if (config == null) {
                    finish();
                    break;
                }
                // This dialog is only shown from performInitialization after its connection check,
                // so the service is expected to be available here.
                ContentService service = contentServiceConnection.getService();
                service.updateAvailableDocuments();
                validateStoreState(service);
                break;
        }
    }

    @Override
    public void handleAlertDialogNegativeButton(int alertID) {
        // Declining skips the update and runs the store check with the configuration already read.
        switch (alertID) {
            case DIALOG_CONFIRM_APPLY_UPDATE:
                validateStoreState(contentServiceConnection.getService());
                break;
        }
    }
}
