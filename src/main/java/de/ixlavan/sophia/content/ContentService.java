package de.ixlavan.sophia.content;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.service.LocalServiceBinder;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.service.web.ResultHandler;
import de.ixlavan.sophia.service.web.WebRequest;
import de.ixlavan.sophia.service.web.WebService;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Service for handling application and content updates.
 */
public class ContentService extends Service {
    private static final String LOG_TAG = "ContentService";
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms between automatic config checks.
     */
    private static final long CONTENT_UPDATE_INTERVAL = 12 * 60 * 60 * 1000; // 12 hours
    /**
     * Keyed by the identifier of the document that was actually opened, not the identifier that
     * was requested.
     */
    private final Map<DocumentIdentifier, Document> openDocuments = new HashMap<>();
    private ContentRegistry contentRegistry;
    private File externalDocumentsDir;
    private List<ContentInfo> externalDocumentInfos;
    private WebRequest updateRequest;
    private LocalServiceConnection<WebService> webServiceConnection;
    private Timer updateTimer;

    public ContentService() {
        super();
    }

    @Override
    public void onCreate() {

        super.onCreate();

        this.contentRegistry = new ContentRegistry(this);
        updateAvailableDocuments();

        if (AppState.getAutoCheckForUpdates(this)) {
            scheduleNextConfigUpdate(null);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer is stopped before the request is cancelled, so no new check can start while
        // the service shuts down.
        if (this.updateTimer != null) {
            this.updateTimer.cancel();
            this.updateTimer = null;
        }

        if (this.updateRequest != null) {
            this.updateRequest.cancel();
            this.updateRequest = null;
        }

        unbindWebService();

        // Open documents are closed before the registry is cleaned up.
        for (Document document : this.openDocuments.values()) {
            document.close();
        }
        this.openDocuments.clear();

        this.contentRegistry.cleanup();
        this.contentRegistry = null;
    }

    /**
     * Checks all shared directories for newly installed content and updates the content registry.
     */
    public synchronized void updateAvailableDocuments() {

        initDocumentsDir();

        // This migration runs once. The flag is cleared afterwards, so later calls skip the scan.
        if (AppState.getMigrateUnmanagedDocuments(this)) {
            // Recognize all manually installed documents and add them to the content registry.
            File dir = AppConfig.getExternalDocumentsDir(this);
            List<ContentInfo> documentInfos = new LinkedList<>();
            if (dir.exists() && dir.isDirectory()) {
                scanDocumentDirectory(dir, documentInfos);
            }

            for (ContentInfo documentInfo : documentInfos) {
                // Only content ids with this prefix are migrated. All others are ignored.
                if (!documentInfo.identifier.id.startsWith("de.ixlavan.sophia")) {
                    continue;
                }
                // Existing registry entries are never overwritten. Only unknown content is added
                // as INSTALLED.
                if (this.contentRegistry.getContentState(documentInfo.identifier)
                    == ContentState.UNAVAILABLE) {
                    this.contentRegistry.updateContent(
                        documentInfo.identifier,
                        ContentState.INSTALLED,
                        documentInfo.contentPath.getAbsolutePath(),
                        null
                    );
                }
                Log.d(
                    LOG_TAG,
                    String.format(
                        "Migrated content '%s' version %d to the content registry",
                        documentInfo.identifier.id,
                        documentInfo.identifier.version
                    )
                );
            }

            AppState.setMigrateUnmanagedDocuments(this, false);
        }

        // Now we can verify the existing document registry entries
        for (ContentIdentifier contentId : this.contentRegistry.getRegisteredContents()) {
            // verify that the content path is still valid
            verifyContentState(contentId);
        }

        // The external list is rebuilt from scratch on every call. It stays null unless an
        // external documents directory is set.
        this.externalDocumentInfos = null;
        if (this.externalDocumentsDir != null) {
            // Add the external documents as _regular_ content
            this.externalDocumentInfos = new LinkedList<>();
            scanDocumentDirectory(this.externalDocumentsDir, this.externalDocumentInfos);
        }
    }

    /**
     * Enumerates all content directories in the given root directory and reads their meta information.
     *
     * @param rootDir       the root directory for all content items
     * @param documentInfos the list for holding the found meta information
     */
    private static void scanDocumentDirectory(File rootDir, List<ContentInfo> documentInfos) {

        // listFiles returns null when the directory can't be read. In that case nothing is added.
        File[] subDirs = rootDir.listFiles();
        if (subDirs == null) {
            return;
        }

        for (File dir : subDirs) {
            // Subdirectories without readable content info are skipped silently.
            ContentInfo info = readContentInfo(dir, null);
            if (info != null) {
                documentInfos.add(info);
            }
        }
    }

    private static ContentInfo readContentInfo(File dir, ContentIdentifier contentId) {

        ContentInfo info = null;

        if (dir.isDirectory()) {
            // Without a given identifier, read it from the content.identifier file, if there is one.
            String id;
            int version;
            if (contentId != null) {
                id = contentId.id;
                version = contentId.version;
            } else {
                try {
                    String identifier = ResourceUtil.readTextFile(
                        new File(dir, "content.identifier")
                    );

                    if (identifier != null) {
                        String[] parts = identifier.split(":");
                        id = parts[0];
                        version = 0;
                        if (parts.length > 1) {
                            try {
                                version = Integer.parseInt(parts[1]);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    } else {
                        id = null;
                        version = 0;
                    }
                } catch (IOException ignored) {
                    id = null;
                    version = 0;
                }
            }

            if (DocumentInfo.isDocument(dir)) {
                info = DocumentInfo.readInfo(dir, id);
                if (info != null) {
                    // A version mismatch is only logged. The metadata read from disk is still
                    // returned.
                    if (contentId != null && version != info.identifier.version) {
                        Log.e(
                            LOG_TAG,
                            String.format(
                                "The registered version of %s is %d, but the one read from the document metadata is %d.",
                                contentId.id,
                                contentId.version,
                                info.identifier.version
                            )
                        );
                    }
                }
            } else {
                // Other content is treated as HTML content
                if (id != null) {
                    info = new ContentInfo(
                        contentId != null
                            ? contentId
                            : new ContentIdentifier("HTML", id, version),
                        dir
                    );
                }
            }
        }

        return info;
    }

    /**
     * @return a list of all registered and externally added documents.
     */
    public List<ContentIdentifier> getRegisteredContents() {

        final List<ContentIdentifier> contents;

        if (this.externalDocumentInfos != null) {
            // The set removes duplicates when an external document is also registered. The
            // resulting order is not defined.
            Set<ContentIdentifier> mergedContents = new HashSet<>(
                this.contentRegistry.getRegisteredContents()
            );
            for (ContentInfo contentInfo : this.externalDocumentInfos) {
                mergedContents.add(contentInfo.identifier);
            }
            contents = new LinkedList<>(mergedContents);
        } else {
            contents = this.contentRegistry.getRegisteredContents();
        }

        return contents;
    }

    public List<ContentInfo> getExternalDocumentInfos() {
        // Returns a copy, so callers can't change the service's list; empty without external documents.
        return this.externalDocumentInfos != null ? new LinkedList<>(this.externalDocumentInfos) : new LinkedList<>();
    }

    /**
     * Returns the document with the given identifier.
     *
     * @param documentId the identifier of the requested document
     * @return the document or null, if the document wasn't found
     */
    public Document getDocument(DocumentIdentifier documentId) {

        Document document = this.openDocuments.get(documentId);
        if (document == null) {
            // Falls back to another installed version when the requested one isn't open. The match
            // may differ in version from the request.
            ContentIdentifier matchId = findBestMatch(documentId);
            if (matchId instanceof DocumentIdentifier) {
                DocumentInfo info = getDocumentInfo((DocumentIdentifier) matchId);
                if (info != null) {
                    // The matched version may already be open under its own key, so it is reused
                    // rather than opened twice.
                    document = this.openDocuments.get(matchId);
                    if (document == null) {
                        document = new Document(this, info);
                    }
                    // Closed documents are dropped from the map before the document is reopened
                    // and put back.
                    cleanupOpenDocuments();
                }
            }
        }

        if (document != null) {
            // Opening and registering happen together, so the map only gains open documents here.
            if (!document.isOpen()) {
                document.open();
                this.openDocuments.put(
                    document.getInfo().identifier,
                    document
                );
            }
            return document;
        } else {
            return null;
        }
    }

    /**
     * Returns the document meta information for the given document identifier.
     *
     * @param documentId the identifier of the requested document
     * @return the meta information or null if there is no such document
     */
    public DocumentInfo getDocumentInfo(DocumentIdentifier documentId) {

        DocumentInfo documentInfo;

        if (documentId == null) {
            return null;
        }

        // External documents take precedence over registry entries with the same identifier.
        documentInfo = findExternalDocumentInfo(documentId);

        if (documentInfo == null) {
            ContentState contentState = this.contentRegistry.getContentState(documentId);
            // Only INSTALLED registry entries are read from disk. Any other state yields null.
            if (contentState == ContentState.INSTALLED) {
                ContentInfo contentInfo = readContentInfo(
                    new File(this.contentRegistry.getContentPath(documentId)),
                    documentId
                );
                if (contentInfo instanceof DocumentInfo) {
                    documentInfo = (DocumentInfo) contentInfo;
                }
            }
        }

        return documentInfo;
    }

    private DocumentInfo findExternalDocumentInfo(ContentIdentifier documentId) {

        if (!(documentId instanceof DocumentIdentifier)) {
            return null;
        }

        if (this.externalDocumentInfos != null) {
            for (ContentInfo contentInfo : this.externalDocumentInfos) {
                if (documentId.equals(contentInfo.identifier)) {
                    return (DocumentInfo) contentInfo;
                }
            }
        }

        return null;
    }

    /**
     * Returns the installed versions of the requested content.
     *
     * @param contentId the content identifier without a version
     * @return the installed versions of the content
     */
    public ContentIdentifier[] getInstalledContentVersions(String contentId) {
        return this.contentRegistry.getInstalledContentVersions(contentId);
    }

    /**
     * Returns the content status for the given content.
     *
     * @param contentId the identifier of the content
     * @return the content status
     */
    public ContentState getContentState(ContentIdentifier contentId) {

        // External documents count as INSTALLED regardless of what the registry says.
        if (contentId instanceof DocumentIdentifier
            && this.externalDocumentsDir != null
            && findExternalDocumentInfo(contentId) != null) {
            return ContentState.INSTALLED;
        }

        return this.contentRegistry.getContentState(contentId);
    }

    /**
     * Returns the file system path to the content.
     *
     * @param contentId the identifier of the content
     * @return the file path
     */
    public String getContentPath(ContentIdentifier contentId) {

        if (contentId instanceof DocumentIdentifier) {
            if (this.externalDocumentsDir != null) {
                final DocumentInfo documentInfo = findExternalDocumentInfo(
                    contentId
                );
                if (documentInfo != null) {
                    return documentInfo.contentPath.getAbsolutePath();
                }
            }
        }

        return this.contentRegistry.getContentPath(contentId);
    }

    /**
     * Updates the state of the content with the given content identifier.
     * Setting the state to unavailable removes the content.
     *
     * @param contentId   the identifier of the content
     * @param state       the new content state
     * @param contentPath the content path passed to the content registry, may be null
     * @param contentData the content data path passed to the content registry, may be null
     */
    public void updateContentState(
        ContentIdentifier contentId,
        ContentState state,
        String contentPath,
        String contentData
    ) {
        if (state == ContentState.UNAVAILABLE) {
            removeContent(contentId);
        } else {
            this.contentRegistry.updateContent(contentId, state, contentPath, contentData);
        }
    }

    /**
     * Removes the content.
     * Safely removes the content directory and contents, including subdirectories.
     *
     * @param contentId the identifier of the content to be removed
     */
    public void removeContent(ContentIdentifier contentId) {

        // The document is closed first, so its files are no longer in use when they are deleted.
        closeDocument(contentId);

        // External documents are deleted from disk and from the list only. The registry is left
        // untouched.
        if (contentId instanceof DocumentIdentifier) {
            if (this.externalDocumentInfos != null) {
                DocumentInfo info = findExternalDocumentInfo(contentId);
                if (info != null) {
                    this.externalDocumentInfos.remove(info);
                    ResourceUtil.deleteDir(info.contentPath, true);
                    return;
                }
            }
        }

        ContentState state = this.contentRegistry.getContentState(contentId);
        if (state == ContentState.UNAVAILABLE) {
            return;
        }

        String path = this.contentRegistry.getContentPath(contentId);

        // Shared content paths are kept on disk, but the entry is still unregistered below.
        if (path != null && !this.contentRegistry.isSharedContentPath(contentId)) {
            File file = new File(path);
            if (file.exists()) {
                if (file.isFile()) {
                    ResourceUtil.delete(file);
                } else {
                    ResourceUtil.deleteDir(file, true);
                }
            }
        }

        this.contentRegistry.unregister(contentId);
    }

    /**
     * Returns the installed version matching the requested content. This is the same version if installed,
     * otherwise the highest higher version, otherwise the highest lower version.
     *
     * @param contentId the content identifier to be matched
     * @return the content identifier of the best matching installed version, or null
     */
    public ContentIdentifier findBestMatch(ContentIdentifier contentId) {

        // The first variable collects the highest version above the request. The second collects
        // the highest version below it.
        ContentIdentifier sameOrHigherVersion = null, lowerVersion = null;

        Iterable<ContentIdentifier> contentIds = getRegisteredContents();
        for (ContentIdentifier candidate : contentIds) {
            // Only INSTALLED candidates with the same id are considered. Null is returned when
            // none exist.
            if (!contentId.id.equals(candidate.id)
                || getContentState(candidate) != ContentState.INSTALLED) {
                continue;
            }
            // An exact match ends the search at once. For example, a request for 3 with 1, 2, 5
            // and 7 installed gives 7, and with only 1 and 2 installed it gives 2.
            if (contentId.version == candidate.version) {
                sameOrHigherVersion = candidate;
                break;
            } else if (contentId.version > candidate.version) {
                if (lowerVersion == null || lowerVersion.version < candidate.version) {
                    lowerVersion = candidate;
                }
            } else if (contentId.version < candidate.version) {
                if (sameOrHigherVersion == null || sameOrHigherVersion.version < candidate.version) {
                    sameOrHigherVersion = candidate;
                }
            }
        }

        return sameOrHigherVersion != null ? sameOrHigherVersion : lowerVersion;
    }

    private void initDocumentsDir() {

        // External documents are used only in museum mode when an external config file exists.
        final boolean museumMode = AppState.inMuseumMode(this);
        final File configFile = AppConfig.getExternalConfigFile(this);
        if (museumMode && configFile != null) {
            this.externalDocumentsDir = AppConfig.getExternalDocumentsDir(this);
        } else {
            this.externalDocumentsDir = null;
        }

        File noMediaFile = new File(AppConfig.getExternalDocumentsDir(this), ".nomedia");
        if (!noMediaFile.exists()) {
            // create a .nomedia file to make sure media scanners won't include the content files
            try {
                //noinspection ResultOfMethodCallIgnored
                noMediaFile.createNewFile();
            } catch (IOException ignored) {
            }
        }
    }

    private void closeDocument(ContentIdentifier documentId) {
        Document document = this.openDocuments.remove(documentId);
        if (document != null) {
            document.close();
        }
    }

    private void cleanupOpenDocuments() {
        Iterator<Document> iterator = this.openDocuments.values().iterator();
        while (iterator.hasNext()) {
            if (!iterator.next().isOpen()) {
                iterator.remove();
            }
        }
    }

    private void cleanupBrokenContentInstall(ContentIdentifier contentId) {
        // For content in DEPLOYING state, the content data entry holds the archive path. The
        // archive is deleted so the install can be retried.
        String archivePath = this.contentRegistry.getContentData(contentId);
        if (archivePath != null) {
            File archiveFile = new File(archivePath);
            if (archiveFile.exists()) {
                ResourceUtil.delete(archiveFile);
            }
        }
    }

    public ContentState verifyContentState(ContentIdentifier contentId) {
        ContentState state = getContentState(contentId);

        switch (state) {
            case INSTALLED:
            case AVAILABLE:
            case DEPLOYING:
                String path = getContentPath(contentId);
                // A missing path or file removes the content entirely and reports UNAVAILABLE.
                if (path == null || !new File(path).exists()) {
                    updateContentState(contentId, ContentState.UNAVAILABLE, null, null);
                    state = ContentState.UNAVAILABLE;
                } else if (state == ContentState.DEPLOYING) {
                    cleanupBrokenContentInstall(contentId);
                    updateContentState(
                        contentId,
                        ContentState.AVAILABLE,
                        null,
                        this.contentRegistry.getContentPath(contentId)
                    );
                    state = ContentState.AVAILABLE;
                }
                break;
            case UNAVAILABLE:
        }

        return state;
    }

    public boolean needsUpdate(ContentIdentifier contentId) {

        // Reports true only when the requested version is UNAVAILABLE, at least one version is
        // installed, and none of those is newer. For example, requesting 4 with 2 and 3 installed
        // gives true, and with 5 installed gives false.
        if (getContentState(contentId) != ContentState.UNAVAILABLE) {
            return false;
        }

        ContentIdentifier[] installedContents = getInstalledContentVersions(contentId.id);
        if (installedContents.length == 0) {
            return false;
        }

        for (ContentIdentifier installedContent : installedContents) {
            if (installedContent.version > contentId.version) {
                return false;
            }
        }

        return true;
    }

    protected void unbindWebService() {
        if (this.webServiceConnection != null) {
            unbindService(this.webServiceConnection);
            this.webServiceConnection = null;
        }
    }

    public void onConfigUpdateSettingChanged(
        OnConfigUpdateCompletedCallback result
    ) {
        if (AppState.getAutoCheckForUpdates(this)) {
            // Create a new connection and request web service after the configured amount of time.
            scheduleNextConfigUpdate(result);
        } else {
            // Disabling auto-check unbinds the web service only when a timer was running.
            if (this.updateTimer != null) {
                this.updateTimer.cancel();
                this.updateTimer = null;
                unbindWebService();
            }
        }
    }

    public void checkForConfigUpdates(OnConfigUpdateCompletedCallback result) {
        // Binding is asynchronous. The request is sent from onServiceConnected with the callback
        // of the call that created the connection.
        if (this.webServiceConnection == null) {
            // Create a new connection an request web service.
            this.webServiceConnection = new LocalServiceConnection<>(
                new ServiceConsumer<WebService>() {
                    @Override
                    public void onServiceConnected(WebService webService) {
                        requestAppConfig(webService, result);
                    }

                    @Override
                    public void onServiceDisconnected() {
                    }
                }
            );
            Intent intent = new Intent(this, WebService.class);
            bindService(intent, this.webServiceConnection, Context.BIND_AUTO_CREATE);
        } else if (this.webServiceConnection.isConnected()) {
            // Request web service through existing connection.
            requestAppConfig(this.webServiceConnection.getService(), result);
        }
    }

    void scheduleNextConfigUpdate(OnConfigUpdateCompletedCallback result) {

        // Elapsed time is capped at the interval. For example, a last update 5 hours ago gives a
        // 7-hour delay, and 12 hours or more gives an immediate check.
        final long lastUpdate = Math.min(
            CONTENT_UPDATE_INTERVAL,
            System.currentTimeMillis() - AppState.getLastUpdateTimestamp(this)
        );
        final long delay = CONTENT_UPDATE_INTERVAL - lastUpdate;
        if (delay <= 0) {
            checkForConfigUpdates(result);
            return;
        }

        if (this.updateTimer == null) {
            this.updateTimer = new Timer("Update Timer");
        }

        // purge only drops cancelled tasks. Tasks already scheduled stay queued alongside the new
        // one.
        this.updateTimer.purge();
        this.updateTimer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    // Timer-triggered checks have no callback. Only rescheduling follows their
                    // result. The check runs on the main thread, which uses the connection and
                    // request fields too, and not once the timer is cancelled.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (updateTimer != null) {
                            checkForConfigUpdates(null);
                        }
                    });
                }
            },
            delay
        );
    }

    /**
     * Starts the request of the app configuration.
     *
     * @param webService the web service for handling the asynchronous request
     * @param result     the result callback for signaling the completion of the update request
     */
    private void requestAppConfig(WebService webService, OnConfigUpdateCompletedCallback result) {

        // Only one update request is kept. A running one is cancelled before a new one starts.
        if (this.updateRequest != null) {
            this.updateRequest.cancel();
            this.updateRequest = null;
        }

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            this.updateRequest = this.webServiceConnection.getService().requestAppConfig(
                new ConfigUpdateResultHandler(
                    this,
                    result,
                    new OnConfigUpdateCallComplete() {
                        // The web service is unbound once the result has been fully handled.
                        @Override
                        public void complete() {
                            unbindWebService();
                        }
                    }
                ),
                info.packageName,
                info.versionName,
                AppConfig.getActiveLangCode(this)
            );
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }

    /**
     * Callback interface to return the result of a configuration download operation.
     */
    public interface OnConfigUpdateCompletedCallback {

        /**
         * Called when the configuration update is complete.
         *
         * @param updateAvailable true if an update is available
         */
        void onSuccess(boolean updateAvailable);

        /**
         * Called when the web request failed.
         */
        void onFail();
    }

    private interface OnConfigUpdateCallComplete {

        /**
         * Called when all handling of the result callback is completed.
         */
        void complete();
    }

    private static class ConfigUpdateResultHandler implements ResultHandler {

        /**
         * Weak references keep a pending web request from holding the service or the caller's
         * callback alive.
         */
        private final WeakReference<ContentService> serviceRef;
        private final WeakReference<OnConfigUpdateCompletedCallback> callbackRef;
        private final OnConfigUpdateCallComplete onComplete;

        public ConfigUpdateResultHandler(
            ContentService service,
            OnConfigUpdateCompletedCallback result,
            OnConfigUpdateCallComplete onComplete
        ) {
            this.serviceRef = new WeakReference<>(service);
            if (result != null) {
                this.callbackRef = new WeakReference<>(result);
            } else {
                this.callbackRef = null;
            }
            this.onComplete = onComplete;
        }

        @Override
        public void onResult(WebRequest webRequest, JSONObject data) {

            try {
                ContentService service = this.serviceRef.get();
                if (service == null) {
                    return;
                }

                // The timestamp is stored before rescheduling, so the next check waits a full
                // interval.
                AppState.setLastUpdateTimestamp(service, System.currentTimeMillis());

                boolean result = AppConfig.savePendingUpdate(service, data);
                // A failed save still reports an update when a pending update file already exists
                // from an earlier run.
                if (!result) {
                    // there may already be a pending update
                    result = AppConfig.getPendingUpdateFile(service).exists();
                }
                if (this.callbackRef != null) {
                    OnConfigUpdateCompletedCallback callback = this.callbackRef.get();
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

                if (AppState.getAutoCheckForUpdates(service)) {
                    // Set a new timer for the certain amount of time
                    service.scheduleNextConfigUpdate(null);
                }
            } catch (Exception ignored) {
            }

            if (this.onComplete != null) {
                this.onComplete.complete();
            }
        }

        @Override
        public void onFail(WebRequest webRequest) {

            // Cancelled requests neither notify the callback nor reschedule. onComplete still
            // runs.
            if (!webRequest.isCanceled()) {
                if (this.callbackRef != null) {
                    OnConfigUpdateCompletedCallback callback = this.callbackRef.get();
                    if (callback != null) {
                        callback.onFail();
                    }
                }

                ContentService service = this.serviceRef.get();
                if (service != null) {
                    // A failed check also waits a full interval, so an offline device does not retry at once.
                    AppState.setLastUpdateTimestamp(service, System.currentTimeMillis());
                    if (AppState.getAutoCheckForUpdates(service)) {
                        // Set a new timer for the certain amount of time
                        service.scheduleNextConfigUpdate(null);
                    }
                }
            }

            if (this.onComplete != null) {
                this.onComplete.complete();
            }
        }
    }
}
