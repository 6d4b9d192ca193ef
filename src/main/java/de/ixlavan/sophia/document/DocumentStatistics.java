/*
 * Counts how often each presentable of each document was started, completed, skipped, cancelled or
 * failed, and keeps those counts in a JSON file in the app's internal files directory. A single
 * shared instance loads that file once, when it is created. Each logEvent updates the in-memory
 * map, stamps the document's first and last change times, and rewrites the whole file. export
 * appends one CSV row per presentable to a timestamped file in the export location, then deletes
 * the JSON file and empties the map, so counting starts over. The nested classes hold the
 * per-document and per-presentable counts and convert them to and from JSON and CSV.
 */
package de.ixlavan.sophia.document;

import android.content.Context;
import android.util.Log;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class DocumentStatistics {
    private static final String LOG_TAG = "DocumentStatistics";

    private static final String STATS_DIR_NAME = "data";
    private static final String STATS_FILE_NAME = "stats.json";

    /**
     * Names the export file by the current time to the second. A second export within the same
     * second reuses the name, and export then appends to that file without a new header.
     */
    private static final String CSV_FILE_NAME_FORMAT = "SOPHiA_stats_%1$tF_%1$tH-%1$tM-%1$tS.csv";
    private static final String CSV_HEADER = "\"Document\";\"Presentation\";\"Total Plays\";\"Completed\";\"Skipped\";\"Cancelled\";\"Failed\";\"Start Date\";\"End Date\"\n";
    /**
     * Arguments 3 to 7 follow the header's count columns in order, so Total Plays is the started
     * count and Failed the error count. The longs at positions 8 and 9 print as date and time
     * joined by an underscore, the same shape as the file name.
     */
    private static final String CSV_FORMAT = "\"%s\";\"%s\";%d;%d;%d;%d;%d;\"%8$tF_%8$tH-%8$tM-%8$tS\";\"%9$tF_%9$tH-%9$tM-%9$tS\"\n";

    private static DocumentStatistics instance;

    public enum StatisticsEvent {
        STARTED,
        COMPLETED,
        CANCELED,
        SKIPPED,
        ERROR
    }

    /**
     * Keyed by document id, which is also the key under which each document's object is saved in
     * the JSON file.
     */
    private final HashMap<String, SophiaDocumentStatistics> statisticsData;
    private final Context context;

    /**
     * Loading happens once, here. Only the application context is kept, for later saves and
     * exports.
     */
    private DocumentStatistics(Context context) {
        statisticsData = loadJson(context);
        this.context = context.getApplicationContext();
    }

    /**
     * Created on the first call and kept afterwards; the context passed to later calls is ignored.
     */
    public static DocumentStatistics getInstance(Context context) {
        if(instance == null) {
            instance = new DocumentStatistics(context);
        }
        return instance;
    }

    /**
     * Creates and stores an empty record the first time an id is seen, so the map gains an entry
     * for every new document logged.
     */
    private SophiaDocumentStatistics getStats(String documentId) {
        SophiaDocumentStatistics docStats = statisticsData.get(documentId);
        if(docStats == null) {
            docStats = new SophiaDocumentStatistics(documentId);
            statisticsData.put(documentId, docStats);
        }
        return docStats;
    }

    /**
     * Every event rewrites the statistics file right away, so counts survive a restart at the cost
     * of one full write per event.
     */
    public void logEvent(StatisticsEvent event, DocumentIdentifier document, String presentableId) {
        final SophiaDocumentStatistics docStats = getStats(document.id);
        switch(event) {
            case STARTED:
                docStats.started(presentableId);
                break;
            case COMPLETED:
                docStats.completed(presentableId);
                break;
            case CANCELED:
                docStats.cancelled(presentableId);
                break;
            case SKIPPED:
                docStats.skipped(presentableId);
                break;
            case ERROR:
                docStats.error(presentableId);
                break;
            default:
                Log.w(LOG_TAG, "Unhandled statistics event: " + event);
        }
        save();
    }

    /**
     * A missing file yields an empty map, and so does a read failure. If parsing fails partway,
     * the documents already read stay in the map and the rest are dropped.
     */
    private static HashMap<String, SophiaDocumentStatistics> loadJson(Context context) {
        HashMap<String, SophiaDocumentStatistics> data = new HashMap<>();
        File statsFile = new File(context.getFilesDir(),
                STATS_DIR_NAME + File.separator +  STATS_FILE_NAME);
        if(statsFile.exists()) {
            try {
                String jsonData = ResourceUtil.readTextFile(statsFile);
                JSONTokener tokenizer = new JSONTokener(jsonData);
                try {
                    JSONObject jsonStatistics = (JSONObject)tokenizer.nextValue();
                    Iterator<String> docs = jsonStatistics.keys();
                    while(docs.hasNext()) {
                        String documentId = docs.next();
                        data.put(documentId,
                                SophiaDocumentStatistics.fromJson(jsonStatistics.getJSONObject(documentId)));
                    }
                } catch (JSONException e) {
                    Log.e(LOG_TAG, String.format("Failed to parse the saved statisticsData: %s", e));
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, String.format("Failed to read the statisticsData file: %s", e));
            }
        }

        return data;
    }

    /**
     * The FileWriter opens without append, so each call replaces the whole file with the current
     * JSON.
     */
    private static void saveJson(Context context, JSONObject jsonStats) throws IOException {
        File statsDir = new File(context.getFilesDir(), STATS_DIR_NAME);
        if(!statsDir.exists()) {
            statsDir.mkdirs();
        }
        File statsFile = new File(statsDir, STATS_FILE_NAME);
        if(!statsFile.exists()) {
            statsFile.createNewFile();
        }
        BufferedWriter out = new BufferedWriter(new FileWriter(statsFile));
        try {
            out.write(jsonStats.toString());
            out.flush();
        } finally {
            out.close();
        }
    }

    private void save() {
        // Nothing is written while the map is empty, so right after an export no file is recreated
        // until the next event.
        if(statisticsData.isEmpty()) {
            return;
        }
        try {
            final JSONObject jsonStats = new JSONObject();

            Iterator<String> docs = statisticsData.keySet().iterator();
            while(docs.hasNext()) {
                String docId = docs.next();
                // A JSONException from any document aborts the whole save before saveJson runs,
                // leaving the previous file as it was.
                jsonStats.put(docId, statisticsData.get(docId).toJson());
            }

            try {
                saveJson(context, jsonStats);
            } catch(IOException e) {
                Log.e(LOG_TAG, String.format("Failed to write the statisticsData file: %s", e));
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, String.format("Failed to encode document statisticsData: %s", e));
        }
    }

    public void export() {
        final File csvFile = new File(AppState.getStatisticsExportLocation(context), String.format(CSV_FILE_NAME_FORMAT, System.currentTimeMillis()));
        try {
            // The header goes only into a new file; appending to an existing file adds rows only.
            boolean writeHeader = !csvFile.exists();

            BufferedWriter output = new BufferedWriter(new FileWriter(csvFile, true));
            try {
                if(writeHeader) {
                    output.write(CSV_HEADER);
                }
                Iterator<String> docs = statisticsData.keySet().iterator();
                while(docs.hasNext()) {
                    String docId = docs.next();
                    SophiaDocumentStatistics docStats = statisticsData.get(docId);
                    output.write(docStats.toCsv());
                }
                output.flush();
            } finally {
                output.close();
            }

            // Stored data is dropped only after the CSV has been written and closed. An
            // IOException skips these lines, so the counts remain for the next attempt.
            final File statsFile = new File(context.getFilesDir(), STATS_DIR_NAME + File.separator + STATS_FILE_NAME);
            statsFile.delete();
            statisticsData.clear();
        } catch(IOException e) {
            Log.e(LOG_TAG, String.format("Error while exporting the statisticsData: %s", e));
        }
    }
    
    /**
     * Holds one document's per-presentable counts plus the times of its first and last logged
     * event, in milliseconds since the epoch.
     */
    private static class SophiaDocumentStatistics {
        private static final String FIRST_CHANGE = "first_change";
        private static final String LAST_CHANGE = "last_change";
        private static String DOCUMENT_NAME = "documentName";
        private static String PRESENTABLES = "presentables";

        /**
         * Filled from the map key passed by getStats, so it holds the document id that logEvent
         * used.
         */
        private final String documentName;
        private final HashMap<String, PresentableStatistics> presentableStatistics;

        /**
         * -1 marks that no event has been logged yet. touch sets firstChange only once and
         * lastChange on every event.
         */
        private long firstChange = -1, lastChange = -1;

        public SophiaDocumentStatistics(String documentName) {
            this.documentName = documentName;
            presentableStatistics = new HashMap<>();
        }

        private PresentableStatistics getPresentableStats(String presentableId) {
            PresentableStatistics presStats = presentableStatistics.get(presentableId);
            if(presStats == null) {
                presStats = new PresentableStatistics(presentableId);
                presentableStatistics.put(presentableId, presStats);
            }
            return presStats;
        }

        /**
         * Each event method calls this before updating its counter, so both times reflect the
         * event just logged.
         */
        private void touch() {
            this.lastChange = System.currentTimeMillis();
            if(this.firstChange < 0) {
                this.firstChange = lastChange;
            }
        }

        public void started(String presentableId) {
            touch();
            getPresentableStats(presentableId).started();
        }

        public void completed(String presentableId) {
            touch();
            getPresentableStats(presentableId).completed();
        }

        public void skipped(String presentableId) {
            touch();
            getPresentableStats(presentableId).skipped();
        }

        public void cancelled(String presentableId) {
            touch();
            getPresentableStats(presentableId).cancelled();
        }

        public void error(String presentableId) {
            touch();
            getPresentableStats(presentableId).error();
        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(DOCUMENT_NAME, documentName);
            json.put(FIRST_CHANGE, firstChange);
            json.put(LAST_CHANGE, lastChange);

            JSONObject presentables = new JSONObject();
            Iterator<PresentableStatistics> iter = presentableStatistics.values().iterator();
            while(iter.hasNext()) {
                PresentableStatistics presData = iter.next();
                presentables.put(presData.presentableId, presData.toJson());
            }
            json.put(PRESENTABLES, presentables);
            return json;
        }

        /**
         * Emits one CSV line per presentable, each repeating the document name and the
         * document-wide first and last change times. A document with no presentables adds nothing.
         */
        public String toCsv() {
            StringBuffer stringBuf = new StringBuffer();
            for(PresentableStatistics presData : presentableStatistics.values()) {
                stringBuf.append(presData.toCsv(documentName, firstChange, lastChange));
            }
            return stringBuf.toString();
        }

        /**
         * All four keys are required. A missing one throws JSONException, which loadJson catches.
         */
        public static SophiaDocumentStatistics fromJson(JSONObject json) throws JSONException {
            SophiaDocumentStatistics value = new SophiaDocumentStatistics(json.getString(DOCUMENT_NAME));
            value.firstChange = json.getLong(FIRST_CHANGE);
            value.lastChange = json.getLong(LAST_CHANGE);

            JSONObject presentables = json.getJSONObject(PRESENTABLES);
            Iterator<String> presIds = presentables.keys();
            while(presIds.hasNext()) {
                String presentableId = presIds.next();
                PresentableStatistics presStats = PresentableStatistics.fromJson((JSONObject)presentables.get(presentableId));
                value.presentableStatistics.put(presentableId, presStats);
            }

            return value;
        }
    }

    /**
     * Five independent counters for one presentable. Nothing ties the completed, skipped,
     * cancelled or error counts to a preceding started count.
     */
    private static class PresentableStatistics {
        private static final String PRESENTABLE_ID = "presentableId";
        private static final String STARTED = "started";
        private static final String COMPLETED = "completed";
        private static final String SKIPPED = "skipped";
        private static final String CANCELLED = "cancelled";
        private static final String ERROR = "error";

        private final String presentableId;
        private int startedCount = 0;
        private int completedCount = 0;
        private int skippedCount = 0;
        private int cancelledCount = 0;
        private int errorCount = 0;

        private PresentableStatistics(String presentableId) {
            this.presentableId = presentableId;
        }

        public void started() {
            startedCount++;
        }

        public void completed() {
            completedCount++;
        }

        public void skipped() {
            skippedCount++;
        }

        public void cancelled() {
            cancelledCount++;
        }

        public void error() {
            errorCount++;
        }

        /**
         * Built from a map, so no JSONException needs declaring here, unlike the enclosing class's
         * toJson.
         */
        public JSONObject toJson() {
            HashMap<String, Object> json = new HashMap<>();
            json.put(PRESENTABLE_ID, presentableId);
            json.put(STARTED, startedCount);
            json.put(COMPLETED, completedCount);
            json.put(SKIPPED, skippedCount);
            json.put(CANCELLED, cancelledCount);
            json.put(ERROR, errorCount);
            return new JSONObject(json);
        }

        public String toCsv(String document, long firstChange, long lastChange) {
            return String.format(CSV_FORMAT, document, presentableId,
                    startedCount,
                    completedCount,
                    skippedCount,
                    cancelledCount,
                    errorCount,
                    firstChange,
                    lastChange);
        }

        /**
         * Reads the same six keys that toJson writes. The id comes from the stored value, not from
         * the key it was stored under.
         */
        public static PresentableStatistics fromJson(JSONObject json) throws JSONException {
            PresentableStatistics value = new PresentableStatistics(json.getString(PRESENTABLE_ID));
            value.startedCount = json.getInt(STARTED);
            value.completedCount = json.getInt(COMPLETED);
            value.skippedCount = json.getInt(SKIPPED);
            value.cancelledCount = json.getInt(CANCELLED);
            value.errorCount = json.getInt(ERROR);
            return value;
        }
    }
}
