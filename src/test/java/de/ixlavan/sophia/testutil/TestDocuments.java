package de.ixlavan.sophia.testutil;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.document.database.DatabaseOpenHelper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Builds SOPHiA documents for tests (call inside a Robolectric test): a directory
 * {@code <parentDir>/<name>.sophia} with SOPHiAContent.json (SODocumentName = name, so the
 * document id is the name), SOPHiAContent.sqlite made from the shipped schema
 * (src/main/resources/.../document/database/SOPHiAContent.sql) plus rows given as SQL text, and
 * media files.
 * <pre>
 *   File dir = TestDocuments.createDefault(parentDir);              // "museum.sophia", version 1
 *   File dir = TestDocuments.create(parentDir, "other", 2, sqlRows, files);
 *   Document doc = TestDocuments.open(context, dir);
 * </pre>
 * parentDir is where the app looks, e.g. {@code AppConfig.getExternalDocumentsDir(ctx)} in museum
 * mode. The default document (DEFAULT_ROWS) has languages de (id 1, help presentation 30) and en
 * (id 2); tours 1 "tour.main" (intro 20, list access, secondary module keypad) and 2
 * "tour.garden" (keypad access), English copies 101/102 with the same identifiers; in tour 1
 * container 3 "room.map" (code 300, attach access 42 "attach.map", bundle attach/map/index.html)
 * and exhibit 4 "exhibit.vase" (code 100, image 52 images/vase.png, presentation 6 with audio 60
 * and additional presentation 7); in tour 2 exhibit 5 "exhibit.mask" (code 200, presentation 8
 * with video 62) and presentation 9 "pres.garden" (code 210). Images 50 "tourSelectionBanner" and
 * 51 "languageSelectionBanner" (images/banner.png). UI strings incl. imprint.nav.title and
 * imprint.content.html. Media files are placeholders (text), the images real PNGs.
 */
public final class TestDocuments {

    public static final String DEFAULT_NAME = "museum";

    public static final String DEFAULT_ROWS = """
        INSERT INTO language (id, langcode, displayname, sortorder, helppresentation_id) VALUES
            (1, 'de', 'Deutsch', 1, 30), (2, 'en', 'English', 2, NULL);
        INSERT INTO uistring (language_id, key, value) VALUES
            (1, 'imprint.nav.title', 'Impressum'),
            (1, 'imprint.content.html', '<h1>Impressum</h1><p>Beispielmuseum</p>'),
            (1, 'start.button.start.title', 'Los'), (1, 'start.button.help.title', 'Hilfe'),
            (1, 'summary.button.repeat.title', 'Wiederholen'),
            (2, 'imprint.nav.title', 'Imprint'),
            (2, 'imprint.content.html', '<h1>Imprint</h1><p>Sample museum</p>'),
            (2, 'start.button.start.title', 'Go');
        INSERT INTO sacoentity (id, type, identifier, language_id, path) VALUES
            (50, 'SACOAStandardImage', 'tourSelectionBanner', NULL, 'images/banner.png'),
            (51, 'SACOAStandardImage', 'languageSelectionBanner', NULL, 'images/banner.png'),
            (52, 'SACOAStandardImage', 'image.vase', NULL, 'images/vase.png'),
            (60, 'SACOPAudio', 'media.vase', NULL, 'media/vase.mp3'),
            (61, 'SACOPAudio', 'media.intro', NULL, 'media/intro.mp3'),
            (62, 'SACOPVideo', 'media.mask', NULL, 'media/mask.mp4'),
            (63, 'SACOPAudio', 'media.more', NULL, 'media/more.mp3'),
            (40, 'SACOAccess', 'access.list', NULL, NULL),
            (41, 'SACOKeypadAccess', 'access.keypad', NULL, NULL),
            (42, 'SACOAttachAccess', 'attach.map', NULL, 'attach/map');
        INSERT INTO sacoentity (id, type, identifier, accesscode, language_id, displayname, sortorder,
                sacocontainer_parentcontainer_id, sacocontainer_intropresentation_id, sacocontainer_primaryaccess_id) VALUES
            (1, 'SACOContainer', 'tour.main', NULL, 1, 'Hauptrundgang', 1, NULL, 20, 40),
            (2, 'SACOContainer', 'tour.garden', NULL, 1, 'Garten', 2, NULL, NULL, 41),
            (3, 'SACOContainer', 'room.map', '300', 1, 'Lageplan', 2, 1, NULL, 42),
            (101, 'SACOContainer', 'tour.main', NULL, 2, 'Main tour', 1, NULL, 120, 40),
            (102, 'SACOContainer', 'tour.garden', NULL, 2, 'Garden', 2, NULL, NULL, 41);
        INSERT INTO sacoentity (id, type, identifier, accesscode, language_id, displayname, shortdescription,
                sortorder, sacocontainer_parentcontainer_id, sacoexhibit_image_id) VALUES
            (4, 'SACOExhibit', 'exhibit.vase', '100', 1, 'Vase', 'Eine Vase', 1, 1, 52),
            (5, 'SACOExhibit', 'exhibit.mask', '200', 1, 'Maske', NULL, 1, 2, NULL),
            (104, 'SACOExhibit', 'exhibit.vase', '100', 2, 'Vase', 'A vase', 1, 101, 52),
            (105, 'SACOExhibit', 'exhibit.mask', '200', 2, 'Mask', NULL, 1, 102, NULL);
        INSERT INTO sacoentity (id, type, identifier, accesscode, language_id, displayname, sortorder,
                sacocontainer_parentcontainer_id, sacopresentation_presentable_id, sacopresentation_autostart,
                sacostandardpresentation_exhibit_id, sacoadditionalpresentation_standardpresentation_id) VALUES
            (6, 'SACOStandardPresentation', 'pres.vase', NULL, 1, 'Die Vase', 1, NULL, 60, 1, 4, NULL),
            (7, 'SACOAdditionalPresentation', 'pres.vase.more', NULL, 1, 'Mehr zur Vase', 1, NULL, 63, 0, NULL, 6),
            (8, 'SACOStandardPresentation', 'pres.mask', NULL, 1, 'Die Maske', 1, NULL, 62, 1, 5, NULL),
            (9, 'SACOStandardPresentation', 'pres.garden', '210', 1, 'Gartenführung', 2, 2, 61, 1, NULL, NULL),
            (20, 'SACOGuidingPresentation', 'pres.intro', NULL, 1, 'Willkommen', 0, NULL, 61, 0, NULL, NULL),
            (30, 'SACOGuidingPresentation', 'pres.help', NULL, 1, 'Hilfe', 0, NULL, 61, 1, NULL, NULL),
            (106, 'SACOStandardPresentation', 'pres.vase', NULL, 2, 'The vase', 1, NULL, 60, 1, 104, NULL),
            (108, 'SACOStandardPresentation', 'pres.mask', NULL, 2, 'The mask', 1, NULL, 62, 1, 105, NULL),
            (120, 'SACOGuidingPresentation', 'pres.intro', NULL, 2, 'Welcome', 0, NULL, 61, 0, NULL, NULL);
        INSERT INTO setting (entity_id, key, value) VALUES
            (1, 'secondaryAccessModule', 'keypad'), (101, 'secondaryAccessModule', 'keypad'),
            (4, 'artistName', 'Unbekannt');
        """;

