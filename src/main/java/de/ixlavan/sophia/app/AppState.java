/*
 * Keeps app-wide settings and small records in one private shared preferences file that every
 * accessor opens afresh through getPreferences. Setters write through apply, so a value is
 * readable at once while the disk write happens later. The default and the active document are
 * each stored as a pair of keys, an id string and an int version, written together by putDocument
 * and read back by getDocument, where a missing id means no document. Attach module states are
 * stored one key per container, under a fixed prefix followed by the container identifier.
 */
package de.ixlavan.sophia.app;

import android.content.Context;
import android.content.SharedPreferences;

import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;

import java.io.File;

/**
 * The persistent state of the app, kept in the app's private shared preferences.
 */
public final class AppState {

    private static final String PREFERENCES_NAME = "app state";
    private static final String KEY_MUSEUM_MODE = "museumMode";
    private static final String KEY_STATISTICS_EXPORT_LOCATION = "statisticsExportLocation";
    private static final String KEY_DEFAULT_DOCUMENT_ID = "defaultDocumentId";
    private static final String KEY_DEFAULT_DOCUMENT_VERSION = "defaultDocumentVersion";
    private static final String KEY_ACTIVE_DOCUMENT_ID = "activeDocumentId";
    private static final String KEY_ACTIVE_DOCUMENT_VERSION = "activeDocumentVersion";
    private static final String KEY_AUTO_CHECK_FOR_UPDATES = "autoCheckForUpdates";
    private static final String KEY_MIGRATE_UNMANAGED_DOCUMENTS = "migrateUnmanagedDocuments";
    private static final String KEY_LAST_UPDATE_TIMESTAMP = "lastUpdateTimestamp";
    /**
     * Prepended to the container identifier, so the state of container "c7" is stored under
     * "attachModuleState.c7".
     */
    private static final String KEY_ATTACH_MODULE_STATE_PREFIX = "attachModuleState.";

    private AppState() {
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * False until museum mode has been switched on.
     */
    public static boolean inMuseumMode(Context context) {
        return getPreferences(context).getBoolean(KEY_MUSEUM_MODE, false);
    }

    public static void setMuseumMode(Context context, boolean museumMode) {
        getPreferences(context).edit().putBoolean(KEY_MUSEUM_MODE, museumMode).apply();
    }

    /**
     * @return the directory the statistics are exported to; the app's external files directory if none is set
     */
    public static File getStatisticsExportLocation(Context context) {
        String path = getPreferences(context).getString(KEY_STATISTICS_EXPORT_LOCATION, null);
        // With no stored path, the external files directory is returned; Android returns null
        // there when shared storage is not available, so callers can receive null.
        return path != null ? new File(path) : context.getExternalFilesDir(null);
    }

    public static void setStatisticsExportLocation(Context context, File location) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        // A null location deletes the key, so the next read falls back to the external files
        // directory.
        if (location != null) {
            editor.putString(KEY_STATISTICS_EXPORT_LOCATION, location.getAbsolutePath());
        } else {
            editor.remove(KEY_STATISTICS_EXPORT_LOCATION);
        }
        editor.apply();
    }

    /**
     * Checks only the id key; the version key is not consulted.
     */
    public static boolean hasDefaultDocument(Context context) {
        return getPreferences(context).contains(KEY_DEFAULT_DOCUMENT_ID);
    }

    /**
     * The info must not be null, since putDocument reads its identifier.
     */
    public static void setDefaultDocument(DocumentInfo info, Context context) {
        putDocument(context, KEY_DEFAULT_DOCUMENT_ID, KEY_DEFAULT_DOCUMENT_VERSION, info);
    }

    /**
     * @return the default document's identifier, or null if none is set
     */
    public static DocumentIdentifier getDefaultDocumentIdentifier(Context context) {
        return getDocument(context, KEY_DEFAULT_DOCUMENT_ID, KEY_DEFAULT_DOCUMENT_VERSION);
    }

    /**
     * Both keys go in one edit, so a later read never finds an id without its version.
     */
    public static void clearDefaultDocument(Context context) {
        getPreferences(context).edit()
            .remove(KEY_DEFAULT_DOCUMENT_ID)
            .remove(KEY_DEFAULT_DOCUMENT_VERSION)
            .apply();
    }

    public static void setActiveDocument(DocumentInfo info, Context context) {
        putDocument(context, KEY_ACTIVE_DOCUMENT_ID, KEY_ACTIVE_DOCUMENT_VERSION, info);
    }

    /**
     * @return the active document's identifier, or null if none is set
     */
    public static DocumentIdentifier getActiveDocumentIdentifier(Context context) {
        return getDocument(context, KEY_ACTIVE_DOCUMENT_ID, KEY_ACTIVE_DOCUMENT_VERSION);
    }

    public static boolean getAutoCheckForUpdates(Context context) {
        // Defaults to true, so update checks run until they are switched off.
        return getPreferences(context).getBoolean(KEY_AUTO_CHECK_FOR_UPDATES, true);
    }

    public static void setAutoCheckForUpdates(Context context, boolean autoCheck) {
        getPreferences(context).edit().putBoolean(KEY_AUTO_CHECK_FOR_UPDATES, autoCheck).apply();
    }

    public static boolean getMigrateUnmanagedDocuments(Context context) {
        // Defaults to true, so migration runs until it is switched off.
        return getPreferences(context).getBoolean(KEY_MIGRATE_UNMANAGED_DOCUMENTS, true);
    }

    public static void setMigrateUnmanagedDocuments(Context context, boolean migrate) {
        getPreferences(context).edit().putBoolean(KEY_MIGRATE_UNMANAGED_DOCUMENTS, migrate).apply();
    }

    public static long getLastUpdateTimestamp(Context context) {
        // Returns 0 when no update has ever been recorded.
        return getPreferences(context).getLong(KEY_LAST_UPDATE_TIMESTAMP, 0);
    }

    public static void setLastUpdateTimestamp(Context context, long timestamp) {
        getPreferences(context).edit().putLong(KEY_LAST_UPDATE_TIMESTAMP, timestamp).apply();
    }

    /**
     * @return the cached state of the attach module of the given container, or null
     */
    public static String getCachedAttachModuleState(Context context, String containerIdentifier) {
        // Null when nothing has been cached for this container.
        return getPreferences(context).getString(KEY_ATTACH_MODULE_STATE_PREFIX + containerIdentifier, null);
    }

    public static void cacheAttachModuleState(Context context, String containerIdentifier, String state) {
        getPreferences(context).edit().putString(KEY_ATTACH_MODULE_STATE_PREFIX + containerIdentifier, state).apply();
    }

    /**
     * Writes id and version in one editor, so the pair is applied together.
     */
    private static void putDocument(Context context, String idKey, String versionKey, DocumentInfo info) {
        DocumentIdentifier identifier = info.identifier;
        getPreferences(context).edit()
            .putString(idKey, identifier.id)
            .putInt(versionKey, identifier.version)
            .apply();
    }

    /**
     * The id key decides presence; if the id exists without a version, the version reads as 0.
     */
    private static DocumentIdentifier getDocument(Context context, String idKey, String versionKey) {
        SharedPreferences preferences = getPreferences(context);
        String id = preferences.getString(idKey, null);
        if (id == null) {
            return null;
        }
        return new DocumentIdentifier(id, preferences.getInt(versionKey, 0));
    }
}
