package de.ixlavan.sophia.document;

import android.util.Log;

import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Describes one document directory, read from the SOPHiAContent.json file inside it.
 */
public class DocumentInfo extends ContentInfo<DocumentIdentifier> {
    private static final String LOG_TAG = "DocumentInfo";
    public static final String DOCUMENT_FILE_EXTENSION = ".sophia";

    private static final String JSON_FILE_NAME            = "SOPHiAContent.json";
    private static final String KEY_DOC_VERSION           = "SODocumentVersion";
    private static final String KEY_DOC_NAME              = "SODocumentName";
    private static final String KEY_LANG_COUNT            = "SODocumentLanguageCount";
    private static final String KEY_TOUR_COUNT            = "SODocumentTourCount";

    /**
     * Name of the file in its filesystem.
     */
    public final String fileName;
    /**
     * Document name as read from its description file.
     */
    public final String documentName;
    /**
     * Number of languages the document offers.
     */
    public final int languageCount;
    /**
     * Number of tours the document includes.
     */
    public final int tourCount;
    /**
     * Whether the document description could not be read completely, and therefore will not be able to be opened.
     */
    public final boolean isObsolete;

    /**
     * Internal constructor for the DocumentInfo object. It should not be called directly.
     *
     * @param identifier the document identifier
     * @param documentFile the file containing the document
     * @param documentName the document name
     * @param languageCount the number of {@link java.util.Locale languages} the document contains
     * @param tourCount the number of tours defined in the document
     * @param isObsolete whether the document description could not be read completely
     */
    private DocumentInfo(DocumentIdentifier identifier, File documentFile, String documentName, int languageCount, int tourCount, boolean isObsolete) {
        super(identifier, documentFile);
        // Last path component only, e.g. "tour.sophia" for a directory at /docs/tour.sophia.
        this.fileName = documentFile.getName();
        this.documentName = documentName;
        this.languageCount = languageCount;
        this.tourCount = tourCount;
        this.isObsolete = isObsolete;
    }

    /**
     * Returns the name of the document file, without its absolute path.
     * @return the document's file name
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * Returns the file containing the document.
     * @return the document file
     */
    @Deprecated
    public File getDocumentFile() {
        return contentPath;
    }

    @Deprecated
    public DocumentIdentifier getIdentifier() {
        return identifier;
    }

    /**
     * Returns the document name, as read from the document's description file.
     * @return the document name
     */
    public String getDocumentName() {
        return documentName;
    }

    /**
     * Returns the document ID.
     * @return the document identifier
     */
    @Deprecated
    public String getDocumentID() {
        return identifier.id;
    }

    @Deprecated
    public int getDocumentVersion() {
        return identifier.version;
    }

    /**
     * Returns the number of languages the document offers.
     * @return the number of languages available in this document
     */
    public int getLanguageCount() {
        return languageCount;
    }

    /**
     * Returns the number of tours the document contains.
     * @return the number of tours in this document
     */
    public int getTourCount() {
        return tourCount;
    }

    public boolean isObsolete() {
        return isObsolete;
    }

    /**
     * Checks the directory's existence on each call, so the result turns false once the document
     * is deleted from disk.
     */
    public boolean canBeOpened() {
        return !this.isObsolete && this.contentPath.exists();
    }

    @Override
    public String toString() {
        // An obsolete document may have no identifier; its id and version then read "null".
        return new StringBuffer("DocumentInfo { ")
                .append("path: ").append(contentPath.toString())
                .append(", id: ").append(identifier != null ? identifier.id : null)
                .append(", name: ").append(documentName)
                .append(", version: ").append(identifier != null ? identifier.version : null)
                .append(", languages: ").append(languageCount)
                .append(", tours: ").append(tourCount)
                .append(" }").toString();
    }

    /**
     * Creates an instance of DocumentInfo reading the necessary information from a directory containing a SOPHiA document.
     *
     * @param documentDir the directory containing a SOPHiA document
     * @param documentId the document ID, or null to use the document name
     * @return a DocumentInfo object containing all found info on the document, or null if such info cannot be found or no valid directory was supplied
     */
    public static DocumentInfo readInfo(File documentDir, String documentId) {
        DocumentInfo info = null;

        if (documentDir.exists() && documentDir.isDirectory()) {
            File jsonFile = new File(documentDir, JSON_FILE_NAME);
            if (jsonFile.exists() && jsonFile.isFile()) {
                String documentName = null;
                DocumentIdentifier id = null;
                int languageCount = 0, tourCount = 0;
                // Start out obsolete with empty values; only a complete parse below clears the
                // flag, so a malformed file still yields an obsolete DocumentInfo rather than
                // null.
                boolean obsolete = true;

                try {
                    String jsonData = ResourceUtil.readTextFile(jsonFile);
                    JSONTokener tokenizer = new JSONTokener(jsonData);
                    // The top-level JSON value has to be an object holding the four SODocument
                    // keys.
                    JSONObject doc = (JSONObject)tokenizer.nextValue();
                    // The name is read first because it doubles as the ID when none is given.
                    documentName = doc.getString(KEY_DOC_NAME);
                    if (documentId == null) {
                        // the ID was not supplied, use the document name
                        documentId = documentName;
                    }
                    // Each getInt throws JSONException if its key is missing or not numeric, which
                    // leaves obsolete set and the later counts at 0.
                    id = new DocumentIdentifier(documentId, doc.getInt(KEY_DOC_VERSION));
                    languageCount = doc.getInt(KEY_LANG_COUNT);
                    tourCount = doc.getInt(KEY_TOUR_COUNT);
                    obsolete = false;
                } catch (JSONException | ClassCastException e) {
                    Log.w(LOG_TAG, "Error while parsing document info: " + e);
                } catch (IOException e) {
                    Log.w(LOG_TAG, "Error while reading document info: " + e);
                }

                // Created even after a read or parse failure; null is returned only when the
                // directory or its JSON file is missing.
                info = new DocumentInfo(id, documentDir, documentName, languageCount, tourCount, obsolete);
            }
        }

        return info;
    }

    /**
     * Utility method to check whether a given filesystem object is a document.
     * In practice this simply implies that the object is a directory with the document file extension.
     * There is no check regarding whether the document itself is intact or even just fits the expected format.
     * This method should only be used to check whether some filesystem object may be a document.
     * Reading the document description is performed in {@link DocumentInfo#readInfo(File, String) readInfo}.
     *
     * @param documentFile the file to check for being a document
     * @return {@code true} if documentFile is a directory with the document file extension
     */
    public static boolean isDocument(File documentFile) {
        // The suffix check is case-sensitive, and a path that does not exist is not a directory,
        // so it is not a document.
        return documentFile.isDirectory() && documentFile.getName().endsWith(DOCUMENT_FILE_EXTENSION);
    }

    @Override
    public boolean equals(Object obj) {
        if(!(obj instanceof DocumentInfo)) {
            return false;
        }
        DocumentInfo that = (DocumentInfo)obj;
        // Unequal when exactly one side is obsolete; otherwise equality is decided by ContentInfo,
        // so name and counts are not compared.
        if(this.isObsolete ^ that.isObsolete) {
            return false;
        }

        return super.equals(that);
    }
}