    private TestDocuments() {
    }

    /**
     * The default document "museum", version 1, in parentDir.
     */
    public static File createDefault(File parentDir) {
        return create(parentDir, DEFAULT_NAME, 1, DEFAULT_ROWS, defaultFiles());
    }

    /**
     * The files of the default document: images, media placeholders and the attach bundle.
     */
    public static Map<String, byte[]> defaultFiles() {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("images/banner.png", png(0xff336699));
        files.put("images/vase.png", png(0xffcc6633));
        files.put("media/vase.mp3", text("audio vase"));
        files.put("media/intro.mp3", text("audio intro"));
        files.put("media/more.mp3", text("audio more"));
        files.put("media/mask.mp4", text("video mask"));
        files.put("attach/map/index.html", text("<html><body><a href=\"sa://presentExhibit/exhibit.vase\">Vase</a></body></html>"));
        return files;
    }

    /**
     * Builds {@code <parentDir>/<name>.sophia}; the counts in SOPHiAContent.json are taken from
     * the rows (languages, and root containers by identifier).
     *
     * @param rowsSql INSERT statements, separated by ';'
     * @param files   relative path to content
     */
    public static File create(File parentDir, String name, int version, String rowsSql, Map<String, byte[]> files) {
        File dir = new File(parentDir, name + DocumentInfo.DOCUMENT_FILE_EXTENSION);
        dir.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, DatabaseOpenHelper.SQLITE_DB_NAME), null);
        long languages;
        long tours;
        try {
            executeSql(db, readSchema());
            executeSql(db, rowsSql);
            languages = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM language", null);
            tours = DatabaseUtils.longForQuery(db, "SELECT COUNT(DISTINCT identifier) FROM sacoentity"
                    + " WHERE type = 'SACOContainer' AND sacocontainer_parentcontainer_id IS NULL", null);
        } finally {
            db.close();
        }
        write(new File(dir, "SOPHiAContent.json"), text(infoJson(name, version, (int) languages, (int) tours)));
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            write(new File(dir, file.getKey()), file.getValue());
        }
        return dir;
    }

    /**
     * A document opened the way ContentService opens it.
     */
    public static Document open(Context context, File documentDir) {
        Document document = new Document(context, DocumentInfo.readInfo(documentDir, null));
        document.open();
        return document;
    }

    public static String infoJson(String name, int version, int languageCount, int tourCount) {
        return "{\"SODocumentName\": \"" + name + "\", \"SODocumentVersion\": " + version
                + ", \"SODocumentLanguageCount\": " + languageCount + ", \"SODocumentTourCount\": " + tourCount + "}";
    }

    /**
     * Runs the statements of an SQL text: separated by ';', '--' comments skipped, quotes kept.
     */
    public static void executeSql(SQLiteDatabase db, String sql) {
        StringBuilder statement = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            if (!quoted && c == '-' && sql.startsWith("--", i)) {
                int end = sql.indexOf('\n', i);
                i = end < 0 ? sql.length() : end;
                continue;
            }
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c == ';' && !quoted) {
                execute(db, statement);
            } else {
                statement.append(c);
            }
        }
        execute(db, statement);
    }

    public static byte[] text(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A small PNG of one colour (ARGB).
     */
    public static byte[] png(int argb) {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                image.setRGB(x, y, argb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static void execute(SQLiteDatabase db, StringBuilder statement) {
        String sql = statement.toString().trim();
        statement.setLength(0);
        if (!sql.isEmpty()) {
            db.execSQL(sql);
        }
    }

    private static String readSchema() {
        try (InputStream in = DatabaseOpenHelper.class.getResourceAsStream("SOPHiAContent.sql")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void write(File file, byte[] content) {
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
