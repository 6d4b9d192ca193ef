package de.ixlavan.sophia.document;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.ixlavan.sophia.document.database.DatabaseOpenHelper;
import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOAccess;
import de.ixlavan.sophia.model.SACOAdditionalPresentation;
import de.ixlavan.sophia.model.SACOAttachAccess;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOGuidingPresentation;
import de.ixlavan.sophia.model.SACOKeypadAccess;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.model.SACOPAudio;
import de.ixlavan.sophia.model.SACOPVideo;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An opened SOPHiA document: the database SOPHiAContent.sqlite of a document directory (schema in
 * SOPHiAContent.sql next to DatabaseOpenHelper), read through the model classes.
 * <p>
 * Entity rows are per language. While a language is active, lookups other than by "id" only see
 * the rows of that language and the rows all languages share. The active language survives
 * {@link #close()} and {@link #open()}.
 */
public class Document {

    private static final String ENTITY_TABLE = "sacoentity";
    private static final String LANGUAGE_CLAUSE = " AND (language_id = ? OR language_id IS NULL)";

    /**
     * The concrete entity classes; the type column of a row holds the simple name of one of them.
     */
    private static final List<Class<? extends SACOEntity>> ENTITY_CLASSES = Arrays.asList(
            SACOContainer.class, SACOExhibit.class, SACOStandardPresentation.class,
            SACOGuidingPresentation.class, SACOAdditionalPresentation.class, SACOPVideo.class,
            SACOPAudio.class, SACOAStandardImage.class, SACOAccess.class, SACOKeypadAccess.class,
            SACOAttachAccess.class);

    private final Context context;
    private final DocumentInfo info;
    private DatabaseOpenHelper openHelper;
    private SQLiteDatabase database;
    private List<SACOLanguage> languages = new ArrayList<>();
    private String activeLanguageCode;

    public Document(Context context, DocumentInfo info) {
        this.context = context;
        this.info = info;
    }

    public void open() {
        if (isOpen()) {
            return;
        }
        openHelper = new DatabaseOpenHelper(context, info.contentPath.getAbsolutePath());
        database = openHelper.getReadableDatabase();
        languages = readLanguages();
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    public void close() {
        if (openHelper != null) {
            openHelper.close();
        }
        openHelper = null;
        database = null;
        activeLanguageCode = null;
    }

    public DocumentInfo getInfo() {
        return info;
    }

    /**
     * All entities of the type (or its subtypes) that match the filters, in document order. The
     * list is new on each call.
     */
    public <T extends SACOEntity> List<T> find(Class<T> type, Filter... filters) {
        return query(type, filters, true, null);
    }

    /**
     * The first entity of the type (or its subtypes) whose columns equal the values, or null.
     *
     * @param columnValuePairs column names and values in turn; a null value matches NULL
     */
    public <T extends SACOEntity> T findFirst(Class<T> type, Object... columnValuePairs) {
        Filter[] filters = new Filter[columnValuePairs.length / 2];
        boolean byId = false;
        for (int i = 0; i < filters.length; i++) {
            filters[i] = new Filter((String) columnValuePairs[2 * i], columnValuePairs[2 * i + 1]);
            byId |= "id".equals(filters[i].column);
        }
        // Ids are unique over all languages, so a lookup by id is not limited to the active one.
        List<T> result = query(type, filters, !byId, "1");
        return result.isEmpty() ? null : result.get(0);
    }

    public SACOEntity findByIdentifier(String identifier) {
        return findFirst(SACOEntity.class, "identifier", identifier);
    }

    /**
     * The entity with the access code, searched in the whole document.
     */
    public SACOEntity getEntity(String accessCode) {
        return findFirst(SACOEntity.class, "accesscode", accessCode);
    }

    /**
     * The entity with the access code inside the given container.
     */
    public SACOEntity getEntityWithParent(String accessCode, int parentContainerId) {
        return findFirst(SACOEntity.class, "accesscode", accessCode,
                "sacocontainer_parentcontainer_id", parentContainerId);
    }

    /**
     * The access codes of the container's direct children, or of the whole document if the
     * container is null.
     */
    public List<String> getAccessCodes(SACOContainer container) {
        StringBuilder sql = new StringBuilder("SELECT DISTINCT accesscode FROM " + ENTITY_TABLE
                + " WHERE accesscode IS NOT NULL");
        List<String> args = new ArrayList<>();
        if (container != null) {
            sql.append(" AND sacocontainer_parentcontainer_id = ?");
            args.add(String.valueOf(container.getId()));
        } else if (getActiveLanguage() != null) {
            sql.append(LANGUAGE_CLAUSE);
            args.add(String.valueOf(getActiveLanguage().getId()));
        }
        List<String> codes = new ArrayList<>();
        try (Cursor cursor = database.rawQuery(sql.toString(), args.toArray(new String[0]))) {
            while (cursor.moveToNext()) {
                codes.add(cursor.getString(0));
            }
        }
        return codes;
    }

    /**
     * All languages of the document, in a new list on each call.
     */
    public List<SACOLanguage> getLanguages() {
        return new ArrayList<>(languages);
    }

    /**
     * The language with the given id, or null.
     */
    public SACOLanguage getLanguage(int id) {
        for (SACOLanguage language : languages) {
            if (language.getId() == id) {
                return language;
            }
        }
        return null;
    }

    /**
     * The code of the active language, or null while none is active.
     */
    public String getActiveLanguageCode() {
        return activeLanguageCode;
    }

    public SACOLanguage getActiveLanguage() {
        for (SACOLanguage language : languages) {
            if (language.getLangCode().equals(activeLanguageCode)) {
                return language;
            }
        }
        return null;
    }

    /**
     * Makes the language with that code active. A null or unknown code changes nothing.
     */
    public void activateLanguageByCode(String code) {
        for (SACOLanguage language : languages) {
            if (language.getLangCode().equals(code)) {
                activeLanguageCode = code;
                return;
            }
        }
    }

    public void activateLanguage(SACOLanguage language) {
        activateLanguageByCode(language.getLangCode());
    }

    /**
     * The UI string of the active language; if it has none, the app's string resource of that
     * name, or else the key itself.
     */
    public String getString(String key) {
        String value = getUIStrings().get(key);
        return value != null ? value : ResourceUtil.getString(key, context);
    }

    public boolean hasString(String key) {
        return getUIStrings().get(key) != null;
    }

    /**
     * The UI strings of the active language; empty while none is active.
     */
    public Map<String, String> getUIStrings() {
        SACOLanguage language = getActiveLanguage();
        return language != null ? language.getUIStrings() : new HashMap<>();
    }

    /**
     * The file of an entity's asset (image, media, bundle directory).
     */
    public File getPath(SACOEntity entity) {
        return getPath(entity.getRelativePath());
    }

    /**
     * A file or directory given relative to the document directory.
     */
    public File getPath(String relativePath) {
        return new File(info.contentPath, relativePath);
    }

    /**
     * A setting of the entity with the given id, or null if it is not set.
     */
    public String getSetting(int entityId, String key) {
        try (Cursor cursor = database.rawQuery("SELECT value FROM setting WHERE entity_id = ? AND key = ?",
                new String[]{ String.valueOf(entityId), key })) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private <T extends SACOEntity> List<T> query(Class<T> type, Filter[] filters, boolean inActiveLanguage, String limit) {
        StringBuilder where = new StringBuilder("type IN (");
        List<String> args = new ArrayList<>();
        for (Class<? extends SACOEntity> entityClass : ENTITY_CLASSES) {
            if (type.isAssignableFrom(entityClass)) {
                where.append(args.isEmpty() ? "?" : ", ?");
                args.add(entityClass.getSimpleName());
            }
        }
        where.append(")");
        for (Filter filter : filters) {
            where.append(" AND ").append(filter.column);
            if (filter.value == null) {
                where.append(" IS NULL");
            } else {
                where.append(" = ?");
                args.add(String.valueOf(filter.value));
            }
        }
        SACOLanguage language = getActiveLanguage();
        if (inActiveLanguage && language != null) {
            where.append(LANGUAGE_CLAUSE);
            args.add(String.valueOf(language.getId()));
        }

        List<T> result = new ArrayList<>();
        // Rows of a language come before shared rows, then document order.
        try (Cursor cursor = database.query(ENTITY_TABLE, null, where.toString(), args.toArray(new String[0]),
                null, null, "language_id IS NULL, sortorder, id", limit)) {
            while (cursor.moveToNext()) {
                ContentValues values = new ContentValues();
                DatabaseUtils.cursorRowToContentValues(cursor, values);
                result.add(type.cast(createEntity(values)));
            }
        }
        return result;
    }

    private SACOEntity createEntity(ContentValues values) {
        String typeName = values.getAsString("type");
        for (Class<? extends SACOEntity> entityClass : ENTITY_CLASSES) {
            if (entityClass.getSimpleName().equals(typeName)) {
                try {
                    return entityClass.getConstructor(Document.class, ContentValues.class).newInstance(this, values);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create " + typeName, e);
                }
            }
        }
        throw new IllegalStateException("Unknown entity type " + typeName);
    }

    private List<SACOLanguage> readLanguages() {
        List<SACOLanguage> result = new ArrayList<>();
        try (Cursor cursor = database.rawQuery(
                "SELECT id, langcode, displayname, sortorder, helppresentation_id FROM language ORDER BY sortorder, id", null)) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                Integer helpPresentationId = cursor.isNull(4) ? null : cursor.getInt(4);
                result.add(new SACOLanguage(this, id, cursor.getString(1), cursor.getString(2), cursor.getInt(3),
                        helpPresentationId, readUIStrings(id)));
            }
        }
        return result;
    }

    private Map<String, String> readUIStrings(int languageId) {
        Map<String, String> strings = new HashMap<>();
        try (Cursor cursor = database.rawQuery("SELECT key, value FROM uistring WHERE language_id = ?",
                new String[]{ String.valueOf(languageId) })) {
            while (cursor.moveToNext()) {
                strings.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return strings;
    }
}
