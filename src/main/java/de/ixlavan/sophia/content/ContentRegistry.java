/*
 * Stores each registered content as one JSON string in a private preferences file, keyed by the
 * identifier's toString. An entry holds type, id, version and state, plus path and data when
 * given. Reads parse the stored string on every call, and an unparsable entry is logged and
 * treated as missing. Writes go through commit, so they reach disk before the call returns. When
 * listing entries, toIdentifier rebuilds entries of the document type as DocumentIdentifier, so
 * callers get that subclass back.
 */
package de.ixlavan.sophia.content;

import android.content.Context;
import android.content.SharedPreferences;

import de.ixlavan.sophia.document.DocumentIdentifier;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The persistent record of every registered content: its state, content path and content data.
 * Values are stored as given; null removes a value. All methods are thread-safe.
 */
class ContentRegistry {

    private static final String PREFERENCES_NAME = "content registry";
    private static final String KEY_TYPE = "type";
    private static final String KEY_ID = "id";
    private static final String KEY_VERSION = "version";
    private static final String KEY_STATE = "state";
    private static final String KEY_PATH = "path";
    private static final String KEY_DATA = "data";

    private final SharedPreferences preferences;

    ContentRegistry(Context context) {
        this.preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * For example, a content of type "HTML", id "x" and version 2 is stored under "HTML:x:2".
     */
    private static String getKey(ContentIdentifier contentId) {
        return contentId.toString();
    }

    private JSONObject getEntry(ContentIdentifier contentId) {
        return parse(preferences.getString(getKey(contentId), null));
    }

    /**
     * Null input and malformed JSON both return null, so callers handle a broken entry like an
     * absent one.
     */
    private static JSONObject parse(String value) {
        if (value == null) {
            return null;
        }
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            Timber.e(e, "Broken content registry entry: %s", value);
            return null;
        }
    }

    private static ContentIdentifier toIdentifier(JSONObject entry) {
        // Missing fields come back as an empty string from optString and 0 from optInt, so a
        // partial entry still produces an identifier.
        String type = entry.optString(KEY_TYPE);
        String id = entry.optString(KEY_ID);
        int version = entry.optInt(KEY_VERSION);
        if (DocumentIdentifier.TYPE.equals(type)) {
            return new DocumentIdentifier(id, version);
        }
        return new ContentIdentifier(type, id, version);
    }

    /**
     * With no entry, the content counts as UNAVAILABLE; a stored state name that is not a
     * ContentState constant makes valueOf throw IllegalArgumentException.
     */
    synchronized ContentState getContentState(ContentIdentifier contentId) {
        JSONObject entry = getEntry(contentId);
        if (entry == null) {
            return ContentState.UNAVAILABLE;
        }
        return ContentState.valueOf(entry.optString(KEY_STATE, ContentState.UNAVAILABLE.name()));
    }

    /**
     * Replaces the whole entry; putOpt skips null values, so passing null for path or data drops
     * any earlier value.
     */
    synchronized void updateContent(ContentIdentifier contentId, ContentState state, String contentPath, String contentData) {
        try {
            JSONObject entry = new JSONObject();
            entry.put(KEY_TYPE, contentId.type);
            entry.put(KEY_ID, contentId.id);
            entry.put(KEY_VERSION, contentId.version);
            entry.put(KEY_STATE, state.name());
            entry.putOpt(KEY_PATH, contentPath);
            entry.putOpt(KEY_DATA, contentData);
            preferences.edit().putString(getKey(contentId), entry.toString()).commit();
        } catch (JSONException e) {
            Timber.e(e, "Failed to register content %s", contentId);
        }
    }

    /**
     * @return a copy of the list of all registered contents
     */
    synchronized List<ContentIdentifier> getRegisteredContents() {
        List<ContentIdentifier> contents = new LinkedList<>();
        // Visits every key in the file; String.valueOf turns each stored value into text, and
        // values that do not parse as JSON are skipped.
        for (Map.Entry<String, ?> item : preferences.getAll().entrySet()) {
            JSONObject entry = parse(String.valueOf(item.getValue()));
            if (entry != null) {
                contents.add(toIdentifier(entry));
            }
        }
        return contents;
    }

    synchronized String getContentPath(ContentIdentifier contentId) {
        JSONObject entry = getEntry(contentId);
        return entry != null ? entry.optString(KEY_PATH, null) : null;
    }

    synchronized String getContentData(ContentIdentifier contentId) {
        JSONObject entry = getEntry(contentId);
        return entry != null ? entry.optString(KEY_DATA, null) : null;
    }

    /**
     * @return the INSTALLED versions of the content with the given id
     */
    synchronized ContentIdentifier[] getInstalledContentVersions(String id) {
        List<ContentIdentifier> versions = new LinkedList<>();
        for (ContentIdentifier contentId : getRegisteredContents()) {
            // Each match re-reads its entry to check the state, so only versions marked INSTALLED
            // are returned, in the order getAll yields them.
            if (contentId.id.equals(id) && getContentState(contentId) == ContentState.INSTALLED) {
                versions.add(contentId);
            }
        }
        return versions.toArray(new ContentIdentifier[0]);
    }

    /**
     * @return whether another registered content has the same content path
     */
    synchronized boolean isSharedContentPath(ContentIdentifier contentId) {
        String path = getContentPath(contentId);
        if (path == null) {
            return false;
        }
        for (ContentIdentifier other : getRegisteredContents()) {
            // Skips the content itself by equals and compares the stored paths as strings.
            if (!other.equals(contentId) && path.equals(getContentPath(other))) {
                return true;
            }
        }
        return false;
    }

    synchronized void unregister(ContentIdentifier contentId) {
        preferences.edit().remove(getKey(contentId)).commit();
    }

    /**
     * Writes out pending changes; the registry is kept in the preferences file.
     */
    synchronized void cleanup() {
        preferences.edit().commit();
    }
}
